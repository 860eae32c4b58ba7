/*
 * Renders a list item with a title, a current/total label and a bar filled in proportion to
 * current over total. An optional scrolling tooltip shows only while the card is selected, and an
 * optional icon is drawn with the points text. setProgress rebuilds the label, and draw recomputes
 * the bar fill from current and total on every call.
 */
package app.ui.widget;

import app.game.GameCanvas;
import game.core.BattleGame;
import game.core.ImageRes;
import game.core.Strings;
import app.ui.ScrollText;
import app.ui.Transition;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressCard extends Transition {
    String title;
    String label;
    public int current;
    public int total;
    ScrollText tooltip;
    boolean hasTooltip;
    Image icon;
    int iconX;
    int iconY;
    int barHeight;

    public ProgressCard(String title, int current, int total) {
        this.title = title;
        this.current = current;
        this.total = total;
        this.label = new StringBuffer().append(current).append("/").append(total).toString();
        // Precedence gives (fontHeight + 2) * 2; getItemHeight adds 8 px of spacing to it.
        this.barHeight = GameCanvas.fontHeight + 2 << 1;
    }

    @Override
    public final void onLeftKey() {
    }

    @Override
    public final int getItemHeight() {
        return this.barHeight + 4 + 4;
    }

    @Override
    public final void onRightKey() {
    }

    @Override
    public final boolean onTap(int x) {
        return false;
    }

    @Override
    public final void keyPressed(int keyCode) {
    }

    @Override
    public final int draw(Graphics g, int x, int y, int width, boolean selected) {
        int top = y;
        int left = x + 1;
        // The text and bar are drawn under this clip of barHeight rows, until drawIcon sets its
        // own.
        g.setClip(left, top, width, this.barHeight);
        if (selected) {
            g.setColor(6684672);
            g.fillRect(left + 3, top + 3, width - 6, this.barHeight - 6);
            g.drawImage(ImageRes.ui1Frames[0], left, top, 20);
            g.drawImage(ImageRes.ui1Frames[1], left + width, top, 24);
            g.drawImage(ImageRes.ui1Frames[2], left, top + this.barHeight, 36);
            g.drawImage(ImageRes.ui1Frames[3], left + width, top + this.barHeight, 40);
        } else {
            g.setColor(8704);
            g.fillRect(left + 3, top + 3, width - 6, this.barHeight - 6);
        }

        g.setColor(16777215);
        // The title is left-aligned (anchor 20) and the label right-aligned (anchor 24), both a
        // quarter font height below the top.
        g.drawString(this.title, left + 10, (GameCanvas.fontHeight >> 2) + top, 20);
        g.drawString(this.label, left + width - 10, (GameCanvas.fontHeight >> 2) + top, 24);
        y += GameCanvas.fontHeight + 2 + (GameCanvas.fontHeight >> 2);
        // The fill width is the inner bar width scaled by current/total: width 110, current 3 and
        // total 4 give 96*3/4 = 72 px. total must not be 0, or the division throws
        // ArithmeticException.
        drawBar(g, left + 5, y, width - 10, 12, (width - 10 - 4) * this.current / this.total, 8, 0, 10066329, 16777215);
        top = y + 10;
        // The tooltip appears only after setTooltip has been called and while the card is
        // selected.
        if (this.hasTooltip && selected) {
            this.tooltip.paintContent(g);
        }

        if (this.icon != null) {
            drawIcon(g);
        }

        // The returned y is 18 px below the bar's top: 10 px plus two 4 px gaps.
        top += 4;
        return top + 4;
    }

    public final void setProgress(int current, int total) {
        this.current = current;
        this.total = total;
        this.label = null;
        this.label = new StringBuffer().append(this.current).append("/").append(this.total).toString();
    }

    public final void setTooltip(int x, int y, int width, int height, String text) {
        this.hasTooltip = true;
        this.tooltip = new ScrollText(x, y, width, height);
        this.tooltip.setText(text);
    }

    public final void setIcon(Image icon, int iconX, int iconY) {
        this.icon = icon;
        this.iconX = iconX;
        this.iconY = iconY;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    private void drawIcon(Graphics g) {
        g.setClip(this.iconX, this.iconY, BattleGame.screenWidth, 16);
        g.drawImage(this.icon, this.iconX, this.iconY, 20);
        // Strings.pointsText is the count text that ItemDrop.applyEffect rebuilds for kind-0
        // drops. It is drawn with number images beside the 16 px icon.
        BattleGame.drawCenteredText(Strings.pointsText, ImageRes.imgNumStone, this.iconX + 16 + 2, this.iconY + 16, 6, 7, 36, g);
    }

    /**
     * Fills the background, draws a 1 px outline inset by 1, then draws the fill inset by 2 using
     * its own width and height.
     */
    private static void drawBar(Graphics g, int x, int y, int width, int height, int fillWidth, int fillHeight, int outerColor, int innerColor, int fillColor) {
        g.setColor(outerColor);
        g.fillRect(x, y, width, height);
        g.setColor(innerColor);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
        g.setColor(fillColor);
        g.fillRect(x + 2, y + 2, fillWidth, fillHeight);
    }
}
