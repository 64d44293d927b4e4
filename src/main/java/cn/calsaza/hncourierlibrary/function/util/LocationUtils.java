/*
 * Stores the courier's position, heading and server-set map type in one private preferences file.
 * setLocation writes longitude, latitude and rotation in a single edit, so the getters read the
 * values together. Until something is written, the getters return 0, 0f or an empty string.
 */
package cn.calsaza.hncourierlibrary.function.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The courier's last known position and the map type the server configured.
 */
public class LocationUtils {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("hn_location", Context.MODE_PRIVATE);
    }

    public static void setLocation(Context context, double longitude, double latitude, float rotation) {
        // Longitude and latitude are kept as strings because SharedPreferences has no double type
        // and putFloat would round them. The getters parse them back, so "113.264385" returns
        // 113.264385.
        prefs(context).edit()
                .putString("longitude", String.valueOf(longitude))
                .putString("latitude", String.valueOf(latitude))
                .putFloat("rotation", rotation)
                .apply();
    }

    public static double getCurrentLongitude(Context context) {
        // The default "0" parses to 0.0, so the courier reads as being at 0,0 until setLocation
        // runs.
        return Double.parseDouble(prefs(context).getString("longitude", "0"));
    }

    public static double getCurrentLatitude(Context context) {
        return Double.parseDouble(prefs(context).getString("latitude", "0"));
    }

    public static float getRotation(Context context) {
        return prefs(context).getFloat("rotation", 0f);
    }

    public static void setCurrentMapType(Context context, String mapType) {
        prefs(context).edit().putString("mapType", mapType).apply();
    }

    public static String getCurrentMapType(Context context) {
        return prefs(context).getString("mapType", "");
    }
}
