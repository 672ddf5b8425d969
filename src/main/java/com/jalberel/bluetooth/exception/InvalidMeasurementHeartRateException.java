/*
 * Checked exception with a fixed message, posted by MeasurementController when a finished run
 * collected no nonzero heart rate.
 */
package com.jalberel.bluetooth.exception;

public class InvalidMeasurementHeartRateException
        extends Exception {

    private static final String Invalid_Measurement_Heart_Rate = "Invalid measurement heart rate";

    public InvalidMeasurementHeartRateException() {
        super(Invalid_Measurement_Heart_Rate);
    }
}
