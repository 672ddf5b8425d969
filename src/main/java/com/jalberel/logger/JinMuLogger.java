/*
 * Implements the Bluetooth library's logger interface. Each message is passed with a level label
 * (INFO, DEBUG, VERBOSE, WARN or ERROR) to a formatter, and the formatted text is written to
 * Android's log under a tag that can be changed.
 */
package com.jalberel.logger;

import android.util.Log;

import com.jalberel.bluetooth.BleLogger;

public class JinMuLogger implements BleLogger {

    private final JinMuLoggerFormatter formatter;

    private String tag;

    public JinMuLogger() {
        formatter = new JinMuLoggerFormatter();
        tag = "JinMu";
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public void info(String string) {
        String formattedText = formatter.FormatContent("INFO", string);
        // Every level, WARN and ERROR included, is written with Log.i; the level appears only as
        // the label handed to the formatter.
        Log.i(tag, formattedText);
    }

    public void debug(String string) {
        String formattedText = formatter.FormatContent("DEBUG", string);
        Log.i(tag, formattedText);
    }

    public void verbose(String string) {
        String formattedText = formatter.FormatContent("VERBOSE", string);
        Log.i(tag, formattedText);
    }

    public void warn(String string) {
        String formattedText = formatter.FormatContent("WARN", string);
        Log.i(tag, formattedText);
    }

    public void error(String string) {
        String formattedText = formatter.FormatContent("ERROR", string);
        Log.i(tag, formattedText);
    }
}
