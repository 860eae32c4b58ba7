/*
 * Floating battle popups. The constructor picks a kind, its text and a random sideways drift. Each
 * render call draws the kind's image or digit strip, pushes the drift further and ages the popup
 * until render reports it finished. Kinds 0, 1, 4 and 5 draw text through ImageRes strips, kind 6
 * adds imgHit, and kinds 2, 3, 7 and 8 draw one image.
 */
package game.core;

import app.game.GameCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FloatEffect
{
  byte kind;
  String text;
  int textWidth;
  int age;
  boolean finished;
  byte drift = 0;
  static String notEnoughText = "\u80fd\u91cf\u4e0d\u8db3";

  String label;

  Image icon;

  public FloatEffect(byte kind, String text, Image image) { this.kind = kind;
    this.text = text;
    if (kind == 1)
    {
      // render uses this width to place the critical word to the left of the digits.
      textWidth = (this.text.length() * ImageRes.hitCharWidth);
    }

    if (kind == 6)
    {
      label = this.text;
    }

    switch (kind) {
    case 0:
    case 1:
    case 6:
      // The mask leaves 0, 1, 16 or 17: 0 drifts left, 1 drifts right, and the other two stay
      // still.
      int n = BattleGame.random.nextInt() & 0x11;
      if (n == 0) {
        drift = -1;
      } else if (n == 1)
        drift = 1;
      else {
        drift = 0;
      }break;
    case 7:
      icon = image;
    case 2:
    case 3:
    case 4:
    case 5:
    }reset();
    setText(kind, this.text);
  }

  public final void reset() {
    age = 0;
    finished = false;
  }

  public final void setText(byte kind, String text) {
    this.text = text;

    if (kind != 1) {
      // Kind 8 ignores the given text and shows notEnoughText.
      if (kind == 8)
        this.text = notEnoughText;
    }

    if (this.text != null)
      GameCanvas.stringWidth(this.text);
  }

  final boolean render(Graphics g, int x, int y, int anchor)
  {
    // Drift grows by one in its direction on each call: starting at -1, the popup sits 2, 3, then
    // 4 pixels left of the given x on successive calls.
    if (drift < 0) {
      drift = (byte)(drift - 1);
    } else if (drift > 0) {
      drift = (byte)(drift + 1);
    }
    x += drift;

    switch (kind) {
    case 0:
      BattleGame.drawCenteredText(text, ImageRes.imgInjure, x, y, ImageRes.hitCharWidth, ImageRes.hitTextHeight, anchor, g);
      break;
    case 1:
      g.setClip(x - textWidth - 10 - 15, y, 30, 15);
      g.drawImage(ImageRes.imgCriticalWord, x - textWidth - 10, y, anchor);
      BattleGame.drawCenteredText(text, ImageRes.imgCritical, x, y, ImageRes.hitCharWidth, ImageRes.hitTextHeight, anchor, g);
      break;
    case 2:
      g.drawImage(ImageRes.imgMiss, x, y, anchor);
      break;
    case 3:
      g.drawImage(ImageRes.imgUplevel, x, y, anchor);
      break;
    case 4:
      BattleGame.drawCenteredText(text, ImageRes.imgHp, x, y, ImageRes.hpCellWidth, ImageRes.hpCellHeight, anchor, g);
      break;
    case 5:
      BattleGame.drawCenteredText(text, ImageRes.imgMp, x, y, ImageRes.hpCellWidth, ImageRes.hpCellHeight, anchor, g);
      break;
    case 6:
      BattleGame.drawCenteredText(label, ImageRes.imgCritical, x, y, ImageRes.hitCharWidth, ImageRes.hitTextHeight, 24, g);

      g.drawImage(ImageRes.imgHit, x, y, 20);
      break;
    case 7:
      if (icon != null) {
        g.setClip(x - 15, y, 30, 30);
        g.drawImage(icon, x, y, anchor);
      }
      break;
    case 8:
      if (ImageRes.imgNoMp != null) {
        g.setClip(x - 30, y, 60, 20);
        g.drawImage(ImageRes.imgNoMp, x, y, anchor);
      }

      break;
    }

    // Age steps shrink as age rises, so the popup slows down. It takes 5 steps of 8 to reach 40, 4
    // of 6 to 64, 3 of 5 to 79, 2 of 2 to 83, then steps of 1 to 86, finishing on the 17th call.
    if (age < 40) {
      age += 8;
    } else if (age < 64) {
      age += 6;
    } else if (age < 79) {
      age += 5;
    } else if (age < 83) {
      age += 2;
    } else if (age <= 85) {
      age++;
    }
    if (age > 85) {
      finished = true;
    }
    return finished;
  }

  public final void clearContent() {
    // Only kinds 0 and 1 drop their content.
    if ((kind == 0) || (kind == 1)) {
      text = null;
      label = null;
      drift = 0;
      icon = null;
    }
  }
}
