/*
 * Stand-in for the host program: org.meteoroid.core.c, which holds the J2ME runtime for Android's
 * device object in su (an org.meteoroid.plugin.device.MIDPDevice).
 */
package org.meteoroid.core;

public final class c {
    public static Object su;
}
