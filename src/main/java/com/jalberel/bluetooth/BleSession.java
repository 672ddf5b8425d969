/*
 * Runs the app side of one BLE device link: initBluetooth finds the adapter, a scan reports
 * filtered devices through the session callback, connectBluetoothDevice opens GATT, and the GATT
 * callback then discovers the service, switches notifications on and reports
 * BLUETOOTH_CONNECTION_STATE_READY. The write characteristic stored on the way is what sendCommand
 * writes to, and every notified value goes through handleCommandResult to the command-result
 * callback. Commands need that order of calls: before the write characteristic is found, or after
 * closeBluetooth, sendCommand only logs and returns. The measure command also queues a timeout
 * task on a main-looper handler, which a later measurement result settles.
 */
package com.jalberel.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.os.Looper;

import com.jalberel.bluetooth.exception.BleDeviceException;
import com.jalberel.bluetooth.exception.BleSessionConnectionFailedException;
import com.jalberel.bluetooth.exception.ExecuteCommandTimeoutException;
import com.jalberel.bluetooth.exception.InvalidCommandResultDataException;
import com.jalberel.bluetooth.exception.InvalidPayloadException;
import com.jalberel.bluetooth.exception.NoBluetoothSupportOnHostException;
import com.jalberel.bluetooth.exception.UnexpectedCommandResultException;
import com.jalberel.logger.JinMuLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import kotlin.jvm.functions.Function1;

/**
 * 蓝牙会话: scans for devices, holds the GATT connection to one of them, writes commands to it and
 * hands each result it notifies to the command-result callback.
 */
public class BleSession {
    /**
     * The GATT callback looks the service and its two characteristics up by these UUIDs;
     * CLIENT_CHARACTERISTIC_CONFIG_UUID names the descriptor that onServicesDiscovered writes to
     * switch notifications on.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Reported after BluetoothProfile's connection states, once the service is discovered and its
     * notifications are on: the device then takes commands.
     */
    public static final int BLUETOOTH_CONNECTION_STATE_READY = 4;

    private final Activity activity;
    private final JinMuLogger logger = new JinMuLogger();
    private final LeScanCallbackImpl leScanCallback = new LeScanCallbackImpl(logger);
    /**
     * Built on the main looper, so its timeout messages are handled on the main thread whichever
     * thread sendCommand runs on.
     */
    private final ExecuteCommandTimeoutHandler executeCommandTimeoutHandler = new ExecuteCommandTimeoutHandler(Looper.getMainLooper());
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set by connectBluetoothDevice and cleared only by closeBluetooth; disconnectBluetoothDevice
     * keeps it, so the GATT callback can still report the disconnection.
     */
    private BluetoothGatt bluetoothGatt;
    /**
     * Set once the service is discovered; together with bluetoothGatt it is what sendCommand
     * checks before writing.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private BleSessionCallback bleSessionCallback;
    private BleCommandResultCallback bleCommandResultCallback;

    private BleSession(Activity activity) {
        this.activity = activity;
    }

    public static BleSession createBleSession(Activity activity) {
        return new BleSession(activity);
    }

    /**
     * Must run before startScanBluetoothDevice, which uses the adapter without a null check; a
     * missing manager and a missing adapter both end in NoBluetoothSupportOnHostException.
     */
    public void initBluetooth() throws NoBluetoothSupportOnHostException {
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            throw new NoBluetoothSupportOnHostException();
        }
    }

    public void setBleSessionCallback(BleSessionCallback bleSessionCallback) {
        this.bleSessionCallback = bleSessionCallback;
        // The scan callback keeps its own reference, so scanned devices reach the same callback as
        // connection states.
        leScanCallback.setBleSessionCallback(bleSessionCallback);
    }

    public void setBleCommandResultCallback(BleCommandResultCallback bleCommandResultCallback) {
        this.bleCommandResultCallback = bleCommandResultCallback;
    }

    /**
     * Devices that the filter accepts reach BleSessionCallback.onBleLeScan.
     */
    public void startScanBluetoothDevice(Function1<BluetoothDevice, Boolean> customScanFilter) {
        // The filter is set before the scan starts, so results of this scan are judged by this
        // filter.
        leScanCallback.setCustomScanFilter(customScanFilter);
        bluetoothAdapter.getBluetoothLeScanner().startScan(leScanCallback);
    }

    public void stopScanBluetoothDevice() {
        // Tolerates a session that was never initialised or an adapter that returns no scanner, so
        // closeBluetooth can call it at any time.
        BluetoothLeScanner scanner = bluetoothAdapter == null ? null : bluetoothAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(leScanCallback);
        }
    }

    public void connectBluetoothDevice(BluetoothDevice device) throws BleSessionConnectionFailedException {
        // autoConnect false asks for a direct connection; the outcome arrives later in
        // onConnectionStateChange, and a null return means no connection was started.
        bluetoothGatt = device.connectGatt(activity, false, bluetoothGattCallback);
        if (bluetoothGatt == null) {
            throw new BleSessionConnectionFailedException();
        }
    }

    public void disconnectBluetoothDevice() {
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
    }

    public void closeBluetooth() {
        stopScanBluetoothDevice();
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            // Clearing both makes a later sendCommand log and return instead of writing to a
            // closed connection.
            bluetoothGatt = null;
            writeCharacteristic = null;
        }
    }

    /**
     * The measure command waits for the first measurement result; one that comes too late reaches
     * the command-result callback as ExecuteCommandTimeoutException.
     */
    public void sendCommand(byte[] command) {
        if (bluetoothGatt == null || writeCharacteristic == null) {
            logger.error("sendCommand: no device is ready");
            return;
        }
        // Compared by content because buildMeasureCommand builds a new array on each call; only
        // the start argument matches, so the stop command, which differs in its last byte, queues
        // no timeout task.
        if (Arrays.equals(command, CommandBuilder.buildMeasureCommand())) {
            executeCommandTimeoutHandler.obtainMessage(ExecuteCommandTimeoutHandler.ExecuteCommandTimeout,
                    CommandResultParser.COMMAND_NAME_IR5160_MEASUREMENT_DATA).sendToTarget();
        }
        // The bytes are set on the characteristic first, since writeCharacteristic sends whatever
        // value the characteristic holds.
        writeCharacteristic.setValue(command);
        bluetoothGatt.writeCharacteristic(writeCharacteristic);
    }

    private void notifyConnectionStateChanged(int state, Exception exception) {
        logger.info("ConnectionState=" + state);
        if (bleSessionCallback != null) {
            bleSessionCallback.onBluetoothConnectionStateChanged(state, exception);
        }
    }

    /**
     * Package-private so tests can feed raw frames in as if notified. The checks run in order and
     * the first failing one names the exception: checksum, the device's exception result, an
     * unknown identity, then an empty payload. Only a result that passes all of them settles
     * pending timeout tasks. For example the test frame 0xa5 0x60 1 2 3 passes the first three
     * checks but parses with no payload, so it gets InvalidPayloadException.
     */
    void handleCommandResult(byte[] rawData) {
        // Parsed before the checksum is checked, so the callback gets the parsed result together
        // with whichever exception applies.
        CommandResult commandResult = CommandResultParser.fromRawData(rawData);
        Exception exception = null;
        if (!CommandResultParser.checksumRawData(rawData)) {
            exception = new InvalidCommandResultDataException(commandResult);
        } else if (CommandResultParser.COMMAND_NAME_EXCEPTION_ON_MEASUREMENT.equals(commandResult.getName())) {
            exception = new BleDeviceException();
        } else if (CommandResultParser.COMMAND_NAME_UNKNOWN.equals(commandResult.getName())) {
            exception = new UnexpectedCommandResultException(commandResult);
        } else if (commandResult.getPayload().length == 0) {
            exception = new InvalidPayloadException(commandResult);
        } else {
            // Done can take the task off the list (the timeout test finds it empty afterwards), so
            // the loop walks a copy. A positive tick count yields ExecuteCommandTimeoutException;
            // if several tasks return one, the last task's exception is the one passed on.
            for (ExecuteCommandTimeoutHandler.CommandTask task : new ArrayList<>(executeCommandTimeoutHandler.getCommandTaskList())) {
                int tickSeconds = task.Done(commandResult.getName());
                if (tickSeconds > 0) {
                    exception = new ExecuteCommandTimeoutException(commandResult.getName(), tickSeconds);
                }
            }
        }
        // With no callback set, the parsed result is dropped.
        if (bleCommandResultCallback != null) {
            bleCommandResultCallback.onCommandResult(commandResult, exception);
        }
    }

    private final BluetoothGattCallback bluetoothGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Every state change is passed on, with a connection-failed exception when status is
            // not GATT_SUCCESS, so the state and its cause arrive together.
            notifyConnectionStateChanged(newState,
                    status == BluetoothGatt.GATT_SUCCESS ? null : new BleSessionConnectionFailedException());
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery starts only on CONNECTED; its result comes back in
                // onServicesDiscovered.
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            // Without the service there is nothing to command, so the link is dropped and the
            // disconnection comes back through onConnectionStateChange.
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                gatt.disconnect();
                return;
            }
            writeCharacteristic = service.getCharacteristic(WRITE_CHARACTERISTIC_UUID);
            BluetoothGattCharacteristic notifyCharacteristic = service.getCharacteristic(NOTIFY_CHARACTERISTIC_UUID);
            // Notifications need both the local flag and the descriptor write to the device; READY
            // is reported only when that write succeeds in onDescriptorWrite.
            gatt.setCharacteristicNotification(notifyCharacteristic, true);
            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                notifyConnectionStateChanged(BLUETOOTH_CONNECTION_STATE_READY, null);
            } else {
                gatt.disconnect();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification is handled as one whole frame.
            handleCommandResult(characteristic.getValue());
        }
    };
}
