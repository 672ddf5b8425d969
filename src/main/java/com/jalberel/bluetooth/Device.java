/*
 * Read-only view of a scanned device's address, name and capability flags, as built by
 * DeviceFactory.
 */
package com.jalberel.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface Device {
    BluetoothDevice getBluetoothDevice();

    String getMac();

    String getName();

    int getSpecVersion();

    boolean enabledBluetooth();

    boolean enabledUSB();

    boolean enabledCharging();

    String getCustomizedCode();
}
