package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BattleTest extends GameHarness {

	@Test
	public void wonBattleLevelsUpRetreatLeavesAndALostOneEndsOnTheMenu() {
		continueInTown(() -> {
			game.player.exp = GraphicsUtil.rewardForLevel(1) - 1;
		});
		toFirstMap();
		Actor[] enemies = game.battle.enemies;

		meetEnemy(enemies[0]);
		for (int i = 0; i < game.shop.enemies.length; i++)
			game.shop.enemies[i].hp = 1;
		while (game.shop.phase != 9) {
			attack();
			until(() -> game.shop.phase == 9 || game.shop.phase == 1, "the next turn or the results");
		}
		until(() -> game.shop.logTicks >= game.shop.logLines.size() * 6, "the results");
		assertEquals("等级上升,现在为2级", game.shop.logLines.elementAt(1));
		int experience = game.player.exp + game.shop.expGain;
		press(KEY_5);
		settle(7);
		assertEquals(2, game.player.level);
		assertEquals(GraphicsUtil.hpForLevel(2), game.player.maxHp);
		assertEquals("surplus experience carries over", experience - GraphicsUtil.rewardForLevel(1), game.player.exp);

		meetEnemy(enemies[1]);
		press(KEY_8);
		press(KEY_5);
		settle(7);
		assertNull("retreat leaves the battle", game.shop);

		meetEnemy(enemies[2]);
		game.player.hp = 1;
		for (int i = 0; i < game.shop.enemies.length; i++)
			game.shop.enemies[i].hp = 1000;
		attack();
		until(() -> game.shop.phase == 8, "the defeat");
		press(KEY_5);
		settle(2);
		assertTrue(game.player.hp <= 0);
		assertNull(game.battle);
	}
}
