package com.jalberel.bluetooth;

/**
 * A frame sent by the device, read by CommandResultParser into the name of its result and its
 * payload.
 */
public class CommandResult {
    private final String name;
    private final byte[] payload;

    CommandResult(byte[] rawData, String name, byte[] payload) {
        this.name = name;
        this.payload = payload;
    }

    public String getName() {
        return name;
    }

    public byte[] getPayload() {
        return payload;
    }
}
