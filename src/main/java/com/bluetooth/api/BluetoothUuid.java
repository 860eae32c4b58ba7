package com.bluetooth.api;

import java.util.UUID;

/**
 * JSR-82 UUID. The library serves one service: each UUID made becomes the static uuid, which
 * the service records carry.
 */
public class BluetoothUuid {
    /** The low 96 bits of the Bluetooth base UUID, 0000xxxx-0000-1000-8000-00805F9B34FB. */
    private static final String BASE = "00001000800000805F9B34FB";

    public static UUID uuid;

    /**
     * uuidValue is hex digits: up to 8 for a short UUID (on the base UUID), else up to 32.
     */
    public BluetoothUuid(String uuidValue, boolean shortUUID) {
        int digits = shortUUID ? 8 : 32;
        if (uuidValue.length() < 1 || uuidValue.length() > digits) {
            throw new IllegalArgumentException(uuidValue);
        }
        String hex = "00000000000000000000000000000000".substring(uuidValue.length(), digits)
                + uuidValue + (shortUUID ? BASE : "");
        uuid = new UUID(Long.parseUnsignedLong(hex.substring(0, 16), 16),
                Long.parseUnsignedLong(hex.substring(16), 16));
    }
}
