package cn.calsaza.hncourierlibrary.uiplatform.webview;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Sorts the URLs the page navigates to: tel:/sms: links, openType=current links and other http(s)
 * pages each go to their on* method and are taken over (true). Subclasses decide what happens.
 */
public class BridgeWebViewClient extends WebViewClient {

    protected final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return shouldOverrideUrlLoading(view, request.getUrl().toString());
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url == null) {
            return false;
        }
        String lower = url.toLowerCase();
        String title = view == null ? null : view.getTitle();
        if (lower.startsWith("tel:")) {
            onCallPhone(title, number(url));
            return true;
        }
        if (lower.startsWith("sms:") || lower.startsWith("smsto:")) {
            onSendMsg(title, number(url));
            return true;
        }
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            return false;
        }
        if ("current".equals(Uri.parse(url).getQueryParameter("openType"))) {
            onCurrentPageOpen(url);
        } else {
            onNewPage(url);
        }
        return true;
    }

    /** The number of a tel:/sms: URL, without its query (e.g. ?body=). */
    private static String number(String url) {
        String number = url.substring(url.indexOf(':') + 1);
        int query = number.indexOf('?');
        return Uri.decode(query < 0 ? number : number.substring(0, query));
    }

    /** The WebResourceError variant calls this one for main-frame errors only. */
    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description,
            String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        onPageError(description);
    }

    public void onNewPage(String url) {
    }

    public void onCurrentPageOpen(String url) {
    }

    public void onCallPhone(String title, String phone) {
    }

    public void onSendMsg(String title, String phone) {
    }

    public void onPageError(String msg) {
    }
}
