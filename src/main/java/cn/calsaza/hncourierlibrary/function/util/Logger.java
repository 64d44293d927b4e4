/*
 * Writes info and error messages to the Android log under the single HNCourier tag.
 */
package cn.calsaza.hncourierlibrary.function.util;

import android.util.Log;

public class Logger {

    private static final String TAG = "HNCourier";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
