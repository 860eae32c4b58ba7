/*
 * Shows a small floating indicator, either a text string drawn over a frame image (mode 0) or an
 * animated sprite (mode 1). Each cycle, update moves the optional bob offset and, for sprites,
 * steps the frame on a millisecond timer. isFinished compares the frame with the sprite's frame
 * count and wraps looping sprites there rather than in update. drawAt renders the current state.
 */
package app.actor;

import app.game.SpriteSet;
import javax.microedition.lcdui.Graphics;
import game.core.BattleGame;
import game.core.ImageRes;

public final class Popup {
	public byte mode;
	SpriteSet sprite;
	boolean bounce;
	boolean loop;
	String text;
	int width;
	int tick;
	int height;
	int offsetY;
	int frameDelay;
	byte frameIndex;
	long lastMillis;


	/**
	 * Sprite mode. lastMillis starts at 0, so the first update always advances the frame.
	 */
	public Popup(SpriteSet sprite, boolean loop, boolean bounce, int frameDelay) {
		this.mode = 1;
		this.sprite = sprite;
		this.loop = loop;
		this.bounce = bounce;
		this.frameDelay = frameDelay;
	}

	/**
	 * Text mode. The frame image's size is kept for anchoring and for the clip rectangle.
	 */
	public Popup(String text, boolean bounce) {
		this.mode = 0;
		this.text = text;
		this.bounce = bounce;
		this.width = ImageRes.imgNumFrame.getWidth();
		this.height = ImageRes.imgNumFrame.getHeight();
	}

	/**
	 * The mode is left unchanged, so this only changes what a sprite-mode popup shows.
	 */
	public final void setSprite(SpriteSet sprite, boolean loop, boolean bounce, int frameDelay) {
		this.sprite = null;
		this.sprite = sprite;
		this.frameIndex = 0;
		this.loop = loop;
		this.bounce = bounce;
		this.frameDelay = frameDelay;
	}

	public final void setText(String text, boolean bounce) {
		this.text = null;
		this.text = text;
		this.bounce = bounce;
	}

	/**
	 * The gap must strictly exceed the interval, so it fires at most once per interval
	 * milliseconds.
	 */
	private boolean tickElapsed(int interval) {
		long now = System.currentTimeMillis();
		if (now - this.lastMillis > interval) {
			this.lastMillis = now;
			return true;
		}
		return false;
	}

	/**
	 * The anchor is applied only in text mode and uses the MIDP Graphics bit values: 3 is
	 * HCENTER|VCENTER, 17 HCENTER|TOP, 24 RIGHT|TOP, 33 HCENTER|BOTTOM, 36 LEFT|BOTTOM and 40
	 * RIGHT|BOTTOM. Any other value, such as 20, keeps x and y as the top-left corner.
	 */
	public final void drawAt(Graphics g, int x, int y, int anchor) {
		switch (this.mode) {
			case 0:
				switch (anchor) {
					case 3:
						// For example, a 30-pixel-wide frame shifts x left by 15.
						x -= this.width >> 1;
						y -= this.height >> 1;
						break;
					case 17:
						x -= this.width >> 1;
						break;
					case 24:
						x -= this.width;
						break;
					case 33:
						x -= this.width >> 1;
						y -= this.height;
						break;
					case 36:
						y -= this.height;
						break;
					case 40:
						x -= this.width;
						y -= this.height;
						break;
					default:
						break;
				}

				g.setClip(x, y + this.offsetY, this.width, this.height);
				g.drawImage(ImageRes.imgNumFrame, x, y + this.offsetY, 20);
				BattleGame.drawCenteredText(this.text, ImageRes.imgKeyNum, x + 8, y + 6 + this.offsetY, 9, 11, 20, g);
				break;
			case 1:
				this.sprite.drawFrame(this.frameIndex, x, y + this.offsetY, g);
		}
	}

	/**
	 * Bob cycle: ticks 1 to 7 raise the popup by 2 pixels, and ticks 8 to 17 rest it. Tick 17
	 * resets the counter, so one cycle spans 17 updates.
	 */
	public final void update() {
		if (this.bounce) {
			++this.tick;
			if (this.tick < 8) {
				this.offsetY = -2;
			} else {
				this.offsetY = 0;
				if (this.tick > 16) {
					this.tick = 0;
				}
			}
		}
		if (this.mode == 1 && this.tickElapsed(this.frameDelay)) {
			++this.frameIndex;
		}
	}

	/**
	 * Text mode always reports false. A looping sprite also reports false but restarts at frame 0
	 * once the frame reaches the count.
	 */
	public final boolean isFinished() {
		boolean finished = false;
		switch (this.mode) {
			case 1:
				if (this.loop) {
					if (this.frameIndex >= this.sprite.frameCount) {
						this.frameIndex = 0;
					}
				} else if (this.frameIndex >= this.sprite.frameCount) {
					finished = true;
				}
				break;
		}
		return finished;
	}

	/**
	 * After this, a sprite-mode popup must not be drawn or checked, since both dereference sprite.
	 */
	public final void release() {
		this.sprite = null;
	}
}
