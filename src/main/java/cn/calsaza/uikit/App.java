package cn.calsaza.uikit;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;

import cn.calsaza.hncourierlibrary.HNInitial;
import cn.calsaza.uikit.common.event.EventOnRefreshAfterConnectNetwork;

import org.greenrobot.eventbus.EventBus;

/**
 * The app's start: hands the library its settings and tells the pages when the network comes back.
 */
public class App extends Application {

    private boolean networkLost = false;

    @Override
    public void onCreate() {
        super.onCreate();
        HNInitial.getSingleton().setWxAppID(getString(R.string.wx_app_id));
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
