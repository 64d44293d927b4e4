/*
 * Shows one point on a Google map inside the container that the shared map screen provides. open
 * starts the screen through the shared start helper, passing the coordinates as strings. showMap
 * creates a MapView and adds it to the container; once the map is ready it puts a titled marker on
 * the point and moves the camera there at zoom 16. A MapView has its own lifecycle, so each
 * activity callback below is passed on to it, and every one of them relies on showMap having set
 * mapView during onCreate.
 */
package cn.calsaza.uikit.ui.map;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The point on a Google map. Without Google Play services the map view shows its own
 * "unavailable" message and the map callback never comes.
 */
public class GoogleMapActivity extends MapActivity {

    /**
     * Set in showMap, which MapActivity.onCreate calls before any other lifecycle callback, so the
     * forwarding methods below never see it null.
     */
    private MapView mapView;

    /**
     * An empty or unreadable coordinate string becomes 0 when the screen parses it.
     */
    public static void open(Activity activity, String lat, String lng, String name, String addr) {
        start(activity, GoogleMapActivity.class, lat, lng, name, addr);
    }

    @Override
    protected void showMap(ViewGroup container, double lat, double lng, String name, Bundle savedInstanceState) {
        LatLng point = new LatLng(lat, lng);
        mapView = new MapView(this);
        container.addView(mapView);
        // The view must get onCreate before the later forwarded calls, and it must get the saved
        // bundle so it can read back what onSaveInstanceState below put there.
        mapView.onCreate(savedInstanceState);
        // point and name are captured here, so the marker uses this call's values whenever the map
        // becomes ready.
        mapView.getMapAsync(map -> {
            map.addMarker(new MarkerOptions().position(point).title(name));
            // moveCamera jumps to the point without animating; 16 is the zoom level used for every
            // point.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(point, 16));
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        // Pause, stop and destroy reach the map view before the activity's super call, the reverse
        // of start and resume.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mapView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }
}
