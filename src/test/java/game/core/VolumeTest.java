/*
 * Checks that turning the sound off at the intro stores volume 0 and that slider steps are stored
 * only on leaving the slider. It then shows that initGame restores the stored volume, not the one
 * held in memory.
 */
package game.core;

import static game.core.Emulator.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class VolumeTest {
    @Test
    public void soundOffThenTheSliderStepsAreSavedAndReadBackAtStart() throws Exception {
        start();
        await(() -> TitleScreen.instance != null && top() == TitleScreen.instance.introDialog);
        assertEquals(80, storedVolume()); // the first run seeds the store with the default
        toMenu(SOFT_RIGHT);
        assertEquals(0, storedVolume());
        assertFalse(musicPlaying());

        TitleScreen title = TitleScreen.instance;
        open(2);
        await(() -> top() == title.volumeMenu);
        for (int step = 10; step <= 30; step += 10) {
            int volume = step;
            press(RIGHT, () -> musicVolume() == volume);
        }
        assertTrue(musicPlaying());
        assertEquals(0, storedVolume()); // saved on leaving the slider
        press(SOFT_RIGHT, () -> top() == title);
        assertEquals(30, storedVolume());

        // 80 is put in memory first, so the 30 reported after initGame must come from the store.
        BattleGame.setVolume((byte) 80, false);
        BattleGame.initGame(); // as on the next start
        assertEquals(30, BattleGame.getVolume());
        assertEquals(30, musicVolume());
    }
}
