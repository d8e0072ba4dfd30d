package com.meldavo.logging;

import android.util.Log;

import com.meldavo.MultiEventsApplication;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Logger;

/**
 * THe purpose of this class is to store log output mechanism in single place
 */

public class LogToFile {

    /**
     * Created on the first getInstance call. Construction also ensures the log folder exists.
     */
    static LogToFile logToFile;

    FileHandler handler = null;
    Logger logger = null;

    public LogToFile() {
        createLogFolder();
    }

    public static LogToFile getInstance() {
        if (logToFile == null) {
            logToFile = new LogToFile();
        }
        return logToFile;
    }

    private void createLogFolder() {
        File file = new File(MultiEventsApplication.getInstance().getExternalEventLogFilePath());
        if (!file.exists()) {
            // mkdirs also creates the content folder when it does not exist yet; the result is
            // not checked.
            file.mkdirs();
        }
    }

    public void setLogger() {
        try {
            // The handler is attached only once. It opens default.log in append mode, so earlier
            // entries are kept.
            if (handler == null || logger == null) {
                handler = new FileHandler(MultiEventsApplication.getInstance().getExternalEventLogFilePath() + "/default.log", true);
                // Named after the application package. The same name yields the same Logger.
                logger = Logger.getLogger(MultiEventsApplication.getInstance().getApplicationPackage());
                logger.addHandler(handler);
            }
        } catch (Exception e) {
            Log.e("LogToFile", "Error setting logger");
            e.printStackTrace();
        }
    }

    public void log(String text) {
        if (logger == null) {
            setLogger();
        }
        // setLogger may fail (e.g. log file not writable) and leave the logger unset
        if (logger != null) {
            // Every entry is written at WARNING level.
            logger.warning(text);
        }
    }
}
