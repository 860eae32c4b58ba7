package app.ui;

import app.game.GameCanvas;
import game.core.ImageRes;

import javax.microedition.lcdui.Graphics;

/**
 * Text item rendering for {@link Menu}.
 *
 * <p>Wraps string content to the owning menu's content width, and provides a
 * selection highlight and edge-frame decoration.
 *
 * <p>{@link #onRightKey} / {@link #onLeftKey} / {@link #onTap} / {@link #keyPressed}
 * are intentionally no-ops: plain menu items carry no interactive state.
 */
final class MenuItem extends Transition {

    private final Menu owner;        // provides the row height
    String[] lines; // wrapped text lines

    public MenuItem(Menu owner, String text) {
        this.owner = owner;
        // Wrapped once, at the owner's inner width at that moment. That width depends on
        // Menu.scrollable, and a later layoutAndShow does not re-wrap existing items.
        this.lines = GameCanvas.wrapLines(text, Menu.contentWidthOf(owner));
    }

    /**
     * Returns the pixel height this item occupies: {@code lineCount * rowHeight + 4}.
     * The 4 px bottom padding creates separation between adjacent items.
     */
    @Override
    public final int getItemHeight() {
        // This must equal draw's return value minus y, because Menu uses it to lay out rows and to
        // hit-test taps. For example, rowHeight 14 with 2 lines gives 32.
        return (owner.rowHeight * lines.length) + 4;
    }

    /**
     * Draws the item at the given position.
     *
     * <p>Visual states:
     * <ul>
     *   <li>{@code disabled} — grey text ({@code 0x333333}), no highlight box.
     *   <li>{@code selected} — dark red filled rectangle behind white text plus
     *       four corner frame accents.
     *   <li>Default — white text, no background.
     * </ul>
     *
     * @param x        left edge of the item area (absolute screen x)
     * @param y        top edge of the item area (absolute screen y)
     * @param boxWidth available pixel width for the item
     * @param selected {@code true} if this item is currently focused
     * @return the y coordinate immediately below the item (for the owner's layout loop)
     */
    @Override
    public final int draw(Graphics g, int x, int y, int boxWidth, boolean selected) {
        int i = 0;
        int lineCount = lines.length;
        int blockHeight = owner.rowHeight * lines.length;
        // Both the centring and the highlight box use this width, which is 2 px narrower than
        // boxWidth.
        int drawWidth = boxWidth - 2;

        // A disabled item never gets the highlight box or corner accents, even when it is the
        // selected index.
        if (disabled) {
            g.setColor(0x333333);
        } else {
            if (selected) {
                // Highlight box behind text
                g.setColor(0x790000);
                g.fillRect(x, y, drawWidth, blockHeight);
                // Four corner frame accents
                g.drawImage(ImageRes.ui1Frames[0], x - 3, y - 3, 20);
                g.drawImage(ImageRes.ui1Frames[1], x + drawWidth + 3, y - 3, 24);
                g.drawImage(ImageRes.ui1Frames[2], x - 3, y + blockHeight + 3, 36);
                g.drawImage(ImageRes.ui1Frames[3], x + drawWidth + 3, blockHeight + y + 3, 40);
            }
            g.setColor(0xFFFFFF);
        }

        int drawY = y;
        while (i < lineCount) {
            // Anchor 17 centres each line on drawWidth/2 and hangs it from its top, 1 px below the
            // row's top edge.
            g.drawString(lines[i], (drawWidth >> 1) + x, drawY + 1, 17);
            drawY += owner.rowHeight;
            i++;
        }
        // The added 4 must match the padding in getItemHeight.
        return drawY + 4; // bottom padding
    }

    // -------------------------------------------------------------------------
    // No-op implementations — MenuItem is display-only
    // -------------------------------------------------------------------------
    @Override
    public final void onLeftKey() {
    }

    @Override
    public final void onRightKey() {
    }

    @Override
    public final boolean onTap(int x) {
        return false;
    }

    @Override
    public final void keyPressed(int key) {
    }
}
