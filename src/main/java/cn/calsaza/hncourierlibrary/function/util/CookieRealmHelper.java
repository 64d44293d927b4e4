package cn.calsaza.hncourierlibrary.function.util;

import android.content.Context;

import java.util.Locale;

/**
 * The language the courier chose for the app, the device's until one is chosen.
 */
public class CookieRealmHelper {

    public static String getAppLanguage(Context context) {
        return context.getSharedPreferences("hn_cookie", Context.MODE_PRIVATE)
                .getString("language", Locale.getDefault().getLanguage());
    }

    public static void setAppLanguage(Context context, String language) {
        context.getSharedPreferences("hn_cookie", Context.MODE_PRIVATE).edit().putString("language", language).apply();
    }
}
