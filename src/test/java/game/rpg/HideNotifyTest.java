/*
 * Showing another screen must hide the canvas, open the story menu, stop the music and nearly halt
 * frames. Showing the canvas again must restart track 1.
 */
package game.rpg;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class HideNotifyTest extends GameHarness {

	@Test
	public void hidingTheCanvasOpensTheStoryMenuAndStopsMusicShowingResumes() {
		continueInTown(() -> {
			// Set on, since play returns at once with sound off.
			game.player.soundOn = true;
		});
		until(() -> game.music.isPlaying((byte) 1), "the story's music");
		Display display = Display.getDisplay(game.midlet);
		display.setCurrent(new Form("other"));
		until(() -> game.midlet.hidden, "the canvas to be hidden");
		assertTrue(game.story.menuOpen);
		assertFalse(game.music.isPlaying((byte) 1));
		long frame = game.frameCount;
		sleep(300);
		// One frame is allowed for a frame already running when the canvas was hidden.
		assertTrue("the game waits while hidden", game.frameCount <= frame + 1);

		display.setCurrent(game);
		until(() -> !game.midlet.hidden, "the canvas to be shown");
		frames(3);
		until(() -> game.music.isPlaying((byte) 1), "the music again");
	}
}
