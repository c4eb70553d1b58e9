/*
 * Tests the upload button of the export page against a local SFTP server that the app reaches
 * through a SOCKS proxy set for the whole JVM. setUp starts SftpStandIn on a temporary root,
 * routes port 22 of the proxy to it, builds the activity and resets MainActivity.lastEaUp and
 * lastBtUp, the static seconds values a successful upload sets; tearDown removes the proxy and
 * closes both servers. upload opens the export page, ticks the given boxes, clicks fabUpload and
 * polls the given condition; uploaded reads the single .ntm file that arrived in a server folder.
 */
package fr.welvaro.enb4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import app.analytics.CellDatabaseHelper;
import stubs.SftpStandIn;
import stubs.SocksStandIn;

@RunWith(AppTestRunner.class)
public class ExportUploadTest {

    private SocksStandIn socks;
    private SftpStandIn sftp;
    private MainActivity activity;
    private CellDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        Path root = Files.createTempDirectory("sftp").resolve("root");
        sftp = new SftpStandIn(root, "uploads/identifications");
        socks = new SocksStandIn();
        // Connections the app opens to port 22 through the proxy reach the local SFTP server on
        // its own port.
        socks.routePort(22, sftp.port());
        // This applies to the whole JVM, which is why tearDown stops it before closing the
        // servers.
        socks.useForThisJvm();
        AppTestRunner.grantAll();
        AppTestRunner.radioService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        db = CellDatabaseHelper.getInstance(activity);
        db.clearTable("Journal");
        // These statics outlive a test in the same JVM, and tests assert both that they stay 0 and
        // that they become positive.
        MainActivity.lastEaUp = 0;
        MainActivity.lastBtUp = 0;
    }

    @After
    public void tearDown() throws Exception {
        SocksStandIn.stopUsingForThisJvm();
        socks.close();
        sftp.close();
    }

    private void upload(BooleanSupplier done, int... boxes) throws InterruptedException {
        NavigationView nav = activity.findViewById(R.id.activity_main_nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_export));
        shadowOf(Looper.getMainLooper()).idle();
        for (int box : boxes) ((CheckBox) activity.findViewById(box)).setChecked(true);
        activity.findViewById(R.id.fabUpload).performClick();
        long start = System.currentTimeMillis();
        // At most 300 turns of 100 ms, about 30 seconds; unlike the export test's waitFor it does
        // not assert, so each test checks its own results after it.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("upload took " + (System.currentTimeMillis() - start) + " ms");
    }

    private boolean buttonBack() {
        // Used as the end condition: the test treats fabUpload being enabled again as the upload
        // being over.
        return activity.findViewById(R.id.fabUpload).isEnabled();
    }

    private List<String> uploaded(String folder) throws Exception {
        try (Stream<Path> files = Files.list(sftp.root.resolve(folder))) {
            List<Path> ntm = files.filter(p -> p.toString().endsWith(".ntm")).collect(Collectors.toList());
            // Exactly one .ntm file must have arrived in that folder.
            assertEquals(1, ntm.size());
            return Files.readAllLines(ntm.get(0));
        }
    }

    @Test
    public void eaAndBtUploadsReachTheSftpServer() throws Exception {
        int now = MainActivity.nowSeconds();
        db.insertJournal(4, "Orange", 7000, 20512, 1, 48.85, 2.35, "Tour", -90, 123, 6300, now, now, now, 0);
        db.insertJournal(4, "ByTel", 7100, 30512, 2, 48.86, 2.36, "Toit", -95, 77, 1650, now, now, now, 0);
        // A row whose operator field holds a six-digit network code, used below to show that a
        // three-digit network code is kept whole.
        db.insertJournal(4, "310260", 7300, 35000, 3, 40.7, -74.0, "Roaming", -100, 12, 5230, now, now, now, 0);
        db.insertCollection("4", "SFR", 40512, -1, "7200", "48.8", "2.3", "Pylone", 123456, now, 0);

        // Ticks checkBoxUpEA, checkBoxUpEAid and checkBoxUpBT, then waits until lastBtUp is set.
        upload(() -> MainActivity.lastBtUp > 0, R.id.checkBoxUpEA, R.id.checkBoxUpEAid, R.id.checkBoxUpBT);

        List<String> ea = uploaded("uploads/identifications");
        // Four lines: the three journal rows and the identification row.
        assertEquals(4, ea.size());
        assertTrue(ea.get(0), ea.get(0).startsWith("4G;208;1;1;7000;20512;123;48.85;2.35;-90;6300;"));
        // a three-digit network code stays whole
        assertTrue(ea.get(2), ea.get(2).startsWith("4G;310;260;3;7300;35000;12;40.7;-74.0;-100;5230;"));
        // The identification line carries -1 and -2 where journal lines carry CID and PCI, and the
        // support name and number 123456 in place of the RF.
        assertTrue(ea.get(3), ea.get(3).startsWith("4G;208;10;-1;7200;40512;-2;48.8;2.3;Pylone;123456;"));
        List<String> bt = uploaded("uploads");
        assertEquals(1, bt.size());
        // Only the row of network code 20 goes to the second folder, with its RF added to the name
        // in brackets.
        assertTrue(bt.get(0), bt.get(0).startsWith("4G;208;20;2;7100;30512;77;48.86;2.36;Toit [-95 dBm];1650;"));
        assertTrue(MainActivity.lastEaUp >= now && MainActivity.lastBtUp >= now);
        // A successful upload sets UP to 1 on the uploaded identification.
        try (Cursor c = db.rawCursor("SELECT UP FROM Collection")) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
        }
        // The files built for the upload are not left in the local Exports folder.
        assertTrue(new File(activity.getExternalFilesDir(null), "Exports").list().length == 0);
    }

    @Test
    public void nothingToUploadAndARefusingServer() throws Exception {
        // With an empty journal nothing is sent, the button comes back and lastEaUp stays 0.
        upload(this::buttonBack, R.id.checkBoxUpEA);
        assertEquals(0, MainActivity.lastEaUp);

        // Closing the server makes the next upload fail to connect.
        sftp.close();
        int now = MainActivity.nowSeconds();
        db.insertJournal(4, "Orange", 7000, 20512, 1, 48.85, 2.35, "Tour", -90, 123, 6300, now, now, now, 0);
        db.insertJournal(4, "ByTel", 7100, 30512, 2, 48.86, 2.36, "Toit", -95, 77, 1650, now, now, now, 0);
        View window = activity.getWindow().getDecorView();
        // Waits until textView5 reports "erreur" instead of waiting for the button.
        upload(() -> text(window, R.id.textView5).contains("erreur"), R.id.checkBoxUpBT);
        assertEquals(0, MainActivity.lastEaUp + MainActivity.lastBtUp);
        assertEquals("erreur", text(window, R.id.textViewEA));
        String snackbars = text(window, com.google.android.material.R.id.snackbar_text);
        // No snackbar may report completion after a failed connection.
        assertFalse(snackbars, snackbars.contains("Termin"));
    }

    @Test
    public void aCellWithoutOperatorLeavesTheUploadsOff() throws Exception {
        java.lang.reflect.Field allowed = ExportFragment.class.getDeclaredField("operatorAllowed");
        allowed.setAccessible(true);
        allowed.set(null, false); // as in a new process
        int now = MainActivity.nowSeconds();
        // A row with no operator, which with operatorAllowed false leaves checkBoxUpEA disabled.
        db.insertJournal(4, null, 7000, 20512, 1, 48.85, 2.35, "Tour", -90, 123, 6300, now, now, now, 0);
        upload(this::buttonBack);
        assertFalse(activity.findViewById(R.id.checkBoxUpEA).isEnabled());
    }

    private static String text(View view, int id) {
        // Collects the text of every view in the tree with this id, so all snackbars are seen at
        // once; a view with that id must be a TextView or the cast fails.
        StringBuilder all = new StringBuilder(view.getId() == id ? ((TextView) view).getText() : "");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(text(((ViewGroup) view).getChildAt(i), id));
        }
        return all.toString();
    }
}
