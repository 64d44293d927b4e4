/*
 * Runs at process start. It stores the WeChat app ID before SDKInitHelper.init reads it, and
 * starts the SDKs only once privacy has been agreed. A default-network callback tracks a lost flag
 * so that the refresh event is posted only when the network returns after a loss.
 */
package cn.calsaza.uikit;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;

import cn.calsaza.hncourierlibrary.HNInitial;
import cn.calsaza.hncourierlibrary.function.util.AppInfoUtils;
import cn.calsaza.uikit.common.event.EventOnRefreshAfterConnectNetwork;
import cn.calsaza.uikit.common.helper.SDKInitHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's start: hands the library its settings, starts the SDKs once privacy is agreed, and tells the pages
 * when the network comes back.
 */
public class App extends Application {

    /**
     * Set in onLost and cleared by the next onAvailable. An onAvailable with no earlier loss posts
     * nothing, including the first one after registration.
     */
    private boolean networkLost = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before SDKInitHelper.init, which reads this ID back from the same singleton.
        HNInitial.getSingleton().setWxAppID(getString(R.string.wx_app_id));
        if (AppInfoUtils.isAgreePrivacy(this)) {
            SDKInitHelper.init(this);
        }
        getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            @Override
            public void onLost(Network network) {
                networkLost = true;
            }

            @Override
            public void onAvailable(Network network) {
                if (networkLost) {
                    networkLost = false;
                    EventBus.getDefault().post(new EventOnRefreshAfterConnectNetwork());
                }
            }
        });
    }
}
