/*
 * Walks the first map. Holding right moves the player box. Walking right in level 1 shows the
 * level-5 message and keeps the player short of the entry. Walking left to level 0's edge sets
 * game state 3 and returns to the town at chapter 0, scene 1.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapTest extends GameHarness {

	@Test
	public void walkExitsTierBlockAndEntryBackToTheStory() {
		continueInTown(() -> {});
		toFirstMap();
		assertEquals(0, game.map.levelIndex);
		int x = game.map.playerBox.originX;
		hold(KEY_6, 300);
		assertTrue("walked right", game.map.playerBox.originX > x);

		walkToLevel(650, KEY_6, 1);
		walk(700, KEY_6, () -> game.showText, "the level message");
		assertEquals("需要5级才能过去，对你现在等级来说太危险了", game.text);
		assertTrue("held back before the entry", game.map.playerBox.originX < 732 - 21);
		press(KEY_5);
		assertFalse(game.showText);

		walkToLevel(20, KEY_4, 0);
		walk(20, KEY_4, () -> game.state == 3, "the way into town");
		settle(3);
		assertEquals(0, game.player.chapter);
		assertEquals(1, game.player.scene);
	}
}
