package game.rpg;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class ShopTest extends GameHarness {

	@Test
	public void buyAndSellTradeGoldForItemsAndCoinsAreNotSold() {
		continueInTown(() -> {
			game.player.gold = 22;
		});
		int cards = SaveData.usableCards;
		choose(0);
		settle(10);
		ShopScreen shop = (ShopScreen) game.activeScene;
		for (int i = 0; i < 5; i++)
			press(KEY_6);
		assertEquals("the total stays within the gold", 20, shop.total);
		press(KEY_5);
		assertEquals(2, game.player.gold);
		assertEquals(4, game.player.itemCounts[0]);
		assertEquals("the card count is not gold", cards, SaveData.usableCards);

		Display display = Display.getDisplay(game.midlet);
		// the game waits while the coin screen shows, so the key is let go there
		game.keyPressed(STAR);
		until(() -> display.getCurrent() == game.payment, "the coin screen");
		game.keyReleased(STAR);
		game.payment.keyPressed(SOFT_LEFT);
		until(() -> display.getCurrent() == game && !game.midlet.hidden, "the shop again");
		assertEquals("unpaid", 2, game.player.gold);
		game.keyPressed(STAR);
		until(() -> display.getCurrent() == game.payment, "the coin screen");
		game.keyReleased(STAR);
		game.payment.action = 1;
		game.exitDialog();
		until(() -> display.getCurrent() == game && !game.midlet.hidden, "the shop again");
		assertEquals("paid", 12, game.player.gold);

		press(SOFT_RIGHT);
		settle(3);
		game.player.itemCounts[1] = game.player.itemCounts[2] = game.player.itemCounts[3] = 1;
		choose(1);
		settle(10);
		shop = (ShopScreen) game.activeScene;
		// four kinds in a list of three rows: the rows follow the cursor when it wraps
		press(KEY_2);
		assertEquals(3, shop.cursor);
		assertEquals(1, shop.scroll);
		press(KEY_8);
		assertEquals(0, shop.scroll);
		for (int i = 0; i < 5; i++)
			press(KEY_6);
		assertEquals("no more than is held, at half price", 4 * (GameData.itemValues[0][2] / 2), shop.total);
		for (int i = 1; i < 4; i++) {
			press(KEY_8);
			press(KEY_6);
		}
		int sale = 4 * (GameData.itemValues[0][2] / 2) + GameData.itemValues[1][2] / 2
				+ GameData.itemValues[2][2] / 2 + GameData.itemValues[3][2] / 2;
		press(KEY_5);
		assertEquals(12 + sale, game.player.gold);
		assertEquals(0, game.player.itemCounts[0]);
		assertEquals(0, shop.itemIds.length);
		// the game's loop swallows errors, so with it paused the arrows go to the emptied list here
		game.hideNotify();
		sleep(150);
		for (int key : new int[] { KEY_2, KEY_8, KEY_4, KEY_6 }) {
			game.keyPressed(key);
			assertEquals(1, shop.getStatus());
		}
		game.showNotify();
		press(SOFT_RIGHT);
		settle(3);

		// with an empty bag the sell screen still opens, and back leaves it
		choose(1);
		settle(10);
		assertEquals(0, ((ShopScreen) game.activeScene).itemIds.length);
		press(SOFT_RIGHT);
		settle(3);
	}
}
