/*
 * Runs as a foreground Android service that every 1400 ms asks one of two radio monitors for fresh
 * serving-cell data, normalizes the identifiers, refreshes the notification and keeps a SQLite
 * journal holding, per cell, the position where the strongest signal was seen. Location callbacks
 * feed GPS and network positions into static fields, and the update loop ages them out after 30 s.
 * Outside eco mode, the loop also pauses location updates when lastLocSec has not been refreshed
 * for 45 s. Background lookups for each new LTE eNB or NR cell fill the static label, distance and
 * site fields that updateDisplayText turns into text. onCreate must run before onStartCommand,
 * which starts the loop, and onDestroy flushes the pending best points before closing the
 * database.
 */
package fr.welvaro.enb4g;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import app.analytics.AccelerometerProbe;
import app.analytics.CellDatabaseHelper;
import app.analytics.JournalCellLoader;
import app.analytics.OperatorConstants;
import app.band.CellInfoMonitor;
import app.band.RadioBands;
import app.band.TelephonyMonitor;

/**
 * Registers itself as the LocationListener for both providers, so one removeUpdates call stops GPS
 * and network updates together; results are published through public static fields that other
 * classes read, while the binder only hands out the instance.
 */
public class Service_Radio extends Service implements LocationListener {

    /**
     * Shared helper obtained in onCreate and released through CellDatabaseHelper.closeInstance in
     * onDestroy; every journal read and write here goes through it, so no query may run after
     * onDestroy has closed it.
     */
    private static CellDatabaseHelper database;
    /**
     * Set by a finished lookup once its result counts as logged, cleared on every eNB change and
     * when a deferred or forced lookup reports neighbour information; maybeSearchNeighbor does
     * nothing while it is false.
     */
    public static boolean cellLogged;
    public static boolean gpsPaused;
    /**
     * Read only by updateTask here: above 12.0 it refreshes lastLocSec on every tick, so the
     * location pause never starts while moving fast; onDestroy resets it to 0.
     */
    public static float speed;
    public static double netLat;
    public static double netLon;
    /**
     * Rounded metres of the last accepted network position, below 2200; Integer.MAX_VALUE once
     * that position is older than 30 s and 2147483646 after a network position too coarse to keep.
     * Both large values make saveCellRecord treat the position as unknown.
     */
    public static int netAccuracy;
    public static boolean autoRecord = true;
    /**
     * Primary cell snapshot for readers of this class, 13 slots: 0 cell id, 1 TAC, 2 radio type, 3
     * PLMN, 4 signal in dBm, 5 PCI, 6 channel, 7 RSRQ, 8 bandwidth, 9 timing advance, 10 SNR, 11
     * mode computed in updateRadioState, 12 SS-RSRP. It is allocated in onCreate, so it is null
     * before the service is created.
     */
    public static int[] cellInfo;
    /**
     * Same layout for the second SIM in 12 slots, without SS-RSRP; slot 0 is -1 and slot 2 is 0
     * whenever dual monitoring is off, and updateRadioState skips the second cell when slot 0 is
     * not positive.
     */
    public static int[] lteInfo;
    public static String labelOp = "";
    public static String opName = "";
    public static String bandLabel = "";
    public static String rawLabel = "";
    public static String labelDisplay = "";
    public static String todoNote = "";
    /**
     * -1 after a reset (non-LTE radio or new eNB), 0 after handleCommunicate, otherwise the stage
     * a lookup returned; only a nonzero stage lets a lookup result count as logged.
     */
    public static int analysisStage;
    public static int nmSupportId;
    public static int supportId;
    public static boolean hasNeighborInfo;
    public static boolean isRecognized;
    public static double towerLat;
    public static double towerLon;
    public static float towerLatF;
    public static float towerLonF;
    public static float markerLat;
    public static float markerLon;
    public static double gpsLat;
    public static double gpsLon;
    public static String distanceText = "";
    public static String rangeText = "";
    /**
     * Copied from a lookup's flag; set to -2 on every eNB change until a lookup that is not
     * deferred writes it again.
     */
    public static byte cellStatus;
    public static int bearing;
    public static String statusText = "";
    public static String infoText = "";
    public static boolean has5GFlag;
    public static boolean hasLteAdv;
    public static String carrierText = "";
    public static String serviceStateText = "";
    public static String signalStrengthText = "";
    /**
     * Both cell ids copied straight from the monitor on each refresh, primary at index 0 and
     * second SIM at index 1.
     */
    public static long[] lcidPair = new long[2];
    private int signalDbm;
    private int pci;
    private int timingAdvance;
    /**
     * PCIs of the carriers the monitor lists; updateRadioState counts the serving PCI in it to
     * tell plain LTE from aggregation, and the second-SIM mode checks against the same list.
     */
    private ArrayList<Short> neighborPcis;
    /**
     * eNB that last started a lookup; a different eNB on the next cell change clears the site data
     * and starts a new lookup, and setting it to 0 forces that path.
     */
    private int enbRef;
    private int lastLcidCell;
    private int changeCount;
    private int recordCount;
    /**
     * Negative-entry count and sum from the journal, stored when the current eNB was entered or
     * when a neighbour-aware search last fired; maybeSearchNeighbor compares fresh loader values
     * against them.
     */
    private int lastNegativeCount;
    private int lastNegativeSum;
    private ArrayList<Short> pciCache;                         // Évite de relancer les requêtes SQL par PCI
    /**
     * Holds the name for the PCI at the same index of pciCache; the two lists are always created,
     * added to and cleared together.
     */
    private ArrayList<String> nameCache;
    /**
     * pendingEnbId to pendingLon, with pendingTime, pendingCellPci and pendingBand, form the
     * best-signal snapshot of the current primary cell: pendingPci holds the cell part of the id,
     * pendingOp the TAC, pendingCellPci the PCI and pendingBand the channel. The snapshot is
     * written to the journal when the cell changes, when the radio leaves LTE and NR, and in
     * onDestroy.
     */
    private long pendingEnbId;
    /**
     * Second-SIM snapshot, parallel to the primary one: pendingLcid holds the second eNB or NCI,
     * pendingCid the cell part, pendingEnb the PLMN, pendingRf the TAC, lcidPci the PCI, lcidRf
     * the channel, lcidTime the capture time, and lastLcidSignal plays the role of signalMark.
     */
    private long pendingLcid;
    private byte pendingType;
    private byte pendingLcidType;
    private int pendingOp;
    private int pendingPci;
    private int pendingPlmn;
    private double pendingLat;
    private double pendingLon;
    /**
     * Network position captured with the snapshot, or refreshed alone when a better signal arrives
     * without GPS; it replaces the snapshot position when pendingLat is 0.
     */
    private double lastNetLat;
    private double lastNetLon;
    private int lastNetAccuracy;
    /**
     * Best signal seen on the current primary cell: -170 right after a cell change,
     * Integer.MIN_VALUE when the first sample came without GPS so that any later negative signal
     * beats it, otherwise the dBm value of the snapshot. It is also handed to saveCellRecord as
     * the accuracy argument.
     */
    private int signalMark;
    private AccelerometerProbe scanManager;
    private int pendingCellPci;
    private int pendingBand;
    private LocationManager locationManager;
    private int pendingTime;
    private Handler handler;
    private int pendingRf;
    private BroadcastReceiver receiver;
    private int pendingCid;
    private CellInfoMonitor lteSource;
    private int pendingEnb;
    private TelephonyMonitor wcdmaSource;
    private double pendingLatSnap;
    private double pendingLonSnap;
    private int lastLcidSignal;
    private int lcidPci;
    private int lcidRf;
    private int lcidTime;
    private NotificationManager notificationManager;
    private int lastFixSec;             // Dernier fix GPS précis
    private Notification.Builder notificationBuilder;
    private int lastLocSec;             // Si trop ancien, le GPS est mis en pause
    private float lastAccuracy;
    /**
     * Float position of the last Stumbler point; recordStumbledCell needs a new GPS position more
     * than 75 m away from it, and an eNB change resets it to 0.
     */
    private float lastPinLat;
    private long lastCellId;
    private float lastPinLon;
    private long lastEnb;
    /**
     * Seconds of the last accepted network position, or of an imprecise GPS position kept as one;
     * updateTask drops that position 30 s later.
     */
    public int netFixSec;
    /**
     * Settings the current monitor was built with; a RADIO_INSTR broadcast compares them with
     * MainActivity to decide whether to rebuild the monitor.
     */
    private byte savedSimSlot;
    private boolean savedDualSim;
    private int tacValue;
    private byte savedRadioSetting;
    /**
     * Cell part of the LTE id, or -1 for NR, where lastEnb holds the whole NCI.
     */
    private int lastCellIdLow;
    private final String logTag;
    private final IBinder binder;
    private final ScheduledExecutorService scheduler;
    /**
     * Same 1400 ms period that updateTask passes to postDelayed when it reposts itself.
     */
    private final int pollIntervalMs;
    private final int scanIntervalSec;
    private final int maxAccuracyM;
    private Notification notification;
    private int iconRes;
    private String notifText;
    /**
     * Monitor network type: 13 is handled as LTE, 20 as NR, 2 as GSM and 3, 8, 9, 10 and 15 as
     * UMTS in updateRadioState; 0 means there is no monitor.
     */
    private int radioType;
    /**
     * Normalized PLMN of the primary cell; it starts at -4, the value onCreate and the rebuild
     * path also write to cellInfo[3].
     */
    private int plmn;
    private int arfcn;
    /**
     * Generation stored in the xG column: 4 for LTE and 5 for NR, set in updateRadioState before
     * any journal write of the primary cell.
     */
    private byte networkType;
    private byte networkTypeAlt;
    /**
     * Primary cell id last handled by the change branch of updateRadioState; 0 forces that branch
     * on the next tick, which the non-LTE path, the invalid-PLMN path and RADIO_INSTR all use.
     * lastLcidSent does the same for the second SIM.
     */
    private long lastCellSent;
    private long lastLcidSent;
    private final Runnable updateTask;

    /**
     * Only fixed settings and the update loop are set up here; the monitors, database and arrays
     * come from onCreate and the handler from onStartCommand, so updateTask must not run before
     * both.
     */
    public Service_Radio() {
        this.logTag = "[EA] Srv_RadioCarto";
        this.binder = new ServiceBinder();
        this.scheduler = Executors.newScheduledThreadPool(1);
        this.pollIntervalMs = 1400;
        this.scanIntervalSec = 40;
        this.maxAccuracyM = 2200;
        this.notification = null;
        this.iconRes = R.drawable.ic_notif_ea;
        this.notifText = "Appuyez pour retourner dans l'application";
        this.radioType = 0;
        this.plmn = -4;
        this.arfcn = -1;
        this.networkType = 4;
        this.networkTypeAlt = 4;
        this.lastCellSent = 0L;
        this.lastLcidSent = 0L;
        // Boucle principale : rafraîchit la radio, l'affichage et l'état du GPS
        this.updateTask = new Runnable() {
            @Override
            public void run() {
                if (speed > 12.0) {
                    lastLocSec = nowSeconds();
                }
                refreshRadioInfo();
                updateDisplayText();
                // The GPS position is cleared 30 s after the last precise position; 'trop ancien'
                // is shown only while an accuracy is still recorded, since an imprecise position
                // resets lastAccuracy to 0.
                if (gpsLat != 0.0 && nowSeconds() - lastFixSec > 30) {
                    gpsLat = 0.0;
                    gpsLon = 0.0;
                    if (lastAccuracy != 0.0F) {
                        statusText = "trop ancien";
                    }
                }
                // The network position expires the same way, and its accuracy becomes
                // Integer.MAX_VALUE so saveCellRecord would treat it as unknown.
                if (netLat != 0.0 && nowSeconds() - netFixSec > 30) {
                    netLat = 0.0;
                    netLon = 0.0;
                    netAccuracy = Integer.MAX_VALUE;
                }
                // Pausing applies only outside eco mode and with autoRecord on. Example: last
                // precise position at t and no speed above 12: the first tick after t+45 s sets
                // gpsPaused, clears the GPS position and removes the listener from both providers.
                if (!MainActivity.ecoMode && autoRecord) {
                    if (nowSeconds() - lastLocSec > 45) {
                        if (!gpsPaused) {
                            gpsPaused = true;
                            statusText = "Pause";
                            gpsLat = 0.0;
                            gpsLon = 0.0;
                            if (locationManager != null) {
                                stopLocationUpdates();
                            }
                        }
                    } else if (gpsPaused) {
                        // Resume as soon as lastLocSec is fresh again. The pause stopped both
                        // providers, so both start again.
                        gpsPaused = false;
                        startGpsUpdates();
                        startNetworkUpdates();
                    }
                }
                // Reposts itself unconditionally; only removeCallbacksAndMessages in onDestroy
                // ends the loop.
                handler.postDelayed(this, 1400L);
            }
        };
    }

    /**
     * Runs a CellNameLookupTask on its own named thread and waits for it on a second thread, so
     * the caller on the main thread returns at once and the results land in the static display
     * fields later. The NR branch of updateRadioState is the only caller here, with forceLookup
     * false; an interrupt leaves all fields unchanged.
     */
    private void startEnbTrace(final int plmn, final long cellId, final int tac, final boolean isEnb, final boolean forceLookup, final boolean isSecondary) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                CellNameLookupTask lookupTask = new CellNameLookupTask(Service_Radio.this);
                lookupTask.plmn = plmn;
                lookupTask.ci = cellId;
                lookupTask.tac = tac;
                lookupTask.checked = forceLookup;
                lookupTask.anyPlmn = isSecondary;
                Thread workerThread = new Thread(lookupTask, "Src_Analytics_eNbTr");
                workerThread.start();
                try {
                    workerThread.join();
                    opName = lookupTask.verdict;
                    analysisStage = lookupTask.resultType;
                    towerLat = lookupTask.cellLat;
                    towerLon = lookupTask.cellLon;
                    supportId = lookupTask.bestIndex;
                    bandLabel = lookupTask.detail;
                    labelDisplay = lookupTask.text;
                    hasNeighborInfo = lookupTask.loaded;
                    isRecognized = lookupTask.shown;
                    rawLabel = lookupTask.label;
                    // Without forceLookup the estimate fields are overwritten too; with it they
                    // keep what an earlier lookup left.
                    if (!forceLookup) {
                        labelOp = lookupTask.cellName;
                        towerLatF = lookupTask.latitude;
                        towerLonF = lookupTask.longitude;
                        nmSupportId = lookupTask.support;
                        cellStatus = lookupTask.nmFlag;
                    }
                    if (!forceLookup && lookupTask.clearCache) {
                        clearNameCache();
                    }
                    // A forced lookup that reports neighbour information resets cellLogged and the
                    // name cache, so logging is judged again from this result below.
                    if (forceLookup && hasNeighborInfo) {
                        cellLogged = false;
                        clearNameCache();
                    }
                    // The cell counts as logged once the lookup returned a nonzero analysisStage
                    // and either supportId is -1 or the site was recognized. maybeSearchNeighbor
                    // runs only after this flag is set.
                    if (!cellLogged) {
                        if (analysisStage != 0) {
                            if (supportId == -1 || isRecognized) {
                                cellLogged = true;
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds distanceText from the site position of the opName lookup and rangeText from the
     * estimated position of labelOp, in metres up to 1299 m and tenths of a kilometre above.
     * Example: 1549.6 m gives meters 1550, then 1550 / 1000 * 10 = 15.5, rounded to 16 and divided
     * by 10, so '1.6 km ' plus the bearing name; 850.3 m gives '850 m. ' plus the name.
     */
    private void updateDisplayText() {
        // bearing comes from MainActivity.bearingDegrees. It stays
        // Integer.MAX_VALUE without a site position and a GPS fix, and the second block overwrites
        // it when labelOp is set.
        bearing = Integer.MAX_VALUE;
        // A null or empty opName leaves distanceText as it was; a set name without a GPS position
        // or site position clears it.
        if (opName != null && !opName.equals("")) {
            if (towerLat != 0.0 && gpsLat != 0.0) {
                // Distance et direction entre la position GPS et le support
                double d = MainActivity.distanceMeters(gpsLat, gpsLon, towerLat, towerLon);
                int meters = (int) (d + 0.5);
                bearing = MainActivity.bearingDegrees(gpsLat, gpsLon, towerLat, towerLon);
                if (d > 1299.0) {
                    distanceText = Math.round(meters * 1.0F / 1000.0F * 10.0F) / 10.0F + " km " + MainActivity.bearingName(bearing);
                } else {
                    distanceText = meters + " m. " + MainActivity.bearingName(bearing);
                }
            } else {
                distanceText = "";
            }
        }
        if (labelOp != null && !labelOp.equals("")) {
            if (towerLatF != 0.0 && gpsLat != 0.0) {
                double d = MainActivity.distanceMeters(gpsLat, gpsLon, towerLatF, towerLonF);
                int meters = (int) (0.5 + d);
                bearing = MainActivity.bearingDegrees(gpsLat, gpsLon, towerLatF, towerLonF);
                if (d > 1299.0) {
                    rangeText = Math.round(meters * 1.0F / 1000.0F * 10.0F) / 10.0F + " km "
                            + MainActivity.bearingName(bearing);
                    return;
                }
                rangeText = meters + " m. " + MainActivity.bearingName(bearing);
                return;
            }
            rangeText = "";
        }
    }

    private void maybeSearchNeighbor(int signal, int negativeSum, int negativeCount) {
        // Starts a neighbour-aware lookup only once the current cell is logged, the value passed
        // as signal is above -105 and the journal holds at least two negative entries. It also
        // needs their count to have grown, or their sum to exceed the stored one by more than 2.
        // Both are then stored, so identical counts never trigger twice. With stored (3, 10),
        // count 3 and sum 12 do nothing, while sum 13 triggers.
        if (cellLogged && signal > -105 && negativeCount > 1
                && (negativeCount > lastNegativeCount || negativeSum > lastNegativeSum + 2)) {
            lastNegativeCount = negativeCount;
            lastNegativeSum = negativeSum;
            // deferDbUpdate is true here, so this lookup leaves labelOp, the tower estimate,
            // nmSupportId and cellStatus untouched. doNeighborSearch is set only for PLMNs listed in
            // OperatorConstants.
            if (MainActivity.isMainOperator(this.plmn)) {
                new CellLookupTask(this.plmn, (int) lastEnb, lastCellIdLow, this.tacValue, true, true, false).execute();
            } else if (Arrays.asList(OperatorConstants.knownNetworkCodes).contains(this.plmn)) {
                new CellLookupTask(this.plmn, (int) lastEnb, lastCellIdLow, this.tacValue, true, true, true).execute();
            }
        }
    }

    // Démarre la collecte de TowerCollector
    private void sendCollectorStart() {
        // Waits 500 ms through a CountDownTimer before broadcasting the start action; flag 32 is
        // Intent.FLAG_INCLUDE_STOPPED_PACKAGES, so the broadcast also reaches the target package
        // while it is stopped, and setPackage limits delivery to that package.
        new CountDownTimer(500L, 100L) {
            @Override
            public void onFinish() {
                Intent localIntent = new Intent("info.zamojski.soft.towercollector.COLLECTOR_START");
                localIntent.addFlags(32);
                localIntent.setPackage("info.zamojski.soft.towercollector");
                Service_Radio.this.sendBroadcast(localIntent);
            }

            @Override
            public void onTick(long millisUntilFinished) {
            }
        }.start();
    }

    private String formatSignal(int signalDbm) {
        // Only negative values count as a reading: -97 gives '-97 dBm', while 0 and
        // Integer.MAX_VALUE, which updateRadioState writes when no signal applies, give an empty
        // string.
        if (signalDbm < 0) {
            return signalDbm + " dBm";
        }
        return "";
    }

    // Nom enregistré dans le journal pour un PCI voisin autour de la dernière position
    private String queryOperatorName(short neighborId) {
        // Searches a box around MainActivity.baseLat and baseLon, which onLocationChanged sets on
        // every GPS position: with radius 12 the half-height is 0.00901 * 12 = 0.10812 and the
        // half-width 0.0135 * 12 = 0.162 degrees. Rows must match the PCI, carry a name and have
        // the operator label of the current PLMN; the bounds are narrowed to float in the SQL.
        double lat = MainActivity.baseLat;
        double radius = 12.0F;
        double latDelta = 0.00901 * radius;
        double lon = MainActivity.baseLon;
        double lonDelta = radius * 0.0135;
        Cursor cursor = database.getReadableDatabase()
                .rawQuery("SELECT NOM FROM Journal WHERE PCI = " + (int) neighborId + " AND NOM != '' AND OP = '"
                        + MainActivity.operatorLabel(plmn) + "' AND LAT BETWEEN " + (float) (lat - latDelta) + " AND " + (float) (lat + latDelta)
                        + " AND LON BETWEEN " + (float) (lon - lonDelta) + " AND " + (float) (lon + lonDelta), null);
        String str = "";
        // Each row overwrites str, so the last row in the returned order wins; no row leaves the
        // empty string.
        while (cursor.moveToNext()) {
            str = cursor.getString(0);
        }
        cursor.close();
        // The result is cached even when empty, so a PCI without a known name is not queried again
        // until the cache is cleared.
        pciCache.add(neighborId);
        nameCache.add(str);
        return str;
    }

    // Retourner la valeur stockée au lieu de solliciter de nouveau la base de données
    private String lookupCachedName(short id) {
        // The lists are created on first use; once they hold more than 16 entries they are emptied
        // before the lookup, so the cache never grows past 17 PCIs.
        if (pciCache == null) {
            pciCache = new ArrayList<>();
            nameCache = new ArrayList<>();
        } else if (pciCache.size() > 16) {
            clearNameCache();
        }
        String foundName = "NOT_FOUND";
        // Linear scan without early exit: with duplicate PCIs the last matching index wins;
        // 'NOT_FOUND' marks a miss, and only a miss reaches the database.
        for (int i = 0; i < pciCache.size(); i++) {
            if (pciCache.get(i) == id) {
                foundName = nameCache.get(i);
            }
        }
        if (foundName.equals("NOT_FOUND")) {
            return queryOperatorName(id);
        }
        return foundName;
    }

    private void refreshRadioInfo() {
        // The CellInfoMonitor branch takes precedence; only one of the two sources is created at a
        // time, so the other branch serves TelephonyMonitor.
        if (this.lteSource != null) {
            // Asks the source for fresh values, then reads them after radioAcqDelayMs.
            this.lteSource.setUpdateMode(0);
            // Attendre que les infos radio soient mises à jour
            new CountDownTimer(MainActivity.radioAcqDelayMs, 100L) {
                @Override
                public void onFinish() {
                    // The source is checked again because a RADIO_INSTR broadcast can reset and
                    // null it while the timer runs.
                    if (lteSource == null) {
                        return;
                    }
                    lastCellId = lteSource.cellId;
                    lcidPair[0] = lteSource.cellId;
                    lcidPair[1] = lteSource.secondCellId;
                    plmn = lteSource.plmn;
                    tacValue = lteSource.lac;
                    radioType = lteSource.networkType;
                    signalDbm = lteSource.signalDbm;
                    pci = lteSource.pci;
                    timingAdvance = lteSource.timingAdvance;
                    // Normalization runs after the raw PLMN and TAC are stored and then overwrites
                    // them, so cellInfo and the journal only see the corrected values; channel -1
                    // means the monitor gave none.
                    Integer[] paramArray = normalizeCellIds(lteSource.plmn, radioType, tacValue, lastCellId, lteSource.channelNumber);
                    plmn = paramArray[0];
                    tacValue = paramArray[1];
                    arfcn = paramArray[2];
                    cellInfo[0] = (int) lastCellId;
                    cellInfo[1] = tacValue;
                    cellInfo[2] = radioType;
                    cellInfo[3] = plmn;
                    cellInfo[4] = signalDbm;
                    cellInfo[5] = pci;
                    cellInfo[6] = arfcn;
                    cellInfo[7] = lteSource.rsrq;
                    cellInfo[8] = lteSource.bandwidth;
                    cellInfo[9] = lteSource.timingAdvance;
                    cellInfo[10] = lteSource.snr;
                    cellInfo[12] = lteSource.ssRsrp;
                    neighborPcis = lteSource.ltePcis;
                    has5GFlag = lteSource.isNrOverride;
                    hasLteAdv = lteSource.nrFreqInRange;
                    MainActivity.cellInfoRead = lteSource.cellLocationRead;
                    // Neighbour names are added only outside eco mode, with nmEnabled set, a
                    // neighbour list, a positive PLMN and at least one precise position since
                    // start or since eco mode was left, because the names are searched around the
                    // last position.
                    if (!MainActivity.ecoMode && MainActivity.nmEnabled && neighborPcis != null && plmn > 0
                            && lastFixSec > 0) {
                        annotateCellLines(lteSource.cellReport, pci);
                    } else {
                        infoText = lteSource.cellReport;
                    }
                    // Second-SIM values go through the same normalization, but only its PLMN, TAC
                    // and channel take the corrected values.
                    if (MainActivity.dualMonitor) {
                        Integer[] secondArray = normalizeCellIds(lteSource.secondPlmn, lteSource.secondNetworkType,
                                lteSource.secondLac, lteSource.secondCellId, lteSource.secondChannelNumber);
                        lteInfo[0] = (int) lteSource.secondCellId;
                        lteInfo[1] = secondArray[1];
                        lteInfo[2] = lteSource.secondNetworkType;
                        lteInfo[3] = secondArray[0];
                        lteInfo[4] = lteSource.secondSignalDbm;
                        lteInfo[5] = lteSource.secondPci;
                        lteInfo[6] = secondArray[2];
                        lteInfo[7] = lteSource.secondRsrq;
                        lteInfo[8] = lteSource.secondBandwidth;
                        lteInfo[9] = lteSource.secondTimingAdvance;
                        lteInfo[10] = lteSource.secondSnr;
                    } else {
                        lteInfo[0] = -1;
                        lteInfo[2] = 0;
                    }
                    serviceStateText = lteSource.serviceStateText;
                    signalStrengthText = lteSource.signalStrengthText;
                    carrierText = lteSource.cellInfoText;
                    // updateRadioState runs last so it sees the complete, normalized snapshot of
                    // this refresh.
                    updateRadioState();
                }

                @Override
                public void onTick(long millisUntilFinished) {
                }
            }.start();
        } else if (this.wcdmaSource != null) {
            this.wcdmaSource.update(0);
            new CountDownTimer(MainActivity.radioAcqDelayMs, 100L) {
                @Override
                public void onFinish() {
                    if (wcdmaSource == null) {
                        return;
                    }
                    // Same sequence for the TelephonyMonitor source, whose fields carry different
                    // names.
                    lastCellId = wcdmaSource.cellId;
                    lcidPair[0] = wcdmaSource.cellId;
                    lcidPair[1] = wcdmaSource.cellIdAlt;
                    tacValue = wcdmaSource.lac;
                    radioType = wcdmaSource.networkType;
                    signalDbm = wcdmaSource.primarySignal;
                    pci = wcdmaSource.primaryPci;
                    timingAdvance = wcdmaSource.primaryTimingAdvance;
                    Integer[] paramArray = normalizeCellIds(wcdmaSource.plmn, radioType, tacValue, lastCellId,
                            wcdmaSource.primaryChannel);
                    plmn = paramArray[0];
                    tacValue = paramArray[1];
                    arfcn = paramArray[2];
                    cellInfo[0] = (int) lastCellId;
                    cellInfo[1] = tacValue;
                    cellInfo[2] = radioType;
                    cellInfo[3] = plmn;
                    cellInfo[4] = signalDbm;
                    cellInfo[5] = pci;
                    cellInfo[6] = arfcn;
                    cellInfo[7] = wcdmaSource.primaryRsrq;
                    cellInfo[8] = wcdmaSource.primaryBandwidth;
                    cellInfo[9] = wcdmaSource.primaryTimingAdvance;
                    cellInfo[10] = wcdmaSource.primarySnr;
                    cellInfo[12] = wcdmaSource.primarySsRsrp;
                    neighborPcis = wcdmaSource.pciList;
                    if (!MainActivity.ecoMode && MainActivity.nmEnabled && neighborPcis != null && plmn > 0
                            && lastFixSec > 0) {
                        annotateCellLines(wcdmaSource.cellInfoSummary, pci);
                    } else {
                        infoText = wcdmaSource.cellInfoSummary;
                    }
                    has5GFlag = wcdmaSource.fiveGActive;
                    hasLteAdv = wcdmaSource.n78Band;
                    MainActivity.cellInfoRead = wcdmaSource.cellLocationKnown;
                    if (MainActivity.dualMonitor) {
                        Integer[] resultArray = normalizeCellIds(wcdmaSource.plmnAlt, wcdmaSource.networkTypeAlt,
                                wcdmaSource.lacAlt, wcdmaSource.cellIdAlt, wcdmaSource.channelAlt);
                        lteInfo[0] = (int) wcdmaSource.cellIdAlt;
                        lteInfo[1] = resultArray[1];
                        lteInfo[2] = wcdmaSource.networkTypeAlt;
                        lteInfo[3] = resultArray[0];
                        lteInfo[4] = wcdmaSource.rsrpAlt;
                        lteInfo[5] = wcdmaSource.pciAlt;
                        lteInfo[6] = resultArray[2];
                        lteInfo[7] = wcdmaSource.rsrqAlt;
                        lteInfo[8] = wcdmaSource.bandwidthAlt;
                        lteInfo[9] = wcdmaSource.timingAdvanceAlt;
                        lteInfo[10] = wcdmaSource.snrAlt;
                    } else {
                        lteInfo[0] = -1;
                        lteInfo[2] = 0;
                    }
                    serviceStateText = wcdmaSource.serviceStateDump;
                    signalStrengthText = wcdmaSource.signalStrengthDump;
                    carrierText = wcdmaSource.cellInfoDump;
                    updateRadioState();
                }

                @Override
                public void onTick(long millisUntilFinished) {
                }
            }.start();
        } else {
            // With no monitor, cell id -1 and type 0 tell readers there is no cell;
            // updateRadioState is not called on this path.
            this.lastCellId = -1L;
            this.radioType = 0;
            cellInfo[0] = -1;
            cellInfo[2] = 0;
        }
    }

    // Corrige le PLMN, le TAC et le canal remontés par le téléphone
    private Integer[] normalizeCellIds(int plmn, int networkType, int lac, long cellId, int channelNumber) {
        // Returns {PLMN, TAC, channel}. The first step moves some cells reported under 20808 to
        // 20820: cell id 153600012 gives eNB 153600012 / 256 = 600000 and cell part 12, inside
        // 9..17, so with channel 1850 the PLMN becomes 20820, while channel 1300 leaves 20808 for
        // the next step.
        int resultPlmn = plmn;
        if (plmn == 20808 && networkType == 13) {
            int enbHigh = (int) (cellId / 256L);
            int cellLow = (int) (cellId - enbHigh * 256);
            if (enbHigh >= 600000 && enbHigh < 700000 && (cellLow >= 9 && cellLow <= 17 || cellLow >= 27 && cellLow <= 35)
                    && (channelNumber == 227 || channelNumber == 1850 || channelNumber == 3175 || channelNumber == 6200 || channelNumber == 9385)) {
                resultPlmn = 20820;
            }
        }
        // Fixed remaps follow in order: 20816 to 20815, 20808 to 20810 and 20888 to 20820, so a
        // cell that failed the test above ends as 20810.
        if (resultPlmn == 20816) {
            resultPlmn = 20815;
        }
        if (resultPlmn == 20808) {
            resultPlmn = 20810;
        }
        if (resultPlmn == 20888) {
            resultPlmn = 20820;
        }
        int resultLac = lac;
        // TAC 65535 becomes Integer.MAX_VALUE, which saveCellRecord later stores as -1, and a
        // channel of Integer.MAX_VALUE becomes -1.
        if (resultLac == 65535) {
            resultLac = Integer.MAX_VALUE;
        }
        int resultChannel = channelNumber == Integer.MAX_VALUE ? -1 : channelNumber;
        // Checked last, so an LTE TAC from 12603 to 12605 yields 21210 whatever the earlier steps
        // chose.
        if (networkType == 13 && resultLac >= 12603 && resultLac <= 12605) {
            resultPlmn = 21210;
        }
        return new Integer[]{resultPlmn, resultLac, resultChannel};
    }

    // Place la cellule servante en tête et ajoute le nom connu des cellules LTE voisines
    private void annotateCellLines(String cellReport, int pci) {
        // Rebuilds the report with the serving-PCI LTE lines first, tagged '  [CA]', then every
        // other line in its order, each LTE neighbour followed by a '- name' line when the journal
        // knows a name. Example with pci 301: lines '4G x 45' and '4G y 301' become '4G y 301
        // [CA]', '4G x 45', '- name'.
        String[] cellLines = cellReport.split("\n");
        String annotatedReport = "";
        String remainingReport = "";
        try {
            for (int i = 0; i < cellLines.length; i++) {
                String[] tokens = cellLines[i].split("\\s+");
                // A line with fewer than three tokens or a PCI outside the short range throws, and
                // the catch below then shows the unmodified report.
                if (tokens[0].equals("4G") && !tokens[2].equals("?")) {
                    short neighborPci = Short.parseShort(tokens[2]);
                    if (neighborPci != pci) {
                        String neighborName = lookupCachedName(neighborPci);
                        if (neighborName.length() > 0) {
                            remainingReport = remainingReport + cellLines[i] + "\n- " + neighborName + "\n";
                        } else {
                            remainingReport = remainingReport + cellLines[i] + "\n";
                        }
                    } else {
                        annotatedReport = annotatedReport + cellLines[i] + "  [CA]\n";
                    }
                } else {
                    remainingReport = remainingReport + cellLines[i] + "\n";
                }
            }
            infoText = annotatedReport + remainingReport;
        } catch (Exception ex) {
            infoText = cellReport;
            ex.printStackTrace();
        }
    }

    // Enregistre un point Stumbler si la position a bougé de plus de 75 m
    private void recordStumbledCell() {
        // Besides the 75 m distance, the cell needs a positive PLMN, radio type and id and a
        // negative signal; recordCount counts points since the last eNB change or lookup result.
        if (MainActivity.distanceMeters(gpsLat, gpsLon, this.lastPinLat, this.lastPinLon) > 75.0
                && this.plmn > 0 && this.radioType > 0 && this.lastCellId > 0L && this.signalDbm < 0) {
            String ta;
            // The value stored as ta comes from this.timingAdvance. When it is unavailable the point is
            // skipped if stumblerRequireTa is set, otherwise it is stored with an empty string.
            if (this.timingAdvance != Integer.MAX_VALUE && this.timingAdvance > 0) {
                ta = String.valueOf(this.timingAdvance);
            } else {
                if (MainActivity.stumblerRequireTa) {
                    return;
                }
                ta = "";
            }
            // A point is skipped when the same generation, PLMN and cell id already has one within
            // the box: 9.01e-06 * 77.64706, about 0.00070 degrees of latitude, and 1.35e-05 *
            // 77.64706, about 0.00105 of longitude, around the position. A skip does not move the
            // pin, so the check repeats on later positions.
            double radius = 77.64706F;
            double latDelta = 9.01e-06 * radius;
            double lonDelta = radius * 1.35e-05;
            String str = "SELECT ID FROM Stumbler WHERE xG = " + (int) this.networkType + " AND PLMN = " + this.plmn
                    + " AND CI = " + this.lastCellId + " AND LAT BETWEEN " + (gpsLat - latDelta) + " AND " + (gpsLat + latDelta)
                    + " AND LON BETWEEN " + (gpsLon - lonDelta) + " AND " + (gpsLon + lonDelta);
            if (database.queryFirstId(str) != -1) {
                return;
            }
            double lat = gpsLat;
            this.lastPinLat = (float) lat;
            double lon = gpsLon;
            this.lastPinLon = (float) lon;
            database.insertStumbler(this.networkType, this.plmn, this.lastCellId, lat, lon, this.signalDbm, this.arfcn,
                    nowSeconds(), ta);
            // The first broadcast goes after every insert; the one with sqlId -2 goes only when
            // the increment makes recordCount exactly 4.
            this.recordCount++;
            Intent localIntent = new Intent(this, BroadcastReceiver_Update_Log.class);
            localIntent.putExtra("insert", false);
            localIntent.putExtra("sqlId", -1);
            sendBroadcast(localIntent);
            if (this.recordCount == 4) {
                Intent countIntent = new Intent(this, BroadcastReceiver_Update_Log.class);
                countIntent.putExtra("insert", false);
                countIntent.putExtra("sqlId", -2);
                sendBroadcast(countIntent);
            }
        }
    }

    private void clearNameCache() {
        // Returns without action when lookupCachedName never created the lists.
        if (pciCache == null) {
            return;
        }
        pciCache.clear();
        nameCache.clear();
    }

    // Icône de notification selon le niveau de signal
    private void chooseSignalIcon(int signalDbm) {
        // Maps the signal to five icons by ranges open at the bottom: above -90 up to -44 the full
        // icon, above -110 the 75 one, above -118 the 50 one, above -125 the 25 one, and anything
        // else, including -43 and Integer.MAX_VALUE, the empty one. Example: -110 is not above
        // -110, so it gets the 50 icon.
        if (signalDbm > -90 && signalDbm <= -44) {
            this.iconRes = R.drawable.ic_lte_notif_100;
        } else if (signalDbm > -110 && signalDbm <= -90) {
            this.iconRes = R.drawable.ic_lte_notif_75;
        } else if (signalDbm > -118 && signalDbm <= -110) {
            this.iconRes = R.drawable.ic_lte_notif_50;
        } else if (signalDbm > -125 && signalDbm <= -118) {
            this.iconRes = R.drawable.ic_lte_notif_25;
        } else {
            this.iconRes = R.drawable.ic_lte_notif_0;
        }
    }

    // Déclencher ou stopper TowerCollector
    private void sendCollectorState(boolean isStarted) {
        // Does nothing unless MainActivity.towerCollector is set. Start is delayed 500 ms by
        // sendCollectorStart; stop is immediate and, with autoTcUp and an active connection, is
        // followed 150 ms later by the uploader start action.
        if (MainActivity.towerCollector) {
            if (isStarted) {
                sendCollectorStart();
            } else {
                Intent localIntent = new Intent("info.zamojski.soft.towercollector.COLLECTOR_STOP");
                localIntent.setPackage("info.zamojski.soft.towercollector");
                sendBroadcast(localIntent);
                if (MainActivity.autoTcUp && isNetworkConnected()) {
                    new CountDownTimer(150L, 100L) {
                        @Override
                        public void onFinish() {
                            Intent tc = new Intent("info.zamojski.soft.towercollector.UPLOADER_START");
                            tc.setPackage("info.zamojski.soft.towercollector");
                            Service_Radio.this.sendBroadcast(tc);
                        }

                        @Override
                        public void onTick(long millisUntilFinished) {
                        }
                    }.start();
                }
            }
        }
    }

    /**
     * Writes a new Journal row: NR rows (type 5) never keep a name, and a row without position
     * gets the current time and signal 1, the value saveCellRecord also uses for an unknown
     * position. hide is 1 only when the name came from Collection.
     */
    protected void insertCellRecord(byte type, String operator, long eNB, int cid, int tac, int signal, int pci,
                                    int arfcn, double lat, double lon, int time, int hide, String name, int lastDate) {
        String storedName = type == 5 ? "" : name;
        if (lat == 0.0) {
            time = nowSeconds();
            signal = 1;
        }
        database.insertJournal(type, operator, tac, eNB, cid, lat, lon, storedName, signal, pci, arfcn, time, time, lastDate, hide);
    }

    /**
     * Turns the refreshed primary snapshot into notification text, journal writes and lookups,
     * then treats the second SIM the same way. Off LTE and NR it flushes the pending best point
     * and clears site data; on LTE or NR it computes the mode, detects a cell change, flushes the
     * previous cell's best point, records the new cell and keeps the snapshot of the strongest
     * signal seen.
     */
    protected void updateRadioState() {
        int currentType = this.radioType;
        if (currentType != 13 && currentType != 20) {
            long enbId = this.pendingEnbId;
            if (enbId > 0L) {
                // When the snapshot has no GPS position but a network position was captured, that
                // position goes in with its accuracy in metres, otherwise signalMark is passed, so
                // saveCellRecord receives either metres or dBm in the same argument.
                if (this.pendingLat == 0.0 && this.lastNetLat != 0.0) {
                    saveCellRecord(this.pendingType, this.pendingPlmn, enbId, this.pendingPci, this.pendingOp,
                            this.lastNetAccuracy, this.pendingCellPci, this.pendingBand, this.lastNetLat, this.lastNetLon,
                            this.pendingTime, nowSeconds(), true, true);
                } else {
                    saveCellRecord(this.pendingType, this.pendingPlmn, enbId, this.pendingPci, this.pendingOp,
                            this.signalMark, this.pendingCellPci, this.pendingBand, this.pendingLat, this.pendingLon,
                            this.pendingTime, nowSeconds(), true, true);
                }
                this.pendingEnbId = 0L;
            }
            // Clearing lastCellSent and enbRef makes the next LTE or NR tick go through the full
            // change path and start a new lookup.
            this.lastCellSent = 0L;
            this.enbRef = 0;
            this.iconRes = R.drawable.ic_notif_ea;
            if (currentType != 3 && currentType != 8 && currentType != 9 && currentType != 10 && currentType != 15) {
                // 2G needs a positive cell id and channel; any other type, or 2G without them,
                // shows the generic title and marks signal, channel and PCI as absent.
                if (currentType == 2 && this.lastCellId > 0L && this.arfcn > 0) {
                    updateNotification("2G  CID " + this.lastCellId + "  BSIC " + this.pci + "   " + RadioBands.gsmBand(this.arfcn)
                            + "   " + formatSignal(this.signalDbm), this.notifText);
                } else {
                    updateNotification("Enregistrement en cours", this.notifText);
                    this.signalDbm = 0;
                    this.arfcn = -1;
                    this.pci = -1;
                }
            } else {
                long cellId = this.lastCellId;
                // The 3G cell id splits as rnc * 65536 + cid, so 13107300 gives RNC 200 and cid
                // 100; RNC 0 shows the generic title.
                int rnc = (int) (cellId / 65536L);
                int cid = (int) (cellId - 65536 * rnc);
                if (rnc > 0) {
                    updateNotification("3G  RNC " + rnc + ":" + cid + "   " + RadioBands.umtsBand(this.arfcn) + "   "
                            + formatSignal(this.signalDbm), this.notifText);
                } else {
                    updateNotification("Enregistrement en cours", this.notifText);
                }
            }
            // All site fields are reset so no LTE site name or distance stays on screen, and the
            // Stumbler option and point count restart.
            labelOp = "";
            opName = "";
            bandLabel = "";
            rawLabel = "";
            labelDisplay = "";
            distanceText = "";
            rangeText = "";
            analysisStage = -1;
            supportId = -1;
            nmSupportId = -1;
            towerLat = 0.0;
            towerLatF = 0.0F;
            markerLat = 0.0F;
            isRecognized = false;
            MainActivity.stumblerEnabled = false;
            this.recordCount = 0;
        } else {
            int mode;
            if (currentType == 13) {
                this.networkType = 4;
                long cellId = this.lastCellId;
                // The LTE cell id splits into eNB = id / 256 and cell = id - 256 * eNB: 20512003
                // gives eNB 80125 and cell 3.
                long enb = (int) (cellId / 256L);
                this.lastEnb = enb;
                this.lastCellIdLow = (int) (cellId - 256L * enb);
                // eNBs from 1031000 to 1047500 get mode 3, and the journal queries match this
                // range without an operator filter.
                if (enb >= 1031000L && enb <= 1047500L) {
                    mode = 3;
                } else {
                    mode = 1;
                }
                // Agrégation : le PCI servant apparaît parmi les porteuses secondaires
                int caCount = 0;
                if (this.neighborPcis != null) {
                    for (Short neighborPci : this.neighborPcis) {
                        if (this.pci == neighborPci.shortValue()) {
                            caCount++;
                        }
                    }
                }
                String tech;
                // Mode values for cellInfo[11]: 1 plain LTE, 2 with the serving PCI among the
                // carriers (not in the mode-3 range), 3 for that range, 5 with has5GFlag, 6 with
                // hasLteAdv, which wins over all, and 0 for NR. The title is tech except with
                // hasLteAdv: aggregation plus hasLteAdv gives mode 6 and title '4G+5G'.
                if (caCount > 0 && mode != 3) {
                    tech = "4G+";
                    mode = 2;
                } else {
                    tech = "4G";
                }
                String title = "4G+5G";
                if (has5GFlag) {
                    tech = "4G+5G";
                    mode = 5;
                }
                if (hasLteAdv) {
                    mode = 6;
                } else {
                    title = tech;
                }
                String label;
                // Label priority: eco mode first, then the estimate label when a lookup gave a
                // nonzero analysisStage, estimates are shown and an estimated position exists,
                // otherwise opName.
                if (MainActivity.ecoMode) {
                    label = "Mode ECO";
                } else if (analysisStage != 0 && MainActivity.nmEnabled && towerLatF != 0.0) {
                    label = labelOp;
                } else {
                    label = opName;
                    int support = supportId;
                    // supportId between 6660000 and 6670000 gets the bracketed prefix.
                    if (support > 6660000 && support < 6670000) {
                        label = "[Hors ANFR]  " + opName;
                    }
                }
                // opName or labelOp can be null after a lookup, so the label falls back to the
                // empty string, and an empty label shows notifText instead.
                if (label == null) {
                    label = "";
                }
                if (this.plmn > 0 && this.lastEnb > 0L) {
                    chooseSignalIcon(this.signalDbm);
                    if (label.equals("")) {
                        updateNotification(title + "  eNB " + this.lastEnb + ":" + this.lastCellIdLow + "   "
                                + RadioBands.lteBand(this.arfcn) + "   " + formatSignal(this.signalDbm), this.notifText);
                    } else {
                        updateNotification(title + "  eNB " + this.lastEnb + ":" + this.lastCellIdLow + "   "
                                + RadioBands.lteBand(this.arfcn) + "   " + formatSignal(this.signalDbm), label);
                    }
                } else {
                    this.iconRes = R.drawable.ic_lte_notif_0;
                    updateNotification("Enregistrement en cours", this.notifText);
                }
                // -44 counts as invalid once the notification is built: turning it into
                // Integer.MAX_VALUE keeps it out of the best-signal tracking below, which needs a
                // negative value.
                if (this.signalDbm == -44) {
                    this.signalDbm = Integer.MAX_VALUE;
                }
            } else {
                if (currentType == 20) {
                    this.networkType = 5;
                    // For NR the whole NCI is kept in lastEnb and the cell part is -1. splitCellId
                    // only splits it for display, using gnbOffset.
                    long nci = this.lastEnb = this.lastCellId;
                    this.lastCellIdLow = -1;
                    Integer[] resultArray = MainActivity.splitCellId(nci, MainActivity.gnbOffset);
                    int gnbId = resultArray[0];
                    if (this.plmn > 0 && this.lastCellId > 0L) {
                        updateNotification("5G  gNB " + gnbId + ":" + resultArray[1] + "   " + RadioBands.nrBand(this.arfcn)
                                + "   " + formatSignal(this.signalDbm), this.notifText);
                    } else {
                        updateNotification("Enregistrement en cours", this.notifText);
                    }
                }
                mode = 0;
            }
            cellInfo[11] = mode;
            // Cell change: the previous cell's best point is logged with lastDate two seconds
            // back, then the new cell with the current GPS position, or with signal 1 and no
            // position when GPS is missing. While pendingEnbId is 0 the flush returns at once.
            if (this.lastCellSent != this.lastCellId) {
                Log.d(this.logTag, "Changement de LCID -> eNB " + this.lastEnb + ":" + this.lastCellIdLow);
                this.changeCount = 0;
                int now = nowSeconds();
                // Sauvegarde du meilleur point de la cellule précédente
                if (this.pendingLat == 0.0 && this.lastNetLat != 0.0) {
                    saveCellRecord(this.pendingType, this.pendingPlmn, this.pendingEnbId, this.pendingPci, this.pendingOp,
                            this.lastNetAccuracy, this.pendingCellPci, this.pendingBand, this.lastNetLat, this.lastNetLon,
                            this.pendingTime, now - 2, true, false);
                } else {
                    saveCellRecord(this.pendingType, this.pendingPlmn, this.pendingEnbId, this.pendingPci, this.pendingOp,
                            this.signalMark, this.pendingCellPci, this.pendingBand, this.pendingLat, this.pendingLon,
                            this.pendingTime, now - 2, true, false);
                }
                // forceInsert is false here, so for an existing row TAC, PCI and channel are not
                // refreshed, and only LastDate changes unless the reading beats the stored one.
                if (gpsLat != 0.0) {
                    saveCellRecord(this.networkType, this.plmn, this.lastEnb, this.lastCellIdLow, this.tacValue, this.signalDbm,
                            this.pci, this.arfcn, gpsLat, gpsLon, now, now, false, true);
                } else {
                    saveCellRecord(this.networkType, this.plmn, this.lastEnb, this.lastCellIdLow, this.tacValue, 1, this.pci,
                            this.arfcn, 0.0, 0.0, now, now, false, true);
                }
                this.lastCellSent = this.lastCellId;
                // -170 restarts the best-signal tracking for the new cell.
                this.signalMark = -170;
                JournalCellLoader loader = new JournalCellLoader(database, this.networkType, this.plmn, this.lastEnb);
                int changedType = this.radioType;
                if (changedType == 13) {
                    long previousEnb = this.enbRef;
                    long enb = this.lastEnb;
                    // Only an eNB change, not a move to another cell of the same eNB, clears the
                    // displayed site data and starts a new lookup. The stored count and sum start from the
                    // journal's current counts, so maybeSearchNeighbor fires only when new rows
                    // appear.
                    if (previousEnb != enb) {
                        this.enbRef = (int) enb;
                        this.lastPinLat = 0.0F;
                        this.lastPinLon = 0.0F;
                        cellLogged = false;
                        this.lastNegativeCount = loader.negativeCount;
                        this.lastNegativeSum = loader.negativeSum;
                        labelOp = "";
                        opName = "";
                        bandLabel = "";
                        rawLabel = "";
                        labelDisplay = "";
                        distanceText = "";
                        rangeText = "";
                        analysisStage = -1;
                        supportId = -1;
                        nmSupportId = -1;
                        cellStatus = -2;
                        towerLat = 0.0;
                        towerLatF = 0.0F;
                        markerLat = 0.0F;
                        hasNeighborInfo = false;
                        isRecognized = false;
                        MainActivity.stumblerEnabled = false;
                        this.recordCount = 0;
                        // Lookups run only for eNBs from 1 to 1048576: main-operator PLMNs first,
                        // then known codes with doNeighborSearch; a PLMN outside 10000..999999
                        // that is in neither list clears lastCellSent and enbRef so the change is
                        // handled again next tick.
                        if (enb > 0L && enb <= 1048576L) {
                            if (MainActivity.isMainOperator(this.plmn)) {
                                new CellLookupTask(this.plmn, (int) this.lastEnb, lastCellIdLow, this.tacValue, true, false, false).execute();
                            } else if (Arrays.asList(OperatorConstants.knownNetworkCodes).contains(this.plmn)) {
                                new CellLookupTask(this.plmn, (int) this.lastEnb, lastCellIdLow, this.tacValue, true, false, true).execute();
                            } else if (this.plmn < 10000 || this.plmn > 999999) {
                                Log.w(this.logTag, "PLMN \"" + this.plmn + "\" non conforme. Reset de la référence.");
                                this.lastCellSent = 0L;
                                this.enbRef = 0;
                                this.signalMark = -170;
                            }
                        }
                    } else {
                        // Same eNB, other cell: the journal counts may have grown since the eNB
                        // was entered, so a neighbour-aware search is considered.
                        maybeSearchNeighbor(loader.maxNegative, loader.negativeSum, loader.negativeCount);
                    }
                } else if (changedType == 20) {
                    // NR cells run startEnbTrace on every cell change, passing lastEnb, which
                    // holds the whole NCI.
                    if (MainActivity.isMainOperator(this.plmn)) {
                        startEnbTrace(this.plmn, this.lastEnb, this.tacValue, true, false, false);
                    } else if (Arrays.asList(OperatorConstants.knownNetworkCodes).contains(this.plmn)) {
                        startEnbTrace(this.plmn, this.lastEnb, this.tacValue, true, false, true);
                    }
                }
            }
            // A negative reading above signalMark either only refreshes the network position, when
            // a sample already exists and GPS is missing, or replaces the snapshot. Example after
            // a change: -98 with GPS sets signalMark to -98; -95 with GPS replaces the snapshot
            // and moves the stored position through updateRecordRf; -90 without GPS only keeps
            // netLat and netLon.
            int signal = this.signalDbm;
            int mark = this.signalMark;
            if (signal > mark && signal < 0) {
                if (mark != -170 && gpsLat == 0.0) {
                    // Sans GPS, ne garder que la position réseau
                    double networkLat = netLat;
                    if (networkLat != 0.0) {
                        this.lastNetLat = networkLat;
                        this.lastNetLon = netLon;
                        this.lastNetAccuracy = netAccuracy;
                    }
                } else {
                    this.changeCount++;
                    this.pendingType = this.networkType;
                    this.pendingPlmn = this.plmn;
                    this.pendingEnbId = this.lastEnb;
                    this.pendingPci = this.lastCellIdLow;
                    this.pendingLat = gpsLat;
                    this.pendingLon = gpsLon;
                    this.pendingOp = this.tacValue;
                    this.pendingCellPci = this.pci;
                    this.pendingBand = this.arfcn;
                    this.pendingTime = nowSeconds();
                    this.lastNetLat = netLat;
                    this.lastNetLon = netLon;
                    this.lastNetAccuracy = netAccuracy;
                    // The first sample after a change skips updateRecordRf, since the change path
                    // has just written that row.
                    if (this.signalMark != -170) {
                        updateRecordRf(this.pendingType, this.pendingPlmn, this.pendingEnbId, this.pendingPci, this.signalDbm,
                                this.pendingLat, this.pendingLon);
                    }
                    if (this.signalMark != -170) {
                        JournalCellLoader neighbors = new JournalCellLoader(database, this.networkType, this.plmn, this.lastEnb);
                        if (this.radioType == 13) {
                            maybeSearchNeighbor(neighbors.maxNegative, neighbors.negativeSum, neighbors.negativeCount);
                        }
                    }
                    if (this.signalMark == -170 && gpsLat == 0.0) {
                        this.signalMark = Integer.MIN_VALUE;
                    } else {
                        this.signalMark = this.signalDbm;
                    }
                }
            }
            // Fills MainActivity.operatorName only while it is 'Autre' and a radio type is known;
            // operatorName falls back to the PLMN digits or 'aucun'.
            if (MainActivity.operatorName.equals("Autre") && this.radioType > 0) {
                Log.w(this.logTag, "w write " + MainActivity.operatorName + " <- " + operatorName(this.plmn));
                MainActivity.operatorName = operatorName(this.plmn);
            }
        }
        // Deuxième cellule (double SIM)
        if (MainActivity.dualSim) {
            // Reads lteInfo as refreshRadioInfo filled it on this tick; a slot 0 at or below 0
            // skips the block and leaves lteInfo[11] as it was.
            int[] second = lteInfo;
            if (second != null) {
                int secondCellId = second[0];
                if (secondCellId > 0) {
                    int secondType = second[2];
                    int secondMode;
                    // A second cell off LTE and NR flushes its snapshot and clears lastLcidSent
                    // and lastLcidCell, so its next LTE cell is treated as new.
                    if (secondType != 13 && secondType != 20) {
                        long lcid = this.pendingLcid;
                        if (lcid > 0L) {
                            saveCellRecord(this.pendingLcidType, this.pendingEnb, lcid, this.pendingCid, this.pendingRf,
                                    this.lastLcidSignal, this.lcidPci, this.lcidRf, this.pendingLatSnap, this.pendingLonSnap,
                                    this.lcidTime, nowSeconds(), true, false);
                            this.pendingLcid = 0L;
                        }
                        this.lastLcidSent = 0L;
                        this.lastLcidCell = 0;
                        secondMode = 0;
                    } else {
                        int secondCellLow;
                        int secondEnb;
                        if (secondType == 13) {
                            this.networkTypeAlt = 4;
                            secondEnb = secondCellId / 256;
                            secondCellLow = secondCellId - secondEnb * 256;
                            int caCount = 0;
                            if (this.neighborPcis != null) {
                                for (Short neighborPci : this.neighborPcis) {
                                    if (lteInfo[5] == neighborPci.shortValue()) {
                                        caCount++;
                                    }
                                }
                            }
                            // Second-cell mode: 3 for the 1031000..1047500 range, else 2 when its
                            // PCI is in the primary monitor's carrier list, else 1; NR gets 0 and
                            // the whole NCI as secondEnb.
                            secondMode = secondEnb >= 1031000 && secondEnb <= 1047500 ? 3 : caCount > 0 ? 2 : 1;
                        } else {
                            this.networkTypeAlt = 5;
                            secondEnb = secondCellId;
                            secondCellLow = -1;
                            secondMode = 0;
                        }
                        long sentLcid = this.lastLcidSent;
                        long currentLcid = secondCellId;
                        // On a second-cell change the old snapshot is flushed, which returns at
                        // once while pendingLcid is 0, and tracking restarts at -170; a lookup
                        // starts only for a new LTE eNB in 1..1048576 of a main-operator PLMN.
                        if (sentLcid != currentLcid) {
                            Log.d(this.logTag, "Changement de LCID -> LCID " + secondCellId);
                            saveCellRecord(this.pendingLcidType, this.pendingEnb, this.pendingLcid, this.pendingCid, this.pendingRf,
                                    this.lastLcidSignal, this.lcidPci, this.lcidRf, this.pendingLatSnap, this.pendingLonSnap,
                                    this.lcidTime, nowSeconds(), true, false);
                            this.lastLcidSent = currentLcid;
                            this.lastLcidSignal = -170;
                            if (lteInfo[2] == 13 && this.lastLcidCell != secondEnb) {
                                this.lastLcidCell = secondEnb;
                                if (secondEnb > 0 && secondEnb <= 1048576 && MainActivity.isMainOperator(lteInfo[3])) {
                                    Log.d(this.logTag, "-> Recherche eNB_2 " + secondEnb + " (" + lteInfo[3] + ")");
                                    // invalidateCache false makes the task skip every display
                                    // field, so the primary cell's site data stays on screen.
                                    new CellLookupTask(lteInfo[3], secondEnb, secondCellLow, lteInfo[1], false, false, false).execute();
                                }
                            }
                        }
                        int secondSignal = lteInfo[4];
                        int secondMark = this.lastLcidSignal;
                        // Unlike the primary cell there is no network position: without GPS only
                        // the first sample after a change is kept, with a zero position.
                        if (secondSignal > secondMark && secondSignal < 0 && (secondMark == -170 || gpsLat != 0.0)) {
                            this.pendingLcidType = this.networkTypeAlt;
                            this.lastLcidSignal = secondSignal;
                            this.pendingEnb = lteInfo[3];
                            this.pendingLcid = secondEnb;
                            this.pendingCid = secondCellLow;
                            this.pendingLatSnap = gpsLat;
                            this.pendingLonSnap = gpsLon;
                            this.pendingRf = lteInfo[1];
                            this.lcidPci = lteInfo[5];
                            this.lcidRf = lteInfo[6];
                            this.lcidTime = nowSeconds();
                        }
                    }
                    lteInfo[11] = secondMode;
                }
            }
        }
    }

    // Stocke ou met à jour une entrée du journal (accuracy vaut 1 si la position est inconnue)
    protected void saveCellRecord(byte type, int plmn, long enbId, int cellID, int tac, int accuracy, int pci, int arfcn,
                                  double lat, double lon, int firstDate, int lastDate, boolean forceInsert, boolean showToast) {
        // Does nothing for a non-positive eNB or PLMN or an LTE eNB above 1048576. The accuracy
        // argument carries a negative dBm signal, a network accuracy in metres or 1 for an unknown
        // position; Integer.MAX_VALUE or more than 2200 turns the record into an unknown position,
        // as with the 2147483646 onLocationChanged stores for a coarse network position.
        if (enbId < 1L || plmn < 1 || type == 4 && enbId > 1048576L) {
            return;
        }
        if (accuracy == Integer.MAX_VALUE || accuracy > 2200) {
            accuracy = 1;
            lat = 0.0;
            lon = 0.0;
        }
        if (tac == Integer.MAX_VALUE) {
            tac = -1;
        }
        if (pci == Integer.MAX_VALUE) {
            pci = -1;
        }
        String opGPS = MainActivity.operatorLabel(plmn);
        SQLiteDatabase db = database.getWritableDatabase();
        Cursor cursor1;
        // NR rows are matched by operator and the whole NCI, LTE rows in the 1031000..1047500
        // range by eNB and cell without an operator, other LTE rows by operator, eNB and cell; the
        // first matching row is used.
        if (type == 5) {
            cursor1 = db.rawQuery("SELECT * FROM Journal WHERE xG = 5 AND OP = '" + opGPS + "' AND eNB = " + enbId, null);
        } else if (enbId >= 1031000L && enbId <= 1047500L) {
            cursor1 = db.rawQuery("SELECT * FROM Journal WHERE xG = 4 AND eNB = " + enbId + " AND CID = " + cellID, null);
        } else {
            cursor1 = db.rawQuery("SELECT * FROM Journal WHERE xG = 4 AND OP = '" + opGPS + "' AND eNB = " + enbId
                    + " AND CID = " + cellID, null);
        }
        int recordRf = -256;
        int storedFlag;
        int storedArfcn;
        int storedTac;
        String storedName;
        int storedPci;
        int dbID;
        if (cursor1.moveToFirst()) {
            // Columns are read by position, so Journal must keep ID at 0, TAC at 3, the name at 8,
            // RF at 9, PCI at 10, ARFCN at 11 and the flag at 15.
            dbID = cursor1.getInt(0);
            recordRf = cursor1.getInt(9);
            storedName = cursor1.getString(8);
            storedFlag = cursor1.getInt(15);
            storedTac = cursor1.getInt(3);
            storedPci = cursor1.getInt(10);
            storedArfcn = cursor1.getInt(11);
        } else {
            storedName = "";
            storedArfcn = -1;
            storedTac = -1;
            storedPci = -1;
            dbID = -1;
            storedFlag = 0;
        }
        cursor1.close();
        if (dbID == -1) {
            // navBadgeCount counts only new rows that have a position.
            if (lat != 0.0) {
                MainActivity.navBadgeCount++;
            }
            Cursor cursor2;
            if (type == 5) {
                cursor2 = db.rawQuery("SELECT ID, NOM FROM Collection WHERE Type = " + (int) type + " AND OP = '" + opGPS
                        + "' AND eNB = " + enbId, null);
            } else if (enbId >= 1031000L && enbId <= 1047500L) {
                cursor2 = db.rawQuery("SELECT ID, NOM FROM Collection WHERE eNB = " + enbId, null);
            } else if (plmn == 20815 && enbId < 400000L && enbId > 300000L) {
                cursor2 = db.rawQuery("SELECT ID, NOM FROM Collection WHERE OP = '" + opGPS + "' AND eNB = " + (enbId + 100000L), null);
            } else if (plmn == 20815 && enbId < 100000L && enbId > 1000L) {
                cursor2 = db.rawQuery("SELECT ID, NOM FROM Collection WHERE OP = '" + opGPS + "' AND eNB = " + (enbId + 400000L), null);
            } else {
                cursor2 = db.rawQuery("SELECT ID, NOM FROM Collection WHERE OP = '" + opGPS + "' AND eNB = " + enbId, null);
            }
            int collectionId;
            String collectionName;
            if (cursor2.moveToFirst()) {
                collectionId = cursor2.getInt(0);
                collectionName = cursor2.getString(1);
            } else {
                collectionName = "";
                collectionId = -1;
            }
            cursor2.close();
            Cursor cursor3;
            if (type == 5) {
                cursor3 = db.rawQuery("SELECT ID, Valid, NOM FROM Hypotheses WHERE Type = " + (int) type + " AND OP = '" + opGPS
                        + "' AND eNB = " + enbId, null);
            } else if (enbId >= 1031000L && enbId <= 1047500L) {
                cursor3 = db.rawQuery("SELECT ID, Valid, NOM FROM Hypotheses WHERE eNB = " + enbId, null);
            } else if (plmn == 20815 && enbId < 400000L && enbId > 300000L) {
                cursor3 = db.rawQuery("SELECT ID, Valid, NOM FROM Hypotheses WHERE OP = '" + opGPS + "' AND eNB = " + (enbId + 100000L), null);
            } else if (plmn == 20815 && enbId < 100000L && enbId > 1000L) {
                cursor3 = db.rawQuery("SELECT ID, Valid, NOM FROM Hypotheses WHERE OP = '" + opGPS + "' AND eNB = " + (enbId + 400000L), null);
            } else {
                cursor3 = db.rawQuery("SELECT ID, Valid, NOM FROM Hypotheses WHERE OP = '" + opGPS + "' AND eNB = " + enbId, null);
            }
            int hypothesisId;
            int hypothesisValid;
            String hypothesisName;
            if (cursor3.moveToFirst()) {
                hypothesisId = cursor3.getInt(0);
                hypothesisValid = cursor3.getInt(1);
                hypothesisName = cursor3.getString(2);
            } else {
                hypothesisName = "";
                hypothesisValid = 0;
                hypothesisId = -1;
            }
            cursor3.close();
            // Name priority for a new row: a Collection match gives its name and hide 1, a valid
            // Hypotheses match its name, anything else an empty name.
            if (collectionId != -1) {
                insertCellRecord(type, opGPS, enbId, cellID, tac, accuracy, pci, arfcn, lat, lon, firstDate, 1, collectionName, lastDate);
            } else if (hypothesisId != -1) {
                if (hypothesisValid > 0) {
                    insertCellRecord(type, opGPS, enbId, cellID, tac, accuracy, pci, arfcn, lat, lon, firstDate, 0, hypothesisName, lastDate);
                } else {
                    insertCellRecord(type, opGPS, enbId, cellID, tac, accuracy, pci, arfcn, lat, lon, firstDate, 0, "", lastDate);
                }
            } else {
                insertCellRecord(type, opGPS, enbId, cellID, tac, accuracy, pci, arfcn, lat, lon, firstDate, 0, "", lastDate);
            }
            if (showToast) {
                Intent localIntent = new Intent(this, BroadcastReceiver_Update_Log.class);
                localIntent.putExtra("insert", true);
                localIntent.putExtra("sqlId", -1);
                sendBroadcast(localIntent);
            }
        } else {
            // Decides whether the new reading beats the stored RF. Examples: signal -90 with a
            // position against stored -95, 1 or any positive value rewrites the row, against -85
            // only dates change. Network accuracy 500 against stored 800 or 1 rewrites the row,
            // against 300 or any stored signal only dates change. Accuracy 1, or a negative signal
            // without a position, never rewrites an existing row.
            if ((lat == 0.0 || accuracy >= 0 || recordRf >= accuracy && recordRf <= 0)
                    && (accuracy <= 1 || recordRf <= accuracy && recordRf != 1)) {
                // Mesure pas meilleure : seule la date et les paramètres radio changent
                ContentValues cv = new ContentValues();
                cv.put("LastDate", Integer.valueOf(lastDate));
                // Only with forceInsert are TAC, PCI and channel refreshed, and only with valid
                // values that differ from the stored ones.
                if (forceInsert) {
                    if (tac > 0 && storedTac != tac) {
                        cv.put("TAC", Integer.valueOf(tac));
                    }
                    if (pci >= 0 && storedPci != pci) {
                        cv.put("PCI", Integer.valueOf(pci));
                    }
                    if (arfcn > 0 && arfcn != Integer.MAX_VALUE && storedArfcn != arfcn) {
                        cv.put("ARFCN", Integer.valueOf(arfcn));
                    }
                }
                db.update("Journal", cv, "ID=" + dbID, null);
            } else {
                // The full rewrite keeps the stored name and flag and takes the new position, RF
                // and radio values.
                database.updateJournal(db, dbID, opGPS, tac, enbId, cellID, lat, lon, storedName, accuracy, pci, arfcn,
                        firstDate, lastDate, storedFlag);
            }
            if (showToast) {
                Intent localIntent = new Intent(this, BroadcastReceiver_Update_Log.class);
                localIntent.putExtra("insert", false);
                localIntent.putExtra("sqlId", dbID);
                sendBroadcast(localIntent);
            }
        }
    }

    /**
     * Neighbour information is always cleared; when the given eNB is still the primary one, the
     * stage goes to 0 and both labels read 'Support #' plus supportId plus ' attribué', e.g.
     * 'Support #42 attribué'. The int argument is widened to long for the comparison with lastEnb.
     */
    public void handleCommunicate(int enb) {
        hasNeighborInfo = false;
        if (enb == lastEnb) {
            Log.d(logTag, "communicate : eNB " + enb + " toujours connecté. Mise à jour du cache.");
            analysisStage = 0;
            labelDisplay = bandLabel = "Support #" + supportId + " attribué";
        }
    }

    /**
     * Four PLMN codes map to fixed names; any other positive PLMN below Integer.MAX_VALUE returns
     * its digits and everything else 'aucun'.
     */
    protected String operatorName(int plmn) {
        if (plmn == 20801) {
            return "Orange";
        }
        if (plmn == 20810) {
            return "SFR";
        }
        if (plmn == 20815) {
            return "Free";
        }
        if (plmn == 20820) {
            return "ByTel";
        }
        if (plmn > 0 && plmn != Integer.MAX_VALUE) {
            return String.valueOf(plmn);
        }
        return "aucun";
    }

    /**
     * Needs locationManager from onStartCommand. Without the coarse permission it returns
     * silently; otherwise updates come to this listener with a 3000 ms minimum interval and a 20 m
     * minimum distance.
     */
    public void startNetworkUpdates() {
        if (locationManager.isProviderEnabled("network")) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
                return;
            }
            locationManager.requestLocationUpdates("network", 3000L, 20.0F, this);
        }
    }

    /**
     * statusText reports the outcome: 'Unauthorized' without the fine permission, 'attente fix'
     * once updates are requested with 1000 ms and 12 m minimums, 'Désactivé' when the GPS provider
     * is off.
     */
    public void startGpsUpdates() {
        if (locationManager.isProviderEnabled("gps")) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != 0) {
                statusText = "Unauthorized";
                return;
            }
            locationManager.requestLocationUpdates("gps", 1000L, 12.0F, this);
            statusText = "attente fix";
        } else {
            statusText = "Désactivé";
        }
    }

    // Stopper GPS et réseau
    public void stopLocationUpdates() {
        // One call ends both providers because both were requested with this listener.
        locationManager.removeUpdates(this);
    }

    public boolean isNetworkConnected() {
        // False when there is no active network or it is not connected; this class calls it only
        // before asking the collector to upload.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    public int nowSeconds() {
        // Epoch seconds as int, the time base for every timestamp and freshness check in this
        // class and the journal rows it writes.
        return (int) (System.currentTimeMillis() / 1000L);
    }

    // Met à jour la position d'une entrée si le signal mesuré est meilleur
    protected void updateRecordRf(byte type, int plmn, long enbId, int cellId, int signal, double lat, double lon) {
        // Moves an existing row's position to the new one when the signal is negative and the
        // stored RF is lower or positive: stored -100 with -93 updates, stored 1 updates, stored
        // -90 with -93 does nothing. Rows are matched like in saveCellRecord, and a missing row
        // changes nothing.
        if (enbId < 1L || plmn < 1 || type == 4 && enbId > 1048576L) {
            return;
        }
        String op = MainActivity.operatorLabel(plmn);
        String query;
        if (type == 5) {
            query = "SELECT ID, RF FROM Journal WHERE xG = 5 AND OP = '" + op + "' AND eNB = " + enbId;
        } else if (enbId >= 1031000L && enbId <= 1047500L) {
            query = "SELECT ID, RF FROM Journal WHERE xG = 4 AND eNB = " + enbId + " AND CID = " + cellId;
        } else {
            query = "SELECT ID, RF FROM Journal WHERE xG = 4 AND OP = '" + op + "' AND eNB = " + enbId + " AND CID = " + cellId;
        }
        Cursor cursor = database.getReadableDatabase().rawQuery(query, null);
        int dbId = -1;
        int recordRf = -256;
        if (cursor.moveToFirst()) {
            dbId = cursor.getInt(0);
            recordRf = cursor.getInt(1);
        }
        cursor.close();
        if (dbId > 0 && signal < 0 && (recordRf < signal || recordRf > 0)) {
            database.updateJournalPosition(dbId, lat, lon, signal, nowSeconds(), nowSeconds());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive the ServiceBinder, whose getService hands out this instance.
        return this.binder;
    }

    /**
     * Prepares what updateTask and the receiver rely on: the database helper, the accelerometer
     * probe, one radio monitor chosen by radioLib, the saved settings and the cellInfo and lteInfo
     * arrays. The RADIO_INSTR receiver is registered here and removed in onDestroy.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        database = CellDatabaseHelper.getInstance(getApplicationContext());
        scanManager = new AccelerometerProbe(this);
        // radioLib 1 uses TelephonyMonitor and anything else CellInfoMonitor. Exactly one of
        // them is non-null, and refreshRadioInfo checks them in that order.
        if (MainActivity.radioLib == 1) {
            wcdmaSource = new TelephonyMonitor(this, MainActivity.dualSim, MainActivity.simSlot);
        } else {
            lteSource = new CellInfoMonitor(this, MainActivity.dualSim, MainActivity.simSlot);
        }
        this.savedSimSlot = MainActivity.simSlot;
        this.savedDualSim = MainActivity.dualSim;
        this.savedRadioSetting = MainActivity.radioLib;
        gpsLat = 0.0;
        gpsLon = 0.0;
        statusText = "init";
        this.lastCellId = -1L;
        this.pendingEnbId = 0L;
        infoText = "";
        cellInfo = new int[13];
        lteInfo = new int[12];
        opName = "";
        cellInfo[3] = this.plmn;

        IntentFilter filter = new IntentFilter();
        filter.addAction("RADIO_INSTR");
        registerReceiver(this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // cmd 224 switches location mode for the current eco setting, 222 rebuilds the
                // monitor only when dual-SIM, slot or radio library changed, and 223 always
                // rebuilds it; any other value is ignored.
                int cmd = intent.getIntExtra("cmd", -1);
                if (cmd != 222 && cmd != 223) {
                    if (cmd == 224) {
                        // Eco mode keeps network updates only and drops the GPS position; leaving
                        // it restarts GPS, drops the network position and sets lastFixSec to 0, so
                        // the first new GPS position clears the name cache.
                        if (MainActivity.ecoMode) {
                            stopLocationUpdates();
                            startNetworkUpdates();
                            gpsLat = 0.0;
                            statusText = "Ø  (ECO)";
                        } else {
                            lastFixSec = 0;
                            startGpsUpdates();
                            netLat = 0.0;
                        }
                    }
                } else {
                    // Recréer la source radio si les réglages ont changé
                    if (MainActivity.dualSim != savedDualSim || MainActivity.simSlot != savedSimSlot
                            || MainActivity.radioLib != savedRadioSetting || cmd == 223) {
                        // The type and PLMN slots go back to their start values so readers stop
                        // showing the old cell before the new monitor reports.
                        int[] info = cellInfo;
                        if (info != null) {
                            info[2] = 0;
                            info[3] = -4;
                        }
                        if (lteSource != null) {
                            lteSource.reset();
                            lteSource = null;
                        }
                        if (wcdmaSource != null) {
                            wcdmaSource.reset();
                            wcdmaSource = null;
                        }
                        savedSimSlot = MainActivity.simSlot;
                        savedDualSim = MainActivity.dualSim;
                        savedRadioSetting = MainActivity.radioLib;
                        if (MainActivity.radioLib == 1) {
                            wcdmaSource = new TelephonyMonitor(context, MainActivity.dualSim, MainActivity.simSlot);
                        } else {
                            lteSource = new CellInfoMonitor(context, MainActivity.dualSim, MainActivity.simSlot);
                        }
                    }
                    // Runs for 222 and 223 even without a rebuild, so the next tick redoes the
                    // cell-change path and its lookup.
                    enbRef = 0;
                    lastCellSent = 0L;
                }
            }
        }, filter);
    }

    @Override
    public void onDestroy() {
        // Teardown order: the handler loop is stopped before the monitors are reset, and the
        // pending best points are flushed through saveCellRecord before
        // CellDatabaseHelper.closeInstance releases the database.
        MainActivity.running = false;
        Log.d(logTag, "STOP");
        MainActivity.recordTraces = false;
        MainActivity.ecoMode = false;
        try {
            unregisterReceiver(this.receiver);
        } catch (IllegalArgumentException e) {
            Log.e(this.logTag, "catch IllegalArgumentException unregisterReceiver");
        }
        Handler localHandler = handler;
        if (localHandler != null) {
            localHandler.removeCallbacksAndMessages(null);
        }
        // Same position choice as in updateRadioState: a network position is used when the
        // snapshot has no GPS position.
        if (pendingLat == 0.0 && lastNetLat != 0.0) {
            saveCellRecord(pendingType, pendingPlmn, pendingEnbId, pendingPci, pendingOp, lastNetAccuracy, pendingCellPci,
                    pendingBand, lastNetLat, lastNetLon, pendingTime, nowSeconds(), true, false);
        } else {
            saveCellRecord(pendingType, pendingPlmn, pendingEnbId, pendingPci, pendingOp, signalMark, pendingCellPci,
                    pendingBand, pendingLat, pendingLon, pendingTime, nowSeconds(), true, false);
        }
        // The second-SIM snapshot is flushed only when dual SIM is on; a zero pendingLcid makes
        // the call return at once.
        if (MainActivity.dualSim) {
            saveCellRecord(pendingLcidType, pendingEnb, pendingLcid, pendingCid, pendingRf, lastLcidSignal, lcidPci, lcidRf,
                    pendingLatSnap, pendingLonSnap, lcidTime, nowSeconds(), true, false);
        }
        if (this.locationManager != null) {
            stopLocationUpdates();
        }
        if (this.lteSource != null) {
            this.lteSource.reset();
        }
        if (this.wcdmaSource != null) {
            this.wcdmaSource.reset();
        }
        this.scanManager.unregister();
        sendCollectorState(false);
        CellDatabaseHelper.closeInstance();
        if (Build.VERSION.SDK_INT >= 26) {
            stopForeground(true);
        } else {
            notificationManager.cancel(0);
        }
        // The static fields are set to a stopped state so anything still reading them shows a
        // stopped service.
        opName = "Service arrêté";
        analysisStage = -1;
        cellInfo[2] = 0;
        lteInfo[2] = 0;
        distanceText = "";
        rangeText = "";
        labelOp = "";
        speed = 0.0F;
        statusText = "Stop";
        // The last position is saved unless baseLat still equals 48.8534. The saved map position
        // is reset to 0.
        if (MainActivity.baseLat != 48.8534) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString("latBase", String.valueOf(MainActivity.baseLat));
            editor.putString("lonBase", String.valueOf(MainActivity.baseLon));
            editor.putFloat("map_latSaved", 0.0F);
            editor.putFloat("map_lonSaved", 0.0F);
            editor.apply();
        }
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Network positions under 2200 m accuracy are kept, rounded to 5 decimals with their
        // rounded accuracy; coarser ones clear the position and store 2147483646.
        if (location.getProvider().equals("network")) {
            if ((netAccuracy = (int) (location.getAccuracy() + 0.5)) < 2200) {
                netLat = Math.round(location.getLatitude() * 100000.0) / 100000.0;
                netLon = Math.round(location.getLongitude() * 100000.0) / 100000.0;
                this.netFixSec = nowSeconds();
            } else {
                netLat = 0.0;
                netLon = 0.0;
                netAccuracy = 2147483646;
            }
        } else {
            // Position rounded to 5 decimals, so 48.856613 becomes 48.85661, and accuracy to one
            // decimal; baseLat and baseLon follow every GPS position, even an imprecise one.
            gpsLat = location.getLatitude();
            gpsLon = location.getLongitude();
            this.lastAccuracy = Math.round(location.getAccuracy() * 10.0F) / 10.0F;
            gpsLat = Math.round(gpsLat * 100000.0) / 100000.0;
            gpsLon = Math.round(gpsLon * 100000.0) / 100000.0;
            // lastFixSec 0 means no precise position since start or since eco mode was left, so
            // cached neighbour names found around an older base position are dropped.
            if (this.lastFixSec == 0) {
                clearNameCache();
            }
            MainActivity.baseLat = gpsLat;
            MainActivity.baseLon = gpsLon;
            float accuracy = this.lastAccuracy;
            // Up to 40 m the position counts as precise: it refreshes both time markers, which
            // keeps updateTask from clearing it or pausing updates, and may add a Stumbler point.
            if (accuracy <= 40.0F) {
                statusText = "OK";
                this.lastFixSec = nowSeconds();
                this.lastLocSec = nowSeconds();
                if (MainActivity.stumblerEnabled || MainActivity.recordTraces) {
                    recordStumbledCell();
                }
            } else {
                // Fix imprécis : conservé comme position approximative
                netLat = gpsLat;
                netLon = gpsLon;
                // Example: accuracy 55.3 becomes netAccuracy 55 with netFixSec now, so the point
                // serves as a network position for up to 30 s.
                netAccuracy = (int) (accuracy + 0.5);
                this.netFixSec = nowSeconds();
                gpsLat = 0.0;
                gpsLon = 0.0;
                this.lastAccuracy = 0.0F;
                statusText = "Imprécis";
            }
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Losing GPS is shown as 'Désactivé'; a disabled network provider is ignored.
        if (provider.equals("gps")) {
            statusText = "Désactivé";
            // This also stops the network updates, which go on without GPS.
            stopLocationUpdates();
            startNetworkUpdates();
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Eco mode keeps GPS off even when the provider comes back.
        if (provider.equals("gps") && !MainActivity.ecoMode) {
            statusText = "init";
            startGpsUpdates();
        }
    }

    /**
     * Builds the foreground notification, starts location updates, the accelerometer probe and the
     * main-looper loop, then sets running and starts the collector. onCreate must have run first,
     * because this reads database and scanManager.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Below API 24 updateNotification never refreshes the notification, so its text stays this
        // fixed message.
        if (Build.VERSION.SDK_INT < 24) {
            this.notifText = "Pas de connexion exploitable";
        }
        if (Build.VERSION.SDK_INT >= 26) {
            // Bouton d'arrêt dans la notification
            Intent actionIntent = new Intent(this, BroadcastReceiver_Notif.class);
            actionIntent.setAction("STOP_ACTION");
            actionIntent.putExtra(Notification.EXTRA_NOTIFICATION_ID, 0);
            PendingIntent stopIntent = PendingIntent.getBroadcast(this, 0, actionIntent, PendingIntent.FLAG_IMMUTABLE);
            // The channel id must match the one given to the builder; creating a channel that
            // already exists leaves it unchanged.
            NotificationChannel channel = new NotificationChannel("my_channel_01", "Cartographie",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            notificationBuilder = new Notification.Builder(this, "my_channel_01")
                    .setSmallIcon(R.drawable.ic_notif_ea)
                    .setOngoing(true)
                    .setContentTitle("Enregistrement en cours")
                    .setContentText(notifText)
                    .setChannelId("my_channel_01")
                    .setOnlyAlertOnce(true)
                    .addAction(R.drawable.ic_notif_ea, "Arrêter et quitter", stopIntent);
        } else {
            notificationBuilder = new Notification.Builder(this)
                    .setSmallIcon(R.drawable.ic_notif_ea)
                    .setOngoing(true)
                    .setOnlyAlertOnce(true)
                    .setContentTitle("Enregistrement en cours")
                    .setContentText(notifText);
        }
        notification = notificationBuilder.build();
        if (Build.VERSION.SDK_INT >= 24) {
            // Ouverture de l'application au clic sur la notification
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(contentIntent);
        }
        // From API 31 starting in the foreground can be refused; the service then shows a toast
        // and calls stopSelf.
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                startForeground(1, notification);
            } catch (ForegroundServiceStartNotAllowedException ex) {
                ex.printStackTrace();
                Toast.makeText(this, "Activité en arrière-plan désactivé dans les paramètres de la batterie",
                        Toast.LENGTH_LONG).show();
                stopSelf();
            }
        } else {
            startForeground(1, notification);
        }
        // locationManager is set before any start call, because startGpsUpdates and
        // startNetworkUpdates use it without a null check.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!MainActivity.ecoMode) {
            startGpsUpdates();
        } else {
            statusText = "Ø (ECO)";
        }
        startNetworkUpdates();
        scanManager.register();
        // Setting the marker now gives GPS 45 s to deliver a precise position before updateTask
        // pauses location updates.
        lastLocSec = nowSeconds();
        // navBadgeCount starts from the database count.
        MainActivity.navBadgeCount = database.countRecentJournal();
        (handler = new Handler(Looper.getMainLooper())).post(updateTask);
        MainActivity.running = true;
        Log.v(logTag, "START");
        sendCollectorState(true);
        return super.onStartCommand(intent, flags, startId);
    }

    protected void updateNotification(String title, String content) {
        // Does nothing until onStartCommand sets running, and nothing below API 24.
        if (!MainActivity.running) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 24) {
            // The icon comes from chooseSignalIcon or the resets in updateRadioState; id 1 is the
            // id given to startForeground.
            notificationBuilder.setSmallIcon(iconRes);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(content);
            notificationManager.notify(1, notification);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    private class CellLookupTask extends AsyncTask<Void, Void, Void> {
        int plmn;
        int enb;
        int cellIdLow;
        int tac;
        boolean invalidateCache;
        boolean deferDbUpdate;
        boolean doNeighborSearch;

        @Override
        protected Void doInBackground(Void... params) {
            if (invalidateCache) {
                MainActivity.stumblerEnabled = false;
                opName = "";
                bandLabel = "";
                rawLabel = "";
                labelDisplay = "";
                distanceText = "";
                if (!deferDbUpdate) {
                    labelOp = "";
                    rangeText = "";
                }
            }
            HypothesisAnalyzer analyzer = new HypothesisAnalyzer(Service_Radio.this);
            analyzer.plmn = plmn;
            analyzer.enbId = enb;
            analyzer.sectorId = cellIdLow;
            analyzer.tac = tac;
            analyzer.skipLookup = deferDbUpdate;
            analyzer.wildcardOperator = doNeighborSearch;
            Thread thread = new Thread(analyzer, "Src_Analytics_eNbTr");
            thread.start();
            try {
                thread.join();
                if (!invalidateCache) {
                    todoNote = "TODO";
                    return null;
                }
                opName = analyzer.status;
                analysisStage = analyzer.stage;
                towerLat = analyzer.latitude;
                towerLon = analyzer.longitude;
                supportId = analyzer.supportId;
                bandLabel = analyzer.summaryLine;
                labelDisplay = analyzer.summaryDetail;
                hasNeighborInfo = analyzer.needsSync;
                isRecognized = analyzer.ambiguous;
                rawLabel = analyzer.ambiguityNote;
                // With deferDbUpdate the estimate, nmSupportId, cellStatus and marker fields keep
                // their previous values.
                if (!deferDbUpdate) {
                    labelOp = analyzer.enbName;
                    towerLatF = analyzer.cacheLatitude;
                    towerLonF = analyzer.cacheLongitude;
                    nmSupportId = analyzer.nmSupportId;
                    cellStatus = analyzer.nmFlag;
                    markerLat = analyzer.markerLatitude;
                    markerLon = analyzer.markerLongitude;
                }
                // A collision reported by a lookup that is not deferred empties the neighbour-name
                // cache.
                if (!deferDbUpdate && analyzer.collision) {
                    clearNameCache();
                }
                if (deferDbUpdate && hasNeighborInfo) {
                    cellLogged = false;
                    clearNameCache();
                }
                if (!cellLogged) {
                    if (analysisStage != 0) {
                        if (supportId == -1 || isRecognized) {
                            cellLogged = true;
                        }
                    }
                }
                // recordCount restarts from analyzer.taPoints, and below 8 the Stumbler option is
                // switched on so precise positions start adding points. Example: with 3, one
                // recorded point makes recordCount 4 and triggers the extra broadcast.
                recordCount = analyzer.taPoints;
                if (analyzer.taPoints < 8) {
                    MainActivity.stumblerEnabled = true;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Arguments follow the field order; the last three are the flags described on the class.
         */
        private CellLookupTask(int plmn, int enb, int cellIdLow, int tac,
                               boolean invalidateCache, boolean deferDbUpdate, boolean doNeighborSearch) {
            this.plmn = plmn;
            this.enb = enb;
            this.cellIdLow = cellIdLow;
            this.tac = tac;
            this.invalidateCache = invalidateCache;
            this.deferDbUpdate = deferDbUpdate;
            this.doNeighborSearch = doNeighborSearch;
        }
    }

    /**
     * Handed out by onBind; getService is package-private, so only classes in this package can
     * reach the instance through it.
     */
    public class ServiceBinder extends Binder {
        Service_Radio getService() {
            return Service_Radio.this;
        }
    }
}
