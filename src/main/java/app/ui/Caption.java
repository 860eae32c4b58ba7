/*
 * Shows dialogue text in a box at the bottom of the screen, two lines at a time, with an optional
 * name tag above its left corner and an icon above its right. setText wraps the text into a static
 * Vector shared by every Caption, then sizes and places the box. paintContent draws the box and
 * advances any running scroll a few pixels per frame. A tap or key 2 starts a one-line scroll, and
 * a tap once the last lines show hides the caption and pops this screen.
 */
package app.ui;

import app.game.GameCanvas;
import app.game.GameScreen;
import game.core.ActionHandler;
import game.core.BattleGame;
import game.core.ImageRes;
import game.core.Strings;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.util.Vector;

public final class Caption extends GameScreen {
    /**
     * Static, so setText or onDispose on any Caption replaces or clears the text of all of them.
     */
    static Vector textLines;
    int labelWidth;
    int iconWidth;
    int iconHeight;
    int lineCount;
    int scrollPos;
    public Image icon;
    String label;
    boolean scrolling;
    int firstLine;
    boolean hasIcon;
    int visibleLines;
    byte pendingIconId = -1;
    public byte iconId = -1;
    final int lineHeight = GameCanvas.fontHeight + 2;
    /**
     * lineHeight is declared first, so it is set when this runs. A 14-pixel font gives lineHeight
     * 16 and step 4, so a line scrolls in four frames; a lineHeight under 4 gives step 0, and the
     * scroll never finishes.
     */
    final int scrollStep = lineHeight >> 2;
    int boxWidth;
    int paddingX;
    int paddingY;

    public Caption(int boxWidth) {
        this.boxWidth = boxWidth;
        this.paddingX = 6;
        this.paddingY = 6;
    }

    public final boolean isScrolledToEnd() {
        // With 5 lines and 2 visible, the end is reached at firstLine 3; 2 or fewer lines count as
        // the end at once.
        return this.firstLine >= this.lineCount - this.visibleLines;
    }

    public final void scrollDown() {
        if (this.firstLine < this.lineCount - this.visibleLines) {
            this.scrolling = true;
        }
    }

    @Override // app.game.GameScreen
    public final void paintContent(Graphics graphics) {
        graphics.setClip(this.originX, this.originY, this.width, this.height);
        GameScreen.drawFrame(graphics, this.originX, this.originY, this.width, this.height);
        if (this.hasIcon && this.icon != null) {
            graphics.setClip(this.originX + this.width - this.iconWidth, this.originY - this.iconHeight, this.iconWidth, this.iconHeight);
            // Anchor 40 puts the icon's bottom-right corner at the box's top-right corner, so the
            // icon stands above the box.
            graphics.drawImage(this.icon, this.originX + this.width, this.originY, 40);
        }
        if (this.label != null) {
            // The tag is 20 pixels wider than the label and sits just above the box's left end,
            // with the text centred by anchor 17.
            int w = this.labelWidth + 20;
            int h = GameCanvas.fontHeight + 6;
            int x = this.originX;
            int y = this.originY - h;
            graphics.setClip(x, y, w, h);
            GameScreen.drawNinePatch(graphics, ImageRes.roleNameFrames, x, y, w, h, ImageRes.roleNameW, ImageRes.roleNameH);
            graphics.setClip(x, y, w, h);
            graphics.setColor(16777215);
            graphics.drawString(this.label, x + (w >> 1), y + 3, 17);
        }
        int textX = this.originX + 1 + this.paddingX;
        int textY = this.originY + 1 + this.paddingY;
        graphics.setClip(textX, textY, this.width, this.height - (this.paddingY << 1));
        // Lines are drawn shifted up by scrollPos, and the scroll below advances once per paint;
        // after lineHeight pixels the offset resets and firstLine moves on by one.
        TextBlock.drawLines(textX, textY - this.scrollPos, this.firstLine, this.visibleLines, this.lineHeight, textLines, graphics);
        if (this.scrolling) {
            this.scrollPos += this.scrollStep;
            if (this.scrollPos >= this.lineHeight) {
                this.scrollPos = 0;
                this.scrolling = false;
                this.firstLine++;
            }
        }
    }

    @Override // app.game.GameScreen
    public final boolean handlePointer(int x, int y) {
        if (GameCanvas.isInside(x, y, this.originX + GameCanvas.offsetX, this.originY + GameCanvas.offsetY, this.originX + this.width + GameCanvas.offsetX, this.originY + this.height + GameCanvas.offsetY)) {
            scrollDown();
            // This check runs right after scrollDown, before the scroll has animated, so a tap
            // closes the caption only when the last lines were already showing.
            if (isScrolledToEnd()) {
                ActionHandler.hideCaption();
                GameCanvas.instance.popScreen(false);
            }
        }
        return false;
    }

    @Override // app.game.GameScreen
    public final void onShow() {
    }

    @Override // app.game.GameScreen
    public final void onKey(int key) {
        if (!super.isWithinRepeatDelay(key) && key == 2) {
            scrollDown();
        }
    }

    public final void setLabel(String label) {
        this.label = null;
        this.label = label;
        this.labelWidth = GameCanvas.stringWidth(this.label);
    }

    public final void setIcon(byte id) {
        // -1 removes the icon and forgets iconId, so the next id loads its icon again.
        if (id == -1) {
            this.hasIcon = false;
            this.icon = null;
            this.iconId = -1;
            return;
        }
        this.pendingIconId = id;
        this.hasIcon = true;
        // The image is loaded again only when the id changes. The path is built in the shared
        // textBuffer as prefix, decimal id and suffix, so id 7 gives prefix + "7" + suffix.
        if (this.iconId != this.pendingIconId) {
            BattleGame.textBuffer.setLength(0);
            BattleGame.textBuffer.append(Strings.iconPathPrefix);
            BattleGame.textBuffer.append(id);
            BattleGame.textBuffer.append(Strings.iconPathSuffix);
            this.icon = null;
            this.icon = GameCanvas.loadImage(BattleGame.textBuffer.toString());
            this.iconId = this.pendingIconId;
            this.iconWidth = this.icon.getWidth();
            this.iconHeight = this.icon.getHeight();
        }
    }

    public final void setText(String text) {
        int textWidth = this.boxWidth;
        if (textLines == null) {
            textLines = new Vector();
        } else {
            textLines.removeAllElements();
        }
        this.lineCount = TextBlock.parseLines(text, 16777215, this.paddingX, textWidth, textLines);
        int visibleLines = 2;
        this.visibleLines = 2;
        this.firstLine = 0;
        // The height fits two padded lines, so a lineHeight of 16 gives 12 + 32 = 44 pixels. The
        // box is centred horizontally and placed on the bottom edge.
        super.setSize(textWidth, (this.paddingY << 1) + (this.lineHeight * visibleLines));
        super.setPosition((BattleGame.screenWidth - this.width) >> 1, BattleGame.screenHeight - this.height);
    }

    @Override // app.game.GameScreen
    public final void onDispose() {
        this.label = null;
        if (textLines != null) {
            int n = textLines.size();
            for (int i = 0; i < n; i++) {
                TextBlock block = (TextBlock) textLines.elementAt(i);
                block.lineIndices = null;
                if (block.lines != null) {
                    int lineCount = block.lines.length;
                    for (int j = 0; j < lineCount; j++) {
                        block.lines[j] = null;
                    }
                }
                block.lines = null;
            }
            textLines.removeAllElements();
        }
    }
}
