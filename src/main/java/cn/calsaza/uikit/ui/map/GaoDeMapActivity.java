/*
 * Shows one named point on an AMap map at zoom 16, in a MapView that showMap builds inside
 * MapActivity's container. Unlike the Baidu view, this one also gets the activity's saved state in
 * onCreate and onSaveInstanceState, along with resume, pause and destroy.
 */
package cn.calsaza.uikit.ui.map;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;

/** The point on an AMap (GaoDe) map. */
public class GaoDeMapActivity extends MapActivity {

    /**
     * Set only in showMap. Every lifecycle override calls it directly, so showMap must run before
     * them.
     */
    private MapView mapView;

    public static void open(Activity activity, String lat, String lng, String name, String addr) {
        start(activity, GaoDeMapActivity.class, lat, lng, name, addr);
    }

    @Override
    protected void showMap(ViewGroup container, double lat, double lng, String name, Bundle savedInstanceState) {
        LatLng point = new LatLng(lat, lng);
        mapView = new MapView(this);
        container.addView(mapView);
        // AMap's MapView must get onCreate, with the activity's saved state, before getMap and the
        // marker and camera calls below use it.
        mapView.onCreate(savedInstanceState);
        AMap map = mapView.getMap();
        map.addMarker(new MarkerOptions().position(point).title(name));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 16));
    }

    @Override
    protected void onResume() {
        super.onResume();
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

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the map view's state in the same bundle that showMap later passes back to
        // mapView.onCreate.
        mapView.onSaveInstanceState(outState);
    }
}
