package com.jalberel.bluetooth;

/**
 * 命令构建类: the commands that BleSession.sendCommand writes to the device. Each command is the
 * direction byte, the identity of the result it concerns and an argument.
 */
public final class CommandBuilder {
    static final byte COMMUNICATION_DIRECTION_VALUE_APP_TO_DEVICE = (byte) 0x5a; //通信方向: App 到设备

    private static final byte COMMAND_ARGUMENT_START = (byte) 0x01;
    private static final byte COMMAND_ARGUMENT_STOP = (byte) 0x00;

    private CommandBuilder() {
    }

    public static byte[] buildMeasureCommand() {
        return buildCommand(CommandResultParser.COMMAND_IDENTITY_IR5160_MEASUREMENT_DATA, COMMAND_ARGUMENT_START);
    }

    public static byte[] buildStopMeasureCommand() {
        return buildCommand(CommandResultParser.COMMAND_IDENTITY_IR5160_MEASUREMENT_DATA, COMMAND_ARGUMENT_STOP);
    }

    /**
     * Stops a measurement that ended with an exception.
     */
    public static byte[] buildStopErrorMeasureCommand() {
        return buildCommand(CommandResultParser.COMMAND_IDENTITY_EXCEPTION_ON_MEASUREMENT, COMMAND_ARGUMENT_STOP);
    }

    private static byte[] buildCommand(byte identity, byte argument) {
        return new byte[]{COMMUNICATION_DIRECTION_VALUE_APP_TO_DEVICE, identity, argument};
    }
}
