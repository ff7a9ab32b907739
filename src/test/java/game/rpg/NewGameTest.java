/*
 * Starts a new game from menu item 0 and reads on until the chapter becomes 0, checking that
 * chapter 2 was passed on the way. It then saves through story menu item 5 and picks new game
 * again. Soft-right at the prompt keeps the save; soft-left clears it and restarts at chapter 1,
 * row 1.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest extends GameHarness {

	@Test
	public void newGamePlaysChaptersOneAndTwoIntoTheTownAndAsksBeforeClearingASave() {
		toMainMenu();
		chooseMenuItem(0);
		settle(3);
		assertEquals(1, game.player.chapter);
		assertEquals("布鲁斯是镇上的年轻炼金术士。", game.story.textToPaint);
		boolean sawChapterTwo = false;
		while (game.player.chapter != 0) {
			readOn();
			sawChapterTwo |= game.player.chapter == 2;
		}
		assertTrue(sawChapterTwo);
		until(() -> game.player.scene == 1 && game.player.row == 1, "the town's first visit");

		openStoryMenu();
		storyMenu(5);
		press(SOFT_LEFT);
		settle(2);
		assertTrue(saveExists());

		chooseMenuItem(0);
		until(() -> game.showText, "the prompt");
		press(SOFT_RIGHT);
		assertFalse(game.showText);
		assertTrue("no keeps the save", saveExists());

		press(KEY_5);
		until(() -> game.showText, "the prompt");
		press(SOFT_LEFT);
		settle(3);
		assertFalse("yes clears the save", saveExists());
		assertEquals(1, game.player.chapter);
		assertEquals(1, game.player.row);
	}
}
