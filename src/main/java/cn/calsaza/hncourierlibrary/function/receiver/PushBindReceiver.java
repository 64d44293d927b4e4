package cn.calsaza.hncourierlibrary.function.receiver;

import android.text.TextUtils;

import cn.calsaza.hncourierlibrary.function.util.Logger;
import cn.calsaza.pushstub.PushClient;

/**
 * Carries out the push binding with the push service.
 */
public class PushBindReceiver {

    public boolean bind(String userId) {
        if (TextUtils.isEmpty(userId)) {
            return false;
        }
        boolean bound = PushClient.bindAlias(userId);
        Logger.i("push bind " + userId + ": " + bound);
        return bound;
    }

    public void unbind() {
        PushClient.unbindAlias();
    }
}
