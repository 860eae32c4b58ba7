package game.core;

import app.game.GameCanvas;
import app.game.MidiPlayer;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import java.util.function.BooleanSupplier;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Runs GameMIDlet in MicroEmulator's headless runner inside the test JVM (surefire gives each
 * test class a JVM of its own) and drives it as a player would: key presses, pause, resume.
 */
final class Emulator {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean started;

    static void start() {
        start(240, 320);
    }

    /** Starts GameMIDlet on a screen of the given size (the store is in memory: a first run). */
    static void start(int width, int height) {
        if (!started) { // GameCanvas is not touched before the emulator has its device
            started = true;
            Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "" + width, "" + height, "GameMIDlet"});
            await(() -> GameCanvas.instance != null && GameCanvas.instance.getTopScreen() != null);
        }
    }

    static MIDletAccess midlet() {
        return MIDletBridge.getMIDletAccess();
    }

    static DisplayAccess display() {
        return midlet().getDisplayAccess();
    }

    /**
     * Presses a key until the game's loop begins a frame (which reads it first), then releases it
     * and lets two frames pass. A key held longer acts again in menus after 300 ms
     * (GameScreen.isWithinRepeatDelay), which a slow frame (one that opens a MIDI player) may
     * reach.
     */
    static void press(int keyCode) {
        long frame = GameCanvas.instance.frameStart;
        display().keyPressed(keyCode);
        await(() -> GameCanvas.instance.frameStart != frame);
        sleep(5);
        display().keyReleased(keyCode);
        frames(2);
    }

    /**
     * Holds a key for 100 ms without waiting for frames: for a modal loop that polls the key state
     * itself and stops the game's frames meanwhile (Menu.awaitChoice), or a press that opens one.
     */
    static void hold(int keyCode) {
        display().keyPressed(keyCode);
        sleep(100);
        display().keyReleased(keyCode);
        sleep(50);
    }

    /**
     * Runs the task on the game's loop thread between two frames (as a pending screen that leaves
     * at once), so that it does not race the frame that moves the same units; waits for it.
     */
    static void onGameThread(Runnable task) {
        boolean[] done = {false};
        GameCanvas.instance.setPendingScreen(new app.game.GameScreen() {
            public void onShow() {
                GameCanvas.instance.popScreen(false);
                task.run();
                done[0] = true;
            }

            public void paintContent(javax.microedition.lcdui.Graphics g) {
            }

            public boolean handlePointer(int x, int y) {
                return false;
            }

            public void onKey(int keyCode) {
            }

            public void onDispose() {
            }
        });
        await(() -> done[0]);
    }

    /** Waits until the game's loop has begun n more frames. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            long frame = GameCanvas.instance.frameStart;
            await(() -> GameCanvas.instance.frameStart != frame);
        }
    }

    /** Starts the game if need be, answers the intro dialog with the given soft key and leaves "press any key". */
    static void toMenu(int introKey) {
        start();
        await(() -> TitleScreen.instance != null && TitleScreen.introShown == 1);
        if (top() == TitleScreen.instance.introDialog) {
            press(introKey, () -> top() == TitleScreen.instance);
        }
        press(RIGHT, () -> !TitleScreen.anyKeyPending);
    }

    /** Moves the title menu to the entry (right key) and opens it (fire). */
    static void open(int entry) {
        while (top() == TitleScreen.instance) {
            press(TitleScreen.instance.selectedIndex == entry ? FIRE : RIGHT);
        }
    }

    /**
     * Presses the key until the condition holds, three times at most: a key may be lost, as on a
     * phone (TitleScreen.onKey clears the key state at the end of every frame; a busy loop may not
     * see a short press).
     */
    static void press(int keyCode, BooleanSupplier done) {
        for (int i = 0; i < 3 && !done.getAsBoolean(); i++) {
            press(keyCode);
        }
        await(done);
    }

    /** A static field of a game class that the tests cannot reach by name (MidiPlayer's state). */
    static Object field(Class<?> owner, String name) {
        try {
            java.lang.reflect.Field f = owner.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** A field of a game object that the tests cannot reach by name, declared in its class or a superclass. */
    static Object field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                java.lang.reflect.Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        throw new RuntimeException("no field " + name);
    }

    /** Whether the game's MIDI player is started (MicroEmulator keeps that state without a sound device too). */
    static boolean musicPlaying() {
        Player player = (Player) field(MidiPlayer.class, "player");
        return player != null && player.getState() == Player.STARTED;
    }

    static int musicVolume() {
        return (Byte) field(MidiPlayer.class, "volume");
    }

    /** Byte 0 (the volume) of record 1 of the store "DarkBlood". */
    static int storedVolume() throws Exception {
        return storedRecord(1)[0];
    }

    /** A record of the store "DarkBlood" (1 the settings, 2-4 the save slots). */
    static byte[] storedRecord(int id) throws Exception {
        return store().getRecord(id);
    }

    /**
     * The store "DarkBlood", left open: MicroEmulator hands out one instance per store, and closing
     * it here would close it under the game, which may hold it open (RecordStoreHelper).
     */
    static RecordStore store() throws Exception {
        return RecordStore.openRecordStore("DarkBlood", false);
    }

    static app.game.GameScreen top() {
        return GameCanvas.instance.getTopScreen();
    }

    /** Waits up to thirty seconds for the condition (a loaded machine runs the game slowly); fails the test if it never holds. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting; top screen: " + (GameCanvas.instance == null ? null : top()));
            }
            sleep(1); // finely, so that press() lets go of a key within the frame that read it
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
