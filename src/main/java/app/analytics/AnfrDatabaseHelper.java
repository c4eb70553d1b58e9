/*
 * Opens ANFR_SQLite.db through one shared helper and runs read-only lookups on it. getInstance
 * builds the helper from the application context on first use, and closeInstance closes it and
 * clears the slot, so the next getInstance opens a fresh one. onCreate only makes the Version
 * table. The lookups read tables named after numeric operator codes, quoting that name in the FROM
 * clause. getHeight checks through tableExists before reading, while countInBounds and getAzimuth
 * query the table directly.
 */
package app.analytics;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AnfrDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Shared instance guarded by the synchronized static methods; null until the first getInstance
     * and again after closeInstance.
     */
    private static AnfrDatabaseHelper sInstance;
    private final String logTag = "[EA] SQL_Hlpr_ANFR ";

    public static synchronized AnfrDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AnfrDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    public static synchronized void closeInstance() {
        if (sInstance != null) {
            Log.v(sInstance.logTag, "CLOSE INSTANCE");
            sInstance.close();
            sInstance = null;
        }
    }

    public AnfrDatabaseHelper(Context context) {
        super(context, "ANFR_SQLite.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Version (ID INTEGER PRIMARY KEY AUTOINCREMENT, Version INTEGER, Date TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Looks the name up in sqlite_master. Any exception, including a failure to open the database,
     * is logged and reported as false.
     */
    public boolean tableExists(String tableName) {
        try {
            SQLiteDatabase db = this.getReadableDatabase();
            String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";

            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(tableName)});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.close();
                    return true;
                }
                cursor.close();
            }
            return false;
        } catch (Exception e) {
            Log.e(logTag, "Catch Exception at .isTableExists");
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns -1 when the table is absent, when no row has this AnfrID, or when an SQLiteException
     * occurs; otherwise it returns the Haut value of the first matching row.
     */
    public int getHeight(String TableName, int AnfrID) {
        int Height = -1;
        try {
            SQLiteDatabase db = this.getReadableDatabase();

            if (tableExists(TableName)) {
                String query = "SELECT Haut FROM '" + TableName + "' WHERE AnfrID = " + AnfrID;
                Cursor cursor = db.rawQuery(query, null);
                if (cursor.moveToFirst()) {
                    Height = cursor.getInt(0);
                }
                cursor.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return Height;
    }


    /**
     * Runs the given SQL as is and returns the open cursor, which the caller must close.
     */
    public Cursor runQuery(String sqlRequest) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery(sqlRequest, null);
    }


    /**
     * The table is named by the operator code, e.g. 20801 gives FROM '20801'. BETWEEN includes
     * both bounds, and if minLat is greater than maxLat no row matches, so the count is 0.
     */
    public int countInBounds(int anfrOpCode, double minLat, double maxLat, double minLon, double maxLon) {
        SQLiteDatabase db = this.getReadableDatabase();
        String sqlQuery = "SELECT COUNT (*) FROM '" + anfrOpCode + "' WHERE LAT BETWEEN " + minLat + " AND " + maxLat + " AND LON BETWEEN " + minLon + " AND " + maxLon;

        return (int) DatabaseUtils.longForQuery(db, sqlQuery, null);
    }


    public String getAzimuth(int anfrOpCode, int anfrID, String anfrOP) {
        String azimuthData;
        String sqlRequest;
        String[] sqlArgs = null;

        SQLiteDatabase db = this.getReadableDatabase();
        // Table 99999 holds several operators, hence the extra OP filter
        if (anfrOpCode == 99999) {
            sqlRequest = "SELECT Azimuth FROM '" + anfrOpCode + "' WHERE OP = ? AND AnfrID = " + anfrID;
            sqlArgs = new String[]{String.valueOf(anfrOP)};
        } else {
            sqlRequest = "SELECT Azimuth FROM '" + anfrOpCode + "' WHERE AnfrID = " + anfrID;
        }
        // sqlArgs stays null for single-operator tables, so only the 99999 query binds a
        // parameter; an AnfrID with no row yields an empty string, not null.
        Cursor cursor = db.rawQuery(sqlRequest, sqlArgs);
        if (cursor.moveToFirst()) {
            azimuthData = cursor.getString(0);
        } else {
            azimuthData = "";
        }
        cursor.close();

        return azimuthData;
    }


}
