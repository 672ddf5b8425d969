package com.jalberel.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The frames that the device sends, and the payloads in them.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandResultParserTest {

    static byte[] frame(int... bytes) {
        byte[] frame = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        return frame;
    }

    /** A measurement frame of 18 bytes: 15 payload bytes from the wave, then 0xa5. */
    static byte[] measurementFrame(int firstSample, int period) {
        byte[] frame = new byte[18];
        frame[0] = (byte) 0xaa;
        frame[1] = 0x60;
        for (int i = 0; i < 5; i++) {
            int raw = (1 << 21) - 1 - 1_000_000 - (int) (20_000 * Math.sin(2 * Math.PI * (firstSample + i) / period));
            frame[2 + 3 * i] = (byte) (raw >> 16);
            frame[3 + 3 * i] = (byte) (raw >> 8);
            frame[4 + 3 * i] = (byte) raw;
        }
        frame[17] = (byte) 0xa5;
        return frame;
    }

    @Test
    public void framesAreReadByIdentityAndLength() {
        byte[] measurement = measurementFrame(0, 100);
        CommandResult result = CommandResultParser.fromRawData(measurement);
        assertEquals("Measure", result.getName());
        assertArrayEquals(Arrays.copyOfRange(measurement, 2, 17), result.getPayload());

        result = CommandResultParser.fromRawData(frame(0xaa, 0x60, 1, 2, 3, 4, 0x00, 0xa5));
        assertArrayEquals(frame(1, 2, 3, 4), result.getPayload());

        result = CommandResultParser.fromRawData(frame(0xaa, 0x70, 0x01, 9, 0x00, 0xa5));
        assertEquals("Exception", result.getName());
        assertArrayEquals(frame(9), result.getPayload());

        assertEquals("Unknown", CommandResultParser.fromRawData(frame(0xaa, 0x33, 0x01, 9, 0x00, 0xa5)).getName());
        assertEquals(0, CommandResultParser.fromRawData(frame(0xa5, 0x60, 1, 2, 3)).getPayload().length);
    }

    @Test
    public void payloadTellsPostureByItsFirstByte() {
        assertEquals("Exception", CommandResultPayloadParser.fromPayload(frame(31, 0, 0)));
        assertEquals("Correct", CommandResultPayloadParser.fromPayload(frame(30, 0, 0)));
    }

    @Test
    public void shortPayloadGivesNoHeartRate() {
        assertNull(CommandResultPayloadParser.convertCommandResultToHeartRate(
                CommandResultParser.fromRawData(frame(0xaa, 0x60, 1, 2, 3, 4, 0x00, 0xa5))));
    }

    /** A measurement frame whose five samples are all the same: no pulse, as with no finger on the sensor. */
    static byte[] flatFrame() {
        return frame(0xaa, 0x60, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 1, 2, 3, 0xa5);
    }

    static int[] heartRates(byte[] frame) {
        int[] heartRates = CommandResultPayloadParser.convertCommandResultToHeartRate(CommandResultParser.fromRawData(frame));
        assertNotNull(heartRates);
        return heartRates;
    }

    /**
     * A wave of 110 samples a beat (109 a minute) puts a peak at every place of HrUtils' window in
     * turn, the last one too; one of 95 (126 a minute) fits 11 peaks in the window.
     */
    @Test
    public void everyFrameOfAPulseWaveGivesFiveHeartRates() {
        for (int period : new int[]{110, 95}) {
            int[] heartRates = null;
            for (int sample = 0; sample < 25_000; sample += 5) {
                heartRates = heartRates(measurementFrame(sample, period));
            }
            assertEquals(12_000 / period, heartRates[4]);
        }
    }

    /** A flat signal, as with no finger on the sensor, has no peaks: the readings become 0. */
    @Test
    public void noPulseGivesZeroHeartRates() {
        int[] heartRates = null;
        for (int i = 0; i < 1000; i++) {
            heartRates = heartRates(flatFrame());
        }
        assertArrayEquals(new int[5], heartRates);
    }
}
