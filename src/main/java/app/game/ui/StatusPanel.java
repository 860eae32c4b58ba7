package app.game.ui;

import app.game.GameCanvas;
import app.game.GameScreen;
import game.core.BattleGame;
import game.core.ImageRes;
import app.actor.BattleSprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays the player's stats and equipment levels next to an animated
 * portrait.
 */
public final class StatusPanel extends GameScreen {

	Image titleImage;
	Image[] statIcons;
	String[] labels;
	/** Current frame of the portrait animation. */
	byte portraitFrame = 0;

	/** Timestamp of the last portrait animation advance (millis). */
	long lastTickTime;

	/** Current drawing x position. */
	int drawX;
	/** Current drawing y position. */
	int drawY;

	/**
	 * Instance fields are always null in the constructor, so only the static ImageRes.imgNum2
	 * check can skip a read. That image is shared, and it is read only when no earlier code has
	 * set it.
	 */
	public StatusPanel() {
		if (titleImage == null) {
			titleImage = GameCanvas.loadImage("/ui_10.bin");
		}
		if (statIcons == null) {
			statIcons = GameCanvas.loadImageSheet("/ui_11.bin", 25, 13);
		}
		if (labels == null) {
			labels = new String[6];
		}
		if (ImageRes.imgNum2 == null) {
			ImageRes.imgNum2 = GameCanvas.loadImage("/num_2.bin");
		}
	}

	/** Returns true and resets the timer when more than intervalMs have elapsed since the last reset. */
	private boolean isIntervalElapsed(long intervalMs) {
		long now = System.currentTimeMillis();
		boolean result;
		// The comparison is strict. Since lastTickTime starts at 0, the first call returns true.
		if (now - this.lastTickTime > intervalMs) {
			this.lastTickTime = now;
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/** Populates the six label strings from current game stats. */
	public final void refreshLabels() {
		labels[0] = null;
		labels[0] = BattleGame.player.getHp() + "/" + BattleGame.player.getMaxHp();
		labels[1] = null;
		labels[1] = BattleGame.player.getEnergy() + "/" + BattleGame.player.getMaxEnergy();
		labels[2] = null;
		labels[2] = "" + BattleGame.player.getAttack();
		labels[3] = null;
		labels[3] = "" + BattleGame.player.getDefense();
		labels[4] = null;
		// Equipment levels are shown against a fixed maximum of 5.
		labels[4] = BattleSprite.levels[0] + "/" + 5;
		labels[5] = null;
		labels[5] = BattleSprite.levels[1] + "/" + 5;
	}

	/** Renders all content within the panel's content area. */
	@Override
	public final void paintContent(Graphics g) {
		// Draw status panel title image
		this.drawX = this.originX + this.width - 15;
		this.drawY = this.originY + 10;
		g.drawImage(this.titleImage, this.drawX, this.drawY, 24);
		// Draw the first two stat rows (y advances by 15 per row)
		this.drawY += 22;
		g.drawImage(this.statIcons[0], this.drawX - 96, this.drawY, 20);
		BattleGame.drawCenteredText(this.labels[0], ImageRes.imgNum2, this.drawX, this.drawY + 3, 7, 10, 24, g);
		this.drawY += 15;
		g.drawImage(this.statIcons[1], this.drawX - 96, this.drawY, 20);
		BattleGame.drawCenteredText(this.labels[1], ImageRes.imgNum2, this.drawX, this.drawY + 3, 7, 10, 24, g);
		// Draw animated hero portrait: advance frame if interval elapsed
		this.drawX = this.originX + 15;
		this.drawY = this.originY + 60 + 19;
		BattleGame.player.frameSets[0].drawFrame(this.portraitFrame, this.drawX + 15, this.drawY, g);
		// The frame advances at most once per 220 ms, and only while the panel is being painted.
		if (this.isIntervalElapsed(220L)) {
			// The frame wraps to 0 when it reaches frameSets[0].frameCount. With 4 frames, they run
			// 0,1,2,3,0.
			++this.portraitFrame;
			if (this.portraitFrame == BattleGame.player.frameSets[0].frameCount) {
				this.portraitFrame = 0;
			}
		}
		// Draw nine-patch frame around the remaining stat rows
		this.drawY += 10;
		int panelW = this.width - 30;
		// The frame fills the height left below drawY, keeping a 10 px bottom margin.
		int panelH = this.height - (this.drawY - this.originY) - 10;
		GameScreen.drawNinePatch(g, ImageRes.listItemFrames, this.drawX, this.drawY,
				panelW, panelH, ImageRes.listItemW, ImageRes.listItemH);
		// This limits drawing to the panel bounds for the remaining rows.
		g.setClip(this.originX, this.originY, this.width, this.height);
		// This centres the four stat rows, which take 4 × 18 = 72 px, inside the frame. With
		// panelH 100, the rows start 14 px lower.
		this.drawY += (panelH - 72) >> 1;
		for (int i = 0; i < 4; i++) {
			g.drawImage(this.statIcons[i + 2], this.drawX + 20, this.drawY, 20);
			BattleGame.drawCenteredText(this.labels[i + 2], ImageRes.imgNum2,
					this.originX + this.width - 40, this.drawY + 3, 7, 10, 24, g);
			this.drawY += 18;
		}
	}

	/** Returns false — this panel has no pointer interaction. */
	@Override
	public final boolean handlePointer(int x, int y) {
		return false;
	}

	/** Refresh labels when opened. */
	@Override
	public final void onShow() {
		this.refreshLabels();
	}

	/** Ignored. */
	@Override
	public final void onKey(int keyCode) {
	}

	/** Release all image and label references. */
	@Override
	public final void onDispose() {
		// Release the panel title image reference
		this.titleImage = null;
		// Clear the stat icon image array to release image refs
		if (this.statIcons != null) {
			int n = this.statIcons.length;
			for (int i = 0; i < n; i++) {
				this.statIcons[i] = null;
			}
			this.statIcons = null;
		}
		// Clear the labels string array to release displayed value strings
		if (this.labels != null) {
			int n = this.labels.length;
			for (int i = 0; i < n; i++) {
				this.labels[i] = null;
			}
			this.labels = null;
		}
	}
}
