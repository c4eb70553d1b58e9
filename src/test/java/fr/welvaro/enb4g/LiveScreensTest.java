/*
 * Drives the app's live screens end to end under Robolectric. Each test stages a fake serving LTE
 * cell and one neighbour in the shadow TelephonyManager, sometimes adds a GPS fix, then starts
 * MainActivity with permissions granted and the radio service running. It then advances the main
 * looper so the service's periodic reads reach the views. Assertions read back view text, dialogs,
 * started intents, preferences and rows in MainActivity.cellDatabase. The helpers have an order:
 * serve comes before start so the first read already sees the cell, and every action is followed
 * by wait so posted work runs.
 */
package fr.welvaro.enb4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.analytics.AnfrDatabaseHelper;
import app.band.RadioBands;

/** The live screens (radio page, HUD, car mode, radio data) and the main menu, fed by the radio service as a phone feeds it. */
@RunWith(AppTestRunner.class)
public class LiveScreensTest {

    /** The phone serves an Orange LTE cell and hears a neighbour: what the service reads through TelephonyManager. */
    static void serve(long ci, int pci, int earfcn, int rsrp, int ta) {
        // The registered cell carries the full identity (MCC 208, MNC 01, TAC 7000). The screens
        // split CI by 256: 20000513 = 78127 × 256 + 1 shows as eNB 78127 with CID 1.
        CellInfo cell = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi((int) ci).setPci(pci).setTac(7000)
                        .setEarfcn(earfcn).setMcc("208").setMnc("01").build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(-11)
                        .setRssnr(12).setTimingAdvance(ta).build())
                .build();
        // The neighbour is unregistered and has only PCI, EARFCN and RSRP. EARFCN 1650 falls in
        // the 1800 MHz band, which is why the neighbour line in the first test reads 1800 MHz.
        CellInfo neighbour = CellInfoLteBuilder.newBuilder().setRegistered(false)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setPci(200).setEarfcn(1650).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-105).build()).build();
        // This reaches the telephony service of the same application the app under test runs in,
        // so the radio service reads exactly this staged data.
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
        // setAllCellInfo answers getAllCellInfo and setCallbackCellInfos answers
        // requestCellInfoUpdate callbacks, so the polling path and the callback path both see the
        // same pair. Calling serve again replaces both, which lets a test change the cell mid-run.
        telephony.setAllCellInfo(Arrays.asList(cell, neighbour));
        telephony.setCallbackCellInfos(Arrays.asList(cell, neighbour));
    }

    /** A GPS fix within 10 m. */
    static void fix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(8);
        // Stamping both wall time and elapsed realtime makes the fix look current to any age check
        // on the location.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // The simulated location reaches listeners through the main looper, so the idle lets it
        // land before the caller asserts.
        wait(100);
    }

    static void wait(int ms) {
        // Advances the paused main looper's clock by ms and runs every task that falls due. Timers
        // posted by the service and the screens fire without any real time passing.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static MainActivity start() {
        // The grants and the service must be in place before setup runs the activity's lifecycle,
        // or the first screen would start without them.
        AppTestRunner.grantAll();
        AppTestRunner.radioService();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        // Tests compare this reference before and after an action to tell whether a new dialog has
        // opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The user picks the item in the toolbar's menu, as the activity has prepared it. */
    static void pick(MainActivity activity, int id) {
        // Invalidating and then idling lets the menu be prepared again for the current state
        // before the item is picked.
        activity.invalidateOptionsMenu();
        wait(100);
        ((Toolbar) activity.findViewById(R.id.activity_main_toolbar)).getMenu().performIdentifierAction(id, 0);
        wait(100);
    }

    @Test
    public void radioPageShowsTheServingCellAndTheTaDistance() {
        serve(20000513, 123, 6300, -95, 3);
        MainActivity activity = start();
        fix(48.85, 2.35);
        // Three seconds of looper time give the service's periodic reads time to reach the radio
        // page.
        wait(3000);
        // EARFCN 6300 maps to 800 MHz, as bandsAndSectorsAreLookedUp also checks.
        assertEquals("Orange • 4G • 800 MHz • S1", text(activity, R.id.PLMN_textView));
        // 20000513 / 256 = 78127, and the remainder 1 is the CID shown just below.
        assertEquals("78127", text(activity, R.id.enb_textView));
        assertEquals("1", text(activity, R.id.textView));
        assertEquals("20000513", text(activity, R.id.lcid_textView));
        assertEquals("7000", text(activity, R.id.lac_textView));
        assertEquals("123", text(activity, R.id.pci_textView));
        assertEquals("-95 dBm", text(activity, R.id.dbm_textView));
        assertEquals("-11 dB", text(activity, R.id.rsrq_textView));
        // Under the default TA setting, TA 3 reads as 3 × 78 = 234 m; taStepFollowsTheSetting
        // covers a different step.
        assertEquals("3  (234 m)", text(activity, R.id.ta_textView));
        assertEquals("OK", text(activity, R.id.gps_textView));
        assertEquals("Cellules voisines", text(activity, R.id.headTitle_nbcells));
        assertTrue(text(activity, R.id.textView_neigb).startsWith("4G  PCI 200   -105 dBm   1800 MHz"));
    }

    @Test
    public void taSearchListsTheSupportsOnTheRingAndSaveKeepsATrace() throws InterruptedException {
        serve(20000513, 123, 6300, -95, 3);
        MainActivity activity = start();
        // The table is named after PLMN 20801 (MCC 208 + MNC 01) and has the columns the search
        // reads.
        AnfrDatabaseHelper.getInstance(activity).getWritableDatabase().execSQL("CREATE TABLE '20801' (ID INTEGER PRIMARY KEY, AnfrID INTEGER, "
                + "adr_full TEXT, LAT REAL, LON REAL, Act INTEGER, F4G TEXT, D4G TEXT, F5G TEXT, D5G TEXT, Haut INTEGER, Azimuth TEXT)");
        // one support 230 m north (TA 3 = 234 m), one 2 km away
        AnfrDatabaseHelper.getInstance(activity).getWritableDatabase().execSQL("INSERT INTO '20801' (AnfrID, adr_full, LAT, LON, Act) VALUES "
                + "(?, ?, ?, ?, 1), (?, ?, ?, ?, 1)", new Object[]{1, "Eglise", 48.85207, 2.35, 2, "Loin", 48.868, 2.35});
        fix(48.85, 2.35);
        wait(3000);
        RadioInfoFragment page = (RadioInfoFragment) StartTest.page(activity);
        AlertDialog before = dialog();
        page.onContextItemSelected(new RoboMenuItem(R.id.main_context_search));
        // the search runs beside the screen, which shows its result when it ends
        assertSame(before, dialog());
        // Each round sleeps in real time so the background search can finish, then idles the
        // looper so the dialog it posts can show. After 50 rounds (about 5 s) the loop stops and
        // the next assertion fails.
        for (int i = 0; i < 50 && dialog() == before; i++) {
            Thread.sleep(100);
            wait(10);
        }
        // 0.00207° of latitude is about 230 m north, which lies on the TA 3 ring. The Loin
        // support, 0.018° away (about 2 km), is left out.
        assertEquals("[230 m Nord] Eglise", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());

        page.onContextItemSelected(new RoboMenuItem(R.id.main_context_save));
        // The saved row holds 4G, PLMN 20801, the full CI, RSRP under RF, the EARFCN and TA 3.
        try (Cursor c = MainActivity.cellDatabase.rawCursor("SELECT xG, PLMN, CI, RF, ARFCN, TA FROM Stumbler")) {
            assertTrue(c.moveToFirst());
            assertEquals("4 20801 20000513 -95 6300 3", c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getInt(3)
                    + " " + c.getInt(4) + " " + c.getString(5));
        }
    }

    @Test
    public void checkButtonTurnsTheHypothesisIntoAnIdentification() {
        serve(20000513, 123, 6300, -95, 3);
        MainActivity activity = start();
        wait(3000);
        // Stores a hypothesis for Orange eNB 78127 that points at the Eglise support, for the
        // check button to confirm.
        MainActivity.cellDatabase.insertHypothesis(4, "Orange", 78127, 1, 7000, 48.852, 2.35, "Eglise", 1, 0, 0, 230, 0, 0, 0, 1, 1, 0, 0);
        activity.findViewById(R.id.fabCheck).performClick();
        // Confirming the dialog is what turns the hypothesis into a Collection row.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        wait(100);
        // The confirmed row keeps eNB 78127 and TAC 7000 but stores CID -1, with the support's
        // name.
        try (Cursor c = MainActivity.cellDatabase.rawCursor("SELECT Type, OP, eNB, CID, TAC, NOM, RF FROM Collection")) {
            assertTrue(c.moveToFirst());
            assertEquals("4 Orange 78127 -1 7000 Eglise 1", c.getString(0) + " " + c.getString(1) + " " + c.getInt(2) + " " + c.getInt(3)
                    + " " + c.getString(4) + " " + c.getString(5) + " " + c.getInt(6));
        }
        // Once it is confirmed, the hypothesis is gone and the lookup returns -1.
        assertEquals(-1, MainActivity.cellDatabase.findHypothesisId("Orange", 78127));
        wait(1000);
        // The next refresh of the radio page shows the identified support's name.
        assertEquals("Eglise", text(activity, R.id.textView_analytics));
    }

    @Test
    public void magnifierOpensTheAnalysisOfTheServedEnb() {
        serve(20000513, 123, 6300, -95, 3);
        MainActivity activity = start();
        wait(3000);
        pick(activity, R.id.action_search);
        IdentifyFragment page = (IdentifyFragment) StartTest.page(activity);
        // The analysis page receives the served eNB and the operator name as fragment arguments.
        assertEquals(78127, page.requireArguments().getInt("eNB"));
        assertEquals("Orange", page.requireArguments().getString("oper"));
    }

    @Test
    public void altitudeProfileAsksOnceThenOpensTheAltimeterAtTheSupport() {
        serve(20000513, 123, 6300, -95, 3);
        MainActivity activity = start();
        wait(3000);
        // Writing the service's static fields directly gives it a known support at 48.852, 2.35
        // without running an analysis.
        Service_Radio.analysisStage = 0;
        Service_Radio.towerLat = 48.852;
        Service_Radio.towerLon = 2.35;
        pick(activity, R.id.action_alti);
        dialog().findViewById(R.id.checkBoxP).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        wait(100);
        Intent altimeter = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity_Altimeter.class.getName(), altimeter.getComponent().getClassName());
        // The lat1 extra carries the support's latitude into the altimeter.
        assertEquals(48.852, altimeter.getDoubleExtra("lat1", 0), 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("sharePosAltiOk", false));
        // With consent already stored, the second pick opens the altimeter straight away and no
        // dialog is clicked.
        pick(activity, R.id.action_alti);
        assertEquals(Activity_Altimeter.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hudBarAndMarkersFollowTheLevel() {
        serve(30000513, 7, 1650, -90, 3);
        MainActivity activity = start();
        // Logs a past -70 dBm visit of the same cell: 30000513 splits into eNB 117189 and CID 129.
        MainActivity.cellDatabase.insertJournal(4, "Orange", 7000, 30000513 / 256, 30000513 % 256, 0, 0, "", -70, 7, 1650, 0, 0, 0, 0);
        HudFragment hud = (HudFragment) activity.getSupportFragmentManager().findFragmentByTag("Fra_HeadUpDisp");
        View_HUD_Bargraph bar = hud.requireView().findViewById(R.id.view1);
        wait(3000);
        assertEquals("-90 dBm", ((TextView) hud.requireView().findViewById(R.id.tvHud_dbm)).getText().toString());
        int height = bar.getHeight();
        assertTrue(height > 0);
        // -90 dBm fills 46 %, the journal's peak of -70 dBm 70 %
        assertEquals((int) (height * 0.54f), (int) ReflectionHelpers.getField(bar, "barTop"));
        assertEquals(-70, (int) ReflectionHelpers.getField(bar, "markerValue"));
        // The level rises to -85 dBm and then drops to -100 dBm, two seconds apart.
        serve(30000513, 7, 1650, -85, 3);
        wait(2000);
        serve(30000513, 7, 1650, -100, 3);
        wait(2000);
        // the best level of this visit stays marked while the level drops
        assertEquals(-85, (int) ReflectionHelpers.getField(bar, "secondMarkerValue"));
        assertTrue((int) ReflectionHelpers.getField(bar, "secondMarkerTop") > 0);
    }

    @Test
    public void carModeRedrawsWithTheServedCell() {
        serve(20000513, 123, 6300, -95, 3);
        MainActivity activity = start();
        // The nav item is passed straight to the activity's selection handler rather than clicked
        // in the drawer.
        activity.onNavigationItemSelected(((com.google.android.material.navigation.NavigationView) activity
                .findViewById(R.id.activity_main_nav_view)).getMenu().findItem(R.id.nav_voiture));
        wait(3000);
        assertEquals("Orange 800 MHz", text(activity, R.id.textViewAuto));
        assertEquals("78127", text(activity, R.id.textViewAuto1));
        assertEquals("CID 1  S1", text(activity, R.id.textViewAuto2));
        assertEquals("-95 dBm", text(activity, R.id.textViewAuto3));
        // 20000770 = 78128 × 256 + 2 on EARFCN 1650, so car mode switches to 1800 MHz and CID 2.
        serve(20000770, 124, 1650, -80, 3);
        wait(3000);
        assertEquals("Orange 1800 MHz", text(activity, R.id.textViewAuto));
        assertEquals("CID 2  S2", text(activity, R.id.textViewAuto2));
        assertEquals("-80 dBm", text(activity, R.id.textViewAuto3));
    }

    @Test
    public void calculatorConvertsBothWays() {
        MainActivity activity = start();
        pick(activity, R.id.action_calc);
        AlertDialog calc = dialog();
        ((EditText) calc.findViewById(R.id.editText)).setText("256005");
        // 256005 = 1000 × 256 + 5, so the 4G split gives eNB 1000 and CID 5.
        assertEquals("eNB 1000\nCID 5", ((TextView) calc.findViewById(R.id.textViewEnb)).getText().toString());
        // The LCID range runs from 256005 × 256 = 65537280 up to 65537280 + 255.
        assertEquals("LCID 65537280 [CID 0]\n...\nLCID 65537535 [CID 255]", ((TextView) calc.findViewById(R.id.textViewNci)).getText().toString());
        // rb1 switches to the 5G split, where 4096005 = 1000 × 4096 + 5 gives gNB 1000 and CID 5.
        calc.findViewById(R.id.rb1).performClick();
        ((EditText) calc.findViewById(R.id.editText)).setText("4096005");
        assertEquals("gNB 1000\nCID 5", ((TextView) calc.findViewById(R.id.textViewEnb)).getText().toString());
    }

    @Test
    public void radioDataSnapshotHoldsTheDumpsAndIsShared() throws Exception {
        serve(20000513, 123, 6300, -95, 3);
        MainActivity activity = start();
        wait(3000);
        pick(activity, R.id.action_telephony);
        // Building the activity from the intent the menu started keeps that intent's extras.
        Activity_RadioData data = Robolectric.buildActivity(Activity_RadioData.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        wait(1500);
        // The screen shows the raw cell dump, so the staged CI appears as mCi=20000513.
        assertTrue(text(data, R.id.textViewScr).contains("mCi=20000513"));
        shadowOf(data).clickMenuItem(R.id.action_share_radio);
        wait(100);
        // Sharing writes exactly one file into Snapshots under the app's external files directory.
        File[] snaps = new File(activity.getExternalFilesDir(null), "Snapshots").listFiles();
        assertEquals(1, snaps.length);
        String dump = new String(Files.readAllBytes(snaps[0].toPath()));
        assertTrue(dump.contains("mCi=20000513"));
        data.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // The started intent wraps the share intent under EXTRA_INTENT. Its stream is a content
        // URI under the app's provider authority that points at the same file.
        Intent share = shadowOf(data).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://fr.welvaro.enb4g.provider/files/Snapshots/" + snaps[0].getName(),
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void menuActionsDoWhatTheySay() {
        serve(20000513, 123, 6300, -95, 3);
        MainActivity activity = start();
        // The first pick sets FLAG_KEEP_SCREEN_ON and saves noStandBy; the second pick clears the
        // flag.
        pick(activity, R.id.action_always_on);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("noStandBy", false));
        pick(activity, R.id.action_always_on);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        pick(activity, R.id.action_hud);
        // The HUD starts shown, so the first pick removes its fragment and the second brings it
        // back.
        assertEquals(null, activity.getSupportFragmentManager().findFragmentByTag("Fra_HeadUpDisp"));
        pick(activity, R.id.action_hud);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Fra_HeadUpDisp") != null);

        // the service has turned the stumbler on for the new eNB: the user turns it off, then on again
        wait(3000);
        // This pick turns the stumbler off, so the fix that follows adds no row.
        pick(activity, R.id.action_stumbler);
        fix(48.85, 2.35);
        assertEquals(0, MainActivity.cellDatabase.countRows("Stumbler"));
        pick(activity, R.id.action_stumbler);
        // After it is turned back on, a fix at a new spot (48.851) logs exactly one row.
        wait(1500);
        fix(48.851, 2.35);
        assertEquals(1, MainActivity.cellDatabase.countRows("Stumbler"));

        pick(activity, R.id.action_radio_menu);
        // The snackbar's action opens the phone's own RadioInfo screen.
        activity.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals("com.android.phone.settings.RadioInfo", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        pick(activity, R.id.action_quit);
        assertTrue(activity.isFinishing());
        // Quitting also stops Service_Radio, not just the activity.
        assertEquals(Service_Radio.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void taStepFollowsTheSetting() {
        // commit() writes the setting synchronously before start, so the activity reads taConvert
        // "1" from the outset.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("taConvert", "1").commit();
        start();
        // With this setting each TA step is 100 m: 3 gives 300 m, and 12 gives 1200 m, which is
        // shown as 1.2 km.
        assertEquals("300 m", MainActivity.formatDistance(3));
        assertEquals("1.2 km", MainActivity.formatDistance(12));
    }

    @Test
    public void bandsAndSectorsAreLookedUp() {
        assertEquals("800 MHz", RadioBands.lteBand(6300));
        assertEquals("1800 MHz", RadioBands.lteBand(1650));
        // An EARFCN outside every known band gives an empty string, not an error.
        assertEquals("", RadioBands.lteBand(99999));
        MainActivity activity = start();
        // The result depends on the PLMN: PCI 7 gives 2 under 20810 but 0 under 20801.
        assertEquals(2, activity.sectorIndex(20810, 1000, 7));
        assertEquals(3, activity.sectorIndex(20815, 1000, 83));
        assertEquals(0, activity.sectorIndex(20801, 1000, 7));
        assertEquals(2, activity.sectorIndexByModulo(null, 124, 0));
    }

    /** The NTM lookup finds the line of the operator asked for, past another operator's line of the same eNB, and eNB 0. */
    @Test
    public void ntmLookupFindsTheOperatorsLine() throws Exception {
        MainActivity activity = start();
        File dir = new File(activity.getExternalFilesDir(null), "Databases");
        // The file for 99999 holds two lines for eNB 1000: one with third field 10 ending in 90,
        // one with third field 1 ending in 120.
        Files.write(new File(dir, "NmEa_99999.ntm").toPath(), ("h;h;99;h;h;h;h;h;h;NmEa\n4G;208;10;3;7000;1000;1;48.8;2.3;90|x\n"
                + "4G;208;1;2;7000;1000;1;48.8;2.3;120|x\n").getBytes());
        Files.write(new File(dir, "NmEa_20801.ntm").toPath(), "h;h;99;h;h;h;h;h;h;NmEa\n4G;208;1;4;7000;0;1;48.8;2.3;45|x\n".getBytes());
        // Asking for operator 20801 skips the line with 10 and returns 120 and that line's fourth
        // field, 2.
        assertEquals("120 2", String.join(" ", MainActivity.readNtmEntry(activity, 99999, 1000, "20801")));
        // A line with eNB 0 is still found, giving 45 and 4.
        assertEquals("45 4", String.join(" ", MainActivity.readNtmEntry(activity, 20801, 0, "20801")));
    }
}
