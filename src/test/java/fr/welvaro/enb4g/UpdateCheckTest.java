/*
 * Runs the update page against a local download server: DownloadStandIn serves the files under
 * stubs/download, SocksStandIn routes the server's host name to it for the whole JVM, and a
 * trusting socket factory lets HTTPS reach it. setUp installs all three, starts MainActivity with
 * one SIM and an installed ANFR base at version 240101, and tearDown undoes them. The tests open
 * the page from the drawer, click its buttons, then poll with await() while draining the main
 * looper, since checks and downloads run on other threads. One test reroutes the host to a relay
 * that stalls after 64 kB.
 */
package fr.welvaro.enb4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import app.analytics.AnfrDatabaseHelper;
import stubs.DownloadStandIn;
import stubs.SocksStandIn;

@RunWith(AppTestRunner.class)
public class UpdateCheckTest {

    /**
     * Folder of the served files; the tests also read expected contents from it.
     */
    private static final Path DATA = Path.of("stubs", "download");

    private DownloadStandIn server;
    private SocksStandIn socks;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SSLSocketFactory trusted;
    private ServerSocket relay;
    /**
     * Sockets of relayed connections are kept here so they stay referenced and open.
     */
    private final List<Socket> held = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new DownloadStandIn(DATA, Path.of(System.getProperty("stand-ins.dir", "target/stand-ins")));
        socks = new SocksStandIn();
        socks.routeHost(DownloadStandIn.HOST, server.port());
        // From here on every socket the JVM opens goes through the SOCKS server, so the app's real
        // host name reaches the local server.
        socks.useForThisJvm();
        // The default factory is saved so tearDown can restore it for later tests.
        trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(server.trustingSocketFactory());
        AppTestRunner.grantAll();
        AppTestRunner.radioService();
        SubscriptionManager subscriptions = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(SubscriptionManager.class);
        // One active SIM in slot 0 with MCC 208 and MNC 01.
        shadowOf(subscriptions).setActiveSubscriptionInfos(SubscriptionInfoBuilder.newBuilder()
                .setId(1).setMcc("208").setMnc("01").setSimSlotIndex(0).buildSubscriptionInfo());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // A zero last-check time makes the page query the server when opened.
        MainActivity.lastUpdateCheck = 0;
        MainActivity.anfrUpdateLabel = "";
        AnfrDatabaseHelper.getInstance(activity).getWritableDatabase().execSQL("INSERT INTO Version (Version, Date) VALUES (240101, '01/01/2024')");
        // The version row is read back so the page compares 240101 against the server's 240601.
        MainActivity.readDbVersion(activity);
    }

    @After
    public void tearDown() throws Exception {
        // The JVM-wide route is removed before the SOCKS server closes.
        SocksStandIn.stopUsingForThisJvm();
        HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
        socks.close();
        server.close();
        // relay is set only by the stall test.
        if (relay != null) relay.close();
    }

    /** The server behind a link that stalls each connection, left open, once 64 kB have come from the server. */
    private int stallingAfter64kB() throws IOException {
        // Port 0 takes any free loopback port; 50 is the accept backlog.
        relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    // Blocks until the app connects; each client gets its own connection to the
                    // real server.
                    Socket client = relay.accept();
                    Socket backend = new Socket(InetAddress.getLoopbackAddress(), server.port());
                    held.add(client);
                    held.add(backend);
                    // Requests pass in full but replies stop after about 64 kB, and the connection
                    // is then left open and silent.
                    pump(client.getInputStream(), backend.getOutputStream(), Long.MAX_VALUE);
                    pump(backend.getInputStream(), client.getOutputStream(), 65536);
                }
            } catch (IOException e) {
                // closed by tearDown
            }
        });
        // Daemon so the blocked accept does not keep the JVM alive.
        accept.setDaemon(true);
        accept.start();
        return relay.getLocalPort();
    }

    /**
     * Copies in 4096-byte reads until limit is reached or the input ends; the limit is checked
     * before each read, so the total may pass it by less than one buffer. Streams are left open.
     */
    private static void pump(InputStream in, OutputStream out, long limit) {
        Thread t = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                for (long sent = 0, n; sent < limit && (n = in.read(buffer)) != -1; sent += n) out.write(buffer, 0, (int) n);
            } catch (IOException e) {
                // connection closed
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private void openPage() {
        NavigationView nav = activity.findViewById(R.id.activity_main_nav_view);
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_checkBdd));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times 50 ms, about 10 s, draining the main looper so results posted by
        // worker threads apply; on timeout it returns without failing and the caller's asserts
        // report it.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void awaitDialog(int button) throws InterruptedException {
        UpdateCheckFragment page = (UpdateCheckFragment) StartTest.page(activity);
        activity.findViewById(button).performClick();
        // The download shows progressDialog and hides it when done.
        await(() -> !page.progressDialog.isShowing());
    }

    /** Opens the operator sheet of the MLS or NmEa button and picks an operator. */
    private void downloadFor(int button, int operatorButton) throws InterruptedException {
        UpdateCheckFragment page = (UpdateCheckFragment) StartTest.page(activity);
        activity.findViewById(button).performClick();
        // Drains so the operator bottom sheet, tagged ModalBottomSheet, is attached before its
        // button is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        activity.getSupportFragmentManager().findFragmentByTag("ModalBottomSheet").requireView().findViewById(operatorButton).performClick();
        await(() -> !page.progressDialog.isShowing());
    }

    @Test
    public void checkThenDownloadTheAnfrBaseAndOneMlsAndOneNmEaFile() throws Exception {
        openPage();
        // The check runs off the main thread, so the label is awaited before its exact text is
        // compared.
        await(() -> text(R.id.textViewChk2a).startsWith("Mise à jour disponible"));
        assertEquals("Mise à jour disponible : 01/06/2024 ver. 240601", text(R.id.textViewChk2a));
        assertEquals("Mettre à jour", text(R.id.buttonAnfrDl));

        awaitDialog(R.id.buttonAnfrDl);
        assertEquals("Base à jour", text(R.id.textViewChk2a));
        assertEquals("01/06/2024 ver. 240601", text(R.id.textViewChk2));
        assertEquals(240601, MainActivity.dbVersionCode);
        // The installed base must contain table 99999 from the served file.
        assertTrue(AnfrDatabaseHelper.getInstance(activity).tableExists("99999"));

        downloadFor(R.id.buttonMlsDl, R.id.btsheet_button1);
        assertEquals("Téléchargement terminé !", ShadowToast.getTextOfLatestToast());
        downloadFor(R.id.buttonNmDl, R.id.btsheet_button1);
        assertEquals("Téléchargement terminé !", ShadowToast.getTextOfLatestToast());
        // The expected date is the served file's own modification date in dd/MM/yyyy.
        String mlsDate = new SimpleDateFormat("dd/MM/yyyy").format(new Date(Files.getLastModifiedTime(DATA.resolve("MLS_20801_LTE.csv")).toMillis()));
        assertEquals(mlsDate + "\nAbsente\nAbsente\nAbsente\nAbsente", text(R.id.textViewChk1));
        // Only the first operator's line changes; the others stay Absente.
        assertEquals("Base NmEa Orange / 04/06/2024\nAbsente\nAbsente\nAbsente\nAbsente", text(R.id.textViewChk3));
        File databases = new File(activity.getExternalFilesDir(null), "Databases");
        assertEquals(Files.readAllLines(DATA.resolve("NmEa_20801.ntm")), Files.readAllLines(new File(databases, "NmEa_20801.ntm").toPath()));
        // Databases holds exactly the two downloaded files.
        assertEquals(2, databases.list().length);
    }

    @Test
    public void aServerStallingDuringTheAnfrDownloadEndsItWithAnError() throws Exception {
        // 200,000 zero bytes make the file larger than the 64 kB the relay lets through, so the
        // download stalls.
        Files.write(server.files.resolve("ANFR_SQLite.db.xz"), new byte[200_000]);
        // The same host name now leads to the relay.
        socks.routeHost(DownloadStandIn.HOST, stallingAfter64kB());
        openPage();
        await(() -> text(R.id.textViewChk2a).startsWith("Mise à jour disponible"));
        UpdateCheckFragment page = (UpdateCheckFragment) StartTest.page(activity);
        activity.findViewById(R.id.buttonAnfrDl).performClick();
        // Up to three waits of about 10 s each give the app's own timeout time to end the
        // download.
        for (int i = 0; i < 3; i++) await(() -> !page.progressDialog.isShowing());
        assertFalse(page.progressDialog.isShowing());
        assertEquals("Erreur. Fichier indisponible", text(R.id.textViewChk2a));
    }

    @Test
    public void emptyOrShortNmEaFilesReadAsIncorrectAndTheUpdateNoticeStillOpensAfterAReturn() throws Exception {
        File databases = new File(activity.getExternalFilesDir(null), "Databases");
        databases.mkdirs();
        Files.write(new File(databases, "NmEa_20810.ntm").toPath(), new byte[0]);
        Files.write(new File(databases, "NmEa_20815.ntm").toPath(), "4G;208;99;0\n".getBytes());
        openPage();
        // The second and third lines are the two files written above: an empty file and a one-line
        // file with too few fields both read as Format incorrect.
        assertEquals("Absente\nFormat incorrect\nFormat incorrect\nAbsente\nAbsente", text(R.id.textViewChk3));

        // The activity goes through a full stop and restart before the broadcast.
        controller.pause().stop().restart().resume();
        activity.sendBroadcast(new Intent("do_something"));
        shadowOf(Looper.getMainLooper()).idle();
        // The do_something broadcast must still open the notice page after the restart.
        assertEquals("https://mobile-db.example/application.html", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void serverDownAndFilesItDoesNotHold() throws Exception {
        // Without the ANFR file the download fails and the installed version stays 240101.
        Files.delete(server.files.resolve("ANFR_SQLite.db.xz"));
        openPage();
        await(() -> text(R.id.textViewChk2a).startsWith("Mise à jour disponible"));
        awaitDialog(R.id.buttonAnfrDl);
        assertEquals("Erreur. Fichier indisponible", text(R.id.textViewChk2a));
        assertEquals(240101, MainActivity.dbVersionCode);

        downloadFor(R.id.buttonMlsDl, R.id.btsheet_button2);
        assertEquals("Erreur lors du téléchargement", ShadowToast.getTextOfLatestToast());
        // The second operator button stands for 20810 here, and no MLS file may remain after the
        // failed download.
        assertFalse(MainActivity.mlsFileExists(activity, 20810));

        // With the server closed and the check time reset, reopening the page runs a new check
        // that cannot connect.
        server.close();
        MainActivity.lastUpdateCheck = 0;
        openPage();
        await(() -> text(R.id.textViewChk2a).equals("Erreur de connexion"));
        assertEquals("Erreur de connexion", text(R.id.textViewChk2a));
    }

    @Test
    public void aCorruptXzAndAZipEntryOutsideDatabasesAreNotInstalled() throws Exception {
        // A body that is not xz data must fail decompression.
        Files.write(server.files.resolve("ANFR_SQLite.db.xz"), "not xz".getBytes());
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(server.files.resolve("NmEa_20815.ntm.zip")))) {
            // The entry name starts with .., pointing outside the Databases folder.
            zip.putNextEntry(new ZipEntry("../NmEa_20815.ntm"));
            zip.write("4G;208;99;0;0;0;0;0;0;x / 01/06/2024\n".getBytes());
        }
        openPage();
        await(() -> text(R.id.textViewChk2a).startsWith("Mise à jour disponible"));
        awaitDialog(R.id.buttonAnfrDl);
        assertEquals("Erreur", text(R.id.textViewChk2a));
        assertEquals(240101, MainActivity.dbVersionCode);

        // The third operator button downloads the 20815 zip.
        downloadFor(R.id.buttonNmDl, R.id.btsheet_button3);
        assertEquals("Erreur de décompression", ShadowToast.getTextOfLatestToast());
        // Nothing lands next to Databases, nor as an NmEa file for 20815 inside it.
        assertFalse(new File(activity.getExternalFilesDir(null), "NmEa_20815.ntm").exists());
        assertFalse(MainActivity.ntmFileExists(activity, 20815));
    }
}
