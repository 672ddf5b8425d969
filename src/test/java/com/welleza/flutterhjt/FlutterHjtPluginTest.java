/*
 * Exercises the app end to end through the flutter_hjt channel of a started MainActivity: each
 * call builds a MethodCall, sends it and returns what the handler answered. HjDevice objects
 * advertise when told, stream frames while measuring and keep the commands they receive, so tests
 * can check what the plugin sent. Measurement tests run in real time: runUntil alternates sleeping
 * with idling the main looper until a condition holds or 30 seconds pass.
 */
package com.welleza.flutterhjt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.util.Base64;

import com.jalberel.bluetooth.CommandBuilder;
import com.welleza.beautycenter.MainActivity;
import com.welleza.stubs.HjDevice;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The jobs of the app, each through MainActivity, GeneratedPluginRegistrant and channel
 * flutter_hjt, with HJ device stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHjtPluginTest {
    /**
     * Returned by call when the handler gave no answer before send returned, so a late or missing
     * answer shows in the assertion.
     */
    private static final String NO_ANSWER = "no answer";

    private MainActivity activity;
    private HjDevice first;
    private HjDevice second;
    private HjDevice other;

    @Before
    public void setUp() {
        // Bluetooth is switched on before the activity starts, so the plugin finds an enabled
        // adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // setup() runs the activity lifecycle, so the plugin is registered before the first call.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The third argument is the heart rate that the measurement test expects back (90 for
        // second); the fourth is whether posture is correct, as the slouched device shows. other,
        // named BP-0003, is logged by scans but never listed or connected.
        first = new HjDevice("HJ-A001", "00:11:22:33:44:01", 72, true);
        second = new HjDevice("HJ-A002", "00:11:22:33:44:02", 90, true);
        other = new HjDevice("BP-0003", "00:11:22:33:44:03", 70, true);
    }

    private Object call(String method, String... arguments) {
        Map<String, String> map = new HashMap<>();
        // Arguments come as key, value pairs; an odd count would index past the end.
        for (int i = 0; i < arguments.length; i += 2) {
            map.put(arguments[i], arguments[i + 1]);
        }
        // A one-element array, because the anonymous class can only capture effectively final
        // locals; it is read right after send, so only an answer given during send counts.
        Object[] answer = {NO_ANSWER};
        activity.send("flutter_hjt", new MethodCall(method, map), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void notImplemented() {
                answer[0] = "not implemented";
            }
        });
        return answer[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the devices stream and the main looper run until done, for 30 seconds at most. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // After 30 seconds the loop ends and the final assertion fails the test.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Sleeping lets the devices' threads stream; idling then runs what they posted to the
            // main looper.
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void scanAndConnect(HjDevice device) {
        // The device must advertise during the scan, since connectionScanning only accepts a
        // device from the last scan.
        call("startScanning");
        device.advertise();
        call("stopScanning");
        assertEquals(true, call("connectionScanning", "mac", device.bluetoothDevice.getAddress(), "name", device.bluetoothDevice.getName()));
        // Idling lets the connection callbacks run before the caller goes on.
        idle();
    }

    private boolean received(HjDevice device, byte[] command) {
        return device.commands.stream().anyMatch(c -> Arrays.equals(c, command));
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        assertEquals("not implemented", call("startScan"));
    }

    @Test
    public void scanListsHjDevicesOnceEachAndLogsThroughTheFormatter() {
        // A second startScanning answers null. Each device advertises twice but appears once,
        // keyed in the order found as name-mac; other is only logged, in the formatter's
        // bracketed-level form.
        call("startScanning");
        assertNull(call("startScanning"));
        for (int i = 0; i < 2; i++) {
            first.advertise();
            other.advertise();
            second.advertise();
        }
        Map<String, String> expected = new HashMap<>();
        expected.put("0", "HJ-A001-00:11:22:33:44:01");
        expected.put("1", "HJ-A002-00:11:22:33:44:02");
        assertEquals(expected, call("stopScanning"));
        // Stopping the scan removes its callback from the scanner.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("JinMu").stream()
                .anyMatch(log -> log.msg.equals("[INFO] DeviceName=BP-0003 DeviceMac=00:11:22:33:44:03")));
    }

    @Test
    public void connectionScanningConnectsOnlyToADeviceOfTheLastScan() {
        assertNull(call("getDevice"));
        call("startScanning");
        first.advertise();
        call("stopScanning");
        // Only first was in the last scan, so HJ-A002 is refused even with its real address and
        // name.
        assertEquals(false, call("connectionScanning", "mac", "00:11:22:33:44:02", "name", "HJ-A002"));
        scanAndConnect(second);
        assertEquals(true, call("isConnect"));
        Map<String, String> expected = new HashMap<>();
        expected.put("name", "HJ-A002");
        expected.put("mac", "00:11:22:33:44:02");
        assertEquals(expected, call("getDevice"));
    }

    @Test
    public void connectTakesTheFirstHjDeviceAndStopsScanning() {
        // connect scans by itself and takes the first HJ device it sees: other is skipped, second
        // comes before first, and the scan stops.
        call("connect");
        other.advertise();
        second.advertise();
        first.advertise();
        idle();
        assertEquals(true, call("isConnect"));
        assertEquals("00:11:22:33:44:02", ((Map<?, ?>) call("getDevice")).get("mac"));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void measureNeedsCreateMeasureAndASession() {
        // startMeasure fails before createMeasure, and createMeasure fails while there is no
        // session.
        assertEquals(false, call("startMeasure"));
        assertEquals(false, call("createMeasure"));
    }

    @Test
    public void measurementGivesTheDataAndTheHeartRateOfTheDevice() throws InterruptedException {
        scanAndConnect(second);
        assertEquals(true, call("createMeasure"));
        assertEquals(true, call("startMeasure"));
        assertNull(call("getResult"));
        // getResult stays null until the run ends; then progress is 100 and each data field
        // decodes to 24000 bytes, half of the 48000 the run collects.
        runUntil(() -> call("getResult") != null);
        Map<?, ?> result = (Map<?, ?>) call("getResult");
        assertEquals(100, call("getProgress"));
        assertEquals(24000, Base64.decode((String) result.get("data0"), Base64.DEFAULT).length);
        assertEquals(24000, Base64.decode((String) result.get("data1"), Base64.DEFAULT).length);
        // HrUtils carries its last readings over from an earlier run, so only the average is near.
        int average = Integer.parseInt((String) result.get("averageHeartRate"));
        assertEquals(90, average, 3);
        assertTrue(Integer.parseInt((String) result.get("minimumHeartRate")) <= average);
        assertTrue(Integer.parseInt((String) result.get("maximumHeartRate")) >= average);
        // After the result the plugin sends the stop command, the device stops streaming and the
        // link is dropped.
        runUntil(() -> received(second, CommandBuilder.buildStopMeasureCommand()));
        assertFalse(second.isStreaming());
        assertEquals(false, call("isConnect"));
    }

    @Test
    public void wrongPostureEndsTheRunWithTheErrorStopAndNoResult() throws InterruptedException {
        HjDevice slouched = new HjDevice("HJ-B001", "00:11:22:33:44:04", 80, false);
        scanAndConnect(slouched);
        call("createMeasure");
        call("startMeasure");
        // The slouched device's frames end the run in the posture error, which sends the error
        // stop rather than the plain stop and logs under ScanActivity; no result is kept and
        // progress reads 0.
        runUntil(() -> received(slouched, CommandBuilder.buildStopErrorMeasureCommand()));
        assertFalse(slouched.isStreaming());
        assertTrue(ShadowLog.getLogsForTag("ScanActivity").stream()
                .anyMatch(log -> log.msg.equals("测量出错：MeasurementResult posture incorrect")));
        assertNull(call("getResult"));
        assertEquals(0, call("getProgress"));
    }

    @Test
    public void stopMeasureSendsTheStopAndDisconnects() throws InterruptedException {
        scanAndConnect(second);
        call("createMeasure");
        call("startMeasure");
        // Waits until the run is under way, then stops it: progress resets to 0, the link is
        // dropped and the stop command still reaches the device.
        runUntil(() -> (int) call("getProgress") > 0);
        assertNull(call("stopMeasure"));
        assertEquals(0, call("getProgress"));
        assertEquals(false, call("isConnect"));
        runUntil(() -> received(second, CommandBuilder.buildStopMeasureCommand()));
        assertFalse(second.isStreaming());
    }

    @Test
    public void stopClosesBluetoothOnlyWithASession() {
        // stop answers false until a session exists; after startScanning it answers true, and the
        // scan callback is gone.
        assertEquals(false, call("stop"));
        call("startScanning");
        assertEquals(true, call("stop"));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }
}
