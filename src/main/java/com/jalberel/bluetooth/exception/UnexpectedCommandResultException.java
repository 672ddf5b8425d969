/*
 * Checked exception whose fixed message reports an unexpected command result; it keeps that
 * CommandResult so a handler can retrieve it through getCommandResult.
 */
package com.jalberel.bluetooth.exception;

import com.jalberel.bluetooth.CommandResult;

public class UnexpectedCommandResultException
        extends Exception {

    private static final String Unexpected_Result = "Unexpected command result";
    private final CommandResult commandResult;

    public UnexpectedCommandResultException(CommandResult commandResult) {
        super(Unexpected_Result);
        this.commandResult = commandResult;
    }

    public CommandResult getCommandResult() {
        return commandResult;
    }
}
