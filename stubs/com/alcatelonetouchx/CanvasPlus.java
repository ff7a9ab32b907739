/*
 * Stand-in for a phone maker's full-screen Canvas class, which is not available here. It adds
 * nothing to the MIDP Canvas; GameScreen turns on full-screen mode itself.
 */
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;

public abstract class CanvasPlus extends Canvas {
}
