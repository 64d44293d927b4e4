package cn.calsaza.hncourierlibrary;

/**
 * Holds what the app hands the library when it starts.
 */
public class HNInitial {

    private static final HNInitial SINGLETON = new HNInitial();

    private String wxAppID;

    public static HNInitial getSingleton() {
        return SINGLETON;
    }

    public HNInitial setWxAppID(String wxAppID) {
        this.wxAppID = wxAppID;
        return this;
    }

    public String getWxAppID() {
        return wxAppID;
    }
}
