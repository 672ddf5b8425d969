/*
 * Immutable result handed to onMeasurementDone: data0 and data1 are Base64 text of the first and
 * second halves of the stored measurement bytes, and the three ints are the truncated average,
 * maximum and minimum of nonzero heart rates; only this package can construct it.
 */
package com.jalberel.bluetooth;

public class MeasurementResult {
    private final String data0;
    private final String data1;
    private final int averageHeartRate;
    private final int maximumHeartRate;
    private final int minimumHeartRate;

    MeasurementResult(String data0, String data1, int averageHeartRate, int maximumHeartRate, int minimumHeartRate) {
        this.data0 = data0;
        this.data1 = data1;
        this.averageHeartRate = averageHeartRate;
        this.maximumHeartRate = maximumHeartRate;
        this.minimumHeartRate = minimumHeartRate;
    }

    public String getData0() {
        return data0;
    }

    public String getData1() {
        return data1;
    }

    public int getAverageHeartRate() {
        return averageHeartRate;
    }

    public int getMaximumHeartRate() {
        return maximumHeartRate;
    }

    public int getMinimumHeartRate() {
        return minimumHeartRate;
    }
}
