/*
 * Shows a modal choice list or a block of text and reports the outcome to its listener. Each of
 * the three constructors builds one view: an existing Menu, a ScrollText placed by a layout code,
 * or a new Menu of option strings. Taps in the bottom corners, and taps that the active view
 * accepts, become onConfirm or onCancel on the listener, and getSelection reads the chosen index.
 */
package app.ui;

import app.game.GameCanvas;
import app.game.GameScreen;
import game.core.BattleGame;

import javax.microedition.lcdui.Graphics;

/**
 * Wraps either a Menu of choices or a ScrollText. usingMenu picks which one paints, gets
 * keys and taps, and is disposed.
 */
public final class Dialog extends GameScreen {
    Menu menu;
    boolean usingMenu;
    ScrollText textView;

    public Dialog(Menu menu) {
        this.menu = menu;
        setSoftKeys(menu.leftSoftKey, menu.rightSoftKey);
        this.usingMenu = true;
    }

    public Dialog(String text, String title, byte leftSoftKey, byte rightSoftKey, byte layout, int posX, int posY) {
        // The height is four line heights: a 14-pixel font gives 16 << 2 = 64 pixels.
        int height = (GameCanvas.fontHeight + 2) << 2;
        // Layouts 0 to 2 span the screen width, centred, at the top or at the bottom, and ignore
        // posX and posY. Layouts 3 and 4 start at posX, posY with full-screen or four-line height.
        // Any other layout leaves textView null, so setText throws NullPointerException.
        switch (layout) {
            case 0:
                this.textView = new ScrollText(0, (BattleGame.screenHeight - height) >> 1, BattleGame.screenWidth, height);
                break;
            case 1:
                this.textView = new ScrollText(0, 0, BattleGame.screenWidth, height);
                break;
            case 2:
                this.textView = new ScrollText(0, BattleGame.screenHeight - height, BattleGame.screenWidth, height);
                break;
            case 3:
                this.textView = new ScrollText(posX, posY, BattleGame.screenWidth, BattleGame.screenHeight);
                break;
            case 4:
                this.textView = new ScrollText(posX, posY, BattleGame.screenWidth, height);
                break;
        }
        this.textView.setText(text);
        if (title != null) {
            this.textView.setTitle(title);
        }
        // Style 1 makes ScrollText draw its framed background.
        this.textView.setStyle((byte) 1);
        setSoftKeys(leftSoftKey, rightSoftKey);
        this.usingMenu = false;
    }

    public Dialog(String title, String[] options) {
        // The list starts a quarter of the way down the screen and keeps the full screen height.
        this.menu = new Menu(0, BattleGame.screenHeight >> 2, BattleGame.screenWidth, BattleGame.screenHeight, (byte) 0);
        this.menu.setTitle(title);
        this.menu.addTexts(options);
        this.menu.layoutAndShow(true);
        this.usingMenu = true;
    }

    @Override // app.game.GameScreen
    public final void paintContent(Graphics graphics) {
        if (this.usingMenu) {
            this.menu.paintContent(graphics);
        } else {
            this.textView.paintContent(graphics);
        }
    }

    public final int getSelection() {
        // Text dialogs, and any dialog after onDispose, have no menu and return -1.
        if (this.menu != null) {
            return this.menu.getSelectedIndex();
        }
        return -1;
    }

    @Override // app.game.GameScreen
    public final boolean handlePointer(int x, int y) {
        if (y > BattleGame.screenHeight - 32) {
            if (x < 32) {
                if (this.listener != null) {
                    this.listener.onConfirm(this);
                }
            } else if (x > BattleGame.screenWidth - 32 && this.listener != null) {
                this.listener.onCancel(this);
            }
        } else if (this.usingMenu) {
            // ScrollText.handlePointer always returns false, so a text dialog confirms by tap only
            // through the bottom-left corner.
            if (this.menu.handlePointer(x, y) && this.listener != null) {
                this.listener.onConfirm(this);
            }
        } else if (this.textView.handlePointer(x, y) && this.listener != null) {
            this.listener.onConfirm(this);
        }
        return false;
    }

    @Override // app.game.GameScreen
    public final void onShow() {
    }

    @Override // app.game.GameScreen
    public final void onKey(int key) {
        if (this.usingMenu) {
            this.menu.onKey(key);
        } else {
            this.textView.onKey(key);
        }
    }

    @Override // app.game.GameScreen
    public final void onDispose() {
        // Only the active view is disposed; the other one was never created.
        if (this.usingMenu) {
            if (this.menu != null) {
                this.menu.onDispose();
                this.menu = null;
                return;
            }
            return;
        }
        if (this.textView != null) {
            this.textView.onDispose();
            this.textView = null;
        }
    }
}
