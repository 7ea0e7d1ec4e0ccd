/*
 * Logs a throwable at error level under one fixed tag and message.
 */
package app.accessibility;

import android.util.Log;

public final class ErrorLogger {
    public static void printError(Throwable e) {
        Log.e("ErrorLogger", "caller check failed", e);
    }
}
