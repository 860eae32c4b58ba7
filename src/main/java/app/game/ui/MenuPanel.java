/*
 * Draws a grid of icons read from TileMap's pattern data, with markers on the cells given by
 * TileMap.styleIndex, TileMap.themeIndex and a stored highlight index, and a three-entry legend
 * underneath. The constructor loads the image sheets and reads the grid size, and onShow centres
 * the grid in the top 120 pixels. paintContent advances a frame counter that makes the highlight
 * marker bob. The panel ignores keys and pointer taps, and onDispose releases the images.
 */
package app.game.ui;

import app.game.GameCanvas;
import game.core.BattleGame;
import game.core.Strings;
import game.core.TileMap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuPanel extends app.game.GameScreen {

    int rows;
    int cols;
    int gridWidth;
    int gridHeight;
    int blinkTimer;
    int startX;
    int startY;
    int highlightIndex;
    Image[] iconImages;
    Image[] buttonImages;
    int buttonWidth;
    int labelWidth;

    public MenuPanel() {
        // The grid takes its rows and columns from TileMap, and each cell is 24 pixels square; for
        // example, 5 rows by 6 columns gives a 144 by 120 grid.
        rows = TileMap.patternCount;
        cols = TileMap.patternLength;
        gridWidth = cols * 24;
        gridHeight = rows * 24;
        // The highlighted cell is read from element 100 of the save buffer and compared with the
        // running cell index in paintContent.
        highlightIndex = BattleGame.saveBuffer[100];
        iconImages = GameCanvas.loadImageSheet("/ui_15.bin", 24, 24);
        // The second sheet supplies the three markers, which are also drawn beside the legend
        // labels.
        buttonImages = GameCanvas.loadImageSheet("/ui_16.bin", 25, 20);
        buttonWidth = buttonImages[0].getWidth();
        labelWidth = GameCanvas.stringWidth(Strings.buttonLabel0);
    }

    @Override
    public final void paintContent(Graphics g) {
        int x = startX;
        int y = startY;
        int row;
        int col;
        int index = 0;
        int iconIndex;

        // The counter counts 0 to 31 and then wraps, advancing once per paint.
        blinkTimer++;
        if (blinkTimer == 32) {
            blinkTimer = 0;
        }

        for (row = 0; row < rows; row++) {
            x = startX;
            for (col = 0; col < cols; col++) {
                // Cells are read row by row, so index is row times cols plus col.
                iconIndex = TileMap.patternData[index];
                // Values 0 and 50 draw nothing. Values above 50 use frame value minus 50 plus 15
                // (for example, 53 draws frame 18), and lower values use their own frame.
                if ((iconIndex != 0) && (iconIndex != 50)) {
                    if (iconIndex > 50) {
                        iconIndex -= 50;
                        g.drawImage(iconImages[iconIndex + 15], x, y, 20);
                    } else {
                        g.drawImage(iconImages[iconIndex], x, y, 20);
                    }
                }
                if (index == TileMap.styleIndex) {
                    g.drawImage(buttonImages[2], x, y, 20);
                }
                if (index == TileMap.themeIndex) {
                    g.drawImage(buttonImages[1], x, y, 20);
                }
                // The offset is 4 plus a quarter of the distance to the cycle ends: t = 8 lifts
                // the marker 6 pixels, t = 16 lifts it 8, and t = 24 lifts it 6 again.
                if (index == highlightIndex) {
                    // marker bobs up and down over a 32-frame cycle
                    g.drawImage(buttonImages[0], x, y - 4 - ((blinkTimer <= 16) ? (blinkTimer >> 2) : ((32 - blinkTimer) >> 2)), 20);
                }
                index++;
                x += 24;
            }
            y += 24;
        }

        // The legend is centred on the combined width of the first label and a marker, and it
        // starts 120 pixels down, below the band the grid is centred in.
        x = originX + ((width - labelWidth - buttonWidth) >> 1);
        y = originY + 120;
        g.setColor(0xF89404);
        g.drawImage(buttonImages[0], x, y, 20);
        // Each label starts 2 pixels after the 25-pixel marker, and rows are spaced one font
        // height apart.
        g.drawString(Strings.buttonLabel0, x + 25 + 2, y, 20);
        y += GameCanvas.fontHeight;
        g.drawImage(buttonImages[1], x, y, 20);
        g.drawString(Strings.buttonLabel1, x + 25 + 2, y, 20);
        y += GameCanvas.fontHeight;
        g.drawImage(buttonImages[2], x, y, 20);
        g.drawString(Strings.buttonLabel2, x + 25 + 2, y, 20);
    }

    @Override
    public final boolean handlePointer(int x, int y) {
        return false;
    }

    @Override
    public final void onShow() {
        startX = originX + ((width - gridWidth) >> 1);
        // The grid is centred vertically in the 120-pixel band above the legend, not in the whole
        // panel height.
        startY = originY + ((120 - gridHeight) >> 1);
    }

    @Override
    public final void onKey(int keyCode) {
    }

    @Override
    public final void onDispose() {
        int i;
        int len;
        // The null checks let onDispose run more than once without failing.
        if (iconImages != null) {
            i = 0;
            len = iconImages.length;
            while (i < len) {
                iconImages[i] = null;
                i++;
            }
            iconImages = null;
        }
        if (buttonImages != null) {
            i = 0;
            len = buttonImages.length;
            while (i < len) {
                buttonImages[i] = null;
                i++;
            }
            buttonImages = null;
        }
    }
}
