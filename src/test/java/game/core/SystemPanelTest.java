/*
 * Drives the in-game menu's system panel by emulated key presses and checks the save store, the
 * player and the music afterwards. choose() reaches the panel through the home menu's tab, moves
 * its main list to an entry and confirms it. The tests share one game and build on one another.
 * The first test saves slot 0 with weapon level 3, the second loads it back, the third deletes it,
 * and the last leaves to the title screen, so their order matters.
 */
package game.core;

import static game.core.Emulator.*;
import static org.junit.Assert.*;

import app.actor.BattleSprite;
import app.ui.Dialog;
import app.ui.Menu;
import app.ui.ScrollText;
import app.ui.SelectionMenu;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The in-game menu's system panel on a new game, in this order in one run: save, load, delete, volume, help, exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SystemPanelTest {
    /** Opens the system panel's entry (0 load, 1 volume, 2 help, 3 exit, 4 save) and returns the panel. */
    static app.game.ui.GameScreen choose(int entry) {
        // The panel belongs to the home menu's game tab, which HomeMenuTest.tab brings up before
        // the entry is picked.
        app.game.ui.GameScreen panel = HomeMenuTest.tab(app.game.ui.GameScreen.class).systemPanel;
        Menu entries = (Menu) field(panel, "mainList");
        while (entries.getSelectedIndex() != entry) {
            press(DOWN);
        }
        // Waits until the home menu is no longer on top, that is, until the entry's own screen has
        // opened.
        press(SOFT_LEFT, () -> top() != GameScreen.instance.homeMenu);
        return panel;
    }

    @Test
    public void test1SaveWritesASlotAndAsksBeforeOverwritingIt() throws Exception {
        app.game.ui.GameScreen panel = choose(4);
        assertSame(field(panel, "saveSlotList"), top());
        press(SOFT_LEFT, () -> top() instanceof Dialog); // slot 0 is empty: written at once
        assertArrayEquals(new String[] {"艾伦", "关卡:1", "第一关"}, BattleGame.readSaveSlots()[0]);
        press(SOFT_LEFT, () -> top() == GameScreen.instance.homeMenu);

        choose(4);
        BattleSprite.levels[0] = 3; // the weapon level, which the slot lists show as the level
        // Slot 0 was filled by the first save, so confirming it now opens the overwrite dialog
        // instead of writing.
        press(SOFT_LEFT, () -> top() == field(panel, "overwriteDialog"));
        assertEquals("关卡:1", BattleGame.readSaveSlots()[0][1]); // nothing written before the confirm
        press(SOFT_LEFT, () -> top() instanceof Dialog && top() != field(panel, "overwriteDialog"));
        assertEquals("关卡:3", BattleGame.readSaveSlots()[0][1]);
        // The level goes back to 1 after the save, so the 3 that test2 expects can only come from
        // the loaded slot.
        BattleSprite.levels[0] = 1;
        press(SOFT_LEFT, () -> top() == GameScreen.instance.homeMenu);
    }

    @Test
    public void test2LoadRestoresTheSavedSlot() {
        // Diamonds are set to 5 so that reading 200 afterwards proves the load replaced them with
        // the saved count.
        BattleGame.resources[1] = 5;
        GameActor before = BattleGame.player;
        choose(0);
        press(SOFT_LEFT, () -> top() == GameScreen.instance);
        assertNotSame(before, BattleGame.player);
        assertEquals(200, BattleGame.resources[1]);
        assertEquals(3, BattleSprite.levels[0]);
    }

    @Test
    public void test3ZeroDeletesASlotAfterAConfirm() throws Exception {
        app.game.ui.GameScreen panel = choose(0);
        press('0', () -> top() == panel.deleteDialog);
        // Record 2 starts with 1 while slot 0 holds a save, and is reduced to the single byte 0
        // once the delete is confirmed.
        assertEquals(1, storedRecord(2)[0]);
        press(SOFT_LEFT, () -> top() == field(panel, "loadSlotList"));
        assertArrayEquals(new byte[] {0}, storedRecord(2));
        assertNull(BattleGame.readSaveSlots()[0]);
        press(SOFT_RIGHT, () -> top() == GameScreen.instance.homeMenu);
    }

    @Test
    public void test4VolumeIsSetAndSavedOnLeaving() throws Exception {
        choose(1);
        press(RIGHT, () -> musicVolume() == 10); // from 0: the new game was started with sound off
        press(SOFT_RIGHT, () -> top() == GameScreen.instance.homeMenu);
        // The stored volume is read only after the slider is left, when the panel writes it.
        assertEquals(10, storedVolume());
    }

    @Test
    public void test5HelpShowsItsText() {
        choose(2);
        assertTrue(((ScrollText) ((SelectionMenu) top()).getSelected()).totalLines > 5);
        press(SOFT_RIGHT, () -> top() == GameScreen.instance.homeMenu);
    }

    @Test
    public void test6ExitAsksAndLeavesToTheTitle() {
        app.game.ui.GameScreen panel = choose(3);
        assertSame(field(panel, "exitDialog"), top());
        press(SOFT_LEFT, () -> TitleScreen.instance != null && top() == TitleScreen.instance);
    }
}
