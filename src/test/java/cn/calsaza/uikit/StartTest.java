/*
 * Checks app start: HomeActivity loads the courier page with a language cookie and starts the
 * location upload service, and the config fetched from the server is stored. A server config whose
 * version is newer than the app's leads to a dialog; confirming it views the download URL. Server
 * reads happen off the main thread, so results are awaited with waitFor before they are asserted.
 */
package cn.calsaza.uikit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.CookieManager;

import cn.calsaza.hncourierlibrary.business.Constant;
import cn.calsaza.hncourierlibrary.function.util.AppInfoUtils;
import cn.calsaza.hncourierlibrary.function.util.LocationUtils;
import cn.calsaza.hncourierlibrary.uiplatform.webview.BridgeWebView;
import cn.calsaza.uikit.service.UploadLocationService;
import cn.calsaza.uikit.ui.home.HomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The launcher opens home on the courier page and takes the app config from the server.
 */
public class StartTest extends AppTestBase {

    @Test
    public void launcherOpensHomeLoadsCourierPageAndStoresConfig() throws Exception {
        // No useServer call, so the server's default data applies.
        HomeActivity home = launch(HomeActivity.class).get();
        BridgeWebView web = home.findViewById(R.id.bwv_content);

        assertEquals(Constant.Base_COURIER_URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(Constant.Base_COURIER_URL).contains("lang="));
        assertEquals(UploadLocationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The map type comes from the fetched config; waiting for it means the config, notice
        // count included, has been stored.
        waitFor(() -> "baidu".equals(LocationUtils.getCurrentMapType(app)));
        assertEquals(2, AppInfoUtils.getAppConfigs(app).getCourierNoticeCount());
    }

    @Test
    public void newerVersionOnServerOffersDownload() throws Exception {
        // Version 2 is expected to be newer than the installed app, which makes home offer the
        // update.
        useServer("{\"config\":{\"androidIndex\":\"http://127.0.0.1/courier/index.html\",\"androidVersion\":2,"
                + "\"androidDownloadUrl\":\"http://127.0.0.1/courier.apk\"}}");
        HomeActivity home = launch(HomeActivity.class).get();

        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting opens the download URL with ACTION_VIEW rather than downloading inside the
        // app.
        Intent download = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("http://127.0.0.1/courier.apk", download.getDataString());
    }
}
