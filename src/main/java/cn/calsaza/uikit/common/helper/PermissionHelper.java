package cn.calsaza.uikit.common.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import cn.calsaza.uikit.R;

public class PermissionHelper {

    /**
     * Tells why a denied permission is needed and offers the app's settings page to grant it.
     */
    public static void showPermissionDialog(Activity activity, String hint) {
        new AlertDialog.Builder(activity)
                .setMessage(hint)
                .setPositiveButton(R.string.go_settings, (dialog, which) -> activity.startActivity(
                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.getPackageName(), null))))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
