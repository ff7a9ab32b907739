package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Tells which screen the MIDlet's Display shows now. The MIDlet hands itself over when it is
 * created.
 */
public final class DisplayState {
	public static MIDlet midlet;

	public static Displayable getCurrent() {
		return Display.getDisplay(midlet).getCurrent();
	}
}
