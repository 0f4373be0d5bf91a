/*
 * Logs which method called it, taken from the stack trace of a new Throwable.
 */
package com.valsano.perfectplayer.log;

import android.util.Log;

public class LogUtils {
    /**
     * Logs one info line naming the calling class and method.
     */
    public static void info() {
        // Index 0 is info itself, so index 1 is its caller.
        StackTraceElement caller = new Throwable().getStackTrace()[1];
        Log.i("LogUtils", caller.getClassName() + "." + caller.getMethodName());
    }
}
