package game.rpg;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

import unnamed.DisplayState;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, once per test class (each class runs
 * in a JVM of its own), and drives it through the canvas's key events.
 */
public abstract class GameHarness {
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, KEY_2 = 50, KEY_4 = 52, KEY_5 = 53,
			KEY_6 = 54, KEY_8 = 56, STAR = 42;

	static GameScreen game;

	@BeforeClass
	public static void startGame() {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				"game.rpg.nurturanceMID" });
		until(() -> DisplayState.midlet != null && ((nurturanceMID) DisplayState.midlet).game != null,
				"the MIDlet's GameScreen");
		game = ((nurturanceMID) DisplayState.midlet).game;
	}

	static void until(BooleanSupplier condition, String what) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("waited in vain for " + what, System.currentTimeMillis() < end);
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** One press, held for about two frames so the game thread sees it. */
	static void press(int key) {
		game.keyPressed(key);
		sleep(110);
		game.keyReleased(key);
		sleep(60);
	}

	static void hold(int key, long ms) {
		game.keyPressed(key);
		sleep(ms);
		game.keyReleased(key);
	}

	/** Waits for the state with no transition running or queued, then two frames more. */
	static void settle(int state) {
		until(() -> game.state == state && game.transitionMode == 0 && game.slideOffset == 0
				&& game.nextState == 1, "state " + state);
		frames(2);
	}

	static void frames(int count) {
		long end = game.frameCount + count;
		until(() -> game.frameCount >= end, count + " frames");
	}

	static void toMainMenu() {
		until(() -> game.titleScene != null && game.titleScene.state == 7, "the title screen");
		frames(2);
		press(KEY_5);
		until(() -> game.titleScene.state == 5, "the main menu");
		settle(2);
	}

	static void chooseMenuItem(int index) {
		while (game.titleScene.selectedIndex != index)
			press(KEY_8);
		press(KEY_5);
	}

	/** Stores a game set up by the caller and continues it from the main menu. */
	static void continueSaved(Runnable setup) {
		toMainMenu();
		setup.run();
		game.player.skipIntro = true;
		game.player.save();
		chooseMenuItem(1);
		settle(3);
	}

	/** Pages the story on until the current text is fully shown. */
	static void pageDone() {
		until(() -> game.hud != null && game.hud.pageDone, "a finished page");
	}

	static void choose(int option) {
		until(() -> game.hud.inListMode, "a choice list");
		while (game.hud.menuCursor != option)
			press(KEY_8);
		press(KEY_5);
	}

	static boolean saveExists() {
		try {
			RecordStore.openRecordStore("MET_NURT_RMS", false).closeRecordStore();
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
