/*
 * Tests the identifications page, tab 1 of the journal screen, using JournalTest's helpers for the
 * database, menus, dialogs and rows. It covers sorting and removing an identification, importing a
 * CSV of identifications, and a sync against an ANFR base that marks supports obsolete. It also
 * covers runs that go on after the user leaves the page while a test thread holds the database.
 * CollectionFragment keeps static lists, so they are reset after each test.
 */
package fr.welvaro.enb4g;

import static fr.welvaro.enb4g.JournalTest.choose;
import static fr.welvaro.enb4g.JournalTest.db;
import static fr.welvaro.enb4g.JournalTest.dialog;
import static fr.welvaro.enb4g.JournalTest.journalTab;
import static fr.welvaro.enb4g.JournalTest.menu;
import static fr.welvaro.enb4g.JournalTest.press;
import static fr.welvaro.enb4g.JournalTest.rows;
import static fr.welvaro.enb4g.JournalTest.sheet;
import static fr.welvaro.enb4g.JournalTest.tapRow;
import static fr.welvaro.enb4g.JournalTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.analytics.AnfrDatabaseHelper;

@RunWith(AppTestRunner.class)
public class CollectionTest {

    @Before
    public void fileProvider() throws Exception {
        // Runs JournalTest's per-test setup, which the static helpers imported here rely on.
        new JournalTest().newProcess();
    }

    @After
    public void newProcess() {
        // Static fields outlive a test in the same sandbox; clearing them keeps one test's sync
        // results out of the next.
        CollectionFragment.obsoleteOperators = null;
        CollectionFragment.obsoleteAnfrIds = null;
    }

    static String snackbar() {
        // Throws if no snackbar is shown, so callers must first let it appear.
        return ((TextView) JournalTest.activity.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void identificationsListAndDeidentify() {
        // Two identifications, plus one journal row for eNB 20001 named Eglise with flag 1.
        db().insertCollection("4", "SFR", 20001, -1, "7000", "48.1", "2.2", "Eglise", 777, 2000, 0);
        db().insertCollection("4", "Orange", 30003, -1, "7100", "47.1", "1.1", "Gare", 555, 1000, 0);
        db().insertJournal(4, "SFR", 7000, 20001, 1, 48.1, 2.2, "Eglise", -95, 1, 6300, 1000, 1000, 2000, 1);
        Fragment page = journalTab(1);
        assertTrue(page instanceof CollectionFragment);
        // By default a row shows the eNB and the name.
        assertEquals(List.of("20001 Eglise", "30003 Gare"), rows(page));
        // sorted by support, the row shows the support first and the eNB in place of the TAC
        menu(page, R.id.action_order);
        choose("Par # support");
        assertEquals(List.of("#555 Gare", "#777 Eglise"), rows(page));
        // In support order row 1 is Eglise; button4 with its confirmation removes it and resets
        // its journal row to flag 0 with an empty name.
        tapRow(page, 1);
        sheet().findViewById(R.id.btsheet_button4).performClick();
        press(Dialog.BUTTON_POSITIVE);
        assertEquals(List.of("#555 Gare"), rows(page));
        assertEquals(1, db().countRowsWhere("Journal", "eNB = 20001 AND Flag = 0 AND NOM = ''"));
    }

    @Test
    public void csvImportAddsNewIdentifications() throws Exception {
        // Eglise is already known, while Orange 30003 is only in the journal, unnamed.
        db().insertCollection("4", "SFR", 20001, -1, "7000", "48.1", "2.2", "Eglise", 777, 2000, 0);
        db().insertJournal(4, "Orange", 7100, 30003, 1, 47.1, 1.1, "", -95, 1, 6300, 1000, 1000, 2000, 0);
        Fragment page = journalTab(1);
        menu(page, R.id.action_save);
        press(Dialog.BUTTON_POSITIVE);
        choose("<> Utiliser l'explorateur Android");
        // The SFR 20001 line meets a known entry and the row stays Eglise. The line with eNB x and
        // the four-field line are dropped. The Orange and Free 40004 lines are added and counted
        // with UP = 1. The Orange line matches a journal eNB, so it names that row Gare with flag
        // 1 and is shown with the BI-eNB mark.
        JournalTest.pick("Identifications_1.csv", "OP;eNB;TAC;Lat;Lon;anfrData;sup_ID;Date;S1\n"
                + "Orange;30003;7100;47.1;1.1;Gare;555;1000;-3\n"
                + "SFR;20001;7000;48.1;2.2;Autre;778;2000\n"
                + "Free;x;7200;46.1;3.1;Pont;556;1500\n"
                + "SFR;20005;7000;48.1\n"
                + "Free;40004;7200;46.1;3.1;Pont;556;1500\n");
        Dialog progress = dialog();
        // The import runs off the main thread; waitFor polls until its progress dialog closes.
        waitFor(() -> !progress.isShowing());
        assertEquals(List.of("20001 Eglise", "40004 Pont", "30003 [BI-eNB]  Gare"), rows(page));
        assertEquals(2, db().countRowsWhere("Collection", "UP = 1"));
        assertEquals(1, db().countRowsWhere("Journal", "eNB = 30003 AND Flag = 1 AND NOM = 'Gare'"));
    }

    private static SQLiteDatabase anfrBase() {
        // The ANFR base gets a version row and a table named '20810' holding ANFR ids with
        // addresses and positions.
        SQLiteDatabase anfr = AnfrDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        anfr.execSQL("INSERT INTO Version (Version, Date) VALUES (5, '01/01/2024')");
        anfr.execSQL("CREATE TABLE '20810' (ID INTEGER PRIMARY KEY, AnfrID INTEGER, adr_full TEXT, LAT REAL, LON REAL)");
        return anfr;
    }

    /** The user leaves the identifications while a run started there (held at its first write) still goes on. */
    private static void leave(SQLiteDatabase held) throws InterruptedException {
        // Idling lets the run start, and the sleep gives its thread time to reach the held
        // database.
        ShadowLooper.idleMainLooper();
        Thread.sleep(200);
        JournalTest.activity.onNavigationItemSelected(((NavigationView) JournalTest.activity.findViewById(R.id.activity_main_nav_view))
                .getMenu().findItem(R.id.nav_export));
        ShadowLooper.idleMainLooper();
        // Ending the transaction without marking it successful writes nothing and lets the blocked
        // run go on.
        held.endTransaction();
    }

    @Test
    public void importAndSyncGoOnWhenTheScreenIsLeft() throws Exception {
        anfrBase();
        db().insertHypothesis(4, "SFR", 20009, 1, 7000, 48.5, 2.5, "Parc", 666, 1000, 2000, 30, 1, 1, 10, 3, 3, 1, 2);
        db().insertJournal(4, "SFR", 7000, 20001, 1, 48.1, 2.2, "", -95, 1, 6300, 1000, 1000, 2000, 0);
        List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on background threads after the page is gone are collected, so the
        // test can require that there are none.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            Fragment page = journalTab(1);
            menu(page, R.id.action_save);
            press(Dialog.BUTTON_POSITIVE);
            choose("<> Utiliser l'explorateur Android");
            SQLiteDatabase cells = db().getWritableDatabase();
            // The open transaction holds the database, so the import cannot finish before the page
            // is left.
            cells.beginTransaction();
            JournalTest.pick("Identifications_1.csv", "OP;eNB;TAC;Lat;Lon;anfrData;sup_ID;Date;S1\n"
                    + "SFR;20001;7000;48.1;2.2;Eglise;777;2000\nSFR;20002;7000;48.3;2.4;Halle;888;1000\n");
            leave(cells);
            // Even after the page is left, the import still names the journal row for 20001 and
            // stores both lines.
            waitFor(() -> db().countRowsWhere("Journal", "Flag = 1 AND NOM = 'Eglise'") == 1);
            assertEquals(2, db().countRows("Collection"));

            page = journalTab(1);
            // The same hold is used for the sync, whose finish here empties Hypotheses.
            cells.beginTransaction();
            menu(page, R.id.action_sync_co);
            leave(cells);
            waitFor(() -> db().countRows("Hypotheses") == 0);
            // A short wait lets any late callback throw before the crash list is checked.
            Thread.sleep(300);
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void obsoleteSupportsAreFoundAndLocated() throws Exception {
        SQLiteDatabase anfr = anfrBase();
        // ANFR id 777 is still listed and 888 is not; 999 lies next to Halle's 48.3, 2.4.
        anfr.execSQL("INSERT INTO '20810' (AnfrID, adr_full, LAT, LON) VALUES (777, 'Rue A', 48.1, 2.2), (999, 'Rue B', 48.3001, 2.4001)");
        db().insertCollection("4", "SFR", 20001, -1, "7000", "48.1", "2.2", "Eglise", 777, 2000, 0);
        db().insertCollection("4", "SFR", 20002, -1, "7000", "48.3", "2.4", "Halle", 888, 1000, 0);
        db().insertHypothesis(4, "SFR", 20009, 1, 7000, 48.5, 2.5, "Parc", 666, 1000, 2000, 30, 1, 1, 10, 3, 3, 1, 2);
        db().insertHypothesis(4, "SFR", 20008, 1, 7000, 48.1, 2.2, "Rue A", 777, 1000, 2000, 30, 1, 1, 10, 3, 3, 1, 2);
        Fragment page = journalTab(1);
        menu(page, R.id.action_sync_co);
        Dialog progress = dialog();
        waitFor(() -> !progress.isShowing());
        // Only Halle, whose id 888 is absent from the ANFR table, is marked obsolete; the
        // hypothesis with 777 stays and the one with 666 is removed.
        assertEquals(List.of("20002 [OBSOLÈTE]  Halle"), rows(page));
        assertEquals(1, db().countRowsWhere("Hypotheses", "AnfrId = 777"));
        assertEquals(1, db().countRows("Hypotheses"));
        tapRow(page, 0);
        View locate = sheet().findViewById(R.id.btsheet_button6);
        // The locate button is shown for an obsolete support; it finds 999 near the position and
        // reports it with its address.
        assertEquals(View.VISIBLE, locate.getVisibility());
        locate.performClick();
        JournalTest.dialog();
        assertEquals("Nouvel ANFR ID #999 trouvé à proximité. [Rue B]", snackbar());
    }
}
