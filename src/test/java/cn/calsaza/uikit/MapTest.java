/*
 * Tests the to_map and SkipAppNavi handlers on the home page. home swaps in a server whose config
 * carries an Android index and, optionally, currentMapType, clears the stored config, launches
 * home, waits until the served config is stored and then sends the handler with POINT. POINT's
 * empty latitude checks that an unreadable coordinate becomes 0.
 */
package cn.calsaza.uikit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import cn.calsaza.hncourierlibrary.business.model.AppConfigModel;
import cn.calsaza.hncourierlibrary.function.util.AppInfoUtils;
import cn.calsaza.uikit.ui.home.HomeActivity;
import cn.calsaza.uikit.ui.map.BaiduMapActivity;
import cn.calsaza.uikit.ui.map.GaoDeMapActivity;
import cn.calsaza.uikit.ui.map.GoogleMapActivity;
import cn.calsaza.uikit.ui.map.widget.MapDialogFragment;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;

import org.junit.Test;
import org.robolectric.Robolectric;

/** to_map opens the configured map screen; SkipAppNavi starts an installed navigation app. */
public class MapTest extends AppTestBase {

    /**
     * The latitude is empty on purpose; the map screens and the navigation link must both read it
     * as 0.0, with longitude 121.47.
     */
    private static final String POINT = "{\"latitude\":\"\",\"longitude\":\"121.47\","
            + "\"locationName\":\"Depot 3\",\"locationAddress\":\"88 Nanjing Rd\"}";

    /** Home once the served config is stored; then the page calls the handler. */
    private HomeActivity home(String mapType, String handler) throws Exception {
        // currentMapType is written only when a type is given; null leaves the key out.
        useServer("{\"config\":{\"androidIndex\":\"http://127.0.0.1/i.html\""
                + (mapType == null ? "" : ",\"currentMapType\":\"" + mapType + "\"") + "}}");
        AppInfoUtils.updateAppConfigs(app, new AppConfigModel()); // so the wait below is for this server's
        HomeActivity home = launch(HomeActivity.class).get();
        // A non-null Android index shows that this server's config has arrived and been stored.
        waitFor(() -> AppInfoUtils.getAppConfigs(app).getAndroidIndex() != null);
        send(home.findViewById(R.id.bwv_content), handler, POINT);
        return home;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void toMapOpensConfiguredScreenWithNameAndAddress() throws Exception {
        // Each case pairs a map type with the screen it must open: no type falls back to Baidu,
        // and the unknown "osm" opens nothing.
        Object[][] cases = {{"baidu", BaiduMapActivity.class}, {null, BaiduMapActivity.class},
                {"google", GoogleMapActivity.class}, {"amap", GaoDeMapActivity.class}, {"osm", null}};
        for (Object[] c : cases) {
            Intent opened = shadowOf(home((String) c[0], "to_map")).getNextStartedActivity();
            if (c[1] == null) {
                assertNull(opened);
                continue;
            }
            assertEquals(((Class<?>) c[1]).getName(), opened.getComponent().getClassName());
            // setup runs onCreate, which fills the texts and calls showMap.
            Activity screen = Robolectric.buildActivity(((Class<?>) c[1]).asSubclass(Activity.class), opened).setup().get();
            assertEquals("Depot 3 / 88 Nanjing Rd", text(screen, R.id.map_name) + " / " + text(screen, R.id.map_addr));
            if (screen instanceof BaiduMapActivity) {
                // Only the Baidu screen's centre is checked; its MapView is the container's first
                // child, centred at "0.0,121.47" because the latitude was empty.
                LatLng at = ((MapView) ((ViewGroup) screen.findViewById(R.id.map_container)).getChildAt(0)).getCenter();
                assertEquals("0.0,121.47", at.latitude + "," + at.longitude);
            }
        }
    }

    @Test
    public void skipAppNaviListsInstalledAppsAndStartsChosenOne() throws Exception {
        // Only Amap and Yandex are installed, so the dialog must list exactly those two, in the
        // fixed order.
        for (String pkg : new String[]{"com.autonavi.minimap", "ru.yandex.yandexmaps"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        HomeActivity home = home(null, "SkipAppNavi");
        AlertDialog dialog = (AlertDialog) ((MapDialogFragment) home.getSupportFragmentManager().findFragmentByTag("")).getDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        assertEquals(2, items.getCount());
        assertEquals(home.getString(R.string.map_nav_amap), items.getItem(0).toString());
        assertEquals(home.getString(R.string.map_nav_yandex), items.getItem(1).toString());

        // Item 1 is Yandex, so the click must start the intent that is limited to its package.
        shadowOf(dialog).clickOnItem(1);
        idle();
        Intent nav = shadowOf(home).getNextStartedActivity();
        assertEquals("ru.yandex.yandexmaps", nav.getPackage());
        // The empty latitude arrives as 0.0 and is written with its decimal part in the link.
        assertEquals("yandexnavi://build_route_on_map?lat_to=0.0&lon_to=121.47", nav.getDataString());
    }
}
