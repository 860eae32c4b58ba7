/*
 * Holds the static state of one battle and the helpers that step and draw it each frame. Actors
 * sit in grid, two cells per map tile each way, with actors in the same cell chained through
 * nextActor. Registered units are also kept in unitsById, keyed by type id, and in the ordered
 * unitIds array. Queued projectiles, effects, sprites and pending respawns live in Vectors, each
 * paired with a counter that the add and update methods keep equal to its size. initGrid must run
 * before units are registered or work is queued, and resetForNewGame clears it all again. The save
 * methods write record 1 for settings and records 2 to 4 for the three slots, and writeSaveSlot
 * and loadSaveSlot keep the same field order.
 */
package game.core;

import app.game.GameCanvas;
import app.game.MidiPlayer;
import app.game.SpriteSet;
import app.actor.AiUnit;
import app.actor.BattleSprite;
import app.actor.Brawler;
import app.actor.Bubble;
import app.actor.Hero;
import app.actor.ItemDrop;
import app.actor.Mover;
import app.actor.PatrolSprite;
import app.actor.Projectile;
import app.game.ui.ChatBubbles;
import app.game.ui.RewardPanel;
import app.ui.Caption;
import app.ui.Dialog;
import app.util.RecordStoreHelper;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;


/**
 * BattleGame holds the static battle state and its helpers: the actor grid, the queued
 * effects, tasks, sprites and respawns, the battle timers, HUD and transition drawing,
 * and the save slots.
 */
public final class BattleGame {
    /**
     * Level id that is written to and read back from the save slot.
     */
    static int currentLevel;
    /**
     * Reallocated to 128 bytes by resetBuffers.
     */
    static byte[] scratchBuffer;
    /**
     * Grows on each drawDialog call. While widening it is half the clip width; while closing it is
     * the inset taken off both the top and the bottom of the clip.
     */
    static int slideOffset;
    /**
     * Number of leading entries of unitSlots that writeSaveSlot stores. spawnUnit summons only
     * while it is 0.
     */
    public static int unitCount;
    /**
     * Width in pixels of the HP bar, 105 at full HP, recomputed by updateBarWidths only when hp
     * changes.
     */
    static int hpBarWidth;
    /**
     * Kept equal to pendingUnits.size(). At 0, updateSpawns skips the Vector entirely.
     */
    static int pendingCount;
    /**
     * Kept equal to effects.size(), so updateEffects and drawEffects can return early when it is
     * 0.
     */
    static int effectCount;
    /**
     * Kept equal to sprites.size() by addSprite and updateSprites.
     */
    static int spriteCount;
    /**
     * Time the achievement animation first reached its last frame; drawAchievement holds that
     * frame 800 ms after it.
     */
    static long achievementHoldStart;
    /**
     * 1 while the camera slides to TileMap.targetX/targetY (set by ActionHandler), else 0.
     */
    static byte slideMode;
    /**
     * Index into RewardPanel.rewardCounts and Strings.rewardItems for the achievement being
     * granted.
     */
    public static byte achievementIndex;
    /**
     * Current green channel of the fade band. drawFx adds fxStepGreen to it after each frame.
     */
    static int fxGreen;
    static int fxStartY;
    static int fxEndX;
    static int fxStepGreen;
    /**
     * Set by startLoseScreen; drawLose raises loseDone once the message is fully typed.
     */
    static boolean loseScreenActive;
    /**
     * drawLose blacks out every second pixel row above this y, and raises it by 10 each frame.
     */
    static int sweepY;
    /**
     * Cleared by advanceCountdown when both minutes and seconds run out.
     */
    static boolean countdownActive;
    /**
     * True while the place-name dialog opens sideways from the centre; false while it closes from
     * top and bottom.
     */
    static boolean widening;
    public static int screenHeight;
    public static int viewOriginX;
    public static int viewOriginY;
    /**
     * Projectile objects that updateTasks steps and resolves each frame.
     */
    static Vector tasks;
    static Vector effects;
    static Vector sprites;
    public static String imagePath;
    /**
     * Map levels 10 to 12 refuse the kind 1 summon in spawnUnit.
     */
    public static byte mapLevel;
    /**
     * 128 counters made by resetResources and saved as ints. Index 1 feeds Strings.pointsText, and
     * indexes 7, 8 and 9 are the charges spent by spawnUnit.
     */
    public static int[] resources;
    /**
     * Two bytes made by resetResources, written raw to the save slot.
     */
    static byte[] flagBuffer;
    static Vector queuedEvents;
    public static BattleSprite player;
    /**
     * The actor releaseCursor casts to Mover and restores.
     */
    static GameActor mover;
    /**
     * 128 bytes made by resetBuffers and saved raw. On load, byte 100 is passed to
     * ActionHandler.setTileState.
     */
    public static byte[] saveBuffer;
    /**
     * Only the first unitCount entries are read by writeSaveSlot.
     */
    static GameActor[] unitSlots;
    static GameActor selectedUnit;
    /**
     * Refreshed by every accepted selectActor call, even when the selection is unchanged.
     */
    static long lastSelectTime;
    /**
     * Width in pixels of the energy bar, 105 at full energy.
     */
    static int mpBarWidth;
    static byte nextLevel;
    static byte nextTileX;
    static byte nextTileY;
    static byte nextDirection;
    static boolean levelChangePending;
    /**
     * Last hp and energy used for the bars, so unchanged values skip the division.
     */
    static int lastHp;
    static int lastEnergy;
    /**
     * Actors waiting in updateSpawns for their respawn delay, stamped by addPending.
     */
    static Vector pendingUnits;
    /**
     * Start x and end y of the fade band; its lines run between the start and end points.
     */
    static int fxStartX;
    static int fxEndY;
    static int fxCount;
    static int fxStepRed;
    static int fxStepBlue;
    /**
     * Number of lines the band loses each frame, the step given to startFade.
     */
    static int fxShrink;
    /**
     * Cleared by drawCritFrame after it has drawn four frames.
     */
    static boolean critFrameShowing;
    static int critFrameTicks;
    /**
     * The lose message wrapped to the screen width, one entry per drawn line.
     */
    static String[] loseLines;
    /**
     * Typewriter position in drawLose: the line being typed and how many of its characters show.
     */
    static int lineIndex;
    static int charIndex;
    /**
     * Set once the last line of the lose message is fully shown.
     */
    static boolean loseDone;
    /**
     * Written to the slot with a single write call, so only its low byte is stored and it loads
     * back as 0 to 255.
     */
    public static int diamonds;
    /**
     * The overall rating line built by showStatsDialog.
     */
    static String statsText;
    /**
     * Count of S ratings, kept across battles through the save slot.
     */
    static byte sGradeCount;
    /**
     * State of the scrolling banner set by showBanner and stepped by drawBanner.
     */
    public static boolean bannerShowing;
    static String bannerText;
    static byte bannerKind;
    static byte bannerRepeats;
    static int bannerX;
    static int bannerY;
    static int bannerWidth;
    static Caption caption;
    public static Dialog statsDialog; //battle stats popup
    /**
     * startCountdown sets it to -1, so the first advanceCountdown call after it ticks at once.
     */
    static long lastCountdownTick;
    static String countdownSuffix;
    static String countdownText;
    /**
     * Last text built by formatTime, or "00:00" after startClock when none exists yet.
     */
    static String clockText;
    static long lastClockTick;
    static boolean clockRunning;
    /**
     * Saved in the slot and drawn by drawDialog.
     */
    static String placeName;
    static boolean dialogOpen;
    /**
     * When null, drawDialog draws a plain bordered box sized from dialogTextWidth.
     */
    static Image dialogImage;
    static byte keyPromptState;
    static Image[] cardImages; //pooled card illustration images
    /**
     * Loaded by startVictory and dropped by drawWin when the victory animation ends.
     */
    static SpriteSet winEffect;
    static boolean winScreenActive;
    static long winStartTime;
    /**
     * Loaded by startAchievement and dropped by drawAchievement after its hold.
     */
    static SpriteSet achievementEffect;
    static boolean achievementShowing;
    public static boolean gameOver;
    static boolean fxRunning;
    static int fxRed;
    static int fxBlue;
    static int taskCount;
    public static int screenWidth;
    /**
     * Keys are the shared Byte objects from byteCache, so lookups with byteCache[typeId] match.
     */
    static Hashtable unitsById = null; //unit type id -> actor
    /**
     * Indexed [cellY][cellX]; each non-null entry is the head of a nextActor chain.
     */
    public static GameActor[][] grid = null; //actor position matrix
    /**
     * Shared by advanceCountdown, startCountdown, formatTime and loadCardImage; each clears it
     * before use, so a string built from it must be copied with toString before another of these
     * runs.
     */
    public static StringBuffer textBuffer = new StringBuffer(); //string builder reused across calls
    static byte maxUnitIds = 60;
    /**
     * Slot 0 holds the count as a boxed byte; slots 1 to count hold registered type ids.
     */
    static Byte[] unitIds = new Byte[BattleGame.maxUnitIds];
    public static Byte[] byteCache = new Byte[127];
    /**
     * Stored as record 1. Byte 0 is also the music volume level set by setVolume.
     */
    public static final byte[] settingsRecord = new byte[]{'P', 0, 0, 0};
    /**
     * The save slot the play screen loads on start, or -1 for a new game.
     */
    public static byte pendingSlot = -1;
    static byte unusedByte = -1; //placeholder byte
    /**
     * Reallocated to 64 bytes by resetBuffers.
     */
    public static byte[] questTable = new byte[64];
    public static Random random = new Random(); //shared random generator
    static byte countdownMinutes = 0; //countdown minutes remaining
    static byte countdownSeconds = 0; //countdown seconds remaining
    /**
     * -1 in both means the clock has not started; startClock then resets them to 0.
     */
    static int minutes = -1; //elapsed clock minutes
    static int seconds = -1; //elapsed clock seconds
    /**
     * Text width used by drawDialog for the box without an image; the box is 16 pixels wider.
     */
    static int dialogTextWidth = 0;
    /**
     * 16 bytes written and read raw in the save slot.
     */
    public static byte[] achievementFlags = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};

    static {
        // byteCache holds one Byte per value 0 to 126, so map keys and unitIds reuse the same
        // boxed values. Type ids must lie in that range.
        for (int i = 0; i < byteCache.length; i++) {
            byteCache[i] = new Byte((byte) i);
        }
        Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"));
    }

    /**
     * Updates all active effects.
     */
    static void updateEffects() {
        // The counter check skips the Vector when nothing is queued.
        if (effectCount != 0) {
            // The size is read once, so effects added during this loop are first updated next
            // frame.
            int j = effects.size();
            for (int i = 0; i < j; i++) {
                ((PatrolSprite) effects.elementAt(i)).update(0);
            }
            // Effects are never removed here; the count is only resynced with any that were added.
            effectCount = effects.size();
        }
    }

    /**
     * Updates active sprites and removes finished ones.
     */
    static void updateSprites() {
        if (spriteCount != 0) {
            // Removing an element shifts later ones down, so i only advances when the sprite
            // stays.
            int size = sprites.size();
            int i = 0;
            while (i < size) {
                Bubble sprite = (Bubble) sprites.elementAt(i);
                sprite.tick();
                if (sprite.isExpired()) {
                    // Released before removal so its resources go back before the reference is
                    // dropped.
                    sprite.release();
                    sprites.removeElementAt(i);
                    size--;
                } else {
                    i++;
                }
            }
            spriteCount = sprites.size();
        }
    }

    /**
     * Updates cached hp/energy bar widths for the player's HUD.
     * Values are scaled to 105 with fixed-point math and only recomputed on change.
     */
    public static void updateBarWidths() {
        // Nothing is updated before a player exists.
        if (player != null) {
            int maxHp = player.getMaxHp();
            short maxEnergy = player.getMaxEnergy();
            if (player.hp != lastHp) {
                // Example: hp 50 and maxHp 200 give 50*105 = 5250, shifted to 5376000, divided to
                // 26880, shifted back to 26 pixels. hp*105 must stay below 2^21 (hp under about
                // 19972) so the left shift does not overflow.
                hpBarWidth = ((player.hp * 105) << 10) / maxHp >> 10;
                lastHp = player.hp;
            }
            if (player.energy != lastEnergy) {
                // Same fixed-point scaling as the HP bar, narrowed to short.
                mpBarWidth = (short) (((player.energy * 105) << 10) / maxEnergy >> 10);
                lastEnergy = player.energy;
            }
        }
    }

    static void clearUnitList() {
        // Drops the friendly unit list so writeSaveSlot stores zero units.
        unitSlots = null;
        unitCount = 0;
    }

    /**
     * Restores and releases the currently controlled unit.
     */
    static void releaseCursor() {
        // Nothing happens when no actor is held.
        if (mover != null) {
            ((Mover) mover).restoreState();
            mover = null;
        }
    }

    /**
     * Advances the wall-clock elapsed timer.
     * Increments seconds and advances minutes when seconds exceed 59.
     */
    static void advanceClock() {
        long now = System.currentTimeMillis();
        // At most one second is counted per call, however long has passed since lastClockTick.
        if (now - BattleGame.lastClockTick >= 1000L) {
            if (++seconds >= 60) {
                seconds = 0;
                // Minutes wrap to 0 after 59, so the clock never shows more than 59:59.
                if (++minutes >= 60) {
                    minutes = 0;
                }
            }
            BattleGame.lastClockTick = now;
        }
    }

    /**
     * Advances the countdown timer and refreshes the display string.
     */
    static void advanceCountdown() {
        long now = System.currentTimeMillis();
        // Like advanceClock, one second per call at most, throttled to 1000 ms.
        if (now - BattleGame.lastCountdownTick >= 1000L) {
            // Seconds borrow from minutes: 1:00 becomes 0:59, while 0:00 drops minutes to -1 and
            // ends the countdown.
            if (--countdownSeconds < 0) {
                if (--countdownMinutes < 0) {
                    countdownActive = false;
                    countdownText = null;
                    countdownSuffix = null;
                    // -1 in both marks that no countdown is running.
                    countdownSeconds = -1;
                    countdownMinutes = -1;
                    return;
                } else {
                    countdownSeconds = 59;
                }
            }
            BattleGame.lastCountdownTick = now;
            textBuffer.delete(0, textBuffer.length());
            countdownText = null;
            // The minutes part is only appended; the text is set only when seconds exceed 0, so at
            // 2:00 countdownText stays null for that second.
            if (countdownMinutes > 0) {
                textBuffer.append(countdownMinutes).append("分");
            }
            if (countdownSeconds > 0) {
                countdownText = textBuffer.append(countdownSeconds).append("秒后").append(countdownSuffix).toString();
            }
        }
    }

    /**
     * Starts the victory sequence and pops the win dialog after animation.
     */
    public static void startVictory() { //mission success
        winScreenActive = true;
        if (winEffect == null) {
            // Loads the ef9 file into SpriteSet so its ef9_0 set can be fetched next.
            SpriteSet.loadFile("ef9", null);
            winEffect = SpriteSet.getSet("ef9_0", false);
            if (winEffect != null) {
                // Rewinds the animation so drawWin plays it from the first frame.
                winEffect.frameIndex = 0;
            }
        }
        //game success
        Script.put(Strings.victoryText, Strings.victoryText);
        // When the animation cannot be loaded, the victory dialog opens at once with no animation.
        if (winEffect == null) {
            Script.remove(Strings.victoryText);
            ActionHandler.openDialog(Strings.victoryText);
            winScreenActive = false;
        }
    }

    /**
     * Starts the loss screen with a random message and text animation.
     */
    public static void startLoseScreen() { //mission loss
        loseScreenActive = true;
        // nextInt can be negative, so the remainder is made positive; the index lies in 0 to
        // length-1.
        int i = Math.abs(random.nextInt() % Strings.loseMessages.length);
        Vector vector = new Vector();
        int wrap = 8;
        // Leaves an 8 pixel margin across the screen width.
        GameCanvas.wrapText(vector, Strings.loseMessages[i], screenWidth - wrap);//wrap loss message to fit screen
        loseLines = null;
        loseLines = new String[vector.size()];
        vector.copyInto(loseLines);
        ActionHandler.playSound("lose", 1);
        // Resets the typewriter and the black sweep so drawLose starts from the top.
        lineIndex = 0;
        charIndex = 0;
        sweepY = 0;
    }

    /**
     * Clears map, units, and queued battle objects when leaving battle.
     */
    private static void clearWorld() {
        // Cells are cleared before each row is dropped, then the grid itself.
        if (grid != null) {
            for (int i = 0; i < grid.length; i++) {
                for (int j = 0; j < grid[i].length; j++) {
                    grid[i][j] = null;
                }
                grid[i] = null;
            }
            grid = null;
        }
        if (unitsById != null) {
            unitsById.clear();
            unitsById = null;
        }
        if (pendingUnits != null) {
            // Each counter is zeroed with its Vector, so the update and draw methods skip the
            // lists; a later initGrid rebuilds them.
            pendingCount = 0;
            pendingUnits.removeAllElements();
            pendingUnits = null;
        }
        if (tasks != null) {
            taskCount = 0;
            tasks.removeAllElements();
            tasks = null;
        }
        if (effects != null) {
            effectCount = 0;
            effects.removeAllElements();
            effects = null;
        }
        if (sprites != null) {
            spriteCount = 0;
            sprites.removeAllElements();
            sprites = null;
        }
    }

    /**
     * Shows the level completion statistics dialog.
     */
    private static void showStatsDialog() {
        // All stat lines are built before the counters are reset below.
        String streakLine = new StringBuffer().append("最高连击: ").append(GameScreen.bestStreak).toString();
        String hurtLine = new StringBuffer().append("受伤次数: ").append(GameScreen.hurtCount).toString();
        String diamondLine = new StringBuffer().append("获得钻石: ").append(diamonds).toString();
        // takeElapsedTime sets minutes to -1, so the minutes are kept for the rating first.
        int elapsedMinutes = minutes;
        String timeLine = new StringBuffer().append("通关时间: ").append(takeElapsedTime()).toString();
        statsText = null;
        statsText = new StringBuffer().append("综合评价: ").append(
                rateBattle(GameScreen.bestStreak, GameScreen.hurtCount, diamonds, elapsedMinutes)).toString();
        // Counters reset only after their values are in the text, ready for the next level.
        diamonds = 0;
        GameScreen.bestStreak = 0;
        GameScreen.hurtCount = 0;
        String statsInfo = new StringBuffer().append(streakLine).append("\n").append(hurtLine).append("\n")
                .append(diamondLine).append("\n").append(timeLine).append("\n").append(statsText).toString();
        statsDialog = new Dialog(statsInfo, "过关统计", (byte) 0, (byte) -1, (byte) 3, 0, 0);
        statsDialog.listener = GameScreen.instance;
        // The stats dialog is pushed onto the canvas screen stack.
        GameCanvas.instance.pushScreen(statsDialog, true);
    }

    /**
     * Updates scheduled tasks and resolves queued attacks.
     */
    static void updateTasks() {
        // Skipped when no task is queued.
        if (taskCount != 0) {
            long now = System.currentTimeMillis();
            int size = tasks.size();
            int i = 0;
            while (i < size) {
                Projectile task = (Projectile) tasks.elementAt(i);
                // A task that is not dying updates every call; a dying one waits until its
                // duration has passed since startTime.
                if (!task.dying || now - task.startTime >= task.duration) {
                    task.update();
                    //task expired
                    if (task.isFinished()) {
                        // Makes the owner drawn again when its task ends.
                        if (task.owner != null) {
                            task.owner.renderable = true;
                        }
                        task.release();
                        tasks.removeElementAt(i);
                        size--;
                    } else {
                        // A hit removes the task in the same frame, after applying the attack.
                        if (task.checkCollision()) {
                            switch (task.kind) {
                                case 0:
                                    // Kind 0 hits using the target's own facing; kind 3 uses the
                                    // direction from the target toward the owner. Other kinds are
                                    // removed with no attack.
                                    task.target.attackTarget(task.owner, task.target.direction, null, false, false, false);
                                    break;
                                case 3:
                                    task.target.attackTarget(task.owner, facingBetween(task.target, task.owner), null, false, false, false);
                                    break;
                            }
                            if (task.owner != null) {
                                task.owner.renderable = true;
                            }
                            task.release();
                            tasks.removeElementAt(i);
                            size--;
                        } else {
                            i++;
                        }
                    }
                } else {
                    i++;
                }
            }
            // Resynced so addTask and this method agree on the count.
            taskCount = tasks.size();
        }
    }

    public static byte getVolume() {
        // Byte 0 of settingsRecord, also set by setVolume.
        return settingsRecord[0];
    }

    /**
     * Loads save slot records for the load menu.
     *
     * @return save slot display data
     */
    public static String[][] readSaveSlots() {
        int i = 0;
        // Entries stay null for empty slots or ones not read before an exception.
        String[][] slots = new String[3][];
        try {
            RecordStoreHelper.open("DarkBlood");
            while (i < 3) {
                // Slot i lives in record i + 2, the same mapping writeSaveSlot uses.
                DataInputStream input = RecordStoreHelper.readRecordStream(i + 2);
                // The leading 0 marker that createSaveFile and clearSaveSlot write means an empty
                // slot.
                if (input != null && input.readByte() != 0) {
                    slots[i] = new String[3];
                    slots[i][0] = input.readUTF(); //read player name
                    // The second field is the player level byte, shown after Strings.levelPrefix.
                    slots[i][1] = new StringBuffer().append(Strings.levelPrefix).append(input.readByte()).toString();
                    // Third field, the place name, as written by writeSaveSlot.
                    slots[i][2] = input.readUTF();
                }
                if (input != null) {
                    input.close();
                }
                i++;
            }
            RecordStoreHelper.release();
        } catch (Exception ex) {
            ex.printStackTrace();
            RecordStoreHelper.release();
        }
        return slots;
    }

    /**
     * Formats the elapsed clock and stops the battle clock.
     *
     * @return formatted elapsed time text
     */
    private static String takeElapsedTime() {
        // Formats before the reset so the text shows the final time.
        String str = formatTime();
        // -1 in both lets startClock restart the clock from zero.
        minutes = seconds = -1;
        clockRunning = false;
        return str;
    }

    /**
     * Formats the battle clock as MM:SS.
     *
     * @return formatted time text
     */
    private static String formatTime() {
        // Reuses the shared textBuffer; clockText holds the result.
        textBuffer.setLength(0);
        clockText = null;
        // Single-digit fields get Strings.zeroPad before them to keep two characters.
        if (minutes < 10) {
            textBuffer.append(Strings.zeroPad);
        }
        textBuffer.append(Integer.toString(minutes));
        textBuffer.append(":");
        if (seconds < 10) {
            textBuffer.append(Strings.zeroPad);
        }
        textBuffer.append(Integer.toString(seconds));
        clockText = textBuffer.toString();
        return clockText; //formatted clock text
    }

    /**
     * Converts a coordinate pair to the corresponding cardinal direction.
     * 
     * @param x source x coordinate
     * @param y source y coordinate
     * @param tx destination x coordinate
     * @param ty destination y coordinate
     * @return direction byte: 0=up, 1=down, 2=left, 3=right
     */
    public static byte relativeDirection(int x, int y, int tx, int ty) {
        // Only aligned points give 1, 2 or 3. Example: (2,5) to (2,5) gives 1, (4,3) to (1,3)
        // gives 2, and any unaligned pair gives 0.
        byte result = 0;
        if (x == tx) {
            if (y <= ty) {
                result = 1;
            }
        } else if (y == ty) {
            result = (x > tx) ? (byte) 2 : (byte) 3;
        }
        return result;
    }

    /**
     * Draws text centered (or with other anchors) from an image glyph strip.
     *
     * @param text text to draw
     * @param image glyph image
     * @param x x coordinate
     * @param y y coordinate
     * @param charW glyph width
     * @param charH glyph height
     * @param anchor alignment flags
     * @param g graphics context
     * @return updated x position after drawing
     */
    public static int drawCenteredText(String text, Image image, int x, int y, int charW, int charH, int anchor, Graphics g) {
        // Left of the current glyph in the strip; digits 0 to 9 sit at 0 to 9 times charW.
        int glyphX = 0;
        int length = text.length();
        // The anchors match Graphics flags: 3 centre, 17 top centre, 24 top right, 33 bottom
        // centre, 36 bottom left, 40 bottom right; anything else draws from the top left. Example:
        // 4 glyphs of width 8 with anchor 17 move x left by 16.
        switch (anchor) {
            case 3:
                x -= length * charW >> 1;
                y -= charH >> 1;
                break;
            case 17:
                x -= length * charW >> 1;
                break;
            case 24:
                x -= length * charW;
                break;
            case 33:
                x -= length * charW >> 1;
                y -= charH;
                break;
            case 36:
                y -= charH;
                break;
            case 40:
                x -= length * charW;
                y -= charH;
                break;
        }
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c >= '0' && c <= '9') {
                glyphX = (c - '0') * charW;
            } else if (c == ':' || c == '/' || c == '#') {
                // ':', '/' and '#' share the glyph at 10 times charW.
                glyphX = (charW << 3) + (charW << 1);
            } else if (c == '%' || c == '+' || c == '*' || c == 'x') {
                // '%', '+', '*' and 'x' share the glyph at 11 times charW.
                glyphX = (charW << 3) + (charW << 2) - charW;
            }
            // The clip shows one glyph, and the strip is drawn shifted left so that glyph lands at
            // x.
            g.setClip(x, y, charW, charH); //set clip around glyph
            g.drawImage(image, x - glyphX, y, 20); //draw glyph image
            x += charW;
        }
        // Restores the full-screen clip for later drawing.
        g.setClip(0, 0, screenWidth, screenHeight);
        // Returned x lies just past the last glyph, so text can continue there.
        return x;
    }

    /**
     * Flips, mirrors or rotates an RGB image.
     *
     * @param image source image
     * @param transform transform encoded as 0-7
     * @return transformed image
     */
    public static Image rotateImage(Image image, int transform) {
        // Transform 0 returns the same image without copying pixels.
        if (transform != 0) {
            int width = image.getWidth();
            int height = image.getHeight();
            int[] rgb = new int[width * height];
            // Reads all pixels row by row with a stride of width.
            image.getRGB(rgb, 0, width, 0, 0, width, height);
            switch (transform) {
                case 1: //flip vertically
                    int[] row = new int[width];
                    // Swaps row i with its mirror row; the middle row of an odd height stays in
                    // place.
                    for (int i = 0; i < height >> 1; i++) {
                        int top = i * width;
                        int bottom = (height - i - 1) * width;
                        System.arraycopy(rgb, top, row, 0, width);
                        System.arraycopy(rgb, bottom, rgb, top, width);
                        System.arraycopy(row, 0, rgb, bottom, width);
                    }
                    // Built with alpha processing on, so transparency survives.
                    image = Image.createRGBImage(rgb, width, height, true);
                    break;

                case 2: //mirror horizontally
                    for (int i = 0; i < height; i++) {
                        for (int j = 0; j < width >> 1; j++) {
                            int left = i * width + j;
                            // Pixel j of row i swaps with pixel width-1-j of the same row.
                            int right = (i + 1) * width - (j + 1);
                            int temp = rgb[left];
                            rgb[left] = rgb[right];
                            rgb[right] = temp;
                        }
                    }

                    image = Image.createRGBImage(rgb, width, height, true);
                    break;

                // Flipping vertically and then mirroring turns the image 180 degrees.
                case 3: //180
                    int[] temp = new int[width];
                    for (int i = 0; i < height >> 1; i++) {
                        int top = i * width;
                        int bottom = (height - i - 1) * width;
                        System.arraycopy(rgb, top, temp, 0, width);
                        System.arraycopy(rgb, bottom, rgb, top, width);
                        System.arraycopy(temp, 0, rgb, bottom, width);
                    }
                    for (int k = 0; k < height; k++) {
                        for (int x = 0; x < width >> 1; x++) {
                            int left = k * width + x;
                            int right = (k + 1) * width - (x + 1);
                            int pixel = rgb[left];
                            rgb[left] = rgb[right];
                            rgb[right] = pixel;
                        }
                    }
                    image = Image.createRGBImage(rgb, width, height, true);
                    break;

                case 4: //mirror, then rotate 90 counter-clockwise
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width >> 1; x++) {
                            int left = y * width + x;
                            int right = (y + 1) * width - (x + 1);
                            int pixel = rgb[left];
                            rgb[left] = rgb[right];
                            rgb[right] = pixel;
                        }
                    }
                    // The turned image is height pixels wide and width pixels high.
                    int[] mirroredCcw = new int[width * height];
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            // Pixel (x, y) goes to row width-x-1, column y. Example with width 3,
                            // height 2: the top-left pixel lands at index 4, the bottom-left of
                            // the 2-wide result, which is a counter-clockwise turn.
                            mirroredCcw[(width - x - 1) * height + y] = rgb[y * width + x];
                        }
                    }
                    // Width and height are swapped for the turned image.
                    image = Image.createRGBImage(mirroredCcw, height, width, true);
                    break;
                case 5: //rotate 90 clockwise
                    int[] rotatedCw = new int[width * height];
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            // Pixel (x, y) goes to row x, column height-y-1, so the top-left ends
                            // at the top-right: a clockwise turn.
                            rotatedCw[x * height + (height - y - 1)] = rgb[y * width + x];
                        }
                    }
                    image = Image.createRGBImage(rotatedCw, height, width, true);
                    break;
                case 6: //rotate 90 counter-clockwise
                    int[] rotatedCcw = new int[width * height];
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            rotatedCcw[(width - x - 1) * height + y] = rgb[y * width + x];
                        }
                    }
                    image = Image.createRGBImage(rotatedCcw, height, width, true);
                    break;
                case 7: //mirror, then rotate 90 clockwise
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width >> 1; x++) {
                            int left = y * width + x;
                            int right = (y + 1) * width - (x + 1);
                            int pixel = rgb[left];
                            rgb[left] = rgb[right];
                            rgb[right] = pixel;
                        }
                    }
                    int[] mirroredCw = new int[width * height];
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            mirroredCw[x * height + (height - y - 1)] = rgb[y * width + x];
                        }
                    }
                    image = Image.createRGBImage(mirroredCw, height, width, true);
                    break;
            }
        }
        return image;
    }

    /**
     * Called once at start, before the canvas exists: seeds the store if it is empty, reads
     * record 1 back into settingsRecord and applies its volume.
     */
    public static void initGame() {
        // Runs first so record 1 exists before it is read.
        createSaveFile();
        RecordStoreHelper.open("DarkBlood");
        DataInputStream input = RecordStoreHelper.readRecordStream(1);
        try {
            if (input != null) {
                // Fills all four settings bytes; a shorter record throws, which is caught below,
                // leaving the bytes read so far.
                input.readFully(settingsRecord);
                input.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        RecordStoreHelper.release();
        // Applies the stored volume to the music player.
        MidiPlayer.setVolume(settingsRecord[0]);
    }

    /**
     * Creates the save record store with the settings record and three empty slots.
     */
    public static void createSaveFile() {
        // Record 1 is settingsRecord. Records 2 to 4 are the three save slots, each starting with
        // the 0 byte that marks it empty.
        byte[][] records = new byte[4][];
        // The live settingsRecord array seeds record 1.
        records[0] = settingsRecord;
        for (int i = 1; i < 4; i++) {
            records[i] = new byte[]{0};
        }
        RecordStoreHelper.initRecords("DarkBlood", 4, records);
        RecordStoreHelper.release();
    }

    public static void addResource(int index, int amount) {
        // The index must be within resources; no clamp is applied here.
        resources[index] += amount;
    }

    /**
     * Starts a color fade transition effect drawn as a band of lines.
     *
     * @param startCol start RGB color
     * @param endCol target RGB color
     * @param x1 x of the line start
     * @param y1 y of the line start
     * @param x2 x of the line end
     * @param y2 y of the line end
     * @param duration number of lines in the band
     * @param step amount the band shrinks each frame
     */
    public static void startFade(int startCol, int endCol, int x1, int y1, int x2, int y2, int duration, int step) {
        // fxRunning stays true until drawFx runs the count below 0.
        fxRunning = true;
        BattleGame.fxCount = duration;
        fxRed = startCol >> 16 & 0xFF;
        fxGreen = startCol >> 8 & 0xFF;
        fxBlue = startCol & 0xFF;
        // Per-frame colour step with integer division. Example: red 0 to 255 over 10 lines gives a
        // step of 25.
        BattleGame.fxStepRed = ((endCol >> 16 & 0xFF) - fxRed) / BattleGame.fxCount;
        fxStepGreen = ((endCol >> 8 & 0xFF) - fxGreen) / BattleGame.fxCount;
        BattleGame.fxStepBlue = ((endCol & 0xFF) - fxBlue) / BattleGame.fxCount;
        Math.abs(y1 - y2);
        BattleGame.fxShrink = step;
        fxStartX = x1;
        // Centres the band on y1 and y2: with duration 20 both ends start 10 pixels higher.
        fxStartY = y1 - (duration >> 1);
        fxEndX = x2;
        fxEndY = y2 - (duration >> 1);
    }

    static void addEffect(PatrolSprite effect) {
        // Ignored before initGrid or after clearWorld, when effects is null.
        if (effects != null) {
            effects.addElement(effect);
            effectCount++;
        }
    }

    public static void addTask(Projectile task) {
        if (task != null) {
            // tasks must exist, so initGrid has to run first.
            tasks.addElement(task);
            taskCount++;
        }
    }

    public static void addSprite(Bubble s) {
        if (sprites != null) {
            sprites.addElement(s);
            spriteCount++;
            // Stamps startTime as the sprite is queued.
            s.startTime = System.currentTimeMillis();
        }
    }

    /**
     * Selects a random wandering destination for an actor.
     *
     * @param actor unit that should wander
     */
    public static void wander(GameActor actor) {
        if (random == null) {
            random = new Random();
        }
        if (!Script.executing) {
            // Rolls 0 to 7: 0 to 3 pick a direction, and 4 to 7 push the boxed 0 onto
            // commandQueueA instead, about half the time.
            int i = Math.abs(random.nextInt() & 0x7) ;
            if (i <= 3) {
                byte dir = (byte) i;
                // Keeps rolling directions until a one-step move stays within wanderRange of the
                // home tile.
                while (true) {
                    int stepX = actor.tileX;
                    int stepY = actor.tileY;
                    if (dir == 0) {
                        stepY--;
                    } else if (dir == 1) {
                        stepY++;
                    } else if (dir == 2) {
                        stepX--;
                    } else if (dir == 3) {
                        stepX++;
                    }
                    // A direction is kept only if the step stays within wanderRange of lastTileX
                    // and lastTileY on both axes.
                    if (Math.abs(stepX - actor.lastTileX) <= actor.wanderRange && Math.abs(stepY - actor.lastTileY) <= actor.wanderRange) {
                        // Rolls a length, takes wanderRange off rolls above it, and turns 0 into
                        // 1. Example with range 3: a roll of 6 gives 3, 2 stays 2, 0 becomes 1.
                        i = Math.abs(random.nextInt() & 0x7);
                        if (i > actor.wanderRange) {
                            i -= actor.wanderRange;
                        }
                        if (i == 0) {
                            i = 1;
                        }
                        while (true) {
                            int endX = actor.tileX;
                            int endY = actor.tileY;
                            if (dir == 0) {
                                endY -= i;
                            } else if (dir == 1) {
                                endY += i;
                            } else if (dir == 2) {
                                endX -= i;
                            } else if (dir == 3) {
                                endX += i;
                            }
                            // The endpoint must stay within range of home and inside the grid,
                            // whose size is twice the map in tiles.
                            if (Math.abs(endX - actor.lastTileX) <= actor.wanderRange && Math.abs(endY - actor.lastTileY) <= actor.wanderRange && endX >= 0 && endX < TileMap.mapCols << 1 && endY >= 0 && endY < TileMap.mapRows << 1) {
                                break;
                            }
                            // Rerolls the length in 0 to wanderRange-1. A length of 0 ends at the
                            // current tile and queues no steps.
                            i = Math.abs(random.nextInt() % actor.wanderRange);
                        }
                        for (int j = 0; j < i; j++) {
                            // One step command per cell, at the actor's base speed.
                            GameActor.queueStepCommand(actor.baseSpeed, dir, false, false, actor.commandQueueA);
                        }
                        return;
                    } else {
                        dir = (byte) Math.abs(random.nextInt() & 0x3);
                    }
                }
            } else {
                // byteCache[0] is the shared Byte 0, not a new object.
                actor.commandQueueA.push(byteCache[0]);
            }
        }
    }

    static void moveUnit(GameActor actor, int newX, int newY) {
        // Staying on the same cell leaves the grid untouched.
        if (actor.tileX != newX || actor.tileY != newY) {
            int oldX = actor.tileX;
            int oldY = actor.tileY;
            GameActor head = grid[oldY][oldX];
            // replaceChainLink returns the chain head with the actor taken out, which may be null.
            grid[oldY][oldX] = head.replaceChainLink(head, actor);
            // Cut from its old chain before joining the new one, so the two chains never share a
            // tail.
            actor.nextActor = null;
            if (grid[newY][newX] != null) {
                // Joins the chain already in the target cell, or heads it when the cell is empty.
                grid[newY][newX].linkActor(actor);
            } else {
                grid[newY][newX] = actor;
            }
            actor.tileX = newX;
            actor.tileY = newY;
        }
    }

    public static void selectActor(GameActor actor, boolean force) {
        // Dead actors and type id 0 are never selected.
        if (actor.hp > 0 && actor.typeId != 0) {
            // A forced select only succeeds when nothing is selected yet.
            if (!force || selectedUnit == null) {
                if (selectedUnit != actor) {
                    selectedUnit = actor;
                    // The target bar is updated only when the selection changes.
                    selectedUnit.updateTargetBar();
                }
                lastSelectTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * Draws all active effects.
     *
     * @param g graphics context
     */
    static void drawEffects(Graphics g) {
        // Draws effects in queue order, so later ones paint over earlier ones.
        if (effectCount != 0) {
            int size = effects.size();
            for (int i = 0; i < size; i++) {
                ((PatrolSprite) effects.elementAt(i)).render(g);
            }
            effectCount = effects.size();
        }
    }

    static void startClock(boolean reset) {
        // Without reset, a clock already under way continues from its saved value, such as one
        // loaded from a slot.
        if (reset || minutes == -1 && seconds == -1) {
            minutes = 0;
            seconds = 0;
        }
        // Starts timing from now, so paused time is not counted.
        BattleGame.lastClockTick = System.currentTimeMillis();
        clockRunning = true;
        if (clockText == null) {
            clockText = "00:00";
        }
    }

    /**
     * Fills the whole array with a value by repeatedly copying the filled start onto the rest.
     *
     * @param arr the array to fill
     * @param filledValue the value to fill with
     */
    public static final void fillRepeat(int[] arr, int filledValue) {
        // The array needs at least one element; a length-1 array returns after this store.
        arr[0] = filledValue;
        int filledPos = 1;
        int copyLength = 1; //number of elements copied next
        if (arr.length < 2) {
            return;
        }
        // Example with length 5: copy 1 fills 2, copy 2 fills 4, then the copy shrinks to 1 to
        // fill 5.
        while (filledPos < arr.length) { //double the filled part each pass
            System.arraycopy(arr, 0, arr, filledPos, copyLength);
            filledPos += copyLength;
            copyLength = (filledPos + filledPos) > arr.length ?
                    arr.length - filledPos : filledPos; //keep the copy inside the array
        }
    }

    /**
     * Each src byte becomes a 2 by 2 block. dst needs even row and column counts, and src at least
     * half of each.
     */
    static void scale2x(byte[][] src, byte[][] dst) { //doubles src into dst in both directions
        int rows = dst.length;
        int cols = dst[0].length;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                dst[i][j] = src[i >> 1][j >> 1];
                // j moves twice per pass, writing two columns from the same src column.
                dst[i][++j] = src[i >> 1][j >> 1];
            }
            // Copies the finished row into the next row, and i moves past it.
            System.arraycopy(dst[i], 0, dst[++i], 0, dst[i].length);
        }
    }

    /**
     * Determines whether an actor can move to the neighboring cell in a direction.
     *
     * @param curX current tile x coordinate
     * @param curY current tile y coordinate
     * @param dir movement direction
     * @param occupied true if the target cell is occupied
     * @param ignoreObstacles true to ignore map blockers
     * @return true if movement is allowed
     */
    public static boolean canMove(int curX, int curY, int dir, boolean occupied, boolean ignoreObstacles) {
        boolean result = false;
        // Cells are grid cells. Up refuses row below 0, down refuses the last row, left refuses
        // column 0, and right refuses the last column. Other dir values test the current cell.
        switch (dir) {
            case 0:
                curY--;
                if (curY < 0) {
                    return result;
                }
                break;
            case 1:
                curY++;
                if (curY >= (TileMap.mapRows << 1) - 1) {
                    return result;
                }
                break;

            case 2:
                curX--;
                if (curX <= 0) {
                    return result;
                }
                break;
            case 3:
                curX++;
                if (curX >= (TileMap.mapCols << 1) - 1) {
                    return result;
                }
                break;
        }
        // With ignoreObstacles any in-bounds move is allowed; otherwise the tile under the cell,
        // found with >>1, needs an id of 0 or more.
        if (ignoreObstacles && occupied) {
            result = true;
        } else if (ignoreObstacles || TileMap.tileIds[curY >> 1][curX >> 1] >= 0) {
            result = true;
        }
        return result;
    }

    /**
     * Computes the direction from one actor tile to another.
     *
     * @param from source actor
     * @param to destination actor
     * @return direction toward the destination
     */
    public static byte facingBetween(GameActor from, GameActor to) {
        // On the same column, the result is vertical: 1 when from is above or level with to, else
        // 0.
        if (from.tileX == to.tileX) {
            return from.tileY <= to.tileY ? (byte) 1 : (byte) 0;
        }
        // Otherwise the result is horizontal, whatever the vertical distance.
        if (from.tileX <= to.tileX) {
            return (byte) 3;
        } else {
            return (byte) 2;
        }
    }

    /**
     * Finds the first actor of category 6 at or near a tile within optional range bounds.
     *
     * @param x center tile x coordinate
     * @param y center tile y coordinate
     * @param rx horizontal search radius
     * @param ry vertical search radius
     * @return found actor or null
     */
    public static GameActor findActorAt(int x, int y, int rx, int ry) {
        GameActor result = null;
        // Negative radii count as their absolute values.
        if (rx < 0) {
            rx = -rx;
        }
        if (ry < 0) {
            ry = -ry;
        }
        if (rx == 0 && ry == 0) {
            // With zero radius only this cell's chain is searched, so x and y must lie inside the
            // grid.
            result = grid[y][x];
            while (result != null && result.category != 6) {
                result = result.nextActor;
            }
        } else {
            // Scans rows top to bottom and columns left to right, returning the first category 6
            // actor found and skipping cells off the grid.
            loop: for (int cellY = y - ry; cellY <= y + ry; cellY++) {
                if (cellY >= 0 && cellY < TileMap.mapRows << 1) {
                    for (int cellX = x - rx; cellX <= x + rx; cellX++) {
                        if (cellX >= 0 && cellX < TileMap.mapCols << 1) {
                            for (result = grid[cellY][cellX]; result != null && result.category != 6; result = result.nextActor) {

                            }
                            if (result != null && result.category == 6) {
                                break loop;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    public static void updateKeyPrompt() {
        // Clears the prompt on the first key press after it shows.
        if (keyPromptState == 1 && TileMap.anyKeyPressed()) {
            keyPromptState = 0;
            Script.remove(Strings.keyPromptText);
        }
    }

    public static void sleepMs(long duration) {
        try {
            // Blocks the calling thread; an interrupt is only printed.
            Thread.sleep(duration);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Places an actor on the nearest free tile relative to the map facing direction.
     *
     * @param actor actor to place
     * @param active true to run post-spawn activation hooks
     */
    private static void spawnNear(GameActor actor, boolean active) {
        byte curX = 0;
        byte curY = 0;
        final int length;
        byte[][] candidates = null;
        // Candidates go behind the player first, then to the two sides, then in front. Facing up
        // (0), the first is the cell below.
        switch (player.direction) {
            case 0:
                candidates = new byte[][]{{(byte) player.tileX, (byte) (player.tileY + 1)},
                        {(byte) (player.tileX - 1), (byte) player.tileY},
                        {(byte) (player.tileX + 1), (byte) player.tileY},
                        {(byte) player.tileX, (byte) (player.tileY - 1)}};
                break;
            case 1:
                candidates = new byte[][]{{(byte) player.tileX, (byte) (player.tileY - 1)},
                        {(byte) (player.tileX - 1), (byte) player.tileY,},
                        {(byte) (player.tileX + 1), (byte) player.tileY},
                        {(byte) player.tileX, (byte) (player.tileY + 1)}};
                break;
            case 2:
                candidates = new byte[][]{{(byte) (player.tileX + 1), (byte) player.tileY},
                        {(byte) player.tileX, (byte) (player.tileY - 1)},
                        {(byte) player.tileX, (byte) (player.tileY + 1)},
                        {(byte) (player.tileX - 1), (byte) player.tileY}};
                break;
            case 3:
                candidates = new byte[][]{{(byte) (player.tileX - 1), (byte) player.tileY},
                        {(byte) player.tileX, (byte) (player.tileY - 1)},
                        {(byte) player.tileX, (byte) (player.tileY + 1)},
                        {(byte) (player.tileX + 1), (byte) player.tileY}};
                break;
        }
        // candidates is built only for directions 0 to 3.
        length = candidates.length;
        for (int i = 0; i < length; i++) { // check if any tile are empty
            curX = candidates[i][0];
            curY = candidates[i][1];
            // Cells off the grid or already holding an actor are skipped.
            if (curX < 0 || curX >= TileMap.mapCols << 1 || curY < 0 || curY >= TileMap.mapRows << 1 || grid[curY][curX] != null) {
                continue;
            }
            actor.tileX = curX;
            actor.tileY = curY;
            // Moves the actor to the chosen cell before it is registered.
            actor.placeAt((byte) actor.tileX, (byte) actor.tileY);
            if (active) {
                // Frames are loaded only when active is set.
                actor.loadFrames();
            }
            actor.setFacing(player.direction);
            actor.state = 0;
            actor.stepProgress = 0;
            // Registration also links the actor into the grid cell.
            registerUnit(actor);
            if (actor.category == 4) {
                ((Hero) actor).startEntrance();
            }
            return;
        }
        // With no free candidate, the last one checked, the cell in front of the player, is used
        // anyway.
        actor.tileX = curX;
        actor.tileY = curY;
        actor.placeAt((byte) actor.tileX, (byte) actor.tileY);
        if (active) {
            actor.loadFrames();
        }
        actor.setFacing(player.direction);
        actor.state = 0;
        actor.stepProgress = 0;
        registerUnit(actor);
        if (actor.category == 4) {
            ((Hero) actor).startEntrance();
        }
    }

    static void drawDialog(Graphics g) {
        if (dialogImage != null) {
            // Image style: a 154 by 27 frame placed a quarter of the way down, above the font
            // line.
            int dialogWidth = 154;
            int dialogHeight = 27;
            int y = (screenHeight >> 2) - GameCanvas.fontHeight - 4;
            // Opening: the clip grows 4 pixels each side per frame from the centre until
            // slideOffset reaches the frame width.
            if (widening) {
                slideOffset += 4;
                g.setClip((screenWidth >> 1) - slideOffset, y, slideOffset << 1, dialogHeight);
                if (slideOffset >= dialogWidth) {
                    widening = false;
                    slideOffset = 0;
                }
            } else {
                // Closing: top and bottom inset by 2 per frame, so 27 pixels close after 14 steps.
                slideOffset += 2;
                g.setClip(screenWidth - dialogWidth >> 1, slideOffset + y, dialogWidth, dialogHeight - (slideOffset << 1));
                if (slideOffset << 1 >= dialogHeight) {
                    dialogOpen = false;
                    Script.remove(Strings.selectorDialog);
                }
            }
            // Anchor 24 puts the right edge of the image at the screen centre.
            g.drawImage(dialogImage, screenWidth >> 1, y, 24);
            // Transform 2 mirrors the left 77 pixels, drawn from the centre to form the right
            // half.
            g.drawRegion(dialogImage, 0, 0, dialogWidth - 77, dialogHeight, 2, screenWidth >> 1, y, 20);
            g.setColor(0);
            // Black text one pixel down and right, then white text over it, gives a shadow.
            g.drawString(placeName, (screenWidth >> 1) + 1, (dialogHeight - GameCanvas.fontHeight >> 1) + y + 1, 17);
            g.setColor(0xFFFFFF);
            g.drawString(placeName, (screenWidth >> 1), (dialogHeight - GameCanvas.fontHeight >> 1) + y, 17);
        } else {
            // Text style: the box is the text width plus 8 pixels padding each side.
            int dialogWidth = dialogTextWidth + 8 + 8;
            int dialogHeight = GameCanvas.fontHeight + 8;
            int x = screenWidth - dialogWidth >> 1;
            int y = (screenHeight >> 2) - GameCanvas.fontHeight - 4;
            if (widening) {
                // Opens and closes at half the image style's speed, 2 and 1 pixels per frame.
                slideOffset += 2;
                g.setClip((screenWidth >> 1) - slideOffset, y, slideOffset << 1, dialogHeight);
                if (slideOffset >= dialogWidth) {
                    widening = false;
                    slideOffset = 0;
                }
            } else {
                slideOffset++;
                g.setClip(screenWidth - dialogWidth >> 1, slideOffset + y, dialogWidth, dialogHeight - (slideOffset << 1));
                if (slideOffset << 1 >= dialogHeight) {
                    dialogOpen = false;
                    Script.remove(Strings.selectorDialog);
                }
            }
            g.setColor(0xFFFFFF);
            // A white rectangle with a black one inset by 1 pixel leaves a white border.
            g.fillRect(x, y, dialogWidth, dialogHeight);
            g.setColor(0);
            g.fillRect(++x, y + 1, dialogWidth -= 2, dialogHeight - 2);
            g.setColor(0xFFFFFF);
            g.drawString(placeName, screenWidth >> 1, y + 4, 17);
        }
    }

    public static void showBanner(String bannerText, byte kind, byte repeat) {
        // drawBanner scrolls the text until its repeats run out.
        bannerShowing = true;
        BattleGame.bannerText = bannerText;
        bannerKind = kind;
        bannerRepeats = repeat;
        // The width decides when the text has fully left the screen.
        bannerWidth = GameCanvas.stringWidth(BattleGame.bannerText);
        // Starts 20 pixels past the right edge.
        bannerX = screenWidth + 20;
        // Kind 0 is an eighth down, 1 is vertically centred, 2 is 50 pixels above the bottom;
        // other kinds keep the previous y.
        switch (bannerKind) {
            case 0:
                bannerY = screenHeight >> 3;
                break;
            case 1:
                bannerY = (screenHeight - GameCanvas.fontHeight) >> 1;
                break;
            case 2:
                bannerY = screenHeight - 50 - GameCanvas.fontHeight;
                break;
        }
    }

    private static String rateBattle(int maxCombo, int hurtTimes, int coinsCollected, int matchTime) {
        // Four parts of 5 to 25 points each. Example: 12 minutes 20, combo 90 20, 3 hurts 25, 120
        // coins 15, total 80 gives A.
        int score = 0;
        //1 completion time
        if (matchTime <= 20) {
            if (matchTime > 15) {
                score += 15;
            } else if (matchTime > 10) {
                score += 20;
            } else {
                score += 25;
            }
        } else {
            score += 10;
        }
        //2 max combo
        if (maxCombo > 100) {
            score += 25;
        } else if (maxCombo > 80) {
            score += 20;
        } else if (maxCombo > 60) {
            score += 15;
        } else if (maxCombo > 40) {
            score += 10;
        } else {
            score += 5;
        }
        //3 wounds taken
        if (hurtTimes > 50) {
            score += 5;
        } else if (hurtTimes > 30) {
            score += 10;
        } else if (hurtTimes > 20) {
            score += 15;
        } else if (hurtTimes > 5) {
            score += 20;
        } else {
            score += 25;
        }
        //4 coins collected
        if (coinsCollected > 200) {
            score += 25;
        } else if (coinsCollected > 150) {
            score += 20;
        } else if (coinsCollected > 100) {
            score += 15;
        } else if (coinsCollected > 50) {
            score += 10;
        } else {
            score += 5;
        }
        String grade;
        // 100 needs the top band in all four parts.
        if (score == 100) {
            // An S raises sGradeCount, which is stored in the save slot.
            sGradeCount++;
            grade = "S";
        } else if (score >= 75) {
            grade = "A";
        } else if (score >= 50) {
            grade = "B";
        } else if (score >= 25) {
            grade = "C";
        } else {
            grade = "D";
        }
        return grade;
    }

    public static void drawWin(Graphics g) {
        if (winEffect != null) {
            // Plays frames with a 60 ms step until the last is reached.
            if (winEffect.frameIndex < winEffect.frameCount) {
                winEffect.drawCurrent(screenWidth >> 1, screenHeight >> 1, g);
                winEffect.advance(60L);
                if (winEffect.frameIndex == winEffect.frameCount) {
                    // Marks when the last frame was first reached, which starts the 500 ms hold.
                    winStartTime = System.currentTimeMillis();
                }
            } else {
                // Holds the last frame still until 500 ms have passed.
                winEffect.drawFrame((byte) (winEffect.frameCount - 1), screenWidth >> 1, screenHeight >> 1, g);
                if (System.currentTimeMillis() - winStartTime > 500L) {
                    // The set is dropped from the cache and the field so its images can be
                    // reclaimed.
                    SpriteSet.setCache.remove("ef9_0");
                    winEffect = null;
                    winScreenActive = false;
                    Script.remove(Strings.victoryText);
                    // The stats dialog follows the animation, which also resets the battle stats.
                    showStatsDialog();
                    System.gc();
                }
            }
        }
    }

    public static void startAchievement(boolean animate) {
        // The animated path loads ef8 and leaves the reward to drawAchievement.
        if (animate) {
            achievementShowing = true;
            if (achievementEffect == null) {
                SpriteSet.loadFile("ef8", null);
                achievementEffect = SpriteSet.getSet("ef8_0", false);
                if (achievementEffect != null) {
                    achievementEffect.frameIndex = 0;
                }
            }
        } else {
            // Called without animation while one is already loaded, nothing is granted here; the
            // running animation grants it.
            if (achievementEffect == null) {
                // Without the animation loaded, the reward is granted at once. drawAchievement
                // grants the same reward when the animation ends, so the two must stay in step.
                resources[1] += RewardPanel.rewardCounts[achievementIndex];
                Strings.pointsText = new StringBuffer().append("").append(resources[1]).toString();
                ActionHandler.openDialog(new StringBuffer().append("#r").append(Strings.achievementText).append("#!获得#r")
                        .append(Strings.rewardItems[achievementIndex]).append("#称号!奖励钻石#r").append(RewardPanel.rewardCounts[achievementIndex]).append("#颗,请在#r成就菜单#中查询").toString());
                achievementShowing = false;
            }
        }
        // Registered on both paths; drawAchievement removes it when the animation ends.
        Script.put(Strings.achievementText, Strings.achievementText);
    }

    static byte[] neighbourCell(GameActor actor) {
        byte[] cellPos = new byte[2];
        // Returns the cell ahead of the actor, {-1, -1} at the grid edge, or {0, 0} for any other
        // direction value.
        switch (actor.direction) {
            case 0:
                cellPos[0] = (byte) actor.tileX;
                if (actor.tileY > 0) {
                    cellPos[1] = (byte) (actor.tileY - 1);
                } else {
                    cellPos[1] = cellPos[0] = -1;
                }
                break;
            case 1:
                cellPos[0] = (byte) actor.tileX;
                if (actor.tileY < (TileMap.mapRows << 1) - 1) {
                    cellPos[1] = (byte) (actor.tileY + 1);
                } else {
                    cellPos[1] = cellPos[0] = -1;
                }
                break;
            case 2:
                cellPos[1] = (byte) actor.tileY;
                if (actor.tileX > 0) {
                    cellPos[0] = (byte) (actor.tileX - 1);
                } else {
                    cellPos[1] = cellPos[0] = -1;
                }
                break;
            case 3:
                cellPos[1] = (byte) actor.tileY;
                if (actor.tileX < (TileMap.mapCols << 1) - 1) {
                    cellPos[0] = (byte) (actor.tileX + 1);
                } else {
                    cellPos[1] = cellPos[0] = -1;
                }
                break;
        }
        return cellPos;
    }

    static void startCountdown(byte minutes, byte seconds, String suffix) {
        countdownMinutes = minutes;
        countdownSeconds = seconds;
        countdownActive = true;
        // -1 makes the next advanceCountdown tick at once: a 0:10 start reads 0:09 after the first
        // call.
        BattleGame.lastCountdownTick = -1L;
        countdownSuffix = suffix;
        // Builds the first text the same way as advanceCountdown.
        textBuffer.delete(0, textBuffer.length());
        countdownText = null;
        if (countdownMinutes > 0) {
            textBuffer.append(countdownMinutes).append("分");
        }
        if (countdownSeconds > 0) {
            countdownText = textBuffer.append(countdownSeconds).append("秒后").append(countdownSuffix).toString();
        }
    }

    public static void setVolume(byte volume, boolean persist) {
        // The volume is stored in settingsRecord and applied to the music player, and 0 also
        // closes the player. It is persisted only when persist is set.
        settingsRecord[0] = volume;
        if (persist) {
            // Writes record 1 before the player is changed.
            saveSettings();
        }
        MidiPlayer.setVolume(volume);
        if (volume == 0) {
            MidiPlayer.close();
        }
    }

    public static void writeSaveSlot(int slot) {
        // Slots outside 0 to 2 are ignored.
        if (slot >= 0 && slot < 3) {
            try {
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(byteOut);
                // Field order here must match loadSaveSlot read for read: marker byte 1 (0 marks
                // an empty slot), profile name, level, place name, the level id, map and tile
                // bytes, pattern data, save buffer, every resource int, flag bytes, map state,
                // units, stats, achievement flags and S grade count.
                dataOut.writeByte(1);
                dataOut.writeUTF(player.name);
                dataOut.writeByte(player.getLevel());
                dataOut.writeUTF(placeName);
                dataOut.writeByte(currentLevel);
                dataOut.writeByte(mapLevel);
                dataOut.writeByte(TileMap.themeIndex);
                dataOut.writeByte(TileMap.styleIndex);
                // The pattern length is stored as one byte, read back with readByte by
                // loadSaveSlot.
                dataOut.writeByte(TileMap.patternData.length);
                dataOut.write(TileMap.patternData);
                dataOut.write(saveBuffer);
                int length = resources.length;
                for (int i = 0; i < length; i++) { //save resource counts
                    dataOut.writeInt(resources[i]);
                }
                dataOut.write(flagBuffer);
                // Player fields follow here, read back by the BattleSprite constructor that takes
                // a DataInputStream.
                player.writeState(dataOut);
                dataOut.writeByte(unitCount);
                int count = unitCount;
                for (int i = 0; i < count; i++) {//save all friendly units
                    // Five fields per friendly unit, rebuilt in the same order by loadSaveSlot.
                    dataOut.writeByte(unitSlots[i].typeId);
                    dataOut.writeByte(unitSlots[i].moveKind);
                    dataOut.writeByte(unitSlots[i].category);
                    dataOut.writeUTF(unitSlots[i].name);
                    dataOut.writeInt(unitSlots[i].healthShown);
                }
                // Only the low byte of diamonds is written.
                dataOut.write(diamonds);
                dataOut.writeInt(GameScreen.bestStreak);
                dataOut.writeInt(GameScreen.hurtCount);
                dataOut.writeInt(minutes);
                dataOut.writeInt(seconds);
                dataOut.write(achievementFlags);
                // One byte, read back with readByte, so counts above 127 come back negative.
                dataOut.write(sGradeCount);
                RecordStoreHelper.open("DarkBlood");
                // Each slot lives in record slot + 2. Record 1 holds settingsRecord.
                RecordStoreHelper.writeRecord(byteOut.toByteArray(), slot + 2);
                dataOut.close();
                byteOut.close();
                RecordStoreHelper.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    static void subtractResource(int index, int amount) {
        // An amount of 0 clears the counter rather than leaving it unchanged.
        if (amount == 0) {
            resources[index] = 0;
        } else {
            resources[index] -= amount;
            // Clamped at 0: 5 minus 8 gives 0.
            if (resources[index] < 0) {
                resources[index] = 0;
            }
        }
    }

    /**
     * Registers an existing actor into the active battlefield.
     *
     * @param actor actor to register
     */
    public static void registerUnit(GameActor actor) {
        // Actors are keyed by type id, so only one actor per type id is registered at a time.
        // unitIds mirrors the registry: slot 0 holds the count, and slots 1..count hold type ids
        // in registration order. With 60 slots, at most 59 units fit.
        unitsById.put(byteCache[actor.typeId], actor);
        unitIds[0] = null;
        // The count in slot 0 follows the table size after the put.
        unitIds[0] = byteCache[unitsById.size()];
        unitIds[unitsById.size()] = null;
        // The new id goes in the slot just past the old count.
        unitIds[unitsById.size()] = byteCache[actor.typeId];
        int x = actor.tileX;
        int y = actor.tileY;
        // Shares the cell with any actors already there.
        if (grid[y][x] != null) {
            grid[y][x].linkActor(actor);
        } else {
            grid[y][x] = actor;
        }
    }

    public static void drawAchievement(Graphics g) {
        if (achievementEffect != null) {
            // Played and held like drawWin, but drawn an eighth of the screen above centre.
            if (achievementEffect.frameIndex < achievementEffect.frameCount) {
                achievementEffect.drawCurrent(screenWidth >> 1, (screenHeight >> 1) - (screenHeight >> 3), g);
                achievementEffect.advance(60L);
                if (achievementEffect.frameIndex == achievementEffect.frameCount) {
                    achievementHoldStart = System.currentTimeMillis();
                }
            } else {
                achievementEffect.drawFrame((byte) (achievementEffect.frameCount - 1), screenWidth >> 1, (screenHeight >> 1) - (screenHeight >> 3), g);
                // The last frame holds for 800 ms before the reward.
                if (System.currentTimeMillis() - achievementHoldStart > 800L) {
                    // The set is dropped from the cache so its images can be reclaimed.
                    SpriteSet.setCache.remove("ef8_0");
                    achievementEffect = null;
                    achievementShowing = false;
                    Script.remove(Strings.achievementText);
                    // Same reward as startAchievement(false), given after holding the last frame
                    // for 800 ms.
                    resources[1] += RewardPanel.rewardCounts[achievementIndex];
                    Strings.pointsText = new StringBuffer().append("").append(resources[1]).toString();
                    ActionHandler.openDialog(new StringBuffer().append("#r").append(Strings.achievementText).append("#!获得#r")
                            .append(Strings.rewardItems[achievementIndex]).append("#称号!奖励钻石#r").append(RewardPanel.rewardCounts[achievementIndex]).append("#颗,请在#r成就菜单#中查询").toString());
                    System.gc();
                }
            }

        }
    }



    public static void saveSettings() {
        RecordStoreHelper.open("DarkBlood");
        // Only record 1, so the save slots are untouched.
        RecordStoreHelper.writeRecord(settingsRecord, 1);
        RecordStoreHelper.release();
    }

    static void startFlash(byte level, boolean transparent) {
        // Ignored while a flash runs.
        if (!TileMap.flashing) {
            TileMap.flashLevel = level;
            // Levels 0 to 3 pick the colour table; other levels keep the previous table.
            if (TileMap.flashLevel == 0) {
                TileMap.flashColors = TileMap.flashWhiteBlack;
            } else if (TileMap.flashLevel == 1) {
                TileMap.flashColors = TileMap.flashOrangeBlack;
            } else if (TileMap.flashLevel == 2) {
                TileMap.flashColors = TileMap.flashOrangeWhite;
            } else if (TileMap.flashLevel == 3) {
                TileMap.flashColors = TileMap.blankPixels;
            }
            TileMap.flashing = true;
            TileMap.flashStep = 0;
            TileMap.drawOverlay = transparent;
            // The flash key stays in Script for the flash to be tracked.
            Script.put(Strings.flashEvent, Strings.flashEvent);
            // Forces repaints while the flash plays.
            GameScreen.instance.setAlwaysRepaint(true);
        }
    }

    /**
     * Restores the battle state stored in a save slot.
     *
     * @param slot save slot index
     */
    public static void loadSaveSlot(int slot) {
        if (slot >= 0 && slot < 3) {
            RecordStoreHelper.open("DarkBlood");
            DataInputStream input = RecordStoreHelper.readRecordStream(slot + 2);
            try {
                // A slot marked empty is closed with no state changed.
                if (input.readByte() == 0) {
                    input.close();
                    RecordStoreHelper.release();
                } else {
                    // Name and level are read only to keep position; the player's own come from
                    // the BattleSprite read below.
                    input.readUTF();
                    input.readByte();
                    placeName = input.readUTF();
                    currentLevel = input.readByte();
                    mapLevel = input.readByte();
                    TileMap.themeIndex = input.readByte();
                    TileMap.styleIndex = input.readByte();
                    // Length byte first, then that many pattern bytes.
                    TileMap.patternData = new byte[input.readByte()];
                    input.read(TileMap.patternData);
                    // These reads fill the existing saveBuffer, resources, flagBuffer and
                    // achievementFlags arrays. resetBuffers and resetResources must therefore have
                    // sized them as they were when the slot was written.
                    input.read(saveBuffer);
                    // Applies the saved map state from byte 100, with the level, style and theme
                    // just read.
                    ActionHandler.setTileState((byte) 100, saveBuffer[100], true, mapLevel, TileMap.styleIndex, TileMap.themeIndex);
                    int length = resources.length;
                    for (int i = 0; i < length; i++) { //load resource counts
                        resources[i] = input.readInt();
                    }
                    input.read(flagBuffer);
                    if (player != null) {
                        player = null;
                    }
                    // Reads the player fields written by writeState.
                    player = new BattleSprite(input);
                    byte count = input.readByte();
                    for (int i = 0; i < count; i++) {//load all friendly units
                        byte typeId = input.readByte();
                        byte moveKind = input.readByte();
                        byte category = input.readByte();
                        String name = input.readUTF();
                        int healthShown = input.readInt();
                        // Each unit looks up its stats by moveKind from the shared cache.
                        Brawler.initCache();
                        String[] info = Brawler.lookupStats(moveKind);
                        GameActor unit;
                        // Category 4 is rebuilt as a Hero, category 5 as an AiUnit.
                        if (category == 4) {
                            unit = new Hero(name, typeId, (byte) 0, (byte) 0, info, false);
                        } else if (category == 5) {
                            unit = new AiUnit(name, typeId, (byte) 0, (byte) 0, info, false);
                        } else {
                            unit = null;
                        }
                        unit.moveKind = moveKind;
                        unit.healthShown = healthShown;
                        // Added back to the friendly list; it is placed on the grid later.
                        ActionHandler.appendUnit(unit);
                    }
                    // read returns the single unsigned byte written for diamonds.
                    diamonds = input.read();
                    GameScreen.bestStreak = input.readInt();
                    GameScreen.hurtCount = input.readInt();
                    minutes = input.readInt();
                    seconds = input.readInt();
                    input.read(achievementFlags);
                    sGradeCount = input.readByte();
                    // Refreshes the points text from the loaded resources[1].
                    Strings.pointsText = new StringBuffer().append(resources[1]).append("").toString();
                    input.close();
                    RecordStoreHelper.release();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                // The store is released even if reading fails partway.
                RecordStoreHelper.release();
            }
        }
    }

    /**
     * Removes a destroyed actor from active battle systems.
     *
     * @param actor actor to unregister
     */
    public static void unregisterUnit(GameActor actor) {
        int i;
        unitsById.remove(byteCache[actor.typeId]);
        // Type ids from 110 give back one item spawn, capped at 16: 16 becomes 17, then is clamped
        // to 16.
        if (actor.typeId >= 110 && ++ItemDrop.spawnsLeft > 16) {
            ItemDrop.spawnsLeft = 16;
        }
        // Slot 0 is the count. The matched id is removed by shifting later entries down one place,
        // which keeps registration order for findUnitByKind and updateUnits.
        byte idCount = unitIds[0];
        for (i = 1; i <= idCount; i++) {
            if (unitIds[i].byteValue() == actor.typeId) {
                for (; i <= idCount; i++) {
                    // Reading unitIds[i + 1] at the old count picks up the null past the end, so
                    // the last slot empties.
                    unitIds[i] = unitIds[i + 1];
                }
                unitIds[unitIds[0].byteValue()] = null;
                unitIds[0] = null;
                // The count comes from the table size after the remove.
                unitIds[0] = byteCache[unitsById.size()];
                break;
            }
        }
        int x = actor.tileX;
        int y = actor.tileY;
        GameActor head = grid[y][x];
        // Unlinks the actor from its cell chain like moveUnit does.
        grid[y][x] = head.replaceChainLink(head, actor);
        actor.nextActor = null;
    }

    public static void drawFx(Graphics g) {
        // Uses the current colour, then steps it after drawing.
        g.setColor(fxRed, fxGreen, fxBlue);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Draws fxCount + 1 lines, then shrinks the count by fxShrink; on even counts both ends
        // move down a pixel. The effect ends once the count drops below 0, after about
        // duration/step frames, so the colour comes close to endCol only when step is 1.
        for (int i = fxCount; i >= 0; i--) {
            g.drawLine(fxStartX, fxStartY + i, fxEndX, fxEndY + i);
        }
        fxRed += fxStepRed;
        fxGreen += fxStepGreen;
        fxBlue += BattleGame.fxStepBlue;
        BattleGame.fxCount -= fxShrink;
        if (BattleGame.fxCount < 0) {
            fxRunning = false;
        } else if ((BattleGame.fxCount & 1) == 0) {
            fxStartY++;
            fxEndY++;
        }
    }

    static void resetBuffers() {
        // Sizes here must match the raw bytes that writeSaveSlot wrote: 128 for saveBuffer.
        saveBuffer = null;
        saveBuffer = new byte[128];
        scratchBuffer = null;
        scratchBuffer = new byte[128];
        questTable = null;
        questTable = new byte[64];
    }

    public static void addPending(GameActor actor) {
        if (pendingUnits != null) {
            // Ignored when pendingUnits is null.
            pendingUnits.addElement(actor);
            pendingCount++;
            // Stamps pendingSince, which starts its respawn delay.
            actor.pendingSince = System.currentTimeMillis();
        }
    }

    public static void drawCritFrame(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        // The base image covers the top left; the others go in the three remaining corners.
        g.drawImage(ImageRes.critEffectBase, 0, 0, 20);
        g.drawImage(ImageRes.critEffect2, screenWidth - 82, 0, 20);
        g.drawImage(ImageRes.critEffect1, 0, screenHeight - 113, 20);
        g.drawImage(ImageRes.critEffect3, screenWidth - 82, screenHeight - 113, 20);
        critFrameTicks++;
        // critFrameShowing is cleared on every fourth call.
        if (critFrameTicks > 3) {
            critFrameTicks = 0;
            critFrameShowing = false;
        }
    }

    static void addToOwner(GameActor actor) {
        // Adds the actor's totalHp to the player's.
        player.totalHp += actor.totalHp;
    }

    public static void drawLose(Graphics g) {
        int lineGap = 24;
        // Centres a block of four font heights plus 24 pixels per extra line. Example: height 320,
        // font 16, 3 lines gives (320 - 112) / 2 = 104.
        int startY = screenHeight - ((GameCanvas.fontHeight << 2) + ((loseLines.length - 1) * lineGap)) >> 1;
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        for (int y = 0; y < sweepY; y += 2) {
            g.drawLine(0, y, screenWidth, y);
        }
        // The sweep stops growing once it passes the bottom by 10 pixels.
        if (sweepY <= screenHeight + 10) {
            sweepY += 10;
        }
        int lastLine = loseLines.length - 1;
        // Lines before lineIndex draw in full; the current line shows charIndex characters.
        for (int i = 0; i <= lineIndex; i++) {
            if (i == lineIndex) {
                g.setColor(0);
                g.fillRect(0, startY, screenWidth, GameCanvas.fontHeight);
                g.setColor(0xFFFFFF);
                // Centred on the full line width, so the text does not shift as it types.
                g.drawString(loseLines[i].substring(0, charIndex),
                        screenWidth - GameCanvas.font.stringWidth(loseLines[i]) >> 1, startY, 20);
            } else {
                g.setColor(0);
                g.fillRect(0, startY, screenWidth, GameCanvas.fontHeight);
                g.setColor(0xFFFFFF);
                g.drawString(loseLines[i],
                        screenWidth - GameCanvas.font.stringWidth(loseLines[i]) >> 1, startY, 20);
            }
            startY += lineGap;
        }
        // One character per frame; a finished line starts the next.
        if (lineIndex < lastLine) {
            charIndex++;
            if (charIndex >= loseLines[lineIndex].length()) {
                lineIndex++;
                charIndex = 0;
            }
        } else if (charIndex < loseLines[lineIndex].length()) {
            charIndex++;
        } else {
            // The last line fully shown marks the message done.
            loseDone = true;
        }
    }

    /**
     * Creates and initializes the battle grid, unit map, and effect collections.
     */
    static void initGrid() {
        // The actor grid has two cells per map tile in each direction, and canMove maps a cell
        // back to its tile with >>1. Each cell holds a chain of actors linked by nextActor.
        // Array.newInstance here builds the same shape as new GameActor[rows][cols].
        int rows = TileMap.mapRows << 1;
        int cols = TileMap.mapCols << 1;
        int[] dimensions = {rows, cols};
        // Gives each cell its own chain slot, all null at first.
        grid = (GameActor[][]) Array.newInstance(GameActor.class, dimensions);
        unitsById = new Hashtable();
        pendingUnits = new Vector();
        tasks = new Vector();
        effects = new Vector();
        sprites = new Vector();
        // Each battle starts with 16 item spawns.
        ItemDrop.spawnsLeft = 16;
    }

    public static void clearSaveSlot(int slot) {
        if (slot >= 0 && slot < 3) {
            RecordStoreHelper.open("DarkBlood");
            // Writes the 0 marker, so readSaveSlots and loadSaveSlot treat the slot as empty.
            RecordStoreHelper.writeRecord(new byte[]{0}, slot + 2);
            RecordStoreHelper.release();
        }
    }

    public static void drawBanner(Graphics g) {
        // The clip is the banner strip across the screen.
        g.setClip(0, bannerY, screenWidth, GameCanvas.fontHeight);
        g.setColor(0);
        g.fillRect(0, bannerY, screenWidth, GameCanvas.fontHeight);
        g.setColor(0xF89404);
        g.drawString(bannerText, bannerX, bannerY, 20);
        // Scrolls 3 pixels left per call.
        bannerX -= 3;
        // A pass ends 20 pixels past the left edge. repeats 2 gives two passes, and 0 or 1 gives
        // one.
        if (bannerX < -(bannerWidth + 20)) {
            if (--bannerRepeats <= 0) {
                bannerShowing = false;
            } else {
                bannerX = screenWidth + 20;
            }
        }
    }

    /**
     * Looks up a registered unit, not of category 6, by its kind.
     *
     * @param kind kind to match
     * @return matching actor or null
     */
    public static GameActor findUnitByKind(int kind) {
        if (unitIds[0] != null) {
            // Checks slots 1 to count in registration order.
            byte count = unitIds[0];
            // When several units share a kind, registration order decides which one is returned.
            for (int j = 1; j <= count; j++) {
                GameActor unit = (GameActor) unitsById.get(unitIds[j]);
                if (unit != null && unit.category != 6 && unit.kind == kind) {
                    return unit;
                }
            }
            return null;
        }
        return null;
    }

    static void updateSpawns() {
        // Skipped while nothing is pending.
        if (pendingCount != 0) {
            int i = 0;
            int size = pendingUnits.size();
            while (i < size) {
                GameActor unit = (GameActor) pendingUnits.elementAt(i);
                // Units stay pending until timeoutMs has passed since addPending stamped
                // pendingSince.
                if (System.currentTimeMillis() - unit.pendingSince < unit.timeoutMs) {
                    i++;
                } else {
                    // Only actors with actorId 0 respawn; others just leave the list.
                    if (unit.actorId == 0) {
                        GameActor existing = findUnit((byte) unit.typeId);
                        // Respawns when no unit of this type is registered and targetId allows:
                        // above 0 counts respawns left, -1 is unlimited. Example: targetId 2
                        // allows two respawns.
                        if (existing == null && (unit.targetId > 0 || unit.targetId == -1)) {
                            unit.resetBattle();
                            // Back at the home tile with full hp and energy.
                            unit.placeAt((byte) unit.lastTileX, (byte) unit.lastTileY);
                            unit.hp = unit.getMaxHp();
                            unit.energy = unit.getMaxEnergy();
                            unit.state = 0;
                            unit.setFacing(unit.direction);
                            unit.renderable = true;
                            // Registers the unit again, which puts it back on the grid.
                            registerUnit(unit);
                            // Plays the cast effect at the unit's pixel position.
                            unit.setCastEffect(BattleSprite.effectSlash, unit.pixelX, unit.pixelY, 120, false);
                            unit.projectileActive = true;
                            unit.state = 46;
                            if (unit.targetId != -1) {
                                unit.targetId--;
                            }
                        }
                    }
                    // Removed whether or not it came back.
                    pendingUnits.removeElementAt(i);
                    size--;
                }
            }
            pendingCount = pendingUnits.size();
        }
    }

    /**
     * Returns the opposite cardinal direction.
     *
     * @param direction direction to invert
     * @return opposite direction
     */
    public static byte getOpposite(int direction) {
        int opposite;
        // Any value other than 0, 1 or 2 gives 2.
        switch (direction) {
            case 0:
                opposite = 1;
                break;
            case 1:
                opposite = 0;
                break;
            case 2:
                opposite = 3;
                break;
            default:
                opposite = 2;
                break;
        }
        return (byte) opposite;
    }

    static void resetForNewGame() {
        // Clears scripts and caches before the world, then the bubbles and shared cache.
        Script.reset();
        SpriteSet.clearCache(false);
        clearWorld();
        ChatBubbles.clearAll();
        Brawler.releaseSharedCache();
        if (selectedUnit != null) {
            selectedUnit = null;
        }
        if (cardImages != null) {
            // Card images are dropped but the array keeps its size for loadCardImage.
            for (int i = 0, j = cardImages.length; i < j; i++) {
                cardImages[i] = null;
            }
        }
    }

    public static void updateUnits(int keyCode) {
        GameActor unit;
        // Walks back from the last id, so a unit unregistering itself only shifts entries already
        // visited.
        for (int j = unitIds[0]; j >= 1; j--) {
            if (unitIds[j] != null && (unit = (GameActor) unitsById.get(unitIds[j])) != null) {
                unit.update(keyCode);
            }
        }
    }

    public static InputStream openResource(String path) {
        InputStream is = null;
        try {
            is = BattleGame.class.getResourceAsStream(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return is;
    }

    /**
     * Initializes player resources, inventory flags, and item metadata.
     */
    static void resetResources() {
        resources = null;
        // 128 counters; writeSaveSlot writes every one.
        resources = new int[128];
        flagBuffer = null;
        // Two bytes, written raw to the slot.
        flagBuffer = new byte[2];
        // Item data is loaded once and kept across battles.
        if (ItemData.count() == 0) {
            ItemData.loadItems();
            System.gc();
        }
    }

    static void loadCardImage(byte cardId) {
        // Each card image is loaded once and then reused from cardImages.
        if (cardImages[cardId] == null) {
            textBuffer.delete(0, textBuffer.length());
            // The path is Strings.cardImagePrefix, the card id, then Strings.imageSuffix.
            cardImages[cardId] = GameCanvas.loadImage(textBuffer.append(Strings.cardImagePrefix).append(cardId).append(Strings.imageSuffix).toString());
        }
    }

    public static void showHint(int keyCode) {
        // Key code 0 means no key, so no hint opens.
        if (keyCode != 0) {
            ActionHandler.openDialog(Strings.hintText);
            // Clears key state so the pressing key is not used again.
            GameCanvas.clearKeyState();
        }
    }

    public static void spawnUnit(int kind) {
        if (GameScreen.instance != null) {
            // Summoning needs an active GameScreen, a charge, and an empty friendly list. Kind 1
            // spends resources[8], kind 2 resources[7], kind 3 resources[9].
            if (kind == 1 && resources[8] > 0 && unitCount == 0) {
                // Map levels 10 to 12 show a refusal message instead.
                if (mapLevel < 10 || mapLevel > 12) {
                    // No second unit of a type already registered.
                    if (findUnit((byte) 1) == null) {
                        Brawler.initCache();
                        String[] info = Brawler.lookupStats(1);
                        GameActor lily = new AiUnit("莉莉", (byte) 1, (byte) 0, (byte) 0, info, false);
                        lily.moveKind = 1;
                        ActionHandler.appendUnit(lily);
                        // Placed beside the player and registered before its entrance starts.
                        spawnNear(lily, true);
                        ((AiUnit) lily).startEntrance();
                        Brawler.releaseSharedCache();
                        // The charge is spent only after a successful summon.
                        resources[8]--;
                        GameScreen.hudPage = 0;
                    }
                } else {
                    ActionHandler.openDialog("本关不能召唤莉莉");
                    GameCanvas.clearKeyState();
                }
            } else if (kind == 2 && resources[7] > 0 && unitCount == 0) {
                if (findUnit((byte) 2) == null) {
                    Brawler.initCache();
                    String[] info = Brawler.lookupStats(2);
                    GameActor miba = new Hero("米巴", (byte) 2, (byte) 0, (byte) 0, info, false);
                    miba.moveKind = 2;
                    ActionHandler.appendUnit(miba);
                    spawnNear(miba, true);
                    ((Hero) miba).startEntrance();
                    Brawler.releaseSharedCache();
                    resources[7]--;
                    GameScreen.hudPage = 0;
                }
            } else if (kind == 3 && resources[9] > 0 && unitCount == 0) {
                if (findUnit((byte) 3) == null) {
                    // Kind 3 releases the shared cache before loading it again.
                    Brawler.releaseSharedCache();
                    Brawler.initCache();
                    String[] info = Brawler.lookupStats(3);
                    GameActor warrior = new Hero("地战王", (byte) 3, (byte) 0, (byte) 0, info, false);
                    warrior.moveKind = 3;
                    ActionHandler.appendUnit(warrior);
                    spawnNear(warrior, true);
                    ((Hero) warrior).startEntrance();
                    Brawler.releaseSharedCache();
                    resources[9]--;
                    GameScreen.hudPage = 0;
                }
            }
        }
    }

    /**
     * Looks up a registered unit by type id.
     *
     * @param typeId unit type id
     * @return matching actor or null
     */
    public static GameActor findUnit(byte typeId) {
        // typeId must be 0 to 126 to index byteCache.
        return (GameActor) unitsById.get(byteCache[typeId]);
    }

    /**
     * Starts a screen shake if none is running.
     *
     * @param direction 0 shakes vertically, 1 horizontally
     */
    static void startShake(byte direction) {
        // Ignored while a shake runs.
        if (!TileMap.shaking) {
            // The shake starts at step 0 along the given axis.
            TileMap.shaking = true;
            TileMap.shakeDirection = direction;
            TileMap.shakeStep = 0;
            Script.put(Strings.shakeEvent, Strings.shakeEvent);
            // Forces repaints while the shake plays.
            GameScreen.instance.setAlwaysRepaint(true);
        }
    }

    /**
     * Starts the slide transition in the given direction if none is running.
     *
     * @param direction transition direction
     */
    static void startCurtain(byte direction) {
        // Ignored while a slide runs.
        if (!TileMap.sliding) {
            TileMap.slideDirection = direction;
            TileMap.sliding = true;
        }
    }

}
