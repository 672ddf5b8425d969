package com.jalberel.bluetooth;

/**
 * MeasurementController posts these calls through its Handler, so they run on the thread that
 * created the controller.
 */
public interface MeasurementControllerCallback {
    /**
     * Indicates the measurement progress.
     * @param progress percent, such as 38, 38.38, between 0 - 100
     */
    void onMeasurementProgressUpdate(float progress);

    /**
     * Indicates measurement completion.
     * MeasurementResult includes the measurement data collected during the period
     * when attitude is correct, and the heart rate values.
     * @param measurementResult measurement result
     */
    void onMeasurementDone(MeasurementResult measurementResult);

    /**
     * Indicates measurement exception.
     * @param e measurement exception
     *
     * */
    void onMeasurementException(Exception e);
}
