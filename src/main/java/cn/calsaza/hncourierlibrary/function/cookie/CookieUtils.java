package cn.calsaza.hncourierlibrary.function.cookie;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieManager;

import cn.calsaza.hncourierlibrary.business.Constant;
import cn.calsaza.hncourierlibrary.function.util.CookieRealmHelper;

public class CookieUtils {

    /**
     * The web view's cookies for the courier pages.
     */
    public static String getCookie() {
        return CookieManager.getInstance().getCookie(Constant.Base_COURIER_URL);
    }

    /**
     * Hands the persisted session cookie and the app language to the web view for url.
     */
    public static void syncCookie(Context context, String url) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        String cookie = CookiePersistenceHelper.getCurrentCookie(context);
        if (!TextUtils.isEmpty(cookie)) {
            for (String pair : cookie.split(";")) {
                cookieManager.setCookie(url, pair.trim());
            }
        }
        cookieManager.setCookie(url, "lang=" + CookieRealmHelper.getAppLanguage(context));
        cookieManager.flush();
    }

    public static void syncCookieLanguage(Context context, String language) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(Constant.Base_COURIER_URL, "lang=" + language);
        cookieManager.flush();
    }
}
