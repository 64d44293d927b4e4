package cn.calsaza.hncourierlibrary.business;

public class Constant {

    /** The courier web home page, built from API.baseUrl() when this class is loaded. */
    public static final String Base_COURIER_URL = API.baseUrl() + "courier/index.html";
}
