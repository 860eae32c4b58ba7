/*
 * Holds the shared images and derived cell sizes for UI and battle drawing. The static block loads
 * the common UI images and sheets when the class is first used. loadBattleImages loads the battle
 * set and derives digit cell sizes from it. loadTitleImages and releaseTitleImages load and drop
 * the title-screen images.
 */
package game.core;

import app.game.GameCanvas;
import javax.microedition.lcdui.Image;

public final class ImageRes
{
  /**
   * Frame sizes passed to loadImageSheet for the matching sheets below.
   */
  public static int outsideW = 43;
  public static int outsideH = 41;
  public static int listItemW = 18;
  public static int listItemH = 18;
  public static int roleNameW = 16;
  public static int roleNameH = 9;
  public static Image imgCancel;
  public static Image imgOk;
  public static Image[] outsideFrames;
  public static Image[] listItemFrames;
  public static Image[] roleNameFrames;
  public static Image[] ui1Frames;
  static Image imgMiss;
  static Image imgUplevel;
  static Image imgInjure;
  static Image imgHit;
  static Image imgCritical;
  static Image imgHp;
  static Image imgCriticalWord;
  public static Image imgKeyNum;
  static Image imgMp;
  public static Image imgNoMp;
  public static Image imgPanel;
  public static Image imgUi5;
  public static Image imgUi7;
  public static Image imgUi8;
  public static Image imgUi9;
  static Image[] ui13Frames;
  static Image[] ui14Frames;
  public static Image ui6Bottom;
  public static Image ui6Top;
  public static Image imgNumStone;
  public static Image imgNum2;
  public static Image imgSign;
  static Image imgFireChange;
  static Image[] imgLeftRight;
  static Image imgSelector;
  public static Image[] itemIcons;
  public static Image num00;
  public static Image num0;
  public static Image imgHitWhite;
  public static Image imgNumFrame;
  static Image imgTitle;
  /**
   * Set by loadBattleImages and zero until then.
   */
  static int hpCellWidth;
  static int hpCellHeight;
  public static Image[] screenInjureFrames;
  public static Image critEffectBase;
  public static Image critEffect2;
  public static Image critEffect1;
  public static Image critEffect3;
  static int hitCharWidth;
  static int hitTextHeight;

  static
  {
    imgOk = GameCanvas.loadImage("/ok.bin");
    imgCancel = GameCanvas.loadImage("/cancel.bin");

    GameCanvas.loadImageSheet("/system.bin", 36, 17);

    outsideFrames = GameCanvas.loadImageSheet("/outside.bin", outsideW, 
      outsideH);

    listItemFrames = GameCanvas.loadImageSheet("/list_item.bin", listItemW, 
      listItemH);

    roleNameFrames = GameCanvas.loadImageSheet("/role_name.bin", roleNameW, 
      roleNameH);

    ui1Frames = GameCanvas.loadImageSheet("/ui_1.bin", 9, 9);
  }

  static boolean battleImagesPending = false;

  /**
   * Runs only while battleImagesPending is true and clears it at the end, so a completed load is
   * not repeated until the flag is set again.
   */
  static void loadBattleImages() {
    if (battleImagesPending) {
      battleImagesPending = true;

      imgMiss = GameCanvas.loadImage("/miss.bin");

      imgUplevel = GameCanvas.loadImage("/uplevel.bin");
      imgInjure = GameCanvas.loadImage("/injure.bin");

      imgCritical = GameCanvas.loadImage("/critical.bin");

      imgHp = GameCanvas.loadImage("/hp.bin");
      imgMp = GameCanvas.loadImage("/mp.bin");
      imgCriticalWord = GameCanvas.loadImage("/critical_word.bin");
      // Width divided by 10 gives one cell: an 80-pixel strip gives 8. FloatEffect passes these
      // sizes when drawing digit text.
      hitCharWidth = imgInjure.getWidth() / 10;
      hitTextHeight = imgInjure.getHeight();

      // The hp strip is split into 12 cells, and imgMp is drawn with the same cell size.
      hpCellWidth = imgHp.getWidth() / 12;
      hpCellHeight = imgHp.getHeight();

      ui13Frames = GameCanvas.loadImageSheet("/ui_13.bin", 107, 23);

      ui14Frames = GameCanvas.loadImageSheet("/ui_14.bin", 22, 23);

      imgHit = GameCanvas.loadImage("/hit.bin");
      imgUi5 = GameCanvas.loadImage("/ui_5.bin");

      Image imgHeadCommon = GameCanvas.loadImage("/ui_6.bin");
      // Cuts one image into a 6-row top band and the 4 rows beneath it, both 105 pixels wide.
      ui6Top = Image.createImage(imgHeadCommon, 0, 0, 105, 6, 0);
      ui6Bottom = Image.createImage(imgHeadCommon, 0, 6, 105, 4, 0);

      imgUi7 = GameCanvas.loadImage("/ui_7.bin");

      imgUi8 = GameCanvas.loadImage("/ui_8.bin");
      imgUi9 = GameCanvas.loadImage("/ui_9.bin");
      GameCanvas.loadImage("/ui_10.bin");

      imgNumStone = GameCanvas.loadImage("/num_stone.bin");

      // Loads /item0 to /item8 with the image suffix.
      int count = (itemIcons = new Image[9]).length;
      for (int i = 0; i < count; i++) {
        BattleGame.textBuffer.setLength(0);
        BattleGame.textBuffer.append("/item"
          ).append(i
          ).append(Strings.imageSuffix);
        itemIcons[i] = GameCanvas.loadImage(BattleGame.textBuffer.toString());
      }
      GameCanvas.loadImage("/menu.bin");

      screenInjureFrames = GameCanvas.loadImageSheet("/screen_injure.bin", 8, 
        8);
      critEffectBase = GameCanvas.loadImage("/critical_effect.bin");

      // Rotated copies of the critical effect for modes 2, 1 and 3.
      critEffect2 = BattleGame.rotateImage(critEffectBase, 2);
      critEffect1 = BattleGame.rotateImage(critEffectBase, 1);
      critEffect3 = BattleGame.rotateImage(critEffectBase, 3);

      num00 = GameCanvas.loadImage("/num_0_0.bin");
      num0 = GameCanvas.loadImage("/num_0.bin");

      imgHitWhite = GameCanvas.loadImage("/hit_white.bin");

      imgNumFrame = GameCanvas.loadImage("/numframe.bin");
      imgKeyNum = GameCanvas.loadImage("/keynum.bin");
      // Kept as it is if already loaded.
      if (imgNum2 == null) {
        imgNum2 = GameCanvas.loadImage("/num_2.bin");
      }
      imgNoMp = GameCanvas.loadImage("/no_mp.bin");

      battleImagesPending = false;

      System.gc();
    }
  }

  /**
   * Reloads on every call, with no check for images already loaded.
   */
  static void loadTitleImages() {
    System.out.println("LoadTitleResource");
    imgTitle = GameCanvas.loadImage("/title.bin");
    imgFireChange = GameCanvas.loadImage("/fire_change.bin");

    imgLeftRight = GameCanvas.loadImageSheet("/leftright.bin", 12, 17);
    imgSelector = GameCanvas.loadImage("/selector.bin");

    System.gc();
  }

  static void releaseTitleImages()
  {
    // Slots are nulled before the array is dropped, so any other reference to the same array no
    // longer keeps the images.
    imgTitle = null;
    if (imgLeftRight != null) {
      int len = imgLeftRight.length;
      for (int i = 0; i < len; i++) {
        imgLeftRight[i] = null;
      }
      imgLeftRight = null;
    }
    imgFireChange = null;
    imgSelector = null;
  }
}
