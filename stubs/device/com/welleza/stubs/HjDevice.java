// Stand-in for an HJ pulse device, not the device itself: it lives on Robolectric's Bluetooth
// shadows, advertises to the scans that are running, accepts a GATT connection with the service
// that BleSession looks for, answers the commands that CommandBuilder builds and, on the measure
// command, streams measurement frames of a pulse wave built from its heart rate until either stop
// command. Frames go out one a millisecond, faster than the device's 40 a second.
package com.welleza.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.jalberel.bluetooth.BleSession;
import com.jalberel.bluetooth.CommandBuilder;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HjDevice {
    /** The pulse wave is sampled at the rate that HrUtils assumes, five samples a frame. */
    private static final int SAMPLES_PER_SECOND = 200;
    private static final int SAMPLES_PER_FRAME = 5;
    private static final int PULSE_BASELINE = 1_000_000;
    private static final int PULSE_AMPLITUDE = 20_000;
    /** The first payload byte of a frame taken with wrong posture. */
    private static final byte WRONG_POSTURE = 31;

    public final BluetoothDevice bluetoothDevice;
    private final int heartRate;
    private final boolean postureCorrect;
    /** Every command written to the device, in order. */
    public final List<byte[]> commands = new CopyOnWriteArrayList<>();
    private volatile Thread streamer;
    private int sampleIndex;

    public HjDevice(String name, String mac, int heartRate, boolean postureCorrect) {
        this.heartRate = heartRate;
        this.postureCorrect = postureCorrect;
        bluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(bluetoothDevice).setName(name);
        shadowOf(bluetoothDevice).setGattConnectionInterceptor(this::acceptConnection);
    }

    /** Hands one advertisement (flags and the complete local name) to each running scan. */
    public void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        byte[] name = bluetoothDevice.getName().getBytes(StandardCharsets.US_ASCII);
        byte[] advertisement = new byte[5 + name.length];
        advertisement[0] = 2;
        advertisement[1] = 0x01;
        advertisement[2] = 0x06;
        advertisement[3] = (byte) (name.length + 1);
        advertisement[4] = 0x09;
        System.arraycopy(name, 0, advertisement, 5, name.length);
        ScanResult result = new ScanResult(bluetoothDevice, ScanRecord.parseFromBytes(advertisement), -60, 0);
        for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    public boolean isStreaming() {
        return streamer != null;
    }

    private void acceptConnection(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(BleSession.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notifyCharacteristic = new BluetoothGattCharacteristic(BleSession.NOTIFY_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(BleSession.CLIENT_CHARACTERISTIC_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notifyCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleSession.WRITE_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notifyCharacteristic);
        BluetoothGattCallback app = shadowGatt.getGattCallback();
        // Sees each write of the app and forwards all that the shadow reports to the app's callback.
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                app.onConnectionStateChange(gatt, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                app.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(gatt, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                app.onCharacteristicWrite(gatt, characteristic, status);
                answer(characteristic.getValue(), () -> stream(gatt, notifyCharacteristic, app));
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(bluetoothDevice.getAddress()));
    }

    private void answer(byte[] command, Runnable stream) {
        if (Arrays.equals(command, CommandBuilder.buildMeasureCommand())) {
            streamer = new Thread(stream);
            streamer.start();
        } else if (Arrays.equals(command, CommandBuilder.buildStopMeasureCommand())
                || Arrays.equals(command, CommandBuilder.buildStopErrorMeasureCommand())) {
            streamer = null;
        }
        commands.add(command);
    }

    /** Frames as CommandResultParser reads them: head, identity 0x60, 15 payload bytes, direction 0xa5. */
    private void stream(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, BluetoothGattCallback app) {
        while (streamer == Thread.currentThread()) {
            byte[] frame = new byte[18];
            frame[0] = (byte) 0xaa;
            frame[1] = (byte) 0x60;
            for (int i = 0; i < SAMPLES_PER_FRAME; i++) {
                // The device reports the light it receives: the more blood, the lower the value.
                int raw = (1 << 21) - 1 - pulse(sampleIndex++);
                frame[2 + 3 * i] = (byte) (raw >> 16);
                frame[3 + 3 * i] = (byte) (raw >> 8);
                frame[4 + 3 * i] = (byte) raw;
            }
            if (!postureCorrect) {
                frame[2] = WRONG_POSTURE;
            }
            frame[17] = (byte) 0xa5;
            characteristic.setValue(frame);
            app.onCharacteristicChanged(gatt, characteristic, frame);
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private int pulse(int index) {
        double beats = index * heartRate / (60.0 * SAMPLES_PER_SECOND);
        return PULSE_BASELINE + (int) (PULSE_AMPLITUDE * Math.sin(2 * Math.PI * beats));
    }
}
