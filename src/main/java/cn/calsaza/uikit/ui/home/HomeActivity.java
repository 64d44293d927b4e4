/*
 * Hosts the app's main bridged web view. It reads a LoadUrl from the intent and loads a page, then
 * wires together page callbacks, JavaScript bridge handlers from ActionsCreator, pull-to-refresh
 * and an offline view. Touch gestures set canLoadNewPage, and onNewPage uses it to decide whether
 * a navigation opens a separate LoadActivity or only replaces the stored url;
 * isLimitLoadInCurrentPage narrows what shouldOverrideUrlLoading intercepts. Bridge handlers are
 * rebuilt in every onResume, so actionsCreator stays null until the first resume. Location and SMS
 * permissions go through the generated HomeActivityPermissionsDispatcher, and EventBus events
 * delivered on the main thread drive reloads, new-order notices and location uploads.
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
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import cn.calsaza.hncourierlibrary.HNInitial;
import cn.calsaza.hncourierlibrary.business.API;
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
import cn.calsaza.hncourierlibrary.nativeui.common.callback.HNCallback;
import cn.calsaza.hncourierlibrary.nativeui.common.error.HNError;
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
import cn.calsaza.uikit.service.CheckNewOrderService;
import cn.calsaza.uikit.service.UploadLocationService;
import cn.calsaza.uikit.ui.map.BaiduMapActivity;
import cn.calsaza.uikit.ui.map.GaoDeMapActivity;
import cn.calsaza.uikit.ui.map.GoogleMapActivity;
import cn.calsaza.uikit.ui.map.model.NavMapInfo;
import cn.calsaza.uikit.ui.map.widget.MapDialogFragment;
import cn.calsaza.uikit.ui.permission.PermissionRequestHintDialogFragment;
import cn.calsaza.uikit.ui.widget.OfflineView;

import com.andview.refreshview.XRefreshView;
import com.baidu.mapapi.BMapManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import me.imid.swipebacklayout.lib.SwipeBackLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.PermissionUtils;
import permissions.dispatcher.RuntimePermissions;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@RuntimePermissions
public class HomeActivity extends BaseActivity {

    /**
     * Log prefix used by the bridge login handler and the new-order event.
     */
    private final String TAG = HomeActivity.class.getSimpleName();

    /**
     * Set in initView and nulled at the end of onDestroy, which is why load and the page callbacks
     * check it for null before use.
     */
    private BridgeWebView bwvContent = null;

    /**
     * Pull-down refresh stays off until the page sends setDragRefresh "on", which calls
     * enableRefresh.
     */
    private XRefreshView refreshView = null;

    /**
     * Parent layout that receives the centered lvc view in initView and the bottom order notice in
     * onCheckNewOrder.
     */
    private RelativeLayout rootContent = null;

    /**
     * Shown by onPageError in place of the web view. Clicking it retries url, and onPageFinished
     * hides it once no error is recorded.
     */
    private OfflineView offlineView;

    /**
     * Key under which openHome and openFromPopupPush put the Parcelable LoadUrl and under which
     * initData reads it back.
     */
    private static final String EXTRA_LOAD_URL = "cn.calsaza.uikit.ui.loadUrl";

    /**
     * The page that refresh events, the offline retry and network recovery reload. It starts from
     * the intent and is replaced by onNewPage whenever a navigation is not moved into a new
     * activity.
     */
    private String url;

    /**
     * True unless the intent carried a LoadUrl flagged advLoad. It decides swipe-back, the
     * back-button behaviour and what the first load shows.
     */
    private boolean isHome;

    /*web界面打开图片文件*/
    public ValueCallback<Uri[]> mUploadMessage = null;
    /**
     * Bridge callback stored by the qr_scan handler; onActivityResult passes the scanned text to
     * it.
     */
    private CallBackFunction function = null;

    /**
     * Holds the bridge handlers registered on bwvContent. A new instance is built on each
     * onResume, and onActivityResult checks it for null.
     */
    private ActionsCreator actionsCreator = null;

    /**
     * Set by the first onPageError so that later errors do nothing and onPageFinished leaves the
     * offline view up. It is cleared by every pull-down, offline click and network-recovery retry.
     */
    private boolean isShowErrorPage = false;

    /**
     * Main-looper handler used only to post updateCourierLocationTask.
     */
    private HomeHandler handler;

    /**
     * Armed by a touch down (or a left-edge touch on a non-home page) and disarmed by scroll,
     * fling, long press, pause, page finish or a reload. While armed, the next onNewPage opens its
     * url in LoadActivity instead of keeping it here.
     */
    private boolean canLoadNewPage = false;

    /**
     * Starts true so the touch listener consumes every event and the web view gets none.
     * onProgressChanged clears it once progress passes 20, after which events go to the gesture
     * detector.
     */
    private boolean isInterceptTouch = true;

    /**
     * Feeds touches to MainGestureDetectorListener, whose only effect is toggling canLoadNewPage.
     */
    private GestureDetector mGestureDetector;

    /*是否限制加载在当前页面*/
    private boolean isLimitLoadInCurrentPage = false;

    /**
     * False between onPause and onResume; onPageRefresh ignores refresh events during that time.
     */
    private boolean isPageActivated = true;

    /**
     * Number saved by onSendMsg before the permission check, because requestSendMsgPermission runs
     * later (possibly after the system dialog) and reads it from here.
     */
    private String mPhone = "";

    /**
     * Makes only the first onPageFinished of this instance start CheckNewOrderService.
     */
    private boolean isFirstLoad = true;

    /**
     * Non-null only while a new-order notice is attached. Its dismiss listener, onViewDetail and
     * onCloseNotice reset it to null so the next order creates a fresh view.
     */
    private OrderNoticeView orderNoticeView;

    /**
     * Passport from the last bridge login in this instance, null before any login. It is stored as
     * the location passport only when none is saved yet.
     */
    private String locationPassport;

    /**
     * Hint text loaded in onCreate and shown by PermissionHelper when location is denied or set to
     * never ask again.
     */
    private String mLocationPermissionHintModel;

    /**
     * Hint text shown by PermissionHelper when the SMS permission is denied or set to never ask
     * again.
     */
    private String mSendMsgPermissionHintModel;


    /**
     * Runs once fine location is held. On API 29 and above it only starts the background-location
     * request and returns, so locating begins in requestBackLocationPermission instead. Below API
     * 29 it fills in the passport and starts locating itself.
     */
    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    void requestLocationPermission() {
        // Android 10 及以上需要同时申请后台定位权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            HomeActivityPermissionsDispatcher.requestBackLocationPermissionWithPermissionCheck(this);
            return;
        }
        // Keeps a passport that is already saved and fills it in from the latest login only when
        // empty; locationPassport may still be null here.
        if (TextUtils.isEmpty(AccountUtils.getLocationPassport(this))) {
            AccountUtils.setLocationPassport(this, locationPassport);
        }
        AppConfigModel appConfigModel = AppInfoUtils.getAppConfigs(this);
        // A missing or empty map type in the saved config falls back to "baidu", the same default
        // the map bridge handler uses.
        String currentMapType = TextUtils.isEmpty(appConfigModel.getCurrentMapType())
                ? "baidu"
                : appConfigModel.getCurrentMapType();
        LocationHelper.get(this).startLocate(currentMapType);
    }

    /**
     * Denial and never-ask-again both show the same location hint dialog.
     */
    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    void showLocationDenied() {
        PermissionHelper.showPermissionDialog(this, mLocationPermissionHintModel);
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    void showLocationNeverAskAgain() {
        PermissionHelper.showPermissionDialog(this, mLocationPermissionHintModel);
    }


    /**
     * Runs only when both fine and background location are held. It does the same passport and
     * locate steps as the pre-API-29 path of requestLocationPermission.
     */
    @NeedsPermission({Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION})
    void requestBackLocationPermission() {
        if (TextUtils.isEmpty(AccountUtils.getLocationPassport(this))) {
            AccountUtils.setLocationPassport(this, locationPassport);
        }
        AppConfigModel appConfigModel = AppInfoUtils.getAppConfigs(this);
        String currentMapType = TextUtils.isEmpty(appConfigModel.getCurrentMapType())
                ? "baidu"
                : appConfigModel.getCurrentMapType();
        LocationHelper.get(this).startLocate(currentMapType);
    }

    /**
     * The denied and never-ask-again callbacks for the background request reuse the location hint,
     * matching the foreground case.
     */
    @OnPermissionDenied({Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION})
    void showBackLocationDenied() {
        PermissionHelper.showPermissionDialog(this, mLocationPermissionHintModel);
    }

    @OnNeverAskAgain({Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION})
    void showBackLocationNeverAskAgain() {
        PermissionHelper.showPermissionDialog(this, mLocationPermissionHintModel);
    }

    /*发送短信*/
    @NeedsPermission({Manifest.permission.SEND_SMS})
    void requestSendMsgPermission() {
        // The SMS permission is already held here; the number is the one onSendMsg stored in
        // mPhone.
        CommonUtil.sendMsg(this, mPhone);
    }

    /**
     * Without the SMS permission nothing is sent, and only the hint dialog appears.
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
     * Forwarding the result to the generated dispatcher is what lets it call the granted, denied
     * or never-ask-again methods after the system dialog closes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        HomeActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * Opens a home instance (LoadUrl advLoad = false). Request code CODE_PAGE_BACK makes
     * onActivityResult call do_pageBack when the opened activity returns.
     */
    public static void openHome(Activity activity, String url) {
        if (activity == null) {
            return;
        }
        Intent in = new Intent(activity, HomeActivity.class);
        // NEW_TASK with CLEAR_TASK clears the current task, so the new home instance becomes its
        // root.
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Bundle bundle = new Bundle();
        LoadUrl loadUrl = new LoadUrl(url, false);
        bundle.putParcelable(EXTRA_LOAD_URL, loadUrl);
        in.putExtras(bundle);
        activity.startActivityForResult(in, LoadActivity.CODE_PAGE_BACK);
    }

    /**
     * Same as openHome, but the LoadUrl is flagged advLoad, so initData sets isHome false. The new
     * instance then loads the base courier page and opens the given url in LoadActivity on top of
     * it, with swipe-back enabled.
     */
    public static void openFromPopupPush(Activity activity, String url) {
        if (activity == null) {
            return;
        }
        Intent in = new Intent(activity, HomeActivity.class);
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Bundle bundle = new Bundle();
        LoadUrl loadUrl = new LoadUrl(url, true);
        bundle.putParcelable(EXTRA_LOAD_URL, loadUrl);
        in.putExtras(bundle);
        activity.startActivityForResult(in, LoadActivity.CODE_PAGE_BACK);
    }

    /**
     * This activity as a Context, set in onCreate and used by the bridge handlers, event
     * subscribers and the location task.
     */
    private Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any view work and unregistered in onDestroy. Events can therefore
        // arrive before the first onResume, while actionsCreator is still null.
        EventBus.getDefault().register(this);
        context = this;
        handler = new HomeHandler(Looper.myLooper(), this);
        // Both hint strings are loaded before initView, which may start a location request whose
        // denial shows them.
        mLocationPermissionHintModel = getString(R.string.permission_hint_location);
        mSendMsgPermissionHintModel = getString(R.string.permission_hint_send_msg);
        // The layout must be set before initView looks up its views by id.
        setContentView(R.layout.activity_load);

        registerStores();

        // initData has to run before initView, which reads isHome for swipe-back and url for the
        // first load.
        initData();

        initView();

        refreshText();

        UploadLocationService ups = new UploadLocationService();
        // Location uploading starts on every create, whether or not a user is logged in; the
        // posted upload task checks the account itself.
        ups.startUploadLocation(this);
    }

    /**
     * Rebuilds every bridge handler on each resume and clears isLimitLoadInCurrentPage. After
     * returning from LoadActivity, the dialer or the SMS screen, shouldOverrideUrlLoading then
     * returns false again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isPageActivated = true;
        isLimitLoadInCurrentPage = false;
        initWebView();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disarming here stops a gesture that began before pausing from sending a later navigation
        // to LoadActivity.
        canLoadNewPage = false;
        isPageActivated = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the map SDK's global manager before the web view is torn down.
        BMapManager.destroy();
        EventBus.getDefault().unregister(this);
        if (bwvContent == null) {
            return;
        }
        // Teardown order: stop loading, clear the cache (true includes disk files), history and
        // child views, then destroy. Nulling the field turns later load calls and event reloads
        // into no-ops.
        bwvContent.stopLoading();
        //清理缓存
        bwvContent.clearCache(true);
        bwvContent.clearHistory();
        bwvContent.removeAllViews();
        bwvContent.destroy();
        bwvContent = null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs BaseActivity's update check first, then fetches the remote app config
        // asynchronously.
        super.checkUpdate();
        //获取app信息
        HNClientFactory clientFactory = new HNClientFactory();
        clientFactory.getAppConfigInfo(new HNCallback<AppConfigModel, HNError>() {
            @Override
            public void onSuccess(AppConfigModel model) {
                API.HTTP = URI.create(model.getAndroidIndex()).getScheme() + "://";
                String mapType = model.getCurrentMapType();
                LocationUtils.setCurrentMapType(getApplicationContext(), mapType);
                // The whole config is stored so that the location and map code read the new map
                // type through AppInfoUtils.getAppConfigs. On failure nothing is updated and the
                // saved config stays.
                AppInfoUtils.updateAppConfigs(getApplicationContext(), model);
            }

            @Override
            public void onFail(HNError error) {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // The home instance leaves through BaseActivity's exit. Any other instance returns
        // RESULT_OK to its opener, whose onActivityResult can react to it.
        if (isHome) {
            exit();
        } else {
            setResult(Activity.RESULT_OK, new Intent());
            finish();
        }
    }

    @Override
    protected void initData() {
        super.initData();
        Intent intent = getIntent();
        // With no extras, the instance is not home: url becomes the base courier page, and
        // initView then loads it and also opens it in LoadActivity.
        if (intent == null || intent.getExtras() == null) {
            isHome = false;
            url = Constant.Base_COURIER_URL;
            return;
        }
        Bundle bundle = intent.getExtras();
        LoadUrl loadUrl = bundle.getParcelable(EXTRA_LOAD_URL);
        // Extras without a LoadUrl count as home with an empty url, and an empty url becomes the
        // base page. A LoadUrl with advLoad false is home with its own url; advLoad true is not
        // home.
        isHome = loadUrl == null || !loadUrl.isAdvLoad();
        url = loadUrl == null ? "" : loadUrl.getUrl();
        if (TextUtils.isEmpty(url)) {
            url = Constant.Base_COURIER_URL;
        }
    }

    @Override
    protected void initView() {
        super.initView();

        // Swipe-back is off for the home instance so the root page cannot be swiped away; other
        // instances allow swiping from the left edge.
        if (isHome) {
            getSwipeBackLayout().setEnableGesture(false);
        } else {
            getSwipeBackLayout().setEnableGesture(true);
            getSwipeBackLayout().setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        }
        getSwipeBackLayout().addSwipeListener(new SwipeBackLayout.SwipeListener() {
            @Override
            public void onScrollStateChange(int state, float scrollPercent) {

            }

            @Override
            public void onEdgeTouch(int edgeFlag) {
                // A left-edge touch arms canLoadNewPage only on non-home pages and disarms it on
                // the home page.
                canLoadNewPage = !isHome;
            }

            @Override
            public void onScrollOverThreshold() {

            }
        });
        offlineView = getView(R.id.view_offline);
        // Clearing all three flags makes the retry behave like a fresh load. The offline view is
        // not hidden here; onPageFinished hides it because isShowErrorPage is now false.
        offlineView.setOnClickListener(v -> {
            isShowErrorPage = false;
            isLimitLoadInCurrentPage = false;
            canLoadNewPage = false;
            if (bwvContent == null) {
                return;
            }
            bwvContent.setVisibility(View.VISIBLE);
            load(url);
        });
        rootContent = getView(R.id.rl_content);
        refreshView = getView(R.id.refreshLayout);
        bwvContent = getView(R.id.bwv_content);

        mGestureDetector = new GestureDetector(this, new MainGestureDetectorListener());
        // Until progress passes 20 every touch is swallowed. After that the detector's return
        // value decides, and since every listener method returns false the web view normally still
        // handles the touch.
        bwvContent.setOnTouchListener((v, event) -> {
            if (isInterceptTouch) {
                return true;  //返回true说明事件这里就被拦截了，子元素就没法处理
            } else {
                return mGestureDetector.onTouchEvent(event);
            }
        });
        bwvContent.setLinearLayout(refreshView);
        // Adds lvc to rootContent, centered and sized from the hn_50dp dimension in both
        // directions.
        int size = (int) getResources().getDimension(R.dimen.hn_50dp);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rootContent.addView(lvc, layoutParams);

        /*
         * 设置自定义的XRefreshView
         */
        CustomHeadView headerView = new CustomHeadView(this);
        refreshView.setCustomHeaderView(headerView);
        // Pull-up loading is off and its trigger always returns false, so only pull-down refresh
        // can start.
        refreshView.setPullLoadEnable(false);
        refreshView.setMoveFootWhenDisablePullLoadMore(false);
        refreshView.setOnBottomLoadMoreTime(() -> false);

        // Pull-down starts disabled until the page enables it through the setDragRefresh bridge
        // call.
        disableRefresh();

        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) {
                // A pull-down reloads the web view's current URL rather than the url field, after
                // clearing the navigation and error flags and hiding the navigation bar through
                // the bridge.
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
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Every finished page disarms canLoadNewPage and hides the offline view unless an
                // error has been recorded since the last retry.
                canLoadNewPage = false;
                if (!isShowErrorPage) {
                    offlineView.setVisibility(View.GONE);
                }
                // Order checking starts after the first page finishes, once per activity instance.
                if (isFirstLoad) {
                    isFirstLoad = false;
                    new CheckNewOrderService().startCheckNewOrder(HomeActivity.this);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returns true only when the bridge client wants to override and loading is
                // limited. For example, super true with the limit off gives false, and the web
                // view loads the URL in place.
                boolean over = super.shouldOverrideUrlLoading(view, url);
                return over && isLimitLoadInCurrentPage;
            }

            @Override
            public void onNewPage(String url) {
                if (TextUtils.isEmpty(url)) {
                    return;
                }
                if (canLoadNewPage) {
                    isLimitLoadInCurrentPage = true;
                    LoadActivity.open(HomeActivity.this, url);
                    canLoadNewPage = false;
                } else {
                    HomeActivity.this.url = url;
                }
            }

            @Override
            public void onCurrentPageOpen(String url) {
                // Clears the limit and loads the given url in this web view.
                isLimitLoadInCurrentPage = false;
                if (bwvContent == null) {
                    return;
                }
                HomeActivity.this.load(url);
            }

            @Override
            public void onCallPhone(String title, String phone) {
                if (!TextUtils.isEmpty(phone)) {
                    isLimitLoadInCurrentPage = true;
                    CommonUtil.goToDial(HomeActivity.this, phone);
                }
            }

            @Override
            public void onSendMsg(String title, String phone) {
                if (!TextUtils.isEmpty(phone)) {
                    // The limit is set and mPhone stored before the permission check, because the
                    // granted method may run only after the system dialog and reads mPhone.
                    isLimitLoadInCurrentPage = true;
                    mPhone = phone;
                    HomeActivityPermissionsDispatcher.requestSendMsgPermissionWithPermissionCheck(HomeActivity.this);
                }
            }

            @Override
            public void onPageError(String msg) {
                // Only the first error acts: it hides the web view and shows the offline view.
                // Later errors return early until a retry clears isShowErrorPage.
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


        // Downloads hand the URL to whichever app handles ACTION_VIEW; the other parameters are
        // not used.
        bwvContent.setDownloadListener((String url, String userAgent, String contentDisposition, String mimetype, long contentLength) -> {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        });

        bwvContent.setWebChromeClient(new BridgeWebChromeClient() {

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                openFileChooser(filePathCallback);
                return true;
            }

            void openFileChooser(ValueCallback<Uri[]> uploadMsg) {
                mUploadMessage = uploadMsg;
                // The request code 999 here must match the file-chooser case in onActivityResult.
                CommonUtil.openFunction(HomeActivity.this, 999);
            }


            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // 进度超过20后才放开触摸拦截，避免加载初期触摸事件失效
                if (newProgress > 20) {
                    isInterceptTouch = false;
                }
                // Above 70 the page counts as loaded: the refresh animation stops,
                // appInfo.isLoadFinish is set and the loading view is hidden. This repeats on
                // every later progress update.
                if (newProgress > 70) {
                    refreshView.stopRefresh();
                    appInfo.isLoadFinish = true;
                    hideLoading();
                }
                super.onProgressChanged(view, newProgress);
            }
        });


        // Cookies are synced for url before the first request so that it carries them.
        CookieUtils.syncCookie(getApplicationContext(), url);
        // A home instance loads url directly; otherwise the base page loads underneath and url
        // opens in LoadActivity on top.
        if (isHome) {
            load(url);
        } else {
            load(Constant.Base_COURIER_URL);
            LoadActivity.open(HomeActivity.this, url);
        }

        // The set checked here adds coarse location, and background location on API 29 and above.
        // The check only decides whether the explanation dialog comes first.
        String[] permissions;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            permissions = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION
            };
        }else{
            permissions = new String[] {
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION
            };
        }
        // Location is requested only after privacy was agreed and a user is logged in (account id
        // not -1). If any permission is missing, the hint dialog comes first and its confirm
        // button starts the request; otherwise the dispatcher calls requestLocationPermission at
        // once.
        if (AppInfoUtils.isAgreePrivacy(context)) {
            if(AccountUtils.getAccountUserId(getBaseContext()) != -1){
                if(!PermissionUtils.hasSelfPermissions(getApplicationContext(), permissions)){
                    PermissionRequestHintDialogFragment locationPermissionHintDialogFragment = PermissionRequestHintDialogFragment.newInstance("需要获取当前位置来让用户查看骑手的位置和行驶轨迹，即使应用在后台或者锁屏时，定位请求仍然不会停止");
                    locationPermissionHintDialogFragment.setOnConfirmListener(() -> {
                        HomeActivityPermissionsDispatcher.requestLocationPermissionWithPermissionCheck(HomeActivity.this);
                        locationPermissionHintDialogFragment.dismissAllowingStateLoss();
                    });
                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(locationPermissionHintDialogFragment, "")
                            .commitAllowingStateLoss();
                }else{
                    HomeActivityPermissionsDispatcher.requestLocationPermissionWithPermissionCheck(HomeActivity.this);
                }
            }
        }

    }

    /**
     * Turns into a no-op once onDestroy has nulled the web view.
     */
    private void load(String url) {
        if (bwvContent == null) {
            return;
        }
        bwvContent.loadUrl(url);
    }

    private void refreshText() {
        if (MultiLanguageUtils.getMultiTextConfig(context) == null) {
        }
    }

    private void initWebView() {
        StatusListener statusListener = new StatusListener() {
            @Override
            public void start() {

            }

            @Override
            public void end() {

            }
        };
        // Built on the current bwvContent with the app ID from HNInitial; each call replaces the
        // handlers of the previous instance. The StatusListener does nothing.
        actionsCreator = new ActionsCreator(HomeActivity.this, bwvContent, statusListener)
                .withWechatAppID(HNInitial.getSingleton().getWxAppID());
        actionsCreator.init_location();
        actionsCreator.register_getAppInfo();
        actionsCreator.register_getPushStatus();
        actionsCreator.register_setPushStatus();

        actionsCreator.register_getCacheSize();
        actionsCreator.register_clearCache();
        actionsCreator.register_appLogout();
        actionsCreator.register_appLoginFinish((model) -> {
            // Order matters: the passport and privacy flag are stored and the SDKs initialised
            // before the account is set. Integer.parseInt needs a numeric passport and throws
            // otherwise, which stops the remaining steps of this handler.
            locationPassport = model.passport;
            Logger.i(TAG + ", passport=" + model.passport);
            AppInfoUtils.updateAgreePrivacy(context, true);
            //用户登录后初始化 SDK
            SDKInitHelper.init(getApplicationContext());
            //绑定推送和用户
            Map<String, String> map = new HashMap<>();
            map.put(PushBindCommand.KEY_USER_ID, model.passport);
            AccountUtils.setAccount(context, Integer.parseInt(model.passport));
            AccountUtils.setLocationPassport(context, model.passport);
            // Saves the cookie of the logged-in session, then uploads the current location once;
            // the response is only logged.
            CookiePersistenceHelper.updateCurrentCookie(context, CookieUtils.getCookie());
            HNClientFactory factory = new HNClientFactory();
            factory.uploadCourierLocation(model.passport, LocationUtils.getCurrentLongitude(context), LocationUtils.getCurrentLatitude(context), LocationUtils.getRotation(context))
                    .enqueue(new Callback<JsonObject>() {
                        @Override
                        public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                            Logger.i(" loginFinish uploadCourierLocation:" + new Gson().toJson(response.body()));

                        }

                        @Override
                        public void onFailure(Call<JsonObject> call, Throwable t) {

                        }
                    });
            // Push binding uses the passport as user id. A null result is ignored, true sets
            // pushStatus to "on", and false leaves it unchanged.
            Control.INSTANCE.doCommand(new PushBindCommand(new PushBindReceiver()), map, (isSuccess) -> {
                if (isSuccess == null) {
                    return;
                }
                boolean success = (Boolean) isSuccess;
                if (success) {
                    //绑定推送成功，修改 AppInfoModel string 值为 on
                    AppInfoModel.INSTANCE.pushStatus = "on";
                }
            });
        });
        //地图
        actionsCreator.register_to_map((model) -> {
            // Picks the map screen from the saved map type, defaulting to "baidu". A null model
            // gives empty coordinates and names, and a type other than the three listed opens
            // nothing.
            AppConfigModel appConfigModel = AppInfoUtils.getAppConfigs(context);
            String currentMapType = TextUtils.isEmpty(appConfigModel.getCurrentMapType())
                    ? "baidu"
                    : appConfigModel.getCurrentMapType();
            boolean isBaidu = "baidu".equals(currentMapType);
            boolean isGoogle = "google".equals(currentMapType);
            boolean isAmap = "amap".equals(currentMapType);
            String lat = model == null ? "" : model.getLatitude();
            String lng = model == null ? "" : model.getLongitude();
            String name = model == null ? "" : model.getLocationName();
            String addr = model == null ? "" : model.getLocationAddress();
            if (isBaidu) {
                BaiduMapActivity.open(this, lat, lng, name, addr);
            } else if (isGoogle) {
                GoogleMapActivity.open(this, lat, lng, name, addr);
            } else if (isAmap) {
                GaoDeMapActivity.open(this, lat, lng, name, addr);
            }
        });
        actionsCreator.register_SkipAppNavi((model) -> {
            // Null or empty coordinates become 0; non-numeric ones make Double.parseDouble throw.
            // The four flags record which of four navigation apps are installed, for
            // MapDialogFragment to offer.
            NavMapInfo navMapInfo = new NavMapInfo(
                    model == null ? "" : model.getLocationName(),
                    model == null || TextUtils.isEmpty(model.getLatitude()) ? 0 : Double.parseDouble(model.getLatitude()),
                    model == null || TextUtils.isEmpty(model.getLongitude()) ? 0 : Double.parseDouble(model.getLongitude()),
                    CommonUtil.isAPKExist(context, "com.baidu.BaiduMap"),
                    CommonUtil.isAPKExist(context, "com.autonavi.minimap"),
                    CommonUtil.isAPKExist(context, "com.google.android.apps.maps"),
                    CommonUtil.isAPKExist(context, "ru.yandex.yandexmaps")
            );
            MapDialogFragment fragment = MapDialogFragment.newInstance(navMapInfo);
            // commitAllowingStateLoss lets the dialog be added even after the activity state was
            // saved.
            getSupportFragmentManager().beginTransaction().add(fragment, "").commitAllowingStateLoss();
        });
        // Only stores the page's callback; the scan result comes back through onActivityResult
        // under REQUEST_QR_SCAN.
        actionsCreator.register_qr_scan((callBackFunction) -> function = callBackFunction);
        actionsCreator.register_setDragRefresh((option) -> {
            // Only the exact string "on" enables pull-down; any other value disables it.
            if (option.equals("on")) {
                enableRefresh();
            } else {
                disableRefresh();
            }
        });
        actionsCreator.register_getGeocoder();
        actionsCreator.register_changeLanguage();
        actionsCreator.register_back((isRefresh) -> {
            // A page-side back goes through onBackPressed, so home exits and other instances
            // finish with RESULT_OK; isRefresh is ignored.
            onBackPressed();
        });
        actionsCreator.register_pageReload();
        actionsCreator.register_pageClose();
        actionsCreator.register_openBrowser();
        actionsCreator.register_goToIndex((isRefresh) -> {
            // Opens a new home instance on the base courier page, clearing the current task
            // through openHome's flags.
            HomeActivity.openHome(HomeActivity.this, Constant.Base_COURIER_URL);
        });
        actionsCreator.register_redirectWXMiniProgram();
    }

    @Override
    public void registerStores() {
        registerStore(STORE_APP_CONFIG, new AppStore());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // 从打开的页面返回
            case LoadActivity.CODE_PAGE_BACK:
                // Tells the page it has been returned to; before the first resume there is no
                // bridge to tell.
                if (actionsCreator != null) {
                    actionsCreator.do_pageBack();
                }
                break;

            // 文件选择
            case 999:
                // The chooser callback is answered either way, with the chosen Uri or with null
                // when nothing came back. It is then dropped so the next chooser starts with a new
                // callback.
                if (mUploadMessage == null) {
                    return;
                }
                if (data != null) {
                    Uri result = data.getData();
                    mUploadMessage.onReceiveValue(new Uri[]{result});
                } else {
                    mUploadMessage.onReceiveValue(null);
                }
                mUploadMessage = null;
                break;
            // 扫码结果
            case ActionsCreator.REQUEST_QR_SCAN:
                // A scan without data or extras returns before the bridge callback, so the page
                // hears nothing on cancel.
                if (data == null) {
                    return;
                }
                if (data.getExtras() == null) {
                    return;
                }
                String result = data.getStringExtra(ScanActivity.EXTRA_RESULT);
                // Scanned http or https links to the courier's own site load in this page, where
                // it can call the bridge; any other text, outside links included, is shown as a
                // toast. The bridge callback gets the result in both cases.
                if (CommonUtil.isCourierLink(result)) {
                    load(result);
                } else {
                    CommonUtil.toast(this, result);
                }
                if (function != null) {
                    Logger.i("scan result : " + result);
                    function.onCallBack(result);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Pull-down refresh may start only while the web view is scrolled to the top (scrollY 0);
     * elsewhere a downward drag scrolls the page.
     */
    private void enableRefresh() {
        refreshView.setPullRefreshEnable(true);
        refreshView.setMoveHeadWhenDisablePullRefresh(true);
        refreshView.setOnTopRefreshTime(() -> bwvContent.getScrollY() == 0);

    }

    /**
     * The header no longer moves and the top-refresh check always returns false, so no pull-down
     * refresh can start.
     */
    private void disableRefresh() {
        refreshView.setPullRefreshEnable(false);
        refreshView.setMoveHeadWhenDisablePullRefresh(false);
        refreshView.setOnTopRefreshTime(() -> false);
    }

    /**
     * Only a press arms canLoadNewPage; scroll, fling and long press disarm it. A navigation
     * reported after a plain tap goes to LoadActivity, while one after a scroll stays and updates
     * url. Each method returns false so the detector consumes nothing.
     */
    class MainGestureDetectorListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            canLoadNewPage = true;
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            canLoadNewPage = false;
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            canLoadNewPage = false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            canLoadNewPage = false;
            return false;
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCheckNewOrder(EventOnCheckNewOrder eventOnCheckNewOrder) {
        // No notice is shown while the stored url contains "login.html".
        if (url.contains("login.html")) {
            return;
        }
        Logger.i(TAG + ", 收到新外卖订单，url：" + eventOnCheckNewOrder.getOrderInfo().getUrl());
        /*当前没有显示通知则添加显示，已显示则刷新*/
        if (orderNoticeView == null) {
            orderNoticeView = new OrderNoticeView(this);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rootContent.addView(orderNoticeView, layoutParams);
            orderNoticeView.show(eventOnCheckNewOrder.getOrderMusic(), eventOnCheckNewOrder.getOrderInfo());
        } else {
            orderNoticeView.refresh(eventOnCheckNewOrder.getOrderMusic(), eventOnCheckNewOrder.getOrderInfo());
        }
        // The dismiss listener is set again on every event and nulls the field, so the next order
        // builds a new view.
        orderNoticeView.setOnOrderDismissListener(() -> orderNoticeView = null);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onViewDetail(EventOnViewDetail viewDetail) {
        // Hides the notice and drops the reference so the next order event creates a new one.
        if (orderNoticeView != null) {
            orderNoticeView.hide();
            orderNoticeView = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloseNotice(EventOnCloseNotice eventOnCloseNotice) {
        if (orderNoticeView != null) {
            orderNoticeView.hide();
            orderNoticeView = null;
        }
    }

    /**
     * Uploads the courier location through the bridge only for a logged-in account (id not -1).
     */
    private final Runnable updateCourierLocationTask = () -> {
        int accountUserId = AccountUtils.getAccountUserId(context);
        if (accountUserId != -1) {
            actionsCreator.do_uploadCourierLocation();
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUploadLocation(EventOnUploadLocation eventOnUploadLocation) {
        // Posted to the main-looper handler, so the upload runs after the current event dispatch
        // instead of inside it.
        handler.post(updateCourierLocationTask);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageReload(EventOnForcePageReload eventOnForcePageReload) {
        // A plain reload syncs cookies for url again. A language switch instead writes the stored
        // app language into the cookies. Both then reload url.
        if (!eventOnForcePageReload.isSwitchLang()) {
            CookieUtils.syncCookie(getApplicationContext(), url);
        } else {
            String appLanguage = CookieRealmHelper.getAppLanguage(getApplicationContext());
            CookieUtils.syncCookieLanguage(getApplicationContext(), appLanguage);
        }
        load(url);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPageRefresh(EventOnPageRefresh eventOnPageRefresh) {
        // Ignored while paused or after the web view is destroyed.
        if (!isPageActivated) return;
        if (bwvContent == null) return;
        load(url);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshAfterConnectNetwork(EventOnRefreshAfterConnectNetwork eventOnRefreshAfterConnectNetwork) {
        // Network recovery resets the same flags as the offline click, reloads url and swaps the
        // offline view back to the web view directly, without waiting for onPageFinished.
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
     * handleMessage does nothing, so this handler serves only to run posted Runnables such as
     * updateCourierLocationTask on the main looper.
     */
    static class HomeHandler extends HNWeakHandler<HomeActivity> {

        HomeHandler(Looper looper, HomeActivity ref) {
            super(looper, ref);
        }

        @Override
        protected void handleMessage(HomeActivity ref, Message msg) {

        }
    }
}
