/*
 * Runs a shop screen that buys items in mode 0 and sells them in any other mode. The caller polls
 * getStatus once per frame, which starts the shop music when sound is on, draws the screen, then
 * reads a key and returns 3 to leave or 1 to stay. Quantities chosen with the side keys live only
 * in this screen's itemCounts and total until the confirm key applies them to the player's item
 * counts and gold. itemIds and itemCounts are parallel arrays indexed by list row.
 */
package game.rpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * ShopScreen类用于实现游戏当中的商店功能<br>
 * 包括购买道具与出售道具两种模式.
 */
public final class ShopScreen implements Controllable {

	/**
	 * 游戏场景
	 */
	GameScreen game;

	/**
	 * 商店背景图
	 */
	Image background;

	/**
	 * 角色
	 */
	Image character;

	/**
	 * 模式
	 */
	int mode;

	/**
	 * 提示语
	 */
	String status = "";

	/**
	 * 道具条目阵列. A buy shop at a stage with no list of its own keeps it empty.
	 */
	int[] itemIds = new int[0];

	/**
	 * 道具条目数
	 */
	int[] itemCounts = new int[0];

	/**
	 * 光标
	 */
	int cursor;

	/**
	 * 滚动距离
	 */
	int scroll;
	
	/**
	 * 总数
	 */
	int total;

	/**
	 * 商店关卡
	 */
	int stage;

	/**
	 * Stage 1 and 3 buy shops list ids 0, 1 and 2, and a stage 2 buy shop keeps the empty arrays.
	 * Sell mode builds its list from the player's holdings, so game.player must already exist.
	 * Image load failures are swallowed, leaving that field null.
	 */
	public ShopScreen(GameScreen game, int mode, int stage) {
		this.game = game;
		this.mode = mode;
		this.stage = stage;

		// 初始化相应的数据
		if (this.mode == 0) {
			if (stage == 1) {
				try {
					background = Image.createImage("/res/scene1.png");
					character = Image.createImage("/res/char3.png");
				} catch (Exception e) {
				}

				itemIds = new int[3];
				itemCounts = new int[3];

				itemIds[0] = 0;
				itemIds[1] = 1;
				itemIds[2] = 2;

			} else if (stage == 2) {
				try {
					background = Image.createImage("/res/scene2.png");
				} catch (Exception e) {
				}
			} else if (stage == 3) {
				try {
					background = Image.createImage("/res/scene2.png");
				} catch (Exception e) {
				}

				itemIds = new int[3];
				itemCounts = new int[3];

				itemIds[0] = 0;
				itemIds[1] = 1;
				itemIds[2] = 2;
			}

		} else {
			if (stage == 1) {
				try {
					background = Image.createImage("/res/scene1.png");
					character = Image.createImage("/res/char3.png");
				} catch (Exception e) {
				}
			} else if (stage == 2) {
				try {
					background = Image.createImage("/res/scene2.png");
				} catch (Exception e) {
				}
			} else if (stage == 3) {
				try {
					background = Image.createImage("/res/scene2.png");
				} catch (Exception e) {
				}
			}
			refreshItems();
		}

		// cursor is 0 here. The list is empty in sell mode when the player holds nothing, and in
		// a buy shop with no list; the status line then stays blank.
		if (itemIds.length > 0)
			status = GameData.itemNames[itemIds[cursor]][0] + ": "
					+ GameData.itemNames[itemIds[cursor]][1];
	}

	public final void reset() {
	}

	/**
	 * 更新控制.
	 */
	private byte handleInput() {
		// The chain is tested top to bottom and runs at most one action per call; cursor and
		// quantity keys are skipped while the list is empty.
		if (game.consumeKey(262144, true)) {
			// 3 tells the caller to leave; on this path pending quantities and total are not
			// applied to the player.
			return 3;
		} else if ((game.consumeKey(1024, true)
				|| game.consumeKey(4, true)) && itemIds.length > 0) {
			// The cursor wraps both ways. The list shows three rows, scroll to scroll + 2, and
			// scroll moves by one when the cursor steps just past either edge, or follows it to
			// the other end when it wraps. On an empty list the arrow keys do nothing.
			cursor = (cursor - 1 + itemIds.length) % itemIds.length;

			if (cursor - scroll < 0) {
				scroll--;
			} else if (cursor - scroll > 2) {
				// E.g. five items with scroll 0: up from cursor 0 wraps to 4, and 4 - 0 > 2 sets
				// scroll to 2, showing rows 2 to 4.
				scroll = cursor - 2;
			}

			status = GameData.itemNames[itemIds[cursor]][0] + ": "
					+ GameData.itemNames[itemIds[cursor]][1];
		} else if ((game.consumeKey(16384, true)
				|| game.consumeKey(256, true)) && itemIds.length > 0) {
			cursor = (cursor + 1) % itemIds.length;

			if (cursor - scroll > 2) {
				scroll++;
			} else if (cursor - scroll < 0) {
				// E.g. down from cursor 4 wraps to 0, and 0 - 2 < 0 sets scroll back to 0.
				scroll = cursor;
			}

			status = GameData.itemNames[itemIds[cursor]][0] + ": "
					+ GameData.itemNames[itemIds[cursor]][1];
		} else if ((game.consumeKey(2048, true)
				|| game.consumeKey(16, true)) && itemIds.length > 0) {
			// Removing a unit refunds its price from total: the full price when buying, and half
			// rounded down when selling (15 gives 7). The count never drops below zero.
			if (mode == 0) {
				if (itemCounts[cursor] > 0) {
					itemCounts[cursor]--;
					total -= GameData.itemValues[itemIds[cursor]][2];
				}
			} else {
				if (itemCounts[cursor] > 0) {
					itemCounts[cursor]--;
					total -= GameData.itemValues[itemIds[cursor]][2] / 2;
				}
			}
		} else if ((game.consumeKey(8192, true)
				|| game.consumeKey(64, true)) && itemIds.length > 0) {
			if (mode == 0) {
				// Buying adds a unit only if the new total still fits the player's gold: gold 100,
				// total 90 and price 20 is refused.
				if (total + GameData.itemValues[itemIds[cursor]][2] <= game.player.gold) {
					itemCounts[cursor]++;
					total += GameData.itemValues[itemIds[cursor]][2];
				}
			} else {
				// Selling can't pick more units than the player holds of that item.
				if (itemCounts[cursor] < game.player.itemCounts[itemIds[cursor]]) {
					itemCounts[cursor]++;
					total += GameData.itemValues[itemIds[cursor]][2] / 2;
				}
			}
		} else if (game.consumeKey(131072, true)
				|| game.consumeKey(4096, true)
				|| game.consumeKey(32, true)) {
			// Until this key, quantities and total are only pending values inside this screen.
			// Selling rebuilds the list after item counts drop, so items sold down to zero leave it;
			// refreshItems also resets cursor.
			if (mode == 0) {
				// itemCounts[i] belongs to itemIds[i], so each pending quantity goes to its own
				// item.
				for (int i = 0; i < itemIds.length; i++) {
					game.player.itemCounts[itemIds[i]] += itemCounts[i];

					itemCounts[i] = 0;
				}

				// Gold drops by the pending total, which the increase check kept within gold at
				// each step.
				game.player.gold -= total;
				total = 0;
				scroll = 0;
				cursor = 0;

				status = "谢谢您的惠顾，再看看吧.";
			} else {
				for (int i = 0; i < itemIds.length; i++) {
					game.player.itemCounts[itemIds[i]] -= itemCounts[i];

					itemCounts[i] = 0;
				}

				game.player.gold += total;
				// Rebuilding after counts drop removes items sold down to zero; scroll is reset
				// here because refreshItems resets only cursor.
				refreshItems();
				total = 0;
				scroll = 0;
				cursor = 0;

				status = "谢谢，还要卖些什么吗?";
			}
		} else if (game.consumeKey(32768, true) && mode == 0) {
			// 购买模式下进入金币购买
			game.openMenu(0);
		}

		// 1 means stay in the shop, whether or not a key did anything.
		return 1;
	}

	/**
	 * 渲染.
	 */
	private void render() {
		game.graphics.drawImage(background, 0, 0, Graphics.TOP
				| Graphics.LEFT);
		game.graphics.drawImage(game.dialogFrameImage, 0,
				GameData.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		game.drawFramedPanel(game.graphics, 8, 6, 142, 136);
		game.graphics.setColor(0x222222);

		if (mode == 0) {
			final int[] TABX = { 8, 20, 50, 90 };

			game.graphics.drawString("购买", 79,
					18 - GameData.fontHeight / 2, Graphics.TOP
							| Graphics.LEFT);
			game.graphics.drawString("持有金: " + game.player.gold + "金", 8
					+ GameData.iconSizes[2], 26 - GameData.fontHeight / 2,
					Graphics.TOP | Graphics.LEFT);

			int top = 54;

			game.graphics.drawString("道具", 8 + TABX[1], top
					- GameData.fontHeight / 2 - 10, Graphics.TOP
					| Graphics.LEFT);
			game.graphics.drawString("价格", 8 + TABX[2], top
					- GameData.fontHeight / 2 - 10, Graphics.TOP
					| Graphics.LEFT);
			game.graphics.drawString("数量", 8 + TABX[3], top
					- GameData.fontHeight / 2 - 10, Graphics.TOP
					| Graphics.LEFT);

			// Shows at most three rows, scroll to scroll + 2, each 18 pixels below the last; buy
			// rows sit 10 pixels higher than sell rows.
			for (int i = scroll; i < Math.min(itemIds.length, scroll + 3); i++) {
				top += 18;
				game.drawItem(itemIds[i], 8 + TABX[1], top - 8 - 10);

				game.graphics.drawString(GameData.itemValues[itemIds[i]][2]
						+ "金", 8 + TABX[2], top
						- GameData.fontHeight / 2 - 10, Graphics.TOP
						| Graphics.LEFT);

				game.graphics.drawString("X" + itemCounts[i], 8 + TABX[3],
						top - GameData.fontHeight / 2 - 10, Graphics.TOP
								| Graphics.LEFT);
			}

			game.graphics.setColor(0xff, 0, 0);
			game.graphics.drawString("购买金币请按 * 键", 28, 125,
					Graphics.BOTTOM | Graphics.LEFT);
			game.graphics.setColor(0x222222);
			game.graphics.drawString("总计金额" + total + "金", 16, 140,
					Graphics.BOTTOM | Graphics.LEFT);
			game.graphics.drawString("返回", 135, 140, Graphics.BOTTOM
					| Graphics.RIGHT);
		} else {
			final int[] TABX = { 8, 16, 45, 74, 106 };

			game.graphics.drawString("出售", 79,
					18 - GameData.fontHeight / 2, Graphics.TOP
							| Graphics.LEFT);
			int top = 54;

			game.graphics.drawString("道具", 8 + TABX[1], top
					- GameData.fontHeight / 2, Graphics.TOP
					| Graphics.LEFT);
			game.graphics.drawString("售价", 8 + TABX[2], top
					- GameData.fontHeight / 2, Graphics.TOP
					| Graphics.LEFT);
			game.graphics.drawString("现有", 8 + TABX[3], top
					- GameData.fontHeight / 2, Graphics.TOP
					| Graphics.LEFT);
			game.graphics.drawString("数量", 8 + TABX[4], top
					- GameData.fontHeight / 2, Graphics.TOP
					| Graphics.LEFT);

			for (int i = scroll; i < Math.min(itemIds.length, scroll + 3); i++) {
				top += 18;
				game.drawItem(itemIds[i], 8 + TABX[1], top - 8);

				game.graphics.drawString(GameData.itemValues[itemIds[i]][2] / 2
						+ "金", 8 + TABX[2], top - GameData.fontHeight / 2,
						Graphics.TOP | Graphics.LEFT);
				game.graphics
						.drawString("" + game.player.itemCounts[itemIds[i]],
								8 + TABX[3], top - GameData.fontHeight / 2,
								Graphics.TOP | Graphics.LEFT);
				game.graphics.drawString("X" + itemCounts[i], 8 + TABX[4],
						top - GameData.fontHeight / 2, Graphics.TOP
								| Graphics.LEFT);
			}

			game.graphics.drawString("总计金额" + total + "金", 13, 136,
					Graphics.BOTTOM | Graphics.LEFT);
			game.graphics.drawString("返回", 135, 136, Graphics.BOTTOM
					| Graphics.RIGHT);
		}

		// The status text is centred vertically in the 49-pixel band at the screen bottom.
		game.graphics.drawString(status, 16,
				GameData.screenHeight - (49 + GameData.fontHeight) / 2,
				Graphics.TOP | Graphics.LEFT);
		// The hand points at the cursor's visible row: y = 14 + 18 * (cursor - scroll + 3) - half
		// its height - 10, so row 0 gives 58 minus half the height. It shifts 2 pixels left and
		// back every 3 frames.
		game.graphics
				.drawImage(game.handImage,
						12 - 2 * ((int) (game.frameCount / 3) % 2), 14
								+ 18 * (cursor - scroll + 3)
								- game.handImage.getHeight() / 2 - 10,
						Graphics.TOP | Graphics.LEFT);

		// Only stage 1 loads a character; it rests on top of the dialog frame with its right edge
		// 20 pixels past the screen edge.
		if (character != null) {
			game.graphics.drawImage(character, GameData.screenWidth
					- character.getWidth() + 20, GameData.screenHeight
					- game.dialogFrameImage.getHeight()
					- character.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * 暂停.
	 */
	public final void setPaused(boolean pause) {
	}

	/**
	 * 列出玩家持有的道具, 用于出售
	 */
	private void refreshItems() {
		// Counts first, then fills, so both arrays are exactly sized. Only ids 0 to 15 are
		// scanned, so itemCounts needs at least 16 entries; any nonzero count, negative included, is
		// listed.
		cursor = 0;

		int count = 0;
		for (byte i = 0; i < 16; i++) {
			if (game.player.itemCounts[i] != 0) {
				count++;
			}
		}

		itemIds = new int[count];
		itemCounts = new int[count];

		int cur = 0;
		for (byte i = 0; i < 16; i++) {
			if (game.player.itemCounts[i] != 0) {
				itemIds[cur] = i;
				itemCounts[cur] = 0;

				cur++;
			}
		}
	}

	/**
	 * 获得屏幕当前正在执行的动作.
	 */
	public final byte getStatus() {
		// Checked every frame, so track 1 restarts whenever it stops while sound is on.
		if (game.player.soundOn && !game.music.isPlaying((byte) 1)) {
			game.music.play((byte) 1);
		}

		// Drawing comes before input, so a key's effect appears on the next frame.
		render();
		return handleInput();
	}
}
