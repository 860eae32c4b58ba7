package game.core;

import static game.core.Emulator.*;
import static org.junit.Assert.*;

import app.actor.Barracks;
import app.actor.MobEntity;
import java.util.Vector;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The fight on the first level (tools/make_data.py LEVEL1_TRACK): the player starts on cell (20, 24)
 * facing right; typeIds 10 Brawler, 11 MonsterAgent, 12 Monster, 13 MobEntity, 14 Tower, 17 Barracks.
 * Enemies are brought beside the player with the script's own teleport (op 3), and taken away with
 * op 20. Run in this order in one game; the last test loses it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
    /** A new game (once) whose level scripts have run. */
    static void play() {
        PlayScreenTest.play();
        await(() -> Script.mode == 2);
    }

    static GameActor player() {
        return BattleGame.player;
    }

    /** Teleports the unit to the cell dx cells right of the player (once it stands), on its row, between frames (it may be walking). */
    static GameActor bring(int typeId, int dx) {
        await(() -> player().state == 0 && !player().moving);
        onGameThread(() -> ActionHandler.moveUnitTo((byte)typeId, (byte)(player().tileX + dx), (byte)player().tileY, (byte)1));
        return BattleGame.findUnit((byte)typeId);
    }

    /** Faces right and presses fire (the melee combo) until the condition holds. */
    static void fireUntil(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("still fighting", System.currentTimeMillis() < end);
            if (player().direction != 3 && player().state == 0) {
                press(RIGHT);
            }
            press(FIRE);
        }
    }

    @Test
    public void test0PathsGoAroundWallsAndStandingUnits() {
        play();
        Vector<?>[] paths = new Vector<?>[2];
        onGameThread(() -> {
            paths[0] = new Vector<Object>(TileMap.findPath(18, 14, 18, 20, false)); // across the wall of tiles (7..11, 8)
            paths[1] = new Vector<Object>(TileMap.findPath(32, 16, 36, 16, true)); // across the Barracks on (34, 16)
        });
        assertArrayEquals(new byte[] {18, 20}, (byte[]) paths[0].lastElement());
        assertArrayEquals(new byte[] {36, 16}, (byte[]) paths[1].lastElement());
        for (Vector<?> path : paths) {
            for (Object cell : path) {
                byte[] xy = (byte[]) cell;
                assertTrue(TileMap.tileIds[xy[1] >> 1][xy[0] >> 1] >= 0);
                assertFalse(xy[0] == 34 && xy[1] == 16);
            }
        }
    }

    @Test
    public void test1MeleeComboKillsTheMobItsCorpseStaysThenItDrops() {
        play();
        GameActor mob = bring(13, 3);
        int full = mob.getHp(), diamonds = BattleGame.resources[1], spirit = BattleGame.resources[3];
        fireUntil(() -> mob.getHp() < full);
        assertSame(mob, BattleGame.selectedUnit); // the enemy bar
        assertFalse(mob.effects.isEmpty()); // the damage number

        fireUntil(() -> mob.getHp() == 0);
        long died = System.currentTimeMillis();
        assertEquals(24, mob.state);
        await(() -> BattleGame.findUnit((byte)13) == null);
        assertTrue("the corpse stays about 3 s", System.currentTimeMillis() - died > 2000);
        // its drop (a diamond or a 精神果) lies on its cell, or the player stood near enough to take it
        await(() -> BattleGame.findActorAt(mob.tileX, mob.tileY, 0, 0) != null
                || BattleGame.resources[1] > diamonds || BattleGame.resources[3] > spirit);
    }

    @Test
    public void test2EnemiesAndTheTowerHurtThePlayerAndABrawlerIsHurt() {
        play();
        for (int typeId : new int[] {14, 11, 12, 10}) { // Tower, MonsterAgent, Monster, Brawler
            int hp = player().getHp();
            bring(typeId, 3);
            await(() -> player().getHp() < hp);
            if (typeId != 10) {
                onGameThread(() -> ActionHandler.removeUnit((byte)typeId));
            }
        }
        GameActor brawler = BattleGame.findUnit((byte)10);
        fireUntil(() -> brawler.getHp() < brawler.getMaxHp());
        onGameThread(() -> ActionHandler.removeUnit((byte)10));
    }

    @Test
    public void test3DamageIsAttackLessDefenceSpreadAndOneInFourCriticalSameCategoryAndImmuneTakeNone() {
        play();
        GameActor mob = new MobEntity((byte)99, (byte)12, (byte)1, (byte)1, "t");
        int criticals = 0;
        for (int i = 0; i < 40; i++) {
            mob.hp = 100000;
            assertTrue(mob.attackTarget(player(), 2, null, false, false, false));
            int damage = 100000 - mob.hp, normal = player().getAttack() - mob.getDefense();
            FloatEffect number = (FloatEffect)mob.effects.lastElement();
            assertEquals("" + damage, number.text);
            if (number.kind == 1) {
                criticals++;
                assertTrue(damage >= (normal - 16) * 3 / 2 && damage <= (normal + 16) * 3 / 2);
            } else {
                assertTrue(damage >= normal - 16 && damage <= normal + 16);
            }
        }
        assertTrue(criticals > 0 && criticals < 30);

        int hp = mob.hp;
        assertFalse(mob.attackTarget(new MobEntity((byte)98, (byte)12, (byte)2, (byte)1, "u"), 2, null, false, false, false));
        GameActor barracks = BattleGame.findUnit((byte)17);
        assertTrue(barracks instanceof Barracks);
        assertFalse(barracks.attackTarget(player(), 2, null, false, false, false));
        assertEquals(hp, mob.hp);
    }

    @Test
    public void test4AtZeroHpTheLoseScreenLeadsBackToTheTitle() {
        play();
        player().hp = 1;
        BattleGame.settingsRecord[0] = 50; // sound on (the game was started without)
        onGameThread(() -> ActionHandler.addFighterUnit("山贼", (byte)10, (byte)10, (byte)(player().tileX + 3), (byte)player().tileY, (byte)2, false, (byte)1, (byte)0));
        await(() -> BattleGame.loseScreenActive && BattleGame.loseDone);
        assertEquals("/lose", field(app.game.MidiPlayer.class, "midiName"));
        assertTrue(musicPlaying());
        assertNotNull(BattleGame.openResource("/midi/lose" + Strings.midiSuffix)); // the track it plays
        press(FIRE, () -> top() != GameScreen.instance); // the hint dialog
        press(FIRE, () -> top() instanceof TitleScreen);
    }
}
