/*
 * Handles LoadActivity's requests for location, background location and SMS permissions. When all
 * listed permissions are already held, a WithPermissionCheck method invokes the activity's
 * matching method straight away; otherwise it raises the system prompt with a request code of its
 * own. The activity has to hand the answer to onRequestPermissionsResult, which repeats the
 * activity call on a grant or reports one of two kinds of refusal. Its codes 4 to 6 stay apart
 * from the 1 to 3 of HomeActivityPermissionsDispatcher.
 */
package cn.calsaza.uikit.ui.home;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class LoadActivityPermissionsDispatcher {

    /**
     * These codes are the only ones onRequestPermissionsResult acts on, so no other request in
     * LoadActivity may use them.
     */
    private static final int REQUEST_REQUESTBACKLOCATIONPERMISSION = 4;
    private static final int REQUEST_REQUESTLOCATIONPERMISSION = 5;
    private static final int REQUEST_REQUESTSENDMSGPERMISSION = 6;

    private static final String[] PERMISSION_REQUESTBACKLOCATIONPERMISSION
            = new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
    /**
     * Both location permissions go out in one request and count as granted only when both are
     * granted.
     */
    private static final String[] PERMISSION_REQUESTLOCATIONPERMISSION
            = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] PERMISSION_REQUESTSENDMSGPERMISSION
            = new String[]{Manifest.permission.SEND_SMS};

    /**
     * Static helper only; no instances are created.
     */
    private LoadActivityPermissionsDispatcher() {
    }

    /**
     * The activity's method runs either here or from onRequestPermissionsResult once the user
     * answers the prompt.
     */
    static void requestLocationPermissionWithPermissionCheck(LoadActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSION)) {
            target.requestLocationPermission();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSION, REQUEST_REQUESTLOCATIONPERMISSION);
        }
    }

    static void requestBackLocationPermissionWithPermissionCheck(LoadActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTBACKLOCATIONPERMISSION)) {
            target.requestBackLocationPermission();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTBACKLOCATIONPERMISSION, REQUEST_REQUESTBACKLOCATIONPERMISSION);
        }
    }

    static void requestSendMsgPermissionWithPermissionCheck(LoadActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTSENDMSGPERMISSION)) {
            target.requestSendMsgPermission();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTSENDMSGPERMISSION, REQUEST_REQUESTSENDMSGPERMISSION);
        }
    }

    /**
     * A refusal where shouldShowRequestPermissionRationale is false is treated as never ask again
     * and calls that callback; a refusal where it is true calls the ordinary denied callback.
     */
    static void onRequestPermissionsResult(LoadActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_REQUESTBACKLOCATIONPERMISSION:
                // Every grant result must be granted for this branch to run.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.requestBackLocationPermission();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTBACKLOCATIONPERMISSION)) {
                        target.showBackLocationNeverAskAgain();
                    } else {
                        target.showBackLocationDenied();
                    }
                }
                break;
            case REQUEST_REQUESTLOCATIONPERMISSION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.requestLocationPermission();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTLOCATIONPERMISSION)) {
                        target.showLocationNeverAskAgain();
                    } else {
                        target.showLocationDenied();
                    }
                }
                break;
            case REQUEST_REQUESTSENDMSGPERMISSION:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.requestSendMsgPermission();
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_REQUESTSENDMSGPERMISSION)) {
                        target.showSendMsgPermissionNeverAskAgain();
                    } else {
                        target.showSendMsgPermissionDenied();
                    }
                }
                break;
            // Unknown request codes fall through and are left alone.
            default:
                break;
        }
    }
}
