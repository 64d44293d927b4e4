/* Stands in for the Baidu map SDK's map.BaiduMap (not served here): passes changes to its MapView. */
package com.baidu.mapapi.map;

public class BaiduMap {

    private final MapView view;

    BaiduMap(MapView view) {
        this.view = view;
    }

    public void setMapStatus(MapStatusUpdate update) {
        view.center = update.target;
        view.zoom = update.zoom;
    }

    public void addOverlay(MarkerOptions options) {
        view.markers.add(options);
    }
}
