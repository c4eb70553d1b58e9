/*
 * Robolectric tests that drive the export page of MainActivity through its menu items and dialogs,
 * then read what lands in the Exports folder under the app's external files dir. setUp builds a
 * new activity with two journal rows and a pseudo preference, opens the export page from the
 * drawer and records the folder; each test adds its own rows before it clicks a menu item. Some
 * exports and the traces import run off the main thread, so tests poll with waitFor, which idles
 * the main looper between sleeps so that posted UI work and closing dialogs happen. pick walks the
 * import dialogs up to the system picker and answers it with a FileProvider Uri.
 */
package fr.welvaro.enb4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.analytics.CellDatabaseHelper;

@RunWith(AppTestRunner.class)
public class ExportFilesTest {

    private MainActivity activity;
    private CellDatabaseHelper db;
    private File exports;
    /**
     * Taken once per test instance, so the rows inserted and the expected CSV and SQL strings use
     * the same seconds value.
     */
    private final int now = MainActivity.nowSeconds();

    @Before
    public void setUp() throws Exception {
        // A new process has no FileProvider roots cached yet (Robolectric keeps the last test's folders there)
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection must open it before the map can be
        // cleared and getUriForFile reads the provider roots again.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        AppTestRunner.grantAll();
        AppTestRunner.radioService();
        // commit writes the value before the activity is built; the NTM export names its file
        // after this pseudo, which is why its test looks for the "Testeur_" prefix.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("pseudo", "Testeur").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        db = CellDatabaseHelper.getInstance(activity);
        // Leaves Journal with exactly the two rows below, so the row counts and the ID 1 asserted
        // by the CSV test hold.
        db.clearTable("Journal");
        // The last argument is Flag, as the journal CSV header shows: this row is flagged and the
        // next one is not.
        db.insertJournal(4, "Orange", 7000, 20512, 1, 48.85, 2.35, "Tour", -90, 123, 6300, now, now, now, 1);
        db.insertJournal(4, "SFR", 7200, 40512, 2, 48.86, 2.36, "Toit", -95, 77, 1650, now, now, now, 0);
        NavigationView nav = activity.findViewById(R.id.activity_main_nav_view);
        // Calls the drawer handler directly, and idle() then commits the fragment change before
        // any menu click.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_export));
        idle();
        // Every export writes here; tests find their file in it by name prefix.
        exports = new File(activity.getExternalFilesDir(null), "Exports");
    }

    /**
     * Robolectric runs posted main-thread work only when the looper is idled, so every click is
     * followed by this call.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for an export/import run on a background thread, as the user waits for its snackbar. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 200 turns of 50 ms, about 10 seconds; each turn idles the looper so results posted
        // from the background thread reach the UI, and the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private void menu(int id) {
        // clickMenuItem returns false when the activity did not handle the item, which would leave
        // the test reading a file that was never written.
        assertTrue(shadowOf(activity).clickMenuItem(id));
        idle();
    }

    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private File exported(String prefix) {
        File[] files = exports.listFiles((dir, name) -> name.startsWith(prefix));
        // Exactly one file may match, so a second run of the same export or a leftover file fails
        // the test.
        assertEquals(1, files.length);
        return files[0];
    }

    private List<String> lines(String prefix) throws Exception {
        return Files.readAllLines(exported(prefix).toPath());
    }

    @Test
    public void ntmExportWritesTheIdentifiedCellsWithTheirSupport() throws Exception {
        // Identification of eNB 20512 with support 123456, which gives the exported line its
        // position and its name with the bracket tag replaced by "(Support #123456)".
        db.insertCollection("4", "Orange", 20512, -1, "7000", "48.8", "2.3", "Pylone [Manuel]", 123456, now, 0);
        // A flag-0 row with no operator; the single expected line shows it is not written.
        db.insertJournal(4, null, 7000, 20513, 1, 48.85, 2.35, "Tour", -90, 124, 6300, now, now, now, 0);
        menu(R.id.action_export_ntm);
        ((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkBoxDe6)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        // The file can exist before the writer has finished, so the test also waits for the
        // progress dialog to close before reading.
        waitFor(() -> exports.list((dir, name) -> name.endsWith(".ntm")).length == 1);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());

        List<String> ntm = lines("Testeur_");
        assertEquals(1, ntm.size());
        // Worked line: 4G, network 208 and 1 for this operator, CID 1, TAC 7000, eNB 20512, PCI
        // 123, then the position 48.8;2.3 of the identification rather than the journal's
        // 48.85;2.35, the renamed support, and ARFCN 6300.
        assertEquals("4G;208;1;1;7000;20512;123;48.8;2.3;Pylone (Support #123456);6300", ntm.get(0));
    }

    @Test
    public void journalCsvExportWritesEveryRowWithoutTheLastColumn() throws Exception {
        // The journal CSV export is read right after the click with no wait, so it must finish on
        // the main thread.
        menu(R.id.action_export_csv);
        List<String> csv = lines("ExportV5_");
        // A header plus the two rows from setUp.
        assertEquals(3, csv.size());
        assertEquals("ID;xG;OP;TAC;eNB;CID;LAT;LON;NOM;RF;PCI;ARFCN;Date;FirstDate;LastDate;Flag", csv.get(0));
        // Data rows end with a separator after Flag that the header lacks.
        assertEquals("1;4;Orange;7000;20512;1;48.85;2.35;Tour;-90;123;6300;" + now + ";" + now + ";" + now + ";1;", csv.get(1));
    }

    @Test
    public void databaseExportCopiesCellsDb() {
        menu(R.id.action_export_sql);
        File copy = exported("Export_");
        // The copy's name ends with the device model, after an underscore.
        assertTrue(copy.getName().endsWith("_" + MainActivity.deviceModel + ".db"));
        // Opening it read-only with SQLite and finding both Journal rows proves the export is a
        // whole database, not just a file of the right name.
        SQLiteDatabase exportedDb = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = exportedDb.rawQuery("SELECT NOM FROM Journal ORDER BY ID", null)) {
            assertEquals(2, c.getCount());
            assertTrue(c.moveToFirst());
            assertEquals("Tour", c.getString(0));
        }
        exportedDb.close();
    }

    @Test
    public void identificationsCsvExportWritesTheCollection() throws Exception {
        // The fourth argument, -1, reappears as the S1 column of the exported line.
        db.insertCollection("4", "SFR", 40512, -1, "7200", "48.8", "2.3", "Pylone", 123456, now, 0);
        menu(R.id.action_export_col);
        // This export runs in the background, so the test waits for the file and then for the
        // dialog before reading.
        waitFor(() -> exports.list((dir, name) -> name.startsWith("Identifications_")).length == 1);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        List<String> csv = lines("Identifications_");
        assertEquals(2, csv.size());
        assertEquals("OP;eNB;TAC;Lat;Lon;anfrData;sup_ID;Date;S1", csv.get(0));
        // Columns in header order: operator, eNB 40512, TAC 7200, position, the support name,
        // support number 123456, date, and S1 -1.
        assertEquals("SFR;40512;7200;48.8;2.3;Pylone;123456;" + now + ";-1", csv.get(1));
    }

    @Test
    public void tracesExportWritesTheStumblerTable() throws Exception {
        // The CI 5000000000 is above Integer.MAX_VALUE, so the export must carry it as a long to
        // write it whole.
        db.insertStumbler(5, 20801, 5000000000L, 48.85, 2.35, -100, 643334, now, "3");
        menu(R.id.action_export_traces);
        List<String> csv = lines("Traces_");
        assertEquals(2, csv.size());
        assertEquals("ID;xG;PLMN;CI;LAT;LON;RF;ARFCN;Date;TA", csv.get(0));
        assertEquals("1;5;20801;5000000000;48.85;2.35;-100;643334;" + now + ";3", csv.get(1));
    }

    @Test
    public void tracesImportAddsTheNewRowsOfThePickedFile() throws Exception {
        // Same values as the file's first data line, so that line counts as already there and is
        // not added again.
        db.insertStumbler(4, 20801, 20512001, 48.85, 2.35, -90, 6300, now, "");
        File made = new File(activity.getExternalFilesDir(null), "Traces_phone.csv");
        Files.write(made.toPath(), ("ID;xG;PLMN;CI;LAT;LON;RF;ARFCN;Date;TA\n"
                + "1;4;20801;20512001;48.85;2.35;-90;6300;" + now + "\n"         // already there
                + "2;5;20801;5000000000;48.86;2.36;-100;643334;" + now + ";3\n" // NR cell, with TA
                + "3;4;20801;x;48.87;2.37;-95;6300;" + now + "\n"                // not a number
                + "4;4;20801;20512002;48.87\n").getBytes(StandardCharsets.UTF_8)); // too short
        // The authority is the package name plus ".provider"; the cache clear in setUp lets this
        // resolve the external files folder of this test.
        pick(FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", made));
        // Two rows: the one inserted above and the NR line; the duplicate, the non-numeric CI and
        // the short line are skipped.
        waitFor(() -> db.countRows("Stumbler") == 2);
        // The imported line gets ID 2, after the row inserted above.
        try (Cursor c = db.rawCursor("SELECT xG, CI, TA FROM Stumbler WHERE ID = 2")) {
            assertTrue(c.moveToFirst());
            assertEquals(5, c.getInt(0));
            // Read with getLong because the value does not fit an int.
            assertEquals(5000000000L, c.getLong(1));
            assertEquals("3", c.getString(2));
        }
    }

    @Test
    public void tracesImportGoesOnWhenTheScreenIsLeft() throws Exception {
        File made = new File(activity.getExternalFilesDir(null), "Traces_phone.csv");
        Files.write(made.toPath(), ("ID;xG;PLMN;CI;LAT;LON;RF;ARFCN;Date;TA\n"
                + "1;4;20801;20512001;48.85;2.35;-90;6300;" + now + "\n"
                + "2;4;20801;20512002;48.86;2.36;-95;6300;" + now + "\n").getBytes(StandardCharsets.UTF_8));
        SQLiteDatabase cells = db.getWritableDatabase();
        cells.beginTransaction(); // holds the import at its first write until the user has left
        pick(FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", made));
        // Gives the background import time to reach its blocked write before the screen changes.
        Thread.sleep(200);
        NavigationView nav = activity.findViewById(R.id.activity_main_nav_view);
        // Leaves the export page while the import is still waiting for the database.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_journal));
        idle();
        // Releasing the transaction lets the held import write; waitFor then shows it finishes
        // although its page is gone.
        cells.endTransaction();
        waitFor(() -> db.countRows("Stumbler") == 2);
    }

    /** Import traces -> "Continuer" -> "use the Android explorer" -> the system picker answers with this Uri. */
    private void pick(Uri uri) {
        // The first dialog is confirmed with its positive button, and item 0 of the next list is
        // the Android explorer entry.
        menu(R.id.action_import_traces);
        press(DialogInterface.BUTTON_POSITIVE);
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        list.getListView().performItemClick(null, 0, 0);
        idle();
        // The activity must have started ACTION_OPEN_DOCUMENT for a result; receiveResult hands
        // back RESULT_OK with the Uri as data, as the system picker would.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        idle();
    }

    @Test
    public void shareSendsTheExportThroughTheFileProvider() throws Exception {
        menu(R.id.action_export_sql);
        File copy = exported("Export_");
        // Clicks the action of the snackbar the SQL export shows.
        activity.findViewById(R.id.snackbar_action).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/vnd.sqlite3", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is a content Uri of the provider under its files root and the Exports folder,
        // not a path to the file.
        assertEquals("content://" + activity.getPackageName() + ".provider/files/Exports/" + copy.getName(), uri.toString());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // Reading through the content resolver gives as many bytes as the file has, so the
            // provider serves the whole export.
            assertEquals(copy.length(), in.readAllBytes().length);
        }
    }

    @Test
    public void emptyTablesAndAWrongFileExportOrImportNothing() throws Exception {
        // The Collection table is empty, so this export closes its dialog without writing a file.
        menu(R.id.action_export_col);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // With Journal empty too, the NTM export also has nothing to write.
        db.clearTable("Journal");
        menu(R.id.action_export_ntm);
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Neither export left a file behind.
        assertEquals(0, exports.list().length);

        File made = new File(activity.getExternalFilesDir(null), "Traces_phone.txt");
        // Only a header of two columns, and a .txt name, which the traces import refuses with a
        // toast.
        Files.write(made.toPath(), "ID;xG\n".getBytes(StandardCharsets.UTF_8));
        pick(FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", made));
        assertEquals("Format de fichier incorrect", ShadowToast.getTextOfLatestToast());

        // Replaces the Exports folder with a plain file of the same name, so the CSV export cannot
        // write there and shows its error toast.
        assertTrue(exports.delete() && exports.createNewFile());
        menu(R.id.action_export_csv);
        assertEquals("Erreur dans l'export CSV", ShadowToast.getTextOfLatestToast());
    }
}
