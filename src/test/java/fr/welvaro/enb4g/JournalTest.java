/*
 * Tests of the journal screens, with static helpers that other test classes also use. journalTab
 * builds MainActivity, opens the journal from the drawer, selects a tab and returns the page in
 * jnl_frame_layout; it also stores the activity in the static field that pick, importPicked,
 * journalPage and sheet read, so it must run first. rows reads each list row as its eNB:CID text
 * and name, choose and press act on the newest dialog of either AlertDialog class, file writes
 * under the external files dir, and journal prints Journal rows as space-separated values. Tests
 * insert rows through db(), drive the screens, then check the tables or the rows shown.
 */
package fr.welvaro.enb4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.analytics.CellDatabaseHelper;
import app.analytics.JournalTabsFragment;

@RunWith(AppTestRunner.class)
public class JournalTest {

    /**
     * Set by journalTab; until then it holds the activity of an earlier test or null.
     */
    static MainActivity activity;

    /** FileProvider keeps the folders it serves in a static cache, which a new process would not have. */
    @Before
    public void newProcess() throws Exception {
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    static CellDatabaseHelper db() {
        return CellDatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /** The user opens the journal from the drawer and goes to the given tab. */
    static Fragment journalTab(int tab) {
        // Permissions and the radio service are set up before the activity is built, as the other
        // tests do.
        AppTestRunner.grantAll();
        AppTestRunner.radioService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView)
                activity.findViewById(R.id.activity_main_nav_view)).getMenu().findItem(R.id.nav_journal));
        // The current page must be the journal tabs; StartTest.page returns it.
        JournalTabsFragment tabs = (JournalTabsFragment) StartTest.page(activity);
        ((com.google.android.material.tabs.TabLayout) tabs.requireView().findViewById(R.id.result_tabs)).getTabAt(tab).select();
        // Idling commits the tab's child fragment, so findFragmentById finds the new page.
        ShadowLooper.idleMainLooper();
        return tabs.getChildFragmentManager().findFragmentById(R.id.jnl_frame_layout);
    }

    static List<String> rows(Fragment page) {
        ListView list = page.requireView().findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Gives strings such as "12345:1 [-80 dBm]  Gare", from the enb_cid and name views.
            rows.add(((TextView) row.findViewById(R.id.enb_cid)).getText() + " " + ((TextView) row.findViewById(R.id.name)).getText());
        }
        return rows;
    }

    static void tapRow(Fragment page, int i) {
        ListView list = page.requireView().findViewById(R.id.listView);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        ShadowLooper.idleMainLooper();
    }

    static Dialog dialog() {
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the dialog's list item with this text (the first item that starts with it). */
    static void choose(String text) {
        Dialog d = dialog();
        // Dialogs come from both the platform and the appcompat AlertDialog, so both are handled;
        // any other dialog class fails the cast.
        ListView list = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : ((androidx.appcompat.app.AlertDialog) d).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The first item whose text starts with the given text is clicked; with no match the
            // loop ends in an AssertionError.
            if (list.getAdapter().getItem(i).toString().startsWith(text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError(text + " not in the list");
    }

    static void press(int which) {
        Dialog d = dialog();
        (d instanceof AlertDialog ? ((AlertDialog) d).getButton(which) : ((androidx.appcompat.app.AlertDialog) d).getButton(which)).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 3000 turns of 10 ms, about 30 seconds, idling the looper each turn.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    static File file(String path, String text) throws IOException {
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), path);
        // Creates folders such as Exports or Snapshots that the path names.
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(text);
        }
        return f;
    }

    /** The system picker hands back a content Uri of the picked file. */
    static void pick(String name, String text) throws IOException {
        // Uses the static activity, so journalTab must have run in this test.
        pick(activity, name, text);
    }

    static void pick(Activity activity, String name, String text) throws IOException {
        // Picked files live under picked/, which is why the files explorer later lists that
        // folder.
        File f = file("picked/" + name, text);
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "fr.welvaro.enb4g.provider", f);
        // The provider's file descriptors need JVM module access; the stream of the same file is handed over instead.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new java.io.FileInputStream(f);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        // The app must already have started ACTION_OPEN_DOCUMENT; the result is delivered to that
        // intent with the Uri as data.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.getAction());
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, new Intent().setData(uri));
    }

    static String journal(String where) {
        // The where text goes into the SQL as is; "1" selects every row.
        Cursor c = db().rawCursor("SELECT xG, OP, TAC, eNB, CID, LAT, LON, NOM, RF, PCI, ARFCN, LastDate FROM Journal WHERE " + where);
        StringBuilder s = new StringBuilder();
        while (c.moveToNext()) {
            // Values are joined with single spaces, so an empty NOM shows as two spaces, and each
            // row ends with ";".
            for (int i = 0; i < c.getColumnCount(); i++) s.append(i == 0 ? "" : " ").append(c.getString(i));
            s.append(";");
        }
        c.close();
        return s.toString();
    }

    /** Runs an import from the journal menu through the Android picker and waits for it to end. */
    static void importPicked(int menuItem, String name, String text) throws Exception {
        JournalFragment page = (JournalFragment) StartTest.page(activity).getChildFragmentManager().findFragmentById(R.id.jnl_frame_layout);
        page.onOptionsItemSelected(new RoboMenuItem(menuItem));
        press(Dialog.BUTTON_POSITIVE);
        choose("<> Utiliser l'explorateur Android");
        pick(name, text);
        // Taken right after the picker result, so it is the import's progress dialog; its closing
        // marks the end of the import.
        Dialog progress = dialog();
        waitFor(() -> !progress.isShowing());
    }

    static void menu(Fragment page, int item) {
        page.onOptionsItemSelected(new RoboMenuItem(item));
        ShadowLooper.idleMainLooper();
    }

    static JournalFragment journalPage() {
        return (JournalFragment) StartTest.page(activity).getChildFragmentManager().findFragmentById(R.id.jnl_frame_layout);
    }

    static View sheet() {
        ShadowLooper.idleMainLooper();
        // The row's bottom sheet is found by its fragment tag; idling first lets its transaction
        // commit.
        return activity.getSupportFragmentManager().findFragmentByTag("ModalBottomSheet").requireView();
    }

    @Test
    public void journalListShowsTheRows() {
        db().insertJournal(4, "SFR", 1234, 54321, 2, 48.85, 2.35, "Mairie", -95, 101, 6300, 1000, 1000, 2000, 0);
        db().insertJournal(4, "Orange", 1234, 12345, 1, 48.85, 2.35, "Gare", -80, 102, 1300, 1000, 1000, 3000, 0);
        Fragment page = journalTab(0);
        assertTrue(page instanceof JournalFragment);
        // Rows are listed by LastDate, newest first: 3000 before 2000.
        assertEquals(List.of("12345:1 [-80 dBm]  Gare", "54321:2 [-95 dBm]  Mairie"), rows(page));
    }

    @Test
    public void sortOrdersAndSearch() {
        // lastEaUp 1500 separates the rows below: the Gare row has Date and FirstDate 2000, the
        // others 1000.
        androidx.preference.PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("lastEaUp", 1500).commit();
        db().insertJournal(4, "SFR", 1, 100, 1, 48.8, 2.3, "Mairie", -95, 1, 6300, 1000, 1000, 2000, 0);
        db().insertJournal(4, "Orange", 1, 300, 1, 48.8, 2.3, "Gare", -80, 1, 1300, 2000, 2000, 3000, 0);
        db().insertJournal(4, "Free", 1, 200, 1, 48.8, 2.3, "Pont", 350, 1, 1300, 1000, 1000, 1000, 0);
        Fragment page = journalTab(0);
        // RF 350 is positive and shows as "[350 m]", the others as dBm.
        assertEquals(List.of("300:1 [-80 dBm]  Gare", "100:1 [-95 dBm]  Mairie", "200:1 [350 m]  Pont"), rows(page));
        // Each pair is an order from the sort menu and the eNB:CID sequence it gives; "Non
        // partagé" keeps only the row dated after lastEaUp.
        String[][] orders = {{"Par eNB", "100:1 200:1 300:1 "}, {"Par opérateur", "200:1 300:1 100:1 "}, {"Non partagé", "300:1 "}};
        for (String[] order : orders) {
            menu(page, R.id.action_sort);
            choose(order[0]);
            StringBuilder shown = new StringBuilder();
            for (String row : rows(page)) shown.append(row.split(" ")[0]).append(' ');
            assertEquals(order[0], order[1], shown.toString());
        }
        // The [NEW] mark shows on that row after the "Non partagé" order has been chosen.
        assertEquals("300:1 [NEW] [-80 dBm]  Gare", rows(page).get(0));
        menu(page, R.id.action_sort);
        // Back to the date order before searching.
        choose("Par date");
        menu(page, R.id.action_find);
        ((TextView) page.requireView().findViewById(R.id.srcEditText)).setText("Gar");
        // "Gar" keeps only the row whose name contains it.
        assertEquals(List.of("300:1 [-80 dBm]  Gare"), rows(page));
        page.requireView().findViewById(R.id.srcCancelBtn).performClick();
        assertEquals(3, rows(page).size());
        // Back in the search field leaves the journal on the key-down only
        View field = page.requireView().findViewById(R.id.srcEditText);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(StartTest.page(activity) instanceof JournalTabsFragment);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The key-down goes back to RadioInfoFragment.
        assertTrue(StartTest.page(activity) instanceof RadioInfoFragment);
    }

    @Test
    public void sheetActionsChangeTheRow() {
        db().insertJournal(4, "SFR", 7000, 54321, 2, 48.85, 2.35, "Mairie", -95, 101, 6300, 1000, 1000, 2000, 0);
        // A hypothesis for the same eNB, with support number 777, used by the identify button
        // below.
        db().insertHypothesis(4, "SFR", 54321, 1, 7000, 48.851, 2.351, "Mairie", 777, 1000, 2000, 30, 1, 1, 10, 3, 3, 1, 2);
        db().insertStumbler(4, 20810, 54321 * 256 + 2, 48.85, 2.35, -95, 6300, 1000, "");
        // Two samples with the same CI, 54321 × 256 + 2, under two network codes.
        db().insertStumbler(4, 20801, 54321 * 256 + 2, 48.85, 2.35, -95, 6300, 1000, "");
        Fragment page = journalTab(0);
        tapRow(page, 0);
        sheet().findViewById(R.id.btsheet_button8).performClick();
        // button8 sets the position to 0 0 and the RF to 1, and keeps name, PCI, ARFCN and
        // LastDate.
        assertEquals("4 SFR 7000 54321 2 0 0 Mairie 1 101 6300 2000;", journal("1"));
        // the count reset clears this operator's samples of the cell, not another's with the same CI
        sheet().findViewById(R.id.btsheet_button7).performClick();
        assertEquals(1, db().countRowsWhere("Stumbler", "PLMN = 20801"));
        // Only the 20801 sample is left, so the reset removed the 20810 one, the network code of
        // this row's operator.
        assertEquals(1, db().countRows("Stumbler"));
        // identify with the stored hypothesis: the eNB joins the identifications, its hypothesis goes
        sheet().findViewById(R.id.btsheet_button2).performClick();
        press(Dialog.BUTTON_POSITIVE);
        // Confirming copies the support 777 of the hypothesis into Collection.
        assertEquals(1, db().countRowsWhere("Collection", "OP = 'SFR' AND eNB = 54321 AND RF = 777"));
        assertEquals(0, db().countRows("Hypotheses"));
        assertEquals(1, db().countRowsWhere("Journal", "Flag = 1 AND NOM = 'Mairie'"));
        tapRow(page, 0);
        sheet().findViewById(R.id.btsheet_button4).performClick();
        press(Dialog.BUTTON_POSITIVE);
        assertEquals(0, db().countRows("Collection"));
        // Removing the identification empties Collection, clears the name and resets the flag.
        assertEquals(1, db().countRowsWhere("Journal", "Flag = 0 AND NOM = ''"));
        // delete, with a few seconds to undo
        tapRow(page, 0);
        sheet().findViewById(R.id.btsheet_button3).performClick();
        assertEquals(1, db().countRows("Journal"));
        // Advances the looper clock three seconds, past the undo delay, so the delete is carried
        // out.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(0, db().countRows("Journal"));
    }

    /** A Free short eNB row is merged into its long-eNB duplicate with the better signal; deletes go by kind of row. */
    @Test
    public void mergeAndDeleteFromTheMenu() {
        // The long-eNB row has RF -95; the short one below has RF -80 and no name.
        db().insertJournal(4, "Free", 7000, 405001, 1, 48.1, 2.2, "Long", -95, 1, 6300, 1000, 1000, 2000, 0);
        db().insertJournal(4, "Free", 7000, 5001, 1, 48.2, 2.3, "", -80, 2, 1300, 1000, 1000, 3000, 0);
        // Position 0 0, removed later by "Cellules sans position".
        db().insertJournal(4, "SFR", 7000, 20001, 1, 0, 0, "", 1, 2, 1300, 1000, 1000, 3000, 0);
        // Name "NM", removed by the "imports NM" delete.
        db().insertJournal(4, "SFR", 7000, 20002, 1, 48.1, 2.2, "NM", 2, 2, 1300, 1000, 1000, 3000, 0);
        Fragment page = journalTab(0);
        menu(page, R.id.action_merge_logs);
        press(Dialog.BUTTON_POSITIVE);
        // One row is left: eNB 5001 with the position, RF -80, PCI, ARFCN and LastDate of the
        // stronger row, and the name "Long".
        assertEquals("4 Free 7000 5001 1 48.2 2.3 Long -80 2 1300 3000;", journal("OP = 'Free'"));
        menu(page, R.id.action_delete);
        choose("imports NM");
        press(Dialog.BUTTON_POSITIVE);
        assertEquals(0, db().countRowsWhere("Journal", "eNB = 20002"));
        menu(page, R.id.action_delete);
        choose("Cellules sans position");
        press(Dialog.BUTTON_POSITIVE);
        // Only the merged row remains after both deletes.
        assertEquals(List.of("5001:1 [-80 dBm]  Long"), rows(page));
    }

    /** The app's own exports, picked in the app's folder; the picker offers only the files of the chosen version. */
    @Test
    public void importsTheAppsOwnExports() throws Exception {
        // A V4 file, whose columns are in another order than V5.
        file("Exports/ExportV4_1.csv", "ID;Flag;OP;eNB;CID;TAC;LAT;LON;NOM;RF;Date;PCI;ARFCN;LastDate\n"
                + "1;0;Orange;30003;1;7100;47.1;1.1;Gare;-88;1000;66;1300;1500\n");
        file("Exports/ExportV5_1.csv", "ID;xG;OP;TAC;eNB;CID;LAT;LON;NOM;RF;PCI;ARFCN;Date;FirstDate;LastDate;Flag\n"
                + "1;4;SFR;7000;20001;3;48.1;2.2;Eglise;-95;55;6300;1000;1100;1200;0\n"
                + "2;5;Free;7000;123456;0;48.1;2.2;;-90;400;630000;1000;1100;1200;0\n"
                + "3;4;SFR;7000;20001;3;48.1;2.2;Eglise;-95;55;6300;1000;1100;1200;0\n"
                + "4;4;SFR;x;20002;3;48.1;2.2;Eglise;-95;55;6300;1000;1100;1200;0\n"
                + "5;4;SFR;7000;20003\n");
        // An identification of eNB 20001 with support 777, which names the imported row "Eglise
        // (Support)" and sets its flag.
        db().insertCollection("4", "SFR", 20001, -1, "7000", "48.1", "2.2", "Eglise (Support)", 777, 900, 0);
        JournalFragment page = (JournalFragment) journalTab(0);
        menu(page, R.id.action_importCsvNew);
        press(Dialog.BUTTON_POSITIVE);
        choose("<Dossier Favori> Exports");
        ListView files = ((androidx.appcompat.app.AlertDialog) dialog()).getListView();
        assertEquals(2, files.getAdapter().getCount());
        choose("ExportV5_1.csv");
        Dialog progress = dialog();
        waitFor(() -> !progress.isShowing());
        // The repeat and the broken lines added nothing, and LastDate is taken from the file's
        // LastDate column, 1200.
        assertEquals("4 SFR 7000 20001 3 48.1 2.2 Eglise (Support) -95 55 6300 1200;5 Free 7000 123456 0 48.1 2.2  -90 400 630000 1200;", journal("1"));
        assertEquals(1, db().countRowsWhere("Journal", "Flag = 1"));
        // The import also sets the lastEaUp preference.
        assertTrue(androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity).getInt("lastEaUp", 0) > 0);
        menu(page, R.id.action_importCsv);
        press(Dialog.BUTTON_POSITIVE);
        choose("<Dossier Favori> Exports");
        choose("ExportV4_1.csv");
        Dialog progress4 = dialog();
        waitFor(() -> !progress4.isShowing());
        // The V4 columns are read by their own order, giving LastDate 1500 and the RF, PCI and
        // ARFCN of that line.
        assertEquals("4 Orange 7100 30003 1 47.1 1.1 Gare -88 66 1300 1500;", journal("OP = 'Orange'"));
    }

    /** Other apps' files, picked with the Android picker; a file of another type is refused. */
    @Test
    public void importsOtherAppsFormats() throws Exception {
        // An identification of eNB 10000, which gives the row of 2560001 = 10000 × 256 + 1 its
        // name.
        db().insertCollection("4", "Orange", 10000, -1, "7000", "48.1", "2.2", "Chateau", 555, 900, 0);
        journalTab(0);
        // The first three lines are one cell, 5120258 = 20001 × 256 + 2, measured three times.
        importPicked(R.id.action_importTc, "tc.csv", "lac,mcc,mnc,cell_id,pci,dbm,lat,lon,measured_at,net_type,arfcn\n"
                + "7000,208,10,5120258,55,-101,48.1,2.2,2024-01-02T03:04:05.000Z,LTE,6300\n"
                + "7000,208,10,5120258,55,-90,48.2,2.3,2024-01-02T03:04:05.000Z,LTE,6300\n"
                + "7000,208,10,5120258,55,-99,48.3,2.4,2024-01-02T03:04:05.000Z,LTE,6300\n"
                + "7000,208,1,2560001,56,-97,48.1,2.2,2024-01-02T03:04:05.000Z,LTE,1300\n"
                + "7000,208,10,5120259,55,-90,48.1,2.2,2024-01-02T03:04:05.000Z,GSM,6300\n"
                + "7000,262,1,5120260,55,-90,48.1,2.2,2024-01-02T03:04:05.000Z,LTE,6300\n"
                + "7000,208,10,bad,55,-90,48.1,2.2,2024-01-02T03:04:05.000Z,LTE,6300\n");
        // The three measures make one row with the strongest, -90 dBm, and its position 48.2 2.3.
        assertEquals("4 SFR 7000 20001 2 48.2 2.3 import TC -90 55 6300 1704164645;", journal("OP = 'SFR'"));
        // The identified cell takes the identification's name instead of "import TC".
        assertEquals("4 Orange 7000 10000 1 48.1 2.2 Chateau -97 56 1300 1704164645;", journal("OP = 'Orange'"));
        importPicked(R.id.action_importSi, "msm.csv", "time;mccmnc;type;tac;enb;cid;dbm;lat;lon;earfcn;pci\n"
                + "1700000000;20815;4G;8000;30001;3;-100;45.1;4.1;1300;12\n"
                + "1700000000;20815;3G;8000;30002;3;-100;45.1;4.1;1300;12\n"
                + "1700000000;20815;4G;8000;5;3;-100;45.1;4.1;1300;12\n"
                + "1700000000;20815;4G;8000;30003;3;-30;45.1;4.1;1300;12\n");
        // All four lines share one network code, yet only the 4G line with eNB 30001 and -100 dBm
        // is imported.
        assertEquals("4 Free 8000 30001 3 45.1 4.1 import Signal Map -100 12 1300 1700000000;", journal("OP = 'Free'"));
        importPicked(R.id.action_importNtm, "cells.ntm", "4G;208;20;2;8000;40002;77;45.1234;4.1234;Pont;1300\n"
                + "5G;208;20;0;8000;123456789;500;45.2;4.2;-;630000\n"
                + "4G;262;1;2;8000;40003;77;45.1;4.1;Pont;1300\n");
        assertEquals("4 ByTel 8000 40002 2 45.1234 4.1234 Pont 2 77 1300;5 ByTel 8000 123456789 0 45.2 4.2  2 500 630000;",
                journal("OP = 'ByTel'").replaceAll(" [0-9]{10};", ";"));
        menu(journalPage(), R.id.action_importTc);
        press(Dialog.BUTTON_POSITIVE);
        choose("<> Utiliser l'explorateur Android");
        // A .txt file is refused with a toast.
        pick("cells.txt", "x");
        assertEquals("Format de fichier incorrect", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // the favourite folder, removed by the user, opens empty
        assertTrue(new File(activity.getExternalFilesDir(null), "Exports").delete());
        menu(journalPage(), R.id.action_importCsvNew);
        press(Dialog.BUTTON_POSITIVE);
        choose("<Dossier Favori> Exports");
        // The folder list then shows a single entry.
        assertEquals(1, ((androidx.appcompat.app.AlertDialog) dialog()).getListView().getAdapter().getCount());
    }

    @Test
    public void hypothesesListAndInspection() throws Exception {
        // Rows one to three differ in the pair after the support number (1000/2000, 1000/-2,
        // -1/1500), which go with the tags [Fu], [EA+] and [L!] asserted below.
        db().insertHypothesis(4, "SFR", 20001, 1, 7000, 48.1, 2.2, "Eglise", 777, 1000, 2000, 30, 1, 1, 10, 3, 3, 1, 2);
        db().insertHypothesis(4, "SFR", 20002, 1, 7000, 48.1, 2.2, "Eglise", 777, 1000, -2, 30, 1, 1, 10, 3, 3, 1, 2);
        db().insertHypothesis(4, "Orange", 30003, 1, 7100, 47.1, 1.1, "Gare", 555, -1, 1500, 30, 1, 1, 10, 3, 3, 1, 2);
        db().insertHypothesis(4, "Free", 40004, 0, 7200, 46.1, 3.1, "Pont", 556, -1, -1, 30, 1, 1, 10, 3, 3, 1, 2);
        db().insertJournal(4, "SFR", 7000, 20001, 1, 48.1, 2.2, "", -95, 1, 6300, 1000, 1000, 2000, 0);
        // This menu item opens AlternateJournalFragment, which lists the hypotheses.
        menu(journalTab(0), R.id.action_journal_lcy);
        Fragment page = StartTest.page(activity);
        assertTrue(page instanceof app.analytics.AlternateJournalFragment);
        assertEquals(List.of("20001 [Fu] Eglise", "20002 [EA+] Eglise", "30003 [L!] Gare", "40004 [Manu] Pont  (Ambiguïté)"), rows(page));
        tapRow(page, 0);
        // "Valider" then confirm identifies the eNB with support 777 and flags its journal row.
        choose("Valider");
        press(Dialog.BUTTON_POSITIVE);
        assertEquals(1, db().countRowsWhere("Collection", "OP = 'SFR' AND eNB = 20001 AND RF = 777"));
        assertEquals(1, db().countRowsWhere("Journal", "Flag = 1 AND NOM = 'Eglise'"));
        // A hypothesis with no name for the same support 777, so the inspection finds that support
        // on two eNB.
        db().insertHypothesis(4, "SFR", 20003, 1, 7000, 48.1, 2.2, null, 777, 1000, 2000, 30, 1, 1, 10, 3, 3, 1, 2);
        menu(page, R.id.action_inspect);
        waitFor(() -> dialog() instanceof androidx.appcompat.app.AlertDialog && dialog().isShowing());
        TextView message = dialog().findViewById(android.R.id.message);
        // Support 777 is listed once with its name and once with the empty name of the last
        // hypothesis.
        assertEquals("\nSupports avec eNB multiples :\n\n777  Eglise\n777  \n", message.getText().toString());
        TextView snack = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals("5 eNB, 1 eNB EA, 1 eNB L!", snack.getText().toString());
    }

    /** The cell loader spreads the journal rows of an eNB over the bands, 15 a band at most. */
    @Test
    public void cellLoaderFillsTheBands() {
        // Sixteen cells of one eNB, with RF -90 - cid, so cid 15 has -105.
        for (int cid = 1; cid <= 16; cid++)
            db().insertJournal(4, "SFR", 7000, 20001, cid, 48.1, 2.2, "", -90 - cid, cid, 1300, 1000, 1000, 2000, 0);
        // The constructor fills MainActivity.bandTable and channelTable.
        new app.analytics.JournalCellLoader(db(), (byte) 4, 20810, 20001);
        // Slot 14 of band row 2 holds cid 15, the last of its 15 places, so the sixteenth cell
        // does not fit in that row.
        assertEquals(15, MainActivity.bandTable[2][14]);
        // The RF of cid 15: -90 - 15 = -105.
        assertEquals(-105, MainActivity.channelTable[2][14]);
    }
}
