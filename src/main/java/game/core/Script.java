/*
 * Loads binary step programs from resources and interprets them as resumable scripts made of
 * conditions, actions, nested blocks and end markers. Each Script parses its steps in the
 * constructor, boxing arguments by the per-id type tables, and run walks the steps from a saved
 * position until a condition fails, an action reports it is busy, or an end step is reached.
 * Static state ties the pieces together: scripts, headers and current hold the loaded programs,
 * index and mode decide which top-level script runMode starts and what happens when one ends, and
 * executing is raised while steps are evaluated. load or loadWithHeaders must fill scripts before
 * runMode is called, and findPending must set current before runCurrent. A string Hashtable cache,
 * created or cleared on each load, is kept alongside for put, remove and containsKey.
 */
package game.core;

import app.util.MathUtil;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One parsed script, built only by the private constructor while reading a stream; nested blocks
 * become child instances of the same class.
 */
public final class Script {
  // Per step: action or condition id, or the child index for nested scripts
  private byte[] ids;
  // Per step kind: 0 condition, 1 negated condition, 2 any-of condition, 3 action, 4 nested script, 5 end
  private byte[] kinds;
  /**
   * Boxed arguments per step, in the order of that id's row in the type table, so executeAction
   * and checkCondition can cast element n by position; nested and end steps leave their slot null.
   */
  private Vector[] args;
  /**
   * Indexed by condition id for kinds 0, 1 and 2; each row lists the type codes readArgs reads for
   * that step. Sixteen rows cover ids 0 to 15.
   */
  static final byte[][] CONDITION_ARG_TYPES;
  /**
   * Indexed by action id for kind 3 steps; its 61 rows cover ids 0 to 60, matching the cases in
   * executeAction.
   */
  static final byte[][] ACTION_ARG_TYPES;
  /**
   * A child whose type is 3 is run to the end in one call through runToEnd instead of being
   * resumed step by step.
   */
  private byte type;
  /**
   * Nested scripts in stream order; a kind 4 step stores its child's index here in its ids slot.
   */
  private Vector children;
  /**
   * Next step to run, or -1 when the script is not in progress. It survives between calls, so a
   * paused script resumes after the action that paused it.
   */
  private int position;
  /**
   * Position within scripts of the top-level script runMode works on; mode handling and setMode
   * move it.
   */
  private static int index;
  /**
   * Top-level scripts filled by load or loadWithHeaders and scanned by runMode.
   */
  private static Script[] scripts;
  /**
   * Condition-only scripts from loadWithHeaders; each carries a name that is also the resource
   * findPending loads into current when its conditions hold.
   */
  private static Script[] headers;
  /**
   * Set only on headers and on current; findPending compares them to decide whether current must
   * be reloaded.
   */
  private String name;
  /**
   * Script loaded by findPending and run by runCurrent.
   */
  private static Script current;
  /**
   * String map used by put, remove and containsKey; each load creates or clears it and reset sets
   * it to null.
   */
  static Hashtable cache;
  /**
   * True while steps are evaluated. A top-level run that returns after a busy action or a yielding
   * child leaves it true, so it stays set until that script later ends or fails a condition.
   */
  static boolean executing;
  /**
   * Set on a parent by a child that reached an end step, so the end travels up the whole chain to
   * the top level.
   */
  private boolean finished;
  /**
   * Set on a parent by a child that paused, so the parent returns without advancing and re-enters
   * the same child on the next call.
   */
  private boolean yielded;
  /**
   * Chooses what a finished top-level script does: 1 calls finish, 0 moves on through nextScript,
   * any other value rewinds index to 0.
   */
  public static int mode;
  /**
   * load clears it whether or not parsing succeeded.
   */
  static boolean loadPending;

  /**
   * Reads a type byte, an unsigned step count (0 to 255), then one record per step. Nested scripts
   * are parsed recursively from the same stream, so a child's bytes sit inline right after its
   * kind byte.
   */
  private Script(final DataInputStream dis) throws IOException {
    // -1 means not started; run or runToEnd sets it to 0 on entry.
    this.position = -1;
    this.children = new Vector();
    this.type = dis.readByte();
    final int stepCount = MathUtil.toUnsignedByte(dis.readByte());
    this.ids = new byte[stepCount];
    this.kinds = new byte[stepCount];
    this.args = new Vector[stepCount];
    for (int i = 0; i < stepCount; ++i) {
      final byte kind = dis.readByte();
      this.kinds[i] = kind;
      // End steps carry no id and no arguments.
      if (kind != 5) {
        if (kind == 4) {
          // The child's index in children goes in the id slot; as a signed byte it covers indices
          // 0 to 127.
          this.ids[i] = (byte) this.children.size();
          this.children.addElement(new Script(dis));
        } else {
          this.ids[i] = dis.readByte();
          // All three condition kinds use the condition table. The id must be a row of the chosen
          // table; any other id throws, and the loaders' catch blocks then discard the whole file.
          this.readArgs(i, dis, (this.kinds[i] == 3) ? Script.ACTION_ARG_TYPES[this.ids[i]] : Script.CONDITION_ARG_TYPES[this.ids[i]]);
        }
      }
    }
  }
  
  /**
   * Requires cache to exist, which holds after load or loadWithHeaders and not after reset.
   */
  public static boolean isCacheEmpty() {
    return Script.cache.isEmpty();
  }
  
  // Runs all remaining steps in one pass, executing every action
  private void runToEnd() {
    // The busy result of executeAction is ignored here, and nested and end steps have no case, so
    // they are stepped over. Conditions still gate: a failing one resets position to -1 and stops
    // the pass.
    final int length = this.ids.length;
    // -1 marks a fresh start; any other value is a position saved from before.
    if (this.position == -1) {
      this.position = 0;
    }
    byte previousKind = 0;
    boolean anyHeld = false;
    while (this.position < length) {
      final byte kind = this.kinds[this.position];
      // An any-of group is a run of consecutive kind 2 steps, judged when the first non-2 step
      // follows. Example kinds 2,2,3: if either condition held, anyHeld is true when the action is
      // reached and it runs; if neither held, the script stops there.
      if (previousKind == 2 && kind != 2) {
        if (!anyHeld) {
          this.position = -1;
          return;
        }
        anyHeld = false;
      }
      switch (kind) {
        case 0: {
          if (!this.checkCondition(this.position)) {
            this.position = -1;
            return;
          }
          break;
        }
        case 1: {
          if (this.checkCondition(this.position)) {
            this.position = -1;
            return;
          }
          break;
        }
        case 2: {
          // Once one member held, the remaining members of the group are not evaluated.
          if (anyHeld) {
            anyHeld = true;
            break;
          }
          anyHeld = this.checkCondition(this.position);
          break;
        }
        case 3: {
          this.executeAction();
          break;
        }
      }
      ++this.position;
      previousKind = kind;
    }
    // Ending resets position so the next call starts from the first step.
    this.position = -1;
  }
  
  /**
   * Dispatches the action id at the current position to ActionHandler, unboxing arguments with the
   * types its ACTION_ARG_TYPES row produced. The handler's result is returned: true means the
   * action is still busy and run must stop and come back to the next step on a later call. An id
   * with no case returns false.
   */
  private boolean executeAction() {
    boolean paused = false;
    switch (this.ids[this.position]) {
      case 0: {
        paused = ActionHandler.setChoice(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Byte) this.args[this.position].elementAt(1)).byteValue());
        break;
      }
      case 1: {
        paused = ActionHandler.logLine((String) this.args[this.position].elementAt(0));
        break;
      }
      case 2: {
        paused = ActionHandler.showHelp((String) this.args[this.position].elementAt(0));
        break;
      }
      case 3: {
        paused = ActionHandler.moveUnitTo(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Byte) this.args[this.position].elementAt(1)).byteValue(), ((Byte) this.args[this.position].elementAt(2)).byteValue(), ((Byte) this.args[this.position].elementAt(3)).byteValue());
        break;
      }
      case 4: {
        paused = ActionHandler.replaceUnitImage(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Byte) this.args[this.position].elementAt(1)).byteValue(), (String) this.args[this.position].elementAt(2));
        break;
      }
      case 5: {
        paused = ActionHandler.queueEvent(((Short) this.args[this.position].elementAt(0)).shortValue());
        break;
      }
      case 6: {
        paused = ActionHandler.exitToTitle();
        break;
      }
      case 7: {
        paused = ActionHandler.changeResource(((Integer) this.args[this.position].elementAt(0)).intValue(), ((Integer) this.args[this.position].elementAt(1)).intValue());
        break;
      }
      case 8: {
        // Row 8 is {5}, so the single argument is a Long; each cast must match its row or a
        // ClassCastException follows.
        paused = ActionHandler.sleepMs(((Long) this.args[this.position].elementAt(0)).longValue());
        break;
      }
      case 9: {
        paused = ActionHandler.showChoice(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Byte) this.args[this.position].elementAt(1)).byteValue(), (String) this.args[this.position].elementAt(2), (String) this.args[this.position].elementAt(3));
        break;
      }
      case 10: {
        paused = ActionHandler.openDialog((String) this.args[this.position].elementAt(0));
        break;
      }
      case 11: {
        paused = ActionHandler.healUnit(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Short) this.args[this.position].elementAt(1)).shortValue());
        break;
      }
      case 12: {
        paused = ActionHandler.addUnitEnergy(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Short) this.args[this.position].elementAt(1)).shortValue());
        break;
      }
      case 13: {
        paused = ActionHandler.addMover((String) this.args[this.position].elementAt(0), ((Byte) this.args[this.position].elementAt(1)).byteValue(), ((Byte) this.args[this.position].elementAt(2)).byteValue(), ((Byte) this.args[this.position].elementAt(3)).byteValue(), ((Byte) this.args[this.position].elementAt(4)).byteValue(), ((Byte) this.args[this.position].elementAt(5)).byteValue(), ((Boolean) this.args[this.position].elementAt(6)).booleanValue(), ((Byte) this.args[this.position].elementAt(7)).byteValue());
        break;
      }
      case 14: {
        paused = ActionHandler.addMonsterUnit((String) this.args[this.position].elementAt(0), ((Byte) this.args[this.position].elementAt(1)).byteValue(), ((Byte) this.args[this.position].elementAt(2)).byteValue(), ((Byte) this.args[this.position].elementAt(3)).byteValue(), ((Byte) this.args[this.position].elementAt(4)).byteValue(), ((Byte) this.args[this.position].elementAt(5)).byteValue(), ((Boolean) this.args[this.position].elementAt(6)).booleanValue(), ((Byte) this.args[this.position].elementAt(7)).byteValue(), ((Byte) this.args[this.position].elementAt(8)).byteValue());
        break;
      }
      case 15: {
        final String name = (String) this.args[this.position].elementAt(0);
        final byte typeId = ((Byte) this.args[this.position].elementAt(1)).byteValue();
        final byte statsId = ((Byte) this.args[this.position].elementAt(2)).byteValue();
        final byte tileX = ((Byte) this.args[this.position].elementAt(3)).byteValue();
        final byte tileY = ((Byte) this.args[this.position].elementAt(4)).byteValue();
        final byte elementByte5 = ((Byte) this.args[this.position].elementAt(5)).byteValue();
        ((Byte) this.args[this.position].elementAt(6)).byteValue();
        paused = ActionHandler.addHeroUnit(name, typeId, statsId, tileX, tileY, elementByte5);
        break;
      }
      case 16: {
        paused = ActionHandler.activateUnit(((Byte) this.args[this.position].elementAt(0)).byteValue());
        break;
      }
      case 17: {
        paused = ActionHandler.removeActiveUnit(((Byte) this.args[this.position].elementAt(0)).byteValue());
        break;
      }
      case 18: {
        paused = ActionHandler.queueUnitRun(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Boolean) this.args[this.position].elementAt(1)).booleanValue(), ((Byte) this.args[this.position].elementAt(2)).byteValue(), ((Byte) this.args[this.position].elementAt(3)).byteValue(), ((Byte) this.args[this.position].elementAt(4)).byteValue());
        break;
      }
      case 19: {
        paused = ActionHandler.queueUnitMove(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Boolean) this.args[this.position].elementAt(1)).booleanValue(), ((Byte) this.args[this.position].elementAt(2)).byteValue(), ((Byte) this.args[this.position].elementAt(3)).byteValue(), ((Byte) this.args[this.position].elementAt(4)).byteValue());
        break;
      }
      case 20: {
        paused = ActionHandler.removeUnit(((Byte) this.args[this.position].elementAt(0)).byteValue());
        break;
      }
      case 21: {
        paused = ActionHandler.startCountdownWait(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Byte) this.args[this.position].elementAt(1)).byteValue());
        break;
      }
      case 22: {
        paused = ActionHandler.focusUnit(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Byte) this.args[this.position].elementAt(1)).byteValue());
        break;
      }
      case 23: {
        paused = ActionHandler.scrollToTile(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Byte) this.args[this.position].elementAt(1)).byteValue(), ((Byte) this.args[this.position].elementAt(2)).byteValue());
        break;
      }
      case 24: {
        paused = ActionHandler.changeLevel(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Byte) this.args[this.position].elementAt(1)).byteValue(), ((Byte) this.args[this.position].elementAt(2)).byteValue(), ((Byte) this.args[this.position].elementAt(3)).byteValue());
        break;
      }
      case 25: {
        paused = ActionHandler.setUnitOffset(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Byte) this.args[this.position].elementAt(1)).byteValue(), ((Byte) this.args[this.position].elementAt(2)).byteValue());
        break;
      }
      case 26: {
        paused = ActionHandler.changeSkillKey(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Byte) this.args[this.position].elementAt(1)).byteValue(), ((Byte) this.args[this.position].elementAt(2)).byteValue());
        break;
      }
      case 27: {
        // The boxed Byte objects are passed as they are, without unboxing.
        paused = ActionHandler.setActorId((Byte) this.args[this.position].elementAt(0), (Byte) this.args[this.position].elementAt(1));
        break;
      }
      case 28: {
        paused = ActionHandler.showMessage((String) this.args[this.position].elementAt(0), ((Byte) this.args[this.position].elementAt(1)).byteValue());
        break;
      }
      case 29: {
        ((Byte) this.args[this.position].elementAt(1)).byteValue();
        paused = ActionHandler.openEmptyScene();
        break;
      }
      case 30: {
        paused = ActionHandler.playSound((String) this.args[this.position].elementAt(0), ((Byte) this.args[this.position].elementAt(1)).byteValue());
        break;
      }
      case 31: {
        paused = ActionHandler.queueUnitAnimation(((Byte) this.args[this.position].elementAt(0)).byteValue(), (String) this.args[this.position].elementAt(1), ((Byte) this.args[this.position].elementAt(2)).byteValue());
        break;
      }
      case 32: {
        paused = ActionHandler.shakeScreen(((Byte) this.args[this.position].elementAt(0)).byteValue());
        break;
      }
      case 33: {
        paused = ActionHandler.flashScreen(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Boolean) this.args[this.position].elementAt(1)).booleanValue());
        break;
      }
      case 34: {
        paused = ActionHandler.slideCurtain(((Byte) this.args[this.position].elementAt(0)).byteValue());
        break;
      }
      case 35: {
        paused = ActionHandler.queueUnitTurn(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Byte) this.args[this.position].elementAt(1)).byteValue());
        break;
      }
      case 36: {
        paused = ActionHandler.stopMusic();
        break;
      }
      case 37: {
        paused = ActionHandler.stopClock();
        break;
      }
      case 38: {
        paused = ActionHandler.addNamedUnit(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Byte) this.args[this.position].elementAt(1)).byteValue(), ((Byte) this.args[this.position].elementAt(2)).byteValue(), ((Byte) this.args[this.position].elementAt(3)).byteValue(), ((Byte) this.args[this.position].elementAt(4)).byteValue(), (String) this.args[this.position].elementAt(5));
        break;
      }
      case 39: {
        paused = ActionHandler.addFighterUnit((String) this.args[this.position].elementAt(0), ((Byte) this.args[this.position].elementAt(1)).byteValue(), ((Byte) this.args[this.position].elementAt(2)).byteValue(), ((Byte) this.args[this.position].elementAt(3)).byteValue(), ((Byte) this.args[this.position].elementAt(4)).byteValue(), ((Byte) this.args[this.position].elementAt(5)).byteValue(), ((Boolean) this.args[this.position].elementAt(6)).booleanValue(), ((Byte) this.args[this.position].elementAt(7)).byteValue(), ((Byte) this.args[this.position].elementAt(8)).byteValue());
        break;
      }
      case 40: {
        paused = ActionHandler.addLabelUnit(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Byte) this.args[this.position].elementAt(1)).byteValue(), ((Byte) this.args[this.position].elementAt(2)).byteValue(), ((Byte) this.args[this.position].elementAt(3)).byteValue(), ((Byte) this.args[this.position].elementAt(4)).byteValue(), (String) this.args[this.position].elementAt(5));
        break;
      }
      case 41: {
        paused = ActionHandler.addUnit(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Byte) this.args[this.position].elementAt(1)).byteValue(), ((Byte) this.args[this.position].elementAt(2)).byteValue(), ((Byte) this.args[this.position].elementAt(3)).byteValue(), ((Byte) this.args[this.position].elementAt(4)).byteValue(), ((Byte) this.args[this.position].elementAt(5)).byteValue(), ((Boolean) this.args[this.position].elementAt(6)).booleanValue(), (String) this.args[this.position].elementAt(7));
        break;
      }
      case 42: {
        final byte typeId = ((Byte) this.args[this.position].elementAt(0)).byteValue();
        final byte kind = ((Byte) this.args[this.position].elementAt(1)).byteValue();
        final byte tileX = ((Byte) this.args[this.position].elementAt(2)).byteValue();
        final byte tileY = ((Byte) this.args[this.position].elementAt(3)).byteValue();
        this.args[this.position].elementAt(4);
        paused = ActionHandler.addCustomUnit(typeId, kind, tileX, tileY);
        break;
      }
      case 43: {
        paused = ActionHandler.addBasicUnit(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Byte) this.args[this.position].elementAt(1)).byteValue(), ((Byte) this.args[this.position].elementAt(2)).byteValue(), ((Byte) this.args[this.position].elementAt(3)).byteValue(), (String) this.args[this.position].elementAt(4));
        break;
      }
      case 44: {
        paused = ActionHandler.showPlaceName((String) this.args[this.position].elementAt(0));
        break;
      }
      case 45: {
        paused = ActionHandler.showVictory();
        break;
      }
      case 46: {
        paused = ActionHandler.unlockReward(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Boolean) this.args[this.position].elementAt(1)).booleanValue());
        break;
      }
      case 47: {
        paused = ActionHandler.setTileState(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Byte) this.args[this.position].elementAt(1)).byteValue(), ((Boolean) this.args[this.position].elementAt(2)).booleanValue(), ((Byte) this.args[this.position].elementAt(3)).byteValue(), ((Byte) this.args[this.position].elementAt(4)).byteValue(), ((Byte) this.args[this.position].elementAt(5)).byteValue());
        break;
      }
      case 48: {
        // Row 48 is {1, 0, 2}: an Integer, a Byte and a Boolean, in that order.
        paused = ActionHandler.openFadeScreen(((Integer) this.args[this.position].elementAt(0)).intValue(), ((Byte) this.args[this.position].elementAt(1)).byteValue(), ((Boolean) this.args[this.position].elementAt(2)).booleanValue());
        break;
      }
      case 49: {
        paused = ActionHandler.dropItem(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Byte) this.args[this.position].elementAt(1)).byteValue(), ((Byte) this.args[this.position].elementAt(2)).byteValue(), ((Byte) this.args[this.position].elementAt(3)).byteValue());
        break;
      }
      case 50: {
        paused = ActionHandler.setUnitVisible(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Boolean) this.args[this.position].elementAt(1)).booleanValue());
        break;
      }
      case 51: {
        paused = ActionHandler.setUnitText(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Byte) this.args[this.position].elementAt(1)).byteValue(), (String) this.args[this.position].elementAt(2), ((Boolean) this.args[this.position].elementAt(3)).booleanValue());
        break;
      }
      case 52: {
        paused = ActionHandler.setUnitEffect(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Byte) this.args[this.position].elementAt(1)).byteValue(), ((Byte) this.args[this.position].elementAt(2)).byteValue(), ((Byte) this.args[this.position].elementAt(3)).byteValue(), ((Boolean) this.args[this.position].elementAt(4)).booleanValue(), ((Boolean) this.args[this.position].elementAt(5)).booleanValue());
        break;
      }
      case 53: {
        paused = ActionHandler.addBubble(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Byte) this.args[this.position].elementAt(1)).byteValue(), ((Boolean) this.args[this.position].elementAt(2)).booleanValue(), ((Boolean) this.args[this.position].elementAt(3)).booleanValue(), ((Byte) this.args[this.position].elementAt(4)).byteValue());
        break;
      }
      case 54: {
        paused = ActionHandler.setUnitIcon(((Byte) this.args[this.position].elementAt(0)).byteValue());
        break;
      }
      case 55: {
        paused = ActionHandler.startCountdown(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Byte) this.args[this.position].elementAt(1)).byteValue(), (String) this.args[this.position].elementAt(2));
        break;
      }
      case 56: {
        paused = ActionHandler.startClock(((Boolean) this.args[this.position].elementAt(0)).booleanValue());
        break;
      }
      case 57: {
        paused = ActionHandler.openSaveDialog();
        break;
      }
      case 58: {
        paused = ActionHandler.showCaption(((Byte) this.args[this.position].elementAt(0)).byteValue(), ((Byte) this.args[this.position].elementAt(1)).byteValue(), (String) this.args[this.position].elementAt(2));
        break;
      }
      case 59: {
        paused = ActionHandler.showBanner((String) this.args[this.position].elementAt(0), ((Byte) this.args[this.position].elementAt(1)).byteValue(), ((Byte) this.args[this.position].elementAt(2)).byteValue());
        break;
      }
      case 60: {
        paused = ActionHandler.logEvent(((Byte) this.args[this.position].elementAt(0)).byteValue());
        break;
      }
    }
    return paused;
  }
  
  // Argument type codes: 0 byte, 1 int, 2 boolean, 3 char, 4 short, 5 long, 6 string
  private void readArgs(final int step, final DataInputStream dis, final byte[] types) throws IOException {
    // Replaces any earlier list for this step and reads one value per type code in order, so the
    // row length fixes how many values the step consumes.
    final int length = types.length;
    this.args[step] = new Vector();
    // Byte counts follow DataInputStream: 1 for byte and boolean, 2 for char and short, 4 for int,
    // 8 for long, and a two-byte length plus modified UTF-8 for a string. Example: row {0, 4}
    // consumes 3 bytes.
    for (int i = 0; i < length; ++i) {
      // A code with no case reads nothing and adds nothing, so later values land at lower
      // positions in the list.
      switch (types[i]) {
        case 0: {
          final int value = dis.readByte();
          // Non-negative values are taken through BattleGame.byteCache (the shared boxed value
          // 0 to 126), negative ones are boxed as read
          this.args[step].addElement((value >= 0) ? new Byte(BattleGame.byteCache[value]) : new Byte((byte)value));
          break;
        }
        case 1: {
          this.args[step].addElement(new Integer(dis.readInt()));
          break;
        }
        case 2: {
          this.args[step].addElement(new Boolean(dis.readBoolean()));
          break;
        }
        case 3: {
          this.args[step].addElement(new Character(dis.readChar()));
          break;
        }
        case 4: {
          this.args[step].addElement(new Short(dis.readShort()));
          break;
        }
        case 5: {
          this.args[step].addElement(new Long(dis.readLong()));
          break;
        }
        case 6: {
          this.args[step].addElement(dis.readUTF());
          break;
        }
      }
    }
  }
  
  /**
   * Does nothing while cache is null, which is the state after reset until the next load.
   */
  public static void put(final String key, final String value) {
    if (Script.cache != null) {
      Script.cache.put(key, value);
    }
  }
  
  /**
   * Sets the mode and runs top-level scripts starting at index. The first script whose run returns
   * true (paused, yielded or ended) stops the scan, and index stays on it unless the mode rule
   * moved it, so the next call resumes there. A script that fails a condition returns false and
   * the scan moves on. Requires scripts to be loaded.
   */
  public static boolean runMode(final byte newMode) {
    boolean paused = false;
    Script.mode = newMode;
    final int length = Script.scripts.length;
    // Wraps to the first script once a previous scan ran past the end.
    if (Script.index == length) {
      Script.index = 0;
    }
    while (Script.index < length) {
      if (Script.scripts[Script.index].run(null)) {
        paused = true;
        return paused;
      }
      ++Script.index;
    }
    // In mode 0, a scan that reaches the end with no script returning true ends the sequence:
    // scripts are dropped, mode becomes 2 and the file for BattleGame.currentLevel is loaded with
    // its headers.
    if (Script.mode == 0) {
      unload();
      setMode((byte)2);
      loadWithHeaders(Strings.scriptPath + BattleGame.currentLevel + Strings.scriptSuffix);
    }
    return paused;
  }
  
  // Runs steps until an action reports it is busy, a condition fails or the script ends
  private boolean run(final Script parent) {
    // parent is the enclosing script when nested and null at top level. Only the top level
    // clears executing and applies the mode rule when it ends.
    final int length = this.ids.length;
    // A position saved by a paused call is kept, so execution continues right after the busy
    // action or at the nested step that yielded.
    if (this.position == -1) {
      this.position = 0;
    }
    // Raised on every entry, including nested calls and resumes.
    Script.executing = true;
    // Group state is local to each call, so a resume starts with no any-of group open.
    byte previousKind = 0;
    boolean anyHeld = false;
    while (this.position < length) {
      final byte kind = this.kinds[this.position];
      // Same any-of rule as runToEnd; a group in which nothing held ends the script with false,
      // like any failing condition.
      if (previousKind == 2 && kind != 2) {
        if (!anyHeld) {
          this.position = -1;
          if (parent == null) {
            Script.executing = false;
          }
          return false;
        }
        anyHeld = false;
      }
      switch (kind) {
        case 0: {
          if (this.checkCondition(this.position)) {
            break;
          }
          // A failed condition resets the script and returns false: runMode then tries the next
          // script, and a parent treats the whole block as skipped and continues with its own next
          // step.
          this.position = -1;
          if (parent == null) {
            Script.executing = false;
          }
          return false;
        }
        case 1: {
          if (!this.checkCondition(this.position)) {
            break;
          }
          this.position = -1;
          if (parent == null) {
            Script.executing = false;
          }
          return false;
        }
        case 2: {
          anyHeld = (anyHeld ? true : this.checkCondition(this.position));
          break;
        }
        case 3: {
          // true from the action means it is still busy.
          if (!this.executeAction()) {
            break;
          }
          if (parent != null) {
            // Tells the enclosing script to return as well, without advancing, so the next call
            // re-enters this nested step.
            parent.yielded = true;
          }
          // Advances first so the resume starts after this action instead of repeating it.
          ++this.position;
          return true;
        }
        case 4: {
          final Script child = (Script) this.children.elementAt(this.ids[this.position]);
          // A type 3 child runs in full within this call and the parent still returns true, so
          // each such block ends the call. Example: steps [action, nested type 3, action] with a
          // non-busy first action run the first action and the block in one call, and the last
          // action on the next.
          if (child.type == 3) {
            child.runToEnd();
            if (parent != null) {
              parent.yielded = true;
            }
            ++this.position;
            return true;
          }
          // The child advances its own position. Afterwards one of three outcomes is seen here:
          // finished set by an end step, yielded set by a busy action, or neither when the child
          // failed a condition or ran past its last step.
          child.run(this);
          // An end step at any depth ends this script too: the flag is passed up, and only the top
          // level applies the mode rule.
          if (this.finished) {
            this.position = -1;
            if (parent != null) {
              parent.finished = true;
            }
            else if (Script.mode == 1) {
              finish();
            }
            else if (Script.mode == 0) {
              nextScript();
            }
            else {
              rewind();
            }
            if (parent == null) {
              Script.executing = false;
            }
            // Cleared so this instance starts its next run without a stale end signal.
            this.finished = false;
            return true;
          }
          // Neither flag set: carry on with the step after the block.
          if (!this.yielded) {
            break;
          }
          if (parent != null) {
            parent.yielded = true;
          }
          // position is not advanced, so the next call runs this child again from where it paused.
          this.yielded = false;
          return true;
        }
        // An end step stops the script even when further steps follow it.
        case 5: {
          this.position = -1;
          if (parent != null) {
            parent.finished = true;
          }
          else if (Script.mode == 1) {
            finish();
          }
          else if (Script.mode == 0) {
            nextScript();
          }
          else {
            rewind();
          }
          if (parent == null) {
            Script.executing = false;
          }
          return true;
        }
      }
      ++this.position;
      previousKind = kind;
    }
    // Running past the last step without an end step also counts as finishing, and at the top
    // level gets the same mode rule.
    if (parent == null) {
      if (Script.mode == 1) {
        finish();
      }
      else if (Script.mode == 0) {
        nextScript();
      }
      else {
        rewind();
      }
      Script.executing = false;
    }
    this.position = -1;
    // true even when the script simply completed, so runMode stops its scan after any script that
    // reached its end.
    return true;
  }
  
  /**
   * Mode 0 handling: moves to the next top-level script. After the last one, scripts are dropped,
   * mode becomes 2 and the level's file with headers is loaded.
   */
  private static void nextScript() {
    ++Script.index;
    if (Script.index >= Script.scripts.length) {
      unload();
      setMode((byte)2);
      loadWithHeaders(Strings.scriptPath + BattleGame.currentLevel + Strings.scriptSuffix);
    }
    else {
      // Scripts before index are set to null so only those not yet run stay referenced.
      for (int i = 0; i < Script.index; ++i) {
        Script.scripts[i] = null;
      }
      System.gc();
    }
  }
  
  /**
   * Evaluates the condition id at the given step through ActionHandler and returns its answer; an
   * id with no case counts as met. For kind 1 the callers invert the result.
   */
  private boolean checkCondition(final int step) {
    boolean met = true;
    switch (this.ids[step]) {
      case 0: {
        met = ActionHandler.isUnitAt(((Byte) this.args[step].elementAt(0)).byteValue(), ((Byte) this.args[step].elementAt(1)).byteValue(), ((Byte) this.args[step].elementAt(2)).byteValue());
        break;
      }
      case 1: {
        met = ActionHandler.isXGreaterThan(((Byte) this.args[step].elementAt(0)).byteValue(), ((Byte) this.args[step].elementAt(1)).byteValue());
        break;
      }
      case 2: {
        met = ActionHandler.isChoiceEqual(((Byte) this.args[step].elementAt(0)).byteValue(), ((Byte) this.args[step].elementAt(1)).byteValue());
        break;
      }
      case 3: {
        met = ActionHandler.hasSkillKey(((Byte) this.args[step].elementAt(0)).byteValue(), ((Byte) this.args[step].elementAt(1)).byteValue());
        break;
      }
      case 4: {
        met = ActionHandler.isXLessThan(((Byte) this.args[step].elementAt(0)).byteValue(), ((Byte) this.args[step].elementAt(1)).byteValue());
        break;
      }
      case 5: {
        met = ActionHandler.isTileFree(((Byte) this.args[step].elementAt(0)).byteValue());
        break;
      }
      case 6: {
        met = ActionHandler.isChoiceGreater(((Byte) this.args[step].elementAt(0)).byteValue(), ((Byte) this.args[step].elementAt(1)).byteValue());
        break;
      }
      case 7: {
        met = ActionHandler.isYGreaterThan(((Byte) this.args[step].elementAt(0)).byteValue(), ((Byte) this.args[step].elementAt(1)).byteValue());
        break;
      }
      case 8: {
        met = ActionHandler.isYLessThan(((Byte) this.args[step].elementAt(0)).byteValue(), ((Byte) this.args[step].elementAt(1)).byteValue());
        break;
      }
      case 9: {
        met = ActionHandler.hasResource(((Byte) this.args[step].elementAt(0)).byteValue(), ((Integer) this.args[step].elementAt(1)).intValue());
        break;
      }
      case 10: {
        met = ActionHandler.isChoiceLess(((Byte) this.args[step].elementAt(0)).byteValue(), ((Byte) this.args[step].elementAt(1)).byteValue());
        break;
      }
      case 11: {
        met = ActionHandler.isNearSelected(((Byte) this.args[step].elementAt(0)).byteValue());
        break;
      }
      case 12: {
        met = ActionHandler.selectUnit(((Byte) this.args[step].elementAt(0)).byteValue());
        break;
      }
      case 13: {
        met = ActionHandler.isKeyPressed((String) this.args[step].elementAt(0));
        break;
      }
      case 14: {
        met = ActionHandler.waitForTimer();
        break;
      }
      case 15: {
        ((Byte) this.args[step].elementAt(0)).byteValue();
        met = ActionHandler.confirm();
        break;
      }
    }
    return met;
  }
  
  /**
   * Like isCacheEmpty, requires cache to exist.
   */
  public static boolean containsKey(final String key) {
    return Script.cache.containsKey(key);
  }
  
  /**
   * Drops the loaded scripts, headers, the current script and the cache. Does nothing when scripts
   * is already null, so the cache is kept in that case.
   */
  public static void reset() {
    if (Script.scripts != null) {
      Script.headers = Script.scripts = null;
      Script.current = null;
      Script.cache.clear();
      Script.cache = null;
      System.gc();
    }
  }
  
  /**
   * Reads an unsigned count (0 to 255) and that many top-level scripts, skipping one byte before
   * each. Any failure while opening or parsing, including an id outside the type tables, is
   * printed and leaves scripts empty, so runMode finds nothing to run. headers are left as they
   * were.
   */
  public static void load(final String path) {
    if (Script.cache == null) {
      Script.cache = new Hashtable();
    }
    else {
      Script.cache.clear();
    }
    try {
      final DataInputStream dataInputStream = new DataInputStream(BattleGame.openResource(path));
      final int count = MathUtil.toUnsignedByte(dataInputStream.readByte());
      Script.scripts = new Script[count];
      for (int i = 0; i < count; ++i) {
        dataInputStream.readByte();
        Script.scripts[i] = new Script(dataInputStream);
      }
      dataInputStream.close();
      System.gc();
    }
    catch (Exception ex) {
      ex.printStackTrace();
      Script.scripts = new Script[0];
    }
    // Cleared after success and failure alike.
    Script.loadPending = false;
  }
  
  /**
   * Mode 2 handling: the next runMode scan starts again from the first script.
   */
  private static void rewind() {
    Script.index = 0;
  }
  
  /**
   * Stream layout: an unsigned header count, then per header a skipped byte, the script and its
   * name as UTF; then an unsigned script count and, per script, a skipped byte and the script. On
   * failure headers becomes null, so findPending matches nothing, and scripts is empty.
   */
  private static void loadWithHeaders(final String path) {
    if (Script.cache == null) {
      Script.cache = new Hashtable();
    }
    else {
      Script.cache.clear();
    }
    try {
      final DataInputStream dataInputStream = new DataInputStream(BattleGame.openResource(path));
      final int headerCount = MathUtil.toUnsignedByte(dataInputStream.readByte());
      Script.headers = new Script[headerCount];
      for (int i = 0; i < headerCount; ++i) {
        dataInputStream.readByte();
        Script.headers[i] = new Script(dataInputStream);
        Script.headers[i].name = dataInputStream.readUTF();
      }
      final int scriptCount = MathUtil.toUnsignedByte(dataInputStream.readByte());
      Script.scripts = new Script[scriptCount];
      for (int j = 0; j < scriptCount; ++j) {
        dataInputStream.readByte();
        Script.scripts[j] = new Script(dataInputStream);
      }
      dataInputStream.close();
      System.gc();
    }
    catch (Exception ex) {
      ex.printStackTrace();
      Script.headers = null;
      Script.scripts = new Script[0];
    }
  }
  
  /**
   * Only scripts is released; headers, current and cache stay as they are.
   */
  private static void unload() {
    Script.scripts = null;
    System.gc();
  }
  
  /**
   * The resource holds a single script with no count and no leading byte. On failure current is
   * null, which findPending checks before using it.
   */
  private static void loadCurrent(final String path) {
    try {
      final DataInputStream dataInputStream = new DataInputStream(BattleGame.openResource(path));
      Script.current = new Script(dataInputStream);
      dataInputStream.close();
      System.gc();
    }
    catch (Exception ex) {
      ex.printStackTrace();
      Script.current = null;
    }
  }
  
  public static void remove(final String key) {
    if (Script.cache != null) {
      Script.cache.remove(key);
    }
  }
  
  public static boolean isExecuting() {
    return Script.executing;
  }
  
  /**
   * Mode 1 handling: switches to mode 2 with index 0 and has BattleGame release the cursor.
   */
  public static void finish() {
    setMode((byte)2);
    BattleGame.releaseCursor();
  }
  
  /**
   * Also restarts the scan at the first script, whereas runMode keeps index.
   */
  public static void setMode(final byte newMode) {
    Script.mode = newMode;
    Script.index = 0;
  }
  
  /**
   * Enters mode 1 and checks the headers in order; the first whose conditions all hold wins.
   * Returns true only when current is ready for it, and false when there are no headers, none
   * match, or loading failed.
   */
  public static boolean findPending() {
    boolean found = false;
    Script.mode = 1;
    if (Script.headers != null) {
      for (int length = Script.headers.length, i = 0; i < length; ++i) {
        if (Script.headers[i].conditionsMet()) {
          // Reloading only on a name change lets a paused current script keep its position and
          // resume instead of restarting.
          if (Script.current == null || !Script.current.name.equals(Script.headers[i].name)) {
            Script.current = null;
            loadCurrent(Strings.scriptPath + Script.headers[i].name);
            if (Script.current == null) {
              return found;
            }
            Script.current.name = Script.headers[i].name;
          }
          found = true;
          return found;
        }
      }
    }
    return found;
  }
  
  /**
   * Runs current at top level. Requires a true result from findPending first, since current may be
   * null; with mode still 1 from findPending, reaching the end calls finish.
   */
  public static boolean runCurrent() {
    return Script.current.run(null);
  }
  
  /**
   * Evaluates only the condition steps of a header, in order; actions, nested and end steps are
   * passed over and nothing runs. executing is raised for the check and lowered on each return
   * path. Example kinds 0,2,2: the kind 0 must hold and at least one of the two kind 2 steps.
   */
  private boolean conditionsMet() {
    boolean met = true;
    final int length = this.ids.length;
    Script.executing = true;
    int i = 0;
    byte previousKind = 0;
    boolean anyHeld = false;
    while (i < length) {
      final byte kind = this.kinds[i];
      if (previousKind == 2 && kind != 2) {
        if (!anyHeld) {
          Script.executing = false;
          return false;
        }
        anyHeld = false;
      }
      switch (kind) {
        case 0: {
          if (this.checkCondition(i)) {
            break;
          }
          Script.executing = false;
          return false;
        }
        case 1: {
          if (!this.checkCondition(i)) {
            break;
          }
          Script.executing = false;
          return false;
        }
        case 2: {
          anyHeld = (anyHeld ? true : this.checkCondition(i));
          break;
        }
      }
      ++i;
      previousKind = kind;
    }
    Script.executing = false;
    // A group made of the last steps has no following step to close it, so it is judged here.
    if (previousKind == 2 && !anyHeld) {
      met = false;
    }
    return met;
  }
  
  static {
    // Row 14 is empty, so that condition reads no arguments and is called without any.
    CONDITION_ARG_TYPES = new byte[][] { { 0, 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 1 }, { 0, 0 }, { 0 }, { 0 }, { 6 }, new byte[0], { 0 } };
    // Row n lists the argument type codes for action id n. For example, row 7 is {1, 1}: two ints
    // are read and unboxed as Integer for changeResource. Changing a row changes how many bytes each
    // such step consumes.
    ACTION_ARG_TYPES = new byte[][] { { 0, 0 }, { 6 }, { 6 }, { 0, 0, 0, 0 }, { 0, 0, 6 }, { 4 }, new byte[0], { 1, 1 }, { 5 }, { 0, 0, 6, 6 }, { 6 }, { 0, 4 }, { 0, 4 }, { 6, 0, 0, 0, 0, 0, 2, 0 }, { 6, 0, 0, 0, 0, 0, 2, 0, 0 }, { 6, 0, 0, 0, 0, 0, 0 }, { 0 }, { 0 }, { 0, 2, 0, 0, 0 }, { 0, 2, 0, 0, 0 }, { 0 }, { 0, 0 }, { 0, 0 }, { 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0 }, { 6, 0 }, { 6, 0 }, { 6, 0 }, { 0, 6, 0 }, { 0 }, { 0, 2 }, { 0 }, { 0, 0 }, new byte[0], new byte[0], { 0, 0, 0, 0, 0, 6 }, { 6, 0, 0, 0, 0, 0, 2, 0, 0 }, { 0, 0, 0, 0, 0, 6 }, { 0, 0, 0, 0, 0, 0, 2, 6 }, { 0, 0, 0, 0, 6 }, { 0, 0, 0, 0, 6 }, { 6 }, new byte[0], { 0, 2 }, { 0, 0, 2, 0, 0, 0 }, { 1, 0, 2 }, { 0, 0, 0, 0 }, { 0, 2 }, { 0, 0, 6, 2 }, { 0, 0, 0, 0, 2, 2 }, { 0, 0, 2, 2, 0 }, { 0 }, { 0, 0, 6 }, { 2 }, new byte[0], { 0, 0, 6 }, { 6, 0, 0 }, { 0 } };
  }
}
