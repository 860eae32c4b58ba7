package game.core;

import app.game.GameCanvas;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import java.util.function.BooleanSupplier;

/**
 * Runs GameMIDlet in MicroEmulator's headless runner inside the test JVM (surefire gives each
 * test class a JVM of its own) and drives it as a player would: key presses, pause, resume.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void start() {
        if (GameCanvas.instance == null) {
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"});
            await(() -> GameCanvas.instance != null && GameCanvas.instance.getTopScreen() != null);
        }
    }

    static MIDletAccess midlet() {
        return MIDletBridge.getMIDletAccess();
    }

    static DisplayAccess display() {
        return midlet().getDisplayAccess();
    }

    /** Presses and releases a key, holding it for a few frames of the game's loop. */
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        sleep(80);
        display().keyReleased(keyCode);
        sleep(80);
    }

    static app.game.GameScreen top() {
        return GameCanvas.instance.getTopScreen();
    }

    /** Waits up to ten seconds for the condition; fails the test if it never holds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting; top screen: " + (GameCanvas.instance == null ? null : top()));
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
