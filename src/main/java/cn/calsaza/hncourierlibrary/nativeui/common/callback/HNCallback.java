package cn.calsaza.hncourierlibrary.nativeui.common.callback;

/**
 * Result of an asynchronous server call: exactly one of the two methods is called.
 */
public interface HNCallback<T, E> {

    void onSuccess(T t);

    void onFail(E e);
}
