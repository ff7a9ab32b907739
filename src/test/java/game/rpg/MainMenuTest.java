/*
 * Drives the main menu through the GameHarness helpers. Items 2, 3 and 4 open help, about and
 * settings, and backing out of each returns to the main menu with the cursor on the item that
 * opened it. Help's scroll offset must stop at the last full page, and settings keys 6 and 4 each
 * flip the sound flag.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest extends GameHarness {

	@Test
	public void helpScrollsWithinItsLinesAboutShowsAndSettingsFlipTheSound() {
		toMainMenu();
		chooseMenuItem(2);
		until(() -> game.titleScene.state == 8 && game.titleScene.lines != null, "help");
		// how far help scrolls depends on the machine's font
		int last = Math.max(0, game.titleScene.lines.size() - game.titleScene.visibleRows);
		// KEY_8 is pressed last + 1 times, one more than needed, so the assert below proves the
		// offset clamps at the end.
		for (int i = 0; i <= last; i++)
			press(KEY_8);
		assertEquals("stops with the last line on screen", last, game.titleScene.scrollOffset);
		press(KEY_2);
		assertEquals(Math.max(0, last - 1), game.titleScene.scrollOffset);
		press(KEY_5);
		until(() -> game.titleScene.state == 5, "the main menu");
		assertEquals("back on the item that opened it", 2, game.titleScene.selectedIndex);

		chooseMenuItem(3);
		until(() -> game.titleScene.state == 6 && game.titleScene.lines.size() == 10, "about");
		press(KEY_5);
		until(() -> game.titleScene.state == 5 && game.titleScene.selectedIndex == 3, "the main menu");

		chooseMenuItem(4);
		until(() -> game.titleScene.state == 9, "the settings");
		boolean sound = game.player.soundOn;
		press(KEY_6);
		assertEquals(!sound, game.player.soundOn);
		press(KEY_4);
		assertEquals(sound, game.player.soundOn);
		press(KEY_5);
		until(() -> game.titleScene.state == 5 && game.titleScene.selectedIndex == 4, "the main menu");
	}
}
