package game.core;

import static game.core.Emulator.*;
import static game.core.FightTest.bring;
import static game.core.FightTest.player;
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Skills, items and summons on the first level (tools/make_data.py: skills 40/45/50/55 cost 20/30/40/60
 * MP with cooldowns 3/4/5/10 s, the '0' lunge 25; item 1 the diamond, item 4 heals 800; the
 * RepairDrone is typeId 15; a new game starts with 200 diamonds and one of each summon token).
 * Run in this order in one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SkillItemTest {
    /** A new game (once) without its enemies, so that nothing but the test hurts or heals the player. */
    static void play() {
        if (GameScreen.instance == null) {
            FightTest.play();
            for (int typeId : new int[] {10, 11, 12, 14}) {
                onGameThread(() -> ActionHandler.removeUnit((byte)typeId)); // the script's op 20
            }
        }
    }

    /**
     * Waits until the player stands still and takes keys again: skills and the ultimate are over, and
     * no flash or shake holds the keys (the play screen swallows them while Script.cache is not empty).
     */
    static void standing() {
        await(() -> player().state == 0 && !player().moving && player().renderable && Script.isCacheEmpty());
    }

    /** Presses the key once the player stands, and waits for the next frames. */
    static void key(int keyCode) {
        standing();
        press(keyCode);
        frames(3);
    }

    /** Drops the item on the cell (the script's op 49). */
    static void drop(int itemId, int dx, int dy) {
        onGameThread(() -> ActionHandler.dropItem((byte)0, (byte)itemId, (byte)(player().tileX + dx), (byte)(player().tileY + dy)));
    }

    @Test
    public void test1SkillsSpendMpCoolDownAndAreRefusedWithoutMp() {
        play();
        assertEquals(100, player().getEnergy());
        key('1');
        await(() -> player().getEnergy() == 80);
        long used = GameScreen.instance.skillTimes[0];
        key('1'); // cooling down
        assertEquals(80, player().getEnergy());
        await(() -> GameScreen.instance.skillStates[0] == GameScreen.readyState);
        assertTrue(System.currentTimeMillis() - used >= 3000);

        key('3');
        await(() -> player().getEnergy() == 50);
        key('7');
        await(() -> player().getEnergy() == 10);
        for (int refused : new int[] {'9', '0', '1'}) {
            key(refused);
            assertEquals(10, player().getEnergy());
            assertEquals(8, ((FloatEffect)player().effects.lastElement()).kind); // "MP不足"
        }

        onGameThread(() -> ActionHandler.addUnitEnergy((byte)0, (short)90)); // the script's op 12 gives MP
        key('9'); // the ultimate: the banner slides, then the blast
        await(() -> player().getEnergy() == 40);
        key('0');
        await(() -> player().getEnergy() == 15);
        standing();
    }

    @Test
    public void test1bSkill1DashesTheWayThePlayerFacesAndItsWaveSelectsOnlyWhatItHits() {
        play();
        standing(); // on an open row, facing right: a Brawler 5 cells ahead and 米巴 (stats row 2, the script's op 15) 8 cells ahead
        onGameThread(() -> ActionHandler.moveUnitTo((byte)0, (byte)4, (byte)6, (byte)3));
        onGameThread(() -> ActionHandler.addFighterUnit("山贼", (byte)10, (byte)10, (byte)1, (byte)1, (byte)2, false, (byte)1, (byte)0));
        onGameThread(() -> ActionHandler.addHeroUnit("米巴", (byte)2, (byte)2, (byte)1, (byte)1, (byte)0));
        GameActor brawler = bring(10, 5);
        bring(2, 8);
        BattleGame.selectedUnit = null;
        onGameThread(() -> ActionHandler.addUnitEnergy((byte)0, (short)90));
        int x = player().tileX;
        key('3');
        await(() -> brawler.getHp() < brawler.getMaxHp());
        standing();
        assertTrue("the dash goes the way the player faces", player().tileX > x);
        assertSame(brawler, BattleGame.selectedUnit); // not 米巴, in a later cell of the wave
        onGameThread(() -> ActionHandler.removeUnit((byte)10));
        onGameThread(() -> ActionHandler.removeUnit((byte)2));
    }

    @Test
    public void test2PickupsCountDiamondsAndHealWithinTwoCellsAcrossAndOneDown() {
        play();
        standing();
        int diamonds = BattleGame.resources[1];
        drop(1, 3, 0);
        drop(1, 0, 2);
        drop(1, 2, 1);
        await(() -> BattleGame.resources[1] == diamonds + 1);
        assertEquals("" + (diamonds + 1), Strings.pointsText);
        frames(20);
        assertEquals(diamonds + 1, BattleGame.resources[1]); // the two out of reach stay
        assertNotNull(BattleGame.findActorAt(player().tileX + 3, player().tileY, 0, 0));

        player().hp = player().getMaxHp() - 1000;
        drop(4, -1, 0);
        await(() -> player().getHp() == player().getMaxHp() - 200);
    }

    @Test
    public void test3TheRepairDroneHealsAnEighthOfMaxHpNearIt() {
        play();
        standing();
        player().hp = player().getMaxHp() - 1000;
        bring(15, -2);
        await(() -> player().getHp() == player().getMaxHp() - 1000 + player().getMaxHp() / 8);
    }

    @Test
    public void test4EachSummonAppearsFightsAndLeaves() {
        play();
        int[][] summons = {{'3', 1, 8}, {'1', 2, 7}, {'7', 3, 9}}; // key, typeId, token
        for (int[] s : summons) {
            key('#');
            assertEquals(1, GameScreen.hudPage);
            key(s[0]);
            GameActor ally = BattleGame.findUnit((byte)s[1]);
            assertNotNull(ally);
            if (s[1] == 1) {
                assertNotNull(field(ally, "effectSprite")); // 莉莉's hit effect, ef35
            }
            assertEquals(0, BattleGame.resources[s[2]]);
            assertEquals(1, BattleGame.unitCount);
            onGameThread(() -> ActionHandler.removeActiveUnit((byte)17)); // the script's op 17 on the Barracks, which does not follow
            assertEquals(1, BattleGame.unitCount);
            assertEquals(0, GameScreen.hudPage);

            standing(); // a Brawler beside it (the script's op 39)
            onGameThread(() -> ActionHandler.addFighterUnit("山贼", (byte)10, (byte)10, (byte)(ally.tileX + 2), (byte)ally.tileY, (byte)2, false, (byte)1, (byte)0));
            GameActor enemy = BattleGame.findUnit((byte)10);
            await(() -> enemy.getHp() < enemy.getMaxHp());
            onGameThread(() -> ActionHandler.removeUnit((byte)10));
            ally.healthShown = 1; // its last second of 60
            await(() -> BattleGame.findUnit((byte)s[1]) == null && BattleGame.unitCount == 0);
        }
    }
}
