package game.rpg;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders and manages a single enemy on the battle screen, with its own animation state machine.
 */
final public class EnemyUnit {
    /* Animation frames per enemy type.
     * animFrames[type][state] = sequence of frame indices to cycle through. */
    final static byte[][][] animFrames;

    /* Per-enemy sprite sheet frame dimensions [enemyType] = {width, height}. */
    final static byte[][] frameSizes = {{27, 32}, {31, 32}, {38, 56}};

    static {
        // In every sequence, -1 is an end marker: act() and advanceAnimation() test frame == -1 to
        // tell that a state has finished.
        byte[] raiseHands = {0, 10, 11, 12, -1};
        byte[] swing = {1, 2, 3, 4, 5, 6, 0};
        byte[] blank = {};
        byte[] lowerHands = {0, 10, 11, 12, -1};
        // This is raiseHands in reverse order, ending on frame 0, which act() treats as the end of
        // state 4.
        byte[] summonAnim = {-1, 12, 11, 10, 0};
        byte[] attackFrame = {7};
        byte[] fadeAway = {7, 8, 9, -1};

        // The second index is the state number: 0 raiseHands, 1 swing, 2 blank, 3 lowerHands, 4
        // summonAnim, 5 attackFrame, 6 fadeAway.
        animFrames = new byte[][][]{
                {raiseHands, swing, blank, lowerHands, summonAnim, attackFrame, fadeAway},
                {raiseHands, swing, blank, lowerHands, summonAnim, attackFrame, fadeAway},
                {raiseHands, swing, blank, lowerHands, summonAnim, attackFrame, fadeAway}
        };
    }

    BattleScene battle;
    int type;

    /* Current "last damage" shown as floating text above the enemy. */
    int lastDamage;
    int hp;
    int lastAction;
    boolean dead = false;
    int x, y;

    int frame;
    byte state;
    byte frameIndex;
    byte frameTimer;   /* countdown until next frame advance */
    byte damageTimer;  /* counter for the floating damage text animation */

    public EnemyUnit(BattleScene battle, int enemyType, int centerX, int bottomY) {
        this.battle = battle;
        type = enemyType;
        hp = GameData.enemyStats[this.type][2];
        x = centerX;
        y = bottomY;

        try {
            if (this.battle.spareImages[type] == null) {
                this.battle.spareImages[type] = Image.createImage("/res/enemy_battle" + (this.type + 1) + ".png");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Switch to a new animation state, starting at its first frame.
     */
    private void setState(byte s) {
        state = s;
        // A timer of 3 makes the next advanceAnimation() load the sequence's first frame straight
        // away.
        frameTimer = 3;
        frameIndex = 0;
    }

    /**
     * Add {@code damage} (negative for damage) to this enemy's HP, capped at its maximum.  The
     * change starts a floating text animation; if HP is 0 or below when it ends, the enemy enters
     * state 6.
     */
    public final void takeDamage(int damage) {
        hp += damage;
        // Only increases are capped, at enemyStats[type][2]; HP may still go to 0 or below.
        if (hp > 0 && hp > GameData.enemyStats[type][2]) {
            // cap at max HP
            hp = GameData.enemyStats[type][2];
        }
        // Death is not applied here: advanceAnimation() checks hp only when this timer reaches 8,
        // after the floating text ends.
        damageTimer = 1;
        lastDamage = damage;
    }

    /**
     * Assign a new action.  Action 7 also sets the battle's shake timer and computes the effect
     * position.
     */
    public final void setAction(byte action) {
        if (action == 5) {
            setState((byte) 0);
        } else if (action == 7) {
            frame = 7;
            battle.shakeTimer = 1;
            // x - w/2 - (ew - w)/2 equals x - ew/2 up to rounding, which centres the effect
            // horizontally on x; effectY centres it vertically on the sprite.
            battle.effectX = x - frameSizes[type][0] / 2 - (BattleScene.effectOffsets[battle.cardKinds[battle.lastCard]][0] - frameSizes[type][0]) / 2;
            battle.effectY = y - frameSizes[type][1] - (BattleScene.effectOffsets[battle.cardKinds[battle.lastCard]][1] - frameSizes[type][1]) / 2;
        } else if (action == 0) {
            frame = 0;
        }
        lastAction = action;
    }

    /**
     * Advances the enemy's state machine and triggers battle phases or damage at certain frames.
     */
    public final void act() {
        // The state ends only once its sequence reaches the -1 marker.
        if (state == 0 && frame == -1) {
            /* state 0 finished -> state 1 */
            setState((byte) 1);
            return;
        }
        if (state == 1) {
            // Swing frames 3..6 reset the battle phase on every call while they last; the shake,
            // vibration and effect position are set only at frame 3 while shakeTimer is still 0.
            if (frame >= 3 && frame <= 6) {
                if (battle.hasActive) {
                    battle.setPhase((byte) 6);
                } else {
                    if (frame == 3 && battle.shakeTimer == 0) {
                        battle.shakeTimer = 1;
                        battle.game.vibrate(300);
                        battle.effectX = battle.effectCenterX - BattleScene.deadSize[0] / 2 - (BattleScene.effectOffsets[battle.cardKinds[battle.effectIndex]][0] - BattleScene.deadSize[0]) / 2;
                        // The same centring as in setAction, but around the battle's effect centre
                        // and 6 px higher.
                        battle.effectY = battle.effectCenterY - BattleScene.deadSize[1] / 2 - (BattleScene.effectOffsets[battle.cardKinds[battle.effectIndex]][1] - BattleScene.deadSize[1]) / 2 - 6;
                    }
                    battle.setPhase((byte) 7);
                }
            } else if (frame == 0) {
                /* Attack frame reached -> deal damage to the player */
                int defense = battle.game.player.defense + (battle.hasActive ? 10 : 0);
                // Damage is at least 1. Example: attack 10, defense 20, no active item: 10 - 20/5
                // = 6, so -6; with hasActive, 10 - 30/5 = 4.
                int damage = -Math.max(1, GameData.enemyStats[type][0] - defense / 5);
                battle.applyHpChange(damage);
                // The phase is reset only while the player is still alive.
                if (battle.game.player.hp > 0) {
                    battle.setPhase((byte) 0);
                }
                // The swing sequence ends on frame 0, so each swing deals damage once and then
                // moves to state 4.
                setState((byte) 4);
            }
        } else if (state == 4 && frame == 0) {
            battle.advanceTarget();
        }
    }

    /**
     * Advance animation frames and damage text timer by one step.
     */
    public final void advanceAnimation() {
        if (damageTimer > 0) {
            damageTimer++;
            if (damageTimer == 8) {
                damageTimer = 0;
                if (hp <= 0) {
                    setState((byte) 6); // dead
                }
            }
        }

        // Each frame is held for 3 calls. At the last index the timer stays at 0, so the final
        // entry stays shown until setState() is called again.
        if (frameTimer > 0) {
            if (frameTimer == 3) {
                frame = animFrames[type][state][frameIndex];
            }
            frameTimer--;
            if (frameTimer == 0 && frameIndex < animFrames[type][state].length - 1) {
                frameIndex++;
                frameTimer = 3;
            }
        }

        // This becomes true only after the fade sequence reaches its -1 marker.
        if (state == 6 && frame == -1) {
            dead = true;
        }
    }

    /**
     * Render the enemy sprite, plus the effect overlay on even frames 4 and 6,
     * and the floating damage number if damageTimer > 0.
     */
    public final void draw() {
        int drawX = x;
        int drawY = y;
        if (lastAction == 7) {
            /* Hit shake: alternate +1 px vertically */
            drawY += 1 * ((int) (Math.abs(battle.game.frameCount / 4L) % 2L));
        }

        // frame % 1 is always 0, so only sheet column 0 is drawn.
        if (type == 2) {
            /* enemy type 2 always uses its first frame */
            GraphicsUtil.drawClippedImage(battle.game.graphics,
                    battle.spareImages[type],
                    frameSizes[type][0] * Math.abs(frame % 1), 0,
                    drawX - frameSizes[type][0] / 2, drawY - frameSizes[type][1],
                    frameSizes[type][0], frameSizes[type][1]);
        } else {
            // The sheet column is |frame % 4|. Example: frame 7 gives column 3, frames 10-12 give
            // 2, 3 and 0, and -1 gives 1.
            GraphicsUtil.drawClippedImage(battle.game.graphics,
                    battle.spareImages[type],
                    frameSizes[type][0] * Math.abs(frame % 4), 0,
                    drawX - frameSizes[type][0] / 2, drawY - frameSizes[type][1],
                    frameSizes[type][0], frameSizes[type][1]);
        }

        // This is true only for frames 4 and 6.
        if (frame >= 3 && frame <= 6 && frame % 2 == 0) {
            /* Effect image drawn to the left of the enemy */
            battle.game.graphics.drawImage(battle.magicEffectImage,
                    drawX - frameSizes[type][0] / 2 - battle.magicEffectImage.getWidth() - 3,
                    drawY - frameSizes[type][1], 0);
        }

        if (damageTimer > 0) {
            String damageText = null;
            int colorIndex = 0;
            if (lastDamage == 0) {
                damageText = "0";
            } else if (lastDamage > 0) {
                damageText = "+" + lastDamage;
                colorIndex = 2; // green
            } else {
                damageText = "-" + Math.abs(lastDamage);
                colorIndex = 1; // red
            }
            battle.game.graphics.setColor(GameData.barColors[colorIndex][0]);
            // The text rises 1 px for every 2 timer steps. It uses x and y, so it does not follow
            // the hit shake.
            battle.game.graphics.drawString(damageText,
                    x + 1, y - frameSizes[type][1] - 5 - damageTimer / 2,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draw the selection marker above the enemy, bobbing every 4 frames.
     */
    public final void drawBadge() {
        // The badge moves up by 0 or 2 px, switching every 4 frames.
        battle.game.graphics.drawImage(battle.selArrowImage,
                x + 3, y - frameSizes[type][1] - 2 * (int) (Math.abs(battle.game.frameCount / 4L) % 2L),
                Graphics.BOTTOM | Graphics.HCENTER);
    }
}
