/*
 * Checked exception for a command that timed out; with the fixed message it keeps the command name
 * and the tickSeconds value exactly as the constructor received them, both readable through
 * getters.
 */
package com.jalberel.bluetooth.exception;

public class ExecuteCommandTimeoutException
        extends Exception {

    private static final String Execute_Command_Timeout = "Command execution is timeout";
    private final String name;
    private final int tickSeconds;

    public ExecuteCommandTimeoutException(String name, int tickSeconds) {
        super(Execute_Command_Timeout);
        this.name = name;
        this.tickSeconds = tickSeconds;
    }

    public String getName() {
        return name;
    }

    public int getTickSeconds() {
        return tickSeconds;
    }
}
