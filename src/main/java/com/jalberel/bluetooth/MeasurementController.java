/*
 * Runs one measurement over a BLE session: startMeasurement resets all state, registers its own
 * result callback on the session and sends the measure command, after which command results come
 * in through handleMeasurementData. Each payload's posture is checked; correct ones add to a byte
 * count whose first 3000 bytes are skipped while the next 48000 are stored, heart rates summed and
 * progress reported. Failures raise a counter that ends the run with an exception at the
 * configured maximum. At exactly 51000 counted bytes the buffer is split, Base64-encoded and
 * delivered with heart rate statistics, and client callbacks and stop commands are always posted
 * to the Handler.
 */
package com.jalberel.bluetooth;

import android.os.Handler;
import android.util.Base64;

import com.jalberel.bluetooth.exception.InvalidMeasurementHeartRateException;
import com.jalberel.bluetooth.exception.MeasurementPostureIncorrectException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class MeasurementController {
    /**
     * Correct-posture bytes that are counted but not stored at the start of each run.
     */
    private static final int discardedMeasurementPayloadByteCount = 3000;
    /**
     * Capacity of the stored data; the run completes when the count reaches 3000 + 48000 = 51000.
     */
    private static final int needMeasurementPayloadByteCount = 48000;
    private static final int DEFAULT_MAX_MEASUREMENT_POSTURE_EXCEPTION_COUNT = 150;

    private BleSession bleSession;
    /**
     * A Handler built without a Looper argument uses the constructing thread's Looper, so that
     * thread runs every posted callback and stop.
     */
    private Handler handler = new Handler();
    /**
     * Includes the discarded bytes, so it runs from 0 up to 51000.
     */
    private int currentCollectedMeasurementPayloadByteSize = 0;
    private int maxMeasurementPostureExceptionCount = DEFAULT_MAX_MEASUREMENT_POSTURE_EXCEPTION_COUNT;

    private ByteBuffer collectedMeasurementData = ByteBuffer.allocate(needMeasurementPayloadByteCount);
    private int heartRateSum = 0;
    private int averageHeartRate = 0;
    private ArrayList<Integer> heartRateValues = new ArrayList<>();
    /**
     * Counts posture and heart-rate failures since the last correct-posture payload, which resets
     * it to 0.
     */
    private int currentMeasurementPostureExceptionCount = 0;
    private int currentMeasurementHeartRatePostureExceptionCount = 0;
    private int maximumHeartRate = 0;
    private int minimumHeartRate = 0;

    private MeasurementControllerCallback measurementControllerCallback;
    /**
     * Null until the first progress update or failure; null and Done both lead stopMeasurement to
     * the regular stop command.
     */
    private MeasurementStatus measurementStatus;

    /**
     * One instance, registered on the session at each start.
     */
    private BleCommandResultCallback bleCommandResultCallback =
            (CommandResult result, Exception exception) -> handleMeasurementData(result, exception);

    public MeasurementController(BleSession bleSession) {
        this.bleSession = bleSession;
    }

    public void setMeasurementControllerCallback(MeasurementControllerCallback measurementControllerCallback) {
        this.measurementControllerCallback = measurementControllerCallback;
    }

    /**
     * Set the maximum number of attitude exceptions.
     * The measurement will automatically stop when the threshold is reached.
     * The default count is 150.
     *
     * @param maxMeasurementPostureExceptionCount Maximum number of attitude exceptions.
     * @throws IllegalArgumentException The 'maxMeasurementPostureExceptionCount' should be greater than 0.
     */
    public void setMaxMeasurementPostureExceptionCount(int maxMeasurementPostureExceptionCount) throws IllegalArgumentException {
        // Values of zero or below are rejected; with 1, the first failure ends the run because the
        // counter is compared after being incremented from 0.
        if (maxMeasurementPostureExceptionCount <= 0) {
            throw new IllegalArgumentException("maxMeasurementPostureExceptionCount should be greater than 0");
        }
        this.maxMeasurementPostureExceptionCount = maxMeasurementPostureExceptionCount;
    }

    /**
     * State is reset before the callback is registered and the command sent, so no result of the
     * new run meets stale totals; without a session nothing happens.
     */
    public void startMeasurement() {
        if (bleSession != null) {
            initializeData();
            bleSession.setBleCommandResultCallback(bleCommandResultCallback);
            bleSession.sendCommand(CommandBuilder.buildMeasureCommand());
        }
    }

    public void stopMeasurement() {
        if (bleSession != null) {
            // Only the Exception status selects the error stop command.
            if (getMeasurementStatus() == MeasurementStatus.MeasurementStatusException) {
                bleSession.sendCommand(CommandBuilder.buildStopErrorMeasureCommand());
            } else {
                bleSession.sendCommand(CommandBuilder.buildStopMeasureCommand());
            }
        }
    }

    private void initializeData() {
        currentCollectedMeasurementPayloadByteSize = 0;
        // clear only moves the position back to 0, so the next put writes from the start while old
        // bytes stay until overwritten.
        collectedMeasurementData.clear();
        heartRateSum = 0;
        heartRateValues.clear();
        averageHeartRate = 0;
        maximumHeartRate = 0;
        minimumHeartRate = 0;
        currentMeasurementPostureExceptionCount = 0;
        measurementStatus = null;
    }

    private MeasurementStatus getMeasurementStatus() {
        return measurementStatus;
    }

    private void handleMeasurementData(CommandResult commandResult, Exception callbackException) {
        // An exception is handled only when a client callback is set; otherwise the result's
        // payload is parsed.
        if (measurementControllerCallback != null && callbackException != null) {
            handleCommandResultCallbackException(callbackException);
            return;
        }
        parseCommandResultPayload(commandResult);
    }

    private void handleCommandResultCallbackException(Exception exception) {
        // Set before posting so that the posted stopMeasurement sends the error stop command.
        measurementStatus = MeasurementStatus.MeasurementStatusException;
        if (measurementControllerCallback != null) handler.post(() -> {
            measurementControllerCallback.onMeasurementException(exception);
            stopMeasurement();
        });
    }

    private void parseCommandResultPayload(CommandResult commandResult) {
        // A result without payload is ignored and counts as neither progress nor failure.
        if (commandResult.getPayload() != null) {
            String postureCheckResult = CommandResultPayloadParser.fromPayload(commandResult.getPayload());
            // Any result other than "Correct" counts as one posture failure.
            if (postureCheckResult.equals("Correct")) {
                currentMeasurementPostureExceptionCount = 0;
                currentCollectedMeasurementPayloadByteSize += commandResult.getPayload().length;
                // Whole payloads are stored once the count passes 3000: with 1000-byte payloads
                // the third reaches 3000 and is skipped, the fourth reaches 4000 and is stored,
                // and payloads 4 to 51 fill 48000 bytes.
                if (currentCollectedMeasurementPayloadByteSize > discardedMeasurementPayloadByteCount) {
                    collectMeasurementData(commandResult);
                }
                // Equality means the count has to land exactly on 51000; a count that steps past
                // it never finishes the run.
                if (currentCollectedMeasurementPayloadByteSize == discardedMeasurementPayloadByteCount + needMeasurementPayloadByteCount) {
                    finishCollectMeasurementData();
                }
            } else {
                currentMeasurementPostureExceptionCount += 1;
                checkMeasurementPostureException();
            }
        }
    }

    private void checkMeasurementPostureException() {
        // Fires once, when the count reaches the maximum; later failures carry it past and post
        // nothing more.
        if (currentMeasurementPostureExceptionCount == maxMeasurementPostureExceptionCount) {
            if (measurementControllerCallback != null) {
                measurementStatus = MeasurementStatus.MeasurementStatusException;
                handler.post(() -> {
                    measurementControllerCallback.onMeasurementException(new MeasurementPostureIncorrectException());
                    stopMeasurement();
                });
            }
        }
    }

    private void collectMeasurementData(CommandResult commandResult) {
        if (commandResult.getPayload() != null) {
            // put throws BufferOverflowException if a payload is larger than the space left in the
            // 48000-byte buffer.
            if (currentCollectedMeasurementPayloadByteSize <= needMeasurementPayloadByteCount + discardedMeasurementPayloadByteCount) {
                collectedMeasurementData.put(commandResult.getPayload());
            }
            // Heart rates are read from every stored payload, not from discarded ones.
            collectHeartRate(commandResult);
            updateMeasurementProgress();
        }
    }

    private void collectHeartRate(CommandResult commandResult) {
        // This local array shadows the field of the same name, which is reached through this.
        int[] heartRateValues = CommandResultPayloadParser.convertCommandResultToHeartRate(commandResult);
        if (heartRateValues != null) {
            for (int heartRate : heartRateValues) {
                // Zero readings are skipped, so they affect neither the average nor the minimum.
                if (heartRate != 0) {
                    this.heartRateValues.add(heartRate);
                    heartRateSum += heartRate;
                }
            }
        } else {
            // A payload that yields no heart rate array counts toward the same failure limit as
            // bad posture.
            collectMeasurementHeartRateException();
        }
    }

    private void collectMeasurementHeartRateException() {
        currentMeasurementPostureExceptionCount += 1;
        if (currentMeasurementPostureExceptionCount == maxMeasurementPostureExceptionCount) {
            if (measurementControllerCallback != null) {
                measurementStatus = MeasurementStatus.MeasurementStatusException;
                handler.post(() -> {
                    measurementControllerCallback.onMeasurementException(new MeasurementPostureIncorrectException());
                    stopMeasurement();
                });
            }
        }
    }

    private void updateMeasurementProgress() {
        // Example: at a count of 27000, (27000 - 3000) * 100 / 48000 = 50.0 percent.
        float progress = (currentCollectedMeasurementPayloadByteSize - discardedMeasurementPayloadByteCount) * 100f /
                needMeasurementPayloadByteCount;

        if (measurementControllerCallback != null) {
            // Past 51000 the value exceeds 100 and no update is posted.
            if (progress <= 100) {
                measurementStatus = MeasurementStatus.MeasurementStatusInProgress;
                handler.post(() -> measurementControllerCallback.onMeasurementProgressUpdate(progress));
            }
        }
    }

    private void finishCollectMeasurementData() {
        // Status becomes Done before the stop is posted, so the stop uses the regular command
        // unless the status changes first, as it does to Exception when no heart rate was read.
        measurementStatus = MeasurementStatus.MeasurementStatusDone;
        handler.post(() -> stopMeasurement());
        // Reads the backing array directly, ignoring the buffer position, so data0 gets bytes 0 to
        // 23999 and data1 bytes 24000 to 47999.
        byte[] leftArray = Arrays.copyOfRange(collectedMeasurementData.array(), 0, needMeasurementPayloadByteCount / 2);
        byte[] rightArray = Arrays.copyOfRange(collectedMeasurementData.array(), needMeasurementPayloadByteCount / 2, needMeasurementPayloadByteCount);
        // Base64.DEFAULT inserts line breaks into the encoded text.
        String leftResult = Base64.encodeToString(leftArray, Base64.DEFAULT);
        String rightResult = Base64.encodeToString(rightArray, Base64.DEFAULT);
        // Must run before the result is built because it fills the average, maximum and minimum,
        // and it may switch the status to Exception.
        dealWithCollectionHeartRate();
        MeasurementResult measurementResult = new MeasurementResult(leftResult, rightResult, averageHeartRate, maximumHeartRate, minimumHeartRate);
        // onMeasurementDone is posted only if no empty heart rate list turned the status to
        // Exception.
        if (measurementControllerCallback != null && measurementStatus == MeasurementStatus.MeasurementStatusDone) handler.post(() -> measurementControllerCallback.onMeasurementDone(measurementResult));
    }

    private void dealWithCollectionHeartRate() {
        if (heartRateValues.size() == 0) {
            if (measurementControllerCallback != null) {
                measurementStatus = MeasurementStatus.MeasurementStatusException;
                // The stop that finishCollectMeasurementData posted sends the error stop command.
                handler.post(() -> measurementControllerCallback.onMeasurementException(new InvalidMeasurementHeartRateException()));
            }
        } else {
            // Integer division truncates, e.g. a sum of 181 over two readings gives 90.
            averageHeartRate = heartRateSum / heartRateValues.size();
            maximumHeartRate = Collections.max(heartRateValues);
            minimumHeartRate = Collections.min(heartRateValues);
        }
    }

}
