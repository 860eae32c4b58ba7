package game.core;

import static game.core.Emulator.*;
import static org.junit.Assert.*;

import app.game.MidiPlayer;
import app.ui.Dialog;
import app.ui.Menu;
import app.ui.MessageBox;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The first level's scripts (tools/make_data.py LEVEL1_TRACK, LEVEL1_HEADERS, LEVEL1_EVENTS,
 * LEVEL1_LOOPS) in one new game with sound, in this order: the opening (caption, camera, flash,
 * shake, curtain, countdown, music), the talk with the NPC 村长 (typeId 30 on cell (24, 18)), the
 * save offer, victory, the achievement and the door to level 2.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptedPlayTest {
    static GameActor player() {
        return BattleGame.player;
    }

    static Object speaker() {
        return field(BattleGame.caption, "label");
    }

    /** Waits until the effect's waiting key is put, then until it is gone. */
    static void shownAndEnded(String key) {
        await(() -> Script.containsKey(key));
        await(() -> !Script.containsKey(key));
    }

    /** Walks (one arrow press a cell) along x, then along y. */
    static void walkTo(int x, int y) {
        for (int i = 0; i < 60 && (player().tileX != x || player().tileY != y); i++) {
            press(player().tileX < x ? RIGHT : player().tileX > x ? LEFT : player().tileY < y ? DOWN : UP);
            await(() -> !player().moving);
        }
        assertEquals(x, player().tileX);
        assertEquals(y, player().tileY);
    }

    /** Presses through the NPC's captions and message box to the choice menu (it stops the frames). */
    static Menu talkToTheChoice() {
        press(FIRE, () -> top() == BattleGame.caption);
        assertEquals("村长", speaker());
        press(FIRE, () -> "艾伦".equals(speaker()));
        press(FIRE, () -> top() instanceof MessageBox);
        assertTrue(Script.containsKey(Strings.iconMessage));
        for (int i = 0; i < 5 && !(top() instanceof Menu); i++) {
            hold(FIRE); // the first completes the page, the next closes it
        }
        await(() -> top() instanceof Menu);
        return (Menu) top();
    }

    @Test
    public void test1TheOpeningCaptionWaitsForFire() {
        toMenu(SOFT_LEFT); // sound on
        open(0);
        await(() -> BattleGame.caption != null && top() == BattleGame.caption);
        assertEquals("艾伦", speaker()); // the hero (typeId 0)
        assertEquals(0, Script.mode);
        frames(5);
        assertSame(BattleGame.caption, top());
        press(FIRE, () -> top() == GameScreen.instance);
    }

    @Test
    public void test2TheCameraSlidesToTheDoorAndBackToTheHero() {
        await(() -> Script.containsKey(Strings.cameraSlide));
        assertEquals(240, TileMap.targetX); // door tile (18, 20), kept inside the 480 x 576 map
        assertEquals(256, TileMap.targetY);
        await(() -> BattleGame.viewOriginX == 240 && BattleGame.viewOriginY == 256);
        await(() -> !Script.containsKey(Strings.cameraSlide)
                && BattleGame.viewOriginX == player().pixelX - 120 && BattleGame.viewOriginY == player().pixelY - 160);
    }

    @Test
    public void test3FlashShakeAndCurtainShowAndEnd() {
        await(() -> TileMap.flashing);
        shownAndEnded(Strings.flashEvent);
        assertFalse(TileMap.flashing);
        await(() -> TileMap.shaking);
        shownAndEnded(Strings.shakeEvent);
        await(() -> TileMap.sliding && TileMap.slideDirection == 0); // the bars close
        await(() -> TileMap.sliding && TileMap.slideDirection == 1); // and open
        shownAndEnded(Strings.curtainEvent);
        assertFalse(TileMap.sliding);
    }

    @Test
    public void test4TheCountdownHoldsTheScriptUntilItRunsOut() {
        await(() -> BattleGame.countdownText != null);
        assertTrue(BattleGame.countdownText, BattleGame.countdownText.matches("\\d秒后"));
        assertTrue(Script.containsKey(Strings.timerWait));
        assertEquals(0, BattleGame.saveBuffer[90]); // the step after it waits
        await(() -> !BattleGame.countdownActive && Script.mode == 2 && Script.isCacheEmpty() && !Script.isExecuting());
        assertEquals(1, BattleGame.saveBuffer[90]);
    }

    @Test
    public void test5TheLevelsMusicPlays() {
        assertEquals("/level1", field(MidiPlayer.class, "midiName"));
        assertTrue(musicPlaying());
    }

    @Test
    public void test6FireOnTheNpcTalksAndTheChoiceDecidesWhatFollows() {
        walkTo(20, 19);
        walkTo(24, 19);
        press(UP, () -> player().direction == 0); // facing 村长 on (24, 18)
        int diamonds = BattleGame.resources[1];

        Menu menu = talkToTheChoice();
        hold(DOWN);
        await(() -> menu.getSelectedIndex() == 1);
        hold(FIRE); // 拒绝: his reply, then the end marker ends the talk
        await(() -> BattleGame.saveBuffer[31] == 2);
        await(() -> top() == BattleGame.caption && "村长".equals(speaker()));
        press(FIRE, () -> Script.mode == 2 && !Script.isExecuting());
        assertSame(GameScreen.instance, top()); // no save offer
        assertEquals(diamonds, BattleGame.resources[1]);

        talkToTheChoice();
        hold(FIRE); // 接受: his thanks and 100 diamonds, then the save offer
        await(() -> BattleGame.saveBuffer[31] == 1);
        press(FIRE, () -> top() == GameScreen.instance.saveDialog);
        assertEquals(diamonds + 100, BattleGame.resources[1]);
    }

    @Test
    public void test7TheSaveOfferWritesASlot() {
        assertEquals(2, Script.mode); // the talk is over under the offer
        press(SOFT_LEFT, () -> top() == GameScreen.instance.slotDialog);
        press(SOFT_LEFT, () -> top() instanceof Dialog && top() != GameScreen.instance.slotDialog); // "saved"
        assertArrayEquals(new String[] {"艾伦", "关卡:1", "第一关"}, BattleGame.readSaveSlots()[0]);
        press(SOFT_LEFT, () -> top() == GameScreen.instance);
    }

    @Test
    public void test8VictoryShowsTheStatsDialogOnceTheEnemiesAreGone() {
        onGameThread(() -> {
            BattleGame.minutes = 12; // a finish after 12 minutes with the best combo, no hurts and the most diamonds
            GameScreen.bestStreak = 101;
            GameScreen.hurtCount = 0;
            BattleGame.diamonds = 201;
            for (int typeId : new int[] {10, 11, 12, 14}) { // Brawler, MonsterAgent, Monster, and the Tower
                ActionHandler.removeUnit((byte)typeId);
            }
        });
        await(() -> top() == BattleGame.statsDialog); // after the win effect ef9
        assertEquals(1, BattleGame.saveBuffer[21]);
        assertEquals("综合评价: A", BattleGame.statsText); // 20 of 25 for the time: 95
        press(FIRE, () -> top() != BattleGame.statsDialog);
    }

    @Test
    public void test9TheAchievementShowsAfterTheVictoryAndAnSGradeUnlocksAnother() {
        int diamonds = BattleGame.resources[1];
        await(() -> BattleGame.achievementFlags[15] == 0); // 16 通关英雄
        await(() -> top() instanceof Dialog && !BattleGame.achievementShowing); // after ef8, the reward dialog
        press(FIRE, () -> top() == GameScreen.instance);
        await(() -> Script.isCacheEmpty() && !Script.isExecuting());
        assertEquals(diamonds, BattleGame.resources[1]); // its reward is 0

        onGameThread(() -> { // a second victory (the script's op 45), within five minutes, rates S and unlocks 13
            BattleGame.minutes = 3;
            GameScreen.bestStreak = 101;
            BattleGame.diamonds = 201;
            ActionHandler.showVictory();
        });
        await(() -> top() == BattleGame.statsDialog);
        assertEquals("综合评价: S", BattleGame.statsText);
        press(FIRE, () -> top() != BattleGame.statsDialog);
        assertEquals(0, BattleGame.achievementFlags[12]);
        await(() -> top() instanceof Dialog && !BattleGame.achievementShowing);
        press(FIRE, () -> top() == GameScreen.instance);
    }

    @Test
    public void testATheDoorLeadsToLevelTwo() {
        walkTo(36, 19);
        walkTo(36, 40); // onto the door tile (18, 20)
        await(() -> {
            java.util.Hashtable cache = Script.cache; // null while the level is rebuilt
            return BattleGame.currentLevel == 2 && cache != null && cache.isEmpty() && Script.mode == 2;
        });
        assertEquals(16, TileMap.mapCols);
        assertEquals(8, player().tileX);
        assertEquals(4, player().tileY);
        assertEquals(1, player().direction);
        assertEquals("第二关", BattleGame.placeName);
    }

    @Test
    public void testBACaptionWithoutAPortraitLetsTheNextShowItsPortraitAgain() {
        for (byte portrait : new byte[] {0, -1, 0}) { // op 58's portrait: head0, none, head0
            onGameThread(() -> ActionHandler.showCaption((byte)0, portrait, "……"));
            await(() -> top() == BattleGame.caption);
            assertEquals(portrait != -1, BattleGame.caption.icon != null);
            press(FIRE, () -> top() == GameScreen.instance);
        }
    }
}
