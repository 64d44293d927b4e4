/*
 * Shared base of the app's activities. onCreate makes the loading spinner and the swipe-back
 * layout, and onPostCreate attaches the layout after the subclass's onCreate has run. Subclasses
 * fill the store map through registerStore, and checkUpdate hands the fetched config to the store
 * under STORE_APP_CONFIG. The config answer arrives on the main thread, where checkUpdate may show
 * an update dialog.
 */
package cn.calsaza.uikit.base;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import cn.calsaza.hncourierlibrary.business.model.AppConfigModel;
import cn.calsaza.hncourierlibrary.business.model.AppInfoModel;
import cn.calsaza.hncourierlibrary.business.store.AppStore;
import cn.calsaza.hncourierlibrary.function.util.Logger;
import cn.calsaza.hncourierlibrary.nativeui.common.callback.HNCallback;
import cn.calsaza.hncourierlibrary.nativeui.common.error.HNError;
import cn.calsaza.hncourierlibrary.nativeui.server.HNClientFactory;
import cn.calsaza.uikit.R;

import java.util.HashMap;
import java.util.Map;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

/**
 * Base of the web-shell activities: loading view, swipe-back, stores and the update check.
 */
public abstract class BaseActivity extends FragmentActivity {

    /**
     * If no store is registered under this key, checkUpdate still compares versions but keeps the
     * config nowhere.
     */
    public static final String STORE_APP_CONFIG = "store_app_config";

    /**
     * Created in onCreate but not added to any layout here. initView makes it visible and
     * hideLoading sets it to GONE.
     */
    protected ProgressBar lvc;

    protected AppInfoModel appInfo = AppInfoModel.INSTANCE;

    private SwipeBackLayout swipeBackLayout;

    /**
     * Maps a name to its store; registering the same name again replaces the earlier store.
     */
    private final Map<String, AppStore> stores = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lvc = new ProgressBar(this);
        swipeBackLayout = new SwipeBackLayout(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Attached here rather than in onCreate, so the subclass's content view is already set
        // when the layout attaches.
        swipeBackLayout.attachToActivity(this);
    }

    protected void initData() {
    }

    protected void initView() {
        lvc.setVisibility(View.VISIBLE);
    }

    public abstract void registerStores();

    public void registerStore(String name, AppStore store) {
        stores.put(name, store);
    }

    /**
     * Generic, so callers get the view type without a cast. A mismatched type throws
     * ClassCastException at the caller's assignment.
     */
    public <T extends View> T getView(int id) {
        return findViewById(id);
    }

    public void hideLoading() {
        lvc.setVisibility(View.GONE);
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }

    /**
     * Leaves the app: this activity and those below it in the task finish.
     */
    public void exit() {
        finishAffinity();
    }

    /**
     * Asks the server for the newest config, keeps it in the app-config store, and offers its download when its
     * version is newer than the installed one.
     */
    protected void checkUpdate() {
        new HNClientFactory().getAppConfigInfo(new HNCallback<AppConfigModel, HNError>() {
            @Override
            public void onSuccess(AppConfigModel model) {
                AppStore store = stores.get(STORE_APP_CONFIG);
                if (store != null) {
                    store.setAppConfig(model);
                }
                // For example, a server version of 12 against an installed 11 shows the dialog,
                // while an equal or lower version shows nothing. The isFinishing check keeps the
                // dialog off an activity that is closing.
                if (model.getAndroidVersion() > installedVersion() && !isFinishing()) {
                    new AlertDialog.Builder(BaseActivity.this)
                            .setMessage(getString(R.string.update_hint, getString(R.string.app_name)))
                            .setPositiveButton(R.string.update, (dialog, which) -> startActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse(model.getAndroidDownloadUrl()))))
                            .setNegativeButton(R.string.cancel, null)
                            .show();
                }
            }

            @Override
            public void onFail(HNError error) {
                Logger.e("checkUpdate: " + error.getMessage());
            }
        });
    }

    private long installedVersion() {
        try {
            // Reads this package's own version code as a long, to compare with the server's
            // Android version.
            return getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            // Falling back to 0 treats the install as the oldest version, so any positive server
            // version offers the update.
            return 0;
        }
    }
}
