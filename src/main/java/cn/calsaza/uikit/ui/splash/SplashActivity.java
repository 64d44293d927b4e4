/*
 * Launcher entry that opens HomeActivity on the courier base URL and finishes straight away, so
 * pressing back from home does not return here.
 */
package cn.calsaza.uikit.ui.splash;

import android.app.Activity;
import android.os.Bundle;

import cn.calsaza.hncourierlibrary.business.Constant;
import cn.calsaza.uikit.ui.home.HomeActivity;

/**
 * The launcher: opens the courier page as home.
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeActivity.openHome(this, Constant.Base_COURIER_URL);
        finish();
    }
}
