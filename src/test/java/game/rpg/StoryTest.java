/*
 * Continues a save moved to chapter 0, scene 1 and pages through the long first-visit text, two
 * lines per page. It checks that this text shows only once and that firstVisit5 is then false. It
 * follows talk choice 5 through rows 2 and 3 back to six choices at row 5, then goes to scene 2 by
 * choice 3 and back by choice 2.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryTest extends GameHarness {

	@Test
	public void longTextPagesChoicesJumpAndScenesChange() {
		continueSaved(() -> {
			game.player.chapter = 0;
			game.player.scene = 1;
		});
		until(() -> game.player.row == 1, "the town's first visit");
		assertTrue("the first visit text runs past one page", game.story.lines.size() > 2);
		pageDone();
		assertEquals(0, game.story.lineStart);
		press(KEY_5);
		assertEquals(2, game.story.lineStart);
		while (game.player.row == 1)
			readOn();
		assertEquals("the first visit is shown once", 5, game.player.row);
		assertFalse(game.player.firstVisit5);

		choose(5);
		until(() -> game.player.row == 2, "the first talk");
		readOn();
		until(() -> game.player.row == 3, "the talk's next row");
		readOn();
		readOn();
		until(() -> game.player.row == 5 && game.story.inListMode, "back to the choices");
		assertEquals(6, game.story.listItems.length);

		choose(3);
		until(() -> game.player.scene == 2 && game.player.row == 9, "scene 2's first visit");
		readOn();
		until(() -> game.player.row == 14 && game.story.inListMode, "scene 2's choices");
		choose(2);
		until(() -> game.player.scene == 1 && game.player.row == 5, "scene 1 again");
	}
}
