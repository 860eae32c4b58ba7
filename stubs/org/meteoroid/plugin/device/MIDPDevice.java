/*
 * Stand-in for the host program: org.meteoroid.plugin.device.MIDPDevice, the J2ME runtime for
 * Android's device. uv is the Bluetooth friendly name set in the runtime's settings; the empty
 * string literal means none.
 */
package org.meteoroid.plugin.device;

public class MIDPDevice {
    public String uv = "";
}
