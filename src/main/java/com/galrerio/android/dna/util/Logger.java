/*
 * logInfo writes under the "MDM" tag, and logDebug's empty body discards everything.
 */
package com.galrerio.android.dna.util;

import android.util.Log;

public class Logger {

    public static void logInfo(String text) {
        Log.i("MDM", text);
    }

    public static void logDebug(String className, String methodName) {
    }
}
