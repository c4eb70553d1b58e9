/*
 * Finds the physical antenna site behind one LTE eNB by matching crowd-sourced cell positions from
 * a local MLS CSV file against site records from an ANFR SQLite table, and leaves the result in
 * public and package fields. run first has MlsPositionTask compute the eNB's barycenter and
 * spread, then sizes a search box from that spread and calls analyzeSupport. analyzeSupport
 * rebuilds tables in the shared static db one step after another: raw MLS points, ANFR sites, one
 * barycenter per eNB, and finally scored candidates. The order of steps matters because each step
 * clears and refills tables that the next one reads, and the channelUsed flags set while
 * clustering feed countBands and countSectors. Candidates are matched in up to five passes with
 * looser thresholds, and the eNBs and sites already matched are pruned between passes.
 */
package fr.welvaro.enb4g;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.analytics.AnalyticaDatabaseHelper;
import app.analytics.AnfrDatabaseHelper;
import app.analytics.OperatorConstants;

// *****************************************************************************
public class HprAnalytica implements Runnable
{
// =============================================================================
// Variables membres

    static AnalyticaDatabaseHelper db ;

    private final String     TAG = "[EA] Hpr_Analytica+" ;

    private final int MIN_MLS_DATA = 2 ;                  // seuil de data MLS
    private final Context context ;
    private long start ;
    protected boolean active = true ;

    /**
     * The constructor does not set these, so the caller must assign them before run: plmn selects
     * the CSV file, the operator ranges and the ANFR table, and enbId drives every lookup of the
     * target.
     */
    protected int plmn, enbId, sectorId ;                  // infos eNB
    /**
     * run sets this from the data spread before analyzeSupport reads it; analyzeSupport multiplies
     * it by fixed degree factors to build the box, and multiplies it by 1000/3 to get the distance
     * limit for supportLevel 2.
     */
    protected double searchRadius ;                       // rayon de recherche support
    /**
     * The default is replaced in run, in the same branch that sets searchRadius, before anything
     * uses it.
     */
    private double searchMargin = 2.0 ;                   // marge de la zone étendue

    /**
     * These starting values are overwritten by analyzeSupport before any loader reads them; this
     * inner box bounds the ANFR query.
     */
    private double lat_min = 41.20,
           lat_max = 51.10,  // bornes de la zone de recherche
           lon_min = -4.50,
           lon_max = 9.30 ;
    /**
     * The inner box widened by searchMargin on every side; loadMlsCsv imports only CSV points that
     * lie strictly inside it.
     */
    private double lat_min_M = 41.20,
           lat_max_M = 51.10,  // bornes de la zone étendue
           lon_min_M = -4.50,
           lon_max_M = 9.30 ;
    /**
     * Created at the start of run; loadChannels and loadMlsCsv both call it, so they work only
     * after run has created it.
     */
    private OperatorConstants det ;

    // infos base locale MLS
    public  int mlsCount ;                                  // nb données MLS valides

    // position barycentrique des données
    public  double meanLat, meanLon ;

    // infos support final
    public  String supportLabel ;                         // tag norm ANFR du support
    public  double supportLat, supportLon ;               // position du support
    public  int supportNumber ;                            // matricule ANFR
    public  int sampleCount ;                              // nombre de data validées
    /**
     * bestDistance of the retained candidate, rounded to the nearest integer in samplePass.
     */
    public  int supportDistance ;                          // distance estimée, MLS vers matricule
    /**
     * altDistance divided by bestDistance, rounded to two decimals and capped at 99.99.
     */
    double rDelta ;                                        // score du support retenu
    double mlsQuality ;                                    // qualité interne MLS/fichier
    /**
     * Written in samplePass only for rows of the target eNB whose finder result latitude is
     * non-zero; the last such row wins.
     */
    int  baseSeparation ;                                  // distance support retenu -> support alternatif
    /**
     * The rho quality of the retained candidate, capped at 9.9 and possibly lowered to
     * MainActivity.minRho.
     */
    double supportIndex ;                                  // indice du support retenu
    /**
     * The pass tag ("1" to "5") of the scanRadii pass that inserted the retained candidate, read
     * back as a number.
     */
    short passTag ;                                        // passe ayant retenu le support
    /**
     * run resets this to 0; analyzeSupport sets it to 1 or 2 only when a candidate for the target
     * eNB exists.
     */
    byte supportLevel ;                                    // niveau de confiance du résultat
    /**
     * The outlier point that clusterCells dropped for the target eNB, parsed from its "lat,lon"
     * text; clusterCells also clears exceptionLat on every new group.
     */
    double exceptionLat, exceptionLon ;                    // position exception
    /**
     * Number of comma-separated entries in column 6 of the site's ANFR row, as counted in
     * loadAnfrCells.
     */
    int supportCaCount ;                                   // nb d'éléments du support
    String supportAddress = "" ;                           // adresse physique du support
    int    mlsFileRows ;                                   // lignes dans fichier MLS local

    // données eNB à jour
    private final int []     channel = new int [15] ;         // N channels
    /**
     * Slot i stands for band group i / 3 and sector position i % 3; clusterCells only ever sets
     * flags to true, and nothing shown resets them.
     */
    private final boolean [] channelUsed = new boolean [15] ; // N channels à false au départ
    /**
     * Both counters are only incremented, so they are expected to start at zero on a fresh
     * instance.
     */
    int bandCount, sectorCount ;                           // compteur de bandes & secteurs


// *****************************************************************************
// Constructeur
public HprAnalytica (
        final Context context)
{
    // Only the context is kept here; the static db is created later, in run.
    this.context = context ;                                // passer le context ...
}

/**
 * Populate channel table for this eNB/sector.
 */
private void loadChannels() {
    // Copies the first 15 entries of the operator table; the returned array must hold at least 15
    // entries or an ArrayIndexOutOfBoundsException is thrown.
    int[] ch = det.buildChannelTable(plmn, enbId, sectorId);
    channel[0] = ch[0];   channel[1] = ch[1];   channel[2] = ch[2];
    channel[3] = ch[3];   channel[4] = ch[4];   channel[5] = ch[5];
    channel[6] = ch[6];   channel[7] = ch[7];   channel[8] = ch[8];
    channel[9] = ch[9];   channel[10] = ch[10];  channel[11] = ch[11];
    channel[12] = ch[12];  channel[13] = ch[13];  channel[14] = ch[14];
}

/**
 * Remove the MLS and ANFR rows referenced by the candidates tagged {@code tag}.
 */
private void processTable(final String tag) {
    // For every candidate of this pass, deletes the MLS rows of its eNB (column 2) and its ANFR
    // record (column 3), so the next samplePass no longer visits that eNB and the site is gone
    // from the ANFR table.
    Cursor allRows = db.getAnalyticaByFlag(tag) ;
    if (allRows.getCount() > 0) {
        while (allRows.moveToNext()) {
            final int enbKey = allRows.getInt(2) ;
            final int anfrKey = allRows.getInt(3) ;
            db.deleteMlsRecordsByEnb(enbKey) ;
            db.deleteAnfrRecord(anfrKey) ;
        }
    }
    // The cursor is closed even when the pass produced no rows.
    allRows.close() ;
}

// *************************************************************************
// vérification des candidates afin d'éliminer les doublons
private void removeDuplicates ()
{
    // Rows come ordered by matricule, so each row is compared with the one before it and only the
    // first of a run of equal matricules is kept. This covers candidates from every pass so far,
    // and which of several equal rows survives depends on the order the helper returns them in.
    // Because test starts at 0, rows whose matricule is 0 match it and are deleted too.
    Cursor cDup = db.getAnalyticaOrdered("AnfrID") ;
    if (cDup.getCount () > 0) {
        int test = 0 ;
        // tant que les lignes continuent
        while (cDup.moveToNext ()){
            try {
                int lig = 0;
                // matricule dans la col3 (Base EA+)
                final int mat = cDup.getInt (3);
                // si pas même matricule que la précédente
                if (mat != test) test = mat;
                else {
                    // Column 0 holds the row id used for the delete.
                    lig = cDup.getInt (0);
                    // faut virer cette doublure de la base :
                    db.deleteAnalyticaRecord(lig) ;
                }
            }
            catch ( IllegalStateException e ) {
                // The row is skipped and the loop goes on with the next one.
                Log. w (TAG, "Check doublons : Catch IllegalStateException") ;
            }
        }
    }
    cDup.close () ;
}

/**
 * One pass: for each MLS row, look up the ANFR site found by {@link NearestAnfrFinder}
 * and, if scores clear the given thresholds, store it as a candidate tagged {@code tag}.
 */
private void samplePass(final String tag,
                                     final double minScore, final double minQual) {
    // These MLS rows are the per-eNB barycenters written by loadEnbLogs: column 3 carries the
    // point count, column 6 the mean spread and column 7 the dropped-point text.
    Cursor mlsRows = db.getMlsRows() ;
    int inserted = 0 ;
    if (mlsRows.getCount () > 0){
        while (mlsRows.moveToNext ()) {
            // stocker les coordonnées GPS importées de la DB MLS
            int tac = mlsRows.getInt (1),
                ENBi = mlsRows.getInt (2),
                secti = mlsRows.getInt (3) ;
            double mLatI = mlsRows.getDouble (4),
                   mLonI = mlsRows.getDouble (5) ;
            // A new finder is used for each row, and it is joined right after start, so the rows
            // are handled one after another and its result fields are read only once it has
            // finished.
            NearestAnfrFinder nearest = new NearestAnfrFinder(context, db) ;
            nearest.originLat = mLatI;  nearest.originLon = mLonI ;
            Thread t3 = new Thread(nearest, "T1.EA+") ;
            t3.start() ;
            try {
                t3.join() ;
                // retravailler les valeurs renvoyées par T3
                double bestDistance = nearest.bestDistance ;
                // Adding 0.5 before the cast rounds to the nearest integer for positive values,
                // e.g. 123.6 becomes 124.
                int    bestMeters = (int) (0.5 + bestDistance) ;
                double altDistance = nearest.minDistance ;
                // Example: bestDistance 200 and altDistance 1000 give a ratio of 5.0; when
                // bestDistance is much smaller than altDistance the ratio is clamped to 99.99.
                double ratio = Math.round (altDistance / bestDistance * 100.0) / 100.0 ;
                if (ratio > 99.99) ratio = 99.99 ;                                           // remettre dans les clous
                // Column 6 is the barycenter's mean spread; an altDistance of 1000 over a spread
                // of 400 gives rho 2.5. The value is divided as a double, so a spread of 0 gives a
                // huge value that the cap brings down to 9.9.
                double rho = Math.round (altDistance / mlsRows.getInt (6) * 10.0) / 10.0 ;
                if (rho > 9.9) rho = 9.9 ;                                                  // remettre dans les clous
                // si la position MLS = eNB & position ANFR rapportée définie
                if (ENBi == enbId  &&  nearest.resultLat != 0.0) {
                    // calculer distance origine -> ANFR
                    baseSeparation = (int) MainActivity.distanceMeters (nearest.bestLat, nearest.bestLon, nearest.resultLat, nearest.resultLon) ;
                }
                // When the finder's offset is below eaD2dThreshold, a quality above
                // minRho is pulled back down to minRho.
                if (nearest.resultOffset < MainActivity.eaD2dThreshold  &&  rho > MainActivity.minRho)
                    rho = MainActivity.minRho ;
                // Both tests are strict: with ratio 5.0 and rho 2.5, pass 1 (5.0, 0.9) rejects the
                // row and pass 2 (2.5, 0.8) accepts it.
                if (ratio > minScore  &&  rho > minQual) {
                    inserted++ ;
                    // secti is the point count carried over from clustering, and the dropped-point
                    // text goes on to column 13, where analyzeSupport reads it as the exception
                    // position.
                    db.insertAnalytica(tac, ENBi, nearest.bestId, nearest.bestName, nearest.bestLat, nearest.bestLon,
                                    secti, bestMeters, ratio, rho, tag, nearest.bestCaCount, mlsRows.getString(7)) ;
                }
            } catch ( InterruptedException ignored ) {}
        }}
    mlsRows.close () ;
    // Only rows that cleared both thresholds are counted.
    Log. v (TAG, "step EA+ : " + inserted + " data write") ;
}

/**
 * Progressive filtering: up to five passes with decreasing score thresholds.
 * After each pass, {@link #removeDuplicates()} and {@link #processTable(String)}
 * prune the tables.
 * Exits early as soon as the target eNB appears in the candidates.
 */
private void scanRadii() {
    // Each pass inserts candidates, prunes duplicate sites and then deletes the eNBs and sites it
    // matched, so each later pass with lower thresholds works only on what is left.
    samplePass("1", 5.0, 0.9) ;
    removeDuplicates() ;  processTable("1") ;
    // A positive id means a candidate row for the target eNB now exists; analyzeSupport looks up
    // the same id again to read the result.
    if (db.getAnalyticaIdByEnb(enbId) > 0)  return ;

    samplePass("2", 2.5, 0.8) ;
    removeDuplicates() ;  processTable("2") ;
    if (db.getAnalyticaIdByEnb(enbId) > 0)  return ;

    samplePass("3", 1.5, 0.6) ;
    removeDuplicates() ;  processTable("3") ;
    if (db.getAnalyticaIdByEnb(enbId) > 0)  return ;

    samplePass("4", 1.4, 0.6) ;
    removeDuplicates() ;  processTable("4") ;
    if (db.getAnalyticaIdByEnb(enbId) > 0)  return ;

    samplePass("5", 1.2, 0.4) ;
    // No check follows the last pass; analyzeSupport checks for the target eNB itself.
    removeDuplicates() ;  processTable("5") ;
}

/**
 * Count how many of the five frequency bands are used by this eNB.
 * Groups channel slots: 0-2, 3-5, 6-8, 9-11, 12-14.
 */
private void countBands() {
    // Example: with only channelUsed[1] and channelUsed[4] true, groups 0-2 and 3-5 each count
    // once, so bandCount rises by 2.
    if (channelUsed[0] || channelUsed[1] || channelUsed[2]) bandCount++;
    if (channelUsed[3] || channelUsed[4] || channelUsed[5]) bandCount++;
    if (channelUsed[6] || channelUsed[7] || channelUsed[8]) bandCount++;
    if (channelUsed[9] || channelUsed[10] || channelUsed[11]) bandCount++;
    if (channelUsed[12] || channelUsed[13] || channelUsed[14]) bandCount++;
}

/**
 * Count the number of active sectors (position 0, 1 or 2 in each band group).
 */
private void countSectors() {
    // With the same flags [1] and [4], both fall in sector position 1, so sectorCount rises by
    // only 1.
    if (channelUsed[0] || channelUsed[3] || channelUsed[6] || channelUsed[9] || channelUsed[12]) sectorCount++;
    if (channelUsed[1] || channelUsed[4] || channelUsed[7] || channelUsed[10] || channelUsed[13]) sectorCount++;
    if (channelUsed[2] || channelUsed[5] || channelUsed[8] || channelUsed[11] || channelUsed[14]) sectorCount++;
}

/**
 * Compute, for each eNB of the MLS table, the barycenter of its positions
 * (up to 15 points), dropping the farthest point once when it is an outlier,
 * and store the result as a candidate.
 */
private void clusterCells() {
    // Points are grouped by runs of consecutive rows with the same eNB, and a group is written
    // only when a row with a different eNB arrives. The rows must therefore come grouped by eNB,
    // and the sentinel row that loadMlsCsv appends is what flushes the last real group.
    final ArrayList<Integer> tagSec = new ArrayList<> () ;

    // MLS cache pour l'eNB
    Cursor mlsRows = db.getMlsRows() ;
    // An empty table writes nothing and leaves every channelUsed flag untouched.
    if (mlsRows.getCount() > 0) {
        // ENBc starts at 0, so the first real row takes the change branch with count 0; that
        // writes nothing and opens the first group.
        int count = 0, ENBc = 0, groupTac = 0 ;
        // Slot n holds the n-th point of the current group, and a latitude of 0.0 marks an empty
        // slot in the distance and reset steps.
        double lat0=0,lat1=0,lat2=0,lat3=0,lat4=0,lat5=0,lat6=0,lat7=0,lat8=0,lat9=0,lat10=0,lat11=0,lat12=0,lat13=0,lat14=0;
        double lon0=0,lon1=0,lon2=0,lon3=0,lon4=0,lon5=0,lon6=0,lon7=0,lon8=0,lon9=0,lon10=0,lon11=0,lon12=0,lon13=0,lon14=0;
        while (mlsRows.moveToNext()) {
            // récupérer les coordonnées GPS importées de la DB MLS
            final int tac = mlsRows.getInt(1) ;
            final int enb = mlsRows.getInt(2) ;
            final int sector = mlsRows.getInt(3) ;
            final double mLat = mlsRows.getDouble(4) ;
            final double mLon = mlsRows.getDouble(5) ;

            // si identification du secteur de réception
            if (enb == enbId) {
                // faire les tests de possession de fréquence (bandes)
                if (sector == channel[0]) channelUsed [0] = true;
                else if (sector == channel[1]) channelUsed [1] = true;
                else if (sector == channel[2]) channelUsed [2] = true;
                else if (sector == channel[3]) channelUsed [3] = true;
                else if (sector == channel[4]) channelUsed [4] = true;
                else if (sector == channel[5]) channelUsed [5] = true;
                else if (sector == channel[6]) channelUsed [6] = true;
                else if (sector == channel[7]) channelUsed [7] = true;
                else if (sector == channel[8]) channelUsed [8] = true;
                else if (sector == channel[9]) channelUsed [9] = true;
                else if (sector == channel[10]) channelUsed [10] = true;
                else if (sector == channel[11]) channelUsed [11] = true;
                else if (sector == channel[12]) channelUsed [12] = true;
                else if (sector == channel[13]) channelUsed [13] = true;
                else if (sector == channel[14]) channelUsed [14] = true;
            }
            // rentre dans la boucle pour les eNB identiques
            if (ENBc == enb) {
                // count is the number of points already stored, so it also gives the next free
                // slot; slot 0 is filled when the group starts.
                if (count == 1) { lat1 = mLat ; lon1 = mLon;}
                else if (count == 2) { lat2 = mLat ; lon2 = mLon; }
                else if (count == 3) { lat3 = mLat ; lon3 = mLon; }
                else if (count == 4) { lat4 = mLat ; lon4 = mLon; }
                else if (count == 5) { lat5 = mLat ; lon5 = mLon; }
                else if (count == 6) { lat6 = mLat ; lon6 = mLon; }
                else if (count == 7) { lat7 = mLat ; lon7 = mLon; }
                else if (count == 8) { lat8 = mLat ; lon8 = mLon; }
                else if (count == 9) { lat9 = mLat ; lon9 = mLon; }
                else if (count == 10) { lat10 = mLat ; lon10 = mLon; }
                else if (count == 11) { lat11 = mLat ; lon11 = mLon; }
                else if (count == 12) { lat12 = mLat ; lon12 = mLon; }
                else if (count == 13) { lat13 = mLat ; lon13 = mLon; }
                else if (count == 14) { lat14 = mLat ; lon14 = mLon; }
                // only the first 15 points are kept and counted
                if (count < 15) count++;
                tagSec.add(sector);
                // Same eNB: nothing is written yet, and processing moves on to the next row.
                continue;
            }
            // l'eNB a changé : écrire l'eNB précédent ssi 2 data ou plus
            if (count > 1) {
                // calculer le barycentre
                double lat = Math.floor ((lat0 + lat1 + lat2 + lat3 + lat4
                                          + lat5 + lat6 + lat7 + lat8 + lat9
                                          + lat10 + lat11 + lat12 + lat13 + lat14) / count * 100000.0) / 100000.0;
                // Empty slots add 0, so dividing by count gives the mean of the stored points;
                // floor then truncates to five decimals, e.g. 48.1234567 becomes 48.12345.
                double lon = Math.floor ((lon0 + lon1 + lon2 + lon3 + lon4
                                          + lon5 + lon6 + lon7 + lon8 + lon9
                                          + lon10 + lon11 + lon12 + lon13 + lon14) / count * 100000.0) / 100000.0;
                // à partir du barycentre, calculer les distances aux différents points
                int dist0 = 0, dist1 = 0, dist2 = 0, dist3 = 0, dist4 = 0, dist5 = 0, dist6 = 0, dist7 = 0, dist8 = 0, dist9 = 0, dist10 = 0, dist11 = 0, dist12 = 0, dist13 = 0, dist14 = 0;
                // A point whose latitude is exactly 0.0 is treated as empty and gets distance 0.
                if (lat0 != 0.0) dist0 = (int) MainActivity.distanceMeters (lat0, lon0, lat, lon);
                if (lat1 != 0.0) dist1 = (int) MainActivity.distanceMeters (lat1, lon1, lat, lon);
                if (lat2 != 0.0) dist2 = (int) MainActivity.distanceMeters (lat2, lon2, lat, lon);
                if (lat3 != 0.0) dist3 = (int) MainActivity.distanceMeters (lat3, lon3, lat, lon);
                if (lat4 != 0.0) dist4 = (int) MainActivity.distanceMeters (lat4, lon4, lat, lon);
                if (lat5 != 0.0) dist5 = (int) MainActivity.distanceMeters (lat5, lon5, lat, lon);
                if (lat6 != 0.0) dist6 = (int) MainActivity.distanceMeters (lat6, lon6, lat, lon);
                if (lat7 != 0.0) dist7 = (int) MainActivity.distanceMeters (lat7, lon7, lat, lon);
                if (lat8 != 0.0) dist8 = (int) MainActivity.distanceMeters (lat8, lon8, lat, lon);
                if (lat9 != 0.0) dist9 = (int) MainActivity.distanceMeters (lat9, lon9, lat, lon);
                if (lat10 != 0.0) dist10 = (int) MainActivity.distanceMeters (lat10, lon10, lat, lon);
                if (lat11 != 0.0) dist11 = (int) MainActivity.distanceMeters (lat11, lon11, lat, lon);
                if (lat12 != 0.0) dist12 = (int) MainActivity.distanceMeters (lat12, lon12, lat, lon);
                if (lat13 != 0.0) dist13 = (int) MainActivity.distanceMeters (lat13, lon13, lat, lon);
                if (lat14 != 0.0) dist14 = (int) MainActivity.distanceMeters (lat14, lon14, lat, lon);

                // cumuler les distances
                final int dist = dist0 + dist1 + dist2 + dist3
                              + dist4 + dist5 + dist6 + dist7 + dist8 + dist9
                              + dist10 + dist11 + dist12 + dist13 + dist14;
                // faire la moyenne des distances
                int distMoy = dist / count;
                // chercher le point le plus éloigné
                int distMax, maxSlot ;
                double farLat, farLon ;
                // Strict comparisons keep the lowest slot on ties; an empty slot has distance 0
                // and cannot win unless every distance is 0.
                if (dist1 > dist0) {
                    distMax = dist1 ;
                    farLat = lat1 ;
                    farLon = lon1 ;
                    maxSlot = 1 ;
                }
                else {
                    distMax = dist0 ;
                    farLat = lat0 ;
                    farLon = lon0 ;
                    maxSlot = 0 ;
                }
                if (dist2 > distMax) { distMax = dist2 ; farLat = lat2 ; farLon = lon2 ; maxSlot = 2 ; }
                if (dist3 > distMax) { distMax = dist3 ; farLat = lat3 ; farLon = lon3 ; maxSlot = 3 ; }
                if (dist4 > distMax) { distMax = dist4 ; farLat = lat4 ; farLon = lon4 ; maxSlot = 4 ; }
                if (dist5 > distMax) { distMax = dist5 ; farLat = lat5 ; farLon = lon5 ; maxSlot = 5 ; }
                if (dist6 > distMax) { distMax = dist6 ; farLat = lat6 ; farLon = lon6 ; maxSlot = 6 ; }
                if (dist7 > distMax) { distMax = dist7 ; farLat = lat7 ; farLon = lon7 ; maxSlot = 7 ; }
                if (dist8 > distMax) { distMax = dist8 ; farLat = lat8 ; farLon = lon8 ; maxSlot = 8 ; }
                if (dist9 > distMax) { distMax = dist9 ; farLat = lat9 ; farLon = lon9 ; maxSlot = 9 ; }
                if (dist10 > distMax) { distMax = dist10 ; farLat = lat10 ; farLon = lon10 ; maxSlot = 10 ; }
                if (dist11 > distMax) { distMax = dist11 ; farLat = lat11 ; farLon = lon11 ; maxSlot = 11 ; }
                if (dist12 > distMax) { distMax = dist12 ; farLat = lat12 ; farLon = lon12 ; maxSlot = 12 ; }
                if (dist13 > distMax) { distMax = dist13 ; farLat = lat13 ; farLon = lon13 ; maxSlot = 13 ; }
                if (dist14 > distMax) { distMax = dist14 ; farLat = lat14 ; farLon = lon14 ; maxSlot = 14 ; }

                // indicateur d'écart du point le plus éloigné par rapport aux autres
                final double outlierRatio = Math.round (distMax * 1.0 / ((dist * 1.0 - distMax) / (count - 1.0)) * 100.0) / 100.0 ;

                // The outlier ratio is the farthest distance over the mean distance of the other
                // points. For example, distances 100, 120, 80 and 900 give a total of 1200 and a
                // mean of 300 / 3 = 100 for the others, so the ratio is 9.0. That point is then
                // dropped, because the ratio exceeds 3.5, the distance exceeds 500 and count
                // exceeds 2. Only one point is ever dropped per group.
                String droppedPoint ;
                // écarter le point le plus éloigné si les critères statistiques sont atteints
                if (outlierRatio > 3.5  &&  distMax > 500  &&  count > 2) {
                    // Zeroing the latitude also marks the slot empty for the recalculation below.
                    if (maxSlot == 0) { dist0 = 0 ;  lat0 = 0.0 ;   lon0 = 0.0 ;}
                    else if (maxSlot == 1) { dist1 = 0 ;  lat1 = 0.0 ;   lon1 = 0.0 ;}
                    else if (maxSlot == 2) { dist2 = 0 ;  lat2 = 0.0 ;   lon2 = 0.0 ;}
                    else if (maxSlot == 3) { dist3 = 0 ;  lat3 = 0.0 ;   lon3 = 0.0 ;}
                    else if (maxSlot == 4) { dist4 = 0 ;  lat4 = 0.0 ;   lon4 = 0.0 ;}
                    else if (maxSlot == 5) { dist5 = 0 ;  lat5 = 0.0 ;   lon5 = 0.0 ;}
                    else if (maxSlot == 6) { dist6 = 0 ;  lat6 = 0.0 ;   lon6 = 0.0 ;}
                    else if (maxSlot == 7) { dist7 = 0 ;  lat7 = 0.0 ;   lon7 = 0.0 ;}
                    else if (maxSlot == 8) { dist8 = 0 ;  lat8 = 0.0 ;   lon8 = 0.0 ;}
                    else if (maxSlot == 9) { dist9 = 0 ;  lat9 = 0.0 ;   lon9 = 0.0 ;}
                    else if (maxSlot == 10) { dist10 = 0 ;  lat10 = 0.0 ;   lon10 = 0.0 ;}
                    else if (maxSlot == 11) { dist11 = 0 ;  lat11 = 0.0 ;   lon11 = 0.0 ;}
                    else if (maxSlot == 12) { dist12 = 0 ;  lat12 = 0.0 ;   lon12 = 0.0 ;}
                    else if (maxSlot == 13) { dist13 = 0 ;  lat13 = 0.0 ;   lon13 = 0.0 ;}
                    else { dist14 = 0 ;  lat14 = 0.0 ;   lon14 = 0.0 ;}

                    // stocker de nouvelles valeurs moyennes
                    count--;
                    // After the outlier's slot is zeroed and count is decremented, the barycenter
                    // and mean distance cover only the remaining points. The dropped position is
                    // kept as "lat,lon" in droppedPoint.
                    lat = Math.floor ((lat0 + lat1 + lat2 + lat3 + lat4
                                       + lat5 + lat6 + lat7 + lat8 + lat9
                                       + lat10 + lat11 + lat12 + lat13 + lat14) / count * 100000.0) / 100000.0;
                    lon = Math.floor ((lon0 + lon1 + lon2 + lon3 + lon4
                                       + lon5 + lon6 + lon7 + lon8 + lon9
                                       + lon10 + lon11 + lon12 + lon13 + lon14) / count * 100000.0) / 100000.0;

                    // position du point écarté, à titre indicatif
                    droppedPoint = farLat + "," + farLon ;
                    // recalculer les distances au nouveau barycentre
                    if (lat0 != 0.0) dist0 = (int) MainActivity.distanceMeters (lat0, lon0, lat, lon);
                    if (lat1 != 0.0) dist1 = (int) MainActivity.distanceMeters (lat1, lon1, lat, lon);
                    if (lat2 != 0.0) dist2 = (int) MainActivity.distanceMeters (lat2, lon2, lat, lon);
                    if (lat3 != 0.0) dist3 = (int) MainActivity.distanceMeters (lat3, lon3, lat, lon);
                    if (lat4 != 0.0) dist4 = (int) MainActivity.distanceMeters (lat4, lon4, lat, lon);
                    if (lat5 != 0.0) dist5 = (int) MainActivity.distanceMeters (lat5, lon5, lat, lon);
                    if (lat6 != 0.0) dist6 = (int) MainActivity.distanceMeters (lat6, lon6, lat, lon);
                    if (lat7 != 0.0) dist7 = (int) MainActivity.distanceMeters (lat7, lon7, lat, lon);
                    if (lat8 != 0.0) dist8 = (int) MainActivity.distanceMeters (lat8, lon8, lat, lon);
                    if (lat9 != 0.0) dist9 = (int) MainActivity.distanceMeters (lat9, lon9, lat, lon);
                    if (lat10 != 0.0) dist10 = (int) MainActivity.distanceMeters (lat10, lon10, lat, lon);
                    if (lat11 != 0.0) dist11 = (int) MainActivity.distanceMeters (lat11, lon11, lat, lon);
                    if (lat12 != 0.0) dist12 = (int) MainActivity.distanceMeters (lat12, lon12, lat, lon);
                    if (lat13 != 0.0) dist13 = (int) MainActivity.distanceMeters (lat13, lon13, lat, lon);
                    if (lat14 != 0.0) dist14 = (int) MainActivity.distanceMeters (lat14, lon14, lat, lon);
                    // faire la moyenne des distances
                    distMoy = (dist0 + dist1 + dist2 + dist3
                               + dist4 + dist5 + dist6 + dist7 + dist8 + dist9
                               + dist10 + dist11 + dist12 + dist13 + dist14) / count;
                }
                else
                    droppedPoint = "" ;
                // enregistrer le barycentre
                db.insertAnalytica(groupTac, ENBc, -1, "", lat, lon, count, distMoy,
                                -1.0, -1.0, "", -1, droppedPoint) ;

                // réinitialiser les infos temporaires
                lat1 = 0.0 ;         lon1 = 0.0 ;
                // Slots 1 to 14 are cleared so a smaller next group does not inherit stale points;
                // slot 0 needs no reset because the new group's first point overwrites it just
                // below.
                lat2 = 0.0 ;         lon2 = 0.0 ;
                lat3 = 0.0 ;         lon3 = 0.0 ;
                lat4 = 0.0 ;         lon4 = 0.0 ;
                lat5 = 0.0 ;         lon5 = 0.0 ;
                lat6 = 0.0 ;         lon6 = 0.0 ;
                lat7 = 0.0 ;         lon7 = 0.0 ;
                lat8 = 0.0 ;         lon8 = 0.0 ;
                lat9 = 0.0 ;         lon9 = 0.0 ;
                lat10 = 0.0 ;        lon10 = 0.0 ;
                lat11 = 0.0 ;        lon11 = 0.0 ;
                lat12 = 0.0 ;        lon12 = 0.0 ;
                lat13 = 0.0 ;        lon13 = 0.0 ;
                lat14 = 0.0 ;        lon14 = 0.0 ;
            }
            // Runs on every eNB change, whether or not a group was written; exceptionLon is not
            // touched here.
            exceptionLat = 0.0 ;
            // stocker les 1ères données du nouvel eNB
            tagSec.clear() ;
            // The new row becomes slot 0 of the next group; the sentinel row starts a last group
            // that is never written.
            tagSec.add (sector) ;
            groupTac = tac ;
            lat0 = mLat ;        lon0 = mLon ;
            ENBc = enb ;
            count = 1 ;
        }
    }
    mlsRows.close() ;
}

    // *************************************************************************
    // recherche du support autour de la position barycentrique
    protected void analyzeSupport() {
        // The search box and the table rebuild must come first, and the candidate for the target
        // eNB is read afterwards, which leaves supportLabel set in all three outcomes.
        Log.v (TAG, "start Analytica @ " + searchRadius + " +/- " + searchMargin) ;
        // zone de recherche
        lat_min = meanLat - searchRadius * 0.00901 ;
        // With searchRadius 4.0, the latitude bounds lie 0.03604 degrees either side of meanLat
        // and the longitude bounds 0.054 degrees either side of meanLon.
        lat_max = meanLat + searchRadius * 0.00901 ;
        lon_min = meanLon - searchRadius * 0.0135 ;
        lon_max = meanLon + searchRadius * 0.0135 ;
        // zone étendue
        lat_min_M = lat_min - searchMargin * 0.00901 ;
        // searchMargin 1.2 adds 0.010812 degrees of latitude and 0.0162 degrees of longitude on
        // each side of the inner box.
        lat_max_M = lat_max + searchMargin * 0.00901 ;
        lon_min_M = lon_min - searchMargin * 0.0135 ;
        lon_max_M = lon_max + searchMargin * 0.0135 ;

        // effacer les tables
        db.clearAnalyticaTable() ;
        // Start from empty tables so that nothing left over from an earlier run mixes in.
        db.clearMlsTable() ;
        db.clearAnfrTable() ;
        // Fills the MLS table with raw points from the extended box, followed by a sentinel row.
        loadMlsCsv() ;
        // Stages the ANFR sites of the inner box in the Analytica table, then copies one row per
        // matricule into the ANFR table.
        loadAnfrCells() ;
        // The staged ANFR rows are no longer needed, because clusterCells writes its barycenters
        // into this same table.
        db.clearAnalyticaTable() ;
        // Also sets the channelUsed flags for the target eNB.
        clusterCells() ;
        // The raw points are consumed, so the MLS table can take the barycenters instead.
        db.clearMlsTable() ;
        // The MLS table now holds one barycenter per eNB, which samplePass reads.
        loadEnbLogs() ;
        // Clears the barycenters, so the table holds only pass candidates when scanRadii checks
        // for the target eNB.
        db.clearAnalyticaTable() ;
        // These read the channelUsed flags that clusterCells set, so they must run after it.
        countBands() ;
        countSectors() ;
        scanRadii() ;

        final int candidateId = db.getAnalyticaIdByEnb(enbId) ;
        if (candidateId > 0) {
            Cursor cResult = db.getAnalyticaRecord(candidateId) ;
            if (cResult.moveToFirst()) {
                // Column layout of a candidate: 3 site matricule, 4 label, 5-6 site position, 7
                // point count, 8 distance, 9 ratio, 10 rho, 11 pass tag, 12 entry count, 13
                // dropped point.
                supportLabel = cResult.getString(4) ;
                supportLat = cResult.getDouble(5) ;
                supportLon = cResult.getDouble(6) ;
                supportNumber = cResult.getInt(3) ;
                sampleCount = cResult.getInt(7) ;
                supportDistance = cResult.getInt(8) ;
                rDelta = cResult.getDouble(9) ;
                supportIndex = cResult.getDouble(10) ;
                passTag = cResult.getShort(11) ;
                supportCaCount = cResult.getInt(12) ;
                supportAddress = MainActivity.lookupCellLabel(context, plmn, supportNumber) ;
                final String ptExc = cResult.getString(13) ;
                // An empty text means clustering dropped no point, so the exception position keeps
                // its earlier value.
                if (ptExc.length() > 1) {
                    Log. d (TAG, "ptExc=" + ptExc) ;
                    final String [] exc = ptExc.split(",") ;
                    try {
                        // A text without a comma or with unparsable numbers throws here; the
                        // exception is printed and the fields are left unchanged.
                        exceptionLat = Double.parseDouble(exc [0]) ;
                        exceptionLon = Double.parseDouble(exc [1]) ;
                    }
                    catch (Exception e) {
                        e.printStackTrace() ;
                    }
                }
            }
            cResult.close() ;
            // Level 2 needs all three conditions; with searchRadius 4.0 the distance must be under
            // 1333.33, otherwise level 1 is used.
            if (rDelta >= MainActivity.minRDelta  &&  supportIndex > MainActivity.minRho
                    &&  supportDistance < searchRadius * 1000.0 / 3.0)
                supportLevel = 2 ;
            else {
                supportLevel = 1 ;
            }
            Log. i (TAG, "Support #" + supportNumber + " " + supportLabel) ;
            Log. d (TAG, "Support @ " + supportLat + " " + supportLon) ;
        }
        else if (db.getMlsTableIdByEnb(enbId) > 0) {
            // The target eNB still has a barycenter row, so it had data but no pass matched it.
            Log. d (TAG, "eNB " + enbId + " non identifi\u00e9") ;
            supportLabel = "Donn\u00e9es MLS insuffisantes" ;
        }
        else {
            // The target eNB never produced a barycenter, so it had fewer than two points or none
            // inside the extended box.
            Log. d (TAG, "eNB " + enbId + " non identifiable") ;
            supportLabel = "eNB non identifiable" ;
        }
    }

    /**
     * Reads the operator's CSV line by line and inserts every accepted point into the MLS table.
     * After the last line it appends a sentinel row with tac Integer.MAX_VALUE and eNB 0, which
     * makes clusterCells flush the last real group. If the file is missing or a read fails, no
     * sentinel is written.
     */
    protected void loadMlsCsv() {
        int minTac = 1, maxTac = 65535, minSec = 0, maxSec;
        // Each known plmn sets its own tac and sector ranges; any other plmn gets zero ranges, so
        // only tac 0 with sector 0, or blank-zone eNBs, pass the filter.
        if (plmn == 20801) { minSec = 1; maxSec = 18; }
        else if (plmn == 20810) { minTac = 12000; maxSec = 17; }
        else if (plmn == 20815) { minTac = 200; maxTac = 9509; minSec = 61; maxSec = 83; }
        else if (plmn == 20820) { minTac = 24000; maxSec = 23; }
        else { minTac = 0; maxTac = 0; maxSec = 0; }

        // The file sits under the app's external files directory and is named after the plmn.
        final File mlsFile = new File(context.getExternalFilesDir(null), "/Databases/MLS_" + plmn + "_LTE.csv");
        FileInputStream csvFile;
        try {
            csvFile = new FileInputStream(mlsFile.getAbsolutePath());
            String line = "";
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(csvFile, StandardCharsets.UTF_8));
            try {
                // lire les entêtes
                br.readLine();
                // The first readLine call consumes the header line.
                while ((line = br.readLine()) != null) {
                    String[] splitString = line .split (",") ;
                    // Longitude is read from column 6 and latitude from column 7, and both are
                    // parsed again when the row is inserted.
                    final double lon = Double.parseDouble(splitString[6]);
                    final double lat = Double.parseDouble(splitString[7]);
                    // si le point est dans la zone autorisée
                    if ( lat > lat_min_M
                      && lat < lat_max_M
                      && lon > lon_min_M
                      && lon < lon_max_M )
                    {
                        // Columns used: 3 tac, 4 cell id, 9 sample count.
                        int tac = Integer.parseInt (splitString [3]) ;
                        int cellid = Integer.parseInt (splitString [4]) ;
                        // A cell id is eNB times 256 plus the sector, so 12345678 gives eNB 48225
                        // and sector 78.
                        int enb = cellid / 256;
                        int sector = cellid - enb * 256;
                        final int samples = Integer.parseInt (splitString [9]) ;
                        // The blank-zone check uses the eNB before any renumbering below.
                        final boolean isSpecial = det.isBlankZone(enb);
                        if (plmn == 20815) {
                            // For plmn 20815, eNB 350000 becomes 450000 and eNB 5000 becomes
                            // 405000.
                            if (enb < 400000 && enb > 300000) enb += 100000;
                            else if (enb > 1000 && enb < 100000) enb += 400000;
                        }
                        // && binds tighter than ||, so a blank-zone eNB skips the tac and sector
                        // ranges but must still have more than 2 samples.
                        if ((tac >= minTac && tac <= maxTac || isSpecial)
                                && (sector >= minSec && sector <= maxSec || isSpecial)
                                && samples > 2)
                            db.insertMls(tac, enb, sector, Double.parseDouble(splitString[7]),
                                    Double.parseDouble(splitString[6]), 0, "");
                    }
                }
                // fermer le fichier source en sortie du while
                br.close();
                // écrire une fausse ligne comme flag d'arrêt
                db.insertMls(Integer.MAX_VALUE, 0, 0, 0.0, 0.0, 0, "");
            } catch (IOException e) {
                // Reading stops at the failing line, and the sentinel row is not written.
                Log.wtf(TAG, "Erreur reading date on line " + line, e);
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            // Without the file no points are loaded and the MLS table stays empty.
            e.printStackTrace();
        }
    }


    /**
     * Queries only active sites inside the inner box from the table named after plmn, stages them
     * in the Analytica table, and then copies one row per matricule into the ANFR table.
     */
    protected void loadAnfrCells() {
        AnfrDatabaseHelper anfrDb = AnfrDatabaseHelper.getInstance (context.getApplicationContext ()) ;
        // Without a table for this plmn, nothing is staged and the ANFR table stays empty.
        if ( !anfrDb.tableExists (String.valueOf (plmn))) {
            Log. e (TAG, "Erreur: Table inexistante [" + plmn + "]") ;
            return ;
        }
        final SQLiteDatabase checkDB = anfrDb .getReadableDatabase () ;
        // The bounds are the inner box, not the extended one used for MLS points.
        Cursor c1 = checkDB .rawQuery ("SELECT * FROM '" + plmn + "'"
            + " WHERE LAT BETWEEN " + lat_min + " AND " + lat_max
            + " AND LON BETWEEN " + lon_min + " AND " + lon_max
            + " AND Act = 1", null) ;

        if ( c1.getCount() > 0 ) {
            while (c1.moveToNext()) {
                // GPS lat en 3è col. Base, GPS lon en 4è col. Base
                final double lat = c1.getDouble (3) ;
                final double lon = c1.getDouble (4) ;
                // supportLabel is used as scratch space here; every outcome of analyzeSupport
                // overwrites it later.
                supportLabel = c1.getString (2) ;
                // Example: a column 6 value of "a,b,c" counts 3 entries.
                final int caCount = c1.getString (6).split(",").length;
                final String azimuths = c1.getString(11);
                // The site id goes into both the eNB column and the matricule column, which is
                // what lets the copy below order by eNB.
                db.insertAnalytica(0, c1.getInt (1), c1.getInt (1), supportLabel, lat, lon,
                        -1, -1, -1.0, -1.0, "", caCount, azimuths);
            }
        }
        else Log. e (TAG, "Erreur lecture Base ANFR") ;
        c1.close() ;
        anfrDb.close() ;

        // Rows ordered by eNB come grouped by matricule, because the two columns hold the same
        // value, so only the first row of each group is copied.
        int currentMatricule = 0 ;
        Cursor cBaseLogsTest = db.getAnalyticaOrdered("eNB") ;
        if (cBaseLogsTest.getCount () == 0)
            Log. d (TAG, "Aucun LOG dans la base !") ;
        else {
            // tant que les lignes continuent
            while (cBaseLogsTest.moveToNext ()) {
                final int matricule = cBaseLogsTest.getInt(3);
                if (matricule != currentMatricule) {
                    // The copy takes matricule, site id, label, position, entry count and the
                    // column 11 text.
                    db.insertAnfr(cBaseLogsTest.getInt(3), cBaseLogsTest.getInt(1),
                            cBaseLogsTest.getString(4), cBaseLogsTest.getDouble(5),
                            cBaseLogsTest.getDouble(6), cBaseLogsTest.getInt(12),
                            cBaseLogsTest.getString(13));
                    currentMatricule = matricule;
                }
            }}
        cBaseLogsTest.close() ;
    }


    /**
     * Copies the first barycenter row of each eNB into the MLS table, so that samplePass can walk
     * them.
     */
    protected void loadEnbLogs() {
        Cursor cBaseLogs = db.getAnalyticaOrdered("eNB") ;
        if ( cBaseLogs.getCount() > 0 ) {
            int currentEnb = 0 ;
            // tant que les lignes continuent
            while (cBaseLogs.moveToNext()) {
                final int enb = cBaseLogs.getInt(2);
                if (enb != currentEnb) {
                    // The point count from column 7 goes into the sector slot and the mean spread
                    // from column 8 goes into column 6, which samplePass divides by.
                    db.insertMls(cBaseLogs.getInt(1), cBaseLogs.getInt(2),
                            cBaseLogs.getInt(7), cBaseLogs.getDouble(5),
                            cBaseLogs.getDouble(6), cBaseLogs.getInt(8),
                            cBaseLogs.getString(13));
                    currentEnb = enb;
                }
            }
        }
        cBaseLogs.close() ;
    }


    // *************************************************************************
    @Override
    public void run()
    {
        // supportLevel goes back to 0, so a run that finds no candidate reports level 0.
        start = MainActivity.nowMillis() ;
        supportLevel = 0 ;
        Log.i (TAG, "Start! eNB " + enbId + ":" + sectorId + ", th=" + MIN_MLS_DATA + " samples") ;
        final String FAILURE_LABEL = "Holy shit!" ;

        // détection de crozonien(s) !?
        det = new OperatorConstants() ;
        // The result only changes a log line and one MlsPositionTask setting.
        boolean isCrozon = det .isLeaderCell(plmn, enbId, sectorId) ;
        if (isCrozon)  Log.i (TAG, "Crozon d\u00e9tect\u00e9 !") ;

        // Counts the lines of the same CSV file that loadMlsCsv reads later.
        mlsFileRows = MainActivity .countLines (context, "/Databases/MLS_" + plmn + "_LTE.csv", false) ;

        // remplir les accords possibles
        loadChannels() ;

        // Computes the target eNB's barycenter and spread from the MLS data; started and then
        // joined at once, so its fields are read only after it has finished.
        MlsPositionTask cluster = new MlsPositionTask(context) ;
        sampleCount = 0 ;
        cluster.enbId = enbId ;
        cluster.operatorCode = plmn ;
        cluster.baseType = "MLS" ;
        cluster.isCrozon = isCrozon ;
        cluster.correctionEnabled = true ;
        Thread t0 = new Thread(cluster, "T70") ;
        t0. start() ;
        // attendre la fin de la tâche T70
        try { t0. join();
            // stocker les infos principales générales
            mlsCount = cluster.validRows ;
            sampleCount = cluster.cellCount ;
            // assez de data pour compter...
            if (sampleCount > 1) {
                // At least two points are needed for a barycenter and a spread.
                mlsQuality = cluster.distanceRatio ;                     // précision MLS
                // récupérer la position barycentrique
                meanLat = cluster.latMean ;
                meanLon = cluster.lonMean ;

                // ajuster la zone de recherche à l'étendue des données
                final int maxDistance = cluster.maxDistance ;
                // The farthest spread picks the search size; for example, a maxDistance of 750
                // selects radius 4.0 and margin 1.2.
                if (maxDistance < 330) {
                    searchRadius = 1.0 ;
                    searchMargin = 0.3 ;
                }
                else if (maxDistance < 500) {
                    searchRadius = 2.0 ;
                    searchMargin = 0.6 ;
                }
                else if (maxDistance < 1000) {
                    searchRadius = 4.0 ;
                    searchMargin = 1.2 ;
                }
                else if (maxDistance < 2000) {
                    searchRadius = 7.0 ;
                    searchMargin = 1.5 ;
                }
                else if (maxDistance < 3300) {
                    searchRadius = 8.0 ;
                    searchMargin = 1.5 ;
                }
                else if (maxDistance < 5000) {
                    searchRadius = 10.0 ;
                    searchMargin = 2.0 ;
                }
                else if (maxDistance < 10000) {
                    searchRadius = 15.0 ;
                    searchMargin = 2.5 ;
                }
                else {
                    searchRadius = 20.0 ;
                    searchMargin = 3.0 ;
                }

                // db is static, so instances running at the same time share and replace the same
                // helper.
                try { db = new AnalyticaDatabaseHelper (context) ;
                    // rechercher le support à partir du barycentre
                    analyzeSupport() ;

                    Log.i (TAG, "count = " + sampleCount + ", latMoy = " + meanLat + ", lonMoy = " + meanLon) ;
                    Log.v (TAG, "Fr\u00e9quences = " + bandCount + ", Secteurs = " + sectorCount) ;

                    // The helper is closed only after analyzeSupport has read the final candidate.
                    db.close () ;
                }
                catch (  NullPointerException e ) {
                    Log.w (TAG, "catch NullPointerException : no Context") ;
                    // The failure label replaces any partial result.
                    supportLabel = FAILURE_LABEL ;
                }
            }
            else if (mlsCount == 1)
                supportLabel = "Donn\u00e9es insuffisantes" ;
            else
                supportLabel = "eNB introuvable" ;
        }
        catch ( InterruptedException e ) {
            // Interrupted while waiting for MlsPositionTask; no search is made.
            Log.e (TAG, "catch InterruptedException") ;
            supportLabel = FAILURE_LABEL + " ++" ;
        }

        // The elapsed time covers every outcome, including early failures.
        Log.i (TAG, "Done in " + (MainActivity.nowMillis() - start) + " ms !") ;
    }

}
