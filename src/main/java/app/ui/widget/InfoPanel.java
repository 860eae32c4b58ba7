/*
 * Draws a three-line text panel used as a list item, with a highlighted frame when selected. Key
 * code 85 opens a delete confirmation, but only for a panel that holds content. The dialog goes on
 * the title screen when one exists, otherwise on the game screen's system panel, and that owner
 * becomes the dialog's listener.
 */
package app.ui.widget;

import app.game.GameCanvas;
import game.core.GameScreen;
import game.core.ImageRes;
import game.core.Strings;
import game.core.TitleScreen;
import app.ui.Dialog;
import app.ui.Transition;
import javax.microedition.lcdui.Graphics;

public final class InfoPanel extends Transition {
    int panelHeight;
    String[] lines;

    public InfoPanel(String[] lines, int slot) {
        // Three text rows of fontHeight+2 each; with a 12 px font the panel is 42 px tall and the
        // item 46 px.
        this.panelHeight = (GameCanvas.fontHeight + 2) * 3;
        // A null array becomes an empty-slot placeholder. A non-null array is kept by reference
        // and needs at least three entries, since draw reads indexes 0 to 2.
        if (lines == null) {
            this.lines = new String[3];
            this.lines[0] = Strings.emptySlotLabel;
            this.lines[1] = "";
            this.lines[2] = "";
        } else {
            this.lines = lines;
        }
    }

    @Override
    public final void onLeftKey() {
    }

    @Override
    public final int getItemHeight() {
        return this.panelHeight + 4;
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
        // The label check keeps the placeholder panel from opening the dialog.
        if (keyCode == 85 && !this.lines[0].equals(Strings.emptySlotLabel)) {
            if (TitleScreen.instance != null) {
                TitleScreen.instance.deleteDialog = new Dialog(Strings.deletePrompt, null, (byte)0, (byte)1, (byte)0, 0, 0);
                GameCanvas.instance.pushScreen(TitleScreen.instance.deleteDialog, false);
                TitleScreen.instance.deleteDialog.listener = TitleScreen.instance;
            } else if (GameScreen.instance != null) {
                // The dialog is stored on the home menu's system panel, and that panel becomes its listener.
                GameScreen.instance.homeMenu.systemPanel.deleteDialog = new Dialog(Strings.deletePrompt, null, (byte)0, (byte)1, (byte)0, 0, 0);
                GameCanvas.instance.pushScreen(GameScreen.instance.homeMenu.systemPanel.deleteDialog, false);
                GameScreen.instance.homeMenu.systemPanel.deleteDialog.listener = GameScreen.instance.homeMenu.systemPanel;
            }
        }
    }

    @Override
    public final int draw(Graphics g, int x, int y, int width, boolean selected) {
        if (selected) {
            g.setColor(6684672);
            g.fillRect(x + 3, y + 3, width - 6, this.panelHeight - 6);
            // The four corner images use anchors 20, 24, 36 and 40 (TOP|LEFT, TOP|RIGHT,
            // BOTTOM|LEFT, BOTTOM|RIGHT) at the panel's corners.
            g.drawImage(ImageRes.ui1Frames[0], x, y, 20);
            g.drawImage(ImageRes.ui1Frames[1], x + width, y, 24);
            g.drawImage(ImageRes.ui1Frames[2], x, y + this.panelHeight, 36);
            g.drawImage(ImageRes.ui1Frames[3], x + width, y + this.panelHeight, 40);
        } else {
            g.setColor(6710886);
            g.fillRect(x + 3, y + 3, width - 6, this.panelHeight - 6);
        }

        g.setColor(16777215);

        for(int line = 0; line < 3; ++line) {
            g.drawString(this.lines[line], x + 5, y + 1, 20);
            y += GameCanvas.fontHeight + 2;
        }

        // The returned y lies panelHeight + 4 below the start, which is the height getItemHeight
        // reports.
        return y + 4;
    }

    public final void setLines(String[] lines) {
        // Once clear() has set lines to null, this call changes nothing.
        if (this.lines != null) {
            this.lines = lines;
        }

    }

    public final void clear() {
        if (this.lines != null) {
            int count = this.lines.length;

            // Nulls each entry of the held array, which is the caller's own array when one was
            // passed in.
            for(int index = 0; index < count; ++index) {
                this.lines[index] = null;
            }

            this.lines = null;
        }

    }
}
