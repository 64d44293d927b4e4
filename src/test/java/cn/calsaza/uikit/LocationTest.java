/*
 * Tests the location permission path of HomeActivity and LoadActivity and the uploads made on
 * EventOnUploadLocation. home stores privacy consent and the passport and can sign in; hint finds
 * the hint dialog; answer plays the system's permission reply; tick posts an upload event from
 * another thread and then polls the test server. Each test gets its own server and launched
 * activities from AppTestBase.
 */
package cn.calsaza.uikit;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cn.calsaza.hncourierlibrary.function.event.EventOnUploadLocation;
import cn.calsaza.hncourierlibrary.function.util.AccountUtils;
import cn.calsaza.hncourierlibrary.function.util.AppInfoUtils;
import cn.calsaza.hncourierlibrary.function.util.LocationUtils;
import cn.calsaza.uikit.service.UploadLocationService;
import cn.calsaza.uikit.ui.home.HomeActivity;
import cn.calsaza.uikit.ui.home.LoadActivity;
import cn.calsaza.uikit.ui.permission.PermissionRequestHintDialogFragment;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.util.Arrays;

/** Hint, system request, locating, and the upload ticks of a signed-in courier. */
public class LocationTest extends AppTestBase {

    /**
     * Consent and the location passport are stored in either case, so the signed-out test still
     * has a passport to query; the account is set only when signedIn, from the passport as an int
     * ("7001" gives 7001).
     */
    private HomeActivity home(boolean signedIn, String passport) {
        AppInfoUtils.updateAgreePrivacy(app, true);
        if (signedIn) {
            AccountUtils.setAccount(app, Integer.parseInt(passport));
        }
        AccountUtils.setLocationPassport(app, passport);
        return launch(HomeActivity.class).get();
    }

    private static AlertDialog hint(FragmentActivity a) {
        // idle lets pending fragment transactions commit before the lookup; any fragment other
        // than the hint counts as no hint.
        idle();
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("");
        return f instanceof PermissionRequestHintDialogFragment ? (AlertDialog) ((DialogFragment) f).getDialog() : null;
    }

    /** The system answers the last request (0 granted, -1 denied); Android hands it on. */
    private void answer(Activity a, int result, String... asked) {
        // The last request must have asked for exactly these permissions, in this order.
        PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(asked, req.requestedPermissions);
        int[] results = new int[asked.length];
        Arrays.fill(results, result);
        // The package manager is granted only on 0, so later permission checks match the reply.
        if (result == 0) {
            shadowOf(app).grantPermissions(asked);
        }
        // Delivers the reply with the request's own code, as the system would.
        a.onRequestPermissionsResult(req.requestCode, asked, results);
        idle();
    }

    /** A tick as UploadLocationService posts it, off the main thread; then what the server holds. */
    private String tick(String passport) throws Exception {
        // join waits only until post returns; the upload may still be in progress, hence the
        // polling below.
        Thread t = new Thread(() -> EventBus.getDefault().post(new EventOnUploadLocation()));
        t.start();
        t.join();
        URL url = new URL("http://127.0.0.1:" + server.port() + "/api/courier/location?passport=" + passport);
        String held = "";
        // Up to 40 reads 50 ms apart (about 2 s), stopping once the body contains "info"; the last
        // body is returned even without it, as the signed-out case needs.
        for (int i = 0; i < 40 && !held.contains("info"); i++) {
            Thread.sleep(50);
            idle();
            held = new String(url.openStream().readAllBytes());
        }
        return held;
    }

    @Test
    public void hintThenGrantLocatesAndTickUploads() throws Exception {
        HomeActivity home = home(true, "7001");
        // Confirming the hint closes it and leads to the system request.
        hint(home).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNull(hint(home));
        answer(home, 0, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // Background location is asked for in a second request after fine and coarse are granted.
        answer(home, 0, ACCESS_BACKGROUND_LOCATION);
        // A simulated GPS location at 31.23, 121.47 with bearing 90, delivered through the shadow
        // LocationManager.
        Location fix = new Location("gps");
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setBearing(90);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();
        assertEquals(31.23, LocationUtils.getCurrentLatitude(app), 0);
        assertEquals(121.47, LocationUtils.getCurrentLongitude(app), 0);
        // The bearing is stored as the rotation.
        assertEquals(90, LocationUtils.getRotation(app), 0);
        // The server must hold the uploaded values in this exact JSON order.
        assertTrue(tick("7001").contains("\"longitude\":121.47,\"latitude\":31.23,\"rotation\":90"));
    }

    @Test
    public void denialOrNeverAskShowsSettingsHint() {
        HomeActivity home = home(true, "7002");
        hint(home).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Whether or not Android would show a rationale, a denial leads to the same settings hint.
        for (boolean rationale : new boolean[]{true, false}) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, rationale);
            // Reset so that the latest dialog is the one this reply raised.
            ShadowAlertDialog.reset();
            answer(home, -1, ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
            assertEquals(home.getString(R.string.permission_hint_location),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }

    @Test
    public void signedOutIsNeitherAskedNorUploaded() throws Exception {
        HomeActivity home = home(false, "7003");
        // A signed-out courier sees no hint and no request, and a tick leaves state 101 on the
        // server.
        assertNull(hint(home));
        assertNull(shadowOf(home).getLastRequestedPermission());
        assertTrue(tick("7003").contains("\"state\":101"));
    }

    @Test
    public void subPageAsksAtOnceWithoutHint() {
        HomeActivity home = home(true, "7004");
        // A sub page asks for fine and coarse location straight away, without the hint.
        LoadActivity.open(home, "http://127.0.0.1/order.html");
        LoadActivity page = Robolectric.buildActivity(LoadActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertNull(hint(page));
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
                shadowOf(page).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void uploadTicksEndWithTheService() throws Exception {
        // Start flags 0 and start id 1.
        ServiceController<UploadLocationService> service =
                Robolectric.buildService(UploadLocationService.class).create().startCommand(0, 1);
        // The service's looper thread is the worker that runs the ticks.
        Thread worker = ((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).getThread();
        Thread.sleep(300);
        // Destroying the service must end the worker; join waits up to 5 s before the liveness
        // check.
        service.destroy();
        worker.join(5000);
        assertFalse(worker.isAlive());
    }
}
