/*
 * Plain holder that implements Device. DeviceFactory writes its package-private fields directly
 * after construction, and each getter returns its field unchanged, so any field the factory does
 * not set stays null, 0 or false.
 */
package com.jalberel.bluetooth;

import android.bluetooth.BluetoothDevice;

public class DefaultDevice implements Device {
    BluetoothDevice device;
    String mac;
    String name;
    int specVersion;
    boolean enabledBluetooth;
    boolean enabledUsb;
    boolean enabledCharging;
    /**
     * Two characters formatted from manufacturer data bytes 12 and 13, or "00" when the factory
     * falls back to defaults.
     */
    String customizedCode;

    @Override
    public BluetoothDevice getBluetoothDevice() {
        return this.device;
    }

    @Override
    public String getMac() {
        return this.mac;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public int getSpecVersion() {
        return this.specVersion;
    }

    @Override
    public boolean enabledBluetooth() {
        return this.enabledBluetooth;
    }

    @Override
    public boolean enabledUSB() {
        return this.enabledUsb;
    }

    @Override
    public boolean enabledCharging() {
        return this.enabledCharging;
    }

    @Override
    public String getCustomizedCode() {
        return this.customizedCode;
    }
}
