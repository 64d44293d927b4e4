package cn.calsaza.hncourierlibrary.business;

/**
 * Address of the courier server. HTTP is replaced by the scheme of the configured index page.
 */
public class API {

    public static String HTTP = "http://";

    public static String HOST = System.getProperty("courier.server", "127.0.0.1:8765");

    public static String baseUrl() {
        return HTTP + HOST + "/";
    }
}
