/*
 * Provides a stationary unit that, while in state 0, heals nearby category-0 actors once per
 * interval and draws a bar showing progress toward the next heal. update measures the time since
 * lastTick, and render reads that same elapsed value. The bar therefore advances only while update
 * keeps running in state 0.
 */
package app.actor;

import app.game.SpriteSet;
import game.core.BattleGame;
import game.core.GameActor;
import game.core.TileMap;
import javax.microedition.lcdui.Graphics;

import java.util.Hashtable;

public final class RepairDrone extends GameActor {
    /**
     * Milliseconds since the last heal, written by update and read by render.
     */
    long elapsed;
    /**
     * Half-width in tiles of the healed square; 4 gives a 9 by 9 area.
     */
    int radius = 4;
    long interval = 3000L;
    long lastTick;

    public RepairDrone(byte typeId, byte kind, byte tileX, byte tileY) {
        this.typeId = typeId;
        this.kind = kind;
        this.category = 10;
        // loadFrames must run before setFacing, which reads frameSets[0].
        this.loadFrames();
        this.setFacing(0);
        this.placeAt(tileX, tileY);
        this.lastTick = System.currentTimeMillis();
    }

    @Override
    public final void loadFrames() {
        GameActor template = BattleGame.findUnitByKind(this.kind < 0 ? -this.kind : this.kind);
        if (template != null) {
            this.frameCache = template.frameCache;
            this.frameSets = template.frameSets;
        } else {
            this.phaseLimit = 0;
            this.phaseLimit = speedClass(this.kind);
            this.frameSets = new SpriteSet[1];
            this.frameCache = new Hashtable();
            SpriteSet.loadFile(new StringBuffer().append("r").append(this.kind).toString(), this.frameCache);
            this.frameSets[0] = (SpriteSet)this.frameCache.get(new StringBuffer().append("r").append(this.kind).append("_").append(0).toString());
        }
    }

    @Override
    public final void placeAt(byte tileX, byte tileY) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.pixelX = tileX * 12 + 6;
        this.pixelY = tileY * 12;
    }

    @Override
    public final void update(int keyCode) {
        if (this.state == 0) {
            super.cycleFrameSlow();
            long now = System.currentTimeMillis();
            this.elapsed = now - this.lastTick;
            if (this.elapsed >= this.interval) {
                // heal every damaged category-0 actor in the square around this drone
                int span = (this.radius << 1) + 1;
                // The square runs from tileY-4 to tileY+4 and tileX-4 to tileX+4. Cells outside
                // 0..2*mapRows-1 and 0..2*mapCols-1 are skipped so the grid index stays in range.
                int row = this.tileY - this.radius;

                for(int rowEnd = row + span; row < rowEnd; ++row) {
                    if (row >= 0 && row < (TileMap.mapRows << 1)) {
                        int col = this.tileX - this.radius;

                        for(int colEnd = col + span; col < colEnd; ++col) {
                            if (col >= 0 && col < (TileMap.mapCols << 1)) {
                                GameActor actor = BattleGame.grid[row][col];
                                if (actor != null && actor.category == 0 && actor.getHp() < actor.getMaxHp()) {
                                    // Each damaged actor gains one eighth of its max hp, rounded
                                    // down, e.g. 25 for a max of 200. Actors already at full hp
                                    // are left out.
                                    actor.heal(actor.getMaxHp() >> 3, true);
                                    BattleGame.updateBarWidths();
                                }
                            }
                        }
                    }
                }

                // The clock restarts only after a heal pass, so elapsed counts up from 0 toward
                // interval again.
                this.lastTick = now;
            }
        }

    }

    @Override
    public final void setFacing(int direction) {
        this.direction = direction;
        if (this.direction == 2) {
            this.sideIndex = 1;
        } else if (this.direction == 3) {
            this.sideIndex = 0;
        }

        super.setFrameSet((byte)0, true);
        this.currentFrames = this.frameSets[0];
        this.frameIndex = 0;
        this.keepFrame = false;
    }

    @Override
    public final void render(Graphics g) {
        int screenX = this.pixelX - BattleGame.viewOriginX;
        int screenY = this.pixelY - BattleGame.viewOriginY;
        int barX = screenX - 16;
        byte barWidth = 32;
        int barY = screenY + 1 + 12;
        byte barHeight = 2;
        g.setClip(barX, barY, barWidth, barHeight);
        g.setColor(0);
        g.fillRect(barX, barY, barWidth, barHeight);
        // The shifts compute elapsed*32/interval with integer rounding, so 1500 ms of 3000 fills
        // 16 of the 32 px. Past the interval the fill would exceed 32 px, but the clip keeps it
        // inside the bar.
        int filled = (int)(((this.elapsed << 5) << 4) / this.interval >> 4);
        // A dark green fill with a light green 1 px top line, drawn over the black 32 by 2
        // background.
        g.setColor(26112);
        g.fillRect(barX, barY, filled, barHeight);
        g.setColor(10092441);
        g.fillRect(barX, barY, filled, 1);
        super.render(g);
    }
}
