/*
 * Drives the search dialog and the analysis page of MainActivity as a user would, on the data
 * SearchData writes before each test. search() opens the dialog from the options menu, fills it,
 * taps a button, then drains the main looper so the result page or dialog is in place;
 * StartTest.page returns the shown fragment for the asserts. AsyncTasks run inline, so every
 * search ends inside the click. The analysis test adds its own timing-advance points, then runs
 * the four identification methods and the Check button against the shared CellDatabaseHelper.
 */
package fr.welvaro.enb4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.analytics.CellDatabaseHelper;

/** J16 search dialog and J18 analysis page, on the data of SearchData. */
@RunWith(AppTestRunner.class)
public class SearchTest {

    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Runs every AsyncTask on the calling thread, so results exist as soon as the click
        // returns and no background work outlives the test.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Written before the activity is built so the searches below find it.
        SearchData.write(RuntimeEnvironment.getApplication());
        AppTestRunner.grantAll();
        AppTestRunner.radioService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Set after setup so the operator name in the headers is fixed for the asserts.
        MainActivity.operatorName = "SFR";
    }

    /** The user opens the search dialog, picks SFR, types a value and taps one of the four buttons. */
    private void search(String value, int button) {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_search_local));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first operator radio button is chosen before the value and the search button.
        dialog.findViewById(R.id.rb1_1).performClick();
        ((TextView) dialog.findViewById(R.id.editText)).setText(value);
        dialog.findViewById(button).performClick();
        // Lets the page switch or dialog posted by the click run before the caller looks.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void eachSearchKindReachesItsResult() {
        search("1000", R.id.buttonSrc1);
        IdentifyFragment page = (IdentifyFragment) StartTest.page(activity);
        assertEquals("SFR  eNB 1000", ((TextView) page.requireView().findViewById(R.id.identify_header)).getText().toString());

        search("256002", R.id.buttonSrc2);
        page = (IdentifyFragment) StartTest.page(activity);
        // 256002 is 1000 × 256 + 2, so the cell search lands on eNB 1000 sector 2.
        assertEquals("SFR  eNB 1000:2", ((TextView) page.requireView().findViewById(R.id.identify_header)).getText().toString());

        search("12345", R.id.buttonSrc3);
        // The third button leaves for the map screen, passing the eNB, a count of -1 and the
        // operator code as extras.
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_Search_Carte.class.getName(), map.getComponent().getClassName());
        assertEquals(12345, map.getIntExtra("enb", 0));
        assertEquals(-1, map.getIntExtra("count", 0));
        assertEquals(20810, map.getIntExtra("operateur", 0));

        // A journal row carrying 101 and 321 gives the fourth search something to find.
        MainActivity.cellDatabase.insertJournal(4, "SFR", 12345, 1000, 1, SearchData.LAT, SearchData.LON, "Rennes Gare",
                101, 321, 6300, 0, 0, 0, 0);
        search("321", R.id.buttonSrc4);
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        // The result shows eNB and sector as 1000:1, followed by the place name in lower case.
        assertEquals("1000:1  rennes gare\n", ((TextView) result.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void analysisMethodsFindTheSupportAndCheckSavesIt() {
        // five timing-advance points 3 TA (234 m) around support A
        double[][] points = {{0.0021, 0}, {-0.0021, 0}, {0, 0.0031}, {0, -0.0031}, {0.0015, 0.0022}};
        // All points go to cell 256001, sector 1 of eNB 1000.
        for (double[] p : points) {
            MainActivity.cellDatabase.insertStumbler(4, 20810, 256001, SearchData.LAT + p[0], SearchData.LON + p[1],
                    0, 6300, 1700000000, "3");
        }
        // Opens the analysis page for eNB 1000 directly, without the search dialog.
        activity.showSearchResults(7, "SFR", 1000, -1, 12345, 0);
        IdentifyFragment page = (IdentifyFragment) StartTest.page(activity);
        // 0 EA+ MLS clusters, 1 MLS mean position, 2 TA supports, 3 TA position
        for (int method = 0; method <= 3; method++) {
            page.requireView().findViewById(R.id.fabIdentifyAdd).performClick();
            AlertDialog methods = (AlertDialog) ShadowDialog.getLatestDialog();
            // Picks the method by its row in the list; idling then lets it fill identify_result.
            shadowOf(methods.getListView()).performItemClick(method);
            ShadowLooper.idleMainLooper();
            String result = ((TextView) page.requireView().findViewById(R.id.identify_result)).getText().toString();
            // Each method must name support 101 on the first line; the message carries the actual
            // result if not.
            assertTrue(result, result.startsWith("Support #101  Support A\n"));
        }

        // a long press keeps it as the hypothesis only, Check identifies the eNB
        page.requireView().findViewById(R.id.fabIdentifyCheck).performLongClick();
        // A positive id means a hypothesis row now exists for eNB 1000.
        assertTrue(MainActivity.cellDatabase.findHypothesisId("SFR", 1000) > 0);
        page.requireView().findViewById(R.id.fabIdentifyCheck).performClick();
        CellDatabaseHelper db = MainActivity.cellDatabase;
        assertTrue(db.findCollectionId("SFR", 1000, -1) > 0);
        // Check records the collection, makes the Rf lookup of 101 return eNB 1000, and clears the
        // hypothesis.
        assertEquals(1000, db.findEnbByOperatorRf("SFR", 101));
        assertEquals(-1, db.findHypothesisId("SFR", 1000));
        // a second Check is refused: the eNB is already identified
        page.requireView().findViewById(R.id.fabIdentifyCheck).performClick();
        // Still one Collection row, so the refused Check wrote nothing.
        assertEquals(1, db.countRows("Collection"));
    }
}
