/*
 * Runs the game as one full-screen canvas whose own thread, about every 20 ms, either applies a
 * queued screen or feeds the current key value to the screen chain and repaints. Screens form a
 * linked chain from currentScreen up to the top screen. Push, pop and key handling act on the
 * tail, while painting walks the whole chain into an off-screen buffer that is then copied to the
 * display. Key callbacks write one static keyState that the loop reads on its next pass. Static
 * helpers wrap text, draw outlined text and transformed sprite regions, and load and slice images.
 */
package app.game;

import game.core.BattleGame;
import game.core.ImageRes;
import game.core.Strings;
import app.util.PngRebuilder;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
   public static int screenWidth;
   public static GameCanvas instance;
   public static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Height of the small font that paint sets on the back buffer for all drawing.
    */
   public static final int fontHeight;
   private Image backBuffer;
   private Graphics bufferGraphics;
   /**
    * Holds one key value at a time, not a bitmask: each press replaces it, and any key or pointer
    * release clears it to 0.
    */
   public static int keyState;
   /**
    * Set by setPendingScreen and consumed by the loop thread, which pushes it and calls onShow on
    * its next unsuspended frame.
    */
   private GameScreen pendingScreen;
   /**
    * Root of the screen chain; the top screen is reached by following nextScreen to its end.
    */
   private GameScreen currentScreen;
   private boolean running;
   /**
    * Set by hideNotify and cleared by showNotify; while set the loop still ticks but neither
    * pushes screens nor dispatches keys.
    */
   boolean suspended;
   public MIDlet midlet;
   public static int offsetX;
   public static int offsetY;
   /**
    * -1 after resetSoftHints, otherwise the soft key byte of the current top screen.
    */
   private byte leftHint;
   private byte rightHint;
   public long frameStart;
   /**
    * Milliseconds the last frame's work took, used to size the sleep that follows it.
    */
   public long frameTime;
   public static int screenHeight;
   /**
    * While set, paint draws only the pause text; GameScreen clears it on the next key or pointer
    * press.
    */
   public static boolean paused;

   /**
    * Full-screen mode is set before initScreen reads getWidth and getHeight to size the back
    * buffer.
    */
   private GameCanvas(MIDlet midlet) {
      this.midlet = midlet;
      this.setFullScreenMode(true);
      this.initScreen();
   }

   public static int stringWidth(String s) {
      return font.stringWidth(s);
   }

   // Returns the index after which the line has to be broken, or 0 if the whole text fits.
   private static int findWrapIndex(String s, int maxWidth, boolean fallback) {
      // Character widths are summed while lastFit tracks the last index that still fits, so the
      // result is an exclusive end index for the first line. Example: with room for three
      // characters of "abcdef", i = 3 overflows with lastFit = 2 and the result is 3.
      int lineWidth = 0;
      int lastFit = 0;
      int result = 0;
      int i = 0;

      while(i < s.length()) {
         char ch = s.charAt(i);
         if(ch == '\n') {
            // A newline at i gives i + 1, because lastFit is i - 1 here. The caller cuts after
            // it and drops it. A leading newline gives 1, which makes an empty line.
            result = i == 0?lastFit + 1:lastFit + 2;
            break;
         }

         lineWidth += font.charWidth(s.charAt(i));
         if(lineWidth <= maxWidth) {
            lastFit = i;
            ++i;
         } else {
            // With fallback, the break moves back to the nearest character at or before lastFit
            // whose code is below 48 or 128 and above, so the line ends after it rather than
            // inside a run coded 48 to 127; if none exists lastFit is kept.
            if(fallback) {
               for(int j = lastFit; j >= 0; --j) {
                  if(s.charAt(j) < 48 || s.charAt(j) >= 128) {
                     lastFit = j;
                     break;
                  }
               }
            }

            // If even the first character is too wide, lastFit is still 0 and the result is 1,
            // so wrapping always advances by at least one character.
            result = lastFit + 1;
            break;
         }
      }

      return result;
   }

   /**
    * Lazily creates the singleton; the midlet argument is used only on the first call.
    */
   public static GameCanvas getInstance(MIDlet midlet) {
      if(instance == null) {
         instance = new GameCanvas(midlet);
      }

      return instance;
   }

   private void setSoftHints(byte left, byte right) {
      this.leftHint = left;
      this.rightHint = right;
   }

   private void paintOverlay(Graphics g) {
      if(this.currentScreen != null) {
         // 0 is black and 16777215 white; anchors 33 and 17 centre the two text lines
         // horizontally, by their bottom and top edges respectively.
         if(paused) {
            g.setClip(0, 0, BattleGame.screenWidth, BattleGame.screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, BattleGame.screenWidth, BattleGame.screenHeight);
            g.setColor(16777215);
            g.drawString("游戏暂停", BattleGame.screenWidth >> 1, BattleGame.screenHeight >> 1, 33);
            g.drawString("按任意键继续", BattleGame.screenWidth >> 1, BattleGame.screenHeight - (BattleGame.screenHeight >> 3), 17);
         } else {
            this.currentScreen.render(g);
            // Limits drawing to the bottom 50 pixels for the hint images; anchor 36 places imgOk
            // by its bottom-left corner and 40 places imgCancel by its bottom-right corner.
            g.setClip(0, screenHeight - 50, screenWidth, screenHeight);
            // leftHint and rightHint are copied from the top screen's leftSoftKey and rightSoftKey.
            // Only 0 on the left and 1 on the right draw an image.
            if(this.leftHint != 3) {
               if(this.leftHint == 0) {
                  g.drawImage(ImageRes.imgOk, 1, screenHeight, 36);
               }
            }

            if(this.rightHint == 1) {
               g.drawImage(ImageRes.imgCancel, screenWidth, screenHeight, 40);
            }
         }
      }

   }

   /**
    * Maps the game's negative transform codes to MIDP Sprite transforms, with invertX choosing a
    * mirrored counterpart: -1 draws untransformed (0), or mirrored (2) when inverted. The clip is
    * first set to the destination box. For -6 and -4, which rotate by 90 degrees, that box is
    * height wide and width tall, and with invertX it shifts right by width - height. Any other
    * code draws nothing, and the clip is left set for the caller to restore.
    */
   public static void drawSpriteRegion(Image img, int srcX, int srcY, int width, int height, int transform, boolean invertX, int dstX, int dstY, Graphics g) {
      switch(transform) {
      case -6:
         if(invertX) {
            g.setClip(dstX + width - height, dstY, height, width);
            g.drawRegion(img, srcX, srcY, width, height, 7, dstX + width - height, dstY, 20);
         } else {
            g.setClip(dstX, dstY, height, width);
            g.drawRegion(img, srcX, srcY, width, height, 6, dstX, dstY, 20);
         }
         break;
      case -5:
         if(invertX) {
            g.setClip(dstX, dstY, width, height);
            g.drawRegion(img, srcX, srcY, width, height, 1, dstX, dstY, 20);
         } else {
            g.setClip(dstX, dstY, width, height);
            g.drawRegion(img, srcX, srcY, width, height, 3, dstX, dstY, 20);
         }
         break;
      case -4:
         if(invertX) {
            g.setClip(dstX + width - height, dstY, height, width);
            g.drawRegion(img, srcX, srcY, width, height, 4, dstX + width - height, dstY, 20);
         } else {
            g.setClip(dstX, dstY, height, width);
            g.drawRegion(img, srcX, srcY, width, height, 5, dstX, dstY, 20);
         }
         break;
      case -3:
         if(invertX) {
            g.setClip(dstX, dstY, width, height);
            g.drawRegion(img, srcX, srcY, width, height, 3, dstX, dstY, 20);
         } else {
            g.setClip(dstX, dstY, width, height);
            g.drawRegion(img, srcX, srcY, width, height, 1, dstX, dstY, 20);
         }
         break;
      case -2:
         if(invertX) {
            g.setClip(dstX, dstY, width, height);
            g.drawRegion(img, srcX, srcY, width, height, 0, dstX, dstY, 20);
         } else {
            g.setClip(dstX, dstY, width, height);
            g.drawRegion(img, srcX, srcY, width, height, 2, dstX, dstY, 20);
         }
         break;
      case -1:
         if(invertX) {
            g.setClip(dstX, dstY, width, height);
            g.drawRegion(img, srcX, srcY, width, height, 2, dstX, dstY, 20);
         } else {
            g.setClip(dstX, dstY, width, height);
            g.drawRegion(img, srcX, srcY, width, height, 0, dstX, dstY, 20);
         }
      }

   }

   /**
    * Draws the text four times in the outline colour, one pixel left, up, right and down, then
    * once in the main colour on top; the graphics colour is left at color.
    */
   public static void drawOutlinedText(String s, int x, int y, int color, int outline, int anchor, Graphics g) {
      g.setColor(outline);
      g.drawString(s, x - 1, y, anchor);
      g.drawString(s, x, y - 1, anchor);
      g.drawString(s, x + 1, y, anchor);
      g.drawString(s, x, y + 1, anchor);
      g.setColor(color);
      g.drawString(s, x, y, anchor);
   }

   /**
    * Appends lines until findWrapIndex reports that the rest fits, dropping a newline that ends a
    * line. Example: "ab\ncd" with room for both gives break index 3, adds "ab", then adds "cd" as
    * the last line. An empty string adds one empty line.
    */
   public static void wrapText(Vector result, String s, int maxWidth) {
      try {
         while(true) {
            int breakIndex = findWrapIndex(s, maxWidth, false);
            if(breakIndex == 0) {
               result.addElement(s);
               break;
            }

            result.addElement(s.charAt(breakIndex - 1) == 10?s.substring(0, breakIndex - 1):s.substring(0, breakIndex));
            s = s.substring(breakIndex, s.length());
         }
      } catch (Exception e) {
         // Lines added before the exception stay in result.
         e.printStackTrace();
      }

   }

   /**
    * Bounds are exclusive: a point on any edge, such as x == x1, counts as outside.
    */
   public static boolean isInside(int x, int y, int x1, int y1, int x2, int y2) {
      return x > x1 && x < x2 && y > y1 && y < y2;
   }

   /**
    * Cuts frames row by row, left to right, so index = row * cols + col, and pixels beyond whole
    * frames are ignored. Example: a 100x40 image with 32x20 frames gives 3 columns and 2 rows, so
    * 6 frames. A zero frame size throws ArithmeticException.
    */
   public static Image[] splitImage(Image img, int frameWidth, int frameHeight) {
      int cols = img.getWidth() / frameWidth;
      int rows = img.getHeight() / frameHeight;
      Image[] result = new Image[cols * rows];
      int y = 0;
      int index = 0;

      for(int r = 0; r < rows; ++r) {
         int x = 0;

         for(int c = 0; c < cols; ++c) {
            result[index] = Image.createImage(img, x, y, frameWidth, frameHeight, 0);
            x += frameWidth;
            ++index;
         }

         y += frameHeight;
      }

      return result;
   }

   /**
    * Returns null when loading or slicing throws; because loadImage returns null on its own
    * failures, splitImage then fails on that null and this method still yields null.
    */
   public static Image[] loadImageSheet(String name, int frameWidth, int frameHeight) {
      Image[] frames = null;

      try {
         Image img = loadImage(name);
         frames = splitImage(img, frameWidth, frameHeight);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return frames;
   }

   /**
    * Array form of wrapText, with one element per line in order.
    */
   public static String[] wrapLines(String s, int maxWidth) {
      Vector v = new Vector();
      wrapText(v, s, maxWidth);
      String[] result = new String[v.size()];
      v.copyInto(result);
      return result;
   }

   /**
    * Returns null on any failure, after printing the stack trace.
    */
   public static Image loadImage(String name) {
      Image img = null;

      try {
         // Appends Strings.imageSuffix when it is absent; the path taken when
         // game.core.GameScreen.building is not set reuses the shared BattleGame.textBuffer,
         // clearing it first.
         if(!name.endsWith(Strings.imageSuffix)) {
            if(game.core.GameScreen.building) {
               name = name + Strings.imageSuffix;
            } else {
               BattleGame.textBuffer.setLength(0);
               name = BattleGame.textBuffer.append(name).append(Strings.imageSuffix).toString();
            }
         }

         // packed resources are decoded before the image is created
         if(name.endsWith(Strings.imageSuffix)) {
            // The whole resource is read into one buffer sized by available() and handed to
            // PngRebuilder.rebuild before createImage decodes it.
            DataInputStream in = new DataInputStream(BattleGame.openResource(name));
            byte[] buf = new byte[in.available()];
            in.readFully(buf);
            in.close();
            buf = PngRebuilder.rebuild(buf);
            img = Image.createImage(buf, 0, buf.length);
         } else {
            img = Image.createImage(name);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return img;
   }

   /**
    * The 240x320 values are overwritten at once by the real canvas size. offsetX and offsetY
    * centre a 240x320 area, since subtraction binds before the shift: a 320x480 screen gives 40
    * and 80, and a smaller screen gives negative offsets.
    */
   private void initScreen() {
      BattleGame.screenWidth = 240;
      BattleGame.screenHeight = 320;
      BattleGame.screenWidth = this.getWidth();
      BattleGame.screenHeight = this.getHeight();
      screenWidth = BattleGame.screenWidth;
      screenHeight = BattleGame.screenHeight;
      offsetX = BattleGame.screenWidth - 240 >> 1;
      offsetY = BattleGame.screenHeight - 320 >> 1;
      this.backBuffer = Image.createImage(screenWidth, screenHeight);
      this.bufferGraphics = this.backBuffer.getGraphics();
   }

   public static int getKeyState() {
      return keyState;
   }

   public static void clearKeyState() {
      keyState = 0;
   }

   private void resetSoftHints() {
      this.leftHint = -1;
      this.rightHint = -1;
   }

   /**
    * Each call starts a new thread running run; GameMIDlet calls it once, on its first startApp.
    */
   public final void startLoop() {
      (new Thread(this)).start();
   }

   public final void setPendingScreen(GameScreen screen) {
      this.pendingScreen = screen;
   }

   /**
    * Puts screen on top of the chain; with an existing chain, appendScreen sets each existing
    * screen's repaintPending to keepPrev. keyState is cleared, so the new screen sees 0 until
    * another key arrives, and the hints switch to the new screen's soft keys.
    */
   public final void pushScreen(GameScreen screen, boolean keepPrev) {
      if(this.currentScreen == null) {
         this.currentScreen = screen;
      } else {
         this.currentScreen.appendScreen(screen, keepPrev);
      }

      clearKeyState();
      this.resetSoftHints();
      this.setSoftHints(screen.leftSoftKey, screen.rightSoftKey);
   }

   /**
    * Walks to the tail, setting repaintPending to forceRepaint on every screen below it, then
    * disposes the tail, unlinks it from its parent and takes the parent's soft key hints. With one
    * screen, the root itself is disposed and the chain emptied; an empty chain is left untouched.
    */
   public final void popScreen(boolean forceRepaint) {
      if(this.currentScreen != null) {
         GameScreen victim = this.currentScreen;
         GameScreen parent = null;

         while(victim.nextScreen != null) {
            victim.setRepaintPending(forceRepaint);
            parent = victim;
            victim = victim.nextScreen;
         }

         clearKeyState();
         this.resetSoftHints();
         if(parent == null) {
            this.currentScreen.onDispose();
            this.currentScreen = null;
         } else {
            victim.onDispose();
            parent.nextScreen = null;
            this.setSoftHints(parent.leftSoftKey, parent.rightSoftKey);
         }

         System.gc();
      }

   }

   /**
    * Pops one top screen at a time, so screens are disposed from the top down to the root.
    */
   public final void clearScreens() {
      while(this.currentScreen != null) {
         this.popScreen(false);
      }

   }

   /**
    * Null for an empty chain, otherwise the last screen reached through nextScreen.
    */
   public final GameScreen getTopScreen() {
      GameScreen top;
      if(this.currentScreen == null) {
         top = null;
      } else {
         for(top = this.currentScreen; top.nextScreen != null; top = top.nextScreen) {
            ;
         }
      }

      return top;
   }

   /**
    * Flags every screen except the top one; the top screen paints on every render call anyway.
    */
   public final void markScreensDirty() {
      if(this.currentScreen != null) {
         for(GameScreen s = this.currentScreen; s.nextScreen != null; s = s.nextScreen) {
            s.setRepaintPending(true);
         }
      }

   }

   /**
    * The loop finishes its current frame, leaves the while loop and then calls notifyDestroyed on
    * the midlet.
    */
   public final void stopRunning() {
      this.running = false;
   }

   /**
    * Acts only on the first hide after a show: closes MIDI playback and sets suspended, which
    * stops loop dispatch, and paused, which switches painting to the pause text.
    */
   @Override
   public final void hideNotify() {
      if(!this.suspended) {
         MidiPlayer.close();
         this.suspended = true;
         paused = true;
      }

   }

   /**
    * serviceRepaints waits until the queued paint has run, so drawing finishes before the loop
    * measures frameTime.
    */
   public final void flushFrame() {
      this.repaint();
      this.serviceRepaints();
   }

   // Maps device key codes to the game's key state values.
   @Override
   public final void keyPressed(int keyCode) {
      // 25 and 64 go to the listener's onConfirm and onCancel in GameScreen.dispatchKey, and 16
      // goes to onFire. Other listed codes map to 80 to 87, and any unmatched code is stored
      // unchanged.
      if(keyCode == 0) {
         keyState = 0;
      } else if(keyCode != -6 && keyCode != -21 && keyCode != -202 && keyCode != 21 && keyCode != -11) {
         if(keyCode == -7 || keyCode == -22 || keyCode == -203 || keyCode == 22 || keyCode == -8) {
            keyState = 64;
            return;
         }

         try {
            // getGameAction can throw IllegalArgumentException for a code the device does not
            // recognise; it is caught so the code falls through to the digit and alternate-code
            // checks.
            int gameAction = this.getGameAction(keyCode);
            if(gameAction == UP) {
               keyState = 1;
               return;
            }

            if(gameAction == DOWN) {
               keyState = 2;
               return;
            }

            if(gameAction == LEFT) {
               keyState = 4;
               return;
            }

            if(gameAction == RIGHT) {
               keyState = 8;
               return;
            }

            if(gameAction == FIRE) {
               keyState = 16;
               return;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         // Each digit key is accepted together with one alternate code; digits 2, 8, 4, 6 and 5
         // give the same values as up, down, left, right and fire.
         if(keyCode == KEY_NUM2 || keyCode == 116) {
            keyState = 1;
            return;
         }

         if(keyCode == KEY_NUM8 || keyCode == 98) {
            keyState = 2;
            return;
         }

         if(keyCode == KEY_NUM4 || keyCode == 102) {
            keyState = 4;
            return;
         }

         if(keyCode == KEY_NUM6 || keyCode == 104) {
            keyState = 8;
            return;
         }

         if(keyCode == KEY_NUM5 || keyCode == 103) {
            keyState = 16;
            return;
         }

         if(keyCode == KEY_NUM1 || keyCode == 114) {
            keyState = 80;
            return;
         }

         if(keyCode == KEY_NUM3 || keyCode == 121) {
            keyState = 81;
            return;
         }

         if(keyCode == KEY_NUM7 || keyCode == 118) {
            keyState = 83;
            return;
         }

         if(keyCode == KEY_NUM9 || keyCode == 110) {
            keyState = 84;
            return;
         }

         if(keyCode == KEY_NUM0 || keyCode == 119) {
            keyState = 85;
            return;
         }

         if(keyCode == KEY_POUND || keyCode == 116) {
            keyState = 87;
            return;
         }

         if(keyCode == KEY_STAR || keyCode == 117) {
            keyState = 86;
            return;
         }

         // Unmatched codes are stored as they are and reach the top screen's onKey unchanged,
         // unless they equal 16, 25 or 64.
         keyState = keyCode;
      } else {
         keyState = 25;
      }

   }

   /**
    * Any release clears the value, even while another key is still held.
    */
   @Override
   public final void keyReleased(int keyCode) {
      keyState = 0;
   }

   @Override
   public final void paint(Graphics g) {
      // Each frame renders into the back buffer, which is never cleared outside the pause fill, so
      // screens that skip painting keep their earlier pixels; the buffer is then copied at the
      // top-left corner.
      this.bufferGraphics.setFont(font);
      this.paintOverlay(this.bufferGraphics);
      g.drawImage(this.backBuffer, 0, 0, 20);
   }

   @Override
   public final void pointerPressed(int x, int y) {
      // Pointer presses go straight to the screen chain on the event thread, not through keyState
      // and the loop.
      if(this.currentScreen != null) {
         this.currentScreen.dispatchPointer(x, y);
      }

   }

   @Override
   public final void pointerReleased(int x, int y) {
      // Clears any key value, as keyReleased does.
      keyState = 0;
   }

   // Main loop: about one frame every 20 ms until stopped.
   @Override
   public final void run() {
      this.running = true;
      System.currentTimeMillis();

      while(this.running) {
         try {
            this.frameStart = System.currentTimeMillis();
            // While suspended the loop only sleeps, so a queued screen waits until showNotify
            // clears the flag.
            if(!this.suspended) {
               if(this.pendingScreen != null) {
                  // A queued screen uses its whole frame: it is pushed, then onShow runs, and keys
                  // are not dispatched until the next frame.
                  this.pushScreen(this.pendingScreen, false);
                  this.pendingScreen.onShow();
                  this.pendingScreen = null;
               } else if(this.currentScreen != null) {
                  this.currentScreen.dispatchKey(keyState);
                  this.flushFrame();
               }
            }

            this.frameTime = System.currentTimeMillis() - this.frameStart;
            // Sleeps out the rest of a 20 ms frame: a 15 ms frame sleeps 5 ms, while a 30 ms frame
            // still sleeps 2 ms.
            if(this.frameTime < 20L) {
               Thread.sleep(20L - this.frameTime);
            } else {
               Thread.sleep(2L);
            }
         } catch (Exception e) {
            // An exception ends the thread without calling notifyDestroyed.
            e.printStackTrace();
            return;
         }
      }

      this.midlet.notifyDestroyed();
   }

   /**
    * Restarts MIDI and clears suspended only after a hide; paused stays set until a key or pointer
    * press clears it in GameScreen.
    */
   @Override
   public final void showNotify() {
      if(this.suspended) {
         MidiPlayer.replay();
         this.suspended = false;
      }

   }

   static {
      Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
      fontHeight = font.getHeight();
      font.stringWidth("一");
   }
}
