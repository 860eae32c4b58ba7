package app.actor;

import game.core.BattleGame;
import game.core.GameActor;
import game.core.ImageRes;
import game.core.TileMap;
import javax.microedition.lcdui.Graphics;
import app.game.SpriteSet;

/**
 * Timed sprite bubble shown on the map.
 * <p>
 * Loops its animation while a countdown runs, optionally draws the
 * countdown as a label, and switches eligible actors it overlaps into
 * state 5. When {@link #finished} is set, the animation plays once to
 * its last frame instead.
 */
public final class Bubble {

    /** Bubble grid position. */
    public int cellX, cellY;

    /** The actor that owns this bubble. */
    GameActor owner;

    /** Sprite used to render the bubble graphic. */
    SpriteSet sprite;

    /** Start time (millis) of the countdown. */
    public long startTime;

    /** Duration in seconds of the countdown. */
    int duration;

    /** Remaining seconds countdown. */
    int secondsLeft;

    /** Last timestamp used by the internal frame animation timer. */
    long lastTick;

    /** Interval (ms) between animation frame advances. */
    int frameDelay;

    /** When set, the animation plays once to its last frame instead of looping. */
    boolean finished;

    /** Currently displayed frame index within the sprite. */
    byte frame;

    /** Whether the label text should be drawn alongside the bubble. */
    boolean showLabel;

    /** Countdown text shown above the sprite. */
    String label;

    /** Cached last countdown value to avoid redundant string allocations. */
    int lastShownSeconds;

    /** Bubble center X position in world pixels. */
    int centerX;

    /** Bubble center Y position in world pixels. */
    int centerY;

    /**
     * Creates a new bubble instance.
     *
     * @param owner      the actor that owns this bubble
     * @param sprite     the sprite describing bubble visuals
     * @param cellX      grid X position
     * @param cellY      grid Y position
     * @param frameDelay frame delay in millis
     * @param mirrored   whether the bubble should be mirrored horizontally
     * @param showLabel  whether to display a label alongside the bubble
     * @param duration   countdown duration in seconds
     */
    public Bubble(GameActor owner, SpriteSet sprite, int cellX, int cellY,
                  int frameDelay, boolean mirrored, boolean showLabel, int duration) {
        this.owner = owner;
        this.sprite = sprite;
        setCell(cellX, cellY);
        this.frameDelay = frameDelay;
        if (this.sprite != null) {
            this.sprite.mirrored = mirrored;
        }
        this.showLabel = showLabel;
        this.duration = duration;
    }

    // ── Collision Detection ──────────────────────────────────────

    /**
     * Checks the current frame's hitbox against the actors on the grid.
     * <p>
     * The first overlapping actor (other than the owner) of category 2
     * that is in state 0 and has its dialog flag set is switched into
     * state 5.
     *
     * @return true if an actor was switched
     */
    private boolean strikeNearby() {
        // Offsets 0 and 1 bound columns and offsets 2 and 3 bound rows, in pixels from the
        // bubble's centre.
        int hitLeft = sprite.partOffsets[frame][0];
        byte hitRight = sprite.partOffsets[frame][1];
        byte hitTop = sprite.partOffsets[frame][2];
        byte hitBottom = sprite.partOffsets[frame][3];
        if (hitLeft == 0 && hitRight == 0 && hitTop == 0 && hitBottom == 0)
            return false;

        if (hitLeft < 0) {
            hitLeft -= 6;
        } else {
            hitLeft += 6;
        }
        // Columns round away from zero by 6 before dividing by 12. For example, centre 42 with
        // offset 10 gives (16+42)/12 = column 4.
        int startCol = (hitLeft + centerX) / 12;
        int endCol = ((hitRight < 0 ? hitRight - 6 : hitRight + 6) + centerX) / 12;
        // Unlike the x offsets, zero here gets no extra tile. Only positive offsets add 12 because
        // centerY is the cell's top edge.
        int startRow = ((hitTop <= 0 ? hitTop : hitTop + 12) + centerY) / 12;
        int endRow = ((hitBottom <= 0 ? hitBottom : hitBottom + 12) + centerY) / 12;

        // Cells outside zero to twice mapRows or mapCols are skipped.
        for (int r = startRow; r <= endRow && r < (TileMap.mapRows << 1); r++) {
            if (r < 0)
                continue;
            for (int c = startCol; c <= endCol && c < (TileMap.mapCols << 1); c++) {
                if (c < 0)
                    continue;

                GameActor victim = BattleGame.grid[r][c];
                if (victim == null || victim == owner
                    || victim.category != 2
                    || victim.state == 5
                    || victim.state != 0
                    || !victim.dialogOpen)
                    continue;

                // Put the actor into state 5 and clear its dialog flag
                victim.effectFrame = BattleSprite.effectShield;
                victim.effectIndex = 0;
                victim.state = 5;
                victim.dialogOpen = false;
                // Only the first matching actor is switched on each call.
                return true;
            }
        }
        return false;
    }

    // ── Coordinate & Timer Helpers ──────────────────────────────

    /**
     * Sets bubble grid coordinates and computes pixel center.
     *
     * @param gx bubble grid X
     * @param gy bubble grid Y
     */
    private void setCell(int gx, int gy) {
        cellX = gx;
        cellY = gy;
        // For example, cell (3,4) gives centre (42,48).
        centerX = gx * 12 + 6;
        centerY = gy * 12;
    }

    /**
     * Checks if enough time has passed since the last tick.
     * Updates the internal tick timestamp when the interval is exceeded.
     *
     * @param threshold minimum interval in millis
     * @return true if the interval has elapsed
     */
    private boolean elapsedSince(int threshold) {
        long now = System.currentTimeMillis();
        // lastTick starts at 0, so the first call always passes.
        if (now - lastTick > threshold) {
            lastTick = now;
            return true;
        }
        return false;
    }

    // ── Tick & Render ────────────────────────────────────────────

    /**
     * Advances the bubble animation and updates the countdown timer.
     * <p>
     * When {@link #finished} is false (bubble is active):
     * <ul>
     *   <li>Advances animation frame (looping).</li>
     *   <li>Recalculates remaining seconds from elapsed time.</li>
     *   <li>Updates the display label when the second count changes.</li>
     * </ul>
     * <p>
     * When {@link #finished} is true (bubble is completing), only advances
     * the animation frame to play its final run.
     */
    public final void tick() {
        if (finished) {
            // In the finished run, frame stops at frameCount, one past the last frame. isExpired
            // uses that value as its completion signal.
            if (frame >= sprite.frameCount) return;
            if (elapsedSince(frameDelay)) ++frame;
        } else {
            if (elapsedSince(frameDelay)) {
                // While active, the animation wraps back to frame 0.
                frame = (++frame < sprite.frameCount) ? frame : 0;
            }
            long now = System.currentTimeMillis();
            // secondsLeft goes negative only after duration+1 whole seconds. For example, with a
            // duration of 3 it does so at 4000 ms.
            secondsLeft = duration - (int)((now - startTime) / 1000L);
            // The label string is rebuilt only when the shown second changes.
            if (lastShownSeconds != secondsLeft) {
                label = new StringBuffer()
                    .append("").append(secondsLeft).toString();
                lastShownSeconds = secondsLeft;
            }
        }
    }

    /**
     * Renders the bubble at its world position offset by camera.
     * When showLabel is true, draws the label above the sprite.
     *
     * @param g the graphics context
     */
    public final void draw(Graphics g) {
        int drawX = centerX - BattleGame.viewOriginX;
        int drawY = centerY - BattleGame.viewOriginY;

        if (showLabel) {
            // The label is drawn 36 px above the bubble's centre.
            BattleGame.drawCenteredText(label, ImageRes.imgKeyNum, drawX, drawY - 36, 9, 11, 33, g);
        }

        if (finished) {
            // A finished bubble draws 12 px above the centre, and an active one draws 16 px below
            // it.
            sprite.drawFrame(frame, drawX, drawY - 12, g);
        } else {
            sprite.drawFrame(frame, drawX, drawY + 12 + 4, g);
        }
    }

    // ── Expiry Check ─────────────────────────────────────────────

    /**
     * Checks if this bubble is ready to be removed.
     * <p>
     * For finished bubbles: returns true after the final run completes,
     * and resets {@link #finished} for the next phase.
     * <p>
     * For active bubbles: returns true once the countdown drops below zero;
     * otherwise calls {@link #strikeNearby()}.
     *
     * @return true if this bubble should be removed
     */
    public final boolean isExpired() {
        if (finished) {
            // Waiting for the final run to complete
            if (frame >= sprite.frameCount) {
                // Clearing finished returns the bubble to looping mode if it is used again.
                finished = false;
                return true;
            }
            return false;
        }
        if (secondsLeft < 0) {
            return true;
        }
        // The overlap check runs on every call until expiry, and its result is ignored.
        strikeNearby();
        return false;
    }

    /**
     * Releases sprite references for garbage collection.
     */
    public final void release() {
        sprite = null;
        owner = null;
    }
}
