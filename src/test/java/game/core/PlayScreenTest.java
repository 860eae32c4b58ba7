package game.core;

import static game.core.Emulator.*;
import static org.junit.Assert.*;

import app.game.GameCanvas;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game on the first level (tools/make_data.py: start cell (20, 24) facing right, a rock at
 * tile (12, 12), the torch tile animated from frame 4), walked in this order in one run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayScreenTest {
    /**
     * Starts a new game from the title once; waits until the play screen's onShow has made the
     * player (it runs while the screen is GameCanvas's pending one), the loading board has gone and
     * the level's start script (the area banner, on a new game the opening, whose caption fire
     * closes) has run: until then keys are swallowed.
     */
    static void play() {
        if (GameScreen.instance == null) {
            toMenu(SOFT_RIGHT);
            open(0);
        }
        await(() -> BattleGame.player != null && field(GameCanvas.instance, "pendingScreen") == null
                && !GameScreen.instance.loading && GameScreen.loaderThread == null);
        await(() -> {
            if (top() == BattleGame.caption) {
                press(FIRE);
            }
            return Script.mode == 2 && !Script.isExecuting() && Script.isCacheEmpty();
        });
    }

    /** The view's left edge on the map, in pixels. */
    static int viewX() {
        return TileMap.viewTileX * TileMap.tileWidth - TileMap.offsetX;
    }

    @Test
    public void test1NewGamePutsThePlayerOnTheStartCellOfLevelOne() {
        play();
        assertEquals(1, BattleGame.currentLevel);
        assertEquals(20, TileMap.mapCols);
        assertEquals(20, BattleGame.player.tileX);
        assertEquals(24, BattleGame.player.tileY);
        assertEquals(3, BattleGame.player.direction);
        assertEquals(0, GameScreen.hudPage);
    }

    @Test
    public void test2ArrowsTurnAndWalkTheCameraFollowsAndTheRockStops() {
        play();
        GameActor player = BattleGame.player;
        press(UP, () -> player.direction == 0);
        assertEquals(24, player.tileY); // a new direction only turns
        press(UP, () -> player.tileY == 23);
        press(DOWN, () -> player.direction == 1);
        press(DOWN, () -> player.tileY == 24 && !player.moving);

        press(RIGHT, () -> player.direction == 3);
        int view = viewX();
        for (int x = 21; x <= 23; x++) {
            int next = x;
            press(RIGHT, () -> player.tileX == next && !player.moving);
        }
        assertEquals(view + 36, viewX());
        press(RIGHT); // the rock's cell is 24
        frames(10);
        assertEquals(23, player.tileX);
    }

    @Test
    public void test3HashSwitchesTheHudPage() {
        play();
        press('#', () -> GameScreen.hudPage == 1);
        press('#', () -> GameScreen.hudPage == 0);
    }

    @Test
    public void test4TheTorchTileAnimates() {
        play();
        Image shown = TileMap.tileImages[4];
        await(() -> TileMap.tileImages[4] != shown);
    }

    @Test
    public void test5AJumpOfTheCameraRedrawsTheMapOnTheTileGrid() {
        play();
        int[][] drawn = new int[2][24 * 24];
        onGameThread(() -> {
            assertNotEquals(0, TileMap.offsetX); // test2 left the view between two columns
            ActionHandler.focusUnit((byte)14, 0); // the script's op 22 at once: the Tower, bottom right
            TileMap.bufferImage.getRGB(drawn[0], 0, 24, 0, 0, 24, 24); // the buffer's first cell
            TileMap.tileImages[TileMap.tileIds[TileMap.viewTileY][TileMap.viewTileX] & 0x7F].getRGB(drawn[1], 0, 24, 0, 0, 24, 24);
        });
        assertArrayEquals(drawn[1], drawn[0]); // the view's first tile
    }

    @Test
    public void test5BWanderingActorAlsoWalksSideways() {
        play();
        onGameThread(() -> ActionHandler.addMover("村民", (byte)31, (byte)17, (byte)12, (byte)30, (byte)1, true, (byte)4)); // the script's op 13, wandering
        GameActor villager = BattleGame.findUnit((byte)31);
        await(() -> villager.tileX != 12);
    }
}
