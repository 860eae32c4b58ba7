/*
 * A monster actor that builds itself from a parsed stat line and is driven once per tick by
 * update, which dispatches on state to one handler per behaviour. In the idle state it attacks the
 * player when the player is within attackRange and 5000 ms have passed since its last attack.
 * Otherwise it routes toward a free spot near the player through commandQueueA, or wanders near an
 * anchor tile. An attack stores a Projectile that updateAttack hands to BattleGame on frame 3.
 * Death and capture end in either BattleGame.addPending or reset. Sprite frame sets are shared
 * between monsters of the same kind, and several methods reuse the static BattleGame.textBuffer
 * and GameActor.neighbourOffsets.
 */
package app.actor;

import app.game.SpriteSet;
import game.core.GameActor;
import game.core.GameScreen;
import game.core.BattleGame;
import game.core.ItemData;
import game.core.Script;
import game.core.Skill;
import game.core.TileMap;

import java.util.Hashtable;
import java.util.Vector;

public final class MonsterAgent extends GameActor {
    /**
     * Built by startAttack for kinds 7, 8 and 13, and passed to BattleGame.addTask by updateAttack
     * on frame 3.
     */
    Projectile pendingAttack;
    /**
     * Chosen once by pickDrop at construction, spawned at the tile where the monster dies, then
     * nulled so it drops only once.
     */
    ItemDrop pendingDrop;
    /**
     * Wall-clock time in ms of the last attack start; startAttack needs 5000 ms since then and
     * chasing in updateIdle needs more than 2000 ms.
     */
    private long lastAttackTime;
    public byte[] itemIds = null;
    byte attackRange = 8;
    /**
     * Computed at field initialisation from attackRange, so it is 12 tiles.
     */
    byte sightRange = (byte) (attackRange + 4);
    SpriteSet animation;
    /**
     * Set to "r" followed by the id, e.g. id 5 gives "r5"; updateIdle removes this key from Script
     * when both command queues are empty.
     */
    String cacheKey;
    long currentTime;
    /**
     * Used only by hasIntervalPassed, kept apart from lastMoveTime, which tickTimer uses.
     */
    long lastTickTime;
    /**
     * Milliseconds per attack frame for tickTimer; startAttack sets it to 120.
     */
    private long frameDelay;
    int blinkCounter;
    SpriteSet effectAnimation;

    public MonsterAgent(byte id, String[] statLine, byte startX, byte startY, byte direction, boolean ready, byte facing, int actorId, String name) {
        // statLine[1] is parsed here for the superclass and again in loadStats; loadStats reads
        // indices 1 to 16, so a shorter array throws ArrayIndexOutOfBoundsException and a
        // non-numeric entry throws NumberFormatException.
        super(id, Byte.parseByte(statLine[1]), (byte) 2, name);
        this.facing = facing;
        this.ready = ready;
        baseSpeed = 2;
        // The order matters: loadStats sets kind before loadFrames and loadEffects read it,
        // loadFrames loads frameSets before setFacing selects a frame set, and pickDrop needs
        // itemIds and the map position set first.
        loadStats(statLine);
        loadFrames();
        setFacing(direction);
        placeAt(startX, startY);
        lastTileX = startX;
        lastTileY = startY;
        this.actorId = actorId;
        // The shared buffer is cleared before use because other methods leave text in it.
        BattleGame.textBuffer.delete(0, BattleGame.textBuffer.length());
        BattleGame.textBuffer.append("r");
        BattleGame.textBuffer.append(id);
        cacheKey = BattleGame.textBuffer.toString();
        this.loadEffects();
        pickDrop();
    }

    /**
     * Layout: index 1 is kind, 2 is stateCode, 3 to 10 are the eight base stats, 11 to 13 are the
     * three drop item ids and 14 to 16 are the three skill keys; index 0 is not read here.
     */
    private void loadStats(String[] statValues) {
        kind = Byte.parseByte(statValues[1]);
        stateCode = Byte.parseByte(statValues[2]);
        itemIds = new byte[3];
        int statIndex = 3;
        baseMaxHp = Integer.parseInt(statValues[statIndex++]);
        baseMaxEnergy = Short.parseShort(statValues[statIndex++]);
        attack = Short.parseShort(statValues[statIndex++]);
        baseDefense = Short.parseShort(statValues[statIndex++]);
        defense = Short.parseShort(statValues[statIndex++]);
        hpBonusBase = Short.parseShort(statValues[statIndex++]);
        defenseBase = Short.parseShort(statValues[statIndex++]);
        totalHp = Short.parseShort(statValues[statIndex++]);
        itemIds[0] = Byte.parseByte(statValues[statIndex++]);
        itemIds[1] = Byte.parseByte(statValues[statIndex++]);
        itemIds[2] = Byte.parseByte(statValues[statIndex++]);
        skillKeys = new byte[3];
        skillKeys[0] = Byte.parseByte(statValues[statIndex++]);
        skillKeys[1] = Byte.parseByte(statValues[statIndex++]);
        skillKeys[2] = Byte.parseByte(statValues[statIndex++]);
        // Read after the base stats are parsed, so the monster starts at full hp and energy.
        hp = super.getMaxHp();
        energy = super.getMaxEnergy();
    }

    /**
     * Tests a square area: both axis distances must be at most range. Example: monster at (10,10)
     * and player at (22,4) give dx 12 and dy 6, which is within sightRange 12. It always returns
     * false while a script is executing.
     */
    private boolean isWithin(GameActor gameActor, int range) {
        if (!Script.isExecuting()) {
            int dx = Math.abs(tileX - gameActor.tileX);
            int dy = Math.abs(tileY - gameActor.tileY);
            if (dx <= range && dy <= range) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same square test as isWithin, written out for attackRange.
     */
    private boolean inAttackRange(GameActor target) {
        return !Script.isExecuting() && target.tileX >= tileX - attackRange && target.tileX <= tileX + attackRange
                && target.tileY >= tileY - attackRange
                && target.tileY <= tileY + attackRange;
    }

    /**
     * Picks the free spot at attack range around the target that is closest to this monster.
     */
    private byte[] findAdjacentSpot(byte targetX, byte targetY) {
        // Candidates are, in order, above, right, below and left of the target at attackRange
        // cells. Example: target (20,20) gives (20,12), (28,20), (20,28) and (12,20).
        GameActor.neighbourOffsets[0][0] = targetX;
        GameActor.neighbourOffsets[0][1] = (byte) (targetY - attackRange);
        GameActor.neighbourOffsets[1][0] = (byte) (attackRange + targetX);
        GameActor.neighbourOffsets[1][1] = targetY;
        GameActor.neighbourOffsets[2][0] = targetX;
        GameActor.neighbourOffsets[2][1] = (byte) (attackRange + targetY);
        GameActor.neighbourOffsets[3][0] = (byte) (targetX - attackRange);
        GameActor.neighbourOffsets[3][1] = targetY;
        int bestDistance = 10000;
        int bestIndex = -1;
        for (int index = 0; index < 4; index++) {
            byte x = GameActor.neighbourOffsets[index][0];
            byte y = GameActor.neighbourOffsets[index][1];
            // Grid cells are two per map tile on each axis, so bounds are doubled and tileIds is
            // indexed by halved coordinates; a negative tile id rejects the cell.
            if (x < 0 || x >= (TileMap.mapCols << 1) || y < 0 || y >= (TileMap.mapRows << 1)
                    || TileMap.tileIds[y >> 1][x >> 1] < 0) {
                continue;
            }
            // An occupied cell is skipped unless the occupant is this monster or has category 6.
            if (BattleGame.grid[y][x] != null && BattleGame.grid[y][x] != this && BattleGame.grid[y][x].category != 6) {
                continue;
            }
            // Squared distance to this monster; the strict comparison keeps the earlier candidate
            // on ties. Example: monster at (15,20) and target (20,20) give 9 for the left spot and
            // 89 for the top spot, so left is chosen.
            int distance = (x - tileX) * (x - tileX) + (y - tileY) * (y - tileY);
            if (distance < bestDistance) {
                bestDistance = distance;
                bestIndex = index;
            }
        }

        // Returns the shared static array, so read it before the next call. Callers test element 0
        // against -1 to detect noTarget.
        return bestIndex == -1 ? GameActor.noTarget : GameActor.neighbourOffsets[bestIndex];
    }

    private boolean startAttack() {
        if (state == 0 && System.currentTimeMillis() - lastAttackTime >= 5000L) {
            // The monster turns toward the player before choosing its side.
            int dir = Projectile.directionTo(pixelX, pixelY, BattleGame.player.pixelX, BattleGame.player.pixelY);
            lastAttackTime = System.currentTimeMillis();
            frameDelay = 120L;
            setFacing(dir);
            // The projectile starts 30 pixels toward the player's side; sideIndex 0 means the
            // player is to the right.
            int offsetX = 30;
            if (pixelX < BattleGame.player.pixelX) {
                sideIndex = 0;
                offsetX = 30;
            } else {
                sideIndex = 1;
                offsetX = -30;
            }
            pendingAttack = null;
            phase = (byte) (Math.abs(BattleGame.random.nextInt()) & 3);
            if (phase >= phaseLimit) {
                phase = 0;
            }
            phase = 0;
            Skill skillData = null;
            if (phase != 0) {
                skillData = Skill.findSkill(phase);
            }
            // Only kinds 7, 8 and 13 build a projectile; any other kind still enters state 3 and
            // restarts the attack timer, but nothing is launched.
            switch (kind) {
                case 7:
                case 8:
                case 13:
                    boolean flipped = false;
                    if (sideIndex == 1) {
                        flipped = true;
                    }
                    animation = effectAnimation;
                    pendingAttack = new Projectile(pixelX + offsetX, pixelY - 4, 2, this, BattleGame.player, animation, flipped, 4, 12, 90, direction, skillData, false, true, false);
                    setAction((byte) 8);
                    break;
            }
            // Frame counting restarts at 0 so that the frame-3 launch in updateAttack lines up
            // with the animation.
            frameIndex = 0;
            state = 3;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Advances frameIndex by one each time frameDelay ms have passed since lastMoveTime, and
     * reports whether it advanced.
     */
    private boolean tickTimer() {
        currentTime = System.currentTimeMillis();
        if (currentTime - lastMoveTime >= frameDelay) {
            lastMoveTime = currentTime;
            frameIndex++;
            return true;
        } else {
            return false;
        }
    }

    private void loadEffects() {
        // Other kinds leave effectAnimation null; startAttack reads it only for these three kinds.
        switch (kind) {
            case 7:
                SpriteSet.loadFile("ef22", null);
                effectAnimation = SpriteSet.getSet("ef22_0", false);
                break;
            case 8:
                SpriteSet.loadFile("ef23", null);
                effectAnimation = SpriteSet.getSet("ef23_0", false);
                break;
            case 13:
                SpriteSet.loadFile("ef24", null);
                effectAnimation = SpriteSet.getSet("ef24_0", false);
                break;
        }
    }

    private void updateIdle() {
        // In range, the monster attacks if the cooldown allows. Otherwise, with no path failure
        // recorded, it resets to its facing frame and drops queued moves; after a path failure it
        // keeps cycling frames.
        if (!Script.isExecuting() && inAttackRange(BattleGame.player)) {
            if (!startAttack()) {
                if (!frameDirty) {
                    resetFacingFrame();
                    commandQueueA.clear();
                } else {
                    cycleFrameSlow();
                }
            }
        } else {
            // Chasing starts only after the post-attack pause. When moveTowards returns false,
            // because the monster is already on the spot or no path exists, it faces the player
            // and skips queue handling for this tick.
            if (!Script.isExecuting() && System.currentTimeMillis() - lastAttackTime > 2000L && isWithin(BattleGame.player, sightRange)) {
                if (isWithin(BattleGame.player, sightRange)) {
                    byte[] spot = findAdjacentSpot((byte) BattleGame.player.tileX, (byte) BattleGame.player.tileY);
                    if (spot[0] != -1) {
                        boolean result = moveTowards(spot[0], spot[1]);
                        if (!result) {
                            direction = BattleGame.facingBetween(this, BattleGame.player);
                            return;
                        }
                    }
                }
            }
            // Priority: the path queue, then the second queue, then clearing this monster's script
            // key, then idle frames or wandering.
            if (!commandQueueA.isEmpty()) {
                super.applyCommand(commandQueueA);
            } else if (!commandQueueB.isEmpty()) {
                super.applyCommand(commandQueueB);
            } else if (Script.containsKey(cacheKey)) {
                Script.remove(cacheKey);
            } else if (!keepFrame) {
                if (!frameDirty) {
                    resetFacingFrame();
                } else {
                    if (baseSpeed != 0 && ready) {
                        // Wandering stays near an anchor tile. Once the monster is 5 or more tiles
                        // off the anchor on either axis, the anchor moves to its current tile;
                        // e.g. anchor (10,10) and position (15,10) move the anchor to (15,10).
                        if (Math.abs(lastTileX - tileX) < 5
                                && Math.abs(lastTileY - tileY) < 5) {
                            BattleGame.wander(this);
                        } else {
                            lastTileX = tileX;
                            lastTileY = tileY;
                        }
                    } else if (frameDirty) {
                        cycleFrameSlow();
                    }
                }
            }
        }
    }

    private void updateWalk() {
        super.stepMoveAnimation();
    }

    private void updateAttack() {
        // Work happens only on ticks where tickTimer advanced the frame.
        if (tickTimer()) {
            if (pendingAttack != null) {
                boolean launch = false;
                switch (kind) {
                    case 7:
                    case 8:
                    case 13:
                        // frameIndex rises by one per tick, so the effect is added only once, on
                        // frame 3.
                        if (frameIndex == 3) {
                            launch = true;
                        }
                        break;
                }
                if (launch) {
                    BattleGame.addTask(pendingAttack);
                }
            }
            // After the last frame the monster returns to idle through setFacing, which also resets
            // the frame set.
            if (frameIndex == super.currentFrames.frameCount) {
                frameIndex = 0;
                setFacing(direction);
                state = 0;
            }
        }
    }

    /**
     * Once the second-last frame is reached: an airborne monster goes to state 52 and starts the
     * knockdown, actionCode 28 leads to state 28 (recovery), and any other case goes to state 24
     * with the idle clock restarted.
     */
    private void updateKnockback() {
        stepFrameFast();
        if (frameIndex >= super.currentFrames.frameCount - 1) {
            if (airborne) {
                state = 52;
                actionCode = 24;
                commandQueueA.clear();
                lastIdleTime = System.currentTimeMillis();
                super.updateKnockdown();
            } else if (actionCode == 28) {
                state = 28;
            } else {
                state = 24;
                commandQueueA.clear();
                lastIdleTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * After the last frame it returns to idle with the vertical offset and actionCode cleared.
     */
    private void updateHurt() {
        stepFrameFast();
        if (frameIndex >= super.currentFrames.frameCount) {
            state = 0;
            yAdjust = 0;
            setFacing(direction);
            actionCode = -1;
        }
    }

    private void updateDead() {
        // Nothing happens until 800 ms after lastIdleTime; a monster with hp left then goes to
        // rest instead of dying.
        if (System.currentTimeMillis() - lastIdleTime >= 800L) {
            if (hp == 0) {
                if (System.currentTimeMillis() - lastIdleTime >= 2000L) {
                    BattleGame.unregisterUnit(this);
                    actionCode = -1;
                    if (pendingDrop != null) {
                        pendingDrop.spawnAt((byte) tileX, (byte) tileY);
                        pendingDrop = null;
                    }
                    // A monster with a non-zero actorId is always reset.
                    if (actorId == 0) {
                        // A targetId of -1 means unlimited respawns. Zero or below ends
                        // respawning.
                        if (targetId != -1 && targetId <= 0) {
                            reset();
                        } else {
                            BattleGame.addPending(this);
                        }
                    } else {
                        reset();
                    }
                } else {
                    // blink while the corpse fades out
                    if (++blinkCounter > 8) {
                        renderable = false;
                        if (blinkCounter >= 16) {
                            renderable = true;
                            blinkCounter = 0;
                        }
                    }
                }
            } else {
                enterRest();
            }
        }
    }

    private void updateRecover() {
        // Each 30 ms interval lowers yAdjust by 2; e.g. yAdjust 6 reaches 0 after three intervals,
        // and the fourth interval moves to state 24.
        if( GameScreen.instance.isIntervalElapsed(30)) {
            if (yAdjust <= 0) {
                yAdjust = 0;
                state = 24;
                commandQueueA.clear();
                lastIdleTime = System.currentTimeMillis();
            } else {
                yAdjust -= 2;
            }
        }
    }

    private void updateAirborne() {
        super.updateKnockdown();
    }

    private void updateCapture() {
        // Steps the capture effect every 90 ms or more; a null effectFrame leaves the monster in
        // this state.
        if( effectFrame != null && hasIntervalPassed(90))
        if (++effectIndex >= effectFrame.frameCount) {
            BattleGame.unregisterUnit(this);
            // Spawns two more item drops than playerSkillLevels[0], e.g. level 1 gives three, each
            // of item id 1 on a free neighbouring tile.
            for (int i = 0; i < BattleSprite.playerSkillLevels[0] + 2; i++) {
                ItemData def = ItemData.findById((byte) 1);
                if (def != null) {
                    byte[] pos = findFreeNeighbour((byte) tileX, (byte) tileY);
                    ItemDrop drop = new ItemDrop(100, def.getName(), def.getCategory(),
                            pos[0], pos[1], def);
                    drop.spawnAt(pos[0], pos[1]);
                }
            }
            if (actorId == 0) {
                if (targetId != -1 && targetId <= 0) {
                    reset();
                } else {
                    BattleGame.addPending(this);
                }
            } else {
                reset();
            }
        }
    }

    private void updateSpawn() {
        // Frames cycle until projectileActive is cleared, then the monster goes idle.
        cycleFrameSlow();
        if (!projectileActive) {
            state = 0;
        }
    }

    private void updateNamedAnimation() {
        // Plays once at 120 ms per frame without wrapping; keepFrame then stops updateIdle from
        // resetting the frame.
        super.advanceFrameTimedNoWrap(120L);
        if (frameIndex >= super.currentFrames.frameCount - 1) {
            state = 0;
            keepFrame = true;
        }
    }

    private void reset() {
        pendingAttack = null;
        animation = null;
        itemIds = null;
        cacheKey = null;
        turnQueued = false;
        renderable = false;
        // State 5 is also excluded from the idle-animation branch in update, so updateCapture runs
        // for a reset monster.
        state = 5;
        super.reset(false);
    }

    private void pickDrop() {
        // Picks one of the three item ids; if findById returns null there is no drop. The tile
        // given here is replaced by the death tile when the drop spawns.
        int i = (Math.abs(BattleGame.random.nextInt())) % 3;
        ItemData def = ItemData.findById(itemIds[i]);
        if (def != null) {
            pendingDrop = new ItemDrop(100, def.getName(), def.getCategory(), (byte) tileX, (byte) tileY, def);
        }
    }

    /**
     * Queues the path steps towards the given tile; returns false when already there or no path exists.
     */
    private boolean moveTowards(byte targetX, byte targetY) {
        if (targetX == tileX && targetY == tileY) {
            return false;
        }
        // While steps are still queued it reports success without replanning, so the current route
        // finishes before a new one is built.
        if (!commandQueueA.isEmpty()) {
            return true;
        }
        Vector path = TileMap.findPath(tileX, tileY, targetX, targetY, true);
        int size = path.size();
        if (size > 0) {
            int x = tileX;
            int y = tileY;
            // The loop skips element 0 and measures the first step from the monster's own tile.
            // Example: path (3,3), (4,3), (4,4) from (3,3) queues two steps.
            for (int index = 1; index < size; index++) {
                byte[] step = (byte[]) path.elementAt(index);
                byte stepDirection = BattleGame.relativeDirection(x, y, step[0], step[1]);
                GameActor.queueStepCommand(baseSpeed, stepDirection, false, false, commandQueueA);
                x = step[0];
                y = step[1];
            }

            return true;
        } else {
            // With no path, frameDirty is set, which changes the idle handling in updateIdle.
            frameDirty = true;
            return false;
        }
    }

    private boolean hasIntervalPassed(int interval) {
        long currentTime = System.currentTimeMillis();
        // Strictly greater than interval, and it updates lastTickTime only when it returns true.
        if (currentTime - lastTickTime > interval) {
            lastTickTime = currentTime;
            return true;
        }
        return false;
    }

    /**
     * Switches to the given frame set and clears the action-animation flag.
     */
    private void setAction(byte frameSet) {
        setFrameSet(frameSet, true);
        idle = false;
    }

    /**
     * Loads one monster sprite, flips it left/right, and advances the cursor.
     */
    private int loadFrame(int index) {
        // Called with even indexes only. Example: kind 7 at index 0 takes "r7_0" from frameCache,
        // stores its flipped copy as "r7_1" in SpriteSet.setCache and returns 2, so loadFrames
        // fills all 10 slots.
        BattleGame.textBuffer.setLength(0);
        frameSets[index] = (SpriteSet) frameCache.get(
                BattleGame.textBuffer.append("r").append(kind).append("_").append(index).toString());
        int flippedIndex = index + 1;
        frameSets[flippedIndex] = SpriteSet.cloneFlipped(frameSets[flippedIndex - 1], 2);
        BattleGame.textBuffer.setLength(0);
        SpriteSet.setCache.put(
                BattleGame.textBuffer.append("r").append(kind).append("_").append(flippedIndex).toString(),
                frameSets[flippedIndex]);
        return flippedIndex + 1;
    }

    // ---- GameActor overrides ----

    @Override
    public final void placeAt(byte tileX, byte tileY) {
        this.tileX = tileX;
        this.tileY = tileY;
        // Tiles are 12 pixels; x is centred, so tile (3,4) gives pixel (42,48).
        pixelX = tileX * 12 + 6;
        pixelY = tileY * 12;
    }

    @Override
    public final void setFacing(int direction) {
        this.direction = direction;
        // Only directions 2 and 3 change sideIndex; other directions keep the previous side.
        if (this.direction == 2) {
            sideIndex = 1;
        } else if (this.direction == 3) {
            sideIndex = 0;
        }
        super.setFrameSet((byte) 0, true);
        state = 0;
        keepFrame = false;
    }

    @Override
    public final void update(int keyCode) {
        // A forced move advances before any state handling on every tick.
        if (moving) super.updateForcedMove();

        // Outside state 5, an action animation plays to its end, then the monster returns to
        // standing, and no state handler runs on those ticks.
        if (idle && state != 5) {
            stepFrameSlow();
            if (frameIndex >= super.currentFrames.frameCount) {
                frameIndex = 0;
                resetToStand();
            }
            return;
        }

        // A queued turn waits while knocked back, down, recovering or airborne. The flag stays set
        // and applies once the monster leaves those states.
        if (turnQueued && state != 12
                && state != 28 && actionCode != 28
                && state != 24 && state != 52) {
            this.direction = queuedDirection;
            this.state = 1;
            super.setFrameSet((byte) 2, true);
            turnQueued = false;
        }

        // States not listed here do nothing on this tick.
        switch (state) {
            case 3: updateAttack();   break;
            case 52: updateAirborne(); break;
            case 12: updateKnockback(); break;
            case 5: updateCapture();  break;
            case 16: updateHurt();    break;
            case 24: updateDead();    break;
            case 1: updateWalk();     break;
            case 46: updateSpawn();   break;
            case 0: updateIdle();     break;
            case 28: updateRecover(); break;
            case 32: updateNamedAnimation(); break;
        }
    }

    @Override
    public final void loadFrames() {
        // A negative kind is matched by its absolute value. When a unit of that kind exists, its
        // frame sets, cache and phaseLimit are shared, so sprites load once per kind.
        int templateKind = kind < 0 ? -kind : kind;
        GameActor cached = BattleGame.findUnitByKind(templateKind);
        if (cached != null) {
            frameCache = cached.frameCache;
            frameSets = cached.frameSets;
            phaseLimit = cached.phaseLimit;
        } else {
            phaseLimit = 1;
            // Overrides the 1 just set with the value speedClass gives for this kind.
            phaseLimit = speedClass(this.kind);
            frameSets = new SpriteSet[10];
            frameCache = new Hashtable();
            BattleGame.textBuffer.setLength(0);
            SpriteSet.loadFile(BattleGame.textBuffer.append("r").append(this.kind).toString(), frameCache);
            int index = 0;
            while (index < 10) {
                index = loadFrame(index);
            }
        }
    }
}
