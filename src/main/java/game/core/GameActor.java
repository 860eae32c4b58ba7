/*
 * Models one battle actor: its tile and pixel position, HP and energy, animation frame sets,
 * floating number effects and two queues of encoded commands. Actors form a singly linked chain
 * through nextActor, and render and attackTarget recurse along it, so one call on the head draws
 * or hits the whole chain. There are two kinds of movement. Step moves (beginMove then
 * stepMoveAnimation) and forced moves (tryMove, tryMoveTo or startAttack, then updateForcedMove)
 * both cover 12 pixels per tile, call BattleGame.moveUnit on a tile's first tick and can scroll
 * the view. Commands are an opcode plus boxed operands pushed by the static queue helpers and
 * decoded by applyCommand, which may push follow-up commands. Subclasses supply frame loading,
 * placement, facing and the per-frame update.
 */
package game.core;

import app.util.ObjectStack;

import app.game.GameCanvas;
import app.game.SpriteSet;
import app.actor.BattleSprite;
import app.actor.Popup;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Subclasses implement loadFrames, placeAt, setFacing and update. frameSets is indexed as
 * sideIndex plus a set index, so each set index names a pair of slots, one per side.
 */
public abstract class GameActor {

    /**
     * Shared by every instance. Whichever constructor runs first while it is null loads it, and
     * render skips shadows while it stays null.
     */
    public static Image shadowImage;
    protected static final byte[][] offsetTable = {{35, 23, 18, 22}, {30, 25, 15, 20}, {30, 22, 20, 25}, {25, 25, 30, 22}};
    /**
     * Shared boxed flags for the queue helpers, which push them as the follow and occupied
     * operands that applyCommand unboxes.
     */
    public static final Boolean trueValue = new Boolean(true);
    public static final Boolean falseValue = new Boolean(false);
    protected static final byte[] noTarget = {-1, -1};
    protected static byte[][] neighbourOffsets = new byte[8][2];
    /**
     * World pixel coordinates. render subtracts BattleGame.viewOriginX/Y to get screen positions,
     * and the body is drawn with its bottom about 12 px below pixelY.
     */
    public int pixelY;
    /**
     * Tile coordinates. Movement code passes tileX or tileY plus or minus 1 to BattleGame.moveUnit
     * once per tile, and command and path code compare them with target tiles.
     */
    public int tileX;
    public int tileY;
    protected int lastTileX;
    protected int lastTileY;
    /**
     * Pixels covered in the current step move. stepMoveAnimation ends the step when this reaches
     * 12. A nonzero value means the actor is mid-step, which makes tryMove and startAttack
     * remember the old direction in queuedDirection.
     */
    protected int stepProgress;
    /**
     * Height above baseY during the knockdown arc in updateKnockdown. Landing happens once it
     * falls to 0 or below.
     */
    protected int recoilOffset;
    /**
     * Ground pixelY saved when a knockdown starts. It is restored on landing, and while airborne
     * the shadow is drawn here instead of under the sprite.
     */
    protected int baseY;
    public byte facing;
    public byte moveKind;
    protected byte actionCode;
    /**
     * Direction code used by every mover here: 0 decreases pixelY, 1 increases it, 2 decreases
     * pixelX and 3 increases it. Only 2 and 3 change sideIndex.
     */
    public int direction;
    /**
     * Next actor in the chain walked by render, attackTarget, linkActor and replaceChainLink. Null
     * ends the chain.
     */
    public GameActor nextActor;
    public Hashtable frameCache;
    protected int offsetX;
    protected int offsetY;
    /**
     * Frame sets indexed by sideIndex + setIndex in setFrameSet. With sideIndex 1 for direction 2
     * and 0 for direction 3, set index 6 reads slot 7 or 6.
     */
    public SpriteSet[] frameSets;
    /**
     * The set drawn by render and stepped by the frame timers. render dereferences it whenever
     * state is not 5, so it must be set before an actor is drawn.
     */
    protected SpriteSet currentFrames;
    public byte stateCode;
    protected int baseMaxHp;
    /**
     * Current hit points. attackTarget subtracts damage and clamps at 0 on the non-category-7
     * path, and heal clamps at getMaxHp.
     */
    protected int hp;
    protected short baseMaxEnergy;
    protected short energy;
    protected short attack;
    protected short defense;
    protected short baseDefense;
    public int pixelX;
    protected long pendingSince;
    public byte phaseLimit;
    protected boolean showHealthBar;
    protected boolean dead;
    protected boolean reversed;
    protected long lastRestTime;
    protected boolean frameDirty;
    /**
     * Bar width matching current hp, from updateTargetBar. targetBarTrail slides down to it.
     */
    protected int targetBarWidth;
    /**
     * Shared by cycleFrameSlow, advanceFrameTimed and advanceFrameTimedNoWrap, so mixing them
     * makes each interval count from whichever of them last advanced.
     */
    protected long lastCycleTick;
    protected long lastFastCycleTick;
    protected long lastStepTick;
    protected long attackStartTime;
    /**
     * Armed when a category 2 or 3 actor dies in attackTarget. It keeps the dodge overlay drawing
     * in render (while state is 24) until that animation wraps.
     */
    protected boolean pendingSpecial;
    public SpriteSet effectFrame;
    public byte effectIndex;
    /**
     * Health shown on the small overhead bar, as a fraction of maxHealthBar. The bar is hidden
     * while this is 0.
     */
    protected int healthShown;
    protected short hpBonusBase;
    protected short mpBonusBase;
    protected short attackBase;
    protected short defenseBase;
    protected short speedBase;
    protected int totalHp;
    protected byte[] skillKeys;
    protected boolean keepFrame;
    protected boolean autoMove;
    protected boolean idle;
    protected boolean airborne;
    protected boolean recoiling;
    protected boolean pendingRecoil;
    public boolean visible;
    protected byte phase;
    protected long lastMoveTime;
    protected boolean passive;
    protected long lastIdleTime;
    protected boolean turnQueued;
    protected int queuedDirection;
    /**
     * Kept equal to effects.size() by addEffect, heal, gainEnergy and render. render skips the
     * effect loop when it is 0.
     */
    protected int effectCount;
    public int actorId;
    Popup dialogBox;
    public boolean dialogOpen;
    long lastEffectTick;
    /**
     * Forced-move direction code (same 0 to 3 meaning as direction) read by updateForcedMove and
     * canMove.
     */
    int moveCode;
    int moveSteps;
    int moveSpeed;
    protected boolean moving;
    boolean moveOccupied;
    boolean moveIgnoresObstacles;
    /**
     * Tiles completed in the current forced move, compared with moveSteps.
     */
    int stepTicks;
    /**
     * Pixels moved within the current tile of a forced move. It resets to 0 at 12.
     */
    int moveTicks;
    /**
     * Snapshot of offsetX/Y taken when a forced move starts. updateForcedMove shifts it while the
     * view cannot scroll after the actor.
     */
    int targetOffsetX;
    int targetOffsetY;
    /**
     * Nine-row buffer reused by findFreeNeighbour. The row it returns aliases this buffer and is
     * overwritten by the next call.
     */
    byte[][] scanOffsets;
    protected long lastHealthTick;
    /**
     * Pixels the body and hit effect are drawn higher. enterHurt sets it to 8 except for category
     * 7, and resetBattle clears it.
     */
    protected byte yAdjust;
    SpriteSet projectileFrame;
    int projectileX;
    int projectileY;
    byte projectileIndex;
    int projectileDelay;
    SpriteSet effectFrameB;
    int effectXB;
    int effectYB;
    byte effectIndexB;
    int effectDelay;
    SpriteSet hitFrame;
    int hitInterval;
    int hitOffsetX;
    int hitOffsetY;
    protected boolean hitVisible;
    /**
     * Both constructors set this to 1 before copying it into moveStep, so the 2 here is replaced
     * during construction.
     */
    protected int baseSpeed = 2;
    public int sideIndex = 0;
    protected boolean ready = true;
    /**
     * Parallel to skillKeys. addSkillKey gives a newly filled slot level 1 if its level was 0.
     */
    protected byte[] skillLevels = new byte[10];
    public boolean renderable = true;
    /**
     * Knockdown velocity. -1 means unset, and startKnockdown only takes its height argument then,
     * which is why callers set -1 first.
     */
    protected int jumpHeight = -1;
    protected Vector effects = null;
    public byte frameIndex = 0;
    protected byte lastFrameIndex = 0;
    protected byte pendingFrame = -1;
    protected int waitTicks = 0;
    protected int anchorFrame = -1;
    public int targetId = -1;
    /**
     * Denominator of the overhead bar. healthShown equal to this fills all 32 px.
     */
    protected int maxHealthBar = 60;
    public boolean projectileActive = false;
    public boolean effectActive = false;
    /**
     * Displayed target-bar width. -1 means not started; updateTargetBar seeds it at full width and
     * shrinkTargetBarTrail slides it down.
     */
    int targetBarTrail = -1;
    protected byte speedFactor = 1;
    protected long timeoutMs;
    protected byte wanderRange;
    protected int moveStep;
    /**
     * Command queues holding an opcode followed by its boxed operands. applyCommand pushes
     * follow-up commands to commandQueueA whichever queue it was given.
     */
    protected ObjectStack commandQueueA;
    protected ObjectStack commandQueueB;
    public byte state;
    public int typeId;
    public byte kind;
    public byte category;
    public String name;
    public FloatEffect specialFrames[];
    public FloatEffect leftFrames[];
    public FloatEffect rightFrames[];

    /**
     * Gives every actor both queues and an effects vector, whatever its category. The typed
     * constructor allocates these only for some categories.
     */
    protected GameActor() {
        baseSpeed = 1;
        renderable = true;
        // Timeout in milliseconds; 10000 is 10 seconds.
        timeoutMs = 10000L;
        ready = false;
        wanderRange = 5;
        moveStep = baseSpeed;
        commandQueueA = new ObjectStack();
        commandQueueB = new ObjectStack();
        effects = new Vector();
        if(shadowImage == null)
            shadowImage = GameCanvas.loadImage("/0.bin");
        state = 0;
    }

        /**
         * Sets the same defaults as the no-argument constructor, then allocates queues and effect
         * pools by category.
         */
        protected GameActor(final int typeId, final byte kind, final byte category, String name) {
		this.baseSpeed = 1;
		this.renderable = true;
		this.timeoutMs = 10000L;
		this.ready = false;
		this.wanderRange = 5;
		this.moveStep = this.baseSpeed;
		this.typeId = typeId;
		this.kind = kind;
		this.category = category;
		this.name = name;
		// Only categories 0 to 5 get command queues. Any other category leaves commandQueueA and
		// commandQueueB null.
		switch (category) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5: {
			this.commandQueueA = null;
			this.commandQueueA = new ObjectStack();
			this.commandQueueB = null;
			this.commandQueueB = new ObjectStack();
			break;
		}
		}
		// Category 0 gets four-slot pools for all three effect kinds. Categories 1 to 5, 7 and 11
		// get six-slot left and right pools and no specialFrames. Other categories leave effects
		// null.
		switch (category) {
		case 0: {
			this.effects = null;
			this.effects = new Vector();
			this.specialFrames = null;
			this.specialFrames = new FloatEffect[4];
			this.leftFrames = null;
			this.leftFrames = new FloatEffect[4];
			this.rightFrames = null;
			this.rightFrames = new FloatEffect[4];
			break;
		}
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 7:
		case 11: {
			this.effects = null;
			this.effects = new Vector();
			this.leftFrames = null;
			this.leftFrames = new FloatEffect[6];
			this.rightFrames = null;
			this.rightFrames = new FloatEffect[6];
			break;
		}
		}
		if (GameActor.shadowImage == null) {
			GameActor.shadowImage = GameCanvas.loadImage("/0.bin");
		}
		this.state = 0;
	}

    /**
     * applyCommand case 54 reads the opcode, x, y, speed and follow flag in this push order.
     * Operands are boxed by indexing BattleGame.byteCache, so each must be a valid non-negative
     * index into it, and applyCommand casts them back to Byte.
     */
    protected static void queueMoveCommand(byte targetX, byte targetY, byte speed, boolean follow, ObjectStack queue)
    {
        queue.push(BattleGame.byteCache[54]);
        queue.push(BattleGame.byteCache[targetX]);
        queue.push(BattleGame.byteCache[targetY]);
        queue.push(BattleGame.byteCache[speed]);
        // Pushed last, so it is the last operand applyCommand pops for opcode 54.
        if(follow)
            queue.push(trueValue);
        else
            queue.push(falseValue);
    }

    /**
     * This is read back by applyCommand case 1 as speed, direction, follow, and the flag passed to
     * canMove.
     */
    protected static void queueStepCommand(int speed, int dir, boolean follow, boolean occupied, ObjectStack queue)
    {
        queue.push(BattleGame.byteCache[1]);
        queue.push(BattleGame.byteCache[speed]);
        queue.push(BattleGame.byteCache[dir]);
        if(follow)
            queue.push(trueValue);
        else
            queue.push(falseValue);
        // The occupied flag is the fourth operand, and applyCommand forwards it to canMove.
        if(occupied)
            queue.push(trueValue);
        else
            queue.push(falseValue);
    }

    /**
     * Queues opcode 50 with one direction. applyCommand passes that direction to setFacing.
     */
    protected static void queueFaceCommand(int direction, ObjectStack queue)
    {
        queue.push(BattleGame.byteCache[50]);
        queue.push(BattleGame.byteCache[direction]);
    }

    /**
     * Queues opcode 32 with an animation name and a play count. applyCommand looks the name up
     * under the key "r" + kind + "_" + name.
     */
    protected static void queueNamedCommand(String animName, byte repeat, ObjectStack queue)
    {
        queue.push(BattleGame.byteCache[32]);
        queue.push(animName);
        queue.push(BattleGame.byteCache[repeat]);
    }

    /**
     * Queues opcode 58 with direction, count, speed and follow flag. applyCommand turns each
     * record into one step command and pushes a new run record with count - 1.
     */
    protected static void queueRunCommand(byte dir, byte count, byte speed, boolean follow, ObjectStack queue)
    {
        queue.push(BattleGame.byteCache[58]);
        queue.push(BattleGame.byteCache[dir]);
        queue.push(BattleGame.byteCache[count]);
        queue.push(BattleGame.byteCache[speed]);
        if(follow)
            queue.push(trueValue);
        else
            queue.push(falseValue);
    }

    /**
     * Maps an id to a speed class. Ids 31 to 33 give 2, ids 30 and 34 to 38 give 3, and any other
     * id gives 1.
     */
    protected static byte speedClass(int id)
    {
        byte speed;
        switch(id)
        {
        default:
            speed = 1;
            break;

        case 33:
        case 31:
        case 32:
            speed = 2;
            break;

        case 30:
        case 34:
        case 35:
        case 36:
        case 37:
        case 38:
            speed = 3;
            break;
        }
        return speed;
    }


    /**
     * Advances the frame at most once per 200 ms and wraps to 0 at the end of currentFrames.
     */
    public final void cycleFrameSlow() {
        final long systemTime = System.currentTimeMillis();
        if (systemTime - this.lastCycleTick >= 200L) {
            this.lastCycleTick = systemTime;
            // Increments first and then compares. With frameCount 4, frame 3 becomes 4, which is
            // not below 4, so it wraps to 0.
            this.frameIndex = ++this.frameIndex >= this.currentFrames.frameCount ? (byte) 0 : this.frameIndex;
        }
    }

    /**
     * Same wrap as cycleFrameSlow every 90 ms, on its own timer lastFastCycleTick.
     * stepMoveAnimation drives it while the actor is not idle.
     */
    protected final void cycleFrameFast() {
        final long systemTime = System.currentTimeMillis();
        if (systemTime - this.lastFastCycleTick >= 90L) {
            this.lastFastCycleTick = systemTime;
            this.frameIndex = ++this.frameIndex >= this.currentFrames.frameCount ? (byte) 0 : this.frameIndex;
        }
    }

    /**
     * Advances without wrapping every 120 ms. The caller must keep frameIndex inside the set.
     */
    protected final void stepFrameSlow() {
        final long systemTime = System.currentTimeMillis();
        if (systemTime - this.lastStepTick >= 120L) {
            this.lastStepTick = systemTime;
            ++this.frameIndex;
        }
    }

    /**
     * This shares lastStepTick with stepFrameSlow, so using both makes each one's interval count
     * from the other's last step. Neither wraps frameIndex.
     */
    protected final void stepFrameFast() {
        final long systemTime = System.currentTimeMillis();
        if (systemTime - this.lastStepTick >= 90L) {
            this.lastStepTick = systemTime;
            ++this.frameIndex;
        }
    }

    /**
     * Runs one tick of the knockdown arc. Example with height 4: rising adds 4, 3, 2 and 1 px,
     * reaching 10 px, and leaves jumpHeight 0. Falling then subtracts jumpHeight / 2 and grows
     * jumpHeight each tick, so the descent speeds up until recoilOffset reaches 0.
     */
    protected final void updateKnockdown() {
        if (this.recoiling) {
            this.recoilOffset += this.jumpHeight;
            this.pixelY -= this.jumpHeight;
            if (--this.jumpHeight <= 0) {
                this.recoiling = false;
                this.jumpHeight = 0;
            }
        } else {
            // The fall step is half of jumpHeight, so the first falling tick (jumpHeight 0) moves
            // nothing, and the step only becomes 1 px once jumpHeight reaches 2.
            this.recoilOffset -= this.jumpHeight >> 1;
            this.pixelY += this.jumpHeight >> 1;
            if (this.recoilOffset <= 0) {
                // Snaps to the saved ground line, because the last fall step can overshoot it.
                this.pixelY = this.baseY;
                this.recoilOffset = 0;
                // A first knockdown arms one bounce. Landing restarts a 4 px arc with resume set,
                // and the landing after that calls finishKnockdown.
                if (this.pendingRecoil) {
                    this.jumpHeight = -1;
                    this.pendingRecoil = false;
                    this.startKnockdown(4, true);
                } else {
                    this.finishKnockdown();
                }
            } else {
                ++this.jumpHeight;
            }
        }
    }

    /**
     * Ends any knockdown. It clears the arc, grounds the actor on baseY, enters state 24 and
     * stamps lastIdleTime.
     */
    final void finishKnockdown() {
        this.recoilOffset = 0;
        this.jumpHeight = -1;
        this.airborne = false;
        this.pixelY = this.baseY;
        this.state = 24;
        this.lastIdleTime = System.currentTimeMillis();
    }

    /**
     * A stepping actor (state 1) keeps its walk set and only rewinds its frame. Any other state is
     * switched to set 0 from frame 0.
     */
    protected final void resetToStand() {
        this.idle = false;
        if (this.state != 1) {
            this.state = 0;
            this.setFrameSet((byte) 0, true);
        } else {
            this.frameIndex = 0;
        }
        this.pendingFrame = -1;
    }

    /**
     * Switches to set index 0 for the current side without touching lastFrameIndex, unlike
     * setFrameSet. It does nothing while currentFrames is null.
     */
    protected final void resetFacingFrame() {
        if (this.currentFrames != null) {
            this.frameIndex = 0;
            this.currentFrames = this.frameSets[this.sideIndex];
            this.frameDirty = true;
        }
    }

    /**
     * Runs one tick of a forced move, moving moveSpeed px in direction moveCode. Example: speed 6
     * and moveSteps 8 take two ticks per tile and stop after 8 tiles, or sooner if canMove refuses
     * the next tile.
     */
    protected final void updateForcedMove() {
        this.moveTicks += this.moveSpeed;
        switch (this.moveCode) {
            case 0: {
                this.pixelY -= this.moveSpeed;
                // True only on a tile's first tick, since moveTicks was reset to 0 at the last
                // boundary. The actor is therefore registered on the destination tile as soon as
                // it starts moving.
                if (this.moveTicks == this.moveSpeed) {
                    BattleGame.moveUnit(this, this.tileX, this.tileY - 1);
                }
                // The view scrolls with a following actor only while the new origin is in bounds
                // and the actor is not below screen centre. Otherwise the snapshot offset records
                // how far the actor drifts from centre.
                if (this.autoMove) {
                    final int viewY = BattleGame.viewOriginY - this.moveSpeed;
                    if (TileMap.isYInBounds(viewY) && this.targetOffsetY <= 0) {
                        TileMap.setViewOrigin(BattleGame.viewOriginX, viewY);
                        break;
                    }
                    this.targetOffsetY -= this.moveSpeed;
                    break;
                } else {
                    break;
                }
            }
            case 1: {
                this.pixelY += this.moveSpeed;
                if (this.moveTicks == this.moveSpeed) {
                    BattleGame.moveUnit(this, this.tileX, this.tileY + 1);
                }
                if (this.autoMove) {
                    final int viewY = BattleGame.viewOriginY + this.moveSpeed;
                    if (TileMap.isYInBounds(viewY) && this.targetOffsetY >= 0) {
                        TileMap.setViewOrigin(BattleGame.viewOriginX, viewY);
                        break;
                    }
                    this.targetOffsetY += this.moveSpeed;
                    break;
                } else {
                    break;
                }
            }
            case 2: {
                this.pixelX -= this.moveSpeed;
                if (this.moveTicks == this.moveSpeed) {
                    BattleGame.moveUnit(this, this.tileX - 1, this.tileY);
                }
                if (this.autoMove) {
                    final int viewX = BattleGame.viewOriginX - this.moveSpeed;
                    if (TileMap.isXInBounds(viewX) && this.targetOffsetX <= 0) {
                        TileMap.setViewOrigin(viewX, BattleGame.viewOriginY);
                        break;
                    }
                    this.targetOffsetX -= this.moveSpeed;
                    break;
                } else {
                    break;
                }
            }
            case 3: {
                this.pixelX += this.moveSpeed;
                if (this.moveTicks == this.moveSpeed) {
                    BattleGame.moveUnit(this, this.tileX + 1, this.tileY);
                }
                if (this.autoMove) {
                    final int viewX = BattleGame.viewOriginX + this.moveSpeed;
                    if (TileMap.isXInBounds(viewX) && this.targetOffsetX >= 0) {
                        TileMap.setViewOrigin(viewX, BattleGame.viewOriginY);
                        break;
                    }
                    this.targetOffsetX += this.moveSpeed;
                    break;
                } else {
                    break;
                }
            }
        }

        // A tile boundary. canMove is asked again about the next tile, so a blocked tile or the
        // step limit ends the move on a tile edge.
        if (this.moveTicks >= 12) {
            this.moveTicks = 0;
            ++this.stepTicks;
            if (!BattleGame.canMove(this.tileX, this.tileY, this.moveCode, this.moveOccupied, this.moveIgnoresObstacles) || this.stepTicks >= this.moveSteps) {
                this.stopForcedMove();
                if (this.category == 0) {
                    // After a forced move, category 0 actors have the view recentred on them.
                    TileMap.centerOn(this);
                }
            }
        }
    }

    /**
     * Clears only the running flags and counters. moveCode, moveSpeed and moveSteps stay as they
     * were until the next move writes them.
     */
    final void stopForcedMove() {
        this.moving = false;
        this.autoMove = false;
        this.moveOccupied = false;
        this.moveIgnoresObstacles = false;
        this.moveTicks = 0;
        this.stepTicks = 0;
    }

    /**
     * Back to state 0 on set 0 from frame 0, with actionCode -1 and lastRestTime stamped.
     */
    public final void enterRest() {
        this.state = 0;
        this.setFrameSet((byte) 0, true);
        this.actionCode = -1;
        this.lastRestTime = System.currentTimeMillis();
    }

    /**
     * barWidth is the screen width less 98, e.g. 142 on a 240 px screen. The first call starts
     * targetBarTrail at full width.
     */
    public final void updateTargetBar() {
        final int barWidth = BattleGame.screenWidth - 86 - 10 - 2;
        if (this.targetBarTrail == -1) {
            this.targetBarTrail = barWidth;
        }
        // Integer arithmetic with extra bits. Example: width 142, hp 50 of 100 gives 7100 << 2 =
        // 28400, then / 100 = 284, then >> 2 = 71 px.
        this.targetBarWidth = (barWidth * this.hp << 2) / this.baseMaxHp >> 2;
    }

    /**
     * The displayed width only shrinks toward targetBarWidth: 4 px per frame on screens wider than
     * 240, 1 px otherwise, never below 0. -1 means not yet started.
     */
    public final void shrinkTargetBarTrail() {
        // Because of the first test, the trail never moves before updateTargetBar has seeded it.
        if (this.targetBarTrail != -1 && this.targetBarTrail > this.targetBarWidth && this.targetBarTrail > 0) {
            if (BattleGame.screenWidth > 240) {
                this.targetBarTrail -= 4;
            } else {
                --this.targetBarTrail;
            }
            if (this.targetBarTrail < 0) {
                this.targetBarTrail = 0;
            }
        }
    }

    /**
     * Actor offset from the screen centre in world pixels, negative when above or left of it.
     * Example: pixelX 200, viewOriginX 100, width 240 gives 200 - 220 = -20.
     */
    public final void updateViewOffset() {
        this.offsetX = this.pixelX - (BattleGame.viewOriginX + (BattleGame.screenWidth >> 1));
        this.offsetY = this.pixelY - (BattleGame.viewOriginY + (BattleGame.screenHeight >> 1));
    }

    /**
     * Returns the chain starting at link without removed. removed must be reachable from link,
     * since each link is dereferenced until it is found.
     */
    protected final GameActor replaceChainLink(final GameActor link, final GameActor removed) {
        GameActor result;
        // Recurses until removed is found and returns the relinked chain. Example: for chain A ->
        // B -> C, A.replaceChainLink(A, B) sets A.nextActor to C and returns A. When link is the
        // head to remove, the head's successor is returned.
        if (link != removed) {
            link.nextActor = this.replaceChainLink(link.nextActor, removed);
            result = link;
        } else {
            result = removed.nextActor;
        }
        return result;
    }

    public abstract void loadFrames();

    public abstract void placeAt(byte tileX, byte tileY);

    /**
     * Adds a floating effect. Style 0 and 1 number popups and style 7 images in mode 0 reuse
     * pooled slots when a pool exists, and other styles create a new effect. The effect is always
     * appended to effects and effectCount goes up.
     */
    protected final void addEffect(final byte style, final int value, final Image img, final int mode) {
        FloatEffect effect = null;
        switch (style) {
            case 0: {
                if (this.leftFrames != null) {
                    final int count = this.leftFrames.length;
                    int slot = 0;
                    // Pool search: the first empty slot gets a new effect, otherwise the first
                    // finished one is reset and given the new text.
                    while (slot < count) {
                        if (this.leftFrames[slot] == null) {
                            this.leftFrames[slot] = new FloatEffect((byte) 0, new StringBuffer().append(value).append("").toString(), null);
                            effect = this.leftFrames[slot];
                            break;
                        }
                        if (this.leftFrames[slot].finished) {
                            this.leftFrames[slot].reset();
                            this.leftFrames[slot].setText((byte) 0, new StringBuffer().append(value).append("").toString());
                            effect = this.leftFrames[slot];
                            break;
                        }
                        ++slot;
                    }
                    // Every slot is busy, so slot 0 is reset and reused even though it is still
                    // showing.
                    if (effect == null) {
                        this.leftFrames[0].reset();
                        this.leftFrames[0].setText((byte) 0, new StringBuffer().append(value).append("").toString());
                        effect = this.leftFrames[0];
                    }
                    break;
                } else {
                    // Without a pool, a fresh effect is created each time.
                    effect = new FloatEffect((byte)0, Integer.toString(value), null);
                    break;
                }
            }
            case 1: {
                if (this.rightFrames != null) {
                    final int count = this.rightFrames.length;
                    int slot = 0;
                    while (slot < count) {
                        if (this.rightFrames[slot] == null) {
                            this.rightFrames[slot] = new FloatEffect((byte) 1, new StringBuffer().append(value).append("").toString(), null);
                            effect = this.rightFrames[slot];
                            break;
                        }
                        if (this.rightFrames[slot].finished) {
                            this.rightFrames[slot].reset();
                            this.rightFrames[slot].setText((byte)1, new StringBuffer().append(value).append("").toString());
                            effect = this.rightFrames[slot];
                            break;
                        }
                        ++slot;
                    }
                    if (effect == null) {
                        this.rightFrames[0].reset();
                        this.rightFrames[0].setText((byte)1, new StringBuffer().append(value).append("").toString());
                        effect = this.rightFrames[0];
                    }
                    break;
                } else {
                    effect = new FloatEffect((byte) 1, Integer.toString(value), null);
                    break;
                }
            }
            case 2: {
                effect = new FloatEffect((byte)2,null,null);
                break;
            }
            case 3: {
                effect = new FloatEffect((byte)3,null,null);
                break;
            }
            case 6: {

                effect = new FloatEffect((byte)6,Integer.toString(value),null);
                break;
            }
            case 7: {
                // Only mode 0 uses the specialFrames pool, which exists only for category 0. A
                // reused slot keeps its earlier image, and img is used only when a slot is first
                // created.
                if (mode == 0 && this.specialFrames != null) {
                    final int count = this.specialFrames.length;
                    int slot = 0;
                    while (slot < count) {
                        if (this.specialFrames[slot] == null) {
                            this.specialFrames[slot] = new FloatEffect((byte) 7, null, img);
                            effect = this.specialFrames[slot];
                            break;
                        }
                        if (this.specialFrames[slot].finished) {
                            this.specialFrames[slot].reset();
                            effect = this.specialFrames[slot];
                            break;
                        }
                        ++slot;
                    }
                    if (effect == null) {
                        this.specialFrames[0].reset();
                        effect = this.specialFrames[0];
                    }
                    break;
                } else {
                    effect = new FloatEffect((byte) 7, null, img);
                    break;
                }
            }
            case 8: {
                effect = new FloatEffect((byte) 8,null,img);
                break;
            }
        }
        this.effects.addElement(effect);
        ++this.effectCount;
    }

    /**
     * Starts a step move unless one is already running (state 1). animCode becomes moveStep, the
     * pixels stepMoveAnimation moves per call.
     */
    protected final void beginMove(final int animCode, final int dir) {
        if (this.state != 1) {
            this.state = 1;
            this.direction = dir;
            if (this.direction == 2) {
                this.sideIndex = 1;
            } else if (this.direction == 3) {
                this.sideIndex = 0;
            }
            this.moveStep = animCode;
            // A negative animCode sets reversed. This method does not clear it.
            if (animCode < 0) {
                this.reversed = true;
            }
            // Frame choice: anchorFrame + 2 if an anchor is set, otherwise getOpposite(direction)
            // + 2 when reversed, otherwise set 2 for the current side.
            if (this.anchorFrame != -1) {
                this.currentFrames = this.frameSets[this.anchorFrame + 2];
            } else if (this.reversed) {
                this.currentFrames = this.frameSets[BattleGame.getOpposite(this.direction) + 2];
            } else {
                this.setFrameSet((byte) 2, false);
            }
            this.frameDirty = false;
        }
    }

    /**
     * Starts a forced move unless the actor is in state 12, 24 or 16, is already moving, is
     * category 7, or is the passive typeId 0 actor.
     */
    protected final void tryMove(final int dir, int steps, int speed) {
        if (this.state != 12 && !this.moving && this.state != 24 && this.state != 16 && this.category != 7 && (this.typeId != 0 || !this.passive)) {
            // Negative counts are made positive and 0 becomes 1, so -3 becomes 3 and 0 becomes 1.
            // The same rule applies to speed below.
            if (steps <= 0) {
                steps = -steps;
                if (steps == 0) {
                    steps = 1;
                }
            }
            if (speed <= 0) {
                speed = -speed;
                if (speed == 0) {
                    speed = 1;
                }
            }
            // Mid-step, the pre-move direction is remembered once. Later calls do not overwrite it
            // while turnQueued stays set.
            if (this.stepProgress != 0 && !this.turnQueued) {
                this.queuedDirection = this.direction;
                this.turnQueued = true;
            }
            this.moving = false;
            this.direction = dir;
            if (this.direction == 2) {
                this.sideIndex = 1;
            } else if (this.direction == 3) {
                this.sideIndex = 0;
            }
            // The move code comes from sideIndex, not from dir itself, and the move only starts
            // when canMove allows the first tile.
            if (BattleGame.canMove(this.tileX, this.tileY, 3 - BattleGame.getOpposite(this.sideIndex), true, false)) {
                this.moving = true;
                this.autoMove = this.category == 0;
                this.moveSteps = steps;
                this.stepTicks = 0;
                this.moveOccupied = true;
                this.moveIgnoresObstacles = false;
                this.moveCode = 3 - BattleGame.getOpposite(this.sideIndex);
                this.moveSpeed = speed;
                // Snapshots the current centre offsets for updateForcedMove to adjust as the view
                // fails to follow.
                this.targetOffsetX = this.offsetX;
                this.targetOffsetY = this.offsetY;
            }
        }
    }

    /**
     * Starts a forced move with no state checks, unlike tryMove, when canMove allows the first
     * tile. If canMove refuses, nothing changes.
     */
    protected final void tryMoveTo(final int dir, final int steps, final int speed, final boolean follow, final boolean occupied, final boolean ignoreObstacles) {
        if (BattleGame.canMove(this.tileX, this.tileY, dir, occupied, ignoreObstacles)) {
            this.moveCode = dir;
            this.moving = true;
            this.autoMove = follow;
            this.moveSteps = steps;
            this.stepTicks = 0;
            this.moveOccupied = occupied;
            this.moveIgnoresObstacles = ignoreObstacles;
            this.moveSpeed = speed;
            this.targetOffsetX = this.offsetX;
            this.targetOffsetY = this.offsetY;
        }
    }

    public final void replaceFrameImage(final int index, final String fileName) {
        // The new array copies frameSets[0]'s images, so index must be valid for that array. After
        // the loop every non-null set shares this one array.
        final Image[] images = this.frameSets[0].images;
        final Image[] newImages = new Image[images.length];
        int i = 0;
        for (int length = newImages.length; i < length; ++i) {
            newImages[i] = images[i];
        }
        newImages[index] = GameCanvas.loadImage(new StringBuffer().append(Strings.pathPrefix).append(fileName).append(Strings.imageSuffix).toString());
        i = 0;
        for (int length = this.frameSets.length; i < length; ++i) {
            // Each slot is first replaced with SpriteSet.shallowCopy's result before its images
            // are swapped. The null check applies to that result.
            this.frameSets[i] = SpriteSet.shallowCopy(this.frameSets[i]);
            if (this.frameSets[i] != null) {
                this.frameSets[i].images = newImages;
            }
        }
        // Refreshes currentFrames from the updated sets, keeping the current frame index.
        this.setFrameSet((byte) 0, false);
    }

    /**
     * Applies a hurt lift of 8 px except for category 7, then starts the push-back of startAttack.
     * actionCode is set to 28 even when startAttack returns early.
     */
    final void enterHurt(final int dir, final boolean hit, final boolean shortMove) {
        if (this.category != 7) {
            this.yAdjust = 8;
        }
        this.startAttack(dir, shortMove);
        this.actionCode = 28;
    }

    /**
     * Hit overlay drawn by render on every pass while hitVisible is set, advanced with
     * advanceLooped at the given interval.
     */
    public final void setHitEffect(final SpriteSet frames, final int x, final int y, final int interval) {
        this.hitFrame = frames;
        this.hitOffsetX = x;
        this.hitOffsetY = y;
        this.hitInterval = interval;
    }

    /**
     * Loads the projectile overlay but does not set projectileActive, which callers must set.
     * mirrored is written on the passed set itself, so for a shared set such as
     * BattleSprite.effectHit the flag applies wherever that set is drawn next.
     */
    public final void setCastEffect(final SpriteSet frames, final int projX, final int projY, final int interval, final boolean flipH) {
        this.projectileFrame = frames;
        this.projectileX = projX;
        this.projectileY = projY;
        this.projectileIndex = 0;
        this.projectileDelay = interval;
        this.projectileFrame.mirrored = flipH;
    }

    /**
     * Appends at the tail, with recursion as deep as the chain. An actor already in the chain must
     * not be linked again, or render would loop through the chain forever.
     */
    protected final void linkActor(final GameActor actor) {
        // Recursion depth equals chain length.
        if (this.nextActor != null) {
            this.nextActor.linkActor(actor);
        } else {
            this.nextActor = actor;
        }
    }

    protected final void applyCommand(final ObjectStack queue) {
        // The opcode is popped first, then case by case the operands that its queue helper pushed.
        // Opcodes 0 and any unknown value pop nothing more.
        final byte cmd = (Byte)queue.pop();
        switch(cmd)
        {
        default:
            break;

        case 0:
            break;

        case 1:
            // All four operands are popped before canMove, so a refused step still consumes its
            // record.
            final byte stepSpeed = ((Byte)queue.pop());
            final byte stepDir = ((Byte)queue.pop());
            final boolean stepFollow = ((Boolean)queue.pop()).booleanValue();
            final boolean stepOccupied = ((Boolean)queue.pop()).booleanValue();
            if(BattleGame.canMove(tileX, tileY, stepDir, stepOccupied, false))
            {
                // A true flag turns autoMove on, and false leaves it unchanged. The first
                // animation step runs right away.
                if(stepFollow)
                    autoMove = stepFollow;
                beginMove(stepSpeed, stepDir);
                stepMoveAnimation();
                frameDirty = false;
            }
            break;

        case 50:
            setFacing(((Byte)queue.pop()).byteValue());
            break;

        case 54:
            final byte targetX = ((Byte)queue.pop()).byteValue();
            final byte targetY = ((Byte)queue.pop()).byteValue();
            final byte pathSpeed = ((Byte)queue.pop()).byteValue();
            final boolean pathFollow = ((Boolean)queue.pop()).booleanValue();
            // Nothing is queued once the actor stands on the target. A path of one element or
            // fewer re-queues the same request to try again later.
            if(targetX != tileX || targetY != tileY)
            {
                final Vector path = TileMap.findPath(this.tileX, this.tileY, targetX, targetY, false);
                if(path.size() <= 1)
                    queueMoveCommand(targetX, targetY, pathSpeed, pathFollow, commandQueueA);
                else
                {
                    // step towards the first tile of the path, then re-queue the rest
                    final byte nextTile[] = (byte[])path.elementAt(1);
                    // Element 1 of the path is taken as the next tile. Example: from (2,2) toward
                    // (4,2) with (3,2) next, a step toward (3,2) is queued and then, since (3,2)
                    // is not the target, the move request is queued again.
                    queueStepCommand(pathSpeed, BattleGame.relativeDirection(tileX, tileY, nextTile[0], nextTile[1]), pathFollow, true, commandQueueA);
                    if(nextTile[0] != targetX || nextTile[1] != targetY)
                        queueMoveCommand(targetX, targetY, pathSpeed, pathFollow, commandQueueA);
                }
            }
            break;

        case 58:
            final byte runDir = ((Byte)queue.pop()).byteValue();
            final byte runCount = ((Byte)queue.pop()).byteValue();
            final byte runSpeed = ((Byte)queue.pop()).byteValue();
            final boolean runFollow = ((Boolean)queue.pop()).booleanValue();
            queueStepCommand(runSpeed, runDir, runFollow, true, commandQueueA);
            // Example: count 3 queues a step and count 2, then a step and count 1, then a final
            // step with nothing more, for 3 steps. A count of 0 or 1 gives a single step.
            byte remaining = (byte)(runCount - 1);
            if(remaining > 0)
                queueRunCommand(runDir, remaining, runSpeed, runFollow, commandQueueA);
            break;

        case 32:
            final String animName = (String)queue.pop();
            byte repeat = ((Byte)queue.pop()).byteValue();
            // The shared static text buffer is cleared before the key "r" + kind + "_" + name is
            // built.
            BattleGame.textBuffer.delete(0, BattleGame.textBuffer.length());
            BattleGame.textBuffer.append("r").append(kind).append("_").append(animName);
            SpriteSet spriteset;
            // typeId 0 looks sets up through SpriteSet.getSet, and other actors read frameCache,
            // which must then be non-null.
            if(typeId == 0)
                spriteset = SpriteSet.getSet(BattleGame.textBuffer.toString(), false);
            else
                spriteset = (SpriteSet)frameCache.get(BattleGame.textBuffer.toString());
            if(spriteset != null)
            {
                state = 32;
                keepFrame = false;
                currentFrames = null;
                currentFrames = spriteset;
                frameIndex = 0;
                // Example: repeat 3 plays now and re-queues 2, then 1, then nothing, for three
                // plays. If the set is missing, nothing changes and nothing is re-queued.
                repeat--;
                if(repeat > 0)
                    queueNamedCommand(animName, repeat, commandQueueA);
            }
            break;

        case 62:
            ((Byte)queue.pop()).byteValue();
            state = 62;
            setFacing(direction);
            break;
        }
    }

    /**
     * Draws this actor and then, recursively, every actor linked after it, so later actors paint
     * over earlier ones. BattleGame.viewOriginX/Y hold the view origin that world pixels are
     * shifted by.
     */
    public void render(final Graphics g) {
        // A non-renderable actor draws nothing here, but still runs the dodge overlay below and
        // passes rendering on down the chain.
        if (this.renderable) {
            final int screenX = this.pixelX - BattleGame.viewOriginX;
            final int screenY = this.pixelY - BattleGame.viewOriginY;
            if (this.effectActive && this.effectFrameB != null) {
                this.effectFrameB.drawFrame(this.effectIndexB, this.effectXB - BattleGame.viewOriginX, this.effectYB - BattleGame.viewOriginY + 12, g);
                // effectFrameB, the projectile and the dodge overlay all share lastEffectTick
                // through checkTimer. In a frame where several run, only the first check after the
                // interval advances.
                if (this.checkTimer(this.effectDelay) && ++this.effectIndexB >= this.effectFrameB.frameCount) {
                    this.effectActive = false;
                    this.effectFrameB = null;
                }
            }
            // State 5 replaces the hit effect, shadow and body with effectFrame, drawn 6 px above
            // pixelY.
            if (this.state != 5) {
                if (this.hitVisible && this.hitFrame != null && this.state != 24) {
                    this.hitFrame.drawCurrent(this.hitOffsetX + screenX, screenY + 12 + this.hitOffsetY - this.yAdjust + TileMap.drawShift, g);
                    this.hitFrame.advanceLooped(this.hitInterval);
                }
                if (GameActor.shadowImage != null) {
                    // shadow under the actor
                    if (this.airborne) {
                        final int shadowY = this.baseY - BattleGame.viewOriginY + 12;
                        // Clips to a 24 x 9 box centred on the actor, with the bottom at shadowY.
                        // Anchor 33 is HCENTER | BOTTOM. While airborne the shadow stays on the
                        // ground at baseY.
                        g.setClip(screenX - 12, shadowY - 9, 24, 9);
                        g.drawImage(GameActor.shadowImage, screenX, shadowY, 33);
                    } else if (this.kind != 38 && this.kind != 1 && this.category != 8) {
                        final int shadowY = screenY + 12;
                        g.setClip(screenX - 12, shadowY - 9, 24, 9);
                        g.drawImage(GameActor.shadowImage, screenX, shadowY, 33);
                    }
                }
                // Body drawn 12 px below pixelY, raised by yAdjust and shifted by
                // TileMap.drawShift.
                this.currentFrames.drawFrame(this.frameIndex, screenX, screenY + 12 - this.yAdjust + TileMap.drawShift, g);
            } else if (this.effectFrame != null) {
                this.effectFrame.drawFrame(this.effectIndex, screenX, screenY - 6, g);
            }
            if (this.projectileActive && this.projectileFrame != null) {
                this.projectileFrame.drawFrame(this.projectileIndex, this.projectileX - BattleGame.viewOriginX, this.projectileY - BattleGame.viewOriginY + 12, g);
                // The projectile stops and is dropped once its last frame has been shown for one
                // interval.
                if (this.checkTimer(this.projectileDelay) && ++this.projectileIndex >= this.projectileFrame.frameCount) {
                    this.projectileActive = false;
                    this.projectileFrame = null;
                }
            }
            if (this.effectCount != 0) {
                int index = 0;
                // The index advances only when an effect is kept, so removing one does not skip
                // the next. Effects rise with age above the tile, anchored HCENTER | TOP (17).
                while (index < this.effects.size()) {
                    final FloatEffect effect = (FloatEffect) this.effects.elementAt(index);
                    if (effect.render(g, screenX, screenY - effect.age - TileMap.tileHeight, 17)) {
                        effect.clearContent();
                        this.effects.removeElementAt(index);
                    } else {
                        ++index;
                    }
                }
                this.effectCount = this.effects.size();
            }
            if (this.dialogBox != null && this.dialogOpen) {
                // The popup is anchored 60 px above the body's bottom and is released and dropped
                // once it reports finished.
                this.dialogBox.drawAt(g, screenX, screenY + 12 - 60, 33);
                this.dialogBox.update();
                if (this.dialogBox.isFinished()) {
                    this.dialogBox.release();
                    this.dialogBox = null;
                    this.dialogOpen = false;
                }
            }
            if (this.showHealthBar && this.healthShown > 0) {
                final int barX = screenX - 16;
                final int barY = screenY + 12 - 70;
                g.setClip(barX, barY, 32, 3);
                g.setColor(0);
                g.fillRect(barX, barY, 32, 3);
                // This equals healthShown * 32 / maxHealthBar. Example: 30 of 60 gives 983040 / 60
                // = 16384, then >> 10 = 16 of 32 px.
                final int barWidth = (this.healthShown << 5 << 10) / this.maxHealthBar >> 10;
                // The filled part is drawn over a 3 px black strip, with a 1 px line of another
                // colour along its top.
                g.setColor(39168);
                g.fillRect(barX, barY, barWidth, 3);
                g.setColor(65331);
                g.fillRect(barX, barY, barWidth, 1);
            }
            this.shrinkTargetBarTrail();
        }
        // effectDodge is a static set whose frameIndex is shared by every actor drawing it. The
        // overlay ends, clearing pendingSpecial, when the set wraps.
        if ((this.category == 2 || this.category == 3) && this.state == 24 && BattleSprite.effectDodge != null && this.pendingSpecial) {
            BattleSprite.effectDodge.drawCurrent(this.pixelX - BattleGame.viewOriginX, this.pixelY - BattleGame.viewOriginY - 12, g);
            if (this.checkTimer(90L) && ++BattleSprite.effectDodge.frameIndex >= BattleSprite.effectDodge.frameCount) {
                BattleSprite.effectDodge.frameIndex = 0;
                this.pendingSpecial = false;
            }
        }
        if (this.nextActor != null) {
            this.nextActor.render(g);
        }
    }

    /**
     * Always drops names, current frames, skills, overlays and the dialog. active = true also
     * empties and nulls every pool, queue and the effects vector. active = false only drops frame
     * references and empties effects, keeping pools and queues for reuse.
     */
    public final void reset(final boolean active) {
        this.targetBarTrail = -1;
        this.name = null;
        this.scanOffsets = null;
        this.currentFrames = null;
        if (active) {
            if (this.frameSets != null) {
                int i = 0;
                for (int length = this.frameSets.length; i < length; ++i) {
                    this.frameSets[i] = null;
                }
                this.frameSets = null;
            }
            if (this.frameCache != null) {
                this.frameCache.clear();
                this.frameCache = null;
            }
            if (this.specialFrames != null) {
                int i = 0;
                for (int length = this.specialFrames.length; i < length; ++i) {
                    this.specialFrames[i] = null;
                }
                this.specialFrames = null;
            }
            if (this.leftFrames != null) {
                int i = 0;
                for (int length = this.leftFrames.length; i < length; ++i) {
                    this.leftFrames[i] = null;
                }
                this.leftFrames = null;
            }
            if (this.rightFrames != null) {
                int i = 0;
                for (int length = this.rightFrames.length; i < length; ++i) {
                    this.rightFrames[i] = null;
                }
                this.rightFrames = null;
            }
            if (this.commandQueueA != null) {
                this.commandQueueA.clear();
                this.commandQueueA = null;
            }
            if (this.commandQueueB != null) {
                this.commandQueueB.clear();
                this.commandQueueB = null;
            }
            if (this.effects != null) {
                this.effects.removeAllElements();
                this.effects = null;
            }
        } else {
            this.frameSets = null;
            this.frameCache = null;
            if (this.effects != null) {
                this.effectCount = 0;
                this.effects.removeAllElements();
            }
        }
        this.skillKeys = null;
        this.skillLevels = null;
        this.projectileFrame = null;
        this.effectFrameB = null;
        this.dialogOpen = false;
        this.dialogBox = null;
        this.effectFrame = null;
    }

    /**
     * The actor being hit is this one: damage comes from attacker.getAttack() and is taken off
     * this.hp. The return is true only when damage was applied.
     */
    public boolean attackTarget(final GameActor attacker, final int dir, final Skill skill, final boolean forceMove, final boolean applyHit, final boolean applyCounter) {
        // The rest of the chain is hit first and its results are ignored, so the return value
        // reflects only this actor.
        if (this.nextActor != null) {
            this.nextActor.attackTarget(attacker, dir, skill, forceMove, applyHit, applyCounter);
        }
        int result;
        // Untouchable targets: states 5, 24, 16 and 12, categories 4, 5, 6, 8 and 10, dead,
        // moving, not renderable, or the attacker itself.
        if (!(this.state == 5 || this.state == 24 || this.state == 16 || this.state == 12 || this.category == 6 || this.category == 8 || this.category == 10 || this.category == 4 || this.category == 5 || this.dead || this.moving || !this.renderable) && attacker != this) {
            // Same categories never hit each other, and 2, 3 and 7 cannot hit each other or 11.
            // The test is one-way, so a category 11 attacker can still hit 2, 3 and 7.
            if (attacker.category != this.category && ((attacker.category != 3 || (this.category != 2 && this.category != 7 && this.category != 11)) && ((attacker.category != 2 || (this.category != 3 && this.category != 7 && this.category != 11)) && (attacker.category != 7 || (this.category != 3 && this.category != 2 && this.category != 11))))) {
                // Category 4 and 5 attackers do no damage to category 0 and the call returns
                // false.
                if ((attacker.category == 4 || attacker.category == 5) && this.category == 0) {
                    result = 0;
                } else {
                    int power = attacker.getAttack();
                    if (skill != null) {
                        // Skill bonus: against category 7, skill ids 45 to 49 multiply range by 8
                        // and others halve it. Example: attack 40 with range 20 gives 200 for
                        // skill 46 and 50 for skill 10.
                        int bonus = skill.range;
                        if (this.category == 7) {
                            if (skill.skillId < 45 || skill.skillId > 49) {
                                bonus >>= 1;
                            } else {
                                bonus <<= 3;
                            }
                        }
                        power += bonus;
                    }
                    // random spread of 1..16 either way
                    final int spread = (BattleGame.random.nextInt() & 15) + 1;
                    final int rolled = (((BattleGame.random.nextInt() & 1) == 0) ? -spread : spread) + power;
                    int critical;
                    // & 17 keeps bits 0 and 4, so the result is 0, a critical, when both are
                    // clear, one roll in four.
                    if (Math.abs(BattleGame.random.nextInt() & 17) == 0) {
                        critical = 1;
                    } else {
                        critical = 0;
                    }
                    // Damage is at least 1, and a critical multiplies it by 1.5 with truncation.
                    // Example: rolled 55 against defense 20 gives 35, and 52 on a critical.
                    int damage = rolled - this.getDefense();
                    if (damage <= 0) {
                        damage = 1;
                    }
                    if (critical != 0) {
                        damage = damage * 150 / 100;
                    }
                    if (critical != 0) {
                        this.addEffect((byte) 1, damage, null, -1);
                        if (attacker.category == 0) {
                            BattleGame.critFrameShowing = true;
                            BattleGame.startShake((byte) 0);
                        }
                    } else {
                        this.addEffect((byte) 0, damage, null, -1);
                    }

                    // Hits by category 0 start or extend the on-screen streak. Plain hits (no
                    // skill) also give that attacker 2 energy under 20 streak, 3 under 50, and 4
                    // from 50.
                    if (attacker.category == 0) {
                        if (GameScreen.streak == 0) {
                            GameScreen.streak = 1;
                            GameScreen.streakActive = true;
                            GameScreen.streakText = null;
                            GameScreen.streakText = Integer.toString(GameScreen.streak);
                            GameScreen.showNumber = true;
                            GameScreen.shakeStep = 0;
                            GameScreen.lastHitTime = System.currentTimeMillis();
                        } else {
                            GameScreen.registerHit();
                        }
                        if (skill == null) {
                            int energyGain;
                            if (GameScreen.streak < 20) {
                                energyGain = 2;
                            } else if (GameScreen.streak < 50) {
                                energyGain = 3;
                            } else {
                                energyGain = 4;
                            }
                            attacker.gainEnergy(energyGain, false);
                            BattleGame.updateBarWidths();
                        }
                    }
                    this.hp -= damage;
                    if (this.category == 0) {
                        GameScreen.flashBorder = true;
                    }
                    // Category 7 returns here, before the clamp and death handling below. Its hp
                    // can drop below 0 and dead is not set on this path.
                    if (this.category == 7) {
                        final SpriteSet hitEffect = (critical != 0) ? BattleSprite.effectCrit : BattleSprite.effectHit;
                        this.setCastEffect(hitEffect, this.pixelX, this.pixelY - TileMap.tileHeight - 4, 60, (BattleGame.random.nextInt() & 1) == 0);
                        this.projectileActive = true;
                        this.updateTargetBar();
                        return true;
                    }
                    // Example: with baseMaxHp 200, a category 2 actor at 50 hp or less gets unit
                    // effect 34 on each hit while no dialog is open.
                    if (this.category == 2 && this.hp <= this.baseMaxHp >> 2 && !this.dialogOpen) {
                        ActionHandler.setUnitEffect((byte) this.typeId, (byte) 0, (byte) 34, (byte) 0, true, false);
                    }
                    if (this.hp <= 0) {
                        this.hp = 0;
                        // Each non-player actor is handed to BattleGame.addToOwner once, when it
                        // first reaches 0 hp. category 0 is clamped at 0 but never marked dead
                        // here.
                        if (this.category != 0 && !this.dead) {
                            BattleGame.addToOwner(this);
                            this.dead = true;
                            if (this.category == 2 || this.category == 3) {
                                this.pendingSpecial = true;
                            }
                            this.dialogOpen = false;
                        }
                    }
                    // At 0 hp, category 11 goes straight to state 24, an airborne actor is pushed
                    // back, and others enter the hurt push-back.
                    if (this.hp == 0) {
                        this.idle = false;
                        if (this.category == 11) {
                            this.state = 24;
                        } else if (this.airborne) {
                            this.startAttack(dir, false);
                        } else {
                            this.enterHurt(dir, true, true);
                        }
                    } else {
                        final SpriteSet hitEffect = (critical != 0) ? BattleSprite.effectCrit : BattleSprite.effectHit;
                        this.setCastEffect(hitEffect, this.pixelX, this.pixelY - TileMap.tileHeight - 4, 60, (BattleGame.random.nextInt() & 1) == 0);
                        this.projectileActive = true;
                        // Surviving targets react by priority: forceMove push-back, then applyHit
                        // knock-back of 2 tiles at speed 4, then a player counter knockdown, then
                        // a flinch unless passive.
                        if (forceMove) {
                            if (this.category != 11) {
                                if (this.airborne) {
                                    this.startAttack(dir, false);
                                } else {
                                    this.enterHurt(dir, true, false);
                                }
                                this.idle = false;
                            } else {
                                this.resetBattle();
                            }
                        } else if (applyHit) {
                            this.setFrameSet((byte) 4, true);
                            this.tryMove(dir, 2, 4);
                            this.idle = false;
                        } else if (applyCounter && attacker.category == 0) {
                            this.jumpHeight = -1;
                            if (this.airborne) {
                                this.startKnockdown(5, true);
                            } else {
                                this.startKnockdown(10, false);
                            }
                            this.idle = false;
                        } else if (!this.passive) {
                            if (this.state != 1) {
                                this.direction = dir;
                                if (this.direction == 2) {
                                    this.sideIndex = 1;
                                } else if (this.direction == 3) {
                                    this.sideIndex = 0;
                                }
                            }
                            if (this.airborne) {
                                if (attacker.category == 0) {
                                    this.jumpHeight = -1;
                                    this.startKnockdown(5, true);
                                } else if (attacker.category == 5 || attacker.category == 4) {
                                    this.idle = false;
                                }
                            } else {
                                this.setFrameSet((byte) 4, true);
                                // Only a critical from a non-player attacker pushes a grounded
                                // flinching actor 4 tiles at speed 6.
                                if (critical != 0 && attacker.category != 0) {
                                    this.tryMove(dir, 4, 6);
                                }
                                this.idle = true;
                            }
                        }
                    }
                    // typeId 0 refreshes the shared bars and counts a hurt. Any other actor
                    // refreshes its own target bar.
                    if (this.typeId == 0) {
                        BattleGame.updateBarWidths();
                        BattleGame.selectActor(attacker, false);
                        GameScreen.hurtCount++;
                    } else {
                        this.updateTargetBar();
                    }
                    result = 1;
                }
            } else {
                result = 0;
            }
        } else {
            result = 0;
        }
        return result != 0;
    }

    /**
     * Returns hp actually gained, 0 in state 5. Example: hp 90 of 100 healed by 30 ends at 100,
     * shows "+10" and returns 10.
     */
    public final int heal(final int amount, final boolean showText) {
        int gained;
        if (this.state == 5) {
            gained = 0;
        } else {
            final int previousHp = this.hp;
            this.hp += amount;
            final int maxHp = this.getMaxHp();
            if (this.hp > maxHp) {
                this.hp = maxHp;
            }
            if (showText) {
                BattleGame.textBuffer.delete(0, BattleGame.textBuffer.length());
                BattleGame.textBuffer.append("+").append(this.hp - previousHp);
                this.effects.addElement(new FloatEffect((byte) 4, BattleGame.textBuffer.toString(), null));
                ++this.effectCount;
            }
            gained = this.hp - previousHp;
        }
        return gained;
    }

    /**
     * This shares lastCycleTick with cycleFrameSlow and advanceFrameTimedNoWrap.
     */
    public final void advanceFrameTimed(final long interval) {
        final long systemTime = System.currentTimeMillis();
        if (systemTime - this.lastCycleTick >= interval) {
            this.lastCycleTick = systemTime;
            // Wraps to 0 after the last frame, like cycleFrameSlow.
            this.frameIndex = ++this.frameIndex >= this.currentFrames.frameCount ? (byte) 0 : this.frameIndex;
        }
    }

    /**
     * Same pattern as heal in short arithmetic, capped by getMaxEnergy and returning energy
     * actually gained, 0 in state 5.
     */
    public final int gainEnergy(final int amount, final boolean showText) {
        int gained;
        if (this.state == 5) {
            gained = 0;
        } else {
            final int previousMp = this.energy;
            this.energy += (short) amount;
            final short maxMp = this.getMaxEnergy();
            if (this.energy > maxMp) {
                this.energy = maxMp;
            }
            if (showText) {
                BattleGame.textBuffer.delete(0, BattleGame.textBuffer.length());
                BattleGame.textBuffer.append("+");
                BattleGame.textBuffer.append(this.energy - previousMp);
                this.effects.addElement(new FloatEffect((byte) 5, BattleGame.textBuffer.toString(), null));
                ++this.effectCount;
            }
            gained = this.energy - previousMp;
        }
        return gained;
    }

    /**
     * Same timer as advanceFrameTimed but does not wrap, so the caller must bound frameIndex.
     */
    public final void advanceFrameTimedNoWrap(final long interval) {
        final long systemTime = System.currentTimeMillis();
        if (systemTime - this.lastCycleTick >= interval) {
            this.lastCycleTick = systemTime;
            ++this.frameIndex;
        }
    }

    public final byte[] findFreeNeighbour(final int tx, final int ty) {
        if (this.scanOffsets == null) {
            this.scanOffsets = new byte[9][2];
        }
        // the tile itself followed by its eight neighbours
        this.scanOffsets[0][0] = (byte) (tx + 0);
        this.scanOffsets[0][1] = (byte) (ty + 0);
        this.scanOffsets[1][0] = (byte) (tx - 1);
        this.scanOffsets[1][1] = (byte) (ty - 1);
        this.scanOffsets[2][0] = (byte) (tx + 0);
        this.scanOffsets[2][1] = (byte) (ty - 1);
        this.scanOffsets[3][0] = (byte) (tx + 1);
        this.scanOffsets[3][1] = (byte) (ty - 1);
        this.scanOffsets[4][0] = (byte) (tx - 1);
        this.scanOffsets[4][1] = (byte) (ty + 0);
        this.scanOffsets[5][0] = (byte) (tx + 1);
        this.scanOffsets[5][1] = (byte) (ty + 0);
        this.scanOffsets[6][0] = (byte) (tx - 1);
        this.scanOffsets[6][1] = (byte) (ty + 1);
        this.scanOffsets[7][0] = (byte) (tx + 0);
        this.scanOffsets[7][1] = (byte) (ty + 1);
        this.scanOffsets[8][0] = (byte) (tx + 1);
        this.scanOffsets[8][1] = (byte) (ty + 1);
        for (int i = 0, count = this.scanOffsets.length; i < count; ++i) {
            // Picks one of rows 1 to 8 at random, so the centre row 0 is never returned. Nine
            // independent picks can repeat rows, and null comes back if none was walkable.
            final int pick = (BattleGame.random.nextInt() & 7) + 1;
            final byte x = this.scanOffsets[pick][0];
            final byte y = this.scanOffsets[pick][1];
            // Coordinates are in half-tile units: x must be below mapCols * 2 and the tile at [y
            // >> 1][x >> 1] must be non-negative. Example: (5,3) reads tileIds[1][2].
            if (x >= 0 && x < TileMap.mapCols << 1 && y >= 0 && y < TileMap.mapRows << 1 && TileMap.tileIds[y >> 1][x >> 1] >= 0) {
                return this.scanOffsets[pick];
            }
        }
        return null;
    }

    /**
     * Picks set setIndex for the current side. lastFrameIndex -1 differs from every valid frame
     * index.
     */
    protected final void setFrameSet(final byte setIndex, final boolean resetFrame) {
        this.currentFrames = null;
        this.currentFrames = this.frameSets[this.sideIndex + setIndex];
        if (resetFrame) {
            this.frameIndex = 0;
        }
        this.lastFrameIndex = -1;
    }

    public abstract void setFacing(int direction);

    final void startKnockdown(final int height, final boolean resume) {
        // A running knockdown is only restarted when resume is set, which updateKnockdown and
        // airborne hits use.
        if (this.airborne && !resume) {
            return;
        }
        this.airborne = true;
        this.state = 52;
        this.setFrameSet((byte) 6, false);
        // Shows the last frame of set 6 for the whole arc.
        this.frameIndex = (byte) (this.currentFrames.frameCount - 1);
        this.recoiling = true;
        // A fresh knockdown resets the arc, records the ground line and arms the single bounce. A
        // resumed one keeps them.
        if (!resume) {
            this.recoilOffset = 0;
            this.pendingRecoil = true;
            this.baseY = this.pixelY;
        }
        if (this.jumpHeight == -1) {
            this.jumpHeight = (byte) height;
        }
        this.idle = false;
    }

    /**
     * One timer shared by the effectFrameB overlay, the projectile and the dodge overlay. Returns
     * true and restarts the timer once interval ms have passed.
     */
    final boolean checkTimer(final long interval) {
        final long systemTime = System.currentTimeMillis();
        final boolean due = systemTime - this.lastEffectTick >= interval;
        if (due) {
            this.lastEffectTick = systemTime;
        }
        return due;
    }

    protected final void stepMoveAnimation() {
        // Moves moveStep px per call in direction. Example: moveStep 3 takes four calls to reach
        // 12, registering the new tile on the first.
        this.stepProgress += this.moveStep;
        if (this.direction == 0) {
            this.pixelY -= this.moveStep;
            if (this.stepProgress == this.moveStep) {
                BattleGame.moveUnit(this, this.tileX, this.tileY - 1);
            }
            if (this.autoMove) {
                final int viewY = BattleGame.viewOriginY - this.moveStep;
                // Same scroll rule as updateForcedMove, but drifting offsetX/Y directly.
                if (TileMap.isYInBounds(viewY) && this.offsetY <= 0) {
                    TileMap.setViewOrigin(BattleGame.viewOriginX, viewY);
                } else {
                    this.offsetY -= this.moveStep;
                }
            }
        } else if (this.direction == 1) {
            this.pixelY += this.moveStep;
            if (this.stepProgress == this.moveStep) {
                BattleGame.moveUnit(this, this.tileX, this.tileY + 1);
            }
            if (this.autoMove) {
                final int viewY = BattleGame.viewOriginY + this.moveStep;
                if (TileMap.isYInBounds(viewY) && this.offsetY >= 0) {
                    TileMap.setViewOrigin(BattleGame.viewOriginX, viewY);
                } else {
                    this.offsetY += this.moveStep;
                }
            }
        } else if (this.direction == 2) {
            this.pixelX -= this.moveStep;
            if (this.stepProgress == this.moveStep) {
                BattleGame.moveUnit(this, this.tileX - 1, this.tileY);
            }
            if (this.autoMove) {
                final int viewX = BattleGame.viewOriginX - this.moveStep;
                if (TileMap.isXInBounds(viewX) && this.offsetX <= 0) {
                    TileMap.setViewOrigin(viewX, BattleGame.viewOriginY);
                } else {
                    this.offsetX -= this.moveStep;
                }
            }
        } else if (this.direction == 3) {
            this.pixelX += this.moveStep;
            if (this.stepProgress == this.moveStep) {
                BattleGame.moveUnit(this, this.tileX + 1, this.tileY);
            }
            if (this.autoMove) {
                final int viewX = BattleGame.viewOriginX + this.moveStep;
                if (TileMap.isXInBounds(viewX) && this.offsetX >= 0) {
                    TileMap.setViewOrigin(viewX, BattleGame.viewOriginY);
                } else {
                    this.offsetX += this.moveStep;
                }
            }
        }
        if (!this.idle) {
            this.cycleFrameFast();
        }
        // The step ends at 12 px and state returns to 0. Non-player actors also stop following,
        // but the player's autoMove persists.
        if (this.stepProgress >= 12) {
            this.state = 0;
            this.stepProgress = 0;
            if (this.typeId != 0) {
                this.autoMove = false;
            }
        }
    }

    public abstract void update(int keyCode);

    /**
     * Pushes the actor back in its new direction with frame set 6 and state 12. Guards reject
     * states 12, 24 and 16, categories 7, 10 and 11, and the passive typeId 0 actor.
     */
    public final void startAttack(final int dir, final boolean reverse) {
        if (this.state == 12 || this.state == 24 || this.state == 16) {
            return;
        }
        if (this.category == 7 || this.category == 10 || this.category == 11) {
            return;
        }
        if (this.typeId == 0 && this.passive) {
            return;
        }
        if (this.stepProgress != 0 && !this.turnQueued) {
            this.queuedDirection = this.direction;
            this.turnQueued = true;
        }
        this.direction = dir;
        this.state = 12;
        this.setFrameSet((byte) 6, true);
        this.moving = false;
        this.direction = dir;
        if (this.direction == 2) {
            this.sideIndex = 1;
        } else if (this.direction == 3) {
            this.sideIndex = 0;
        }
        // When the first tile is free, the push is 8 tiles at speed 6, or 2 tiles at speed 2 with
        // reverse set, which also drops any queued turn.
        if (BattleGame.canMove(this.tileX, this.tileY, 3 - BattleGame.getOpposite(this.sideIndex), true, false)) {
            this.moving = true;
            this.autoMove = this.category == 0;
            this.moveSteps = 8;
            this.stepTicks = 0;
            this.moveCode = 3 - BattleGame.getOpposite(this.sideIndex);
            this.moveSpeed = 6;
            this.targetOffsetX = this.offsetX;
            this.targetOffsetY = this.offsetY;
            if (reverse) {
                this.moveSteps = 2;
                this.moveSpeed = 2;
                this.turnQueued = false;
            }
        }
    }

    public final int getHp() {
        return this.hp;
    }

    protected final void addSkillKey(final byte key) {
        // Keys of 0 or below are ignored. The loop stops at an existing copy of key, and a full
        // array leaves the key out.
        if (key > 0) {
            for (int i = 0, count = this.skillKeys.length; i < count && this.skillKeys[i] != key; ++i) {
                if (this.skillKeys[i] == 0) {
                    this.skillKeys[i] = key;
                    if (this.skillLevels[i] == 0) {
                        this.skillLevels[i] = 1;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Example: [3,5,7,0] with key 5 becomes [3,7,0,0]. Only the first match is removed, and
     * skillLevels is not shifted.
     */
    protected final void removeSkillKey(final byte key) {
        for (int i = 0, count = this.skillKeys.length; i < count; ++i) {
            if (this.skillKeys[i] == key) {
                for (int last = this.skillKeys.length - 1; i < last; ++i) {
                    this.skillKeys[i] = this.skillKeys[i + 1];
                }
                this.skillKeys[this.skillKeys.length - 1] = 0;
                return;
            }
        }
    }

    /**
     * Clears per-battle movement, queue, effect and hurt state and records the current tile as the
     * last tile. Subclasses may override it.
     */
    protected void resetBattle() {
        this.offsetX = 0;
        this.offsetY = 0;
        this.commandQueueA.clear();
        this.commandQueueB.clear();
        this.stepProgress = 0;
        this.effects.removeAllElements();
        this.yAdjust = 0;
        this.dead = false;
        this.lastTileX = this.tileX;
        this.lastTileY = this.tileY;
        this.effectIndex = 0;
    }

    public final byte getSpeedFactor() {
        return this.speedFactor;
    }

    public final int getMaxHp() {
        int maxHp = this.baseMaxHp;
        if (this.category == 0) {
            // For category 0, max hp rises by the count in resources[2] times item 2's attack.
            // Example: base 100 with 3 items of 20 gives 160.
            final int n = BattleGame.resources[2];
            final ItemData item = ItemData.findById((byte) 2);
            if (item != null && n > 0) {
                maxHp += n * item.getAttack();
            }
        }
        return maxHp;
    }

    public final short getEnergy() {
        return this.energy;
    }

    public final short getMaxEnergy() {
        short maxEnergy = this.baseMaxEnergy;
        if (this.category == 0) {
            // For category 0, max energy rises by the count in resources[3] times item 3's
            // defense, added in short arithmetic.
            final int n = BattleGame.resources[3];
            final ItemData item = ItemData.findById((byte) 3);
            if (item != null && n > 0) {
                maxEnergy += (short) (n * item.getDefense());
            }
        }
        return maxEnergy;
    }

    public final short getAttack() {
        return this.attack;
    }

    public final short getDefense() {
        return this.defense;
    }
}
