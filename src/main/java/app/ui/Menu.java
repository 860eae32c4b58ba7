package app.ui;

import app.game.GameCanvas;
import app.game.GameScreen;
import game.core.BattleGame;

import javax.microedition.lcdui.Graphics;

import java.util.Vector;

/**
 * Scrollable menu container for single-screen choices.
 * Holds a {@link Vector} of {@link Transition} items and renders them as a vertical list
 * with an optional title and an optional scrollbar.
 *
 * <p><b>Modes ({@link #mode}):</b>
 * <ul>
 *   <li>{@code 0} — full mode: draws the frame border.
 *       The title (if set) is drawn above the items.
 *   <li>Any non-zero value — no frame. Only the items are drawn within the
 *       bounding rectangle.
 * </ul>
 *
 * <p><b>Scrolling:</b> {@link #scrollTop} is the index of the topmost visible item.
 * {@link #visibleCount} is how many items were drawn in the last paint.
 * The scrollbar (right edge) only appears when {@code scrollable == true} and the
 * total item count exceeds {@code visibleCount}. {@link #layoutAndShow(boolean)} sets
 * {@code scrollable = false} so calling it disables scrolling.
 *
 * <p><b>Selection:</b> {@link #selected} is the focused item index, used to highlight
 * the row and to call {@link Transition#keyPressed(int)} on it. A second tap on the
 * same item forwards the tap x to the item (see {@link #lastSelected}).
 *
 * <p>Title is a multi-line string wrapped by {@link #setTitle} and stored in
 * {@link #titleLines}.
 */
public final class Menu extends GameScreen {

    /** Number of items drawn in the last paint. */
    int     visibleCount;

    /** Cleared on dispose; not filled by this class. */
    Vector     extras;

    String[] titleLines;

    /** Index of the first item rendered at the top of the visible window. */
    int scrollTop;

    /** Index of the currently selected item (focused). */
    int selected;

    /** Last item index the user touched; -1 means no prior tap. */
    int lastSelected = -1;

    /** Pixel height of a single row (font height + 2 px gap). */
    final int rowHeight = GameCanvas.fontHeight + 2;

    /** Mode flag: 0 = framed; non-zero = bare list. */
    byte mode;

    /** All items shown by this menu. */
    Vector items;

    /** True while the scrollbar is enabled. */
    boolean scrollable;

    /**
     * @param x         left edge (absolute screen x)
     * @param y         top edge (absolute screen y)
     * @param w         pixel width
     * @param h         pixel height
     * @param menuMode  0 = framed; non-zero = bare list
     */
    public Menu(int x, int y, int w, int h, byte menuMode) {
        this.mode = menuMode;
        this.items = new Vector();
        super.setPosition(x, y);
        super.setSize(w, h);
        // Items added before layoutAndShow wrap to the scrolling width, which is 2 px narrower.
        this.scrollable = true;
    }

    /**
     * Blocks until the user picks an item from a menu, then returns its index.
     *
     * <p>Internally: pushes the menu onto the screen stack, then spins a poll
     * loop on the current thread until {@link GameCanvas#getKeyState()} reports
     * key 16 or 25 (accepted while {@code leftSoftKey != -1}), or key 64
     * (closes without a choice while {@code rightSoftKey != -1}). Every other key
     * is forwarded to {@link #onKey}.
     *
     * @param menu the menu screen to push
     * @return index of the selected item, or {@code -1} if the menu was closed
     *         without a selection
     */
    public static int awaitChoice(Menu menu) {
        int choice = -1;
        GameCanvas.instance.pushScreen(menu, false);
        // The soft keys are read once after the push. A soft key of -1 disables that exit:
        // leftSoftKey gates keys 16/25 and rightSoftKey gates key 64.
        byte leftSoftKey = menu.leftSoftKey;
        byte rightSoftKey = menu.rightSoftKey;
        GameCanvas.instance.flushFrame();
        // The loop runs on the caller's thread and redraws through flushFrame itself. It only ends
        // on an accept key or a close key.
        while (true) {
            int key = GameCanvas.getKeyState();
            if (leftSoftKey != -1
                    && (key == 16 || key == 25)) {
                // getSelectedIndex gives -1 for a disabled item, so accepting on a locked item
                // returns the same value as closing.
                choice = menu.getSelectedIndex();
                break;
            }
            if (rightSoftKey != -1 && key == 64) {
                break;
            }
            menu.onKey(key);
            GameCanvas.instance.flushFrame();
            BattleGame.sleepMs(30L); // 30 ms between polls
        }
        // The menu is popped on both exits.
        GameCanvas.instance.popScreen(false);
        return choice;
    }

    /**
     * Returns the currently-selected item.
     *
     * @return the selected {@link Transition}
     */
    private Transition selectedItem() {
        return (Transition) this.items.elementAt(this.selected);
    }

    /**
     * Returns the usable inner content width (excludes frame margins).
     *
     * @param menu menu to inspect
     * @return pixel width available for item content
     */
    static int contentWidthOf(Menu menu) {
        // This depends on scrollable. For example, width 120 gives 106 while scrolling and 108
        // after layoutAndShow.
        return menu.getInnerWidth();
    }

    /**
     * Computes the usable content width after subtracting frame margins (and the
     * scrollbar gap, if scrolling is active): {@code width - 6 - 6 - 2}
     * when scrollable, {@code width - 6 - 6} otherwise.
     *
     * @return pixel width available to draw item content
     */
    private int getInnerWidth() {
        // 2 = extra gap, only when scrolling is active
        return this.scrollable
                ? this.width - 6 - 6 - 2
                : this.width - 6 - 6;
    }

    /**
     * Appends an item. Items are dropped on dispose.
     *
     * @param item item to add (any {@link Transition}, including {@link MenuItem})
     */
    public final void addItem(Transition item) {
        this.items.addElement(item);
    }

    /**
     * Renders the menu: frame (mode 0), title, visible items, scrollbar.
     *
     * @param g graphics context
     */
    @Override
    public final void paintContent(Graphics g) {
        g.setClip(this.originX, this.originY, this.width, this.height);
        if (this.mode == 0) {
            GameScreen.drawFrame(g,
                    this.originX, this.originY, this.width, this.height);
        }

        // The content's left edge is 3 px of frame plus 2 px of inset.
        int x = this.originX + 3 + 2;
        int y  = this.originY + 3;
        int headerHeight = 0;

        // Pass 1: title lines (horizontally centered, white text).
        if (this.titleLines != null) {
            g.setColor(0xFFFFFF);
            int lineCount = this.titleLines.length;
            for (int i = 0; i < lineCount; i++) {
                g.drawString(this.titleLines[i],
                        this.originX + (this.width >> 1),
                        y, 17);
                y += this.rowHeight;
                headerHeight += this.rowHeight;
            }
        }

        // Pass 2: items, starting from scrollTop. Draw until the next item would
        // overflow the bottom edge.
        int drawIdx = this.scrollTop;
        int totalItems = this.items.size();
        int nextHeight = this.rowHeight;
        int innerW = this.getInnerWidth();
        this.visibleCount = 0;

        if (totalItems > 0) {
            // The first pass tests against rowHeight and later passes against the next item's
            // height. visibleCount feeds scrolling in onKey and the scrollbar. scrollTop must be
            // below items.size() or elementAt throws.
            while (y <= this.originY + this.height - nextHeight) {
                y = ((Transition) this.items.elementAt(drawIdx))
                        .draw(g, x, y, innerW, drawIdx == this.selected);
                drawIdx++;
                this.visibleCount++;
                if (drawIdx >= totalItems) {
                    break;
                }
                nextHeight = ((Transition) this.items.elementAt(drawIdx)).getItemHeight();
            }
        }

        // Pass 3: scrollbar (only when scrollable && total > visible).
        if (this.scrollable && totalItems > this.visibleCount) {
            // Track region: 6 px wide, below the title.
            int trackH = this.height - 6 - headerHeight;
            // While scrollable, innerW is width-14 and x is originX+5. So the 6 px bar spans
            // originX+width-7 to originX+width-2.
            int barX = x + innerW + 2;             // 2 px right of the content
            int barY = this.originY + 3 + headerHeight;
            // Filled with black background.
            g.setColor(0x000000);
            g.fillRect(barX, barY, 6, trackH + 1);
            // Thumb height = (trackH - 2) * (visible/total), at least one font height.
            int thumbH = (trackH - 2) * ((this.visibleCount << 10) / totalItems) >> 10;
            if (thumbH < GameCanvas.fontHeight) {
                thumbH = GameCanvas.fontHeight;
            }
            // Thumb Y offset = (trackH - 2 - thumbH) * (scrollTop/(total-visible)).
            int progress = (this.scrollTop << 10) / (totalItems - this.visibleCount);
            int thumbY = barY + (((trackH - 2) - thumbH) * progress >> 10);
            // Thumb: 4 px wide, orange.
            g.setColor(0xF89404);
            g.fillRect(barX + 1, thumbY, 4, thumbH);
        }
    }

    /**
     * Pointer dispatch — handles item hits, scrollbar taps and the bottom band
     * (a tap on the left/right 32 px of the bottom band notifies the listener).
     *
     * @param px finger x (pointer-local)
     * @param py finger y (pointer-local)
     * @return true if the tap was consumed
     */
    @Override
    public final boolean handlePointer(int px, int py) {
        boolean consumed = false;

        // Bottom 32 px band: the outer 32 px on each side go to the listener.
        if (py > BattleGame.screenHeight - 32) {
            // The whole bottom band returns false, including its middle and a missing listener.
            if (px < 32) {
                if (this.listener != null) {
                    this.listener.onConfirm(this);
                }
            } else if (px > BattleGame.screenWidth - 32) {
                if (this.listener != null) {
                    this.listener.onCancel(this);
                }
            }
            return false;
        }

        // Compute the y of the first item (after optional title rows).
        int itemRowY;
        int headerH;
        if (this.titleLines != null) {
            itemRowY = py - this.rowHeight;
            headerH  = this.rowHeight;
        } else {
            itemRowY = py;
            headerH  = 0;
        }

        // Adjust for menu's own origin.
        itemRowY -= originY;
        // A tap at or outside the item area is rejected before any index maths.
        if (itemRowY <= 0 || itemRowY >= this.height - headerH) {
            return false;
        }

        int totalItems = this.items.size();
        if (totalItems == 0) {
            return false;
        }

        int scrollBarXThreshold = originX + width + GameCanvas.offsetX - 6 - 3 - 1;
        if (this.scrollable && totalItems > this.visibleCount
                && px > scrollBarXThreshold) {
            // Scrollbar tap: upper half scrolls up (action 1),
            // lower half scrolls down (action 2).
            if (itemRowY < (this.height - headerH >> 1)) {
                onKey(1);
            } else {
                onKey(2);
            }
            return true;
        }

        // Map pixel-y to item index using the first item's height.
        int firstItemHeight = ((Transition) this.items.elementAt(0)).getItemHeight();
        int selectedIdx = itemRowY / firstItemHeight + this.scrollTop;
        if (selectedIdx < 0 || selectedIdx >= totalItems) {
            return false;
        }

        this.selected = selectedIdx;
        if (this.selected >= totalItems) {
            this.selected = 0;
            this.scrollTop = 0;
        } else if (this.selected < 0) {
            this.selected = totalItems - 1;
            this.scrollTop = totalItems - this.visibleCount;
        }

        // Second tap on the same item: forward the x coord down to the item.
        if (this.lastSelected != -1 && this.lastSelected == this.selected) {
            if (this.lastSelected == this.selected) {
                ((Transition) this.items.elementAt(this.selected))
                        .onTap(px);
                consumed = true;
            }
        } else {
            this.lastSelected = this.selected;
        }

        return consumed;
    }

    /** Lifecycle hook — intentionally empty. */
    @Override
    public final void onShow() {
    }

    @Override
    public final void onKey(int key) {
        if (super.isWithinRepeatDelay(key)) {
            return;
        }
        int totalItems = this.items.size();
        if (totalItems == 0) {
            return;
        }

        switch (key) {
            case 1: // up, wrapping to the last item
                // The search stops after totalItems steps. So if every item is disabled, selection
                // ends where it started instead of looping forever.
                for (int i = 0; i < totalItems; i++) {
                    this.selected--;
                    if (this.scrollTop > this.selected) {
                        this.scrollTop--;
                    }
                    if (this.selected < 0) {
                        this.selected = totalItems - 1;
                        // Wrapping to the last item scrolls so that the final visibleCount items
                        // are shown.
                        this.scrollTop = totalItems - this.visibleCount;
                    }
                    if (!this.selectedItem().disabled) {
                        return;   // found a non-locked item
                    }
                }
                return;

            case 2: // down, wrapping to the first item
                for (int i = 0; i < totalItems; i++) {
                    this.selected++;
                    // Selection moving past the last visible item scrolls the view down by one.
                    if (this.selected >= this.scrollTop + this.visibleCount) {
                        this.scrollTop++;
                    }
                    if (this.selected >= totalItems) {
                        this.selected = 0;
                        this.scrollTop = 0;
                    }
                    if (!this.selectedItem().disabled) {
                        return;
                    }
                }
                return;

            case 4:
                ((Transition) this.items.elementAt(this.selected)).onLeftKey();
                return;

            case 8:
                ((Transition) this.items.elementAt(this.selected)).onRightKey();
                return;

            // Keys 1, 2, 4 and 8 never reach keyPressed.
            default:
                // Forward all other keys to the selected item's keyPressed handler.
                ((Transition) this.items.elementAt(this.selected))
                        .keyPressed(key);
        }
    }

    /**
     * Measures the items from {@code scrollTop} against the menu's current
     * bounds, disables scrolling, and optionally resizes the menu to the
     * measured height and centers it on screen.
     *
     * @param centerOnScreen if true, resizes the menu to the measured height
     *                      and centers it on the canvas
     */
    public final void layoutAndShow(boolean centerOnScreen) {
        // This mirrors paintContent's layout but starts 1 px lower.
        int y = this.originY + 3 + 1;
        if (this.titleLines != null) {
            for (int i = 0; i < this.titleLines.length; i++) {
                y += this.rowHeight;
            }
        }

        int idx = this.scrollTop;
        int totalItems = this.items.size();
        int nextHeight = this.rowHeight;
        while (y <= this.originY + this.height - nextHeight) {
            y += ((Transition) this.items.elementAt(idx)).getItemHeight();
            idx++;
            if (idx >= totalItems) {
                break;
            }
            nextHeight = ((Transition) this.items.elementAt(idx)).getItemHeight();
        }

        // Disable scrolling.
        this.scrollable = false;
        // scrollable is already false here, so only centerOnScreen decides whether the menu is
        // resized.
        if (this.scrollable || !centerOnScreen) {
            return;
        }
        // Resize to the measured height plus 6 px of frame margin, then center on screen.
        super.setSize(this.width, y - this.originY + 6);
        super.setPosition(
                (GameCanvas.instance.getWidth() - this.width) >> 1,
                (GameCanvas.instance.getHeight() - this.height) >> 1);
    }

    /** Convenience: wraps {@code text} and adds it as a {@link MenuItem}. */
    public final void addText(String text) {
        MenuItem item = new MenuItem(this, text);
        this.items.addElement(item);
    }

    /** Convenience: adds all {@code texts} as MenuItems. */
    public final void addTexts(String[] texts) {
        int count = texts.length;
        for (int i = 0; i < count; i++) {
            MenuItem item = new MenuItem(this, texts[i]);
            this.items.addElement(item);
        }
    }

    /** Adds a pre-built array of items (no MenuItem wrapping). */
    public final void addItems(Transition[] arr) {
        for (int i = 0; i < arr.length; i++) {
            this.items.addElement(arr[i]);
        }
    }

    /** Wraps the given title text and stores it for {@link #paintContent} to draw. */
    public final void setTitle(String title) {
        if (title != null) {
            // The title wraps to width-6, which is wider than the item content width.
            this.titleLines = GameCanvas.wrapLines(title,
                    this.width - 6);
        }
    }

    /**
     * Returns the index of the currently-selected item, or -1 if the menu is
     * empty or the selected item is locked ({@code disabled == true}).
     */
    public final int getSelectedIndex() {
        if (this.items.size() == 0) {
            return -1;
        }
        // The bound test keeps an out-of-range selected from reaching elementAt. In that case
        // selected is returned unchanged.
        if (this.selected < this.items.size()
                && this.selectedItem().disabled) {
            return -1;
        }
        return this.selected;
    }

    /** Returns total number of items. */
    public final int getItemCount() {
        return this.items.size();
    }

    @Override
    public final void onDispose() {
        // After dispose, items is null, so the menu cannot be painted or added to again.
        if (this.items != null) {
            this.items.removeAllElements();
            this.items = null;
        }
        if (this.titleLines != null) {
            int n = this.titleLines.length;
            for (int i = 0; i < n; i++) {
                this.titleLines[i] = null;
            }
            this.titleLines = null;
        }
        if (this.extras != null) {
            this.extras.removeAllElements();
            this.extras = null;
        }
    }

    
}
