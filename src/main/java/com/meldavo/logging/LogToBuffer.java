/*
 * Collects log lines in one shared StringBuffer behind a lazily created single instance;
 * getStringFromLogBuffer returns everything logged since the last call and starts a fresh buffer.
 */
package com.meldavo.logging;

/**
 * This class is responsible for buffering log text.
 */

public class LogToBuffer {
    static LogToBuffer logToBuffer;
    StringBuffer stringBuffer = new StringBuffer();

    public static LogToBuffer getInstance() {
        if(logToBuffer == null) {
            logToBuffer = new LogToBuffer();
        }
        return logToBuffer;
    }

    public void log(String text) {

        if(stringBuffer == null) {
            stringBuffer = new StringBuffer();
        }

        // Each entry gets the platform line separator before it and "\n" after it.
        stringBuffer.append(System.getProperty("line.separator"));
        stringBuffer.append(text).append("\n");
    }

    public String getStringFromLogBuffer() {

        String result = "";
        if (stringBuffer != null) {
            result = stringBuffer.toString();
        }
        stringBuffer = new StringBuffer();
        return result;
    }

}
