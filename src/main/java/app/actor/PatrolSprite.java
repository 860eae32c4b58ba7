/*
 * Drives an actor that slides along the x axis. Each update adds baseSpeed to pixelX and,
 * depending on wrapMode, moves it to the far side once it leaves the map. Frames come from the
 * shared per-kind cache, and it uses only frame slot 0.
 */
package app.actor;

import app.game.SpriteSet;
import game.core.BattleGame;
import game.core.GameActor;
import game.core.TileMap;

import java.util.Hashtable;

/**
 * Moves horizontally by baseSpeed pixels per update call and wraps around the map width.
 */
public final class PatrolSprite extends GameActor {
    /**
     * 0 wraps past the right edge and 1 past the left; any other value never wraps.
     */
    byte wrapMode;

    public PatrolSprite(byte typeId, byte kind, byte tileX, byte tileY, byte wrapMode, byte speed, String name) {
        this.typeId = typeId;
        this.kind = kind;
        this.name = name;
        this.baseSpeed = speed;
        this.category = 9;
        // loadFrames fills frameSets before currentFrames reads slot 0.
        this.loadFrames();
        this.wrapMode = wrapMode;
        this.currentFrames = this.frameSets[0];
        this.placeAt(tileX, tileY);
        // The last tile starts equal to the spawn tile.
        this.lastTileX = tileX;
        this.lastTileY = tileY;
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
            // A single slot, r<kind>_0, is loaded when no unit of this kind already holds frames.
            this.frameSets = new SpriteSet[1];
            this.frameCache = new Hashtable();
            SpriteSet.loadFile(new StringBuffer().append("r").append(this.kind).toString(), this.frameCache);
            this.frameSets[0] = (SpriteSet)this.frameCache.get(new StringBuffer().append("r").append(this.kind).append("_").append(0).toString());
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
    public final void placeAt(byte tileX, byte tileY) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.pixelX = tileX * 12 + 6;
        this.pixelY = tileY * 12;
    }

    @Override
    public final void update(int keyCode) {
        // keyCode is ignored and frames are not advanced here. Example in mode 0 with
        // mapPixelWidth 480 and speed 3: 479 becomes 482, which is past 480, so x jumps to -250.
        // In mode 1, an x below -250 jumps to 480.
        this.pixelX += this.baseSpeed;
        switch(this.wrapMode) {
            case 0:
                if (this.pixelX > TileMap.mapPixelWidth) {
                    this.pixelX = -250;
                }
                break;
            case 1:
                if (this.pixelX < -250) {
                    this.pixelX = TileMap.mapPixelWidth;
                }
        }

    }
}
