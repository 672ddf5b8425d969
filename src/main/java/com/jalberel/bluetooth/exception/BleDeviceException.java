/*
 * Checked exception with a fixed message for a Bluetooth device failure; carries no other data.
 */
package com.jalberel.bluetooth.exception;

public class BleDeviceException
        extends Exception {

    private static final String Ble_Device_Exception = "Bluetooth device exception";

    public BleDeviceException() {
        super(Ble_Device_Exception);
    }
}
