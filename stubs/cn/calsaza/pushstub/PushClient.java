/*
 * Stand-in for the push service's client SDK (an outside server, not available here): it keeps the alias that
 * the device is bound to in memory. init must come first, as with the real SDK.
 */
package cn.calsaza.pushstub;

import android.content.Context;

public class PushClient {

    private static boolean initialised;
    private static String alias;

    public static void init(Context context) {
        initialised = true;
    }

    public static boolean bindAlias(String userId) {
        if (!initialised) {
            return false;
        }
        alias = userId;
        return true;
    }

    public static void unbindAlias() {
        alias = null;
    }
}
