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
			assertTrue("waited in vain for " + what + " in state " + game.state,
					System.currentTimeMillis() < end);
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

	/** One press, held for two frames so the game thread sees it, then a frame's pause. */
	static void press(int key) {
		game.keyPressed(key);
		frames(2);
		game.keyReleased(key);
		frames(1);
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
		game.player.hasSave = true;
		game.player.save();
		chooseMenuItem(1);
		settle(3);
	}

	/** Continues a saved game in the town's scene 1, its first visit already seen. */
	static void continueInTown(Runnable setup) {
		continueSaved(() -> {
			game.player.chapter = 0;
			game.player.scene = 1;
			game.player.firstVisit5 = false;
			setup.run();
		});
	}

	/** Leaves the town for the first map, with its enemies kept out of the way. */
	static void toFirstMap() {
		choose(4);
		settle(7);
		clearEnemies();
	}

	/** Pages the story on until the current text is fully shown. */
	static void pageDone() {
		until(() -> game.story != null && game.story.pageDone && !game.story.paintTransitionImage
				&& game.transitionMode == 0, "a finished page");
	}

	static void choose(int option) {
		until(() -> game.story.inListMode, "a choice list");
		while (game.story.menuCursor != option)
			press(KEY_8);
		press(KEY_5);
	}

	/** Shows the next page or row once the current one is fully shown. */
	static void readOn() {
		pageDone();
		press(KEY_5);
	}

	/** Reads on until the story hands over to another state. */
	static void readToEnd() {
		while (game.state == 3 && game.transitionMode == 0 && game.nextState == 1)
			readOn();
	}

	static void openStoryMenu() {
		until(() -> !game.story.paintTransitionImage && game.transitionMode == 0, "the story");
		press(SOFT_LEFT);
		until(() -> game.story.menuOpen && game.story.menuSlide == 0, "the story menu");
	}

	static void storyMenu(int item) {
		while (game.story.menuCursor != item)
			press(KEY_8);
		press(KEY_5);
	}

	/** Puts the player at x on the map and walks with the key held until the condition holds. */
	static void walk(int x, int key, BooleanSupplier condition, String what) {
		game.map.playerBox.originX = x;
		game.keyPressed(key);
		until(condition, what);
		game.keyReleased(key);
	}

	/** Walks into an exit or entry at x and waits for the map it leads to. */
	static void walkToLevel(int x, int key, int level) {
		walk(x, key, () -> game.map.transitionPending, "an exit");
		until(() -> game.map.levelIndex == level && game.map.fadeState == 0, "map " + level);
		clearEnemies();
	}

	/** Keeps the map's enemies from starting battles on the way. */
	static void clearEnemies() {
		for (int i = 0; i < game.map.enemies.length; i++)
			game.map.enemies[i].phase = 0;
	}

	static void meetEnemy(Actor enemy) {
		enemy.phase = 1;
		game.map.playerBox.originX = enemy.body.originX;
		game.map.playerBox.originY = enemy.body.originY;
		settle(9);
	}

	/** Picks the card under the cursor and, once the picks are full, the first enemy. */
	static void attack() {
		until(() -> game.battle.targetIndex == 0 && (game.battle.phase == 1 || game.battle.phase == 10),
				"the player's turn");
		if (game.battle.phase == 1)
			press(KEY_5);
		until(() -> game.battle.phase == 10, "the cards");
		while (game.battle.phase == 10)
			press(KEY_5);
		until(() -> game.battle.phase == 3, "the target choice");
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
