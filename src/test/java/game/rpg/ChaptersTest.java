/*
 * Goes from chapter 3 through maps 4 to 8, into town scene 2 and on to chapter 4's boss map. It
 * then wins the boss fight and reads chapter 5 through, and the save record must be gone.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class ChaptersTest extends GameHarness {

	@Test
	public void chaptersThreeAndFourLeadToTheirMapsAndTheEndingDeletesTheSave() {
		continueSaved(() -> {
			game.player.chapter = 3;
			game.player.row = 1;
			game.player.level = 15;
		});
		readToEnd();
		settle(7);
		assertEquals(4, game.map.levelIndex);
		assertEquals(2, game.player.route);
		clearEnemies();

		// Each walk starts at x 700 holding right until the map's exit is reached.
		walkToLevel(700, KEY_6, 5);
		walk(700, KEY_6, () -> game.state == 3, "the way into town");
		settle(3);
		assertEquals(2, game.player.scene);
		until(() -> game.player.row == 9, "scene 2's first visit");
		readOn();
		// The second list option leads to map 6, not the town.
		choose(1);
		settle(7);
		assertEquals(6, game.map.levelIndex);
		clearEnemies();
		walkToLevel(700, KEY_6, 7);
		walkToLevel(700, KEY_6, 8);
		walk(700, KEY_6, () -> game.state == 3, "chapter 4");
		settle(3);
		assertEquals(4, game.player.chapter);
		readToEnd();
		settle(7);
		assertEquals(9, game.map.levelIndex);

		meetEnemy(game.map.enemies[0]);
		// At 1 HP the boss falls to one attack. The wait until every log line is shown lets KEY_5
		// close the results.
		game.battle.enemies[0].hp = 1;
		attack();
		until(() -> game.battle.phase == 9 && game.battle.logTicks == game.battle.logLines.size() * 6, "the results");
		press(KEY_5);
		settle(3);
		assertEquals(5, game.player.chapter);
		readToEnd();
		settle(2);
		// saveExists opens without creating, so false means the record store was deleted.
		assertFalse("the ending deletes the save", saveExists());
	}
}
