/*
 * Drives the discover page from start to end. SearchData writes four supports around a position,
 * the radio service receives a fix there, and the test waits for the map's markers. It then opens
 * a marker's bottom sheet to attribute the support to the serving cell, open outside maps, reset
 * the support and jump to the identify page. Service_Radio.cellInfo and MainActivity.navigationApp
 * are static and read when sheet buttons act, so each is set just before its button.
 */
package fr.welvaro.enb4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import app.analytics.CellDatabaseHelper;

/** J19: the discover page shows the supports of SearchData around the position, and its sheet acts on them. */
@RunWith(AppTestRunner.class)
public class DiscoverTest {

    @Test
    public void showsTheSupportsAroundThePositionAndTheSheetActsOnThem() throws Exception {
        // The data is written before the activity starts, so the page finds it when it loads.
        SearchData.write(RuntimeEnvironment.getApplication());
        AppTestRunner.grantAll();
        Service_Radio service = AppTestRunner.radioService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.operatorName = "SFR";
        service.onLocationChanged(app.analytics.WebMapTest.fix(SearchData.LAT, SearchData.LON));
        NavigationView nav = activity.findViewById(R.id.activity_main_nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_discover));
        DiscoverFragment page = (DiscoverFragment) StartTest.page(activity);
        MapView map = page.requireView().findViewById(R.id.discover_mapview);
        Marker[] markers = new Marker[0];
        // the load runs on its own thread; when the map moved meanwhile it is run again 1 s later
        for (int i = 0; i < 100 && markers.length == 0; i++) {
            // Up to 100 rounds of 50 ms real sleep and 100 ms of looper time, so both the load
            // thread and the 1 s rerun can finish; the loop stops once any marker is on the map.
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            markers = map.getOverlays().stream().filter(o -> o instanceof Marker).toArray(Marker[]::new);
        }
        // all four supports, nearest first
        assertEquals(Arrays.asList("Support A", "Support C", "Support B", "Support D"),
                Arrays.stream(markers).map(Marker::getTitle).collect(java.util.stream.Collectors.toList()));

        // tap support A: not identified, 0 m away, so it can be attributed to the serving 4G cell eNB 1000:1
        Service_Radio.cellInfo[0] = 256001;
        // 256001 is 1000 × 256 + 1, the eNB 1000 cell 1 named above, and 13 is the LTE type the
        // decoders report.
        Service_Radio.cellInfo[2] = 13;
        tap(markers[0], map);
        View sheet = sheet(activity);
        assertEquals("Support A", ((TextView) sheet.findViewById(R.id.btsheet_heading)).getText().toString());
        assertTrue(((TextView) sheet.findViewById(R.id.btsheet_tv2)).getText().toString().startsWith("4G 800 MHz -> activé le 2015-01-01"));
        // button1 attributes the support, after which ANFR id 101 maps to eNB 1000 in the cell
        // database.
        sheet.findViewById(R.id.btsheet_button1).performClick();
        ShadowLooper.idleMainLooper();
        CellDatabaseHelper db = MainActivity.cellDatabase;
        assertEquals(1000, db.findEnbByOperatorRf("SFR", 101));

        // tapped again it shows the eNB; "Analyser" opens its analysis page, the other buttons the outside maps
        tap(markers[0], map);
        sheet = sheet(activity);
        assertEquals("    Analyser eNB 1000", ((TextView) sheet.findViewById(R.id.btsheet_button2)).getText().toString());
        sheet.findViewById(R.id.btsheet_button4).performClick();
        // The Cartoradio URL gives the longitude first, then the latitude.
        assertEquals("https://www.cartoradio.fr/#/cartographie/lonlat/-1.68/48.10986",
                shadowOf(activity).getNextStartedActivity().getDataString());
        tap(markers[0], map);
        // With navigation app "2", button5 opens a geo URI at zoom 12.
        MainActivity.navigationApp = "2";
        sheet(activity).findViewById(R.id.btsheet_button5).performClick();
        assertEquals("geo:48.11,-1.68?z=12", shadowOf(activity).getNextStartedActivity().getDataString());

        // reset: the support is no longer attributed
        tap(markers[0], map);
        // button3 removes the attribution, after which the lookup gives -1.
        sheet(activity).findViewById(R.id.btsheet_button3).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(-1, db.findEnbByOperatorRf("SFR", 101));

        tap(markers[0], map);
        sheet(activity);
        // A hypothesis for eNB 1000 with ANFR id 101 lets the next sheet's button2 open the
        // identify page.
        db.insertHypothesis(4, "SFR", 1000, 1, 12345, SearchData.LAT, SearchData.LON, "Support A", 101, 0, 0, -1, 0, 0, -1, 0, 0, 0, 0);
        tap(markers[0], map);
        sheet(activity).findViewById(R.id.btsheet_button2).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(StartTest.page(activity) instanceof IdentifyFragment);
    }

    /** The user taps a marker: osmdroid hands it to the listener the app set (the map draws nothing here to hit). */
    private static void tap(Marker marker, MapView map) throws Exception {
        // Reads the private listener field of osmdroid's Marker by name, so this helper depends on
        // that field name in the library.
        java.lang.reflect.Field listener = Marker.class.getDeclaredField("mOnMarkerClickListener");
        listener.setAccessible(true);
        ((Marker.OnMarkerClickListener) listener.get(marker)).onMarkerClick(marker, map);
    }

    private static View sheet(MainActivity activity) {
        // Idling commits the sheet's fragment transaction before it is looked up by tag; if no
        // sheet was shown, sheet is null and requireView throws.
        ShadowLooper.idleMainLooper();
        DialogFragment sheet = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ModalBottomSheet");
        return sheet.requireView();
    }
}
