/*
 * Shows a web page in a bridge-enabled WebView and connects the page's bridge commands to native
 * features: login bookkeeping, maps and navigation, QR scanning, file picking, dialing, SMS and
 * pull-to-refresh. The URL comes from the launching intent, or the base courier URL when the
 * intent has none, and initView loads it. Each onResume rebuilds the ActionsCreator that registers
 * the bridge handlers. Boolean flags shared by the touch listener, swipe-back listener, WebView
 * client and EventBus handlers decide two things: whether a link the page opens loads in place or
 * starts a child LoadActivity for result, and whether the offline view stays up. EventBus events
 * arrive on the main thread and show or hide a new-order notice, trigger location uploads and
 * reload the page. Locating through LocationHelper and sending SMS start only from the methods
 * annotated for PermissionsDispatcher, which the generated LoadActivityPermissionsDispatcher calls
 * once the permissions are granted.
 */
package cn.calsaza.uikit.ui.home;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import cn.calsaza.hncourierlibrary.HNInitial;
import cn.calsaza.hncourierlibrary.business.Constant;
import cn.calsaza.hncourierlibrary.business.actions.base.ActionsCreator;
import cn.calsaza.hncourierlibrary.business.event.EventOnForcePageReload;
import cn.calsaza.hncourierlibrary.business.event.EventOnPageRefresh;
import cn.calsaza.hncourierlibrary.business.model.AppConfigModel;
import cn.calsaza.hncourierlibrary.business.model.AppInfoModel;
import cn.calsaza.hncourierlibrary.business.store.AppStore;
import cn.calsaza.hncourierlibrary.function.command.PushBindCommand;
import cn.calsaza.hncourierlibrary.function.command.base.Control;
import cn.calsaza.hncourierlibrary.function.cookie.CookiePersistenceHelper;
import cn.calsaza.hncourierlibrary.function.cookie.CookieUtils;
import cn.calsaza.hncourierlibrary.function.event.EventOnUploadLocation;
import cn.calsaza.hncourierlibrary.function.event.EventOnViewDetail;
import cn.calsaza.hncourierlibrary.function.helper.LocationHelper;
import cn.calsaza.hncourierlibrary.function.listener.StatusListener;
import cn.calsaza.hncourierlibrary.function.receiver.PushBindReceiver;
import cn.calsaza.hncourierlibrary.function.scan.ScanActivity;
import cn.calsaza.hncourierlibrary.function.util.AccountUtils;
import cn.calsaza.hncourierlibrary.function.util.AppInfoUtils;
import cn.calsaza.hncourierlibrary.function.util.CommonUtil;
import cn.calsaza.hncourierlibrary.function.util.CookieRealmHelper;
import cn.calsaza.hncourierlibrary.function.util.LocationUtils;
import cn.calsaza.hncourierlibrary.function.util.Logger;
import cn.calsaza.hncourierlibrary.function.util.MultiLanguageUtils;
import cn.calsaza.hncourierlibrary.nativeui.common.handler.HNWeakHandler;
import cn.calsaza.hncourierlibrary.nativeui.server.HNClientFactory;
import cn.calsaza.hncourierlibrary.uiplatform.headview.CustomHeadView;
import cn.calsaza.hncourierlibrary.uiplatform.webview.BridgeWebChromeClient;
import cn.calsaza.hncourierlibrary.uiplatform.webview.BridgeWebView;
import cn.calsaza.hncourierlibrary.uiplatform.webview.BridgeWebViewClient;
import cn.calsaza.hncourierlibrary.uiplatform.webview.CallBackFunction;
import cn.calsaza.uikit.R;
import cn.calsaza.uikit.base.BaseActivity;
import cn.calsaza.uikit.common.event.EventOnRefreshAfterConnectNetwork;
import cn.calsaza.uikit.common.helper.PermissionHelper;
import cn.calsaza.uikit.common.helper.SDKInitHelper;
import cn.calsaza.uikit.model.EventOnCheckNewOrder;
import cn.calsaza.uikit.model.EventOnCloseNotice;
import cn.calsaza.uikit.model.LoadUrl;
import cn.calsaza.uikit.ui.map.BaiduMapActivity;
import cn.calsaza.uikit.ui.map.GaoDeMapActivity;
import cn.calsaza.uikit.ui.map.GoogleMapActivity;
import cn.calsaza.uikit.ui.map.model.NavMapInfo;
import cn.calsaza.uikit.ui.map.widget.MapDialogFragment;
import cn.calsaza.uikit.ui.widget.OfflineView;

import com.andview.refreshview.XRefreshView;
import com.baidu.mapapi.BMapManager;

import java.util.HashMap;
import java.util.Map;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;

public class LoadActivity extends BaseActivity {

    private final String TAG = LoadActivity.class.getSimpleName();

    /**
     * Request code passed by the two Activity overloads of open. When a child page started that
     * way returns, onActivityResult tells the bridge through do_pageBack.
     */
    public static final int CODE_PAGE_BACK = 90;
    private static final String EXTRA_LOAD_URL = "LoadActivity.loadUrl";
    private static final String EXTRA_CAN_BACK = "LoadActivity.canBack";

    /**
     * Starts the page as a new task from any Context, so no result comes back. EXTRA_CAN_BACK is
     * not set, so initData reads canBack as false. The LoadUrl built here sets isHome in initData
     * through isAdvLoad.
     */
    public static void open(Context from, String url) {
        if (from == null)
            return;
        Intent intent = new Intent(from, LoadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_LOAD_URL, new LoadUrl(url, true));
        intent.putExtras(bundle);
        from.startActivity(intent);
    }

    /**
     * When the argument's static type is Activity, Java picks this overload over the Context one.
     * Pages opened from inside LoadActivity (see onNewPage) therefore start for result with
     * CODE_PAGE_BACK.
     */
    public static void open(Activity activity, String url) {
        if (activity == null)
            return;
        Intent intent = new Intent(activity, LoadActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_LOAD_URL, new LoadUrl(url, true));
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, CODE_PAGE_BACK);
    }

    /**
     * Same as the two-argument Activity overload, but also stores canBack in the extras for
     * initData.
     */
    public static void open(Activity activity, String url, boolean canBack) {
        if (activity == null)
            return;
        Intent intent = new Intent(activity, LoadActivity.class);
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_LOAD_URL, new LoadUrl(url, true));
        bundle.putBoolean(EXTRA_CAN_BACK, canBack);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, CODE_PAGE_BACK);
    }

    /**
     * True when the intent carried no LoadUrl, or one whose isAdvLoad is false. A left-edge swipe
     * touch arms canLoadNewPage only when this is false.
     */
    private boolean isHome;
    private Context context;
    /**
     * Phone number kept from onSendMsg until requestSendMsgPermission runs after the SMS
     * permission is granted.
     */
    private String mPhone = "";
    /**
     * Page that reloads, retries and cookie syncs target. onNewPage overwrites it with each URL
     * the page navigates to in place.
     */
    private String url;
    private BridgeWebView bwvContent = null;
    private XRefreshView refreshView = null;
    private RelativeLayout rootContent = null;
    /**
     * Created on the first new-order event and set back to null when the notice is hidden or
     * dismissed, so the next event builds a fresh view.
     */
    private OrderNoticeView orderNoticeView;

    private OfflineView offlineView;

    /**
     * File chooser callback waiting for the picker result under request code 999. It is cleared
     * once answered, so a later chooser can store its own.
     */
    public ValueCallback<Uri[]> mUploadMessage = null;
    /**
     * Bridge callback stored by the qr_scan command and given the scanned text in
     * onActivityResult.
     */
    private CallBackFunction function = null;

    /**
     * Replaced with a new instance on every onResume; null before the first onResume.
     */
    private ActionsCreator actionsCreator = null;

    private GestureDetector mGestureDetector;
    /**
     * Set by the first onPageError and cleared by the retry paths. While it is set, further page
     * errors are ignored and onPageFinished leaves the offline view showing.
     */
    private boolean isShowErrorPage = false;
    /**
     * Armed by a touch-down on the WebView, or by a left-edge touch on a non-home page. Disarmed
     * by scroll, fling, long press, page finish, pause and reloads. While armed, onNewPage opens
     * the URL in a child LoadActivity instead of following it here.
     */
    private boolean canLoadNewPage = false;
    /**
     * Starts true, so every touch on the WebView is swallowed until load progress passes 20.
     */
    private boolean isInterceptTouch = true;
    // 判断当前页游览器是否跳转/外部
    private boolean isLimitLoadInCurrentPage = false;
    /**
     * True between onResume and onPause; onPageRefresh reloads only while it is set.
     */
    private boolean isPageActivated = true;
    /**
     * Passport from the last appLoginFinish in this instance. It is saved as the location passport
     * when none is stored yet.
     */
    private String locationPassport;

    /**
     * Turns touch gestures into the canLoadNewPage flag. A down event arms it, and any scroll,
     * fling or long press disarms it, so only a tap-like touch leaves it armed. The boolean
     * callbacks all return false, so the detector reports the events as unhandled and the touch
     * listener lets the WebView process them.
     */
    private final class MainGestureDetectorListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            canLoadNewPage = true;
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            canLoadNewPage = false;
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            canLoadNewPage = false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            canLoadNewPage = false;
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }
    }

    /**
     * EventBus registration and the handler are set up first. The permission hint strings are read
     * before initView can trigger a location permission request, whose denial dialogs show them.
     * The store is registered before the data and views are built. Bridge handlers are registered
     * later, in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        context = this;
        handler = new LoadHandler(Looper.myLooper(), this);
        mLocationPermissionHintModel = getString(R.string.permission_hint_location);
        mSendMsgPermissionHintModel = getString(R.string.permission_hint_send_msg);
        setContentView(R.layout.activity_load);
        registerStores();
        initData();
        initView();
        refreshText();
    }

    /**
     * Clears isLimitLoadInCurrentPage so links follow in place again after returning from a child
     * page or the dialer. Then rebuilds every bridge registration through initWebView.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isPageActivated = true;
        isLimitLoadInCurrentPage = false;
        initWebView();
    }

    /**
     * Disarms canLoadNewPage so a navigation while paused cannot spawn a child page, and stops
     * onPageRefresh reloads.
     */
    @Override
    protected void onPause() {
        super.onPause();
        canLoadNewPage = false;
        isPageActivated = false;
    }

    /**
     * After unregistering from EventBus, stops and tears down the WebView and nulls the field.
     * With the field null, load and the other null checks skip any late calls.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        BMapManager.destroy();
        EventBus.getDefault().unregister(this);
        if (null == bwvContent) {
            return;
        }
        bwvContent.stopLoading();
        bwvContent.clearCache(true);
        bwvContent.clearHistory();
        bwvContent.removeAllViews();
        bwvContent.destroy();
        bwvContent = null;
    }

    /**
     * Does not step back through WebView history. It finishes with RESULT_OK, so a parent
     * LoadActivity that started this page for result runs do_pageBack. The bridge back command
     * also lands here.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    /**
     * Fills isHome, url and canBack from the extras. Extras with a LoadUrl whose URL is empty give
     * the base courier URL. Extras without a LoadUrl give isHome true and the base URL. No extras
     * at all give isHome false and the base URL.
     */
    @Override
    protected void initData() {
        super.initData();
        Intent data = getIntent();
        if (null != data && null != data.getExtras()) {
            Bundle bundle = data.getExtras();
            LoadUrl loadUrl = bundle == null ? null : bundle.getParcelable(EXTRA_LOAD_URL);
            isHome = loadUrl == null || !loadUrl.isAdvLoad();
            url = loadUrl == null ? "" : loadUrl.getUrl();
            if (TextUtils.isEmpty(url)) {
                url = Constant.Base_COURIER_URL;
            }
            canBack = bundle != null && bundle.getBoolean(EXTRA_CAN_BACK, false);
        } else {
            isHome = false;
            url = Constant.Base_COURIER_URL;
        }
    }

    /**
     * Read from EXTRA_CAN_BACK; false when absent.
     */
    private boolean canBack;
    /**
     * Used only to post updateCourierLocationTask onto the looper captured in onCreate.
     */
    private LoadHandler handler;

    /**
     * Runs the location upload through the current ActionsCreator; posted from onUploadLocation.
     */
    private final Runnable updateCourierLocationTask = () -> {
        actionsCreator.do_uploadCourierLocation();
    };

    @Override
    protected void initView() {
        super.initView();
        getSwipeBackLayout().setEnableGesture(true);
        getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        // A touch at the left swipe edge sets canLoadNewPage to the opposite of isHome. It arms
        // the flag on pages opened as non-home and disarms it on the home page.
        getSwipeBackLayout().addSwipeListener(new SwipeBackLayout.SwipeListener() {
            @Override
            public void onScrollStateChange(int state, float scrollPercent) {
            }

            @Override
            public void onEdgeTouch(int edgeFlag) {
                canLoadNewPage = !isHome;
            }

            @Override
            public void onScrollOverThreshold() {

            }
        });
        offlineView = getView(R.id.view_offline);
        // Retry tap: clears the error and navigation flags, shows the WebView again and reloads
        // url. The offline view hides in onPageFinished, since isShowErrorPage is now false.
        offlineView.setOnClickListener(v -> {
            isShowErrorPage = false;
            isLimitLoadInCurrentPage = false;
            canLoadNewPage = false;
            if (bwvContent != null) {
                bwvContent.setVisibility(View.VISIBLE);
                load(url);
            }
        });

        rootContent = getView(R.id.rl_content);
        refreshView = getView(R.id.refreshLayout);
        bwvContent = getView(R.id.bwv_content);
        mGestureDetector = new GestureDetector(this, new MainGestureDetectorListener());
        // While isInterceptTouch is set, returning true consumes every touch, so the page cannot
        // be touched before it has loaded far enough. Afterwards events pass through the gesture
        // detector, which only updates canLoadNewPage.
        bwvContent.setOnTouchListener((v, event) -> {
            if (isInterceptTouch) {
                return true;
            }
            return mGestureDetector.onTouchEvent(event);
        });
        bwvContent.setLinearLayout(refreshView);

        // lvc is added as a 50dp square centred in rootContent.
        RelativeLayout.LayoutParams lvcParams = new RelativeLayout.LayoutParams((int) getResources().getDimension(R.dimen.hn_50dp), (int) getResources().getDimension(R.dimen.hn_50dp));
        lvcParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootContent.addView(lvc, lvcParams);

        // Load-more at the bottom is turned off entirely. Pull-to-refresh starts disabled until
        // the page sends setDragRefresh "on".
        refreshView.setCustomHeaderView(new CustomHeadView(this));
        refreshView.setPullLoadEnable(false);
        refreshView.setMoveFootWhenDisablePullLoadMore(false);
        refreshView.setOnBottomLoadMoreTime(() -> false);
        disableRefresh();
        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {

            // A pull-down reloads the WebView's current address, which can differ from the url
            // field, and hides the navigation bar through the bridge. Any other refresh shows the
            // bar instead. The spinner stops in onProgressChanged once progress passes 70.
            @Override
            public void onRefresh(boolean isPullDown) {
                if (isPullDown) {
                    canLoadNewPage = false;
                    isShowErrorPage = false;
                    actionsCreator.do_hideNavigationBar();
                    load(bwvContent.getUrl());
                } else {
                    actionsCreator.do_showNavigationBar();
                }
            }

        });
        bwvContent.setWebViewClient(new BridgeWebViewClient(bwvContent) {

            // The offline view is hidden only when no error was recorded, so an error page stays
            // up even after the page finishes.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                canLoadNewPage = false;
                if (!isShowErrorPage) {
                    offlineView.setVisibility(View.GONE);
                }
            }

            // Reports the load as handled only when the base client does and
            // isLimitLoadInCurrentPage is set; otherwise the WebView loads the URL itself. For
            // example, base true with the flag false gives false, so the page navigates in place.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean isOverLoading = super.shouldOverrideUrlLoading(view, url);
                return isOverLoading && isLimitLoadInCurrentPage;
            }

            // Empty URLs are ignored. When canLoadNewPage is armed, the URL opens in a child
            // LoadActivity for result and isLimitLoadInCurrentPage is set, so
            // shouldOverrideUrlLoading can report the load as handled here. The flag is then
            // disarmed so one tap opens one page. Otherwise the URL is only recorded as url for
            // later reloads.
            @Override
            public void onNewPage(String newUrl) {
                if (TextUtils.isEmpty(newUrl)) {
                    return;
                }
                if (canLoadNewPage) {
                    isLimitLoadInCurrentPage = true;
                    open(LoadActivity.this, newUrl);
                    canLoadNewPage = false;
                } else {
                    url = newUrl;
                }
            }

            // The page asked to open in place: clears the limit flag and loads the URL in this
            // WebView.
            @Override
            public void onCurrentPageOpen(String currentUrl) {
                isLimitLoadInCurrentPage = false;
                if (bwvContent != null) {
                    load(currentUrl);
                }
            }

            // Sets the limit flag before handing the number to the dialer; empty numbers are
            // ignored.
            @Override
            public void onCallPhone(String title, String phone) {
                if (!TextUtils.isEmpty(phone)) {
                    isLimitLoadInCurrentPage = true;
                    CommonUtil.goToDial(LoadActivity.this, phone);
                }
            }

            // The number is kept in mPhone because the dispatcher calls requestSendMsgPermission
            // only after the SMS permission check, which may first show a system dialog.
            @Override
            public void onSendMsg(String title, String phone) {
                if (!TextUtils.isEmpty(phone)) {
                    isLimitLoadInCurrentPage = true;
                    mPhone = phone;
                    LoadActivityPermissionsDispatcher.requestSendMsgPermissionWithPermissionCheck(LoadActivity.this);
                }
            }

            // Only the first error swaps the WebView for the offline view. Later errors return at
            // once until a retry clears isShowErrorPage.
            @Override
            public void onPageError(String currentUrl) {
                if (isShowErrorPage) {
                    return;
                }
                isShowErrorPage = true;
                if (bwvContent != null) {
                    bwvContent.setVisibility(View.GONE);
                }
                if (offlineView != null) {
                    offlineView.setVisibility(View.VISIBLE);
                }
            }

        });
        // Downloads are not handled in the WebView; the URL is handed to whatever activity views
        // it.
        bwvContent.setDownloadListener((downloadUrl, userAgent, contentDisposition, mimetype, contentLength) -> {
            Uri uri = Uri.parse(downloadUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        });
        bwvContent.setWebChromeClient(new BridgeWebChromeClient() {

            // Returning true tells the WebView the callback will be answered. The answer comes in
            // onActivityResult under request code 999.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                openFileChooser(filePathCallback);
                return true;
            }

            void openFileChooser(ValueCallback<Uri[]> filePathCallback) {
                mUploadMessage = filePathCallback;
                CommonUtil.openFunction(LoadActivity.this, 999);
            }

            // Two thresholds apply. Above 20, touches reach the page. Above 70, the refresh
            // spinner stops, the load is marked finished and the loading indicator hides. At
            // progress 50, for example, the page already accepts touches while the indicator still
            // shows.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress > 20) {
                    isInterceptTouch = false;
                }
                if (newProgress > 70) {
                    refreshView.stopRefresh();
                    appInfo.isLoadFinish = true;
                    hideLoading();
                }
                super.onProgressChanged(view, newProgress);
            }
        });
        // Cookies for url are synced before the first load; onPageReload repeats this before
        // reloading.
        CookieUtils.syncCookie(getApplicationContext(), url);
        load(url);

        //需要等到隐私协议接受后申请定位权限，新的用户协议隐私协议需要用户授权后才能获取定位权限
        boolean isAgreePrivacy = AppInfoUtils.isAgreePrivacy(context);
        if (!isAgreePrivacy) {
            //不申请权限
        } else {
            //上传定位信息前需要验证对应的用户是否已经处于登录状态
            int accountUserId = AccountUtils.getAccountUserId(getBaseContext());
            // Users with no stored account id (-1) get the location permission request later, from
            // the appLoginFinish bridge handler.
            if (accountUserId == -1) {
                //不申请权限
            } else {
                //需要上传实时的经纬度
                LoadActivityPermissionsDispatcher.requestLocationPermissionWithPermissionCheck(LoadActivity.this);
            }
        }
    }

    /**
     * Returns silently once onDestroy has nulled the WebView.
     */
    private void load(String url) {
        if (null == bwvContent) {
            return;
        }
        bwvContent.loadUrl(url);
    }

    private void refreshText() {
        if (MultiLanguageUtils.getMultiTextConfig(context) == null) {
            return;
        }
    }

    /**
     * Builds a fresh ActionsCreator over the current WebView with an empty status listener, then
     * registers the bridge commands. The lambdas passed here run the native side of the commands
     * that need this activity.
     */
    private void initWebView() {
        StatusListener statusListener = new StatusListener() {
            @Override
            public void start() {

            }

            @Override
            public void end() {

            }
        };
        actionsCreator = new ActionsCreator(this, bwvContent, statusListener).withWechatAppID(HNInitial.getSingleton().getWxAppID());
        actionsCreator.init_location();
        actionsCreator.register_getAppInfo();
        actionsCreator.register_getPushStatus();
        actionsCreator.register_setPushStatus();
        actionsCreator.register_getCacheSize();
        actionsCreator.register_clearCache();
        actionsCreator.register_appLogout();
        // Login finish, in order: records the passport, marks privacy agreed, runs
        // SDKInitHelper.init, stores the account and cookie, requests location permission, uploads
        // the current position and binds push for this user. Integer.parseInt needs the passport
        // to be a decimal integer; otherwise it throws before the later steps run.
        actionsCreator.register_appLoginFinish(model -> {
            this.locationPassport = model.passport;
            Logger.i(TAG + " appLoginFinish passport=" + model.passport);
            AppInfoUtils.updateAgreePrivacy(context, true);
            SDKInitHelper.init(getApplicationContext());
            Map<String, String> params = new HashMap<>();
            params.put(PushBindCommand.KEY_USER_ID, model.passport);
            AccountUtils.setAccount(context, Integer.parseInt(model.passport));
            AccountUtils.setLocationPassport(context, model.passport);
            CookiePersistenceHelper.updateCurrentCookie(context, CookieUtils.getCookie());
            LoadActivityPermissionsDispatcher.requestLocationPermissionWithPermissionCheck(LoadActivity.this);

            new HNClientFactory().uploadCourierLocation(model.passport, LocationUtils.getCurrentLongitude(context),
                    LocationUtils.getCurrentLatitude(context), LocationUtils.getRotation(context))
                    .enqueue(new UploadLocationCallback(this));
            // Push status becomes "on" only on a true result; null and false leave it unchanged.
            Control.INSTANCE.doCommand(new PushBindCommand(new PushBindReceiver()), params, result -> {
                if (result == null) return;
                boolean isSuccess = (boolean) result;
                if (isSuccess) {
                    AppInfoModel.INSTANCE.pushStatus = "on";
                }
            });

        });
        // The map comes from app config, with "baidu" as the default when the config value is
        // empty. "google" and "amap" pick the other activities, and any other value opens nothing.
        // A null model opens the map with empty strings.
        actionsCreator.register_to_map(model -> {
            AppConfigModel appConfigModel = AppInfoUtils.getAppConfigs(context);
            String mapType = TextUtils.isEmpty(appConfigModel.getCurrentMapType()) ? "baidu" : appConfigModel.getCurrentMapType();
            if ("baidu".equals(mapType)) {
                BaiduMapActivity.open(this, model == null ? "" : model.getLatitude(), model == null ? "" : model.getLongitude(), model == null ? "" : model.getLocationName(), model == null ? "" : model.getLocationAddress());
            } else if ("google".equals(mapType)) {
                GoogleMapActivity.open(this, model == null ? "" : model.getLatitude(), model == null ? "" : model.getLongitude(), model == null ? "" : model.getLocationName(), model == null ? "" : model.getLocationAddress());
            } else if ("amap".equals(mapType)) {
                GaoDeMapActivity.open(this, model == null ? "" : model.getLatitude(), model == null ? "" : model.getLongitude(), model == null ? "" : model.getLocationName(), model == null ? "" : model.getLocationAddress());
            }
        });
        // Blank or missing coordinates become 0.0, and non-blank ones must parse as doubles. The
        // dialog also learns which of four map apps are installed. commitAllowingStateLoss lets
        // the fragment be added even after the activity state has been saved.
        actionsCreator.register_SkipAppNavi(model -> {
            NavMapInfo info = new NavMapInfo(model == null ? "" : model.getLocationName(),
                    model == null || TextUtils.isEmpty(model.getLatitude()) ? 0d : Double.parseDouble(model.getLatitude()),
                    model == null || TextUtils.isEmpty(model.getLongitude()) ? 0d : Double.parseDouble(model.getLongitude()),
                    CommonUtil.isAPKExist(context, "com.baidu.BaiduMap"),
                    CommonUtil.isAPKExist(context, "com.autonavi.minimap"),
                    CommonUtil.isAPKExist(context, "com.google.android.apps.maps"),
                    CommonUtil.isAPKExist(context, "ru.yandex.yandexmaps"));
            MapDialogFragment fragment = MapDialogFragment.newInstance(info);
            getSupportFragmentManager().beginTransaction().add(fragment, "").commitAllowingStateLoss();
        });
        // Keeps the scan callback so onActivityResult can answer it.
        actionsCreator.register_qr_scan(value -> function = value);
        // Only the exact value "on" enables pull-to-refresh; any other value disables it.
        actionsCreator.register_setDragRefresh(value -> {
            if (value.equals("on")) {
                enableRefresh();
            } else {
                disableRefresh();
            }
        });
        actionsCreator.register_getGeocoder();
        actionsCreator.register_changeLanguage();
        actionsCreator.register_back(cmd -> onBackPressed());
        actionsCreator.register_pageReload();
        actionsCreator.register_pageClose();
        actionsCreator.register_openBrowser();
        // Sends the user to HomeActivity on the base courier URL.
        actionsCreator.register_goToIndex(cmd -> HomeActivity.openHome(this, Constant.Base_COURIER_URL));
        actionsCreator.register_redirectWXMiniProgram();
    }

    @Override
    public void registerStores() {
        registerStore(STORE_APP_CONFIG, new AppStore());
    }

    /**
     * The result code is never checked; each case reacts to the request code alone.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A child page opened through open(Activity, ...) has closed. The bridge is told
            // through do_pageBack when an ActionsCreator exists.
            case CODE_PAGE_BACK:
                if (actionsCreator != null) {
                    actionsCreator.do_pageBack();
                }
                break;
            case ActionsCreator.REQUEST_QR_SCAN: {
                // With no data or no extras, the scan is dropped and the stored callback is not
                // called.
                if (null == data) {
                    return;
                }
                if (null == data.getExtras()) {
                    return;
                }
                String result = data.getStringExtra(ScanActivity.EXTRA_RESULT);
                // Only http or https links to the courier's own site load in this page, where it
                // can call the bridge; any other text, outside links included, is shown as a toast.
                if (CommonUtil.isCourierLink(result)) {
                    load(result);
                } else {
                    CommonUtil.toast(this, result);
                }
                // The bridge callback gets the raw scan text, whether it was loaded or shown as a
                // toast.
                if (function != null) {
                    Logger.i("scan result : " + result);
                    function.onCallBack(result);
                }
            }
            break;
            // Answers the file chooser: a null intent reports a cancel with null, otherwise the
            // picked URI is passed. The callback is then cleared so a later chooser can store its
            // own.
            case 999: {
                if (mUploadMessage == null) {
                    return;
                }
                if (data != null) {
                    Uri fileUri = data.getData();
                    mUploadMessage.onReceiveValue(new Uri[]{fileUri});
                } else {
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = null;
            }
            break;
            default: {
            }
        }
    }

    /**
     * Pull-to-refresh may start only while the WebView is scrolled to the very top (scrollY 0).
     */
    private void enableRefresh() {
        refreshView.setPullRefreshEnable(true);
        refreshView.setMoveHeadWhenDisablePullRefresh(true);
        refreshView.setOnTopRefreshTime(() -> {
            return bwvContent.getScrollY() == 0;
        });
    }

    /**
     * Refresh never starts from the top, and the header does not move.
     */
    private void disableRefresh() {
        refreshView.setPullRefreshEnable(false);
        refreshView.setMoveHeadWhenDisablePullRefresh(false);
        refreshView.setOnTopRefreshTime(() -> {
            return false;
        });
    }


    /**************** EventBus ****************/

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckNewOrder(EventOnCheckNewOrder event) {
        // Order notices are not shown while the url field points at a login.html page.
        if (url.contains("login.html")) {
            return;
        }
        Logger.i(TAG + ", 收到新外卖订单，url：" + event.getOrderInfo().getUrl());
        // The first event creates the notice and pins it at the bottom centre of rootContent;
        // later events refresh the existing view.
        if (orderNoticeView == null) {
            orderNoticeView = new OrderNoticeView(this);
            RelativeLayout.LayoutParams orderNoticeViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            orderNoticeViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            orderNoticeViewLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rootContent.addView(orderNoticeView, orderNoticeViewLayoutParams);
            orderNoticeView.show(event.getOrderMusic(), event.getOrderInfo());
        } else {
            orderNoticeView.refresh(event.getOrderMusic(), event.getOrderInfo());
        }
        // Set again on every event. When the notice dismisses itself the field goes back to null,
        // so the next event builds a new view.
        orderNoticeView.setOnOrderDismissListener(() -> orderNoticeView = null);
    }

    /**
     * Viewing an order's detail and closing the notice both hide the notice and drop the view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onViewDetail(EventOnViewDetail event) {
        if (orderNoticeView != null) {
            orderNoticeView.hide();
            orderNoticeView = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloseNotice(EventOnCloseNotice event) {
        if (orderNoticeView != null) {
            orderNoticeView.hide();
            orderNoticeView = null;
        }
    }

    /**
     * The upload is posted to the handler rather than run inline, so it runs after the current
     * main-thread work.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadLocation(EventOnUploadLocation event) {
        handler.post(updateCourierLocationTask);
    }

    /**
     * A plain reload syncs cookies for url. A language switch instead writes the stored app
     * language into the cookies. Both then reload url.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageReload(EventOnForcePageReload event) {
        if (!event.isSwitchLang()) {
            CookieUtils.syncCookie(getApplicationContext(), url);
        } else {
            String currentLanguage = CookieRealmHelper.getAppLanguage(getApplicationContext());
            CookieUtils.syncCookieLanguage(getApplicationContext(), currentLanguage);
        }
        load(url);
    }

    /**
     * Ignored while paused or after destruction.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageRefresh(EventOnPageRefresh event) {
        if (isPageActivated && bwvContent != null) {
            load(url);
        }
    }

    /**
     * Once the network is back, clears the error and navigation flags, reloads url and shows the
     * WebView in place of the offline view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshAfterConnectNetwork(EventOnRefreshAfterConnectNetwork event) {
        isShowErrorPage = false;
        isLimitLoadInCurrentPage = false;
        canLoadNewPage = false;
        load(url);
        if (offlineView != null) {
            offlineView.setVisibility(View.GONE);
        }
        if (bwvContent != null) {
            bwvContent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Its handleMessage does nothing; the handler only runs posted Runnables on the looper given
     * in onCreate.
     */
    static class LoadHandler extends HNWeakHandler<LoadActivity> {

        public LoadHandler(Looper looper, LoadActivity context) {
            super(looper, context);
        }

        @Override
        protected void handleMessage(LoadActivity context, Message msg) {
        }
    }


    /**************** 权限 ****************/
    private String mLocationPermissionHintModel;
    /**
     * Both hint strings are read in onCreate and shown by the denial dialogs below.
     */
    private String mSendMsgPermissionHintModel;

    /**
     * Runs once fine and coarse location are granted. On API level Q and above, it requests
     * background location next and leaves locating to requestBackLocationPermission. Below Q, it
     * stores the passport when none is saved and starts locating with the configured map type,
     * "baidu" by default.
     */
    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    void requestLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            LoadActivityPermissionsDispatcher.requestBackLocationPermissionWithPermissionCheck(this);
            return;
        }
        if (TextUtils.isEmpty(AccountUtils.getLocationPassport(this))) {
            AccountUtils.setLocationPassport(this, locationPassport);
        }

        AppConfigModel appConfigModel = AppInfoUtils.getAppConfigs(this);
        String mapType = TextUtils.isEmpty(appConfigModel.getCurrentMapType()) ? "baidu" : appConfigModel.getCurrentMapType();
        LocationHelper.get(this).startLocate(mapType);
    }

    /**
     * The denied and never-ask-again cases for location show the same hint dialog.
     */
    @OnPermissionDenied({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    void showLocationDenied() {
        PermissionHelper.showPermissionDialog(this, mLocationPermissionHintModel);
    }

    @OnNeverAskAgain({Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION})
    void showLocationNeverAskAgain() {
        PermissionHelper.showPermissionDialog(this, mLocationPermissionHintModel);
    }

    /**
     * Same steps as the pre-Q path of requestLocationPermission, reached only after background
     * location is granted.
     */
    @NeedsPermission({Manifest.permission.ACCESS_BACKGROUND_LOCATION})
    void requestBackLocationPermission() {
        if (TextUtils.isEmpty(AccountUtils.getLocationPassport(this))) {
            AccountUtils.setLocationPassport(this, locationPassport);
        }
        AppConfigModel appConfigModel = AppInfoUtils.getAppConfigs(this);
        String mapType = TextUtils.isEmpty(appConfigModel.getCurrentMapType()) ? "baidu" : appConfigModel.getCurrentMapType();
        LocationHelper.get(this).startLocate(mapType);
    }

    /**
     * Background location denial shows the same location hint.
     */
    @OnPermissionDenied({Manifest.permission.ACCESS_BACKGROUND_LOCATION})
    void showBackLocationDenied() {
        PermissionHelper.showPermissionDialog(this, mLocationPermissionHintModel);
    }

    @OnNeverAskAgain({Manifest.permission.ACCESS_BACKGROUND_LOCATION})
    void showBackLocationNeverAskAgain() {
        PermissionHelper.showPermissionDialog(this, mLocationPermissionHintModel);
    }

    /**
     * Runs after SEND_SMS is granted, using the number stored by onSendMsg.
     */
    @NeedsPermission({Manifest.permission.SEND_SMS})
    void requestSendMsgPermission() {
        CommonUtil.sendMsg(this, mPhone);
    }

    /**
     * Both SMS denial cases show the SMS hint.
     */
    @OnPermissionDenied({Manifest.permission.SEND_SMS})
    void showSendMsgPermissionDenied() {
        PermissionHelper.showPermissionDialog(this, mSendMsgPermissionHintModel);
    }

    @OnNeverAskAgain({Manifest.permission.SEND_SMS})
    void showSendMsgPermissionNeverAskAgain() {
        PermissionHelper.showPermissionDialog(this, mSendMsgPermissionHintModel);
    }

    /**
     * Forwards the result to the generated dispatcher, which calls the annotated method that
     * matches the request code and grant results.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LoadActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }
}
