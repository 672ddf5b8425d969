/*
 * Receives BLE scan results and passes named devices that match a filter to the session callback,
 * as Device objects built by DeviceFactory. When a custom filter is set, it alone decides;
 * otherwise a device matches when its name starts with a fixed prefix. Nothing is passed on until
 * setBleSessionCallback has been called.
 */
package com.jalberel.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import java.util.List;

import kotlin.jvm.functions.Function1;

class LeScanCallbackImpl extends ScanCallback {
    private static final String DEFAULT_SCAN_FILTER_PREFIX = "JinMu";
    private Function1<BluetoothDevice, Boolean> customScanFilter;
    private BleSessionCallback bleSessionCallback;
    private final BleLogger logger;

    LeScanCallbackImpl(BleLogger bleLogger) {
        this.logger = bleLogger;
    }

    void setCustomScanFilter(Function1<BluetoothDevice, Boolean> customScanFilter) {
        this.customScanFilter = customScanFilter;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // Unnamed devices are skipped entirely, which also keeps the default filter's startsWith
        // from ever receiving null.
        if (bleSessionCallback != null && result.getDevice().getName() != null) {
            Device device = null;
            // When a custom filter is set and rejects a device, the default filter is not tried,
            // because the else branch also requires the custom filter to be null.
            if (customScanFilter != null && customScanFilter.invoke(result.getDevice())) {
                device = DeviceFactory.BuildDevice(result);
            } else {
                if (customScanFilter == null && buildDefaultScanFilter(DEFAULT_SCAN_FILTER_PREFIX).invoke(result.getDevice())) {
                    device = DeviceFactory.BuildDevice(result);
                }
            }
            if (device != null) {
                bleSessionCallback.onBleLeScan(device);
            }
            // This state is sent for every named result, matched or not, so the callback receives
            // SCANNING again and again.
            bleSessionCallback.onBleScanStateChanged(ScanState.SCANNING);

            if (logger != null) {
                logger.info("DeviceName=" + result.getDevice().getName() + " DeviceMac=" + result.getDevice().getAddress());
            }
        }
        super.onScanResult(callbackType, result);
    }

    private Function1<BluetoothDevice, Boolean> buildDefaultScanFilter(String prefix) {
        return device -> device.getName().startsWith(prefix);
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        super.onBatchScanResults(results);
    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
    }

    void setBleSessionCallback(BleSessionCallback bleSessionCallback) {
        this.bleSessionCallback = bleSessionCallback;
    }

}
