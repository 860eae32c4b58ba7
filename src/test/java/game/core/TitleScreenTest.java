package game.core;

import static game.core.Emulator.*;
import static org.junit.Assert.*;

import app.game.GameCanvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start with sound on, the title menu, pause and resume (in this order, in one run of the game). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleScreenTest {
    @Test
    public void test1IntroSoundOnThenAnyKeyShowsTheMenu() {
        toMenu(SOFT_LEFT);
        assertSame(TitleScreen.instance, top());
        assertEquals(0, TitleScreen.instance.selectedIndex); // the key only took the prompt away
        assertTrue(musicPlaying());
        assertEquals(80, musicVolume());
    }

    @Test
    public void test2LeftAndRightCycleTheSixEntries() {
        toMenu(SOFT_LEFT);
        TitleScreen title = TitleScreen.instance;
        for (int i = 1; i <= 6; i++) {
            int next = i % 6;
            press(RIGHT, () -> title.selectedIndex == next);
        }
        press(LEFT, () -> title.selectedIndex == 5);
        press(RIGHT, () -> title.selectedIndex == 0);
    }

    @Test
    public void test3PauseStopsTheMusicAndResumeBringsItBackAtTheSavedVolume() throws Exception {
        toMenu(SOFT_LEFT);
        TitleScreen title = TitleScreen.instance;
        open(2);
        await(() -> top() == title.volumeMenu);
        press(LEFT, () -> musicVolume() == 70);
        press(SOFT_RIGHT, () -> top() == title);
        assertEquals(70, storedVolume());

        midlet().pauseApp();
        assertTrue(GameCanvas.paused);
        assertFalse(musicPlaying());
        midlet().startApp();
        assertTrue(musicPlaying());
        assertEquals(70, musicVolume());
        assertTrue(GameCanvas.paused); // the pause screen stays until a key
        press(RIGHT, () -> !GameCanvas.paused);
        assertEquals(2, title.selectedIndex); // the key only took the pause screen away
    }
}
