/*
 * Shows a list of rewards with two text boxes beneath it, giving the title and detail text for the
 * selected entry. onShow builds the list and adds a completed suffix to entries whose achievement
 * flag is not -1. The boxes are filled from rewardTitles and rewardDetails, which share the list's
 * index. Key and pointer input move the selection and refresh both boxes, and paintContent draws
 * the list, two header images and the boxes.
 */
package app.game.ui;

import app.game.GameCanvas;
import game.core.BattleGame;
import game.core.Strings;

import app.ui.Menu;
import app.ui.ScrollText;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RewardPanel extends app.game.GameScreen {

    /**
     * Sixteen values, the same count as rewardTitles and rewardDetails.
     */
    public static int[] rewardCounts = new int[]{10, 20, 30, 40, 10, 10, 10, 10, 20, 10, 10, 50, 20, 40, 60, 0};

    /**
     * Starts at 0, which matches the entry-0 texts onShow loads, so handlePointer refreshes the
     * boxes only when the selection really moves.
     */
    int lastSelected;
    int selected;
    Menu rewardList;
    ScrollText descriptionBox;
    ScrollText infoBox;

    Image[] images;

    String[] rewardTitles = {"收集第一颗钻石", "收集第100颗钻石", "收集第300颗钻石", "收集第500颗钻石", "收集第一个红蘑菇", "收集第一个蓝蘑菇",
        "武器成功升到2级", "武器成功升到4级", "武器成功升到5级", "杀敌50连击", "杀敌150连击", "杀敌200连击",
        "通关获得S评分", "连续3次获得S评分", "连续6次获得S评分", "游戏完整通关"};

    String[] rewardDetails = {"钻石10颗", "钻石20颗", "钻石30颗", "钻石40颗", "钻石10颗", "钻石10颗",
        "钻石10颗", "钻石10颗", "钻石20颗", "钻石10颗", "钻石10颗", "钻石50颗",
        "钻石20颗", "钻石40颗", "钻石60颗", "无"};

    String completedSuffix = "(完成)";

    public RewardPanel() {
        if (images == null) {
            // The sheet is split into 56 by 13 frames; frames 0 and 1 are the headers drawn above
            // the two boxes.
            images = GameCanvas.loadImageSheet("/ui_12.bin", 56, 13);
        }
    }

    @Override
    public final void paintContent(Graphics g) {
        rewardList.paintContent(g);
        // The +4 and -4 cancel out, so the first header sits 2 pixels below the list.
        int y = (originY + rewardList.getHeight()) + 2 + 4 - 4;
        g.setClip(originX, originY, width, height);
        g.drawImage(images[0], originX + 5 + 8, y, 20);
        descriptionBox.paintContent(g);
        // The second header sits 21 pixels below the bottom of the description box.
        y += descriptionBox.getHeight() + 15 + 6;
        g.setClip(originX, originY, width, height);
        g.drawImage(images[1], originX + 5 + 8, y, 20);
        infoBox.paintContent(g);
    }

    @Override
    public final boolean handlePointer(int x, int y) {
        rewardList.handlePointer(x, y);
        selected = rewardList.getSelectedIndex();
        if (lastSelected != selected) {
            descriptionBox.setText(rewardTitles[selected]);
            infoBox.setText(rewardDetails[selected]);
            lastSelected = selected;
        }
        return false;
    }

    @Override
    public final void onShow() {
        // The list is two rows tall, each one font height plus 8 pixels, and is inset 8 pixels on
        // each side.
        rewardList = new Menu(originX + 8, originY, width - 16, (GameCanvas.fontHeight + 8) * 2, (byte) 0);
        int total = Strings.rewardItems.length;
        for (int i = 0; i < total; i++) {
            // A flag of -1 means not completed; any other value adds the completed suffix.
            if (BattleGame.achievementFlags[i] != -1) {
                rewardList.addText(new StringBuffer().append(Strings.rewardItems[i]).append(completedSuffix).toString());
            } else {
                rewardList.addText(Strings.rewardItems[i]);
            }
        }

        // Each box starts 19 pixels below the widget above it, just under that widget's header
        // image.
        int y = originY + (rewardList.getHeight() + 15 + 4);
        descriptionBox = new ScrollText(originX + 3 + 8, y, width - 6 - 16, (GameCanvas.fontHeight + 2) * 2 + 8);
        descriptionBox.setText(rewardTitles[0]);
        descriptionBox.setStyle((byte) 1);
        // Only the description box scrolls by itself and hides its scrollbar; the info box keeps
        // the defaults.
        descriptionBox.enableAutoScroll(5000);
        descriptionBox.hideScrollbar();
        y += descriptionBox.getHeight() + 15 + 4;
        infoBox = new ScrollText(originX + 3 + 8, y, width - 6 - 16, GameCanvas.fontHeight + 2 + 8);
        infoBox.setText(rewardDetails[0]);
        infoBox.setStyle((byte) 1);
    }

    @Override
    public final void onKey(int keyCode) {
        descriptionBox.onKey(0);
        rewardList.onKey(keyCode);
        // Only key codes 1 and 2 refresh the boxes, and lastSelected is updated so a later tap
        // does not redraw the same entry.
        if ((keyCode == 1) || (keyCode == 2)) {
            int index = rewardList.getSelectedIndex();
            descriptionBox.setText(rewardTitles[index]);
            infoBox.setText(rewardDetails[index]);
            lastSelected = index;
        }
    }

    @Override
    public final void onDispose() {
        // Drops the text arrays, widgets and images; after this the panel cannot be shown again
        // without rebuilding them.
        rewardTitles = null;
        rewardDetails = null;
        completedSuffix = null;
        rewardList = null;
        descriptionBox = null;
        infoBox = null;
        if (images != null) {
            int i = 0;
            for (int len = images.length; i < len; i++) {
                images[i] = null;
            }
            images = null;
        }
    }
}
