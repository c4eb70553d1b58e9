/*
 * Gathers the sites of one network that lie in a search box around a position, with their distance
 * to it, into a String[][] in a background Runnable. run() maps a known network code to the shared
 * table 99999 filtered by operator short name. It clears the Analytica staging table and sizes the
 * box with computeSearchBounds, which sets the latMin..lonMax fields the query then reads, so it
 * has to run first. Matching rows are copied into the staging table, rewritten with their distance
 * into EA_ANFR2, and read back into results and resultCount.
 */
package fr.welvaro.enb4g;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import java.util.Arrays;

import app.analytics.AnalyticaDatabaseHelper;
import app.analytics.AnfrDatabaseHelper;
import app.analytics.OperatorConstants;

/**
 * Read results and resultCount only after run() returns. results stays null when the table is
 * missing, when no row lies in the box, or when the NullPointerException path is taken.
 */
public class AnfrListLoader implements Runnable {

    /**
     * Created inside run() and closed either on the missing-table return or after the last step,
     * so it is not usable after run().
     */
    private AnalyticaDatabaseHelper siteStore;
    private final String logTag = "[EA] Hpr_SrcAnfrLst";
    private final double latitude;
    private final double longitude;
    private final boolean activeOnly;

    private double latMin;
    private double latMax;
    private double lonMin;
    private double lonMax;

    /**
     * Holds column 2 of the last row read by the search loop; it stays "" if no row matched.
     */
    String operatorName;
    /**
     * Each row holds six strings taken from EA_ANFR2 columns 1 and 3 to 7, in that order.
     */
    String[][] results = null;
    private Context context;
    /**
     * run() replaces this with 99999 when the code is in the known list, so the value after run()
     * may differ from the one passed in.
     */
    private int plmn;
    int resultCount = 0;

    public AnfrListLoader(Context context, int plmn, double latitude, double longitude, boolean activeOnly) {
        operatorName = "";
        this.context = context;
        this.plmn = plmn;
        this.latitude = latitude;
        this.longitude = longitude;
        this.activeOnly = activeOnly;
    }

    /**
     * Location.distanceTo gives float meters; adding .5 before the int cast rounds half up for
     * these non-negative values, e.g. 1234.6 becomes 1235 and 1234.4 becomes 1234.
     */
    private int distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        Location location = new Location("point A");
        location.setLatitude(lat1);
        location.setLongitude(lon1);
        Location location2 = new Location("point B");
        location2.setLatitude(lat2);
        location2.setLongitude(lon2);
        return (int) (location.distanceTo(location2) + .5);
    }

    // Adapts the search radius to the number of sites found around the position
    private void computeSearchBounds(AnfrDatabaseHelper dbHelper) {
        // The probe box is ten steps wide on each side. 0.00901 degrees of latitude is about 1 km,
        // so rayonSearch acts roughly as a radius in km; the longitude step is larger because a
        // degree of longitude shrinks away from the equator.
        latMin = this.latitude - 0.09010000000000001d;
        latMax = this.latitude + 0.09010000000000001d;
        lonMin = this.longitude - 0.135d;
        lonMax = this.longitude + 0.135d;
        int siteCount = dbHelper.countInBounds(plmn, latMin, latMax, lonMin, lonMax);

        // Worked cases: 5 sites in the probe box give 20; 50 give 10; 500 give 10 halved to 5.
        double rayonSearch = (siteCount < 10) ? 20.0d : 10.0d;
        if (siteCount > 400) rayonSearch /= 2;

        latMin = this.latitude - (rayonSearch * 0.00901d);
        latMax = this.latitude + (rayonSearch * 0.00901d);
        lonMin = this.longitude - (rayonSearch * 0.0135d);
        lonMax = this.longitude + (rayonSearch * 0.0135d);
        // The recount uses the resized box, and only one of the two corrections below can apply.
        // For example, 700 sites at radius 5 give 2.5, and 3 sites at radius 10 give 20.
        siteCount = dbHelper.countInBounds(plmn, latMin, latMax, lonMin, lonMax);
        if (siteCount < 10) rayonSearch *= 2;
        if (siteCount > 600) rayonSearch /= 2;  // Avoid gathering too many sites

        // The final box is built from the corrected radius and is never counted. The logged Count
        // is the one from the box before the correction.
        latMin = this.latitude - (rayonSearch * 0.00901d);
        latMax = this.latitude + (rayonSearch * 0.00901d);
        lonMin = this.longitude - (rayonSearch * 0.0135d);
        lonMax = this.longitude + (rayonSearch * 0.0135d);
        Log.i(logTag, "Count=" + siteCount + " rayon=" + rayonSearch);
    }

    @Override
    public void run() {

        // Both timestamps come from MainActivity.nowMillis, so dt is only meaningful if that
        // source is monotonic enough for a duration.
        long t_start = MainActivity.nowMillis();
        Log.i(logTag, "Start @ " + latitude + ", " + longitude + " [" + plmn + "]");
        try {
            String op;
            AnfrDatabaseHelper dbHelper;
            // A known code switches to the shared table 99999 and an OP filter. Otherwise op stays
            // "BPT", which reaches the query only when the plmn passed in was already 99999.
            if (Arrays.asList(OperatorConstants.knownNetworkCodes).contains(plmn)) {
                op = OperatorConstants.operatorShortName(plmn);
                plmn = 99999;
            } else op = "BPT";

            // The staging table is cleared before the copy, so leftovers from another run are not
            // mixed into this one.
            siteStore = new AnalyticaDatabaseHelper(context);
            // -------------------------------------------------------------------------------------
            // Step 1 : Copy the ANFR cells found around the position into the Analytica table
            // -------------------------------------------------------------------------------------
            siteStore.clearAnalytica2Table();

            dbHelper = AnfrDatabaseHelper.getInstance(context.getApplicationContext());
            // Returning here closes the store and leaves results null and resultCount 0.
            if (!dbHelper.tableExists(String.valueOf(plmn))) {
                Log.e(logTag, "Erreur: Table inexistante [" + plmn + "]");
                siteStore.close();
                return ;
            }

            computeSearchBounds(dbHelper);

            SQLiteDatabase dbRead = dbHelper.getReadableDatabase();
            Cursor cursorSearch;

            // Table name, operator and bounds are concatenated straight into the SQL text. The
            // table name is quoted because it is purely numeric.
            if (plmn == 99999) {
                cursorSearch = dbRead.rawQuery("SELECT * FROM '" + plmn + "'" +
                        " WHERE OP = '" + op + "'" +
                        " AND LAT BETWEEN " + latMin + " AND " + latMax +
                        " AND LON BETWEEN " + lonMin + " AND " + lonMax, null);
            } else {
                cursorSearch = dbRead.rawQuery("SELECT * FROM '" + plmn + "'" +
                        " WHERE LAT BETWEEN " + latMin + " AND " + latMax +
                        " AND LON BETWEEN " + lonMin + " AND " + lonMax, null);
            }

            // With no rows, none of the three steps runs, and results stays null.
            if (cursorSearch.getCount() > 0) {
                while (cursorSearch.moveToNext()) {
                        // Column 3 is LAT, column 4 is LON, column 5 is the status text and column
                        // 6 is copied as is. The copy reads by index, so the ANFR table layout
                        // must not change.
                        double anfrLat = cursorSearch.getDouble(3);
                        double anfrLon = cursorSearch.getDouble(4);
                        operatorName = cursorSearch.getString(2);
                        String activeStr = cursorSearch.getString(5);
                        // With activeOnly, only rows whose column 5 text is exactly "1" are
                        // copied; a NULL column 5 is not.
                        if (activeOnly) {
                            if ("1".equals(activeStr)) {
                                siteStore.insertAnalytica2(0, cursorSearch.getInt(1),
                                        operatorName, anfrLat, anfrLon, activeStr,
                                        cursorSearch.getString(6), 0, 0);
                            }
                        }
                        else
                            siteStore.insertAnalytica2(0, cursorSearch.getInt(1),
                                    operatorName, anfrLat, anfrLon, activeStr,
                                    cursorSearch.getString(6), 0, 0);
                }
                // -----------------------------------------------------------------------------
                // Step 2 : Write the sites with their distance into the EA_ANFR2 table
                // -----------------------------------------------------------------------------
                Cursor cursor = siteStore.getAnalytica2Rows();
                // Counts rows written to EA_ANFR2, for the log only.
                int scanCnt = 0;
                if (cursor.getCount() > 0)
                    while (cursor.moveToNext()) {
                        // The staging row layout differs from the ANFR one: 1, 2 the site id, 3
                        // name, 4 lat, 5 lon, 6. Distance is measured from the original position,
                        // not the box centre.
                        int siteId = cursor.getInt(2);
                        double lat2 = cursor.getDouble(4);
                        double lng2 = cursor.getDouble(5);
                        int dist = distanceMeters(latitude, longitude, lat2, lng2);
                        siteStore.insertAnfr2(siteId, cursor.getInt(1), cursor.getString(3),
                                cursor.getDouble(4), cursor.getDouble(5), dist, cursor.getString(6));
                        scanCnt++;
                    }
                cursor.close();
                Log.d(logTag, "Step 2 write: " + scanCnt);

                // -----------------------------------------------------------------------------
                // Step 3 : Read the rows back from EA_ANFR2
                // -----------------------------------------------------------------------------
                resultCount = siteStore.countRows("EA_ANFR2");
                // The array length is the EA_ANFR2 row count taken just before reading, and index
                // walks the cursor from 0, so the two must describe the same rows.
                results = new String[resultCount][6];
                Cursor curs = siteStore.getAnfr2Rows();
                int index = 0;
                if (curs.getCount() > 0)
                    while (curs.moveToNext()) {
                        // Column 2 of EA_ANFR2 is skipped; every value is read as a string,
                        // including the distance.
                        results[index][0] = curs.getString(1);
                        results[index][1] = curs.getString(3);
                        results[index][2] = curs.getString(4);
                        results[index][3] = curs.getString(5);
                        results[index][4] = curs.getString(6);
                        results[index][5] = curs.getString(7);
                        index++;
                    }
                curs.close();
            }
            else Log.e(logTag, "Erreur lecture Base ANFR");
            cursorSearch.close();

            // Only the staging table is cleared again; EA_ANFR2 keeps the rows just written.
            siteStore.clearAnalytica2Table();
            siteStore.close();

        } catch (NullPointerException e) {
            // A null context fails at the first use of it. The log is written, results stays null,
            // and the timing below still runs.
            Log.w(logTag, "catch NullPointerException : no Context !");
        }

        long t_end = MainActivity.nowMillis();
        long dt = t_end - t_start;
        Log.d(logTag, "done in " + dt + " ms");
    }
}
