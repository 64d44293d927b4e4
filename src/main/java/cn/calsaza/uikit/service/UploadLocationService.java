package cn.calsaza.uikit.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import cn.calsaza.hncourierlibrary.function.event.EventOnUploadLocation;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts EventOnUploadLocation every 100 ms on the worker thread until the service is destroyed.
 * The upload itself is left to the subscribers.
 */
public class UploadLocationService extends IntentService {

    private final String TAG = UploadLocationService.class.getSimpleName();

    private volatile boolean isLoop = true;

    public UploadLocationService() {
        super("UploadLocationService");
    }

    public void startUploadLocation(Context context) {
        context.startService(new Intent(context, UploadLocationService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        while (isLoop) {
            EventBus.getDefault().post(new EventOnUploadLocation());
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Ends the loop, so the worker thread stops with the service.
        isLoop = false;
        super.onDestroy();
    }
}
