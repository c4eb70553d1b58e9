/*
 * Works out, on the thread that runs it, which support carries one 4G eNB of one operator and
 * where, leaving the outcome in public fields such as status, latitude, longitude, supportId and
 * the summary strings. run first reads what the database already holds for the eNB: a Collection
 * record, a stored hypothesis and the latest Journal date. Unless lookups are skipped, it also
 * reads the eNB's name from the NM file through a cache kept in MainActivity's static lists. A
 * Collection record is used as is; otherwise a stored hypothesis is reused while the MLS and
 * Journal data are unchanged, or a new FusionSearcher run, followed if needed by HprAnalytica,
 * replaces it and is saved back to Hypotheses and Journal. Accepted results are then checked for
 * conflicting supports, and the display strings and TA count are built last.
 */
package fr.welvaro.enb4g;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.analytics.CellDatabaseHelper;
import app.analytics.OperatorConstants;

/**
 * Callers set plmn, enbId, sectorId, tac, wildcardOperator and skipLookup before run starts; run
 * may raise enbId for PLMN 20815, so every output refers to the raised value.
 */
public class HypothesisAnalyzer implements Runnable {
    protected int plmn, enbId, sectorId, tac;
    protected boolean wildcardOperator, skipLookup;
    public double latitude, longitude, rDelta, rho;
    private boolean mlsAvailable, anfrAvailable;
    /**
     * collectionId and hypothesisId stay -1 when no matching row exists, lastJournalDate stays -1
     * when the Journal has no row for the eNB, and mlsRows stays 0 when no MLS file is found.
     */
    private int collectionId, hypothesisId, mlsRows, lastJournalDate = -1;
    private OperatorConstants enbFilter;
    private CellDatabaseHelper databaseHelper;
    private final String TAG = "[EA] Hpr_Analytics3";
    private final Context context;
    public float cacheLatitude, cacheLongitude;
    public float markerLatitude, markerLongitude;
    /**
     * supportId stays -1 until a Collection record or a search assigns one; loadCollection resets
     * it to -1 before reading.
     */
    public int supportId = -1, distanceMeters, sectorCount, caCount;
    public String status, enbName = "";
    public int nmSupportId = -1;
    public byte nmFlag = -2;
    /**
     * stage is -1 when nothing ran or input was rejected, 0 when the result came from the
     * Collection table, and 2 after a search or a reused hypothesis; buildSummary formats by this
     * value.
     */
    public int cidCount = 0, cidTotal = 0, stage = -1;
    public boolean needsSync = false, collision = false, ambiguous;
    public String summaryLine = "", summaryDetail = "", ambiguityNote = "";
    public int taCount, taPoints = -1;
    private String collisionNote = "";
    /**
     * hypothesisState, storedSupportId, storedMlsRows and storedJournalDate mirror columns 4, 9,
     * 10 and 11 of the stored Hypotheses row and keep these defaults when there is none.
     */
    private int hypothesisState = 1, storedMlsRows = -1, storedJournalDate = -1;
    protected boolean resolved;
    protected boolean extendedFound;
    private int storedSupportId = -1;
    private boolean recordingEnabled = true;

    /**
     * Only keeps the context; databaseHelper and enbFilter are set at the start of run, so every
     * private method here depends on run having begun.
     */
    public HypothesisAnalyzer(Context ctx) {
        context = ctx;
        resolved = false;
        extendedFound = false;
    }

    /**
     * Builds collisionNote from two checks on the chosen supportId. A Collection row of the same
     * operator already on that support adds a note only when it belongs to another eNB. Each
     * stored hypothesis on the same support, for the same operator but another eNB, adds one line.
     * Notes are appended to whatever collisionNote already holds.
     */
    private void collectConflicts() {
        Cursor c = databaseHelper.rawCursor("SELECT eNB FROM Collection WHERE OP = '"
                + MainActivity.operatorLabel(plmn) + "' AND RF = " + supportId);
        // Only the first Collection row is examined; the warning is logged even when that row is
        // this eNB, but no note is added then.
        if (c.moveToFirst()) {
            int existingEnb = c.getInt(0);
            Log.w(TAG, "[CRC] Support " + supportId + " déja dans la Collection !");
            if (existingEnb != enbId)
                collisionNote = "Support déja attribué au eNB " + existingEnb;
        }
        c.close();
        c = databaseHelper.rawCursor("SELECT * FROM Hypotheses WHERE AnfrId = " + supportId);
        String hypotheses = "";
        while (c.moveToNext()) {
            String op = c.getString(2);
            int otherEnb = c.getInt(3);
            // Column 2 is compared with the operator label and column 3 with the eNB, so rows for
            // this eNB or another operator are skipped.
            if (otherEnb != enbId && op.equals(MainActivity.operatorLabel(plmn))) {
                if (hypotheses.length() > 0)
                    hypotheses += "\n-Autre hypothèse : eNB " + otherEnb;
                else
                    hypotheses = "-Autre hypothèse : eNB " + otherEnb;
            }
        }
        c.close();
        if (hypotheses.length() > 0) {
            Log.w(TAG, "[CRC] Collision : " + hypotheses);
            if (collisionNote.length() > 0)
                collisionNote += "\n" + hypotheses;
            else collisionNote = hypotheses;
        }
    }

    /**
     * Returns true when the stored hypothesis is outdated and the caller must run a new search,
     * and false after loading the stored figures into the result fields.
     */
    private boolean tryLoadCachedHypothesis() {
        // storedMlsRows and storedJournalDate hold columns 10 and 11 of the stored hypothesis,
        // which insertHypothesis fills with mlsRows and lastJournalDate; integer division means a
        // gap under 60 drops to 0 and does not trigger a refresh, e.g. 7200 - 3600 gives 60.
        int diff = (lastJournalDate - storedJournalDate) / 60;
        // Either check alone discards the stored result; the MLS check fires only on a larger row
        // count, so an MLS file that kept its size or shrank still lets the stored result be
        // reused.
        if (diff > 0) Log.i(TAG, "Nouveau dataset LOG, diff = "
                + diff + " minutes. Auto update...");
        else if (mlsRows > storedMlsRows) Log.i(TAG, "Nouveau dataset MLS détecté. Auto update...");
        else {
            Log.v(TAG, "[Fu/+] Chargement de l'hypothèse enregistrée");
            // stage 2 is set before the read, so buildSummary formats the stored figures; if the
            // row cannot be read, the fields keep their earlier values.
            stage = 2;
            Cursor c = databaseHelper.getReadableDatabase().rawQuery(
                    "SELECT * FROM Hypotheses WHERE ID = " + hypothesisId, null);
            // Columns 6 to 8 give position and status, 12 to 14 distance, rDelta and rho, and 16
            // to 19 the CID count, sector count, CA count and CID total; column 15 is not read.
            if (c.moveToFirst()) {
                latitude = c.getDouble(6);
                longitude = c.getDouble(7);
                status = c.getString(8);
                cidCount = c.getInt(16);
                distanceMeters = c.getInt(12);
                rDelta = c.getDouble(13);
                rho = c.getDouble(14);
                sectorCount = c.getInt(17);
                caCount = c.getInt(18);
                cidTotal = c.getInt(19);
            }
            c.close();
            // Only a stored state above 0 with a real support counts as resolved;
            // storedSupportId == -1 means the last run saved the no-support row, and any other value
            // leaves the result marked ambiguous.
            if (hypothesisState > 0 && storedSupportId > 0) {
                resolved = true;
                supportId = storedSupportId;
                Log.i(TAG, "[Fu/+] " + enbId + " : " + status + " -> " + cidCount
                        + " (" + cidTotal + ") CID, δ=" + distanceMeters
                            +"m, ρ=" + rho + ", rδ=" + rDelta);
                return false;
            } else if (storedSupportId == -1) Log.d(TAG, "[Fu/+] eNB inconnu, 1 seul CID ou données insuff");
            else {
                Log.d(TAG, "[Fu/+] Ambiguité !");
                // An ambiguous stored result is not searched again until the Journal or MLS data
                // changes; each run until then reuses it.
                ambiguous = true;
            }
            return false;
        }
        return true;
    }

    /**
     * Turns the result fields into summaryLine, summaryDetail and ambiguityNote, then narrows
     * needsSync. Example at stage 2 with cidCount 3, taCount 2, rho 0.8, rDelta 1.5 and
     * distanceMeters 120: summaryLine becomes "3 CID trouvés,  2 TA,  ρ = 0.8,  rδ = 1.5\nδ =
     * 120m".
     */
    private void buildSummary() {
        if (stage == 0) {
            summaryLine = "Support #" + supportId + "";
            summaryDetail = "";
        } else if (stage == 2) {
            if (cidCount > 1) {
                summaryLine = cidCount + " CID trouvés,  " + taCount + " TA,  "
                        + "ρ = " + rho + ",  rδ = " + rDelta + "\nδ = " + distanceMeters + "m";
                // Only these four PLMN codes get the CA and sector counts appended to the line;
                // summaryDetail never carries them.
                if (plmn == 20801 || plmn == 20810 || plmn == 20815 || plmn == 20820){
                    summaryLine += ",  " + caCount + " CA,  " + sectorCount + " sect";
                }
                summaryDetail = cidCount + " CID,  " +
                        (taCount > 0 ? taCount + " TA,  " : "") + "ρ = " + rho + ",  rδ = " + rDelta;
            } else {
                summaryLine = cidCount + " CID trouvé";
                // Plural unless exactly one, so a count of 0 gives "0 CID trouvés".
                if (cidCount != 1) summaryLine = summaryLine + "s";
                // The compound assignment appends the TA count to summaryLine first and then
                // copies the same text into summaryDetail.
                summaryDetail = summaryLine += ",  " + taCount + " TA";
            }
        } else {
            summaryLine = cidCount + " CID trouvés_";
            summaryDetail = "_";
        }
        // Ambiguity text comes first and any collision text from collectConflicts follows on a new
        // line; with neither, the note is emptied.
        if (ambiguous) {
            ambiguityNote = "Ambiguïté !";
            if (collisionNote.length() > 0)
                ambiguityNote = "Ambiguïté !\n" + collisionNote;
        } else if (collisionNote.length() > 0)
            ambiguityNote = collisionNote;
        else ambiguityNote = "";
        // needsSync is only narrowed here: once run has set it, it stays true only if neither the
        // eNB nor the support already has a Collection row for the operator.
        if (needsSync)
            needsSync = isUnregistered(MainActivity.operatorLabel(plmn), enbId, supportId);
    }

    /**
     * Counts 4G Stumbler rows with a non-empty TA whose cell identity lies in the 256 values from
     * enbId * 256 to enbId * 256 + 255. For example, eNB 1000 covers CI 256000 to 256255. The
     * count goes to taPoints, which stays -1 until this runs.
     */
    private void countTaPoints() {
        String sql;
        int enbBase = enbId * 0x100;

        // From this eNB value upward the PLMN filter is dropped, so rows of every operator are
        // counted.
        if (enbId >= 1031000) {
            sql = "SELECT COUNT(ID) FROM Stumbler WHERE xG = 4"
                    + " AND CI BETWEEN " + enbBase + " AND " + (enbBase + 255) + " AND LENGTH(TA) > 0";
        } else if (plmn == 20815) {
            sql = "SELECT COUNT(ID) FROM Stumbler WHERE PLMN = " + plmn
                    + " AND xG = 4 AND (CI BETWEEN " + enbBase + " AND " + (enbBase + 255) + " OR "
                    + "CI BETWEEN " + (enbId - 400000) * 256 + " AND " + ((enbId - 400000) * 256 + 255)
                    + " OR CI BETWEEN " + (enbId - 100000) * 256 + " AND " + ((enbId - 100000) * 256 + 255)
                    + ") AND LENGTH(TA) > 0";
        } else {
            sql = "SELECT COUNT(ID) FROM Stumbler WHERE PLMN = " + plmn
                    + " AND xG = 4 AND CI BETWEEN " + enbBase + " AND " + (enbBase + 255)
                    + " AND LENGTH(TA) > 0";
        }
        taPoints = databaseHelper.runCountQuery(sql);
        Log.d(TAG, "TA pts = " + taPoints);
    }

    /**
     * Empties the six shared lists together so they stay index-aligned; it does nothing if they
     * were never created.
     */
    private void clearCaches() {
        if (MainActivity.cachedCellIds == null) return;
        MainActivity.cachedCellIds.clear();
        MainActivity.cachedSupportIds.clear();
        MainActivity.cachedNames.clear();
        MainActivity.cachedLatitudes.clear();
        MainActivity.cachedLongitudes.clear();
        MainActivity.cachedFlags.clear();
    }

    /**
     * Fills position, status and supportId from the Collection row found by run; the fields are
     * reset first, so a missing row leaves 0, 0, an empty status and support -1.
     */
    private void loadCollection() {
        status = "";
        latitude = 0; longitude = 0; supportId = -1;
        Cursor c = databaseHelper.getReadableDatabase().rawQuery(
                 "SELECT * FROM Collection WHERE ID = " + collectionId, null);
        if (c.moveToFirst()) {
            latitude = c.getDouble(6);
            longitude = c.getDouble(7);
            status = c.getString(8);
            supportId = c.getInt(9);
        }
        c.close();
        Log.i(TAG, "[C°] " + enbId + " : " + status + ", support #" + supportId);
        Log.v(TAG, "[C°] " + enbId + " @ " + latitude + ", " + longitude);
    }

    /**
     * Runs HprAnalytica on its own thread, waits for it, and adopts its result only when
     * supportNumber is above 1. supportLevel 2 marks a confident result: extendedFound is set,
     * ambiguous is cleared, the Journal is renamed and the hypothesis is saved with state 1. Any
     * other level is kept but marked ambiguous and saved with state 0. Nothing is saved when the
     * search yields no support.
     */
    private void runExtendedSearch() {
        HprAnalytica mlsSearcher = new HprAnalytica(context);
        mlsSearcher.enbId = enbId;
        mlsSearcher.sectorId = sectorId;
        mlsSearcher.plmn = plmn;
        Thread mlsThread = new Thread(mlsSearcher, "T201");
        mlsThread.start();
        try {
            // join makes the call synchronous, so the searcher's fields are read only after its
            // thread has ended; an interruption skips both adoption and saving.
            mlsThread.join();
            if (mlsSearcher.supportNumber > 1) {
                stage = 2;
                Log.i(TAG, "[Fu+] " + enbId + " : " + mlsSearcher.supportLabel
                        + " -> " + mlsSearcher.sampleCount + " CID trouvés, "
                        + "δ=" + mlsSearcher.supportDistance + "m, ρ=" + mlsSearcher.supportIndex
                        + ", rδ=" + mlsSearcher.rDelta);
                latitude = mlsSearcher.supportLat;
                longitude = mlsSearcher.supportLon;
                status = mlsSearcher.supportLabel;
                supportId = mlsSearcher.supportNumber;
                cidCount = mlsSearcher.sampleCount;
                distanceMeters = mlsSearcher.supportDistance;
                rDelta = mlsSearcher.rDelta;
                rho = mlsSearcher.supportIndex;
                caCount = mlsSearcher.bandCount;
                sectorCount = mlsSearcher.sectorCount;

                if (mlsSearcher.supportLevel == 2) {
                    // collision is raised whenever the new support differs from the stored one,
                    // including when none was stored.
                    if (storedSupportId == -1 || storedSupportId != supportId)
                        collision = true;
                    extendedFound = true;
                    ambiguous = false;
                } else {
                    ambiguous = true;
                }

                if (recordingEnabled) {
                    // An existing row for this operator and eNB is updated in place instead of
                    // being duplicated; -1 means there is none.
                    int id = databaseHelper.findHypothesisId(
                            MainActivity.operatorLabel(plmn), enbId);
                    if (mlsSearcher.supportLevel == 2) {
                        updateJournal(status);
                        if (id == -1) {
                            Log.v(TAG, "[Fu+] Enregistrement du résultat");
                            // Besides the result, mlsRows and lastJournalDate are stored so that
                            // tryLoadCachedHypothesis can later tell whether the data has changed
                            // since this save.
                            databaseHelper.insertHypothesis(4, MainActivity.operatorLabel(mlsSearcher.plmn),
                                    enbId, 1, tac, mlsSearcher.supportLat, mlsSearcher.supportLon,
                                    mlsSearcher.supportLabel, mlsSearcher.supportNumber, mlsRows,
                                    lastJournalDate, mlsSearcher.supportDistance, mlsSearcher.rDelta,
                                    mlsSearcher.supportIndex, mlsSearcher.baseSeparation, mlsSearcher.sampleCount,
                                    mlsSearcher.sectorCount, mlsSearcher.bandCount, cidTotal);
                        }
                        else {
                            Log.v(TAG, "[Fu+] Mise à jour de l'enregistrement existant");
                            databaseHelper.updateHypothesis(id, 4, MainActivity.operatorLabel(mlsSearcher.plmn),
                                    enbId, 1, tac, mlsSearcher.supportLat, mlsSearcher.supportLon,
                                    mlsSearcher.supportLabel, mlsSearcher.supportNumber, mlsRows,
                                    lastJournalDate, mlsSearcher.supportDistance, mlsSearcher.rDelta,
                                    mlsSearcher.supportIndex, mlsSearcher.baseSeparation, mlsSearcher.sampleCount,
                                    mlsSearcher.sectorCount, mlsSearcher.bandCount, cidTotal);
                        }
                    } else {
                        Log.v(TAG, "[Fu+] Enregistrement du résultat (Ambiguité)");
                        if (id == -1) {
                            databaseHelper.insertHypothesis(4, MainActivity.operatorLabel(mlsSearcher.plmn),
                                    enbId, 0, tac, mlsSearcher.supportLat, mlsSearcher.supportLon,
                                    mlsSearcher.supportLabel, mlsSearcher.supportNumber, mlsRows,
                                    lastJournalDate, mlsSearcher.supportDistance, mlsSearcher.rDelta,
                                    mlsSearcher.supportIndex, mlsSearcher.baseSeparation, mlsSearcher.sampleCount,
                                    mlsSearcher.sectorCount, mlsSearcher.bandCount, cidTotal);
                        } else {
                            databaseHelper.updateHypothesis(id, 4, MainActivity.operatorLabel(mlsSearcher.plmn),
                                    enbId, 0, tac, mlsSearcher.supportLat, mlsSearcher.supportLon,
                                    mlsSearcher.supportLabel, mlsSearcher.supportNumber, mlsRows,
                                    lastJournalDate, mlsSearcher.supportDistance, mlsSearcher.rDelta,
                                    mlsSearcher.supportIndex, mlsSearcher.baseSeparation, mlsSearcher.sampleCount,
                                    mlsSearcher.sectorCount, mlsSearcher.bandCount, cidTotal);
                        }
                    }
                } else Log.d(TAG, "[Fu+] Enregistrement désactivé !");
            } else
                Log.d(TAG, "[Fu+] Recherche EA+ infructueuse");
        } catch (InterruptedException e) { e.printStackTrace(); }
    }

    /**
     * Runs FusionSearcher synchronously and sorts its outcome into four cases: no support id, a
     * support passing both thresholds (resolved), a support failing them (ambiguous), or at most
     * one CID (unknown or insufficient data). Each completed outcome is saved to Hypotheses when
     * recording is on, and an unresolved result may hand over to runExtendedSearch.
     */
    private void runBaseSearch() {
        FusionSearcher fusionSearcher = new FusionSearcher(context, databaseHelper);
        fusionSearcher.enbId = enbId;
        fusionSearcher.sectorId = sectorId;
        fusionSearcher.plmn = plmn;
        fusionSearcher.hasSignalInRange = false;
        fusionSearcher.fusionEnabled = mlsAvailable;
        fusionSearcher.isHybrid = wildcardOperator;
        // stage 2 is set up front, so buildSummary treats even an interrupted or empty search as a
        // search result.
        stage = 2;
        ambiguous = false;
        cidCount = 0;
        Thread fusionThread = new Thread(fusionSearcher, "T200");
        fusionThread.start();
        try {
            fusionThread.join();
            Log.i(TAG, "[Fu] " + enbId + " : " + fusionSearcher.statusMessage + " -> "
                    + fusionSearcher.retainedCellCount + " CID trouvés, δ=" + fusionSearcher.supportDistance
                    + "m, ρ=" + fusionSearcher.rhoValue + ", rδ=" + fusionSearcher.eaValue);
            // cidTotal is the measured count before cells are retained, and it is saved with every
            // outcome.
            cidTotal = fusionSearcher.measuredCellCount;
            // With no support id, the position and support fields keep their earlier values; only
            // the status and the count change.
            if (fusionSearcher.supportId == -1) {
                status = "Base ANFR Manquante";
                cidCount = fusionSearcher.retainedCellCount;
            } else if (fusionSearcher.retainedCellCount > 1) {
                cidCount = fusionSearcher.retainedCellCount;
                // The support position is taken from supportLatitude and supportLongitude as they
                // stand.
                latitude = fusionSearcher.supportLatitude;
                longitude = fusionSearcher.supportLongitude;
                status = fusionSearcher.statusMessage;
                supportId = fusionSearcher.supportId;
                distanceMeters = fusionSearcher.supportDistance;
                rDelta = fusionSearcher.eaValue;
                rho = fusionSearcher.rhoValue;
                caCount = fusionSearcher.systemCount;
                sectorCount = fusionSearcher.maxSectorCount;
                // Both thresholds come from MainActivity: rDelta must reach minRDelta, while rho
                // must strictly exceed minRho, so a rho equal to minRho leaves the result
                // ambiguous.
                if (rDelta >= MainActivity.minRDelta && rho > MainActivity.minRho) {
                    if (storedSupportId == -1 || storedSupportId != supportId)
                        collision = true;
                    resolved = true;
                    // Only a resolved result writes a name into the eNB's Journal rows; an
                    // ambiguous one leaves the empty name that run wrote before searching.
                    if (recordingEnabled) updateJournal(status);
                } else {
                    Log.v(TAG, "[Fu] Ambiguité [ρ=" + fusionSearcher.rhoValue + ", rδ=" + fusionSearcher.eaValue + "]");
                    ambiguous = true;
                }
            } else {
                Log.v(TAG, "[Fu] eNB inconnu ou 1 seul CID trouvé");
                cidCount = fusionSearcher.retainedCellCount;
                if (cidCount == 0) status = "eNB inconnu";
                else status = "Données insuffisantes";
            }

            if (recordingEnabled) {
                int id = databaseHelper.findHypothesisId(
                        MainActivity.operatorLabel(plmn), enbId);
                if (id == -1) {
                    Log.v(TAG, "[Fu] Enregistrement du résultat");
                    // State 1 is written only under the same test that sets resolved. A support
                    // with more than one CID but weak figures is saved with state 0. One CID or
                    // fewer is saved with a zero position and support -1, which
                    // tryLoadCachedHypothesis later reads as an unknown eNB.
                    if (fusionSearcher.retainedCellCount > 1
                        && fusionSearcher.eaValue >= MainActivity.minRDelta
                        && fusionSearcher.rhoValue > MainActivity.minRho)
                        databaseHelper.insertHypothesis(4, MainActivity.operatorLabel(plmn),
                            enbId, 1, tac, fusionSearcher.supportLatitude,
                            fusionSearcher.supportLongitude, status, fusionSearcher.supportId,
                            mlsRows, lastJournalDate, fusionSearcher.supportDistance,
                            fusionSearcher.eaValue, fusionSearcher.rhoValue, fusionSearcher.baseSeparation,
                            fusionSearcher.retainedCellCount, fusionSearcher.maxSectorCount,
                            fusionSearcher.systemCount, cidTotal);
                    else if (fusionSearcher.retainedCellCount > 1)
                        databaseHelper.insertHypothesis(4, MainActivity.operatorLabel(plmn),
                            enbId, 0, tac, fusionSearcher.supportLatitude, fusionSearcher.supportLongitude,
                            status, fusionSearcher.supportId, mlsRows, lastJournalDate,
                            fusionSearcher.supportDistance, fusionSearcher.eaValue, fusionSearcher.rhoValue,
                            fusionSearcher.baseSeparation, fusionSearcher.retainedCellCount,
                            fusionSearcher.maxSectorCount, fusionSearcher.systemCount, cidTotal);
                    else databaseHelper.insertHypothesis(4, MainActivity.operatorLabel(plmn),
                        enbId, 0, tac, 0, 0, status, -1, mlsRows, lastJournalDate,
                        -1, 0, 0, -1, fusionSearcher.retainedCellCount,
                        fusionSearcher.maxSectorCount, fusionSearcher.systemCount, cidTotal);
                } else {
                    Log.v(TAG, "[Fu] Mise à jour de l'enregistrement existant");
                    if (fusionSearcher.retainedCellCount > 1
                        && fusionSearcher.eaValue >= MainActivity.minRDelta
                        && fusionSearcher.rhoValue > MainActivity.minRho)
                        databaseHelper.updateHypothesis(id, 4, MainActivity.operatorLabel(plmn),
                            enbId, 1, tac, fusionSearcher.supportLatitude, fusionSearcher.supportLongitude,
                            status, fusionSearcher.supportId, mlsRows,
                            lastJournalDate, fusionSearcher.supportDistance,
                            fusionSearcher.eaValue, fusionSearcher.rhoValue,
                            fusionSearcher.baseSeparation, fusionSearcher.retainedCellCount,
                            fusionSearcher.maxSectorCount, fusionSearcher.systemCount, cidTotal);
                    else if (fusionSearcher.retainedCellCount > 1)
                        databaseHelper.updateHypothesis(id, 4, MainActivity.operatorLabel(plmn),
                            enbId, 0, tac, fusionSearcher.supportLatitude, fusionSearcher.supportLongitude,
                            status, fusionSearcher.supportId, mlsRows,
                            lastJournalDate, fusionSearcher.supportDistance,
                            fusionSearcher.eaValue, fusionSearcher.rhoValue,
                            fusionSearcher.baseSeparation, fusionSearcher.retainedCellCount,
                            fusionSearcher.maxSectorCount, fusionSearcher.systemCount, cidTotal);
                    else databaseHelper.updateHypothesis(id, 4, MainActivity.operatorLabel(plmn),
                        enbId, 0, tac, 0, 0, status, -1, mlsRows, lastJournalDate,
                        -1, 0, 0, -1, fusionSearcher.retainedCellCount,
                        fusionSearcher.maxSectorCount, fusionSearcher.systemCount, cidTotal);
                }
            } else Log.d(TAG, "[Fu] enregistrement désactivé !");
        } catch (InterruptedException e) { e.printStackTrace(); }
        // Falls back to runExtendedSearch only for a single operator, when the result is
        // unresolved, lookups are not skipped, MLS data exists and FusionSearcher reported
        // mlsFound above 1 or equal to -1; the check also runs after an interrupted join.
        if (!wildcardOperator && !resolved && !skipLookup
            && (fusionSearcher.mlsFound > 1 || fusionSearcher.mlsFound == -1)
            && mlsAvailable) {
        Log.d(TAG, "[Fu] Ambiguité. Rechercher avec Fu+");
        runExtendedSearch();
        }
    }

    /**
     * Fills enbName, nmSupportId, nmFlag and the cache coordinates from a cache kept in
     * MainActivity's static lists, and reads the NM file only on a miss. The six lists are
     * parallel, so index i in each describes the same eNB and entries must always be added to all
     * six together. Entries are matched on eNB id alone.
     */
    private void loadNmCache(int nmCode, String plmn) {
        if (MainActivity.cachedCellIds == null) {
            MainActivity.cachedCellIds = new ArrayList<>();
            MainActivity.cachedSupportIds = new ArrayList<>();
            MainActivity.cachedNames = new ArrayList<>();
            MainActivity.cachedLatitudes = new ArrayList<>();
            MainActivity.cachedLongitudes = new ArrayList<>();
            MainActivity.cachedFlags = new ArrayList<>();
        } else {
            // The cache is emptied once it holds more than 15 entries, so it never grows past 16.
            if (MainActivity.cachedCellIds.size() > 15) clearCaches();
        }
        int id = -1;
        for (int i = 0; i < MainActivity.cachedCellIds.size(); i++) {
            if (MainActivity.cachedCellIds.get(i) == enbId) {
                id = MainActivity.cachedCellIds.get(i);
                enbName = MainActivity.cachedNames.get(i);
                nmSupportId = MainActivity.cachedSupportIds.get(i);
                nmFlag = MainActivity.cachedFlags.get(i);
                cacheLatitude = MainActivity.cachedLatitudes.get(i);
                cacheLongitude = MainActivity.cachedLongitudes.get(i);
                Log.d(TAG, "[NM][CACHE] i=" + i);
            }
        }
        if (id == -1) {
            String result = readNtmRecord(nmCode, enbId, plmn);
            // A name is kept only when it is longer than one character and coordinates were read;
            // a parse failure in readNtmRecord zeroes cacheLatitude, so such rows show as
            // unidentified.
            if (result.length() > 1 && cacheLatitude != 0) // "" ou "e"
                enbName = result;
            else enbName = "eNB non identifié";
            // Misses are cached too, with the fallback name, so the same eNB does not reread the
            // file until the cache is cleared.
            MainActivity.cachedCellIds.add(enbId);
            MainActivity.cachedNames.add(enbName);
            MainActivity.cachedSupportIds.add(nmSupportId);
            MainActivity.cachedLatitudes.add(cacheLatitude);
            MainActivity.cachedLongitudes.add(cacheLongitude);
            MainActivity.cachedFlags.add(nmFlag);
        }
        if (nmSupportId == -1)
            Log.i(TAG, "[NM] " + enbId + ": " + enbName + " [flag=" + nmFlag + "]");
        else Log.i(TAG, "[NM] " + enbId + ": " + enbName + " [flag=" + nmFlag
                + "] support #" + nmSupportId);
    }

    // Recherche dans la BD csv NM un eNB et renvoie le champ contenant son nom.
    private String readNtmRecord(int nmCode, int enbId, String plmn) {
        // Scans the semicolon-separated file line by line and returns field 9 of the first
        // matching 4G row, cut at its first '|', after storing fields 7 and 8 as coordinates, 6 as
        // support id and 3 as flag. Returns "" when no row matches or reading fails, and "e" when
        // the file is absent.
        String mcc, mnc;
        cacheLatitude = 0;
        cacheLongitude = 0;
        nmSupportId = -1;
        try {
            // The PLMN string is split into a 3-digit MCC and a 2-digit MNC with a leading zero
            // dropped: "20801" gives "208" and "1", and "20815" gives "208" and "15". A string
            // shorter than 5 characters falls back to "000" and "0".
            mcc = plmn.substring(0, 3);
            mnc = plmn.substring(3, 5);
            if (mnc.charAt(0) == '0') mnc = mnc.substring(1, 2);
        } catch (Exception e) {
            Log.e(TAG, "[NTM] incorrect PLMN " + plmn);
            mcc = "000";
            mnc = "0";
        }
        // The file is Databases/NmEa_<code>.ntm under the app's external files directory.
        File dirInternal = context.getExternalFilesDir(null);
        String filePath = "/Databases/NmEa_" + nmCode + ".ntm";
        File file = new File(dirInternal, filePath);
        try {
            InputStream stream = new FileInputStream(file.getAbsolutePath());
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            String line;
            String[] array;
            try (reader) {
                reader.readLine(); // première ligne => en-têtes.
                while ((line = reader.readLine()) != null) {
                    array = line.split(";");
                    // Lines with 8 fields or fewer are skipped with a warning; a match also needs
                    // a tenth field, because the name is field 9.
                    if (array.length <= 8) {
                        Log.w(TAG, "[NM] contenu ligne NTM non conforme " + line);
                    } else if (array[0].equals("4G")) {
                        try {
                            // The eNB id in field 5 is compared first; a non-numeric field 5 is
                            // logged and the line is skipped.
                            if (Integer.parseInt(array[5]) == enbId && array.length > 9) {
                                // Only for code 99999 must fields 1 and 2 match the MCC and MNC;
                                // any other code accepts the first row with the eNB.
                                if (nmCode != 99999 || (array[1].equals(mcc) && array[2].equals(mnc))) {
                                    try {
                                        cacheLatitude = Float.parseFloat(array[7]);
                                        cacheLongitude = Float.parseFloat(array[8]);
                                        // Rounds to 5 decimals: 48.8566123 * 1e5 = 4885661.23,
                                        // which rounds to 4885661 and divides back to 48.85661.
                                        cacheLatitude = Math.round(cacheLatitude * 1e5f) / 1e5f;
                                        cacheLongitude = Math.round(cacheLongitude * 1e5f) / 1e5f;
                                        nmSupportId = Integer.parseInt(array[6]);
                                        nmFlag = Byte.parseByte(array[3]);
                                    } catch (NumberFormatException e) {
                                        Log.w(TAG, "[NM] catch NumberFormatException " + array[7] + " " + array[8]);
                                        cacheLatitude = 0;
                                        cacheLongitude = 0;
                                        nmSupportId = -1;
                                    }
                                    // Returning from inside try-with-resources still closes the
                                    // reader.
                                    return array[9].split("\\|")[0];
                                }
                            }
                        } catch (NumberFormatException e) {
                            Log.w(TAG, "[NM] catch NumberFormatException");
                        }
                    }
                }
                reader.close();
                stream.close();
                return "";
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            Log.w(TAG, "[NM] catch FileNotFoundException");
            return "e";
        }
        return "";
    }

    /**
     * Writes the given name into NOM and sets Flag to 1 when the eNB has a Collection record, 0
     * otherwise, on every Journal row of this eNB and operator. When isBlankZone is true, rows are
     * matched on eNB alone; for 20815 the two shifted ids used in run are matched too. SQL errors
     * are printed and otherwise ignored.
     */
    private void updateJournal(String status) {
        int flag;
        String sql;
        if (collectionId > 0) flag = 1;
        else flag = 0;
        try {
            if (enbFilter.isBlankZone(enbId)) {
                sql = "eNB=" + enbId;
            } else {
                if (plmn == 20815)
                    sql = "(eNB=" + enbId + " OR eNB=" + (enbId - 400000)
                            + " OR eNB=" + (enbId - 100000) + ") AND OP='"
                            + MainActivity.operatorLabel(plmn) + "'";
                else sql = "eNB=" + enbId + " AND OP='" + MainActivity.operatorLabel(plmn) + "'";
            }
            SQLiteDatabase db = databaseHelper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("Flag", flag);
            values.put("NOM", status);
            db.update("Journal", values, sql, null); // Ne fait rien si n'existe pas...
        } catch (SQLException e) { e.printStackTrace(); }
    }

    // Vérifie que ni l'eNB ni le support ne sont déjà dans la collection de l'opérateur.
    public boolean isUnregistered(String operator, int enbId, int rf) {
        // IDs of 0 or below count as absent; the eNB check runs first and returns false without
        // looking at the support.
        int recordId = -1;
        Cursor c = databaseHelper.rawCursor("SELECT ID FROM Collection "
                + "WHERE OP = '" + operator + "' AND eNB = " + enbId);
        if (c.moveToFirst()) recordId = c.getInt(0);
        c.close();
        if (recordId > 0) return false;
        recordId = -1;
        c = databaseHelper.rawCursor("SELECT ID FROM Collection "
                + "WHERE OP = '" + operator + "' AND RF = " + rf);
        if (c.moveToFirst()) recordId = c.getInt(0);
        c.close();
        return recordId <= 0;
    }

    @Override // Exécutée au lancement du Thread.
    public void run() {
        // Start time for the duration logged at the end; the early return for an invalid eNB skips
        // that log, buildSummary and countTaPoints.
        long startTime = MainActivity.nowMillis();
        Log.i(TAG, "Start: eNB " + enbId + ":" + sectorId + " TAC " + tac
                + " (" + plmn + ")");
        // The helper is obtained here rather than in the constructor, so database work runs on
        // whatever thread executes run.
        this.databaseHelper = CellDatabaseHelper.getInstance(
                context.getApplicationContext());

        enbFilter = new OperatorConstants();
        latitude = 0;
        longitude = 0;
        // For 20815, ids from 300001 to 399999 are raised by 100000 and ids from 1001 to 99999 by
        // 400000, so 350000 and 50000 both become 450000; every later query uses the raised id.
        if (plmn == 20815 && enbId < 400000 && enbId > 300000)
            enbId = enbId + 100000;
        else if (plmn == 20815 && enbId < 100000 && enbId > 1000)
            enbId = enbId + 400000;

        if (enbId < 1) {
            status = "eNB incorrect";
            stage = -1;
            return;
        }
        try {
            int nmCode;
            // Single-operator runs use their PLMN's MLS file and wildcard runs use the 99999 file;
            // the count from countLines goes to mlsRows for later staleness checks.
            if (!wildcardOperator && MainActivity.mlsFileExists(context, plmn)) {
                mlsAvailable = true;
                mlsRows = MainActivity.countLines(context, "/Databases/MLS_" + plmn + "_LTE.csv", false);
            } else if (wildcardOperator && MainActivity.mlsFileExists(context, 99999)) {
                mlsAvailable = true;
                mlsRows = MainActivity.countLines(context, "/Databases/MLS_99999_LTE.csv", false);
            } else {
                mlsAvailable = false;
                status = "Base MLS manquante";
                Log.w(TAG, "Base MLS Manquante");
            }
            // status may be overwritten by each missing-base check in turn, so the last one that
            // applies wins.
            if (MainActivity.hasVersionInfo()) {
                anfrAvailable = true;
            } else {
                anfrAvailable = false;
                status = "Base ANFR manquante";
                Log.e(TAG, "Base ANFR " + plmn + " Manquante");
            }

            collectionId = -1;
            Cursor c;
            // isBlankZone decides whether lookups ignore the operator; the same switch is applied
            // to the Collection, Hypotheses and Journal lookups.
            if (enbFilter.isBlankZone(enbId)) {
                c = databaseHelper.rawCursor("SELECT ID FROM Collection WHERE Type = '4' "
                        + "AND eNB = " + enbId);
            } else {
                c = databaseHelper.rawCursor("SELECT ID FROM Collection WHERE Type = '4' "
                        + "AND OP = '" + MainActivity.operatorLabel(plmn) + "' AND eNB = " + enbId);
            }
            // For each of these three lookups only the first matching row is used.
            if (c.moveToFirst()) collectionId = c.getInt(0);
            c.close();

            hypothesisId = -1;
            if (enbFilter.isBlankZone(enbId)) {
                c = databaseHelper.rawCursor("SELECT * FROM Hypotheses WHERE eNB = " + enbId);
            } else {
                c = databaseHelper.rawCursor("SELECT * FROM Hypotheses WHERE OP = '"
                        + MainActivity.operatorLabel(plmn) + "' AND eNB = " + enbId);
            }
            if (c.moveToFirst()) {
                hypothesisId = c.getInt(0);
                hypothesisState = c.getInt(4);
                storedSupportId = c.getInt(9);
                storedMlsRows = c.getInt(10);
                storedJournalDate = c.getInt(11);
            }
            c.close();

            if (enbFilter.isBlankZone(enbId))
                c = databaseHelper.rawCursor("SELECT Date FROM Journal WHERE eNB = "
                        + enbId + " ORDER BY Date DESC LIMIT 1");
            else
                c = databaseHelper.rawCursor("SELECT Date FROM Journal WHERE OP = '"
                        + MainActivity.operatorLabel(plmn) + "' AND eNB = "
                        + enbId + " ORDER BY Date DESC LIMIT 1");
            if (c.moveToFirst()) lastJournalDate = c.getInt(0);
            c.close();

            // With skipLookup set, the NM name lookup is skipped and enbName stays as it was; the
            // stored hypothesis is also ignored below, which forces a fresh search.
            if (!skipLookup) {
                nmCode = wildcardOperator ? 99999 : plmn;
                if (MainActivity.ntmFileExists(context, nmCode)) {
                    loadNmCache(nmCode, String.valueOf(plmn));
                } else {
                    MainActivity.nmMissing = true;
                    Log.v(TAG, "Fichier NM/EA absent");
                    enbName = "Base NM/EA non installée";
                }
            }

            // A Collection record takes priority: when one exists no search runs and nothing is
            // saved to Hypotheses.
            if (collectionId == -1) {
                if (!mlsAvailable) {
                    status = "Base MLS manquante";
                }
                if (!anfrAvailable) {
                    status = "Base ANFR manquante";
                }
                // foundHypothesis stays true, meaning a search is needed, when there is no stored
                // hypothesis or lookups are skipped; it becomes false only when
                // tryLoadCachedHypothesis loaded a current one.
                boolean foundHypothesis = true;
                if (!skipLookup && hypothesisId > 0) {
                    foundHypothesis = tryLoadCachedHypothesis();
                }
                if (foundHypothesis) {
                    if (anfrAvailable) {
                        // The Journal name is blanked before searching; only a resolved or
                        // confident extended result writes a name back.
                        updateJournal("");
                        runBaseSearch();
                    } else {
                        status = "Base(s) manquante(s)";
                        stage = -1;
                    }
                }
            } else {
                stage = 0;
                loadCollection();
            }

            // The | binds tighter than &&, so this reads stage > 1 && (resolved | extendedFound);
            // conflicts are checked only for accepted results from a search or a reused
            // hypothesis.
            if (stage > 1 && resolved | extendedFound) {
                long dualStartTime = MainActivity.nowMillis();
                collectConflicts();
                // needsSync requires a clean result: not ambiguous, no collision note, rDelta at
                // least minRDeltaForSync and at least two sectors; buildSummary then also requires
                // the eNB and support to be absent from the Collection.
                needsSync = (!ambiguous && collisionNote.length() == 0
                        && rDelta >= MainActivity.minRDeltaForSync && sectorCount >= 2);
            }
        } catch (NullPointerException e) {
            // A null pointer is logged as a missing context, and the summary and TA count below
            // still run with whatever fields were already set.
            Log.w(TAG, "catch NullPointerException : no Context !");
        }
        buildSummary();
        // Runs on every path past the eNB check, including a Collection hit.
        countTaPoints();
        Log.i(TAG, "Done in " + (MainActivity.nowMillis()
                - startTime) + " ms !");
    }
}
