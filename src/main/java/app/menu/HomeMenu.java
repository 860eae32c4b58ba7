/*
 * Builds the home menu: a row of five icon tabs over a tiled background and logo, with the
 * selected tab's panel drawn inside a framed area below. onShow creates the five panels in a fixed
 * order and registers this menu as each one's listener, so each panel's index, icon and tap box
 * line up. Taps on icons change selectedIndex, other taps go to the selected panel, and the bottom
 * corners act as soft keys. The logo image sits in a shared static that onDispose clears.
 */
package app.menu;

import app.game.GameCanvas;
import app.game.GameScreen;
import app.game.SpriteListener;
import app.game.ui.MenuPanel;
import app.game.ui.RewardPanel;
import app.game.ui.StatusPanel;
import app.game.ui.UpgradeDialog;
import app.ui.SelectionMenu;
import game.core.BattleGame;
import game.core.ImageRes;
import game.core.Strings;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HomeMenu extends SelectionMenu implements SpriteListener {
    public StatusPanel statusPanel;
    UpgradeDialog upgradePanel;
    MenuPanel mapPanel;
    RewardPanel rewardPanel;
    public app.game.ui.GameScreen systemPanel;
    Image[] iconImages;

    public HomeMenu() {
        setSoftKeys((byte) 0, (byte) 1);
        listener = this;
        if (this.iconImages == null) {
            // 41 here matches the 41-pixel step between icons in paintContent. The sheet needs at
            // least ten frames, because unselected icons are read at index plus five.
            this.iconImages = GameCanvas.loadImageSheet("/system_menu.bin", 11 * 2 + 19, 19);
        }
        if (ImageRes.imgPanel == null) {
            ImageRes.imgPanel = GameCanvas.loadImage("/background.bin");
        }
        if (ImageRes.imgSign == null) {
            ImageRes.imgSign = GameCanvas.loadImage("/sign.bin");
        }
    }

    @Override // app.game.SpriteListener
    public final void onConfirm(GameScreen screen) {
        // Only confirms raised by this menu act; the panels also report here but are ignored. The
        // instanceof checks run in order, so a panel that matches an earlier type never reaches a
        // later branch, and only the upgrade and system panels respond.
        if (screen == this) {
            GameScreen selected = getSelected();
            if (selected instanceof StatusPanel) {
                return;
            }
            if (selected instanceof UpgradeDialog) {
                this.upgradePanel.openSelected();
            } else if (selected instanceof MenuPanel) {
            } else {
                if (selected instanceof RewardPanel) {
                    return;
                }
                if (selected instanceof app.game.ui.GameScreen) {
                    this.systemPanel.openSelected();
                }
            }
        }
    }

    @Override // app.ui.SelectionMenu
    public final void paintContent(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, BattleGame.screenWidth, BattleGame.screenHeight);
        graphics.fillRect(0, 0, BattleGame.screenWidth, BattleGame.screenHeight);
        int backgroundTileWidth = 114;
        // Tiles are placed 114 pixels apart on both axes, starting at the menu origin.
        for (int y = originY; y < height; y += backgroundTileWidth) {
            for (int x = originX; x < width; x += backgroundTileWidth) {
                graphics.drawImage(ImageRes.imgPanel, x, y, 20);
            }
        }
        // Anchor 17 centres the logo horizontally with its top at originY; the layout below starts
        // at the logo's height.
        graphics.drawImage(ImageRes.imgSign, originX + (width >> 1), originY, 17);
        // Subtraction binds before the shift, so this is (width - 217) >> 1, which centres the
        // 217-pixel frame; a 240-pixel width gives 11.
        int iconStartX = width - 205 - 12 >> 1;
        int logoHeight = ImageRes.imgSign.getHeight();
        int frameHeight = height - logoHeight - 19 - 10;
        GameScreen.drawNinePatch(graphics, ImageRes.outsideFrames, iconStartX, logoHeight, 217, frameHeight, ImageRes.outsideW, ImageRes.outsideH);
        graphics.setClip(iconStartX, logoHeight, 217, frameHeight);
        int iconY = logoHeight + 6;
        int iconX = iconStartX + 6;
        int index = 0;
        // Icons step 41 pixels, so five of them fill the 205-pixel content width inside the
        // frame's 6-pixel margin.
        while (index < this.itemCount) {
            if (index == this.selectedIndex) {
                graphics.drawImage(this.iconImages[index], iconX, iconY, 20);
            } else {
                // unselected icons follow the five selected ones in the sheet
                graphics.drawImage(this.iconImages[index + 5], iconX, iconY, 20);
            }
            iconX += 41;
            index++;
        }
        this.items[this.selectedIndex].paintContent(graphics);
    }

    @Override // app.ui.SelectionMenu
    public final void addItem(String label, GameScreen screen) {
        // For width 240, x is 17, the first icon's x of 11 plus 6, so the panels line up with the
        // icon row; y sits below the 19-pixel icons.
        int x = width - 205 >> 1;
        int logoHeight = ImageRes.imgSign.getHeight();
        int y = logoHeight + 6 + 19;
        int itemHeight = height - y - 19 - 6 - 10;
        screen.setPosition(x, y);
        screen.setSize(205, itemHeight);
        // The labels and items arrays hold six entries, so a seventh item throws
        // ArrayIndexOutOfBoundsException.
        labels[itemCount] = label;
        items[itemCount] = screen;
        itemCount++;
    }

    @Override // app.game.SpriteListener
    public final boolean onPointer(GameScreen screen, int x, int y) {
        screen.handlePointer(x, y);
        return false;
    }

    @Override // app.game.SpriteListener
    public final void onCancel(GameScreen screen) {
        if (screen == this) {
            // Cancels from panels are ignored; only this menu's own cancel pops it.
            GameCanvas.instance.popScreen(false);
        }
    }

    @Override // app.ui.SelectionMenu
    public final boolean handlePointer(int x, int y) {
        // The bottom 32 pixels act as soft keys: the left 32-pixel corner confirms, the right one
        // cancels, and the middle does nothing.
        if (y > BattleGame.screenHeight - 32) {
            if (x < 32) {
                if (listener != null) {
                    listener.onConfirm(this);
                }
            } else if (x > BattleGame.screenWidth - 32 && listener != null) {
                listener.onCancel(this);
            }
            return true;
        }
        // The five 41-pixel tap boxes are fixed offsets from the canvas origin and are not derived
        // from paintContent's layout, so both must change together. Adjacent boxes share an edge,
        // and on that edge the earlier test wins.
        if (GameCanvas.isInside(x, y, GameCanvas.offsetX + 15, GameCanvas.offsetY + 65, GameCanvas.offsetX + 56, GameCanvas.offsetY + 84)) {
            this.selectedIndex = 0;
            return false;
        } else if (GameCanvas.isInside(x, y, GameCanvas.offsetX + 56, GameCanvas.offsetY + 65, GameCanvas.offsetX + 97, GameCanvas.offsetY + 84)) {
            this.selectedIndex = 1;
            return false;
        } else if (GameCanvas.isInside(x, y, GameCanvas.offsetX + 97, GameCanvas.offsetY + 65, GameCanvas.offsetX + 138, GameCanvas.offsetY + 84)) {
            this.selectedIndex = 2;
            return false;
        } else if (GameCanvas.isInside(x, y, GameCanvas.offsetX + 138, GameCanvas.offsetY + 65, GameCanvas.offsetX + 179, GameCanvas.offsetY + 84)) {
            this.selectedIndex = 3;
            return false;
        } else if (GameCanvas.isInside(x, y, GameCanvas.offsetX + 179, GameCanvas.offsetY + 65, GameCanvas.offsetX + 220, GameCanvas.offsetY + 84)) {
            this.selectedIndex = 4;
            return false;
        } else {
            items[selectedIndex].handlePointer(x, y);
            return false;
        }
    }

    @Override // app.ui.SelectionMenu
    public final void onShow() {
        this.statusPanel = new StatusPanel();
        // addItem runs before each panel's onShow, so the panel's position and size are already
        // set when onShow runs. The order here fixes the index that each panel shares with its
        // title, icon and tap box.
        addItem(Strings.menuTitles[0], this.statusPanel);
        this.statusPanel.onShow();
        this.statusPanel.listener = this;
        this.upgradePanel = new UpgradeDialog();
        addItem(Strings.menuTitles[1], this.upgradePanel);
        this.upgradePanel.onShow();
        this.upgradePanel.listener = this;
        this.mapPanel = new MenuPanel();
        addItem(Strings.menuTitles[2], this.mapPanel);
        this.mapPanel.onShow();
        this.mapPanel.listener = this;
        this.rewardPanel = new RewardPanel();
        addItem(Strings.menuTitles[3], this.rewardPanel);
        this.rewardPanel.onShow();
        this.rewardPanel.listener = this;
        this.systemPanel = new app.game.ui.GameScreen();
        addItem(Strings.menuTitles[4], this.systemPanel);
        this.systemPanel.onShow();
        this.systemPanel.listener = this;
    }

    @Override // app.game.SpriteListener
    public final void onFire(GameScreen screen) {
        // The fire key acts the same as the left soft key.
        onConfirm(screen);
    }

    @Override // app.ui.SelectionMenu, app.game.GameScreen
    public final void onDispose() {
        // imgSign is a shared static that the constructor loads again; imgPanel is kept.
        // super.onDispose then disposes the panels.
        ImageRes.imgSign = null;
        if (this.iconImages != null) {
            int length = this.iconImages.length;
            for (int i = 0; i < length; i++) {
                this.iconImages[i] = null;
            }
            this.iconImages = null;
        }
        super.onDispose();
    }
}
