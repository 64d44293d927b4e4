package cn.calsaza.hncourierlibrary.business.model;

/**
 * The app's state in memory: push binding and whether the page has loaded.
 */
public class AppInfoModel {

    public static final AppInfoModel INSTANCE = new AppInfoModel();

    public String pushStatus = "off";

    public boolean isLoadFinish = false;
}
