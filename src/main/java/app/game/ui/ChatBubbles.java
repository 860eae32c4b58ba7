/*
 * Keeps a static queue of timed text lines and draws the newest ones above the screen bottom.
 * addMessage wraps text to the screen width less 4 and appends each line to messages, with its add
 * time at the same index in timestamps. drawAll drops lines at least five seconds old from the
 * front, then draws the last four through drawLine.
 */
package app.game.ui;

import app.game.GameCanvas;
import game.core.BattleGame;

import javax.microedition.lcdui.Graphics;

import java.util.Vector;

/**
 * Chat bubble display system.
 * Shows floating chat messages above UI overlays.
 * Messages expire after five seconds.
 */
public final class ChatBubbles {

	static Vector messages = new Vector();
	static Vector timestamps = new Vector();

	static Vector wrapBuffer = new Vector();

	public ChatBubbles() {
		String[] channelPrefixes = {
			"【系统】: ",
			"【私聊】: ",
			"【场景】: ",
			"【世界】: "
		};
		int[] channelColors = {
			0xFF0000,
			0xFFFF00,
			0x00FF00,
			0x0000FF
		};
	}

	public static void drawAll(Graphics g) {
		int count = messages.size();
		boolean checkingExpiry = true;

		for (int i = 0; i < count; i++) {
			// Lines arrive in time order, so expiry checks stop at the first line that has not
			// expired.
			if (checkingExpiry) {
				// Drop expired lines from the front
				if (System.currentTimeMillis() - ((Long) timestamps.elementAt(i)).longValue() >= 5000L) {
					messages.removeElementAt(i);
					timestamps.removeElementAt(i);
					count--;
					i--;
					continue;
				}
				checkingExpiry = false;
			}
			// Show only the newest four lines
			if (i > count - 5) {
				// With count 6, indexes 2 to 5 pass, which are the four newest lines.
				drawLine(g, i, count);
			}
		}
	}

	private static void drawLine(Graphics g, int index, int total) {
		String msg = (String) messages.elementAt(index);

		// With fontHeight 12 and total 6, index 5 draws at screenHeight - 46 and index 4 at
		// screenHeight - 60.
		int y = BattleGame.screenHeight - (GameCanvas.fontHeight + 2) * (total - index) - 32;

		g.setClip(1, y, BattleGame.screenWidth, GameCanvas.fontHeight + 2);
		GameCanvas.drawOutlinedText(msg, 1, y, 0xFFFFFF, 0, 20, g);
	}

	public static void clearAll() {
		if (messages != null) messages.removeAllElements();
		if (timestamps != null) timestamps.removeAllElements();
	}

	public static void addMessage(String text) {
		if (wrapBuffer == null) {
			wrapBuffer = new Vector();
		} else {
			wrapBuffer.removeAllElements();
		}

		GameCanvas.wrapText(wrapBuffer, text, BattleGame.screenWidth - 4);

		int count = wrapBuffer.size();
		for (int i = 0; i < count; i++) {
			messages.addElement(wrapBuffer.elementAt(i));
			timestamps.addElement(new Long(System.currentTimeMillis()));
		}

		wrapBuffer.removeAllElements();
	}

	public static boolean hasMessages() {
		return messages.size() > 0;
	}
}
