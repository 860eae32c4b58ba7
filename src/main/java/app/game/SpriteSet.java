/*
 * Loads animated sprites from packed data files and draws them piece by piece. loadFile builds the
 * path, and loadFrom reads the image parts, the piece layouts and the named animations. It stores
 * each animation as a SpriteSet, either in a caller table or in the static caches; those caches
 * also keep part data and images by name so later files reuse them. getSet hands the sets out
 * shared or as shallow copies with their own frame state, and cloneFlipped makes mirrored copies.
 * drawFrame looks each piece up in partData to get its source rectangle and blits it through
 * GameCanvas.drawSpriteRegion.
 */
package app.game;

import app.util.PngRebuilder;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.core.BattleGame;
import game.core.Strings;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;


public final class SpriteSet
{
  public static Hashtable setCache = new Hashtable();
  public static Hashtable dataCache = new Hashtable();
  public static Hashtable imageCache = new Hashtable();
  /**
   * Per image part, four bytes per piece: height, width, source x and source y, in the order
   * drawFrame reads them.
   */
  public byte[][] partData;
  public byte[][] partOffsets;
  /**
   * Per frame, one 6-byte record per piece: image index, a 16-bit offset into partData (low byte,
   * then high), x offset, y offset, and a value passed on to drawSpriteRegion.
   */
  public byte[][][] frameParts;
  public Image[] images = null;
  public byte frameIndex;
  public byte frameCount;
  public boolean mirrored = false;
  /**
   * Starts at 0, so the first advance call steps at once for any interval smaller than the current
   * clock time in ms.
   */
  long lastFrameTime;

  /**
   * Layouts loaded from one file are shared by every animation that uses them, so flipping offsets
   * in place would mirror all of those animations; only the offsets are copied.
   */
  private static SpriteSet copyTransformed(SpriteSet src) {
    SpriteSet dst;
    if (src == null) {
      dst = null;
    } else {
      int i = 0;
      dst = new SpriteSet();
      dst.images = src.images;
      dst.partData = src.partData;
      dst.frameParts = src.frameParts;
      // offsets are deep-copied so they can be flipped without touching the source
      dst.partOffsets = new byte[src.partOffsets.length][];
      i = src.partOffsets.length;
      while (i-- != 0) {
        dst.partOffsets[i] = new byte[src.partOffsets[i].length];
        System.arraycopy(src.partOffsets[i], 0, dst.partOffsets[i], 0, 
          src.partOffsets[i].length);
      }
      dst.frameCount = src.frameCount;
    }
    return dst;
  }

  public static SpriteSet cloneFlipped(SpriteSet src, int mode) {
    SpriteSet ss = copyTransformed(src);
    if (ss != null) {
      ss.flipParts(mode);
    } else {
      System.out.println("null in GetTransSprite");
    }
    return ss;
  }

  /**
   * Allocates one slot per frame; loadFrom fills each slot with shared layout arrays.
   */
  private SpriteSet(byte frameCount) { this.frameCount = frameCount;
    frameParts = new byte[frameCount][][];
    partOffsets = new byte[frameCount][];
  }

  SpriteSet() {
  }

  private static void loadFrom(DataInputStream in, Hashtable table) {
    try {
      if (in == null) {
        System.out.println("dis == null");
        return;
      }

      int partCount = in.readByte();
      Image[] partImages = new Image[partCount];

      byte[][] partData = new byte[partCount][];
      for (int i = 0; i < partCount; i++) {
        byte idx = in.readByte();
        String imgName = in.readUTF();

        // Parts loaded while table is non-null are never cached, so they are read from the
        // resource again on the next load.
        if (!dataCache.containsKey(imgName))
        {
          BattleGame.textBuffer.setLength(0);
          BattleGame.imagePath = null;
          BattleGame.imagePath = BattleGame.textBuffer.append(Strings.pathPrefix).append(imgName).append(
            Strings.imageSuffix).toString();

          DataInputStream dis = new DataInputStream(BattleGame.openResource(
            BattleGame.imagePath));

          // the file holds the part table followed by the packed image bytes
          partData[idx] = readPartData(dis);
          byte[] imageBytes = new byte[dis.available()];
          dis.readFully(imageBytes);
          dis.close();
          imageBytes = PngRebuilder.rebuild(imageBytes);
          partImages[idx] = Image.createImage(imageBytes, 0, imageBytes.length);

          if (table == null) {
            dataCache.put(imgName, partData[idx]);
            if (partImages[idx] != null)
              imageCache.put(imgName, partImages[idx]);
          }
        }
        else
        {
          partData[idx] = (byte[])dataCache.get(imgName);
          partImages[idx] = (Image)imageCache.get(imgName);
        }
      }

      System.gc();
      byte[][] partOffsets = null;
      byte[][][] frameParts = null;

      // Counts and indices are read as unsigned, so up to 255 layouts fit.
      int partLayoutCount = unsignedByte(in.readByte());
      frameParts = new byte[partLayoutCount][][];
      partOffsets = (byte[][])Array.newInstance(byte.class, new int[] { partLayoutCount, 4 });

      for (int i = 0; i < partLayoutCount; i++) {
        int idx = unsignedByte(in.readByte());
        partOffsets[idx][0] = in.readByte();
        partOffsets[idx][1] = in.readByte();
        partOffsets[idx][2] = in.readByte();
        partOffsets[idx][3] = in.readByte();
        int count = unsignedByte(in.readByte());

        frameParts[idx] = (byte[][])Array.newInstance(byte.class, new int[] { count, 6 });
        for (int j = 0; j < count; j++) {
          frameParts[idx][j][0] = in.readByte();

          // piece offset into the part data, stored as a 16-bit value in two bytes
          short offset = (short)(in.readByte() << 2);
          // The shift turns a record number into a byte position, because readPartData stores four
          // bytes per piece: a stored 3 gives offset 12, split into low byte 12 and high byte 0.
          frameParts[idx][j][1] = (byte)(offset & 0xFF);
          frameParts[idx][j][2] = (byte)(offset >> 8 & 0xFF);
          frameParts[idx][j][3] = in.readByte();
          frameParts[idx][j][4] = in.readByte();
          frameParts[idx][j][5] = in.readByte();
        }
      }

      int animCount = in.readByte();
      for (int i = 0; i < animCount; i++) {
        String animName = in.readUTF();

        byte totalFrame = in.readByte();
        // Each frame takes the layout named by its index, so frames and animations may share the
        // same arrays.
        SpriteSet info = new SpriteSet(totalFrame);
        for (int j = 0; j < totalFrame; j++) {
          int idx = unsignedByte(in.readByte());

          info.frameParts[j] = frameParts[idx];
          info.partOffsets[j] = partOffsets[idx];
        }

        info.images = partImages;
        info.partData = partData;
        // With no table, the animation is registered in setCache, where getSet finds it.
        if (table == null)
          setCache.put(animName, info);
        else {
          table.put(animName, info);
        }

      }

      System.gc();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void loadFile(String file, Hashtable table) {
    BattleGame.textBuffer.setLength(0);
    BattleGame.textBuffer.append(Strings.pathPrefix).append(file)
      .append(Strings.datSuffix);

    DataInputStream dis = new DataInputStream(BattleGame
      .openResource(BattleGame.textBuffer.toString()));
    loadFrom(dis, table);
    try {
      dis.close();
    } catch (Exception e) {
    }
  }

  /**
   * Empties all three caches; SpriteSet objects already handed out keep their own references to
   * the arrays.
   */
  public static void clearCache(boolean releaseSets) {
    imageCache.clear();
    dataCache.clear();
    setCache.clear();

    if ((releaseSets) && 
      (setCache != null)) {
      Enumeration e = setCache.elements();
      while (e.hasMoreElements()) {
        SpriteSet set = (SpriteSet)e.nextElement();
        set.partData = null;
        set.partOffsets = null;
        set.images = null;
        set.frameParts = null;
      }
    }
    System.gc();
  }

  /**
   * With copy true, returns a new instance sharing the arrays, so its frameIndex and timer are its
   * own. Returns null for an unknown name.
   */
  public static SpriteSet getSet(String name, boolean copy) {
    SpriteSet set = (SpriteSet)setCache.get(name);

    if (copy) {
      if (set == null) return null;
      return shallowCopy(set);
    }

    return set;
  }

  /**
   * frameIndex and lastFrameTime start at zero, while mirrored is carried over from the source.
   */
  public static SpriteSet shallowCopy(SpriteSet src)
  {
    SpriteSet dst = null;

    if (src == null)
      dst = null;
    else {
      dst = new SpriteSet();

      dst.images = src.images;
      dst.partData = src.partData;
      dst.frameParts = src.frameParts;
      dst.partOffsets = src.partOffsets;

      dst.frameCount = src.frameCount;

      dst.mirrored = src.mirrored;
    }

    return dst;
  }

  /**
   * Returns four bytes per record and drops each record's leading byte; three records give a
   * 12-byte array.
   */
  private static byte[] readPartData(DataInputStream dis) throws IOException {
    int frameCount = dis.readByte();
    byte[] data = new byte[frameCount * 4];
    for (int i = 0; i < frameCount; i++) {
      int startPos = i * 4;
      // each record starts with one skipped byte, then four data bytes
      dis.readByte();
      for (int j = startPos; j < startPos + 4; j++) {
        data[j] = dis.readByte();
      }

    }

    return data;
  }

  private void flipParts(int mode) {
    // Only mode 2 flips; any other mode returns the copy unchanged. Offsets 0 and 1 are negated
    // and swapped, mirroring the span about zero: (-5, 12) becomes (-12, 5).
    if (mode == 2) {
      int len = partOffsets.length;
      int i = 0;
      while (i < len) {
        int first = partOffsets[i][0];
        partOffsets[i][0] = ((byte)-partOffsets[i][1]);
        partOffsets[i][1] = ((byte)-first);
        i++;
      }
      mirrored = true;
    }
  }

  /**
   * Maps a signed byte to 0..255: -1 gives 255, and 5 stays 5.
   */
  public static int unsignedByte(int n) {
    if (n < 0) n += 256;
    return n;
  }

  public final void release()
  {
    images = null;
    partData = null;
    frameParts = null;
    partOffsets = null;
  }

  public final void drawFrame(byte frameIndex, int x, int y, Graphics g)
  {
    byte[][] imageParts = frameParts[frameIndex];

    int partCount = imageParts.length;
    for (int i = 0; i < partCount; i++) {
      // Reassembles the 16-bit offset that loadFrom split into two bytes.
      int pieceOffset = imageParts[i][1] & 0xFF | (imageParts[i][2] & 0xFF) << 8;
      int imageIdx = imageParts[i][0];
      int index = pieceOffset;

      int height = unsignedByte(partData[imageIdx][(index++)]);
      int width = unsignedByte(partData[imageIdx][(index++)]);
      int sx = unsignedByte(partData[imageIdx][(index++)]);
      int sy = unsignedByte(partData[imageIdx][(index++)]);

      // Mirrored pieces go to the other side of x and are shifted by their width. With x 100,
      // offset 10 and width 20, a piece draws at 110 normally and at 70 mirrored, covering 70..90
      // instead of 110..130.
      int dx = !mirrored ? x + imageParts[i][3] : x - imageParts[i][3] - width;
      GameCanvas.drawSpriteRegion(images[imageIdx], sx, sy, width, height, imageParts[i][5], mirrored, dx, y + imageParts[i][4], g);
    }
  }

  public final void drawCurrent(int x, int y, Graphics g) {
    drawFrame(frameIndex, x, y, g);
  }

  /**
   * Steps only when more than interval ms have passed, and wraps to frame 0 after the last frame.
   */
  public final void advanceLooped(long interval)
  {
    long now = System.currentTimeMillis();

    if (now - lastFrameTime > interval) {
      frameIndex = ++frameIndex >= frameCount ? (byte) 0 : frameIndex;
      lastFrameTime = now;
    }
  }

  public final void advance(long interval)
  {
    long now = System.currentTimeMillis();

    if (now - lastFrameTime > interval) {
      // Never wraps, so frameIndex keeps rising past frameCount - 1.
      frameIndex = (byte)(frameIndex + 1);
      lastFrameTime = now;
    }
  }
}
