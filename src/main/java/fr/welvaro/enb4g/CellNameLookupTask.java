/*
 * Resolves a cell identifier to a site name, support number, flag and rounded coordinates by
 * reading a semicolon-separated NM/EA file, then counts the stored TA measurements for that cell
 * in the Stumbler table. run() picks the file code (99999 when anyPlmn is set, otherwise the PLMN)
 * and falls back to a fixed message when the file is absent. lookupCell() first checks six
 * parallel static lists on MainActivity, which act as a cache keyed by cell id, and only reads the
 * file through findCellName() on a miss. The public fields carry the results back to the caller.
 */
package fr.welvaro.enb4g;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.analytics.CellDatabaseHelper;
import app.analytics.OperatorConstants;

/**
 * Background task that looks up a 5G cell's name in the NM/EA file,
 * using the small result cache held by MainActivity,
 * and counts how many TA measurements exist for the cell.
 */
public class CellNameLookupTask implements Runnable {

    private final String logTag = "[EA] Hpr_Analytics5";
    private final Context context;
    private CellDatabaseHelper database;
    private OperatorConstants helper;

    public boolean active;
    protected int tac;
    protected int plmn;
    protected long ci;
    protected boolean checked;
    protected boolean anyPlmn;
    public float latitude;
    public float longitude;
    public int taCount;
    public String verdict;
    public double cellLat;
    public double cellLon;

    public String cellName;
    public int support;
    public byte nmFlag;
    public int status;
    public int retries;
    public int bestIndex;
    public int resultType;
    public boolean loaded;
    public boolean shown;
    public String detail;
    public String text;
    public String label;
    public boolean clearCache;
    private int lastPlmn;
    private String lastKey;
    private int mode;
    private int bestCandidate;
    private int cacheIndex;
    private int lastIndex;
    protected boolean ready;
    protected boolean done;
    private boolean cacheEnabled;
    private int lastCellIndex;

    /**
     * Sentinels set here (-1 for support and indexes, -2 for nmFlag, empty strings) mark values
     * that no lookup has filled yet.
     */
    public CellNameLookupTask(Context context) {
        cellName = "";
        support = -1;
        nmFlag = -2;
        status = 0;
        retries = 0;
        bestIndex = -1;
        resultType = -1;
        loaded = false;
        shown = false;
        detail = "";
        text = "";
        label = "";
        lastPlmn = -1;
        lastKey = "";
        mode = 1;
        bestCandidate = -1;
        cacheIndex = -1;
        lastIndex = -1;
        ready = false;
        done = false;
        cacheEnabled = true;
        this.context = context;
        lastCellIndex = -1;
    }

    /** Clears all lookup result lists from memory */
    private void clearCache() {
        // The lists are created together in lookupCell, so a null first list means none exist yet.
        if (MainActivity.cachedCellIds == null) {
            return;
        }
        MainActivity.cachedCellIds.clear();
        MainActivity.cachedSupportIds.clear();
        MainActivity.cachedNames.clear();
        MainActivity.cachedLatitudes.clear();
        MainActivity.cachedLongitudes.clear();
        MainActivity.cachedFlags.clear();
    }

    /**
     * The six MainActivity lists are parallel: index i in each holds one cached lookup, so every
     * add and clear must touch all six to keep them aligned.
     */
    private void lookupCell(int plmnOrAny, String operatorName) {
        int matchedCi;
        if (MainActivity.cachedCellIds == null) {
            MainActivity.cachedCellIds = new ArrayList<>();
            MainActivity.cachedSupportIds = new ArrayList<>();
            MainActivity.cachedNames = new ArrayList<>();
            MainActivity.cachedLatitudes = new ArrayList<>();
            MainActivity.cachedLongitudes = new ArrayList<>();
            MainActivity.cachedFlags = new ArrayList<>();
        } else if (MainActivity.cachedCellIds.size() > 15) {
            clearCache();
        }
        matchedCi = -1;
        for (int i = 0; i < MainActivity.cachedCellIds.size(); i++) {
            if (MainActivity.cachedCellIds.get(i).intValue() == ci) {
                // already searched: retrieve the cached results
                matchedCi = MainActivity.cachedCellIds.get(i).intValue();
                cellName = MainActivity.cachedNames.get(i);
                support = MainActivity.cachedSupportIds.get(i).intValue();
                nmFlag = MainActivity.cachedFlags.get(i).byteValue();
                latitude = MainActivity.cachedLatitudes.get(i).floatValue();
                longitude = MainActivity.cachedLongitudes.get(i).floatValue();
                Log.d(logTag, "[NM][CACHE] i=" + i);
            }
        }
        // On a miss the result is stored even when it is the fallback name, so a cell absent from
        // the file is not searched again until the cache is cleared.
        if (matchedCi == -1) {
            // not already searched: do so now
            String name = findCellName(plmnOrAny, ci, operatorName);
            // findCellName resets latitude to 0 and returns "" when no row matches or "e" when the
            // file cannot be opened; both names have length at most 1, and a matched row whose
            // numbers failed to parse leaves latitude at 0, so all three cases get the fallback
            // name.
            if (name.length() <= 1 || latitude == 0.0f) {
                cellName = "eNB non identifié";
            } else {
                cellName = name;
            }
            MainActivity.cachedCellIds.add(Integer.valueOf((int) ci));
            MainActivity.cachedNames.add(cellName);
            MainActivity.cachedSupportIds.add(Integer.valueOf(support));
            MainActivity.cachedLatitudes.add(Float.valueOf(latitude));
            MainActivity.cachedLongitudes.add(Float.valueOf(longitude));
            MainActivity.cachedFlags.add(Byte.valueOf(nmFlag));
        }
        if (support == -1) {
            Log.i(logTag, "[NM] " + ci + ": " + cellName + " [flag=" + nmFlag + "]");
        } else {
            Log.i(logTag, "[NM] " + ci + ": " + cellName + " [flag=" + nmFlag + "] support #" + support);
        }
    }

    /**
     * Reads the file line by line and returns the text before the first '|' in field 9 of the
     * first matching 5G row; as a side effect it sets latitude, longitude, support and nmFlag,
     * which lookupCell then caches.
     */
    private String findCellName(int plmnOrAny, long ci, String operatorName) {
        String mcc;
        String mnc;
        latitude = 0.0f;
        longitude = 0.0f;
        support = -1;
        try {
            mcc = operatorName.substring(0, 3);
            String mnc2 = operatorName.substring(3, 5);
            // Splits a code such as "20801" into mcc "208" and mnc "1", dropping a leading zero so
            // it matches the file's form; "20820" keeps mnc "20". A code shorter than five
            // characters throws and falls back to "000" and "0".
            mnc = mnc2.charAt(0) == '0' ? mnc2.substring(1, 2) : mnc2;
        } catch (Exception e) {
            Log.e(logTag, "[NTM] incorrect PLMN " + operatorName);
            mcc = "000";
            mnc = "0";
        }
        // With code 99999 one file serves every operator, so rows must additionally match the mcc
        // and mnc taken from operatorName.
        File file = new File(context.getExternalFilesDir(null), "/Databases/NmEa_" + plmnOrAny + ".ntm");
        try {
            FileInputStream inputStream = new FileInputStream(file.getAbsolutePath());
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            try (reader) {
                reader.readLine(); // discard header line
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] f = line.split(";");
                    // Fields used: 0 technology, 1 mcc, 2 mnc, 3 flag, 5 cell id, 6 support, 7
                    // latitude, 8 longitude, 9 names separated by '|'.
                    if (f.length > 8) {
                        if (f[0].equals("5G")) {
                            try {
                                // A non-numeric cell id in field 5 is caught by the outer handler
                                // below, and the line is skipped.
                                if (Long.parseLong(f[5]) == ci && f.length > 9 && (plmnOrAny != 99999 || (f[1].equals(mcc) && f[2].equals(mnc)))) {
                                    try {
                                        latitude = Float.parseFloat(f[7]);
                                        longitude = Float.parseFloat(f[8]);
                                        // Rounds to five decimals, for example 48.8566123 becomes
                                        // 48.85661.
                                        latitude = Math.round(latitude * 100000.0f) / 100000.0f;
                                        longitude = Math.round(longitude * 100000.0f) / 100000.0f;
                                        support = Integer.parseInt(f[6]);
                                        nmFlag = Byte.parseByte(f[3]);
                                    } catch (NumberFormatException e) {
                                        Log.w(logTag, "[NM] catch NumberFormatException " + f[7] + " " + f[8]);
                                        latitude = 0.0f;
                                        longitude = 0.0f;
                                        support = -1;
                                    }
                                    return f[9].split("\\|")[0];
                                }
                            } catch (NumberFormatException e) {
                                Log.w(logTag, "[NM] catch NumberFormatException");
                            }
                        }
                    } else {
                        Log.w(logTag, "[NM] contenu ligne NTM non conforme " + line);
                    }
                }
                reader.close();
                inputStream.close();
                return "";
            } catch (IOException e) {
                e.printStackTrace();
                return "";
            }
        } catch (FileNotFoundException e) {
            Log.w(logTag, "[NM] catch FileNotFoundException");
            return "e";
        }
    }

    private void countTaRecords() {
        // Only rows with xG = 5 and a non-empty TA are counted; the count is added to taCount
        // rather than assigned.
        Cursor cursor = database.rawCursor("SELECT TA FROM Stumbler WHERE xG = 5 AND PLMN = " + plmn + " AND CI = " + ci + " AND LENGTH(TA) > 0");
        while (cursor.moveToNext()) {
            taCount++;
            cursor.getString(0);
        }
        cursor.close();
    }

    @Override
    public void run() {
        long start = MainActivity.nowMillis();
        Log.i(logTag, "Start: CI " + ci + " TAC " + tac + " (" + plmn + ")");
        database = CellDatabaseHelper.getInstance(context.getApplicationContext());
        helper = new OperatorConstants();
        cellLat = 0.0d;
        cellLon = 0.0d;
        // Default verdict and resultType 2 stand unless the caller changes them after run returns.
        verdict = "Vraie 5G ou alors faux positif";
        resultType = 2;
        // lookup the cell name in the NM/EA file
        int nmPlmn = anyPlmn ? 99999 : plmn;
        if (MainActivity.ntmFileExists(context, nmPlmn)) {
            // The PLMN is passed as text so findCellName can split it into mcc and mnc.
            lookupCell(nmPlmn, String.valueOf(plmn));
        } else {
            // Sets a flag on MainActivity that the file is missing; the TA count below still runs.
            MainActivity.nmMissing = true;
            Log.v(logTag, "Fichier NM/EA absent");
            cellName = "Base NM/EA non installée";
        }
        // count the TA measurements stored for this cell
        countTaRecords();
        Log.i(logTag, "Done in " + (MainActivity.nowMillis() - start) + " ms !");
    }
}
