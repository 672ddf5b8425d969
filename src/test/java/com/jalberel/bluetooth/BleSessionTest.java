/*
 * Checks three BleSession paths under Robolectric: the exception each kind of frame gets, the
 * timeout task that a measure command queues, and the refusal of a host without Bluetooth.
 */
package com.jalberel.bluetooth;

import static com.jalberel.bluetooth.CommandResultParserTest.frame;
import static com.jalberel.bluetooth.CommandResultParserTest.measurementFrame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jalberel.bluetooth.exception.BleDeviceException;
import com.jalberel.bluetooth.exception.InvalidPayloadException;
import com.jalberel.bluetooth.exception.NoBluetoothSupportOnHostException;
import com.jalberel.bluetooth.exception.UnexpectedCommandResultException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BleSessionTest {
    /**
     * The session is never initialised or connected; the first test only calls
     * handleCommandResult, which needs neither.
     */
    private final BleSession bleSession = BleSession.createBleSession(Robolectric.buildActivity(Activity.class).get());

    @Test
    public void resultsReachTheCallbackWithTheExceptionForWhatIsWrong() {
        List<Exception> exceptions = new ArrayList<>();
        bleSession.setBleCommandResultCallback((commandResult, exception) -> exceptions.add(exception));
        // One frame per branch: a well-formed measurement frame gets null, the exception identity
        // gets BleDeviceException, identity 0x33 parses as unknown, and the frame starting 0xa5
        // parses with an empty payload.
        bleSession.handleCommandResult(measurementFrame(0, 100));
        bleSession.handleCommandResult(frame(0xaa, 0x70, 0x01, 9, 0x00, 0xa5));
        bleSession.handleCommandResult(frame(0xaa, 0x33, 0x01, 9, 0x00, 0xa5));
        bleSession.handleCommandResult(frame(0xa5, 0x60, 1, 2, 3));
        assertEquals(4, exceptions.size());
        assertNull(exceptions.get(0));
        assertTrue(exceptions.get(1) instanceof BleDeviceException);
        assertTrue(exceptions.get(2) instanceof UnexpectedCommandResultException);
        assertTrue(exceptions.get(3) instanceof InvalidPayloadException);
    }

    @Test
    public void anUnansweredCommandStopsCountingPastTheTimeoutAndReportsIt() throws InterruptedException {
        // Threads are listed before the message so the timer it starts can be found as a new
        // thread whose name starts with Timer.
        Set<Thread> threads = Thread.getAllStackTraces().keySet();
        ExecuteCommandTimeoutHandler handler = new ExecuteCommandTimeoutHandler(Looper.getMainLooper());
        handler.obtainMessage(ExecuteCommandTimeoutHandler.ExecuteCommandTimeout, "Measure").sendToTarget();
        // Idling delivers the message to the handler, which starts the timer.
        shadowOf(Looper.getMainLooper()).idle();
        Thread timer = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> !threads.contains(thread) && thread.getName().startsWith("Timer")).findFirst().get();
        // The timer stops itself once past the timeout; 8 seconds is the longest the test waits
        // for that.
        timer.join(8000);
        assertFalse(timer.isAlive());
        // An unanswered task reports 6 from Done and is removed by it, so the list is empty
        // afterwards.
        assertEquals(6, handler.getCommandTaskList().get(0).Done("Measure"));
        assertTrue(handler.getCommandTaskList().isEmpty());
    }

    @Test
    public void hostWithoutBluetoothIsRefused() {
        // With Bluetooth unsupported no adapter is found, so initBluetooth throws.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertThrows(NoBluetoothSupportOnHostException.class, bleSession::initBluetooth);
    }
}
