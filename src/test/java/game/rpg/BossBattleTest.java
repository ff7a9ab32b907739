/*
 * Continues at chapter 4, row 2, which leads to map 9 and its boss, with 500 HP so two boss turns
 * can pass. Each turn must start with no cards picked, and pickedPower must hold only that turn's
 * card rather than a sum over turns.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BossBattleTest extends GameHarness {

	@Test
	public void everyBossTurnAsksForCardsAndCountsOnlyThatTurnsPick() {
		continueSaved(() -> {
			game.player.chapter = 4;
			game.player.row = 2;
			game.player.maxHp = 500;
			game.player.hp = 500;
		});
		readOn();
		settle(7);
		assertEquals(9, game.map.levelIndex);
		meetEnemy(game.map.enemies[0]);
		BattleScene battle = game.battle;
		EnemyUnit boss = battle.enemies[0];
		for (int turn = 0; turn < 2; turn++) {
			// targetIndex 0 marks the player's turn again after the boss has acted.
			until(() -> battle.phase == 10 && battle.targetIndex == 0, "the cards");
			assertEquals("no card picked yet", 0, battle.pickedCount);
			press(KEY_5);
			until(() -> battle.phase == 3, "the target choice");
			int power = battle.cardPower[battle.cursorPos] + 1;
			assertEquals("only this turn's pick counts", power, battle.pickedPower);
			int expected = Math.max(1, (battle.attackBase[battle.cardKinds[battle.cursorPos]] * power
					- GameData.enemyStats[2][1]) / 4);
			int before = boss.hp;
			press(KEY_5);
			until(() -> boss.hp < before, "the blow");
			assertEquals(expected, before - boss.hp);
			until(() -> battle.targetIndex != 0, "the boss's turn");
		}
	}
}
