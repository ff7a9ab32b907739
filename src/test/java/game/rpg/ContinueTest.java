/*
 * Saves chapter 2, row 2, then sets memory to 1 and 1 before Continue. Reaching row 2 therefore
 * proves the values came from the stored record.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ContinueTest extends GameHarness {

	@Test
	public void continueResumesTheSavedChapterAndRow() {
		toMainMenu();
		game.player.chapter = 2;
		game.player.row = 2;
		game.player.hasSave = true;
		game.player.save();
		// what is in memory now must not matter: continue loads the record
		game.player.chapter = 1;
		game.player.row = 1;
		chooseMenuItem(1);
		settle(3);
		until(() -> game.player.row == 2, "the saved row");
		assertEquals(2, game.player.chapter);
		// The story must point at that same row object and show its text.
		assertSame(GameData.storyRows[2], game.story.currentRow);
		assertEquals("旅人:前面就是小镇了。", game.story.textToPaint);
	}
}
