// Stand-in for me.imid.swipebacklayout.lib.SwipeBackLayout (library not served here):
// an edge swipe moves the activity's content and, released past 30%, finishes the activity.
package me.imid.swipebacklayout.lib;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library, this stub draws no edge shadow or scrim under the moving content.
 */
public class SwipeBackLayout extends FrameLayout {

    public static final int EDGE_LEFT = 1;
    public static final int EDGE_RIGHT = 2;
    public static final int EDGE_BOTTOM = 8;
    public static final int EDGE_ALL = EDGE_LEFT | EDGE_RIGHT | EDGE_BOTTOM;

    public static final int STATE_IDLE = 0;
    /**
     * The library also has a settling state for the animated slide after release; this stub has
     * none and reports idle straight after dragging.
     */
    public static final int STATE_DRAGGING = 1;

    public interface SwipeListener {
        void onScrollStateChange(int state, float scrollPercent);

        void onEdgeTouch(int edgeFlag);

        void onScrollOverThreshold();
    }

    /**
     * Fixed in this stub, whereas the library lets the scroll threshold be changed.
     */
    private static final float THRESHOLD = 0.3f;

    private final int edgeSize;
    private final int touchSlop;
    private final List<SwipeListener> listeners = new ArrayList<>();
    private boolean enable = true;
    private int edgeFlags = EDGE_LEFT;
    private Activity activity;
    private View content;
    /** Edges the current touch went down on (one edge once dragging), 0 when none. */
    private int edge;
    private boolean dragging;
    private boolean overThreshold;
    private float percent;
    private float downX;
    private float downY;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        edgeSize = (int) (20 * getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setEnableGesture(boolean enable) {
        this.enable = enable;
    }

    public void setEdgeTrackingEnabled(int edgeFlags) {
        this.edgeFlags = edgeFlags;
    }

    public void addSwipeListener(SwipeListener listener) {
        listeners.add(listener);
    }

    /** Moves the activity's decor content into this layout, which takes its place in the decor. */
    public void attachToActivity(Activity activity) {
        this.activity = activity;
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        content = decor.getChildAt(0);
        decor.removeView(content);
        addView(content);
        decor.addView(this);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            dragging = false;
            overThreshold = false;
            percent = 0f;
            edge = enable && content() != null ? edgesAt(downX, downY) & edgeFlags : 0;
            if (edge != 0) {
                for (SwipeListener l : listeners) {
                    l.onEdgeTouch(edge);
                }
            }
            return super.dispatchTouchEvent(ev) || edge != 0;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (action == MotionEvent.ACTION_MOVE && !dragging && edge != 0 && startsDrag(dx, dy)) {
            dragging = true;
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }
        if (action == MotionEvent.ACTION_MOVE && dragging) {
            drag(Math.max(0, along(edge, dx, dy)));
            return true;
        }
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragging) {
            dragging = false;
            // Only the distance dragged decides here, whereas the library also finishes the
            // activity on a fling, going by the release speed.
            release(action == MotionEvent.ACTION_UP && percent >= THRESHOLD && activity != null);
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    private int edgesAt(float x, float y) {
        return (x < edgeSize ? EDGE_LEFT : 0) | (x > getWidth() - edgeSize ? EDGE_RIGHT : 0)
                | (y > getHeight() - edgeSize ? EDGE_BOTTOM : 0);
    }

    /** Distance the finger moved away from the given edge. */
    private static float along(int edge, float dx, float dy) {
        return edge == EDGE_LEFT ? dx : edge == EDGE_RIGHT ? -dx : -dy;
    }

    private boolean startsDrag(float dx, float dy) {
        for (int e : new int[]{EDGE_LEFT, EDGE_RIGHT, EDGE_BOTTOM}) {
            float away = along(e, dx, dy);
            float across = Math.abs(e == EDGE_BOTTOM ? dx : dy);
            if ((edge & e) != 0 && away > touchSlop && away > across) {
                edge = e;
                return true;
            }
        }
        return false;
    }

    private void drag(float offset) {
        move(offset);
        int size = edge == EDGE_BOTTOM ? getHeight() : getWidth();
        percent = size > 0 ? Math.min(1f, offset / size) : 0f;
        for (SwipeListener l : listeners) {
            l.onScrollStateChange(STATE_DRAGGING, percent);
        }
        if (percent >= THRESHOLD && !overThreshold) {
            overThreshold = true;
            for (SwipeListener l : listeners) {
                l.onScrollOverThreshold();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void release(boolean finish) {
        // The content jumps to its end position at once, whereas the library animates it there
        // before finishing the activity.
        move(finish ? (edge == EDGE_BOTTOM ? getHeight() : getWidth()) : 0);
        percent = finish ? 1f : 0f;
        for (SwipeListener l : listeners) {
            l.onScrollStateChange(STATE_IDLE, percent);
        }
        if (finish) {
            activity.finish();
            activity.overridePendingTransition(0, 0);
        }
    }

    private void move(float offset) {
        View view = content();
        view.setTranslationX(edge == EDGE_LEFT ? offset : edge == EDGE_RIGHT ? -offset : 0);
        view.setTranslationY(edge == EDGE_BOTTOM ? -offset : 0);
    }

    private View content() {
        return content != null ? content : getChildAt(0);
    }
}
