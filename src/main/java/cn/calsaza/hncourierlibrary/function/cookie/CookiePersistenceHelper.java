package cn.calsaza.hncourierlibrary.function.cookie;

import android.content.Context;

/**
 * Keeps the signed-in session's cookie across starts, so syncCookie can hand it to the web view again.
 */
public class CookiePersistenceHelper {

    public static void updateCurrentCookie(Context context, String cookie) {
        context.getSharedPreferences("hn_cookie", Context.MODE_PRIVATE).edit().putString("cookie", cookie).apply();
    }

    public static String getCurrentCookie(Context context) {
        return context.getSharedPreferences("hn_cookie", Context.MODE_PRIVATE).getString("cookie", "");
    }
}
