/*
 * Runs a turn-based card battle. step is the per-tick entry: it draws the scene, then, unless a
 * transition is running, reads input and advances the battle, and returns a code to its caller. A
 * player turn goes through a two-entry menu (phase 1), picking SaveData.usableCards cards from a
 * ring of eight (phase 10), choosing a living enemy (phase 3) and an attack (phase 5). During the
 * attack, frames driven by setState and animFrames deal damage and then pass the turn through
 * advanceTarget. On an enemy's turn, targetIndex is one above that enemy's index and its act runs
 * each tick; a player HP popup from applyHpChange ends in the death check, which leads to defeat
 * (phase 8), while clearing every enemy leads to the results log (phase 9).
 */
package game.rpg;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Phase and state are separate: phase chooses the input handler in update and the overlay in
 * render, state chooses the animFrames row the player's sprite plays, and finishTurn reads both to
 * sequence an attack.
 */
public final class BattleScene {

    /**
     * Built by initEnemies with one or two units; a defeated entry stays in the array and is
     * skipped through its dead flag, or its hp in advanceTarget.
     */
    EnemyUnit[] enemies;
    int lastDelta;        // 最近一次HP变化量
    byte popupTimer;      // 弹出文本计时器
    Random random;
    GameScreen game;
    int phase;          // 当前战斗阶段
    static final String[] menuLabels = new String[]{"战斗", "撤退"};
    Image selArrowImage;     // 箭头
    Image battleBgImage;
    Image optionFrame;
    Image optionFrameGray;
    Image[] actImages;     // 角色动作图
    Image hpFrame;
    Image infoFrame;
    Image numImage;
    Image numbImage;
    Image cardBackImage;
    Image arrowImage;
    Image magicImage;
    Image magicEffectImage;
    Image[] spareImages = new Image[3]; // 预留图片槽
    /**
     * One row per animation state. update shows each entry for three ticks and then holds the last
     * one in frame until setState is called again; finishTurn and update watch for values such as
     * 5, 6, 10, 11, 0, 28 and -1 to move the battle on.
     */
    static final byte[][] animFrames = new byte[][]{
            {4, 5, 6},
            {6, 7, 8, 9, 10, 11},
            {6, 7, 8, 9, 10, 11, 12, 13, 15},
            {15, 16, 17, 18, -1},
            {-1, 1, 2, 3, 0},
            {19, 20},
            {22, 22, 23, 23, 24, 24, -1},        // 状态6：我方死亡（-1=保持第24帧）
            {0, 25, 26, 27, 28}                   // 状态7：胜利动画
    };
    byte state;     // 当前动画状态
    byte frame;     // 当前需要渲染的动画帧
    byte frameTimer;  // 动画帧计时器
    byte frameIndex; // 动画帧序列内的索引

    static int[][] slotPositions = new int[][]{
            {78, 111}, {29, 100}, {13, 76}, {29, 52}, {78, 42}, {127, 52}, {143, 76}, {127, 100}
    }; // 卡槽位置坐标

    int[] cardKinds; // 卡牌属性（风火水石）
    /**
     * Cost and power are rolled 0 to 6 for each hand; a pick adds cost + 1 to damageTaken and
     * power + 1 to pickedPower, so each card counts 1 to 7.
     */
    int[] cardCost;
    /**
     * Power also picks the digit drawn on a card, as a column of numImage or numbImage.
     */
    int[] cardPower;

    int pickedCount;   // 已选卡牌数
    int cursorPos;   // 游标指向卡牌下标 0-7
    int pickedPower;   // 所选卡牌威力之和

    int effectIndex = 0;   // 敌方回合特效所用卡牌下标

    boolean[] cardDrawn;   // 卡牌是否已被选取
    int[] attackBase = new int[]{10, 15, 10, 12};  // 单张卡牌攻击基础伤害
    /**
     * Indexed by the kind of the first picked card, then of the second; kinds 0 then 1 give 25.
     */
    int[][] attackTable = new int[][]{{15, 25, 20, 20}, {25, 22, 20, 20}, {20, 20, 15, 22}, {20, 20, 22, 18}};
    int[] playOrder; // 卡牌打出顺序，数组下标为第几张

    int menuIndex;  // 战斗/撤退 第几个或者敌方第几个
    int targetIndex;  // 当前行动的敌人（0为玩家回合）
    int selectedSlot;  // 被攻击的敌人下标
    int cardCount = 8; // 总共卡牌数

    /**
     * Sum of one random 1 to 7 roll per usable card, made on entering target selection and cleared
     * with the other totals.
     */
    int accumulated;
    /**
     * Element 0 centers the standing and cast sprites horizontally, and element 1 lifts sprites
     * and the HP popup above the anchor's y.
     */
    static final byte[] attackOffset = new byte[]{21, 37};
    static final byte[] magicOffset = new byte[]{30, 37};
    /**
     * Width and height of one column in the dead.png strip; columns are cut at multiples of 34.
     */
    static final byte[] deadSize = new byte[]{34, 32};

    // 元素特效帧尺寸
    static final byte[][] effectOffsets = new byte[][]{
            {51, 78}, {33, 43}, {75, 80}, {45, 59}
    };
    // 特效绘制位置
    int effectX;
    int effectY;

    // 玩家与敌人的站位坐标
    static final int[] playerAnchor = new int[]{30, 155};
    static final int[] enemyAnchor = new int[]{133, 155};
    /**
     * Two x,y pairs for the two-enemy layout: (113, 145) and (133, 165).
     */
    static final int[] enemyAnchors = new int[]{133 - 20, 155 - 10, 133, 155 + 10};

    int blinkTick;   // 闪烁计时器
    int[] itemIndices; // 道具栏下标
    /**
     * Grows by 2 for each player attack in finishTurn and is added to exp when the results are
     * confirmed.
     */
    int expGain;
    /**
     * -1 means no drop; otherwise item 0 or 1, rolled on entering phase 9.
     */
    int dropItem;
    /**
     * True while the hand still has to be rolled and its card images loaded; phase 10 clears it
     * and phase 5 sets it.
     */
    boolean needsInit;
    /**
     * Result messages for phase 9; render reveals one more line every six logTicks.
     */
    Vector logLines;
    int logTicks;

    int lastCard = 0;  // 上一张
    int effectCenterX;  // 当前动画移动坐标
    int effectCenterY;

    /**
     * Sum of cost + 1 over the cards picked this turn.
     */
    int damageTaken;
    byte shakeTimer;    // 元素特效计时器
    /**
     * Cleared by advanceTarget when the turn order wraps back to the player.
     */
    boolean hasActive;

    /**
     * loadImages must run before any setPhase call, because it allocates the card arrays that
     * phase 10 fills and sizes playOrder by SaveData.usableCards.
     */
    public BattleScene(GameScreen game) {
        menuIndex = 0;
        needsInit = true;
        dropItem = -1;
        logLines = new Vector();
        cursorPos = 0;
        pickedCount = 0;
        blinkTick = 0;

        cardCount = 8;
        damageTaken = 0;
        pickedPower = 0;
        accumulated = 0;
        this.game = game;
        this.random = new Random();
        loadImages();
        initEnemies();
        // The player's sprite and HP popup are drawn relative to effectCenterX/Y; phase 4 moves
        // this point.
        effectCenterX = playerAnchor[0];
        effectCenterY = playerAnchor[1];
        frame = 0; // 从0开始
        targetIndex = 0;
        // With mapLevel 9 there is no menu. Turns open straight on card picks, one enemy is
        // forced, and the back key in target selection is ignored.
        if (this.game.mapLevel == 9) {
            setPhase((byte) 10);
        } else {
            setPhase((byte) 1);
        }
    }

    /**
     * Restarts a row at its first entry; a frameTimer of 3 makes the next update load that entry
     * into frame.
     */
    private void setState(byte newState) {  // 动画状态
        this.state = newState;
        this.frameTimer = 3;
        this.frameIndex = 0;
    }

    /**
     * HP is capped at maxHp but not floored at 0. The popup started here is what triggers the
     * death check in update.
     */
    public final void applyHpChange(int delta) { // 调整HP并弹出变化值
        game.player.hp += delta;
        if (game.player.hp > 0 && game.player.hp > game.player.maxHp) game.player.hp = game.player.maxHp;
        popupTimer = 1;
        lastDelta = delta;
    }

    /**
     * Moves the turn to the next living enemy, where targetIndex k means enemies[k - 1] and 0
     * means the player. Example with two enemies, first dead: from 0 the search tries 1 (dead) and
     * then 2, so enemies[1] acts next.
     */
    public final void advanceTarget() {
        int nextIdx = targetIndex;
        do {
            nextIdx++;
            // Going past the last enemy wraps to 0, the player's slot.
            if (nextIdx > enemies.length) {
                nextIdx = 0;
                hasActive = false;
            }
        } while (nextIdx > 0 && enemies[nextIdx - 1].hp <= 0);

        // Nothing changes while the player's hp is 0 or below, or when the search lands on the
        // current turn.
        if (targetIndex != nextIdx && game.player.hp > 0) {
            targetIndex = nextIdx;
            if (targetIndex == 0) {
                if (this.game.mapLevel == 9) {
                    setPhase((byte) 10);
                } else {
                    setPhase((byte) 1);
                }
            } else {
                // The enemy gets action 5, and from the next update its act runs each tick while
                // it is alive.
                enemies[targetIndex - 1].setAction((byte) 5);
            }
        }
    }

    /**
     * menuIndex is reset to 0 for every phase before the phase's entry work runs, so callers that
     * need the old menuIndex must read it first.
     */
    public final void setPhase(byte phase) {
        this.menuIndex = 0;
        this.phase = phase;
        if (this.phase == 1) {
            this.pickedCount = 0;
        } else if (this.phase == 5) {
            // The attack phase discards the hand and drops the card-only images, so the next phase
            // 10 rolls and loads again.
            for (int i = 0; i < this.cardCount; i++) this.cardDrawn[i] = false;
            this.needsInit = true;
            this.numImage = null;
            this.numbImage = null;
            for (int i = 0; i < 4; i++) this.cardBacks[i] = null;
        } else if (this.phase == 10) {
            // Phase 5 sets needsInit again, so each player turn rolls a fresh hand of cardCount
            // cards and reloads its images. The totals are cleared here too, because a boss turn
            // comes straight back to phase 10 and never passes phase 1.
            if (this.needsInit) {
                this.pickedCount = 0;
                this.damageTaken = 0;
                this.accumulated = 0;
                this.pickedPower = 0;
                for (int i = 0; i < this.cardKinds.length; i++) {
                    // % keeps the sign of the dividend, so Math.abs is applied after it; for
                    // example, nextInt -7 gives -7 % 4 = -3 and kind 3.
                    this.cardKinds[i] = Math.abs(this.random.nextInt() % 4);
                    this.cardCost[i] = Math.abs(this.random.nextInt() % 7);
                    this.cardPower[i] = Math.abs(this.random.nextInt() % 7);
                    this.cardDrawn[i] = false;
                }
                for (int i = 0; i < SaveData.usableCards; i++) this.playOrder[0] = 0;
                // A failed image load is printed and skipped, and needsInit is still cleared.
                try {
                    this.numbImage = Image.createImage("/res/numb.png");
                    this.numImage = Image.createImage("/res/num.png");
                    this.cardBacks = new Image[4];
                    for (int i = 0; i < this.cardBacks.length; i++) {
                        this.cardBacks[i] = Image.createImage("/res/CardB" + (i + 1) + ".png");
                    }
                } catch (Exception ex) {
                    Exception e = ex;
                    ex.printStackTrace();
                }
                this.needsInit = false;
            }
        } else if (this.phase == 3) {
            // effectIndex keeps only the last roll, 0 to 3, and selects which hand card's kind the
            // enemy-turn element effect shows.
            for (int i = 0; i < SaveData.usableCards; i++) {
                this.accumulated += Math.abs(this.random.nextInt() % 7) + 1;
                this.effectIndex = Math.abs(this.random.nextInt() % 4);
            }
            while (this.enemies[this.menuIndex].dead) this.menuIndex = (this.menuIndex + 1) % this.enemies.length;
        } else if (this.phase == 2) {
            // Lists the indices of nonzero item counts among the first 16, in order; menuIndex
            // indexes this list.
            int itemCount = 0;
            for (int i = 0; i < 16; i++) if (this.game.player.itemCounts[i] != 0) itemCount++;
            this.itemIndices = new int[itemCount];
            int slot = 0;
            for (int i = 0; i < 16; i++) {
                if (this.game.player.itemCounts[i] != 0) {
                    this.itemIndices[slot] = i;
                    slot++;
                }
            }
        } else if (this.phase == 9) {
            // The log is built once on entry; the level line only previews the gain, and the stats
            // change on confirm in update.
            this.logLines.addElement("获得" + this.expGain + "点经验值");
            if (this.game.player.exp + this.expGain >= GraphicsUtil.expForLevel(this.game.player.level)) {
                this.logLines.addElement("等级上升,现在为" + (this.game.player.level + 1) + "级");
            }
            // About a 1 in 1000 chance. The drop is item 0 or 1 and is added to itemCounts only when
            // the results are confirmed.
            if (this.game.random.nextInt() % 1000 == 0) {
                this.dropItem = Math.abs(this.game.random.nextInt()) % 2;
                this.logLines.addElement("获得了" + GameData.itemNames[this.dropItem][0]);
            }
        }
    }

    /**
     * Drops the image references held in these fields, including the array entries, and then
     * requests a garbage collection.
     */
    public final void releaseImages() {
        this.selArrowImage = null;
        this.optionFrame = null;
        this.optionFrameGray = null;
        this.battleBgImage = null;
        if (this.actImages != null) {
            for (int i = 0; i < this.actImages.length; i++) this.actImages[i] = null;
        }
        if (this.spareImages != null) {
            for (int i = 0; i < this.spareImages.length; i++) this.spareImages[i] = null;
        }
        if (this.cardBacks != null) {
            for (int i = 0; i < this.cardBacks.length; i++) this.cardBacks[i] = null;
        }
        if (this.cardSmalls != null) {
            for (int i = 0; i < this.cardSmalls.length; i++) this.cardSmalls[i] = null;
        }
        if (this.elementImages != null) {
            for (int i = 0; i < this.elementImages.length; i++) this.elementImages[i] = null;
        }
        this.cardBackImage = null;
        this.numImage = null;
        this.numbImage = null;
        this.hpFrame = null;
        this.infoFrame = null;
        this.arrowImage = null;
        this.magicEffectImage = null;
        this.magicImage = null;
        System.gc();
    }

    /**
     * Runs one tick: the HP popup and death check, one step of the sprite animation, the input
     * handler of the current phase, the enemy animations, and then either the player's attack
     * sequence or the acting enemy's act. Returns 1 to stay, 7 after a retreat or confirmed
     * results, 2 after defeat and 3 after results on mapLevel 9.
     */
    private byte update() {
        if (state == 7 && frame == 0) {
            game.music.play((byte) 4);
        }
        if (popupTimer > 0) {
            popupTimer++;
            // popupTimer starts at 1, so 8 ticks pass before it reaches 9, is cleared and checks
            // for death; state 6 plays the death row and phase 0 has no input handler here.
            if (popupTimer == 9) {
                popupTimer = 0;
                if (game.player.hp <= 0) {
                    setState((byte) 6);
                    setPhase((byte) 0);
                    game.music.play((byte) 5);
                }
            }
        }

        // 控制人物动作
        if (frameTimer > 0) {
            // An entry is loaded only when the timer is full, so a row of N entries takes 3N ticks
            // (row 0 takes 9). At the last entry the timer runs down to 0 and stays there, holding
            // the frame.
            if (frameTimer == 3) {
                frame = animFrames[state][frameIndex];
            }
            frameTimer--;
            if (frameTimer == 0 && frameIndex < animFrames[state].length - 1) {
                frameIndex++;
                frameTimer = 3;
            }
        }

        // 死亡消失
        if (state == 6 && frame == -1) {
            frame = 24;
            setPhase((byte) 8); // 战斗失败
        }

        try {
            if (phase == 1) {
                if (game.consumeKey(1024, true) || game.consumeKey(4, true)) {
                    // Steps back with wrap: with two labels, going back from 0 gives (0 - 1 + 2) %
                    // 2 = 1.
                    menuIndex = (menuIndex - 1 + menuLabels.length) % menuLabels.length;
                } else if (game.consumeKey(16384, true) || game.consumeKey(256, true)) {
                    menuIndex = (menuIndex + 1) % menuLabels.length;
                } else if (game.consumeKey(131072, true) || game.consumeKey(4096, true) || game.consumeKey(32, true)) {
                    if (menuIndex == 0) {
                        setPhase((byte) 10); // 翻阅卡槽
                    } else if (menuIndex == 1) {
                        // Returning here skips the enemy animation and turn step for this tick.
                        setPhase((byte) 4); // 撤退
                        return 7; // 撤到地图
                    }
                }
            } else if (phase == 8) {
                if (game.consumeKey(131072, true) || game.consumeKey(4096, true) || game.consumeKey(32, true)) {
                    game.map = null;
                    return 2;
                }
            } else if (phase == 9) {
                if (game.consumeKey(131072, true) || game.consumeKey(4096, true) || game.consumeKey(32, true)) {
                    // The first confirm while lines are still appearing reveals all of them; only
                    // a confirm after the full log applies the rewards.
                    if (logTicks >= logLines.size() * 6) {
                        // Only one level is gained per battle; surplus experience carries over.
                        // SaveData.usableCards is recomputed here, and it sizes playOrder and the pick
                        // limit, so it must not change during a battle.
                        game.player.exp += expGain;
                        if (game.player.exp >= GraphicsUtil.expForLevel(game.player.level)) {
                            game.player.exp -= GraphicsUtil.expForLevel(game.player.level);
                            game.player.level++;
                            game.player.maxHp = GraphicsUtil.hpForLevel(game.player.level);
                            SaveData.usableCards = GraphicsUtil.cardsForLevel(game.player.level);
                            game.player.defense = GraphicsUtil.defenseForLevel(game.player.level);
                        }
                        if (this.dropItem != -1) {
                            game.player.itemCounts[this.dropItem] = game.player.itemCounts[this.dropItem] + 1;
                        }
                        if (this.game.mapLevel == 9) {
                            game.storyEntry = 5;
                            game.storyTarget = 5;
                            return 3;
                        } else {
                            return 7;
                        }
                    } else {
                        logTicks = logLines.size() * 6;
                    }
                }
            } else if (phase == 3) {
                // Four key codes move to the previous enemy and four to the next, skipping dead
                // ones; with two enemies and one dead, the cursor stays on the living one.
                if (game.consumeKey(1024, true) || game.consumeKey(4, true) || game.consumeKey(2048, true) || game.consumeKey(16, true)) {
                    do {
                        this.menuIndex = (this.menuIndex - 1 + enemies.length) % enemies.length;
                    } while (enemies[this.menuIndex].dead);
                } else if (game.consumeKey(16384, true) || game.consumeKey(256, true) || game.consumeKey(8192, true) || game.consumeKey(64, true)) {
                    do {
                        this.menuIndex = (this.menuIndex + 1) % enemies.length;
                    } while (enemies[this.menuIndex].dead);
                } else if (game.consumeKey(131072, true) || game.consumeKey(4096, true) || game.consumeKey(32, true)) {
                    // selectedSlot is copied before setPhase(5) resets menuIndex to 0.
                    setState((byte) 0);
                    selectedSlot = menuIndex;
                    setPhase((byte) 5);
                } else if (game.consumeKey(262144, true)) {
                    if (this.game.mapLevel != 9) {
                        setPhase((byte) 1);
                    }
                }
            } else if (phase == 10) {
                if (game.consumeKey(2048, true) || game.consumeKey(16, true)) {
                    // Adding 7 is one step back on the ring of eight; from 0 it gives 7.
                    cursorPos = (cursorPos + 7) % 8;
                }
                if (game.consumeKey(8192, true) || game.consumeKey(64, true)) {
                    cursorPos = (cursorPos + 1) % 8;
                }
                if (game.consumeKey(131072, true) || game.consumeKey(4096, true) || game.consumeKey(32, true)) {
                    // A pick records the card under the cursor; a card already drawn is not
                    // counted again, though lastCard still moves to it.
                    if (pickedCount < SaveData.usableCards) {
                        playOrder[pickedCount] = cursorPos;
                        lastCard = playOrder[pickedCount];
                        if (!cardDrawn[playOrder[pickedCount]]) {
                            cardDrawn[playOrder[pickedCount]] = true;
                            // Example: a card with cost 2 and power 4 adds 3 to damageTaken and 5
                            // to pickedPower.
                            damageTaken += cardCost[playOrder[pickedCount]] + 1;
                            pickedPower += cardPower[playOrder[pickedCount]] + 1;
                            pickedCount++;
                        }
                    }
                    // Once SaveData.usableCards cards are picked, target selection opens.
                    if (pickedCount >= SaveData.usableCards) {
                        setPhase((byte) 3);
                    }
                }
            }
        } catch (Exception e) {
            Exception err = e;
            e.printStackTrace();
        }
        for (int i = 0; i < this.enemies.length; i++) {
            if (!this.enemies[i].dead) this.enemies[i].advanceAnimation();
        }
        // The player's attack steps run only in phase 5 of the player's turn; on an enemy's turn,
        // that enemy's act runs while it is alive.
        if (targetIndex == 0) {
            if (phase == 5) {
                finishTurn();
            }
        } else if (!enemies[targetIndex - 1].dead) {
            enemies[targetIndex - 1].act();
        }

        return 1;
    }

    /**
     * Steps the player's attack by watching the animation. Row 0 hands over to row 1 at frame 5 or
     * 6, and row 1 signals the enemy at frame 10 and deals damage at frame 11. Row 4 ends at frame
     * 0, where it either passes the turn or starts victory, and victory frame 28 opens the
     * results.
     */
    private void finishTurn() {
        if (state == 0 && (frame == 5 || frame == 6)) {
            setState((byte) 1);
        } else if (state == 1 || state == 2) {
            // frameTimer is 2 only on the first tick after an entry loads, so action 7 is set once
            // for the frame-10 entry.
            if (frameTimer == 2 && frame == 10) {
                enemies[selectedSlot].setAction((byte) 7);
            } else if (frame == 11) {
                switch (SaveData.usableCards) {
                    case 1:
                        // With one card, cursorPos is still that card, and its kind picks
                        // attackBase. Example: kind 1 gives 15, a power total of 5 and an enemy
                        // stat of 20 give (75 - 20) / 4 = 13 damage, never below 1.
                        enemies[this.selectedSlot].takeDamage(-Math.max(1, ((attackBase[cardKinds[cursorPos]] * (pickedPower / SaveData.usableCards)) - GameData.enemyStats[enemies[selectedSlot].type][1]) / 4));
                        break;
                    case 2:
                    case 3:
                    case 4:
                        // With two to four cards, only the first two picked kinds choose the
                        // attackTable entry, and later cards only add to pickedPower. Example:
                        // kinds 0 then 1 give 25, and powers 4 and 6 with SaveData.usableCards 2 average
                        // to 5. So 125 minus the enemy's column-1 stat, divided by 5, is dealt,
                        // never below 1.
                        enemies[this.selectedSlot].takeDamage(-Math.max(1, ((attackTable[cardKinds[playOrder[0]]][cardKinds[playOrder[1]]] * (pickedPower / SaveData.usableCards)) - GameData.enemyStats[enemies[selectedSlot].type][1]) / 5));
                        break;
                }
                // A surviving enemy gets action 0; a dead one keeps its current action.
                if (enemies[selectedSlot].hp > 0) {
                    enemies[selectedSlot].setAction((byte) 0);
                }
                expGain += 2;
                setState((byte) 4);
            }
        } else if (state == 4 && frame == 0) {
            frame = 0;
            boolean allDead = true;
            for (int i = 0; i < enemies.length; i++) {
                if (!enemies[i].dead) {
                    allDead = false;
                    break;
                }
            }
            // When every enemy is dead, victory starts and the turn is not passed on.
            if (allDead) {
                setState((byte) 7); // 全部阵亡
                return;
            }
            advanceTarget();
        } else if (state == 7 && frame == 28) {
            setPhase((byte) 9);
        }
    }

    /**
     * For enemyType below 3 the count is 1 or 2 at random, forced to 1 on mapLevel 9; one enemy
     * stands at enemyAnchor, and two stand at the pairs in enemyAnchors.
     */
    private void initEnemies() {
        if (game.enemyType < 3) {
            int enemyCount = Math.abs(game.random.nextInt()) % 2 + 1;
            if (this.game.mapLevel == 9) enemyCount = 1;
            if (enemyCount == 1) {
                byte[] dummy = new byte[]{0, 1};
                enemies = new EnemyUnit[1];
                enemies[0] = new EnemyUnit(this, game.enemyType, enemyAnchor[0], enemyAnchor[1]);
            } else {
                byte[] dummy = new byte[]{0, 1, 2};
                enemies = new EnemyUnit[2];
                enemies[0] = new EnemyUnit(this, game.enemyType, enemyAnchors[0], enemyAnchors[1]);
                enemies[1] = new EnemyUnit(this, game.enemyType, enemyAnchors[2], enemyAnchors[3]);
            }
        }
    }

    /**
     * The background depends on whether the map's levelIndex is 0. Element images follow the kind
     * order used by cardKinds: 0 wind, 1 fire, 2 water, 3 stone. actImages gets slots 0, 1 and 3,
     * the ones renderEffect reads, and playOrder takes its length from SaveData.usableCards at
     * this moment. A failure stops the remaining loads and allocations and is printed.
     */
    private void loadImages() {
        try {
            this.battleBgImage = Image.createImage(this.game.map.levelIndex == 0 ? "/res/battlebg1.png" : "/res/battlebg2.png");
            this.arrowImage = Image.createImage("/res/arrowCard.png");
            this.cardBackImage = Image.createImage("/res/cardBack.png");
            this.hpFrame = Image.createImage("/res/hpf.png");
            this.infoFrame = Image.createImage("/res/Infoframe.png");
            this.optionFrame = Image.createImage("/res/optionFrame.png");
            this.optionFrameGray = Image.createImage("/res/optionFrameGray.png");
            this.selArrowImage = Image.createImage("/res/selArrow.png");
            this.elementImages = new Image[4];
            this.elementImages[0] = Image.createImage("/res/wind.png");
            this.elementImages[1] = Image.createImage("/res/fire.png");
            this.elementImages[2] = Image.createImage("/res/water.png");
            this.elementImages[3] = Image.createImage("/res/stone.png");
            this.actImages = new Image[5];
            this.actImages[0] = Image.createImage("/res/Act1.png");
            this.actImages[1] = Image.createImage("/res/Act2.png");
            this.actImages[3] = Image.createImage("/res/dead.png");
            this.magicImage = Image.createImage("/res/magic.png");
            this.magicEffectImage = Image.createImage("/res/magicE.png");
            this.cardSmalls = new Image[4];
            for (int i = 0; i < this.cardSmalls.length; i++) {
                this.cardSmalls[i] = Image.createImage("/res/CardS" + (i + 1) + ".png");
            }
            this.playOrder = new int[SaveData.usableCards];
            this.cardDrawn = new boolean[this.cardCount];
            this.cardKinds = new int[this.cardCount];
            this.cardCost = new int[this.cardCount];
            this.cardPower = new int[this.cardCount];
        } catch (Exception e) {
            Exception err = e;
            e.printStackTrace();
        }
    }

    /**
     * Draws back to front: background, living enemies except the acting one, the player, the
     * acting enemy on top, the element effect, the HUD, and then the overlay of the current phase.
     */
    private void render() {
        game.graphics.drawImage(battleBgImage, 0, 0, 20);
        for (int i = 0; i < enemies.length; i++) {
            if (!enemies[i].dead && i != targetIndex - 1) {
                enemies[i].draw();
            }
        }
        renderEffect();
        if (targetIndex != 0) {
            enemies[targetIndex - 1].draw();
        }
        // shakeTimer counts up by 1 per frame and clears at 10, and (shakeTimer - 1) / 3 picks one
        // of three columns, each as wide as the kind's effectOffsets width. Example: fire at
        // shakeTimer 5 shows column 1, source x 33. The player's turn uses the kind of lastCard;
        // an enemy's turn uses the kind at effectIndex.
        if (shakeTimer > 0) {
            if (targetIndex == 0) {
                GraphicsUtil.drawClippedImage(game.graphics, elementImages[cardKinds[lastCard]], (shakeTimer - 1) / 3 * effectOffsets[cardKinds[lastCard]][0], 0, effectX, effectY, effectOffsets[cardKinds[lastCard]][0], effectOffsets[cardKinds[lastCard]][1]);
            } else {
                GraphicsUtil.drawClippedImage(game.graphics, elementImages[cardKinds[effectIndex]], (shakeTimer - 1) / 3 * effectOffsets[cardKinds[effectIndex]][0], 0, effectX, effectY, effectOffsets[cardKinds[effectIndex]][0], effectOffsets[cardKinds[effectIndex]][1]);
            }
            shakeTimer++;
            if (shakeTimer == 10) {
                shakeTimer = 0;
            }
        }
        renderHud();
        switch (phase) {
            case 1:
                // The turn totals are cleared on each frame the menu shows.
                damageTaken = 0;
                accumulated = 0;
                pickedPower = 0;
                game.graphics.setColor(0x222222);
                // Unselected labels are drawn grey first and the selected one last in its own
                // frame. Each index shifts 7 px right and 15 px down, and the hand cursor moves 2
                // px every 3 frames.
                for (int i = menuLabels.length - 1; i >= 0; i--) {
                    if (i != menuIndex) {
                        game.graphics.drawImage(optionFrameGray, 66 + (i * 7) - 31, 54 + (i * 15) - 11, 20);
                        game.graphics.drawString(menuLabels[i], 66 + (i * 7), 54 + (i * 15) - GameData.fontHeight / 2, 17);
                    }
                }
                game.graphics.drawImage(optionFrame, 66 + (menuIndex * 7) - 31, 54 + (menuIndex * 15) - 11, 20);
                game.graphics.drawString(menuLabels[menuIndex], 66 + (menuIndex * 7), 54 + (menuIndex * 15) - GameData.fontHeight / 2, 17);
                game.graphics.drawImage(game.hand2Image, 66 + (menuIndex * 7) - 31 - game.hand2Image.getWidth() - ((int) (game.frameCount / 3L) % 2) * 2, 54 + (menuIndex * 15) - game.hand2Image.getHeight() / 2, 20); // 箭头
                break;
            case 2:
                // The item list is hidden while an HP popup is running.
                if (popupTimer == 0) {
                    int itemCount = 0;
                    int selIdx = 0;
                    game.drawFramedPanel(game.graphics, (GameData.screenWidth - 142) / 2, 9, 142, 136);
                    game.graphics.setColor(0x222222);
                    int[] itemColX = new int[]{31, 50, 75, 130};
                    int itemY = 21;
                    game.graphics.drawString("道具", (GameData.screenWidth - GameData.font.stringWidth("道具")) / 2, itemY - GameData.fontHeight / 2, 20);
                    // The hand sits on row menuIndex + 1 because the item rows begin 24 px below
                    // the title.
                    game.graphics.drawImage(game.handImage, itemColX[0] - ((int) (game.frameCount / 3L) % 2) * 2, itemY + (menuIndex + 1) * 24 - game.handImage.getHeight() / 2, 20);
                    for (int i = 0; i < itemIndices.length; i++) {
                        itemY += 24;
                        game.drawItem(itemIndices[i], itemColX[1], itemY - 8);
                        game.graphics.drawString(GameData.itemNames[itemIndices[i]][0], itemColX[2], itemY - GameData.fontHeight / 2, 20);
                        game.graphics.drawString("X" + game.player.itemCounts[itemIndices[i]], itemColX[3], itemY - GameData.fontHeight / 2, 20);
                    }
                    GraphicsUtil.drawShadowText(game.graphics, 0xffffff, 0, "使用", 27, 136, 36);
                    GraphicsUtil.drawShadowText(game.graphics, 0xffffff, 0, "返回", 152, 136, 40);
                    game.graphics.drawImage(game.dialogFrameImage, 0, GameData.screenHeight, 36);
                    game.graphics.setColor(0x222222);
                    game.graphics.drawString(GameData.itemNames[itemIndices[menuIndex]][0] + ": " + GameData.itemNames[itemIndices[menuIndex]][1], 16, GameData.screenHeight - (49 + GameData.fontHeight) / 2, 20);
                }
                break;
            case 3:
                enemies[menuIndex].drawBadge();
                break;
            case 9:
                int panelW = GameData.screenWidth - 20;
                // The panel grows by one text line per log line; lines appear at logTicks / 6, one
                // every six frames, so three lines are complete after 18 frames.
                int panelH = GameData.iconSizes[0] + GameData.iconSizes[1] + logLines.size() * (GameData.fontHeight + 4);
                int panelY = (GameData.screenHeight - panelH) >> 2;
                game.drawPanel(game.graphics, (GameData.screenWidth - panelW) >> 1, panelY, panelW, panelH, GameData.highlightColors[0]);
                logTicks++;
                if (logTicks > logLines.size() * 6) {
                    logTicks = logLines.size() * 6;
                }
                game.graphics.setColor(0x222222);
                for (int i = 0; i < logTicks / 6; i++) {
                    game.graphics.drawString((String) logLines.elementAt(i), GameData.screenWidth >> 1, panelY + GameData.iconSizes[0] + 2 + i * (GameData.fontHeight + 4), 17);
                }
                break;
            case 8:
                game.graphics.setColor(0);
                game.graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
                game.graphics.setColor(0xffffff);
                game.graphics.drawString("游 戏 失 败", GameData.screenWidth / 2, GameData.screenHeight / 2, 17);
                break;
            case 10:
                renderCards();
                break;
        }
    }

    /**
     * Slot 0, at (78, 111), shows the cursor card, and slot i shows card (cursorPos + i) % 8 going
     * through the left, top and right positions. Example: with cursorPos 6, slot 3 shows card 1.
     */
    private void renderCards() {
        // 绘制卡槽
        blinkTick++;
        for (int i = 1; i < 8; i++) {
            game.graphics.drawImage(cardSmalls[cardKinds[(i + cursorPos) % 8]], slotPositions[i][0], slotPositions[i][1], Graphics.LEFT | Graphics.TOP);
            // numImage digits are 5 by 7 px, so power p is cut from x = 5p; the large numbImage
            // digits are 8 by 10.
            GraphicsUtil.drawClippedImage(game.graphics, numImage, cardPower[(i + cursorPos) % 8] * 5, 0, 14 + slotPositions[i][0], 20 + slotPositions[i][1], 5, 7);
        }
        game.graphics.drawImage(cardBacks[cardKinds[cursorPos]], 53, 23, Graphics.LEFT | Graphics.TOP);
        GraphicsUtil.drawClippedImage(game.graphics, numbImage, cardPower[cursorPos] * 8, 0, 105, 100, 8, 10);
        game.graphics.drawImage(cardSmalls[cardKinds[cursorPos]], slotPositions[0][0], slotPositions[0][1], Graphics.LEFT | Graphics.TOP);
        GraphicsUtil.drawClippedImage(game.graphics, numImage, cardPower[cursorPos] * 5, 0, 14 + slotPositions[0][0], 20 + slotPositions[0][1], 5, 7);

        // 已选中的卡牌
        for (int i = 0; i < pickedCount; i++) {
            // Each picked card is covered with the card back at its slot, (card - cursorPos + 8) %
            // 8; a picked card in slot 4 is left uncovered.
            if (cardDrawn[playOrder[i]] && (cursorPos - playOrder[i] + 8) % 8 != 4) {
                game.graphics.drawImage(cardBackImage, slotPositions[(playOrder[i] - cursorPos + 8) % 8][0], slotPositions[(playOrder[i] - cursorPos + 8) % 8][1], Graphics.LEFT | Graphics.TOP);
            }
        }
        // The colour alternates on each drawn frame and is used for the rectangle around slot 0.
        game.graphics.setColor(blinkTick % 2 == 0 ? 0xffff00 : 0x00ffff);  // 闪烁效果
        game.graphics.drawImage(arrowImage, 51, 125, 0);
        game.graphics.drawRect(78, 111, 21, 29);
    }

    Image[] cardSmalls;
    Image[] cardBacks;
    Image[] elementImages;

    private void renderHud() {
        game.graphics.drawImage(infoFrame, 0, 149, Graphics.LEFT | Graphics.TOP);
        // The bar height is hp * 33 / maxHp and grows up from y 201. Example: hp 50 of 100
        // gives 16 px starting at y 185. maxHp must not be 0.
        game.graphics.setClip(3, 208 - game.player.hp * 33 / game.player.maxHp - 7, 6, game.player.hp * 33 / game.player.maxHp);
        game.graphics.drawImage(hpFrame, 3, 168, Graphics.LEFT | Graphics.TOP);
        game.graphics.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        // Four card-back placeholders sit at x 134, 120, 106 and 92; picks are drawn over them
        // with the newest at 92, so with three picks the first sits at 120.
        for (int i = 0; i < 4; i++) {
            game.graphics.drawImage(cardBackImage, 134 - i * 14, 167, Graphics.LEFT | Graphics.TOP);
        }
        for (int i = 0; i < pickedCount; i++) {
            if (cardSmalls[cardKinds[playOrder[i]]] != null) {
                game.graphics.drawImage(cardSmalls[cardKinds[playOrder[i]]], 92 + ((pickedCount - i - 1) * 14), 167, Graphics.LEFT | Graphics.TOP);
            }
        }
        game.drawNumber(58, 170, game.player.level, 1);
        game.drawSmallNumber(58, 184, game.player.hp, 3);
        game.drawTinyDigit(73, 184, 10);
        game.drawSmallNumber(78, 184, game.player.maxHp, 3);
    }

    /**
     * Draws the player's sprite for the current frame and then the HP popup.
     */
    private void renderEffect() {
        // Phase 4 slides the player 3 px left and 1 px down per frame.
        if (phase == 4) { // 角色移动
            effectCenterX -= 3;
            effectCenterY++;
        }
        int centerX = effectCenterX;
        if (phase == 7) { // 死亡动画
            // With hp below 0, the two death columns alternate every 2 blinkTick steps; otherwise
            // column 0 stays.
            if (game.player.hp < 0) { // 死亡特效
                if (blinkTick % 4 < 2) {
                    GraphicsUtil.drawClippedImage(game.graphics, actImages[3], 0, 0, centerX - deadSize[0] / 2, effectCenterY - deadSize[1], deadSize[0], deadSize[1]);
                } else if (blinkTick % 4 < 4) {
                    GraphicsUtil.drawClippedImage(game.graphics, actImages[3], deadSize[0], 0, centerX - deadSize[0] / 2, effectCenterY - deadSize[1], deadSize[0], deadSize[1]);
                }
            } else {
                GraphicsUtil.drawClippedImage(game.graphics, actImages[3], 0, 0, centerX - deadSize[0] / 2, effectCenterY - deadSize[1], deadSize[0], deadSize[1]);
            }
        } else if (frame > 3) {
            // Frames 4 to 9 show the cast pose, with the magic image on even frames.
            if (frame <= 9) {
                game.graphics.drawImage(actImages[1], centerX - magicOffset[0] / 2, effectCenterY - attackOffset[1], Graphics.LEFT | Graphics.TOP);
                if (frame % 2 == 0) {
                    game.graphics.drawImage(magicImage, centerX - magicOffset[0] / 2 + actImages[1].getWidth() + 2, effectCenterY - magicOffset[1], Graphics.LEFT | Graphics.TOP);
                }
            } else if (frame >= 20 && frame <= 24) {
                // Frames 20 to 24 are columns of the 34 px wide dead strip, at (frame - 20) * 34.
                // Frames 10 to 19, the rest of the attack, show the standing pose below.
                GraphicsUtil.drawClippedImage(game.graphics, actImages[3], (frame - 20) * deadSize[0], 0, centerX - deadSize[0] / 2, effectCenterY - deadSize[1], deadSize[0], deadSize[1]);
            } else if (frame <= 29) {
                game.graphics.drawImage(actImages[0], centerX - attackOffset[0] / 2, effectCenterY - attackOffset[1], Graphics.LEFT | Graphics.TOP);
            }
        } else {
            game.graphics.drawImage(actImages[0], centerX - attackOffset[0] / 2, effectCenterY - attackOffset[1], Graphics.LEFT | Graphics.TOP);
        }

        // The text rises 1 px per popupTimer step; barColors row 1 is used for losses, row 2 for
        // gains and row 0 for zero.
        if (popupTimer > 0) { // 弹出HP变化值
            String text;
            int colorIdx = 0;
            if (lastDelta == 0) {
                text = "0";
            } else if (lastDelta > 0) {
                text = "+" + lastDelta;
                colorIdx = 2;
            } else {
                text = "-" + Math.abs(lastDelta);
                colorIdx = 1;
            }
            game.graphics.setColor(GameData.barColors[colorIdx][0]);
            game.graphics.drawString(text, effectCenterX - 8, effectCenterY - attackOffset[1] - 5 - popupTimer, 20);
        }
    }

    /**
     * When sound is on, music 7 is kept playing except in phases 8 and 9 and states 6 and 7. The
     * frame is drawn before the update; while game.transitionMode is above 0 no input is read and
     * 1 is returned.
     */
    public final byte step() {
        if (game.player.soundOn) { // 背景音乐
            if (phase != 8 && state != 6 && state != 7 && phase != 9) {
                if (!game.music.isPlaying((byte) 7)) {
                    game.music.play((byte) 7);
                }
            }
        }
        render();
        byte result;
        if (game.transitionMode > 0) {
            result = 1;
        } else {
            result = update();
        }
        return result;
    }
}
