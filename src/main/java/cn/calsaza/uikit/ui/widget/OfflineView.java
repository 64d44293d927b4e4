package cn.calsaza.uikit.ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import cn.calsaza.uikit.R;

/**
 * Page shown instead of the web view after a load error. The activities retry on its click.
 */
public class OfflineView extends TextView {

    public OfflineView(Context context) {
        this(context, null);
    }

    public OfflineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.WHITE);
        setTextColor(Color.DKGRAY);
        setText(R.string.offline_retry);
        setClickable(true);
    }
}
