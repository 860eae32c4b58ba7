package app.actor;

import app.game.SpriteSet;
import game.core.BattleGame;
import game.core.GameActor;
import game.core.GameScreen;
import game.core.ItemData;
import game.core.Script;
import game.core.Skill;
import game.core.TileMap;
import app.game.ui.ChatBubbles;

import java.util.Hashtable;
import java.util.Vector;

////////////////////////////////////////////////////////////////////////////////////////////////
// 怪物实体 — 怪物的完整生命周期：AI索敌、寻路、技能释放、掉落
////////////////////////////////////////////////////////////////////////////////////////////////
public final class Monster extends GameActor {
   /**
    * Loaded only by loadEffects for kind 38, where it also becomes the hit effect.
    */
   SpriteSet effect15;// 特效集合#15
   int blinkCounter;// 闪烁计数器（死亡渐隐）
   /**
    * Filled from template entries 11 to 13; updateDefeated picks one entry at random, and
    * deactivate nulls the array.
    */
   byte dropIds[];// 掉落物品ID列表（3个）
   /**
    * Set to 120 ms by chooseAction; tickCounter advances at most one frame per call once this much
    * time has passed since lastMoveTime.
    */
   private long attackInterval;// 攻击帧间隔时间
   SpriteSet effect16;// 特效集合#16
   /**
    * Built only for kind 30 in createSkillEntity, then handed to BattleGame and nulled on attack
    * frame 3, so a non-null value means a projectile is still waiting to fire.
    */
   Projectile projectiles[];// 子实体（投射物）
   /**
    * Passed to each actor hit by applyAreaEffect; null for a plain attack, and cleared when the
    * attack animation ends or the monster is deactivated.
    */
   private Skill pendingSkill;// 待释放技能
   /**
    * Throttles decisions: chooseAction and the chase step wait 2000 ms after it, and update clears
    * phase once 1000 ms have passed.
    */
   private long lastActionTime;// 上次行动时间
   long currentTime;// 当前时间
   /**
    * Used as the tile radius on both axes, so the player is noticed inside a 61 by 61 tile box
    * centred on the monster.
    */
   byte sightRange = 30;// 索敌视野范围
   /**
    * While Script contains this key, the idle tick removes it and skips that tick's idle animation
    * and wandering.
    */
   String cacheKey;// 脚本键名（r+类型）

////////////////////////////////////////
// 构造
/////////////////////////

// 怪物实例化，根据模板数据创建怪物实体
   public Monster(byte typeId, String[] stats, byte tileX, byte tileY, byte direction, byte facing, byte actorId, String name) {
      // Template entry 1 holds the kind; it goes to the superclass here and is parsed again by
      // loadConfig.
      super(typeId, Byte.parseByte(stats[1]), (byte) 3, name);
      this.facing = facing;// 设置朝向
      baseSpeed = 2;// 怪物基础移动速度
      // loadConfig must come first: loadFrames looks up frames and phaseLimit by this.kind, which
      // loadConfig sets.
      loadConfig(stats);
      // Frame sets must exist before setFacing, which selects action 0 from them.
      loadFrames();// 加载动画资源
      setFacing(direction);// 设置初始朝向
      // placeAt also derives pixelX and pixelY from the tile position.
      placeAt(tileX, tileY);// 设置初始位置
      // 记录初始格子坐标
      this.lastTileX = tileX;
      this.lastTileY = tileY;
      this.actorId = actorId;
      // textBuffer is shared, so it is cleared before building the key "r" + typeId, for example
      // "r30".
      BattleGame.textBuffer.delete(0, BattleGame.textBuffer.length());
      cacheKey = BattleGame.textBuffer.append("r").append(typeId).toString();
      // Needs kind from loadConfig to choose which effect file to load.
      loadEffects();
   }

////////////////////////////////////////
// 技能释放
/////////////////////////

// 创建技能子实体（投射物等），并触发技能效果
   private void createSkillEntity(Skill skill) {
      // Only kind 30 builds a projectile; every other kind leaves projectiles unchanged, so
      // updateAttack has nothing to release.
      switch (this.kind) {// 根据怪物类型找到关联的子实体
         case 30:
            this.projectiles = new Projectile[1];
            // Built from the player's pixelX and from pixelY minus 102 (120 - 12 - 6), with this
            // monster as source and the player as target.
            this.projectiles[0] = new Projectile(BattleGame.player.pixelX, BattleGame.player.pixelY 
               - 120 + 12 + 6, 2, this, BattleGame.player, 
               this.effect16, false, 90, 0, skill, 
               true, false, false, false);
            this.projectiles[0].setAnchor(BattleGame.player.tileY, BattleGame.player.tileX);// 设置投射物目标格子
            // The hit animation is placed 12 pixels below the player's pixelY.
            this.projectiles[0].startHitAnim(BattleSprite.effectSpark, 500L, BattleGame.player.pixelX, BattleGame.player.pixelY + 6 + 6);
            // Rewinds the shared effect16 set so each cast starts its animation from the first
            // frame.
            this.effect16.frameIndex = 0;
            break;
      }

   }

// 攻击范围判定，遍历攻击帧覆盖的格子并对命中目标造成伤害
   private void applyAreaEffect(boolean forceMove, boolean applyHit, boolean applyCounter) {
      // The current frame's partOffsets give left, right, top and bottom pixel edges of the hit
      // box relative to the monster; a frame with all four zero hits nothing.
      int left = this.currentFrames.partOffsets[this.frameIndex][0];
      byte right = this.currentFrames.partOffsets[this.frameIndex][1];
      byte top = this.currentFrames.partOffsets[this.frameIndex][2];
      byte bottom = this.currentFrames.partOffsets[this.frameIndex][3];
      if (left != 0 || right != 0 || top != 0 || bottom != 0) {
         // Adding half a tile (6 pixels) away from zero before dividing by the 12-pixel tile size
         // rounds to the nearest column: left -20 gives -26 / 12 = -2, right 15 gives 21 / 12 = 1,
         // so columns tileX-2 to tileX+1 are covered.
         if (left < 0) {
            left -= 6;
         } else {
            left += 6;
         }
      
         int startX = left / 12 + this.tileX;
         int endX = (right < 0 ? right - 6 : right + 6) / 12 + this.tileX;
      
         // 计算Y方向偏移：从Y1到Y2的格子范围（网格坐标 = tileY + Y偏移）
         // 负偏移保持不变，正偏移加满一格，确保完整覆盖攻击范围
         int topCells = (top < 0 ? top : top + 12) / 12;
         int row = this.tileY + topCells;
         int endY = (bottom < 0 ? bottom : bottom + 12) / 12 + this.tileY;
         // Grid rows and columns run to twice the map size, so the loops stop there, and negative
         // indices are skipped instead of read.
         for (; row <= endY && row < TileMap.mapRows << 1; row++) {
            if (row >= 0) {
               for (int col = startX; col <= endX && col < TileMap.mapCols << 1; col++) {
                  if (col >= 0) {
                     GameActor targetActor = BattleGame.grid[row][col];
                     if (targetActor != null) {
                        // Each actor found in a covered cell is attacked with the facing from that
                        // actor toward this monster and the skill of the current attack.
                        targetActor.attackTarget(this, BattleGame.facingBetween(targetActor, this), this.pendingSkill, forceMove, applyHit, applyCounter);
                     }
                  }
               }
            }
         }

      }
   }

////////////////////////////////////////
// 数据加载
/////////////////////////

// 从模板数组中解析怪物属性
   private void loadConfig(String[] stats) {
      // Template layout: entries 1 to 10 are stats, 11 to 13 drops, 14 to 16 skills; entry 0 is
      // not read here. A short array or a non-numeric entry throws.
      kind = Byte.parseByte(stats[1]);// 怪物ID
      stateCode = Byte.parseByte(stats[2]);// 怪物状态码
      baseMaxHp = Integer.parseInt(stats[3]);// 基础最大HP
      baseMaxEnergy = Short.parseShort(stats[4]);// 基础最大能量
      attack = Short.parseShort(stats[5]);// 攻击力
      baseDefense = Short.parseShort(stats[6]);// 基础防御
      defense = Short.parseShort(stats[7]);// 防御力
      hpBonusBase = Short.parseShort(stats[8]);// HP加成基础值
      defenseBase = Short.parseShort(stats[9]);// 防御基础值
      totalHp = Short.parseShort(stats[10]);// 总HP
      this.dropIds = new byte[3];// 掉落物品ID列表
      this.dropIds[0] = Byte.parseByte(stats[11]);// 掉落物品ID1
      this.dropIds[1] = Byte.parseByte(stats[12]);// 掉落物品ID2
      this.dropIds[2] = Byte.parseByte(stats[13]);// 掉落物品ID3
      this.skillKeys = new byte[3];// 技能ID列表
      this.skillKeys[0] = Byte.parseByte(stats[14]);// 技能ID1
      this.skillKeys[1] = Byte.parseByte(stats[15]);// 技能ID2
      this.skillKeys[2] = Byte.parseByte(stats[16]);// 技能ID3
      // Must follow the base stat assignments, since getMaxHp and getMaxEnergy are called after
      // them to fill hp and energy.
      this.hp = super.getMaxHp();// 初始化当前HP为最大HP
      this.energy = super.getMaxEnergy();// 初始化当前能量为最大能量
   }

////////////////////////////////////////
// 工具方法
/////////////////////////

// 格子范围内检测，判断目标是否在攻击范围内
   private boolean isInRange(GameActor target, int rangeX, int rangeY, boolean straightOnly) {
      // While a script executes, this always reports out of range, so idle monsters neither attack
      // nor chase during scripts.
      if (!Script.isExecuting()) {
         int dx = Math.abs(this.tileX - target.tileX);
         int dy = Math.abs(this.tileY - target.tileY);
         // Box test on tile distances: with ranges 4 and 1, a target 3 columns and 1 row away is
         // in range, one 2 rows away is not.
         if (dx <= rangeX && dy <= rangeY) {
            // With straightOnly, the target must also share a row or a column with this monster.
            if (straightOnly) {
               return (target.tileX == this.tileX) || 
                      (target.tileY == this.tileY);
            }
            return true;
         }
      }
      return false;
   }

// 帧计时器，返回是否到达下一帧
   private boolean tickCounter() {
      this.currentTime = System.currentTimeMillis();
      // Shares lastMoveTime as the frame timestamp; a late call still advances only one frame.
      if (this.currentTime - this.lastMoveTime >= this.attackInterval) {
         this.lastMoveTime = this.currentTime;
         this.frameIndex++;
         return true;
      }
      return false;
   }

////////////////////////////////////////
// 状态机: 待机（索敌、行动决策）
/////////////////////////

   private void updateIdle() {
      // 视野范围检测
      if (isInRange(BattleGame.player, sightRange, sightRange, false)) {
         // Kind 30 attacks from up to 8 tiles on either axis; other kinds need the player within 4
         // columns and on the same or an adjacent row.
         int dx = (this.kind == 30 ? 8 : 4);
         int dy = (this.kind == 30 ? 8 : 1);
         if (isInRange(BattleGame.player, dx, dy, false)) {
            // 目标在攻击范围内：面向目标并执行攻击
            this.direction = BattleGame.facingBetween(this, BattleGame.player);
            // Directions 2 and 3 select the flipped or unflipped frame side; other directions keep
            // the previous side.
            if (this.direction == 2) {
               sideIndex = 1;
            } else if (this.direction == 3) {
               sideIndex = 0;
            }
            chooseAction();
            return;
         } else {
            // Chasing replans at most once per 2000 ms after the last action; inside that window
            // the monster only runs its queued steps.
            if ((System.currentTimeMillis() - this.lastActionTime) > 2000) {
               byte next[] = findBestStep((byte) BattleGame.player.tileX, (byte) BattleGame.player.tileY);
               // A first element of -1 is taken to mean no free cell next to the player.
               if (next[0] != -1) {
                  // tryMoveTo returns false when already standing on the chosen cell or when no
                  // path exists, so the monster faces the player and tries an action in place.
                  if (!tryMoveTo(next[0], next[1])) {
                     this.direction = BattleGame.facingBetween(this, BattleGame.player);
                     if (this.direction == 2) {
                        sideIndex = 1;
                     } else if (this.direction == 3) {
                        sideIndex = 0;
                     }
                     chooseAction();
                     return;
                  }
               }
            }
         }

      }
      
      // Queue A, which tryMoveTo fills with path steps, is served before queue B, one command per
      // tick.
      if (!commandQueueA.isEmpty()) {
         super.applyCommand(commandQueueA);
      } else if (!commandQueueB.isEmpty()) {
         super.applyCommand(commandQueueB);
      } else {
         if (Script.containsKey(cacheKey)) {
            Script.remove(cacheKey);
         } else if (!this.keepFrame) {
            if (!this.frameDirty) {
               resetFacingFrame();
            }
            // Category 3 actors, speed-0 actors and actors not ready never wander; they only cycle
            // frames when frameDirty is set.
            if (this.category != 3 && this.baseSpeed != 0 && this.ready) {
               // 位置变化小于5格时通知到达，否则记录当前位置
               if (Math.abs(this.lastTileX - this.tileX) < 5 && 
                   Math.abs(this.lastTileY - this.tileY) < 5) {
                  BattleGame.wander(this);
               } else {
                  this.lastTileX = this.tileX;
                  this.lastTileY = this.tileY;
               }
            } else if (this.frameDirty) {
               super.cycleFrameSlow();
            }
         }
      }
   }

////////////////////////////////////////
// 状态机: 移动
/////////////////////////

   private void updateMove() {
      super.stepMoveAnimation();
   }

////////////////////////////////////////
// 状态机: 攻撃
/////////////////////////

   private void updateAttack() {
      if (tickCounter()) {
         switch (this.kind) {
            case 30:
               // lastFrameIndex makes the release happen once, even though frameIndex stays 3
               // across ticks where tickCounter returns false.
               if (this.frameIndex == 3 && this.lastFrameIndex != this.frameIndex) {
                  this.lastFrameIndex = this.frameIndex;
                  if (this.projectiles != null) {
                     BattleGame.addTask(this.projectiles[0]);
                     this.projectiles[0].trigger();
                     // After release the projectile belongs to BattleGame's task list and this
                     // monster drops its reference.
                     this.projectiles[0].setDuration(10L);
                     this.projectiles = null;
                  }
                  
               }
               break;
         }
         // Reaching frameCount ends the attack: facing frames are restored, state returns to idle,
         // and lastFrameIndex is reset to -1 so the next attack can release again.
         if (this.frameIndex == currentFrames.frameCount) {
            setFacing(this.direction);
            this.state = 0;
            this.pendingSkill = null;
            this.passive = false;
            this.lastFrameIndex = -1;
         } else {
            // Every other frame advance applies the hit box with all three hit flags false.
            applyAreaEffect(false, false, false);
         }
      }

   }

////////////////////////////////////////
// 状态机: 击退
/////////////////////////

   private void updateKnockback() {
      stepFrameFast();
      // The knockback ends on its second-to-last frame. Following an action it goes airborne, with
      // actionCode 28 it waits, otherwise it starts the defeat timer.
      if (this.frameIndex >= this.currentFrames.frameCount - 1) {
         if (airborne) {
            this.state = 52;
            actionCode = 24;
            commandQueueA.clear();
            // lastIdleTime starts the timer that updateDefeated measures.
            this.lastIdleTime = System.currentTimeMillis();
            super.updateKnockdown();
         } else if (actionCode == 28) {
            this.state = 28;
         } else {
            this.state = 24;
            this.lastIdleTime = System.currentTimeMillis();
         }
      }

   }

////////////////////////////////////////
// 状态机: 死亡（掉落与任务计数）
/////////////////////////

   private void updateDefeated() {
      // A monster stays knocked down for 1500 ms before it is removed or sent back to rest.
      if (System.currentTimeMillis() - this.lastIdleTime >= 1500) {
         // Non-zero hp means the monster survived the knockdown, so it rests and its phase is
         // cleared instead of being removed.
         if (hp == 0) {
            if (System.currentTimeMillis() - this.lastIdleTime >= 1500) {
               BattleGame.unregisterUnit(this);
               actionCode = -1;
               // The absolute random value modulo 3 picks one of the three drop slots.
               int idx = Math.abs(BattleGame.random.nextInt()) % 3;
               ItemData itemData = ItemData.findById(this.dropIds[idx]);
               // A drop id that findById does not resolve gives no item.
               if (itemData != null) {
                  new ItemDrop(100, itemData.getName(), itemData.getCategory(), (byte) this.tileX, (byte) this.tileY, itemData).spawnAt((byte) this.tileX, (byte) this.tileY);
               }

               // A monster with actorId 0 whose targetId is -1 or positive is queued through
               // addPending; every other defeated monster is deactivated directly.
               if (this.actorId == 0) {
                  if (this.targetId == -1 || (this.targetId > 0)) {
                     BattleGame.addPending(this);
                  } else {
                     this.deactivate();
                  }
               } else {
                  this.deactivate();
               }

               // questTable[0] holds the number of quest entries, each three bytes (monster id,
               // kill count, required total) starting at index 1. With 2 entries the limit is 6,
               // and entries sit at 1 and 4, the indices where i % 3 == 1.
               idx = (BattleGame.questTable[0] << 1) + BattleGame.questTable[0];
               for (int i = 1; i < idx; i++) {
                  if (i % 3 == 1 && BattleGame.questTable[i] == this.kind) {
                     // Counters stop at 126, leaving headroom in the byte; at the cap no increment
                     // or message happens.
                     if (BattleGame.questTable[i + 1] < 126) {
                        ++BattleGame.questTable[i + 1];
                        byte monsterId = BattleGame.questTable[i + 0];
                        byte count = BattleGame.questTable[i + 1];
                        byte total = BattleGame.questTable[i + 2];
                        // The displayed count is clamped, so extra kills still show total/total
                        // with the completion mark.
                        if (count > total) {
                           count = total;
                        }

                        ChatBubbles.addMessage(new StringBuffer().append("[任务]杀死").append(GameScreen.messageLines[monsterId - 30 - 1]).append(":").append(count).append("/").append(total).append(count == total ? "完成" : "").toString());
                     }
                     // Only the first quest entry for this kind is updated per kill.
                     return;
                  }
               }
               return;
            }

            if (++this.blinkCounter > 8) {
               renderable = false;
               if (this.blinkCounter >= 16) {
                  renderable = true;
                  this.blinkCounter = 0;
               }
            }
         } else {
            enterRest();
            phase = 0;
         }
      }
   }

////////////////////////////////////////
// 状态机: 受击
/////////////////////////

   private void updateRecover() {
      stepFrameFast();
      // Recovery ends after the last frame has played, restoring facing frames and clearing
      // actionCode.
      if (this.frameIndex >= this.currentFrames.frameCount) {
         this.state = 0;
         setFacing(this.direction);
         actionCode = -1;
      }

   }

////////////////////////////////////////
// 状态机: 蓄力
/////////////////////////

   private void updateWait() {
      // Every elapsed interval of 30 lowers yAdjust by 2; from 6 it takes three steps to reach 0,
      // then the defeat timer starts in state 24.
      if (GameScreen.instance.isIntervalElapsed(30)) {
         if (this.yAdjust <= 0) {
            this.yAdjust = 0;
            this.state = 24;
            this.lastIdleTime = System.currentTimeMillis();
         } else {
            this.yAdjust -= 2;
         }
      }

   }

////////////////////////////////////////
// 状态机: 击飞
/////////////////////////

   private void updateAirborne() {
      super.updateKnockdown();
   }

////////////////////////////////////////
// 状态机: 出场
/////////////////////////

   private void updateSpawn() {
      super.cycleFrameSlow();
      // Stays in the spawn state, cycling frames slowly, until projectileActive becomes false.
      if (!projectileActive) {
         this.state = 0;
      }

   }

////////////////////////////////////////
// 状态机: 播放动画
/////////////////////////

   private void updateNamedAnimation() {
      // Plays frames at 120 ms each without wrapping and returns to idle on the last frame.
      super.advanceFrameTimedNoWrap(120L);
      if (frameIndex >= currentFrames.frameCount - 1) {
         this.state = 0;
         // keepFrame stops the idle state from resetting this last frame.
         this.keepFrame = true;
      }

   }

////////////////////////////////////////
// AI决策
/////////////////////////

   private void chooseAction() {
      // Acts only from the idle state and at most once per 2000 ms; otherwise it either resets to
      // the facing frame or cycles frames slowly.
      if (System.currentTimeMillis() - this.lastActionTime >= 2000 && this.state == 0) {
         // A random bit picks plain attack (0) or the first skill (1). When phaseLimit is 1,
         // phase 1 folds back to 0.
         this.phase = (byte) (Math.abs(BattleGame.random.nextInt()) & 1);
         if (this.phase >= phaseLimit) {
            this.phase -= phaseLimit;
         }
         Skill skill = null;
         switch (this.phase) {
            case 0:// 攻撃循环
               setAction((byte) 8);
               break;
            case 1:// 技能循环
               skill = Skill.findSkill(this.skillKeys[0]);
               setAction((byte) 10);
               // Only the first skill builds a projectile, which updateAttack releases on frame 3.
               createSkillEntity(skill);
               break;
            case 2:// 技能循环
               skill = Skill.findSkill(this.skillKeys[1]);
               setAction((byte) 12);
               break;
            case 3:// 技能循环
               skill = Skill.findSkill(this.skillKeys[2]);
               setAction((byte) 14);
               break;
         }
         this.attackInterval = 120L;
         this.lastActionTime = System.currentTimeMillis();
         // State 3 runs updateAttack next tick; passive stays true until the attack animation
         // ends.
         this.state = 3;// 进入攻击状态
         this.passive = true;
         this.pendingSkill = skill;
         System.gc();// 进入攻击后主动触发GC
      } else if (!frameDirty) {
         resetFacingFrame();
      } else {
         super.cycleFrameSlow();
      }
   }

////////////////////////////////////////
// 生命周期
/////////////////////////

// 怪物逻辑重置，清理所有状态回到初始值
   private void deactivate() {
      // State 5 has no case in update's switch, so after this no state handler runs for the
      // monster.
      this.projectiles = null;
      this.pendingSkill = null;
      this.dropIds = null;
      turnQueued = false;
      renderable = false;
      state = 5;
      cacheKey = null;
      hitVisible = false;
      super.reset(false);
   }

////////////////////////////////////////
// 精灵加载
/////////////////////////

// 按怪物类型加载对应特效资源
   private void loadEffects() {
      switch (this.kind) {
         case 30:// 特效#16
            // The null check keeps a monster from reloading its effect file.
            if (this.effect16 == null) {
               SpriteSet.loadFile("ef16", null);// 加载ef16资源
               this.effect16 = SpriteSet.getSet("ef16_0", false);
            }
            break;
         case 38:// 特效#15
            if (this.effect15 == null) {
               SpriteSet.loadFile("ef15", null);
               this.effect15 = SpriteSet.getSet("ef15_0", false);
               // Kind 38 also installs ef15 as its hit effect with the values 10 and 90, and shows
               // it.
               super.setHitEffect(this.effect15, 0, 6 + 4, 90);
               this.hitVisible = true;
            }
            break;
      }

   }

////////////////////////////////////////
// 移动系统
/////////////////////////

   // 尝试移动到目标格子，计算寻路路径并生成移动指令
   private boolean tryMoveTo(byte targetX, byte targetY) {
      if (targetX == this.tileX && targetY == this.tileY) {
         return false;
      }
      // Steps already queued are left to finish; no replanning happens until queue A is empty.
      if (!commandQueueA.isEmpty()) {
         return true;
      }
      Vector path = TileMap.findPath(this.tileX, this.tileY, targetX, targetY, true);
      int pathLen = path.size();
      if (pathLen > 0) {
         int currentX = this.tileX;
         int currentY = this.tileY;
         // Index 0 is the starting cell, so steps begin at 1, each direction taken from the
         // previous point to the next.
         for (int k = 1; k < pathLen; k++) {
            byte point[] = (byte[]) path.elementAt(k);
            byte dir = BattleGame.relativeDirection(currentX, currentY, point[0], point[1]);
            GameActor.queueStepCommand(baseSpeed, dir, false, false, commandQueueA);
            currentX = point[0];
            currentY = point[1];
         }
         return true;
      }
      // frameDirty makes the idle state cycle frames slowly instead of snapping back to the facing
      // frame.
      frameDirty = true;
      return false;
   }

////////////////////////////////////////
// 工具方法
/////////////////////////

   // 索敌算法：检查目标周围的8个候选格子，找出离自身最近的可站立格子
   private byte[] findBestStep(byte targetX, byte targetY) {
      // Candidates sit 2 columns or 1 row from the target, inside the 4 by 1 attack box used by
      // most kinds.
      int distX = 2;
      int distY = 1;// 横向距离2格，纵向距离1格
      // 填充以targetX, targetY为中心的8个候选格子
      GameActor.neighbourOffsets[0][0] = (byte) (targetX - distX);
      GameActor.neighbourOffsets[0][1] = (byte) (targetY - distY);// 左上
      GameActor.neighbourOffsets[1][0] = (byte) (targetX - distX);
      GameActor.neighbourOffsets[1][1] = targetY;// 左中
      GameActor.neighbourOffsets[2][0] = (byte) (targetX - distX);
      GameActor.neighbourOffsets[2][1] = (byte) (targetY + distY);// 左下
      GameActor.neighbourOffsets[3][0] = (byte) (targetX + distX);
      GameActor.neighbourOffsets[3][1] = (byte) (targetY - distY);// 右上
      GameActor.neighbourOffsets[4][0] = (byte) (targetX + distX);
      GameActor.neighbourOffsets[4][1] = targetY;// 右中
      GameActor.neighbourOffsets[5][0] = (byte) (targetX + distX);
      GameActor.neighbourOffsets[5][1] = (byte) (targetY + distY);// 右下
      GameActor.neighbourOffsets[6][0] = targetX;
      GameActor.neighbourOffsets[6][1] = (byte) (targetY - distY);// 上中
      GameActor.neighbourOffsets[7][0] = targetX;
      GameActor.neighbourOffsets[7][1] = (byte) (targetY + distY);// 下中
      int minDist = 10000;
      int count = GameActor.neighbourOffsets.length;
      int bestIndex = -1;
      for (int i = 0; i < count; i++) {
         byte nx = GameActor.neighbourOffsets[i][0];
         byte ny = GameActor.neighbourOffsets[i][1];
         if (nx >= 0 && nx < (TileMap.mapCols << 1) && 
             ny >= 0 && ny < (TileMap.mapRows << 1)) {
            // A cell qualifies when its map tile id is non-negative and the grid cell is empty,
            // holds this monster, or holds a category 6 actor.
            if (TileMap.tileIds[ny >> 1][nx >> 1] >= 0 && 
                (BattleGame.grid[ny][nx] == null || 
                 BattleGame.grid[ny][nx] == this || 
                 BattleGame.grid[ny][nx].category == 6)) {
               // 计算到当前位置的距离
               int dist = (nx - this.tileX) * (nx - this.tileX) + 
                          (ny - this.tileY) * (ny - this.tileY);
               if (dist < minDist) {
                  minDist = dist;
                  bestIndex = i;
               }
            }
         }
      }
      return bestIndex == -1 ? GameActor.noTarget : GameActor.neighbourOffsets[bestIndex];
   }

   // 设置动画
   private void setAction(byte actionIndex) {
      setFrameSet(actionIndex, true);
      this.idle = false;
   }
   
   // 加载帧
   private int loadFrame(int index) {
      // 生成缓存键名 rX_Y
      BattleGame.textBuffer.setLength(0);
      // Even slots come from this kind's file cache under "r<kind>_<index>", and the following odd
      // slot holds a flipped clone, registered in SpriteSet.setCache under the odd key. Index 0
      // fills slots 0 and 1 and returns 2.
      this.frameSets[index] = (SpriteSet) this.frameCache.get(BattleGame.textBuffer.append("r").append(this.kind).append("_").append(index).toString());
      // 创建左右翻转帧
      this.frameSets[++index] = SpriteSet.cloneFlipped(this.frameSets[index - 1], 2);
      // 生成缓存键名 rX_Y
      BattleGame.textBuffer.setLength(0);
      SpriteSet.setCache.put(BattleGame.textBuffer.append("r").append(this.kind).append("_").append(index).toString(), this.frameSets[index]);
      return ++index;
   }

   // 更新怪物动画集合
   @Override
   public final void loadFrames() {
      // 从已加载的同类型实例获取动画资源
      int mapKind = this.kind < 0 ? -this.kind : this.kind;
      GameActor template = BattleGame.findUnitByKind(mapKind);
      // Monsters of the same kind share one cache and one frame array, so changes to either affect
      // all of them.
      if (template != null) {
         this.frameCache = template.frameCache;
         this.frameSets = template.frameSets;
      } else {
         // 首次为此怪物ID创建新的缓存与精灵集合
         this.phaseLimit = 3;
         // phaseLimit is set only on this branch, from speedClass of the kind.
         this.phaseLimit = GameActor.speedClass(this.kind);
         this.frameSets = new SpriteSet[14];// 14 = 7动作 × 左右2方向
         this.frameCache = new Hashtable<>();
         BattleGame.textBuffer.setLength(0);
         SpriteSet.loadFile(BattleGame.textBuffer.append("r").append(this.kind).toString(), this.frameCache);
         // Seven calls of loadFrame fill all 14 slots in pairs.
         for (int index = 0; index < 14; index = loadFrame(index)) {}
      }
   }

   // 更新实体位置与像素坐标
   @Override
   public final void placeAt(byte x, byte y) {
      this.tileX = x;
      this.tileY = y;
      // 像素坐标：X取格子中心，Y取格子顶边
      this.pixelX = (x * 12 + 6);
      this.pixelY = (y * 12);
   }

   // 设置朝向并切换回动作0
   @Override
   public final void setFacing(int direction) {
      this.direction = direction;
      // 更新侧向索引以匹配翻转帧
      if (this.direction == 2) {
         sideIndex = 1;
      } else if (this.direction == 3) {
         sideIndex = 0;
      }
      // 重置为动作0
      super.setFrameSet((byte) 0, true);
      // Clearing keepFrame lets the idle state reset frames again after a finished named
      // animation.
      this.keepFrame = false;
   }

   // 每帧更新怪物的移动、动画和状态逻辑
   @Override
   public final void update(int keyCode) {
      // 非类别3的实体超过1秒未行动时重置阶段
      if (this.category != 3 && this.phase != 0 && 
          (System.currentTimeMillis() - this.lastActionTime) > 1000) {
         this.phase = 0;
      }
      // 处理正在进行的像素位置插值
      if (this.moving) {
         super.updateForcedMove();
      }
      // While idle is set, the state machine is skipped; once the action's frames run out, the
      // monster returns to standing and its action timer restarts.
      if (this.idle) {
         stepFrameSlow();
         if (this.frameIndex >= this.currentFrames.frameCount) {
            this.frameIndex = 0;
            this.resetToStand();
            this.phase = 0;
            this.lastActionTime = System.currentTimeMillis();
         }
      } else {
         // 处理排队中的转向
         if (turnQueued && this.state != 12 && this.state != 28 && 
             actionCode != 28 && this.state != 24 && this.state != 52) {
            this.direction = this.queuedDirection;
            this.state = 1;
            this.setFrameSet((byte) 2, true);
            this.turnQueued = false;
         }
         // States without a case, such as 5 set by deactivate, do nothing here.
         switch (this.state) {
            case 0:// 待机索敌
               updateIdle();
               break;
            case 1:
               updateMove();
               break;
            case 3:
               updateAttack();
               break;
            case 12:
               updateKnockback();
               break;
            case 16:
               updateRecover();
               break;
            case 24:
               updateDefeated();
               break;
            case 28:
               updateWait();
               break;
            case 32:
               updateNamedAnimation();
               break;
            case 46:
               updateSpawn();
               break;
            case 52:
               updateAirborne();
               break;
         }
      }
   }

}
