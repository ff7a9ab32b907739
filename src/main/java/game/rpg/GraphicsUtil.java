/*
 * Static drawing helpers plus a few level formulas. drawTransition draws one frame of a wipe
 * effect per call, and returns false once the effect has finished. Between calls it keeps its
 * progress in the shared frame counter, so callers must call it once per frame until it returns
 * false, and only one wipe can run at a time. drawClippedImage is the primitive every image-backed
 * wipe uses, and wrapText does the line breaking behind drawWrappedText.
 */
package game.rpg;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 静态工具类 - 包含各种图形效果工具函数
 */
public final class GraphicsUtil {
    /**
     * Values for drawTransition's type argument. Any other value matches no case, so nothing is
     * drawn, frame still advances, and the call keeps returning true.
     */
    public final static byte TYPE_OPEN_H = 0;
    public final static byte TYPE_CLOSE_H = 1;
    public final static byte TYPE_OPEN_V = 2;
    public final static byte TYPE_CLOSE_V = 3;
    public final static byte TYPE_OPEN_D = 4;
    public final static byte TYPE_CLOSE_D = 5;


    /**
     * Frame count of the running transition, shared by every call. It is reset to 0 only when a
     * transition reports completion, so a transition abandoned midway leaves the next one starting
     * from its count.
     */
    static int frame = 0;//count

    //~ Methods //////////////////////////////////////////////////////////////////////////////////////////////

    public static boolean drawTransition(final Graphics g, final Image img, final int x, final int y, final int w, final int h, final byte type) {
        // Each branch splits the rectangle into strips or blocks. When img is null it fills them
        // with black; otherwise it copies the matching region of img, placed as if img were drawn
        // at (x, y).
        int mw=0;
        int mh=0;
        switch (type) {
            case TYPE_OPEN_H: {
                for (int i = 0; i < 8; i++) {//分成8列
                    // Strip i starts growing i frames after strip 0, at 2 pixels per frame.
                    mw = (frame - i) * 2;
                    if (mw < 0) {//尚未开启的列宽为0
                        mw = 0;
                    }
                    // Example with w = 100: w/8 = 12 and 12*8 = 96 < 100, so a fully open strip is
                    // 14 wide and the strips overlap enough to cover the last 4 pixels.
                    if (mw > w / 8) {
                        mw = w / 8;
                        if (mw * 8 < w) {
                            mw += 2;        //延长2像素，填补除不尽留下的空隙
                        }
                    }

                    if (img == null) {
                        g.setColor(0);
                        g.fillRect(x + i * w / 8, y, mw, h);
                    } else {
                        drawClippedImage(g, img, i * w / 8, 0, x + i * w / 8, y, mw, h);
                    }
                }
                // Finishes once the last strip has had time to open. With w = 100, (frame-8)*16 >
                // 100 first holds at frame 15.
                if ((frame - 8) * 2 * 8 > w) { //结束
                    frame = 0;
                    return false;
                }
                break;
            }
            case TYPE_CLOSE_H: {
                // Each strip grows leftward from the right edge of its eighth (i*w/8), widening by
                // 2 pixels every frame, with no per-strip delay.
                for (int i = 1; i <= 8; i++) {//分成8列
                    if (img == null) {
                        g.setColor(0x000000);
                        g.fillRect(x + i * w / 8 - frame * 2, y, frame * 2, h);
                    } else {
                        drawClippedImage(g, img, i * w / 8 - frame * 2, 0, x + i * w / 8 - frame * 2, y, frame * 2, h);
                    }
                }
                // With w = 100 this ends at frame 7 (7*16 = 112 > 100), when each strip is 14
                // wide.
                if (frame * 2 * 8 > w) {//结束
                    frame = 0;
                    return false;
                }
                break;
            }
            case TYPE_OPEN_V: {
                for (int i = 0; i < 8; i++) {
                    mh = (frame - i) * 2;
                    if (mh < 0) {//尚未开启的行高为0
                        mh = 0;
                    }
                    if (mh > h / 8) {
                        mh = h / 8;
                        if (mh * 8 < h) {
                            mh += 2;        //延长2像素，填补除不尽留下的空隙
                        }
                    }
                    // Trims the last row so it never extends past the bottom of the rectangle.
                    if (i * h / 8 + mh > h) {
                        mh = h - i * h / 8;
                    }

                    if (img == null) {
                        g.setColor(0);
                        g.fillRect(x, y + i * h / 8, w, mh);
                    } else {
                        drawClippedImage(g, img, 0, i * h / 8, x, y + i * h / 8, w, mh);
                    }
                }

                if ((frame - 8) * 2 * 8 > h) {//结束
                    frame = 0;
                    return false;
                }
                break;
            }
            case TYPE_CLOSE_V: {
                // Ten columns, each cut into square cells of side w/10 stacked down the height.
                // Each cell grows to width mw and to height mw.
                for (int i = 0; i < 10; i++) {//分成10列
                    mw = (frame - i) * 2; //每列运动效果延迟2帧

                    if (mw < 0) {
                        mw = 0;
                    }
                    if (mw > w / 10) {
                        mw = w / 10;
                        if (mw * 10 < w) {//去掉图象边空隙
                            mw += 2;  //延长2像素，填补除不尽留下的空隙
                        }
                    }

                    for (int j = 0; j * (w / 10) <= h; j++) {//分成h/(w/10)行，忽略右边的空隙部分
                        int mhtemp = j * (w / 10);
                        // The bottom cell is cut short when it would pass h. With w = 100 and h =
                        // 95, cell j = 9 starts at 90 and gets at most 5 rows.
                        mh = (mhtemp + mw > h) ? (h - mhtemp) : mw; //每块高度

                        if (img == null) {//空铺
                            g.setColor(0x000000);
                            g.fillRect(x + i * w / 10, y + mhtemp, mw, mh);
                        } else {
                            drawClippedImage(g, img, i * w / 10, mhtemp, x + i * w / 10, y + mhtemp, mw, mh);
                        }
                    }
                }
                if ((frame - 10) * 2 * 10 > h) {//结束
                    frame = 0;
                    return false;
                }
                break;
            }
            case TYPE_OPEN_D:
                // A brick pattern: rows are h/8 tall and columns w/32 apart. Each odd row is
                // shifted half a column left, and 17 columns cover the shift.
                int styleH = h / 8;
                for (int i = 0; i < 17; i++) {//分成17列
                    mw = (frame - i) * 2; //每列运动效果延迟2帧
                    if (mw < 0) {
                        mw = 0;
                    }
                    if (mw > w / 16) {
                        mw = w / 16;
                        if (mw * 16 < w) {//去掉图象边空隙，保证贴图正确
                            mw += 2;  //延长2像素，填补除不尽留下的空隙
                        }
                    }
                    for (int j = 0; j * styleH <= h; j++) {//分成9行
                        mh = ((j + 1) * styleH > h) ? (h - j * styleH) : (styleH); //每块高度
                        if (img == null) {//空铺
                            g.setColor(0x000000);
                            // Example with w = 128, i = 3, j = 1: (2*3 - 1)*128/32 = 20, so this
                            // block starts 20 pixels right of x.
                            g.fillRect(x + (2 * i - j % 2) * w / 32, y + j * styleH, mw, mh);
                        } else {
                            drawClippedImage(g, img, (2 * i - j % 2) * w / 32, j * styleH, x + (2 * i - j % 2) * w / 32, y + j * styleH, mw, mh);
                        }
                    }
                }
                // Finishes once the last column (i = 16) is fully grown, judged against h.
                if ((frame - 16) * 2 * 16 > h) {//结束
                    frame = 0;
                    return false;
                }
                break;
            case TYPE_CLOSE_D:
                int styleW = w / 16;
                for (int i = 0; i < 9; i++) {//分成9行
                    // Every row grows at the same time here, 2 pixels per frame, with no per-row
                    // delay.
                    mh = frame * 2;
                    if (mh < 0) {
                        mh = 0;
                    }
                    if (mh > h / 8) {
                        mh = h / 8;
                        if (mh * 8 < h) {//去掉图象边空隙，保证贴图正确
                            mh += 2;  //延长2像素，填补除不尽留下的空隙
                        }
                    }
                    for (int j = 0; j * styleW <= w; j++) {//分成17列
                        // Here mw holds the block's height, not its width. A block whose top is
                        // staggered near the bottom is shortened so it ends at h.
                        mw = (2 * i - j % 2) * h / 16 + mh > h ? h - ((2 * i - j % 2) * h / 16) : mh; //每块高度
                        if (img == null) {//空铺
                            g.setColor(0x000000);
                            g.fillRect(x + j * styleW, y + (2 * i - j % 2) * h / 16, styleW, mw);
                        } else {
                            drawClippedImage(g, img, j * styleW, (2 * i - j % 2) * h / 16, x + j * styleW, y + (2 * i - j % 2) * h / 16, styleW, mw);
                        }
                    }
                }
                if ((frame - 8) * 2 * 8 > h) {//结束
                    frame = 0;
                    return false;
                }
                break;

        }
        // Returns true only while the effect is still running, so the caller knows to call again
        // next frame.
        frame++;//count;
        return true;
    }

    /**
     * Computes the overlap of the two boxes as origin plus extent on each axis.
     */
    static boolean intersects(final Box r1, final Box r2) {
        int x_ = Math.max(r1.originX, r2.originX);
        int y_ = Math.max(r1.originY, r2.originY);
        int w = Math.min(r1.originX + r1.extentX, r2.originX + r2.extentX) - x_;
        int h = Math.min(r1.originY + r1.extentY, r2.originY + r2.extentY) - y_;
        // True only when the overlap has positive width and height, so boxes that merely share an
        // edge do not count.
        if (x_ < x_ + w && y_ < y_ + h) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws the width x height region of source starting at (iX, iY) onto the screen at (dX, dY),
     * by clipping to the destination and shifting the whole image.
     */
    static void drawClippedImage(final Graphics g, final Image source, final int iX, final int iY, final int dX, final int dY,
            final int width, final int height) {
        if (source != null) {
            g.setClip(dX, dY, width, height);
            g.drawImage(source, dX - iX, dY - iY, Graphics.LEFT | Graphics.TOP);
            // Restores a full-screen clip afterwards, which replaces any clip the caller had set
            // before the call.
            g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        } else {
            System.out.println("Image Null");
        }
    }

    /**
     * Replaces each match in turn, searching on after the text put in, so a replacement that holds
     * strFrom is not matched again; an empty strFrom changes nothing. Any exception, such as from a
     * null argument, returns strSource as it stands.
     */
    public static String replaceAll(String strSource, final String strFrom, final String strTo) {
        try {
            int from = 0;
            while (strFrom.length() > 0 && (from = strSource.indexOf(strFrom, from)) >= 0) {
                strSource = strSource.substring(0, from) + strTo + strSource.substring(from + strFrom.length());
                from += strTo.length();
            }
        } catch (Exception e) {
            return strSource;
        }
        return strSource;
    }

    //描边文字
    public static void drawShadowText(Graphics g, int text_colour, int shadow_colour, String str, int x, int y, final int flag) {
        // Four copies offset by one pixel up, down, left and right, drawn in shadow_colour, make
        // an outline. The text itself is drawn on top last, which leaves the graphics colour at
        // text_colour.
        g.setColor(shadow_colour);
        g.drawString(str, x + 1, y, flag);
        g.drawString(str, x - 1, y, flag);
        g.drawString(str, x, y + 1, flag);
        g.drawString(str, x, y - 1, flag);
        g.setColor(text_colour);
        g.drawString(str, x, y, flag);
    }

    //自动换行的文字
    public static void drawWrappedText(final Graphics g, final String text, final int X, final int Y, final int w, final int flag, final int colour) {
        g.setColor(colour);
        // Lines break after a space, comma, question mark or exclamation mark, measured with the
        // font currently set on g.
        Vector vector = wrapText(text, g.getFont(), w, " ,?!");
        for (int i = 0; i < vector.size(); i++) {
            // Rows are spaced by the current font height from Y.
            g.drawString((String) vector.elementAt(i), X, Y + i * g.getFont().getHeight(), flag);
        }
    }

    public static int hpForLevel(final int level) {
        // Linear: level 3 gives 20 + 30 = 50.
        return 20 + level * 10;
    }

    public static int defenseForLevel(final int level) {
        // Linear: level 3 gives 10 + 15 = 25.
        return 10 + level * 5;
    }

    public static int expForLevel(final int level) {

        // Bands of five levels: 1-5 give 10, 6-10 give 15, and so on up to 25. Level 0, negative
        // levels and levels above 20 all give 50.
        if (level >= 1 && level <= 5) {
            return 10;
        } else if (level >= 6 && level <= 10) {
            return 15;
        } else if (level >= 11 && level <= 15) {
            return 20;
        } else if (level >= 16 && level <= 20) {
            return 25;
        } else {
            return 50;
        }
    }

    /**
     * Adds a card when level is a multiple of 6, including 0 and negative multiples, never past
     * 4; returns the card count either way.
     */
    public static int cardsForLevel(final int level) {
        if (level % 6 == 0) {
            if (SaveData.usableCards < 4) {
                SaveData.usableCards++;
            }
        }
        return SaveData.usableCards;
    }

    /**
     * Splits text into lines no wider than width pixels in font. Each line's search starts from
     * the previous line's length, then backs off to just after one of splitChars when it can. On
     * any exception it prints it and returns the lines built so far.
     */
    public static Vector wrapText(String text, final Font font, final int width, final String splitChars) {
        Vector v = new Vector();
        int maxLine;

        try {
            // Length of the previous line, used as the first guess for the next break so the
            // search moves only a few characters per line.
            maxLine = 1;
            while (!text.equals("")) {
                int breakPoint;
                int direction;
                // A newline is used as the break only if the text before it fits. Otherwise the
                // width search runs instead.
                if ((breakPoint = text.indexOf("\n")) > 0 && font.stringWidth(text.substring(0, breakPoint)) > width) {//换行符前的内容显示不下
                    breakPoint = -1;
                }
                if (breakPoint == -1) {
                    // The remaining text is shorter than the guess, so it is taken whole, without
                    // checking its width.
                    if (maxLine > text.length()) {
                        breakPoint = text.length();
                    } else {
                        breakPoint = maxLine;
                        if (font.stringWidth(text.substring(0, breakPoint)) > width) {
                            direction = -1;
                        } else {
                            direction = 1;
                        }
                        if (breakPoint < text.length()) {
                            // Moves the break one character at a time until the prefix fits and
                            // one more character would not. Example with 10-pixel glyphs and width
                            // 60: starting at 1 it steps forward and stops at 6 (60 fits, 70 does
                            // not).
                            while ((font.stringWidth(text.substring(0, breakPoint)) > width) || (font.stringWidth(text.substring(0, breakPoint + 1)) <= width)) {
                                breakPoint += direction;
                                if (breakPoint == text.length()) {
                                    break;
                                }
                            }
                        }
                    }

                    // Backs up until the character just before the break is a split char. If it
                    // runs back to the start of the text without finding one, the width-based
                    // break is kept.
                    if (!splitChars.equals("")) {
                        int alternativeBreakPoint = breakPoint;
                        if (breakPoint < text.length()) {
                            while (
                                    splitChars.indexOf(text.substring(breakPoint - 1, breakPoint)) == -1) {
                                if (--breakPoint == 0) {
                                    breakPoint = alternativeBreakPoint;
                                    break;
                                }
                            }
                        }
                    }
                }
                // Remembered as the starting guess for the next line.
                maxLine = breakPoint;
                v.addElement(text.substring(0, breakPoint));
                if (breakPoint == text.length()) {
                    text = "";
                } else if ((text = text.substring(breakPoint)).substring(0, 1).equals("\n")) {
                    v.addElement("");
                    text = text.substring(1);
                }
            }
            return v;
        } catch (Exception e) {
            System.out.println("getSubsection:" + e);
        }
        return v;
    }
}
