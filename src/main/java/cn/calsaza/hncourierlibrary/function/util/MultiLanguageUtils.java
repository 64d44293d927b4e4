package cn.calsaza.hncourierlibrary.function.util;

import android.content.Context;

/**
 * The page's texts for the chosen language, as the page hands them to changeLanguage; null until then.
 */
public class MultiLanguageUtils {

    public static String getMultiTextConfig(Context context) {
        return context.getSharedPreferences("hn_language", Context.MODE_PRIVATE).getString("texts", null);
    }

    public static void setMultiTextConfig(Context context, String texts) {
        context.getSharedPreferences("hn_language", Context.MODE_PRIVATE).edit().putString("texts", texts).apply();
    }
}
