package cn.calsaza.hncourierlibrary.uiplatform.webview;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import cn.calsaza.hncourierlibrary.function.util.Logger;

/**
 * Chrome client of the bridge web view. It only logs the page's console.
 */
public class BridgeWebChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Logger.i("console: " + consoleMessage.message() + " (" + consoleMessage.sourceId()
                + ":" + consoleMessage.lineNumber() + ")");
        return super.onConsoleMessage(consoleMessage);
    }
}
