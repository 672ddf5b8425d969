package com.jalberel.logger;

/**
 * Builds the line that JinMuLogger logs: the level in brackets, then the text.
 */
public class JinMuLoggerFormatter {

    public String FormatContent(String level, String text) {
        return "[" + level + "] " + text;
    }
}
