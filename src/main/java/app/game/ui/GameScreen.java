/*
 * Runs the in-game system menu and the screens it opens: save slots, load slots, volume, help text
 * and the exit prompt. onShow builds mainList, key input goes to it and a pointer hit on it opens
 * a sub-screen through openSelected. Each sub-screen is pushed onto the GameCanvas stack with this
 * object as its listener, so onConfirm and onCancel tell senders apart by comparing references
 * against the fields. The slot screens fill slots and slotUsed, which onConfirm later reads and
 * changes. After the exit is confirmed, the next key clears the stack and queues a title screen.
 */
package app.game.ui;

import app.game.GameCanvas;
import app.game.SpriteListener;
import game.core.ActionHandler;
import game.core.BattleGame;
import game.core.Strings;
import game.core.TitleScreen;
import app.ui.widget.InfoPanel;
import app.ui.widget.PercentSlider;
import app.ui.Dialog;
import app.ui.Menu;
import app.ui.ScrollText;
import app.ui.SelectionMenu;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends app.game.GameScreen implements SpriteListener {

    Menu mainList;
    Menu saveSlotList;
    Menu loadSlotList;
    Menu volumeList;
    SelectionMenu helpMenu;
    /**
     * Holds, per slot, its own index when save data was read, or -1 when empty; onConfirm checks
     * it to choose between writing, asking to overwrite, or warning.
     */
    int[] slotUsed;
    InfoPanel[] slots;
    Dialog exitDialog;
    Dialog overwriteDialog;

    /**
     * Set only once the exit dialog is confirmed; from then on onKey stops feeding mainList and
     * switches to the title screen instead.
     */
    boolean exiting;

    /**
     * onConfirm compares senders against this reference, and its branch clears a slot and updates
     * both slots and slotUsed.
     */
    public Dialog deleteDialog = null;

    private void showExitDialog() {
        exitDialog = new Dialog(Strings.exitPrompt, null, (byte) 0, (byte) 1, (byte) 0, 0, 0);
        // The listener must be this screen, because onConfirm and onCancel recognise the dialog
        // only by reference to exitDialog.
        exitDialog.listener = this;
        GameCanvas.instance.pushScreen(exitDialog, false);
    }

    private void showSaveSlots() {
        String[][] saves = BattleGame.readSaveSlots();
        int i;
        slots = new InfoPanel[saves.length];
        slotUsed = null;
        // Every entry starts at -1 and only slots with data get their index; for example, if only
        // the second save exists, the array becomes {-1, 1, -1}.
        slotUsed = new int[]{-1, -1, -1};
        for (i = 0; i < saves.length; i++) {
            if (saves[i] != null) {
                slots[i] = new InfoPanel(saves[i], i);
                slotUsed[i] = i;
            } else {
                // Empty slots still get a panel, so menu positions stay equal to slot numbers and
                // getSelectedIndex can be used directly as a slot.
                slots[i] = new InfoPanel(null, i);
            }
        }
        saveSlotList = new Menu(0, 0, BattleGame.screenWidth, BattleGame.screenHeight, (byte) 0);
        saveSlotList.setSoftKeys((byte) 0, (byte) 1);
        saveSlotList.listener = this;
        saveSlotList.setTitle(Strings.systemMenuLabels[4]);
        saveSlotList.addItems(slots);
        // The list is laid out before being pushed, and the push makes it the screen that receives
        // input.
        saveSlotList.layoutAndShow(false);

        GameCanvas.instance.pushScreen(saveSlotList, false);
    }

    private void showLoadSlots() {
        // Builds the slot table the same way as showSaveSlots, so slotUsed always reflects
        // whichever list was opened last.
        String[][] saves = BattleGame.readSaveSlots();
        int i;
        slots = new InfoPanel[saves.length];
        slotUsed = null;
        slotUsed = new int[]{-1, -1, -1};
        for (i = 0; i < saves.length; i++) {
            if (saves[i] != null) {
                slots[i] = new InfoPanel(saves[i], i);
                slotUsed[i] = i;
            } else {
                slots[i] = new InfoPanel(null, i);
            }
        }
        loadSlotList = new Menu(0, 0, BattleGame.screenWidth, BattleGame.screenHeight, (byte) 0);
        loadSlotList.setSoftKeys((byte) 0, (byte) 1);
        loadSlotList.listener = this;
        loadSlotList.setTitle(Strings.systemMenuLabels[0]);
        loadSlotList.addItems(slots);
        loadSlotList.layoutAndShow(false);

        GameCanvas.instance.pushScreen(loadSlotList, false);
    }

    private void showVolumeList() {
        volumeList = new Menu(0, 0, BattleGame.screenWidth, BattleGame.screenHeight, (byte) 0);
        volumeList.setSoftKeys((byte) 0, (byte) 1);
        volumeList.listener = this;
        volumeList.setTitle(Strings.systemMenuLabels[1]);
        // The slider starts at the current volume; the setting is saved when the list is cancelled
        // in onCancel.
        volumeList.addItem(new PercentSlider(Strings.volumeTitle, BattleGame.getVolume()));
        GameCanvas.instance.pushScreen(volumeList, false);
    }

    private void showHelpText() {
        helpMenu = new SelectionMenu(0, 0, BattleGame.screenWidth, BattleGame.screenHeight);
        helpMenu.listener = this;
        helpMenu.setSoftKeys((byte) -1, (byte) 1);
        // The help text box takes this screen's origin and size rather than the full-screen size
        // used by its menu.
        ScrollText helpText = new ScrollText(originX, originY, width, height);
        helpMenu.addItem(Strings.systemMenuLabels[2], helpText);
        helpText.setText("操作说明：\n方向键、数字键2、4、6、8：\n 光标/人物的上、左、右、下移动\n左功能键、确认键、数字键5：\n 选择/对话互动\n右功能键：取消/返回\n【触摸屏操作】\n非战斗状态时，点击屏幕可进行人物移动，选择NPC，对话等操作\n不同屏幕区域对应不同的数字键值，参照下图：\n1       2       3\n4       5       6\n7       8       9\n星       0        井\n");
        GameCanvas.instance.pushScreen(helpMenu, false);
    }

    /**
     * The cases follow the order of Strings.systemMenuLabels: 0 load, 1 volume, 2 help text, 3
     * exit, 4 save. The list titles use the same label indexes.
     */
    public final void openSelected() {
        switch (mainList.getSelectedIndex()) {
            case 2:
                showHelpText();
                break;
            case 1:
                showVolumeList();
                break;
            case 0:
                showLoadSlots();
                break;
            case 4:
                showSaveSlots();
                break;
            case 3:
                showExitDialog();
                break;
        }
    }

    @Override
    public final void onConfirm(app.game.GameScreen gameScreen) {
        // Every branch matches the sender by identity, so a screen that is not one of these fields
        // falls through to the last soft-key check.
        if (gameScreen == exitDialog) {
            GameCanvas.instance.popScreen(false);
            // The exit dialog is popped first, then a fade is opened; exiting makes the next key
            // press leave for the title screen.
            ActionHandler.openFadeScreen(0, 8, true);
            exiting = true;
        } else if (gameScreen == overwriteDialog) {
            BattleGame.writeSaveSlot(saveSlotList.getSelectedIndex());
            GameCanvas.instance.popScreen(false);
            // Two pops close the overwrite prompt and the save list under it, so the saved notice
            // is pushed on top of the main menu.
            GameCanvas.instance.popScreen(false);
            Dialog dialog = new Dialog(Strings.savedText, null, (byte) 0, (byte) -1, (byte) 0, originX, originY);
            dialog.listener = this;
            GameCanvas.instance.pushScreen(dialog, false);
        } else if (gameScreen == saveSlotList) {
            int index = saveSlotList.getSelectedIndex();
            if (index != -1) {
                // An occupied slot pushes the overwrite prompt and returns, leaving the save list
                // open beneath it; an empty slot is written at once.
                if (slotUsed[index] != -1) {
                    overwriteDialog = new Dialog(Strings.overwritePrompt, null, (byte) 0, (byte) 1, (byte) 0, originX, originY);
                    overwriteDialog.listener = this;
                    GameCanvas.instance.pushScreen(overwriteDialog, false);
                    return;
                }
                BattleGame.writeSaveSlot(index);
            }
            GameCanvas.instance.popScreen(false);
            Dialog dialog = new Dialog(Strings.savedText, null, (byte) 0, (byte) -1, (byte) 0, originX, originY);
            dialog.listener = this;
            GameCanvas.instance.pushScreen(dialog, false);
        } else if (gameScreen == loadSlotList) {
            int index = loadSlotList.getSelectedIndex();
            // Nothing selected or an empty slot shows a warning on top of the still-open load
            // list; otherwise two pops close the list and the screen below it before the level
            // starts from that slot.
            if ((index == -1) || (slotUsed[index] == -1)) {
                Dialog dialog = new Dialog(Strings.slotWarning, null, (byte) 0, (byte) -1, (byte) 0, originX, originY);
                dialog.listener = this;
                GameCanvas.instance.pushScreen(dialog, false);
            } else {
                GameCanvas.instance.popScreen(false);
                GameCanvas.instance.popScreen(false);
                game.core.GameScreen.instance.startLevel(index);
            }
        } else if (gameScreen == deleteDialog) {
            // clear the slot selected in the save or load list
            int slot = mainList.getSelectedIndex();
            // The slot comes from the list matching the main selection: 4 reads the save list, 0
            // reads the load list, and any other choice uses slot 0.
            if (slot == 4) {
                slot = saveSlotList.getSelectedIndex();
            } else if (slot == 0) {
                slot = loadSlotList.getSelectedIndex();
            } else {
                slot = 0;
            }
            // Resetting the panel text and slotUsed together means a later load warns and a later
            // save skips the overwrite prompt for this slot.
            slots[slot].setLines(new String[]{Strings.emptySlotLabel, "", ""});
            slotUsed[slot] = -1;
            BattleGame.clearSaveSlot(slot);
            GameCanvas.instance.popScreen(false);
        } else if (gameScreen.leftSoftKey != -1) {
            GameCanvas.instance.popScreen(false);
        }
    }

    @Override
    public final void paintContent(Graphics graphics) {
        mainList.paintContent(graphics);
    }

    @Override
    public final boolean handlePointer(int x, int y) {
        // A tap that mainList reports as handled opens the selected entry; the return value is
        // false in both cases.
        if (mainList.handlePointer(x, y)) {
            openSelected();
        }
        return false;
    }

    @Override
    public final void onShow() {
        // The main list is rebuilt on every show. Its item order fixes the indexes used in
        // openSelected and onConfirm.
        mainList = new Menu(originX, originY, width, height, (byte) 1);
        mainList.addTexts(Strings.systemMenuLabels);
    }

    @Override
    public final void onFire(app.game.GameScreen gameScreen) {
        // Both callbacks share one path, so the fire key acts exactly like a confirm.
        onConfirm(gameScreen);
    }

    @Override
    public final void onKey(int keyCode) {
        if (exiting) {
            GameCanvas.instance.clearScreens();
            GameCanvas.instance.setPendingScreen(new TitleScreen());
        } else {
            mainList.onKey(keyCode);
        }
    }

    @Override
    public final boolean onPointer(app.game.GameScreen gameScreen, int x, int y) {
        // Passes the tap on to the sub-screen that reported it and ignores that screen's result.
        gameScreen.handlePointer(x, y);
        return false;
    }

    @Override
    public final void onCancel(app.game.GameScreen gameScreen) {
        if (gameScreen == exitDialog) {
            GameCanvas.instance.popScreen(false);
        } else if (gameScreen == saveSlotList) {
            GameCanvas.instance.popScreen(false);
        } else if (gameScreen == loadSlotList) {
            GameCanvas.instance.popScreen(false);
        } else if (gameScreen == volumeList) {
            // Leaving the volume list calls saveSettings before closing.
            BattleGame.saveSettings();
            GameCanvas.instance.popScreen(false);
        } else if (gameScreen == helpMenu) {
            GameCanvas.instance.popScreen(false);
        } else if (gameScreen.rightSoftKey != -1) {
            GameCanvas.instance.popScreen(false);
        }
    }

    @Override
    public final void onDispose() {
        // Drops the menus, dialogs and slot table so they can be collected once the screen is
        // closed.
        mainList = null;
        saveSlotList = null;
        loadSlotList = null;
        volumeList = null;
        helpMenu = null;
        slotUsed = null;
        exitDialog = null;
        overwriteDialog = null;
    }
}
