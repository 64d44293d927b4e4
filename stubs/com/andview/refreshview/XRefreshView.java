// Stand-in for com.andview.refreshview.XRefreshView (XRefreshView library, not served here):
// only the pull-down refresh the app uses; the pull-up load settings are stored, never used.
package com.andview.refreshview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.function.Consumer;

/**
 * Vertical layout: header on top, then the content. A drag down from the top (OnTopRefreshTime)
 * longer than 60dp, released, starts a refresh: the header stays open until stopRefresh().
 */
public class XRefreshView extends LinearLayout {

    /**
     * The library's listener also has load-more, release and header-move callbacks; this stub
     * declares only onRefresh(boolean), and the view only ever calls it with true.
     */
    public interface XRefreshViewListener {
        void onRefresh(boolean isPullDown);
    }

    public static class SimpleXRefreshListener implements XRefreshViewListener {
        @Override
        public void onRefresh(boolean isPullDown) {
        }
    }

    public interface OnTopRefreshTime {
        boolean isTop();
    }

    public interface OnBottomLoadMoreTime {
        boolean isBottom();
    }

    /** Implemented by a custom header view to show the refresh state. */
    public interface IHeaderCallBack {
        /**
         * The library's header callback has further methods, such as onStateFinish and
         * onHeaderMove; this stub's view calls only these three.
         */
        void onStateNormal();

        void onStateReady();

        void onStateRefreshing();
    }

    private final int threshold;
    private final int touchSlop;
    private View header;
    private XRefreshViewListener listener;
    private OnTopRefreshTime topRefreshTime;
    private OnBottomLoadMoreTime bottomLoadMoreTime;
    private boolean pullRefreshEnable = true;
    private boolean moveHeadWhenDisable = true;
    private boolean pullLoadEnable;
    private boolean moveFootWhenDisable;
    private boolean refreshing;
    private boolean pulling;
    private boolean ready;
    private float downX;
    private float downY;

    public XRefreshView(Context context) {
        this(context, null);
    }

    public XRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        threshold = (int) (60 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
    }

    public void setMoveHeadWhenDisablePullRefresh(boolean move) {
        moveHeadWhenDisable = move;
    }

    public void setOnTopRefreshTime(OnTopRefreshTime topRefreshTime) {
        this.topRefreshTime = topRefreshTime;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
    }

    public void setMoveFootWhenDisablePullLoadMore(boolean move) {
        moveFootWhenDisable = move;
    }

    public void setOnBottomLoadMoreTime(OnBottomLoadMoreTime bottomLoadMoreTime) {
        this.bottomLoadMoreTime = bottomLoadMoreTime;
    }

    public void setXRefreshViewListener(XRefreshViewListener listener) {
        this.listener = listener;
    }

    /**
     * Until a custom header is set, this stub shows nothing while pulling but still refreshes,
     * whereas the library supplies its own default header.
     */
    public void setCustomHeaderView(View headerView) {
        removeView(header);
        header = headerView;
        addView(headerView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        headerState(IHeaderCallBack::onStateNormal);
    }

    public void stopRefresh() {
        if (refreshing) {
            refreshing = false;
            setHeaderHeight(0);
            headerState(IHeaderCallBack::onStateNormal);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            pulling = false;
            super.dispatchTouchEvent(ev);
            return true; // keeps the rest of the gesture coming here
        }
        float dy = ev.getY() - downY;
        if (action == MotionEvent.ACTION_MOVE && !pulling && !refreshing && dy > touchSlop
                && dy > Math.abs(ev.getX() - downX) && (pullRefreshEnable || moveHeadWhenDisable)
                && (topRefreshTime == null || topRefreshTime.isTop())) {
            pulling = true;
            ready = false;
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        if (action == MotionEvent.ACTION_MOVE && pulling) {
            setHeaderHeight((int) Math.min(Math.max(dy, 0), threshold));
            if (ready != (pullRefreshEnable && dy > threshold)) {
                ready = !ready;
                headerState(ready ? IHeaderCallBack::onStateReady : IHeaderCallBack::onStateNormal);
            }
            return true;
        }
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && pulling) {
            pulling = false;
            refreshing = ready && action == MotionEvent.ACTION_UP;
            ready = false;
            setHeaderHeight(refreshing ? threshold : 0);
            headerState(refreshing
                    ? IHeaderCallBack::onStateRefreshing : IHeaderCallBack::onStateNormal);
            if (refreshing && listener != null) {
                listener.onRefresh(true);
            }
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void setHeaderHeight(int height) {
        if (header != null && header.getLayoutParams().height != height) {
            header.getLayoutParams().height = height;
            header.requestLayout();
        }
    }

    private void headerState(Consumer<IHeaderCallBack> state) {
        if (header instanceof IHeaderCallBack) {
            state.accept((IHeaderCallBack) header);
        }
    }
}
