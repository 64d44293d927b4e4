/*
 * Draws the pull-to-refresh header as one indeterminate spinner centred in a frame. XRefreshView's
 * state callbacks change only the spinner's opacity and never its size or animation.
 */
package cn.calsaza.hncourierlibrary.uiplatform.headview;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.andview.refreshview.XRefreshView;

/**
 * Pull-to-refresh header: a spinner that is faint while pulling and full once a release would
 * refresh, and while refreshing.
 */
public class CustomHeadView extends FrameLayout implements XRefreshView.IHeaderCallBack {

    private final ProgressBar progressBar;

    public CustomHeadView(Context context) {
        super(context);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        // 36 dp converted to pixels, for example 108 px at density 3.0.
        int size = (int) (36 * getResources().getDisplayMetrics().density);
        addView(progressBar, new LayoutParams(size, size, Gravity.CENTER));
        // Gives the header the faint pulling look before the first state callback arrives.
        onStateNormal();
    }

    @Override
    public void onStateNormal() {
        progressBar.setAlpha(0.4f);
    }

    @Override
    public void onStateReady() {
        progressBar.setAlpha(1f);
    }

    @Override
    public void onStateRefreshing() {
        progressBar.setAlpha(1f);
    }
}
