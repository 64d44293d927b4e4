package cn.calsaza.hncourierlibrary.nativeui.common.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A Handler that holds its owner weakly, so a pending message does not keep a finished activity alive.
 */
public abstract class HNWeakHandler<T> extends Handler {

    private final WeakReference<T> ref;

    public HNWeakHandler(Looper looper, T ref) {
        super(looper);
        this.ref = new WeakReference<>(ref);
    }

    @Override
    public final void handleMessage(Message msg) {
        T owner = ref.get();
        if (owner != null) {
            handleMessage(owner, msg);
        }
    }

    protected abstract void handleMessage(T ref, Message msg);
}
