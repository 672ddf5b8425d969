package com.jalberel.bluetooth;

/**
 * The logger that the Bluetooth classes write to. JinMuLogger implements it.
 */
public interface BleLogger {
    void info(String string);
}
