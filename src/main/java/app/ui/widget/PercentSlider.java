/*
 * Renders a setting row with a title, up to ten blinking segments for a percentage in steps of 10,
 * a centred percent label and a hint. The left and right keys, or a tap on either half, change the
 * value and pass it straight to BattleGame.setVolume. The tap halves rely on the position and
 * width saved by the last draw.
 */
package app.ui.widget;

import app.game.GameCanvas;
import game.core.BattleGame;
import game.core.Strings;
import app.ui.Transition;
import javax.microedition.lcdui.Graphics;

public final class PercentSlider extends Transition {
    String title;
    byte percent;
    String percentLabel;
    int height;
    int width;
    int posX;
    /**
     * Counts draw calls from 0 to 16 and then wraps; outlines show while it is below 8.
     */
    int blinkTick;

    public PercentSlider(String title, byte percent) {
        this.title = title;
        this.percent = percent;
        this.percentLabel = new StringBuffer().append(percent).append("%").toString();
        // Addition binds before the shift, so the height is two rows of fontHeight+2, e.g. 28 px
        // for a 12 px font.
        this.height = GameCanvas.fontHeight + 2 << 1;
    }

    @Override
    public final void onLeftKey() {
        // onLeftKey() lowers the value by 10 and stops at 0. The value is applied again even when
        // it did not change.
        if (this.percent != 0) {
            this.percent = (byte)(this.percent - 10);
            this.percentLabel = new StringBuffer().append(this.percent).append("%").toString();
        }

        BattleGame.setVolume(this.percent, false);
    }

    @Override
    public final int getItemHeight() {
        return this.height + 4;
    }

    @Override
    public final void onRightKey() {
        // onRightKey() raises the value by 10, capped at 100.
        if (this.percent < 100) {
            this.percent = (byte)(this.percent + 10);
            this.percentLabel = new StringBuffer().append(this.percent).append("%").toString();
        }

        BattleGame.setVolume(this.percent, false);
    }

    @Override
    public final boolean onTap(int pointerX) {
        // left half lowers the value, right half raises it
        if (pointerX < this.posX + (this.width >> 1)) {
            this.onLeftKey();
        } else {
            this.onRightKey();
        }

        // A tap is never reported as handled.
        return false;
    }

    @Override
    public final void keyPressed(int keyCode) {
    }

    @Override
    public final int draw(Graphics g, int x, int y, int width, boolean selected) {
        // Position and width are recorded here so onTap can split the slider into halves.
        // Before the first draw both are 0, so any non-negative pointer x raises the value.
        this.posX = x;
        this.width = width;
        int left = x + 1;
        g.setColor(0);
        g.setColor(10053120);
        g.fillRect(left + 1, y + 1, width - 2, this.height);
        if (selected) {
            g.setColor(6710886);
        } else {
            g.setColor(1118481);
        }

        g.fillRect(left, y, width - 2, this.height);
        g.setColor(16777215);
        g.drawString(this.title, left, y, 20);
        y += GameCanvas.fontHeight + 2;
        // Each 10 percent is one segment. With width 130 each segment is (130-30)/10 = 10 px wide,
        // and they step 13 px apart, so ten of them end 127 px from left.
        int segments = this.percent / 10;
        int segmentWidth = (width - 30) / 10;
        int segmentHeight = GameCanvas.fontHeight + 2;
        g.setColor(52224);

        int segmentX = left;
        for(int segment = 0; segment < segments; ++segment) {
            g.fillRect(segmentX, y, segmentWidth, segmentHeight);
            if (this.blinkTick < 8) {
                g.setColor(16776960);
                g.drawRect(segmentX, y, segmentWidth - 1, segmentHeight - 1);
                g.setColor(52224);
            }

            segmentX = segmentX + segmentWidth + 3;
        }

        ++this.blinkTick;
        if (this.blinkTick > 16) {
            this.blinkTick = 0;
        }

        // At 0 percent no segment is filled, so a double yellow outline marks the first slot
        // instead, blinking on the same tick.
        if (segments == 0 && this.blinkTick < 8) {
            g.setColor(16776960);
            g.drawRect(segmentX, y, segmentWidth - 1, segmentHeight - 1);
            g.drawRect(segmentX + 1, y + 1, segmentWidth - 3, segmentHeight - 3);
        }

        GameCanvas.drawOutlinedText(this.percentLabel, (width >> 1) + x, y, 16777215, 0, 17, g);
        g.setColor(16777215);
        g.drawString(Strings.sliderHintText, (width >> 1) + x, y + GameCanvas.fontHeight + 20, 17);
        // The height returned covers the title row and the segment row plus a 4 px gap; the hint
        // line drawn below them is not counted.
        return y + GameCanvas.fontHeight + 2 + 4;
    }

    public final void clear() {
        this.title = null;
        this.percentLabel = null;
    }
}
