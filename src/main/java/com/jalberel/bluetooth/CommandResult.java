package com.jalberel.bluetooth;

/**
 * A frame sent by the device, with the name of its result and its payload, as CommandResultParser
 * reads them.
 */
public class CommandResult {
    private final byte[] rawData;
    private final String name;
    private final byte[] payload;

    CommandResult(byte[] rawData, String name, byte[] payload) {
        this.rawData = rawData;
        this.name = name;
        this.payload = payload;
    }

    public byte[] getRawData() {
        return rawData;
    }

    public String getName() {
        return name;
    }

    public byte[] getPayload() {
        return payload;
    }
}
