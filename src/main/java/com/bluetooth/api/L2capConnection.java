/*
 * Packet connection over a stream connection: MTU queries, whole-packet send and receive, and a
 * readiness check; the MTU fields are implicit static constants.
 */
package com.bluetooth.api;

import javax.microedition.io.StreamConnection;

import java.io.IOException;

public interface L2capConnection extends StreamConnection {
    public abstract int getTransmitMtu();

    public abstract int getReceiveMtu();

    public abstract void send(byte[] data) throws IOException;

    public abstract int receive(byte[] data) throws IOException;

    public abstract boolean ready();

    public final int DEFAULT_MTU = 0x2A0;
    public final int MINIMUM_MTU = 0x30;

}
