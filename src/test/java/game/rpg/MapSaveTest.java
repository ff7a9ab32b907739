/*
 * Saves from the map menu's item at cursor 4 and checks that the record now reports a game to
 * continue. It then leaves through cursor 5 to the main menu, where continue (index 1) is
 * preselected and reloads chapter 0, scene 1.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapSaveTest extends GameHarness {

	@Test
	public void aGameSavedFromTheMapContinues() {
		continueInTown(() -> {});
		// as in a new game that was never saved
		game.player.hasSave = false;
		SaveData.deleteSave();
		toFirstMap();
		press(SOFT_LEFT);
		until(() -> game.map.menuOpen && game.map.menuSlide == 0, "the map menu");
		while (game.map.menuCursor != 4)
			press(KEY_8);
		press(KEY_5);
		assertEquals("存档完毕", game.text);
		assertTrue("the record says there is a game to continue", new SaveData(game).hasSave);
		press(KEY_5);

		while (game.map.menuCursor != 5)
			press(KEY_8);
		press(KEY_5);
		press(KEY_5);
		settle(2);
		until(() -> game.titleScene.state == 5, "the main menu");
		assertEquals("continue is preselected", 1, game.titleScene.selectedIndex);
		press(KEY_5);
		settle(3);
		assertEquals(0, game.player.chapter);
		assertEquals(1, game.player.scene);
	}
}
