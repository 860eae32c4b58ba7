package game.core;

import static game.core.Emulator.*;
import static org.junit.Assert.*;

import app.actor.BattleSprite;
import app.game.ui.MenuPanel;
import app.game.ui.RewardPanel;
import app.game.ui.StatusPanel;
import app.game.ui.UpgradeDialog;
import app.menu.HomeMenu;
import app.ui.Dialog;
import app.ui.Menu;
import java.util.Vector;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu of a new game (the level's start script gives 200 diamonds), tab by tab, in
 * this order in one run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HomeMenuTest {
    /** Opens the in-game menu (left soft key on the play screen) if need be and steps to the tab showing the panel. */
    static HomeMenu tab(Class<?> panel) {
        PlayScreenTest.play();
        press(SOFT_LEFT, () -> top() instanceof HomeMenu);
        HomeMenu menu = (HomeMenu) top();
        while (!panel.isInstance(menu.getSelected())) {
            press(LEFT);
        }
        return menu;
    }

    @Test
    public void test1TheMenuOpensItsTabsSwitchAndItCloses() {
        HomeMenu menu = tab(StatusPanel.class);
        press(RIGHT, () -> menu.getSelected() instanceof UpgradeDialog);
        press(LEFT, () -> menu.getSelected() instanceof StatusPanel);
        press(LEFT, () -> menu.getSelected() == menu.systemPanel); // wraps to the system panel
        press(SOFT_RIGHT, () -> top() == GameScreen.instance);
    }

    @Test
    public void test2StatusShowsTheHerosFigures() {
        HomeMenu menu = tab(StatusPanel.class);
        assertArrayEquals(new String[] {"4200/4200", "100/100", "500", "120", "1/5", "1/5"}, (String[]) field(menu.statusPanel, "labels"));
    }

    @Test
    public void test3UpgradeSpendsDiamondsOnWeaponArmourAndSkillsAndRefusesWithout() {
        HomeMenu menu = tab(UpgradeDialog.class);
        assertEquals(200, BattleGame.resources[1]);
        assertEquals("200", Strings.pointsText);
        BattleSprite.levelXp[0] = 99; // one diamond short of weapon level 2
        press(SOFT_LEFT, () -> top() instanceof Menu);
        Menu cards = (Menu) top();
        press(SOFT_LEFT, () -> BattleSprite.levels[0] == 2);
        assertEquals(199 + 10, BattleGame.resources[1]); // level 2 unlocks an achievement worth 10
        assertNotEquals(-1, BattleGame.achievementFlags[6]);
        press(SOFT_LEFT, () -> top() == cards); // the level-up and the achievement dialogs
        press(DOWN, () -> cards.getSelectedIndex() == 1);
        press(SOFT_LEFT, () -> BattleSprite.levelXp[1] == 1);
        assertEquals(208, BattleGame.resources[1]);

        press(SOFT_RIGHT, () -> top() == menu);
        Menu kinds = (Menu) field(menu.getSelected(), "menuList");
        press(DOWN, () -> kinds.getSelectedIndex() == 1);
        press(SOFT_LEFT, () -> top() instanceof Menu);
        press(SOFT_LEFT, () -> BattleSprite.skillXp[0] == 1);
        assertEquals(207, BattleGame.resources[1]);
        BattleGame.resources[1] = 0;
        press(SOFT_LEFT, () -> top() instanceof Dialog);
        assertEquals(1, BattleSprite.skillXp[0]);
        press(SOFT_LEFT, () -> top() instanceof Menu);
        press(SOFT_RIGHT, () -> top() == menu);
    }

    @Test
    public void test4MapShowsTheRoomsAndThePlayersMark() {
        MenuPanel map = (MenuPanel) tab(MenuPanel.class).getSelected();
        assertEquals(3, field(map, "rows")); // the new game's plan, 3 x 4 rooms
        assertEquals(4, field(map, "cols"));
        assertEquals(4, field(map, "highlightIndex"));
        assertEquals(3, ((Object[]) field(map, "buttonImages")).length); // the marks: you, destination, quest
        frames(3); // painted without a fault
        assertSame(GameScreen.instance.homeMenu, top());

        press(SOFT_RIGHT, () -> top() == GameScreen.instance);
        onGameThread(() -> ActionHandler.setTileState((byte)100, (byte)0, true, (byte)9, (byte)-1, (byte)-1)); // the script's op 47: plan 9
        map = (MenuPanel) tab(MenuPanel.class).getSelected();
        assertEquals(4, field(map, "rows")); // 4 x 3 rooms
        assertEquals(3, field(map, "cols"));
    }

    @Test
    public void test5RewardsListTheAchievementsWithTheDoneOnesMarked() {
        press(SOFT_RIGHT, () -> top() == GameScreen.instance);
        BattleGame.achievementFlags[0] = 0; // the first diamond, as ActionHandler.unlockReward(1) marks it
        RewardPanel rewards = (RewardPanel) tab(RewardPanel.class).getSelected();
        Vector<?> items = (Vector<?>) field(field(rewards, "rewardList"), "items");
        assertEquals(16, items.size());
        assertEquals(Strings.rewardItems[0] + "(完成)", ((String[]) field(items.get(0), "lines"))[0]);
        assertEquals(Strings.rewardItems[1], ((String[]) field(items.get(1), "lines"))[0]);
    }
}
