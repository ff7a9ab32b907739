/*
 * Chooses main menu item 5, waits for the game thread to end and checks that the running flag is
 * cleared.
 */
package game.rpg;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest extends GameHarness {

	@Test
	public void titleThenMainMenuThenExitEndsTheMidlet() {
		toMainMenu();
		chooseMenuItem(5);
		until(() -> !game.gameThread.isAlive(), "the game thread to end");
		assertFalse(game.running);
	}
}
