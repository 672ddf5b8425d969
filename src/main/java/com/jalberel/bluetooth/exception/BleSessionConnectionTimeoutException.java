/*
 * Checked exception for a device connection that timed out; besides the fixed message it keeps the
 * BluetoothDevice involved and the tickSeconds value, both returned by getters.
 */
package com.jalberel.bluetooth.exception;

import android.bluetooth.BluetoothDevice;

public class BleSessionConnectionTimeoutException
        extends Exception {

    private static final String Ble_Session_Connection_Timeout = "Device connection timeout";
    /**
     * Kept exactly as passed in, with no unit conversion or range check.
     */
    private final int tickSeconds;
    private final BluetoothDevice bluetoothDevice;

    public BleSessionConnectionTimeoutException(BluetoothDevice bluetoothDevice, int tickSeconds) {
        super(Ble_Session_Connection_Timeout);
        this.bluetoothDevice = bluetoothDevice;
        this.tickSeconds = tickSeconds;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public int getTickSeconds() {
        return tickSeconds;
    }
}
