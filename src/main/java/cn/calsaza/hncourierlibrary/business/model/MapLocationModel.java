package cn.calsaza.hncourierlibrary.business.model;

/**
 * A point the page asks to show or navigate to.
 */
public class MapLocationModel {

    private String latitude;
    private String longitude;
    private String locationName;
    private String locationAddress;

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLocationName() {
        return locationName;
    }

    public String getLocationAddress() {
        return locationAddress;
    }
}
