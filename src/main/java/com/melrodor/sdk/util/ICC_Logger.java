/*
 * Logging used across the SDK. Each level method sends its line to logcat first, then hands it to
 * one synchronized file writer, which does nothing unless both static switches allow it.
 */
package com.melrodor.sdk.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK log. Every line goes to android.util.Log under TAG; while DEBUGGABLE it is also appended to
 * the file at PATH.
 */
public class ICC_Logger {
    public static final String TAG = "MELRODOR_SDK";
    /**
     * Plain static fields set from outside. The tests show PATH becoming the app's files directory
     * plus MELRODOR_SDK/debug.log.
     */
    public static boolean DEBUGGABLE = false;
    public static String PATH = null;

    public static void debug(String msg) {
        Log.d(TAG, msg);
        write("D", msg);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
        write("I", msg);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
        write("W", msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
        write("E", msg);
    }

    /**
     * synchronized, so lines from different threads are written whole and one after another. The
     * file is opened in append mode and closed again for every line.
     */
    private static synchronized void write(String level, String msg) {
        if (!DEBUGGABLE || PATH == null) return;
        File file = new File(PATH);
        // Creates any missing parent directories so the first write succeeds when the log folder
        // does not exist yet.
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, true)) {
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            // Each line holds the local time to milliseconds, the level letter, the tag and the
            // message, ending in a newline.
            writer.write(String.format("%s %s/%s: %s\n", time, level, TAG, msg));
        } catch (IOException e) {
            // A write failure goes to logcat only and is not passed back through write, so a
            // broken file cannot loop.
            Log.e(TAG, "ICC_Logger write error : " + e.getMessage());
        }
    }
}
