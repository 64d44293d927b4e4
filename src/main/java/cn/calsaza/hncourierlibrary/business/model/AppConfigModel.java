package cn.calsaza.hncourierlibrary.business.model;

/**
 * The app configuration the server sends under "info" (read with Gson).
 */
public class AppConfigModel {

    private String androidIndex;
    private String currentMapType;
    private String androidDownloadUrl;
    private int courierNoticeCount;
    /** Latest version code; newer than the installed one means an update is available. */
    private int androidVersion;

    public String getAndroidIndex() {
        return androidIndex;
    }

    public String getCurrentMapType() {
        return currentMapType;
    }

    public String getAndroidDownloadUrl() {
        return androidDownloadUrl;
    }

    public int getCourierNoticeCount() {
        return courierNoticeCount;
    }

    public int getAndroidVersion() {
        return androidVersion;
    }
}
