/*
 * Runs the app's main screen and also holds a large set of public static fields and helpers that
 * other classes read. On creation it reads the build code and device model, wires the toolbar,
 * drawer and navigation, and loads preferences. Loading preferences runs build migrations when the
 * stored build is older. Then it checks permissions and reads the SIM subscriptions to choose
 * operatorName, and shows either the radio page or a permissions page. onStart starts or binds the
 * radio service and registers a close receiver, and onStop undoes both. Menu and drawer items
 * route to fragments, activities or dialogs such as search and the cell-id calculator. The static
 * helpers cover date, distance, bearing and operator-code formatting, cell-id arithmetic, and
 * lookups in per-operator neighbour files and the helper databases.
 */
package fr.welvaro.enb4g;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import app.analytics.WebMapFragment;
import app.analytics.OperatorConstants;
import app.analytics.SubscriptionUtils;
import app.analytics.CellDatabaseHelper;
import app.analytics.AnfrDatabaseHelper;
import app.analytics.JournalTabsFragment;
import app.analytics.SysLogFragment;

/**
 * Registers itself as the drawer's item listener in setupNavigation, so onNavigationItemSelected
 * receives every drawer tap.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    public static boolean initFlag = true;
    public static boolean notificationsDefault = true;

    /**
     * Both are read from preferences in loadPreferences and default to false when never stored.
     */
    public static boolean sharePosWebOk, sharePosAltiOk;

    public static boolean optionFlag;
    public static boolean towerCollector;
    public static boolean autoTcUp;
    /**
     * loadPreferences replaces this with the stored value, and resets it to 150 when it falls
     * outside 40..400. A stored 50 is kept but flags the settings badge with "!" because it is
     * below 55.
     */
    public static int radioAcqDelayMs = 150;
    public static float minRDeltaForSync = 4.5f;

    public static String navigationApp;
    private final String logTag = "[EA] Main_Activity ";
    /**
     * Cleared by the quit menu item just before the service is stopped and the activity finishes.
     */
    public static boolean running;
    public static boolean initDone;

    /**
     * Set in onCreate to the helper's shared instance. migrateFromBuild declares a local of the
     * same name, so its helpers never touch this field.
     */
    public static CellDatabaseHelper cellDatabase;

    /**
     * Starts at -1, and updateExportBadge blanks the badge for anything under 5, so the export
     * item shows nothing until the count is set to 5 or more.
     */
    public static int navBadgeCount = -1, navBadge;

    public static ArrayList<Short> shortList;
    public static short[][] bandTable;
    public static int[][] channelTable;

    /**
     * Holds 0 or 1, picked in loadPreferences from the "libRadio" preference or, when that is "0",
     * from API level, model name and SoC vendor.
     */
    public static byte radioLib;
    /**
     * Filled by radioConnection when the bind completes. sendRadioCommand dereferences it only
     * while serviceBound is true.
     */
    private static Service_Radio radioService;
    /**
     * Static, so it survives activity recreation; onStart checks it to avoid binding twice, and
     * onStop and stopRadioService clear it after unbinding.
     */
    private static boolean serviceBound;

    public static double minRDelta = 1.85;
    public static double minRho = 0.7;
    public static short eaD2dThreshold = 160;

    public static String deviceId = "";
    public static String pseudo = "";
    public static boolean ftpEaId, ftpBtrnc, ftpEnbMl;
    public static boolean uploadEa;
    /**
     * onCreate forces this back to 1 on every creation. onPrepareOptionsMenu hides the stumbler
     * item only when it is below 1.
     */
    public static byte stumblerLevel = 1;
    public static boolean stumblerEnabled;
    public static boolean recordTraces; // RECORD_TRACES_ON/OFF de BroadcastReceiver_External
    public static boolean stumblerRequireTa;
    public static boolean hudEnabled;
    /**
     * Filled by checkPermissionStates and updated by onRequestPermissionsResult. onCreate and
     * onStart start the radio service only when both location and phone state are granted.
     */
    public static boolean locationGranted, backgroundLocationGranted, phoneStateGranted, notificationsGranted;
    public static boolean dualSim, auxFlag, dualMonitor;
    /**
     * 0 or 1, parsed from the "simSlot" preference. readSimInfo uses it only when dualSim is set,
     * to pick which slot's code decides operatorName.
     */
    public static byte simSlot;
    /**
     * "00000" means no active subscription was seen in that slot. readSimInfo resets both codes
     * and names at the start of every permitted call.
     */
    public static String sim0Code = "00000", sim1Code = "00000";
    public static String sim0Name = "vide", sim1Name = "vide";
    static String deviceModel;
    public static String socVendor;
    public static String appVariant = "REL", systemInfo = "";
    private static int themeMode;
    /**
     * Package versionCode read in onCreate. loadPreferences compares it with the stored
     * "prefsBuild" to decide whether migrations run.
     */
    static int buildCode;
    public static boolean pendingFlag;
    /**
     * readDbVersion overwrites this with the date string from the Version table, or "-1" when the
     * table is missing or empty.
     */
    public static String versionString = "-1";
    /**
     * refreshDbStatus sets this to true when an operator's version info, MLS file or NTM file is
     * missing, and to false otherwise.
     */
    public static boolean downloadNeeded = true;
    /**
     * -1 until readDbVersion finds a Version row. hasVersionInfo treats only values above 0 as
     * present.
     */
    public static int dbVersionCode = -1;
    /**
     * Stays at "Autre" until readSimInfo sees one of the four recognised network codes. Other
     * codes leave the previous value unchanged, and operatorCodeFromName maps "Autre" to 0.
     */
    public static String operatorName = "Autre";
    public static boolean syncFlag;
    /**
     * loadPreferences overwrites these only while baseLat still equals this default and the stored
     * latitude parses to a non-zero value.
     */
    public static double baseLat = 48.8534, baseLon = 2.3488; // par défaut à Paris
    public static boolean noStandBy; // ne pas verrouiller l'écran quand inactif
    public static boolean sharePosWebAsked;
    public static boolean nmEnabled; // Application de la table NeighborMap
    public static boolean nmMissing, cellInfoRead, radioFragmentActive;
    public static boolean ecoMode, weatherEnabled, showWrenchIcon;
    public static int screenOffMode;
    public static int collSortType;
    /**
     * Set in loadPreferences from the "taConvert" index into R.array.listArray1. formatDistance
     * multiplies a TA count by it.
     */
    public static int metersPerTa = 78;
    /**
     * Unix seconds read from preferences in loadPreferences. Migration to build 101 seeds the
     * first two with a fixed date.
     */
    public static int lastEaUp, lastBtUp, lastEmUp;

    public static int mlsModifiedSec; // dernière modif fichier MLS téléchargé
    /**
     * loadPreferences sets it to 22 plus the stored offset, so it normally lies in 22..32, the
     * range offered by the calculator's spinner.
     */
    public static byte gnbOffset; // nombre de bits gNodeB id

    public static String anfrUpdateLabel = "";
    public static int lastUpdateCheck;
    public static String[] serverNmEaDates;
    public static ArrayList<String> cachedNames;
    public static ArrayList<Float> cachedLatitudes;
    public static ArrayList<Float> cachedLongitudes;
    public static ArrayList<Integer> cachedCellIds;
    public static ArrayList<Integer> cachedSupportIds;
    public static ArrayList<Byte> cachedFlags;
    /**
     * Static so onBackPressed and onNavigationItemSelected can close it; setupDrawer assigns it
     * after setContentView.
     */
    public static DrawerLayout drawerLayout;

    /**
     * Created in onCreate; sectorIndex calls operatorForCell on it, so sectorIndex must not run
     * before onCreate.
     */
    private OperatorConstants operatorConstants;

    private Toolbar toolbar;
    private NavigationView navigationView;

    /**
     * Holds the receiver registered in onStart, so onStop unregisters that same instance.
     */
    private BroadcastReceiver closeReceiver;

    // SEARCH DIALOG persistant
    private String dialogOperator = null, dialogValue = null;
    /**
     * These three survive between openings of the search dialog because they are instance fields.
     * A reopened dialog shows the last operator, text and spinner row, and dialogValue is written
     * by runSearch.
     */
    private int dialogOperatorIndex = -1;

    /**
     * Binding callbacks for Service_Radio, shared by onStart, startRadioService, onStop and
     * stopRadioService.
     */
    private final ServiceConnection radioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName c, IBinder service) {
            // Cast needed because the service's binder is a Service_Radio.ServiceBinder.
            radioService = ((Service_Radio.ServiceBinder) service).getService();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName c) {
            // Called when the service process goes away without an unbind. Clearing the flag makes
            // sendRadioCommand a no-op and lets onStart bind again.
            serviceBound = false;
        }
    }; // radio ServiceConnection

    /**
     * Copies every row of the legacy JournalNew table into the journal through insertJournal,
     * reading columns by position 1..13, so that table's column order must not change. Returns at
     * once when JournalNew is absent. A null helper is replaced by a new one. Any exception other
     * than NumberFormatException aborts the whole copy and shows a toast.
     */
    public void migrateJournal(CellDatabaseHelper c) {
        if (c == null) c = new CellDatabaseHelper(this);
        if (!c.tableExists("JournalNew")) {
            return;
        }

        Toast.makeText(this, "Mise à jour des logs. Ne pas interrompre", Toast.LENGTH_LONG).show();

        try {
            SQLiteDatabase dbLegacy = c.getWritableDatabase();

            Cursor journalCursor;
            journalCursor = dbLegacy.rawQuery("SELECT * FROM JournalNew ORDER BY ID ASC", null);

            int i = 0;
            String operator, eaZone;
            double eaLat, eaLon;

            int eNB, CID, PCI, TAC, phoneType;
            int eChannel, stnbw, stnch, eBW;

            if (journalCursor.getCount() > 0) {
                while (journalCursor.moveToNext()) {
                    try {
                        eNB = journalCursor.getInt(1);
                        operator = journalCursor.getString(2);
                        CID = journalCursor.getInt(3);
                        PCI = journalCursor.getInt(4);
                        TAC = journalCursor.getInt(5);
                        eaLat = journalCursor.getDouble(6);
                        eaLon = journalCursor.getDouble(7);
                        eaZone = journalCursor.getString(8);
                        phoneType = journalCursor.getInt(9);
                        eChannel = journalCursor.getInt(10);
                        stnbw = journalCursor.getInt(11);
                        stnch = journalCursor.getInt(12);
                        eBW = journalCursor.getInt(13);

                        // Any phone type above 2 is stored as 1, so a legacy value of 3 becomes 1.
                        if (phoneType > 2) phoneType = 1;

                        // insertJournal gets "" instead of null for a missing zone.
                        if (eaZone == null) eaZone = "";

                        // arrondi GPS
                        double latRounded = Math.round(eaLat * 10000.0) / 10000.0;
                        double lonRounded = Math.round(eaLon * 10000.0) / 10000.0;

                        i++;
                        // The first argument is always 4 here, and eChannel fills two parameter
                        // slots. The counter is incremented before the insert, so the logged count
                        // includes rows whose insert fails later.
                        c.insertJournal(4, operator, TAC, CID, PCI,
                                latRounded, lonRounded, eaZone,
                                phoneType, stnbw, stnch, eChannel, eChannel, eBW, eNB);

                    } catch (NumberFormatException e) {
                        Log.w(logTag, "import CSV : NumberFormatException, skip line !");
                    }
                } // while lines
            }
            Log.v(logTag, i + " logs transférés");

            journalCursor.close();
            // The helper is closed at the end, including one passed in by the caller.
            c.close();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Erreur", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses mkdir rather than mkdirs, so only one level is created and the parent (the external
     * files directory) must already exist. An existing folder is left as is.
     */
    protected void ensureDirectory(String fname) {
        File mFolder;

        mFolder = new File(this.getExternalFilesDir(null) + File.separator + fname);
        if (!mFolder.exists()) {
            if (!mFolder.mkdir()) {
                Toast.makeText(this, "Erreur lors de la création du répertoire", Toast.LENGTH_LONG).show();
                Log.e(logTag, "Erreur lors de la création du répertoire");
            }
        }
    }

    // migrations entre builds
    protected void migrateFromBuild(int from) {
        // Each block runs when the update crosses its build: from < N <= buildCode. The blocks are
        // in ascending order, so a jump over several builds applies them all in sequence. For
        // example, from 150 to 175 runs the 152 and 155 blocks, but not the 173 block, which also
        // needs from above 167.
        Log.i(logTag, "Update from build " + from + " -> " + buildCode + " !");
        AlertDialog.Builder alertDialog;
        SharedPreferences settings;
        SQLiteOpenHelper cellDatabase;
        int i;

        // BUILD 101
        if (buildCode >= 101 && from < 101) {
            // Removes four per-operator CSV files from the Databases folder. delete() results are
            // ignored, so files that are already gone are fine.
            File mFolder = this.getExternalFilesDir(null);
            Objects.requireNonNull(mFolder);
            String mPath = mFolder.getAbsolutePath();
            File oldAnfrFile1l1 = new File(mPath + "/Databases/ANFR_1L_20801.csv");
            File oldAnfrFile1l2 = new File(mPath + "/Databases/ANFR_1L_20810.csv");
            File oldAnfrFile1l3 = new File(mPath + "/Databases/ANFR_1L_20815.csv");
            File oldAnfrFile1l4 = new File(mPath + "/Databases/ANFR_1L_20820.csv");
            oldAnfrFile1l1.delete();
            oldAnfrFile1l2.delete();
            oldAnfrFile1l3.delete();
            oldAnfrFile1l4.delete();

            // OSM tuiles
            String cacheDir = this.getCacheDir().getAbsolutePath();
            File tuilesDir = new File(cacheDir, "/osmdroid/tile");
            if (tuilesDir.isDirectory()) {
                String[] children = tuilesDir.list();
                for (i = 0; i < Objects.requireNonNull(children).length; i++) {
                    new File(tuilesDir, children[i]).delete();
                }
            }
            settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            // The next call to loadPreferences reads these seeded values into lastEaUp and
            // lastBtUp.
            editor.putInt("lastEaUp", 1609459200); // default value : 01/01/2021 00:00
            editor.putInt("lastBtUp", 1609459200);
            editor.apply();
        } // v101

        // BUILD 110
        if (buildCode >= 110 && from < 110) {
            // Passing null as the where clause sets column Type to "4" on every row of the
            // Collection table.
            cellDatabase = new CellDatabaseHelper(this);
            SQLiteDatabase db = cellDatabase.getWritableDatabase();
            ContentValues data = new ContentValues();
            data.put("Type", "4");
            db.update("Collection", data, null, null);
            cellDatabase.close();
        }

        // BUILD 119
        if (buildCode >= 119 && from < 119) {
            settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            // "0" makes loadPreferences choose the follow-system night mode.
            editor.putString("theme", "0");
            editor.apply();
        }

        // BUILD 137
        if (buildCode == 137 && from < 137) {
            alertDialog = new AlertDialog.Builder(this);
            alertDialog.setCancelable(true); // allow cancel
            alertDialog.setIcon(R.drawable.ic_action_info);
            alertDialog.setTitle("info");
            alertDialog.setMessage("Si l'application présente des dysfonctionnements ou alors que les info radio ne sont pas correctement lues, contactez moi via Twitter (@app_support) ou mail: support@mail.example afin de résoudre le problème.\n\nLes coordonnées sont disponibles dans la section Aide.\n\nLe compte Twitter @app_support permet de rester informé.");
            alertDialog.setPositiveButton("Fermer", null);
            alertDialog.show();
        }

        // BUILD 140
        // suppression des fichiers logcat et dossier associé
        if (buildCode >= 140 && from < 140) {
            File mFolder = this.getExternalFilesDir(null);
            Objects.requireNonNull(mFolder);
            String mPath = mFolder.getAbsolutePath();
            // Files are deleted first because File.delete cannot remove a non-empty directory.
            // Nested subfolders would keep the folder in place.
            File logcatDir = new File(mPath, "/logcat");
            if (logcatDir.isDirectory()) {
                String[] children = logcatDir.list();
                for (i = 0; i < Objects.requireNonNull(children).length; i++) {
                    new File(logcatDir, children[i]).delete();
                }
                logcatDir.delete();
            }
        }

        // BUILD 143
        // suppression des anciens fichiers NTM
        if (buildCode >= 143 && from < 143) {
            File mFolder = this.getExternalFilesDir(null);
            Objects.requireNonNull(mFolder);
            String mPath = mFolder.getAbsolutePath();

            // Deletes the older EA and NM neighbour files for the four network codes and the 99999
            // code. The current files use the NmEa_ prefix, which readNtmEntry and ntmFileExists
            // look for.
            File oldNtm1 = new File(mPath + "/Databases/EA_20801.ntm");
            File oldNtm2 = new File(mPath + "/Databases/EA_20810.ntm");
            File oldNtm3 = new File(mPath + "/Databases/EA_20815.ntm");
            File oldNtm4 = new File(mPath + "/Databases/EA_20820.ntm");
            oldNtm1.delete();
            oldNtm2.delete();
            oldNtm3.delete();
            oldNtm4.delete();

            oldNtm1 = new File(mPath + "/Databases/NM_1L_20801.ntm");
            oldNtm2 = new File(mPath + "/Databases/NM_1L_20810.ntm");
            oldNtm3 = new File(mPath + "/Databases/NM_1L_20815.ntm");
            oldNtm4 = new File(mPath + "/Databases/NM_1L_20820.ntm");
            File oldNtm5 = new File(mPath + "/Databases/NM_1L_99999.ntm");
            oldNtm1.delete();
            oldNtm2.delete();
            oldNtm3.delete();
            oldNtm4.delete();
            oldNtm5.delete();

        }

        // BUILD 152 migration Journal si besoin
        if (buildCode >= 152 && from < 152) {

            // Passing null makes migrateJournal create and later close its own helper.
            migrateJournal(null);
        }

        // Build 155 suppression des doublons du journal
        if (buildCode >= 155 && from < 155) {

            cellDatabase = new CellDatabaseHelper(this);
            // Keeps only the row with the lowest ID for each (eNB, CID) pair. If IDs 3, 7 and 9
            // share eNB 100 and CID 1, rows 7 and 9 are deleted and 3 is kept.
            String sqlDeleteDuplicates = "DELETE FROM Journal WHERE ID NOT IN (SELECT MIN(ID) FROM Journal GROUP BY eNB, CID)";
            try {
                SQLiteDatabase db = cellDatabase.getWritableDatabase();
                db.execSQL(sqlDeleteDuplicates);
                cellDatabase.close();
            } catch (SQLException sqlException) {
                sqlException.printStackTrace();
            }

        }

        // Build 173 - Réinit variable radioLib
        if (buildCode >= 173 && from < 173 && from > 167) {
            settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("libRadio", "0");
            editor.apply();
        }

        // Recording the build makes the next start see prefsBuild equal to buildCode, so none of
        // these blocks runs twice.
        savePrefsBuild();
    } // MigrateFromBuild()

    /**
     * Called on first run, when no build is stored, and after migrations. Each call also rewrites
     * the changelog copy in the external files folder.
     */
    private void savePrefsBuild() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("prefsBuild", buildCode);
        editor.apply();
        copyChangelog();
    }

    /**
     * From API 23 on, permissions are checked at runtime. Before 33 no runtime notification
     * permission exists, so the notification setting is read instead. backgroundLocationGranted is
     * set here only on older APIs. On newer ones only onRequestPermissionsResult changes it.
     */
    public void checkPermissionStates() {
        if (Build.VERSION.SDK_INT >= 23) {
            locationGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            phoneStateGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            if (Build.VERSION.SDK_INT >= 33) {
                notificationsGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
            } else
                notificationsGranted = NotificationManagerCompat.from(this).areNotificationsEnabled();
        } else {
            // android 5 et avant
            backgroundLocationGranted = true;
            locationGranted = true;
            phoneStateGranted = true;
            notificationsGranted = true;
        }
    }

    /**
     * The order of steps matters. The toolbar must exist before the drawer toggle is built, and
     * navigationView must be set before loadPreferences writes badges into it. Permission flags
     * are read before loadPreferences and readSimInfo use them. buildCode and deviceModel are set
     * before loadPreferences compares builds and picks radioLib.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        cellDatabase = CellDatabaseHelper.getInstance(getApplicationContext());

        buildCode = getPackageInfoSafe().versionCode;

        String androidVer = Build.VERSION.RELEASE;
        deviceModel = Build.MODEL;
        // Spaces and underscores become hyphens, so a model string "Model X_1" becomes
        // "Model-X-1".
        deviceModel = deviceModel.replace(" ", "-");
        deviceModel = deviceModel.replace("_", "-");
        if (Build.VERSION.SDK_INT >= 31) {
            // Build.SOC_MANUFACTURER exists only from API 31. On older devices socVendor stays
            // null, which loadPreferences checks before matching it.
            socVendor = Build.SOC_MANUFACTURER;
        }
        Log.i(logTag, "Android " + androidVer + " - Model " + deviceModel);
        Log.v(logTag, "Version " + getPackageInfoSafe().versionName + " - Build " + buildCode);

        operatorConstants = new OperatorConstants();

        initDone = true;
        setupToolbar();
        setupDrawer();
        setupNavigation();
        checkPermissionStates();
        loadPreferences();

        ensureDirectory("Exports");
        ensureDirectory("Databases");
        ensureDirectory("Snapshots");

        // Reads the SIM and shows the radio page only with both permissions. Otherwise
        // PermissionsFragment takes the content frame.
        if (locationGranted && phoneStateGranted) {
            readSimInfo();
            showDefaultPage();
        } else {
            replaceFragment(new PermissionsFragment());
        }

        // After readSimInfo, so operatorName is the SIM's operator when it is one of the four named
        // ones.
        if (mlsFileExists(this, operatorCodeFromName(operatorName)))
            mlsModifiedSec = fileAgeSeconds(this, "/Databases/MLS_" + operatorCodeFromName(operatorName) + "_LTE.csv");

        // Resets any earlier level on each creation, which keeps the stumbler menu item visible.
        stumblerLevel = 1;
    } // onCreate ()

    /**
     * On every start with both permissions granted, starts the service if it is not yet running,
     * or binds to the running one if not bound. A fresh close receiver is registered each time,
     * and onStop removes it. Any "ACTION_CLOSE" broadcast reaching it finishes the activity. Then
     * the database badge and the export badge are refreshed.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (locationGranted && phoneStateGranted) {
            if (!isServiceRunning(this)) {
                startRadioService();
            } else {
                if (!serviceBound) {
                    bindService(new Intent(this, Service_Radio.class), radioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_CLOSE");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.w(logTag, "onReceive");
                finish();
            }
        };
        this.closeReceiver = receiver;
        registerReceiver(receiver, intentFilter);
        refreshDbStatus(false);
        updateExportBadge(navBadgeCount);
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * which is caught here. Unbinding does not stop a service that was also started with
     * startService or startForegroundService, so it keeps running.
     */
    @Override
    public void onStop() {
        super.onStop();

        try {
            unregisterReceiver(closeReceiver);
        } catch (IllegalArgumentException iAE) {
            Log.e(logTag, "catch IllegalArgumentException unregisterReceiver");
        }
        if (serviceBound) {
            try {
                unbindService(radioConnection);
            } catch (IllegalArgumentException iAE) {
                Log.e(logTag, "catch IllegalArgumentException unbindService Radio");
            }
            serviceBound = false;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Only turns a false flag into true; a permission withdrawn while paused is not noticed
        // here.
        if (!notificationsGranted) {
            notificationsGranted = NotificationManagerCompat.from(this).areNotificationsEnabled();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void onBackPressed() {
        // Back first closes an open drawer. Only a second back, with the drawer shut, reaches the
        // default handling.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    /**
     * Runs before the menu is shown, so checkable items reflect the current static flags each
     * time. The syslog item is always hidden, although onOptionsItemSelected still handles its id.
     * The stumbler item is hidden only when stumblerLevel is below 1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_tools);
        if (menuItem != null) {
            menuItem.getSubMenu().clearHeader();
        }
        menuItem = menu.findItem(R.id.action_always_on);
        if (menuItem != null) {
            menuItem.setChecked(noStandBy);
        }
        menuItem = menu.findItem(R.id.action_hud);
        if (menuItem != null) {
            menuItem.setChecked(hudEnabled);
        }
        menuItem = menu.findItem(R.id.action_stumbler);
        if (menuItem != null) {
            menuItem.setChecked(stumblerEnabled);
            if (MainActivity.stumblerLevel < 1) menuItem.setVisible(false);
        }
        menuItem = menu.findItem(R.id.action_eco);
        if (menuItem != null) menuItem.setChecked(ecoMode);

        menuItem = menu.findItem(R.id.action_syslog);
        if (menuItem != null) menuItem.setVisible(false);

        return true;
    }

    /**
     * Checkable items are toggled here by hand from their current checked state; this code does
     * not rely on the platform to flip them. The HUD item changes only the flag and the fragment,
     * and its check mark follows in the next onPrepareOptionsMenu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_aPropos:
                showAbout();
                return true;
            case R.id.action_always_on:
                // Keeps the preference, the static noStandBy and the window's keep-screen-on flag
                // in step.
                if (item.isChecked()) {
                    item.setChecked(false);
                    saveStandbyPref(false);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    item.setChecked(true);
                    saveStandbyPref(true);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                return true;
            case R.id.action_calc:
                showCalculatorDialog();
                return true;
            case R.id.action_disclaimer:
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/files/apps/disclaimer.html")));
                } catch (ActivityNotFoundException e) {
                    Log.e(logTag, "ActivityNotFoundException. Pas de navigateur installé ?");
                }
                return true;
            case R.id.action_files_expl: {
                Intent intent = new Intent(this, Activity_Files_Explorer.class);
                intent.putExtra("path", "/");
                startActivity(intent);
                return true;
            }
            case R.id.action_hud:
                if (item.isChecked()) {
                    hudEnabled = false;
                    removeHud();
                } else {
                    hudEnabled = true;
                    showHud();
                }
                saveLocViewPref();
                return true;
            case R.id.action_quit:
                // Unbinds and stops the service before finishing, so quitting does not leave the
                // radio service running.
                running = false;
                stopRadioService();
                finish();
                return true;
            case R.id.action_radio_menu:
                // The settings screen opens only if the snackbar action is tapped within its 5000
                // ms display time.
                Snackbar.make(findViewById(android.R.id.content),
                        "Toute modification dans ce menu peut entrainer un dysfonctionnement du téléphone", 5000)
                        .setActionTextColor(ContextCompat.getColor(this, R.color.colorAccentNight))
                        .setAction("Y aller quand même", v -> openRadioInfo(v)).show();
                return true;
            case R.id.action_search_local:
                showSearchDialog();
                return true;
            case R.id.action_stumbler:
                // In-memory toggle only; nothing in this class writes it to preferences, so it is
                // back to false after the process restarts.
                stumblerEnabled = !stumblerEnabled;
                return true;
            case R.id.action_eco:
                // The service reads ecoMode on command 224: GPS off (network only) or back on.
                ecoMode = !ecoMode;
                sendResetBroadcast(224);
                return true;
            case R.id.action_syslog:
                getSupportFragmentManager().beginTransaction().replace(R.id.activity_main_frame_layout, new SysLogFragment()).commit();
                return true;
            case R.id.action_telephony:
                startActivity(new Intent(this, Activity_RadioData.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the search dialog with operator radio buttons, a spinner of known network codes and
     * four search buttons, one per mode. Operator, entered value and spinner row come from the
     * dialogOperator, dialogValue and dialogOperatorIndex fields, so a reopened dialog shows the
     * last search.
     */
    private void showSearchDialog() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.dialog_search, null, false);

        RadioGroup radioGroup = dialogLayout.findViewById(R.id.radioGroup1);
        RadioButton opt1 = dialogLayout.findViewById(R.id.rb1_0);
        RadioButton opt2 = dialogLayout.findViewById(R.id.rb1_1);
        RadioButton opt3 = dialogLayout.findViewById(R.id.rb1_2);
        RadioButton opt4 = dialogLayout.findViewById(R.id.rb1_3);
        RadioButton opt9 = dialogLayout.findViewById(R.id.rb1_4); // autre
        Spinner spinnerPlmn = dialogLayout.findViewById(R.id.spinner_plmn);
        Button searchBtn1 = dialogLayout.findViewById(R.id.buttonSrc1); // ENB
        Button searchBtn2 = dialogLayout.findViewById(R.id.buttonSrc2); // LCID
        Button searchBtn3 = dialogLayout.findViewById(R.id.buttonSrc3); // TAC
        Button searchBtn4 = dialogLayout.findViewById(R.id.buttonSrc4); // PCI

        // Each spinner label is the network code, two spaces, then the operator's short name.
        String[] plmnList = new String[OperatorConstants.knownNetworkCodes.length];
        for (int i = 0; i < OperatorConstants.knownNetworkCodes.length; i++) {
            plmnList[i] = OperatorConstants.knownNetworkCodes[i] + "  " + OperatorConstants.operatorShortName(OperatorConstants.knownNetworkCodes[i]);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, plmnList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPlmn.setAdapter(adapter);

        EditText editText = dialogLayout.findViewById(R.id.editText);

        // Runs only on the first opening. If the current cell's network code (cellInfo[3]) is in
        // the known list, the dialog starts in "other" mode with the spinner on that code.
        // Otherwise it starts from operatorName.
        if (dialogOperator == null) {
            dialogOperator = operatorName;
            if (Service_Radio.cellInfo != null && Arrays.asList(OperatorConstants.knownNetworkCodes).contains(Service_Radio.cellInfo[3])) {
                dialogOperator = "99999";
                dialogOperatorIndex = Arrays.asList(OperatorConstants.knownNetworkCodes).indexOf(Service_Radio.cellInfo[3]);
            }
        }
        // "Autre" checks no radio button, and every search button refuses to search while it stays
        // selected.
        if (dialogOperator.equals("Autre"))
            Snackbar.make(findViewById(android.R.id.content), "Sélectionner un opérateur", 3500).show();
        if (dialogValue != null) editText.setText(dialogValue);
        if (dialogOperatorIndex > -1) spinnerPlmn.setSelection(dialogOperatorIndex);

        // The initial radio is checked before the change listener is attached, so it does not
        // trigger the listener. The spinner stays enabled only in "other" mode.
        if (dialogOperator.equals("Orange")) {
            opt1.setChecked(true);
            spinnerPlmn.setEnabled(false);
        } else if (dialogOperator.equals("SFR")) {
            opt2.setChecked(true);
            spinnerPlmn.setEnabled(false);
        } else if (dialogOperator.equals("Free")) {
            opt3.setChecked(true);
            spinnerPlmn.setEnabled(false);
        } else if (dialogOperator.equals("ByTel")) {
            opt4.setChecked(true);
            spinnerPlmn.setEnabled(false);
        } else if (dialogOperator.equals("99999")) {
            opt9.setChecked(true);
        }


        // Any checked id not matched earlier falls to the last branch, so rb1_3 selects the fourth
        // named operator.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup g, int checkedId) {
                RadioButton checkedRb = g.findViewById(checkedId);
                if (checkedRb.getId() == R.id.rb1_0) {
                    dialogOperator = "Orange";
                    spinnerPlmn.setEnabled(false);
                } else if (checkedRb.getId() == R.id.rb1_1) {
                    dialogOperator = "SFR";
                    spinnerPlmn.setEnabled(false);
                } else if (checkedRb.getId() == R.id.rb1_2) {
                    dialogOperator = "Free";
                    spinnerPlmn.setEnabled(false);
                } else if (checkedRb.getId() == R.id.rb1_4) { // autre
                    dialogOperator = "99999";
                    spinnerPlmn.setEnabled(true);
                } else {
                    dialogOperator = "ByTel";
                    spinnerPlmn.setEnabled(false);
                }
            } // Checked changed
        });

        dialog.setView(dialogLayout);
        dialog.setTitle("Recherche de données");
        dialog.setIcon(R.drawable.ic_action_monocular);
        dialog.setPositiveButton("FERMER", null); // no operation

        AlertDialog showDialog = dialog.create();

        // Each button reads the text and spinner row when tapped and stores the row for reopening.
        // The spinner code is passed even when a named operator is chosen; runSearch uses it only
        // in "99999" mode. The dialog closes only on valid input, so an empty field leaves it open
        // with a toast. ENB and LCID pass typePoint 0, TAC and PCI pass -1.
        searchBtn1.setOnClickListener(new View.OnClickListener() { // ENB
            @Override
            public void onClick(View v) {
                final String val = editText.getText().toString();
                dialogOperatorIndex = spinnerPlmn.getSelectedItemPosition();
                String sOperator = OperatorConstants.knownNetworkCodes[dialogOperatorIndex].toString();
                if (val.length() > 0 && !dialogOperator.equals("Autre")) {
                    showDialog.dismiss();
                    runSearch("ENB", val, 0, sOperator);
                } else
                    Toast.makeText(MainActivity.this, "Saisie ou opérateur incorrect", Toast.LENGTH_SHORT).show();
            }
        });
        searchBtn2.setOnClickListener(new View.OnClickListener() { // LCID
            @Override
            public void onClick(View v) {
                final String val = editText.getText().toString();
                dialogOperatorIndex = spinnerPlmn.getSelectedItemPosition();
                String sOperator = OperatorConstants.knownNetworkCodes[dialogOperatorIndex].toString();
                if (val.length() > 0 && !dialogOperator.equals("Autre")) {
                    showDialog.dismiss();
                    runSearch("LCID", val, 0, sOperator);
                } else
                    Toast.makeText(MainActivity.this, "Saisie ou opérateur incorrect", Toast.LENGTH_SHORT).show();
            }
        });
        searchBtn3.setOnClickListener(new View.OnClickListener() { // TAC
            @Override
            public void onClick(View v) {
                final String val = editText.getText().toString();
                dialogOperatorIndex = spinnerPlmn.getSelectedItemPosition();
                String sOperator = OperatorConstants.knownNetworkCodes[dialogOperatorIndex].toString();

                if (val.length() > 0 && !dialogOperator.equals("Autre")) {
                    showDialog.dismiss();
                    runSearch("TAC", val, -1, sOperator);
                } else Toast.makeText(MainActivity.this, "Saisie ou opérateur incorrect", Toast.LENGTH_SHORT).show();
            }
        });
        searchBtn4.setOnClickListener(new View.OnClickListener() { // PCI
            @Override
            public void onClick(View v) {

                final String val = editText.getText().toString();
                dialogOperatorIndex = spinnerPlmn.getSelectedItemPosition();
                String sOperator = OperatorConstants.knownNetworkCodes[dialogOperatorIndex].toString();
                if (val.length() > 0 && !dialogOperator.equals("Autre")) {
                    showDialog.dismiss();
                    runSearch("PCI", val, -1, sOperator);
                } else Toast.makeText(MainActivity.this, "Saisie ou opérateur incorrect", Toast.LENGTH_SHORT).show();
            }
        });

        showDialog.show();
    }  // Show SearchDialog()

    /**
     * Shows a two-way LCID calculator. The mode and gNB bit count live in one-element arrays so
     * the anonymous listeners can change them. Changing mode or bit count sets the text field to
     * its own contents, which fires the TextWatcher and recomputes both panels.
     */
    private void showCalculatorDialog() {
        final int[] gnbIdBitCount = {gnbOffset};

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogLayout = inflater.inflate(R.layout.dialog_calcul, null, false);
        EditText editText = dialogLayout.findViewById(R.id.editText);

        TextView nciHeadText = dialogLayout.findViewById(R.id.textViewNci_head);
        TextView nciText = dialogLayout.findViewById(R.id.textViewNci);

        TextView enbHeadText = dialogLayout.findViewById(R.id.textViewEnb_head);
        TextView enbText = dialogLayout.findViewById(R.id.textViewEnb);

        RadioButton radioButton1 = dialogLayout.findViewById(R.id.rb1);

        // Starts from gnbOffset, the bit count loaded from preferences.
        radioButton1.setText("5G-SA [" + gnbIdBitCount[0] + " bit]");

        boolean[] isGnb = {false};

        Spinner spinnerUnit = dialogLayout.findViewById(R.id.spinner_unit);
        // Options run from 22 to 32 bits, so the selection index is gnbOffset minus 22; 24 bits
        // selects index 2.
        String[] unitList = new String[]{"22", "23", "24", "25", "26", "27", "28", "29", "30", "31", "32"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, unitList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerUnit.setAdapter(adapter);
        spinnerUnit.setSelection(gnbOffset - 22);

        RadioGroup radioGroup = dialogLayout.findViewById(R.id.radioGroup);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup g, int checkedId) {
                RadioButton checkedRb = dialogLayout.findViewById(checkedId);
                if (checkedRb.getId() == R.id.rb0) {
                    isGnb[0] = false;
                    String lcidStr = editText.getText().toString();
                    // Setting the same text again is what triggers onTextChanged. Without it,
                    // switching mode would leave the old results on screen.
                    editText.setText(lcidStr);
                } else {
                    isGnb[0] = true;
                    String lcidStr = editText.getText().toString();
                    editText.setText(lcidStr);
                }
            } // Checked changed
        });

        spinnerUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int pos, long id) {
                String x = parent.getItemAtPosition(pos).toString();
                Log.i(logTag, "selectedItem=" + x);
                // Updates the shared bit count, relabels the 5G radio button and, like the mode
                // switch, re-sets the text to force a recalculation.
                gnbIdBitCount[0] = Integer.parseInt(x);
                radioButton1.setText("5G-SA [" + gnbIdBitCount[0] + " bit]");
                String lcidStr = editText.getText().toString();
                editText.setText(lcidStr);
            }

            // Override required by interface
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // An empty or non-numeric entry, or one too long for a long, throws
                    // NumberFormatException and takes the catch branch, which shows zeros.
                    long nci = Long.parseLong(s.toString());
                    if (isGnb[0]) {
                        // In gNB mode the input is read two ways: as an NCI split into gNB and
                        // CID, and as a gNB id expanded to its NCI range. With 24 bits there are
                        // 4096 CIDs per gNB, so 10000 splits into gNB 2, CID 1808, and as a gNB id
                        // gives LCIDs 40960000 to 40964095.
                        Integer[] nciCid = splitCellId(nci, gnbIdBitCount[0]);

                        enbHeadText.setText("LCID " + nci);
                        enbText.setText("gNB " + nciCid[0] + "\nCID " + nciCid[1]);

                        // 36 minus the gNB bit count is the number of CID bits, for example 2^12 =
                        // 4096 when the gNB id has 24 bits.
                        int cellIdCount = (int) Math.pow(2, 36 - gnbIdBitCount[0]);
                        long mnci = nci * cellIdCount;
                        nciHeadText.setText("gNB " + nci);
                        nciText.setText("LCID " + mnci + " [CID " + 0 + "]\n..." + "\nLCID " + (mnci + cellIdCount - 1) + " [CID " + (cellIdCount - 1) + "]");
                    } else {
                        // 8 bit CellID
                        long mnci = nci * 256;
                        int id = (int) (nci / 256);
                        nciHeadText.setText("eNB " + nci);
                        nciText.setText("LCID " + mnci + " [CID " + 0 + "]\n..." + "\nLCID " + (mnci + 255) + " [CID " + 255 + "]");

                        enbHeadText.setText("LCID " + nci);
                        enbText.setText("eNB " + id + "\nCID " + (int) (nci - (id * 256)));
                    }
                } catch (NumberFormatException e) {
                    // Only the head labels fall back to zero; the value panels are blanked.
                    if (isGnb[0]) nciHeadText.setText("gNB 0");
                    else nciHeadText.setText("eNB 0");
                    enbHeadText.setText("LCID 0");
                    nciText.setText("");
                    enbText.setText("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        dialog.setView(dialogLayout);
        dialog.setTitle("Calculatrice");
        dialog.setMessage("Calcul LCID <-> e/gNB:CID");
        dialog.setIcon(R.drawable.ic_baseline_calculate_24);
        dialog.setPositiveButton("FERMER", null); // no operation

        dialog.show();
    }

    /**
     * Epoch seconds truncated to int, the unit stored in preferences such as lastEaUp.
     */
    public static int nowSeconds() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Searches NmEa_<operatorId>.ntm, a semicolon-separated file, for the first line whose field 5
     * equals cID. It returns {azimuth, field 3}, or the default {"", "-2"} when nothing matches,
     * or {"e", "-2"} when the file cannot be opened. For operatorId 99999 the line's fields 1 and
     * 2 must also match the MCC and MNC taken from sPlmn.
     */
    public static String[] readNtmEntry(Context context, int operatorId, int cID, String sPlmn) {
        String next = "";
        String[] neighborInfo = new String[]{"", "-2"};

        String ncMcc, ncMnc;

        try {
            // The MNC is taken from digits 3..4 and loses a leading zero: "20801" gives MCC "208"
            // and MNC "1". A PLMN shorter than five characters throws and falls back to "000" and
            // "00".
            ncMcc = sPlmn.substring(0, 3);
            ncMnc = sPlmn.substring(3, 5);
            if (ncMnc.charAt(0) == '0') ncMnc = ncMnc.substring(1, 2);
        } catch (Exception e) {
            Log.w("[EA] Main_Activity ", "incorrect PLMN " + sPlmn);
            ncMcc = "000";
            ncMnc = "00";
        }

        File mFile = new File(context.getExternalFilesDir(null), "/Databases/NmEa_" + operatorId + ".ntm");
        FileInputStream is;
        BufferedReader reader;

        try {
            is = new FileInputStream(mFile.getAbsolutePath());
            reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
        } catch (FileNotFoundException e) {
            Log.w("[EA] Main_Activity ", "NTM catch FileNotFoundException");
            neighborInfo[0] = "e";
            return neighborInfo;
        }
        int cellID = 0;
        try {
            // The first line is a header and is never matched.
            reader.readLine(); // skip header

            // A matching line returns from inside the loop; a line with the same cell id that
            // fails the checks below does not end it.
            while ((next = reader.readLine()) != null) {
                String[] mNeighborTable = next.split(";");

                // Lines with 8 or fewer fields are only logged. A 9-field line is parsed but
                // cannot match, because a match also needs field 9. A non-numeric field 5 skips
                // the line.
                if (mNeighborTable.length > 8) {
                    try {
                        cellID = Integer.parseInt(mNeighborTable[5]);
                    } catch (NumberFormatException nfe) {
                        cellID = -1;
                        continue;
                    }
                    if (cellID == cID && mNeighborTable.length > 9 && (operatorId != 99999 || (mNeighborTable[1].equals(ncMcc) && mNeighborTable[2].equals(ncMnc)))) {
                        // format secteur : 55|D
                        String[] sectAz = mNeighborTable[9].split("\\|");
                        neighborInfo[0] = sectAz[0]; // azimut
                        neighborInfo[1] = mNeighborTable[3];
                        reader.close();
                        is.close();
                        return neighborInfo;
                    }
                } else
                    Log.w("[EA] Main_Activity ", "contenu ligne NTM non conforme " + next);
            }  // Boucle lecture lignes

            reader.close();
            is.close();

        } catch (IOException e) {
            Log.wtf("[EA] Main_Activity ", "Erreur reading date on line " + next, e);
            e.printStackTrace();
        }
        return neighborInfo;
    } // Neighbor_NTM

    /**
     * When op is one of the known network codes, the query goes to table "99999" with the
     * operator's short name as a filter. Otherwise the table named after op is used with an empty
     * name. Returns "" when that table does not exist.
     */
    public static String lookupCellLabel(Context context, int op, int eNB) {
        String opShort = "";
        AnfrDatabaseHelper db = AnfrDatabaseHelper.getInstance(context.getApplicationContext());
        if (Arrays.asList(OperatorConstants.knownNetworkCodes).contains(op)) {
            opShort = OperatorConstants.operatorShortName(op);
            op = 99999;
        }

        if (db.tableExists(String.valueOf(op))) return db.getAzimuth(op, eNB, opShort);
        else return "";
    }

    /**
     * Queries the table named after op only, without the 99999 remapping used by lookupCellLabel.
     * Returns -1 when that table is missing.
     */
    public static int lookupHeight(Context context, int op, int eNB) {
        AnfrDatabaseHelper db = AnfrDatabaseHelper.getInstance(context.getApplicationContext());
        if (db.tableExists(String.valueOf(op))) return db.getHeight(String.valueOf(op), eNB);
        return -1;
    }

    private void setupToolbar() {
        toolbar = findViewById(R.id.activity_main_toolbar);
        setSupportActionBar(toolbar);
    }

    private void setupDrawer() {
        drawerLayout = findViewById(R.id.activity_main_drawer_layout);

        // The toggle takes the toolbar set by setupToolbar, so setupToolbar must run first.
        // syncState draws the menu icon in the drawer's current state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close
        );
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    private void setupNavigation() {
        navigationView = findViewById(R.id.activity_main_nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View navHeader = navigationView.getHeaderView(0); // header menu

        TextView navText = navHeader.findViewById(R.id.tv_nav_header);
        TextView navRelease = navHeader.findViewById(R.id.tv_nav_rel);
        // The header shows the package versionName and buildCode. The release label is the fixed
        // string "REL", not appVariant.
        navText.setText(getPackageInfoSafe().versionName + " - build " + buildCode);
        navRelease.setText("REL");
    }

    /**
     * Every branch closes the drawer and returns true, which marks the tapped item as selected.
     * Ids not listed only close the drawer.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.nav_main:
                showMainPage();
                break;
            case R.id.nav_web_map:
                showFragment(new WebMapFragment());
                break;
            case R.id.nav_settings:
                openSettings();
                break;
            case R.id.nav_export:
                showFragment(new ExportFragment());
                break;
            case R.id.nav_checkBdd:
                showFragment(new UpdateCheckFragment());
                break;
            case R.id.nav_discover:
                showFragment(new DiscoverFragment());
                break;
            case R.id.nav_journal:
                showJournal(0);
                break;
            case R.id.nav_voiture:
                showFragment(new VoitureFragment());
                break;
        } // switch
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Sends an explicit broadcast to BroadcastReceiver_Radio with the code under "cmd". This class
     * sends 222 after settings return, 223 when phone permission is refused in dual-SIM mode, and
     * 224 for the eco toggle.
     */
    public void sendResetBroadcast(int mode) {
        Log.v(logTag, "Reset Analytics process");
        Intent broadcastIntent = new Intent(this, BroadcastReceiver_Radio.class);
        broadcastIntent.putExtra("cmd", mode);
        this.sendBroadcast(broadcastIntent);
    }

    public void saveLocViewPref() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        // The same "disp_hud" key is read back into hudEnabled by loadPreferences.
        editor.putBoolean("disp_hud", hudEnabled);
        editor.apply();
    }

    public void saveStandbyPref(boolean standby) {
        // Updates the static flag first, then writes the same value under "noStandBy", which
        // loadPreferences reads.
        noStandBy = standby;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("noStandBy", noStandBy);
        editor.apply();
    }

    /**
     * Uses request code 101 like requestPermissions. onRequestPermissionsResult ignores the code
     * and dispatches on each permission's name.
     */
    protected void requestPhoneStatePermission() {
        phoneStateGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        if (!phoneStateGranted) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 101);
        }
    }

    /**
     * Asks only for the permissions not yet granted, and adds notifications from API 33.
     * Background location is not in this list, so backgroundLocationGranted changes only if some
     * other code requests it.
     */
    protected void requestPermissions() {
        String[] permissions = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

        if (Build.VERSION.SDK_INT >= 33) {
            permissions = new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS};
        }

        List<String> missingPermissions = new ArrayList<>();
        for (String permission : permissions) {
            int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }
        if (!missingPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[0]), 101);
        }
    }

    /**
     * Each returned permission is handled on its own. A result of 0 or more means granted, since
     * PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1. Granting phone state or fine location
     * re-reads the SIM, and starts the service once both are granted and it is not yet running. A
     * fine-location grant also forces refreshDbStatus.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        for (int i = 0; i < permissions.length; i++) {

            if (permissions[i].equalsIgnoreCase(Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                if (grantResults[i] >= 0) {
                    backgroundLocationGranted = true;
                } else {
                    backgroundLocationGranted = false;
                    if (locationGranted) {
                        Snackbar.make(findViewById(android.R.id.content), "Localisation en arrière-plan refusée.\nLe monitoring ne fonctionnera pas correctement", Snackbar.LENGTH_LONG).show();
                    }
                }
            }
            if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
                if (grantResults[i] >= 0) {
                    phoneStateGranted = true;
                    readSimInfo();
                    // Si Localisation déja autorisée
                    if (locationGranted && !isServiceRunning(this)) {
                        startRadioService();
                    }
                } else {
                    phoneStateGranted = false;
                    // Without phone state, dual-SIM mode cannot read the second slot. It is
                    // switched off, saved, and the service is told with command 223.
                    if (dualSim) {
                        disablePhoneStateDual();
                        sendResetBroadcast(223);
                    }
                }
            }
            if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (grantResults[i] >= 0) {
                    locationGranted = true;
                    readSimInfo();
                    refreshDbStatus(true);
                    if (phoneStateGranted && !isServiceRunning(this)) {
                        startRadioService();
                    }
                } else {
                    // The snackbar appears only when fine location was refused but coarse location
                    // was granted.
                    boolean checkLes = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                    if (checkLes)
                        Snackbar.make(findViewById(android.R.id.content), "La localisation précise doit être accordée", 4500).show();
                }
            }
            if (permissions[i].equalsIgnoreCase(Manifest.permission.POST_NOTIFICATIONS)) {
                notificationsGranted = grantResults[i] >= 0;
            }
        }
    }

    public boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // True only when there is an active network that reports itself connected; no active
        // network gives false.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    public static String timestampForFile() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH'h'mm'm'ss's'");
        Date date = new Date((long) (System.currentTimeMillis()));
        return simpleDateFormat.format(date); // 2013-07-28_14h13m00s
    }

    /**
     * Takes Unix seconds and multiplies by 1000 for Date, which expects milliseconds. Formats in
     * the device's default time zone, as do formatDate and formatTime.
     */
    public static String formatDateTime(long unixTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yy  HH:mm");
        Date date = new Date((long) (unixTime * 1000));
        return simpleDateFormat.format(date);
    }

    public static String formatDate(long unixTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yy");
        Date date = new Date((long) (unixTime * 1000));
        return simpleDateFormat.format(date);
    }

    public static String formatTime(long unixTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
        Date date = new Date((long) (unixTime * 1000));
        return simpleDateFormat.format(date);
    }

    // "aujourd'hui 14:05" ou "hier 09:30", pour une date après getRecentDateThreshold()
    public static String formatRecentDate(long unixTime) {
        // Compares only with today's local midnight, so any earlier time gets the "hier" label,
        // even one from several days before. With midnight at 1000000, 1000060 gives "aujourd'hui"
        // and 999940 gives "hier".
        return (unixTime >= todayStartSeconds() ? "aujourd'hui " : "hier ") + formatTime(unixTime);
    }

    /**
     * Returns the file's last-modified time in epoch seconds, not an age. A missing file gives 0,
     * because File.lastModified returns 0. fname must begin with "/", since it is appended to the
     * directory path as it is.
     */
    protected static int fileAgeSeconds(Context context, String fname) {
        File myFile = new File(context.getExternalFilesDir(null) + fname);
        return (int) (myFile.lastModified() / 1000);
    }

    /**
     * Maps the four recognised codes to the short labels used in operatorName. Any other code
     * becomes its digits as text, so 12345 gives "12345".
     */
    public static String operatorLabel(int rawVal) {
        String conv = "";
        if (rawVal == 20801) conv = "Orange";
        else if (rawVal == 20810) conv = "SFR";
        else if (rawVal == 20815) conv = "Free";
        else if (rawVal == 20820) conv = "ByTel";
        else conv = String.valueOf(rawVal);
        return conv;
    }

    /**
     * Unlike operatorLabel, 20820 gets a longer name here, and unrecognised codes go to
     * OperatorConstants.operatorFullName instead of becoming digits.
     */
    public static String operatorNameFromCode(int networkCode) {
        String operatorName = "";
        if (networkCode == 20801) operatorName = "Orange";
        else if (networkCode == 20810) operatorName = "SFR";
        else if (networkCode == 20815) operatorName = "Free";
        else if (networkCode == 20820) operatorName = "Bouygues";
        else operatorName = OperatorConstants.operatorFullName(networkCode);
        return operatorName;
    }

    /**
     * Reverses operatorLabel: each short label gives its code, and numeric text is parsed, so
     * operatorCodeFromName(operatorLabel(12345)) is 12345. "Autre" or any other text gives 0,
     * which mlsFileExists and ntmFileExists reject.
     */
    public static int operatorCodeFromName(String operatorName) {
        int operatorID;
        if (operatorName.equals("Orange")) operatorID = 20801;
        else if (operatorName.equals("SFR")) operatorID = 20810;
        else if (operatorName.equals("Free")) operatorID = 20815;
        else if (operatorName.equals("ByTel")) operatorID = 20820;
        else {
            try {
                operatorID = Integer.parseInt(operatorName);
            } catch (final NumberFormatException e) {
                operatorID = 0; // pas de nombre, texte inconnu
            }
        }
        return operatorID;
    }

    // 291 m ou 1.5 km
    public static String formatDistance(int dist) {
        // dist is a TA count. Below 1000 m the value is shown in whole metres, otherwise in km to
        // one decimal. With 78 m per TA, 3 gives "234 m" and 20 gives 1560 m, which rounds from
        // 15.6 to 16 and prints "1.6 km".
        int actualDist = dist * metersPerTa;
        String humanDist;
        if (actualDist < 1000) {
            humanDist = actualDist + " m";
        } else {
            humanDist = (Math.round(actualDist * 1.0 / 1000 * 10) / 10.0) + " km";
        }
        return humanDist;
    }

    public static String bearingName(int bearVal) {
        String bearName = "";
        // Eight 45° sectors centred on the compass points. Because bearVal is an int, 22 is "Nord"
        // and 23 is "N-E". Values below 0 or above 360 return "".
        if (bearVal >= 0 && bearVal <= 22.5) bearName = "Nord";
        else if (bearVal > 22.5 && bearVal <= 67.5) bearName = "N-E";
        else if (bearVal > 67.5 && bearVal <= 112.5) bearName = "Est";
        else if (bearVal > 112.5 && bearVal <= 157.5) bearName = "S-E";
        else if (bearVal > 157.5 && bearVal <= 202.5) bearName = "Sud";
        else if (bearVal > 202.5 && bearVal <= 247.5) bearName = "S-O";
        else if (bearVal > 247.5 && bearVal <= 292.5) bearName = "Ouest";
        else if (bearVal > 292.5 && bearVal <= 337.5) bearName = "N-O";
        else if (bearVal > 337.5 && bearVal <= 360) bearName = "Nord";
        return bearName;
    }

    public static String networkTypeName(int netTypeCode, int netClassCode) {
        String netType = "inconnu";

        // The codes are TelephonyManager.NETWORK_TYPE_* values, with -1 added for no network. Code
        // 13 (LTE) is refined by radioTypeLabel. Unlisted codes return "inconnu", while 0 returns
        // "unknown".
        if (netTypeCode == 0) netType = "unknown";
        else if (netTypeCode == -1) netType = "Aucun réseau";
        else if (netTypeCode == 1) netType = "GPRS";
        else if (netTypeCode == 2) netType = "EDGE";
        else if (netTypeCode == 3) netType = "3G";
        else if (netTypeCode == 8) netType = "HSDPA";
        else if (netTypeCode == 9) netType = "HSUPA";
        else if (netTypeCode == 10) netType = "HSPA";
        else if (netTypeCode == 13) netType = radioTypeLabel(netClassCode);
        else if (netTypeCode == 15) netType = "HSPA+";
        else if (netTypeCode == 18) netType = "IWLAN";
        else if (netTypeCode == 20) netType = "5G SA";
        return netType;
    }

    public static String radioTypeLabel(int netclassCode) {
        // Unlisted class codes, including 4, fall back to "4G".
        switch (netclassCode) {
            case 1:
                return "4G";
            case 2:
                return "4G+";
            case 5:
                return "4G+5G";
            case 6:
                return "4G+5GH";
            case 7:
                return "5G SA";
            case 3:
                return "4G ZB";
        }
        return "4G";
    }

    public static boolean mlsFileExists(Context context, int operID) {
        // Only the four recognised codes and 99999 can have an MLS file; any other code returns
        // false without touching the disk.
        if (operID != 20801 && operID != 20810 && operID != 20815 && operID != 20820 && operID != 99999)
            return false;
        String filename = "/Databases/MLS_" + operID + "_LTE.csv";
        File fic = new File(context.getExternalFilesDir(null), filename);
        return fic.exists();
    }

    public static boolean ntmFileExists(Context context, int operID) {
        // Same five accepted codes as mlsFileExists. The file checked is the one readNtmEntry
        // opens.
        if (operID != 20801 && operID != 20810 && operID != 20815 && operID != 20820 && operID != 99999)
            return false;
        String filename = "/Databases/NmEa_" + operID + ".ntm";
        String fileString = context.getExternalFilesDir(null) + filename;
        File myFile = new File(fileString);
        return myFile.exists();
    }


    public static boolean fileExists(Context context, String filename) {
        // filename must start with a separator, because it is appended to the directory path as it
        // is.
        String androDir = context.getExternalFilesDir(null) + filename;
        File myFile = new File(androDir);
        return myFile.exists();
    }

    // nombre de lignes d'un fichier (cache externe ou fichiers externes), -1 si erreur
    public static int countLines(Context context, String filename, boolean fromCache) {
        // Counts readLine calls, so an empty file gives 0 and a last line without a newline still
        // counts. A missing file throws FileNotFoundException, an IOException, and gives -1.
        File dir = fromCache ? context.getExternalCacheDir() : context.getExternalFilesDir(null);
        File myFile = new File(dir, filename);
        try {
            BufferedReader reader = new BufferedReader(new FileReader(myFile));
            int lines = 0;
            while (reader.readLine() != null) {
                lines++;
            }
            Log.d("[EA] Main_Activity ", "lignes de " + filename + " : " + String.valueOf(lines));
            reader.close();
            return lines;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Reads every row of the Version table and keeps the last one: column 2 becomes the returned
     * date string and versionString, column 1 becomes dbVersionCode. A missing or empty table
     * leaves "-1" and -1. Both static fields are written on every call.
     */
    protected static String readDbVersion(Context context) {
        AnfrDatabaseHelper db = AnfrDatabaseHelper.getInstance(context.getApplicationContext());
        String dateBase = "-1";
        MainActivity.dbVersionCode = -1;

        if (db.tableExists("Version")) {
            String numVer = "SELECT * FROM Version";
            SQLiteDatabase dbr = db.getReadableDatabase();
            Cursor cursor = dbr.rawQuery(numVer, null);
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    dateBase = cursor.getString(2);
                    MainActivity.dbVersionCode = cursor.getInt(1);
                }
            }
            cursor.close();
        }
        MainActivity.versionString = dateBase;
        return dateBase;
    } // ReadVdbVersion


    /**
     * Copies stored settings into the static fields, then runs build migrations and sanitises the
     * pseudo. It also sets the settings badge and theme and checks the dual-SIM setting. Called
     * from onCreate and after the settings screen returns. navigationView and the permission flags
     * must already be set when it runs.
     */
    protected void loadPreferences() {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        deviceId = sharedPref.getString("uuid", "");
        noStandBy = sharedPref.getBoolean("noStandBy", false);
        dualSim = sharedPref.getBoolean("dualSim", false);
        dualMonitor = sharedPref.getBoolean("dualMonitor", true);
        collSortType = sharedPref.getInt("collSortType", 0);
        lastEaUp = sharedPref.getInt("lastEaUp", 0);
        lastBtUp = sharedPref.getInt("lastBtUp", 0);
        lastEmUp = sharedPref.getInt("lastEmUp", 0);
        // The stored preference is a bypass switch, so a stored true disables the NeighborMap
        // table.
        nmEnabled = !sharedPref.getBoolean("bypassNm", false); // inverse logique
        navigationApp = sharedPref.getString("navigation_app", "0");
        hudEnabled = sharedPref.getBoolean("disp_hud", true);
        towerCollector = sharedPref.getBoolean("towerCollector", false);
        autoTcUp = sharedPref.getBoolean("autoTcUp", true);

        // An id is generated only when none is stored, then saved, so it stays the same across
        // launches.
        if (deviceId.length() == 0) {
            deviceId = generateUuid();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("uuid", deviceId);
            editor.apply();
        } // save UUID

        sharePosAltiOk = sharedPref.getBoolean("sharePosAltiOk", false);
        sharePosWebOk = sharedPref.getBoolean("sharePosWebOk", false);
        sharePosWebAsked = sharedPref.getBoolean("sharePosWebAsked", false);

        String mStrLat = sharedPref.getString("latBase", "0.0");
        String mStrLon = sharedPref.getString("lonBase", "0.0");
        double mLat;
        double mLon = 0.0;
        // If either coordinate fails to parse, mLat ends up 0.0 and the base position is kept. For
        // example "48.5" with "abc" parses the latitude first, then the longitude fails and the
        // catch resets mLat.
        try {
            mLat = Double.parseDouble(mStrLat);
            mLon = Double.parseDouble(mStrLon);
        } catch (NumberFormatException nFE) {
            mLat = 0.0;
        }
        if (baseLat == 48.8534 && mLat != 0.0) {
            baseLat = mLat;
            baseLon = mLon;
        }

        int prefsBuild = sharedPref.getInt("prefsBuild", 0);

        // A stored 150 with build 175 runs migrations from 150. A stored 0 means no build was ever
        // saved, so only the current build is recorded. An equal or higher stored build does
        // nothing.
        if (prefsBuild < buildCode && prefsBuild > 0) {
            migrateFromBuild(prefsBuild);
        } else if (prefsBuild == 0) {
            savePrefsBuild();
        }

        pseudo = sharedPref.getString("pseudo", "unidentified");
        ftpEaId = sharedPref.getBoolean("ftp_ea_id", false);
        ftpBtrnc = sharedPref.getBoolean("ftp_btrnc", false);
        ftpEnbMl = sharedPref.getBoolean("ftp_enbml", false);
        // The length check comes before cleanup, and truncation to 20 comes before accents are
        // stripped. For example "élan_vif 2" becomes "élan-vif-2" and then "elan-vif-2". Fewer
        // than three characters gives "unidentified".
        if (pseudo.equals("") || pseudo.length() < 3) pseudo = "unidentified";
        pseudo = pseudo.replace("/", "");
        pseudo = pseudo.replace("\\", "");
        pseudo = pseudo.replaceAll("\\s+", "-");
        pseudo = pseudo.replace("_", "-");
        if (pseudo.length() > 20) pseudo = pseudo.substring(0, 20);
        pseudo = Normalizer.normalize(pseudo, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");

        String convert = sharedPref.getString("taConvert", "0");
        // The stored string is an index into listArray1, not the distance itself: "0" selects the
        // first entry.
        int indexConvert = Integer.parseInt(convert);
        String[] array1 = getResources().getStringArray(R.array.listArray1);
        metersPerTa = Integer.parseInt(array1[indexConvert]);

        // A stored "2" gives 24 bits. The calculator spinner assumes stored offsets from 0 to 10.
        gnbOffset = (byte) (22 + Byte.parseByte(sharedPref.getString("gNbCalcul", "2")));

        String libRadio = sharedPref.getString("libRadio", "0");
        // "2" forces library 1 and "1" forces library 0. Any other value picks 1 on API 28+ when
        // the model name or SoC vendor matches the strings tested below, and 0 otherwise.
        if (libRadio.equals("2")) radioLib = 1;
        else if (libRadio.equals("1")) radioLib = 0;
        else {
            if (Build.VERSION.SDK_INT >= 28 && deviceModel != null && deviceModel.contains("Pixel"))
                radioLib = 1; // for Google devices
            else if (Build.VERSION.SDK_INT >= 28 && socVendor != null && socVendor.equalsIgnoreCase("Mediatek"))
                radioLib = 1; // Mediatek chips
            else
                radioLib = 0;
        }
        radioAcqDelayMs = sharedPref.getInt("radioAcqDelay", 150);
        if (radioAcqDelayMs < 40 || radioAcqDelayMs > 400) radioAcqDelayMs = 150;


        // "!" wins over the "1" reminder, which appears only when no usable pseudo is set;
        // otherwise the badge is cleared.
        if (libRadio.equals("2") || radioAcqDelayMs < 55) setSettingsBadge("!");
        else if (pseudo.equals("unidentified") || pseudo.equals("")) setSettingsBadge("1");
        else setSettingsBadge("");

        int tempThemeMode = Integer.parseInt(sharedPref.getString("theme", "0"));
        // The static themeMode is compared first, so the night mode is applied only when the
        // stored choice changes. It starts at 0, matching the default "0", which is follow-system.
        if (tempThemeMode != themeMode) {
            if (tempThemeMode == 1) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO); // 1
            else if (tempThemeMode == 2) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);// 2
            else AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            themeMode = tempThemeMode;
        }

        simSlot = Byte.parseByte(sharedPref.getString("simSlot", "0"));

        // With location granted, dual-SIM mode asks for phone state. Without location and without
        // phone state, dual SIM is switched off instead. Below API 24 it is always switched off.
        if (locationGranted && dualSim) {
            requestPhoneStatePermission();
        } else if (dualSim && !phoneStateGranted) {
            disablePhoneStateDual();
        }

        if (dualSim && Build.VERSION.SDK_INT < 24) {
            disablePhoneStateDual();
        }
    } // load Preferences

    /**
     * Unbinds before stopService. A started service that is still bound does not stop, so the
     * unbind must come first.
     */
    public void stopRadioService() {
        if (serviceBound) {
            try {
                unbindService(radioConnection);
            } catch (IllegalArgumentException iAE) {
                Log.e(logTag, "catch IllegalArgumentException stopServiceRadio");
            }
            serviceBound = false;
        }
        Intent intent = new Intent(this, Service_Radio.class);
        stopService(intent);
    }

    /**
     * Binds first so the connection fills radioService, then starts the service so it keeps
     * running after unbind. From API 31 a start from the background can throw
     * ForegroundServiceStartNotAllowedException; then a toast is shown and the activity finishes.
     */
    public void startRadioService() {
        Intent mIntent = new Intent(this, Service_Radio.class);
        bindService(mIntent, radioConnection, Context.BIND_AUTO_CREATE);

        if (Build.VERSION.SDK_INT < 26) {
            startService(mIntent);
        } else if (Build.VERSION.SDK_INT < 31) {
            startForegroundService(mIntent);
        } else { // API 31+ : refus possible si l'appli n'est pas en avant-plan
            try {
                startForegroundService(mIntent);
            } catch (ForegroundServiceStartNotAllowedException e) {
                e.printStackTrace();
                Toast.makeText(this, "Erreur. L'appli devrait être en avant-plan", Toast.LENGTH_LONG).show();
                finish();
            }

        }
    }


    /**
     * Matches the service by its fully qualified class name string, so renaming the class or
     * package changes the result. From API 26 getRunningServices reports only the caller's own
     * services, which covers this one.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("fr.welvaro.enb4g.Service_Radio".equals(service.service.getClassName())) return true;
        }
        return false;
    }

    /**
     * Does nothing while unbound, so commands sent before the bind completes or after an unbind
     * are dropped.
     */
    public static void sendRadioCommand(int operation) {
        if (serviceBound) {
            radioService.handleCommunicate(operation);
        }
    }

    public static void onBackgroundTaskStart() {
        // Called first by the network and analysis tasks, on their worker thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
    }

    /**
     * True only after readDbVersion has read a positive version code.
     */
    public static boolean hasVersionInfo() {
        return MainActivity.dbVersionCode > 0;
    }

    protected static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double valResult = 0.0;
        Location locationA = new Location("point A");
        locationA.setLatitude(lat1);
        locationA.setLongitude(lon1);
        Location locationB = new Location("point B");
        locationB.setLatitude(lat2);
        locationB.setLongitude(lon2);
        // Location.distanceTo returns metres as a float, widened here to double.
        valResult = locationA.distanceTo(locationB);
        return valResult;
    }

    // point atteint depuis (latitude, longitude) selon un cap (degrés) et une distance (km)
    public static double[] destinationPoint(double latitude, double longitude, double bearing, double range) {
        // Great-circle destination on a spherical earth; range must be in km like the radius. From
        // (0, 0), bearing 90 and 111.19 km, the angular distance is 0.017453 rad, which gives
        // about (0, 1.0). The longitude is not wrapped, so results can pass ±180.
        final int radius = 6371; // Radius of the earth in km

        double bearingRad = Math.toRadians(bearing);
        double latitudeRad = Math.toRadians(latitude);
        double longitudeRad = Math.toRadians(longitude);

        double finalLatitudeRad = Math.asin(
                Math.sin(latitudeRad) * Math.cos(range / radius)
                        + Math.cos(latitudeRad)
                        * Math.sin(range / radius)
                        * Math.cos(bearingRad)
        );

        double finalLongitudeRad = longitudeRad + Math.atan2(
                Math.sin(bearingRad) * Math.sin(range / radius)
                        * Math.cos(latitudeRad),
                Math.cos(range / radius) - Math.sin(latitudeRad)
                        * Math.sin(finalLatitudeRad)
        );

        return new double[]{Math.toDegrees(finalLatitudeRad), Math.toDegrees(finalLongitudeRad)};
    }

    // cap initial (0-359°) du point 1 vers le point 2
    public static int bearingDegrees(double lat1, double lon1, double lat2, double lon2) {
        // atan2 gives -180..180. Adding 360 before the int cast and taking % 360 maps it to
        // 0..359, so -90 becomes 270 and due east gives 450 % 360 = 90. The cast truncates, so
        // 270.7 becomes 270.
        double lat1Rad = Math.toRadians(lat1);
        double lat2Rad = Math.toRadians(lat2);
        double deltaLonRad = Math.toRadians(lon2 - lon1);
        return (int) (Math.toDegrees(Math.atan2(Math.sin(deltaLonRad) * Math.cos(lat2Rad),
                Math.cos(lat1Rad) * Math.sin(lat2Rad)
                        - Math.sin(lat1Rad) * Math.cos(lat2Rad) * Math.cos(deltaLonRad))) + 360.0) % 360;
    }

    // découpe un NCI en {gNB, CID} selon le nombre de bits du gNB id
    public static Integer[] splitCellId(long nci, int gnbBits) {
        // Splits the 36-bit NCI: with 22 gNB bits there are 2^14 = 16384 CIDs per gNB. NCI 5000000
        // then gives gNB 305 and CID 5000000 - 4997120 = 2880.
        Integer[] result = new Integer[2];
        int cellCount = (int) Math.pow(2.0, 36 - gnbBits);
        result[0] = (int) (nci / cellCount);
        result[1] = (int) (nci - result[0] * cellCount);
        return result;
    }

    /**
     * True only for the four recognised codes; 99999 and foreign codes are false.
     */
    public static boolean isMainOperator(int plmn) {
        return (plmn == 20801 || plmn == 20810 || plmn == 20815 || plmn == 20820);
    }

    private void openRadioInfo(View v) {
        try {
            Intent intent = new Intent();
            // The hidden radio-info screen lives in a different package from API 30 on. Any
            // failure to start it, not only a missing activity, ends in the "Erreur" toast.
            if (Build.VERSION.SDK_INT >= 30) {
                intent.setClassName("com.android.phone", "com.android.phone.settings.RadioInfo");
            } else {
                intent.setClassName("com.android.settings", "com.android.settings.RadioInfo");
            }
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(getApplicationContext(), "Erreur", Toast.LENGTH_LONG).show();
        }
    }

    public void openSettings() {
        Intent mIntent = new Intent(MainActivity.this, Activity_Settings.class);
        // Request code 100 is what onActivityResult checks to reload preferences when settings
        // close.
        startActivityForResult(mIntent, 100);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(logTag, "onActivityResult > RequestCode = " + requestCode);
        // Reloads preferences and SIM info, then sends command 222, whatever the result code, so
        // any settings change is picked up by the service.
        if (requestCode == 100) {
            loadPreferences();
            readSimInfo();
            sendResetBroadcast(222);
        }
    } // onActivityResult

    protected void replaceFragment(Fragment fragment) {
        FragmentManager fragmentManager = MainActivity.this.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.activity_main_frame_layout, fragment).commit();
    }

    /**
     * Passes the tab index as "page", replaces the content frame, and adds the HUD on top. The
     * isVisible check is made on a newly built fragment.
     */
    public void showJournal(int fragPage) {
        Bundle bundle = new Bundle();
        bundle.putInt("page", fragPage);
        Fragment fragJournal = new JournalTabsFragment();
        boolean fragmentExists = fragJournal.isVisible();
        if (!fragmentExists) {
            fragJournal.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(R.id.activity_main_frame_layout, fragJournal).commit();

            showHud();
        }
    } // fragJournal

    private void showDefaultPage() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.activity_main_frame_layout);
        // Acts only when the frame is empty, so a fragment restored after recreation is not
        // replaced. The first drawer item is checked to match the radio page.
        if (currentFragment == null) {
            showFragment(new RadioInfoFragment());
            navigationView.getMenu().getItem(0).setChecked(true);
        }
    }

    /**
     * replace removes every fragment in the frame, including an earlier HUD, so showHud runs after
     * each replace to put the HUD back on top when enabled.
     */
    protected void showFragment(Fragment fragment) {
        boolean fragmentExists = fragment.isVisible();
        if (!fragmentExists) {
            getSupportFragmentManager().beginTransaction().replace(R.id.activity_main_frame_layout, fragment).commit();
        }
        showHud();
    }

    public void showMainPage() {
        showFragment(new RadioInfoFragment());
    }

    /**
     * The search parameters travel to IdentifyFragment in a Bundle. Unlike showFragment, no HUD is
     * added.
     */
    public void showSearchResults(int mode, String oper, int enb, int cid, int tac, int method) {
        Fragment fragment;
        Bundle bundle = new Bundle();
        bundle.putInt("mode", mode);
        bundle.putString("oper", oper);
        bundle.putInt("eNB", enb);
        bundle.putInt("cid", cid);
        bundle.putInt("TAC", tac);
        bundle.putInt("level", method);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragment = new IdentifyFragment();

        fragment.setArguments(bundle);
        fragmentTransaction.replace(R.id.activity_main_frame_layout, fragment);
        fragmentTransaction.commit();
    }  // Search Page()

    private void showHud() {
        if (hudEnabled) {
            // The HUD is added to the same frame as the page under a fixed tag. removeHud finds it
            // by that tag, and the next replace removes it.
            getSupportFragmentManager().beginTransaction().add(R.id.activity_main_frame_layout, new HudFragment(), "Fra_HeadUpDisp").commit();
        }
    }

    private void removeHud() {
        Fragment hudFragment = getSupportFragmentManager().findFragmentByTag("Fra_HeadUpDisp");
        // Only the first fragment found with the tag is removed.
        if (hudFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(hudFragment).commit();
        }
    }

    /**
     * Saves the raw value so the reopened dialog shows it, and returns silently, with only a log
     * line, on non-numeric input. In "99999" mode the spinner code replaces the operator. PCI
     * lists matching journal rows. TAC opens the map activity. LCID and ENB open IdentifyFragment
     * in mode 7.
     */
    protected void runSearch(String mode, String value, int typePoint, String sOperator) {
        dialogValue = value;
        int valueI;
        try {
            valueI = Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            Log.w(logTag, "[SRC] NumberFormatException Mode=" + mode + " value=" + value);
            return;
        }

        Log.i(logTag, "[SRC] Mode=" + mode + " value=" + value);
        int CID, ENB;
        int eOper = 404;
        String sOper = dialogOperator;
        if (sOper.equals("99999")) sOper = sOperator;

        if (mode.equals("PCI")) {
            // 1007 is the highest NR physical cell id, so any PCI outside 0..1007 is refused
            // before querying.
            if (valueI < 0 || valueI > 1007) {
                Snackbar.make(findViewById(android.R.id.content), "Le PCI doit être compris entre 0 et 1007", Snackbar.LENGTH_LONG).setActionTextColor(Color.parseColor("#C9003C")).setAction("Nv. Recherche", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSearchDialog();
                    }
                }).show();
                return;
            }
            Cursor journalCursor;
            String journalQuery = "SELECT * FROM Journal WHERE OP = '" + sOper + "' AND PCI = " + value + " ORDER BY eNB ASC, CID ASC";
            journalCursor = CellDatabaseHelper.getInstance(getApplicationContext()).rawCursor(journalQuery);
            String msgPci = "";
            if (journalCursor.getCount() > 0) {
                while (journalCursor.moveToNext()) {
                    // Column 8 is shown lowercased and cut to 20 characters after columns 4 and 5
                    // joined by ":".
                    String mCell = journalCursor.getString(8).toLowerCase();
                    if (mCell.length() > 20) mCell = mCell.substring(0, 20);
                    msgPci += journalCursor.getString(4) + ":" + journalCursor.getString(5) + "  " + mCell + "\n";
                }
                AlertDialog.Builder srcPci = new AlertDialog.Builder(this);
                srcPci.setCancelable(true);
                srcPci.setTitle("PCI " + value + " " + dialogOperator + " capturés");
                srcPci.setMessage(msgPci);
                srcPci.setPositiveButton("Fermer", null);
                srcPci.setNegativeButton("Nv. Recherche", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        showSearchDialog();
                    }
                });
                srcPci.show();
            } else {
                Snackbar.make(findViewById(android.R.id.content), "Aucun résultat pour le PCI " + value, Snackbar.LENGTH_LONG).setActionTextColor(Color.parseColor("#C9003C")).setAction("Nv. Recherche", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSearchDialog();
                    }
                }).show();
            }

            journalCursor.close();

        } else if (mode.equals("TAC")) {

            // Maps the chosen operator to its code for the map activity. 404 remains only if
            // dialogOperator matches none of these. The TAC travels under the "enb" extra and
            // typePoint under "count".
            if (dialogOperator.equals("Free")) eOper = 20815;
            else if (dialogOperator.equals("ByTel")) eOper = 20820;
            else if (dialogOperator.equals("Orange")) eOper = 20801;
            else if (dialogOperator.equals("SFR")) eOper = 20810;
            else if (dialogOperator.equals("99999")) eOper = Integer.parseInt(sOperator);

            Intent intent = new Intent(this, Activity_Search_Carte.class);
            intent.putExtra("enb", valueI);
            intent.putExtra("count", typePoint);
            intent.putExtra("operateur", eOper);
            startActivity(intent);
        } else {
            if (mode.equals("LCID")) {
                // Splits off the 8-bit CID: 65793 gives eNB 257 and CID 1. The double division
                // truncates toward zero, the same as integer division for non-negative input.
                ENB = (int) (valueI * 1.0 / 256);
                CID = valueI - (ENB * 256);
                showSearchResults(7, sOper, ENB, CID, -1, 0);
            } else {
                showSearchResults(7, sOper, valueI, -1, -1, 0);
            }
        }
    } // runSearch

    public void showAbout() {
        // The build and version line goes before the fixed text. The negative button opens the
        // disclaimer page in a browser, and the neutral button opens Activity_Help.
        String buildVer = "Build " + buildCode + " - Ver. " + (getPackageInfoSafe().versionName + " REL");
        String aBout = "\n\nCette application permet de collecter des logs et tenter d'identifier les antennes de téléphonie mobile 4G/5G-NSA en France.\n\nLa méthodologie de localisation ne pourra jamais être fiable à 100%\n\nSi vous rencontrez des difficultés ou avez des remarques, contactez moi via Twitter X (@app_support) en DM ou mail: support@mail.example\n\nsite.example      A. 2017-2024";
        aBout = buildVer + aBout;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(true); // allow cancel
        builder.setTitle(getString(R.string.app_name));
        builder.setMessage(aBout);
        builder.setPositiveButton("Fermer", null); // no operation
        builder.setNegativeButton("Disclaimer", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                try {
                    String url = "https://site.example/files/apps/disclaimer.html";
                    Intent dIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(dIntent);
                } catch (ActivityNotFoundException e) {
                    Log.e(logTag, "catch ActivityNotFoundException. Pas de navigateur installé ?");
                }
            }
        });
        builder.setNeutralButton("Aide", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Intent mIntent = new Intent(MainActivity.this, Activity_Help.class);
                startActivity(mIntent);
            }
        });
        builder.show();
    }  // PopupAbout

    public void updateExportBadge(int value) {
        // The action view must be a TextView. Counts under 5 blank the badge, so 3 shows nothing,
        // 42 shows "42" and 150 shows "99+".
        TextView badge = (TextView) navigationView.getMenu().findItem(R.id.nav_export).getActionView();
        if (value < 5) badge.setText(null);
        else if (value < 100) badge.setText(String.valueOf(value));
        else badge.setText("99+");
    }

    public void selectDefaultMenu() {
        navigationView.getMenu().getItem(0).setChecked(true);
    }

    /**
     * Re-reads the database version every time. For a recognised operator, or when forced, all
     * three data sets must be present: version info, MLS file and NTM file. Any gap sets the "1+"
     * badge and offers a download snackbar. Other operators without force just clear
     * downloadNeeded and leave the badge alone. Forced with "Autre", the code is 0, so a download
     * is always reported as needed.
     */
    protected void refreshDbStatus(boolean force) {
        readDbVersion(this);
        if (operatorName.equals("SFR") || operatorName.equals("ByTel") || operatorName.equals("Free") || operatorName.equals("Orange") || force) {
            if (hasVersionInfo() && mlsFileExists(this, operatorCodeFromName(operatorName)) && ntmFileExists(this, operatorCodeFromName(operatorName))) {
                downloadNeeded = false;
                setDbBadge("");
            } else {
                downloadNeeded = true;
                setDbBadge("1+");
                Snackbar.make(findViewById(android.R.id.content), "Des bases de données doivent êtres téléchargées", 4500).setActionTextColor(getResources().getColor(R.color.colorAccentNight)).setAction("Télécharger", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showFragment(new UpdateCheckFragment());
                    }
                }).show();
            }
        } else downloadNeeded = false;
    } // refresh_Badges()

    /**
     * Writes straight into the settings item's action view, so navigationView must be set up
     * before any call.
     */
    public void setSettingsBadge(String value) {
        TextView simpleView = (TextView) navigationView.getMenu().findItem(R.id.nav_settings).getActionView();
        simpleView.setText(value);
    }

    public void setDbBadge(String value) {
        TextView simpleView = (TextView) navigationView.getMenu().findItem(R.id.nav_checkBdd).getActionView();
        simpleView.setText(value);
    }

    private String generateUuid() {

        int i;
        int nPos;
        // Builds 10 characters from a-f and 0-9, upper-casing when the draw is 16..31. Digits do
        // not change case, so each digit has probability 2/32 and each letter form 1/32. The
        // result does not have UUID format.
        String abc[] = new String[]{"a", "b", "c", "d", "e", "f", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        StringBuilder tmpUuid = new StringBuilder(10);

        for (i = 0; i < 10; ++i) {
            nPos = (int) (Math.random() * 32); // au-delà de 15 : majuscule
            if (nPos > 15) {
                nPos = nPos - 16;
                tmpUuid.append(abc[nPos].toUpperCase());
            } else tmpUuid.append(abc[nPos]);

        }
        return tmpUuid.toString();
    }

    private PackageInfo getPackageInfoSafe() {
        PackageInfo packageInfo;
        try {
            // Looks up this package's own info; NameNotFoundException leads to a null return.
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            String message = e.getMessage();
            Objects.requireNonNull(message);
            Log.e(logTag, message);
            packageInfo = null;
        }
        return packageInfo;
    }

    /**
     * Without READ_PHONE_STATE only sim0Code changes, to "99999". With it, both slots are reset
     * and then filled from the active subscriptions by slot index; slots other than 0 and 1 are
     * ignored. The chosen slot's code sets operatorName only when it is one of the four recognised
     * codes.
     */
    protected void readSimInfo() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            int isub, simSlotIndex;
            String simNetCode, simNetCombo, simNet, mnc;
            sim0Code = "00000";
            sim1Code = "00000";
            sim0Name = "vide";
            sim1Name = "vide";
            TelephonyManager leman;
            leman = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            if (Build.VERSION.SDK_INT >= 23) {
                SubscriptionManager subscriptionManager = (SubscriptionManager) getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                List<SubscriptionInfo> subscriptionInfoList = subscriptionManager.getActiveSubscriptionInfoList();
                if (subscriptionInfoList != null) {
                    for (isub = 0; isub < subscriptionInfoList.size(); isub++) {
                        simNetCode = String.valueOf(subscriptionInfoList.get(isub).getMcc());
                        simNetCombo = String.valueOf(subscriptionInfoList.get(isub).getMnc());
                        simSlotIndex = subscriptionInfoList.get(isub).getSimSlotIndex();
                        String carrierName;
                        // A one-digit MNC is padded, so MCC 208 with MNC 1 becomes "20801".
                        if (simNetCombo.length() < 2) mnc = "0" + simNetCombo;
                        else mnc = simNetCombo;
                        simNet = simNetCode + mnc;
                        if (Build.VERSION.SDK_INT >= 28 && SubscriptionUtils.isEmbedded(subscriptionInfoList.get(isub))) {
                            carrierName = "eSIM  " + simNet;
                        } else {
                            carrierName = (String) subscriptionInfoList.get(isub).getDisplayName();
                        }
                        if (carrierName == null) carrierName = simNet;
                        if (simSlotIndex == 0) {
                            sim0Code = simNet;
                            sim0Name = carrierName;
                        } else if (simSlotIndex == 1) {
                            sim1Code = simNet;
                            sim1Name = carrierName;
                        }
                    }
                }
            } else {
                // Before API 23 only one SIM is read, through the MCC+MNC string of
                // TelephonyManager.getSimOperator.
                mnc = leman.getSimOperator();
                if (mnc.length() > 0) {
                    sim0Code = mnc;
                    sim0Name = mnc;
                }
            }
            // Slot 0 decides unless dual SIM is on with slot 1 chosen. If the chosen slot is
            // empty, nothing is changed and operatorName keeps its previous value.
            if ((!dualSim || simSlot == 0) && !sim0Code.equals("00000")) {
                if (sim0Code.equals("20810")) operatorName = "SFR";
                else if (sim0Code.equals("20815")) operatorName = "Free";
                else if (sim0Code.equals("20820")) operatorName = "ByTel";
                else if (sim0Code.equals("20801")) operatorName = "Orange";
                Log.i(logTag, "Set Opérateur " + operatorName);
            } else if (dualSim && simSlot == 1 && !sim1Code.equals("00000")) {
                if (sim1Code.equals("20810")) operatorName = "SFR";
                else if (sim1Code.equals("20815")) operatorName = "Free";
                else if (sim1Code.equals("20820")) operatorName = "ByTel";
                else if (sim1Code.equals("20801")) operatorName = "Orange";
                Log.i(logTag, "Set Opérateur " + operatorName);
            }
        } else
            sim0Code = "99999";
    } // readSimInfo()

    /**
     * Turns dual-SIM mode off in memory and in preferences, and tells the user why with a toast.
     */
    protected void disablePhoneStateDual() {
        dualSim = false;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("dualSim", false);
        editor.apply();
        Toast.makeText(this, "Permission Téléphone refusée\nReset paramètre Dual-SIM", Toast.LENGTH_LONG).show();
    }

    public static int todayStartSeconds() {
        // Local midnight in the device's time zone, in epoch seconds.
        Calendar calDate = Calendar.getInstance();
        calDate.set(Calendar.HOUR_OF_DAY, 0);
        calDate.set(Calendar.MINUTE, 0);
        calDate.set(Calendar.SECOND, 0);
        calDate.set(Calendar.MILLISECOND, 0);
        return (int) (calDate.getTimeInMillis() / 1000);
    }

    public static int getRecentDateThreshold() {
        // Local midnight at the start of yesterday. Later dates are labelled by formatRecentDate.
        return todayStartSeconds() - 86400;
    }

    // secteur (1..3) d'une cellule selon l'opérateur et son CID, 0 si inconnu
    protected byte sectorIndex(int plmn, int enb, int cid) {
        // For an eNB in this range the operator comes from operatorForCell and the plmn is not
        // checked. An operator other than the four recognised codes gives 0 without trying the
        // plmn tables. For other eNBs the plmn picks a table: plmn 20815 with cid 72 gives 2. Any
        // unlisted cid gives 0.
        if (enb >= 1031000 && enb <= 1047500) {
            int enbOperator = operatorConstants.operatorForCell(enb);
            if (enbOperator == 20801) {
                if (cid == 1 || cid == 4) return 1;
                if (cid == 2 || cid == 5) return 2;
                if (cid == 3 || cid == 6) return 3;
            } else if (enbOperator == 20810) {
                if (cid == 106 || cid == 124) return 1;
                if (cid == 107 || cid == 125) return 2;
                if (cid == 108 || cid == 126) return 3;
            } else if (enbOperator == 20815) {
                if (cid == 0 || cid == 3) return 1;
                if (cid == 1 || cid == 4) return 2;
                if (cid == 2 || cid == 5) return 3;
            } else if (enbOperator == 20820) {
                if (cid == 6 || cid == 18) return 1;
                if (cid == 7 || cid == 19) return 2;
                if (cid == 8 || cid == 20) return 3;
            }
        } else if (plmn == 20810 || plmn == 20820 || plmn == 64710) {
            if (cid == 0 || cid == 3 || cid == 6 || cid == 9 || cid == 12 || cid == 15 || cid == 18 || cid == 21 || cid == 24
                    || cid == 27 || cid == 33 || cid == 39) return 1;
            if (cid == 1 || cid == 4 || cid == 7 || cid == 10 || cid == 13 || cid == 16 || cid == 19 || cid == 22 || cid == 25
                    || cid == 28 || cid == 34 || cid == 40) return 2;
            if (cid == 2 || cid == 5 || cid == 8 || cid == 11 || cid == 14 || cid == 17 || cid == 20 || cid == 23 || cid == 26
                    || cid == 29 || cid == 35 || cid == 41) return 3;
        } else if (plmn == 20815) {
            if (cid == 61 || cid == 71 || cid == 81 || cid == 51) return 1;
            if (cid == 62 || cid == 72 || cid == 82 || cid == 52) return 2;
            if (cid == 63 || cid == 73 || cid == 83 || cid == 53) return 3;
        } else if (plmn == 64700 || plmn == 54715 || plmn == 34020 || plmn == 34004) {
            if (cid == 11 || cid == 21 || cid == 31 || cid == 41 || cid == 51 || cid == 71) return 1;
            if (cid == 12 || cid == 22 || cid == 32 || cid == 42 || cid == 52 || cid == 72) return 2;
            if (cid == 13 || cid == 23 || cid == 33 || cid == 43 || cid == 53 || cid == 73) return 3;
        } else if (plmn == 64702 || plmn == 64703 || plmn == 34002) {
            if (cid == 81 || cid == 181 || cid == 161 || cid == 211) return 1;
            if (cid == 82 || cid == 182 || cid == 162 || cid == 212) return 2;
            if (cid == 83 || cid == 183 || cid == 163 || cid == 213) return 3;
        } else if (plmn == 54601) {
            if (cid == 1 || cid == 11) return 1;
            if (cid == 2 || cid == 12) return 2;
            if (cid == 3 || cid == 13) return 3;
        } else if (plmn == 54720) {
            if (cid == 1 || cid == 4 || cid == 7) return 1;
            if (cid == 2 || cid == 5 || cid == 8) return 2;
            if (cid == 3 || cid == 6 || cid == 9) return 3;
        }
        return 0;
    }

    // secteur (1..3) déduit du reste de la division par 3, 0 si négatif
    protected byte sectorIndexByModulo(List<Short> cells, int pci, int cellId) {
        // Java's % keeps the sign of the dividend, so negative PCIs give a negative remainder and
        // return 0. PCI 7 gives sector 2, and -4 gives 0.
        int remainder = pci % 3;
        if (remainder == 0) return 1;
        if (remainder == 1) return 2;
        if (remainder == 2) return 3;
        return 0;
    }

    /**
     * Deletes the old copy, then streams the raw changelog resource to changelog.txt in the
     * external files folder in 1 KB chunks. The loop ends when read returns 0 or -1. I/O errors
     * are only printed.
     */
    private void copyChangelog() {
        File mFolder = this.getExternalFilesDir(null);
        Objects.requireNonNull(mFolder);
        String mPath = mFolder.getAbsolutePath();
        File oldLog = new File(mPath + "/changelog.txt");
        oldLog.delete();

        InputStream rStream = this.getResources().openRawResource(R.raw.changelog);
        FileOutputStream wStream;
        int r;
        try {
            wStream = new FileOutputStream(mPath + "/changelog.txt");
            byte[] dBuf = new byte[1024];
            while ((r = rStream.read(dBuf)) > 0) {
                wStream.write(dBuf, 0, r);
            }
            rStream.close();
            wStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
