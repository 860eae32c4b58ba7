/*
 * A connection whose getL2capConnection hands out an L2capConnection.
 */
package com.bluetooth.api;

import javax.microedition.io.Connection;

public interface L2capServer extends Connection {
	public abstract L2capConnection getL2capConnection();
}
