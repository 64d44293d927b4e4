/*
 * Exercises the web shell around BridgeWebView through its Robolectric shadows: the WebViewClient
 * and WebChromeClient callbacks are called directly, and touches are dispatched as MotionEvents.
 * Links the user tapped open in LoadActivity, and results from that page flow back to home as a
 * page message. Other tests cover left-edge swipes, pushed pages, the offline view with its two
 * recovery paths, pull-to-refresh switched by the page, tel and sms links, downloads and file
 * choosing. Most tests call startHome() first, which sets the shared home and web fields.
 */
package cn.calsaza.uikit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebViewClient;

import cn.calsaza.hncourierlibrary.business.Constant;
import cn.calsaza.hncourierlibrary.uiplatform.webview.BridgeWebView;
import cn.calsaza.uikit.ui.home.HomeActivity;
import cn.calsaza.uikit.ui.home.LoadActivity;
import cn.calsaza.uikit.ui.splash.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Pages and navigation, offline and reload, phone, SMS, downloads and files.
 */
public class WebShellTest extends AppTestBase {

    /**
     * A page on the shell's own host, so it is not handled as an outside link.
     */
    private static final String PAGE = "http://127.0.0.1/courier/order.html";

    private HomeActivity home;
    private BridgeWebView web;

    private void startHome() {
        home = launch(HomeActivity.class).get();
        web = home.findViewById(R.id.bwv_content);
    }

    /**
     * The client the activity installed; calling it directly stands for the web view's own
     * navigation callbacks.
     */
    private static WebViewClient client(BridgeWebView view) {
        return shadowOf(view).getWebViewClient();
    }

    /**
     * Down time 0 and meta state 0; only the action and position matter to the views under test.
     */
    private static void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private static BridgeWebView webOf(Activity activity) {
        return activity.findViewById(R.id.bwv_content);
    }

    @Test
    public void tappedLinkOpensSubPageAndUntappedRedirectBecomesCurrent() {
        startHome();
        // Progress 100 marks the first page as loaded, before navigation is tested.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        // A redirect with no touch before it is not overridden, so it stays in this view and
        // becomes its current URL.
        assertFalse(client(web).shouldOverrideUrlLoading(web, PAGE + "?redirect"));
        // A touch first makes the next navigation count as a tap, so it opens a sub page.
        touch(web, MotionEvent.ACTION_DOWN, 10, 10);
        assertTrue(client(web).shouldOverrideUrlLoading(web, PAGE));
        LoadActivity page = follow(home, LoadActivity.class).get();
        assertEquals(PAGE, shadowOf(webOf(page)).getLastLoadedUrl());

        // Reload loads the current URL, the untapped redirect, not the tapped page.
        send(web, "pageReload", "");
        assertEquals(PAGE + "?redirect", shadowOf(web).getLastLoadedUrl());
        // openType=current keeps the navigation in this view even though it is overridden.
        client(web).shouldOverrideUrlLoading(web, PAGE + "?openType=current");
        assertEquals(PAGE + "?openType=current", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void backFromSubPageReturnsOkAndHomeTellsThePage() {
        startHome();
        LoadActivity.open(home, PAGE);
        // Peeked, not taken, so follow() can still open the activity and receiveResult gets the
        // same intent.
        Intent open = shadowOf(home).peekNextStartedActivityForResult().intent;
        LoadActivity page = follow(home, LoadActivity.class).get();
        page.onBackPressed();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        // An OK result from the sub page is passed to home's page as a "pageBack" message.
        shadowOf(home).receiveResult(open, Activity.RESULT_OK, new Intent());
        assertEquals("pageBack", lastToPage(web).get("handlerName").getAsString());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void swipeFromLeftEdgeClosesSubPageButNotHome() {
        startHome();
        LoadActivity.open(home, PAGE);
        LoadActivity page = follow(home, LoadActivity.class).get();
        for (Activity activity : new Activity[]{home, page}) {
            View layout = activity == home ? home.getSwipeBackLayout() : page.getSwipeBackLayout();
            // The gesture starts at x = 2, at the left edge, and ends at 80% of the width.
            touch(layout, MotionEvent.ACTION_DOWN, 2, 100);
            touch(layout, MotionEvent.ACTION_MOVE, 100, 100);
            touch(layout, MotionEvent.ACTION_MOVE, layout.getWidth() * 0.8f, 100);
            touch(layout, MotionEvent.ACTION_UP, layout.getWidth() * 0.8f, 100);
        }
        // The same swipe leaves home open and finishes only the sub page.
        assertFalse(home.isFinishing());
        assertTrue(page.isFinishing());
    }

    @Test
    public void pushOpensCourierPageWithPushedPageOnTop() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Takes the splash screen's own started activity, so follow() next finds the one from the
        // push.
        shadowOf(splash).getNextStartedActivity();
        HomeActivity.openFromPopupPush(splash, PAGE);
        HomeActivity pushed = follow(splash, HomeActivity.class).get();
        // The pushed home still loads the courier page, and the pushed page is opened in a
        // LoadActivity above it.
        assertEquals(Constant.Base_COURIER_URL, shadowOf(webOf(pushed)).getLastLoadedUrl());
        assertEquals(PAGE, shadowOf(webOf(follow(pushed, LoadActivity.class).get())).getLastLoadedUrl());
    }

    @Test
    public void pageErrorShowsOfflineViewUntilTapOrNetworkBack() {
        startHome();
        View offline = home.findViewById(R.id.view_offline);
        // Round 0 recovers by tapping the offline view, round 1 by the network coming back.
        for (int i = 0; i < 2; i++) {
            client(web).onReceivedError(web, WebViewClient.ERROR_CONNECT, "offline", Constant.Base_COURIER_URL);
            assertEquals(View.VISIBLE, offline.getVisibility());
            assertEquals(View.GONE, web.getVisibility());
            // Loading a blank page first means the later URL check can only pass if recovery
            // loaded the courier page again.
            web.loadUrl("about:blank");
            if (i == 0) {
                offline.performClick();
                // The finished load hides the offline view again.
                client(web).onPageFinished(web, Constant.Base_COURIER_URL);
            } else {
                for (ConnectivityManager.NetworkCallback callback
                        : shadowOf(app.getSystemService(ConnectivityManager.class)).getNetworkCallbacks()) {
                    // Losing and then regaining every registered network makes the shell reload
                    // the page.
                    callback.onLost(null);
                    callback.onAvailable(null);
                }
                idle();
            }
            assertEquals(View.GONE, offline.getVisibility());
            assertEquals(View.VISIBLE, web.getVisibility());
            assertEquals(Constant.Base_COURIER_URL, shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void pullReloadsOnlyAfterThePageTurnsDragRefreshOn() {
        startHome();
        View refresh = home.findViewById(R.id.refreshLayout);
        // Pull-to-refresh is off first and on second; the same pull must reload only in the second
        // round.
        for (String option : new String[]{"off", "on"}) {
            send(web, "setDragRefresh", option);
            web.loadUrl(PAGE);
            // Resets the last evaluated script, so the check below sees only script run by the
            // pull.
            web.evaluateJavascript("", null);
            touch(refresh, MotionEvent.ACTION_DOWN, 100, 10);
            touch(refresh, MotionEvent.ACTION_MOVE, 100, 100);
            touch(refresh, MotionEvent.ACTION_MOVE, 100, 400);
            touch(refresh, MotionEvent.ACTION_UP, 100, 400);
            // A pull that refreshes runs script containing "hideNavigationBar"; with refresh off,
            // no such script runs.
            assertEquals(option.equals("on"), shadowOf(web).getLastEvaluatedJavascript().contains("hideNavigationBar"));
            assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void telDialsAndSmsAsksPermissionFirst() {
        startHome();
        // A tel link opens the dialer with the number; no permission is asked.
        client(web).shouldOverrideUrlLoading(web, "tel:10086");
        Intent dial = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        client(web).shouldOverrideUrlLoading(web, "sms:10086");
        assertArrayEquals(new String[]{Manifest.permission.SEND_SMS}, shadowOf(home).getLastRequestedPermission().requestedPermissions);
        int code = shadowOf(home).getLastRequestedPermission().requestCode;
        // A denial shows the send-message hint dialog, and no SMS screen opens.
        home.onRequestPermissionsResult(code, new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(home.getString(R.string.permission_hint_send_msg),
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // Once the permission is granted, the same result code opens an SENDTO intent with an
        // smsto: URI.
        home.onRequestPermissionsResult(code, new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent sms = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:10086", sms.getDataString());
    }

    @Test
    public void downloadIsViewedAndChosenFileOrCancelReachesThePage() {
        startHome();
        // A download is handed to another app as a view intent for its URL.
        shadowOf(web).getDownloadListener().onDownloadStart(PAGE + ".apk", "", "", "application/octet-stream", 1);
        assertEquals(Uri.parse(PAGE + ".apk"), shadowOf(home).getNextStartedActivity().getData());

        Uri file = Uri.parse("content://files/1");
        // Holds what the page's file callback received in each round.
        Uri[][] chosen = new Uri[2][];
        for (int i = 0; i < 2; i++) {
            int index = i;
            shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> chosen[index] = uris, null);
            Intent picker = shadowOf(home).peekNextStartedActivityForResult().intent;
            // The picker is started with request code 999, which its result must carry.
            assertEquals(999, shadowOf(home).getNextStartedActivityForResult().requestCode);
            // Round 0 returns a chosen file, round 1 a null intent, as on cancel; the page gets
            // the file, then null.
            shadowOf(home).receiveResult(picker, Activity.RESULT_OK, i == 0 ? new Intent().setData(file) : null);
        }
        assertArrayEquals(new Uri[]{file}, chosen[0]);
        assertNull(chosen[1]);
    }
}
