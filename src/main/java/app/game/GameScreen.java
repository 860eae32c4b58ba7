/*
 * Base for screens that stack into a singly linked chain through nextScreen, rooted at
 * GameCanvas.currentScreen. render walks from the root to the top, painting lower screens only
 * when flagged and the top screen on every call. Key and pointer input is passed down the chain to
 * the top screen, where an optional SpriteListener takes confirm, cancel and fire codes and every
 * pointer press, leaving the rest to onKey and handlePointer. Subclasses supply painting, input
 * and show and dispose hooks, and can filter held keys with isWithinRepeatDelay.
 */
package app.game;

import game.core.ImageRes;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen {
   GameScreen nextScreen;
   public SpriteListener listener;
   protected int originX;
   protected int originY;
   protected int width;
   protected int height;
   /**
    * Copied into the canvas hint images when this screen becomes the top; -1 shows no image.
    */
   public byte leftSoftKey = -1;
   public byte rightSoftKey = -1;
   /**
    * Makes a covered screen repaint on every frame and receive onKey(0) each frame.
    */
   boolean alwaysRepaint = false;
   boolean repaintPending;
   /**
    * Skips this screen's own painting for one render call, after which it resets.
    */
   boolean skipPaint;
   boolean fireLocked;
   /**
    * Minimum gap between lastRepeat updates in isWithinRepeatDelay; 0 unless a subclass sets it.
    */
   long repeatInterval;
   int holdCode;
   long holdStart;
   long lastRepeat;

   public final void setSoftKeys(byte left, byte right) {
      this.leftSoftKey = left;
      this.rightSoftKey = right;
   }

   /**
    * Recurses to the tail, setting repaintPending to keepPrev on each screen passed, including the
    * old top, so with keepPrev true all of them repaint once on the next frame.
    */
   public final void appendScreen(GameScreen screen, boolean keepPrev) {
      this.repaintPending = keepPrev;
      if(this.nextScreen != null) {
         this.nextScreen.appendScreen(screen, keepPrev);
      } else {
         this.nextScreen = screen;
      }

   }

   public abstract void paintContent(Graphics g);

   public static void drawFrame(Graphics g, int x, int y, int w, int h) {
      drawNinePatch(g, ImageRes.outsideFrames, x, y, w, h, ImageRes.outsideW, ImageRes.outsideH);
   }

   // Draws a frame from 9 tiles (corners, edges and center), restoring the clip afterwards.
   public static void drawNinePatch(Graphics g, Image[] frames, int x, int y, int w, int h, int pw, int ph) {
      int savedX = g.getClipX();
      int savedY = g.getClipY();
      int savedW = g.getClipWidth();
      int savedH = g.getClipHeight();
      // Tiles needed to span the inner size, plus one: w = 100 and pw = 16 give 68 / 16 + 1 = 5
      // tiles covering 80 pixels, and the clip trims the excess.
      int centerCols = Math.abs(w - (pw << 1)) / pw + 1;
      int centerRows = Math.abs(h - (ph << 1)) / ph + 1;
      int cx = x + pw;
      // frames is in row order: 0 to 2 form the top row, 3 to 5 the middle and 6 to 8 the bottom;
      // each edge is clipped to its strip so tiles do not run into the corners.
      g.setClip(cx, y, w - (pw << 1), ph);

      for(int i = 0; i < centerCols; ++i) {
         g.drawImage(frames[1], cx, y, 20);
         cx += pw;
      }

      g.setClip(x, y, w, ph);
      g.drawImage(frames[0], x, y, 20);
      g.drawImage(frames[2], x + w - pw, y, 20);
      // The middle band is drawn only when h holds both the top and bottom rows; a shorter frame
      // gets just those two rows, which may overlap.
      if(h >= ph << 1) {
         int mx = x + pw;
         int my = y + ph;
         g.setClip(mx, my, w - (pw << 1), h - (ph << 1));

         int j;
         for(j = 0; j < centerRows; ++j) {
            for(int k = 0; k < centerCols; ++k) {
               g.drawImage(frames[4], mx, my, 20);
               mx += pw;
            }

            mx = x + pw;
            my += ph;
         }

         my = y + ph;
         g.setClip(x, my, w, h - (ph << 1));

         for(j = 0; j < centerRows; ++j) {
            g.drawImage(frames[3], x, my, 20);
            g.drawImage(frames[5], x + w - pw, my, 20);
            my += ph;
         }
      }

      int bx = x + pw;
      int by = y + h - ph;
      g.setClip(bx, by, w - (pw << 1), ph);

      for(int l = 0; l < centerCols; ++l) {
         g.drawImage(frames[7], bx, by, 20);
         bx += pw;
      }

      g.setClip(x, by, w, ph);
      g.drawImage(frames[6], x, by, 20);
      g.drawImage(frames[8], x + w - pw, by, 20);
      // Restores the caller's clip.
      g.setClip(savedX, savedY, savedW, savedH);
   }

   public final void setAlwaysRepaint(boolean v) {
      this.alwaysRepaint = v;
   }

   public final int getHeight() {
      return this.height;
   }

   /**
    * Lower screens keep their earlier pixels in the canvas back buffer, so they repaint only when
    * repaintPending or alwaysRepaint is set, and then repaintPending is cleared. The top screen
    * paints on every call, and painting runs from the root upward so the top is drawn last.
    */
   public final void render(Graphics g) {
      // With skipPaint, this screen's pixels are left as they are for one frame while the screens
      // above still render.
      if(this.skipPaint) {
         if(this.nextScreen != null) {
            this.nextScreen.render(g);
         }

         this.skipPaint = false;
      } else {
         if(this.nextScreen == null || this.repaintPending || this.alwaysRepaint) {
            this.paintContent(g);
            this.repaintPending = false;
         }

         if(this.nextScreen != null) {
            this.nextScreen.render(g);
         }

      }
   }

   public abstract boolean handlePointer(int x, int y);

   public abstract void onShow();

   public final void setFireLocked(boolean locked) {
      this.fireLocked = locked;
   }

   public abstract void onKey(int keyCode);

   public final void setSize(int w, int h) {
      this.width = w;
      this.height = h;
   }

   public final void setSkipPaint(boolean skip) {
      this.skipPaint = skip;
   }

   public final void setRepaintPending(boolean pending) {
      this.repaintPending = pending;
   }

   public final void setPosition(int x, int y) {
      this.originX = x;
      this.originY = y;
   }

   /**
    * While paused, a press only unpauses and no screen sees it. Otherwise it reaches the top
    * screen, whose listener, if set, takes it instead of handlePointer.
    */
   public final boolean dispatchPointer(int x, int y) {
      if(GameCanvas.paused) {
         GameCanvas.paused = false;
         return false;
      } else {
         return this.nextScreen != null?this.nextScreen.dispatchPointer(x, y):(this.listener != null?this.listener.onPointer(this, x, y):this.handlePointer(x, y));
      }
   }

   public final void dispatchKey(int keyCode) {
      if(this.nextScreen != null) {
         // A covered screen with alwaysRepaint gets onKey(0) on every frame, so its per-frame
         // onKey logic keeps running while another screen is on top.
         if(this.alwaysRepaint) {
            this.onKey(0);
         }

         this.nextScreen.dispatchKey(keyCode);
      } else if(GameCanvas.paused) {
         if(keyCode != 0) {
            GameCanvas.paused = false;
            GameCanvas.clearKeyState();
            GameCanvas.instance.markScreensDirty();
         }

      } else {
         if(this.listener != null) {
            // keyState is cleared before onConfirm and onCancel, because the loop would otherwise
            // dispatch the same held key again every frame.
            if(keyCode == 25) {
               GameCanvas.clearKeyState();
               this.listener.onConfirm(this);
               return;
            }

            if(keyCode == 64) {
               GameCanvas.clearKeyState();
               this.listener.onCancel(this);
               return;
            }

            // fireLocked blocks only code 16 from reaching onFire; 25 and 64 still go to the
            // listener.
            if(!this.fireLocked && keyCode == 16) {
               // onFire leaves keyState set, so it is called again every frame while fire stays
               // pressed.
               this.listener.onFire(this);
               return;
            }
         }

         this.onKey(keyCode);
      }
   }

   public abstract void onDispose();

   /**
    * Tracks a held key: a new code starts a hold and returns false, 0 ends it, and the same code
    * seen again returns true while less than 300 ms have passed since the hold began. Example: a
    * press at 0 ms gives false, the frame at 20 ms gives true, and from 300 ms on it gives false,
    * with lastRepeat moving forward whenever repeatInterval has passed.
    */
   protected final boolean isWithinRepeatDelay(int keyCode) {
      boolean triggered = false;
      if(keyCode == 0) {
         if(this.holdCode != 0) {
            this.holdCode = 0;
         }
      } else if(this.holdCode != 0 && this.holdCode == keyCode) {
         long now = System.currentTimeMillis();
         if(now - this.holdStart < 300L) {
            triggered = true;
         } else if(now - this.lastRepeat >= this.repeatInterval) {
            this.lastRepeat = now;
         }
      } else {
         this.holdCode = keyCode;
         this.holdStart = System.currentTimeMillis();
      }

      return triggered;
   }
}
