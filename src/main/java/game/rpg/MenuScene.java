/*
 * State machine for the front-end screens: a logo splash, a press-to-continue screen, a six-item
 * main menu, scrolling help and about pages, and a sound setting. update is called once per frame.
 * It applies any pending nextState through setState, runs one-time setup from loadStateImages,
 * then calls render, which draws and, outside transitions, reads keys through handleInput.
 * handleInput answers 100 to leave the current screen, and update turns that into the next state
 * plus a code for the canvas: 1 to stay, 2 after the press-to-continue screen, 3 to start play, 5
 * for the last menu item.
 */
package game.rpg;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 菜单场景 - 处理游戏开始界面、主菜单、关于、帮助等
 */
public final class MenuScene {

    // 菜单项
    Vector lines;
    /**
     * Index into lines of the first row shown. It stays between 0 and lines.size() - visibleRows
     * once scrolling has begun.
     */
    int scrollOffset;
    int visibleRows;

    /**
     * Screen codes used here: 4 logo, 7 press to continue, 5 main menu, 6 about, 8 help, 9 sound
     * setting.
     */
    public byte state;
    public byte prevState; // 切换前的状态
    /**
     * 1 means no switch is pending. Any other value is applied by setState at the start of the
     * next update.
     */
    public byte nextState;

    // 进入新状态后需要初始化
    private boolean pendingInit;

    // 画面锁定计数
    int countdown;

    // 背景滚动相位
    byte animPhase;
    /**
     * Main menu cursor, 0 to 5. It also decides where update goes on confirm.
     */
    int selectedIndex;
    int bgColor;

    Image arrowImage, startMenuImage, mainMenuImage, logoImage;

    GameScreen canvas;

    public MenuScene(GameScreen gameScreen) {
        canvas = gameScreen;
        // Makes the first update enter state 7.
        nextState = 7;
    }

    public final void setState(byte newState) {
        // Marks the new state for one-time setup in loadStateImages, and sets nextState to 1 so
        // the switch is not applied again next frame.
        pendingInit = true;
        prevState = state;
        state = newState;
        nextState = 1;
        // Clears input so the key that caused the switch is not read again by the new screen.
        canvas.resetInput();
    }

    /**
     * Only the logo and start-menu images are dropped; mainMenuImage and arrowImage stay
     * referenced.
     */
    private void releaseImages() {
        logoImage = null;
        startMenuImage = null;
        System.gc();
    }

    /**
     * Returns 100 when the current screen should be left, otherwise 1. Key codes are bit values
     * passed to canvas.consumeKey.
     */
    private byte handleInput() {
        // 新游戏覆盖存档的确认提示
        if (state == 5 && canvas.showText == true) {
            // While the overwrite prompt is up, 131072 confirms and 262144 cancels. Every other
            // key is ignored, because this branch always returns before the menu keys are read.
            if (canvas.consumeKey(131072, true)) {
                canvas.player.resetToDefaults();
                SaveData.deleteSave();
                canvas.player.hasSave = false;
                canvas.showText = false;
                canvas.setNotices("", "");
                return 100;
            } else if (canvas.consumeKey(262144, true)) {
                canvas.showText = false;
                canvas.setNotices("", "");
            }
            return 1;
        }

        switch (state) {
            case 4:
                // The logo is left either when countdown reaches 0 or when a confirm key is
                // pressed first. With countdown 35 it lasts at most 35 frames.
                if (countdown > 0) {
                    countdown--;
                    if (!canvas.consumeKey(4096, true) && !canvas.consumeKey(32, true)) {
                        break;
                    }
                    return 100;
                }
                return 100;
            case 5:
                if (!canvas.consumeKey(131072, true) && !canvas.consumeKey(4096, true) && !canvas.consumeKey(32, true)) {
                    if (canvas.consumeKey(16384, true) || canvas.consumeKey(256, true) || canvas.consumeKey(8192, true) || canvas.consumeKey(64, true)) {
                        // Moving down past item 5 wraps to 0.
                        selectedIndex = (selectedIndex + 1) % 6;
                        break;
                    }
                    if (canvas.consumeKey(1024, true) || canvas.consumeKey(4, true) || canvas.consumeKey(2048, true) || canvas.consumeKey(16, true)) {
                        // Adding 5 modulo 6 is one step up, so from item 0 the cursor wraps to 5.
                        selectedIndex = (selectedIndex + 5) % 6;
                        break;
                    }
                    break;
                }
                return 100;
            case 7:
                if (countdown > 0) {
                    countdown--;
                }
                // The countdown only gates the prompt text in render; confirm keys are accepted
                // from the first frame.
                if (!canvas.consumeKey(131072, true) && !canvas.consumeKey(4096, true) && !canvas.consumeKey(32, true)) {
                    break;
                }
                return 100;
            case 6:
            case 8:
                if (!canvas.consumeKey(1024, true) && !canvas.consumeKey(4, true)) {
                    if (canvas.consumeKey(16384, true) || canvas.consumeKey(256, true)) {
                        // Scrolling down stops once the last line is in view.
                        if (scrollOffset + visibleRows < lines.size()) {
                            scrollOffset++;
                        }
                        break;
                    }
                    if (!canvas.consumeKey(131072, true) && !canvas.consumeKey(4096, true) && !canvas.consumeKey(32, true)) {
                        break;
                    }
                    return 100;
                }
                if (scrollOffset > 0) {
                    scrollOffset--;
                }
                break;
            case 9:

                // Up and down keys are consumed with no effect. Left and right key bits toggle
                // sound, restarting track 0 or stopping all music at once.
                if (!canvas.consumeKey(1024, true) && !canvas.consumeKey(4, true) && !canvas.consumeKey(16384, true) && !canvas.consumeKey(256, true)) {
                    if (canvas.consumeKey(2048, true) || canvas.consumeKey(8192, true) || canvas.consumeKey(16, true) || canvas.consumeKey(64, true)) {
                        canvas.player.soundOn = !canvas.player.soundOn;
                        if (canvas.player.soundOn) {
                            canvas.music.play((byte) 0);
                            break;
                        }
                        canvas.music.stopAll();
                        break;
                    }
                    if (!canvas.consumeKey(131072, true) && !canvas.consumeKey(4096, true) && !canvas.consumeKey(32, true)) {
                        break;
                    }
                    return 100;
                }
                break;
        }
        return 1;
    }

    /**
     * Runs once per entry into a state, the first frame after setState. A missing image resource
     * leaves the field null, because IOException is swallowed.
     */
    private void loadStateImages(byte stateId) {
        switch (stateId) {
            case 4:
                bgColor = 0xffffff;
                // Frames the logo or prompt screen counts down in handleInput.
                countdown = 35;
                try {
                    logoImage = Image.createImage("/res/logoMET.png");
                } catch (IOException e) {
                }
                break;
            case 7:
                bgColor = 0xffffff;
                countdown = 35;
                try {
                    logoImage = Image.createImage("/res/start.png");
                } catch (IOException e) {
                }
                break;
            case 5:
                try {
                    startMenuImage = Image.createImage("/res/startMenu.png");
                    mainMenuImage = Image.createImage("/res/MainMenu.png");
                } catch (IOException ex) {
                }
                break;
            case 9:
                break;
            case 8:
                // Help text is wrapped to the screen width less 10 pixels, breaking only at
                // spaces.
                lines = GraphicsUtil.wrapText(
                        "背景故事：在这个魔幻的时代里，炼金术就如同一柄双刃剑，运用得当可以帮助人类，滥用的话就会造成生灵涂炭。"
                        + "一个意外的出现，差点颠覆了炼金术在人们心中的地位。这一切都开始于一个安祥的小镇，"
                        + "年轻的炼金术士即将展开他生命中最辉煌的篇章。"
                        + "       操作说明："
                        + " 一般数字键2、4、6、8或方向键控制光标上下左右移动，操作数字键5或确定键是确定选择。"
                        + "行走时2、4、6、8或方向键控制人物移动，5键或确定键是跳跃，如果连续按2下前或后则会加速行走，左软键调出菜单。"
                        + "对话时左软键调出菜单，确认键、向下键、右软键继续下一个对话。", GameData.font, GameData.screenWidth - 10, " ");
                // Rows fit between the 24-pixel top margin and the arrows at the bottom. For
                // example, a 208-pixel screen with 16-pixel font gives (208-36)/16 = 10 rows.
                visibleRows = (GameData.screenHeight - 36) / GameData.fontHeight;
                scrollOffset = 0;
                try {
                    arrowImage = Image.createImage("/res/arrow.png");
                } catch (IOException e) {
                }
                break;
            case 6:
                lines = new Vector();
                lines.addElement("内容提供:");
                lines.addElement("示例游戏工作室");
                lines.addElement("www.demo-studio");
                lines.addElement(".example");
                lines.addElement("客服电话：");
                lines.addElement("000-");
                lines.addElement("12345678");
                lines.addElement("客服邮箱：");
                lines.addElement("help@demo-studio");
                lines.addElement(".example");
                visibleRows = (GameData.screenHeight - 36) / GameData.fontHeight;
                scrollOffset = 0;
                try {
                    arrowImage = Image.createImage("/res/arrow.png");
                } catch (IOException e) {
                }
                break;
        }
        // Cleared so the next update does not load again.
        pendingInit = false;
    }

    /**
     * Called when a screen is left. newIndex >= 0 restores the menu cursor, which is how returning
     * from help, about or settings lands on items 2, 3 and 4.
     */
    public final void resetState(boolean releaseImages, int newIndex) {

        // Music is stopped unless the next state is the menu or one of its sub-pages, so it keeps
        // playing while moving between them.
        if (nextState != 6 && nextState != 8 && nextState != 9) {
            if (nextState != 5) {
                canvas.music.stopAll();
            }
        }
        if (releaseImages) {
            this.releaseImages();
        }
        if (newIndex >= 0) {
            selectedIndex = newIndex;
        }
        bgColor = 0x000000;
    }

    private byte render() {
        // The background colour is white while the splash and prompt screens are set up, and black
        // after resetState.
        canvas.graphics.setColor(bgColor);
        canvas.graphics.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        if (logoImage != null) {
            canvas.graphics.drawImage(logoImage, GameData.screenWidth >> 1, GameData.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
        }

        switch (state) {
            case 4:
                break;
            case 5:
                canvas.graphics.drawImage(startMenuImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                canvas.graphics.drawImage(mainMenuImage, 40, 45, Graphics.LEFT | Graphics.TOP);
                // The hand cursor is hidden while canvas.transitionMode is non-zero.
                if (canvas.transitionMode != 0) {
                    break;
                }
                // The cursor bobs between x = 47 and x = 45, switching every 3 frames. Rows are 14
                // pixels apart, so item 2 sits at y = 81.
                canvas.graphics.drawImage(canvas.handImage, 47 - ((int) (canvas.frameCount / 3) % 2) * 2, 53 + selectedIndex * 14, Graphics.LEFT | Graphics.TOP);
                break;
            case 7:
                // The prompt text appears only after the countdown has run out.
                if (countdown <= 0) {
                    GraphicsUtil.drawShadowText(canvas.graphics, 0xBECBFD, 0x0639F9, "按确定键继续...", GameData.screenWidth >> 1, GameData.screenHeight - 5, Graphics.BOTTOM|Graphics.HCENTER);
                }
                break;
            case 9:
                // animPhase runs 0..63 and shifts the tiled background left by phase % 32 and up
                // by (64 - phase)/2, enlarging the fill to cover the shift. At phase 40 the shift
                // is 8 left and 12 up.
                animPhase = (byte) (canvas.frameCount % 64L);
                canvas.fillBackground(canvas.graphics, -(animPhase % 32), -((64 - animPhase) / 2), GameData.screenWidth + animPhase % 32, GameData.screenHeight + (64 - animPhase) / 2);

                GraphicsUtil.drawShadowText(canvas.graphics, 0xBECBFD, 0x0639F9, "设 置", GameData.screenWidth >> 1, 5, Graphics.TOP|Graphics.HCENTER);
                canvas.graphics.setColor(0x222222);
                canvas.graphics.drawString("声音设置: < " + (canvas.player.soundOn ? "开" : "关") + " > ", GameData.screenWidth >> 1, 80, Graphics.BOTTOM|Graphics.HCENTER);
                break;
            case 6:
                animPhase = (byte) (canvas.frameCount % 64L);
                canvas.fillBackground(canvas.graphics, -(animPhase % 32), -((64 - animPhase) / 2), GameData.screenWidth + animPhase % 32, GameData.screenHeight + (64 - animPhase) / 2);
                GraphicsUtil.drawShadowText(canvas.graphics, 0xBECBFD, 0x0639F9, "关 于", GameData.screenWidth >> 1, 5, Graphics.TOP|Graphics.HCENTER);
                canvas.graphics.setColor(0x222222);
                // Draws at most visibleRows lines, starting at scrollOffset.
                int renderRows = (visibleRows > lines.size()) ? lines.size() : visibleRows;
                for (int currRow = 0; currRow < renderRows; currRow++) {
                    canvas.graphics.drawString((String) lines.elementAt(currRow + scrollOffset), 5, 24 + (currRow * GameData.fontHeight), Graphics.LEFT|Graphics.TOP);
                }
                if (scrollOffset > 0) {
                    // The upper 5-pixel band of arrowImage shows when there are lines above. The
                    // lower band shows when there are lines below.
                    GraphicsUtil.drawClippedImage(canvas.graphics, arrowImage, 0, 0, (GameData.screenWidth / 2) - 5, GameData.screenHeight - 12, 10, 5);
                }
                if (visibleRows + scrollOffset < lines.size()) {
                    GraphicsUtil.drawClippedImage(canvas.graphics, arrowImage, 0, 5, (GameData.screenWidth / 2) - 5, GameData.screenHeight - 6, 10, 5);
                }
                break;
            case 8:
                animPhase = (byte) (canvas.frameCount % 64L);
                canvas.fillBackground(canvas.graphics, -(animPhase % 32), -((64 - animPhase) / 2), GameData.screenWidth + animPhase % 32, GameData.screenHeight + (64 - animPhase) / 2);
                GraphicsUtil.drawShadowText(canvas.graphics, 12504061, 408057, "帮 助", GameData.screenWidth >> 1, 5, Graphics.TOP|Graphics.HCENTER);
                canvas.graphics.setColor(0x222222);
                int renderRows2 = (visibleRows > lines.size()) ? lines.size() : visibleRows;
                for (int currRow2 = 0; currRow2 < renderRows2; currRow2++) {
                    canvas.graphics.drawString((String) lines.elementAt(currRow2 + scrollOffset), 5, 24 + (currRow2 * GameData.fontHeight), Graphics.LEFT|Graphics.TOP);
                }
                if (scrollOffset > 0) {
                    GraphicsUtil.drawClippedImage(canvas.graphics, arrowImage, 0, 0, (GameData.screenWidth / 2) - 5, GameData.screenHeight - 12, 10, 5);
                }
                if (visibleRows + scrollOffset < lines.size()) {
                    GraphicsUtil.drawClippedImage(canvas.graphics, arrowImage, 0, 5, (GameData.screenWidth / 2) - 5, GameData.screenHeight - 6, 10, 5);
                }
                break;
        }

        // No keys are read while a transition runs, so a screen cannot be left mid-wipe.
        if (canvas.transitionMode > 0) {
            return 1;
        }
        return handleInput();
    }

    public final byte update() {
        // Track 0 is restarted whenever it has stopped, except on the logo screen and in state 0.
        if (canvas.player.soundOn) {
            if (state != 0 && state != 4 && !canvas.music.isPlaying((byte) 0)) {
                canvas.music.play((byte) 0);
            }
        }

        //setState
        if (nextState != 1) {
            // Applies a switch requested by the previous frame's result before this frame's setup
            // and drawing.
            setState(nextState);
        }

        switch (state) {
            case 4:
                if (pendingInit) {
                    loadStateImages(state);

                    canvas.setNotices("", "");
                }
                nextState = render();
                if (nextState == 100) {

                    // Logo done: go to the press-to-continue screen and drop the logo image.
                    nextState = 7;
                    resetState(true, -1);
                    return 1;
                }
                return 1;
            case 7:
                if (pendingInit) {
                    loadStateImages(state);

                    canvas.setNotices("", "");
                }
                nextState = render();
                if (nextState == 100) {
                    nextState = 5;
                    resetState(true, -1);
                    // Code 2 tells the canvas that the press-to-continue screen was confirmed
                    // while the menu is entered.
                    return 2;
                }
                return 1;
            case 5:
                if (pendingInit) {
                    loadStateImages(state);
                    canvas.setNotices("", "");
                    // After help, about or settings, the cursor keeps the value resetState gave
                    // it; otherwise item 1 is preselected when canvas.player.hasSave is set.
                    if (prevState != 6 && prevState != 9 && prevState != 8) {
                        selectedIndex = canvas.player.hasSave ? 1 : 0;
                    }
                }
                nextState = render();
                if (nextState == 100) {
                    nextState = 1;
                    switch (selectedIndex) {
                        // Item 1 returns 3 to start play, with saved data loaded when a save
                        // exists and defaults otherwise.
                        case 1:
                            nextState = 1;
                            if (canvas.player.hasSave) {
                                canvas.player.load();
                                return 3;
                            }
                            canvas.player.resetToDefaults();
                            return 3;
                        case 2:
                            nextState = 8;
                            return 1;
                        case 3:
                            nextState = 6;
                            return 1;
                        case 0:
                            // With canvas.player.hasSave set, a new game asks first; handleInput
                            // clears the flag on yes and returns 100, which lands here again and
                            // starts fresh.
                            nextState = 1;
                            if (canvas.player.hasSave) {
                                canvas.showText = true;
                                canvas.text = "已经有游戏记录了，如果开始新游原来数据将被清除，您确认要重新开始吗？";
                                canvas.setNotices("是", "否");
                                return 1;
                            }
                            canvas.player.resetToDefaults();
                            return 3;
                        case 4:
                            nextState = 9;
                            return 1;
                        case 5:
                            nextState = 1;
                            // The last item returns 5 to the canvas, with no state change here.
                            return 5;
                    }
                    return 1;
                }
                return 1;
            case 6:
                if (pendingInit) {
                    loadStateImages(state);
                    canvas.setNotices("确认", "");
                }
                nextState = render();
                if (nextState == 100) {
                    nextState = 5;
                    // Returning from about puts the cursor back on item 3. Settings and help below
                    // do the same for items 4 and 2.
                    resetState(true, 3);
                    return 1;
                }
                return 1;
            case 9:
                if (pendingInit) {
                    loadStateImages(state);
                    canvas.setNotices("确认", "");
                    selectedIndex = 0;
                }
                nextState = render();
                if (nextState == 100) {
                    nextState = 5;
                    resetState(true, 4);
                    return 1;
                }
                return 1;
            case 8:
                if (pendingInit) {
                    loadStateImages(state);
                    canvas.setNotices("确认", "");
                }
                nextState = render();
                if (nextState == 100) {
                    nextState = 5;
                    resetState(true, 2);
                    return 1;
                }
                return 1;
        }
        return 1;
    }
}
