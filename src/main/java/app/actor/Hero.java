/*
 * Drives a fighting companion unit through a timed state machine. update() runs once per tick and
 * dispatches on state: 0 chase, 1 move, 3 attack, 5 vanish, 12 knockback, 16 countdown, 24
 * recover, 32 named animation and 48 entrance. In chase, the unit follows the player when it is
 * more than range tiles away on either axis. Otherwise it searches rings around itself for an
 * enemy, then either attacks it or paths to a free tile two columns beside it. Attack frames hit
 * every grid unit inside the frame's hit box. moveDelay and lastActionTime are static, so the
 * attack cooldown and frame pace are shared by all instances.
 */
package app.actor;

import app.game.SpriteSet;
import game.core.ActionHandler;
import game.core.BattleGame;
import game.core.GameActor;
import game.core.Script;
import game.core.Skill;
import game.core.TileMap;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Unit that follows the player and attacks targets close to the player.
 */
public final class Hero extends GameActor {
    /**
     * Timestamp written by advanceFrame on each attack-frame check.
     */
    long now;
    /**
     * Last time checkTimer let a vanish effect frame advance.
     */
    long lastTick;
    /**
     * Current target. It is cleared when the player leaves range or the target's hp reaches 0.
     */
    GameActor target;
    private Skill skill;
    /**
     * Distance in tiles that bounds the player-distance check, the largest ring searched and how
     * far a target may be from the player.
     */
    byte range = 12;
    private static long moveDelay, lastActionTime;
    /**
     * Key of the form "r" plus typeId. updateChase removes it from Script when present, and
     * releaseUnit clears it.
     */
    String cacheKey;

    public Hero(String name, byte typeId, byte startX, byte startY, String[] params, boolean preload) {
        // params must hold at least 17 entries, because loadStats reads indices up to 16.
        super(typeId, Byte.parseByte(params[1]), (byte) 4, name);
        this.baseSpeed = 2;
        // loadFrames must run before startEntrance, because the latter indexes frameSets[12 +
        // sideIndex].
        if (preload) {
            loadFrames();
            startEntrance();
        }
        // The previous tile is set equal to the start tile, so the unit begins with no pending
        // tile change.
        placeAt(startX, startY);
        lastTileX = startX;
        lastTileY = startY;
        // textBuffer is a shared static builder, so it is emptied before each use. For example,
        // typeId 5 gives the key "r5".
        BattleGame.textBuffer.delete(0, BattleGame.textBuffer.length());
        cacheKey = BattleGame.textBuffer.append("r").append(typeId).toString();
        loadStats(params);
        // The shown health starts full, and update() counts it down once a second.
        healthShown = maxHealthBar;
    }

    private void affectArea(boolean forceMove, boolean applyHit, boolean applyCounter) {
        // Each frame's partOffsets row holds the hit box as minX, maxX, minY, maxY pixel offsets.
        int minX = currentFrames.partOffsets[frameIndex][0];
        byte maxX = currentFrames.partOffsets[frameIndex][1];
        byte minY = currentFrames.partOffsets[frameIndex][2];
        byte maxY = currentFrames.partOffsets[frameIndex][3];
        // A frame with an all-zero box has no hit area, so nothing is struck.
        if (minX == 0 && maxX == 0 && minY == 0 && maxY == 0) {
            return;
        }
        // Pixels become grid columns by pushing 6 away from zero, then truncating division by 12.
        // For example, minX -20 gives -26/12 = -2, and maxX 10 gives 16/12 = 1, so columns tileX-2
        // to tileX+1 are hit. Rows use 0 or +12 instead, so minY -5 gives row tileY and maxY 10
        // gives row tileY+1.
        minX = minX < 0 ? minX - 6 : minX + 6;
        int startCol = minX / 12 + tileX;
        int endCol = (maxX < 0 ? maxX - 6 : maxX + 6) / 12 + tileX;
        int startRow = tileY + (minY < 0 ? minY : minY + 12) / 12;
        int endRow = (maxY < 0 ? maxY : maxY + 12) / 12 + tileY;
        // The grid is twice the tile map in each dimension, so bounds use mapRows<<1 and
        // mapCols<<1.
        for (int r = startRow; r <= endRow && r < TileMap.mapRows << 1; r++) {
            if (r < 0) {
                continue;
            }
            for (int col = startCol; col <= endCol && col < TileMap.mapCols << 1; col++) {
                if (col < 0) {
                    continue;
                }
                GameActor unit = BattleGame.grid[r][col];
                if (unit != null) {
                    // Every occupied cell in the box receives attackTarget with this unit as
                    // attacker and the current skill.
                    unit.attackTarget(this, BattleGame.facingBetween(unit, this), skill, forceMove, applyHit, applyCounter);
                }
            }
        }
    }

    private void loadStats(String[] params) {
        // Indices 1 to 10 and 14 to 16 are read; 0 and 11 to 13 are not used here.
        kind = Byte.parseByte(params[1]);
        stateCode = Byte.parseByte(params[2]);
        baseMaxHp = Integer.parseInt(params[3]);
        baseMaxEnergy = Short.parseShort(params[4]);
        attack = Short.parseShort(params[5]);
        baseDefense = Short.parseShort(params[6]);
        defense = Short.parseShort(params[7]);
        hpBonusBase = Short.parseShort(params[8]);
        defenseBase = Short.parseShort(params[9]);
        totalHp = Short.parseShort(params[10]);
        skillKeys = new byte[3];
        skillKeys[0] = Byte.parseByte(params[14]);
        skillKeys[1] = Byte.parseByte(params[15]);
        skillKeys[2] = Byte.parseByte(params[16]);
        // hp and energy are filled only after the base values above are parsed, because the
        // superclass maxima are computed from them.
        hp = super.getMaxHp();
        energy = super.getMaxEnergy();
    }

    /** Returns true when units are close enough to interact. */
    private boolean isNear(GameActor actor, int maxDx, int maxDy, boolean requireAligned) {
        // While a script runs, no unit counts as near.
        if (Script.isExecuting()) {
            return false;
        }
        int dx = Math.abs(this.tileX - actor.tileX);
        int dy = Math.abs(this.tileY - actor.tileY);
        if (dx > maxDx || dy > maxDy) {
            return false;
        }
        // Every caller passes requireAligned false, so only the box test applies.
        return !requireAligned || actor.tileX == this.tileX || actor.tileY == this.tileY;
    }

    private GameActor findTarget() {
        // An existing target is returned without rechecking its distance. Otherwise, rings 1 to
        // range are scanned outward, so the nearest ring wins.
        if (target == null) {
            for (int range = 1; range <= this.range; range++) {
                GameActor t = findNearbyTarget(range);
                if (t != null) {
                    return t;
                }
            }
            return null;
        }
        return target;
    }

    /** Advances one frame if the move timer allows. */
    private boolean advanceFrame() {
        now = System.currentTimeMillis();
        // moveDelay is 0 until the first attack sets it to 120 ms.
        if (now - lastMoveTime >= moveDelay) {
            lastMoveTime = now;
            frameIndex++;
            return true;
        }
        return false;
    }

    private void updateChase() {
        // Chase decisions run only outside scripts and while the health bar is shown. The
        // queued-command handling below still runs in every case.
        if (!Script.isExecuting() && showHealthBar) {
            // When the player is beyond range on either axis, the target is dropped and the unit
            // heads for a tile beside the player.
            if (!isNear(BattleGame.player, range, range, false)) {
                target = null;
                byte[] nextStep = findNearestStep((byte) BattleGame.player.tileX,
                        (byte) BattleGame.player.tileY);
                // A step whose x is -1 means no free side tile was found, so the unit does not
                // move.
                if (nextStep[0] != -1) {
                    moveTowards(nextStep[0], nextStep[1]);
                }
            } else {
                GameActor target = findTarget();
                if (target != null) {
                    // A target within 4 columns and 1 row is close enough to strike. The unit
                    // faces it and starts an attack.
                    if (isNear(target, 4, 1, false)) {
                        direction = BattleGame.facingBetween(this, target);
                        // Direction 3 maps to side 0 and direction 2 to side 1, the same mapping
                        // setFacing uses.
                        if (direction == 3) {
                            sideIndex = 0;
                        } else if (direction == 2) {
                            sideIndex = 1;
                        }
                        this.target = target;
                        chooseAttack();
                        return;
                    }
                    // Otherwise the unit paths to the free tile two columns to the left or right
                    // of the target.
                    byte[] nextStep = findNearestStep((byte) target.tileX, (byte) target.tileY);
                    if (nextStep[0] != -1) {
                        this.target = target;
                        // moveTowards returns false when the unit already stands on that tile or
                        // no path exists, so it attacks from where it is.
                        if (!moveTowards(nextStep[0], nextStep[1])) {
                            direction = BattleGame.facingBetween(this, target);
                            if (direction == 3) {
                                sideIndex = 0;
                            } else if (direction == 2) {
                                sideIndex = 1;
                            }
                            chooseAttack();
                            return;
                        }
                    }
                } else if (!isNear(BattleGame.player, 4, 4, false)) {
                    this.target = null;
                    byte[] nextStep = findNearestStep((byte) BattleGame.player.tileX,
                            (byte) BattleGame.player.tileY);
                    if (nextStep[0] != -1) {
                        moveTowards(nextStep[0], nextStep[1]);
                    }
                }
            }
        }
        // Queue A is drained before queue B, and each is handled by the superclass applyCommand.
        if (!commandQueueA.isEmpty()) {
            super.applyCommand(commandQueueA);
            return;
        }
        if (!commandQueueB.isEmpty()) {
            super.applyCommand(commandQueueB);
        } else if (Script.containsKey(this.cacheKey)) {
            Script.remove(cacheKey);
        } else if (!keepFrame) {
            // keepFrame, set after a named animation, stops the idle frame set from being restored
            // here.
            if (!frameDirty) {
                // frameDirty is set by moveTowards when no path was found. Without it the idle
                // facing frame is restored; with it the frame cycles slowly.
                resetFacingFrame();
                commandQueueA.clear();
            } else {
                super.cycleFrameSlow();
            }
        }
    }

    private void updateMove() {
        super.stepMoveAnimation();
    }

    private void updateAttack() {
        if (!advanceFrame()) {
            return;
        }
        // Once the frame index reaches frameCount, the attack ends and the unit returns to state 0
        // through setFacing.
        if (frameIndex == currentFrames.frameCount) {
            setFacing(direction);
            state = 0;
            if (phase > 2) {
                phase = 0;
            }
        } else {
            boolean forceMove = false;
            if (skill == null) {
                byte minX = currentFrames.partOffsets[frameIndex][0];
                byte maxX = currentFrames.partOffsets[frameIndex][1];
                byte minY = currentFrames.partOffsets[frameIndex][2];
                byte maxY = currentFrames.partOffsets[frameIndex][3];
                // The area hit is flagged only after the third attack phase, only on frames with a
                // hit box, and only when no skill is set.
                forceMove = phase > 2 && (minX != 0 || maxX != 0 || minY != 0 || maxY != 0);
            }
            // Only the forced-move flag can be set here; the hit and counter flags are always
            // false.
            affectArea(forceMove, false, false);
            // A dead target is dropped so the next chase searches again.
            if (target != null && target.getHp() <= 0) {
                target = null;
            }
        }
    }

    private void updateCountdown() {
        // On the last frame, setFacing returns the unit to state 0.
        stepFrameFast();
        if (frameIndex >= currentFrames.frameCount - 1) {
            setFacing(direction);
        }
    }

    private void updateKnockback() {
        stepFrameFast();
        if (frameIndex >= currentFrames.frameCount - 1) {
            // Knockback hands over to state 24 and records the time recovery waits from.
            frameIndex = 0;
            state = 24;
            lastIdleTime = System.currentTimeMillis();
        }
    }

    private void updateRecover() {
        // Recovery waits 500 ms after the knockback ends and never completes while hp is 0.
        if (System.currentTimeMillis() - lastIdleTime < 500 || hp == 0) {
            return;
        }
        // enterRest leaves recovery, and the combo phase is cleared.
        enterRest();
        phase = 0;
    }

    private void updateEntrance() {
        stepFrameFast();
        if (frameIndex >= currentFrames.frameCount - 1) {
            // Stamping lastHealthTick delays the first health drop by a full second after the
            // entrance.
            lastHealthTick = System.currentTimeMillis();
            setFacing(direction);
        }
    }

    private void updateNamedAnimation() {
        // Named animation frames advance every 120 ms. Ending the animation sets keepFrame, so
        // chase does not reset the frame set.
        super.advanceFrameTimedNoWrap(120L);
        if (frameIndex >= currentFrames.frameCount - 1) {
            state = 0;
            keepFrame = true;
        }
    }

    private void updateVanish() {
        // Each vanish effect frame lasts just over 90 ms. With no effect set, the unit waits.
        if (effectFrame == null || !checkTimer(90)) {
            return;
        }
        effectIndex++;
        if (effectIndex >= effectFrame.frameCount) {
            // After the last effect frame, the unit is released and then removed from the game.
            releaseUnit();
            BattleGame.unregisterUnit(this);
        }
    }

    private void chooseAttack() {
        // Attacks need a full second since the last attack by any instance. If one cannot start,
        // the unit idles as in chase.
        if (System.currentTimeMillis() - lastActionTime < 1000L
                || state != 0) {
            if (!frameDirty) {
                resetFacingFrame();
                commandQueueA.clear();
            } else {
                cycleFrameSlow();
            }
            return;
        }
        // Starting an attack sets a 120 ms frame pace and records its time. State 3 then routes
        // update() to updateAttack.
        phase = 0;
        switch (phase) {
        case 0:
            startAnimation((byte) 10);
            break;
        case 1:
            startAnimation((byte) 10);
            break;
        case 2:
            startAnimation((byte) 12);
            break;
        }
        phase++;
        moveDelay = 120;
        lastActionTime = System.currentTimeMillis();
        state = 3;
    }

    private void releaseUnit() {
        // Releasing drops the active-unit entry, the Script key and the skill before resetting.
        ActionHandler.removeActiveUnit((byte) this.typeId);
        this.cacheKey = null;
        skill = null;
        reset(false);
    }

    private boolean moveTowards(byte tx, byte ty) {
        boolean queued = false;
        // Standing on the destination queues nothing and reports false.
        if (tx == tileX && ty == tileY) {
            queued = false;
        } else {
            // Commands already queued count as a move in progress, so no new path is built until
            // they drain.
            if (!commandQueueA.isEmpty()) {
                queued = true;
            } else {
                // Element 0 of the path is taken as the current tile, so the steps start at index
                // 1. For example, the path (3,4),(4,4),(5,4) queues two steps, each directed from
                // the previous tile.
                Vector path = TileMap.findPath(tileX, tileY, tx, ty, true);
                int pathSize = path.size();
                if (pathSize <= 0) {
                    frameDirty = true;
                    queued = false;
                } else {
                    int prevTileX = tileX;
                    int prevTileY = tileY;
                    for (int i = 1; i < pathSize; i++) {
                        byte[] pos = (byte[]) path.elementAt(i);
                        byte direction = BattleGame.relativeDirection(prevTileX, prevTileY, pos[0], pos[1]);
                        GameActor.queueStepCommand(baseSpeed, direction, false, false, commandQueueA);
                        prevTileX = pos[0];
                        prevTileY = pos[1];
                    }
                    queued = true;
                }
            }
        }
        return queued;
    }

    private boolean checkTimer(int interval) {
        long now = System.currentTimeMillis();
        // The interval must be strictly exceeded before a tick is reported.
        if (now - lastTick > interval) {
            lastTick = now;
            return true;
        }
        return false;
    }

    /**
     * Valid targets have category 2, 3 or 7 and are not in state 24 or 12. They also must lie
     * within range of the player, not of this unit.
     */
    private GameActor findNearbyTarget(int radius) {
        if (radius <= 0) {
            return null;
        }
        int startY = this.tileY - radius;
        int endY = this.tileY + radius;
        int endX = 0;
        for (int r = startY; r <= endY; r++) {
            if (r < 0 || r >= TileMap.mapRows << 1) {
                continue;
            }
            // Only the ring at exactly this radius is scanned. The top and bottom rows are
            // scanned in full, and the other rows only at their two edge columns. Corner cells are
            // visited twice, which changes nothing because the first match returns.
            if (r == this.tileY - radius || r == this.tileY + radius) {
                endX = this.tileX + radius;
                for (int col = this.tileX - radius; col <= endX; col++) {
                    if (col < 0 || col >= TileMap.mapCols << 1) {
                        continue;
                    }
                    GameActor t = BattleGame.grid[r][col];
                    if (t == null || t.category != 2 && t.category != 3 && t.category != 7
                            || t.state == 24 || t.state == 12) {
                        continue;
                    }
                    int dx = Math.abs(BattleGame.player.tileX - t.tileX);
                    int dy = Math.abs(BattleGame.player.tileY - t.tileY);
                    if (dx <= this.range && dy <= this.range) {
                        return t;
                    }
                }
            }
            // Left edge column of the ring for this row.
            if (this.tileX - radius >= 0) {
                GameActor t = BattleGame.grid[r][this.tileX - radius];
                if (t != null && (t.category == 2 || t.category == 3 || t.category == 7)
                        && t.state != 24 && t.state != 12) {
                    int dx = Math.abs(BattleGame.player.tileX - t.tileX);
                    int dy = Math.abs(BattleGame.player.tileY - t.tileY);
                    if (dx <= this.range && dy <= this.range) {
                        return t;
                    }
                }
            }
            // Right edge column of the ring for this row.
            if (this.tileX + radius < TileMap.mapCols << 1) {
                GameActor t = BattleGame.grid[r][this.tileX + radius];
                if (t != null) {
                    if (t.category == 2 || t.category == 3 || t.category == 7) {
                        if (t.state != 24 && t.state != 12) {
                            int dx = Math.abs(BattleGame.player.tileX - t.tileX);
                            int dy = Math.abs(BattleGame.player.tileY - t.tileY);
                            if (dx <= this.range && dy <= this.range) {
                                return t;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /** Picks the free tile two columns left or right of the given tile that lies closest to this unit. */
    private byte[] findNearestStep(byte targetX, byte targetY) {
        // neighbourOffsets is a shared static table that is overwritten here. The returned row
        // must be used before the next call.
        GameActor.neighbourOffsets[0][0] = (byte) (targetX - 2);
        GameActor.neighbourOffsets[0][1] = (byte) (targetY - 1);
        GameActor.neighbourOffsets[1][0] = (byte) (targetX - 2);
        GameActor.neighbourOffsets[1][1] = targetY;
        GameActor.neighbourOffsets[2][0] = (byte) (targetX - 2);
        GameActor.neighbourOffsets[2][1] = (byte) (targetY + 1);
        GameActor.neighbourOffsets[3][0] = (byte) (targetX + 2);
        GameActor.neighbourOffsets[3][1] = (byte) (targetY - 1);
        GameActor.neighbourOffsets[4][0] = (byte) (targetX + 2);
        GameActor.neighbourOffsets[4][1] = targetY;
        GameActor.neighbourOffsets[5][0] = (byte) (targetX + 2);
        GameActor.neighbourOffsets[5][1] = (byte) (targetY + 1);
        int bestIdx = -1;
        int bestDist = 10000;
        for (int i = 0; i < 6; i++) {
            byte x = neighbourOffsets[i][0];
            byte y = neighbourOffsets[i][1];
            // Border tiles are excluded, because x and y must lie strictly inside the doubled
            // grid.
            if (x > 0 && x < (TileMap.mapCols << 1) - 1 && y > 0
                    && y < (TileMap.mapRows << 1) - 1) {
                // tileIds is at map resolution, so grid coordinates are halved. A negative id
                // blocks the tile.
                if (TileMap.tileIds[y >> 1][x >> 1] < 0) {
                    continue;
                }
                // A tile counts as free when empty, held by this unit, or held by a category 6
                // unit.
                if (BattleGame.grid[y][x] == null || BattleGame.grid[y][x] == this
                        || BattleGame.grid[y][x].category == 6) {
                    int dx = x - tileX;
                    // Squared distance decides, and ties keep the earlier entry, left side first.
                    // For example, a unit at (10,5) with a target at (14,5) picks (12,5) at
                    // distance 4 over (16,5).
                    int dist = dx * dx + (y - tileY) * (y - tileY);
                    if (dist < bestDist) {
                        bestDist = dist;
                        bestIdx = i;
                    }
                }
            }
        }
        return bestIdx == -1 ? GameActor.noTarget : neighbourOffsets[bestIdx];
    }

    private void startAnimation(byte id) {
        // The frame set is switched and the unit is marked busy.
        setFrameSet(id, true);
        this.idle = false;
    }

    private int loadSprite(int id) {
        // The source key is "r", kind, "_" and id. For kind 3 and id 2, this reads "r3_2", and the
        // flipped copy is stored as "r3_3".
        BattleGame.textBuffer.setLength(0);
        frameSets[id] = (SpriteSet) this.frameCache
                .get(BattleGame.textBuffer.append("r").append(this.kind).append("_").append(id).toString());
        frameSets[id + 1] = SpriteSet.cloneFlipped(frameSets[id], 2);
        BattleGame.textBuffer.setLength(0);
        SpriteSet.setCache.put(BattleGame.textBuffer.append("r").append(this.kind)
                .append("_").append(id + 1).toString(), frameSets[id + 1]);
        return id + 2;
    }

    @Override
    public final void loadFrames() {
        // Units of the same kind, sign ignored, share one frame cache and one frame-set array.
        GameActor existing = BattleGame.findUnitByKind(kind < 0 ? -kind : kind);
        if (existing != null) {
            frameCache = existing.frameCache;
            frameSets = existing.frameSets;
        } else {
            phaseLimit = 3;
            this.phaseLimit = speedClass(this.kind);
            frameSets = new SpriteSet[14];
            frameCache = new Hashtable();
            BattleGame.textBuffer.setLength(0);
            SpriteSet.loadFile(BattleGame.textBuffer.append("r").append(this.kind).toString(), frameCache);
            int i = 0;
            // The index runs 0, 2, 4, 6, 8, 10, 12, so pairs 0, 2, 10 and 12 are loaded and slots
            // 4 to 9 stay empty.
            do {
                if (i == 4 || i == 6 || i == 8) {
                    i += 2;
                } else {
                    i = loadSprite(i);
                }
            } while (i < 14);
        }
    }

    @Override
    public final void placeAt(byte tx, byte ty) {
        this.tileX = tx;
        this.tileY = ty;
        // pixelX is the tile's centre and pixelY its top edge. For example, tile (3,2) gives pixel
        // (42,24).
        this.pixelX = tx * 12 + 6;
        this.pixelY = ty * 12;
    }

    public final void startEntrance() {
        state = 48;
        // Entrance frames sit at 12 for side 0 and 13 for side 1, so loadFrames must have run
        // first.
        currentFrames = frameSets[sideIndex + 12];
    }

    @Override
    public final void setFacing(int direction) {
        this.direction = direction;
        if (this.direction == 2) {
            sideIndex = 1;
        } else if (this.direction == 3) {
            sideIndex = 0;
        }
        // Clearing keepFrame lets chase restore the idle frame again.
        super.setFrameSet((byte) 0, true);
        state = 0;
        keepFrame = false;
    }

    @Override
    public final void update(int keyCode) {
        if (!Script.isExecuting() && showHealthBar && this.state != 48) {
            long now = System.currentTimeMillis();
            // The shown health drops by one about once a second, outside scripts and the entrance
            // state 48. At zero the vanish effect plays in state 5.
            if (now - this.lastHealthTick >= 1000L) {
                --healthShown;
                if (this.healthShown <= 0) {
                    effectFrame = BattleSprite.effectShield;
                    this.state = 5;
                }
                this.lastHealthTick = now;
            }
        }
        // The combo phase is cleared after a second without an attack.
        if (this.phase != 0 && System.currentTimeMillis() - lastActionTime > 1000L) {
            this.phase = 0;
        }
        // Forced movement is applied before the state handler runs.
        if (moving) {
            super.updateForcedMove();
        }
        // States without a case, such as 2, do nothing this tick.
        switch (this.state) {
        case 0:
            updateChase();
            break;
        case 1:
            updateMove();
            break;
        case 3:
            updateAttack();
            break;
        case 5:
            updateVanish();
            break;
        case 12:
            updateKnockback();
            break;
        case 16:
            updateCountdown();
            break;
        case 24:
            updateRecover();
            break;
        case 32:
            updateNamedAnimation();
            break;
        case 48:
            updateEntrance();
            break;
        }
    }
}
