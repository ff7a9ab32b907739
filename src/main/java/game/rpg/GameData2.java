package game.rpg;

/**
 * Story tables read by GameMenu. A row is {kind, scene, character, text id, arg}: kind 1 jumps to
 * row arg after its text (0 ends the chapter), kind 2 opens choice set arg, kind 5 goes to scene
 * 1. Row 0 is the baseline the first row is compared with. In chapter 0 a text id is a
 * GameScreen.loadString id; in chapters 1-5 it indexes the chapter's own strings.
 */
public final class GameData2 {
	// # 当前章节, GameMenu.loadChapter 设置
	static int[][] unitTable;

	/**
	 * Chapter 0, the town. Entering scene 1 queues row 5 and scene 2 row 14; the first visit is
	 * sent once to rows 1-4 instead of 5-8 and 9-13 instead of 14-18. Only scenes 1 and 2 are
	 * used, because a save made here resumes through changeScene.
	 */
	static int[][] stageTable = {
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
	 * Choice sets, maxLevel ints a choice: {label text id, action, arg, arg}. Actions: 1 jump to
	 * row, 3 shop (mode 0 buy / 1 sell, stage), 4 rest, 6 go to scene, 7 go to map (level, entry).
	 * GameMenu treats set 8 apart: option 0 leaves at saveVersion 1, option 1 at saveVersion 2.
	 */
	static int[][] eventTable = {
			{ 0, 3, 0, 1, 1, 3, 1, 1, 2, 4, 0, 0, 3, 6, 2, 0, 4, 7, 0, 0, 5, 1, 6, 0 },
			{}, {}, {}, {}, {}, {}, {},
			{ 6, 7, 2, 0, 7, 7, 6, 0, 8, 6, 1, 0 },
		};

	// # buildList 读取的选项表, GameMenu 指向 eventTable
	static int[][] mapTable;

	// # 每个选项的 int 数
	static int maxLevel = 4;

	// # 每个场景人物的位置: -1 在左边, 其他在右边
	static int[] offsets = { -1, 0, -1 };
}
