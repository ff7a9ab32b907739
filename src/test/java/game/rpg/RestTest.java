/*
 * Continues in town with hp set to 10 and rests through choice 2. It checks that hp becomes 13 and
 * that the town's choices come back at row 5.
 */
package game.rpg;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RestTest extends GameHarness {

	@Test
	public void restingAddsThreeHpAndReturnsToTheStory() {
		continueInTown(() -> {
			game.player.hp = 10;
		});
		choose(2);
		settle(4);
		settle(3);
		assertEquals(13, game.player.hp);
		until(() -> game.player.row == 5, "the town's choices");
	}
}
