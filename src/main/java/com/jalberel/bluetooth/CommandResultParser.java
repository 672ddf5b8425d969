/*
 * Turns a raw frame from the device into a CommandResult that holds the frame, a command name and
 * a payload. The name comes from the identity byte at index 1. The payload's offset and length
 * depend on that identity and on the frame length, and it is cut out only when a device-to-app
 * direction byte appears after index 0; otherwise it is empty. getCommandResultIdentityFromName
 * maps the two known names back to their bytes.
 */
package com.jalberel.bluetooth;

import android.support.annotation.NonNull;

/**
 * 响应播报解析类
 */
public class CommandResultParser {
    public static final byte COMMAND_IDENTITY_UNKNOWN = (byte) 0; //IDENTITY

    public static final byte COMMAND_IDENTITY_IR5160_MEASUREMENT_DATA = (byte) 0x60; //消息解析IDENTITY:测量数据
    public static final String COMMAND_NAME_IR5160_MEASUREMENT_DATA = "Measure"; //消息解析命令字:测量数据
    public static final byte COMMAND_IDENTITY_EXCEPTION_ON_MEASUREMENT = (byte) 0x70; //消息解析:异常
    public static final String COMMAND_NAME_UNKNOWN = "Unknown"; //消息解析命令字:未知
    public static final String COMMAND_NAME_EXCEPTION_ON_MEASUREMENT = "Exception"; //异常

    /**
     * Each byte is masked to 0..255 before it is compared with this value, so it is kept as the
     * int 165; as a signed byte it would read -91.
     */
    public static final int COMMUNICATION_DIRECTION_VALUE_DEVICE_TO_APP = 0xa5; //通信方向: 设备到 App


    //解析设备返回的原始数据
    @NonNull
    public static CommandResult fromRawData(byte[] result) {
        // The frame needs at least two bytes, because index 1 is read before any length check.
        String name = getCommandResultNameByIdentity(result[1]);
        byte[] payload = getCommandResultPayloadFromRawData(result);

        return new CommandResult(result, name, payload);
    }

    /**
     * Scans backwards and returns the last index that holds 0xa5, or -1. The loop ends before
     * index 0, so a 0xa5 found only at index 0 does not count.
     */
    private static int getCommunicationDirectionIdentityByteIndex(byte[] rawData) {
        int index = rawData.length - 1;
        while (index > 0) {
            if ((rawData[index] & 255) == COMMUNICATION_DIRECTION_VALUE_DEVICE_TO_APP) {
                return index;
            }
            index--;
        }
        return -1;
    }

    private static byte[] getCommandResultPayloadFromRawData(byte[] result) {
        if (getCommunicationDirectionIdentityByteIndex(result) != -1) {
            byte[] data;
            if (result[1] == COMMAND_IDENTITY_IR5160_MEASUREMENT_DATA) {
                // An 18-byte frame yields 15 bytes, indices 2 to 16. Any other length yields
                // indices 2 to length-3, e.g. a 20-byte frame gives 16 bytes.
                if (result.length == 18) {
                    data = new byte[(result.length - 2 - 1)];
                    System.arraycopy(result, 2, data, 0, data.length);
                    return data;
                }
                data = new byte[(result.length - 4)];
                System.arraycopy(result, 2, data, 0, data.length);
                return data;
            } else {
                // Other identities skip three leading bytes and two trailing ones, e.g. a 10-byte
                // frame gives indices 3 to 7.
                data = new byte[(result.length - 5)];
                System.arraycopy(result, 3, data, 0, data.length);
                return data;
            }
        }
        return new byte[0];
    }


    private static String getCommandResultNameByIdentity(byte identity) {
        switch (identity) {
            case COMMAND_IDENTITY_IR5160_MEASUREMENT_DATA:  //测量数据
                return COMMAND_NAME_IR5160_MEASUREMENT_DATA;
            case COMMAND_IDENTITY_EXCEPTION_ON_MEASUREMENT:  //异常
                return COMMAND_NAME_EXCEPTION_ON_MEASUREMENT;
            default:
                return COMMAND_NAME_UNKNOWN;
        }
    }

    /**
     * A null name makes the string switch throw NullPointerException.
     */
    static byte getCommandResultIdentityFromName(String commandResultName) {
        switch (commandResultName) {
            case COMMAND_NAME_IR5160_MEASUREMENT_DATA:
                return COMMAND_IDENTITY_IR5160_MEASUREMENT_DATA;
            case COMMAND_NAME_EXCEPTION_ON_MEASUREMENT:
                return COMMAND_IDENTITY_EXCEPTION_ON_MEASUREMENT;
            default:
                return COMMAND_IDENTITY_UNKNOWN;
        }
    }

    /**
     * 返回数据校验，目前不做校验，直接通过
     */
    static boolean checksumRawData(byte[] rawData) {
        return true;
    }
}
