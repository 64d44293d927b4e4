package cn.calsaza.hncourierlibrary.function.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import cn.calsaza.hncourierlibrary.function.util.LocationUtils;
import cn.calsaza.hncourierlibrary.function.util.Logger;

/**
 * Locates the courier and keeps LocationUtils current. Android's LocationManager stands in for the locator of
 * each map SDK, whatever the map type.
 */
public class LocationHelper implements LocationListener {

    private static LocationHelper instance;

    private Context context;

    public static synchronized LocationHelper get(Context context) {
        if (instance == null) {
            instance = new LocationHelper();
        }
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Called only once the location permission is granted. Starting again replaces the earlier requests.
     */
    @SuppressLint("MissingPermission")
    public void startLocate(String mapType) {
        Logger.i("startLocate mapType=" + mapType);
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
        for (String provider : locationManager.getProviders(true)) {
            locationManager.requestLocationUpdates(provider, 5000, 0, this, Looper.getMainLooper());
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationUtils.setLocation(context, location.getLongitude(), location.getLatitude(), location.getBearing());
    }
}
