/*
 * Ranks rows of a local ANFR table (id, name, position) by how well they fit the timing-advance
 * readings stored for the cells of one eNodeB. run reads up to 50 recent TA readings with
 * positions from the Stumbler table and passes each one to matchCells. matchCells finds the rows
 * whose distance to the reading fits the TA range and keeps a hit count and a mean distance ratio
 * for each row id. run then scores the candidates, puts the four best in cell1..cell4, sets
 * taEstimate, and calls fillCellCoordinates to look up their positions. Candidate lists are never
 * cleared, so each instance serves a single run.
 */
package fr.welvaro.enb4g;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

import app.analytics.AnfrDatabaseHelper;
import app.analytics.CellDatabaseHelper;
import app.analytics.OperatorConstants;

/**
 * Process TA data and Estimate cell to eNB binding
 */
public class TaProcessor implements Runnable {
    private final String logTag = "[EA] Hpr_PROCESS_TA";
    private final Context context;
    private AnfrDatabaseHelper anfrDb;
    private CellDatabaseHelper stumblerDb;
    private int tableId;// PLMN, or 99999 for the table shared by known operators (filtered on OP)

    protected int plmn, generation, enbId;
    public int pointsRead, pointsUsed;
    /**
     * Combined with | in matchCells, so while this is true the column-5 flag is not checked and
     * every row inside the box is considered.
     */
    protected boolean acceptAll = true;

    /**
     * Parallel lists: index i in candidateIds, candidateNames, candidateCounts and
     * candidateDistances describes one row id. candidateDistances holds the mean folded distance
     * ratio, not meters, and run fills candidateScores in the same order.
     */
    private ArrayList<Integer> candidateIds = new ArrayList<Integer>();
    private ArrayList<String> candidateNames = new ArrayList<String>();
    private ArrayList<Integer> candidateCounts = new ArrayList<Integer>();
    private ArrayList<Float> candidateDistances = new ArrayList<Float>();
    private ArrayList<Float> candidateScores = new ArrayList<Float>();

    protected int cell1Id;
    public int cell2Id, cell3Id, cell4Id;
    protected String cell1Name, cell2Name, cell3Name, cell4Name;
    /**
     * Best score divided by second best, rounded to 0.1 and capped at 99.9; -1 when the ANFR table
     * is missing.
     */
    public float taEstimate;
    protected double lat1, lon1;
    public double lat2, lon2, lat3, lon3, lat4, lon4;
    private String operator = "";
    private final int maxRows = 50;

    /**
     * Class constructor
     *
     * @param reqContext  application context (needed to access databases)
     * @param reqPlmn     PLMN
     * @param reqTech     technology (2G or 3G or 4G)
     * @param reqENbId    the eNodeB id to be qualified (for naming eNodeB or cells)
     */
    public TaProcessor(Context reqContext, int reqPlmn, int reqTech,
                       int reqENbId) {
        context = reqContext;
        plmn = reqPlmn;
        generation = reqTech;
        enbId = reqENbId;
        cell1Name = "Recherche infructueuse";
    }

    private int distanceMeters(double lat1, double lon1, double lat2,
                               double lon2) {
        Location loc1 = new Location("point A");
        loc1.setLatitude(lat1);
        loc1.setLongitude(lon1);
        Location loc2 = new Location("point B");
        loc2.setLatitude(lat2);
        loc2.setLongitude(lon2);
        // distanceTo gives meters as a float, and adding 0.5 before the cast rounds to the nearest
        // meter, so 412.6 becomes 413.
        return (int) (loc1.distanceTo(loc2) + 0.5);
    }

    /**
     * Returns {lat, lon} of the row with this AnfrID, filtered on the operator short name in the
     * shared table. If no row matches, both entries stay null, and unboxing them into the double
     * fields in fillCellCoordinates throws NullPointerException, which run catches.
     */
    private Double[] fetchCoordinates(int cellId) {
        Double[] coords = new Double[2];
        if (anfrDb == null) return coords;
        Cursor cCell;
        try {
            if (tableId == 99999) {
                cCell = anfrDb.runQuery("SELECT LAT, LON FROM '" + tableId + "' WHERE OP = '" + operator
                        + "' AND AnfrID = " + cellId);
            } else {
                cCell = anfrDb.runQuery("SELECT LAT, LON FROM '" + tableId + "' WHERE AnfrID = " + cellId);
            }
            if (cCell.moveToFirst()) {
                coords[0] = cCell.getDouble(0);
                coords[1] = cCell.getDouble(1);
            }
            cCell.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return coords;
    }

    /**
     * Reads the ids chosen by the ranking in run, so it must follow it. An id of 0 means that rank
     * has no candidate, and its coordinates stay 0.
     */
    private void fillCellCoordinates() {
        Log.d(logTag, "S1 #" + cell1Id + ", S2 #" + cell2Id + ", S3 #" + cell3Id + ", S4 #" + cell4Id);

        if (cell1Id > 0) {
            Double[] coords = fetchCoordinates(cell1Id);
            lat1 = coords[0];
            lon1 = coords[1];
        }

        if (cell2Id > 0) {
            Double[] coords = fetchCoordinates(cell2Id);
            lat2 = coords[0];
            lon2 = coords[1];
        }

        if (cell3Id > 0) {
            Double[] coords = fetchCoordinates(cell3Id);
            lat3 = coords[0];
            lon3 = coords[1];
        }

        if (cell4Id > 0) {
            Double[] coords = fetchCoordinates(cell4Id);
            lat4 = coords[0];
            lon4 = coords[1];
        }
    }

    private int matchCells(int taReq, float latReq, float lonReq) {
        // TA to Distance conversion. Keeps cells whose distance to the point lies within the TA range.
        // Number of selected candidates is returned. Then candidates are kept in arrayLists
        // (ids, names, distance and counts are memorized in these arrayLists).
        int cellId = 0;
        String cellName;
        int candidateCount = 0;
        int distWeighted;

        // Worked example with metersPerTa = 100 and TA 5: taFixed 500, taMargin 80, taMin
        // (500-80)*0.8 = 336, taMax 580, kmZone 0.7. Rows between 336 m and 580 m are kept, inside
        // a box of about ±0.0063° latitude and ±0.0095° longitude. A TA of 0 gives a box of zero
        // size.
        int taFixed = taReq * MainActivity.metersPerTa;
        int taMargin = (int) (MainActivity.metersPerTa * 0.8);
        float taMin = (taFixed - taMargin) * 0.8f;
        float taMax = taMargin + taFixed;
        float kmZone = taFixed * 1.4f / 1000;
        // bounding box around the point (degrees per km)
        float latOffset = kmZone * 0.00901f;
        float latReqLowest = latReq - latOffset;
        float latReqHighest = latOffset + latReq;
        float lonOffset = kmZone * 0.0135f;
        float lonReqWestern = lonReq - lonOffset;
        float lonReqEastern = lonOffset + lonReq;

        Cursor cAnfr;
        try {
            // In the shared table the OP column selects the operator; otherwise the whole PLMN
            // table is searched.
            if (tableId == 99999) {
                cAnfr = anfrDb.runQuery("SELECT * FROM '" + tableId + "' WHERE OP = '" + operator
                        + "' AND LAT BETWEEN " + latReqLowest + " AND " + latReqHighest + " AND LON BETWEEN "
                        + lonReqWestern + " AND " + lonReqEastern);
            } else {
                cAnfr = anfrDb.runQuery("SELECT * FROM '" + tableId + "' WHERE LAT BETWEEN " + latReqLowest
                        + " AND " + latReqHighest + " AND LON BETWEEN " + lonReqWestern + " AND " + lonReqEastern);
            }

            if (cAnfr.getCount() > 0) {
                while (cAnfr.moveToNext()) {
                    // Column 5 must equal 1 unless acceptAll is set. Columns 1 to 4 are read as
                    // id, name, latitude and longitude.
                    if (cAnfr.getInt(5) == 1 | acceptAll) {
                        cellName = cAnfr.getString(2);
                        cellId = cAnfr.getInt(1);
                        int meterDistance = distanceMeters(latReq, lonReq, cAnfr.getFloat(3), cAnfr.getFloat(4));
                        // The ratio of the distance to the TA distance; 1 means an exact match.
                        float distanceRatio = meterDistance * 1.0f / taFixed;

                        // Folds ratios below 1 around 1, so 400 m and 600 m against 500 m both
                        // give 1.2. The ratio is therefore always at least 1 and grows with the
                        // mismatch.
                        if (distanceRatio < 1) distanceRatio = 1 + (1 - distanceRatio);

                        distWeighted = Math.round(distanceRatio * 1000);
                        float roundedRatio = distWeighted / 1000.0f;

                        // if the table row is within "the cone" (cell sector). Criteria is straight distance (+ or - range uncertainty)
                        if ((meterDistance <= taMax) && (meterDistance >= taMin)) {
                            // Counts accepted rows, not distinct ids, so an id met twice counts
                            // twice; run only tests whether the result is above 0.
                            candidateCount++;

                            try {
                                int tmpCandidateCount = 0;
                                float tmpCandidateDistance = 0, tmpMeanRatio = 0;
                                int cellIdRef = -1;
                                cellIdRef = candidateIds.indexOf(cellId);

                                if (cellIdRef != -1) {
                                    tmpCandidateCount = candidateCounts.get(cellIdRef);
                                    tmpCandidateDistance = candidateDistances.get(cellIdRef);
                                    // Running mean of the ratio over every reading that hit this
                                    // id, rounded to three decimals. For example, a mean of 1.2
                                    // over 2 hits plus a new 1.1 gives 3.5/3 = 1.167.
                                    tmpMeanRatio = ((tmpCandidateDistance * tmpCandidateCount)
                                            + roundedRatio);
                                    tmpCandidateCount++;
                                    tmpMeanRatio /= tmpCandidateCount;
                                    tmpMeanRatio = Math.round(tmpMeanRatio * 1000);// round the float value
                                    tmpMeanRatio /= 1000;
                                    candidateCounts.set(cellIdRef, tmpCandidateCount);
                                    candidateDistances.set(cellIdRef, tmpMeanRatio);
                                } else {
                                    candidateIds.add(cellId);
                                    candidateNames.add(cellName);
                                    candidateDistances.add(roundedRatio);
                                    candidateCounts.add(1);
                                }
                            } catch (SQLException e) {
                                e.printStackTrace();
                                return candidateCount;
                            }
                        }
                    }
                }
            } else {
                Log.d(logTag, "Base ANFR : s\u00e9lection vide");
            }

            cAnfr.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return candidateCount;
    }

    @Override
    public void run() {
        MainActivity.onBackgroundTaskStart();
        Log.d(logTag, "Start TA eNB " + enbId + "  [" + plmn + "]");

        try {
            int firstCid, lastCid;

            // The cells of an eNB span enbId*256 to enbId*256+255, so eNB 1000 covers CI
            // 256000..256255.
            int vCellId = enbId * 256;
            int tableState = -1;

            // Rows for the known operators live in one table named 99999 and are filtered by
            // operator short name; other PLMNs use a table named after the PLMN.
            anfrDb = AnfrDatabaseHelper.getInstance(context.getApplicationContext());
            tableId = plmn;
            operator = "";
            int opIdx = Arrays.asList(OperatorConstants.knownNetworkCodes).indexOf(plmn);

            if (opIdx != -1) {
                operator = OperatorConstants.operatorShortName(plmn);
                tableId = 99999;
            }

            tableState = 1;

            // A missing table ends the run before any reading is processed, leaving cell1Name as
            // "Base manquante" and taEstimate at -1.
            if (anfrDb.tableExists(String.valueOf(tableId)) == false) tableState = 0;
            if (tableState >= 0) {
                if (tableState == 0) {
                    cell1Name = "Base manquante";
                    Log.e(logTag, "Erreur: Table " + tableId + " inexistante: [" + plmn + "]");
                    anfrDb = null;
                    taEstimate = -1.0F;
                    return;
                }
            }

            stumblerDb = CellDatabaseHelper.getInstance(context.getApplicationContext());

            firstCid = vCellId;
            lastCid = vCellId + 255;

            Cursor cCiList = null;
            // For 4G eNB ids of 1031000 and above, the query ignores PLMN and matches the CI range
            // in any network.
            if ((generation == 4) && (enbId >= 1031000)) {
                cCiList = stumblerDb.rawCursor("SELECT TA, LAT, LON FROM Stumbler "
                        + "WHERE xG = 4 AND CI BETWEEN " + firstCid + " AND " + lastCid
                        + " AND LENGTH(TA) > 0" + " ORDER BY Date DESC LIMIT " + maxRows);
            } else {
                if (plmn == 20815) {// also accept the CI ranges of eNB ids offset by 400000 and 100000
                    // For example, eNB 400100 also matches CI 25600..25855 (offset to eNB 100) and
                    // 76825600..76825855 (offset to eNB 300100).
                    cCiList = stumblerDb.rawCursor("SELECT TA, LAT, LON FROM Stumbler "
                            + "WHERE PLMN = " + plmn + " AND xG = " + generation
                            + " AND (CI BETWEEN " + firstCid + " AND " + lastCid + " OR CI BETWEEN "
                            + (enbId - 400000) * 256 + " AND " + ((enbId - 400000) * 256 + 255)
                            + " OR CI BETWEEN " + (enbId - 100000) * 256 + " AND "
                            + ((enbId - 100000) * 256 + 255) + ")"
                            + " AND LENGTH(TA) > 0" + " ORDER BY Date DESC LIMIT " + maxRows);
                } else {// cas standard
                    cCiList = stumblerDb.rawCursor("SELECT TA, LAT, LON FROM Stumbler "
                            + "WHERE PLMN = " + plmn + " AND xG = " + generation
                            + " AND CI BETWEEN " + firstCid + " AND " + lastCid
                            + " AND LENGTH(TA) > 0" + " ORDER BY Date DESC LIMIT " + maxRows);
                }
            }
            if (cCiList.getCount() > 0) {
                while (cCiList.moveToNext()) {// for each point, add possible sectors
                    // pointsRead counts every reading; pointsUsed counts only those that produced
                    // at least one candidate.
                    pointsRead++;
                    int nbOfCells = matchCells(cCiList.getInt(0), cCiList.getFloat(1), cCiList.getFloat(2));
                    if (nbOfCells > 0) pointsUsed++;
                }
            } else {
                Log.d(logTag, "Aucun point TA \u00e0 exploiter");
            }
            cCiList.close();
            Log.d(logTag, pointsRead + " points TA lus, " + pointsUsed + " exploit\u00e9s");

            //assign a score, according to distance and number
            for (int s = 0; s < candidateIds.size(); s++) {
                float tmpCandidateDistance = 0, tmpScore = 0;
                int tmpCandidateCount = 0;

                tmpCandidateCount = candidateCounts.get(s);
                tmpCandidateDistance = candidateDistances.get(s);
                // Since the mean ratio is at least 1, this factor is 2 - ratio: 1 for an exact
                // match, and 0 or below from a ratio of 2. For example, ratio 1.2 with 3 hits
                // scores 0.8*3 = 2.4.
                float distanceToScore = (1 - tmpCandidateDistance) + 1;
                tmpScore = distanceToScore * tmpCandidateCount;
                tmpScore = Math.round(tmpScore * 1000);
                tmpScore = tmpScore / 1000;

                candidateScores.add(tmpScore);

            }

            float highestScore = 0, secondHighestScore = 0, thirdHighestScore = 0,
                    fourthHighestScore = 0;

            // find the 4 highest scores and associates
            for (int s = 0; s < candidateIds.size(); s++) {

                float tmpScore = candidateScores.get(s);

                // Comparisons are strict, so a score equal to an existing rank goes below it and,
                // among ties, the candidate read first ranks higher. Scores of 0 or less never
                // enter the top four.
                if (tmpScore > highestScore) {

                    // shift current top 3 down the ladder
                    cell4Id = cell3Id;
                    cell4Name = cell3Name;

                    cell3Id = cell2Id;
                    cell3Name = cell2Name;

                    cell2Id = cell1Id;
                    cell2Name = cell1Name;

                    cell1Id = candidateIds.get(s);
                    cell1Name = candidateNames.get(s);

                    fourthHighestScore = thirdHighestScore;
                    thirdHighestScore = secondHighestScore;
                    secondHighestScore = highestScore;
                    highestScore = tmpScore;

                } else if (tmpScore > secondHighestScore) {

                    // shift current top 3 down the ladder
                    cell4Id = cell3Id;
                    cell4Name = cell3Name;

                    cell3Id = cell2Id;
                    cell3Name = cell2Name;

                    cell2Id = candidateIds.get(s);
                    cell2Name = candidateNames.get(s);

                    fourthHighestScore = thirdHighestScore;
                    thirdHighestScore = secondHighestScore;
                    secondHighestScore = tmpScore;

                } else if (tmpScore > thirdHighestScore) {

                    // shift current top 3 down the ladder
                    cell4Id = cell3Id;
                    cell4Name = cell3Name;

                    cell3Id = candidateIds.get(s);
                    cell3Name = candidateNames.get(s);

                    fourthHighestScore = thirdHighestScore;
                    thirdHighestScore = tmpScore;
                } else if ((tmpScore > fourthHighestScore) && (tmpScore <= thirdHighestScore)) {

                    cell4Id = candidateIds.get(s);
                    cell4Name = candidateNames.get(s);

                    fourthHighestScore = tmpScore;
                }
            }

            // ratio of the best score to the second best, rounded to one decimal
            float tmpTaEstimate = highestScore / secondHighestScore;
            tmpTaEstimate = Math.round(tmpTaEstimate * 10);
            tmpTaEstimate = tmpTaEstimate / 10;
            if (tmpTaEstimate > 99.9) tmpTaEstimate = (float) 99.9;
            taEstimate = tmpTaEstimate;

            fillCellCoordinates();

        } catch (NullPointerException ex) {
            Log.w(logTag, "catch NullPointerException : no Context !");
        }
    }
}
