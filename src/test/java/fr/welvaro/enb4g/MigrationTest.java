/*
 * Checks the upgrade step MainActivity runs at launch, which depends on the build number stored
 * under prefsBuild in the default shared preferences. Each test seeds preferences, files under the
 * external files dir and database rows. It then launches MainActivity through start(), which
 * prepares permissions and the radio service first. An old build is expected to delete stale files
 * and caches, rewrite some settings, collapse duplicate journal rows and copy the bundled
 * changelog. A first run only copies the changelog, and every path leaves prefsBuild at 174.
 */
package fr.welvaro.enb4g;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import app.analytics.CellDatabaseHelper;

@RunWith(AppTestRunner.class)
public class MigrationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests seed these default preferences and then read them back, so the activity must read
     * and write this same file.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private MainActivity start() {
        AppTestRunner.grantAll();
        AppTestRunner.radioService();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Creates the file with its parent folders and the content "old". A test can then tell whether
     * the file was deleted, left alone or replaced.
     */
    private File file(String path) throws Exception {
        File f = new File(app.getExternalFilesDir(null), path);
        // Databases/ and logcat/ don't exist yet in a fresh app dir, so Files.write would fail
        // without this.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "old".getBytes());
        return f;
    }

    private void assertChangelogCopied() throws Exception {
        // The copy must match the raw resource byte for byte. The "old" changelog that file()
        // wrote beforehand must therefore be overwritten, not kept.
        byte[] raw = app.getResources().openRawResource(R.raw.changelog).readAllBytes();
        assertArrayEquals(raw, Files.readAllBytes(new File(app.getExternalFilesDir(null), "changelog.txt").toPath()));
        assertEquals(174, prefs.getInt("prefsBuild", 0));
    }

    @Test
    public void anOlderBuildRunsItsMigrations() throws Exception {
        // Build 100 lies below the 168 to 172 window. libRadio should survive while the other
        // migrations rewrite theme and the rest.
        prefs.edit().putInt("prefsBuild", 100).putString("theme", "2").putString("libRadio", "2").commit();
        File anfr = file("Databases/ANFR_1L_20801.csv"), ntm = file("Databases/EA_20810.ntm"),
                nm = file("Databases/NM_1L_99999.ntm"), logcat = file("logcat/logcat.txt");
        file("changelog.txt");
        // The map tile lives in the cache dir, not the external files dir, so the migration is
        // checked against both places.
        File tile = new File(app.getCacheDir(), "osmdroid/tile/0.png");
        tile.getParentFile().mkdirs();
        tile.createNewFile();
        CellDatabaseHelper db = CellDatabaseHelper.getInstance(app);
        db.insertCollection("1", "Orange", 12345, 1, "100", "48.8", "2.3", "Site", 3, 0, 0);
        // Two journal rows share CID 1. After migration only the first, ID 1, should remain, which
        // leaves 2 rows in all.
        for (int cid : new int[]{1, 1, 2}) db.insertJournal(4, "Orange", 100, 12345, cid, 48.8, 2.3, "", 3, 10, 1300, 0, 0, 0, 0);

        start();
        // The logcat folder itself must be gone, not only the file inside it.
        for (File gone : new File[]{anfr, ntm, nm, logcat, logcat.getParentFile(), tile}) assertFalse(gone.getPath(), gone.exists());
        assertEquals("0", prefs.getString("theme", ""));
        assertEquals(1609459200, prefs.getInt("lastEaUp", 0));
        assertEquals("2", prefs.getString("libRadio", ""));
        assertEquals(1, db.countRowsWhere("Collection", "Type = '4'"));
        assertEquals(2, db.countRows("Journal"));
        assertEquals(1, db.queryFirstId("SELECT ID FROM Journal WHERE CID = 1"));
        assertChangelogCopied();
    }

    @Test
    public void aFirstRunCopiesTheChangelogAndMigratesNothing() throws Exception {
        File anfr = file("Databases/ANFR_1L_20801.csv");
        start();
        assertChangelogCopied();
        // With no prefsBuild stored, nothing counts as an old build, so the ANFR file written
        // beforehand must still be there.
        assertTrue(anfr.exists());
    }

    @Test
    public void theRadioLibraryIsResetOnlyFromBuilds168To172() {
        prefs.edit().putInt("prefsBuild", 170).putString("libRadio", "2").commit();
        MainActivity activity = start();
        assertEquals("0", prefs.getString("libRadio", ""));
        prefs.edit().putInt("prefsBuild", 167).putString("libRadio", "2").commit();
        // loadPreferences is called directly on the live activity to run the same step again.
        // Build 167 is just below the window, so libRadio keeps "2".
        activity.loadPreferences();
        assertEquals("2", prefs.getString("libRadio", ""));
        assertEquals(174, prefs.getInt("prefsBuild", 0));
    }
}
