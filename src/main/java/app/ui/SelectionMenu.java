/*
 * Hosts up to six child screens as tabs, with a bar of labels along the top and the selected child
 * drawn below it. addItem places and sizes each child in the area under the bar. Keys 4 and 8
 * cycle the selection with wraparound, and other keys and taps go to the selected child. Taps in
 * the bottom corners call the listener's onConfirm or onCancel.
 */
package app.ui;

import app.game.GameCanvas;
import app.game.GameScreen;
import game.core.BattleGame;

import javax.microedition.lcdui.Graphics;

public class SelectionMenu extends GameScreen {
    protected int itemCount;
    protected int selectedIndex;
    protected int padding = 3;
    protected GameScreen[] items = new GameScreen[6];
    protected String[] labels = new String[6];
    protected int childX;
    protected int childY;

    public SelectionMenu() {
        super.setSize(BattleGame.screenWidth, BattleGame.screenHeight);
        super.setPosition(0, 0);
        // Field initializers have already run here, so padding is 3 and children start 3 pixels in
        // from the left and one font height plus 3 down from the top.
        this.childX = this.originX + this.padding;
        this.childY = this.originY + GameCanvas.fontHeight + this.padding;
    }

    public SelectionMenu(int x, int y, int w, int h) {
        super.setSize(w, h);
        super.setPosition(x, y);
        this.childX = this.originX + this.padding;
        this.childY = this.originY + GameCanvas.fontHeight + this.padding;
    }

    @Override // app.game.GameScreen
    public void paintContent(Graphics graphics) {
        graphics.setClip(this.originX, this.originY, this.width, this.height);
        graphics.setColor(0);
        graphics.fillRect(this.originX, this.originY, this.width, this.height);
        // With no items, slot 0 is null, so only the black fill is drawn.
        if (this.itemCount != 0) {
            int fontHeight = GameCanvas.fontHeight;
            int xPosition = this.originX + 6;
            graphics.setColor(3368448);
            graphics.fillRect(this.originX, this.originY + 2, this.width, fontHeight);
            for (int i = 0; i < this.itemCount; i++) {
                int labelWidth = GameCanvas.stringWidth(this.labels[i]);
                if (i == this.selectedIndex) {
                    GameCanvas.drawOutlinedText(this.labels[i], xPosition, this.originY + 2, 16777215, 0, 20, graphics);
                } else {
                    GameCanvas.drawOutlinedText(this.labels[i], xPosition, this.originY + 2, 6710886, 0, 20, graphics);
                }
                xPosition += labelWidth + 10;
            }
            this.items[this.selectedIndex].paintContent(graphics);
        }
    }

    public void addItem(String label, GameScreen screen) {
        screen.setPosition(this.childX, this.childY);
        // On a 240 by 320 menu with a 14-pixel font, a child is 234 by 280.
        screen.setSize(this.width - (this.padding << 1), (this.height - (this.padding << 1)) - GameCanvas.fontHeight - 20);
        // The arrays hold six entries, so a seventh addItem throws ArrayIndexOutOfBoundsException.
        this.labels[this.itemCount] = label;
        this.items[this.itemCount] = screen;
        this.itemCount++;
    }

    public final GameScreen getSelected() {
        return this.items[this.selectedIndex];
    }

    @Override // app.game.GameScreen
    public boolean handlePointer(int x, int y) {
        // The bottom 32 pixels act as soft keys: the left corner confirms, the right corner
        // cancels, and the middle is ignored.
        if (y > BattleGame.screenHeight - 32) {
            if (x < 32) {
                if (this.listener != null) {
                    this.listener.onConfirm(this);
                }
            } else if (x > BattleGame.screenWidth - 32 && this.listener != null) {
                this.listener.onCancel(this);
            }
        } else {
            this.items[this.selectedIndex].handlePointer(x, y);
        }
        return false;
    }

    @Override // app.game.GameScreen
    public void onShow() {
    }

    @Override // app.game.GameScreen
    public final void onKey(int key) {
        if (super.isWithinRepeatDelay(key) || this.itemCount == 0) {
            return;
        }
        // Key 4 steps back and key 8 steps forward, wrapping at the ends: with 5 items, key 4 from
        // index 0 selects index 4.
        if (key == 4) {
            this.selectedIndex--;
            if (this.selectedIndex < 0) {
                this.selectedIndex = this.itemCount - 1;
            }
        } else if (key == 8) {
            this.selectedIndex++;
            if (this.selectedIndex >= this.itemCount) {
                this.selectedIndex = 0;
            }
        } else {
            this.items[this.selectedIndex].onKey(key);
        }
    }

    @Override // app.game.GameScreen
    public void onDispose() {
        // After this the arrays are null, so the menu cannot take or show items again.
        for (int i = 0; i < this.itemCount; i++) {
            if (this.items != null) {
                this.items[i].onDispose();
            }
            if (this.labels != null) {
                this.labels[i] = null;
            }
        }
        this.items = null;
        this.labels = null;
    }
}
