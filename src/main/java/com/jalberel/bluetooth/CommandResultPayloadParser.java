/*
 * Reads a measurement payload in two ways: a status name taken from its first byte, and five
 * values taken from consecutive 3-byte fields. Each value is passed through HrUtils.getHeartRate,
 * which keeps shared state, so the fields are processed in order.
 */
package com.jalberel.bluetooth;

import android.support.annotation.NonNull;

/**
 * 测量结果解析
 */
public final class CommandResultPayloadParser {

    public static final String COMMAND_PAYLOAD_NAME_EXCEPTION_ON_MEASUREMENT = "Exception"; //异常
    public static final String COMMAND_PAYLOAD_NAME_CORRECT_ON_MEASUREMENT = "Correct"; //正确


    public static String fromPayload(byte[] payload) {
        // Any first byte other than 31 counts as correct. An empty payload throws
        // ArrayIndexOutOfBoundsException.
        if (payload[0] != 31) {
            return COMMAND_PAYLOAD_NAME_CORRECT_ON_MEASUREMENT;
        }
        return COMMAND_PAYLOAD_NAME_EXCEPTION_ON_MEASUREMENT;
    }


    public static int[] convertCommandResultToHeartRate(CommandResult commandResult) {
        try {
            String hexStringFromPayload = byteArrayToHex(commandResult.getPayload());
            HrUtils instance = HrUtils.getInstance();
            // Each 6-hex-digit slice is one big-endian 3-byte field, e.g. bytes 01 02 03 give
            // 0x010203 = 66051. A payload shorter than 15 bytes makes substring throw, and the
            // method then returns null.
            return new int[]{
                    instance.getHeartRate(Integer.parseInt(hexStringFromPayload.substring(0, 6), 16)),
                    instance.getHeartRate(Integer.parseInt(hexStringFromPayload.substring(6, 12), 16)),
                    instance.getHeartRate(Integer.parseInt(hexStringFromPayload.substring(12, 18), 16)),
                    instance.getHeartRate(Integer.parseInt(hexStringFromPayload.substring(18, 24), 16)),
                    instance.getHeartRate(Integer.parseInt(hexStringFromPayload.substring(24, 30), 16))
            };
        } catch (Exception e) {
            return null;
        }
    }


    @NonNull
    static String byteArrayToHex(byte[] bArr) {
        StringBuilder builder = new StringBuilder(bArr.length * 2);
        for (byte b : bArr) {
            builder.append(String.format("%02x", b & 255));
        }
        return builder.toString();
    }
}
