package com.bluetooth.api;

import javax.microedition.io.ConnectionNotifier;

/**
 * Notifier that hands out L2capConnection objects.
 */
public interface L2capServer extends ConnectionNotifier {
	public abstract L2capConnection getL2capConnection();
}
