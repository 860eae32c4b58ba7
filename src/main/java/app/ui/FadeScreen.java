/*
 * Covers the screen with an 80 by 80 translucent tile of one color, repeated across it. In tiled
 * mode each paint lays the tile once, and a fadeCount of 0 paints solid black instead. Otherwise
 * each paint stacks fadeCount layers, so the overlay lightens as the count falls, and the
 * constructor calls setAlwaysRepaint(true) on the core screen instance. Each onKey call lowers
 * fadeCount, and the call that finds it below zero closes the fade.
 */
package app.ui;

import app.game.GameCanvas;
import app.game.GameScreen;
import game.core.BattleGame;
import game.core.Script;
import game.core.Strings;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FadeScreen extends GameScreen {
    int fadeCount;
    Image fadeImage;
    int tileWidth;
    int tileHeight;
    boolean tiled;

    public FadeScreen(int color, int steps, boolean tiledMode) {
        this.fadeCount = steps;
        // Division happens before the shift: 255 / fadeCount, then doubled. steps 4 gives 126.
        // steps 1 gives 508, and only its low 8 bits, 252, survive the shift into the top
        // byte. steps 0 throws ArithmeticException.
        this.fadeImage = createTile(80, 80, color, 255 / this.fadeCount << 1);
        this.tileWidth = this.fadeImage.getWidth();
        this.tileHeight = this.fadeImage.getHeight();
        this.tiled = tiledMode;
        if (!this.tiled) {
            game.core.GameScreen.instance.setAlwaysRepaint(true);
        }
    }

    private static Image createTile(int tilew, int tileh, int color, int alpha) {
        int[] pixels = new int[tilew * tileh];
        // color must fit in 24 bits, because any higher bits are ORed into the alpha byte.
        BattleGame.fillRepeat(pixels, (alpha << 24) | color);
        // Passing true keeps the per-pixel alpha, which the overlay needs.
        return Image.createRGBImage(pixels, tilew, tileh, true);
    }

    @Override // app.game.GameScreen
    public final void paintContent(Graphics graphics) {
        graphics.setClip(0, 0, BattleGame.screenWidth, BattleGame.screenHeight);
        int deviceWidth = BattleGame.screenWidth;
        int deviceHeight = BattleGame.screenHeight;
        int tileWidth = this.tileWidth;
        int tileHeight = this.tileHeight;
        if (this.tiled) {
            if (this.fadeCount == 0) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, deviceWidth, deviceHeight);
                return;
            }
            for (int y = 0; y < deviceHeight; y += tileHeight) {
                for (int x = 0; x < deviceWidth; x += tileWidth) {
                    graphics.drawImage(this.fadeImage, x, y, 20);
                }
            }
            return;
        }
        for (int count = 0; count < this.fadeCount; count++) {
            for (int y2 = 0; y2 < deviceHeight; y2 += tileHeight) {
                for (int x2 = 0; x2 < deviceWidth; x2 += tileWidth) {
                    graphics.drawImage(this.fadeImage, x2, y2, 20);
                }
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

    @Override // app.game.GameScreen
    public final void onKey(int key) {
        // Starting from 4 steps, five calls bring fadeCount to -1 and the sixth closes the fade.
        // That call pops this screen, turns off always-repaint on the screen beneath, removes the
        // fade script, sets skipPaint on that screen and clears gameOver.
        if (this.fadeCount < 0) {
            GameCanvas.instance.popScreen(false);
            GameScreen screen = GameCanvas.instance.getTopScreen();
            screen.setAlwaysRepaint(false);
            Script.remove(Strings.fadeWindow);
            screen.setSkipPaint(true);
            BattleGame.gameOver = false;
        }
        this.fadeCount--;
    }

    @Override // app.game.GameScreen
    public final void onDispose() {
        this.fadeImage = null;
    }
}
