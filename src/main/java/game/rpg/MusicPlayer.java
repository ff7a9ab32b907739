package game.rpg;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Background music, one looping MIDI track at a time. Each track's Player is made on first use
 * from /res/music<track>.mid and kept. Sound errors are ignored: the game plays on silently.
 */
public final class MusicPlayer {

	GameScreen game;

	Player[] players = new Player[8];

	public MusicPlayer(GameScreen owner) {
		game = owner;
	}

	/**
	 * Some callers play without looking at the sound setting, so it is checked here.
	 */
	public final void play(byte track) {
		if (!game.player.soundOn)
			return;
		stopAll();
		try {
			if (players[track] == null) {
				players[track] = Manager.createPlayer(getClass().getResourceAsStream("/res/music" + track + ".mid"), "audio/midi");
				players[track].setLoopCount(-1);
			}
			players[track].start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void stopAll() {
		for (int i = 0; i < players.length; i++) {
			try {
				if (players[i] != null)
					players[i].stop();
			} catch (Exception ex) {
			}
		}
	}

	public final boolean isPlaying(byte track) {
		return players[track] != null && players[track].getState() == Player.STARTED;
	}
}
