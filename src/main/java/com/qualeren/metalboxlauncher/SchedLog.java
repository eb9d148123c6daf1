/*
 * Log and trace calls of the frame scheduler: messages go to android.util.Log, sections to
 * android.os.Trace.
 */
package com.qualeren.metalboxlauncher;

import android.os.Trace;
import android.util.Log;

public final class SchedLog {
    private SchedLog() {
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void beginSection(String name) {
        Trace.beginSection(name);
    }

    public static void endSection() {
        Trace.endSection();
    }
}
