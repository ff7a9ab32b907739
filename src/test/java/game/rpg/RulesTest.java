/*
 * Checks SaveData, loadString, wrapText and intersects by calling them directly, without key
 * presses, one rule per test.
 */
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
		// Deleting the record first makes the constructor fall back to its defaults, whatever
		// earlier tests saved.
		SaveData.deleteSave();
		SaveData fresh = new SaveData(game);
		assertFalse(fresh.hasSave);
		assertEquals(1, fresh.level);
		assertEquals(1, fresh.row);
		assertEquals(GraphicsUtil.hpForLevel(1), fresh.hp);
		assertEquals(1, SaveData.usableCards);

		fresh.soundOn = false;
		fresh.hasSave = true;
		fresh.level = 7;
		// Negative hp and gold above 65535 check that the record gives these values back as they
		// were stored.
		fresh.hp = -3;
		fresh.gold = 70000;
		fresh.route = 2;
		fresh.itemCounts[15] = 4;
		SaveData.usableCards = 3;
		fresh.save();
		// usableCards is static, so it is reset before the load; the 3 asserted below can then
		// only come from the record.
		SaveData.usableCards = 1;
		SaveData loaded = new SaveData(game);
		assertFalse(loaded.soundOn);
		assertTrue(loaded.hasSave);
		assertEquals(7, loaded.level);
		assertEquals(-3, loaded.hp);
		assertEquals(70000, loaded.gold);
		assertEquals(2, loaded.route);
		assertEquals(4, loaded.itemCounts[15]);
		assertEquals(3, SaveData.usableCards);
	}

	@Test
	public void loadStringFindsEachEntryAndPutsInThePlayersName() {
		assertEquals("买道具", game.loadString(0));
		assertEquals("老板:小心行事," + game.player.playerName + "。", game.loadString(13));
	}

	@Test
	public void wrapTextKeepsLinesWithinWidthAndBreaksAfterSplitCharacters() {
		String text = "aaaa bbbb cccc dddd eeee";
		// The width fits exactly the first two words and their spaces, so the lines are "aaaa bbbb
		// ", "cccc dddd " and "eeee", with each separator kept at the end of its line.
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
		// This box starts at x 10, exactly where box's right edge ends, so a shared edge does not
		// count as overlap.
		assertFalse("touching is not overlap", GraphicsUtil.intersects(box, new Box(10, 0, 5, 10)));
		assertFalse(GraphicsUtil.intersects(box, new Box(0, 10, 10, 5)));
	}
}
