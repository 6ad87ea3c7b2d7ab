/*
 * Static logging facade: each level method reports a null tag or message as an error under a fixed
 * tag; otherwise it writes to logcat when logcatEnabled is set and passes a one-line entry to
 * PreferenceStore.appendLog when fileLogging is set. Both switches start false, so nothing is
 * emitted until a caller sets one.
 */
package com.weldator.android;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class Logger {

    /**
     * The two switches are independent and are read on every call, so an entry can go to logcat,
     * to file, to both or to neither.
     */
    static boolean logcatEnabled = false;
    static boolean fileLogging = false;

    /**
     * SimpleDateFormat is not thread-safe, so each thread keeps its own instance; this one names
     * the file, so entries go to one file per day.
     */
    private static ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        }
    };

    private static ThreadLocal<SimpleDateFormat> timeFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        }
    };

    /**
     * Entries read "level;threadId;time;tag;msg", and newlines in msg become spaces so each entry
     * stays on one line; e.g. level W, thread 12, tag NET and message "a\nb" give
     * "W;12;<HH:mm:ss>;NET;a b".
     */
    private static void writeEntry(
            final String level, long threadId,
            final String tag, final String msg) {
        if (fileLogging) {
            Date date = new Date();
            String fileName = dateFormat.get().format(date) + ".txt";
            String dateTimeString = timeFormat.get().format(date);
            PreferenceStore.appendLog("Logs", fileName, level + ";" + threadId + ";" + dateTimeString + ";" + tag + ";" + msg.replace("\n", " "));
        }
    }

    private static void writeEntryCurrentThread(
            final String level, final String tag, final String msg) {
        writeEntry(level, Thread.currentThread().getId(), tag, msg);
    }

    static void debug(String tag, String msg) {
        // The rejected message is not logged; the report goes through error with non-null
        // arguments, so it cannot recurse further.
        if (tag == null) {
            Logger.error("LOG_TAG", "null tag");
        } else if (msg == null) {
            Logger.error("LOGGER", "null message");
        } else {
            if (logcatEnabled) {
                Log.d(tag, msg);
            }
            writeEntryCurrentThread("D", tag, msg);
        }
    }

    static void info(String tag, String msg) {
        if (tag == null) {
            Logger.error("LOGGER", "null tag");
        } else if (msg == null) {
            Logger.error("LOGGER", "null message");
        } else {
            if (logcatEnabled) {
                Log.i(tag, msg);
            }
            writeEntryCurrentThread("I", tag, msg);
        }
    }

    static void warning(String tag, String msg) {
        if (tag == null) {
            Logger.error("LOGGER", "null tag");
        } else if (msg == null) {
            Logger.error("LOGGER", "null message");
        } else {
            if (logcatEnabled) {
                Log.w(tag, msg);
            }
            writeEntryCurrentThread("W", tag, msg);
        }
    }

    static void error(String tag, String msg) {
        if (tag == null) {
            Logger.error("LOGGER", "null tag");
        } else if (msg == null) {
            Logger.error("LOGGER", "null message");
        } else {
            if (logcatEnabled) {
                Log.e(tag, msg);
            }
            writeEntryCurrentThread("E", tag, msg);
        }
    }
}
