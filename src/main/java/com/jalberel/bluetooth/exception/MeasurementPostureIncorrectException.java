/*
 * Checked exception with a fixed message, posted by MeasurementController when the failure count
 * reaches the configured maximum.
 */
package com.jalberel.bluetooth.exception;

public class MeasurementPostureIncorrectException
        extends Exception {

    private static final String Measurement_Posture_Incorrect = "MeasurementResult posture incorrect";

    public MeasurementPostureIncorrectException() {
        super(Measurement_Posture_Incorrect);
    }
}
