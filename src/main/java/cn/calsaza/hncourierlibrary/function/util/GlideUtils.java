package cn.calsaza.hncourierlibrary.function.util;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class GlideUtils {

    /**
     * Loads a drawable with one rounded corner type; radiusDp is in dp, margin in px, and a placeholder of -1 means none.
     */
    public static void load(Context context, int resId, float radiusDp, RoundedCornersTransformation.CornerType cornerType,
                            int margin, int placeholder, ImageView imageView) {
        int radius = (int) (radiusDp * context.getResources().getDisplayMetrics().density);
        RequestOptions options = RequestOptions.bitmapTransform(new RoundedCornersTransformation(radius, margin, cornerType));
        if (placeholder != -1) {
            options = options.placeholder(placeholder);
        }
        Glide.with(context).load(resId).apply(options).into(imageView);
    }
}
