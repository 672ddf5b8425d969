package com.jalberel.bluetooth;

/**
 * Receives each command result that the device sends; exception is null for a valid one.
 */
public interface BleCommandResultCallback {
    void onCommandResult(CommandResult commandResult, Exception exception);
}
