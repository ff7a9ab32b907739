/*
 * Stand-in for the SMS billing screen that sold gold coins; a billing service is not rebuilt
 * here. It always answers unpaid: the confirm or back key sets action 2 and hands back to the
 * game. Nothing in it sets action 1 (paid).
 */
package game.rpg;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class SmsPaymentCanvas extends Canvas {

	GameScreen game;

	/** 0 while the screen waits, 2 once it has answered unpaid. */
	public byte action;

	byte state;

	/**
	 * GameScreen builds this before it sets its MIDlet, so nothing here may use the MIDlet.
	 */
	public SmsPaymentCanvas(GameScreen game, String code, String number) {
		this.game = game;
	}

	public final void setState(byte state) {
		this.state = state;
		action = 0;
	}

	/** The stand-in has no animation. */
	public final void startAnimation() {
	}

	public final void stopAnimation() {
	}

	protected void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0xffffff);
		g.drawString("购买金币暂不可用", getWidth() / 2, getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
		g.drawString("返回", getWidth() - 2, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	protected void keyPressed(int keyCode) {
		if (keyCode == -6 || keyCode == -7 || getGameAction(keyCode) == FIRE) {
			action = 2;
			game.exitDialog();
		}
	}
}
