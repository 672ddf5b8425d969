/*
 * Builds a Device from a BLE scan result. Address and name come from the BluetoothDevice. Version,
 * capability flags and the customized code come from the first manufacturer-specific data entry,
 * but only when the raw advertisement has 0x11 at byte 7 and that entry holds at least 14 bytes;
 * otherwise fixed defaults are used.
 */
package com.jalberel.bluetooth;

import android.bluetooth.le.ScanResult;
import android.util.SparseArray;

import java.util.Objects;

/**
 * 设备工厂
 */
public class DeviceFactory {

    public static Device BuildDevice(ScanResult result) {
        DefaultDevice defaultDevice = new DefaultDevice();
        defaultDevice.device = result.getDevice();
        defaultDevice.mac = result.getDevice().getAddress();
        defaultDevice.name = result.getDevice().getName();
        // A result with no scan record throws NullPointerException here instead of falling back to
        // defaults.
        byte[] raw = Objects.requireNonNull(result.getScanRecord()).getBytes();
        if (raw == null || raw.length <= 7 || raw[7]!=(byte) 0x11) {
            buildDefaultDevice(defaultDevice);
        }else {
            SparseArray<byte[]> manufacturerData = result.getScanRecord().getManufacturerSpecificData();
            // valueAt(0) takes the first entry of the SparseArray, which is the one with the
            // lowest manufacturer id.
            byte[] bytes = (manufacturerData != null && manufacturerData.size() > 0) ? manufacturerData.valueAt(0) : null;
            if (bytes == null || bytes.length < 14) {
                buildDefaultDevice(defaultDevice);
            } else {
                buildDeviceFromManufacturerData(defaultDevice,bytes);
            }
        }
        return defaultDevice;
    }


    private static void buildDefaultDevice(DefaultDevice defaultDevice) {
        defaultDevice.specVersion=1;
        defaultDevice.enabledBluetooth=true;
        defaultDevice.enabledUsb=false;
        defaultDevice.enabledCharging=false;
        defaultDevice.customizedCode="00";
    }

    private static void buildDeviceFromManufacturerData(DefaultDevice defaultDevice, byte[] manufacturerData) {
        // Byte 11 is a bit mask: bit 0 is Bluetooth, bit 1 is USB and bit 2 is charging. For
        // example, 0x05 sets Bluetooth and charging but not USB.
        defaultDevice.specVersion = manufacturerData[4]&0xFF;
        defaultDevice.enabledBluetooth = (manufacturerData[11] & 0x01) == 0x01;
        defaultDevice.enabledUsb = (manufacturerData[11] & 0x02) == 0x02;
        defaultDevice.enabledCharging = (manufacturerData[11] & 0x04) == 0x04;
        // %c turns each byte into one character, e.g. bytes 0x30 and 0x31 give "01".
        defaultDevice.customizedCode = String.format("%1c%1c",manufacturerData[12], manufacturerData[13]);
    }
}
