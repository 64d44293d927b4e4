package cn.calsaza.hncourierlibrary.uiplatform.webview;

/**
 * Native handler the page calls by name through the bridge. It runs on the main thread.
 */
public interface BridgeHandler {

    void handler(String data, CallBackFunction function);
}
