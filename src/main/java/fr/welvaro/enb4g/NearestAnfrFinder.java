/*
 * Scans the site rows held by a caller-supplied AnalyticaDatabaseHelper and keeps the site nearest
 * to originLat/originLon. It then picks a result site: whichever is nearer of the site displaced
 * as best and the nearest site that never became best. resultOffset is the distance from the best
 * site to that result. Fields are left in place for the caller to read after run(). The store is
 * never closed here, so it stays owned by whoever passed it in.
 */
package fr.welvaro.enb4g;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.util.Log;

import app.analytics.AnalyticaDatabaseHelper;

// Finds the nearest stored ANFR site and the closest alternative site
public class NearestAnfrFinder implements Runnable {

    protected Context context;
    private final String logTag = "[EA] Hpr_Src.ANFR +";
    double originLat, originLon;
    int bestId;
    String bestName, bestLabel, bestAzimuths = "";
    double bestLat, bestLon;
    /**
     * Integer.MAX_VALUE acts as an empty marker, so the first row always becomes best.
     */
    double bestDistance = Integer.MAX_VALUE;
    int resultId, minDistance = Integer.MAX_VALUE;
    private int previousId, runnerUpId;
    private String previousName, runnerUpName;
    private double previousLat, previousLon;
    private double runnerUpLat, runnerUpLon;
    double resultLat, resultLon;
    private double previousDistance = Integer.MAX_VALUE;
    private double runnerUpDistance = Integer.MAX_VALUE;
    public int resultOffset = Integer.MAX_VALUE;
    int bestCaCount;
    private AnalyticaDatabaseHelper siteStore;

    /**
     * Keeps the application context, so a null context throws here rather than in run().
     */
    protected NearestAnfrFinder(Context context, AnalyticaDatabaseHelper siteStore) {
        this.context = context.getApplicationContext();
        this.siteStore = siteStore;
    }

    private int distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        Location location = new Location("point A");
        location.setLatitude(lat1);
        location.setLongitude(lon1);
        Location location2 = new Location("point B");
        location2.setLatitude(lat2);
        location2.setLongitude(lon2);
        return (int) (location.distanceTo(location2) + .5);
    }

    @Override
    public void run() {

        double anfrLat, anfrLon;

        // Rows are read by index: 1 id, 2 label, 3 name, 4 lat, 5 lon, 6 CA count, 7 azimuths.
        // originLat/originLon must be set before run().
        Cursor cur = siteStore.getAnfrRows();
        // On an empty table every result field keeps its initial value, and resultOffset stays
        // Integer.MAX_VALUE.
        if (cur.getCount() == 0) {
            Log.d(logTag, "Base vide !");
        } else {
            while (cur.moveToNext()) {
                anfrLat = cur.getDouble(4);
                anfrLon = cur.getDouble(5);
                int dist = distanceMeters(originLat, originLon, anfrLat, anfrLon);
                // Uses <=, so at equal distance the later row replaces the current best, which is
                // then kept as the previous one.
                if (dist <= bestDistance)
                {
                    // The first row copies the still-empty best fields into previous. Rows at 500
                    // m then 300 m leave best at the 300 m site and previous at the 500 m site.
                    if (dist <= previousDistance) {
                        previousDistance = dist;
                        previousName = bestName;
                        previousId = bestId;
                        previousLat = bestLat;
                        previousLon = bestLon;
                    }
                    bestDistance = dist;
                    bestName = cur.getString(3);
                    bestId = cur.getInt(1);
                    bestLat = anfrLat;
                    bestLon = anfrLon;
                    bestCaCount = cur.getInt(6);
                    bestAzimuths = cur.getString(7);
                    bestLabel = cur.getString(2);
                }
                else if (dist < runnerUpDistance)
                {
                    runnerUpDistance = dist;
                    runnerUpName = cur.getString(3);
                    runnerUpId = cur.getInt(1);
                    runnerUpLat = anfrLat;
                    runnerUpLon = anfrLon;
                }
            }
            // Both candidates are measured again from their stored coordinates rather than taken
            // from the tracked distances.
            int previousMeters = distanceMeters(originLat, originLon, previousLat, previousLon);
            int runnerUpMeters = distanceMeters(originLat, originLon, runnerUpLat, runnerUpLon);

            // On equal distance the runner-up is chosen.
            if (previousMeters < runnerUpMeters)
            {
                resultId = previousId;
                resultLat = previousLat;
                resultLon = previousLon;
                minDistance = previousMeters;
            }
            else
            {
                resultId = runnerUpId;
                resultLat = runnerUpLat;
                resultLon = runnerUpLon;
                minDistance = runnerUpMeters;
            }
            // Distance between best and the chosen result site.
            resultOffset = distanceMeters(bestLat, bestLon, resultLat, resultLon);
        }
    // Only the cursor is closed; siteStore stays open for its owner.
    cur.close();
    }
}
