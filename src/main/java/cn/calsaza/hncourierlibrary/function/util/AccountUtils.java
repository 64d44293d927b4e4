package cn.calsaza.hncourierlibrary.function.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in courier: account id (-1 when signed out), location passport and the pending order.
 */
public class AccountUtils {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("hn_account", Context.MODE_PRIVATE);
    }

    public static void setAccount(Context context, int userId) {
        prefs(context).edit().putInt("userId", userId).apply();
    }

    public static int getAccountUserId(Context context) {
        return prefs(context).getInt("userId", -1);
    }

    public static void setLocationPassport(Context context, String passport) {
        prefs(context).edit().putString("passport", passport).apply();
    }

    public static String getLocationPassport(Context context) {
        return prefs(context).getString("passport", "");
    }

    public static void setOrderDetail(Context context, String detail) {
        prefs(context).edit().putString("orderDetail", detail).apply();
    }

    public static void clearOrderDetail(Context context) {
        prefs(context).edit().remove("orderDetail").apply();
    }

    /**
     * Signs out: the account, passport and pending order are dropped.
     */
    public static void clearAccount(Context context) {
        prefs(context).edit().clear().apply();
    }
}
