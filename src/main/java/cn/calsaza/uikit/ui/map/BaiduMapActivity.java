/*
 * Shows one named point on a Baidu map at zoom 16. showMap builds the MapView inside the container
 * that MapActivity passes in. The resume, pause and destroy overrides forward the activity's
 * lifecycle to that view.
 */
package cn.calsaza.uikit.ui.map;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.baidu.mapapi.SDKInitializer;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.model.LatLng;

/** The point on a Baidu map. The SDK is initialized here; the home screens release it with BMapManager.destroy(). */
public class BaiduMapActivity extends MapActivity {

    /**
     * Set only in showMap. The lifecycle overrides call it directly, so they throw
     * NullPointerException if showMap has not run first.
     */
    private MapView mapView;

    public static void open(Activity activity, String lat, String lng, String name, String addr) {
        start(activity, BaiduMapActivity.class, lat, lng, name, addr);
    }

    @Override
    protected void showMap(ViewGroup container, double lat, double lng, String name, Bundle savedInstanceState) {
        // The Baidu SDK must be initialized before a MapView is created, so this call comes first.
        SDKInitializer.initialize(getApplicationContext());
        LatLng point = new LatLng(lat, lng);
        mapView = new MapView(this);
        container.addView(mapView);
        BaiduMap map = mapView.getMap();
        map.addOverlay(new MarkerOptions().position(point).title(name));
        map.setMapStatus(MapStatusUpdateFactory.newLatLngZoom(point, 16));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The map resumes after the activity, and pauses and is destroyed before it.
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }
}
