/*
 * Drives an actor that never attacks: in state 0, update runs queued commands and script entries,
 * then wanders when the actor has speed and is ready, and otherwise loops its frames. pauseFor
 * parks it in state 2, where it only drains queues and script entries, and restoreState puts back
 * the saved state and direction. State 5 plays the effect frames at 90 ms each and then
 * unregisters the actor, while state 32 plays frames once and holds the last. Kind -1 builds no
 * frames and stays unrenderable, so update does nothing for it.
 */
package app.actor;

import app.game.SpriteSet;
import game.core.BattleGame;
import game.core.GameActor;
import game.core.Script;

import java.util.Hashtable;

public final class Mover extends GameActor {
   /**
    * Written by pauseFor and read by restoreState.
    */
   private byte savedState;
   /**
    * Timestamp for isCooldownReady.
    */
   long lastTickTime;
   private int savedDirection;
   /**
    * "r" followed by the id; update removes the Script entry under this key.
    */
   String cacheKey;
   /**
    * Effect frames loaded for kind 38 and set as its hit effect.
    */
   SpriteSet overlay;

   public Mover(String name, int id, byte kind, byte tileX, byte tileY, byte direction, boolean ready, byte category) {
      super(id, kind, (byte)1, name);
      this.ready = ready;
      this.category = category;
      // Kind -1 skips frame loading and setFacing, and renderable false keeps update idle; it is
      // still placed on its tile.
      if(kind == -1) {
         this.renderable = false;
      } else {
         this.loadFrames();
         this.setFacing(direction);
         // Kind 38 loads effect file ef15, registers set ef15_0 as its hit effect and makes it
         // visible.
         if(this.kind == 38 && this.overlay == null) {
            SpriteSet.loadFile("ef15", null);
            this.overlay = SpriteSet.getSet("ef15_0", false);
            super.setHitEffect(this.overlay, 0, 10, 90);
            this.hitVisible = true;
         }
      }

      this.placeAt(tileX, tileY);
      this.lastTileX = tileX;
      this.lastTileY = tileY;
      BattleGame.textBuffer.delete(0, BattleGame.textBuffer.length());
      this.cacheKey = BattleGame.textBuffer.append("r").append(id).toString();
   }

   private void clearRefs() {
      // Run after the actor is unregistered in state 5.
      this.cacheKey = null;
      this.overlay = null;
   }

   private boolean isCooldownReady(int interval) {
      // True at most once per interval ms, restarting the wait each time it returns true.
      long now = System.currentTimeMillis();
      boolean ready;
      if(now - this.lastTickTime > interval) {
         this.lastTickTime = now;
         ready = true;
      } else {
         ready = false;
      }

      return ready;
   }

   @Override
   public final void loadFrames() {
      int kind = this.kind;
      // Actors whose kinds share an absolute value, such as -4 and 4, reuse the first loaded
      // actor's cache, frame sets and phaseLimit. The file is therefore read once per kind.
      GameActor shared = BattleGame.findUnitByKind(kind < 0?-kind:kind);
      if(shared != null) {
         this.frameCache = shared.frameCache;
         this.frameSets = shared.frameSets;
         this.phaseLimit = shared.phaseLimit;
      } else {
         // each even slot holds a loaded frame set, the following odd slot its mirrored copy
         this.phaseLimit = 1;
         this.frameSets = new SpriteSet[14];
         this.frameCache = new Hashtable();
         BattleGame.textBuffer.setLength(0);
         SpriteSet.loadFile(BattleGame.textBuffer.append("r").append(this.kind).toString(), this.frameCache);
         BattleGame.textBuffer.setLength(0);
         this.frameSets[0] = (SpriteSet)this.frameCache.get(BattleGame.textBuffer.append("r").append(this.kind).append("_").append(0).toString());
         this.frameSets[1] = SpriteSet.cloneFlipped(this.frameSets[0], 2);
         BattleGame.textBuffer.setLength(0);
         // Flipped copies go into frameCache under the odd key, so actors that share this cache
         // find them too.
         this.frameCache.put(BattleGame.textBuffer.append("r").append(this.kind).append("_").append(1).toString(), this.frameSets[1]);
         BattleGame.textBuffer.setLength(0);
         this.frameSets[2] = (SpriteSet)this.frameCache.get(BattleGame.textBuffer.append("r").append(this.kind).append("_").append(2).toString());
         this.frameSets[3] = SpriteSet.cloneFlipped(this.frameSets[2], 2);
         BattleGame.textBuffer.setLength(0);
         this.frameCache.put(BattleGame.textBuffer.append("r").append(this.kind).append("_").append(3).toString(), this.frameSets[3]);
         BattleGame.textBuffer.setLength(0);
         this.frameSets[4] = (SpriteSet)this.frameCache.get(BattleGame.textBuffer.append("r").append(this.kind).append("_").append(4).toString());
         this.frameSets[5] = SpriteSet.cloneFlipped(this.frameSets[4], 2);
         BattleGame.textBuffer.setLength(0);
         this.frameCache.put(BattleGame.textBuffer.append("r").append(this.kind).append("_").append(5).toString(), this.frameSets[5]);
         BattleGame.textBuffer.setLength(0);
         this.frameSets[6] = (SpriteSet)this.frameCache.get(BattleGame.textBuffer.append("r").append(this.kind).append("_").append(6).toString());
         this.frameSets[7] = SpriteSet.cloneFlipped(this.frameSets[6], 2);
         BattleGame.textBuffer.setLength(0);
         this.frameCache.put(BattleGame.textBuffer.append("r").append(this.kind).append("_").append(7).toString(), this.frameSets[7]);
         BattleGame.textBuffer.setLength(0);
         this.frameSets[8] = (SpriteSet)this.frameCache.get(BattleGame.textBuffer.append("r").append(this.kind).append("_").append(8).toString());
         this.frameSets[9] = SpriteSet.cloneFlipped(this.frameSets[8], 2);
         BattleGame.textBuffer.setLength(0);
         this.frameCache.put(BattleGame.textBuffer.append("r").append(this.kind).append("_").append(9).toString(), this.frameSets[9]);
         // Kinds below 5 or from 30 up also load slots 10 to 13; kinds 5 to 29 leave those slots
         // null.
         if(this.kind < 5 || this.kind >= 30) {
            BattleGame.textBuffer.setLength(0);
            this.frameSets[10] = (SpriteSet)this.frameCache.get(BattleGame.textBuffer.append("r").append(this.kind).append("_").append(10).toString());
            this.frameSets[11] = SpriteSet.cloneFlipped(this.frameSets[10], 2);
            BattleGame.textBuffer.setLength(0);
            this.frameCache.put(BattleGame.textBuffer.append("r").append(this.kind).append("_").append(11).toString(), this.frameSets[11]);
            BattleGame.textBuffer.setLength(0);
            this.frameSets[12] = (SpriteSet)this.frameCache.get(BattleGame.textBuffer.append("r").append(this.kind).append("_").append(12).toString());
            this.frameSets[13] = SpriteSet.cloneFlipped(this.frameSets[12], 2);
            BattleGame.textBuffer.setLength(0);
            this.frameCache.put(BattleGame.textBuffer.append("r").append(this.kind).append("_").append(13).toString(), this.frameSets[13]);
         }
      }

   }

   @Override
   public final void placeAt(byte x, byte y) {
      this.tileX = x;
      this.tileY = y;
      // Tile (3,2) gives pixel (42,24).
      this.pixelX = x * 12 + 6;
      this.pixelY = y * 12;
   }

   /**
    * This undoes pauseFor. The saved direction must be applied before the state because setFacing
    * resets state to 0.
    */
   public final void restoreState() {
      // An unrenderable actor gets back only its state.
      if(this.renderable) {
         this.setFacing(this.savedDirection);
      }

      this.state = this.savedState;
   }

   @Override
   public final void setFacing(int direction) {
      // Direction 2 picks side 1 and 3 picks side 0, while other directions keep the side. The
      // state always drops to 0 and keepFrame is cleared.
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
      // Unrenderable actors skip every state.
      if(this.renderable) {
         if(this.moving) {
            super.updateForcedMove();
         }

         switch(this.state) {
         case 0:
            if(!this.commandQueueA.isEmpty()) {
               super.applyCommand(this.commandQueueA);
               return;
            }

            if(!this.commandQueueB.isEmpty()) {
               super.applyCommand(this.commandQueueB);
               return;
            }

            if(Script.containsKey(this.cacheKey)) {
               Script.remove(this.cacheKey);
               return;
            }

            // The first idle pass without a dirty frame marks it dirty and resets facing. Later
            // passes wander when speed is non-zero and the actor is ready, and otherwise break to
            // cycleFrameSlow. With keepFrame set, the actor stands still.
            if(!this.keepFrame) {
               if(!this.frameDirty) {
                  this.frameDirty = true;
                  this.setFacing(this.direction);
                  return;
               }

               if(this.baseSpeed != 0 && this.ready) {
                  BattleGame.wander(this);
                  return;
               }

               if(this.frameDirty) {
                  break;
               }
            }

            return;
         case 1:
            super.stepMoveAnimation();
            return;
         case 2:
            // State 2 has no exit of its own; only restoreState leaves it. With nothing pending,
            // it breaks to cycleFrameSlow and animates.
            if(!this.commandQueueA.isEmpty()) {
               super.applyCommand(this.commandQueueA);
               return;
            }

            if(!this.commandQueueB.isEmpty()) {
               super.applyCommand(this.commandQueueB);
               return;
            }

            if(Script.containsKey(this.cacheKey)) {
               Script.remove(this.cacheKey);
               return;
            }

            break;
         case 5:
            // Each effect frame lasts at least 90 ms. After the last one, the actor leaves the
            // game and drops its key and overlay.
            if(this.effectFrame != null && this.isCooldownReady(90) && ++this.effectIndex >= this.effectFrame.frameCount) {
               BattleGame.unregisterUnit(this);
               this.clearRefs();
            }

            return;
         case 32:
            super.stepFrameFast();
            // Stops on the last frame; keepFrame then keeps state 0 from resetting facing or
            // wandering.
            if(this.frameIndex >= this.currentFrames.frameCount - 1) {
               this.state = 0;
               this.keepFrame = true;
            }

            return;
         default:
            return;
         }

         super.cycleFrameSlow();
      }
   }

   /**
    * Saves the state and direction for restoreState, then parks the actor in state 2, which only
    * drains queues or script entries.
    */
   public final void pauseFor(int direction) {
      // These must be read before setFacing overwrites state and direction.
      this.savedState = this.state;
      this.savedDirection = this.direction;
      // An unrenderable actor keeps its direction. State 2 is set either way, after setFacing,
      // which would otherwise reset it to 0.
      if(this.renderable) {
         this.setFacing(direction);
      }

      this.state = 2;
   }
}
