package cn.calsaza.hncourierlibrary.uiplatform.webview;

/**
 * Answers one bridge message. The data goes back to the other side as responseData.
 */
public interface CallBackFunction {

    void onCallBack(String data);
}
