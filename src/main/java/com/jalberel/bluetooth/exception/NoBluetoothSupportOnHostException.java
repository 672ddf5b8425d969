/*
 * Checked exception with a fixed message for a host that offers no Bluetooth support at all.
 */
package com.jalberel.bluetooth.exception;

public class NoBluetoothSupportOnHostException
        extends Exception {

    private static final String Host_Unsupported = "Bluetooth is not supported on host";

    public NoBluetoothSupportOnHostException() {
        super(Host_Unsupported);
    }
}
