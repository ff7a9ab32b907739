package game.rpg;

import javax.microedition.lcdui.Font;

/**
 * Holds the static game data: font settings, color palettes, item and enemy stats, and the story
 * tables.
 */
public final class GameData {
    /* ---- Font and layout ---- */
    static Font font = Font.getFont(0, 0, Font.SIZE_SMALL);
    /**
     * This is fixed when the class is initialised, from the small system font.
     */
    static int fontHeight = font.getHeight();
    /**
     * The screen size stays 0 until assigned, so layout computed from it before then is based on
     * zero.
     */
    static int screenWidth = 0;
    static int screenHeight = 0;

    /* ---- Color palettes ----
     * barColors[type] = {primary, secondary}:
     *   type 0: black, white
     *   type 1: red
     *   type 2: green
     */
    public static final int[][] barColors = {
            {0x000000, 0xffffff},
            {0xf6320c, 0xf6900c},
            {0x4cbb79, 0x32ea32}
    };

    public static final int[] highlightColors = {0xfffefb, 0xffb503};

    public static final byte[] iconSizes = {8, 8, 8, 8};

    public static final byte[] frameCounts = {9, 9, 15, 15};
    public static final byte[] blinkIntervals = {50, 30, 70};
    public static final byte[][] overlayOffsets = new byte[][]{{}, {}, {}, {}, {}, {}};

    /* Offsets of an arc animation, rising to 60 and falling back. */
    public static final int[] arcOffsets = {0, 10, 19, 28, 37, 44, 50, 53, 56, 58, 59, 60, 60, 59, 58, 56, 53, 50, 44, 37, 28, 19, 10};

    /* Base stats per enemy type: {attack, defense, HP}. */
    public static final int[][] enemyStats = {{10, 15, 20}, {19, 25, 40}, {29, 35, 60}, {39, 45, 80}, {46, 55, 100}, {55, 65, 120}, {64, 75, 140}, {73, 85, 160}, {82, 95, 180}, {91, 105, 200}, {100, 115, 220}, {109, 125, 240}};

    /* Item names: each array = {display name, description}. */
    public static final String[][] itemNames = {{"小血瓶", "+HP  25"}, {"中血瓶", "+HP 50"}, {"大血瓶", "+HP 75"}, {"铁腕", "+攻击 +5"}, {"钢腕", "+防御 +5"}, {"护身符", "战斗中提升攻防+5"}};

    /* Item effects, three values per item. */
    public static final int[][] itemValues = {{1, 25, 5}, {1, 50, 8}, {1, 75, 10}, {2, 5, 100}, {4, 5, 100}, {24, 5, 200}};

    static {
        /* Unused tables. */
        int[][] paleColors = {{15265016, 12634600, 14212848}, {15788025, 14007786, 14931697}};
        // These locals are discarded once class initialisation finishes.
        String[] skillNames = {"战术", "歌舞", "技术"};
        String[] cityNames = {"札幌", "盛冈", "甲府", "高松", "宫崎"};
        String[] healthNames = {"健康", "稍差", "较差", "很差", "太差"};
        String[] enemyNames = {
                "流氓", "山贼", "土匪", "恶霸",
                "流氓头目", "山贼头目", "土匪头目", "恶霸头目",
                "清兵", "清兵头目", "日本浪人", "日本武士"
        };
        String[][] spellNames = {{"恢复术", "风刃", "地裂", "火球"}, {"", "", "", "", "", ""}, {"", "", "", ""}, {""}};
    }

    /* ---- Story tables ---- */
    // # 当前章节, GameMenu.loadChapter 设置
    static int[][] storyRows;

    /**
     * Chapter 0, the town. Entering scene 1 queues row 5 and scene 2 row 14; the first visit is
     * sent once to rows 1-4 instead of 5-8 and 9-13 instead of 14-18. Only scenes 1 and 2 are
     * used, because a save made here resumes through changeScene.
     */
    static int[][] townRows = {
            { 0, 0, 0, 0, 0 },
            { 1, 1, 1, 9, 5 },
            { 1, 1, 3, 11, 7 },
            { 1, 1, 3, 12, 8 },
            { 5, 1, 3, 13, 0 },
            { 2, 1, 3, 10, 0 },
            { 1, 1, 3, 14, 7 },
            { 1, 1, 3, 15, 8 },
            { 5, 1, 3, 16, 0 },
            { 1, 2, 2, 17, 14 },
            { 1, 2, 2, 19, 16 },
            { 1, 2, 2, 20, 17 },
            { 1, 2, 2, 21, 18 },
            { 1, 2, 2, 22, 14 },
            { 2, 2, 2, 18, 8 },
            { 1, 2, 2, 23, 16 },
            { 1, 2, 2, 24, 17 },
            { 1, 2, 2, 25, 18 },
            { 1, 2, 2, 26, 14 },
    };

    /**
     * Choice sets, choiceSize ints a choice: {label text id, action, arg, arg}. Actions: 1 jump to
     * row, 3 shop (mode 0 buy / 1 sell, stage), 4 rest, 6 go to scene, 7 go to map (level, entry).
     * GameMenu treats set 8 apart: option 0 leaves at route 1, option 1 at route 2.
     */
    static int[][] townChoices = {
            { 0, 3, 0, 1, 1, 3, 1, 1, 2, 4, 0, 0, 3, 6, 2, 0, 4, 7, 0, 0, 5, 1, 6, 0 },
            {}, {}, {}, {}, {}, {}, {},
            { 6, 7, 2, 0, 7, 7, 6, 0, 8, 6, 1, 0 },
    };

    // # buildList 读取的选项表, GameMenu 指向 townChoices
    static int[][] choiceSets;

    // # 每个选项的 int 数
    static int choiceSize = 4;

    // # 每个场景人物的位置: -1 在左边, 其他在右边
    static int[] characterSides = { -1, 0, -1 };
}
