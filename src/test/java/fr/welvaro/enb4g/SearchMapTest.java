/*
 * Opens Activity_Search_Carte with an intent carrying an eNB or TAC value, a mode in "count" and
 * PLMN 20810, over the data that SearchData writes before each test. Background work runs inline
 * and the main looper is idled after each action, so the markers and result texts are complete
 * when asserted. Checks read the map's markers in overlay order, the display and result TextViews,
 * the layers dialog and the preference it saves. As used here, count -1 selects TAC mode, -3 eNB
 * mode, 0 slot mode and 999 the manual CID dialog.
 */
package fr.welvaro.enb4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J17: the map search activity in the modes its "count" extra selects, on the MLS cells and supports of SearchData. */
@RunWith(AppTestRunner.class)
public class SearchMapTest {

    @Before
    public void setUp() throws Exception {
        // AsyncTask work runs on the calling thread, so each search finishes inside the idle that
        // follows it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SearchData.write(RuntimeEnvironment.getApplication());
    }

    /**
     * Collects the titles of Marker overlays in map order; an untitled marker adds null.
     */
    static List<String> markerTitles(MapView map) {
        List<String> titles = new ArrayList<>();
        for (Overlay o : map.getOverlays()) if (o instanceof Marker) titles.add(((Marker) o).getTitle());
        return titles;
    }

    private Activity_Search_Carte open(int value, int count) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, Activity_Search_Carte.class).putExtra("enb", value).putExtra("count", count)
                .putExtra("operateur", 20810);
        Activity_Search_Carte activity = Robolectric.buildActivity(Activity_Search_Carte.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static String text(Activity_Search_Carte a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Ticks or clears one box of the layers dialog, then VALIDER. */
    private static void chooseLayer(Activity_Search_Carte activity, int box, boolean shown) {
        activity.findViewById(R.id.action_layers).performClick();
        // The dialog is taken as the latest one shown, so it must be the one the click just
        // opened.
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) dialog.findViewById(box)).setChecked(shown);
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tacModePlacesTheCellsOfTheTac() {
        Activity_Search_Carte activity = open(12345, -1);
        MapView map = activity.findViewById(R.id.mapview);
        // Only three of the four MLS rows are in TAC 12345; 512001 sits in TAC 777 and is left
        // out.
        assertEquals("TAC 12345 trouvé 3 fois", text(activity, R.id.display));
        assertEquals(List.of("eNB  1000:1", "eNB  1000:2", "eNB  1000:3"), markerTitles(map));
        // The cells lie within 0.0002° of LAT, so the map centre is checked to 1e-3.
        assertEquals(SearchData.LAT, map.getMapCenter().getLatitude(), 1e-3);
        // no ANFR search in TAC mode
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search_ANFR));
        // In TAC mode the ANFR menu item must leave the marker count at three.
        assertEquals(3, markerTitles(map).size());
    }

    @Test
    public void enbModePlacesTheCellsTheMeanAndTheNearestSupports() {
        Activity_Search_Carte activity = open(1000, -3);
        MapView map = activity.findViewById(R.id.mapview);
        assertTrue(text(activity, R.id.display).startsWith("3 CID MLS"));
        // Here the ANFR button in the layout is clicked, not the menu item.
        activity.findViewById(R.id.action_search_ANFR).performClick();
        ShadowLooper.idleMainLooper();
        // the cells, the untitled mean point, then the two nearest supports in service (C is out of service)
        assertEquals(Arrays.asList("CID 1    TAC 12345", "CID 2    TAC 12345", "CID 3    TAC 12345", null, "Support A", "Support B"),
                markerTitles(map));
        // The cell mean is exactly LAT, LON, so Support A is 0 m away. Support B, 0.01° north, is
        // about 1112 m away, which the prefix "δ2 = 111" matches.
        assertEquals("Support A\nδ1 = 0 mètres", text(activity, R.id.resultat1));
        assertTrue(text(activity, R.id.resultat2).startsWith("Support B\nδ2 = 111"));
    }

    @Test
    public void enbMapCountsLogsAndTracesKeepsTheLayersAndSearchesAnfrAgain() {
        app.analytics.CellDatabaseHelper db = app.analytics.CellDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
        int now = MainActivity.nowSeconds();
        // Journal gets rows for CIDs 1 and 2 of eNB 1000, plus one more for CID 1 under another
        // operator name. The display still counts 2.
        for (int cid = 1; cid <= 2; cid++) db.insertJournal(4, "SFR", 12345, 1000, cid, SearchData.LAT, SearchData.LON, "", -90, cid, 6300, now, now, now, 0);
        db.insertJournal(4, "Orange", 12345, 1000, 1, SearchData.LAT, SearchData.LON, "", -90, 1, 6300, now, now, now, 0);
        // 256001 twice and 256002 are eNB 1000 cells 1 and 2. 256256 is 1001 × 256, which is eNB
        // 1001, so the display counts 2 distinct CIDs.
        for (long ci : new long[]{256001, 256001, 256002, 256256}) db.insertStumbler(4, 20810, ci, SearchData.LAT, SearchData.LON, -90, 6300, now, "");
        Activity_Search_Carte activity = open(1000, -3);
        activity.findViewById(R.id.action_search_ANFR).performClick();
        // Ticking checkBox3 adds the Stumbler count line.
        chooseLayer(activity, R.id.checkBox3, true);
        assertEquals("3 CID MLS\n2 LOG capturés\n2 CID EA Stumbler", text(activity, R.id.display));
        // A second ANFR search after the layer change must still place the supports.
        activity.findViewById(R.id.action_search_ANFR).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(markerTitles(activity.findViewById(R.id.mapview)).contains("Support A"));
        // A freshly opened activity shows the same three lines, so the layer choice outlives the
        // activity.
        assertEquals("3 CID MLS\n2 LOG capturés\n2 CID EA Stumbler", text(open(1000, -3), R.id.display));
    }

    @Test
    public void enbMapOfASecondPlmnKeepsItsCellCodesWhenShownAgain() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, Activity_Search_Carte.class).putExtra("enb", 1000).putExtra("count", -3)
                .putExtra("operateur", 20811);
        org.robolectric.android.controller.ActivityController<Activity_Search_Carte> controller =
                Robolectric.buildActivity(Activity_Search_Carte.class, intent).setup();
        // The activity is stopped and restarted so that its markers are rebuilt when shown again.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper();
        // cells 1 to 3 hold none of the 20811 cell codes (12 to 17, 9 to 11): plain MLS icons, read from the 20810 file
        android.graphics.drawable.Drawable.ConstantState plain =
                androidx.core.content.res.ResourcesCompat.getDrawable(app.getResources(), R.drawable.mls, null).getConstantState();
        MapView map = controller.get().findViewById(R.id.mapview);
        int cells = 0;
        for (Overlay o : map.getOverlays()) {
            // The untitled mean marker is skipped, so each titled marker counted here is a cell.
            if (o instanceof Marker && ((Marker) o).getTitle() != null) {
                assertEquals(plain, ((Marker) o).getIcon().getConstantState());
                cells++;
            }
        }
        assertEquals(3, cells);
    }

    @Test
    public void manualCidModeFindsTheCellsInTheRange() {
        // Value 0 with count 999 opens the range dialog at start. Option rb1_1 is chosen and the
        // range 1 to 2 is entered before VALIDER.
        Activity_Search_Carte activity = open(0, 999);
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.rb1_1)).performClick();
        ((TextView) dialog.findViewById(R.id.editText)).setText("1");
        ((TextView) dialog.findViewById(R.id.editText2)).setText("2");
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("3 CID trouvés !", text(activity, R.id.display));
    }

    @Test
    public void slotModeOffersTheLayersDialogAndKeepsTheChoice() {
        // In slot mode, eNB 1000 finds no cells or logs, yet both count lines show.
        Activity_Search_Carte activity = open(1000, 0);
        assertEquals("0 CID MLS\n0 LOG capturés", text(activity, R.id.display));
        // Unticking checkBox2 drops the LOG line and stores false under carte_disp_log.
        chooseLayer(activity, R.id.checkBox2, false);
        assertEquals("0 CID MLS", text(activity, R.id.display));
        assertEquals(false, androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("carte_disp_log", true));
    }
}
