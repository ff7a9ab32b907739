/*
 * Fights three enemies on the first map. A win with experience one short of level 2 must level up
 * and carry the surplus. A retreat must leave the battle. A loss at 1 HP must end on the main menu
 * with no map.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest extends GameHarness {

	@Test
	public void wonBattleLevelsUpRetreatLeavesAndALostOneEndsOnTheMenu() {
		continueInTown(() -> {
			// One point below the threshold, so any win's gain crosses it.
			game.player.exp = GraphicsUtil.expForLevel(1) - 1;
		});
		toFirstMap();
		Actor[] enemies = game.map.enemies;

		meetEnemy(enemies[0]);
		for (int i = 0; i < game.battle.enemies.length; i++)
			game.battle.enemies[i].hp = 1;
		// Each attack hits one enemy, so the loop goes on until phase 9, the results.
		while (game.battle.phase != 9) {
			attack();
			until(() -> game.battle.phase == 9 || game.battle.phase == 1, "the next turn or the results");
		}
		until(() -> game.battle.logTicks >= game.battle.logLines.size() * 6, "the results");
		assertEquals("等级上升,现在为2级", game.battle.logLines.elementAt(1));
		// Read before KEY_5 applies the gain. Threshold 100, experience 99 and gain 5 leave 104 −
		// 100 = 4.
		int experience = game.player.exp + game.battle.expGain;
		press(KEY_5);
		settle(7);
		assertEquals(2, game.player.level);
		assertEquals(GraphicsUtil.hpForLevel(2), game.player.maxHp);
		assertEquals("surplus experience carries over", experience - GraphicsUtil.expForLevel(1), game.player.exp);

		meetEnemy(enemies[1]);
		press(KEY_8);
		press(KEY_5);
		settle(7);
		assertNull("retreat leaves the battle", game.battle);

		meetEnemy(enemies[2]);
		game.player.hp = 1;
		for (int i = 0; i < game.battle.enemies.length; i++)
			game.battle.enemies[i].hp = 1000;
		attack();
		// Phase 8 is the defeat, and closing it returns to state 2.
		until(() -> game.battle.phase == 8, "the defeat");
		press(KEY_5);
		settle(2);
		assertTrue(game.player.hp <= 0);
		assertNull(game.map);
	}
}
