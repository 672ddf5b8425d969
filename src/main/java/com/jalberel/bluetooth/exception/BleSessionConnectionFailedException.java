/*
 * Checked exception with a fixed message reporting that connecting to the device failed; it
 * carries no further details.
 */
package com.jalberel.bluetooth.exception;

public class BleSessionConnectionFailedException
        extends Exception {

    private static final String Ble_Session_Connection_Failed = "Failed to connect to device";

    public BleSessionConnectionFailedException() {
        super(Ble_Session_Connection_Failed);
    }
}
