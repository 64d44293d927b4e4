package cn.calsaza.hncourierlibrary.function.util;

import android.content.Context;
import android.content.SharedPreferences;

import cn.calsaza.hncourierlibrary.business.model.AppConfigModel;

import com.google.gson.Gson;

/**
 * The stored app config from the server and the privacy consent.
 */
public class AppInfoUtils {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("hn_app_info", Context.MODE_PRIVATE);
    }

    public static void updateAppConfigs(Context context, AppConfigModel model) {
        prefs(context).edit().putString("appConfigs", new Gson().toJson(model)).apply();
    }

    /**
     * Never null: an empty config stands in until the server's has been stored.
     */
    public static AppConfigModel getAppConfigs(Context context) {
        AppConfigModel model = new Gson().fromJson(prefs(context).getString("appConfigs", "{}"), AppConfigModel.class);
        return model == null ? new AppConfigModel() : model;
    }

    public static void updateAgreePrivacy(Context context, boolean agree) {
        prefs(context).edit().putBoolean("agreePrivacy", agree).apply();
    }

    public static boolean isAgreePrivacy(Context context) {
        return prefs(context).getBoolean("agreePrivacy", false);
    }
}
