/*
 * Animates one flame particle that enters from the right or bottom edge and drifts left and up.
 * All instances share two lazily loaded images, which releaseImages drops until the next
 * constructor loads them again. The caller runs update each frame: it moves a live flame and kills
 * it once it leaves the screen, while a dead flame gets a random chance to respawn. draw then
 * paints a live flame according to its style.
 */
package app.effect;

import app.game.GameCanvas;
import game.core.BattleGame;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Flame {
    static Image bigImage;
    static Image smallImage;
    int speedY;
    int side;
    boolean alive;
    int posX;
    int posY;
    int speedX;
    int style;

    public Flame() {
        if (bigImage == null) {
            bigImage = GameCanvas.loadImage("/flame_big.bin");
        }
        if (smallImage == null) {
            smallImage = GameCanvas.loadImage("/flame_small.bin");
        }
    }

    public static void releaseImages() {
        bigImage = null;
        smallImage = null;
    }

    private void respawn() {
        // 4369 is binary 1000100010001, so a respawn needs those four random bits all clear, which
        // happens about one call in sixteen.
        if ((BattleGame.random.nextInt() & 4369) != 0) {
            this.alive = false;
            return;
        }
        // Style 3 matches no speed case and no draw case, so it keeps the last speedY and moves
        // without being drawn.
        this.style = BattleGame.random.nextInt() & 3;
        this.side = BattleGame.random.nextInt() & 1;
        // Side 0 starts at the right edge and side 1 fifty pixels above the bottom; both then move
        // left by 1 to 4 pixels per frame.
        switch (this.side) {
            case 0:
                this.posX = BattleGame.screenWidth;
                this.posY = Math.abs(BattleGame.random.nextInt()) & 255;
                this.speedX = -((Math.abs(BattleGame.random.nextInt()) & 3) + 1);
                break;
            case 1:
                this.posX = Math.abs(BattleGame.random.nextInt()) & 255;
                this.posY = BattleGame.screenHeight - 50;
                this.speedX = (Math.abs(BattleGame.random.nextInt()) & 3) + 1;
                this.speedX = -this.speedX;
                break;
        }
        switch (this.style) {
            case 0:
                this.speedY = -((Math.abs(BattleGame.random.nextInt()) & 3) + 2);
                break;
            case 1:
                this.speedY = -((Math.abs(BattleGame.random.nextInt()) & 3) + 1);
                break;
            case 2:
                this.speedY = -((Math.abs(BattleGame.random.nextInt()) & 1) + 1);
                break;
        }
        this.alive = true;
    }

    public final void update() {
        if (this.alive) {
            this.posX += this.speedX;
            this.posY += this.speedY;
            // speedY is never positive, so only the left, top and right edges are checked, each
            // with a 10-pixel margin.
            if (this.posX >= -10 && this.posY >= -10 && this.posX <= BattleGame.screenWidth + 10) {
                return;
            }
            this.alive = false;
        }
        respawn();
    }

    public final void draw(Graphics graphics) {
        if (this.alive) {
            switch (this.style) {
                case 0:
                    if (bigImage != null) {
                        // The clip stays narrowed to the flame's box afterwards, so callers must
                        // reset it before drawing anything else.
                        graphics.setClip(this.posX, this.posY, 12, 12);
                        graphics.drawImage(bigImage, this.posX, this.posY, 20);
                        return;
                    }
                    return;
                case 1:
                    if (smallImage != null) {
                        graphics.setClip(this.posX, this.posY, 8, 8);
                        graphics.drawImage(smallImage, this.posX, this.posY, 20);
                        return;
                    }
                    return;
                case 2:
                    // Draws a 3 by 3 square with a one-pixel dot of another color at its centre.
                    graphics.setClip(this.posX, this.posY, 3, 3);
                    graphics.setColor(14236941);
                    graphics.fillRect(this.posX, this.posY, 3, 3);
                    graphics.setColor(16776960);
                    graphics.drawLine(this.posX + 1, this.posY + 1, this.posX + 1, this.posY + 1);
                    return;
                default:
                    return;
            }
        }
    }
}
