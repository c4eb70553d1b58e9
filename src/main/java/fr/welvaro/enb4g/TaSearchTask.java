/*
 * Lists nearby operator sites whose distance from a given position fits the ring implied by a
 * timing-advance value. run() chooses the ANFR table (99999 with an operator filter for known
 * network codes, otherwise the PLMN's own table), queries a latitude/longitude box twice the TA
 * radius wide, then keeps rows whose exact distance lies between a lower bound and the radius plus
 * a slack. Each kept site is appended to result as distance, compass direction and remarks, and
 * the trailing blank line is trimmed.
 */
package fr.welvaro.enb4g;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.util.Log;

import java.util.Arrays;

import app.analytics.AnfrDatabaseHelper;
import app.analytics.OperatorConstants;

public class TaSearchTask implements Runnable {

    private final String logTag = "[EA] Hpr_SearchByTA";
    private final Context context;
    protected boolean includeAll;
    protected int plmn;
    protected int ta;
    protected float latitude;
    protected float longitude;
    public String result;
    /**
     * Fraction of the slack-reduced radius that a site must reach to be kept; fixed at 0.8.
     */
    private final float minRatio;

    public TaSearchTask(Context context, int plmn, int ta, float latitude, float longitude) {
        includeAll = true;
        result = "";
        minRatio = 0.8f;
        this.context = context;
        this.plmn = plmn;
        this.ta = ta;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    private int distanceMeters(double latA, double lonA, double latB, double lonB) {
        Location pointA = new Location("point A");
        pointA.setLatitude(latA);
        pointA.setLongitude(lonA);
        Location pointB = new Location("point B");
        pointB.setLatitude(latB);
        pointB.setLongitude(lonB);
        // Location.distanceTo gives metres as a float; adding 0.5 before the cast rounds to the
        // nearest whole metre.
        return (int) (pointA.distanceTo(pointB) + 0.5d); // real distance in meters
    }

    @Override
    public void run() {
        int plmnOrAny;
        String operatorCode;
        MainActivity.nowMillis();
        Log.d(logTag, "Start TA " + ta + " from " + latitude + ", " + longitude + "  [" + plmn + "]");

        // Known operators share table 99999 and are told apart by their short name in the OP
        // column.
        if (Arrays.asList(OperatorConstants.knownNetworkCodes).contains(Integer.valueOf(plmn))) {
            operatorCode = OperatorConstants.operatorShortName(plmn);
            plmnOrAny = 99999;
        } else {
            plmnOrAny = plmn;
            operatorCode = "";
        }
        try {
            AnfrDatabaseHelper database = AnfrDatabaseHelper.getInstance(context.getApplicationContext());
            // check that an ANFR table exists for this PLMN
            if (!database.tableExists(String.valueOf(plmnOrAny))) {
                Log.e(logTag, "Erreur: Table " + plmnOrAny + " inexistante: [" + plmn + "]");
                // Leaving here keeps result empty.
                return;
            }
            int taStep = MainActivity.metersPerTa; // distance covered by one TA step, in meters
            int fullRadiusMeters = ta * taStep;
            // Worked example with taStep 100 and ta 5: radius 500 m, 1.0 km here, giving offsets
            // of 0.00901 degrees latitude (about one kilometre) and 0.0135 degrees longitude,
            // slack 125 m, lower bound 0.8 × 375 = 300 m and upper bound 625 m.
            float fullRadiusKilometers = (fullRadiusMeters * 2.0f) / 1000.0f;
            // offsets in latitude and longitude degrees
            float offsetLat = 0.00901f * fullRadiusKilometers;
            float offsetLon = fullRadiusKilometers * 0.0135f;
            float minLat = latitude - offsetLat;
            float maxLat = latitude + offsetLat;
            float minLon = longitude - offsetLon;
            float maxLon = longitude + offsetLon;
            int slack = (int) (taStep * 1.25);
            float minDistance = minRatio * (fullRadiusMeters - slack);
            SQLiteDatabase sqlDb = database.getReadableDatabase();
            // make the lookup query to ANFR database
            Cursor rawCursor = plmnOrAny == 99999 ? sqlDb.rawQuery("SELECT * FROM '" + plmnOrAny + "' WHERE OP = '" + operatorCode + "' AND LAT BETWEEN " + minLat + " AND " + maxLat + " AND LON BETWEEN " + minLon + " AND " + maxLon, null) : sqlDb.rawQuery("SELECT * FROM '" + plmnOrAny + "' WHERE LAT BETWEEN " + minLat + " AND " + maxLat + " AND LON BETWEEN " + minLon + " AND " + maxLon, null);
            // SELECT prepared: if not empty check distanceMeters
            if (rawCursor.getCount() > 0) {
                while (rawCursor.moveToNext()) {
                    // rows whose column 5 is not 1 are kept only when includeAll is set
                    if (rawCursor.getInt(5) == 1 || includeAll) {
                        String remarks = rawCursor.getString(2);
                        float nodeLat = rawCursor.getFloat(3);
                        float nodeLon = rawCursor.getFloat(4);
                        int dist = distanceMeters(latitude, longitude, nodeLat, nodeLon);
                        // keep only sites within the ring matching the TA value
                        if (dist >= minDistance && dist <= fullRadiusMeters + slack) {
                            int bearing = MainActivity.bearingDegrees(latitude, longitude, nodeLat, nodeLon);
                            // Distances under 1000 m are shown in metres, others in kilometres to
                            // one decimal: 1234 m gives 12.34, rounded to 12, shown as "1.2 km".
                            String distStr = dist < 1000 ? String.valueOf(dist) + " m" : String.valueOf(Math.round(((dist * 1.0d) / 1000.0d) * 10.0d) / 10.0d) + " km";
                            result += "[" + distStr + " " + MainActivity.bearingName(bearing) + "] " + remarks + "\n\n";
                        }
                    }
                }
            } else {
                Log.d(logTag, "Base ANFR : sélection vide");
            }
            rawCursor.close();
        } catch (NullPointerException e) { // Context not available
            Log.w(logTag, "catch NullPointerException : no Context !");
        }
        // Each entry ends with a blank line, so the last separator is removed.
        if (result.endsWith("\n\n")) {
            result = result.substring(0, result.length() - 2);
        }
    }
}
