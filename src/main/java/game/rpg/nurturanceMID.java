package game.rpg;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.DisplayState;

/**
 * The program's start. The game runs on GameScreen's own thread; this class only shows the
 * screen and ends the MIDlet when that thread stops.
 */
public final class nurturanceMID extends MIDlet {

	/**
	 * True while the canvas is hidden. Set and cleared on the host's thread by hideNotify and
	 * showNotify, and read by GameScreen.run on its own thread, hence volatile.
	 */
	volatile boolean hidden;

	GameScreen game;

	public nurturanceMID() {
		DisplayState.midlet = this;
	}

	/**
	 * A later call, when the host resumes the MIDlet, only shows the screen again.
	 */
	protected void startApp() {
		if (game == null) {
			game = new GameScreen(this);
			Display.getDisplay(this).setCurrent(game);
			game.startThread();
		} else
			Display.getDisplay(this).setCurrent(game);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public final void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
