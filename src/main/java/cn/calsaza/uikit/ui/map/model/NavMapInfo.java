/*
 * Holds a navigation target's name and coordinates together with one flag per navigation app, all
 * fixed at construction. It is Serializable so MapDialogFragment can put it in its arguments
 * Bundle and read it back after the fragment is recreated.
 */
package cn.calsaza.uikit.ui.map.model;

import java.io.Serializable;

/** A navigation target and which navigation apps are installed. */
public class NavMapInfo implements Serializable {

    private final String name;
    private final double lat;
    private final double lng;
    /**
     * Each flag decides whether MapDialogFragment lists that app.
     */
    private final boolean baidu;
    private final boolean amap;
    private final boolean google;
    private final boolean yandex;

    public NavMapInfo(String name, double lat, double lng, boolean baidu, boolean amap, boolean google, boolean yandex) {
        this.name = name;
        this.lat = lat;
        this.lng = lng;
        this.baidu = baidu;
        this.amap = amap;
        this.google = google;
        this.yandex = yandex;
    }

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public boolean isBaidu() {
        return baidu;
    }

    public boolean isAmap() {
        return amap;
    }

    public boolean isGoogle() {
        return google;
    }

    public boolean isYandex() {
        return yandex;
    }
}
