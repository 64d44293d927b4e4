/*
 * Routes HomeActivity's permission requests for location, background location and SMS sending.
 * Each WithPermissionCheck method calls the activity's matching method at once when every listed
 * permission is already held, and otherwise asks the system under its own request code. The
 * system's answer must be passed on to onRequestPermissionsResult, which calls the same activity
 * method on a grant or one of two denial callbacks. Codes 1 to 3 here differ from the 4 to 6 used
 * by LoadActivityPermissionsDispatcher.
 */
package cn.calsaza.uikit.ui.home;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class HomeActivityPermissionsDispatcher {

    /**
     * A code ties a system result back to its request; onRequestPermissionsResult ignores any
     * other code, so other requests in the activity must not reuse these values.
     */
    private static final int REQUEST_REQUESTBACKLOCATIONPERMISSION = 1;
    private static final int REQUEST_REQUESTLOCATIONPERMISSION = 2;
    private static final int REQUEST_REQUESTSENDMSGPERMISSION = 3;

    private static final String[] PERMISSION_REQUESTBACKLOCATIONPERMISSION
            = new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
    /**
     * Fine and coarse location are asked for together, and both must be granted for the request to
     * count as granted.
     */
    private static final String[] PERMISSION_REQUESTLOCATIONPERMISSION
            = new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] PERMISSION_REQUESTSENDMSGPERMISSION
            = new String[]{Manifest.permission.SEND_SMS};

    /**
     * Holds only static methods and is never instantiated.
     */
    private HomeActivityPermissionsDispatcher() {
    }

    /**
     * The activity method runs either directly here or later from onRequestPermissionsResult,
     * after the system dialog has been answered.
     */
    static void requestLocationPermissionWithPermissionCheck(HomeActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSION)) {
            target.requestLocationPermission();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTLOCATIONPERMISSION, REQUEST_REQUESTLOCATIONPERMISSION);
        }
    }

    static void requestBackLocationPermissionWithPermissionCheck(HomeActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTBACKLOCATIONPERMISSION)) {
            target.requestBackLocationPermission();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTBACKLOCATIONPERMISSION, REQUEST_REQUESTBACKLOCATIONPERMISSION);
        }
    }

    static void requestSendMsgPermissionWithPermissionCheck(HomeActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_REQUESTSENDMSGPERMISSION)) {
            target.requestSendMsgPermission();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_REQUESTSENDMSGPERMISSION, REQUEST_REQUESTSENDMSGPERMISSION);
        }
    }

    /**
     * On a denial, shouldShowRequestPermissionRationale returning false is taken to mean the user
     * chose not to be asked again, which picks the never-ask-again callback; otherwise the plain
     * denied callback runs.
     */
    static void onRequestPermissionsResult(HomeActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_REQUESTBACKLOCATIONPERMISSION:
                // verifyPermissions requires every entry in grantResults to be granted.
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
            // Results for request codes not listed here are ignored.
            default:
                break;
        }
    }
}
