/*
 * Stands in for the Baidu map SDK's map.MapView (not served here): a plain View that keeps the
 * centre, zoom and markers it is given and draws nothing.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

    private final BaiduMap map = new BaiduMap(this);
    LatLng center;
    float zoom;
    final List<MarkerOptions> markers = new ArrayList<>();

    public MapView(Context context) {
        super(context);
    }

    public BaiduMap getMap() {
        return map;
    }

    public LatLng getCenter() {
        return center;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        markers.clear();
    }
}
