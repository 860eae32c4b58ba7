package game.core;

import static game.core.Emulator.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class ExitTest {
    @Test
    public void exitAsksThenEndsTheMidlet() {
        toMenu(SOFT_LEFT);
        open(5);
        await(() -> top() == TitleScreen.instance.exitDialog);
        display().keyPressed(FIRE); // "yes": the loop ends, so no frames follow to wait for
        // MicroEmulator runs its launcher when a MIDlet ends (the window run exits, with --quit)
        await(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
