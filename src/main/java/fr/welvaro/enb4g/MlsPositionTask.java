/*
 * Estimates where an LTE base station (eNB) is from a per-operator CSV of cell measurements. run()
 * picks the CSV, keeps rows whose cell ID divided by 256 equals the requested eNB and that have
 * more than two samples, and sorts them into fifteen slots: five groups, A to E, of three each, by
 * matching the sector number against keys from OperatorConstants. It then averages the filled
 * slots and measures each slot's distance to that mean. When correction is on and one cell lies
 * far beyond the others, it drops that cell and averages again. Callers set the protected fields
 * before run() and read latMean, lonMean, meanDistance, maxDistance, distanceRatio and the
 * counters afterwards. Only validRows and the row strings are reset inside run(), so the counters
 * and coordinate fields are expected to start at zero, as on a new instance.
 */
package fr.welvaro.enb4g;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import app.analytics.OperatorConstants;

/**
 * Implements Runnable; every input and result is a plain, unsynchronized field that run() reads or
 * writes.
 */
public class MlsPositionTask implements Runnable {
    /**
     * Prefix of the CSV file name, as in <baseType>_<operator>_LTE.csv; run() replaces null with
     * "MLS".
     */
    protected String baseType;
    /**
     * When true, a ratio above 2.6 drops the farthest cell and recomputes the mean; when false, a
     * ratio of 2.6 or more is clamped to 2.5 at the end of run().
     */
    protected boolean correctionEnabled;
    /**
     * eNB number searched for; a row matches when its cell ID divided by 256 equals it, so cell ID
     * 3160322 gives eNB 12345.
     */
    protected int enbId;
    /**
     * Makes loadCellKeys pass offset 9 instead of 0; run() forces it to false for eNB numbers from
     * 1031000 to 1047500.
     */
    protected boolean isCrozon;
    /**
     * Used for the cell key table and, unless the leader operator replaces it, for the CSV name;
     * the value 20815 also turns on the enbOffset match.
     */
    protected int operatorCode;
    /**
     * Passed to String.split, so it is read as a regular expression.
     */
    private String separator;
    /**
     * Sample count of each slot, copied from field 6 of the stored row that filled it.
     */
    int samplesA0, samplesA1, samplesA2;
    int samplesB0, samplesB1, samplesB2;
    int samplesC0, samplesC1, samplesC2;
    int samplesD0, samplesD1, samplesD2;
    int samplesE0, samplesE1, samplesE2;
    /**
     * Sector numbers as decimal strings; a stored row goes to the slot whose key equals its sector
     * field.
     */
    private String cellKeyA0, cellKeyA1, cellKeyA2;
    private String cellKeyB0, cellKeyB1, cellKeyB2;
    private String cellKeyC0, cellKeyC1, cellKeyC2;
    private String cellKeyD0, cellKeyD1, cellKeyD2;
    private String cellKeyE0, cellKeyE1, cellKeyE2;
    /**
     * Zero-based CSV column indexes, set once in the constructor.
     */
    private int cellIdColumn;
    private int pciColumn;
    private int tacColumn;
    /**
     * A line is read only with more than this many fields, that is at least 12, so index 9, used
     * for samples, always exists.
     */
    private int minColumns;
    /**
     * Longitude is read from column 6 and latitude from column 7, the reverse of their storage
     * order in rowsAll.
     */
    private int lonColumn;

    /**
     * Slot coordinates. A latitude of 0 marks an empty slot: the cell count, the means and the
     * distance steps all test latX != 0.
     */
    double latA0, latA1, latA2;
    double lonA0, lonA1, lonA2;
    double latB0, latB1, latB2;
    double lonB0, lonB1, lonB2;
    double latC0, latC1, latC2;
    double lonC0, lonC1, lonC2;
    double latD0, latD1, latD2;
    double lonD0, lonD1, lonD2;
    double latE0, latE1, latE2;
    double lonE0, lonE1, lonE2;
    private int latColumn;
    /**
     * Created at the start of run(); loadCellKeys needs it, so it must exist before that call.
     */
    private OperatorConstants cellIndexHelper;
    /**
     * rowsAll holds accepted rows as "sector,cellId,tac,pci,lat,lon,samples;" records; each group
     * string holds the subset of records whose sector matched that group's keys.
     */
    String rowsAll, rowsGroupD, rowsGroupC, rowsGroupB, rowsGroupE, rowsGroupA;
    /**
     * Mean of the filled slots, over the remaining cells after a correction, then floored to five
     * decimals.
     */
    public double latMean, lonMean;
    /**
     * Integer mean distance in metres from the filled cells to the mean; a zero mean is raised to
     * 1 before any correction.
     */
    public int meanDistance;
    /**
     * Largest cell-to-mean distance before any correction; the correction branch does not update
     * it.
     */
    public int maxDistance;
    /**
     * Farthest distance divided by the mean distance of the other cells, rounded to 0.01, or 2.5
     * when the result is overridden.
     */
    public double distanceRatio;
    /**
     * Position of the slot chosen as farthest, which is what the correction subtracts from the
     * coordinate sums.
     */
    private double farthestLat, farthestLon;
    /**
     * Position of the cell dropped by the correction; left unchanged when no correction happens.
     */
    double removedLat, removedLon;
    /**
     * Number of filled slots; decremented by one when a correction drops a cell.
     */
    public int cellCount;
    /**
     * Number of groups A to E that received at least one row.
     */
    public int groupCount;
    /**
     * Number of slot indexes 0, 1 and 2 filled in any group, counted before the correction.
     */
    public int groupsUsed;
    /**
     * Number of rows accepted into rowsAll; it also bounds the classification loop.
     */
    public int validRows;
    /**
     * Second eNB number that rows may match for operator 20815, or -1 when that case does not
     * apply.
     */
    private int enbOffset;
    private final String logTag = "[EA] Hpr_Rech_MLSv2";
    /**
     * distCell0-2 belong to A0-A2, 3-5 to B, 6-8 to C, 9-11 to D and 12-14 to E. farthestIndex uses
     * the same numbering.
     */
    private int distCell0,distCell1,distCell2,distCell3,distCell4,distCell5,distCell6,distCell7,distCell8,distCell9,distCell10,distCell11,distCell12,distCell13,distCell14;
    /**
     * Slot number 0 to 14 of the farthest cell; on ties the lower number is kept.
     */
    private int  farthestIndex;
    /**
     * Used for getExternalFilesDir and for the leader operator's file check.
     */
    private Context appContext;

    private final int minSamples = 2;
    private final boolean debugEnabled = false;
    private final boolean strictMode = false;


    /**
     * Sets only column layout, separator and context; enbId, operatorCode, baseType, isCrozon and
     * correctionEnabled must be assigned before run().
     */
    public MlsPositionTask(Context context) {
        this.tacColumn = 3;
        this.cellIdColumn = 4;
        this.pciColumn = 5;
        this.latColumn = 7;
        this.lonColumn = 6;
        this.minColumns = 11;
        this.separator = ",";
        this.appContext = context;
    }

    /** charge les indexes des cellules à partir des constantes */
    private void loadCellKeys() {
        // Offset 9 for Crozon, 0 otherwise; run() settles isCrozon before calling this.
        int offset = isCrozon ? 9 : 0;
        // The table is built from operatorCode even when the CSV comes from the leader operator.
        // It must hold at least 15 entries: 0-2, 3-5, 6-8, 9-11 and 12-14 become the A, B, C, D
        // and E keys.
        int[] k = cellIndexHelper.buildChannelTable(operatorCode, enbId, offset);
        cellKeyA0 = String.valueOf(k[0]);
        cellKeyA1 = String.valueOf(k[1]);
        cellKeyA2 = String.valueOf(k[2]);
        cellKeyB0 = String.valueOf(k[3]);
        cellKeyB1 = String.valueOf(k[4]);
        cellKeyB2 = String.valueOf(k[5]);
        cellKeyC0 = String.valueOf(k[6]);
        cellKeyC1 = String.valueOf(k[7]);
        cellKeyC2 = String.valueOf(k[8]);
        cellKeyD0 = String.valueOf(k[9]);
        cellKeyD1 = String.valueOf(k[10]);
        cellKeyD2 = String.valueOf(k[11]);
        cellKeyE0 = String.valueOf(k[12]);
        cellKeyE1 = String.valueOf(k[13]);
        cellKeyE2 = String.valueOf(k[14]);
    }

    /** compte les secteurs (0, 1, 2) ayant au moins une position */
    private void countActiveGroups() {
        // Each line checks one slot index across all five groups, so this adds 0 to 3 to
        // groupsUsed without resetting it; with A0, C0 and D2 filled it adds 2.
        if (latA0 != 0 || latB0 != 0 || latC0 != 0 || latD0 != 0 || latE0 != 0) groupsUsed++;
        if (latA1 != 0 || latB1 != 0 || latC1 != 0 || latD1 != 0 || latE1 != 0) groupsUsed++;
        if (latA2 != 0 || latB2 != 0 || latC2 != 0 || latD2 != 0 || latE2 != 0) groupsUsed++;
    }

    /**
     * Runs the whole search in one pass: choose the file, filter rows, classify them, fill slots,
     * average, measure, then optionally drop the outlier.
     */
    @Override
    public void run() {
        String line = "";
        Log.d(logTag, "Start! eNB=" + enbId + ", base=" + baseType + " [" + operatorCode + "] Crozon=" + isCrozon);
        // Must precede loadCellKeys and the white-zone lookup, which both call it.
        cellIndexHelper = new OperatorConstants();

        // Bounds are exclusive: eNB 412345 on operator 20815 gives offset 12345, so rows of eNB
        // 12345 match as well; 400000 itself gives -1.
        if (operatorCode == 20815 && enbId > 400000 && enbId < 500000) enbOffset = enbId - 400000;
        else enbOffset = -1;

        if (baseType == null) {
            baseType = "MLS";
            Log.e(logTag, "baseType==null -> fallback sur MLS");
        }

        // Only the file name uses dataOperator; the cell keys still use operatorCode.
        int dataOperator = operatorCode;
        int enbValue = enbId;

        // Inclusive range. isCrozon is forced to false here, before loadCellKeys, so these eNBs
        // always use offset 0.
        if (enbValue >= 1031000 && enbValue <= 1047500) {
            Log.i(logTag, "Zone Blanche détectée");
            isCrozon = false;
            int leaderOp = cellIndexHelper.operatorForCell(enbId);
            // Switches to the leader's dataset only when the leader differs and MainActivity
            // reports its file present; otherwise the requested operator's file is kept.
            if (leaderOp != dataOperator && MainActivity.mlsFileExists(appContext, leaderOp)) {
                Log.d(logTag, "changement datastet vers opérateur leader [" + leaderOp + "]");
                dataOperator = leaderOp;
            }
        }

        loadCellKeys();

        // Only these two and the group strings are reset; the other counters and slot fields keep
        // their values.
        validRows = 0;
        rowsAll = "";

        // For example baseType MLS and operator 20815 open Databases/MLS_20815_LTE.csv under the
        // app's external files directory.
        File dataFile = new File(appContext.getExternalFilesDir(null), "/Databases/" + baseType + "_" + dataOperator + "_LTE.csv");
        FileInputStream inStream = null;
        try {
            inStream = new FileInputStream(dataFile.getAbsolutePath());
        } catch (FileNotFoundException e) {
            Log.e(logTag, "ERREUR: Fichier " + "/Databases/" + baseType + "_" + dataOperator + "_LTE.csv" + " manquant");
            // Leaves every result field as it was before the call.
            return;
        }

        BufferedReader rd = new BufferedReader(new InputStreamReader(inStream, StandardCharsets.UTF_8));
        String[] splitFields;
        try {
            // Discards the header line.
            rd.readLine();
            line = "";
            // lecture du fichier et mem des valeurs
            while ((line = rd.readLine()) != null) {
                splitFields = line.split(separator);
                // Shorter lines are logged and skipped.
                if (splitFields.length > minColumns) {
                    int cellId = 0, enb = 0;
                    try {
                        // An unparsable cell ID stays 0, which gives eNB 0 and matches only if the
                        // searched eNB is 0.
                        cellId = Integer.parseInt(splitFields[cellIdColumn]);
                    } catch (NumberFormatException nfe) {
                    }
                    String tac = splitFields[tacColumn];
                    // An empty PCI is stored as "-1" so the record keeps seven fields when split
                    // later.
                    String pci = splitFields[pciColumn].length() > 0 ? splitFields[pciColumn] : "-1";
                    int samples = 0;

                    try {
                        // Samples come from column 9; an unparsable value stays 0, so the row is
                        // rejected below.
                        samples = Integer.parseInt(splitFields[9]);
                    } catch (NumberFormatException nfe) {
                    }

                    int sector;
                    // Integer division: cell ID 3160322 gives eNB 12345 and sector 3160322 -
                    // 12345*256 = 2.
                    enb = cellId / 256;
                    // Matches the requested eNB or the operator 20815 offset; the sector is taken
                    // relative to whichever matched.
                    if ((enb == enbValue) || (enb == enbOffset)) {
                        // secteur = CID - eNB * 256
                        if (enb == enbOffset)
                            sector = cellId - (enbOffset * 256);
                        else sector = cellId - (enbValue * 256);

                        // Strictly more than 2: a row with 3 samples is kept, one with 2 is
                        // rejected.
                        if (samples > 2) {
                            validRows++;
                            Log.v(logTag, "eNB " + enb + ":" + sector + " (" + pci+ ") TAC " + tac + ", samples=" + samples);
                            // Duplicate sectors are all kept here; when slots are filled, the
                            // later record overwrites the earlier one.
                            rowsAll = rowsAll + sector + "," + cellId + "," + tac + "," + pci + "," + splitFields[latColumn] + "," + splitFields[lonColumn] + "," + samples + ";";
                        } else {
                            Log.v(logTag, "eNB " + enb + ":" + sector + " (" + pci+ ") rejeté --> samples = 1");
                        }
                    }

                } else
                    Log.e(logTag, "contenu ligne non conforme : " + line);
            }
            rd.close();
        } catch (IOException e) {
            // Reading stops at the failing line; rows gathered so far are still classified and
            // averaged.
            Log.wtf(logTag, "Erreur reading date on line " + line, e);
            e.printStackTrace();
        }

        rowsGroupD = "";
        rowsGroupC = "";
        rowsGroupB = "";
        rowsGroupE = "";
        rowsGroupA = "";

        // Each accepted row adds exactly one record, so validRows matches the record count; with
        // no rows the loop below does not run.
        String[] rowsSectors = rowsAll.split(";");

        // On classe les secteurs des cellules
        for (int i = 0; i <= validRows - 1; i++) {
            String[] splitSectors = rowsSectors[i].split(",");
            String sectorCode = splitSectors[0];
            // Groups are tried in the order D, C, B, E, A: a sector that appears in two groups
            // goes to the first, and a sector matching no key is dropped.
            if (sectorCode.equals(cellKeyD0) || sectorCode.equals(cellKeyD1) || sectorCode.equals(cellKeyD2))
                rowsGroupD = rowsGroupD + rowsSectors[i] + ";";
            else if (sectorCode.equals(cellKeyC0) || sectorCode.equals(cellKeyC1) || sectorCode.equals(cellKeyC2))
                rowsGroupC = rowsGroupC + rowsSectors[i] + ";";
            else if (sectorCode.equals(cellKeyB0) || sectorCode.equals(cellKeyB1) || sectorCode.equals(cellKeyB2))
                rowsGroupB = rowsGroupB + rowsSectors[i] + ";";
            else if (sectorCode.equals(cellKeyE0) || sectorCode.equals(cellKeyE1) || sectorCode.equals(cellKeyE2))
                rowsGroupE = rowsGroupE + rowsSectors[i] + ";";
            else if (sectorCode.equals(cellKeyA0) || sectorCode.equals(cellKeyA1) || sectorCode.equals(cellKeyA2))
                rowsGroupA = rowsGroupA + rowsSectors[i] + ";";
        }

        // on transforme les groupes de secteurs en tableaux
        String[] rowsTabD = rowsGroupD.split(";");
        // Splitting an empty string yields one empty element, so each group is parsed only after
        // checking that its string is not empty.
        String[] rowsTabC = rowsGroupC.split(";");
        String[] rowsTabB = rowsGroupB.split(";");
        String[] rowsTabE = rowsGroupE.split(";");
        String[] rowsTabA = rowsGroupA.split(";");

        // Any non-empty group counts once in groupCount, even if none of its records match a slot
        // key.
        if (rowsGroupD.length() > 0) {
            groupCount++;
            for (int i = 0; i <= rowsTabD.length - 1; i++) {
                String[] dataSector = rowsTabD[i].split(",");
                if (dataSector[0].equals(cellKeyD0)) {
                    // Field 4 is the latitude and field 5 the longitude, as written into rowsAll.
                    latD0 = Double.parseDouble(dataSector[4]);
                    lonD0 = Double.parseDouble(dataSector[5]);
                    samplesD0 = Integer.parseInt(dataSector[6]);
                } else if (dataSector[0].equals(cellKeyD1)) {
                    latD1 = Double.parseDouble(dataSector[4]);
                    lonD1 = Double.parseDouble(dataSector[5]);
                    samplesD1 = Integer.parseInt(dataSector[6]);
                } else if (dataSector[0].equals(cellKeyD2)) {
                    latD2 = Double.parseDouble(dataSector[4]);
                    lonD2 = Double.parseDouble(dataSector[5]);
                    samplesD2 = Integer.parseInt(dataSector[6]);
                }
            }
        }

        if (rowsGroupB.length() > 0) {

        }

        // Group C fills slots C0 to C2 the same way.
        if (rowsGroupC.length() > 0) {
            groupCount++;
            for (int i = 0; i <= rowsTabC.length - 1; i++) {
                String[] dataSector = rowsTabC[i].split(",");
                if (dataSector[0].equals(cellKeyC0)) {
                    latC0 = Double.parseDouble(dataSector[4]);
                    lonC0 = Double.parseDouble(dataSector[5]);
                    samplesC0 = Integer.parseInt(dataSector[6]);
                } else if (dataSector[0].equals(cellKeyC1)) {
                    latC1 = Double.parseDouble(dataSector[4]);
                    lonC1 = Double.parseDouble(dataSector[5]);
                    samplesC1 = Integer.parseInt(dataSector[6]);
                } else if (dataSector[0].equals(cellKeyC2)) {
                    latC2 = Double.parseDouble(dataSector[4]);
                    lonC2 = Double.parseDouble(dataSector[5]);
                    samplesC2 = Integer.parseInt(dataSector[6]);
                }
            }
        }

        // Group B fills slots B0 to B2 the same way.
        if (rowsGroupB.length() > 0) {
            groupCount++;
            for (int i = 0; i <= rowsTabB.length - 1; i++) {
                String[] dataSector = rowsTabB[i].split(",");
                if (dataSector[0].equals(cellKeyB0)) {
                    latB0 = Double.parseDouble(dataSector[4]);
                    lonB0 = Double.parseDouble(dataSector[5]);
                    samplesB0 = Integer.parseInt(dataSector[6]);
                } else if (dataSector[0].equals(cellKeyB1)) {
                    latB1 = Double.parseDouble(dataSector[4]);
                    lonB1 = Double.parseDouble(dataSector[5]);
                    samplesB1 = Integer.parseInt(dataSector[6]);
                } else if (dataSector[0].equals(cellKeyB2)) {
                    latB2 = Double.parseDouble(dataSector[4]);
                    lonB2 = Double.parseDouble(dataSector[5]);
                    samplesB2 = Integer.parseInt(dataSector[6]);
                }
            }
        }

        // Group A fills slots A0 to A2 the same way.
        if (rowsGroupA.length() > 0) {
            groupCount++;
            for (int i = 0; i <= rowsTabA.length - 1; i++) {
                String[] dataSector = rowsTabA[i].split(",");
                if (dataSector[0].equals(cellKeyA0)) {
                    latA0 = Double.parseDouble(dataSector[4]);
                    lonA0 = Double.parseDouble(dataSector[5]);
                    samplesA0 = Integer.parseInt(dataSector[6]);
                } else if (dataSector[0].equals(cellKeyA1)) {
                    latA1 = Double.parseDouble(dataSector[4]);
                    lonA1 = Double.parseDouble(dataSector[5]);
                    samplesA1 = Integer.parseInt(dataSector[6]);
                } else if (dataSector[0].equals(cellKeyA2)) {
                    latA2 = Double.parseDouble(dataSector[4]);
                    lonA2 = Double.parseDouble(dataSector[5]);
                    samplesA2 = Integer.parseInt(dataSector[6]);
                }
            }
        }

        // Group E fills slots E0 to E2 the same way.
        if (rowsGroupE.length() > 0) {
            groupCount++;
            for (int i = 0; i <= rowsTabE.length - 1; i++) {
                String[] dataSector = rowsTabE[i].split(",");
                if (dataSector[0].equals(cellKeyE0)) {
                    latE0 = Double.parseDouble(dataSector[4]);
                    lonE0 = Double.parseDouble(dataSector[5]);
                    samplesE0 = Integer.parseInt(dataSector[6]);
                } else if (dataSector[0].equals(cellKeyE1)) {
                    latE1 = Double.parseDouble(dataSector[4]);
                    lonE1 = Double.parseDouble(dataSector[5]);
                    samplesE1 = Integer.parseInt(dataSector[6]);
                } else if (dataSector[0].equals(cellKeyE2)) {
                    latE2 = Double.parseDouble(dataSector[4]);
                    lonE2 = Double.parseDouble(dataSector[5]);
                    samplesE2 = Integer.parseInt(dataSector[6]);
                }
            }
        }


        // Counts filled slots by nonzero latitude; a cell at latitude exactly 0 is not counted.
        if(latA0!=0){
            cellCount = cellCount + 1;
        }
        if(latA1!=0){
            cellCount = cellCount + 1;
        }
        if(latA2!=0){
            cellCount = cellCount + 1;
        }
        if(latB0!=0){
            cellCount = cellCount + 1;
        }
        if(latB1!=0){
            cellCount = cellCount + 1;
        }
        if(latB2!=0){
            cellCount = cellCount + 1;
        }
        if(latC0!=0){
            cellCount = cellCount + 1;
        }
        if(latC1!=0){
            cellCount = cellCount + 1;
        }
        if(latC2!=0){
            cellCount = cellCount + 1;
        }
        if(latD0!=0){
            cellCount = cellCount + 1;
        }
        if(latD1!=0){
            cellCount = cellCount + 1;
        }
        if(latD2!=0){
            cellCount = cellCount + 1;
        }
        if(latE0!=0){
            cellCount = cellCount + 1;
        }
        if(latE1!=0){
            cellCount = cellCount + 1;
        }
        if(latE2!=0){
            cellCount = cellCount + 1;
        }

        // Empty slots add 0 to the sums, so this is the mean of the filled ones: cells at 48.0 and
        // 48.2 give 48.1. With cellCount 0 the double division gives NaN.
        latMean = (latA0+latA1+latA2+latB0+latB1+latB2+latC0+latC1+latC2+latD0+latD1+latD2+latE0+latE1+latE2)/cellCount;
        lonMean = (lonA0+lonA1+lonA2+lonB0+lonB1+lonB2+lonC0+lonC1+lonC2+lonD0+lonD1+lonD2+lonE0+lonE1+lonE2)/cellCount;

        Log.d(logTag, validRows + " CID trouvés, " + cellCount + " CID retenus");

        Log.i(logTag, "latMoy "+latMean+", lonMoy "+lonMean);

        // on calcule les différentes distances en comparant chaque cellule au point central
        if(latA0!=0)
            distCell0 = (int) MainActivity.distanceMeters(latA0, lonA0, latMean, lonMean);
        // Empty slots keep distance 0, so they add nothing to the total and cannot win the
        // maximum.
        if(latA1!=0)
            distCell1 = (int) MainActivity.distanceMeters(latA1, lonA1, latMean, lonMean);
        if(latA2!=0)
            distCell2 = (int) MainActivity.distanceMeters(latA2, lonA2, latMean, lonMean);
        if(latB0!=0)
            distCell3 = (int) MainActivity.distanceMeters(latB0, lonB0, latMean, lonMean);
        if(latB1!=0)
            distCell4 = (int) MainActivity.distanceMeters(latB1, lonB1, latMean, lonMean);
        if(latB2!=0)
            distCell5 = (int) MainActivity.distanceMeters(latB2, lonB2, latMean, lonMean);
        if(latC0!=0)
            distCell6 = (int) MainActivity.distanceMeters(latC0, lonC0, latMean, lonMean);
        if(latC1!=0)
            distCell7 = (int) MainActivity.distanceMeters(latC1, lonC1, latMean, lonMean);
        if(latC2!=0)
            distCell8 = (int) MainActivity.distanceMeters(latC2, lonC2, latMean, lonMean);
        if(latD0!=0)
            distCell9 = (int) MainActivity.distanceMeters(latD0, lonD0, latMean, lonMean);
        if(latD1!=0)
            distCell10 = (int) MainActivity.distanceMeters(latD1, lonD1, latMean, lonMean);
        if(latD2!=0)
            distCell11 = (int) MainActivity.distanceMeters(latD2, lonD2, latMean, lonMean);
        if(latE0!=0)
            distCell12 = (int) MainActivity.distanceMeters(latE0, lonE0, latMean, lonMean);
        if(latE1!=0)
            distCell13 = (int) MainActivity.distanceMeters(latE1, lonE1, latMean, lonMean);
        if(latE2!=0)
            distCell14 = (int) MainActivity.distanceMeters(latE2, lonE2, latMean, lonMean);

        // Integer mean: distances 100, 250 and 700 give 1050 / 3 = 350. distTot stays 1 when no
        // cell is filled.
        int distTot = 1;
        if(cellCount > 0) {
            distTot = distCell0 + distCell1 + distCell2 + distCell3 + distCell4 + distCell5 + distCell6 + distCell7 + distCell8 + distCell9 + distCell10 + distCell11 + distCell12 + distCell13 + distCell14;
            meanDistance = distTot / cellCount;
        }
        // A single cell sits on the mean and gives 0, which is raised to 1 here.
        if(meanDistance==0) {meanDistance=1;}

        // Chercher la cellule la plus éloignée du point moyen
        maxDistance = distCell0;
        // Starts from slot 0 even if it is empty; the strict > tests keep the lower slot on ties,
        // so 450 m at slots 1 and 4 gives index 1.
        farthestIndex = 0;
        farthestLat = latA0;
        farthestLon = lonA0;

        if (distCell1 > maxDistance) {
            maxDistance = distCell1;
            farthestIndex = 1;    // Déclarer la cellule la plus éloignée
            farthestLat = latA1;
            farthestLon = lonA1;
        }
        if (distCell2 > maxDistance)  {
            maxDistance = distCell2;
            farthestIndex = 2;
            farthestLat = latA2;
            farthestLon = lonA2;
        }
        if (distCell3 > maxDistance)  {
            maxDistance = distCell3;
            farthestIndex = 3;
            farthestLat = latB0;
            farthestLon = lonB0;
        }
        if (distCell4 > maxDistance)  {
            maxDistance = distCell4;
            farthestIndex = 4;
            farthestLat = latB1;
            farthestLon = lonB1;
        }
        if (distCell5 > maxDistance)  {
            maxDistance = distCell5;
            farthestIndex = 5;
            farthestLat = latB2;
            farthestLon = lonB2;
        }
        if (distCell6 > maxDistance)  {
            maxDistance = distCell6;
            farthestIndex = 6;
            farthestLat = latC0;
            farthestLon = lonC0;
        }
        if (distCell7 > maxDistance)  {
            maxDistance = distCell7;
            farthestIndex = 7;
            farthestLat = latC1;
            farthestLon = lonC1;
        }
        if (distCell8 > maxDistance)  {
            maxDistance = distCell8;
            farthestIndex = 8;
            farthestLat = latC2;
            farthestLon = lonC2;
        }
        if (distCell9 > maxDistance)  {
            maxDistance = distCell9;
            farthestIndex = 9;
            farthestLat = latD0;
            farthestLon = lonD0;
        }
        if (distCell10 > maxDistance) {
            maxDistance = distCell10;
            farthestIndex = 10;
            farthestLat = latD1;
            farthestLon = lonD1;
        }
        if (distCell11 > maxDistance) {
            maxDistance = distCell11;
            farthestIndex = 11;
            farthestLat = latD2;
            farthestLon = lonD2;
        }
        if (distCell12 > maxDistance) {
            maxDistance = distCell12;
            farthestIndex = 12;
            farthestLat = latE0;
            farthestLon = lonE0;
        }
        if (distCell13 > maxDistance) {
            maxDistance = distCell13;
            farthestIndex = 13;
            farthestLat = latE1;
            farthestLon = lonE1;
        }
        if (distCell14 > maxDistance) {
            maxDistance = distCell14;
            farthestIndex = 14;
            farthestLat = latE2;
            farthestLon = lonE2;
        }

        // rapport entre la distance max et la moyenne des autres distances
        distanceRatio = ( maxDistance * 1.0 ) / ( ( (distTot * 1.0 ) - maxDistance ) / (cellCount - 1) );
        // sous 500 ou avec moins de 3 cellules, on revient à 2.5
        if ( (maxDistance<500) || (cellCount<3) ) {
            // The ratio compares the maximum with the mean of the others: 100, 200, 300 and 1200
            // give 1200 / (600 / 3) = 6.0. The 2.5 override is below the 2.6 threshold, so these
            // cases never reach the correction. It also replaces the NaN that a single cell
            // produces by dividing by zero.
            distanceRatio = 2.5;
        }
        // on arrondit à 0.01 près
        distanceRatio = Math.round(distanceRatio * 100.0) / 100.0;

        // Runs before the correction, so a dropped cell's slot index still counts. The ratio has
        // just been rounded to 0.01, so 6.004 becomes 6.0.
        countActiveGroups();

        // si le ratio est élevé, on relance les calculs sans la cellule qui donne la distance maximale à la moyenne
        if ( distanceRatio>2.6 && correctionEnabled) {

            // Strictly above 2.6, so 2.60 is not corrected. Reaching here implies cellCount >= 3
            // and maxDistance >= 500, so cellCount - 1 is at least 2 and the farthest slot is a
            // filled one.
            Log.i(logTag,"Dépassement du CID S" + farthestIndex + ", rapport de " + distanceRatio);
            // The farthest cell is still in these sums, so subtracting farthestLat and farthestLon and
            // dividing by cellCount - 1 is what leaves it out. Its coordinates are only zeroed
            // further down.
            latMean = (latA0+latA1+latA2+latB0+latB1+latB2+latC0+latC1+latC2+latD0+latD1+latD2+latE0+latE1+latE2-farthestLat)/(cellCount-1);
            lonMean = (lonA0+lonA1+lonA2+lonB0+lonB1+lonB2+lonC0+lonC1+lonC2+lonD0+lonD1+lonD2+lonE0+lonE1+lonE2-farthestLon)/(cellCount-1);

            Log.i(logTag,"latMoyCorrigé " + latMean + ", lonMoyCorrigé " + lonMean);

            // Decremented only after the corrected means have used cellCount - 1.
            cellCount--;

            // Distances are remeasured against the new mean, including the dropped cell, whose
            // slot is cleared only afterwards. maxDistance and distanceRatio keep their
            // pre-correction values.
            if(latA0!=0)
                distCell0 = (int) MainActivity.distanceMeters(latA0, lonA0, latMean, lonMean);
            if(latA1!=0)
                distCell1 = (int) MainActivity.distanceMeters(latA1, lonA1, latMean, lonMean);
            if(latA2!=0)
                distCell2 = (int) MainActivity.distanceMeters(latA2, lonA2, latMean, lonMean);
            if(latB0!=0)
                distCell3 = (int) MainActivity.distanceMeters(latB0, lonB0, latMean, lonMean);
            if(latB1!=0)
                distCell4 = (int) MainActivity.distanceMeters(latB1, lonB1, latMean, lonMean);
            if(latB2!=0)
                distCell5 = (int) MainActivity.distanceMeters(latB2, lonB2, latMean, lonMean);
            if(latC0!=0)
                distCell6 = (int) MainActivity.distanceMeters(latC0, lonC0, latMean, lonMean);
            if(latC1!=0)
                distCell7 = (int) MainActivity.distanceMeters(latC1, lonC1, latMean, lonMean);
            if(latC2!=0)
                distCell8 = (int) MainActivity.distanceMeters(latC2, lonC2, latMean, lonMean);
            if(latD0!=0)
                distCell9 = (int) MainActivity.distanceMeters(latD0, lonD0, latMean, lonMean);
            if(latD1!=0)
                distCell10 = (int) MainActivity.distanceMeters(latD1, lonD1, latMean, lonMean);
            if(latD2!=0)
                distCell11 = (int) MainActivity.distanceMeters(latD2, lonD2, latMean, lonMean);
            if(latE0!=0)
                distCell12 = (int) MainActivity.distanceMeters(latE0, lonE0, latMean, lonMean);
            if(latE1!=0)
                distCell13 = (int) MainActivity.distanceMeters(latE1, lonE1, latMean, lonMean);
            if(latE2!=0)
                distCell14 = (int) MainActivity.distanceMeters(latE2, lonE2, latMean, lonMean);

            // farthestIndex is always 0 to 14, so the final else handles 14.
            if(farthestIndex==0){
                // Clearing the latitude turns the slot into an empty one for anything that reads
                // it later; removedLat and removedLon keep the dropped position.
                removedLat = latA0;
                removedLon = lonA0;
                latA0 = lonA0 = 0;
                distCell0 = 0;
            }
            else if(farthestIndex==1){
                removedLat = latA1;
                removedLon = lonA1;
                latA1 = lonA1 = 0;
                distCell1 = 0;
            }
            else if(farthestIndex==2){
                removedLat = latA2;
                removedLon = lonA2;
                latA2 = lonA2 = 0;
                distCell2 = 0;
            }
            else if(farthestIndex==3){
                removedLat = latB0;
                removedLon = lonB0;
                latB0 = lonB0 = 0;
                distCell3 = 0;
            }
            else if(farthestIndex==4){
                removedLat = latB1;
                removedLon = lonB1;
                latB1 = lonB1 = 0;
                distCell4 = 0;
            }
            else if(farthestIndex==5){
                removedLat = latB2;
                removedLon = lonB2;
                latB2 = lonB2 = 0;
                distCell5 = 0;
            }
            else if(farthestIndex==6){
                removedLat = latC0;
                removedLon = lonC0;
                latC0 = lonC0 = 0;
                distCell6 = 0;
            }
            else if(farthestIndex==7){
                removedLat = latC1;
                removedLon = lonC1;
                latC1 = lonC1 = 0;
                distCell7 = 0;
            }
            else if(farthestIndex==8){
                removedLat = latC2;
                removedLon = lonC2;
                latC2 = lonC2 = 0;
                distCell8 = 0;
            }
            else if(farthestIndex==9){
                removedLat = latD0;
                removedLon = lonD0;
                latD0 = lonD0 = 0;
                distCell9 = 0;
            }
            else if(farthestIndex==10){
                removedLat = latD1;
                removedLon = lonD1;
                latD1 = lonD1 = 0;
                distCell10 = 0;
            }
            else if(farthestIndex==11){
                removedLat = latD2;
                removedLon = lonD2;
                latD2 = lonD2 = 0;
                distCell11 = 0;
            }
            else if(farthestIndex==12){
                removedLat = latE0;
                removedLon = lonE0;
                latE0 = lonE0 = 0;
                distCell12 = 0;
            }
            else if(farthestIndex==13){
                removedLat = latE1;
                removedLon = lonE1;
                latE1 = lonE1 = 0;
                distCell13 = 0;
            }
            else{
                removedLat = latE2;
                removedLon = lonE2;
                latE2 = lonE2 = 0;
                distCell14 = 0;
            }
            // Integer mean of the remaining distances over the reduced count, which is at least 2
            // here.
            meanDistance = (distCell0+distCell1+distCell2+distCell3+distCell4+distCell5+distCell6+distCell7+distCell8+distCell9+distCell10+distCell11+distCell12+distCell13+distCell14)/cellCount;
        }
        // rapport >= 2.6 sans correction, on ramène le rapport à 2.5
        if ( !correctionEnabled & (distanceRatio>=2.6) ) {
            // Applies only without correction. With correction enabled, a ratio of exactly 2.6 is
            // neither corrected nor clamped and stays 2.6.
            distanceRatio = 2.5;
        }

        // Floors to five decimals: 48.1234567 becomes 48.12345, and -4.1234567 becomes -4.12346
        // because floor rounds toward negative infinity.
        latMean = Math.floor(latMean*100000)/100000;
        lonMean = Math.floor(lonMean*100000)/100000;
    }


}
