/*
 * Polls the server every five seconds for the signed-in user's new orders from a foreground
 * IntentService and turns each new one into an EventOnCheckNewOrder on EventBus.
 * startCheckNewOrder starts the service. onCreate posts the ongoing notification that
 * startForeground needs. onHandleIntent then loops on the worker thread, queuing one asynchronous
 * getNewOrder call per pass. Good replies have their info JSON stored through AccountUtils, are
 * parsed into OrderInfo and pass through handleNotice, which drops empty or repeated orders. The
 * static isLoop, isRunning and lastOrderUrl are shared state, and OrderNoticeView resets
 * lastOrderUrl.
 */
package cn.calsaza.uikit.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cn.calsaza.hncourierlibrary.function.util.AccountUtils;
import cn.calsaza.hncourierlibrary.function.util.CommonUtil;
import cn.calsaza.hncourierlibrary.function.util.Logger;
import cn.calsaza.hncourierlibrary.nativeui.server.HNClientFactory;
import cn.calsaza.uikit.R;
import cn.calsaza.uikit.model.EventOnCheckNewOrder;
import cn.calsaza.uikit.model.OrderInfo;
import cn.calsaza.uikit.ui.splash.SplashActivity;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CheckNewOrderService extends IntentService {

    private final String TAG = CheckNewOrderService.class.getSimpleName();

    private HNClientFactory postClientFactory = new HNClientFactory();

    /**
     * Cleared at the top of each loop pass and set again only after waitQueryOrder's sleep
     * completes, so an interrupted sleep leaves it false and the loop ends.
     */
    private static boolean isLoop = true;

    /**
     * URL of the last order posted on EventBus; handleNotice compares against it to skip repeats,
     * and OrderNoticeView's detail button resets it to empty.
     */
    public static String lastOrderUrl = "";

    public CheckNewOrderService() {
        super("CheckNewOrderService");
    }

    /**
     * Static, so the guard holds across instances; it is set before the start request and cleared
     * in onDestroy, so a second startCheckNewOrder while the service lives does nothing.
     */
    private static boolean isRunning = false;

    public void startCheckNewOrder(Context context) {
        if (isRunning) {
            return;
        }
        isRunning = true;
        Intent intent = new Intent(context, CheckNewOrderService.class);
        // startForegroundService obliges the service to call startForeground soon after, which
        // createNotification does from onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 如果是安卓了8.0，就开启前台服务。否则不会运行
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotification();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // Runs on every start request and re-posts under the same id 1, so the notification is
        // replaced rather than duplicated.
        createNotification();
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
        isRunning = false;
    }

    private void createNotification() {
        String contentTitle = getString(R.string.app_name);
        String contentText = "欢迎使用" + contentTitle;
        Intent aboutIntent = new Intent(Intent.ACTION_MAIN);
        aboutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        aboutIntent.setComponent(new ComponentName(this, SplashActivity.class));
        aboutIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        PendingIntent aboutIntentPI;
        // From Android 12 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is used
        // there and FLAG_UPDATE_CURRENT on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            aboutIntentPI = PendingIntent.getActivity(this, 0, aboutIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            aboutIntentPI = PendingIntent.getActivity(this, 0, aboutIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = CommonUtil.getAppName(this);
            String channelId = "checkOrder";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // The checkOrder channel is high importance but has its sound cleared, so the
            // notification itself is silent; order sounds come from PushNoticeHelper.
            NotificationChannel mChannel = new NotificationChannel(channelId, channelName, importance);
            mChannel.setSound(null, null);
            NotificationManager mNManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNManager.createNotificationChannel(mChannel);
            notification = new NotificationCompat.Builder(this, channelId)
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setSmallIcon(R.mipmap.icon)
                    .setContentIntent(aboutIntentPI)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.icon))
                    .build();
        } else {
            // Before Android 8 there are no channels, so the id has no effect and the high
            // priority is set on the builder instead.
            notification = new NotificationCompat.Builder(this, "checkOrder")
                    .setContentTitle(contentTitle)
                    .setContentText(contentText)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setSmallIcon(R.mipmap.icon)
                    .setContentIntent(aboutIntentPI)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.icon))
                    .build();
        }
        startForeground(1, notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Each pass clears isLoop and waitQueryOrder re-arms it after five seconds, so the loop
        // repeats while the service lives. With no account (user id -1) the pass only waits. The
        // request is queued, not awaited, so its callback may arrive during or after the following
        // sleep.
        while (isLoop) {
            isLoop = false;
            int peisongUserId = AccountUtils.getAccountUserId(getApplicationContext());
            if (peisongUserId == -1) {
                waitQueryOrder();
                continue;
            }
            Logger.i(TAG + ", 查询订单中");
            postClientFactory.getNewOrder(peisongUserId).enqueue(new Callback<JsonObject>() {
                @Override
                public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                    if (!response.isSuccessful()) {
                        Log.e(TAG, "get new order failed, error:" + new Error(response.message()).toString());
                        return;
                    }
                    JsonObject result = response.body();
                    Log.e(TAG, "result=" + result.toString());

                    // Only state 100 counts as success; any other value is logged and the reply
                    // dropped.
                    int state = result.get("state").getAsInt();
                    if (state != 100) {
                        Log.e(TAG, "get new order failed, error:" + new Error(response.message()).toString());
                        return;
                    }
                    JsonElement jsonObj = result.get("info");
                    // The info element is saved before the type check, so a plain-value reply also
                    // replaces the stored order detail; PushNoticeHelper.closePlayNotice clears
                    // it.
                    AccountUtils.setOrderDetail(getApplicationContext(), jsonObj.toString());
                    // A plain value such as "error" is no order.
                    if (jsonObj.isJsonObject()) {
                        OrderInfo orderInfo = new Gson().fromJson(jsonObj, OrderInfo.class);
                        handleNotice(orderInfo);
                    }
                }

                @Override
                public void onFailure(Call<JsonObject> call, Throwable t) {
                    Log.e(TAG, "get new order failed, error:" + new Error(t).toString());
                }
            });
            waitQueryOrder();
        }
    }

    /**
     * Sleeps 5000 ms on the worker thread and only then re-arms isLoop; an interrupt is printed
     * and leaves isLoop false.
     */
    private void waitQueryOrder() {
        try {
            Thread.sleep(1000 * 5);
            isLoop = true;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts at most one event per call. Orders with a count of 0 or less are ignored. An order
     * whose URL equals lastOrderUrl is skipped unless the URL is empty: with lastOrderUrl "" and a
     * new url "", isEmpty is true, so the order is posted again on every poll.
     */
    private void handleNotice(OrderInfo orderInfo) {
        if (orderInfo == null) {
            return;
        }

        String url = orderInfo.getUrl();
        int orderCount = orderInfo.getCount();
        Logger.i(TAG + ", orderCount=" + orderCount + " url=" + url + " lastOrderUrl=" + lastOrderUrl);
        if (orderCount <= 0) {
            return;
        }

        if (!TextUtils.isEmpty(url) && lastOrderUrl.equals(url)) {
            return;
        }

        // Each type maps to its PushNoticeHelper key, which later picks the sound. lastOrderUrl
        // changes only when an event is posted, so other types post nothing and leave it as it
        // was.
        if (orderInfo.getType() == OrderInfo.OrderType.waimai) {
            lastOrderUrl = url;
            EventBus.getDefault().post(new EventOnCheckNewOrder(PushNoticeHelper.newfenpeiorder, orderInfo));
        } else if (orderInfo.getType() == OrderInfo.OrderType.paotui) {
            lastOrderUrl = url;
            EventBus.getDefault().post(new EventOnCheckNewOrder(PushNoticeHelper.paotuidaiqiang, orderInfo));
        } else if (orderInfo.getType() == OrderInfo.OrderType.shop) {
            lastOrderUrl = url;
            EventBus.getDefault().post(new EventOnCheckNewOrder(PushNoticeHelper.newfenpeiorderShop, orderInfo));
        }
    }
}
