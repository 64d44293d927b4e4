/*
 * Checks that a signed-in courier's pending order, polled by CheckNewOrderService, is announced on
 * the page with a panel, sound and vibration, and that orders which should not be announced are
 * ignored. Each test first builds server data with home(), then starts the poll loop with poll().
 * It then waits for the panel, or for the stored "orderDetail" preference, because polling runs on
 * the service's own worker thread. The players list and the service field are shared with the
 * @Before and @After methods: every MediaPlayer shadow created is recorded, and the poll thread is
 * stopped after each test.
 */
package cn.calsaza.uikit;

import static android.os.Looper.getMainLooper;
import static java.time.Duration.ofMillis;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.calsaza.hncourierlibrary.function.util.AccountUtils;
import cn.calsaza.hncourierlibrary.function.util.AppInfoUtils;
import cn.calsaza.hncourierlibrary.uiplatform.webview.BridgeWebView;
import cn.calsaza.uikit.service.CheckNewOrderService;
import cn.calsaza.uikit.service.PushNoticeHelper;
import cn.calsaza.uikit.ui.home.HomeActivity;
import cn.calsaza.uikit.ui.home.LoadActivity;
import cn.calsaza.uikit.ui.home.OrderNoticeView;
import cn.calsaza.uikit.ui.splash.SplashActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** CheckNewOrderService polls for the courier's order; the page announces it. */
public class NewOrderTest extends AppTestBase {

    /**
     * Prefix of every order URL that order() builds; the view-detail test expects LoadActivity to
     * load this prefix plus the order id.
     */
    private static final String ORDER_URL = "http://127.0.0.1/order?id=";
    /**
     * Filled by the create listener in creation order, so the last entry is the most recent sound;
     * it stays empty when nothing was announced.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private ServiceController<CheckNewOrderService> service;

    @Before
    public void sounds() {
        // Every media source reports a 3500 ms duration; the idleFor times below are multiples of
        // it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void stopPolling() throws Exception {
        if (service != null) {
            // The worker thread is reached through the service's looper field by reflection, and
            // is taken before destroy so it can still be interrupted and joined afterwards.
            Thread poller = ((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).getThread();
            service.destroy();
            poller.interrupt(); // ends the poll loop, but leaves the static isLoop false
            // Waits up to 5 s so no poller from this test is still running when the next one
            // starts.
            poller.join(5000);
            // Restoring the flag lets a service created in a later test run its poll loop again.
            ReflectionHelpers.setStaticField(CheckNewOrderService.class, "isLoop", true);
        }
        // Stops any notice sound or vibration a test left running.
        PushNoticeHelper.closePlayNotice(app);
    }

    @Test
    public void firstPageStartsForegroundServiceWhoseNoticeOpensSplash() throws Exception {
        // An empty order list, so only the service start is observed.
        BridgeWebView web = home("").findViewById(R.id.bwv_content);
        var client = shadowOf(web).getWebViewClient();
        // Clearing first means the next started service can only come from the page-finished
        // callback.
        shadowOf(app).clearStartedServices();
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        var started = shadowOf(app).getNextStartedService();
        // A second finished page must not start the service again.
        client.onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(app).getNextStartedService());

        assertEquals(CheckNewOrderService.class.getName(), started.getComponent().getClassName());
        // The service is built from the captured intent so its foreground notification can be
        // inspected.
        service = Robolectric.buildService(CheckNewOrderService.class, started).create();
        var notice = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(SplashActivity.class.getName(),
                shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void orderShowsWithSoundAndVibrationUntilClosedAndOnlyOnce() throws Exception {
        HomeActivity home = home(order(7, "1", 2, "waimai"));
        poll(7);
        waitFor(() -> panel(home) != null);
        assertEquals("Order 1", text(home, R.id.tv_title));
        assertEquals(home.getString(R.string.takeout_count, "2"), text(home, R.id.tv_item_count));
        assertEquals("1.5km", text(home, R.id.tv_distance));
        var vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        // Three 1000/2500 ms pairs, one for each of the 3 notices the server config asks for.
        assertArrayEquals(new long[] {1000, 2500, 1000, 2500, 1000, 2500}, vibrator.getPattern());
        var sound = players.get(players.size() - 1);
        assertEquals(R.raw.newfenpeiorder, sound.getSourceResId());
        // 2 × 3500 + 100 = 7100 ms covers two full plays, so the third play is running.
        shadowOf(getMainLooper()).idleFor(ofMillis(2 * 3500 + 100));
        assertEquals(State.STARTED, sound.getState()); // the third of 3 configured plays
        assertTrue(vibrator.isVibrating());

        panel(home).findViewById(R.id.iv_close).performClick();
        idle();
        assertEquals(State.END, sound.getState());
        assertFalse(vibrator.isVibrating());
        // Closing the panel also removes the stored order detail.
        assertNull(detail());
        assertNull(panel(home));
        // polled() waits for the same id to be stored again.
        polled("1"); // the next poll gets the same order and does not announce it again
        assertNull(panel(home));
    }

    @Test
    public void soundEndsAfterConfiguredPlaysViewDetailOpensOrder() throws Exception {
        HomeActivity home = home(order(7, "2", 1, "shop"));
        poll(7);
        waitFor(() -> panel(home) != null);
        // 3 × 3500 + 100 = 10600 ms is past all three plays, so the player has stopped instead of
        // starting a fourth.
        shadowOf(getMainLooper()).idleFor(ofMillis(3 * 3500 + 100));
        assertEquals(State.STOPPED, players.get(players.size() - 1).getState());

        panel(home).findViewById(R.id.tv_view_detail).performClick();
        idle();
        LoadActivity page = follow(home, LoadActivity.class).get();
        BridgeWebView web = page.findViewById(R.id.bwv_content);
        assertEquals(ORDER_URL + "2", shadowOf(web).getLastLoadedUrl());
        assertNull(panel(home));
        waitFor(() -> panel(page) != null); // the next poll; LoadActivity shows the panel too
        assertEquals("Order 2", text(page, R.id.tv_title));
    }

    @Test
    public void orderOfNoItemsUnknownTypeOrPlainInfoShowsNothing() throws Exception {
        // Courier 8's order has 0 items, courier 9's has an unknown type and courier 10 gets a
        // plain string instead of an order.
        HomeActivity home = home(order(8, "3", 0, "waimai") + "," + order(9, "4", 1, "bike") + ",'10':'error'");
        poll(8);
        polled("3");
        assertNull(panel(home));
        // The running poll loop reads the new account on its next poll; no new service is started.
        AccountUtils.setAccount(app, 9);
        polled("4");
        assertNull(panel(home));
        AccountUtils.setAccount(app, 10);
        // A plain value is stored as its JSON text, quotes included.
        waitFor(() -> "\"error\"".equals(detail()));
        assertNull(panel(home));
        // No MediaPlayer was created for any of the three.
        assertTrue(players.isEmpty());
    }

    /** Home, on a server that asks for 3 notices (3.5 s sound: 2.5 s pulses) and holds these orders. */
    private HomeActivity home(String orders) throws Exception {
        // Single quotes are swapped for double quotes, so the JSON can be written without escapes;
        // order() relies on this.
        useServer(("{'config':{'androidIndex':'http://127.0.0.1/courier/index.html','courierNoticeCount':3},"
                + "'orders':{" + orders + "}}").replace('\'', '"'));
        HomeActivity home = launch(HomeActivity.class).get();
        // Waits until the fetched config is stored, so a notice count of 3 is in force before any
        // poll.
        waitFor(() -> AppInfoUtils.getAppConfigs(app).getCourierNoticeCount() == 3);
        return home;
    }

    /**
     * Yields one "courier":{order} member in single-quote form, for example
     * '7':{'url':…,'count':2,…} for courier 7.
     */
    private static String order(int courier, String id, int count, String type) {
        return "'" + courier + "':{'url':'" + ORDER_URL + id + "','count':" + count
                + ",'title':'Order " + id + "','distance':'1.5km','type':'" + type + "'}";
    }

    /** Signs the courier in; the started service's worker thread runs the poll loop. */
    private void poll(int courier) {
        AccountUtils.setAccount(app, courier);
        // Flags 0 and start id 1; onStartCommand starts the loop on the service's worker thread.
        service = Robolectric.buildService(CheckNewOrderService.class).create().startCommand(0, 1);
    }

    /** Waits for a poll to store this order and to handle it. */
    private void polled(String id) throws InterruptedException {
        // String.valueOf turns a missing detail into "null", so contains is safe before anything
        // is stored.
        waitFor(() -> String.valueOf(detail()).contains("id=" + id));
        // Storing the detail comes before handling it, so the worker is given time to finish;
        // idle() then runs the main-thread work it posted.
        Thread.sleep(300);
        idle();
    }

    private String detail() {
        // Null when no order detail is stored.
        return app.getSharedPreferences("hn_account", Context.MODE_PRIVATE).getString("orderDetail", null);
    }

    /** The order panel showing on the page, or null. */
    private static View panel(Activity page) {
        ViewGroup root = page.findViewById(R.id.rl_content);
        // The panel is expected to be the last child; on an empty root, getChildAt(-1) returns
        // null and so does this method.
        View last = root.getChildAt(root.getChildCount() - 1);
        return last instanceof OrderNoticeView && last.isShown() ? last : null;
    }

    private static String text(Activity page, int id) {
        // Fails with a NullPointerException when no panel is showing, so callers wait for the
        // panel first.
        return ((TextView) panel(page).findViewById(id)).getText().toString();
    }
}
