/*
 * Drives a MeasurementController through a BleSession that has no device, feeding synthetic
 * measurement frames to handleCommandResult and recording the controller's progress, results and
 * exceptions in lists. setUp starts a measurement before each test, so each test begins with a new
 * run on a new session.
 */
package com.jalberel.bluetooth;

import static com.jalberel.bluetooth.CommandResultParserTest.flatFrame;
import static com.jalberel.bluetooth.CommandResultParserTest.heartRates;
import static com.jalberel.bluetooth.CommandResultParserTest.measurementFrame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import com.jalberel.bluetooth.exception.InvalidMeasurementHeartRateException;
import com.jalberel.bluetooth.exception.MeasurementPostureIncorrectException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Frames reach the controller through a session's command-result routing, as they come from a
 * device.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasurementControllerTest {
    private final List<Float> progress = new ArrayList<>();
    private final List<MeasurementResult> results = new ArrayList<>();
    private final List<Exception> exceptions = new ArrayList<>();
    private BleSession bleSession;
    private MeasurementController controller;
    /**
     * Advances by 5 per frame, the samples one frame holds, so consecutive frames continue one
     * wave of 120 samples a beat, which the parser test's rule of 12000 / period puts at 100 a
     * minute.
     */
    private int sample;

    @Before
    public void setUp() {
        bleSession = BleSession.createBleSession(Robolectric.buildActivity(Activity.class).get());
        controller = new MeasurementController(bleSession);
        controller.setMeasurementControllerCallback(new MeasurementControllerCallback() {
            @Override
            public void onMeasurementProgressUpdate(float value) {
                progress.add(value);
            }

            @Override
            public void onMeasurementDone(MeasurementResult measurementResult) {
                results.add(measurementResult);
            }

            @Override
            public void onMeasurementException(Exception e) {
                exceptions.add(e);
            }
        });
        controller.startMeasurement();
    }

    private byte[] send(boolean postureCorrect) {
        byte[] frame = measurementFrame(sample, 120);
        sample += 5;
        if (!postureCorrect) {
            // A first payload byte of 31 makes the payload read as the posture exception.
            frame[2] = 31;
        }
        bleSession.handleCommandResult(frame);
        // Idling after each frame runs what the controller posted to the main looper before the
        // next frame or assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return frame;
    }

    @Test
    public void keepsTheBytesAfterTheDiscardedOnesAndFinishesAtTheExactCount() {
        List<byte[]> frames = new ArrayList<>();
        for (int i = 0; i < 3400; i++) {
            frames.add(send(true));
        }
        assertEquals(1, results.size());
        assertTrue(exceptions.isEmpty());
        byte[] data0 = Base64.decode(results.get(0).getData0(), Base64.DEFAULT);
        byte[] data1 = Base64.decode(results.get(0).getData1(), Base64.DEFAULT);
        assertArrayEquals(Arrays.copyOfRange(frames.get(200), 2, 17), Arrays.copyOfRange(data0, 0, 15));
        assertArrayEquals(Arrays.copyOfRange(frames.get(3399), 2, 17), Arrays.copyOfRange(data1, 24000 - 15, 24000));
        assertEquals(3200, progress.size());
        assertEquals(15 * 100f / 48000, progress.get(0), 0);
        assertEquals(100f, progress.get(3199), 0);

        // A frame after the run has finished adds neither a result nor progress.
        send(true);
        assertEquals(1, results.size());
        assertEquals(3200, progress.size());
    }

    @Test
    public void wrongPostureEndsTheRunOnceItReachesTheLimitInARow() {
        // 149 wrong frames, then one right frame resets the count, so 149 more still raise
        // nothing.
        for (int i = 0; i < 149; i++) {
            send(false);
        }
        send(true);
        for (int i = 0; i < 149; i++) {
            send(false);
        }
        assertTrue(exceptions.isEmpty());
        // The 150th wrong frame in a row ends the run with the exception; the 151st adds none,
        // since the run is over.
        send(false);
        send(false);
        assertEquals(1, exceptions.size());
        assertTrue(exceptions.get(0) instanceof MeasurementPostureIncorrectException);
        assertTrue(results.isEmpty());

        // A new start resets the count: 150 wrong frames in a row give a second exception.
        controller.startMeasurement();
        for (int i = 0; i < 150; i++) {
            send(false);
        }
        assertEquals(2, exceptions.size());
    }

    @Test
    public void aRunWithNoHeartRateEndsWithTheExceptionAndNoResult() {
        // Once HrUtils' window holds no pulse, every reading is 0.
        for (int i = 0; i < 1000; i++) {
            heartRates(flatFrame());
        }
        for (int i = 0; i < 3400; i++) {
            // Unlike send, this loop idles the main looper only once, after all frames.
            bleSession.handleCommandResult(flatFrame());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
        assertEquals(1, exceptions.size());
        assertTrue(exceptions.get(0) instanceof InvalidMeasurementHeartRateException);
        // The session has no device, so the measure command and the one stop each log that.
        assertEquals(2, ShadowLog.getLogsForTag("JinMu").stream().filter(log -> log.msg.endsWith("no device is ready")).count());
    }
}
