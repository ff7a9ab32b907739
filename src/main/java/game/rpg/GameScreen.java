/*
 * Drives the game as a full-screen canvas that draws into a fixed 176x208 off-screen buffer and
 * runs a frame loop on its own thread. The byte `state` picks the object updated each frame: 2 a
 * MenuScene, 3 a GameMenu, 4 a SleepScene, 7 a MapScene, 9 a BattleScene and 10 a ShopScreen,
 * while switching to 5 ends the loop. Each update returns the next state, where 1 means no change.
 * Any other value starts a cover-then-uncover wipe, and `switchState` runs once the screen is
 * covered, or when the banded slide started by `startBattle` finishes. Key presses become bit
 * flags in `keyState`, which scenes poll through `consumeKey`; the class also offers drawing
 * helpers for panels, digits, items and the status panel, and reads strings from a packed text
 * resource.
 */
package game.rpg;

import com.alcatelonetouchx.CanvasPlus;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.DisplayState;

public final class GameScreen extends CanvasPlus implements Runnable {

	/**
	 * When true and no wipe is running, `run` draws `text` in a centred wrapped box on top of
	 * every frame.
	 */
	boolean showText;

	String text;

	/**
	 * Current scene number; it decides which object `run` updates and what `switchState` releases
	 * when leaving.
	 */
	byte state;

	GameMenu story;

	int enemyType;

	SmsPaymentCanvas payment;

	public MapScene map;

	Graphics graphics;

	Image bgImage;
	Image frameImage;
	Image handImage;
	Image hand2Image;
	Image numsImage;
	Image hpImage;
	Image headImage;
	Image dialogFrameImage;
	Image itemsImage;
	Image numxImage;

	/**
	 * Cleared only by switching to state 5; `run` then leaves its loop and calls `midlet.exit`.
	 */
	boolean running;

	Thread gameThread;

	/**
	 * Held keys as a bit set, one bit per flag from `keyToFlag`; set on press, cleared on release
	 * or by `consumeKey`.
	 */
	public int keyState;

	public String noticeTop;

	public String noticeBottom;

	MenuScene titleScene;

	Controllable activeScene;

	BattleScene battle;

	/**
	 * 1 means no change is requested; scene results are written here every frame, and any other
	 * value starts a wipe.
	 */
	byte nextState;

	public int storyTarget;

	public int mapLevel;

	public int mapEntry;

	nurturanceMID midlet;

	/**
	 * Counts frames played while not hidden; `keyPressed` compares it with `lastKeyTime` to drop
	 * repeats within one frame.
	 */
	long frameCount;

	public long lastKeyTime;

	/**
	 * All scene drawing goes through `graphics` into this image, and `paint` copies it to the
	 * screen.
	 */
	Image buffer;

	/**
	 * 0 when idle, 1 while the wipe covers the screen, 2 while it uncovers it.
	 */
	byte transitionMode;

	/**
	 * State to enter once the cover phase ends; 1 means none is waiting.
	 */
	byte pendingState;

	/**
	 * Band heights chosen by `startBattle`; their sum reaches at least the screen height, and
	 * `paint` slides each band.
	 */
	int[] bandHeights;

	/**
	 * While positive, the slide replaces scene updates; it starts at the screen width and shrinks
	 * every frame.
	 */
	int slideOffset;

	SaveData player;

	public GameScreen(nurturanceMID mid)
	{
		menuReturnCode = 0;
		noticeTop = "";
		noticeBottom = "";
		running = true;
		showText = false;
		text = "";
		slideOffset = 0;
		// Seeded from the clock so band heights differ between runs.
		random = new Random(System.currentTimeMillis());
		debugText = "";
		payment = new SmsPaymentCanvas(this, "SMS_CODE_PLACEHOLDER", "000000");
		setFullScreenMode(true);
		midlet = mid;
		// The size is fixed before the buffer is made, since the buffer takes its dimensions from
		// these values.
		GameData.screenWidth = 176;
		GameData.screenHeight = 208;
		buffer = Image.createImage(GameData.screenWidth, GameData.screenHeight);
		graphics = buffer.getGraphics();
		try {
			InputStream inputstream = getClass().getResourceAsStream("/res/text0.bin");
			// Measures the resource length by reading to the end, then reopens it, because this
			// stream cannot be rewound. skip() is no measure: some streams report skipping more.
			int length = 0;
			while (inputstream.read() != -1)
				length++;
			inputstream.close();
			inputstream = getClass().getResourceAsStream("/res/text0.bin");
			textdata = new byte[length];
			// A single read may return fewer bytes than asked, so the loop continues until
			// `length` bytes are in.
			for (int read = 0; read < length; read += inputstream.read(textdata, read, length - read));
			inputstream.close();
		} catch (Exception ex) { }
		try
		{
			frameImage = Image.createImage("/res/frame1.png");
			Image.createImage("/res/frame2.png");
			handImage = Image.createImage("/res/hand.png");
			hand2Image = Image.createImage("/res/hand2.png");
			bgImage = Image.createImage("/res/imgbg.png");
			numsImage = Image.createImage("/res/nums.png");
			numxImage = Image.createImage("/res/numx.png");
			dialogFrameImage = Image.createImage("/res/dialogFrame.png");
			itemsImage = Image.createImage("/res/items.png");
			headImage = Image.createImage("/res/head.png");
			hpImage = Image.createImage("/res/hp.png");
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		player = new SaveData(this);
		music = new MusicPlayer(this);
		// `state` is still 0 here, so the release step does nothing and a new MenuScene is built.
		switchState((byte)2);
		graphics.setFont(GameData.font);
	}

	/**
	 * Frame counter of the wipe; it is reset when a phase ends and survives between calls because
	 * it is static.
	 */
	static int transitionStep = 0;

	/**
	 * `noticeTop` is drawn at the bottom-left corner and `noticeBottom` at the bottom-right, over
	 * whatever the scene drew.
	 */
	private void drawNotices() {
		if (noticeTop != "")
			GraphicsUtil.drawShadowText(graphics, 0, 0xffffcc, noticeTop,
					1, GameData.screenHeight - 1,
					Graphics.LEFT | Graphics.BOTTOM);
		if (noticeBottom != "")
			GraphicsUtil.drawShadowText(graphics, 0, 0xffffcc, noticeBottom,
					GameData.screenWidth - 1, GameData.screenHeight - 1,
					Graphics.RIGHT | Graphics.BOTTOM);
	}

	public final void setNotices(String top, String bottom) {
		noticeTop = top;
		noticeBottom = bottom;
	}

	/**
	 * Does not change `nextState`; when the slide ends, `run` switches to whatever `nextState`
	 * holds at that moment.
	 */
	public final void startBattle(int i) {
		music.stopAll();
		music.play((byte)7);
		slideOffset = GameData.screenWidth;
		enemyType = i;
		// Bands are drawn at random, each 1 to 20 pixels high, until their sum reaches the screen
		// height, e.g. 15+20+7+... up to 208 or more.
		int[] heights = new int[GameData.screenHeight / 2];
		int total = 0;
		int count;
		for (count = 0; total < GameData.screenHeight; count++) {
			heights[count] = (Math.abs(random.nextInt()) % 20) + 1;
			total += heights[count];
		}
		// Copies the bands into an array of exact length, so `paint` can loop to
		// `bandHeights.length`.
		bandHeights = new int[count];
		for (total = 0; total < count; total++)
			bandHeights[total] = heights[total];
	}

	/**
	 * Releases whatever the current state holds before building the new one. The map is kept, not
	 * dropped, when moving to state 8 or 9; coming back to 7 then reloads its images instead of
	 * rebuilding it.
	 */
	private void switchState(byte newState) {
		// The first switch releases the scene being left. The second builds the new one only if it
		// is absent, so kept objects are reused.
		switch (state) {
		case 2:
			titleScene.resetState(true, -1);
			break;
		case 3:
			story.releaseImages();
			story = null;
			break;
		case 9:
			battle.releaseImages();
			battle = null;
			break;
		// States 4 and 10 share `activeScene`, so it is nulled on leaving either; otherwise the
		// null check on entry would keep the wrong scene.
		case 4:
			activeScene.reset();
			activeScene = null;
			break;
		case 10:
			activeScene.reset();
			activeScene = null;
			break;
		case 7:
			map.reset();
			if (newState != 8 && newState != 9)
				map = null;
			break;
		default:
			break;
		}
		switch (newState) {
		case 7:
			if (map == null)
				map = new MapScene(this, mapLevel, mapEntry);
			else
				map.reloadImages();
			break;
		case 3:
			if (story == null)
				story = new GameMenu(this);
			break;
		case 2:
			// The MenuScene is built once and reused afterwards, being put back into its state 5.
			if (titleScene == null)
				titleScene = new MenuScene(this);
			else
				titleScene.setState((byte)5);
			break;
		case 5:
			running = false;
			break;
		case 9:
			if (battle == null)
				battle = new BattleScene(this);
			break;
		case 4:
			if (activeScene == null)
				activeScene = new SleepScene(this);
			break;
		case 10:
			if (activeScene == null)
				activeScene = new ShopScreen(this,shopMode,shopStage);
			break;
		default:
			break;
		}
		// `nextState` is reset to 1 so the loop does not start another wipe from the old request.
		state = newState;
		nextState = 1;
	}

	byte storyEntry;

	int menuReturnCode;

	/**
	 * Actions 1 and 3 fall through to 2. All three restore the screen saved by openMenu, and any
	 * other action leaves the payment screen showing.
	 */
	public final void exitDialog() {
		switch (payment.action) {
		case 1:
		case 3:
			// A payment screen opened with return code 0 adds 10 to player.gold before going back.
			if (menuReturnCode == 0)
				player.gold += 10;
		case 2:
			payment.stopAnimation();
			Display.getDisplay(midlet).setCurrent(returnDisplayable);
			break;
		default:
			return;
		}
	}

	Random random;

	public int shopStage;

	public int shopMode;

	/**
	 * Returns true only when every bit of `flag` is held. With `consume`, those bits are cleared,
	 * so one press is handled once even if the key stays down.
	 */
	public final boolean consumeKey(int flag, boolean consume) {
		if ((keyState & flag) == flag) {
			if (consume)
				keyState &= ~flag;
			return true;
		}
		return false;
	}

	/**
	 * Tiles `bgImage` from (x, y) and clips the last column and row to the space left. For
	 * example, width 100 with 32-pixel tiles draws at dx 0, 32, 64 and 96, and the last tile is 4
	 * wide.
	 */
	public final void fillBackground(Graphics graphics, int x, int y,
			int width, int height) {
		int tileWidth = bgImage.getWidth();
		int tileHeight = bgImage.getHeight();
		for (int dx = 0; dx <= width; dx += tileWidth) {
			for (int dy = 0; dy <= height; dy += tileHeight)
				GraphicsUtil.drawClippedImage(graphics, bgImage, 0, 0, x
						+ dx, y + dy,
						tileWidth > width - dx ? width - dx : tileWidth,
						tileHeight > height - dy ? height - dy : tileHeight);
		}
	}

	public int lastKey;

	/**
	 * Key codes 48 to 57 map to bits 1 to 512, 42 to 32768, 35 to 65536, and -6, -7, -8 to the
	 * three highest bits. Other codes go through `getGameAction` to the direction and fire bits,
	 * and an unmatched key yields 0.
	 */
	private int keyToFlag(int i) {
		boolean mapped = true;
		int flag = 0;
		switch (i) {
		case -8:
			flag = 524288;
			break;
		case -6:
			flag = 131072;
			break;
		case -7:
			flag = 262144;
			break;
		case 35:
			flag = 65536;
			break;
		case 42:
			flag = 32768;
			break;
		case 48:
			flag = 1;
			break;
		case 49:
			flag = 2;
			break;
		case 50:
			flag = 4;
			break;
		case 51:
			flag = 8;
			break;
		case 52:
			flag = 16;
			break;
		case 53:
			flag = 32;
			break;
		case 54:
			flag = 64;
			break;
		case 55:
			flag = 128;
			break;
		case 56:
			flag = 256;
			break;
		case 57:
			flag = 512;
			break;
		default:
			mapped = false;
			break;
		}
		if (!mapped) {
			switch (getGameAction(i)) {
			case UP:
				flag = 1024;
				break;
			case DOWN:
				flag = 16384;
				break;
			case LEFT:
				flag = 2048;
				break;
			case RIGHT:
				flag = 8192;
				break;
			case FIRE:
				flag = 4096;
				break;
			}
		}
		return flag;
	}

	/**
	 * Marks the midlet hidden so `run` idles, and clears input so keys held when the screen was
	 * hidden do not stay set. The menu is opened in state 3, and the scene is paused in state 4.
	 */
	public final void hideNotify() {
		midlet.hidden = true;
		resetInput();
		music.stopAll();
		if (state == 3)
			story.setMenuOpen(true);
		else if (state == 4)
			activeScene.setPaused(true);
	}

	public final void keyPressed(int i) {
		int flag = keyToFlag(i);
		{
			// A press is stored when at least one frame has passed since the last stored one, or
			// when it is a different key. With `frameCount` 10, a second press of the same key at
			// 10 is dropped.
			if (frameCount - lastKeyTime >= 1L || flag != lastKey) {
				keyState |= flag;
				lastKey = flag;
				lastKeyTime = frameCount;
			}
		}
	}

	public final void keyReleased(int i) {
		keyState &= ~keyToFlag(i);
	}

	MusicPlayer music;

	byte[] textdata;

	Displayable returnDisplayable;

	/**
	 * Returns null for a negative index or on any failure, such as `textdata` not being loaded or
	 * an index past the table.
	 */
	public final String loadString(int i) {
		String string = null;
		if (i >= 0) {
			StringBuffer stringbuffer = new StringBuffer();
			int base = 0;
			try {
				// index table: 8 bytes per entry, little-endian start and end offsets
				int pos = base + 8 * i;
				int start = 0;
				for (int k = 0; k < 4; k++) {
					start |= (textdata[pos] & 0xff) << k * 8;
					pos++;
				}
				int end = 0;
				for (int k = 0; k < 4; k++) {
					end |= (textdata[pos] & 0xff) << k * 8;
					pos++;
				}
				// `end` is inclusive, so start 40 and end 45 copy 6 bytes. The bytes are decoded
				// as UTF-8, and `%char%` becomes the player's name.
				byte[] bytes = new byte[end - start + 1];
				for (int k = 0; k < bytes.length; k++)
					bytes[k] = textdata[start + k];
				string = GraphicsUtil.replaceAll(new String(bytes, "UTF-8"), "%char%",
						player.playerName);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
		return string;
	}

	String debugText;

	/**
	 * With `slideOffset` at 176, even bands are drawn at x = -4 and odd bands at x = +4. As the
	 * offset shrinks, they move apart in opposite directions over a black fill.
	 */
	public final void paint(Graphics graphics) {
		if (slideOffset > 0) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
			int y = 0;
			for (int band = 0; band < bandHeights.length; band++) {
				if (band % 2 == 0)
				    GraphicsUtil.drawClippedImage(graphics, buffer, 0, y,
							slideOffset - 4 - GameData.screenWidth, y,
							GameData.screenWidth, bandHeights[band]);
				else
				    GraphicsUtil.drawClippedImage(graphics, buffer, 0, y,
							GameData.screenWidth - slideOffset + 4, y,
							GameData.screenWidth, bandHeights[band]);
				y += bandHeights[band];
			}
		} else
			graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		// `debugText` is drawn in red on every paint, during the slide as well.
		graphics.setColor(0xff0000);
		graphics.drawString(debugText, 50, 10, 0);
	}

	public final void startThread() {
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Only drops the reference; the loop in `run` checks `running`, not this field.
	 */
	public final void stopThread() {
		gameThread = null;
	}

	// mode 1 covers the screen, mode 2 uncovers it again
	private void transition(byte style) {
		int size = 0;
		int row = 0;
		graphics.setColor(0);
		// Style 1 splits the screen into 11 columns with 16-pixel cells. Each column's square
		// grows 2 pixels per step, one step behind the column to its left, and the size is capped
		// at 176/11 = 16.
		if (transitionMode == 1) {
			switch (style) {
			case 1:
				int height = GameData.screenHeight;
				graphics.setColor(0);
				for (int column = 0; column < 11; column++) {
					size = (transitionStep - column) * 2;
					if (size < 0)
						size = 0;
					if (size > GameData.screenWidth / 11) {
						size = GameData.screenWidth / 11;
						if (size * 11 < GameData.screenWidth)
							size += 2;
					}
					for (row = 0; row <= height; row += GameData.screenWidth / 11) {
						int rowHeight = row + size > height ? height - row : size;
						graphics.fillRect(column * GameData.screenWidth / 11, row,
								size, rowHeight);
					}
				}
				// (step - 11) * 22 > 208 first holds at step 21. The phase then turns to
				// uncovering and restarts at step 0, with the loading text drawn in white unless
				// the game is about to exit.
				if ((transitionStep - 11) * 2 * 11 > height) {
					transitionStep = 0;
					transitionMode = 2;
					if (pendingState != 5) {
						graphics.setColor(16777215);
						graphics.drawString("正在加载......", GameData.screenWidth / 2,
								GameData.screenHeight / 2,
								Graphics.TOP | Graphics.HCENTER);
					}
				}
				break;
			case 0:
				for (int column = 0; column < 8; column++) {
					size = (transitionStep - column) * 2;
					if (size < 0)
						size = 0;
					if (size > GameData.screenWidth / 8) {
						size = GameData.screenWidth / 8;
						if (size * 8 < GameData.screenWidth)
							size += 2;
					}
					graphics.fillRect(column * GameData.screenWidth / 8, 0, size,
							GameData.screenHeight);
				}
				if ((transitionStep - 8) * 2 * 8 > GameData.screenWidth) {
					transitionStep = GameData.screenWidth / 16;
					transitionMode = 2;
					if (pendingState != 5) {
						graphics.setColor(16777215);
						graphics.drawString("正在加载......", GameData.screenWidth / 2,
								GameData.screenHeight / 2,
								Graphics.TOP | Graphics.HCENTER);
					}
				}
				break;
			default:
				break;
			}
			transitionStep++;
		} else if (transitionMode == 2)
			switch (style) {
			case 1:
				int height = GameData.screenHeight;
				graphics.setColor(0);
				for (int column = 0; column < 11; column++) {
					size = (transitionStep - column) * 2;
					if (size < 0)
						size = 0;
					if (size > GameData.screenWidth / 11) {
						size = GameData.screenWidth / 11;
						if (size * 11 < GameData.screenWidth)
							size += 2;
					}
					for (row = 0; row <= height; row += GameData.screenWidth / 11) {
						// Blacks out each cell except a top-left square of side `size` that grows
						// each step, so the new scene shows through cells that open gradually.
						int cell = GameData.screenWidth / 11;
						int rowHeight = row + size > height ? height - row : size;
						graphics.fillRect(column * GameData.screenWidth / 11 + size,
								row, cell - size, cell);
						graphics.fillRect(column * GameData.screenWidth / 11, row
								+ rowHeight, cell, cell - rowHeight);
					}
				}
				// Uncovering ends at the same step count as covering, then the wipe goes idle.
				if ((transitionStep - 11) * 2 * 11 > height) {
					transitionStep = 0;
					transitionMode = 0;
				}
				transitionStep++;
				break;
			case 0:
				for (int column = 0; column < 8; column++) {
					size = (transitionStep + column) * 2;
					if (size < 0)
						size = 0;
					if (size > GameData.screenWidth / 8) {
						size = GameData.screenWidth / 8;
						if (size * 8 < GameData.screenWidth)
							size += 2;
					}
					graphics.fillRect((column + 1) * GameData.screenWidth / 8 - size,
							0, size, GameData.screenHeight);
				}
				if (transitionStep + 8 < 0) {
					transitionStep = 0;
					transitionMode = 0;
				}
				transitionStep--;
				break;
			default:
				return;
			}
	}

	/**
	 * Draws three nested one-pixel outlines in dark, light and dark gold, then puts the four 8x8
	 * quadrants of `frameImage` on the corners.
	 */
	private void drawFrame(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(0x5a3800);
		graphics.drawRect(x, y, width - 1, height - 1);

		graphics.setColor(0xcea400);
		graphics.drawRect(x + 1, y + 1, width - 3, height - 3);

		graphics.setColor(0x524200);
		graphics.drawRect(x + 2, y + 2, width - 5, height - 5);

		GraphicsUtil.drawClippedImage(graphics, frameImage, 0, 0, x, y, 8, 8);
		GraphicsUtil.drawClippedImage(graphics, frameImage, 8, 0, x + width - 8, y,
				8, 8);
		GraphicsUtil.drawClippedImage(graphics, frameImage, 0, 8, x, y + height - 8,
				8, 8);
		GraphicsUtil.drawClippedImage(graphics, frameImage, 8, 8,
				x + width - 8, y + height - 8, 8, 8);
	}

	/**
	 * Fills the inside with a flat colour; `drawFramedPanel` below uses the tiled background
	 * instead.
	 */
	public final void drawPanel(Graphics graphics, int x, int y, int panelWidth, int panelHeight, int backgroundColor) {
		graphics.setColor(backgroundColor);
		graphics.fillRect(x + 1, y + 1, panelWidth - 3, panelHeight - 3);
		drawFrame(graphics, x, y, panelWidth, panelHeight);
	}

	public final void drawFramedPanel(Graphics graphics, int x, int y,
			int width, int height) {
		fillBackground(graphics, x + 1, y + 1, width - 3, height - 3);
		drawFrame(graphics, x, y, width, height);
	}

	/**
	 * `iconSizes[2]` and `[3]` are taken from the width as side margins, and `[0]` and `[1]` are
	 * added to the text height. From `run`, the box is 132 pixels wide, and it is centred on both
	 * axes.
	 */
	private void drawWrappedText(String string, int width) {
		int textWidth = width - GameData.iconSizes[2] - GameData.iconSizes[3];
		int textHeight = GameData.fontHeight
				* GraphicsUtil.wrapText(string, GameData.font, textWidth, ",!. ").size();
		int boxHeight = textHeight + GameData.iconSizes[0] + GameData.iconSizes[1];
		drawPanel(graphics, (GameData.screenWidth - width) >> 1,
				(GameData.screenHeight - boxHeight) >> 1, width, boxHeight,
				GameData.highlightColors[0]);
		GraphicsUtil.drawWrappedText(graphics, string, GameData.screenWidth / 2,
				(GameData.screenHeight - boxHeight) / 2 + GameData.iconSizes[0],
				textWidth,
				Graphics.TOP | Graphics.HCENTER, GameData.fontHeight);
	}

	/**
	 * Item `i` is the i-th 16x16 cell of a horizontal strip in `itemsImage`.
	 */
	public final void drawItem(int i, int x, int y) {
		GraphicsUtil.drawClippedImage(graphics, itemsImage, i * 16, 0, x,
				y, 16, 16);
	}

	/**
	 * Right-aligns `num` in `length` slots of 8 pixels, starting with the lowest digit. Drawing 42
	 * with length 3 puts '2' at x+16 and '4' at x+8, and leaves the first slot empty. The do-while
	 * draws a lone 0.
	 */
	public final void drawNumber(int i, int y, int num, int length) {
		int digitValue = num;
		int digitIndex = length - 1;
		do {
			drawDigit(i + digitIndex * 8, y, digitValue % 10);
			digitValue /= 10;
			digitIndex--;
		} while (digitValue > 0);
	}

	public final void drawDigit(int x, int y, int digit) {
		GraphicsUtil.drawClippedImage(graphics, numsImage, 8 * digit, 0, x, y, 8, 8);
	}

	/**
	 * Same layout as `drawNumber`, with 5-pixel slots and 5x7 digits from `numxImage`.
	 */
	public final void drawSmallNumber(int num, int y, int number, int length) {
		int digitValue = number;
		int digitIndex = length - 1;

		do {

			drawTinyDigit(
					num + digitIndex * 5,
					y,
					digitValue % 10
			);

			digitValue /= 10;
			digitIndex--;
		} while (digitValue > 0);
	}

	public final void drawTinyDigit(int num, int y, int digit) {
		GraphicsUtil.drawClippedImage(graphics, numxImage, 5 * digit, 0, num, y, 5,
				7);
	}

	/**
	 * The status panel is 90 pixels high: a portrait and name on the left, the level, hp and card
	 * count on the right, and experience and gold below.
	 */
	public final void drawHud() {
		drawFramedPanel(graphics,0,0,GameData.screenWidth,90);

		graphics.setColor(0x524200);
		graphics.fillRect(53,2,3,61);
		graphics.fillRect(3,61,170,3);

		graphics.setColor(0xcea400);
		graphics.drawLine(54,2,54,61);
		graphics.drawLine(2,62,173,62);

        graphics.setColor(0);
        graphics.drawLine(3,45,52,45);

        graphics.setColor(0xffffff);

        graphics.fillRect(3,46,50,15);

		graphics.drawImage(headImage,28,45, Graphics.BOTTOM | Graphics.HCENTER);

        graphics.setColor(0);
        graphics.drawString(player.playerName,28,54 - GameData.fontHeight/2,Graphics.TOP | Graphics.HCENTER);

        GraphicsUtil.drawShadowText(graphics, 0xdac142, 0, "等级",59,6,Graphics.TOP | Graphics.LEFT);

        GraphicsUtil.drawShadowText(graphics, 0xf04800, 0, ""+player.level,91,7,Graphics.TOP | Graphics.LEFT);

        GraphicsUtil.drawShadowText(graphics, 0xdac142, 0, "体力",59,25,Graphics.TOP | Graphics.LEFT);

        GraphicsUtil.drawShadowText(graphics, 0xdac142, 0, "可用牌数",59,43,Graphics.TOP | Graphics.LEFT);

        GraphicsUtil.drawShadowText(graphics, 0xdac142, 0, "经验值",10,69,Graphics.TOP | Graphics.LEFT);

        GraphicsUtil.drawShadowText(graphics, 0xdac142, 0, "金钱",95,69,Graphics.TOP | Graphics.LEFT);

        // Bar width scales with hp / maxHp; a 60-pixel bar with hp 30 of 120 draws 15 pixels.
        GraphicsUtil.drawClippedImage(
                graphics,
                hpImage,
                0, 0,
                91, 32,
                (hpImage.getWidth() * player.hp) / player.maxHp,
                hpImage.getHeight()
        );

        drawNumber(91,26,player.hp,3);

        // Cell 10 of the digit strip is drawn between the current and maximum hp.
        drawDigit(115,26, 10);

        drawNumber(123,26,player.maxHp,3);

        drawNumber(116,46,SaveData.usableCards,3);

        drawNumber(50,72,player.exp,5);

        drawNumber(132,72,player.gold,5);

	}

	/**
	 * `lastKey` and `lastKeyTime` are cleared too, so the next press passes the repeat check in
	 * `keyPressed`.
	 */
	public final void resetInput() {
		keyState = 0;
		lastKey = 0;
		lastKeyTime = 0L;
	}

	public static void logException(Exception exception) {
		exception.toString();
	}

	public final void run() {
		// Time when the last frame ended, used to pace frames to 50 ms.
		long lastSleep2 = System.currentTimeMillis();
		try {
			while (running) {
				try {
					// midlet.hidden is set true by hideNotify, so the loop idles while the canvas
					// is hidden and resumes after showNotify.
					if (midlet.hidden) {
					} else {
						frameCount++;
						if (slideOffset > 0) {
							// The slide speeds up as it goes: offset 176 moves 2 pixels, 140 moves
							// 8, and from about 116 down the step is capped at 10.
							int i = (GameData.screenWidth - slideOffset) / 6 + 2;
							if (i > 10)
								i = 10;
							slideOffset -= i;
							// The slide switches state directly, with no wipe. `continue` skips
							// this iteration's repaint and pause.
							if (slideOffset <= 0) {
								slideOffset = 0;
								switchState(nextState);
								nextState = 1;
								continue;
							}
						} else {
							// Two-step handshake: a requested state becomes `pendingState` and
							// starts covering. Once `transition` turns to uncovering, the switch
							// happens here, and the new scene then draws under the opening cells.
							if (transitionMode == 2 && pendingState != 1) {
								switchState(pendingState);
								pendingState = 1;
							} else if (transitionMode == 0
									&& nextState != 1) {
								pendingState = nextState;
								transitionMode = 1;
							}
							try {
								if (state == 2) {
									// The title scene is not updated while a switch back to state
									// 2 is waiting.
									if (titleScene != null
											&& pendingState != 2)
										nextState = titleScene.update();
								} else if (state == 3) {
									if (story != null)
										nextState = story.update();
								} else if (state == 4 || state == 10) {
									if (activeScene != null)
										nextState = activeScene.getStatus();
								} else if (state == 7) {
									if (map != null)
										nextState = map.getStatus();
								} else if (state == 9) {
									if (battle != null)
										nextState = battle.step();
								}
							} catch (Exception exception) {
								exception.printStackTrace();
							}
							// The boxed text and notices are drawn after the scene update so they
							// appear on top, and the wipe comes last over all of them.
							if (showText && transitionMode == 0)
								drawWrappedText(text,
										GameData.screenWidth * 3 / 4);
							drawNotices();
							if (transitionMode > 0)
								transition((byte) 1);
						}
						repaint();
						serviceRepaints();
						long lastSleep = System.currentTimeMillis();
						try {
							// Sleeps for the rest of 50 ms; a 30 ms frame sleeps 20. A longer
							// frame only yields.
							if (lastSleep - lastSleep2 < (long) 50)
								Thread.sleep((long) 50
										- (lastSleep - lastSleep2));
                            else
								Thread.yield();
						} catch (Exception exception) {
						    exception.printStackTrace();
							logException(exception);
						}
						lastSleep2 = System.currentTimeMillis();
					}
				} catch (Exception exception) {
					exception.printStackTrace();
				}
			}
		} catch (Exception e) {
		// An exception escaping the loop is drawn into the buffer, and the game still exits below.
		graphics.drawString(e.toString()
				,20,50,0);
			}
		midlet.exit();
	}

	/**
	 * Saves what `DisplayState.getCurrent` returns and the return code for `exitDialog`, then
	 * resets the payment screen to its state 0 and shows it with its animation running.
	 */
	public final void openMenu(int returnCode) {
		Display display = Display.getDisplay(midlet);
		returnDisplayable = DisplayState.getCurrent();
		menuReturnCode = returnCode;
		payment.setState((byte) 0);
		payment.startAnimation();
		display.setCurrent(payment);
	}

	/**
	 * Lets `run` resume frame updates after `hideNotify` paused them.
	 */
	public final void showNotify() {
		midlet.hidden = false;
	}

	public final void vibrate(int i) {
		// Vibration happens only when player.vibrationOn is set, and device errors are ignored.
		if (player.vibrationOn) {
			try {
				Display.getDisplay(midlet).vibrate(i);
			} catch (Exception exception) {
			}
		}
	}

}
