/*
 * Checked exception for command result data that failed validation; it keeps a reference to the
 * failing CommandResult so a handler can inspect it through getCommandResult.
 */
package com.jalberel.bluetooth.exception;

import com.jalberel.bluetooth.CommandResult;

public class InvalidCommandResultDataException
        extends Exception {

    private static final String Command_Callback_Data_Checksum_Error = "Command callback data validation errors";
    private final CommandResult commandResult;

    public InvalidCommandResultDataException(CommandResult commandResult) {
        super(Command_Callback_Data_Checksum_Error);
        this.commandResult = commandResult;
    }

    public CommandResult getCommandResult() {
        return commandResult;
    }
}
