package cn.calsaza.hncourierlibrary.uiplatform.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cn.calsaza.hncourierlibrary.function.util.Logger;

import com.andview.refreshview.XRefreshView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Web view with the JavaScript bridge. The page sends messages with HNBridge.send(json):
 * {handlerName, data, callbackId} calls a registered handler, {responseId, responseData} answers
 * a callHandler. Native messages reach the page as HNBridge._handleMessageFromNative(json),
 * evaluated without touching the page's URL.
 */
public class BridgeWebView extends WebView {

    public static final String BRIDGE_NAME = "HNBridge";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    /** Callbacks of callHandler, waiting for the page's responseId. Main thread only. */
    private final Map<String, CallBackFunction> callbacks = new HashMap<>();
    private long lastCallbackId = 0;
    private XRefreshView refreshView;

    public BridgeWebView(Context context) {
        super(context);
        init();
    }

    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new JsBridge(), BRIDGE_NAME);
    }

    public void registerHandler(String name, BridgeHandler handler) {
        handlers.put(name, handler);
    }

    /** Calls the page's handler; cb (may be null) gets the page's responseData. */
    public void callHandler(String name, String data, CallBackFunction cb) {
        runOnMain(() -> {
            JsonObject msg = new JsonObject();
            msg.addProperty("handlerName", name);
            msg.addProperty("data", data);
            if (cb != null) {
                String id = "native_cb_" + (++lastCallbackId);
                callbacks.put(id, cb);
                msg.addProperty("callbackId", id);
            }
            dispatch(msg);
        });
    }

    public void setLinearLayout(XRefreshView refreshView) {
        this.refreshView = refreshView;
    }

    /** Object the page sees as window.HNBridge; send is called on the JavaScript thread. */
    public class JsBridge {

        @JavascriptInterface
        public void send(String json) {
            mainHandler.post(() -> handleMessage(json));
        }
    }

    private void handleMessage(String json) {
        JsonObject msg;
        try {
            msg = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException e) {
            Logger.e("bridge: bad message " + json);
            return;
        }
        String responseId = text(msg, "responseId");
        if (responseId != null) {
            CallBackFunction cb = callbacks.remove(responseId);
            if (cb != null) {
                cb.onCallBack(text(msg, "responseData"));
            }
            return;
        }
        String name = text(msg, "handlerName");
        BridgeHandler handler = name == null ? null : handlers.get(name);
        if (handler == null) {
            Logger.e("bridge: no handler " + name);
            return;
        }
        String callbackId = text(msg, "callbackId");
        handler.handler(text(msg, "data"), data -> {
            if (callbackId == null) {
                return;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("responseId", callbackId);
            answer.addProperty("responseData", data);
            runOnMain(() -> dispatch(answer));
        });
    }

    /** A member as a string: primitives by value, objects and arrays as JSON text. */
    private static String text(JsonObject msg, String key) {
        JsonElement e = msg.get(key);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private void dispatch(JsonObject msg) {
        evaluateJavascript(BRIDGE_NAME + "._handleMessageFromNative(" + msg + ");", null);
    }

    private void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }
}
