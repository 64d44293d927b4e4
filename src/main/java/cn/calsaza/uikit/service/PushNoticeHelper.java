/*
 * Plays the alert sound and vibration for an order notice and stops them again. One MediaPlayer
 * and one Vibrator are kept in static fields, so each new call replaces the previous alert.
 * startNoticeService picks a raw sound by event key, repeats the new-order sounds up to the
 * configured notice count and builds a matching vibration pattern. closePlayNotice stops both and
 * clears the order detail stored by CheckNewOrderService.
 */
package cn.calsaza.uikit.service;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Vibrator;

import cn.calsaza.hncourierlibrary.function.util.AccountUtils;
import cn.calsaza.hncourierlibrary.function.util.AppInfoUtils;
import cn.calsaza.hncourierlibrary.function.util.Logger;
import cn.calsaza.uikit.R;

public class PushNoticeHelper {

    public static final String TAG = PushNoticeHelper.class.getSimpleName();

    /**
     * Event keys shared with CheckNewOrderService; musicResource maps each to its raw sound.
     */
    public static final String newfenpeiorder = "newfenpeiorder";
    public static final String newfenpeiorderShop = "newfenpeiorderShop";
    public static final String peisongordercancel = "peisongordercancel";
    public static final String paotuidaiqiang = "paotuidaiqiang";

    private static MediaPlayer mediaPlayer; // 播放程序
    private static Vibrator vibrator; // 震动
    private static int noticeCount;
    /**
     * Completed plays of the current sound; reset on every start and close.
     */
    private static int playerLoopCount = 0;

    /**
     * Returns -1 for any key it does not know.
     */
    private static int musicResource(String musicSource) {
        if (newfenpeiorder.equals(musicSource)) {
            return R.raw.newfenpeiorder;
        } else if (newfenpeiorderShop.equals(musicSource)) {
            return R.raw.newfenpeiordershop;
        } else if (peisongordercancel.equals(musicSource)) {
            return R.raw.peisongordercancel;
        } else if (paotuidaiqiang.equals(musicSource)) {
            return R.raw.paotuidaiqiang;
        }
        return -1;
    }

    public static void closePlayNotice(Context context) {
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(false);
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        playerLoopCount = 0;
        // Also drops the order detail that CheckNewOrderService saved from its last poll.
        AccountUtils.clearOrderDetail(context);
    }

    public static void startNoticeService(Context context, String musicSource) {
        // Any alert still running is stopped and released first, so only one player exists at a
        // time.
        if (mediaPlayer != null) {
            mediaPlayer.setLooping(false);
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        noticeCount = AppInfoUtils.getAppConfigs(context).getCourierNoticeCount();
        playerLoopCount = 0;
        mediaPlayer = MediaPlayer.create(context, musicResource(musicSource));
        int duration = mediaPlayer.getDuration();
        if (newfenpeiorder.equals(musicSource) || newfenpeiorderShop.equals(musicSource) ||
                paotuidaiqiang.equals(musicSource)) {
            mediaPlayer.setLooping(false);
            // Repeats are counted by hand: each completion counts a play and restarts until
            // noticeCount plays have finished. With noticeCount 3 the sound plays three times,
            // then the count returns to 0.
            mediaPlayer.setOnCompletionListener(player -> {
                playerLoopCount++;
                Logger.i(TAG + " playerLoopCount=" + playerLoopCount);
                if (playerLoopCount < noticeCount) {
                    mediaPlayer.start();
                } else {
                    playerLoopCount = 0;
                    mediaPlayer.stop();
                }
            });
            mediaPlayer.start();
        } else if (peisongordercancel.equals(musicSource)) {
            // The cancel sound plays once with no completion listener.
            mediaPlayer.setLooping(false);
            mediaPlayer.start();
        }
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Each vibration lasts the clip length minus the 1000 ms pause, so one pause plus one
        // vibration spans about one play; clips under a second vibrate 2000 ms.
        if (duration < 1000) {
            duration = 2000;
        } else {
            duration -= 1000;
        }
        // 1、震动参数：下标为0的值表示静止的时间，下标为1的值表示震动的时间，下标为2的值表示静止的时间，下标为3的值表示震动的时间，以此类推。。。。。
        // 2、参数：repeat – 如果是-1，则不重复；否则从pattern的该下标开始重复震动
        long[] pattern = new long[noticeCount * 2];
        // Even slots are 1000 ms pauses and odd slots the vibration length. For noticeCount 3 and
        // a 3500 ms clip this gives [1000, 2500, 1000, 2500, 1000, 2500], 10500 ms, the length of
        // three plays; noticeCount 0 gives an empty pattern.
        for (int i = 0; i < noticeCount * 2; i++) {
            if (i == 0) {
                pattern[0] = 1000;
            } else if (i % 2 == 0) {
                pattern[i] = 1000;
            } else {
                pattern[i] = duration;
            }
        }
        vibrator.vibrate(pattern, -1);
    }
}
