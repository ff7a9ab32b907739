/*
 * Goes through the story menu's status, sound, items, save and quit entries. After a save and each
 * quit, it reads the stored record back through a new SaveData.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameMenuTest extends GameHarness {

	@Test
	public void statusSoundItemsSaveAndQuit() {
		continueInTown(() -> {
			// only the second kind of potion, so the list's first entry is not item 0
			game.player.itemCounts[1] = 2;
			// Ten below the maximum, so one potion fills HP and a second finds it full.
			game.player.hp = game.player.maxHp - 10;
		});
		openStoryMenu();
		storyMenu(1);
		assertTrue(game.story.showStatus);
		press(KEY_5);
		assertFalse(game.story.showStatus);

		storyMenu(2);
		boolean sound = game.player.soundOn;
		// KEY_6 flips the sound setting, and SOFT_RIGHT leaves it.
		press(KEY_6);
		assertEquals(!sound, game.player.soundOn);
		press(SOFT_RIGHT);
		assertFalse(game.story.inSoundSettings);

		storyMenu(3);
		assertTrue(game.story.inItemMenu);
		press(KEY_5);
		assertEquals("healed, capped at the maximum", game.player.maxHp, game.player.hp);
		// One potion was used, and the full-HP refusal on the next press uses none.
		assertEquals(1, game.player.itemCounts[1]);
		press(KEY_5);
		assertEquals("体力已满,不需要再加了", game.text);
		assertEquals(1, game.player.itemCounts[1]);
		press(KEY_5);
		assertFalse(game.showText);
		press(SOFT_RIGHT);
		assertFalse(game.story.inItemMenu);

		storyMenu(4);
		assertEquals("存档完毕", game.text);
		press(KEY_5);
		assertEquals(1, new SaveData(game).itemCounts[1]);

		// Changed after the save. Quitting with SOFT_RIGHT skips saving, so the record keeps 1.
		game.player.itemCounts[1] = 7;
		storyMenu(5);
		assertTrue(game.showText);
		press(SOFT_RIGHT);
		settle(2);
		assertEquals("quit without saving", 1, new SaveData(game).itemCounts[1]);

		chooseMenuItem(1);
		settle(3);
		// Continue reloaded 1, so 7 is set again, and quitting with KEY_5 saves it.
		game.player.itemCounts[1] = 7;
		openStoryMenu();
		storyMenu(5);
		press(KEY_5);
		settle(2);
		assertEquals("quit with saving", 7, new SaveData(game).itemCounts[1]);
	}
}
