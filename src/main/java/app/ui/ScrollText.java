/*
 * Displays word-wrapped text in a fixed box with an optional title, framed background and
 * scrollbar, and scrolls it one line at a time with a short animation. setText or setTextPadded
 * splits the text into TextBlock entries and works out how many lines fit. paintContent draws the
 * visible lines and advances any running scroll each frame. onKey starts scrolls from keys, or,
 * after enableAutoScroll, steps the text on a timer and wraps back to the first line at the end.
 */
package app.ui;

import app.game.GameCanvas;
import app.game.GameScreen;
import game.core.ImageRes;

import javax.microedition.lcdui.Graphics;

import java.util.Vector;

public final class ScrollText extends GameScreen {
    /**
     * setTextPadded changes it for this ScrollText, and setText reads whatever value was set last.
     */
    int padding = 3;
    /**
     * Static, so every ScrollText uses the same text color.
     */
    static int textColor = 16777215;
    int scrollOffset;
    byte style;
    public int visibleLines;
    boolean scrollingUp;
    public int firstLine;
    String title;
    public int totalLines;
    boolean autoScroll;
    boolean scrollingDown;
    long lastScrollTime;
    Vector lines = null;
    int autoScrollDelay = 2000;
    boolean showScrollbar = true;
    /**
     * Set from the font height before the constructor body runs: a 14-pixel font gives step 3. A
     * font under 4 pixels gives step 0, and a started scroll then never finishes.
     */
    int scrollStep = GameCanvas.fontHeight >> 2;
    final int lineHeight = GameCanvas.fontHeight + 2;

    public ScrollText(int x, int y, int w, int h) {
        setSize(w, h);
        setPosition(x, y);
    }

    public final void hideScrollbar() {
        this.showScrollbar = false;
    }

    @Override // app.game.GameScreen
    public final void paintContent(Graphics graphics) {
        graphics.setClip(this.originX, this.originY, this.width, this.height);
        if (this.style == 1) {
            GameScreen.drawNinePatch(graphics, ImageRes.listItemFrames, this.originX, this.originY, this.width, this.height, ImageRes.listItemW, ImageRes.listItemH);
        }
        int x = this.originX + padding;
        // Text starts 5 pixels below the top of the box; a title takes the first lineHeight and
        // scrolls with the lines.
        int y = this.originY + 1 + 4;
        int drawStartY = y - this.scrollOffset;
        if (this.title != null) {
            graphics.setColor(16777215);
            graphics.drawString(this.title, (this.width >> 1) + x, drawStartY, 17);
            drawStartY += this.lineHeight;
        }
        TextBlock.drawLines(x, drawStartY, this.firstLine, this.visibleLines, this.lineHeight, this.lines, graphics);
        if (this.showScrollbar && this.visibleLines < this.totalLines) {
            int scrollbarHeight = this.height - 2 - 8;
            int scrollbarX = ((x + this.width) - padding) - 6 - 4;
            graphics.setColor(0);
            graphics.fillRect(scrollbarX, y, 7, scrollbarHeight);
            graphics.setColor(6710886);
            graphics.drawRect(scrollbarX - 1, y - 1, 7, scrollbarHeight + 1);
            // Uses 10-bit fixed point: with 3 of 12 lines visible in a 64-pixel box, the track is
            // 54, and (3072 / 12) * 52 >> 10 gives 13, which is raised to the font height if
            // smaller.
            int thumbHeight = (((this.visibleLines << 10) / this.totalLines) * (scrollbarHeight - 2)) >> 10;
            if (thumbHeight < GameCanvas.fontHeight) {
                thumbHeight = GameCanvas.fontHeight;
            }
            // The divisor is positive because this branch runs only when some lines are hidden.
            // firstLine 3 with 9 lines hidden gives 341, which places a 14-pixel thumb (54 - 14) *
            // 341 >> 10 = 13 pixels down the track.
            int scrollFraction = (this.firstLine << 10) / (this.totalLines - this.visibleLines);
            scrollbarHeight -= 2;
            graphics.setColor(16290820);
            graphics.fillRect(scrollbarX, ((((scrollbarHeight + 2) - thumbHeight) * scrollFraction) >> 10) + y, 6, thumbHeight);
        }
        // Each paint moves the text one step. The scroll ends once the offset reaches fontHeight,
        // which takes five frames with a 14-pixel font and step 3, and then firstLine moves by
        // one.
        if (this.scrollingDown) {
            this.scrollOffset += this.scrollStep;
            if (this.scrollOffset >= GameCanvas.fontHeight) {
                this.scrollOffset = 0;
                this.scrollingDown = false;
                this.firstLine++;
            }
        } else if (this.scrollingUp) {
            this.scrollOffset -= this.scrollStep;
            if (this.scrollOffset <= (-GameCanvas.fontHeight)) {
                this.scrollOffset = 0;
                this.scrollingUp = false;
                this.firstLine--;
            }
        }
    }

    @Override // app.game.GameScreen
    public final boolean handlePointer(int x, int y) {
        return false;
    }

    @Override // app.game.GameScreen
    public final void onShow() {
    }

    public final void setTextPadded(String text, int pad) {
        if (this.lines == null) {
            this.lines = new Vector();
        } else {
            this.lines.removeAllElements();
        }
        // Padding has a floor of 3, and unlike setText this leaves firstLine and scrollOffset as
        // they were.
        padding = pad < 3 ? 3 : pad;
        // A 64-pixel box with lineHeight 16 fits (64 - 8) / 16 = 3 lines.
        this.visibleLines = (this.height - 8) / this.lineHeight;
        int textWidth = (this.width - (padding << 1)) - 2;
        this.totalLines = TextBlock.parseLines(text, textColor, padding, textWidth, this.lines);
    }

    @Override // app.game.GameScreen
    public final void onKey(int key) {
        // Keys are handled directly when auto-scroll is off or a downward scroll is already
        // running. Keys 2, 16 and 25 scroll down and key 1 scrolls up, each only if lines remain
        // in that direction.
        if (!this.autoScroll || this.scrollingDown) {
            if (super.isWithinRepeatDelay(key)) {
                return;
            }
            if (key == 2 || key == 16 || key == 25) {
                if (this.firstLine < this.totalLines - this.visibleLines) {
                    this.scrollingDown = true;
                    return;
                }
                return;
            } else if (key == 1 && this.firstLine > 0) {
                this.scrollingUp = true;
                return;
            } else {
                return;
            }
        }
        // Otherwise the timer advances only when onKey is called, and at most once per
        // autoScrollDelay milliseconds.
        long now = System.currentTimeMillis();
        if (now - this.lastScrollTime > this.autoScrollDelay) {
            if (this.firstLine < this.totalLines - this.visibleLines) {
                this.scrollingDown = true;
            } else {
                this.firstLine = 0;
            }
            this.lastScrollTime = now;
        }
    }

    public final void enableAutoScroll(int delay) {
        this.autoScroll = true;
        // Resetting the time makes the first automatic step wait a full delay.
        this.lastScrollTime = System.currentTimeMillis();
        this.autoScrollDelay = delay;
    }

    public final void setText(String text) {
        if (this.lines == null) {
            this.lines = new Vector();
        } else {
            this.lines.removeAllElements();
        }
        this.visibleLines = (this.height - 8) / this.lineHeight;
        this.firstLine = 0;
        this.scrollOffset = 0;
        int textWidth = (this.width - (padding << 1)) - 2;
        this.totalLines = TextBlock.parseLines(text, textColor, padding, textWidth, this.lines);
    }

    public final void setStyle(byte style) {
        this.style = style;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    @Override // app.game.GameScreen
    public final void onDispose() {
        this.title = null;
        if (this.lines != null) {
            // The Vector itself is dropped too; the next setText makes a new one.
            for (int i = 0; i < this.lines.size(); i++) {
                TextBlock block = (TextBlock) this.lines.elementAt(i);
                int lineCount = block.lines.length;
                for (int j = 0; j < lineCount; j++) {
                    block.lines[j] = null;
                }
                block.lines = null;
                block.lineIndices = null;
            }
            this.lines.removeAllElements();
            this.lines = null;
        }
    }
}
