/*
 * Shared base for the map screens. start packs the point's coordinates, name and address as string
 * extras into an Intent for the chosen subclass. onCreate inflates the shared layout, fills the
 * name and address views, parses the coordinates and then hands the container to the subclass's
 * showMap. The extra keys are private, so start is the only way to fill them.
 */
package cn.calsaza.uikit.ui.map;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.calsaza.uikit.R;

/** The map screens' shared part: the point's name and address under the map a subclass adds. */
abstract class MapActivity extends Activity {

    /**
     * start and onCreate must use the same keys; changing one side alone leaves the screen with
     * null extras.
     */
    private static final String EXTRA_LAT = "MapActivity.lat";
    private static final String EXTRA_LNG = "MapActivity.lng";
    private static final String EXTRA_NAME = "MapActivity.name";
    private static final String EXTRA_ADDR = "MapActivity.addr";

    /**
     * The coordinates stay strings until onCreate parses them, so callers can pass the page's raw
     * values, even empty ones.
     */
    static void start(Activity activity, Class<? extends MapActivity> screen, String lat, String lng, String name, String addr) {
        activity.startActivity(new Intent(activity, screen)
                .putExtra(EXTRA_LAT, lat).putExtra(EXTRA_LNG, lng)
                .putExtra(EXTRA_NAME, name).putExtra(EXTRA_ADDR, addr));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain map_name, map_addr and map_container; subclasses draw only into
        // the container.
        setContentView(R.layout.map_activity);
        Intent intent = getIntent();
        String name = intent.getStringExtra(EXTRA_NAME);
        ((TextView) findViewById(R.id.map_name)).setText(name);
        ((TextView) findViewById(R.id.map_addr)).setText(intent.getStringExtra(EXTRA_ADDR));
        // showMap runs last, still inside onCreate, so subclasses can build views that need
        // savedInstanceState. Example: latitude "" becomes 0.0 and longitude "121.47" becomes
        // 121.47, as MapTest checks.
        showMap(findViewById(R.id.map_container), parse(intent.getStringExtra(EXTRA_LAT)),
                parse(intent.getStringExtra(EXTRA_LNG)), name, savedInstanceState);
    }

    /** Adds the map to the container, centred on the point with a marker. */
    protected abstract void showMap(ViewGroup container, double lat, double lng, String name, Bundle savedInstanceState);

    /** An empty or unreadable coordinate counts as 0. */
    private static double parse(String value) {
        // isEmpty also catches null, which Double.parseDouble would reject with a
        // NullPointerException that the catch below does not handle; text such as "abc" throws
        // NumberFormatException and gives 0.
        try {
            return TextUtils.isEmpty(value) ? 0 : Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
