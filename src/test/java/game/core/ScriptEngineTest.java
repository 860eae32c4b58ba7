package game.core;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Hashtable;
import org.junit.Before;
import org.junit.Test;

/**
 * The script engine's rules on small scripts built here in the file layout of a script body
 * (../shared/notes/6-script-map.md), run as the level's loop scripts (mode 2) or as an event script
 * (mode 1) through Script, without the game. Steps used: condition 2 (variable == value), action 0
 * (variable = value), action 46 with slot 0 (does nothing but pause), action 21 (the countdown). The
 * play screen's rule that no script runs while a waiting key is left: ScriptedPlayTest test4. Action 7
 * adds to a resource (BattleGame.resources) or takes from it.
 */
public class ScriptEngineTest {
    static final byte[] PAUSE = {3, 46, 0, 0}, END = {5};

    static byte[] is(int kind, int var, int value) {
        return new byte[] {(byte)kind, 2, (byte)var, (byte)value};
    }

    static byte[] set(int var, int value) {
        return new byte[] {3, 0, (byte)var, (byte)value};
    }

    static byte[] body(byte[]... steps) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(steps.length);
        for (byte[] step : steps) {
            out.write(step, 0, step.length);
        }
        return out.toByteArray();
    }

    static byte[] nest(byte[]... steps) {
        byte[] body = body(steps), step = new byte[body.length + 1];
        step[0] = 4;
        System.arraycopy(body, 0, step, 1, body.length);
        return step;
    }

    static Script script(byte[]... steps) throws Exception {
        Constructor<Script> c = Script.class.getDeclaredConstructor(DataInputStream.class);
        c.setAccessible(true);
        return c.newInstance(new DataInputStream(new ByteArrayInputStream(body(steps))));
    }

    static void set(String name, Object value) throws Exception {
        Field f = Script.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Makes the scripts the level's loop scripts. */
    static void loops(Script... scripts) throws Exception {
        set("scripts", scripts);
        set("index", 0);
    }

    /** One frame of the play screen in mode 2 (which runs none while a waiting key is in Script.cache). */
    static boolean frame() {
        return Script.isCacheEmpty() && Script.runMode((byte)2);
    }

    static byte var(int v) {
        return BattleGame.saveBuffer[v];
    }

    @Before
    public void reset() {
        BattleGame.saveBuffer = new byte[128];
        Script.cache = new Hashtable();
        Script.executing = false;
        Script.setMode((byte)2);
    }

    @Test
    public void conditionsGateTheStepsAfterThemAndAFailedOneLetsTheNextScriptRun() throws Exception {
        loops(script(is(0, 1, 1), set(2, 1), is(1, 3, 1), set(4, 1)), script(set(5, 1)));
        frame();
        assertEquals(0, var(2));
        assertEquals(1, var(5));
        BattleGame.saveBuffer[1] = 1;
        BattleGame.saveBuffer[3] = 1; // kind 1: must not hold
        frame();
        assertEquals(1, var(2));
        assertEquals(0, var(4));
        BattleGame.saveBuffer[3] = 0;
        frame(); // the failed script starts again from its first step
        assertEquals(1, var(4));
        assertFalse(Script.isExecuting());
    }

    @Test
    public void anyOfARunNeedsOneMember() throws Exception {
        loops(script(is(2, 1, 1), is(2, 2, 1), set(3, 1)));
        frame();
        assertEquals(0, var(3));
        BattleGame.saveBuffer[2] = 1;
        frame();
        assertEquals(1, var(3));
    }

    @Test
    public void aNestedBlockIsSkippedWhenItsConditionFailsAndResumesInsideAfterAPause() throws Exception {
        loops(script(nest(is(0, 1, 1), set(2, 1), PAUSE, set(2, 2)), set(3, 1)));
        frame();
        assertEquals(0, var(2));
        assertEquals(1, var(3));
        BattleGame.saveBuffer[1] = 1;
        BattleGame.saveBuffer[3] = 0;
        assertTrue(frame()); // paused inside the block
        assertEquals(1, var(2));
        assertEquals(0, var(3));
        assertTrue(Script.isExecuting()); // a paused script holds the player's keys
        frame();
        assertEquals(2, var(2));
        assertEquals(1, var(3));
        assertFalse(Script.isExecuting());
    }

    @Test
    public void anEndMarkerInANestedBlockEndsTheEventScriptAndFreesTheKeys() throws Exception {
        set("current", script(nest(is(0, 1, 1), set(2, 1), END), set(3, 1)));
        BattleGame.saveBuffer[1] = 1;
        Script.setMode((byte)1);
        Script.runCurrent();
        assertEquals(1, var(2));
        assertEquals(0, var(3));
        assertEquals(2, Script.mode); // back to the loop scripts
        assertFalse(Script.isExecuting());
    }

    @Test
    public void aCountdownPutsItsWaitingKeyButOnlyAPauseStopsTheScript() throws Exception {
        loops(script(new byte[] {3, 21, 0, 1}, set(2, 1), PAUSE, set(3, 1))); // a 1 s countdown
        assertTrue(frame());
        assertTrue(Script.containsKey(Strings.timerWait));
        assertEquals(1, var(2));
        assertEquals(0, var(3));
        frame();
        assertEquals(0, var(3)); // no script runs while the key waits
        Script.remove(Strings.timerWait); // as the play screen does when the countdown ends
        frame();
        assertEquals(1, var(3));
        assertFalse(Script.isExecuting());
    }

    @Test
    public void aNegativeAmountTakesFromTheResource() throws Exception {
        BattleGame.resources = new int[128];
        BattleGame.resources[1] = 100;
        loops(script(new byte[] {3, 7, 0, 0, 0, 1, -1, -1, -1, -30})); // diamonds, -30
        frame();
        assertEquals(70, BattleGame.resources[1]);
    }
}
