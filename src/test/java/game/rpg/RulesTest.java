package game.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The rules the jobs rest on, with the game running for its fonts, resources and RecordStore. */
public class RulesTest extends GameHarness {

	@Test
	public void saveDataStartsFromDefaultsWithoutARecordAndRoundTripsOne() {
		SaveData.deleteSave();
		SaveData fresh = new SaveData(game);
		assertFalse(fresh.skipIntro);
		assertEquals(1, fresh.level);
		assertEquals(1, fresh.rank);
		assertEquals(GraphicsUtil.hpForLevel(1), fresh.hp);
		assertEquals(1, SaveData.money);

		fresh.sfxOn = false;
		fresh.skipIntro = true;
		fresh.tier = 7;
		fresh.hp = -3;
		fresh.selected = 70000;
		fresh.saveVersion = 2;
		fresh.counters[15] = 4;
		SaveData.money = 3;
		fresh.save();
		SaveData.money = 1;
		SaveData loaded = new SaveData(game);
		assertFalse(loaded.sfxOn);
		assertTrue(loaded.skipIntro);
		assertEquals(7, loaded.tier);
		assertEquals(-3, loaded.hp);
		assertEquals(70000, loaded.selected);
		assertEquals(2, loaded.saveVersion);
		assertEquals(4, loaded.counters[15]);
		assertEquals(3, SaveData.money);
	}

	@Test
	public void loadStringFindsEachEntryAndPutsInThePlayersName() {
		assertEquals("买道具", game.loadString(0));
		assertEquals("老板:小心行事," + game.player.playerName + "。", game.loadString(13));
	}

	@Test
	public void wrapTextKeepsLinesWithinWidthAndBreaksAfterSplitCharacters() {
		String text = "aaaa bbbb cccc dddd eeee";
		int width = GameData.font.stringWidth("aaaa bbbb ");
		Vector lines = GraphicsUtil.wrapText(text, GameData.font, width, " ");
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			assertTrue(line, GameData.font.stringWidth(line) <= width);
			joined.append(line);
		}
		assertEquals(text, joined.toString());
		assertEquals("aaaa bbbb ", lines.elementAt(0));
		assertEquals(3, lines.size());
	}

	@Test
	public void boxesIntersectOnlyWhenTheyOverlap() {
		Box box = new Box(0, 0, 10, 10);
		assertTrue(GraphicsUtil.intersects(box, new Box(9, 9, 5, 5)));
		assertFalse("touching is not overlap", GraphicsUtil.intersects(box, new Box(10, 0, 5, 10)));
		assertFalse(GraphicsUtil.intersects(box, new Box(0, 10, 10, 5)));
	}
}
