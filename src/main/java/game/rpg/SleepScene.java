package game.rpg;

import javax.microedition.lcdui.Image;

/**
 * Sleep screen: draws an animated sleep sprite on a black background and, once no transition is
 * running, counts down 60 frames before adding 3 to the player's hp and returning status 3.
 */
final public class SleepScene implements Controllable {
    Image sleepImage;
    GameScreen game;
    int countdown;
    int frame;

    public SleepScene(GameScreen owner) {
        game = owner;
        countdown = 60;
        frame = 0;
        try {
            sleepImage = Image.createImage("/res/sleep.png");
        } catch (Exception ignored) {
        }
    }

    public final void reset() {
        sleepImage = null;
    }

    public final void setPaused(boolean paused) {
    }

    public final byte getStatus() {
        /* black screen */
        game.graphics.setColor(0x000000);
        game.graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);

        /* draw animated sleep sprite */
        game.graphics.setColor(0xffffff);
        // frame cycles 0..16, so sheepFrame is 0 for frames 0-5, 1 for 6-11 and 2 for 12-16; the
        // source column starts at x = sheepFrame * 30.
        frame = (frame + 1) % 17;
        int sheepFrame = frame / 6;
        GraphicsUtil.drawClippedImage(game.graphics,
                sleepImage,
                sheepFrame * 30, 0,
                GameData.screenWidth / 2 - 15, GameData.screenHeight / 2, 30, 30);

        /* wait while a transition is running */
        if (game.transitionMode > 0) {
            return 1;
        }

        // countdown is set to 60 only in the constructor and drops only on calls made with no
        // transition running, so status 3 comes on the 60th such call.
        countdown--;
        if (countdown == 0) {
            /* countdown finished: add 3 to the player's hp */
            game.player.hp += 3;
            return 3;
        }
        return 1;
    }
}
