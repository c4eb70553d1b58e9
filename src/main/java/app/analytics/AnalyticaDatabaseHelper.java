/*
 * Keeps the working tables of an analysis run in an SQLite database: Analytica, EA_MLS, EA_ANFR,
 * Analytica2 and EA_ANFR2. Each insert method maps its arguments one-to-one onto a table's
 * columns. The clear methods empty a table and reset its ID counter. The get methods return open
 * cursors or single values to the caller. Every method opens the database through
 * getWritableDatabase or getReadableDatabase on demand, so all calls share the one connection held
 * by this helper instance.
 */
package app.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AnalyticaDatabaseHelper extends SQLiteOpenHelper {

    public AnalyticaDatabaseHelper(Context context)
    {
        // Passing null as the name makes SQLiteOpenHelper keep the database in memory, so onCreate
        // runs each time a new helper first opens it, and all rows are lost once it is closed.
        super(context, null, null, 6);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every table uses an AUTOINCREMENT ID, so SQLite records its last ID in SQLITE_SEQUENCE;
        // the clear methods below rely on that row to restart numbering.
        db.execSQL("CREATE TABLE Analytica ("
                + "ID INTEGER PRIMARY KEY AUTOINCREMENT, TAC INTEGER, eNB INTEGER, AnfrID INTEGER, AnfrData TEXT, LAT REAL, LON REAL, nbCID INTEGER, Dist1 INTEGER, Ratio REAL, Rho REAL, Flag TEXT, LTECA TINYINT, ptExc TEXT"
                + ")"
        );

        db.execSQL("CREATE TABLE EA_MLS ("
                + "ID INTEGER PRIMARY KEY AUTOINCREMENT, TAC INTEGER, eNB INTEGER, nbCID INTEGER, LAT REAL, LON REAL, dMoy INTEGER, ptExc TEXT"
                + ")"
        );

        db.execSQL("CREATE TABLE EA_ANFR ("
                + "ID INTEGER PRIMARY KEY AUTOINCREMENT, AnfrID INTEGER, AnfrCP INTEGER, AnfrData TEXT, LAT REAL, LON REAL, LTECA TINYINT, Azimuths TEXT"
                + ")"
        );

        db.execSQL("CREATE TABLE Analytica2 ("
                + "ID INTEGER PRIMARY KEY AUTOINCREMENT, CP INTEGER, AnfrID INTEGER, AnfrData TEXT, LAT REAL, LON REAL, dt_service TEXT, Flag TEXT, S1 INTEGER, S2 INTEGER"
                + ")"
        );

        db.execSQL("CREATE TABLE EA_ANFR2 ("
                + "ID INTEGER PRIMARY KEY AUTOINCREMENT, AnfrID INTEGER, AnfrCP INTEGER, AnfrData TEXT, LAT REAL, LON REAL, Dist1 INTEGER, Flag TEXT"
                + ")"
        );
    }

    /**
     * Drops all five tables and rebuilds them, so any version change discards every stored row
     * rather than migrating it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        //drop any existing instance of database and its contents
        db.execSQL("DROP TABLE IF EXISTS Analytica");
        db.execSQL("DROP TABLE IF EXISTS EA_MLS");
        db.execSQL("DROP TABLE IF EXISTS EA_ANFR");
        db.execSQL("DROP TABLE IF EXISTS Analytica2");
        db.execSQL("DROP TABLE IF EXISTS EA_ANFR2");
        //and recreate it
        onCreate(db);
    }

    /**
     * Adds one row to EA_ANFR; nothing checks for an existing AnfrID, so repeated calls with the
     * same ID create duplicate rows.
     */
    public void insertAnfr(int anfrID, int anfrCP, String anfrSource, double anfrLat, double anfrLon, int dbLTECA, String dbAzimuth)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("AnfrID", anfrID);
        values.put("AnfrCP", anfrCP);
        values.put("AnfrData", anfrSource);
        values.put("LAT", anfrLat);
        values.put("LON", anfrLon);
        values.put("LTECA", dbLTECA);
        values.put("Azimuths", dbAzimuth);
        db.insert("EA_ANFR", null, values);
    }

    public void insertAnalytica(int nbTAC, int nbEnodeB, int anfrID, String anfrSource, double anfrLat, double anfrLon, int nbCID, int nbDistance, double ratio, double rho, String dbFlag, int dbLTECA, String dbPointEx)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("TAC", nbTAC);
        values.put("eNB", nbEnodeB);
        values.put("AnfrID", anfrID);
        values.put("AnfrData", anfrSource);
        values.put("LAT", anfrLat);
        values.put("LON", anfrLon);
        values.put("nbCID", nbCID);
        values.put("Dist1", nbDistance);
        values.put("Ratio", ratio);
        values.put("Rho", rho);
        values.put("Flag", dbFlag);
        values.put("LTECA", dbLTECA);
        values.put("ptExc", dbPointEx);
        db.insert("Analytica", null, values);
    }

    public void insertAnalytica2(int nbCP, int anfrID, String anfrSource, double anfrLat, double anfrLon, String dbDuration, String dbFlag, int dbS1, int dbS2)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("CP", nbCP);
        values.put("AnfrID", anfrID);
        values.put("AnfrData", anfrSource);
        values.put("LAT", anfrLat);
        values.put("LON", anfrLon);
        values.put("dt_service", dbDuration);
        // The key is written as "FLAG" while the column is "Flag"; SQLite matches column names
        // case-insensitively, so the value lands in Flag.
        values.put("FLAG", dbFlag);
        values.put("S1", dbS1);
        values.put("S2", dbS2);
        db.insert("Analytica2", null, values);
    }

    /**
     * nbDistance is stored in the dMoy column, not in a Dist1 column as in the other tables.
     */
    public void insertMls(int nbTAC, int nbEnodeB, int nbCID, double nbLat, double nbLon, int nbDistance, String dbPointEx)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("TAC", nbTAC);
        values.put("eNB", nbEnodeB);
        values.put("nbCID", nbCID);
        values.put("LAT", nbLat);
        values.put("LON", nbLon);
        values.put("dMoy", nbDistance);
        values.put("ptExc", dbPointEx);
        db.insert("EA_MLS", null, values);
    }

    public void insertAnfr2(int anfrID, int anfrCP, String anfrSource, double anfrLat, double anfrLon, int dbDistance, String dbFlag)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("AnfrID", anfrID);
        values.put("AnfrCP", anfrCP);
        values.put("AnfrData", anfrSource);
        values.put("LAT", anfrLat);
        values.put("LON", anfrLon);
        values.put("Dist1", dbDistance);
        values.put("Flag", dbFlag);
        db.insert("EA_ANFR2", null, values);
    }

    /**
     * Deleting the table's SQLITE_SEQUENCE entry after emptying it resets AUTOINCREMENT. Without
     * it the next inserted row would continue from the old highest ID instead of getting ID 1.
     */
    public void clearAnalyticaTable(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("Analytica", null, null);
        db.delete("SQLITE_SEQUENCE", "NAME = ?", new String[]{"Analytica"});
    }

    public void clearAnfrTable(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("EA_ANFR", null, null);
        db.delete("SQLITE_SEQUENCE", "NAME = ?", new String[]{"EA_ANFR"});
    }

    public void clearMlsTable(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("EA_MLS", null, null);
        db.delete("SQLITE_SEQUENCE", "NAME = ?", new String[]{"EA_MLS"});
    }

    /**
     * Empties Analytica2 and EA_ANFR2 together and resets both ID counters, so the two tables are
     * always cleared as a pair by this call.
     */
    public void clearAnalytica2Table(){
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("Analytica2", null, null);
        db.delete("EA_ANFR2", null, null);
        db.delete("SQLITE_SEQUENCE", "NAME = ?", new String[]{"Analytica2"});
        db.delete("SQLITE_SEQUENCE", "NAME = ?", new String[]{"EA_ANFR2"});
    }

    public void deleteAnalyticaRecord(int ID)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("Analytica", "ID=" + ID, null);
    }
    /**
     * Removes every EA_ANFR row with this AnfrID, not only the first one.
     */
    public void deleteAnfrRecord(int anfrID)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("EA_ANFR", "AnfrID=" + anfrID, null);
    }
    /**
     * Removes every EA_MLS row whose eNB equals the argument; zero matches deletes nothing without
     * error.
     */
    public void deleteMlsRecordsByEnb(int enbNumberToDelete)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("EA_MLS", "eNB=" + enbNumberToDelete, null);
    }

    /**
     * Returns the open cursor before any row; the caller must move it and close it.
     */
    public Cursor getAnalyticaRecord(int ID)
    {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.query("Analytica", null, "ID=" + ID, null, null, null, null);
    }
    /**
     * Returns the ID of the first row the query yields for this eNB, or -1 when none exists.
     * Example: with no row for eNB 1234 the cursor is empty, moveToFirst fails and -1 is returned.
     * The query has no ORDER BY, so with duplicate eNB values it does not pick a particular row.
     */
    public int getAnalyticaIdByEnb (int enbNumber) {
        int id = -1;
        String query = "Select ID from Analytica where eNB = " + enbNumber;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            id = cursor.getInt(0);
        }
        cursor.close();
        return id;
    }
    public int getMlsTableIdByEnb (int enbNumber) {
        int id = -1;
        String query = "Select ID from EA_MLS where eNB = " + enbNumber;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        if (cursor.moveToFirst()) {
            id = cursor.getInt(0);
        }
        cursor.close();
        return id;
    }

    /**
     * Only the exact string "AnfrID" selects the AnfrID-then-distance ordering; any other value
     * sorts by eNB, with the highest nbCID first within each eNB. A null argument throws
     * NullPointerException at equals.
     */
    public Cursor getAnalyticaOrdered(String orderBy)
    {
        String query = "";
        SQLiteDatabase db = this.getReadableDatabase();
        if (orderBy.equals("AnfrID")) {
            query = "SELECT * FROM Analytica ORDER BY AnfrID ASC, Dist1 ASC";
        } else {query = "SELECT * FROM Analytica ORDER BY eNB ASC, nbCID DESC";}
        return db.rawQuery(query,null);
    }

    /**
     * dt_service is TEXT, so the descending sort within each AnfrID compares strings, not numbers
     * or times.
     */
    public Cursor getAnalytica2Rows() {
        String query = "SELECT * FROM Analytica2 ORDER BY AnfrID ASC, dt_service DESC";
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery(query, null);
    }

    /**
     * flag is pasted into the SQL unquoted, so a text flag must arrive already wrapped in quotes,
     * e.g. "'A'". A bare word would be read as a column name.
     */
    public Cursor getAnalyticaByFlag(String flag) {
        String query = "SELECT * FROM Analytica WHERE Flag = " + flag;
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery(query, null);
    }

    public Cursor getAnfrRows() {
        String query = "SELECT * FROM EA_ANFR";
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery(query, null);
    }
    public Cursor getAnfr2Rows() {
        String query = "SELECT * FROM EA_ANFR2 ORDER BY Dist1 ASC";
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery(query, null);
    }

    public Cursor getMlsRows() {
        String query = "SELECT * FROM EA_MLS ORDER BY TAC ASC, eNB ASC";
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery(query, null);
    }

    /**
     * queryNumEntries returns a long, which is narrowed to int here.
     */
    public int countRows(String tableName) {
        SQLiteDatabase db = this.getReadableDatabase();
        return (int) DatabaseUtils.queryNumEntries(db, tableName);
    }
}
