/*
 * Seeds the ANFR database and the MLS file for PLMN 20810 that the search tests read, all placed
 * around the point LAT, LON. write() must run before an activity opens, and it ends with
 * readDbVersion so the new Version row is picked up. addMls() appends to the file that write()
 * created.
 */
package fr.welvaro.enb4g;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import app.analytics.AnfrDatabaseHelper;

/**
 * Small data for the search tests, in the places the app reads it: an ANFR table '20810' (SERVERS.md A2) and
 * MLS_20810_LTE.csv (A3). eNB 1000 (TAC 12345) has two MLS cells whose mean is support 101; support 102 is 1.1 km north,
 * 103 is nearer but out of service, 104 is 15 km away.
 */
final class SearchData {
    /**
     * LAT, LON is both Support A's position and the point that the MLS cells of eNB 1000 are
     * spread around.
     */
    static final double LAT = 48.11, LON = -1.68;

    static void write(Context context) throws IOException {
        SQLiteDatabase db = AnfrDatabaseHelper.getInstance(context).getWritableDatabase();
        db.execSQL("INSERT INTO Version (Version, Date) VALUES (240101, '01/01/2024')");
        db.execSQL("CREATE TABLE '20810' (ID INTEGER PRIMARY KEY, AnfrID INTEGER, adr_full TEXT, LAT REAL, LON REAL,"
                + " Act INTEGER, F4G TEXT, D4G TEXT, F5G TEXT, D5G TEXT, Haut INTEGER, Azimuth TEXT)");
        // Each row binds in the order AnfrID, adr_full, LAT, LON, Act, and Act 0 marks 103 out of
        // service. 0.01° of latitude is about 1.11 km, so 102 is 1.1 km north and 103, at 0.002°,
        // is about 222 m away.
        Object[][] sites = {{101, "Support A", LAT, LON, 1}, {102, "Support B", LAT + 0.01, LON, 1},
                {103, "Support C", LAT + 0.002, LON, 0}, {104, "Support D", LAT + 0.1, LON + 0.1, 1}};
        for (Object[] s : sites) {
            db.execSQL("INSERT INTO '20810' (AnfrID, adr_full, LAT, LON, Act, F4G, D4G, F5G, D5G, Haut, Azimuth)"
                    + " VALUES (?, ?, ?, ?, ?, '800,1800', '2015-01-01,2016-01-01', '', '', 30, '0,120,240')", s);
        }
        File dir = new File(context.getExternalFilesDir(null), "Databases");
        dir.mkdirs();
        // Cells 256001 and 256002 are eNB 1000 cells 1 and 2 (1000 × 256 + 1 and + 2), set ±0.0005
        // in longitude and ±0.0002 in latitude about LAT, LON, so their mean is exactly that
        // point. 256003 is cell 3 at the point itself with 2 samples. 512001 is eNB 2000 in TAC
        // 777, 0.05° further south.
        try (FileWriter w = new FileWriter(new File(dir, "MLS_20810_LTE.csv"))) {
            w.write("radio,mcc,net,area,cell,unit,lon,lat,range,samples,changeable,created,updated,averageSignal\n"
                    + "LTE,208,10,12345,256001,100," + (LON - 0.0005) + "," + (LAT + 0.0002) + ",500,10,1,1600000000,1700000000,0\n"
                    + "LTE,208,10,12345,256002,101," + (LON + 0.0005) + "," + (LAT - 0.0002) + ",500,10,1,1600000000,1700000000,0\n"
                    + "LTE,208,10,12345,256003,102," + LON + "," + LAT + ",500,2,1,1600000000,1700000000,0\n"
                    + "LTE,208,10,777,512001,103," + LON + "," + (LAT - 0.05) + ",500,10,1,1600000000,1700000000,0\n");
        }
        MainActivity.readDbVersion(context);
    }

    /** Adds an MLS line for eNB 1000 (TAC 12345) at latitude lat, longitude LON; a NaN latitude is left empty. */
    static void addMls(Context context, int cell, double lat) throws IOException {
        File file = new File(new File(context.getExternalFilesDir(null), "Databases"), "MLS_20810_LTE.csv");
        // Append mode keeps the header and the rows that write() put in the file.
        try (FileWriter w = new FileWriter(file, true)) {
            // A NaN latitude leaves the field empty, giving a row with no latitude value.
            w.write("LTE,208,10,12345," + cell + ",100," + LON + "," + (Double.isNaN(lat) ? "" : lat)
                    + ",500,10,1,1600000000,1700000000,0\n");
        }
    }
}
