package game.rpg;

/**
 * A screen that GameScreen drives frame by frame through activeScene. getStatus draws one frame
 * and returns the next state, 1 meaning no change.
 */
public interface Controllable {
	void reset();

	void setPaused(boolean paused);

	byte getStatus();
}
