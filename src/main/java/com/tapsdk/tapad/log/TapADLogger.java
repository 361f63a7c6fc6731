/*
 * Writes error messages, together with their throwable, to the Android log under the TapAD tag.
 */
package com.tapsdk.tapad.log;

import android.util.Log;

public final class TapADLogger {
    public static final String TAG = "TapAD";

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
