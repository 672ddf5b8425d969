/*
 * Checked exception for a command result whose payload is invalid; it keeps that CommandResult,
 * which getCommandResult returns to the handler.
 */
package com.jalberel.bluetooth.exception;

import com.jalberel.bluetooth.CommandResult;

public class InvalidPayloadException
        extends Exception {

    private static final String Invalid_Payload = "Invalid command result payload";
    private final CommandResult commandResult;

    public InvalidPayloadException(CommandResult commandResult) {
        super(Invalid_Payload);
        this.commandResult = commandResult;
    }

    public CommandResult getCommandResult() {
        return commandResult;
    }
}
