/*
 * Run states; Exception makes stopMeasurement send the error stop command.
 */
package com.jalberel.bluetooth;

public enum  MeasurementStatus {
    MeasurementStatusInProgress,
    MeasurementStatusDone,
    MeasurementStatusException
}
