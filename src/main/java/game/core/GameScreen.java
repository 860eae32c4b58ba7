/*
 * Runs the battle screen: loading a level, the per-frame update, drawing, and the dialogs opened
 * from it. onShow, startLevel and resetGame build the map, the player, the skills and the level
 * script, and they step loadingCaption and loadingProgress as they go. run repaints the loading
 * board until TileMap.mapReader, Script.loadPending and ImageRes.battleImagesPending have all
 * cleared. After that, onKey advances cooldowns, the script and the units each frame, and
 * paintContent draws the map and HUD over them. Most state is static and shared with BattleGame,
 * TileMap, Script and ImageRes; instance is set by the constructor and cleared by onDispose.
 */
package game.core;

import app.game.GameCanvas;
import app.game.SpriteListener;
import app.game.SpriteSet;
import app.actor.BattleSprite;
import app.actor.Brawler;
import app.menu.HomeMenu;
import app.game.ui.ChatBubbles;
import app.game.ui.MenuPanel;
import app.ui.widget.InfoPanel;
import app.ui.Dialog;
import app.ui.Menu;
import app.util.ResourceTable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.util.Vector;

/**
 * Gameplay screen: runs the battle loop, draws the map and HUD, shows the
 * loading board and handles the save-slot and pause dialogs.
 */
public final class GameScreen extends app.game.GameScreen implements SpriteListener, Runnable {
    /**
     * Current combo count. registerHit restarts it at 1 after a gap of more than 1500 ms, and
     * drawStreak sets it to 0 once 2000 ms pass without a hit.
     */
    static int streak;
    /**
     * Highest combo reached so far; only registerHit raises it.
     */
    static int bestStreak;
    /**
     * drawSlide doubles this every frame and copies it into slideX, so it must be above zero when
     * a slide starts or the banner never moves.
     */
    public static int slideSpeed;
    /**
     * Index into shakeOffsets for the frame being drawn; registerHit sets it back to 0 on each
     * hit.
     */
    static int shakeStep;
    /**
     * Drawn horizontally centred on slideX (anchor 17 is TOP|HCENTER) while the slide runs.
     */
    public static Image bannerImage;
    /**
     * True for shakeOffsets.length frames after a hit, while the combo number is drawn in its
     * jittering white style.
     */
    static boolean showNumber;
    /**
     * Set while loadBoard is building the board image and cleared when it finishes.
     */
    public static boolean building;
    static String streakText;
    /**
     * Cleared by releaseLoad at the end of run.
     */
    static Thread loaderThread;
    /**
     * Set by the constructor and cleared by onDispose.
     */
    public static GameScreen instance;
    public static String[] messageLines;
    /**
     * Time of the last counted hit. It starts at 0, so the first hit always restarts the combo at
     * 1.
     */
    static long lastHitTime;
    /**
     * drawStreak shows the combo only while this is set, and clears it after 2000 ms without a
     * hit.
     */
    static boolean streakActive;
    static int hurtCount;
    /**
     * While set, paintContent draws only the banner and onKey skips the battle updates.
     */
    public static boolean slideActive;
    /**
     * Set when the banner reaches the screen centre. The next onKey uses it to fire
     * player.tryUseSkill((byte)3, false) once and then clears it.
     */
    public static boolean slideDone;
    /**
     * Banner x position, capped at half the screen width.
     */
    public static int slideX;
    /**
     * While set, drawHud calls drawBorder, which clears it again after its last frame.
     */
    static boolean flashBorder;
    // values stored in skillStates
    public static byte coolingState;
    public static byte readyState;
    /**
     * Per-frame offsets for the combo shake. The last one is 0, so the number comes to rest where
     * the static style draws it.
     */
    static int[] shakeOffsets;
    // 0 shows the skill slots, 1 the item slots
    public static byte hudPage;
    /**
     * Save-slot list pushed by onConfirm once the save dialog is confirmed.
     */
    Dialog slotDialog;
    /**
     * Overwrite question shown when the chosen slot is already taken.
     */
    Dialog confirmDialog;
    /**
     * Top-left position of backImage on the loading screen, set by loadBoard so the image is
     * centred horizontally a quarter of the way down.
     */
    int boardY;
    Dialog saveDialog;
    /**
     * When set, and the lose screen is not waiting, onKey clears the screen stack and queues a
     * TitleScreen.
     */
    boolean pendingSwitch;
    /**
     * While true, paintContent draws the loading board instead of the game. run sets it and
     * releaseLoad clears it.
     */
    boolean loading;
    int boardX;
    String loadingCaption;
    /**
     * Tip text wrapped to the screen width, one entry per line. Set by loadBoard and cleared by
     * releaseLoad.
     */
    String[] lines;
    /**
     * Time of the last interval that isIntervalElapsed reported as elapsed.
     */
    long lastIntervalTime;
    public HomeMenu homeMenu;
    /**
     * Cooldown start time per entry, compared with the clock in onKey and drawHud. Entries 0-3 are
     * the skill slots and 4-6 the item slots.
     */
    public long[] skillTimes;
    /**
     * Holds readyState or coolingState for the same seven entries as skillTimes.
     */
    public byte[] skillStates;
    /**
     * For each of the three save slots, its own index when it holds data and -1 when empty.
     * onConfirm rebuilds it each time the save dialog is confirmed.
     */
    int[] slotStatus;
    /**
     * Small map preview built by loadBoard. It is sized 24 px per tile cell.
     */
    Image backImage;
    /**
     * Progress bar width in pixels. Loading steps set it to 10, a quarter of the screen width,
     * three quarters, and finally the full width in run.
     */
    int loadingProgress;
    MenuPanel menuPanel;
    /**
     * While true, paintContent draws menuPanel in place of the map.
     */
    boolean menuOpen;
    /**
     * Set by resetGame for levels 1, 7, 13, 19 and 25 and passed to TileMap.loadMap.
     */
    boolean specialLevel;
    /**
     * Frame counter for drawBorder; it goes 1 to 7 while drawing and resets at 8.
     */
    byte flashTick = 0;
    /**
     * Rebuilt on every HUD frame. An entry is 1 when that skill slot was overlaid because energy
     * is short or it is cooling.
     */
    byte[] skillDisabled = new byte[4];

    static {
        // coolingState is 0, so a newly allocated skillStates array reads as all cooling until
        // onKey or onShow marks entries ready.
        coolingState = 0;
        readyState = 1;
        shakeOffsets = new int[]{-4, 4, 0};
        hudPage = 0;
    }

    public GameScreen() {
        // Soft keys 3 and 2 are the same pair that onShow and the end of run restore.
        super.setSoftKeys((byte)3, (byte)2);
        instance = this;
        setFireLocked(true);
    }

    private static void startGame(byte xPosition, byte yPosition, byte direction, String unitName) {
        // The main unit is created only when none exists and is reused on later loads. Skill keys
        // 40, 45, 50 and 55 are added (a key it holds already is skipped) before it is placed and
        // registered.
        if (BattleGame.player == null) {
            // Frame data for state 0 with a single frame. Per buildSpriteData, entries 1-4 are
            // then the plain offsetTable[0] values and entry 5 is 1.
            byte[] frameData = buildSpriteData(0, 1);
            BattleGame.player = new BattleSprite((byte)0, unitName, (byte)0, frameData);
        }

        BattleGame.player.addSkillKey((byte)40);
        BattleGame.player.addSkillKey((byte)45);
        BattleGame.player.addSkillKey((byte)50);
        BattleGame.player.addSkillKey((byte)55);
        // Facing and tile position are applied on every call, both for a new unit and for a reused
        // one. registerUnit then runs after placement.
        BattleGame.player.setFacing(direction);
        BattleGame.player.placeAt(xPosition, yPosition);
        BattleGame.registerUnit(BattleGame.player);
        System.gc();
    }

    // Framed bar: the max part is drawn first, the current value over it.
    private static void drawBar(int x, int y, int width, int height, int value, int valueColor, int frameColor, int backColor, Graphics graphics, int maxValue, int maxColor) {
        graphics.setColor(frameColor);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(backColor);
        graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
        if (value > 0) {
            graphics.setColor(maxColor);
            graphics.fillRect(x + 1, y + 1, maxValue, height - 2);
            graphics.setColor(valueColor);
            graphics.fillRect(x + 1, y + 1, value, height - 2);
        }

    }

    /**
     * The clip is set to the given width, so a narrower width crops ui14Frames[index] from the
     * right. drawHud uses this to shrink a cooldown overlay. Anchor 20 is TOP|LEFT.
     */
    private static void drawIcon(Graphics graphics, int x, int y, int width, int height, int index) {
        graphics.setClip(x, y, width, height);
        graphics.drawImage(ImageRes.ui14Frames[index], x, y, 20);
    }

    /**
     * Draws the HUD layers in order, each over the last. These are the status panel with its bars,
     * the skill or item slots, the points and combo, the countdown and the selected-unit panel.
     * Then come the bottom corners, chat bubbles, the crit frame and the border flash. Each layer
     * sets its own clip first.
     */
    private void drawHud(Graphics graphics) {
        graphics.setClip(0, 0, 154, 60);
        graphics.drawImage(ImageRes.imgUi5, 0, 0, 20);
        // The clip width is hpBarWidth, so the bar image is cropped to the current value instead
        // of scaled. Because the clip starts one pixel right of the image, the image's first
        // column is hidden.
        graphics.setClip(39, 8, BattleGame.hpBarWidth, 6);
        graphics.drawImage(ImageRes.ui6Top, 38, 8, 20);
        graphics.setClip(39, 15, BattleGame.mpBarWidth, 4);
        graphics.drawImage(ImageRes.ui6Bottom, 38, 15, 20);
        int iconX = 38;
        graphics.setClip(38, 21, 107, 23);
        if (hudPage == 0) {
            graphics.drawImage(ImageRes.ui13Frames[0], 38, 21, 20);

            for(int slot = 0; slot < 4; ++slot) {
                this.skillDisabled[slot] = 0;
                // An empty key (0) gets a full overlay but is not marked disabled. Only the energy
                // and cooldown cases set skillDisabled.
                byte skillId = BattleGame.player.skillKeys[slot];
                if (skillId == 0) {
                    drawIcon(graphics, iconX, 21, 22, 23, slot);
                } else {
                    Skill skill = Skill.findSkill(skillId);
                    if (BattleGame.player.getEnergy() < skill.mpCost) {
                        drawIcon(graphics, iconX, 21, 22, 23, slot);
                        this.skillDisabled[slot] = 1;
                    } else if (this.skillStates[slot] == coolingState) {
                        // icon width shrinks as the cooldown runs out
                        drawIcon(graphics, iconX, 21, (int)((skill.cooldownMs - (System.currentTimeMillis() - this.skillTimes[slot]) << 7) * 22L / skill.cooldownMs >> 7), 23, slot);
                        this.skillDisabled[slot] = 1;
                    }
                }

                iconX += 21;
            }
        } else if (hudPage == 1) {
            graphics.drawImage(ImageRes.ui13Frames[1], 38, 21, 20);
            // Item entries 4-6 of skillStates and skillTimes pair with resources[7..9]. The
            // resource index is slot + 3, which is the same as item + 7.
            int currentResourceSlot = 4;
            for(int item = 0; item < 3; ++item) {
                // An item with a non-zero count while unitCount is at most 0 shows only a cooldown
                // overlay, over its fixed 3000 ms. A zero count or any counted unit gets the full
                // overlay.
                if (BattleGame.resources[currentResourceSlot + 3] != 0 && BattleGame.unitCount <= 0) {
                    if (this.skillStates[currentResourceSlot] == coolingState) {
                        drawIcon(graphics, iconX, 21, (int)((3000L - (System.currentTimeMillis() - this.skillTimes[currentResourceSlot]) << 7) * 22L / 3000L >> 7), 23, currentResourceSlot);
                    }
                } else {
                    drawIcon(graphics, iconX, 21, 22, 23, currentResourceSlot);
                }

                // The count is drawn centred under each item slot, whatever its state.
                BattleGame.drawCenteredText(new StringBuffer().append("x").append(BattleGame.resources[item + 7]).toString(), ImageRes.imgNum2, iconX + 12, 43, 7, 11, 17, graphics);
                iconX += 21;
                ++currentResourceSlot;
            }
        }

        graphics.setClip(10, 64, 50, 16);
        graphics.drawImage(ImageRes.imgUi9, 10, 64, 20);
        BattleGame.drawCenteredText(Strings.pointsText, ImageRes.imgNumStone, 28, 80, 6, 7, 36, graphics);
        drawStreak(graphics);
        if (BattleGame.countdownActive) {
            drawNotice(graphics);
        }

        int width = BattleGame.screenWidth;
        // The selected-unit panel has a mirrored left end (drawRegion transform 2) at x 38 and a
        // right end anchored bottom-right at width - 38. Each end is 85 px wide.
        if (BattleGame.selectedUnit != null) {
            graphics.setClip(0, BattleGame.screenHeight - 31, BattleGame.screenWidth, 31);
            graphics.drawRegion(ImageRes.imgUi8, 0, 0, 85, 31, 2, 38, BattleGame.screenHeight - 31, 20);
            graphics.drawImage(ImageRes.imgUi8, BattleGame.screenWidth - 38, BattleGame.screenHeight, 40);
            if (width > 240) {
                // fill the gap between the two panel ends with 16px pieces
                int pieceCount = (width - 38 - 85 - 38 - 85 >> 4) + 1;
                int pieceX = 123;

                for(int piece = 0; piece < pieceCount; ++piece) {
                    graphics.setClip(pieceX, BattleGame.screenHeight - 31, 16, 31);
                    graphics.drawImage(ImageRes.imgUi8, pieceX, BattleGame.screenHeight - 31, 20);
                    pieceX += 16;
                }
            }

            graphics.setClip(0, 0, BattleGame.screenWidth, BattleGame.screenHeight);
            // The bar spans the screen less 96 px and is centred. For width 240 that is 144 px
            // starting at x 48, with its top 13 px above the bottom.
            int barWidth = width - 86 - 10;
            int barX = width - barWidth >> 1;
            int barY = BattleGame.screenHeight - 13;
            // targetBarWidth and targetBarTrail are drawn as pixel widths inside the 1 px frame and
            // are not scaled to barWidth.
            drawBar(barX, barY, barWidth, 8, BattleGame.selectedUnit.targetBarWidth, 9504261, 4339507, 0, graphics, BattleGame.selectedUnit.targetBarTrail, 9915211);
            if (BattleGame.selectedUnit.name != null) {
                // The name is right-aligned (anchor 24) 5 px inside the bar's right end, just
                // above the bar.
                GameCanvas.drawOutlinedText(BattleGame.selectedUnit.name, barWidth + barX - 5, barY - GameCanvas.fontHeight + 2, 16777215, 4339507, 24, graphics);
                if (BattleGame.cardImages[BattleGame.selectedUnit.kind] != null) {
                    Image portrait = BattleGame.cardImages[BattleGame.selectedUnit.kind];
                    barX += 5;
                    // The portrait is anchored BOTTOM|LEFT (36) at the bar's top, 5 px in from its
                    // left end, so it sits above the bar.
                    graphics.drawImage(portrait, barX, barY, 36);
                }
            } else {
                // A unit without a name drops the selection, so the panel is not drawn again.
                BattleGame.selectedUnit = null;
            }

            // The selection is dropped 5000 ms after BattleGame.lastSelectTime.
            if (System.currentTimeMillis() - BattleGame.lastSelectTime >= 5000L) {
                BattleGame.selectedUnit = null;
            }
        }

        // Both bottom corner pieces sit 18 px lower than their 70 px clip, so their lowest 18 px
        // fall below the screen.
        graphics.setClip(0, BattleGame.screenHeight - 70, 43, 70);
        graphics.drawImage(ImageRes.imgUi7, 0, BattleGame.screenHeight + 18, 36);
        graphics.setClip(BattleGame.screenWidth - 43, BattleGame.screenHeight - 70, 43, 70);
        GameCanvas.drawSpriteRegion(ImageRes.imgUi7, 0, 0, 43, 70, -1, true, BattleGame.screenWidth - 43, BattleGame.screenHeight - 70 + 18, graphics);
        if (ChatBubbles.hasMessages()) {
            ChatBubbles.drawAll(graphics);
        }

        if (BattleGame.critFrameShowing) {
            BattleGame.drawCritFrame(graphics);
        }

        if (flashBorder) {
            this.drawBorder(graphics);
        }

    }

    private static void drawSlide(Graphics graphics) {
        // The banner is a 28 px strip centred vertically. It is filled every frame, including for
        // side values other than 0 or 1, which get no image.
        int bannerY = BattleGame.screenHeight - 28 >> 1;
        int bannerWidth = BattleGame.screenWidth;
        graphics.setClip(0, bannerY, bannerWidth, 28);
        graphics.setColor(2809599);
        graphics.fillRect(0, bannerY, bannerWidth, 28);
        if (BattleGame.player.sideIndex == 0) {
            // The step doubles every frame. If slideSpeed is 2 at the start on a 240 px screen,
            // slideX runs 4, 8, 16, 32, 64, 128 and is clamped to 120 on the sixth frame, which
            // ends the slide.
            slideSpeed <<= 1;
            slideX = slideSpeed;
            if (slideX >= BattleGame.screenWidth >> 1) {
                slideActive = false;
                slideDone = true;
                slideX = BattleGame.screenWidth >> 1;
            }

            if (bannerImage != null) {
                graphics.drawImage(bannerImage, slideX, bannerY, 17);
            }
        } else if (BattleGame.player.sideIndex == 1) {
            slideSpeed <<= 1;
            slideX = slideSpeed;
            if (slideX >= BattleGame.screenWidth >> 1) {
                slideActive = false;
                slideDone = true;
                slideX = BattleGame.screenWidth >> 1;
            }

            if (bannerImage != null) {
                // Side 1 enters from the right edge, mirroring side 0's path from the left.
                graphics.drawImage(bannerImage, BattleGame.screenWidth - slideX, bannerY, 17);
            }
        }

    }

    // Draws an 8px frame around the screen for a few frames.
    private void drawBorder(Graphics graphics) {
        int rightY = 8;
        // Frames are drawn while flashTick is 1 to 7. The eighth call draws nothing and switches
        // the flash off, so each flash lasts seven frames.
        if (++this.flashTick == 8) {
            this.flashTick = 0;
            flashBorder = false;
        } else {
            graphics.setClip(0, 0, 8, 8);
            // screenInjureFrames is used as a 3x3 grid: 0, 2, 6 and 8 are the corners, 1 and 7 the
            // top and bottom edges, and 3 and 5 the left and right edges. Anchors 20, 24, 36 and
            // 40 pin each corner to its own screen corner.
            graphics.drawImage(ImageRes.screenInjureFrames[0], 0, 0, 20);
            graphics.setClip(BattleGame.screenWidth - 8, 0, 8, 8);
            graphics.drawImage(ImageRes.screenInjureFrames[2], BattleGame.screenWidth, 0, 24);
            graphics.setClip(0, BattleGame.screenHeight - 8, 8, 8);
            graphics.drawImage(ImageRes.screenInjureFrames[6], 0, BattleGame.screenHeight, 36);
            graphics.setClip(BattleGame.screenWidth - 8, BattleGame.screenHeight - 8, 8, 8);
            graphics.drawImage(ImageRes.screenInjureFrames[8], BattleGame.screenWidth, BattleGame.screenHeight, 40);
            graphics.setClip(8, 0, BattleGame.screenWidth - 16, 8);

            // Edges are tiled in 8 px steps between the corners. Each edge's clip keeps the last
            // tile from running into the opposite corner.
            for(int currentX = 8; currentX < BattleGame.screenWidth - 8; currentX += 8) {
                graphics.drawImage(ImageRes.screenInjureFrames[1], currentX, 0, 20);
            }

            graphics.setClip(8, BattleGame.screenHeight - 8, BattleGame.screenWidth - 16, 8);

            for(int currentX = 8; currentX < BattleGame.screenWidth - 8; currentX += 8) {
                graphics.drawImage(ImageRes.screenInjureFrames[7], currentX, BattleGame.screenHeight - 8, 20);
            }

            graphics.setClip(0, 8, 8, BattleGame.screenHeight - 16);

            for(int currentY = 8; currentY < BattleGame.screenHeight - 8; currentY += 8) {
                graphics.drawImage(ImageRes.screenInjureFrames[3], 0, currentY, 20);
            }

            graphics.setClip(BattleGame.screenWidth - 8, 8, 8, BattleGame.screenHeight - 16);

            for(; rightY < BattleGame.screenHeight - 8; rightY += 8) {
                graphics.drawImage(ImageRes.screenInjureFrames[5], BattleGame.screenWidth - 8, rightY, 20);
            }
        }

    }

    /**
     * Returns six bytes derived from row state of GameActor.offsetTable. Entries 1-3 add
     * frameCount - 1 to the first three row values and entry 4 adds frameCount / 5 to the fourth.
     * Entry 5 is 1 only for a single frame, otherwise 0. For frameCount 6, entries 1-3 get +5 and
     * entry 4 gets +1.
     */
    private static byte[] buildSpriteData(int state, int frameCount) {
        byte[] frameData = new byte[6];
        (new StringBuffer()).append(frameCount).append("").toString();
        frameData[0] = (byte)frameCount;
        frameData[1] = (byte)(GameActor.offsetTable[state][0] + frameData[0] - 1);
        frameData[2] = (byte)(GameActor.offsetTable[state][1] + frameData[0] - 1);
        frameData[3] = (byte)(GameActor.offsetTable[state][2] + frameData[0] - 1);
        frameData[4] = (byte)(GameActor.offsetTable[state][3] + frameData[0] / 5);
        if (frameData[0] == 1) {
            frameData[5] = 1;
        }

        return frameData;
    }

    private static void drawStreak(Graphics graphics) {
        if (streakActive) {
            // The display times out after 2000 ms, while registerHit keeps a combo going only for
            // gaps up to 1500 ms. So a combo can drop to 1 while its old number is still on
            // screen.
            if (System.currentTimeMillis() - lastHitTime > 2000L) {
                streak = 0;
                streakActive = false;
            }

            // The clip covers the right half of the screen from 20 px above the quarter-height
            // line down to the bottom.
            graphics.setClip(BattleGame.screenWidth >> 1, (BattleGame.screenHeight >> 2) - 20, BattleGame.screenWidth >> 1, BattleGame.screenHeight - (BattleGame.screenHeight >> 2));
            if (showNumber) {
                // The image jitters vertically and the number horizontally by the same offset on
                // each of the three shake frames.
                graphics.drawImage(ImageRes.imgHitWhite, BattleGame.screenWidth - 50, (BattleGame.screenHeight >> 2) + shakeOffsets[shakeStep], 20);
                BattleGame.drawCenteredText(streakText, ImageRes.num00, BattleGame.screenWidth - 44 + shakeOffsets[shakeStep], (BattleGame.screenHeight >> 2) - 20, 30, 36, 24, graphics);
                shakeStep++;
                if (shakeStep >= shakeOffsets.length) {
                    showNumber = false;
                }
            } else {
                // The static style draws the plain images, with the hit image nudged 3 px right
                // and down.
                graphics.drawImage(ImageRes.imgHit, BattleGame.screenWidth - 50 + 3, (BattleGame.screenHeight >> 2) + 3, 20);
                BattleGame.drawCenteredText(streakText, ImageRes.num0, BattleGame.screenWidth - 44, (BattleGame.screenHeight >> 2) - 20, 30, 36, 24, graphics);
            }
        }

    }

    // Prepares the loading board: a random tip and a small image of the level's tile pattern.
    private void loadBoard() {
        building = true;
        // The tip is wrapped to the screen width less 4 px, matching the 4 px left margin that
        // drawLoading uses.
        int tipIndex = Math.abs(BattleGame.random.nextInt()) % Strings.tipTexts.length;
        Vector vector = new Vector();
        GameCanvas.wrapText(vector, Strings.tipTexts[tipIndex], BattleGame.screenWidth - 4);
        lines = new String[vector.size()];
        int lineCount = lines.length;

        for(int line = 0; line < lineCount; ++line) {
            lines[line] = (String)vector.elementAt(line);
        }

        vector.removeAllElements();
        Image[] navIcons = GameCanvas.loadImageSheet("/ui_15.bin", 24, 24);
        Image[] panelTiles = GameCanvas.loadImageSheet("/ui_16.bin", 25, 20);
        int columns = TileMap.patternLength;
        int rows = TileMap.patternCount;
        // One 24 px cell per tile, TileMap.patternLength across and TileMap.patternCount down.
        // patternData is read row by row.
        this.backImage = Image.createImage(columns * 24, rows * 24);
        Graphics imageGraphics = this.backImage.getGraphics();
        imageGraphics.setColor(0);
        imageGraphics.fillRect(0, 0, this.backImage.getWidth(), this.backImage.getHeight());
        this.boardX = BattleGame.screenWidth - this.backImage.getWidth() >> 1;
        this.boardY = BattleGame.screenHeight >> 2;
        int index = 0;
        // Byte 100 of the save buffer holds the pattern index that gets the panelTiles[0] marker.
        byte windowTileIndex = BattleGame.saveBuffer[100];
        int row = 0;
        int cellY = 0;

        while(row < rows) {
            int cellX = 0;
            for(int column = 0; column < columns; ++column) {
                int tile = TileMap.patternData[index];
                // Tiles 0 and 50 leave the cell black. Values above 50 use icon tile - 50 + 15, so
                // 53 draws navIcons[18], and lower values use navIcons[tile].
                if (tile != 0 && tile != 50) {
                    if (tile > 50) {
                        tile -= 50;
                        imageGraphics.drawImage(navIcons[tile + 15], cellX, cellY, 20);
                    } else {
                        imageGraphics.drawImage(navIcons[tile], cellX, cellY, 20);
                    }
                }

                // The markers are drawn after the tile in this order, so when indices coincide,
                // panelTiles[0] ends up on top. It is raised 4 px above its cell.
                if (index == TileMap.styleIndex) {
                    imageGraphics.drawImage(panelTiles[2], cellX, cellY, 20);
                }

                if (index == TileMap.themeIndex) {
                    imageGraphics.drawImage(panelTiles[1], cellX, cellY, 20);
                }

                if (index == windowTileIndex) {
                    imageGraphics.drawImage(panelTiles[0], cellX, cellY - 4, 20);
                }

                ++index;
                cellX += 24;
            }

            ++row;
            cellY += 24;
        }

        if (panelTiles == null) {
            int length = panelTiles.length;
            for(int i = 0; i < length; ++i) {
                panelTiles[i] = null;
            }
        }

        if (navIcons == null) {
            int length = navIcons.length;
            for(int i = 0; i < length; ++i) {
                navIcons[i] = null;
            }
        }

        building = false;
    }

    /**
     * Draws the board image, then the tip lines, the caption and the progress bar. Each is skipped
     * when its data is null, so the method can run before loadBoard finishes.
     */
    private void drawLoading(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, BattleGame.screenWidth, BattleGame.screenHeight);
        graphics.fillRect(0, 0, BattleGame.screenWidth, BattleGame.screenHeight);
        if (this.backImage != null) {
            graphics.drawImage(this.backImage, this.boardX, this.boardY, 20);
        }

        // Tip lines are drawn bottom-up with anchor 36 (BOTTOM|LEFT). The last line sits 4 px
        // above a point two font heights and 10 px above the bottom, and each earlier line moves
        // up fontHeight + 1.
        int lineY = BattleGame.screenHeight - 10 - (GameCanvas.fontHeight << 1);
        graphics.setColor(16777215);
        int textY = lineY - 4;
        if (lines != null) {
            for(int line = lines.length - 1; line >= 0; --line) {
                if (lines[line] != null) {
                    graphics.drawString(lines[line], 4, textY, 36);
                    textY -= GameCanvas.fontHeight + 1;
                }
            }
        }

        if (this.loadingCaption != null) {
            // The caption is right-aligned against the screen edge (anchor 40), 10 px above the
            // bottom, just over the 6 px progress bar.
            graphics.drawString(this.loadingCaption, BattleGame.screenWidth, BattleGame.screenHeight - 10, 40);
        }

        graphics.setColor(16290820);
        graphics.fillRect(0, BattleGame.screenHeight - 8, this.loadingProgress, 6);
    }

    /**
     * Draws the countdown text outlined and horizontally centred (anchor 17) on a one-line clip at
     * a quarter of the screen height. drawHud calls it only while countdownActive is set.
     */
    private static boolean drawNotice(Graphics graphics) {
        if (BattleGame.countdownActive && BattleGame.countdownText != null) {
            int panelY = BattleGame.screenHeight >> 2;
            graphics.setClip(0, panelY, BattleGame.screenWidth, GameCanvas.fontHeight);
            GameCanvas.drawOutlinedText(BattleGame.countdownText, GameCanvas.screenWidth >> 1, panelY, 16777215, 0, 17, graphics);
        }

        return false;
    }

    /**
     * Ends the loading phase. Clearing loading makes paintContent draw the game again. This needs
     * lines to be non-null, because the loop reads its length.
     */
    private void releaseLoad() {
        int line = 0;
        this.loading = false;
        this.loadingCaption = null;

        while(line < lines.length) {
            lines[line] = null;
            ++line;
        }

        lines = null;
        loaderThread = null;
        this.backImage = null;
    }

    /**
     * Moves to BattleGame.nextLevel when onKey sees levelChangePending. It rebuilds the map,
     * places the player at nextTileX/nextTileY facing nextDirection, and restarts the level script
     * and clock.
     */
    private void resetGame() {
        this.specialLevel = false;
        BattleGame.levelChangePending = false;
        Script.loadPending = true;
        BattleGame.currentLevel = BattleGame.nextLevel;
        switch(BattleGame.currentLevel) {
        case 1:
        case 7:
        case 13:
        case 19:
        case 25:
            this.specialLevel = true;
            break;
        default:
            break;
        }

        this.skillStates = null;
        this.skillTimes = null;
        // The fresh arrays are all coolingState with time 0. onKey marks a skill slot ready on the
        // next frame once the clock exceeds its cooldown, but an item entry only when its resource
        // count is non-zero.
        this.skillStates = new byte[7];
        this.skillTimes = new long[7];
        hudPage = 0;
        BattleGame.player.resetBattle();
        GameCanvas.clearKeyState();
        BattleGame.resetForNewGame();
        TileMap.reset();
        System.gc();
        this.loadingCaption = null;
        this.loadingCaption = Strings.captionLoad1;
        this.loadingProgress = 10;
        TileMap.loadMap(BattleGame.currentLevel, this.specialLevel);
        this.loadingCaption = null;
        this.loadingCaption = Strings.captionLoad2;
        this.loadingProgress = BattleGame.screenWidth >> 2;
        BattleGame.initGrid();
        BattleGame.player.setFacing(BattleGame.nextDirection);
        BattleGame.player.placeAt(BattleGame.nextTileX, BattleGame.nextTileY);
        // The player is reset before and after being placed and registered on the new map.
        BattleGame.player.state = 0;
        BattleGame.player.resetBattle();
        BattleGame.registerUnit(BattleGame.player);
        ActionHandler.arrangeFollowers(false);
        TileMap.updateViewSize();
        TileMap.centerOn(BattleGame.player);
        this.loadingCaption = null;
        this.loadingCaption = Strings.captionLoad3;
        this.loadingProgress = BattleGame.screenWidth - (BattleGame.screenWidth >> 2);
        Script.setMode((byte)0);
        // The level script name is trackPrefix + level number + trackSuffix. onShow and startLevel
        // build it the same way.
        Script.load((new StringBuffer()).append(Strings.trackPrefix).append(BattleGame.currentLevel).append(Strings.trackSuffix).toString());
        Script.runMode((byte)0);
        BattleGame.minutes = 0;
        BattleGame.seconds = 0;
        BattleGame.clockText = null;
        BattleGame.countdownActive = false;
        Brawler.releaseSharedCache();
        System.gc();
        BattleGame.bannerShowing = false;
        BattleGame.bannerText = null;
        // Passing true starts the clock the same way a new game from /game.dat does.
        BattleGame.startClock(true);
    }

    // Counts a hit toward the combo; returns false when the combo had expired and restarts at 1.
    static boolean registerHit() {
        boolean continued = true;
        long now = System.currentTimeMillis();
        // A hit within 1500 ms of the previous one extends the combo. For hits at 0, 1200 and 2600
        // ms, all three count. A hit 1600 ms after the last one restarts at 1 and returns false.
        if (now - lastHitTime <= 1500L) {
            lastHitTime = now;
            ++streak;
            if (bestStreak < streak) {
                bestStreak = streak;
            }

            // Unlocks fire on the exact counts 50, 150 and 200, and only while the matching
            // achievementFlags entry is still -1. achievementFlags[n] pairs with unlockReward(n + 1).
            if (streak == 50 && BattleGame.achievementFlags[9] == -1) {
                ActionHandler.unlockReward((byte)10, true);
            } else if (streak == 150 && BattleGame.achievementFlags[10] == -1) {
                ActionHandler.unlockReward((byte)11, true);
            } else if (streak == 200 && BattleGame.achievementFlags[11] == -1) {
                ActionHandler.unlockReward((byte)12, true);
            }

            // Every hit, counted or restarting, refreshes the text and starts a new three-frame
            // shake.
            streakText = Integer.toString(streak);
            showNumber = true;
            shakeStep = 0;
        } else {
            streak = 1;
            streakText = Integer.toString(streak);
            showNumber = true;
            shakeStep = 0;
            lastHitTime = now;
            continued = false;
        }

        return continued;
    }

    @Override
    public final void onConfirm(app.game.GameScreen screen) {
        // Builds one InfoPanel per save slot, with null text for empty ones, and replaces the save
        // dialog with the slot list. slotStatus has three entries, so at most three slots are
        // expected.
        if (screen == this.saveDialog) {
            String[][] slots = BattleGame.readSaveSlots();
            InfoPanel[] panels = new InfoPanel[slots.length];
            slotStatus = null;
            slotStatus = new int[]{-1, -1, -1};

            for(int i = 0; i < slots.length; ++i) {
                if (slots[i] != null) {
                    panels[i] = new InfoPanel(slots[i], i);
                    slotStatus[i] = i;
                } else {
                    panels[i] = new InfoPanel(null, i);
                }
            }

            Menu menu = new Menu(0, 0, BattleGame.screenWidth, BattleGame.screenHeight, (byte)0);
            menu.setSoftKeys((byte)0, (byte)1);
            menu.setTitle(Strings.saveMenuTitle);
            menu.addItems(panels);
            menu.layoutAndShow(false);
            GameCanvas.instance.popScreen(false);
            this.slotDialog = new Dialog(menu);
            this.slotDialog.listener = this;
            GameCanvas.instance.pushScreen(this.slotDialog, false);
        } else if (screen == this.slotDialog) {
            int selection = this.slotDialog.getSelection();
            if (selection != -1) {
                // A taken slot opens the overwrite question and returns, leaving the slot list on
                // the stack so the confirmDialog branch can read its selection.
                if (slotStatus[selection] != -1) {
                    // the slot is taken, ask before overwriting it
                    this.confirmDialog = new Dialog(Strings.overwritePrompt, null, (byte)0, (byte)1, (byte)0, this.originX, this.originY);
                    this.confirmDialog.listener = this;
                    GameCanvas.instance.pushScreen(this.confirmDialog, false);
                    return;
                }

                BattleGame.writeSaveSlot(selection);
            }

            // Pops the slot list and shows the saved notice. That notice has this screen as its
            // listener, so its own confirm is handled by the last branch.
            GameCanvas.instance.popScreen(false);
            app.game.GameScreen retryDialog = new Dialog(Strings.savedText, null, (byte)0, (byte)-1, (byte)0, this.originX, this.originY);
            retryDialog.listener = this;
            GameCanvas.instance.pushScreen(retryDialog, false);
        } else if (screen == this.confirmDialog) {
            // The confirm dialog sits on top of the slot list, so two pops remove both before the
            // saved notice is pushed.
            BattleGame.writeSaveSlot(this.slotDialog.getSelection());
            GameCanvas.instance.popScreen(false);
            GameCanvas.instance.popScreen(false);
            app.game.GameScreen retryDialog = new Dialog(Strings.savedText, null, (byte)0, (byte)-1, (byte)0, this.originX, this.originY);
            retryDialog.listener = this;
            GameCanvas.instance.pushScreen(retryDialog, false);
        } else if (screen == BattleGame.caption) {
            // onFire routes here too: each press scrolls the caption, which closes once its last
            // page shows.
            BattleGame.caption.scrollDown();
            if (BattleGame.caption.isScrolledToEnd()) {
                ActionHandler.hideCaption();
                GameCanvas.instance.popScreen(false);
            }
        } else if (screen == this) {
            // Confirm on the game screen itself is ignored while a script runs. Otherwise it
            // closes an open menu panel and clears held keys, or opens the HomeMenu unless the
            // lose screen is up.
            if (!Script.isExecuting()) {
                if (this.menuOpen) {
                    this.menuOpen = false;
                    this.menuPanel.onDispose();
                    this.menuPanel = null;
                    GameCanvas.clearKeyState();
                } else if (!BattleGame.loseScreenActive) {
                    this.homeMenu = new HomeMenu();
                    this.homeMenu.onShow();
                    GameCanvas.instance.pushScreen(this.homeMenu, false);
                }
            }
        } else if (screen == BattleGame.statsDialog) {
            GameCanvas.instance.popScreen(false);
            // Rewards are checked only when statsText ends in "S", after the stats dialog has been
            // popped.
            if (BattleGame.statsText.endsWith("S")) {
                // sGradeCount 1, 3 and 6 unlock slots 13, 14 and 15, each only while its
                // achievementFlags entry is -1.
                if (BattleGame.sGradeCount == 1 && BattleGame.achievementFlags[12] == -1) {
                    ActionHandler.unlockReward((byte)13, true);
                } else if (BattleGame.sGradeCount == 3 && BattleGame.achievementFlags[13] == -1) {
                    ActionHandler.unlockReward((byte)14, true);
                } else if (BattleGame.sGradeCount == 6 && BattleGame.achievementFlags[14] == -1) {
                    ActionHandler.unlockReward((byte)15, true);
                }
            }
        } else if (screen != this && screen.leftSoftKey != -1) {
            // Any other dialog with a left soft key is popped, and the achievementText script key
            // is removed. A finished lose screen then clears every screen and queues a
            // TitleScreen.
            GameCanvas.instance.popScreen(false);
            Script.remove(Strings.achievementText);
            if (BattleGame.loseScreenActive && BattleGame.loseDone) {
                BattleGame.loseDone = false;
                BattleGame.loseScreenActive = false;
                GameCanvas.instance.clearScreens();
                GameCanvas.instance.setPendingScreen(new TitleScreen());
            }
        }

    }

    @Override
    public final void paintContent(Graphics graphics) {
        // Only one of these is drawn per frame. The loading board comes first, then the slide
        // banner, then the menu panel or the map with its overlays.
        if (this.loading) {
            this.drawLoading(graphics);
        } else if (slideActive) {
            drawSlide(graphics);
        } else {
            graphics.setColor(0);
            graphics.setClip(0, 0, BattleGame.screenWidth, BattleGame.screenHeight);
            graphics.fillRect(0, 0, BattleGame.screenWidth, BattleGame.screenHeight);
            if (this.menuOpen && this.menuPanel != null) {
                drawFrame(graphics, 0, 0, BattleGame.screenWidth, BattleGame.screenHeight);
                this.menuPanel.paintContent(graphics);
                graphics.drawImage(ImageRes.imgOk, 5, BattleGame.screenHeight - 3, 36);
            } else {
                TileMap.paint(graphics);
                BattleGame.drawEffects(graphics);
                this.drawHud(graphics);
                if (BattleGame.fxRunning) {
                    BattleGame.drawFx(graphics);
                }

                // At most one of the dialog, win, achievement or lose overlays is drawn, in that
                // priority. The banner can show over any of them.
                if (BattleGame.dialogOpen) {
                    BattleGame.drawDialog(graphics);
                } else if (BattleGame.winScreenActive) {
                    BattleGame.drawWin(graphics);
                } else if (BattleGame.achievementShowing) {
                    BattleGame.drawAchievement(graphics);
                } else if (BattleGame.loseScreenActive) {
                    BattleGame.drawLose(graphics);
                }

                if (BattleGame.bannerShowing) {
                    BattleGame.drawBanner(graphics);
                }
            }

        }
    }

    /**
     * Needs the slot ready, enough player energy for the skill's mpCost, and no script running.
     * drawHud checks energy through getEnergy(), while this reads the energy field.
     */
    public final boolean isSkillReady(Skill currentSkill, int slot) {
        return this.skillStates[slot] == readyState && BattleGame.player.energy >= currentSkill.mpCost && !Script.isExecuting();
    }

    @Override
    public final boolean onPointer(app.game.GameScreen screen, int x, int y) {
        // Pointer input is forwarded to the screen that reported it, and the event is never marked
        // as consumed.
        screen.handlePointer(x, y);
        return false;
    }

    @Override
    public final void onCancel(app.game.GameScreen screen) {
        // The save and slot dialogs always close on cancel. Other dialogs close only when they
        // have a right soft key, and the game screen itself ignores cancel.
        if (screen == this.saveDialog) {
            GameCanvas.instance.popScreen(false);
        } else if (screen == this.slotDialog) {
            GameCanvas.instance.popScreen(false);
        } else if (screen != this && screen.rightSoftKey != -1) {
            GameCanvas.instance.popScreen(false);
        }

    }

    @Override
    public final boolean handlePointer(int x, int y) {
        return false;
    }

    @Override
    public final void onShow() {
        this.listener = this;
        BattleGame.resetResources();
        BattleGame.resetBuffers();
        ImageRes.battleImagesPending = true;
        Script.loadPending = true;
        boolean started;
        // pendingSlot -1 means a new game, and any other value loads that save slot. Only a new
        // game read without error passes started = true to startClock.
        if (BattleGame.pendingSlot == -1) {
            // new game: start values come from /game.dat
            try {
                ResourceTable table = new ResourceTable("/game.dat");
                Strings.mainRoleName = table.getString("mainrole", 0);
                // The mainrole entry of /game.dat holds, in order, the role name, start level,
                // start x, start y, facing and the two values passed to setChoice.
                BattleGame.currentLevel = Integer.parseInt(table.getString("mainrole", 1));
                byte startX = Byte.parseByte(table.getString("mainrole", 2));
                byte startY = Byte.parseByte(table.getString("mainrole", 3));
                byte startDirection = Byte.parseByte(table.getString("mainrole", 4));
                ActionHandler.setChoice(Byte.parseByte(table.getString("mainrole", 5)), Byte.parseByte(table.getString("mainrole", 6)));
                table.table.clear();
                table.table = null;
                System.gc();
                TileMap.setTileState((byte)100, (byte)4, true, (byte)1, (byte)-1, (byte)11);
                this.loadingCaption = null;
                this.loadingCaption = Strings.captionLoad1;
                this.loadingProgress = 10;
                TileMap.loadMap(BattleGame.currentLevel, true);
                this.loadingCaption = null;
                this.loadingCaption = Strings.captionLoad2;
                this.loadingProgress = BattleGame.screenWidth >> 2;
                BattleGame.initGrid();
                startGame(startX, startY, startDirection, Strings.mainRoleName);
                started = true;
            } catch (Exception e) {
                e.printStackTrace();
                // A failed read is only logged. Loading carries on with whatever state has been
                // set so far.
                started = false;
            }
        } else {
            // This path reads the player's tile and direction right after loadSaveSlot, so the
            // load must have created BattleGame.player. startGame then reuses that unit.
            BattleGame.loadSaveSlot(BattleGame.pendingSlot);
            this.loadingCaption = null;
            this.loadingCaption = Strings.captionLoad1;
            this.loadingProgress = 10;
            TileMap.loadMap(BattleGame.currentLevel, true);
            this.loadingCaption = null;
            this.loadingCaption = Strings.captionLoad2;
            this.loadingProgress = BattleGame.screenWidth >> 2;
            BattleGame.initGrid();
            startGame((byte)BattleGame.player.tileX, (byte)BattleGame.player.tileY, (byte)BattleGame.player.direction, Strings.mainRoleName);
            ActionHandler.arrangeFollowers(true);
            started = false;
        }

        // Portraits indexed by unit kind, which drawHud reads for the selected unit. Space is
        // allocated for 41 kinds.
        BattleGame.cardImages = new Image[41];
        Skill.loadSkills();
        ImageRes.loadBattleImages();
        BattleGame.updateBarWidths();
        TileMap.updateViewSize();
        TileMap.centerOn(BattleGame.player);
        this.loadingCaption = null;
        this.loadingCaption = Strings.captionLoad3;
        this.loadingProgress = BattleGame.screenWidth - (BattleGame.screenWidth >> 2);
        Script.setMode((byte)0);
        Script.load((new StringBuffer()).append(Strings.trackPrefix).append(BattleGame.currentLevel).append(Strings.trackSuffix).toString());
        Script.runMode((byte)0);
        // Skill slots 0-3 start ready. Entries 4-6 start at coolingState.
        this.skillStates = new byte[7];
        this.skillStates[0] = readyState;
        this.skillStates[1] = readyState;
        this.skillStates[2] = readyState;
        this.skillStates[3] = readyState;
        this.skillTimes = new long[7];
        BattleGame.bannerShowing = false;
        BattleGame.bannerText = null;
        hudPage = 0;
        super.setSoftKeys((byte)3, (byte)2);
        Brawler.releaseSharedCache();
        System.gc();
        BattleGame.startClock(started);
    }

    @Override
    public final void onFire(app.game.GameScreen screen) {
        this.onConfirm(screen);
    }

    /**
     * Runs one game frame. It first checks cooldowns, then lets the script take the frame, then
     * updates the battle. A pending level change takes the whole frame and skips painting.
     */
    @Override
    public final void onKey(int keyCode) {
        if (BattleGame.levelChangePending && !BattleGame.gameOver) {
            this.resetGame();
            super.setSkipPaint(true);
        } else {
            // skills whose cooldown has passed become ready again
            for(int slot = 0; slot < 4; ++slot) {
                byte skillId = BattleGame.player.skillKeys[slot];
                // The comparison is strict: with cooldownMs 1000 and a start time of 5000, the
                // slot turns ready at 6001 ms. Empty keys are never changed.
                if (skillId != 0 && this.skillStates[slot] == coolingState && Skill.findSkill(skillId).cooldownMs < System.currentTimeMillis() - this.skillTimes[slot]) {
                    this.skillStates[slot] = readyState;
                }
            }

            int resourceSlot = 4;

            for(int item = 0; item < 3; ++item) {
                // Items cool down for a fixed 3000 ms and recover only while their resource count
                // is non-zero.
                if (BattleGame.resources[resourceSlot + 3] != 0 && this.skillStates[resourceSlot] == coolingState && 3000L < System.currentTimeMillis() - this.skillTimes[resourceSlot]) {
                    this.skillStates[resourceSlot] = readyState;
                }

                ++resourceSlot;
            }

            // keyCode is set to 0 whenever the script uses the frame, so units see no key. That
            // happens when cached commands are pending, or when mode 0 or mode 1 runs. In any
            // other mode, runMode(2) runs and the key passes through.
            if (Script.isCacheEmpty()) {
                if (Script.mode == 0) {
                    Script.runMode((byte)0);
                    keyCode = 0;
                } else if (Script.mode != 1) {
                    Script.runMode((byte)2);
                } else {
                    Script.runCurrent();
                    keyCode = 0;
                }
            } else {
                keyCode = 0;
            }

            // While the banner slides, the battle is frozen and only the cooldown and script steps
            // above run.
            if (!slideActive) {
                if (slideDone) {
                    BattleGame.player.tryUseSkill((byte)3, false);
                    slideDone = false;
                }

                BattleGame.updateKeyPrompt();
                BattleGame.updateTasks();
                BattleGame.updateUnits(keyCode);
                BattleGame.updateSpawns();
                BattleGame.updateEffects();
                BattleGame.updateSprites();
                TileMap.updateAnimations();
                if (!Script.isExecuting() && BattleGame.clockRunning) {
                    BattleGame.advanceClock();
                }

                // A script's camera slide moves the view each frame; on arrival its cameraSlide key
                // is removed so the waiting script goes on.
                if (BattleGame.slideMode == 1 && TileMap.moveTowardTarget()) {
                    BattleGame.slideMode = 0;
                    Script.remove(Strings.cameraSlide);
                }

                // The countdown also runs while a script waits on it; once it ends, waitForTimer
                // removes the timerWait key (ActionHandler.startCountdownWait).
                ActionHandler.waitForTimer();

                if (BattleGame.loseScreenActive && BattleGame.loseDone) {
                    // Once the lose screen has finished, key input goes to the hint, and
                    // pendingSwitch is not checked that frame.
                    BattleGame.showHint(keyCode);
                } else if (this.pendingSwitch) {
                    GameCanvas.instance.clearScreens();
                    GameCanvas.instance.setPendingScreen(new TitleScreen());
                }
            }

        }
    }

    /**
     * A panel is built only when none exists. Closing through onConfirm disposes it and sets it to
     * null, so each opening builds a new one, placed an eighth of the way down.
     */
    public final void openMenuPanel() {
        if (!this.menuOpen) {
            this.menuOpen = true;
            if (this.menuPanel == null) {
                this.menuPanel = new MenuPanel();
                this.menuPanel.setSize(BattleGame.screenWidth, BattleGame.screenHeight);
                this.menuPanel.setPosition(0, BattleGame.screenHeight >> 3);
                this.menuPanel.onShow();
            }
        }

    }

    /**
     * Loads save slot `slot` into the running screen. It first clears units, map, resources and
     * buffers, then repeats the load sequence of onShow. It resets questTable[0] and starts the
     * clock with false.
     */
    public final void startLevel(int slot) {
        Script.loadPending = true;
        BattleGame.pendingSlot = (byte)slot;
        hudPage = 0;
        BattleGame.clearUnitList();
        BattleGame.resetForNewGame();
        TileMap.release();
        TileMap.reset();
        BattleGame.resetResources();
        BattleGame.resetBuffers();
        BattleGame.loadSaveSlot(BattleGame.pendingSlot);
        this.loadingCaption = null;
        this.loadingCaption = Strings.captionLoad1;
        this.loadingProgress = 10;
        TileMap.loadMap(BattleGame.currentLevel, true);
        this.loadingCaption = null;
        this.loadingCaption = Strings.captionLoad2;
        this.loadingProgress = BattleGame.screenWidth >> 2;
        BattleGame.initGrid();
        startGame((byte)BattleGame.player.tileX, (byte)BattleGame.player.tileY, (byte)BattleGame.player.direction, Strings.mainRoleName);
        BattleGame.player.resetBattle();
        ActionHandler.arrangeFollowers(true);
        Skill.loadSkills();
        BattleGame.questTable[0] = 0;
        BattleGame.player.resetBattle();
        BattleGame.updateBarWidths();
        TileMap.updateViewSize();
        TileMap.centerOn(BattleGame.player);
        this.loadingCaption = null;
        this.loadingCaption = Strings.captionLoad3;
        this.loadingProgress = BattleGame.screenWidth - (BattleGame.screenWidth >> 2);
        System.gc();
        Script.load((new StringBuffer()).append(Strings.trackPrefix).append(BattleGame.currentLevel).append(Strings.trackSuffix).toString());
        Script.setMode((byte)0);
        Script.runMode((byte)0);
        Brawler.releaseSharedCache();
        System.gc();
        BattleGame.startClock(false);
        BattleGame.bannerShowing = false;
        BattleGame.bannerText = null;
    }

    /**
     * Returns true at most once per interval ms. With interval 500 and the last time at 1000,
     * calls at 1300 and 1499 return false, and a call at 1500 returns true and moves the mark to
     * 1500.
     */
    public final boolean isIntervalElapsed(int interval) {
        long now = System.currentTimeMillis();
        if (now - this.lastIntervalTime >= interval) {
            this.lastIntervalTime = now;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void run() {
        // The board is built before loading is set, so the first loading frames already have the
        // tip and image. Soft keys are hidden while loading.
        this.loadBoard();
        this.loading = true;
        this.setSoftKeys((byte)-1, (byte)-1);

        try {
            // keep repainting the loading board until map, script and images are ready
            while(TileMap.mapReader != null || Script.loadPending || ImageRes.battleImagesPending) {
                GameCanvas.instance.flushFrame();
                BattleGame.sleepMs(30L);
            }

            // One last frame is shown with the bar at full width before the board is released.
            this.loadingProgress = BattleGame.screenWidth;
            GameCanvas.instance.flushFrame();
            BattleGame.sleepMs(30L);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs even after an exception, so the loading view always ends and the soft keys come
        // back.
        this.releaseLoad();
        System.gc();
        this.setSoftKeys((byte)3, (byte)2);
    }

    @Override
    public final void onDispose() {
        // Drops the player, units, map and sprite cache, so the next GameScreen starts from an
        // empty world.
        instance = null;
        BattleGame.player = null;
        BattleGame.clearUnitList();
        BattleGame.resetForNewGame();
        TileMap.release();
        TileMap.reset();
        SpriteSet.clearCache(true);
        if (BattleGame.loseLines != null) {
            int length = BattleGame.loseLines.length;

            for(int i = 0; i < length; ++i) {
                BattleGame.loseLines[i] = null;
            }

            BattleGame.loseLines = null;
        }

    }
}
