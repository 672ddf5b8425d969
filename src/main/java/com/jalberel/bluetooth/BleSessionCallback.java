package com.jalberel.bluetooth;

/**
 * BleSession reports scans and connection states through this callback.
 */
public interface BleSessionCallback {
    /**
     * A scanned device that passed the scan filter.
     */
    void onBleLeScan(Device device);

    /**
     * The GATT connection states of BluetoothProfile (0 to 3), and
     * BleSession.BLUETOOTH_CONNECTION_STATE_READY once the device takes commands.
     */
    void onBluetoothConnectionStateChanged(int state, Exception exception);

    void onBleScanStateChanged(ScanState scanState);
}
