/*
 * Runs the story screen: it loads a chapter's row table and texts, applies one row at a time,
 * types its text out line by line, and shows choice lists and a pause menu that slides in from the
 * right, with status, sound, item, save and exit entries. update() is the per-frame entry point.
 * It first applies any pendingRow through applyRow, then either runs a scene transition or calls
 * paint() followed by handleInput(). handleInput returns the byte code that update passes back to
 * the caller: 1 keeps this screen, while 2, 4, 7 and 10 come from exits, list actions and chapter
 * ends. Rows, pages and menus share their state through fields, so pendingRow, currentRow and the
 * line counters must be set before the next update reads them.
 */
package game.rpg;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Steps through story rows of GameData.storyRows. Each row holds at least 5 ints. [0] is the row
 * kind: 1 jumps to row [4], 2 opens choice set [4], 5 changes to scene 1. [1] is the scene id, [2]
 * the character id and [3] the text id.
 */
public final class GameMenu {
	/**
	 * The row applied most recently. Its kind [0] and target [4] decide what happens once its last
	 * page has been read.
	 */
	int[] currentRow;

	/**
	 * The row about to be applied. applyRow compares it with currentRow so that an unchanged scene
	 * or character is not loaded again.
	 */
	int[] nextRow;

	/**
	 * Transition style from 0 to 5, picked at random and passed to GraphicsUtil.drawTransition.
	 */
	byte transitionType;

	/**
	 * Typewriter position: the line being typed shows substring(0, charIndex + 1).
	 */
	byte charIndex;

	/**
	 * Rows read from the chapter's .chap resource, five ints each. They become GameData.storyRows.
	 */
	int[][] chapterTable;

	/**
	 * Height of the dialog bar at the bottom of the screen. Character, text, list and transition
	 * positions are all measured from it.
	 */
	int barHeight;

	/**
	 * Texts of the current chapter above 0, indexed by a row's [3].
	 */
	Vector chapterStrings;

	/**
	 * Index into GameData.choiceSets of the open choice list, taken from the row's [4].
	 */
	int textSet;

	/**
	 * Frame counter for the character overlay, compared against blinkIntervals[portraitIndex].
	 */
	byte portraitFrame = 0;

	byte portraitIndex = 0;

	/**
	 * True while a choice list is shown. Input then moves menuCursor over the choices instead of
	 * advancing the text.
	 */
	boolean inListMode = false;

	Image sceneImage;

	Image buttonImage;

	/**
	 * Offscreen image, screenWidth by 160, that holds the new scene for drawTransition to reveal.
	 */
	Image sceneBuffer;

	Image characterImage;

	Image characterOverlay;

	boolean inSoundSettings = false;

	/**
	 * True once the current page of up to two lines is fully shown. The next advance key then
	 * turns the page or acts on the row kind.
	 */
	boolean pageDone;

	int itemCursor;

	/**
	 * Ids of the items the player holds, in ascending order, built by buildItemList.
	 */
	int[] itemIds;

	boolean showStatus;

	String[] menuLabels;

	/**
	 * Pixels the pause menu moves per frame: positive slides it in, negative slides it out, and 0
	 * means it is at rest.
	 */
	int menuSlide;

	/**
	 * Row to apply on the next update. 0 means none, so row 0 is only ever reached as the initial
	 * currentRow.
	 */
	int pendingRow;

	int listHeight;

	int listWidth;

	GameScreen screen;

	/**
	 * True from the start of the slide-in until the slide-out has left the screen.
	 */
	boolean menuOpen = false;

	int menuHeight;

	int menuWidth;

	/**
	 * Left edge of the pause menu. At rest it is screenWidth - 2 - menuWidth.
	 */
	int menuX;

	/**
	 * Set to the chapter in applyPendingChoice and reset to -1 by drawSceneBuffer.
	 */
	int pendingSceneId;

	/**
	 * Line being typed within the page, 0 or 1. The page is lines lineStart through lineStart +
	 * lineIndex.
	 */
	byte lineIndex;

	/**
	 * While true, update runs the transition and skips paint and input.
	 */
	boolean paintTransitionImage;

	/**
	 * Cursor shared by the pause menu and the choice list. Each resets it when it opens.
	 */
	byte menuCursor;

	/**
	 * Wrapped lines of the current row's text.
	 */
	Vector lines;

	/**
	 * First line of the page shown. It advances by 2 per page.
	 */
	byte lineStart;

	String textToPaint = "";

	String[] listItems;

	boolean inItemMenu;

	/**
	 * storyEntry values 3–5 are consumed here and reset to 0. Entry 5 loads chapter storyTarget at
	 * row 1. Entry 4 returns to chapter 0 at scene storyTarget.
	 */
	public GameMenu(GameScreen gameScreen) {
		// handleInput's switch on menuCursor relies on this order: index 0 closes the menu, 1
		// shows status, 2 sound, 3 items, 4 saves, and 5 asks whether to save before exiting.
		menuLabels = new String[]{"继续", "状态", "设置", "道具", "存档", "退出"};
		showStatus = false;
		inItemMenu = false;
		itemCursor = 0;
		pendingSceneId = -1;
		screen = gameScreen;
		barHeight = 2 * GameData.fontHeight + GameData.frameCounts[0] + GameData.frameCounts[1];
		barHeight = barHeight < 49 ? 49 : barHeight;
		barHeight = 49;
		// Width of one label plus the left and right panel padding from iconSizes[2] and
		// iconSizes[3].
		menuWidth = GameData.font.stringWidth("状态") + GameData.iconSizes[2] + GameData.iconSizes[3];
		// One fontHeight per label plus top and bottom padding. For 6 labels with a fontHeight of
		// 16 that is 96 px plus padding.
		menuHeight = menuLabels.length * GameData.fontHeight + GameData.iconSizes[0] + GameData.iconSizes[1];
		// Starts just off the right edge, so the first slide-in moves in from outside the screen.
		menuX = GameData.screenWidth;
		// If a load fails, the image stays null.
		try {
			buttonImage = Image.createImage("/res/button.png");
			sceneBuffer = Image.createImage(GameData.screenWidth, 160);
		} catch (Exception e) {
		}
		// The choice lists used by every chapter are the town set.
		GameData.choiceSets = GameData.townChoices;
		boolean loadChapter = false;
		if (screen.storyEntry != 3) {
			if (screen.storyEntry != 4) {
				if (screen.storyEntry == 5) {
					loadChapter(screen.storyTarget);
					loadChapter = true;
					screen.storyEntry = 0;
				}
			} else {
				screen.player.chapter = 0;
				changeScene(screen.storyTarget, true);
				screen.storyEntry = 0;
			}
		} else {
			screen.storyEntry = 0;
		}
		// A freshly loaded chapter starts at row 0 and shows row 1 on the first update. Otherwise
		// the saved chapter is reloaded, and chapter 0 re-enters its saved scene through
		// changeScene, which sets pendingRow for scenes 1 and 2. Other chapters resume at the
		// saved row.
		if (loadChapter) {
			currentRow = GameData.storyRows[0];
			pendingRow = 1;
		} else {
			loadChapter(screen.player.chapter);
			currentRow = GameData.storyRows[0];
			if (screen.player.chapter == 0)
				changeScene(screen.player.scene, true);
			else
				pendingRow = screen.player.row;
		}
		// update restarts track 1 on the next frame when sound is on.
		screen.music.stopAll();
	}

	/**
	 * Scene 0 leaves no image, and drawScene then shows a black screen. If createImage throws, the
	 * previous sceneImage stays in place.
	 */
	private void loadScene(int sceneId) {
		try {
			if (sceneId == 0) {
				sceneImage = null;
			} else {
				sceneImage = Image.createImage(new StringBuffer().append("/res/scene").append(sceneId).append(".png").toString());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Loads the body image and the overlay drawn over it, both numbered by the character id. Id 0
	 * clears both.
	 */
	private void loadCharacter(int charId) {
		try {
			if (charId == 0) {
				characterImage = null;
				characterOverlay = null;
			} else {
				characterImage = Image.createImage(new StringBuffer().append("/res/char").append(charId).append(".png").toString());
				characterOverlay = Image.createImage(new StringBuffer().append("/res/charact").append(charId).append(".png").toString());
			}
		} catch (Exception e) {
		}
	}

	/**
	 * choiceSets[textSet] is flat, with choiceSize ints per choice. If choiceSize were 4, a 12-int set
	 * would give 3 choices.
	 */
	private void buildList() {
		// The label's text id sits at offset 0 of each choice. For example, with a choiceSize of
		// 4, choice 2 reads index 8.
		textSet = currentRow[4];
		int itemCount = GameData.choiceSets[textSet].length / GameData.choiceSize;
		listItems = new String[itemCount];
		for (int j = 0; j < itemCount; j++)
			listItems[j] = screen.loadString(GameData.choiceSets[textSet][j * GameData.choiceSize]);

		inListMode = true;
		menuCursor = 0;
		// The panel width is the widest label plus padding, so the longest choice fits.
		listWidth = 0;
		for (int j = 0; j < itemCount; j++)
			if (listWidth < GameData.font.stringWidth(listItems[j]))
				listWidth = GameData.font.stringWidth(listItems[j]);

		listWidth += GameData.iconSizes[2] + GameData.iconSizes[3];
		listHeight = itemCount * GameData.fontHeight + GameData.iconSizes[0] + GameData.iconSizes[1];
	}

	/**
	 * Called when a chapter's jump target is 0 in any chapter other than 3, 4 or 5. Chapter 1
	 * continues into chapter 2 at row 1. Chapter 2 returns to town scene 1, where changeScene sets
	 * pendingRow to 5. Any other chapter sets no new row.
	 */
	private void applyPendingChoice() {
		pendingSceneId = screen.player.chapter;
		if (screen.player.chapter == 1) {
			loadChapter(2);
			pendingRow = 1;
		} else if (screen.player.chapter == 2) {
			loadChapter(0);
			screen.player.scene = 1;
			changeScene(screen.player.scene, true);
		}
	}

	private void applyRow() {
		// doTransition is false here, so a scene change inside a row never redirects pendingRow to
		// a town entry row.
		if (currentRow[1] != nextRow[1])
			changeScene(nextRow[1], false);
		if (currentRow[2] != nextRow[2])
			loadCharacter(nextRow[2]);
		String line;
		// Chapter texts come from chapterStrings and have %char% replaced by the player's name.
		// Town texts come from screen.loadString without that replacement.
		if (screen.player.chapter > 0) {
			textToPaint = (String) chapterStrings.elementAt(nextRow[3]);
			line = GraphicsUtil.replaceAll(textToPaint, "%char%", screen.player.playerName);
		} else {
			line = screen.loadString(nextRow[3]);
		}
		textToPaint = line;
		textToPaint = GraphicsUtil.replaceAll(textToPaint, ",", "，");
		if (screen.storyEntry == 2)
			screen.storyEntry = 0;
		// The width leaves out the frame margins and 14 px at the right, where the 14-px-wide page
		// button is drawn.
		lines = GraphicsUtil.wrapText(textToPaint, GameData.font, GameData.screenWidth - GameData.frameCounts[2] - GameData.frameCounts[3] - 14, " ,:");
		// Resets the typewriter so the new text starts at the first character of its first page.
		charIndex = 0;
		lineIndex = 0;
		lineStart = 0;
		pageDone = false;
		// The row is stored in player.row so that a resumed chapter continues from it; the constructor
		// restores pendingRow from it.
		screen.player.row = pendingRow;
		currentRow = GameData.storyRows[screen.player.row];
		pendingRow = 0;
	}

	/**
	 * true shows the menu at rest at once. false on an open menu starts the slide-out, and only
	 * once it is at rest. false on a closed menu starts a slide-in at 10 px per frame from
	 * wherever menuX is.
	 */
	public final void setMenuOpen(boolean isOpen) {
		if (isOpen) {
			menuOpen = true;
			screen.setNotices("确认", "返回");
			menuX = GameData.screenWidth - 2 - menuWidth;
			menuSlide = 0;
			menuCursor = 0;
		} else if (menuOpen) {
			if (menuSlide == 0)
				menuSlide = -10;
		} else {
			menuOpen = true;
			screen.setNotices("确认", "返回");
			menuCursor = 0;
			menuSlide = 10;
		}
	}

	/**
	 * Paints the old scene and dialog frame onto the screen first, so the transition starts from
	 * the current picture.
	 */
	private void startTransition() {
		transitionType = (byte) (Math.abs(new Random(System.currentTimeMillis()).nextInt()) % 6);
		drawScene();
		screen.graphics.drawImage(screen.dialogFrameImage, 0, GameData.screenHeight - barHeight, 20);
	}

	private void changeScene(int sceneId, boolean doTransition) {
		// Only one transition starts at a time, and only while the screen is not in its own
		// transition mode.
		if (screen.transitionMode == 0 && !paintTransitionImage) {
			paintTransitionImage = true;
			startTransition();
		}
		// Entering town scene 1 queues row 5 and scene 2 queues row 14. update may then swap these
		// for a first-visit row.
		if (screen.player.chapter == 0 && doTransition)
			switch (sceneId) {
			case 1:
				pendingRow = 5;
				break;
			case 2:
				pendingRow = 14;
				break;
			}

		loadScene(sceneId);
		// The new scene is rendered into sceneBuffer after loading, so the transition reveals the
		// new picture.
		if (paintTransitionImage)
			drawSceneBuffer();

		// Set last. paint reads characterSides[player.scene] to place the character and the list.
		screen.player.scene = sceneId;
	}

	/**
	 * Stops music and drops every image reference held here, then asks for garbage collection.
	 */
	public final void releaseImages() {
		screen.music.stopAll();
		sceneBuffer = null;
		buttonImage = null;
		characterOverlay = null;
		characterImage = null;
		sceneImage = null;
		System.gc();
	}

	/**
	 * Handles one frame of keys in priority order: a message box, then the status view, the item
	 * menu, the pause menu, the choice list, and finally text advance. Each consumeKey chain uses
	 * ||, so only the first key that matches is consumed.
	 */
	private byte handleInput() {
		if (screen.showText) {
			// With the cursor on the last menu label, the message is the save-before-exit prompt.
			// One set of keys saves and returns 2, the other returns 2 without saving.
			if (menuOpen && menuCursor == menuLabels.length - 1) {
				if (screen.consumeKey(131072, true) || screen.consumeKey(4096, true)
						|| screen.consumeKey(32, true)) {
					screen.player.hasSave = true;
					screen.player.save();
					screen.showText = false;
					screen.setNotices("", "");
					return 2;
				}
				if (screen.consumeKey(262144, true)) {
					screen.showText = false;
					screen.setNotices("", "");
					return 2;
				}
			} else if (screen.consumeKey(131072, true)
					|| screen.consumeKey(4096, true) || screen.consumeKey(32, true)) {
				if (menuOpen && !inItemMenu)
					screen.setNotices("确认", "返回");
				else
					screen.setNotices("", "");

				screen.showText = false;
			}

			return 1;
		}
		// Opening is a slide-in. The key is consumed here, so the menu branch below does not see
		// it this frame.
		if (!menuOpen && screen.consumeKey(131072, true))
			setMenuOpen(false);

		if (showStatus) {
			if (screen.consumeKey(131072, true) || screen.consumeKey(4096, true)
					|| screen.consumeKey(32, true)) {
				showStatus = false;
				screen.setNotices("确认", "返回");
				System.gc();
			}
		} else if (inItemMenu) {
			// The cursor moves only while some listed item still has a count. For example, with 3
			// items, moving up from 0 gives (0 - 1 + 3) % 3 = 2.
			if (screen.consumeKey(1024, true) || screen.consumeKey(4, true)) {
				for (int i = 0; i < itemIds.length; i++)
					if (screen.player.itemCounts[itemIds[i]] != 0) {
						itemCursor = (itemCursor - 1 + itemIds.length) % itemIds.length;

						break;
					}

			} else if (screen.consumeKey(16384, true) || screen.consumeKey(256, true)) {
				for (int i = 0; i < itemIds.length; i++)
					if (screen.player.itemCounts[itemIds[i]] != 0) {
						itemCursor = (itemCursor + 1) % itemIds.length;

						break;
					}

			} else if (screen.consumeKey(131072, true) || screen.consumeKey(4096, true)
					|| screen.consumeKey(32, true)) {
				for (int i = 0; i < itemIds.length; i++)
					if (screen.player.itemCounts[itemIds[i]] != 0) {
						// Only items 0–2 can be used. Each adds itemValues[id][1] hp, capped at
						// maxHp. At full hp a message is shown and nothing is consumed.
						if (itemIds[itemCursor] < 0 || itemIds[itemCursor] > 2)
							break;
						if (screen.player.hp == screen.player.maxHp) {
							screen.showText = true;
							screen.text = "体力已满,不需要再加了";
							screen.setNotices("确定", "");
							return 1;
						}
						// One unit is used, hp is clamped to maxHp, and the list is rebuilt. That
						// drops an item that reached 0 and puts the cursor back at 0.
						screen.player.itemCounts[itemIds[itemCursor]]--;
						screen.player.hp += GameData.itemValues[itemIds[itemCursor]][1];
						if (screen.player.hp > screen.player.maxHp)
							screen.player.hp = screen.player.maxHp;
						buildItemList();

						break;
					}

			} else if (screen.consumeKey(262144, true)) {
				inItemMenu = false;
				screen.setNotices("确认", "返回");
			}

		} else if (menuOpen) {
			// Any of four keys toggles sound and starts or stops track 1 to match at once.
			if (inSoundSettings) {
				if (screen.consumeKey(262144, true)) {
					inSoundSettings = false;
				} else if (screen.consumeKey(2048, true) || screen.consumeKey(16, true)
						|| screen.consumeKey(8192, true) || screen.consumeKey(64, true)) {
					screen.player.soundOn
							= !screen.player.soundOn;
					if (screen.player.soundOn)
						screen.music
								.play((byte) 1);
					else
						screen.music
								.stopAll();
				}
			}
			// Confirm first closes an open message, then an open sound panel, and only then acts
			// on the selected label.
			if (screen.consumeKey(131072, true) || screen.consumeKey(4096, true)
					|| screen.consumeKey(32, true)) {
				if (screen.showText) {
					screen.showText = false;
					if (inItemMenu)
						screen.setNotices("", "");
					else
						screen.setNotices("确认", "返回");
				} else if (inSoundSettings) {
					inSoundSettings = false;
				} else {
					switch (menuCursor) {
					case 0:
						// Returns early so that the same frame's input does nothing more.
						setMenuOpen(false);
						return 1;
					case 1:
						showStatus = true;
						screen.setNotices("确认", "");
						break;
					case 2:
						inSoundSettings = true;
						break;
					case 3:
						inItemMenu = true;
						buildItemList();
						screen.setNotices("", "");
						break;
					case 4:
						screen.player.hasSave = true;
						screen.player.save();
						screen.text = "存档完毕";
						screen.showText = true;
						screen.setNotices("确认", "");
						break;
					// The answer is handled on a later frame by the message-box branch at the top.
					case 5:
						screen.showText = true;
						screen.text = "退出前是否存档?";
						screen.setNotices("是", "否");
					}
				}
			} else if (screen.consumeKey(16384, true)
					|| screen.consumeKey(256, true)) {
				// Wraps around, so 5 + 1 gives 6 % 6 = 0. Leaving label 2 also closes the sound
				// panel.
				menuCursor = (byte) (++menuCursor
						% menuLabels.length);
				if (menuCursor != 2)
					inSoundSettings = false;
			} else if (screen.consumeKey(1024, true)
					|| screen.consumeKey(4, true)) {
				menuCursor = (byte) ((menuLabels.length +
						menuCursor - 1) % menuLabels.length);
				if (menuCursor != 2)
					inSoundSettings = false;
			} else if (screen.consumeKey(262144, true)) {
				setMenuOpen(false);
			}

		} else if (inListMode) {
			if (screen.consumeKey(131072, true) || screen.consumeKey(4096, true)
					|| screen.consumeKey(32, true)) {
				// Each choice spans choiceSize ints: label text id, action, then up to two
				// arguments. The actions are: 1 jumps to a row, 3 sets the cursor and returns 10,
				// 4 returns 4, 6 changes scene, and 7 sets the panel size and returns 7.
				switch (GameData.choiceSets[textSet][GameData.choiceSize * menuCursor + 1]) {
				case 1:
					pendingRow = GameData.choiceSets[textSet][GameData.choiceSize * menuCursor + 2];
					break;
				case 3:
					screen.shopMode = GameData.choiceSets[textSet][GameData.choiceSize * menuCursor + 2];
					screen.shopStage = GameData.choiceSets[textSet][GameData.choiceSize * menuCursor + 3];
					return 10;
				case 4:
					return 4;
				case 6:
					changeScene(GameData.choiceSets[textSet][GameData.choiceSize * menuCursor + 2], true);
					break;
				case 7:
					screen.mapLevel = GameData.choiceSets[textSet][GameData.choiceSize * menuCursor + 2];
					screen.mapEntry = GameData.choiceSets[textSet][GameData.choiceSize * menuCursor + 3];
					// In text set 8, only option 0 with route 1, or option 1 with
					// route 2, returns 7. Any other choice falls through and just closes the
					// list.
					if (textSet == 8) {
						if (screen.player.route == 1) {
							if (menuCursor == 0) {
								if (screen.player.gold > 0)
									screen.player.gold -= 0;

								return 7;
							}
						} else if (screen.player.route == 2
								&& menuCursor == 1) {
							if (screen.player.gold > 0)
								screen.player.gold -= 0;

							return 7;
						}
					} else {
						if (screen.player.gold > 0)
							screen.player.gold -= 0;

						return 7;
					}
					break;
				}

				// Actions 1, 6, any action not listed, and a case 7 that does not return all just
				// close the list. A row set by action 1 takes effect on the next update.
				inListMode = false;
			} else if (screen.consumeKey(16384, true)
					|| screen.consumeKey(256, true)) {
				// Wraps around using the choice count of the current set.
				menuCursor = (byte) (++menuCursor
						% (GameData.choiceSets[textSet].length / GameData.choiceSize));
			} else if (screen.consumeKey(1024, true)
					|| screen.consumeKey(4, true)) {
				menuCursor = (byte) ((GameData.choiceSets[textSet].length / GameData.choiceSize +
						menuCursor - 1) % (GameData.choiceSets[textSet].length / GameData.choiceSize));
			}

		} else if (screen.consumeKey(262144, true)
				|| screen.consumeKey(4096, true)
				|| screen.consumeKey(32, true)
				|| screen.consumeKey(16384, true)
				|| screen.consumeKey(256, true)) {
			if (pageDone) {
				pageDone = false;
				if (lineStart + lineIndex + 1 < lines.size()) {
					lineStart += 2;
					charIndex = 0;
					lineIndex = 0;
				} else if (currentRow[0] == 1) {
					pendingRow = currentRow[4];
					// A jump target of 0 ends the chapter. Chapters 3 and 4 record the route and
					// return 7. Chapter 5 deletes the save and returns 2. Other chapters continue
					// in applyPendingChoice.
					if (pendingRow == 0) {
						if (screen.player.chapter == 3) {
							screen.player.route = 2;
							screen.mapLevel = 4;
							screen.mapEntry = 0;
							return 7;
						}
						if (screen.player.chapter == 4) {
							screen.player.route = 1;
							screen.mapLevel = 9;
							screen.mapEntry = 0;
							return 7;
						}
						if (screen.player.chapter == 5) {
							screen.map = null;
							SaveData.deleteSave();
							screen.player.hasSave = false;
							return 2;
						}
						applyPendingChoice();
					}
				} else if (currentRow[0] == 5) {
					changeScene(1, true);
				} else if (currentRow[0] == 2) {
					// Reopens the list. pageDone stays true so that the text stays fully shown
					// beneath it.
					buildList();
					pageDone = true;
				}
			} else {
				// Skips typing: the page jumps to its second line, clamped to the last line. With
				// a single line left, lineIndex becomes 0.
				lineIndex = 1;
				lineIndex = lineIndex > lines.size() - lineStart - 1 ? (byte) (lines.size() - lineStart - 1) : lineIndex;
				charIndex = 0;
				pageDone = true;
				if (lineIndex == lines.size() - 1 - lineStart
						&& currentRow[0] == 2)
					buildList();

				return 1;
			}
		}

		return 1;
	}

	/**
	 * chapter is set before reading, so on an IOException the chapter changes while storyRows keeps
	 * its previous table. Chapter 0 uses the built-in townRows.
	 */
	private void loadChapter(int chapter) {
		// Covers the chapter table resource. readInt reads big-endian ints, and storyRows is
		// replaced only after the whole table has been read.
		screen.player.chapter = chapter;
		if (chapter == 0) {
			GameData.storyRows = GameData.townRows;
			return;
		}
		try {
			DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/res/txt").append(chapter).append(".config").toString()));
			short count = stream.readShort();
			// The same Vector is reused, so earlier texts are cleared before the new chapter's
			// strings are added.
			if (chapterStrings == null) {
				chapterStrings = new Vector();
			} else {
				chapterStrings.removeAllElements();
			}
			for (int i = 0; i < count; i++)
				chapterStrings.addElement(stream.readUTF());
			stream.close();
			DataInputStream config = new DataInputStream(getClass().getResourceAsStream(new StringBuffer().append("/res/").append(chapter).append(".chap").toString()));
			short itemCount = config.readShort();
			chapterTable = new int[itemCount][5];
			for (int i = 0; i < itemCount; i++) {
				for (int j = 0; j < 5; j++)
					chapterTable[i][j] = config.readInt();
			}
			config.close();

			GameData.storyRows = chapterTable;
		} catch (IOException e) {
		}
	}

	/**
	 * Clears to black and draws the scene at the top left. Anchor 20 is Graphics.TOP |
	 * Graphics.LEFT.
	 */
	private void drawScene() {
		screen.graphics.setColor(0);
		screen.graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
		if (sceneImage != null)
			screen.graphics.drawImage(sceneImage, 0, 0, 20);
	}

	/**
	 * Renders the same picture into the offscreen buffer that the transition reveals. Only its top
	 * 160 px exist.
	 */
	private void drawSceneBuffer() {
		Graphics g = sceneBuffer.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, sceneBuffer.getWidth(), sceneBuffer.getHeight());
		if (sceneImage != null)
			g.drawImage(sceneImage, 0, 0, 20);

		if (pendingSceneId != -1)
			pendingSceneId = -1;
	}

	/**
	 * Draws in layers: scene, character and overlay, dialog frame, then the status HUD, the item
	 * panel, or the text with its list or page button, and the pause menu on top.
	 */
	private void paint() {
		drawScene();
		if (!showStatus && characterImage != null) {
			// The character stands at the left when characterSides[scene] is -1, otherwise at the right.
			// The choice list shifts 25 px the other way.
			int x = GameData.characterSides[screen.player.scene] == -1 ? 3 : GameData.screenWidth - 3 - characterImage.getWidth();
			// The character's feet rest on the top of the dialog bar.
			screen.graphics.drawImage(characterImage, x, GameData.screenHeight - barHeight - characterImage.getHeight(), 20);
			// The overlay shows on three frames, blinkIntervals[portraitIndex] through +2, then the
			// next interval starts. portraitFrame is a byte, so each blinkIntervals entry must stay
			// below 126.
			if (GameData.overlayOffsets[currentRow[2]].length > 0) {
				portraitFrame++;
				if (portraitFrame >= GameData.blinkIntervals[portraitIndex]) {
					screen.graphics.drawImage(characterOverlay, x + GameData.overlayOffsets[currentRow[2]][0], GameData.screenHeight - barHeight - characterImage.getHeight() + GameData.overlayOffsets[currentRow[2]][1], 20);
					if (portraitFrame == GameData.blinkIntervals[portraitIndex] + 2) {
						portraitFrame = 0;
						portraitIndex++;
						portraitIndex = portraitIndex == GameData.blinkIntervals.length ? (byte) 0 : portraitIndex;
					}
				}
			}
		}
		screen.graphics.drawImage(screen.dialogFrameImage, 0, GameData.screenHeight - barHeight, 20);
		if (showStatus) {
			screen.drawHud();
			return;
		}
		if (inItemMenu) {
			int itemHeight = 0;
			// A fixed 142 by 136 panel centered across the screen. Rows are spaced 24 px apart, in
			// columns at x 31 for the hand, 50 for the icon, 75 for the name and 130 for the
			// count.
			int width = 142;
			int height = 136;
			int startX = (GameData.screenWidth - width) / 2;
			int startY = 9;
			screen.drawFramedPanel(screen.graphics, startX, startY, width, height);
			screen.graphics.setColor(2236962);
			int[] itemXLocation = {31, 50, 75, 130};
			String txt = "道具";
			screen.graphics.drawString(txt, (GameData.screenWidth - GameData.font.stringWidth(txt)) / 2, startY + 12 - GameData.fontHeight / 2, 20);
			if (0 < itemIds.length && screen.player.itemCounts[itemIds[0]] != 0) {
				// (frameCount / 3) % 2 * 2 moves the hand 0 or 2 px, switching every 3 frames.
				screen.graphics.drawImage(screen.handImage, itemXLocation[0] - (int) (screen.frameCount / 3) % 2 * 2, startY + 12 + (itemCursor + 1) * 24 - screen.handImage.getHeight() / 2, 20);
				itemHeight = startY + 12;
				for (int j = 0; j < itemIds.length; j++) {
					itemHeight += 24;
					screen.drawItem(itemIds[j], itemXLocation[1], itemHeight - 8);
					screen.graphics.drawString(GameData.itemNames[itemIds[j]][0], itemXLocation[2], itemHeight - GameData.fontHeight / 2, 20);
					screen.graphics.drawString(new StringBuffer().append("X").append(screen.player.itemCounts[itemIds[j]]).toString(), itemXLocation[3], itemHeight - GameData.fontHeight / 2, 20);
				}
				GraphicsUtil.drawShadowText(screen.graphics, 16777215, 0, "使用", 27, height, 36);
			}
			itemHeight = startY + 12;
			screen.graphics.setColor(2236962);
			screen.graphics.drawImage(screen.handImage, itemXLocation[0] - (int) (screen.frameCount / 3) % 2 * 2, startY + 12 + (itemCursor + 1) * 24 - screen.handImage.getHeight() / 2, 20);
			for (int i = 0; i < itemIds.length; i++) {
				itemHeight += 24;
				screen.drawItem(itemIds[i], itemXLocation[1], itemHeight - 8);
				screen.graphics.drawString(GameData.itemNames[itemIds[i]][0], itemXLocation[2], itemHeight - GameData.fontHeight / 2, 20);
				screen.graphics.drawString(new StringBuffer().append("X").append(screen.player.itemCounts[itemIds[i]]).toString(), itemXLocation[3], itemHeight - GameData.fontHeight / 2, 20);
			}
			GraphicsUtil.drawShadowText(screen.graphics, 16777215, 0, "返回", 152, height, 40);
			for (int i = 0; i < itemIds.length; i++) {
				if (screen.player.itemCounts[itemIds[i]] != 0) {
					screen.graphics.setColor(2236962);
					// The selected item's name and description are drawn inside the 49-px bar,
					// vertically centered. With a fontHeight of 16, the top is 32 px above the
					// bottom.
					screen.graphics.drawString(new StringBuffer().append(GameData.itemNames[itemIds[itemCursor]][0]).append(": ").append(GameData.itemNames[itemIds[itemCursor]][1]).toString(), 16, GameData.screenHeight - (49 + GameData.fontHeight) / 2, 20);
				}
			}
			return;
		}
		screen.graphics.setColor(2236962);
		for (int j = 0; j < lineIndex + 1; j++) {
			String string = (String) lines.elementAt(lineStart + j);
			if (!pageDone && j == lineIndex)
				try {
					// A charIndex past the end makes substring throw, and the whole line is then
					// drawn.
					string = string.substring(0, charIndex + 1);
				} catch (Exception e) {
				}
			screen.graphics.drawString(string, GameData.frameCounts[2], GameData.screenHeight - barHeight + GameData.frameCounts[0] + j * GameData.fontHeight, 20);
		}
		if (!pageDone) {
			if (screen.frameCount % 1 == 0L)
				charIndex++;
			// A page ends after its second line or at the last line. Otherwise typing moves to the
			// next line.
			if (charIndex == ((String) lines.elementAt(lineStart + lineIndex)).length())
				if (lineIndex == 1 || lineIndex == lines.size() - 1 - lineStart) {
					pageDone = true;
					// A kind-2 row opens its list as soon as its last line is typed.
					if (lineIndex == lines.size() - 1 - lineStart && currentRow[0] == 2)
						buildList();

				} else {
					lineIndex++;
					charIndex = 0;
				}
		}
		if (inListMode && !menuOpen) {
			int left = 0;
			if (GameData.characterSides[screen.player.scene] == -1)
				left = 25;
			else
				left = -25;
			int startX = (GameData.screenWidth - listWidth) / 2;
			// Centered in the area above the dialog bar. Anchor 17 centers each label on its x.
			int startY = (GameData.screenHeight - barHeight - listHeight) / 2;
			screen.drawPanel(screen.graphics, startX + left, startY, listWidth, listHeight, GameData.highlightColors[0]);
			screen.graphics.setColor(2236962);
			for (int j = 0; j < listItems.length; j++)
				screen.graphics.drawString(listItems[j], GameData.screenWidth / 2 + left, startY + GameData.iconSizes[0] + GameData.fontHeight * j, 17);

			screen.graphics.drawImage(screen.handImage, startX + left - screen.handImage.getWidth() - (int) (screen.frameCount / 3) % 2 * 2, startY + GameData.iconSizes[0] + GameData.fontHeight * menuCursor - 4, 20);
		} else if (pageDone && !menuOpen)
			GraphicsUtil.drawClippedImage(screen.graphics, buttonImage, 14 * (int) (screen.frameCount / 2 / 3 % 2), 0, GameData.screenWidth - GameData.frameCounts[3] - 14, GameData.screenHeight - GameData.frameCounts[1] - 22, 14, 22);

		if (menuOpen) {
			// The menu slides horizontally by menuSlide pixels per frame until it settles or leaves the screen
			if (menuSlide == 0) {
				menuX = GameData.screenWidth - 2 - menuWidth;
			} else {
				menuX -= menuSlide;
				// Passing the rest position parks the menu 1 px left of it. The next frame, with
				// menuSlide at 0, snaps it to rest.
				if (menuX < GameData.screenWidth - 2 - menuWidth) {
					menuX = GameData.screenWidth - 2 - menuWidth - 1;
					menuSlide = 0;
				} else if (menuX > GameData.screenWidth) {
					menuSlide = 0;
					menuCursor = 0;
					menuOpen = false;
					screen.setNotices("", "");
				}
			}
			screen.drawPanel(screen.graphics, menuX, 2, menuWidth, menuHeight, GameData.highlightColors[0]);
			screen.graphics.setColor(2236962);
			for (int j = 0; j < menuLabels.length; j++) {
				GraphicsUtil.drawShadowText(screen.graphics, 16777215, 0, menuLabels[j], menuX + menuWidth / 2, 2 + GameData.iconSizes[0] + GameData.fontHeight * j, 17);
			}
			// The hand is shown only while the menu is at rest.
			if (menuSlide == 0 && menuOpen)
				screen.graphics.drawImage(screen.hand2Image, menuX - screen.hand2Image.getWidth() - (int) (screen.frameCount / 3) % 2 * 2, 2 + GameData.iconSizes[0] + GameData.fontHeight * menuCursor, 20);

			if (inSoundSettings) {
				// The width is measured with the "off" label.
				int width = GameData.font.stringWidth(new StringBuffer().append("声音设置: < ").append("关").append(" > ").toString()) + GameData.iconSizes[2] + GameData.iconSizes[3];
				int height = GameData.fontHeight + GameData.iconSizes[0] + GameData.iconSizes[1];
				// Shift has lower precedence than minus, so this is (screenWidth - width) / 2.
				screen.drawPanel(screen.graphics, GameData.screenWidth - width >> 1, GameData.screenHeight - height >> 1, width, height, GameData.highlightColors[0]);
				screen.graphics.setColor(2236962);
				String string2 = new StringBuffer().append("声音设置: < ").append(screen.player.soundOn ? "开" : "关").append(" > ").toString();
				screen.graphics.drawString(string2, GameData.screenWidth >> 1, GameData.screenHeight - GameData.fontHeight >> 1, 17);
			}
		}
	}

	/**
	 * Two passes over item ids 0 to 15: the first counts the held items to size the array, and the
	 * second fills it in ascending order. itemCounts needs at least 16 entries.
	 */
	private void buildItemList() {
		itemCursor = 0;
		byte count = 0;
		for (int j = 0; j < 16; j++) {
			if (screen.player.itemCounts[j] != 0)
				count++;
		}
		itemIds = new int[count];
		byte index = 0;
		for (int j = 0; j < 16; j++)
			if (screen.player.itemCounts[j] != 0) {
				itemIds[index] = j;
				index++;
			}
	}

	public final byte update() {
		// Restarts track 1 whenever sound is on and it has stopped, including after the
		// constructor's stopAll.
		if (screen.player.soundOn && !screen.music.isPlaying((byte) 1))
			screen.music.play((byte) 1);
		if (pendingRow != 0) {
			// On the first entry into town rows 5–8 and 14–18, the row is replaced by its intro
			// row (1–4 and 9–13) and the flag is cleared, so later visits show the regular row.
			// For example, row 14 with firstVisit14 set becomes row 9.
			if (screen.player.chapter == 0) {
				if (pendingRow == 5 && screen.player.firstVisit5) {
					pendingRow = 1;
					screen.player.firstVisit5 = false;
				} else if (pendingRow == 6 && screen.player.firstVisit6) {
					pendingRow = 2;
					screen.player.firstVisit6 = false;
				} else if (pendingRow == 7 && screen.player.firstVisit7) {
					pendingRow = 3;
					screen.player.firstVisit7 = false;
				} else if (pendingRow == 8 && screen.player.firstVisit8) {
					pendingRow = 4;
					screen.player.firstVisit8 = false;
				} else if (pendingRow == 14 && screen.player.firstVisit14) {
					pendingRow = 9;
					screen.player.firstVisit14 = false;
				} else if (pendingRow == 15 && screen.player.firstVisit15) {
					pendingRow = 10;
					screen.player.firstVisit15 = false;
				} else if (pendingRow == 16 && screen.player.firstVisit16) {
					pendingRow = 11;
					screen.player.firstVisit16 = false;
				} else if (pendingRow == 17 && screen.player.firstVisit17) {
					pendingRow = 12;
					screen.player.firstVisit17 = false;
				} else if (pendingRow == 18
						&& screen.player.firstVisit18) {
					pendingRow = 13;
					screen.player.firstVisit18 = false;
				}
			}
			nextRow = GameData.storyRows[pendingRow];
			applyRow();
		}
		if (paintTransitionImage) {
			// drawTransition returns whether the transition is still running. Input waits until it
			// ends.
			paintTransitionImage = GraphicsUtil.drawTransition(screen.graphics, sceneBuffer, 0, 0, GameData.screenWidth, GameData.screenHeight - barHeight, transitionType);
			return 1;
		}
		if (screen.transitionMode == 0) {
			paint();
			return handleInput();
		}
		// Outside transition mode 0, the frame only repaints the old scene and dialog frame.
		startTransition();
		return 1;
	}
}
