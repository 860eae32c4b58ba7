/*
 * Stand-in for the host program: org.meteoroid.core.h, the message bus of the J2ME runtime for
 * Android that com.bluetooth.api plugs into. Only the members the library calls, plus deliver(),
 * through which the host (or a test) hands a Message to the registered consumers.
 */
package org.meteoroid.core;

import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class h {
    /** A consumer of the host's messages, e.g. 47880, an activity result. */
    public interface a_2 {
        boolean consume(Message msg);
    }

    private static final List<a_2> consumers = new CopyOnWriteArrayList<a_2>();

    /** Registers a consumer. */
    public static void a(a_2 consumer) {
        consumers.add(consumer);
    }

    /** Names a message for the host's logs; the stand-in keeps no names. */
    public static void e(int what, String name) {
    }

    /** Hands msg to each consumer in turn until one consumes it. */
    public static boolean deliver(Message msg) {
        for (a_2 consumer : consumers) {
            if (consumer.consume(msg)) {
                return true;
            }
        }
        return false;
    }
}
