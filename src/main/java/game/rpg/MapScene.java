/*
 * Runs one level's side-scrolling map: each frame getStatus first moves a pending level change
 * through a two-phase black wipe. It then draws three parallax layers, enemies sorted by depth
 * around the player, and the HUD, and passes control to handleInput unless a wipe is running.
 * handleInput checks modal layers in a fixed priority: message box, status screen, item list, free
 * walking, and finally the slide-in pause menu with its sound dialog. Its byte result tells the
 * caller what happened: 1 for staying, 2 after the exit prompt, 3 after storyEntry and storyTarget
 * are set, and 9 after startBattle. Level geometry comes from MapConfig tables indexed by
 * levelIndex, and the shopItems entry rows drive both where the player spawns and which level
 * comes next. reset drops the images, and reloadImages loads the player and map images again.
 */
package game.rpg;

import javax.microedition.lcdui.Image;

public final class MapScene implements Controllable {

    GameScreen game;
    /**
     * Width and height of one player sprite cell; the walk sheets hold cells side by side, so cell
     * n starts at x = n * 21.
     */
    static final int[] playerSize = { 21, 37 };
    /**
     * Size of the shadow image; its 6 px height is also playerBox's height, so every collision
     * test uses only a thin strip at the player's feet.
     */
    static final int[] shadowSize = { 21, 6 };
    /**
     * 0 while not in the arc; otherwise an index into GameData.arcOffsets that lifts the sprite
     * and shifts the battle test.
     */
    byte walkFrame;
    /**
     * Direction bits of the current tick: 2 up, 4 down, 8 left, 16 right, read from the signs of
     * dy and dx in handleInput.
     */
    byte stateFlags = 0;
    byte prevStateFlags = 0;
    /**
     * Set to 1 when a horizontal key is tapped again shortly after release; it doubles every step
     * size and speeds up the walk cycle until the mask next becomes 0.
     */
    byte fastStep = 0;
    /**
     * Foot box in world coordinates; originX runs along the map, and originY is the top of the
     * shadow strip in screen pixels.
     */
    Box playerBox;
    Actor[] enemies;
    // 0 = no transition, 1 = wiping out, 2 = wiping in
    byte fadeState;
    /**
     * Static, so the wipe progress is shared by every MapScene instance.
     */
    static int fadeOffset = 0;
    Image walkLeftImage;
    Image walkRightImage;
    Image shadowImage;
    Image frameImage;
    Image expImage;
    Image[] mapImages;
    Image[] enemyImages = new Image[4];
    /**
     * Set by an entry with action 0; getStatus carries it out over the wipe and then clears it.
     */
    boolean transitionPending = false;
    /**
     * targetX holds the destination level and targetY the entry row in that level where the player
     * appears.
     */
    int targetX, targetY;
    /**
     * World x shown at the left screen edge; the parallax layers scroll by fractions of it.
     */
    int cameraX;
    int levelIndex = -1;
    /**
     * 0 draws walkLeftImage and 1 draws walkRightImage; pure vertical movement leaves it
     * unchanged.
     */
    int facing;
    boolean menuOpen;
    boolean settingsOpen = false;
    byte menuCursor;
    /**
     * Left edge of the pause menu; render moves it by menuSlide each frame.
     */
    int menuX;
    /**
     * Positive values slide the menu in from the right, negative values slide it out, and 0 means
     * it is settled.
     */
    int menuSlide;
    String[] menuLabels = { "继续", "状态", "设置", "道具", "存档", "退出" };
    int menuWidth;
    int menuHeight;
    /**
     * Ticks left before prevStateFlags catches up with stateFlags; this is the window for the
     * double-tap check.
     */
    int stateTimer = 0;
    boolean statusOpen = false;
    boolean itemsOpen = false;
    int itemCursor = 0;
    /**
     * Ids of item slots with a nonzero count, in ascending order, rebuilt by buildItemList.
     */
    int[] itemIds;

    /**
     * playerBox must exist before loadLevel and placePlayer, and placePlayer relies on levelIndex,
     * which loadLevel sets.
     */
    public MapScene(GameScreen g, int levelIndex, int shopIndex) {
        // The box is one cell wide and one shadow tall, so only the feet take part in collisions.
        playerBox = new Box(14, 32, playerSize[0], shadowSize[1]);
        try {
            walkLeftImage = Image.createImage("/res/walkl.png");
            walkRightImage = Image.createImage("/res/walkr.png");
            shadowImage = Image.createImage("/res/playerShade.png");
            frameImage = Image.createImage("/res/charFrame.png");
            expImage = Image.createImage("/res/exp.png");
        } catch (Exception error) {
            error.printStackTrace();
        }
        // The menu panel is one label wide plus the side margins iconSizes[2] and [3], and one
        // font row per label plus the top and bottom margins iconSizes[0] and [1].
        menuWidth = GameData.font.stringWidth("状态") + GameData.iconSizes[2] + GameData.iconSizes[3];
        menuHeight = menuLabels.length * GameData.fontHeight + GameData.iconSizes[0] + GameData.iconSizes[1];
        // The menu starts just off the right edge, so the first slide-in enters from outside the
        // screen.
        this.menuX = GameData.screenWidth;
        loadLevel(levelIndex);
        placePlayer(shopIndex);
        this.game = g;
    }

    /**
     * Each slot is cleared before System.gc() so that the large map images can be reclaimed before
     * new ones load.
     */
    private void releaseMapImages() {
        if (mapImages != null) {
            for (int i = 0; i < mapImages.length; ++i) {
                mapImages[i] = null;
            }
            mapImages = null;
            System.gc();
        }
    }

    /**
     * Centres the camera on the player, 5 px right of exact centre, then keeps it inside the map.
     * For example, with a 176 px screen and an 800 px map, originX 50 gives -33, clamped to 0, and
     * originX 780 gives 697, clamped to 624.
     */
    private void clampCamera() {
        cameraX = playerBox.originX - GameData.screenWidth / 2 + 5;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX + GameData.screenWidth > MapConfig.mapWidths[levelIndex]) {
            cameraX = MapConfig.mapWidths[levelIndex] - GameData.screenWidth;
        }
    }

    /**
     * Old map images are released before new ones are loaded, so the two sets are never held at
     * once.
     */
    private void loadLevel(int index) {
        levelIndex = index;
        releaseMapImages();
        loadMapImages();
        // Each enemy is built from one row of zoneBounds for this level, which gives it four
        // bounds.
        enemies = new Actor[MapConfig.zoneBounds[levelIndex].length];
        for (int i = 0; i < enemies.length; ++i) {
            enemies[i] = new Actor(this, MapConfig.zoneBounds[levelIndex][i][0], MapConfig.zoneBounds[levelIndex][i][1],
                    MapConfig.zoneBounds[levelIndex][i][2], MapConfig.zoneBounds[levelIndex][i][3]);
        }
    }

    /**
     * Records the old mask for the double-tap check and restarts the 3-tick window.
     */
    private void setState(byte state) {
        prevStateFlags = stateFlags;
        stateFlags = state;
        stateTimer = 3;
        // Stopping always ends fast movement.
        if (stateFlags == 0) {
            fastStep = 0;
            return;
        }
        // Left is tested before right; a vertical-only mask keeps the previous facing.
        if ((stateFlags & 8) == 8) {
            facing = 0;
        } else if ((stateFlags & 16) == 16) {
            facing = 1;
        }
    }

    /**
     * Drops every image reference this scene holds; reloadImages brings back the player and map
     * images, but not the enemyImages slots.
     */
    public final void reset() {
        releaseMapImages();
        shadowImage = null;
        frameImage = null;
        expImage = null;
        walkRightImage = null;
        walkLeftImage = null;
        if (enemyImages != null) {
            for (int i = 0; i < enemyImages.length; ++i) {
                enemyImages[i] = null;
            }
            System.gc();
        }
    }

    /**
     * Handles one tick of input. Each modal layer returns as soon as it is handled, so only one
     * layer reacts per tick.
     */
    private byte handleInput() {
        // While a message is shown, nothing else reacts; walking, enemy updates and the camera all
        // freeze.
        if (this.game.showText) {
            // With the menu open on its last label, the message is the exit prompt. Any of 131072,
            // 4096 or 32 saves first, 262144 skips saving, and both clear the notices and return
            // 2.
            if (this.menuOpen && this.menuCursor == this.menuLabels.length - 1) {
                if (this.game.consumeKey(131072, true) || this.game.consumeKey(4096, true)
                        || this.game.consumeKey(32, true)) {
                    this.game.player.hasSave = true;
                    this.game.player.save();
                    this.game.showText = false;
                    this.game.setNotices("", "");
                    return 2;
                }
                if (this.game.consumeKey(262144, true)) {
                    this.game.showText = false;
                    this.game.setNotices("", "");
                    return 2;
                }
                return 1;
            }
            // Dismissing the message restores the menu's notice labels only when the menu is open
            // without the item list.
            if (this.game.consumeKey(131072, true) || this.game.consumeKey(4096, true)
                    || this.game.consumeKey(32, true)) {
                GameScreen target;
                String okLabel;
                String cancelLabel;
                if (this.menuOpen && !this.itemsOpen) {
                    target = this.game;
                    okLabel = "确认";
                    cancelLabel = "返回";
                } else {
                    target = this.game;
                    okLabel = "";
                    cancelLabel = "";
                }
                target.setNotices(okLabel, cancelLabel);
                this.game.showText = false;
            }
            return 1;
        }
        // While walking, 131072 opens the menu: setPaused(false) on a closed menu starts the
        // slide-in.
        if (!this.menuOpen && this.game.consumeKey(131072, true)) {
            setPaused(false);
            return 1;
        }
        // The status screen stays until one of the three accept codes closes it; all other keys
        // are swallowed.
        if (this.statusOpen) {
            if (this.game.consumeKey(131072, true) || this.game.consumeKey(4096, true)
                    || this.game.consumeKey(32, true)) {
                this.statusOpen = false;
                this.game.setNotices("确认", "返回");
                System.gc();
                return 1;
            }
            return 1;
        }
        if (this.itemsOpen) {
            // Each item branch first scans for any nonzero count. With an empty list the scan
            // never runs, so the modulo by itemIds.length, which would divide by zero, is never
            // reached.
            int visibleCount = this.itemIds.length;
            if (this.game.consumeKey(1024, true) || this.game.consumeKey(4, true)) {
                for (int scan = 0; scan < visibleCount; ++scan) {
                    if (this.game.player.itemCounts[this.itemIds[scan]] == 0) {
                        continue;
                    }
                    // Moving up wraps: with 3 items and the cursor at 0, it becomes (0 - 1 + 3) %
                    // 3 = 2.
                    this.itemCursor = (this.itemCursor - 1 + this.itemIds.length) % this.itemIds.length;
                    return 1;
                }
                return 1;
            }
            if (this.game.consumeKey(16384, true) || this.game.consumeKey(256, true)) {
                for (int scan = 0; scan < visibleCount; ++scan) {
                    if (this.game.player.itemCounts[this.itemIds[scan]] == 0) {
                        continue;
                    }
                    this.itemCursor = (this.itemCursor + 1) % this.itemIds.length;
                    return 1;
                }
                return 1;
            }
            if (this.game.consumeKey(131072, true) || this.game.consumeKey(4096, true)
                    || this.game.consumeKey(32, true)) {
                for (int scan = 0; scan < visibleCount; ++scan) {
                    if (this.game.player.itemCounts[this.itemIds[scan]] == 0) {
                        continue;
                    }
                    // only the first three item kinds restore health
                    if (this.itemIds[this.itemCursor] < 0 || this.itemIds[this.itemCursor] > 2) {
                        return 1;
                    }
                    // A full-health player keeps the item; the message goes through the showText
                    // branch on the next tick.
                    if (this.game.player.hp == this.game.player.maxHp) {
                        this.game.showText = true;
                        this.game.text = "体力已满,不需要再加了";
                        this.game.setNotices("确定", "");
                        return 1;
                    }
                    // Uses one item and adds its value, capped at maxHp. For example, hp 90 of 100
                    // with a value of 30 gives 120, which is capped to 100.
                    this.game.player.itemCounts[this.itemIds[this.itemCursor]]--;
                    this.game.player.hp += GameData.itemValues[this.itemIds[this.itemCursor]][1];
                    if (this.game.player.hp > this.game.player.maxHp) {
                        this.game.player.hp = this.game.player.maxHp;
                    }
                    // The list is rebuilt, so an item that reaches 0 disappears and the cursor
                    // returns to the top.
                    buildItemList();
                    return 1;
                }
                return 1;
            }
            if (this.game.consumeKey(262144, true)) {
                this.itemsOpen = false;
                this.game.setNotices("确认", "返回");
                return 1;
            }
            return 1;
        }
        // Free walking: battle check, arc step, entry probing, movement, clamping, entry
        // collisions, enemy updates, then the camera.
        if (!this.menuOpen) {
            // When the window closes, prevStateFlags equals the current mask, so an old direction
            // no longer counts for a double tap.
            if (this.stateTimer > 0 && --this.stateTimer == 0) {
                this.prevStateFlags = this.stateFlags;
            }
            for (int i = 0; i < this.enemies.length; ++i) {
                // A live enemy (phase above 0) starts a battle only if the boxes overlap and the
                // player's feet, raised 4 px plus the current arc offset, are below the enemy
                // body's bottom minus Actor.frameSizes[0][1]. The enemy is set to phase 0 first,
                // so it cannot start a second battle.
                if (this.enemies[i].phase > 0
                        && GraphicsUtil.intersects(this.playerBox, this.enemies[i].body)
                        && this.playerBox.originY + this.playerBox.extentY - 4 - GameData.arcOffsets[this.walkFrame] > this.enemies[i].body.originY
                                + this.enemies[i].body.extentY - Actor.frameSizes[0][1]) {
                    this.game.startBattle(this.enemies[i].index);
                    this.enemies[i].phase = 0;
                    return 9;
                }
            }
            // Advances one step per tick once started and wraps to 0 after the last offset; with 6
            // offsets, for example, it runs 1 to 5 and then 0.
            if (this.walkFrame > 0 && ++this.walkFrame == GameData.arcOffsets.length) {
                this.walkFrame = 0;
            }
            byte stateMask = 0;
            int dx = 0;
            int dy = 0;
            if (this.game.consumeKey(1024, false) || this.game.consumeKey(4, false)) {
                // Entry layout: [0] x, [1] top measured up from the screen bottom, [2] width, [3]
                // height, [4] kind, [5] action, [6] and [7] arguments, [8] required level. Holding
                // the upward key at a kind 3 entry, probed 4 px above the feet, uses the entry
                // instead of stepping.
                for (int idx = 0; idx < MapConfig.shopItems[this.levelIndex].length; ++idx) {
                    if (MapConfig.shopItems[this.levelIndex][idx][4] == 3
                            && GraphicsUtil.intersects(
                                    new Box(this.playerBox.originX, this.playerBox.originY - 2 - 2, this.playerBox.extentX,
                                            this.playerBox.extentY),
                                    new Box(MapConfig.shopItems[this.levelIndex][idx][0],
                                            GameData.screenHeight - MapConfig.shopItems[this.levelIndex][idx][1],
                                            MapConfig.shopItems[this.levelIndex][idx][2], MapConfig.shopItems[this.levelIndex][idx][3]))) {
                        if (MapConfig.shopItems[this.levelIndex][idx][8] > this.game.player.level) {
                            this.game.showText = true;
                            this.game.text = "需要" + MapConfig.shopItems[this.levelIndex][idx][8] + "级才能过去，对你现在等级来说太危险了";
                            this.game.setNotices("确认", "");
                            return 1;
                        }
                        // Action 0 queues a level change for getStatus: [6] is the level and [7]
                        // the entry. Actions 1 and 2 pass [6] in storyTarget with storyEntry 4 or
                        // 5.
                        if (MapConfig.shopItems[this.levelIndex][idx][5] == 0) {
                            this.targetX = MapConfig.shopItems[this.levelIndex][idx][6];
                            this.targetY = MapConfig.shopItems[this.levelIndex][idx][7];
                            this.transitionPending = true;
                            return 1;
                        }
                        if (MapConfig.shopItems[this.levelIndex][idx][5] == 1) {
                            this.game.storyEntry = 4;
                            this.game.storyTarget = MapConfig.shopItems[this.levelIndex][idx][6];
                            return 3;
                        }
                        if (MapConfig.shopItems[this.levelIndex][idx][5] == 2) {
                            this.game.storyEntry = 5;
                            this.game.storyTarget = MapConfig.shopItems[this.levelIndex][idx][6];
                            return 3;
                        }
                    }
                }
                // A vertical step is 2 px, or 4 px when fast; up and down are exclusive, with up
                // tested first.
                dy = -2 * (1 + this.fastStep);
                stateMask = 2;
            } else if (this.game.consumeKey(16384, false) || this.game.consumeKey(256, false)) {
                dy = 2 * (1 + this.fastStep);
                stateMask = 4;
            }
            // A double tap is a horizontal press while standing still whose direction is still in
            // prevStateFlags. The release tick calls setState(0) with stateTimer 3, the next two
            // ticks count it down to 2 and 1, and on the third it reaches 0, so only a re-press on
            // one of the next two ticks counts. Steps are 4 px, or 8 px when fast.
            if (this.game.consumeKey(2048, false) || this.game.consumeKey(16, false)) {
                if (this.stateFlags == 0 && (this.prevStateFlags & 8) == 8) {
                    this.fastStep = 1;
                }
                dx = -4 * (1 + this.fastStep);
                stateMask |= 8;
            } else if (this.game.consumeKey(8192, false) || this.game.consumeKey(64, false)) {
                if (this.stateFlags == 0 && (this.prevStateFlags & 16) == 16) {
                    this.fastStep = 1;
                }
                dx = 4 * (1 + this.fastStep);
                stateMask |= 16;
            }
            // Only 4096 or 32 start the arc, and only when no arc is running; 131072 was already
            // taken by the menu check.
            if ((this.game.consumeKey(4096, true) || this.game.consumeKey(32, true)) && this.walkFrame == 0) {
                this.walkFrame = 1;
            }
            // setState runs only when the mask changes, so holding a direction does not keep
            // restarting the double-tap window.
            if (stateMask != this.stateFlags) {
                setState(stateMask);
            }
            this.playerBox.originX += dx;
            // Level 9 has an extra wall at x 700, applied before the general map-edge clamp.
            if (this.levelIndex == 9 && this.playerBox.originX > 700) {
                this.playerBox.originX = 700;
            }
            if (this.playerBox.originX < 0) {
                this.playerBox.originX = 0;
            }
            if (this.playerBox.originX > MapConfig.mapWidths[this.levelIndex] - this.playerBox.extentX) {
                this.playerBox.originX = MapConfig.mapWidths[this.levelIndex] - this.playerBox.extentX;
            }
            this.playerBox.originY += dy;
            // Vertical movement is held in a band measured up from the screen bottom. For example,
            // with a 200 px screen and ranges 80 and 20, originY stays between 120 and 200 - 20 -
            // 6 = 174.
            if (this.playerBox.originY < GameData.screenHeight - MapConfig.moveRanges[this.levelIndex][0]) {
                this.playerBox.originY = GameData.screenHeight - MapConfig.moveRanges[this.levelIndex][0];
            }
            if (this.playerBox.originY > GameData.screenHeight - MapConfig.moveRanges[this.levelIndex][1] - this.playerBox.extentY) {
                this.playerBox.originY = GameData.screenHeight - MapConfig.moveRanges[this.levelIndex][1] - this.playerBox.extentY;
            }
            // Walking into any entry, of any kind, acts like the probe above. A level-blocked entry
            // undoes this tick's dx and dy.
            for (int idx = 0; idx < MapConfig.shopItems[this.levelIndex].length; ++idx) {
                if (GraphicsUtil.intersects(this.playerBox,
                        new Box(MapConfig.shopItems[this.levelIndex][idx][0],
                                GameData.screenHeight - MapConfig.shopItems[this.levelIndex][idx][1],
                                MapConfig.shopItems[this.levelIndex][idx][2], MapConfig.shopItems[this.levelIndex][idx][3]))) {
                    if (MapConfig.shopItems[this.levelIndex][idx][8] > this.game.player.level) {
                        this.playerBox.originX -= dx;
                        this.playerBox.originY -= dy;
                        this.game.showText = true;
                        this.game.text = "需要" + MapConfig.shopItems[this.levelIndex][idx][8] + "级才能过去，对你现在等级来说太危险了";
                        this.game.setNotices("确认", "");
                        return 1;
                    }
                    if (MapConfig.shopItems[this.levelIndex][idx][5] == 0) {
                        this.targetX = MapConfig.shopItems[this.levelIndex][idx][6];
                        this.targetY = MapConfig.shopItems[this.levelIndex][idx][7];
                        this.transitionPending = true;
                        return 1;
                    }
                    if (MapConfig.shopItems[this.levelIndex][idx][5] == 1) {
                        this.game.storyEntry = 4;
                        this.game.storyTarget = MapConfig.shopItems[this.levelIndex][idx][6];
                        return 3;
                    }
                    if (MapConfig.shopItems[this.levelIndex][idx][5] == 2) {
                        this.game.storyEntry = 5;
                        this.game.storyTarget = MapConfig.shopItems[this.levelIndex][idx][6];
                        return 3;
                    }
                }
            }
            // Enemies move only on walking ticks that reach this point, and the camera follows
            // after the player's final position is known.
            for (int idx = 0; idx < this.enemies.length; ++idx) {
                this.enemies[idx].update();
            }
            clampCamera();
            return 1;
        }
        if (this.settingsOpen) {
            // Either horizontal key flips soundOn and starts or stops music at once. The code then
            // falls through, so a confirm key in the same tick closes the dialog.
            if (this.game.consumeKey(262144, true)) {
                this.settingsOpen = false;
            } else if (this.game.consumeKey(2048, true) || this.game.consumeKey(16, true)
                    || this.game.consumeKey(8192, true) || this.game.consumeKey(64, true)) {
                this.game.player.soundOn = !this.game.player.soundOn;
                if (this.game.player.soundOn) {
                    this.game.music.play((byte) 1);
                } else {
                    this.game.music.stopAll();
                }
            }
        }
        // Menu layer: the accept codes act on the label under menuCursor.
        if (this.game.consumeKey(131072, true) || this.game.consumeKey(4096, true) || this.game.consumeKey(32, true)) {
            if (this.game.showText) {
                this.game.showText = false;
                GameScreen target;
                String okLabel;
                String cancelLabel;
                if (this.itemsOpen) {
                    target = this.game;
                    okLabel = "";
                    cancelLabel = "";
                } else {
                    target = this.game;
                    okLabel = "确认";
                    cancelLabel = "返回";
                }
                target.setNotices(okLabel, cancelLabel);
                return 1;
            }
            if (this.settingsOpen) {
                this.settingsOpen = false;
                return 1;
            }
            GameScreen target;
            String okLabel;
            String cancelLabel;
            // Labels 0 and 2 act directly; the others open a screen or message and fall through to
            // set its notice labels.
            switch (this.menuCursor) {
                // Continue slides the menu out, because setPaused(false) on an open menu sets
                // menuSlide to -10.
                case 0:
                    setPaused(false);
                    return 1;
                case 2:
                    this.settingsOpen = true;
                    return 1;
                case 1:
                    this.statusOpen = true;
                    target = this.game;
                    okLabel = "确认";
                    cancelLabel = "";
                    break;
                case 3:
                    this.itemsOpen = true;
                    buildItemList();
                    target = this.game;
                    okLabel = "";
                    cancelLabel = "";
                    break;
                case 4:
                    this.game.player.hasSave = true;
                    this.game.player.save();
                    this.game.text = "存档完毕";
                    this.game.showText = true;
                    target = this.game;
                    okLabel = "确认";
                    cancelLabel = "";
                    break;
                // Only sets up the exit prompt; the showText branch at the top handles the answer
                // on later ticks.
                case 5:
                    this.game.showText = true;
                    this.game.text = "退出前是否存档?";
                    target = this.game;
                    okLabel = "是";
                    cancelLabel = "否";
                    break;
                default:
                    return 1;
            }
            target.setNotices(okLabel, cancelLabel);
            return 1;
        }
        // The cursor wraps over all six labels, and moving off label 2 closes the sound dialog.
        if (this.game.consumeKey(16384, true) || this.game.consumeKey(256, true)) {
            this.menuCursor = (byte) ((this.menuCursor + 1) % this.menuLabels.length);
            if (this.menuCursor != 2) {
                this.settingsOpen = false;
            }
            return 1;
        }
        if (this.game.consumeKey(1024, true) || this.game.consumeKey(4, true)) {
            this.menuCursor = (byte) ((this.menuLabels.length + this.menuCursor - 1) % this.menuLabels.length);
            if (this.menuCursor != 2) {
                this.settingsOpen = false;
            }
            return 1;
        }
        // 262144 slides the menu out, just like Continue.
        if (this.game.consumeKey(262144, true)) {
            setPaused(false);
            return 1;
        }

        return 1;
    }

    /**
     * Draws the portrait frame, HP bar, EXP bar and numbers at fixed positions from the top-left
     * corner, anchor 20 being TOP|LEFT.
     */
    private void drawHud() {
        this.game.graphics.drawImage(this.frameImage, 0, 0, 20);
        // The bar is clipped to width * hp / maxHp. Example: a 60 px image with hp 45 of 120
        // draws 22 px.
        GraphicsUtil.drawClippedImage(this.game.graphics, this.game.hpImage, 0, 0, 60, 32,
                this.game.hpImage.getWidth() * this.game.player.hp / this.game.player.maxHp,
                this.game.hpImage.getHeight());
        GraphicsUtil.drawClippedImage(this.game.graphics, this.expImage, 0, 0, 65, 40,
                this.expImage.getWidth(), this.expImage.getHeight());
        this.game.drawNumber(60, 26, this.game.player.hp, 3);
        this.game.drawDigit(84, 26, 10);
        this.game.drawNumber(92, 26, this.game.player.maxHp, 3);
        this.game.drawNumber(60, 10, this.game.player.level, 2);
        this.game.graphics.setColor(16777215);
        // cover the part of the exp bar not yet earned
        int filled = this.game.player.exp * 61 / GraphicsUtil.expForLevel(this.game.player.level);
        // For example, exp 50 of 100 gives 50 * 61 / 100 = 30 filled pixels, so white covers x 97
        // for the remaining 31 pixels.
        this.game.graphics.fillRect(67 + filled, 42, 61 - filled, 5);
    }

    /**
     * Each row of layers is {image index, start x, bottom edge measured up from the screen bottom,
     * spacing}; one image is tiled every spacing pixels from start x, and offsetX sets that
     * layer's scroll.
     */
    private void drawLayer(int offsetX, int[][] layers) {
        for (int layerIndex = 0; layerIndex < layers.length; ++layerIndex) {
            int drawX = 0;
            // Copies continue until one starts past the right screen edge, so the spacing must be
            // positive or the loop never ends.
            while (layers[layerIndex][1] + drawX * layers[layerIndex][3] < offsetX + GameData.screenWidth) {
                // Skips copies ending at or left of the view. For example, with start 0, spacing
                // 100, a 120 px image, offset 250 and a 176 px screen, copies 2 to 4 are drawn at
                // -50, 50 and 150.
                if (layers[layerIndex][1] + drawX * layers[layerIndex][3] + this.mapImages[layers[layerIndex][0]].getWidth() > offsetX) {
                    this.game.graphics.drawImage(this.mapImages[layers[layerIndex][0]],
                            layers[layerIndex][1] + drawX * layers[layerIndex][3] - offsetX,
                            GameData.screenHeight - layers[layerIndex][2], 4 | 32);
                }
                ++drawX;
            }
        }
    }

    /**
     * Chooses a sprite cell and draws the shadow and then the sprite, with the sprite's bottom
     * lined up with the foot box's bottom.
     */
    private void drawPlayer() {
        int cellX;
        // During the arc, cell 3 is held whatever the direction.
        if (this.walkFrame > 0) {
            cellX = 3 * playerSize[0];
        } else if (this.stateFlags != 0) {
            // Walking cycles through cells 1 to 4, changing every 4 frames, or every 2 when fast.
            // For example, frameCount 10 gives 10 / 4 = 2 % 4 = 2, so cell 3 at x 63.
            switch ((int) ((this.game.frameCount * (1 + this.fastStep) / 4L) % 4L)) {
                case 0:
                    cellX = playerSize[0];
                    break;
                case 1:
                    cellX = 2 * playerSize[0];
                    break;
                case 2:
                    cellX = 3 * playerSize[0];
                    break;
                case 3:
                    cellX = 4 * playerSize[0];
                    break;
                default:
                    cellX = 0;
                    break;
            }
        } else {
            cellX = 0;
        }
        // The shadow is centred under the cell (both are 21 wide, so the offset is 0) and sits 1
        // px below the box top.
        this.game.graphics.drawImage(this.shadowImage,
                this.playerBox.originX - this.cameraX + (playerSize[0] - shadowSize[0]) / 2, this.playerBox.originY + 1,
                4 | 16);
        // The arc offset lifts only the sprite; the shadow stays on the ground.
        if (this.facing == 0) {
            GraphicsUtil.drawClippedImage(this.game.graphics, this.walkLeftImage, cellX, 0,
                    this.playerBox.originX - this.cameraX,
                    this.playerBox.originY + this.playerBox.extentY - playerSize[1] - GameData.arcOffsets[this.walkFrame],
                    playerSize[0], playerSize[1]);
        }
        if (this.facing == 1) {
            GraphicsUtil.drawClippedImage(this.game.graphics, this.walkRightImage, cellX, 0,
                    this.playerBox.originX - this.cameraX,
                    this.playerBox.originY + this.playerBox.extentY - playerSize[1] - GameData.arcOffsets[this.walkFrame],
                    playerSize[0], playerSize[1]);
        }
    }

    /**
     * Only slots 0 to 3 exist; a bad id or a missing resource is caught and logged, and the slots
     * stay as they were.
     */
    public final void loadEnemyImage(int enemyId) {
        try {
            this.enemyImages[enemyId] = Image.createImage("/res/enm" + enemyId + ".png");
        } catch (Exception error) {
            GameScreen.logException(error);
        }
    }

    /**
     * One image per map name of the level; a load failure ends the loop, leaving later slots null.
     */
    private void loadMapImages() {
        this.mapImages = new Image[MapConfig.mapNames[this.levelIndex].length];
        try {
            for (int i = 0; i < MapConfig.mapNames[this.levelIndex].length; ++i) {
                this.mapImages[i] = Image.createImage("/res/" + MapConfig.mapNames[this.levelIndex][i] + ".png");
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    /**
     * Draws the black wipe over the rendered frame in eight vertical strips, each one-eighth of
     * the screen wide, with each strip starting two frames after its left neighbour.
     */
    private void drawFade() {
        int screenWidth = GameData.screenWidth;
        this.game.graphics.setColor(0);
        switch (this.fadeState) {
            case 1: {
                for (int seg = 0; seg < 8; ++seg) {
                    // Strip seg grows 2 px per frame once fadeOffset passes seg, so strips close
                    // from left to right.
                    int blockWidth = (this.fadeOffset - seg) * 2;
                    if (blockWidth < 0) {
                        blockWidth = 0;
                    }
                    // The width is capped at one-eighth of the screen; if the width is not a
                    // multiple of 8, 2 px are added so rounded strip positions leave no gaps. For
                    // example, 180 / 8 = 22 becomes 24.
                    if (blockWidth > screenWidth / 8 && (blockWidth = screenWidth / 8) * 8 < screenWidth) {
                        blockWidth += 2;
                    }
                    this.game.graphics.fillRect(seg * screenWidth / 8, 0, blockWidth, GameData.screenHeight);
                }
                // With a 176 px screen the switch happens at fadeOffset 20, since (20 - 8) * 16 =
                // 192 > 176. The restart value of screenWidth / 16, here 11, keeps every strip
                // fully black on the first wipe-in frames.
                if ((this.fadeOffset - 8) * 2 * 8 > screenWidth) {
                    this.fadeOffset = screenWidth / 16;
                    this.fadeState = 2;
                    this.game.graphics.setColor(16777215);
                    this.game.graphics.drawString("正在加载......", GameData.screenWidth / 2,
                            GameData.screenHeight / 2, 1 | 16);
                }
                ++this.fadeOffset;
                return;
            }
            case 2: {
                // Wipe-in mirrors the wipe-out: strips are pinned to their right edges and shrink
                // as fadeOffset falls. Strip 7, being the widest, clears last.
                for (int seg = 0; seg < 8; ++seg) {
                    int blockWidth = (this.fadeOffset + seg) * 2;
                    if (blockWidth < 0) {
                        blockWidth = 0;
                    }
                    if (blockWidth > screenWidth / 8 && (blockWidth = screenWidth / 8) * 8 < screenWidth) {
                        blockWidth += 2;
                    }
                    this.game.graphics.fillRect((seg + 1) * screenWidth / 8 - blockWidth, 0, blockWidth, GameData.screenHeight);
                }
                // When the last strip has shrunk away, the wipe ends and getStatus resumes passing
                // input on.
                if (this.fadeOffset + 8 < 0) {
                    this.fadeOffset = 0;
                    this.fadeState = 0;
                }
                --this.fadeOffset;
                return;
            }
        }
    }

    /**
     * Draws back to front: background fill, far, middle and near layers, enemies behind the
     * player, the player, enemies in front, the HUD, and then at most one overlay.
     */
    private void render() {
        // Levels 1, 2 and 4 to 8 fill with blue (16, 136, 216) and level 9 with black; levels 0
        // and 3 fill with whatever color the graphics context already holds.
        if (this.levelIndex == 1 || this.levelIndex == 2 || this.levelIndex == 4 || this.levelIndex == 5
                || this.levelIndex == 6 || this.levelIndex == 7 || this.levelIndex == 8) {
            this.game.graphics.setColor(16, 136, 216);
        }
        if (this.levelIndex == 9) {
            this.game.graphics.setColor(0, 0, 0);
        }
        this.game.graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        // Parallax: the three layers scroll at 2/5, 2/3 and the full camera speed. For example,
        // cameraX 300 offsets them by 120, 200 and 300.
        drawLayer(this.cameraX * 2 / 5, MapConfig.mapExits[this.levelIndex]);
        drawLayer(this.cameraX * 2 / 3, MapConfig.mapRects[this.levelIndex]);
        drawLayer(this.cameraX, MapConfig.mapRegions[this.levelIndex]);
        // Enemies whose body starts above the player's feet are drawn first, so the player
        // overlaps them; the rest are drawn over the player.
        for (int enemyIdx = 0; enemyIdx < this.enemies.length; ++enemyIdx) {
            if (this.enemies[enemyIdx].phase > 0 && this.enemies[enemyIdx].body.originY < this.playerBox.originY) {
                this.enemies[enemyIdx].draw();
            }
        }
        drawPlayer();
        for (int enemyIdx = 0; enemyIdx < this.enemies.length; ++enemyIdx) {
            if (this.enemies[enemyIdx].phase > 0 && this.enemies[enemyIdx].body.originY >= this.playerBox.originY) {
                this.enemies[enemyIdx].draw();
            }
        }
        drawHud();
        if (this.statusOpen) {
            this.game.drawHud();
            return;
        }
        // Item panel 142 by 136 px, horizontally centred. Row k is centred at 32 + (k + 1) * 24,
        // and the hand points at the cursor row, shifting between 0 and 2 px left every 3 frames.
        if (this.itemsOpen) {
            this.game.drawFramedPanel(this.game.graphics, (GameData.screenWidth - 142) / 2, 20, 142, 136);
            this.game.graphics.setColor(2236962);
            int itemSpacing = 24;
            int[] columns = { 31, 50, 75, 130 };
            int rowY = itemSpacing + 8;
            this.game.graphics.drawString("道具", (GameData.screenWidth - GameData.font.stringWidth("道具")) / 2,
                    rowY - GameData.fontHeight / 2, 4 | 16);
            if (0 < this.itemIds.length && this.game.player.itemCounts[this.itemIds[0]] != 0) {
                this.game.graphics.drawImage(this.game.handImage,
                        columns[0] - (int) (this.game.frameCount / 3L) % 2 * 2,
                        rowY + (this.itemCursor + 1) * itemSpacing - this.game.handImage.getHeight() / 2 - 4,
                        4 | 16);
                int rowCursor = rowY;
                for (int idx = 0; idx < this.itemIds.length; ++idx) {
                    rowCursor += itemSpacing;
                    this.game.drawItem(this.itemIds[idx], columns[1], rowCursor - 8);
                    this.game.graphics.drawString(GameData.itemNames[this.itemIds[idx]][0], columns[2],
                            rowCursor - GameData.fontHeight / 2, 4 | 16);
                    this.game.graphics.drawString("X" + this.game.player.itemCounts[this.itemIds[idx]], columns[3],
                            rowCursor - GameData.fontHeight / 2, 4 | 16);
                }
                GraphicsUtil.drawShadowText(this.game.graphics, 0xFFFFFF, 0, "使用", 27, 147, 4 | 32);
            }
            this.game.graphics.setColor(2236962);
            this.game.graphics.drawImage(this.game.handImage, columns[0] - (int) (this.game.frameCount / 3L) % 2 * 2,
                    rowY + (this.itemCursor + 1) * itemSpacing - this.game.handImage.getHeight() / 2 - 4, 4 | 16);
            for (int listIdx = 0; listIdx < this.itemIds.length; ++listIdx) {
                rowY += itemSpacing;
                this.game.drawItem(this.itemIds[listIdx], columns[1], rowY - 8);
                this.game.graphics.drawString(GameData.itemNames[this.itemIds[listIdx]][0], columns[2],
                        rowY - GameData.fontHeight / 2, 4 | 16);
                this.game.graphics.drawString("X" + this.game.player.itemCounts[this.itemIds[listIdx]], columns[3],
                        rowY - GameData.fontHeight / 2, 4 | 16);
            }
            GraphicsUtil.drawShadowText(this.game.graphics, 0xFFFFFF, 0, "返回", 152, 147, 8 | 32);
            // The bottom box shows the selected item's name and description, taken from
            // itemNames[id][0] and [1].
            for (int descIdx = 0; descIdx < this.itemIds.length; ++descIdx) {
                if (this.game.player.itemCounts[this.itemIds[descIdx]] != 0) {
                    this.game.graphics.drawImage(this.game.dialogFrameImage, 0, GameData.screenHeight,
                            4 | 32);
                    this.game.graphics.setColor(2236962);
                    this.game.graphics.drawString(
                            GameData.itemNames[this.itemIds[this.itemCursor]][0] + ": " + GameData.itemNames[this.itemIds[this.itemCursor]][1],
                            16, GameData.screenHeight - (49 + GameData.fontHeight) / 2,
                            4 | 16);
                }
            }
            return;
        }
        // Slides the menu by menuSlide each frame. For example, with a 176 px screen and a 60 px
        // menu, the rest x is 114; a slide-in from 176 goes 166, 156 and so on to 106, is snapped
        // to 113, and the next frame sets it to 114.
        if (this.menuOpen) {
            if (this.menuSlide == 0) {
                this.menuX = GameData.screenWidth - 2 - this.menuWidth;
            } else {
                this.menuX -= this.menuSlide;
                if (this.menuX < GameData.screenWidth - 2 - this.menuWidth) {
                    this.menuX = GameData.screenWidth - 2 - this.menuWidth - 1;
                    this.menuSlide = 0;
                } else if (this.menuX > GameData.screenWidth) {
                    this.menuSlide = 0;
                    this.menuCursor = 0;
                    this.menuOpen = false;
                    this.game.setNotices("", "");
                }
            }
            this.game.drawPanel(this.game.graphics, this.menuX, 2, this.menuWidth, this.menuHeight,
                    GameData.highlightColors[0]);
            this.game.graphics.setColor(2236962);
            for (int idx = 0; idx < this.menuLabels.length; ++idx) {
                GraphicsUtil.drawShadowText(this.game.graphics, 0xFFFFFF, 0, this.menuLabels[idx], this.menuX + this.menuWidth / 2,
                        2 + GameData.iconSizes[0] + GameData.fontHeight * idx, 1 | 16);
            }
            // The pointer hand appears only while the menu is settled and open.
            if (this.menuSlide == 0 && this.menuOpen) {
                this.game.graphics.drawImage(this.game.hand2Image,
                        this.menuX - this.game.hand2Image.getWidth() - (int) (this.game.frameCount / 3L) % 2 * 2,
                        2 + GameData.iconSizes[0] + GameData.fontHeight * this.menuCursor,
                        4 | 16);
            }
            // The sound dialog is centred and sized from its longest text, which shows the "关"
            // (off) state.
            if (this.settingsOpen) {
                int dialogWidth = GameData.font.stringWidth("声音设置: < 关 > ") + GameData.iconSizes[2] + GameData.iconSizes[3];
                int dialogHeight = GameData.fontHeight + GameData.iconSizes[0] + GameData.iconSizes[1];
                int dialogLeft = GameData.screenWidth - dialogWidth >> 1;
                int dialogTop = GameData.screenHeight - dialogHeight >> 1;
                this.game.drawPanel(this.game.graphics, dialogLeft, dialogTop, dialogWidth, dialogHeight,
                        GameData.highlightColors[0]);
                this.game.graphics.setColor(2236962);
                this.game.graphics.drawString("声音设置: < " + (this.game.player.soundOn ? "开" : "关") + " > ",
                        GameData.screenWidth >> 1, GameData.screenHeight - GameData.fontHeight >> 1,
                        1 | 16);
            }
        }
    }

    /**
     * true opens the menu at once at its rest position. false slides an open menu out, ignored if
     * it is already sliding, or slides a closed menu in from its current x.
     */
    public final void setPaused(boolean paused) {
        if (paused) {
            this.menuOpen = true;
            this.game.setNotices("确认", "返回");
            this.menuX = GameData.screenWidth - 2 - this.menuWidth;
            this.menuSlide = 0;
            this.menuCursor = 0;
            return;
        }
        if (this.menuOpen) {
            if (this.menuSlide == 0) {
                this.menuSlide = -10;
            }
            return;
        }
        this.menuOpen = true;
        this.game.setNotices("确认", "返回");
        this.menuCursor = 0;
        this.menuSlide = 10;
    }

    /**
     * Two passes over the 16 item slots: the first counts the nonzero counts and the second fills
     * ids in order. For example, counts at slots 0, 2 and 5 give {0, 2, 5}.
     */
    private void buildItemList() {
        this.itemCursor = 0;
        int visibleCount = 0;
        for (int i = 0; i < 16; ++i) {
            if (this.game.player.itemCounts[i] != 0) {
                ++visibleCount;
            }
        }
        this.itemIds = new int[visibleCount];
        int fill = 0;
        for (int src = 0; src < 16; ++src) {
            if (this.game.player.itemCounts[src] != 0) {
                this.itemIds[fill++] = src;
            }
        }
    }

    /**
     * Loads the player images and the current level's map images again after reset; a failure
     * among the player images is ignored, and the map images still load.
     */
    public final void reloadImages() {
        try {
            this.walkLeftImage = Image.createImage("/res/walkl.png");
            this.walkRightImage = Image.createImage("/res/walkr.png");
            this.shadowImage = Image.createImage("/res/playerShade.png");
            this.frameImage = Image.createImage("/res/charFrame.png");
            this.expImage = Image.createImage("/res/exp.png");
        } catch (Exception ex) {
        }
        loadMapImages();
    }

    /**
     * Called once per frame; the wipe steps here come before render so that the new level is
     * loaded while the screen is fully black.
     */
    public final byte getStatus() {
        // While soundOn is set, track 1 restarts whenever it stops, for levels 0 to 9.
        if (this.game.player.soundOn && (this.levelIndex == 0 || this.levelIndex == 1 || this.levelIndex == 2 || this.levelIndex == 3
                || this.levelIndex == 4 || this.levelIndex == 5 || this.levelIndex == 6 || this.levelIndex == 7
                || this.levelIndex == 8 || this.levelIndex == 9)) {
            if (!this.game.music.isPlaying((byte) 1)) {
                this.game.music.play((byte) 1);
            }
        } else if (this.game.player.soundOn && (this.levelIndex == 3 || this.levelIndex == 4) && !this.game.music.isPlaying((byte) 6)) {
            this.game.music.play((byte) 6);
        }
        // Starting a transition clears movement and fast walking, so the player stands still in
        // the new level.
        if (this.transitionPending && this.fadeState == 0) {
            this.fadeState = 1;
            this.fastStep = 0;
            this.prevStateFlags = 0;
            this.stateFlags = 0;
        } else if (this.transitionPending && this.fadeState == 2) {
            loadLevel(this.targetX);
            placePlayer(this.targetY);
            this.transitionPending = false;
            this.walkFrame = 0;
        }
        render();
        // During a wipe all input is skipped and the scene just reports 1.
        if (this.fadeState > 0) {
            drawFade();
            return 1;
        }
        return handleInput();
    }

    /**
     * Places the player beside entry shopIndex according to its kind: kind 0 puts the player 4 px
     * left of the entry facing left, kind 1 puts them 4 px right of it facing right, and kinds 2
     * and 3 centre the player on it with a 4 px left shift and no change of facing. Other kinds
     * leave originX unchanged.
     */
    private void placePlayer(int shopIndex) {
        switch (MapConfig.shopItems[this.levelIndex][shopIndex][4]) {
            case 0: {
                this.playerBox.originX = MapConfig.shopItems[this.levelIndex][shopIndex][0] - 4 - this.playerBox.extentX;
                this.facing = 0;
                break;
            }
            case 1: {
                this.playerBox.originX = MapConfig.shopItems[this.levelIndex][shopIndex][0] + 4 + MapConfig.shopItems[this.levelIndex][shopIndex][2];
                this.facing = 1;
                break;
            }
            case 2:
            case 3: {
                this.playerBox.originX = MapConfig.shopItems[this.levelIndex][shopIndex][0] - 4 + MapConfig.shopItems[this.levelIndex][shopIndex][2] / 2;
                break;
            }
        }
        // Vertically the player starts in the middle of the walkable band. For example, with a 200
        // px screen and ranges 80 and 20, originY = 200 - 50 - 6 = 144.
        this.playerBox.originY = GameData.screenHeight - (MapConfig.moveRanges[this.levelIndex][0] + MapConfig.moveRanges[this.levelIndex][1]) / 2 - this.playerBox.extentY;
        this.stateFlags = 0;
        clampCamera();
    }
}
