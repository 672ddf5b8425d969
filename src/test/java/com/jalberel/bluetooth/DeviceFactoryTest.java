/*
 * Checks how DeviceFactory reads the manufacturer data of a scan result, by building
 * advertisements byte by byte and parsing them with ScanRecord.
 */
package com.jalberel.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceFactoryTest {

    /** Flags, then manufacturer data: company 0x0059 and the given bytes, whose first is raw[7]. */
    private static Device build(int... data) {
        byte[] manufacturerData = CommandResultParserTest.frame(data);
        byte[] advertisement = new byte[7 + manufacturerData.length];
        // First AD structure, the flags: its length 2 counts the type byte and one value byte.
        advertisement[0] = 2;
        advertisement[1] = 0x01;
        advertisement[2] = 0x06;
        // The length counts the type byte and the two company-ID bytes as well as the data, so 14
        // data bytes give 17.
        advertisement[3] = (byte) (manufacturerData.length + 3);
        advertisement[4] = (byte) 0xff;
        // The company ID is little-endian, so 0x59 comes first and [6] stays 0.
        advertisement[5] = 0x59;
        System.arraycopy(manufacturerData, 0, advertisement, 7, manufacturerData.length);
        return DeviceFactory.BuildDevice(new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:05"),
                ScanRecord.parseFromBytes(advertisement), -60, 0));
    }

    @Test
    public void manufacturerDataGivesTheSpecOnlyWhenWhole() {
        // First byte 0x11 with all 14 bytes present: the spec version, the feature flags and the
        // two-letter code are all read from the data.
        Device device = build(0x11, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0x06, 'A', 'B');
        assertEquals(3, device.getSpecVersion());
        assertFalse(device.enabledBluetooth());
        assertTrue(device.enabledUSB());
        assertTrue(device.enabledCharging());
        assertEquals("AB", device.getCustomizedCode());

        // Too few bytes, or a first byte of 0x12, both fall back to spec 1, Bluetooth on, USB off
        // and code "00".
        for (Device plain : new Device[]{build(0x11, 0, 0, 0, 3), build(0x12, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 0x06, 'A', 'B')}) {
            assertEquals(1, plain.getSpecVersion());
            assertTrue(plain.enabledBluetooth());
            assertFalse(plain.enabledUSB());
            assertEquals("00", plain.getCustomizedCode());
        }
    }
}
