/*
 * Shows a slide-in card for a new order with its title, item count and distance, and starts that
 * order's sound and vibration through PushNoticeHelper. show animates the card in and calls
 * refresh, which fills the fields and starts the alert. The close and detail buttons both stop the
 * alert and dismiss the card, which tells the listener and posts EventOnCloseNotice. The detail
 * button also opens the order URL in LoadActivity and clears CheckNewOrderService.lastOrderUrl.
 */
package cn.calsaza.uikit.ui.home;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.calsaza.hncourierlibrary.function.util.GlideUtils;
import cn.calsaza.uikit.R;
import cn.calsaza.uikit.model.EventOnCloseNotice;
import cn.calsaza.uikit.model.OrderInfo;
import cn.calsaza.uikit.service.CheckNewOrderService;
import cn.calsaza.uikit.service.PushNoticeHelper;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import org.greenrobot.eventbus.EventBus;

public class OrderNoticeView extends FrameLayout {

    private final String TAG = OrderNoticeView.class.getSimpleName();
    public static final String BUNDLE_ORDER_INFO = "NewOrderNoticeDialogFragment.orderInfo";
    public static final String BUNDLE_ORDER_MUSIC = "NewOrderNoticeDialogFragment.orderMusic";

    private TextView titleTV;
    private TextView itemCountTV;
    private TextView distanceTV;

    private TextView viewDetailTV;

    private boolean isDismissNewOrderNotice = false; // 是否关闭新订单通知

    private OrderInfo orderInfo; // 订单的基本信息。标题，要显示的数量、总订单的显示数量
    private String orderMusic; // 订单通知的声音
    private Context context;

    /**
     * The takeout_count format string; the order count is formatted into it as text.
     */
    private String countModel;

    public OrderNoticeView(Context context) {
        super(context);
        this.context = context;
        countModel = context.getString(R.string.takeout_count);
        View view = inflate(context, R.layout.dialog_order_notice, this);
        initView(view);
    }

    /**
     * Runs from the constructor while orderInfo is still null, so the fields start as an empty
     * title, count "0" and "0km" until refresh overwrites them.
     */
    private void initView(View view) {
        ImageView closeIV = view.findViewById(R.id.iv_close);
        GlideUtils.load(context, R.drawable.img_notice_close, 15.0F, RoundedCornersTransformation.CornerType.TOP_LEFT,
                21, -1, closeIV);
        // Closing leaves lastOrderUrl unchanged, so CheckNewOrderService keeps skipping this
        // order's URL on later polls.
        closeIV.setOnClickListener(v -> {
            isDismissNewOrderNotice = true;
            PushNoticeHelper.closePlayNotice(context);
            dismissView();
        });

        viewDetailTV = view.findViewById(R.id.tv_view_detail);
        viewDetailTV.setOnClickListener(v -> {
            PushNoticeHelper.closePlayNotice(context);
            if (orderInfo != null) {
                if (!TextUtils.isEmpty(orderInfo.getUrl())) {
                    LoadActivity.open(context, orderInfo.getUrl());
                }
            }
            // Cleared so an order with the same URL can raise a notice again on a later poll.
            CheckNewOrderService.lastOrderUrl = "";
            dismissView();
        });

        titleTV = view.findViewById(R.id.tv_title);
        titleTV.setText(orderInfo == null ? "" : orderInfo.getTitle());

        itemCountTV = view.findViewById(R.id.tv_item_count);
        itemCountTV.setText(String.format(countModel, orderInfo == null ? "0" : String.valueOf(orderInfo.getCount())));

        distanceTV = view.findViewById(R.id.tv_distance);
        distanceTV.setText(orderInfo == null ? "0km" : orderInfo.getDistance());
    }

    /**
     * The animation is attached before the view becomes visible so it plays on that change;
     * refresh then restarts the alert for this order.
     */
    public void show(String music, OrderInfo order) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_translate_bottom_in);
        setAnimation(animation);
        setVisibility(View.VISIBLE);
        refresh(music, order);
    }

    public void hide() {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.anim_translate_bottom_out);
        setAnimation(animation);
        setVisibility(View.GONE);
    }

    private OnOrderDismissListener listener;

    public void setOnOrderDismissListener(OnOrderDismissListener listener) {
        this.listener = listener;
    }

    /**
     * Hides the card first, then tells the listener, then posts EventOnCloseNotice for any other
     * subscribers.
     */
    private void dismissView() {
        hide();
        if (listener != null) {
            listener.onDismiss();
        }
        EventBus.getDefault().post(new EventOnCloseNotice());
    }

    /**
     * A null order shows the placeholder values. Each call restarts the sound and vibration, since
     * startNoticeService first releases any alert still running.
     */
    public void refresh(String music, OrderInfo order) {
        orderInfo = order;
        orderMusic = music;
        titleTV.setText(order == null ? "" : order.getTitle());
        distanceTV.setText(order == null ? "0km" : order.getDistance());
        itemCountTV.setText(String.format(countModel, order == null ? "0" : String.valueOf(order.getCount())));
        PushNoticeHelper.startNoticeService(context, music);
    }

    public interface OnOrderDismissListener {

        void onDismiss();
    }


}
