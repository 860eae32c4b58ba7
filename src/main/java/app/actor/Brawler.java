/*
 * Runs one map actor that closes in on the player and attacks, as a state machine that update
 * dispatches on each tick. Stats come from a string row in the shared ResourceTable. Frames load
 * once per absolute kind and are shared with later actors of that kind. In state 0 the actor moves
 * to a free tile beside the player and starts an attack through chooseAttack, waiting in state 58
 * and then playing frames in state 3, where each advanced frame hits the actors under the frame's
 * part offsets. States 12 and 28 lead to state 24, which after 1.5 s either rests the actor or, at
 * zero hp, unregisters it, spawns its drop and queues it with addPending or resets it.
 */
package app.actor;

import app.game.SpriteSet;
import game.core.BattleGame;
import game.core.GameActor;
import game.core.GameScreen;
import game.core.ItemData;
import game.core.Script;
import game.core.Skill;
import game.core.Strings;
import game.core.TileMap;
import app.util.ResourceTable;

import java.util.Hashtable;
import java.util.Vector;

public final class Brawler extends GameActor {
   /**
    * Milliseconds between attack frames in attackStep; chooseAttack sets it to 120 before each
    * attack.
    */
   private long actionInterval;
   /**
    * Time read by the latest advanceStep call.
    */
   long lastTick;
   /**
    * Item made by createDrop at construction and spawned in dyingStep; null when the chosen id
    * matched no item or once it has been spawned.
    */
   ItemDrop drop;
   /**
    * Holds the grid cell being processed in interactNearby and is only meaningful during that
    * loop.
    */
   GameActor targetActor;
   /**
    * Read in attackStep to hold the last frame for kind 43 and dropped when an attack ends.
    */
   Projectile[] projectiles;
   /**
    * Skill passed to each actor hit in interactNearby; chooseAttack sets it and it is cleared when
    * the attack ends or the actor is deactivated.
    */
   private Skill skill;
   int blinkCounter;
   /**
    * Used only by hasElapsedSince and kept apart from lastMoveTime, so the 90 ms effect pacing
    * does not disturb attack frame timing.
    */
   long lastCheckTime;
   /**
    * "r" followed by the id; idleBehavior removes a Script entry under this key when no command is
    * queued.
    */
   String cacheKey;
   /**
    * Half-width in tiles of the square in which idleBehavior notices the player.
    */
   byte sightRange;
   /**
    * Three candidate item ids from stats 11 to 13; createDrop picks one of them.
    */
   public byte[] dropIds;
   /**
    * Shared by all instances: lookupStats needs initCache to have succeeded with no
    * releaseSharedCache since.
    */
   public static ResourceTable sharedCache;

   /**
    * stats is a row from lookupStats with at least 17 entries, and entry 1 is the kind passed to
    * the superclass. placeAt runs before createDrop, so the drop starts with this tile.
    */
   public Brawler(byte id, String[] stats, byte tileX, byte tileY, byte direction, boolean ready, byte facing, int actorId, String name) {
      super(id, Byte.parseByte(stats[1]), (byte)2, name);
      this.sightRange = 20;
      this.dropIds = null;
      this.facing = facing;
      this.ready = ready;
      this.baseSpeed = 2;
      this.loadStats(stats);
      this.loadFrames();
      this.setFacing(direction);
      this.placeAt(tileX, tileY);
      this.lastTileX = tileX;
      this.lastTileY = tileY;
      this.actorId = actorId;
      // The shared textBuffer is emptied first because other methods also build keys in it.
      BattleGame.textBuffer.delete(0, BattleGame.textBuffer.length());
      BattleGame.textBuffer.append("r").append(id);
      this.cacheKey = BattleGame.textBuffer.toString();
      // This must run after loadStats because it reads dropIds.
      this.createDrop();
      System.gc();
   }

   // hits every actor inside the area covered by the current frame's part offsets
   private void interactNearby(boolean forceMove, boolean applyHit, boolean applyCounter) {
      // Offsets are pixels relative to the actor for left, right, top and bottom; when all four
      // are zero the frame hits nothing.
      int left = this.currentFrames.partOffsets[this.frameIndex][0];
      byte right = this.currentFrames.partOffsets[this.frameIndex][1];
      byte top = this.currentFrames.partOffsets[this.frameIndex][2];
      byte bottom = this.currentFrames.partOffsets[this.frameIndex][3];
      if(left != 0 || right != 0 || top != 0 || bottom != 0) {
         // Horizontal edges are pushed 6 pixels outward, then divided by the 12-pixel tile width
         // with truncation toward zero. For example, left -20 gives -26/12 = -2 and right 20 gives
         // 26/12 = 2, so columns tileX-2 to tileX+2 are hit.
         if(left < 0) {
            left -= 6;
         } else {
            left += 6;
         }

         int startX = left / 12 + this.tileX;
         int endX = (right < 0 ? right - 6 : right + 6) / 12 + this.tileX;
         // Vertical edges only grow when positive: top -10 gives row offset 0 and bottom 5 gives
         // 17/12 = 1, so rows tileY to tileY+1 are hit.
         int rowOffset = (top < 0 ? top : top + 12) / 12;
         int row = this.tileY + rowOffset;
         int endY = (bottom < 0 ? bottom : bottom + 12) / 12 + this.tileY;
         // The grid has twice the map's rows and columns, and cells outside it are skipped.
         for(; row <= endY && row < TileMap.mapRows << 1; ++row) {
            if(row >= 0) {
               for(int col = startX; col <= endX && col < TileMap.mapCols << 1; ++col) {
                  if(col >= 0) {
                     this.targetActor = null;
                     this.targetActor = BattleGame.grid[row][col];
                     if(this.targetActor != null) {
                        // Each occupant receives the direction from itself to this actor and the
                        // current skill; attackStep passes false for all three flags.
                        this.targetActor.attackTarget(this, BattleGame.facingBetween(this.targetActor, this), this.skill, forceMove, applyHit, applyCounter);
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Parses entries 1 to 16 in order. A missing entry throws ArrayIndexOutOfBoundsException and a
    * non-numeric one throws NumberFormatException.
    */
   private void loadStats(String[] stats) {
      this.kind = Byte.parseByte(stats[1]);
      this.stateCode = Byte.parseByte(stats[2]);
      this.baseMaxHp = Integer.parseInt(stats[3]);
      this.baseMaxEnergy = Short.parseShort(stats[4]);
      this.attack = Short.parseShort(stats[5]);
      this.baseDefense = Short.parseShort(stats[6]);
      this.defense = Short.parseShort(stats[7]);
      this.hpBonusBase = Short.parseShort(stats[8]);
      this.defenseBase = Short.parseShort(stats[9]);
      this.totalHp = Short.parseShort(stats[10]);
      this.dropIds = new byte[3];
      this.dropIds[0] = Byte.parseByte(stats[11]);
      this.dropIds[1] = Byte.parseByte(stats[12]);
      this.dropIds[2] = Byte.parseByte(stats[13]);
      this.skillKeys = new byte[3];
      this.skillKeys[0] = Byte.parseByte(stats[14]);
      this.skillKeys[1] = Byte.parseByte(stats[15]);
      this.skillKeys[2] = Byte.parseByte(stats[16]);
      // hp and energy start at the maxima the superclass reports once the fields above are filled.
      this.hp = super.getMaxHp();
      this.energy = super.getMaxEnergy();
   }

   /**
    * A box test on tile distances: the target must be no more than rangeX columns and rangeY rows
    * away, and with straightOnly it must also share a row or column. For this actor at (10,5) and
    * a target at (13,6), ranges 4 and 1 give true, but straightOnly gives false. It is always
    * false while a script executes, so idleBehavior neither chases nor attacks during scripts.
    */
   private boolean isInRange(GameActor target, int rangeX, int rangeY, boolean straightOnly) {
      boolean inRange = false;
      if(!Script.isExecuting()) {
         int distanceX = Math.abs(this.tileX - target.tileX);
         int distanceY = Math.abs(this.tileY - target.tileY);
         if(distanceX <= rangeX && distanceY <= rangeY) {
            if(straightOnly) {
               if(target.tileX == this.tileX || target.tileY == this.tileY) {
                  inRange = true;
               }
            } else {
               inRange = true;
            }
         }
      }

      return inRange;
   }

   /**
    * Clears and drops the shared table; initCache must run again before lookupStats.
    */
   public static void releaseSharedCache() {
      if(sharedCache != null) {
         sharedCache.table.clear();
         sharedCache.table = null;
         sharedCache = null;
      }

   }

   private void createDrop() {
      // Picks one of the three item ids at random. The drop stays null when the id matches no
      // item.
      int index = Math.abs(BattleGame.random.nextInt()) % 3;
      ItemData item = ItemData.findById(this.dropIds[index]);
      if(item != null) {
         // The drop records the tile at construction; dyingStep spawns it at the tile where the
         // actor ends up.
         this.drop = new ItemDrop(100, item.getName(), item.getCategory(), (byte)this.tileX, (byte)this.tileY, item);
      }

   }

   /**
    * Runs in state 0.
    */
   private void idleBehavior() {
      // When the player is within sightRange on both axes, the actor attacks at 4 columns and 1
      // row or closer; otherwise it heads for a free tile beside the player at most once per 3 s
      // after the last rest.
      if(this.isInRange(BattleGame.player, this.sightRange, this.sightRange, false)) {
         if(this.isInRange(BattleGame.player, 4, 1, false)) {
            this.direction = BattleGame.facingBetween(this, BattleGame.player);
            if(this.direction == 2) {
               this.sideIndex = 1;
            } else if(this.direction == 3) {
               this.sideIndex = 0;
            }

            this.chooseAttack();
            return;
         }

         if(System.currentTimeMillis() - this.lastRestTime > 3000L) {
            byte targetX = (byte) BattleGame.player.tileX;
            byte targetY = (byte) BattleGame.player.tileY;
            byte[] tile = this.findNearestTile(targetX, targetY);
            // It attacks from where it stands when tryMoveTo returns false, meaning it is already
            // on the tile or no path exists. When steps were queued, control falls through and
            // queue A runs its first command this tick.
            if(tile[0] != -1 && !this.tryMoveTo(tile[0], tile[1])) {
               this.direction = BattleGame.facingBetween(this, BattleGame.player);
               if(this.direction == 2) {
                  this.sideIndex = 1;
               } else if(this.direction == 3) {
                  this.sideIndex = 0;
               }

               this.chooseAttack();
               return;
            }
         }
      }

      // Queue A is served before B, and the script key is removed only when both are empty.
      if(!this.commandQueueA.isEmpty()) {
         super.applyCommand(this.commandQueueA);
      } else if(!this.commandQueueB.isEmpty()) {
         super.applyCommand(this.commandQueueB);
      } else if(Script.containsKey(this.cacheKey)) {
         Script.remove(this.cacheKey);
      } else if(!this.keepFrame) {
         if(!this.frameDirty) {
            this.resetFacingFrame();
         }

         // Category 3, speed 0 or a not-ready actor never notify and only animate.
         if(this.category == 3 || this.baseSpeed == 0 || !this.ready) {
            if(this.frameDirty) {
               super.cycleFrameSlow();
            }

         } else if(Math.abs(this.lastTileX - this.tileX) < 5 && Math.abs(this.lastTileY - this.tileY) < 5) {
            BattleGame.wander(this);
         } else {
            this.lastTileX = this.tileX;
            this.lastTileY = this.tileY;
         }
      }
   }

   private void updateMoving() {
      super.stepMoveAnimation();
   }

   /**
    * State 3 advances one frame per actionInterval, and each advanced frame before the end runs
    * interactNearby. If the attack starts at frame 0 with frameCount 4, the hit test runs on
    * frames 1, 2 and 3.
    */
   private void attackStep() {
      if(this.advanceStep()) {
         // frameIndex equal to frameCount means the last frame has already been shown.
         if(this.frameIndex == this.currentFrames.frameCount) {
            // Kind 43 in phase 0 holds its last frame while the first projectile still has frames
            // left.
            if(this.kind == 43 && this.phase == 0 && this.projectiles != null && this.projectiles[0].frame <= this.projectiles[0].sheet.frameCount - 1) {
               this.frameIndex = (byte)(this.currentFrames.frameCount - 1);
            } else {
               if(this.projectiles != null) {
                  int length = this.projectiles.length;
                  for(int i = 0; i < length; ++i) {
                     this.projectiles[0] = null;
                  }

                  this.projectiles = null;
               }

               // Ending the attack returns to state 0 through setFacing and clears the skill, so
               // later hits cannot reuse it. It also clears passive, which chooseAttack set.
               this.frameIndex = 0;
               this.setFacing(this.direction);
               this.state = 0;
               this.skill = null;
               this.passive = false;
            }
         } else {
            this.interactNearby(false, false, false);
         }
      }

   }

   private void knockbackStep() {
      super.stepFrameFast();
      // Once the last frame is reached, the next state is 52 if airborne is set, 28 for action 28,
      // and otherwise 24 with the idle timer restarted.
      if(this.frameIndex >= this.currentFrames.frameCount - 1) {
         if(this.airborne) {
            this.state = 52;
            this.actionCode = 24;
            // Drops any commands still waiting in queue A.
            this.commandQueueA.clear();
         } else if(this.actionCode == 28) {
            this.state = 28;
         } else {
            this.state = 24;
            this.lastIdleTime = System.currentTimeMillis();
         }

      }
   }

   /**
    * State 24: nothing happens until 1.5 s after lastIdleTime, which knockbackStep and recoverStep
    * set on entering this state. With hp above zero the actor rests and its phase resets.
    */
   private void dyingStep() {
      if(System.currentTimeMillis() - this.lastIdleTime >= 1500L) {
         if(this.hp == 0) {
            if(System.currentTimeMillis() - this.lastIdleTime >= 1500L) {
               BattleGame.unregisterUnit(this);
               this.actionCode = -1;
               if(this.drop != null) {
                  this.drop.spawnAt((byte) this.tileX, (byte) this.tileY);
                  // Nulling the drop keeps it from spawning twice.
                  this.drop = null;
               }

               // With actorId 0 the actor goes to addPending when targetId is -1 or positive;
               // targetId 0 or below -1 deactivates it, as does any other actorId.
               if(this.actorId == 0) {
                  if(this.targetId == -1 || this.targetId > 0) {
                     BattleGame.addPending(this);
                     return;
                  }

                  this.deactivate();
                  return;
               }

               this.deactivate();
               return;
            }

            ++this.blinkCounter;
            if(this.blinkCounter > 8) {
               this.renderable = false;
               if(this.blinkCounter >= 16) {
                  this.renderable = true;
                  this.blinkCounter = 0;
                  return;
               }
            }
         } else {
            this.enterRest();
            this.phase = 0;
         }
      }

   }

   /**
    * State 16 plays the current frames once, then returns to state 0 facing the same direction,
    * with actionCode -1.
    */
   private void finishAction() {
      super.stepFrameFast();
      if(this.frameIndex >= this.currentFrames.frameCount) {
         this.state = 0;
         this.setFacing(this.direction);
         this.actionCode = -1;
      }
   }

   /**
    * State 5: effect frames advance at most once per 90 ms. After the last one, the actor is
    * unregistered and drops playerSkillLevels[0] + 2 copies of item 1, each on its own
    * findFreeNeighbour tile, so a value of 1 gives 3 drops.
    */
   private void explodeAndRemove() {
      if(this.effectFrame != null && this.hasElapsedSince(90) && ++this.effectIndex >= this.effectFrame.frameCount) {
         BattleGame.unregisterUnit(this);
         int i = 0;

         while(i < BattleSprite.playerSkillLevels[0] + 2) {
            ItemData item = ItemData.findById((byte)1);
            if(item != null) {
               byte[] tile = this.findFreeNeighbour((byte) this.tileX, (byte) this.tileY);
               (new ItemDrop(100, item.getName(), item.getCategory(), tile[0], tile[1], item)).spawnAt(tile[0], tile[1]);
            }

            ++i;
         }

         // Same release rule as dyingStep.
         if(this.actorId == 0) {
            if(this.targetId == -1 || this.targetId > 0) {
               BattleGame.addPending(this);
               return;
            }

            this.deactivate();
            return;
         }

         this.deactivate();
      }

   }

   /**
    * State 32 plays 90 ms frames and stops on the last one. keepFrame then keeps idleBehavior from
    * resetting the frame or wandering until setFacing clears it.
    */
   private void namedAnimationStep() {
      super.advanceFrameTimedNoWrap(90L);
      if(this.frameIndex >= this.currentFrames.frameCount - 1) {
         this.state = 0;
         this.keepFrame = true;
      }

   }

   private void recoverStep() {
      // Lowers yAdjust by one each time GameScreen reports 30 elapsed. From 3 it takes three
      // decrements and one more call to reach state 24, where the 1.5 s timer starts.
      if(GameScreen.instance.isIntervalElapsed(30)) {
         if(this.yAdjust <= 0) {
            this.yAdjust = 0;
            this.state = 24;
            this.lastIdleTime = System.currentTimeMillis();
         } else {
            --this.yAdjust;
         }

      }
   }

   private void airborneStep() {
      super.updateKnockdown();
   }

   /**
    * State 46 animates until projectileActive is cleared.
    */
   private void spawnStep() {
      super.cycleFrameSlow();
      if(!this.projectileActive) {
         this.state = 0;
      }

   }

   private void beginDelay() {
      // State 58 waits 1 s from the attack start, then starts the attack frames in state 3.
      if(System.currentTimeMillis() - this.attackStartTime > 1000L) {
         // Restarting lastRestTime here makes the 2 s cooldown in chooseAttack count from when the
         // attack frames begin.
         this.lastRestTime = System.currentTimeMillis();
         this.state = 3;
      }
   }

   private void chooseAttack() {
      long now = System.currentTimeMillis();
      Skill skill = null;
      // Within 2 s of the last rest, or outside state 0, it only animates.
      if(now - this.lastRestTime < 2000L || this.state != 0) {
         if(!this.frameDirty) {
            this.resetFacingFrame();
         } else {
            super.cycleFrameSlow();
         }

      } else {
         this.phase = (byte)(Math.abs(BattleGame.random.nextInt()) & 3);
         if(this.phase >= this.phaseLimit) {
            this.phase = 0;
         }

         this.phase = 0;
         switch(this.phase) {
         case 0:
            this.setAction((byte)8);
            break;
         case 1:
            skill = Skill.findSkill(this.skillKeys[0]);
            this.setAction((byte)10);
            break;
         case 2:
            skill = Skill.findSkill(this.skillKeys[1]);
            this.setAction((byte)12);
            break;
         case 3:
            skill = Skill.findSkill(this.skillKeys[2]);
            this.setAction((byte)14);
         }

         // Every attack steps its frames at 120 ms after a wait in state 58 and marks the actor
         // passive until attackStep ends it. The stored skill is what interactNearby passes to
         // each hit actor.
         this.actionInterval = 120L;
         this.state = 58;
         this.attackStartTime = now;
         this.passive = true;
         this.skill = skill;
      }
   }

   private boolean advanceStep() {
      boolean advanced;
      // Returns true at most once per actionInterval ms and moves frameIndex forward by one each
      // time. With 120 ms and calls 50 ms apart, it returns true on about every third call.
      if((this.lastTick = System.currentTimeMillis()) - this.lastMoveTime >= this.actionInterval) {
         this.lastMoveTime = this.lastTick;
         ++this.frameIndex;
         advanced = true;
      } else {
         advanced = false;
      }

      return advanced;
   }

   /**
    * Drops references, hides the actor and sets state 5 before the superclass reset.
    */
   private void deactivate() {
      this.projectiles = null;
      this.skill = null;
      this.dropIds = null;
      this.cacheKey = null;
      this.turnQueued = false;
      this.renderable = false;
      this.state = 5;
      super.reset(false);
   }

   public static void initCache() {
      try {
         // Builds the table once from Strings.roleTablePath. A failure is printed and leaves
         // sharedCache null, so lookupStats would then throw NullPointerException.
         if(sharedCache == null) {
            sharedCache = new ResourceTable(Strings.roleTablePath);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // queues up to two path steps towards the tile; false when already there or no path exists
   private boolean tryMoveTo(byte targetX, byte targetY) {
      boolean result;
      if(targetX == this.tileX && targetY == this.tileY) {
         result = false;
      } else if(!this.commandQueueA.isEmpty()) {
         result = true;
      } else {
         // Path entry 0 is skipped and entries 1 and 2 become step commands, each direction taken
         // from the previous position. A 5-entry path queues two steps; a 1-entry path queues none
         // but still returns true.
         Vector path = TileMap.findPath(this.tileX, this.tileY, targetX, targetY, true);
         int size = path.size();
         if(size > 0) {
            int fromX = this.tileX;
            int fromY = this.tileY;
            int i = 1;

            while(true) {
               if(i >= size || i > 2) {
                  result = true;
                  break;
               }

               byte[] step = (byte[])path.elementAt(i);
               byte dir = BattleGame.relativeDirection(fromX, fromY, step[0], step[1]);
               GameActor.queueStepCommand(this.baseSpeed, dir, false, false, this.commandQueueA);
               fromX = step[0];
               fromY = step[1];
               ++i;
            }
         } else {
            // With no path, frameDirty is set, and the false result makes idleBehavior attack from
            // here.
            this.frameDirty = true;
            result = false;
         }
      }

      return result;
   }

   // loads the frame set at the given slot and its mirrored copy into the next one
   private int loadFrame(int index) {
      // Called for even slots. It returns index + 2, so loadFrames fills slots 0 to 9 in five
      // calls. The flipped copy is registered in SpriteSet.setCache under the odd key.
      BattleGame.textBuffer.setLength(0);
      this.frameSets[index] = (SpriteSet)this.frameCache.get(BattleGame.textBuffer.append("r").append(this.kind).append("_").append(index).toString());
      ++index;
      this.frameSets[index] = SpriteSet.cloneFlipped(this.frameSets[index - 1], 2);
      BattleGame.textBuffer.setLength(0);
      SpriteSet.setCache.put(BattleGame.textBuffer.append("r").append(this.kind).append("_").append(index).toString(), this.frameSets[index]);
      ++index;
      return index;
   }

   // picks the free tile beside the target that is closest to this actor
   private byte[] findNearestTile(byte targetX, byte targetY) {
      // Candidates are grid cells two columns left and right of the target at rows -1, 0 and +1,
      // plus the cells directly above and below it.
      neighbourOffsets[0][0] = (byte)(targetX - 2);
      neighbourOffsets[0][1] = (byte)(targetY - 1);
      neighbourOffsets[1][0] = (byte)(targetX - 2);
      neighbourOffsets[1][1] = targetY;
      neighbourOffsets[2][0] = (byte)(targetX - 2);
      neighbourOffsets[2][1] = (byte)(targetY + 1);
      neighbourOffsets[3][0] = (byte)(targetX + 2);
      neighbourOffsets[3][1] = (byte)(targetY - 1);
      neighbourOffsets[4][0] = (byte)(targetX + 2);
      neighbourOffsets[4][1] = targetY;
      neighbourOffsets[5][0] = (byte)(targetX + 2);
      neighbourOffsets[5][1] = (byte)(targetY + 1);
      neighbourOffsets[6][0] = targetX;
      neighbourOffsets[6][1] = (byte)(targetY - 1);
      neighbourOffsets[7][0] = targetX;
      neighbourOffsets[7][1] = (byte)(targetY + 1);
      int bestDistance = 10000;
      int count = neighbourOffsets.length;
      int bestIndex = -1;

      for(int i = 0; i < count; ++i) {
         byte x = neighbourOffsets[i][0];
         byte y = neighbourOffsets[i][1];
         // A candidate must lie in the grid, sit on a map tile with id 0 or more (grid cells map
         // to tiles by halving), and be empty, this actor or a category 6 actor.
         if(x >= 0 && x < TileMap.mapCols << 1 && y >= 0 && y < TileMap.mapRows << 1 && TileMap.tileIds[y >> 1][x >> 1] >= 0 && (BattleGame.grid[y][x] == null || BattleGame.grid[y][x] == this || BattleGame.grid[y][x].category == 6)) {
            // Uses squared distance, and ties keep the earlier candidate. For a target at (10,4)
            // and this actor at (5,4), cell (8,4) scores 9 and beats (8,3) at 10.
            int distance = (x - this.tileX) * (x - this.tileX) + (y - this.tileY) * (y - this.tileY);
            if(distance < bestDistance) {
               bestDistance = distance;
               bestIndex = i;
            }
         }
      }

      // The returned row is part of neighbourOffsets and is rewritten by the next call, so callers
      // must read it at once.
      return bestIndex == -1?noTarget:neighbourOffsets[bestIndex];
   }

   private void setAction(byte frameSet) {
      this.setFrameSet(frameSet, true);
      // Clearing idle routes update through the state switch instead of the idle animation.
      this.idle = false;
   }

   public static String[] lookupStats(int id) {
      // Rows are keyed by the decimal id.
      return sharedCache.getStrings(new StringBuffer().append("").append(id).toString());
   }

   private boolean hasElapsedSince(int interval) {
      // Gates time like advanceStep but uses lastCheckTime and leaves frameIndex alone.
      long now = System.currentTimeMillis();
      boolean elapsed;
      if(now - this.lastCheckTime > interval) {
         this.lastCheckTime = now;
         elapsed = true;
      } else {
         elapsed = false;
      }

      return elapsed;
   }

   @Override
   public final void loadFrames() {
      int kind = this.kind;
      // A live actor with the same absolute kind lends its cache and frame sets, so kinds 4 and -4
      // read the file once.
      GameActor shared = BattleGame.findUnitByKind(kind < 0?-kind:kind);
      if(shared != null) {
         this.frameCache = shared.frameCache;
         this.frameSets = shared.frameSets;
      } else {
         this.phaseLimit = 1;
         // The phaseLimit is read by chooseAttack as the limit for the random phase.
         this.phaseLimit = GameActor.speedClass(this.kind);
         // Otherwise file "r" plus kind fills the cache, and slots 0 to 9 are filled as pairs of
         // loaded and flipped sets.
         this.frameSets = new SpriteSet[10];
         this.frameCache = new Hashtable();
         BattleGame.textBuffer.setLength(0);
         SpriteSet.loadFile(BattleGame.textBuffer.append("r").append(this.kind).toString(), this.frameCache);

         for(int index = 0; index < 10; index = this.loadFrame(index)) {
         }
      }

   }

   @Override
   public final void placeAt(byte x, byte y) {
      this.tileX = x;
      this.tileY = y;
      // Pixel x is the centre of a 12-pixel column and pixel y the row start: tile (3,2) gives
      // (42,24).
      this.pixelX = x * 12 + 6;
      this.pixelY = y * 12;
   }

   @Override
   public final void setFacing(int direction) {
      // Direction 2 selects side 1 and 3 selects side 0; any other direction keeps the previous
      // side. Every call drops the current state to 0 with frame set 0 and clears keepFrame.
      this.direction = direction;
      if(this.direction == 2) {
         this.sideIndex = 1;
      } else if(this.direction == 3) {
         this.sideIndex = 0;
      }

      this.state = 0;
      super.setFrameSet((byte)0, true);
      this.keepFrame = false;
   }

   @Override
   public final void update(int keyCode) {
      // A non-zero phase falls back to 0 one second after the last rest, except for category 3.
      if(this.category != 3 && this.phase != 0 && System.currentTimeMillis() - this.lastRestTime > 1000L) {
         this.phase = 0;
      }

      if(this.moving) {
         super.updateForcedMove();
      }

      // Idle plays its frames every 120 ms. The wrap calls resetToStand and restarts the rest
      // timer.
      if(this.idle && this.state != 5) {
         super.stepFrameSlow();
         if(this.frameIndex >= this.currentFrames.frameCount) {
            this.frameIndex = 0;
            this.resetToStand();
            this.phase = 0;
            this.lastRestTime = System.currentTimeMillis();
         }
      } else {
         // A queued turn becomes a move in state 1 with frame set 2. It waits while the actor is
         // in state 12, 24, 28 or 52 or has actionCode 28.
         if(this.turnQueued && this.state != 12 && this.state != 28 && this.actionCode != 28 && this.state != 24 && this.state != 52) {
            this.direction = this.queuedDirection;
            this.state = 1;
            this.setFrameSet((byte)2, true);
            this.turnQueued = false;
         }

         // States not listed are ignored.
         switch(this.state) {
         case 0:
            this.idleBehavior();
            return;
         case 1:
            this.updateMoving();
            return;
         case 3:
            this.attackStep();
            return;
         case 5:
            this.explodeAndRemove();
            return;
         case 12:
            this.knockbackStep();
            return;
         case 16:
            this.finishAction();
            return;
         case 24:
            this.dyingStep();
            return;
         case 28:
            this.recoverStep();
            return;
         case 32:
            this.namedAnimationStep();
            return;
         case 46:
            this.spawnStep();
            return;
         case 52:
            this.airborneStep();
            return;
         case 58:
            this.beginDelay();
            return;
         default:
            return;
         }
      }

   }
}
