package app.ui;

import app.game.GameCanvas;
import app.game.GameScreen;
import game.core.BattleGame;
import game.core.Script;
import game.core.Strings;
import app.effect.Flame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Multi-line text-scroll dialog with optional icon and 10 flame particles.
 *
 * <p><b>Use:</b> show a paged typewriter-style dialog over the current screen.
 * The text area is filled top-down one line at a time; each line "types" itself
 * one character per key/tap. Key 16 or 25 completes the current page, or
 * advances to the next page. When all pages have been read, that key dismisses
 * the dialog and calls {@link Script#remove} with {@code Strings.helpMessage}
 * (text-only) or {@code Strings.iconMessage} (icon mode).
 *
 * <p><b>Construction modes:</b> callers should use the static helpers
 * {@link #show} (text-only) or {@link #showWithIcon} (icon + text). The
 * constructor itself is private.
 *
 * <p><b>Flame particles:</b> the 10 static {@link Flame} instances are created
 * on first construction and SHARED across all {@code MessageBox} instances.
 */
public final class MessageBox extends GameScreen {

    /**
     * 10 shared flame particles.
     * Initialized on first {@link MessageBox} construction; never released.
     */
    static Flame[] effects;

    /** Index of the visible line currently being typed. */
    int lineIndex;
    /** Index of the next character to reveal within {@code visibleLines[lineIndex]}. */
    int charIndex;

    /** Y of the top of the text area. */
    int textY;

    /** Currently-visible subset of {@link #allLines} (one page's worth). */
    String[] visibleLines;
    /** All wrapped lines for the entire {@link MessageBox}. */
    String[] allLines;

    /** Pixel height of a single line (font height + 1). */
    int lineHeight;

    /** Total number of pages. */
    int pageCount;
    /** Number of pages loaded so far. */
    int pageIndex;

    /** Lines that fit on one page. */
    int linesPerPage;

    /** Index of the LAST line on the current page. */
    int lastLine;

    /** Optional image drawn at the top of the screen. */
    Image icon;

    /** {@code 0} = center text vertically; {@code 1} = top-anchored. */
    byte alignment;

    /**
     * PRIVATE constructor. Computes the page layout: total line count → linesPerPage
     * → pageCount. Calls {@link #nextPage} to load page 0 into {@link #visibleLines}.
     *
     * @param text       full text to render
     * @param showIcon   unused
     * @param x          box X
     * @param y          box Y
     * @param width      box W
     * @param height     text-area height
     * @param icon       optional icon image
     * @param alignment  0 = centered, 1 = top-anchored
     */
    private MessageBox(String text, long showIcon, int x, int y, int width, int height, Image icon, byte alignment) {
        this.icon = icon;
        this.alignment = alignment;
        super.setPosition(x, y);
        super.setSize(width, height);
        // 10 px horizontal padding
        this.allLines = GameCanvas.wrapLines(text, this.width - 10);
        this.lineHeight = GameCanvas.fontHeight + 1;
        this.pageIndex = 0;
        // Each line is given lineHeight+1 px here. For example, height 300 with lineHeight 15
        // gives 300/16 = 18 lines.
        this.linesPerPage = this.height / (this.lineHeight + 1);
        if (this.linesPerPage <= 0) {
            this.linesPerPage = 1;
        }
        int pages = this.allLines.length / this.linesPerPage;
        // ceil division: a partial last page counts as a full page
        this.pageCount = pages + (this.allLines.length % this.linesPerPage == 0 ? 0 : 1);
        // This loads page 0 and leaves pageIndex at 1.
        this.nextPage();

        // The flames are created by the first box only. Later boxes keep the same particles with
        // their current state.
        if (effects == null) {
            effects = new Flame[10];
            int n = effects.length;
            for (int i = 0; i < n; i++) {
                effects[i] = new Flame();
            }
        }
    }

    /**
     * Loads the next page into {@link #visibleLines} and resets the per-page
     * cursor ({@link #lineIndex} and {@link #charIndex} = 0). Recomputes
     * {@link #textY} based on {@link #alignment} so the page is vertically
     * centered (alignment 0) or top-anchored (alignment 1).
     *
     * <p>Invariants: reads from {@link #allLines} starting at
     * {@code pageIndex * linesPerPage}; clamps to the available line count.
     * Increments {@link #pageIndex} on exit.
     */
    private void nextPage() {
        int firstLine = this.pageIndex * this.linesPerPage;
        int endLine = firstLine + this.linesPerPage;
        int linesInPage;
        // The last page takes only the leftover lines. For example, 40 lines at 18 per page gives
        // 40-36 = 4 lines on page 2.
        if (endLine >= this.allLines.length) {
            linesInPage = this.allLines.length - firstLine;
        } else {
            linesInPage = this.linesPerPage;
        }
        this.visibleLines = null;  // discard previous page
        this.visibleLines = new String[linesInPage];
        System.arraycopy(this.allLines, firstLine, this.visibleLines, 0, linesInPage);
        this.lineIndex = 0;
        this.charIndex = 0;

        // Any other alignment keeps the previous textY.
        if (this.alignment == 0) {
            // Vertically center the page's lines within the text area.
            this.textY = this.originY + (
                    (this.height - this.lineHeight * this.visibleLines.length) >> 1);
        } else if (this.alignment == 1) {
            this.textY = this.originY;
        }

        this.lastLine = this.visibleLines.length - 1;
        // After this, pageIndex equals the number of pages shown, which onKey compares with
        // pageCount.
        this.pageIndex++;
    }

    /**
     * Shows a text-only message box by pushing it onto the screen stack.
     *
     * <p>Geometry: the full screen ({@code screenWidth × screenHeight - 20}).
     *
     * @param text     text to render (auto-wrapped + auto-paginated)
     * @param showIcon unused
     */
    public static void show(String text, long showIcon) {
        final int MARGIN = 20;
        GameScreen box = new MessageBox(text, showIcon, 0, 0,
                BattleGame.screenWidth, BattleGame.screenHeight - MARGIN, null, (byte) 0);
        box.setSoftKeys((byte) 0, (byte) -1);
        GameCanvas.instance.pushScreen(box, false);
    }

    /**
     * Shows an icon + text message box. The icon is loaded via
     * {@link GameCanvas#loadImage}.
     *
     * <p>Geometry: the text area starts at {@code icon.getHeight() + 10 + 10}
     * (padding above and below the icon) and fills the rest of the screen
     * (minus 20 px margin). {@code alignment=1} places the text top-anchored.
     *
     * @param text     text to render
     * @param showIcon unused (see {@link #show})
     * @param iconId   icon id; image path = {@code iconPrefix + iconId + iconSuffix}
     */
    public static void showWithIcon(String text, long showIcon, byte iconId) {
        // Build "<prefix><id><suffix>" in the shared buffer.
        BattleGame.textBuffer.setLength(0);
        // The shared buffer's previous contents are overwritten.
        BattleGame.textBuffer.append(Strings.iconPrefix);
        BattleGame.textBuffer.append(iconId);
        BattleGame.textBuffer.append(Strings.iconSuffix);
        Image icon = GameCanvas.loadImage(BattleGame.textBuffer.toString());
        final int PAD = 20;          // 10 + 10 vertical
        // For example, a 40 px icon on a 320 px screen puts the text area at y 60 with height 240.
        final int boxHeight = PAD + icon.getHeight();
        GameScreen box = new MessageBox(text, showIcon, 0, boxHeight,
                BattleGame.screenWidth, BattleGame.screenHeight - boxHeight - PAD,
                icon, (byte) 1);
        box.setSoftKeys((byte) 0, (byte) -1);
        GameCanvas.instance.pushScreen(box, false);
    }

    /**
     * Renders the black background, optional icon at top, the shared {@link Flame}
     * particles, and the visible portion of the current page.
     *
     * <p>Drawing order: black background → icon → {@link #effects} → text lines.
     * The currently-typed line is drawn with {@link #charIndex} characters
     * substring'd from {@link #visibleLines}; previous lines are drawn in full.
     */
    @Override
    public final void paintContent(Graphics g) {
        g.setColor(0x000000);
        // Clear the whole screen to black.
        g.setClip(0, 0, BattleGame.screenWidth, BattleGame.screenHeight);
        g.fillRect(0, 0, BattleGame.screenWidth, BattleGame.screenHeight);

        if (this.icon != null) {
            // Horizontally centered, 10 px from the top (anchor 17).
            g.drawImage(this.icon, this.width >> 1, 10, 17);
        }

        if (effects != null) {
            int n = effects.length;
            for (int i = 0; i < n; i++) {
                effects[i].draw(g);
            }
        }

        int y = this.textY;
        g.setClip(this.originX, this.originY, this.width, this.height);
        g.setColor(0xFFFFFF);

        // Each line centered horizontally; the currently-typed line shows a
        // substring of charIndex characters.
        for (int i = 0; i <= this.lineIndex; i++) {
            if (i == this.lineIndex) {
                g.drawString(this.visibleLines[i].substring(0, this.charIndex),
                        (this.width - GameCanvas.stringWidth(this.visibleLines[i])) >> 1,
                        y, 20);
            } else {
                g.drawString(this.visibleLines[i],
                        (this.width - GameCanvas.stringWidth(this.visibleLines[i])) >> 1,
                        y, 20);
            }
            y += this.lineHeight;
        }
    }

    /**
     * Pointer dispatch — any tap is forwarded to {@link #onKey} as key 16
     * ("tap to advance / dismiss").
     */
    @Override
    public final boolean handlePointer(int x, int y) {
        // Any tap counts as an advance, and the tap is reported as not consumed.
        onKey(16);
        return false;
    }

    @Override
    public final void onShow() { }

    /**
     * Updates the flames, then: on key 16 or 25, completes the current page
     * immediately if partially typed, or advances to the next page, or finishes
     * the entire dialog; any other key reveals the next character.
     *
     * @param key 16/25 = advance; all other keys = type next char
     */
    @Override
    public final void onKey(int key) {
        // The flames move one step per key or tap, not on a timer.
        if (effects != null) {
            int n = effects.length;
            for (int i = 0; i < n; i++) {
                effects[i].update();
            }
        }
        if (key == 16 || key == 25) {
            // Clear pending key state.
            GameCanvas.clearKeyState();
            // Completing a partial page jumps to the last line fully typed. The lines before it
            // already draw in full.
            if (this.lineIndex <= this.lastLine
                    && this.charIndex < this.visibleLines[this.lineIndex].length()) {
                // Still typing — skip to the end of the current page.
                this.lineIndex = this.lastLine;
                this.charIndex = this.visibleLines[this.lastLine].length();
            } else if (this.pageIndex < this.pageCount) {
                this.nextPage();
            } else {
                // End of dialog — notify the script and pop this screen.
                if (this.icon != null) {
                    Script.remove(Strings.iconMessage);
                } else {
                    Script.remove(Strings.helpMessage);
                }

                // This pops itself first, then adjusts whichever screen is now on top. A screen
                // must remain under this one, because the result is used directly.
                GameCanvas.instance.popScreen(false);
                // Update the flags of the screen now on top.
                GameScreen top = GameCanvas.instance.getTopScreen();
                top.setRepaintPending(false);
                top.setSkipPaint(true);
            }
        } else if (this.lineIndex >= this.lastLine) {
            // Last line: reveal up to its end.
            if (this.charIndex < this.visibleLines[this.lineIndex].length()) {
                this.charIndex++;
            }
        } else {
            this.charIndex++;
            // Reaching the end of a line moves to the next one with charIndex reset.
            if (this.charIndex >= this.visibleLines[this.lineIndex].length()) {
                this.lineIndex++;
                this.charIndex = 0;
            }
        }
    }

    /** Releases the line arrays + icon handle. Static flame array is kept. */
    @Override
    public final void onDispose() {
        if (this.visibleLines != null) {
            for (int i = 0; i < this.visibleLines.length; i++) {
                this.visibleLines[i] = null;
            }
            // The static flame array is not released here.
            this.visibleLines = null;
        }
        if (this.allLines != null) {
            for (int i = 0; i < this.allLines.length; i++) {
                this.allLines[i] = null;
            }
            this.allLines = null;
        }
        if (this.icon != null) {
            this.icon = null;
        }
    }
}
