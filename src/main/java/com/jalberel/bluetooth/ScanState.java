/*
 * Scan phases: not yet started, running, being stopped and stopped.
 */
package com.jalberel.bluetooth;

public enum ScanState {
    BEFORE_SCAN,
    SCANNING,
    STOPPED,
    STOPPING

}
