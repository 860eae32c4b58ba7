package app.actor;

import game.core.BattleGame;
import game.core.GameActor;
import app.game.SpriteSet;

import java.util.Hashtable;

/**
 * Barracks / base actor.
 * <p>
 * Stationary actor with four frame sets and an idle animation.
 */
public final class Barracks extends GameActor {

    /**
     * Creates a new barracks actor.
     *
     * @param typeId    actor archetype identifier
     * @param kind      actor kind
     * @param tileX     grid X position
     * @param tileY     grid Y position
     * @param initDir   initial facing direction
     * @param displayName  display name
     */
    public Barracks(byte typeId, byte kind, byte tileX, byte tileY, byte initDir, String displayName) {
        this.typeId = typeId;
        this.kind = kind;
        this.category = 8;
        // Frame sets must be loaded before setFacing, which reads frameSets[0].
        loadFrames();
        setFacing(initDir);
        placeAt(tileX, tileY);
        this.lastTileX = tileX;
        this.lastTileY = tileY;
        this.name = displayName;
    }

    /**
     * Loads sprite frame sets from resource template.
     * <p>
     * Reuses the frame sets of an already loaded actor of the same kind
     * (looked up by absolute value); otherwise loads them and derives the
     * fourth set from the third.
     */
    @Override
    public final void loadFrames() {
        // The shared template is found by the absolute kind, but a fresh load uses the signed kind
        // in the file and keys.
        int tmpl = (this.kind < 0) ? -this.kind : this.kind;
        GameActor template = BattleGame.findUnitByKind(tmpl);
        if (template != null) {
            this.frameCache = template.frameCache;
            // Frame sets are shared with every actor of the same kind, so changing one set affects
            // all of them.
            this.frameSets = template.frameSets;
        } else {
            this.phaseLimit = 0;
            this.phaseLimit = GameActor.speedClass(this.kind);
            this.frameSets = new SpriteSet[4];
            this.frameCache = new Hashtable<>();
            SpriteSet.loadFile(new StringBuffer()
                .append("r").append(this.kind).toString(), this.frameCache);
            this.frameSets[0] = (SpriteSet)this.frameCache.get(new StringBuffer()
                .append("r").append(this.kind).append("_").append(0).toString());
            this.frameSets[1] = (SpriteSet)this.frameCache.get(new StringBuffer()
                .append("r").append(this.kind).append("_").append(1).toString());
            this.frameSets[2] = (SpriteSet)this.frameCache.get(new StringBuffer()
                .append("r").append(this.kind).append("_").append(2).toString());
            // The fourth set is derived from the third rather than loaded.
            this.frameSets[3] = SpriteSet.cloneFlipped(this.frameSets[2], 2);
        }
    }

    /**
     * Converts grid coordinates to pixel position.
     *
     * @param tileX grid X offset
     * @param tileY grid Y offset
     */
    @Override
    public final void placeAt(byte tileX, byte tileY) {
        this.tileX = tileX;
        this.tileY = tileY;
        this.pixelX = tileX * 12 + 6;
        this.pixelY = tileY * 12;
    }

    /**
     * Sets the facing direction and resets to the first frame set.
     *
     * @param dir facing direction
     */
    @Override
    public final void setFacing(int dir) {
        this.direction = dir;
        // Only directions 2 and 3 change sideIndex. Any other direction keeps the previous side.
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

    /**
     * Advances the idle animation while in state 0.
     *
     * @param dir unused
     */
    @Override
    public final void update(int dir) {
        if (this.state == 0) {
            // The idle animation advances every 60 ms. Every other state is left untouched.
            super.advanceFrameTimed(60L);
        }
    }
}
