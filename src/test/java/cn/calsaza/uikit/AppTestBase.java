package cn.calsaza.uikit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import cn.calsaza.courierserver.CourierServer;
import cn.calsaza.hncourierlibrary.business.API;
import cn.calsaza.hncourierlibrary.uiplatform.webview.BridgeWebView;
import cn.calsaza.uikit.ui.splash.SplashActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Each test gets its own courier-server stand-in on a free port, and starts the app as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected CourierServer server;
    protected Application app;

    @Before
    public void startServer() {
        app = RuntimeEnvironment.getApplication();
        useServer(null);
    }

    private final List<ActivityController<?>> launched = new ArrayList<>();

    /** Destroys what the test launched, so no activity stays registered with the event bus. */
    @After
    public void stopServer() {
        for (ActivityController<?> controller : launched) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        server.stop();
    }

    /** Replaces the stand-in with one holding data (null: its bundled data). */
    protected void useServer(String data) {
        if (server != null) {
            server.stop();
        }
        server = CourierServer.start(0, data);
        API.HTTP = "http://";
        API.HOST = "127.0.0.1:" + server.port();
    }

    /** Launches SplashActivity and follows it to the activity it opens. */
    protected <T extends Activity> ActivityController<T> launch(Class<T> type) {
        return follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), type);
    }

    /** Starts the activity that opener started last. */
    protected <T extends Activity> ActivityController<T> follow(Activity opener, Class<T> type) {
        Intent next = shadowOf(opener).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        launched.add(controller);
        return controller;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits (up to 15 s) for what the server's answers or other threads bring about. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The page calls a native handler through the bridge. */
    protected static void send(BridgeWebView view, String handler, String data) {
        JsonObject msg = new JsonObject();
        msg.addProperty("handlerName", handler);
        msg.addProperty("data", data);
        msg.addProperty("callbackId", "cb_" + handler);
        ((BridgeWebView.JsBridge) shadowOf(view).getJavascriptInterface(BridgeWebView.BRIDGE_NAME)).send(msg.toString());
        idle();
    }

    /** The last message native code sent to the page. */
    protected static JsonObject lastToPage(BridgeWebView view) {
        String js = shadowOf(view).getLastEvaluatedJavascript();
        return JsonParser.parseString(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).getAsJsonObject();
    }
}
