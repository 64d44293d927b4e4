/*
 * Builds an AlertDialog with one entry for each flag set in the NavMapInfo, always in the order
 * Baidu, Amap, Google, Yandex; choosing an entry opens that app's navigation link. The info
 * travels in the fragment arguments so it survives recreation, which is why newInstance is the way
 * to create one. labels and intents are filled together, so a clicked position indexes both lists;
 * with no flag set the dialog shows only a message.
 */
package cn.calsaza.uikit.ui.map.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import cn.calsaza.hncourierlibrary.function.util.CommonUtil;
import cn.calsaza.uikit.R;
import cn.calsaza.uikit.ui.map.model.NavMapInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the installed navigation apps (the flags of the NavMapInfo); choosing one starts its
 * navigation to the point.
 */
public class MapDialogFragment extends DialogFragment {

    /**
     * Key of the NavMapInfo in the arguments, shared by newInstance and onCreateDialog.
     */
    private static final String ARG_INFO = "MapDialogFragment.info";

    public static MapDialogFragment newInstance(NavMapInfo info) {
        Bundle args = new Bundle();
        args.putSerializable(ARG_INFO, info);
        MapDialogFragment fragment = new MapDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws for a fragment built without newInstance.
        NavMapInfo info = (NavMapInfo) requireArguments().getSerializable(ARG_INFO);
        // String.valueOf always writes a decimal part for a double, so 0 becomes "0.0" and 121.47
        // stays "121.47"; MapTest expects exactly this in the Yandex link.
        String lat = String.valueOf(info.getLat());
        String lng = String.valueOf(info.getLng());
        // The name is percent-encoded once so it fits in a query string, and null becomes empty;
        // only the Baidu and Amap links use it.
        String name = Uri.encode(info.getName() == null ? "" : info.getName());
        // Both lists grow together in each branch below, so position i in labels always matches
        // position i in intents.
        List<String> labels = new ArrayList<>();
        List<Intent> intents = new ArrayList<>();
        if (info.isBaidu()) {
            labels.add(getString(R.string.map_nav_baidu));
            // The Baidu link marks its coordinates as gcj02 and asks for driving mode.
            intents.add(navIntent("baidumap://map/direction?destination=latlng:" + lat + "," + lng + "|name:" + name
                    + "&coord_type=gcj02&mode=driving", "com.baidu.BaiduMap"));
        }
        if (info.isAmap()) {
            labels.add(getString(R.string.map_nav_amap));
            // The app's own name is encoded the same way because it also goes into the query
            // string.
            intents.add(navIntent("androidamap://navi?sourceApplication=" + Uri.encode(CommonUtil.getAppName(requireContext()))
                    + "&poiname=" + name + "&lat=" + lat + "&lon=" + lng + "&dev=0", "com.autonavi.minimap"));
        }
        if (info.isGoogle()) {
            labels.add(getString(R.string.map_nav_google));
            intents.add(navIntent("google.navigation:q=" + lat + "," + lng, "com.google.android.apps.maps"));
        }
        if (info.isYandex()) {
            labels.add(getString(R.string.map_nav_yandex));
            intents.add(navIntent("yandexnavi://build_route_on_map?lat_to=" + lat + "&lon_to=" + lng, "ru.yandex.yandexmaps"));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext()).setTitle(R.string.map_nav_title);
        // With no app flagged there are no items to show, only the message.
        if (labels.isEmpty()) {
            return builder.setMessage(R.string.map_nav_none).create();
        }
        // which is the clicked item's position, the same position as its intent.
        return builder.setItems(labels.toArray(new String[0]), (dialog, which) -> {
            try {
                startActivity(intents.get(which));
            } catch (ActivityNotFoundException e) {
                // Uninstalled since the list was made: nothing to open.
            }
        }).create();
    }

    /**
     * setPackage limits the intent to that one app, so no chooser appears, and startActivity
     * throws ActivityNotFoundException when the app is absent.
     */
    private static Intent navIntent(String uri, String pkg) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage(pkg);
    }
}
