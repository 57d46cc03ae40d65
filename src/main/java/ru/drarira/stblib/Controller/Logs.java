/*
 * Writes a debug log line under the tag, but only when the caller's flag is set.
 */
package ru.drarira.stblib.Controller;

import android.util.Log;

public class Logs {
    public static void consoleLog(boolean enabled, String tag, String message) {
        if (enabled) {
            Log.d(tag, String.valueOf(message));
        }
    }
}
