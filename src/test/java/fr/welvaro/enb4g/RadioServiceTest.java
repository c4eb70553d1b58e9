/*
 * Drives Service_Radio inside Robolectric, feeding it fake cells through the shadow
 * TelephonyManager and fake fixes through the shadow LocationManager. The main looper advances in
 * steps that match the service's polling. Assertions read the service's public static fields, its
 * foreground notification, the Journal, Stumbler and Hypotheses tables, and the broadcasts it
 * sends. The usual order is startService(), then serve() and fix(), then tick(). serve() only
 * changes what the next radio read returns, so it must come before the tick meant to see it. Some
 * tests set static switches on Service_Radio and MainActivity that the service reads.
 */
package fr.welvaro.enb4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.analytics.AnfrDatabaseHelper;
import app.analytics.CellDatabaseHelper;

@RunWith(AppTestRunner.class)
public class RadioServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppTestRunner.grantAll();
        // The analyzer task runs where the service starts it, so each tick ends with its result.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The service needs the network provider enabled to register network listeners, which the
        // eco and pause tests count.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled("network", true);
    }

    /** The radio reports this serving LTE cell, as the modem does through the cell-info callback. */
    private void serve(long ci, int rsrp) {
        serve("208", ci, rsrp);
    }

    /**
     * Builds one registered LTE cell with fixed PCI 123, TAC 7000, EARFCN 1300 and MNC 01; only
     * MCC, CI and RSRP vary. The CI packs eNB × 256 + cell, so 123456L * 256 + 1 = 31604737 is eNB
     * 123456, cell 1. It still fits the int cast.
     */
    private void serve(String mcc, long ci, int rsrp) {
        List<CellInfo> cells = Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi((int) ci).setPci(123).setTac(7000)
                        .setEarfcn(1300).setMcc(mcc).setMnc("01").build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(-11)
                        .setRssnr(12).setTimingAdvance(3).build()).build());
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // Setting both the polled list and the callback list means the service sees the cell
        // whichever way it asks.
        tm.setAllCellInfo(cells);
        tm.setCallbackCellInfos(cells);
    }

    private void fix(String provider, double lat, double lon, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        // Both the wall-clock time and the elapsed-realtime stamp are set to now, so the fix
        // carries current timestamps on both clocks.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Idling delivers the fix to the service's listener before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** One poll of the service: its 1400 ms loop and the radio read that follows it. */
    private static void tick() {
        ShadowLooper.idleMainLooper(1400, TimeUnit.MILLISECONDS);
    }

    private Service_Radio startService() {
        Service_Radio service = AppTestRunner.radioService();
        // 200 ms of looper time lets the service's start-up posts run before the first serve() or
        // fix().
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        return service;
    }

    private String journal() {
        StringBuilder rows = new StringBuilder();
        Cursor c = CellDatabaseHelper.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT OP, eNB, CID, RF, LAT, LON FROM Journal ORDER BY CID", null);
        while (c.moveToNext()) {
            rows.append(c.getString(0)).append(' ').append(c.getInt(1)).append(':').append(c.getInt(2)).append(' ')
                    .append(c.getInt(3)).append(" @").append(c.getDouble(4)).append(',').append(c.getDouble(5)).append('\n');
        }
        c.close();
        return rows.toString();
    }

    @Test
    public void recordsTheBestSignalOfTwoCellsOfOneEnb() {
        Service_Radio service = startService();
        // Cell 1 is heard at -95, -85 and -100 dBm. Only the -85 sample and its fix 48.86,2.36
        // should stay in the journal, and cell 2 adds its own row at -90.
        serve(123456L * 256 + 1, -95);
        fix("gps", 48.85, 2.35, 5);
        tick();
        serve(123456L * 256 + 1, -85);
        fix("gps", 48.86, 2.36, 5);
        tick();
        serve(123456L * 256 + 1, -100);
        fix("gps", 48.87, 2.37, 5);
        tick();
        serve(123456L * 256 + 2, -90);
        fix("gps", 48.88, 2.38, 5);
        tick();
        // The title follows the last serving cell. EARFCN 1300 falls in LTE band 3, which shows as
        // 1800 MHz.
        assertEquals("4G  eNB 123456:2   1800 MHz   -90 dBm", shadowOf(service).getLastForegroundNotification()
                .extras.getString(Notification.EXTRA_TITLE));
        // onDestroy is called directly, and the journal contents and the UPDATE_LOG broadcast are
        // checked only after it.
        service.onDestroy();
        assertEquals("Orange 123456:1 -85 @48.86,2.36\nOrange 123456:2 -90 @48.88,2.38\n", journal());
        assertTrue(broadcast("UPDATE_LOG"));
    }

    /**
     * Idles the looper, then scans every broadcast the app has sent since the test began, not only
     * new ones. A true result may therefore come from an earlier send.
     */
    private boolean broadcast(String action) {
        ShadowLooper.idleMainLooper();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    /** The journal keeps per cell the sample of best signal, and a network position only while it has none. */
    @Test
    public void bestSignalReplacement() {
        Service_Radio service = startService();
        // t comes from the service's own clock, so both time arguments match what the service
        // itself would store.
        int t = service.nowSeconds();
        Object[][] samples = {
                {1, -80, 48.1}, {1, -88, 48.2},         // weaker signal: the row stays
                {2, -95, 48.1}, {2, -88, 48.2},         // stronger signal: the row moves
                {3, 1, 0.0}, {3, 500, 48.3},            // network position replaces "no position"
                {3, 300, 48.4}, {3, 800, 48.5},         // a finer network position replaces a coarser one only
                {2, 300, 48.6}, {2, 1, 0.0},            // neither a network position nor none replaces a signal
                {4, 3000, 48.7}};                       // beyond 2200 m the position is not kept
        // Each sample goes straight to saveCellRecord, bypassing the radio and location path; only
        // the CID, the sixth argument and the latitude vary. In this data, negative sixth
        // arguments are signal levels and positive ones are network-position accuracies in metres,
        // with 1 paired with 0.0 meaning no position.
        for (Object[] x : samples) {
            service.saveCellRecord((byte) 4, 20801, 1000, (Integer) x[0], 7000, (Integer) x[1], 1, 1300,
                    (Double) x[2], 2.0, t, t, true, false);
        }
        // Cell 1 keeps -80 over -88, and cell 2 moves from -95 to -88 and then ignores 300 and 1.
        // Cell 3 goes 1, then 500, then 300, and ignores the coarser 800. Cell 4's 3000 m sample
        // is saved without its position, as 1 at 0.0,0.0.
        assertEquals("Orange 1000:1 -80 @48.1,2.0\nOrange 1000:2 -88 @48.2,2.0\nOrange 1000:3 300 @48.4,2.0\n"
                + "Orange 1000:4 1 @0.0,0.0\n", journal());
    }

    @Test
    public void positionAccuracyLimits() {
        startService();
        // A 41 m GPS fix is too coarse, so the status shows "Imprécis" and gpsLat stays 0.0. The
        // same fix is still taken as a network position with accuracy 41.
        fix("gps", 48.1, 2.1, 41);
        assertEquals("Imprécis 0.0 48.1 41", Service_Radio.statusText + " " + Service_Radio.gpsLat + " "
                + Service_Radio.netLat + " " + Service_Radio.netAccuracy);
        tick();
        // A 40 m fix is accepted, so the GPS limit lies between 40 and 41 m.
        fix("gps", 48.2, 2.2, 40);
        assertEquals("OK 48.2", Service_Radio.statusText + " " + Service_Radio.gpsLat);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        fix("network", 48.3, 2.3, 2200);
        // A 2200 m network fix is refused and also clears the earlier network position. netLat
        // falls back to 0.0 and netAccuracy to Integer.MAX_VALUE - 1.
        assertEquals("0.0 2147483646", Service_Radio.netLat + " " + Service_Radio.netAccuracy);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        fix("network", 48.4, 2.4, 2199);
        // 2199 m is accepted, so the network limit is strictly below 2200 m.
        assertEquals("48.4 2199", Service_Radio.netLat + " " + Service_Radio.netAccuracy);
    }

    /**
     * Sends a broadcast limited to this package, as another app would, then idles so the receivers
     * have run before the caller asserts.
     */
    private void send(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    private int stumblerRows() {
        return CellDatabaseHelper.getInstance(app).runCountQuery("SELECT COUNT(ID) FROM Stumbler");
    }

    @Test
    public void otherAppsStartAndStopTheServiceAndSwitchTheTraces() {
        send("fr.welvaro.enb4g.SERVICE_START");
        // The start and stop commands are checked only as service requests the shadow application
        // recorded, not as a running service.
        assertEquals(Service_Radio.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        send("fr.welvaro.enb4g.SERVICE_STOP");
        assertEquals(Service_Radio.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // A cell whose eNB the app does not analyse, so only the command turns the traces on.
        startService();
        // MCC 262 puts the cell outside the analysed networks, so the service doesn't record
        // traces on its own. The tick lets it read the cell first.
        serve("262", 2000L * 256 + 1, -90);
        tick();
        send("fr.welvaro.enb4g.RECORD_TRACES_ON");
        fix("gps", 48.1, 2.1, 5);
        // One fix after RECORD_TRACES_ON gives exactly one Stumbler row.
        assertEquals(1, stumblerRows());
        assertTrue(broadcast("STUMBLER"));
        send("fr.welvaro.enb4g.RECORD_TRACES_OFF");
        // Time moves on so the second fix arrives as a separate event. The count staying at 1 then
        // shows that traces are off.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        fix("gps", 48.2, 2.2, 5);
        assertEquals(1, stumblerRows());
    }

    @Test
    public void theNotificationStopActionStopsTheServiceAndClosesTheApp() throws Exception {
        Service_Radio service = startService();
        assertTrue(MainActivity.running);
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Arrêter et quitter", notification.actions[0].title);
        // Fires the first action's PendingIntent, as a tap on the notification button would.
        notification.actions[0].actionIntent.send();
        assertTrue(broadcast("ACTION_CLOSE"));
        assertFalse(MainActivity.running);
        assertEquals(Service_Radio.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theEcoMenuSwitchesTheServiceBetweenNetworkAndGps() {
        AppTestRunner.radioService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // The first selection of action_eco turns eco mode on. Every GPS listener is removed and
        // one network listener remains.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_eco));
        ShadowLooper.idleMainLooper();
        assertEquals("Ø  (ECO)", Service_Radio.statusText);
        assertEquals("0 1", locations.getLocationUpdateListeners("gps").size() + " "
                + locations.getLocationUpdateListeners("network").size());
        // A second selection toggles eco mode off and registers a GPS listener again.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_eco));
        ShadowLooper.idleMainLooper();
        assertFalse(MainActivity.ecoMode);
        assertEquals(1, locations.getLocationUpdateListeners("gps").size());
    }

    @Test
    public void towerCollectorIsToldWhenRecordingStartsAndStops() {
        // These static MainActivity flags are set before the service starts, since the collector
        // start broadcast depends on them.
        MainActivity.towerCollector = true;
        MainActivity.autoTcUp = true;
        Service_Radio service = startService();
        // The start broadcast appears only after a second of looper time.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(broadcast("info.zamojski.soft.towercollector.COLLECTOR_START"));
        // Stopping the service sends both the collector stop action and the uploader start action.
        service.onDestroy();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(broadcast("info.zamojski.soft.towercollector.COLLECTOR_STOP"));
        assertTrue(broadcast("info.zamojski.soft.towercollector.UPLOADER_START"));
    }

    /**
     * Writes the text to a file under Databases/ in the external files dir, creating the folder
     * first and replacing any existing file.
     */
    private void write(String name, String text) throws IOException {
        File file = new File(app.getExternalFilesDir(null), "Databases/" + name);
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }

    @Test
    public void aNewEnbGetsItsHypothesisFromAnfrMlsAndNmEa() throws IOException {
        // The ANFR database gets a Version row and a table named 20801 holding two supports.
        // Support 111 is at 48.851,2.351 and support 222 is about 0.1° further in both directions.
        SQLiteDatabase anfr = AnfrDatabaseHelper.getInstance(app).getWritableDatabase();
        anfr.execSQL("INSERT INTO Version (Version, Date) VALUES (240101, '01/01/2024')");
        anfr.execSQL("CREATE TABLE '20801' (ID INTEGER PRIMARY KEY, AnfrID INTEGER, adr_full TEXT, LAT REAL, LON REAL,"
                + " Act INTEGER, F4G TEXT, D4G TEXT, F5G TEXT, D5G TEXT, Haut INTEGER, Azimuth TEXT)");
        anfr.execSQL("INSERT INTO '20801' (AnfrID, adr_full, LAT, LON, Act, F4G, D4G, Haut, Azimuth) VALUES"
                + " (111, 'Rue A', 48.851, 2.351, 1, '800,1800', '', 30, '0,120,240'),"
                + " (222, 'Rue B', 48.95, 2.45, 1, '800', '', 25, '90')");
        // readDbVersion runs after the inserts, so it reads the Version row just added.
        MainActivity.readDbVersion(app);
        // The two MLS cells of eNB 123456 sit at 48.852,2.352 and 48.850,2.350. Their mean,
        // 48.851,2.351, lands exactly on support 111, while 222 is far off.
        write("MLS_20801_LTE.csv", "radio,mcc,net,area,cell,unit,lon,lat,range,samples,changeable,created,updated\n"
                + "LTE,208,1,7000," + (123456 * 256 + 2) + ",0,2.352,48.852,500,30,1,0,0\n"
                + "LTE,208,1,7000," + (123456 * 256 + 3) + ",0,2.350,48.850,500,30,1,0,0\n");
        // The NmEa line ties eNB 123456 to support 111 and gives the text before the "|" as the
        // label.
        write("NmEa_20801.ntm", "h;h;99;h;h;h;h;h;h;NmEa / 01/01/2024\n4G;208;1;1;7000;123456;111;48.851;2.351;Mairie|x\n");
        startService();
        // The serving cell is cell 1, which the MLS file doesn't list, so the hypothesis has to
        // come from the other cells of the same eNB.
        serve(123456L * 256 + 1, -95);
        fix("gps", 48.853, 2.353, 5);
        tick();
        Cursor c = CellDatabaseHelper.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT Valid, NOM, AnfrId FROM Hypotheses WHERE OP = 'Orange' AND eNB = 123456", null);
        assertTrue(c.moveToFirst());
        // Valid 1, the name Rue A and AnfrId 111 show that the MLS mean and the NmEa line point to
        // the same support.
        assertEquals("1 Rue A 111", c.getInt(0) + " " + c.getString(1) + " " + c.getInt(2));
        c.close();
        assertEquals("Rue A", Service_Radio.opName);
        assertEquals("Mairie", Service_Radio.labelOp);
    }

    @Test
    public void a5gCellGetsItsName() throws Exception {
        // The 5G line is keyed on the full NCI 5000000001 rather than on an eNB number.
        write("NmEa_20801.ntm", "h;h;99;h;h;h;h;h;h;NmEa / 01/01/2024\n5G;208;1;1;7000;5000000001;111;48.851;2.351;Gare|x\n");
        startService();
        // serve() only builds LTE cells, so the NR cell is built here by hand and set on both
        // lists in the same way.
        List<CellInfo> cells = Collections.singletonList(CellInfoNrBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityNrBuilder.newBuilder().setNci(5000000001L).setPci(55).setTac(7000)
                        .setNrarfcn(636000).setMcc("208").setMnc("01").build())
                .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-90).setSsRsrq(-10)
                        .setSsSinr(20).build()).build());
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        tm.setAllCellInfo(cells);
        tm.setCallbackCellInfos(cells);
        tick();
        // labelOp is polled for up to 50 × 100 ms = 5 s, because the lookup result isn't in place
        // yet when tick() returns.
        for (int i = 0; i < 50 && !"Gare".equals(Service_Radio.labelOp); i++) Thread.sleep(100);
        assertEquals("Gare", Service_Radio.labelOp);
        assertEquals(111, Service_Radio.nmSupportId);
    }

    /** Without a precise fix for 45 s the service pauses the positions; when the phone moves, both providers start again. */
    @Test
    public void gpsPauseStopsAndResumeRestartsBothProviders() {
        // the phone has an accelerometer, so the service may pause the positions
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // autoRecord is a static switch read by the service, so it is set before the service
        // starts.
        Service_Radio.autoRecord = true;
        Service_Radio service = startService();
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        // the service's clock is the wall clock: its start goes 46 s back
        ReflectionHelpers.setField(service, "lastLocSec", service.nowSeconds() - 46);
        // With 46 s since the last fix, past the 45 s limit, one tick pauses the positions and
        // removes both listeners.
        tick();
        assertEquals("Pause", Service_Radio.statusText);
        assertEquals("0 0", locations.getLocationUpdateListeners("gps").size() + " "
                + locations.getLocationUpdateListeners("network").size());
        Service_Radio.speed = 13;   // the phone moves
        tick();
        // speed is static and read on each tick. It is reset so later ticks and tests see a still
        // phone.
        Service_Radio.speed = 0;
        assertEquals("1 1", locations.getLocationUpdateListeners("gps").size() + " "
                + locations.getLocationUpdateListeners("network").size());
        // the user turns GPS off: the network positions go on
        locations.setProviderEnabled("gps", false);
        // Idling delivers the provider change. The status turns "Désactivé" while the network
        // listener stays registered.
        ShadowLooper.idleMainLooper();
        assertEquals("Désactivé 1", Service_Radio.statusText + " " + locations.getLocationUpdateListeners("network").size());
    }
}
