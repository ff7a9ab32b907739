/*
 * Checks that battle damage matches a formula the test recomputes from the battle's own fields.
 * One card deals max(1, (attackBase[kind] × power − defense) / 4), and a pair of cards deals
 * max(1, (attackTable[first][next] × average − defense) / 5). The first fight uses enemy 0. The
 * second uses enemy 1 with two usable cards.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BattleDamageTest extends GameHarness {

	/**
	 * Both expected values subtract this one defense figure, taken from row 0, column 1 of
	 * enemyStats.
	 */
	static final int DEFENSE = GameData.enemyStats[0][1];

	@Test
	public void oneCardUsesItsKindsBaseTwoCardsTheTableOfTheirKinds() {
		continueInTown(() -> {});
		toFirstMap();
		Actor[] enemies = game.map.enemies;

		meetEnemy(enemies[0]);
		BattleScene battle = game.battle;
		attack();
		// The stored power is one below the multiplier, so one is added. For example, stored 2,
		// base 10 and defense 6 give (30 − 6) / 4 = 6; max keeps at least 1.
		int power = battle.cardPower[battle.cursorPos] + 1;
		int expected = Math.max(1, (battle.attackBase[battle.cardKinds[battle.cursorPos]] * power - DEFENSE) / 4);
		EnemyUnit target = battle.enemies[battle.selectedSlot];
		int hp = target.hp;
		until(() -> target.hp < hp, "the blow");
		assertEquals(expected, hp - target.hp);
		// a strong card may end the battle; otherwise retreat
		until(() -> battle.phase == 1 || battle.logTicks > 0 && battle.logTicks == battle.logLines.size() * 6,
				"the next turn or the results");
		// Phase 1 is the player's turn, where KEY_8 then KEY_5 retreats. On the results screen,
		// KEY_5 alone closes it.
		if (battle.phase == 1)
			press(KEY_8);
		press(KEY_5);
		settle(7);

		SaveData.usableCards = 2;
		meetEnemy(enemies[1]);
		BattleScene second = game.battle;
		// KEY_5 opens the cards, picks one, KEY_6 moves right and KEY_5 picks a second.
		press(KEY_5);
		until(() -> second.phase == 10, "the cards");
		press(KEY_5);
		press(KEY_6);
		press(KEY_5);
		until(() -> second.phase == 3, "the target choice");
		// playOrder gives the picked slots in pick order, and their kinds index the table by row,
		// then column.
		int first = second.cardKinds[second.playOrder[0]];
		int next = second.cardKinds[second.playOrder[1]];
		// Each power gets its one, then they are averaged with truncation: stored 2 and 3 give (2
		// + 3 + 2) / 2 = 3.
		int average = (second.cardPower[second.playOrder[0]] + second.cardPower[second.playOrder[1]] + 2) / 2;
		int expectedPair = Math.max(1, (second.attackTable[first][next] * average - DEFENSE) / 5);
		press(KEY_5);
		EnemyUnit struck = second.enemies[second.selectedSlot];
		int full = struck.hp;
		until(() -> struck.hp < full, "the blow");
		assertEquals(expectedPair, full - struck.hp);
	}
}
