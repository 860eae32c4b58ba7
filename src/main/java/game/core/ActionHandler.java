/*
 * Script commands and tests for the battle scene. Nearly every static method either does one
 * action on the shared BattleGame, TileMap, GameScreen and Script state or tests it, and returns a
 * boolean. Units are found by typeId through BattleGame.findUnit, and the add methods build a unit
 * only when no unit with that typeId is found. The follower list, unitSlots with its count
 * unitCount, grows through appendUnit, shrinks through removeActiveUnit and is laid out by
 * arrangeFollowers. Actions that start something lasting, such as a caption, curtain, fade, camera
 * slide or timed wait, put a Script key; hideCaption and waitForTimer remove theirs.
 */
package game.core;

import app.game.GameCanvas;
import app.game.MidiPlayer;
import app.game.SpriteSet;
import app.actor.AiUnit;
import app.actor.Barracks;
import app.actor.BattleSprite;
import app.actor.Brawler;
import app.actor.Bubble;
import app.actor.Hero;
import app.actor.ItemDrop;
import app.actor.MobEntity;
import app.actor.Monster;
import app.actor.MonsterAgent;
import app.actor.Mover;
import app.actor.PatrolSprite;
import app.actor.Popup;
import app.actor.RepairDrone;
import app.actor.Tower;
import app.game.ui.ChatBubbles;
import app.menu.EmptyScene;
import app.ui.Caption;
import app.ui.Dialog;
import app.ui.FadeScreen;
import app.ui.Menu;
import app.ui.MessageBox;

import java.util.Vector;

/**
 * Has no fields of its own: every method is static and reads or writes state held by other
 * classes.
 */
public final class ActionHandler {

   // Places the followers on the tiles around the leader, depending on the way it faces.
   public static void arrangeFollowers(boolean snap) {
      // A null unitSlots means there are no followers, so nothing is placed.
      if(BattleGame.unitSlots != null) {
         byte[][] positions = null;
         // Each row of positions is an {x, y} tile. For facings 0 and 1 the first row lies on the
         // y axis and the other two flank the leader on x. For facings 2 and 3 the axes swap. For
         // example, facing 0 with the leader at (5, 7) gives (5, 8), (4, 7) and (6, 7).
         switch(BattleGame.player.facing) {
         case 0:
            positions = new byte[][]{{(byte)BattleGame.player.tileX, (byte)(BattleGame.player.tileY + 1)}, {(byte)(BattleGame.player.tileX - 1), (byte)BattleGame.player.tileY},
                  {(byte)(BattleGame.player.tileX + 1), (byte)BattleGame.player.tileY}};
            break;
         case 1:
            positions = new byte[][]{{(byte)BattleGame.player.tileX, (byte)(BattleGame.player.tileY - 1)}, {(byte)(BattleGame.player.tileX - 1), (byte)BattleGame.player.tileY},
                  {(byte)(BattleGame.player.tileX + 1), (byte)BattleGame.player.tileY}};
            break;
         case 2:
            positions = new byte[][]{{(byte)(BattleGame.player.tileX + 1), (byte)BattleGame.player.tileY}, {(byte)BattleGame.player.tileX, (byte)(BattleGame.player.tileY - 1)},
                  {(byte)BattleGame.player.tileX, (byte)(BattleGame.player.tileY + 1)}};
            break;
         case 3:
            positions = new byte[][]{{(byte)(BattleGame.player.tileX - 1), (byte)BattleGame.player.tileY}, {(byte)BattleGame.player.tileX, (byte)(BattleGame.player.tileY - 1)},
                  {(byte)BattleGame.player.tileX, (byte)(BattleGame.player.tileY + 1)}};
            break;
         default:
            break;
         }

         // Follower i takes row i of positions, so the order of unitSlots decides which follower
         // gets which side.
         for(int i = 0; i < BattleGame.unitCount; ++i) {
            byte x = positions[i][0];
            byte y = positions[i][1];
            // The grid is taken as twice mapCols by twice mapRows. With mapCols 10, x = 19 is kept
            // and x = 20 is not. A follower whose tile falls off the grid is put on the leader's
            // own tile.
            if(x >= 0 && x < TileMap.mapCols << 1 && y >= 0 && y < TileMap.mapRows << 1) {
               BattleGame.unitSlots[i].tileX = x;
               BattleGame.unitSlots[i].tileY = y;
            } else {
               BattleGame.unitSlots[i].tileX = BattleGame.player.tileX;
               BattleGame.unitSlots[i].tileY = BattleGame.player.tileY;
            }

            // The follower is placed on its tile. With snap set it also loads (or shares) its
            // frame sets, as BattleGame.spawnNear does for an active unit.
            BattleGame.unitSlots[i].placeAt((byte)BattleGame.unitSlots[i].tileX, (byte)BattleGame.unitSlots[i].tileY);
            if(snap) {
               BattleGame.unitSlots[i].loadFrames();
            }

            // Each follower takes the leader's facing and has its state, forced move and step
            // progress reset, so it starts idle. It is then registered with BattleGame.
            BattleGame.unitSlots[i].setFacing(BattleGame.player.facing);
            BattleGame.unitSlots[i].state = 0;
            BattleGame.unitSlots[i].stopForcedMove();
            BattleGame.unitSlots[i].stepProgress = 0;
            BattleGame.registerUnit(BattleGame.unitSlots[i]);
         }
      }
   }
    
   /**
    * Starts the countdown with an empty suffix and puts the timerWait key. waitForTimer removes
    * that key when the countdown stops.
    */
   public static boolean startCountdownWait(byte minutes, byte seconds) {
      BattleGame.startCountdown(minutes, seconds, "");
      Script.put(Strings.timerWait, Strings.timerWait);
      return false;
   }
   
   /**
    * Builds a Bubble from the healing effect set at the given cell and adds it to BattleGame's
    * sprites; mirrored, showLabel and duration go straight to the constructor.
    */
   public static boolean addBubble(byte cellX, byte cellY, boolean mirrored, boolean showLabel, byte duration) {
      Bubble bubble = new Bubble(null, BattleSprite.effectHeal, cellX, cellY, 120, mirrored, showLabel, duration);
      BattleGame.addSprite(bubble);
      return false;
   }

   /**
    * Undoes showCaption: removes the caption key and stops the forced repaint that showCaption
    * turned on.
    */
   public static void hideCaption() {
      Script.remove(Strings.caption);
      GameScreen.instance.setAlwaysRepaint(false);
   }
   
   /**
    * Adds actor to the end of unitSlots by making a new array one longer. It does not check
    * whether the actor is already in the list, so appending the same actor twice stores it twice.
    */
   public static boolean appendUnit(GameActor actor) {
      // An empty list starts as a fresh one-element array, and the first unit links to player
      // through waitTicks.
      if(BattleGame.unitCount == 0) {
         BattleGame.unitSlots = new GameActor[BattleGame.unitCount + 1];
         if(BattleGame.player != null && BattleGame.player != null) {
            actor.waitTicks = BattleGame.player.typeId;
         }
      } else {
         // Each appended unit's waitTicks takes the typeId of the unit before it. The first unit
         // takes player's typeId. For example, appending B after A (typeId 3) sets B.waitTicks
         // to 3.
         actor.waitTicks = BattleGame.unitSlots[BattleGame.unitCount - 1].typeId;
         // The old entries are copied into an array one slot longer, which then replaces
         // unitSlots; the new last slot is filled below.
         GameActor[] units = new GameActor[BattleGame.unitCount + 1];
         System.arraycopy(BattleGame.unitSlots, 0, units, 0, BattleGame.unitCount);
         BattleGame.unitSlots = null;
         BattleGame.unitSlots = units;
      }

      actor.showHealthBar = true;
      // lastHealthTick is stamped with the current time unless the actor is in state 48.
      if(actor.state != 48) {
         actor.lastHealthTick = System.currentTimeMillis();
      }

      // The actor goes into the last slot and unitCount is raised in the same step, so the count
      // always matches the number of filled slots.
      BattleGame.unitSlots[BattleGame.unitCount++] = actor;
      return false;
   }

   /**
    * Shows msg in a MessageBox with 40L as its second argument, puts the helpMessage key and
    * returns true.
    */
   static boolean showHelp(String msg) {
      MessageBox.show(msg, 40L);
      Script.put(Strings.helpMessage, Strings.helpMessage);
      return true;
   }

   /**
    * Only raises GameScreen's pendingSwitch flag; nothing else is changed here.
    */
   public static boolean exitToTitle() {
      GameScreen.instance.pendingSwitch = true;
      return false;
   }
   
   /**
    * An itemId unknown to ItemData.findById drops nothing. Otherwise an ItemDrop is built from the
    * item's name and category and spawned on the given tile.
    */
   public static boolean dropItem(byte typeId, byte itemId, byte tileX, byte tileY) {
      ItemData itemInfo = ItemData.findById(itemId);
      if(itemInfo != null) {
         ItemDrop itemDrop = new ItemDrop(typeId, itemInfo.name, itemInfo.category, tileX, tileY, itemInfo);
         itemDrop.spawnAt(tileX, tileY);
      }
      
      return false;
   }

   /**
    * Closes MidiPlayer and returns false.
    */
   public static boolean stopMusic() {
      MidiPlayer.close();
      return false;
   }

   /**
    * Replaces one frame image of the unit with the image named by fileName; nothing happens if no
    * unit has that typeId.
    */
   public static boolean replaceUnitImage(byte typeId, byte frameIndex, String fileName) {
      GameActor actor = BattleGame.findUnit(typeId);
      if(actor != null) {
         actor.replaceFrameImage(frameIndex, fileName);
      }
      
      return false;
   }
   
   /**
    * Builds and registers a Barracks only when no unit with that typeId is found.
    */
   public static boolean addLabelUnit(byte typeId, byte kind, byte tileX, byte tileY, byte direction, String name) {
      if(BattleGame.findUnit(typeId) == null) {
         Barracks actor = new Barracks(typeId, kind, tileX, tileY, direction, name);
         BattleGame.registerUnit(actor);
      }
      
      return false;
   }
   
   public static boolean unlockReward(byte rewardNumber, boolean showLevelUp) {
      // The index is worked out in byte arithmetic, so reward number 0 gives -1 and the range test
      // below rejects it.
      byte rewardIndex = (byte)(rewardNumber - 1);
      // The reward number is 1-based, so reward 1 maps to achievementFlags[0]. A value of -1 marks a
      // locked reward; it is set to 0 and its level-up is started. Out-of-range or already unlocked
      // rewards change nothing but still return true.
      if(rewardIndex >= 0 && rewardIndex < BattleGame.achievementFlags.length) {
         if(BattleGame.achievementFlags[rewardIndex] == -1) {
            BattleGame.achievementFlags[rewardIndex] = 0;
            BattleGame.achievementIndex = rewardIndex;
            BattleGame.startAchievement(showLevelUp);
         }

         return true;
      } else {
         return true;
      }
   }
   
   /**
    * Sets the unit's renderable flag; nothing happens if no unit has that typeId.
    */
   public static boolean setUnitVisible(byte typeId, boolean visible) {
      GameActor actor = BattleGame.findUnit(typeId);
      if(actor != null) {
         actor.renderable = visible;
      }
      
      return false;
   }
   
   /**
    * Starts the screen shake in the given direction and returns true.
    */
   public static boolean shakeScreen(byte direction) {
      BattleGame.startShake(direction);
      return true;
   }
   

   /**
    * Unregisters the unit from BattleGame. The follower list is left as it is; removeActiveUnit
    * handles that list.
    */
   public static boolean removeUnit(byte typeId) {
      GameActor actor = BattleGame.findUnit(typeId);
      if(actor != null) {
         BattleGame.unregisterUnit(actor);
      }
      
      return false;
   }
   
   /**
    * Passes reset on to BattleGame.startClock.
    */
   public static boolean startClock(boolean reset) {
      BattleGame.startClock(reset);
      return false;
   }
   
   public static boolean logEvent(byte eventId) {
      // Prints the event id and the state stored in saveBuffer for it.
      System.out.println(new StringBuffer().append("事件ID： ").append(eventId).append(" 事件state: ").append(BattleGame.saveBuffer[eventId]).toString());
      return false;
   }

   /**
    * Stores value in saveBuffer at choiceId, the same slots that showChoice writes and the
    * isChoice tests read. It also clears the caption's icon if a caption exists.
    */
   static boolean setChoice(byte choiceId, byte value) {
      BattleGame.saveBuffer[choiceId] = value;
      if(BattleGame.caption != null) {
         BattleGame.caption.icon = null;
         BattleGame.caption.iconId = -1;
      }

      return false;
   }

   /**
    * Returns false and shows nothing when no unit has the speaker's typeId. Otherwise it fills the
    * caption with the icon, the speaker's name and the text, pushes it and returns true.
    */
   static boolean showCaption(byte typeId, byte iconId, String text) {
      boolean shown = true;
      GameActor speaker = BattleGame.findUnit(typeId);
      if(speaker == null) {
         shown = false;
      } else {
         // The Caption is built once at the screen width and reused by later calls.
         if(BattleGame.caption == null) {
            BattleGame.caption = new Caption(BattleGame.screenWidth);
         }

         // The listener is set again on every call, so the caption always reports to
         // GameScreen.instance.
         BattleGame.caption.listener = GameScreen.instance;
         BattleGame.caption.setIcon(iconId);
         BattleGame.caption.setLabel(speaker.name);
         BattleGame.caption.setText(text);
         Script.put(Strings.caption, Strings.caption);
         GameCanvas.instance.pushScreen(BattleGame.caption, true);
         // Forced repaint stays on until hideCaption turns it off.
         GameScreen.instance.setAlwaysRepaint(true);
      }

      return shown;
   }

   // Options are separated by '#'; the chosen one is stored as baseValue + 1 + its index.
   static boolean showChoice(byte choiceId, byte baseValue, String title, String options) {
      // Splits options at each '#'. For example, "Yes#No#Later" gives count 3 and the parts "Yes",
      // "No" and "Later".
      Vector parts = new Vector<>();
      int length = options.length();
      int start = 0;
      int count = 1;
      for(int i = 0; i < length; ++i) {
         if(options.charAt(i) == '#') {
            ++count;
            parts.addElement(options.substring(start, i));
            start = i + 1;
         }
      }

      // A string with no '#' becomes a single option. Otherwise the text after the last '#' is the
      // final option, so "A#" gives "A" and an empty string.
      if(count == 1) {
         parts.addElement(options);
      } else {
         parts.addElement(options.substring(start, options.length()));
      }

      String[] labels = new String[count];
      byte[] values = new byte[count];
      for(int i = 0; i < count; ++i) {
         labels[i] = (String)parts.elementAt(i);
         values[i] = (byte)(baseValue + 1 + i);
      }

      int clearCount = count > 5 ? 5 : count;
      Menu menu = new Menu(0, 0, BattleGame.screenWidth, BattleGame.screenHeight, (byte)0);
      menu.setSoftKeys((byte)0, (byte)1);
      menu.setTitle(title);
      menu.addTexts(labels);
      // Menu.awaitChoice returns the index of the chosen entry in labels.
      int selected = Menu.awaitChoice(menu);
      // For example, baseValue 10 with the second option (index 1) stores 12. The byte cast wraps
      // values above 127.
      BattleGame.saveBuffer[choiceId] = (byte)(selected + baseValue + 1);
      parts.removeAllElements();
      // Only the first clearCount labels, at most five, are set to null.
      for(int i = 0; i < clearCount; ++i) {
         labels[i] = null;
      }

      return false;
   }

   /**
    * A PatrolSprite is added through addEffect rather than registerUnit; it is still only built
    * when findUnit finds no unit with that typeId.
    */
   public static boolean addUnit(byte typeId, byte kind, byte tileX, byte tileY, byte wrapMode, byte speed, boolean flag, String name) {
      GameActor existing = BattleGame.findUnit(typeId);
      if(existing == null) {
         PatrolSprite actor = new PatrolSprite(typeId, kind, tileX, tileY, wrapMode, speed, name);
         BattleGame.addEffect(actor);
      }
      
      return false;
   }

   public static boolean addMonsterUnit(String name, byte typeId, byte statsId, byte tileX, byte tileY, byte direction, boolean flag, byte actorId, byte targetId) {
      if(BattleGame.findUnit(typeId) == null) {
         // The stats cache is initialised before the row for statsId is looked up.
         Brawler.initCache();
         // Row statsId from the Brawler stats cache is passed to the Monster as raw strings.
         String[] rawStats = Brawler.lookupStats(statsId);
         Monster actor = new Monster(typeId, rawStats, tileX, tileY, direction, (byte)0, actorId, name);
         actor.targetId = targetId;
         BattleGame.registerUnit(actor);
         // The new monster starts with a slash cast effect at its own pixel position, its
         // projectile turned on and state 46. The card image for its kind is then loaded.
         actor.setCastEffect(BattleSprite.effectSlash, actor.pixelX, actor.pixelY, 120, false);
         actor.projectileActive = true;
         actor.state = 46;
         BattleGame.loadCardImage(actor.kind);
      }
      
      return false;
   }
   
   /**
    * Unlike startCountdownWait, this puts no timerWait key, so waitForTimer's key handling is not
    * involved.
    */
   public static boolean startCountdown(byte minutes, byte seconds, String suffix) {
      BattleGame.startCountdown(minutes, seconds, suffix);
      return false;
   }
   
   /**
    * Builds a Tower only when no unit with that typeId is found.
    */
   public static boolean addNamedUnit(byte typeId, byte kind, byte tileX, byte tileY, byte actorId, String name) {
      GameActor existing = BattleGame.findUnit(typeId);
      if(existing == null) {
         Tower actor = new Tower(typeId, kind, tileX, tileY, name);
         // The actor's actorId is set only after restart().
         actor.restart();
         actor.actorId = actorId;
         BattleGame.registerUnit(actor);
         BattleGame.loadCardImage(actor.kind);
      }
      
      return false;
   }
   
   /**
    * Builds a MobEntity, registers it and loads the card image for its kind.
    */
   public static boolean addBasicUnit(byte typeId, byte kind, byte tileX, byte tileY, String name) {
      GameActor existing = BattleGame.findUnit(typeId);
      if(existing == null) {
         MobEntity actor = new MobEntity(typeId, kind, tileX, tileY, name);
         BattleGame.registerUnit(actor);
         BattleGame.loadCardImage(actor.kind);
      }
      
      return false;
   }

   /**
    * Builds and registers a RepairDrone; unlike the other add methods, no card image is loaded.
    */
   public static boolean addCustomUnit(byte typeId, byte kind, byte tileX, byte tileY) {
      GameActor existing = BattleGame.findUnit(typeId);
      if(existing == null) {
         RepairDrone actor = new RepairDrone(typeId, kind, tileX, tileY);
         BattleGame.registerUnit(actor);
      }
      
      return false;
   }

   /**
    * Starts the curtain in the given direction, puts the curtainEvent key, turns on forced repaint
    * and returns true.
    */
   public static boolean slideCurtain(byte direction) {
      BattleGame.startCurtain(direction);
      Script.put(Strings.curtainEvent, Strings.curtainEvent);
      GameScreen.instance.setAlwaysRepaint(true);
      return true;
   }

   /**
    * Takes a unit already registered under typeId and adds it to the follower list through
    * appendUnit.
    */
   public static boolean activateUnit(byte typeId) {
      GameActor target = BattleGame.findUnit(typeId);
      if(target != null) {
         appendUnit(target);
      }

      return false;
   }

   static boolean selectUnit(byte typeId) {
      boolean selected = false;
      GameActor target = BattleGame.findUnit(typeId);
      if(target != null) {
         // The unit is selected only if it stands on player's tile position. It is then
         // treated as a Mover, so the unit must be one.
         byte[] anchor = BattleGame.neighbourCell(BattleGame.player);
         if(anchor[0] == target.tileX && anchor[1] == target.tileY) {
            BattleGame.mover = target;
            ((Mover)BattleGame.mover).pauseFor(BattleGame.facingBetween(BattleGame.mover, BattleGame.player));
            selected = true;
         }
      }

      return selected;
   }

   /**
    * Passes text, kind and repeats on to BattleGame.showBanner.
    */
   public static boolean showBanner(String text, byte kind, byte repeats) {
      BattleGame.showBanner(text, kind, repeats);
      return false;
   }

   /**
    * Starts a screen flash at the given level and returns true.
    */
   public static boolean flashScreen(byte level, boolean transparent) {
      BattleGame.startFlash(level, transparent);
      return true;
   }

   /**
    * Queues a named command on the unit's commandQueueB and returns true; a missing unit returns
    * false.
    */
   public static boolean queueUnitAnimation(byte typeId, String animName, byte repeat) {
      boolean queued = false;
      GameActor target = BattleGame.findUnit(typeId);
      if(target != null) {
         GameActor.queueNamedCommand(animName, repeat, target.commandQueueB);
         // textBuffer is shared, so it is emptied first. The key is "r" followed by typeId with an
         // empty value, for example "r7" for typeId 7.
         BattleGame.textBuffer.delete(0, BattleGame.textBuffer.length());
         Script.put(BattleGame.textBuffer.append("r").append(typeId).toString(), "");
         queued = true;
      }

      return queued;
   }

   /**
    * Queues a run of count steps in direction at speed on commandQueueB and puts the same "r" plus
    * typeId key as queueUnitAnimation.
    */
   static boolean queueUnitRun(byte typeId, boolean follow, byte direction, byte count, byte speed) {
      boolean queued = false;
      GameActor target = BattleGame.findUnit(typeId);
      // Nothing is queued unless count is positive.
      if(target != null && count > 0) {
         GameActor.queueRunCommand(direction, count, speed, follow, target.commandQueueB);
         BattleGame.textBuffer.delete(0, BattleGame.textBuffer.length());
         Script.put(BattleGame.textBuffer.append("r").append(typeId).toString(), "");
         queued = true;
      }

      return queued;
   }
   
   /**
    * Queues a move to (targetX, targetY) on commandQueueB and puts the "r" plus typeId key;
    * returns whether a unit was found.
    */
   static boolean queueUnitMove(byte typeId, boolean follow, byte targetX, byte targetY, byte speed) {
      boolean queued = false;
      GameActor target = BattleGame.findUnit(typeId);
      if(target != null) {
         GameActor.queueMoveCommand(targetX, targetY, speed, follow, target.commandQueueB);
         BattleGame.textBuffer.delete(0, BattleGame.textBuffer.length());
         Script.put(BattleGame.textBuffer.append("r").append(typeId).toString(), "");
         queued = true;
      }

      return queued;
   }

   /**
    * Queues a turn to direction on commandQueueB and puts the "r" plus typeId key; returns whether
    * a unit was found.
    */
   static boolean queueUnitTurn(byte typeId, byte direction) {
      boolean queued = false;
      GameActor target = BattleGame.findUnit(typeId);
      if(target != null) {
         GameActor.queueFaceCommand(direction, target.commandQueueB);
         BattleGame.textBuffer.delete(0, BattleGame.textBuffer.length());
         Script.put(BattleGame.textBuffer.append("r").append(typeId).toString(), "");
         queued = true;
      }

      return queued;
   }

   /**
    * True only when the unit exists and stands exactly on (x, y).
    */
   static boolean isUnitAt(byte typeId, byte x, byte y) {
      GameActor actor = BattleGame.findUnit(typeId);
      return actor != null && actor.tileX == x && actor.tileY == y;
   }

   /**
    * Stores the level, tile and direction in BattleGame's next fields and raises
    * levelChangePending; the change itself is left to code that reads those fields.
    */
   static boolean changeLevel(byte level, byte tileX, byte tileY, byte direction) {
      BattleGame.nextLevel = level;
      BattleGame.nextTileX = tileX;
      BattleGame.nextTileY = tileY;
      BattleGame.nextDirection = direction;
      BattleGame.levelChangePending = true;
      Script.put(Strings.sessionStart, Strings.sessionStart);
      // Opens a tiled black fade screen with fade count 8.
      openFadeScreen(0, 8, true);
      return true;
   }

   /**
    * Passes every argument unchanged to TileMap.setTileState.
    */
   public static boolean setTileState(byte slot, byte patternIndex, boolean changeTheme, byte theme, byte styleIndex, byte themeIndex) {
      TileMap.setTileState(slot, patternIndex, changeTheme, theme, styleIndex, themeIndex);
      return false;
   }

   /**
    * Builds and registers a Mover only when no unit with that typeId is found.
    */
   static boolean addMover(String name, byte typeId, byte kind, byte tileX, byte tileY, byte direction, boolean ready, byte category) {
      if(BattleGame.findUnit(typeId) == null) {
         Mover actor = new Mover(name, typeId, kind, tileX, tileY, direction, ready, category);
         BattleGame.registerUnit(actor);
      }

      return false;
   }

   public static boolean addHeroUnit(String name, byte typeId, byte statsId, byte tileX, byte tileY, byte reserved) {
      if(BattleGame.findUnit(typeId) == null) {
         Brawler.initCache();
         String[] rawData = Brawler.lookupStats(statsId);
         GameActor actor = null;
         // Field 2 of the stats row picks the class: 0 builds a Hero and 1 builds an AiUnit.
         // Byte.parseByte throws NumberFormatException when the field is not a whole number in
         // byte range.
         byte heroKind = Byte.parseByte(rawData[2]);
         if(heroKind == 0) {
            actor = new Hero(name, typeId, tileX, tileY, rawData, true);
         } else if(heroKind == 1) {
            actor = new AiUnit(name, typeId, tileX, tileY, rawData, true);
         }

         // moveKind is set to statsId after construction; the constructors take no moveKind
         // argument.
         actor.moveKind = statsId;
         BattleGame.registerUnit(actor);
      }

      return false;
   }

   /**
    * Same lookup as addHeroUnit, but field 2 picks a Brawler for 0 or a MonsterAgent for 1, and
    * any other value registers nothing.
    */
   public static boolean addFighterUnit(String name, byte typeId, byte statsId, byte tileX, byte tileY, byte direction, boolean ready, byte actorId, byte targetId) {
      if(BattleGame.findUnit(typeId) == null) {
         Brawler.initCache();
         String[] rawStats = Brawler.lookupStats(statsId);
         byte fighterKind = Byte.parseByte(rawStats[2]);
         GameActor actor = null;
         if(fighterKind == 0) {
            actor = new Brawler(typeId, rawStats, tileX, tileY, direction, ready, (byte)0, actorId, name);
            actor.targetId = targetId;
         } else if(fighterKind == 1) {
            actor = new MonsterAgent(typeId, rawStats, tileX, tileY, direction, ready, (byte)0, actorId, name);
            actor.targetId = targetId;
         }

         if(actor != null) {
            BattleGame.registerUnit(actor);
            // The set-up matches addMonsterUnit except that 90 is passed here where addMonsterUnit
            // passes 120.
            actor.setCastEffect(BattleSprite.effectSlash, actor.pixelX, actor.pixelY, 90, false);
            actor.projectileActive = true;
            actor.state = 46;
            BattleGame.loadCardImage(actor.kind);
         }
      }

      return false;
   }

   /**
    * The Vector is made on first use. Ids are boxed as Short and kept in call order, and
    * duplicates are kept.
    */
   static boolean queueEvent(short eventId) {
      if(BattleGame.queuedEvents == null) {
         BattleGame.queuedEvents = new Vector<>();
      }

      BattleGame.queuedEvents.addElement(new Short(eventId));
      return false;
   }

   static boolean scrollToTile(byte tileX, byte tileY, byte speed) {
      boolean scrolled = false;
      // The test uses <=, so a tile equal to twice mapCols or mapRows is still accepted.
      if(tileX <= TileMap.mapCols << 1 && tileY <= TileMap.mapRows << 1) {
         // Puts the tile near the screen centre, shifted by 12 pixels. For example, with tileWidth
         // 16, tileX 10 and a screen width of 240, mapX = 160 - 120 + 12 = 52.
         int mapX = TileMap.tileWidth * tileX - (BattleGame.screenWidth >> 1) + 12;
         int mapY = TileMap.tileHeight * tileY - (BattleGame.screenHeight >> 1) + 12;
         // Clamps mapX into 0 to mapPixelWidth minus screenWidth, so the view never runs past the
         // right edge of the map.
         if(mapX < 0) {
            mapX = 0;
         } else if(mapX > TileMap.mapPixelWidth - BattleGame.screenWidth) {
            mapX = TileMap.mapPixelWidth - BattleGame.screenWidth;
         }

         if(mapY < 0) {
            mapY = 0;
         } else if(mapY > TileMap.mapPixelHeight - BattleGame.screenHeight) {
            mapY = TileMap.mapPixelHeight - BattleGame.screenHeight;
         }

         // When the map is smaller than the screen the upper clamp goes negative. For example, a
         // map 200 wide on a 240 screen gives -40, which this check raises to 0.
         if(mapX < 0) {
            mapX = 0;
         }

         if(mapY < 0) {
            mapY = 0;
         }

         // Speed 0 moves the view at once and returns false. Any other speed sets a slide target,
         // turns on slideMode and the cameraSlide key, and returns true.
         if(speed == 0) {
            TileMap.setViewOrigin(mapX, mapY);
         } else {
            TileMap.targetX = mapX;
            TileMap.targetY = mapY;
            TileMap.slideSpeed = speed;
            BattleGame.slideMode = 1;
            Script.put(Strings.cameraSlide, Strings.cameraSlide);
            scrolled = true;
         }
      }

      return scrolled;
   }

   /**
    * Writes x and y into lastTileX and lastTileY, but only for a unit whose actorId is 0.
    */
   static boolean setUnitOffset(byte typeId, byte x, byte y) {
      GameActor actor = BattleGame.findUnit(typeId);
      if(actor != null && actor.actorId == 0) {
         actor.lastTileX = x;
         actor.lastTileY = y;
      }

      return false;
   }

   /**
    * A change of 1 adds key and -1 removes it; any other change does nothing.
    */
   static boolean changeSkillKey(byte typeId, byte change, byte key) {
      GameActor target = BattleGame.findUnit(typeId);
      if(target != null) {
         if(change == 1) {
            target.addSkillKey(key);
         } else if(change == -1) {
            target.removeSkillKey(key);
         }
      }

      return false;
   }

   /**
    * Action 0 shows an effect popup over the unit and action 1 removes it; other actions change
    * nothing.
    */
   public static boolean setUnitEffect(byte typeId, byte action, byte effectId, byte effectSubId, boolean reverse, boolean loop) {
      GameActor target = BattleGame.findUnit(typeId);
      if(target != null) {
         if(action == 0) {
            target.dialogOpen = true;
            // An existing popup in mode 0 is released and rebuilt rather than reused.
            if(target.dialogBox != null && target.dialogBox.mode == 0) {
               target.dialogBox.release();
               target.dialogBox = null;
            }

            if(target.dialogBox == null) {
               // Effect 34 uses the preloaded effectFinish set. Other ids load the file "ef" plus
               // the id, then take the set named with an underscore and the sub id; effectId 5
               // with sub 2 loads "ef5" and uses "ef5_2".
               if(effectId == 34) {
                  target.dialogBox = new Popup(BattleSprite.effectFinish, reverse, loop, 90);
               } else {
                  // textBuffer is shared, so it is emptied before each name is built.
                  BattleGame.textBuffer.setLength(0);
                  SpriteSet.loadFile(BattleGame.textBuffer.append("ef").append(effectId).toString(), null);
                  BattleGame.textBuffer.setLength(0);
                  SpriteSet effectSprite = SpriteSet.getSet(BattleGame.textBuffer.append("ef").append(effectId).append("_").append(effectSubId).toString(), false);
                  target.dialogBox = new Popup(effectSprite, reverse, loop, 90);
               }
            } else if(effectId == 34) {
               target.dialogBox.setSprite(BattleSprite.effectFinish, reverse, loop, 90);
            } else {
               BattleGame.textBuffer.setLength(0);
               SpriteSet.loadFile(BattleGame.textBuffer.append("ef").append(effectId).toString(), null);
               BattleGame.textBuffer.setLength(0);
               SpriteSet effectSprite = SpriteSet.getSet(BattleGame.textBuffer.append("ef").append(effectId).append("_").append(effectSubId).toString(), false);
               target.dialogBox.setSprite(effectSprite, reverse, loop, 90);
            }
         } else if(action == 1) {
            target.dialogOpen = false;
            target.dialogBox.release();
            target.dialogBox = null;
         }
      }

      return false;
   }

   /**
    * Action 0 shows message in a popup over the unit and action 1 removes it. An existing popup in
    * mode 1 is rebuilt; one of another mode is reused through setText.
    */
   public static boolean setUnitText(byte typeId, byte action, String message, boolean persistent) {
      GameActor target = BattleGame.findUnit(typeId);
      if(target != null) {
         if(action == 0) {
            target.dialogOpen = true;
            if(target.dialogBox != null && target.dialogBox.mode == 1) {
               target.dialogBox.release();
               target.dialogBox = null;
            }

            if(target.dialogBox == null) {
               target.dialogBox = new Popup(message, persistent);
            } else {
               target.dialogBox.setText(message, persistent);
            }
         } else if(action == 1) {
            target.dialogOpen = false;
            target.dialogBox.release();
            target.dialogBox = null;
         }
      }

      return false;
   }

   /**
    * Scans the unit's skillKeys in order and returns true at the first match; a missing unit gives
    * false.
    */
   static boolean hasSkillKey(byte typeId, byte key) {
      boolean found = false;
      GameActor target = BattleGame.findUnit(typeId);
      if(target != null) {
         byte[] keys = target.skillKeys;
         int keyCount = keys.length;

         for(int i = 0; i < keyCount; ++i) {
            byte heldKey = keys[i];
            if(heldKey == key) {
               found = true;
               return found;
            }
         }
      }

      return found;
   }

   /**
    * Shows placeName in the selector dialog. The slide starts from offset 0, widening, and the
    * text width is measured for the layout.
    */
   static boolean showPlaceName(String placeName) {
      BattleGame.placeName = placeName;
      BattleGame.dialogOpen = true;
      BattleGame.widening = true;
      BattleGame.slideOffset = 0;
      BattleGame.dialogTextWidth = GameCanvas.stringWidth(placeName);
      Script.put(Strings.selectorDialog, Strings.selectorDialog);
      // The selector image is loaded from "/selector.bin" once and kept on BattleGame for later
      // calls.
      if(BattleGame.dialogImage == null) {
         BattleGame.dialogImage = GameCanvas.loadImage("/selector.bin");
      }

      return true;
   }

   /**
    * Starts the victory sequence and returns true.
    */
   public static boolean showVictory() {
      BattleGame.startVictory();
      return true;
   }

   /**
    * Only clears clockRunning; the clock's other values are left as they are.
    */
   public static boolean stopClock() {
      BattleGame.clockRunning = false;
      return false;
   }

   /**
    * Sets actorId on the active unit. Failing that, it sets it on every pending unit with that
    * typeId, not just the first one.
    */
   static boolean setActorId(byte typeId, byte actorId) {
      GameActor target = BattleGame.findUnit(typeId);
      if(target != null) {
         target.actorId = actorId;
      } else {
         int pendingCount = BattleGame.pendingUnits.size();

         for(int i = 0; i < pendingCount; ++i) {
            GameActor pending = (GameActor)BattleGame.pendingUnits.elementAt(i);
            if(pending.typeId == typeId) {
               pending.actorId = actorId;
            }
         }
      }

      return false;
   }

   /**
    * resourceId indexes BattleGame.resources directly; the test passes when the stored value is at
    * least amount.
    */
   static boolean hasResource(byte resourceId, int amount) {
      return BattleGame.resources[resourceId] >= amount;
   }

   /**
    * Always returns true.
    */
   public static boolean confirm() {
      return true;
   }

   /**
    * The save dialog is kept on GameScreen.instance, reports to it through listener, and is pushed
    * with false as the second argument.
    */
   public static boolean openSaveDialog() {
      GameScreen.instance.saveDialog = new Dialog(Strings.savePrompt, null, (byte)0, (byte)1, (byte)0, 0, 0);
      GameScreen.instance.saveDialog.listener = GameScreen.instance;
      GameCanvas.instance.pushScreen(GameScreen.instance.saveDialog, false);
      return false;
   }

   /**
    * Pushes a Dialog showing msg, sets GameScreen.instance as its listener, clears skipPaint on
    * the top screen and returns true.
    */
   public static boolean openDialog(String msg) {
      app.game.GameScreen screen = new Dialog(msg, null, (byte)0, (byte)-1, (byte)0, 0, 0);
      GameCanvas.instance.pushScreen(screen, true);
      screen.listener = GameScreen.instance;
      GameCanvas.instance.getTopScreen().setSkipPaint(false);
      return true;
   }

   /**
    * Heals the unit by amount, passing true to heal.
    */
   static boolean healUnit(byte typeId, short amount) {
      GameActor target = BattleGame.findUnit(typeId);
      if(target != null) {
         target.heal(amount, true);
      }

      return false;
   }

   /**
    * Adds amount of energy to the unit, passing true to gainEnergy.
    */
   static boolean addUnitEnergy(byte typeId, short amount) {
      GameActor target = BattleGame.findUnit(typeId);
      if(target != null) {
         target.gainEnergy(amount, true);
      }

      return false;
   }

   static boolean changeResource(int resourceId, int amount) {
      // An amount of zero goes to subtractResource.
      if(amount <= 0) {
         // A negative amount is negated before subtracting, so -5 subtracts 5.
         BattleGame.subtractResource(resourceId, -amount);
      } else {
         BattleGame.addResource(resourceId, amount);
      }
      Strings.pointsText = "" + BattleGame.resources[1]; // the diamonds shown by the HUD and the upgrade cards

      return false;
   }

   /**
    * Gives the unit the shield effect frame and puts it in state 5.
    */
   public static boolean setUnitIcon(byte typeId) {
      GameActor target = BattleGame.findUnit(typeId);
      if(target != null) {
         target.effectFrame = BattleSprite.effectShield;
         target.state = 5;
      }

      return false;
   }

   static boolean isNearSelected(byte typeId) {
      // True only when player.state is 0 and the unit stands inside the 3×3 tile square
      // centred on player's tile, edges included.
      GameActor target = BattleGame.findUnit(typeId);
      return target != null && BattleGame.player.state == 0 && target.tileX >= BattleGame.player.tileX - 1 && target.tileX <= BattleGame.player.tileX + 1 && target.tileY >= BattleGame.player.tileY - 1 && target.tileY <= BattleGame.player.tileY + 1;
   }

   // Matches a keypad character against the key code last pressed.
   static boolean isKeyPressed(String key) {
      boolean pressed = false;
      if(BattleGame.player.state == 0) {
         // Only the first character of key is read. Nothing counts as pressed unless
         // player.state is 0. Characters other than 0–9, '#' and '*' never match.
         switch(key.charAt(0)) {
         case '#':
            if(GameCanvas.keyState == 87) {
               pressed = true;
            }
            break;
         case '*':
            if(GameCanvas.keyState == 86) {
               pressed = true;
            }
            break;
         case '0':
            if(GameCanvas.keyState == 85) {
               pressed = true;
            }
            break;
         case '1':
            if(GameCanvas.keyState == 80) {
               pressed = true;
            }
            break;
         case '2':
            if(GameCanvas.keyState == 1) {
               pressed = true;
            }
            break;
         case '3':
            if(GameCanvas.keyState == 81) {
               pressed = true;
            }
            break;
         case '4':
            if(GameCanvas.keyState == 4) {
               pressed = true;
            }
            break;
         case '5':
            if(GameCanvas.keyState == 16) {
               pressed = true;
            }
            break;
         case '6':
            if(GameCanvas.keyState == 8) {
               pressed = true;
            }
            break;
         case '7':
            if(GameCanvas.keyState == 83) {
               pressed = true;
            }
            break;
         case '8':
            if(GameCanvas.keyState == 2) {
               pressed = true;
            }
            break;
         case '9':
            if(GameCanvas.keyState == 84) {
               pressed = true;
            }
            break;
         default:
            break;
         }
      }

      return pressed;
   }

   /**
    * Passes the line to ChatBubbles.addMessage.
    */
   static boolean logLine(String logline) {
      ChatBubbles.addMessage(logline);
      return false;
   }

   /**
    * Like showHelp but with an icon; it puts the iconMessage key and returns true.
    */
   public static boolean showMessage(String msg, byte iconId) {
      MessageBox.showWithIcon(msg, 40L, iconId);
      Script.put(Strings.iconMessage, Strings.iconMessage);
      return true;
   }

   /**
    * Returns false if the unit is already active. Pending entries are checked in list order.
    * Within each entry, actorId 1 is tested before targetId. The first entry whose typeId matches
    * decides the result; if none match, the result depends only on player.state being 0.
    */
   static boolean isTileFree(byte typeId) {
      // A unit that findUnit finds makes the test false at once.
      if(BattleGame.findUnit(typeId) == null) {
         int pendingCount = BattleGame.pendingUnits.size();

         for(int i = 0; i < pendingCount; ++i) {
            GameActor pending = (GameActor)BattleGame.pendingUnits.elementAt(i);
            if(pending.actorId == 1 && pending.typeId == typeId) {
               return BattleGame.player.state == 0;
            }

            if(pending.targetId != -1 && pending.typeId == typeId) {
               return false;
            }
         }

         return BattleGame.player.state == 0;
      } else {
         return false;
      }
   }

   /**
    * The comparison is strict: with limit 5, a unit at tileY 5 gives false. A missing unit also
    * gives false.
    */
   static boolean isYGreaterThan(byte typeId, byte limit) {
      GameActor actor = BattleGame.findUnit(typeId);
      return actor != null && actor.tileY > limit;
   }

   /**
    * Strict comparison: with limit 5, tileY 5 gives false; a missing unit gives false.
    */
   static boolean isYLessThan(byte typeId, byte limit) {
      GameActor actor = BattleGame.findUnit(typeId);
      return actor != null && actor.tileY < limit;
   }

   /**
    * Strict comparison on tileX; a missing unit gives false.
    */
   static boolean isXGreaterThan(byte typeId, byte limit) {
      GameActor actor = BattleGame.findUnit(typeId);
      return actor != null && actor.tileX > limit;
   }

   /**
    * Strict comparison on tileX; a missing unit gives false.
    */
   static boolean isXLessThan(byte typeId, byte limit) {
      GameActor actor = BattleGame.findUnit(typeId);
      return actor != null && actor.tileX < limit;
   }

   /**
    * Speed 0 centres on the unit at once through centerOn and returns false. Otherwise it slides
    * the view toward the unit's pixel position and returns true.
    */
   static boolean focusUnit(byte typeId, int speed) {
      boolean scrolled = false;
      GameActor target = BattleGame.findUnit(typeId);
      if(target != null) {
         if(speed == 0) {
            TileMap.centerOn(target);
         } else {
            // Unlike scrollToTile, this starts from the unit's pixel position with no 12-pixel
            // shift, then clamps the same way.
            int viewX = target.pixelX - (BattleGame.screenWidth >> 1);
            int viewY = target.pixelY - (BattleGame.screenHeight >> 1);
            if(viewX < 0) {
               viewX = 0;
            } else if(viewX > TileMap.mapPixelWidth - BattleGame.screenWidth) {
               viewX = TileMap.mapPixelWidth - BattleGame.screenWidth;
            }

            if(viewY < 0) {
               viewY = 0;
            } else if(viewY > TileMap.mapPixelHeight - BattleGame.screenHeight) {
               viewY = TileMap.mapPixelHeight - BattleGame.screenHeight;
            }

            // Catches a map smaller than the screen, where the upper clamp above gives a negative
            // value.
            if(viewX < 0) {
               viewX = 0;
            }

            if(viewY < 0) {
               viewY = 0;
            }

            TileMap.targetX = viewX;
            TileMap.targetY = viewY;
            TileMap.slideSpeed = speed;
            BattleGame.slideMode = 1;
            Script.put(Strings.cameraSlide, Strings.cameraSlide);
            scrolled = true;
         }
      }

      return scrolled;
   }

   /**
    * Removes the unit with typeId from the follower list, keeping the other followers in order.
    * The unit itself stays registered.
    */
   public static boolean removeActiveUnit(byte typeId) {
      GameActor target = BattleGame.findUnit(typeId);
      if(target != null) {
         int index = 0;

         // index stops at unitCount when the unit is not among the followers; then only its health
         // bar is hidden.
         while(index < BattleGame.unitCount && BattleGame.unitSlots[index].typeId != typeId) {
            ++index;
         }

         target.showHealthBar = false;
         if(index < BattleGame.unitCount) {
            // Copies every entry except the one at index into an array one slot shorter.
            GameActor[] remaining = new GameActor[BattleGame.unitCount - 1];

            int i;
            for(i = 0; i < index; ++i) {
               remaining[i] = BattleGame.unitSlots[i];
            }

            for(i = index; i < BattleGame.unitCount - 1; ++i) {
               remaining[i] = BattleGame.unitSlots[i + 1];
            }

            // The unit that moves into the removed slot takes over the removed unit's waitTicks,
            // which keeps the chain built by appendUnit. For example, with A, B, C, removing B
            // gives C the waitTicks B had, namely A's typeId.
            int link = BattleGame.unitSlots[index].waitTicks;
            if(remaining.length != 0 && index < remaining.length) {
               remaining[index].waitTicks = link;
            }

            target.waitTicks = -1;
            BattleGame.unitSlots = null;
            BattleGame.unitSlots = remaining;
         }

         // The count drops only when the unit was found. At zero, unitSlots is set to null, which
         // is the empty state appendUnit and arrangeFollowers test for.
         if(index < BattleGame.unitCount && --BattleGame.unitCount <= 0) {
            BattleGame.unitCount = 0;
            BattleGame.unitSlots = null;
         }
      }

      return false;
   }

   /**
    * choiceId indexes saveBuffer directly; the test is a strict less-than.
    */
   static boolean isChoiceLess(byte choiceId, byte value) {
      return BattleGame.saveBuffer[choiceId] < value;
   }

   /**
    * True when the stored choice equals value exactly.
    */
   static boolean isChoiceEqual(byte choiceId, byte value) {
      return BattleGame.saveBuffer[choiceId] == value;
   }

   /**
    * Strict greater-than against the stored choice.
    */
   static boolean isChoiceGreater(byte choiceId, byte value) {
      return BattleGame.saveBuffer[choiceId] > value;
   }

   /**
    * A "/" is put in front of the path, so "theme.mid" is played as "/theme.mid". The volume comes
    * from BattleGame.getVolume.
    */
   public static boolean playSound(String soundPath, int loopCount) {
      MidiPlayer.play(new StringBuffer().append("/").append(soundPath).toString(), loopCount, BattleGame.getVolume());
      return false;
   }

   static boolean moveUnitTo(byte typeId, byte x, byte y, byte direction) {
      GameActor target = BattleGame.findUnit(typeId);
      if(target != null) {
         // BattleGame.moveUnit moves the unit in the grid, then placeAt places it on the
         // tile. The direction is then applied through setFacing.
         BattleGame.moveUnit(target, x, y);
         target.placeAt(x, y);
         target.setFacing(direction);
      }

      return false;
   }

   /**
    * Queued events are dropped before the scene is pushed; a later queueEvent makes a new Vector.
    */
   static boolean openEmptyScene() {
      EmptyScene scene = new EmptyScene();
      BattleGame.queuedEvents = null;
      GameCanvas.instance.pushScreen(scene, false);
      return false;
   }

   // Starts the timer on the first call, then reports when it has run out.
   static boolean waitForTimer() {
      boolean finished = false;
      // Returns false while countdownActive is unset. The first call only records the start time.
      // Later calls update the timer, and once it stops they remove the timerWait key and return
      // true.
      if(BattleGame.countdownActive) {
         // -1 in lastCountdownTick marks a countdown that has not been started yet.
         if(BattleGame.lastCountdownTick == -1L) {
            BattleGame.lastCountdownTick = System.currentTimeMillis();
         } else {
            BattleGame.advanceCountdown();
            if(!BattleGame.countdownActive) {
               Script.remove(Strings.timerWait);
               finished = true;
            }
         }
      }

      return finished;
   }

   /**
    * Pushes a FadeScreen with the given colour, fade count and tiling, puts the fadeWindow key and
    * returns true.
    */
   public static boolean openFadeScreen(int color, int fadeCount, boolean tiled) {
      GameCanvas.instance.pushScreen(new FadeScreen(color, fadeCount, tiled), false);
      // Every fade screen sets gameOver, including the one opened by changeLevel.
      BattleGame.gameOver = true;
      Script.put(Strings.fadeWindow, Strings.fadeWindow);
      return true;
   }

   /**
    * Passes millis to BattleGame.sleepMs and returns false.
    */
   static boolean sleepMs(long millis) {
      BattleGame.sleepMs(millis);
      return false;
   }

}
