/*
 * Robolectric tests that drive the bridge web views of HomeActivity and LoadActivity the way the
 * page does. send delivers a handler message and lastToPage reads back what native code evaluated.
 * Each test reaches home through the splash screen against a test server, and some tests query
 * that server over HTTP to check the uploaded location. Static state such as
 * AppInfoModel.INSTANCE.pushStatus and PushClient's fields outlives a test, so tests reset it
 * before they start.
 */
package cn.calsaza.uikit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.webkit.CookieManager;

import cn.calsaza.hncourierlibrary.business.Constant;
import cn.calsaza.hncourierlibrary.business.model.AppInfoModel;
import cn.calsaza.hncourierlibrary.function.cookie.CookiePersistenceHelper;
import cn.calsaza.hncourierlibrary.function.scan.ScanActivity;
import cn.calsaza.hncourierlibrary.function.util.AccountUtils;
import cn.calsaza.hncourierlibrary.function.util.AppInfoUtils;
import cn.calsaza.hncourierlibrary.function.util.LocationUtils;
import cn.calsaza.hncourierlibrary.uiplatform.webview.BridgeWebView;
import cn.calsaza.pushstub.PushClient;
import cn.calsaza.uikit.ui.home.HomeActivity;
import cn.calsaza.uikit.ui.home.LoadActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;

/**
 * Sign-in finish and the other bridge calls, as the page sends them.
 */
public class BridgeTest extends AppTestBase {

    /**
     * Set by startHome at the start of each test that uses it.
     */
    private HomeActivity home;
    private BridgeWebView web;

    /**
     * launch goes through SplashActivity and asserts that it opened HomeActivity; bwv_content is
     * the bridge view in its layout.
     */
    private void startHome() {
        home = launch(HomeActivity.class).get();
        web = home.findViewById(R.id.bwv_content);
    }

    /**
     * Relies on the handler answering during the idle that send runs. The answer must carry the
     * callbackId that send built ("cb_" + handler), which shows it belongs to this call and not to
     * an earlier message.
     */
    private String call(String handler, String data) {
        send(web, handler, data);
        JsonObject answer = lastToPage(web);
        assertEquals("cb_" + handler, answer.get("responseId").getAsString());
        return answer.get("responseData").getAsString();
    }

    /**
     * Reads what the server holds for a passport directly over HTTP, without going through the
     * app.
     */
    private JsonObject serverLocation(String passport) throws Exception {
        String body = new String(new URL("http://127.0.0.1:" + server.port()
                + "/api/courier/location?passport=" + passport).openStream().readAllBytes());
        return JsonParser.parseString(body).getAsJsonObject();
    }

    /**
     * Signing in must store the account, agree to privacy, persist the cookie, switch push on and
     * upload the stored location; signing out must undo the account and push state and reload the
     * base page.
     */
    @Test
    public void loginFinishStoresAccountUploadsLocationAndBindsPush() throws Exception {
        // Set off first so that the "on" check below proves sign-in changed it.
        AppInfoModel.INSTANCE.pushStatus = "off";
        // Stores longitude 113.5, latitude 22.25 and rotation 90; the latitude check further down
        // shows the argument order.
        LocationUtils.setLocation(app, 113.5, 22.25, 90f);
        startHome();
        // The passport arrives as the JSON string "1024" and must be stored as user id 1024.
        call("appLoginFinish", "{\"passport\":\"1024\"}");

        assertEquals(1024, AccountUtils.getAccountUserId(app));
        assertEquals("1024", AccountUtils.getLocationPassport(app));
        assertTrue(AppInfoUtils.isAgreePrivacy(app));
        assertEquals(CookieManager.getInstance().getCookie(Constant.Base_COURIER_URL), CookiePersistenceHelper.getCurrentCookie(app));
        assertEquals("on", AppInfoModel.INSTANCE.pushStatus);
        // The upload runs on another thread, so waitFor polls until the server reports state 100
        // for the passport; any read or parse error counts as not yet.
        waitFor(() -> {
            try {
                return serverLocation("1024").get("state").getAsInt() == 100;
            } catch (Exception e) {
                return false;
            }
        });
        // The uploaded latitude must be exactly the stored 22.25 (delta 0).
        assertEquals(22.25, serverLocation("1024").getAsJsonObject("info").get("latitude").getAsDouble(), 0);

        // Logout takes empty data; afterwards the user id is -1, push is off and the base URL was
        // loaded again.
        call("appLogout", "");
        assertEquals(-1, AccountUtils.getAccountUserId(app));
        assertEquals("off", AppInfoModel.INSTANCE.pushStatus);
        assertEquals(Constant.Base_COURIER_URL, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void restartedAppInitialisesPushAndThePageSwitchesIt() {
        // Simulates a restart: PushClient's initialised flag is cleared so App.onCreate sets push
        // up again, and privacy consent and the account are stored first, as a restarted app would
        // find them.
        AppInfoModel.INSTANCE.pushStatus = "off";
        ReflectionHelpers.setStaticField(PushClient.class, "initialised", false);
        AppInfoUtils.updateAgreePrivacy(app, true);
        AccountUtils.setAccount(app, 1024);
        AccountUtils.setLocationPassport(app, "1024");
        ((App) app).onCreate();
        startHome();

        // setPushStatus answers with the resulting status; switching off leaves no alias bound.
        assertEquals("off", call("setPushStatus", "off"));
        assertNull(ReflectionHelpers.getStaticField(PushClient.class, "alias"));
        assertEquals("off", call("getPushStatus", ""));
        // Switching on binds the alias to the location passport "1024".
        assertEquals("on", call("setPushStatus", "on"));
        assertEquals("1024", ReflectionHelpers.getStaticField(PushClient.class, "alias"));
        assertEquals("on", call("getPushStatus", ""));
    }

    /**
     * With no account signed in, covers the app info, push refusal, stored location, geocoder,
     * cache size and clear, and the mini program answer.
     */
    @Test
    public void infoPushCacheLocationAndGeocoderAnswerThePage() throws Exception {
        AppInfoModel.INSTANCE.pushStatus = "off";
        LocationUtils.setLocation(app, 113.5, 22.25, 90f);
        startHome();
        JsonObject info = JsonParser.parseString(call("getAppInfo", "")).getAsJsonObject();
        assertEquals("android", info.get("platform").getAsString());
        // No account is signed in, so the page sees user id -1.
        assertEquals(-1, info.get("userId").getAsInt());
        // Without an account the switch is refused: both the answer and the later status stay off.
        assertEquals("off", call("setPushStatus", "on"));
        assertEquals("off", call("getPushStatus", ""));
        // init_location answers with the location stored above.
        assertEquals(22.25, JsonParser.parseString(call("init_location", "")).getAsJsonObject().get("latitude").getAsDouble(), 0);
        // Both a real point and a latitude beyond 90 answer an empty string here, so an invalid
        // point still gets an answer rather than none.
        assertEquals("", call("getGeocoder", "{\"latitude\":\"22.25\",\"longitude\":\"113.5\"}"));
        assertEquals("", call("getGeocoder", "{\"latitude\":\"123.4\",\"longitude\":\"113.5\"}"));

        // 2048 zero bytes in the cache directory give a non-zero size; the checks only look at
        // whether the answer starts with "0", which it must do after clearing.
        File cached = new File(app.getCacheDir(), "page.cache");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[2048]);
        }
        assertFalse(call("getCacheSize", "").startsWith("0"));
        assertTrue(call("clearCache", "").startsWith("0"));
        assertFalse(cached.exists());
        // The mini program call answers the string "false" here.
        assertEquals("false", call("redirectWXMiniProgram", "{\"userName\":\"gh_1\",\"path\":\"pages/index\"}"));
    }

    @Test
    public void changeLanguageSyncsCookieAndReloadsAndBrowserOpens() {
        startHome();
        // Loading a blank page first means the check below proves that changeLanguage itself
        // reloaded the base URL.
        web.loadUrl("about:blank");
        assertEquals("en", call("changeLanguage", "en"));
        // The language is passed to the page through the cookie on the courier URL.
        assertTrue(CookieManager.getInstance().getCookie(Constant.Base_COURIER_URL).contains("lang=en"));
        assertEquals(Constant.Base_COURIER_URL, shadowOf(web).getLastLoadedUrl());

        // openBrowser must start an ACTION_VIEW intent carrying the given URL unchanged.
        send(web, "openBrowser", "{\"url\":\"https://example.org/help\"}");
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/help", browser.getDataString());
    }

    /**
     * Runs the same round for both closing handlers, each time on a fresh sub page.
     */
    @Test
    public void subPageHandlersCloseItAndGoToIndex() {
        startHome();
        for (String handler : new String[]{"back", "pageClose"}) {
            LoadActivity.open(home, Constant.Base_COURIER_URL + "?page=2");
            LoadActivity page = follow(home, LoadActivity.class).get();
            BridgeWebView pageWeb = page.findViewById(R.id.bwv_content);
            send(pageWeb, "goToIndex", "");
            // goToIndex starts HomeActivity from the sub page.
            assertEquals(HomeActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
            send(pageWeb, handler, "");
            // Each closing handler finishes the page with RESULT_OK.
            assertTrue(page.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        }
    }

    /**
     * Three scanned texts: a link under the courier base URL, an outside link and plain text. Each
     * must be answered to the page, but only the courier link is loaded into the web view; the
     * other two are shown as toasts.
     */
    @Test
    public void scannedCourierLinkLoadsOtherTextToastsAndBothReachThePage() throws Exception {
        startHome();
        String courierLink = Constant.Base_COURIER_URL + "?order=7";
        for (String text : new String[]{courierLink, "https://example.org/order/7", "ORDER-7"}) {
            send(web, "qr_scan", "");
            // The intent is peeked before the request is taken, so it is still at hand for
            // receiveResult once the scan finishes; qr_scan must use request code 997.
            Intent scanIntent = shadowOf(home).peekNextStartedActivityForResult().intent;
            assertEquals(997, shadowOf(home).getNextStartedActivityForResult().requestCode);
            // Camera permission is granted before ScanActivity starts so that it opens the camera.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
            ScanActivity scan = follow(home, ScanActivity.class).get();
            shadowOf(home).peekNextStartedActivityForResult();

            Camera camera = ReflectionHelpers.getField(scan, "camera");
            Camera.Size size = camera.getParameters().getPreviewSize();
            // Encodes the text as a QR code at exactly the preview size, so each bit of the matrix
            // maps to one pixel of the frame.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
            // A YUV 4:2:0 frame holds width*height luminance bytes followed by half as many chroma
            // bytes, hence 3/2; for example 640x480 gives 307200 + 153600 = 460800. Only the
            // luminance plane is filled, dark modules 0 and light 255, and the chroma bytes stay
            // 0.
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++) {
                    frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
                }
            }
            // Delivering the frame makes the scanner decode it and finish with the text as its
            // result.
            shadowOf(camera).invokePreviewCallback(frame);
            assertTrue(scan.isFinishing());
            // Hands the scan's result code and data to home's onActivityResult, as Android would
            // on return.
            shadowOf(home).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
            // Every kind of text reaches the page unchanged.
            assertEquals(text, lastToPage(web).get("responseData").getAsString());
        }
        // The courier link is still the last loaded URL after the two later scans, so neither of
        // them was loaded.
        assertEquals(courierLink, shadowOf(web).getLastLoadedUrl());
        // The outside link was toasted, and the plain text was the last toast.
        assertTrue(ShadowToast.showedToast("https://example.org/order/7"));
        assertEquals("ORDER-7", ShadowToast.getTextOfLatestToast());

        // A sub page loads no outside link either.
        LoadActivity.open(home, courierLink);
        // The sub page starts on the courier link, so the check below shows the scanned outside
        // link did not replace it.
        LoadActivity page = follow(home, LoadActivity.class).get();
        BridgeWebView pageWeb = page.findViewById(R.id.bwv_content);
        send(pageWeb, "qr_scan", "");
        // The result is made up by hand here: an outside http link under the "result" extra.
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("result", "http://example.org/x"));
        assertEquals(courierLink, shadowOf(pageWeb).getLastLoadedUrl());
        assertTrue(ShadowToast.showedToast("http://example.org/x"));
    }
}
