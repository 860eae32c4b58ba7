package game.core;

import static game.core.Emulator.*;
import static org.junit.Assert.*;

import app.actor.BattleSprite;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The save slots of the store "DarkBlood": the slot lists of the system panel and the title, and a
 * slot's whole layout written in the game and read back by a load from the title (in this order,
 * in one run).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveStoreTest {
    static final String[] SLOT = {"艾伦", "关卡:1", "第一关"}; // the hero, his weapon level, the area banner's name

    @Test
    public void test1TheSlotListsShowTheSavedSlotsAndZeroDeletesOneFromTheTitle() throws Exception {
        PlayScreenTest.play();
        GameActor player = BattleGame.player;
        press(UP, () -> player.direction == 0);
        press(UP, () -> player.tileY == 23 && !player.moving);
        BattleGame.resources[1] = 77;
        BattleGame.resources[8] = 2;
        BattleSprite.levels[1] = 3;
        BattleSprite.playerSkillLevels[2] = 2;
        BattleSprite.skillXp[2] = 5;
        BattleGame.achievementFlags[4] = 0;
        BattleGame.sGradeCount = 2;
        GameScreen.bestStreak = 42;
        BattleGame.writeSaveSlot(0);
        BattleGame.writeSaveSlot(2);

        app.game.ui.GameScreen panel = SystemPanelTest.choose(4);
        assertArrayEquals(new int[] {0, -1, 2}, (int[]) field(panel, "slotUsed"));
        assertArrayEquals(SLOT, (String[]) field(((Object[]) field(panel, "slots"))[2], "lines"));
        press(SOFT_RIGHT, () -> top() == GameScreen.instance.homeMenu);
        SystemPanelTest.choose(3);
        press(SOFT_LEFT, () -> TitleScreen.instance != null && top() == TitleScreen.instance);
        BattleSprite.levels[1] = 1; // as a new run has them
        BattleSprite.playerSkillLevels[2] = 1;
        BattleSprite.skillXp[2] = 0;
        BattleGame.achievementFlags[4] = -1;
        BattleGame.sGradeCount = 0;
        GameScreen.bestStreak = 0;

        toMenu(SOFT_LEFT);
        TitleScreen title = TitleScreen.instance;
        assertArrayEquals(new int[] {0, -1, 2}, title.slotStatus);
        assertArrayEquals(SLOT, (String[]) field(title.saveSlots[0], "lines"));
        assertEquals(1, title.selectedIndex); // load is preselected
        open(1);
        await(() -> top() == title.slotDialog);
        press('0', () -> top() == title.deleteDialog);
        press(SOFT_LEFT, () -> top() == title.slotDialog);
        assertArrayEquals(new int[] {-1, -1, 2}, title.slotStatus);
        assertArrayEquals(new byte[] {0}, storedRecord(2));
    }

    @Test
    public void test2ASlotLoadedFromTheTitleGivesBackWhatWasSaved() {
        TitleScreen title = TitleScreen.instance;
        press(DOWN, () -> title.slotDialog.getSelection() == 2);
        press(SOFT_LEFT, () -> GameScreen.instance != null);
        PlayScreenTest.play();
        assertEquals(20, BattleGame.player.tileX);
        assertEquals(23, BattleGame.player.tileY);
        assertEquals(0, BattleGame.player.direction);
        assertEquals(77, BattleGame.resources[1]); // not given again: the start script's variable 90 is saved
        assertEquals(2, BattleGame.resources[8]);
        assertEquals(3, BattleSprite.levels[1]);
        assertEquals(2, BattleSprite.playerSkillLevels[2]);
        assertEquals(5, BattleSprite.skillXp[2]);
        assertEquals(0, BattleGame.achievementFlags[4]);
        assertEquals(2, BattleGame.sGradeCount);
        assertEquals(42, GameScreen.bestStreak);
        assertEquals(1, BattleGame.currentLevel);
        assertEquals(4, BattleGame.saveBuffer[100]); // the map's "you" mark
        assertEquals("第一关", BattleGame.placeName);
    }

    @Test
    public void test3TheSlotListSkipsAMissingRecord() throws Exception {
        store().deleteRecord(3); // slot 1
        String[][] slots = BattleGame.readSaveSlots();
        assertNull(slots[1]);
        assertArrayEquals(SLOT, slots[2]);
    }
}
