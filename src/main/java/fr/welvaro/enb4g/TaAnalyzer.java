/*
 * Estimates a cell site position from timing-advance records stored in the Stumbler table. The
 * constructor reports a background task start and then runs analyze. analyze picks a query from
 * the cell identifiers and turns each returned row into a ring of points around the recorded
 * position, with a radius of TA times metersPerTa. It tallies how many rings reach each rounded
 * point in the shared lats, lons and counts lists. From the points hit more than minCount times it
 * derives a peak mean and a count-weighted zone centroid, and stores one of them in estLat and
 * estLon along with maxCount and avgCount. analyze clears the three point lists before each pass.
 */
package fr.welvaro.enb4g;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import java.util.ArrayList;

/**
 * Results are in the protected fields once the constructor returns; estLat, estLon and maxCount
 * keep their default of 0 when the first analysis finds too few rows or hits.
 */
public class TaAnalyzer {

    // les variables globales
    protected ArrayList<Float> lats;
    /**
     * lats, lons and counts are parallel lists: index i is one distinct point rounded to 3
     * decimals, with the number of rows whose ring passes through it, so all three must change
     * together.
     */
    protected ArrayList<Float> lons;
    protected ArrayList<Integer> counts;
    /**
     * Mean hit count of the points above minCount, set on every analysis that reaches the zone
     * step.
     */
    protected float avgCount;
    protected int maxCount;
    /**
     * Largest Date seen in the returned rows; it is only ever raised, and analyze does not reset
     * it.
     */
    protected int latestDate;
    protected float estLat;
    protected float estLon;
    // les réglages
    private final String _TAG = "[EA] " + "Hpr_Analyse_TA";
    /**
     * A result needs at least minSamples rows and reads at most maxRows of the newest. It keeps
     * only points whose count exceeds minCount, so a point needs 4 or more hits.
     */
    private final int minSamples = 3;
    private final int maxRows = 40;
    private final int minHits = 2;
    private final int minCount = 3;


    // l'analyseur
    public TaAnalyzer(int plmn, int network, long cellid, int enb) {

        MainActivity.onBackgroundTaskStart();

        // The lists must exist before analyze runs, because it clears them first.
        counts = new ArrayList<>();
        lats = new ArrayList<>();
        lons = new ArrayList<>();
        analyze(plmn, network, cellid, enb);
    } // construction

    // retourne le point situé à une distance (km) et selon un cap donnés à partir de coordonnées
    private float[] destinationPoint(double lat, double lon, double angle, float distanceKm) {
        // Great-circle destination on a sphere of radius 6371 km, with angle as a bearing in
        // degrees clockwise from north. From (0, 0) at bearing 0 and 1 km, the angular distance is
        // 1/6371 rad, giving about (0.008993, 0) in degrees.
        float[] output = new float[2]; // 0=latitude & 1= longitude
        float earthRadius = 6371; // Rayon de la terre
        double latR, lonR, angleR;
        latR = Math.toRadians(lat);
        lonR = Math.toRadians(lon);
        angleR = Math.toRadians(angle);
        double lat2 = Math.asin(Math.sin(latR) * Math.cos(distanceKm / earthRadius) + Math.cos(latR) * Math.sin(distanceKm / earthRadius) * Math.cos(angleR));
        // atan2 keeps the sign of the east-west offset, so bearings between 180 and 360 move the
        // longitude west.
        double lon2 = lonR + Math.atan2(Math.sin(angleR) * Math.sin(distanceKm / earthRadius) * Math.cos(latR), Math.cos(distanceKm / earthRadius) - Math.sin(latR) * Math.sin(lat2));
        output[0] = (float) Math.toDegrees(lat2);
        output[1] = (float) Math.toDegrees(lon2);
        return output;
    }



    // positionne en fonction des données
    public void analyze(int servPlmn, int servXg ,long servCid, int servEnb) {
        String originQuery;
        Cursor c;
        // RAZ des valeurs
        lats.clear();
        lons.clear();
        counts.clear();
        // Each eNB owns 256 consecutive cell ids: eNB 12345 covers 3160320 to 3160575.
        int servCidMin = servEnb * 256;
        int servCidMax = servCidMin + 255;
        float pointLat, pointLon, maxLat, maxLon;
        int TA;
        float minLat, minLon;
        try {
            // A known cell id (not -1) matches that one cell. Otherwise the eNB's 256-id range is
            // used: the PLMN test is dropped for 4G eNB ids from 1031000 up, and PLMN 20815 adds
            // two shifted ranges. Every variant skips rows with an empty TA and keeps only the
            // maxRows newest.
            if(servCid != -1) {
                originQuery =
                        "SELECT TA, LAT, LON, Date FROM Stumbler WHERE " + "PLMN = "
                        + servPlmn
                        + " " + "AND xG = "
                        + servXg
                        + " " + "AND CI = "
                        + servCid
                        + " " + "AND LENGTH(TA) > 0" + " " + "ORDER BY Date DESC LIMIT "
                        + maxRows;
            }  else if (servXg == 4 && servEnb >= 1031000) {
                originQuery =
                        "SELECT TA, LAT, LON, Date FROM Stumbler WHERE " + "xG = "
                        + 4
                        + " " + "AND CI BETWEEN "
                        + servCidMin
                        + " " + "AND "
                        + (servCidMin + 255)
                        + " " + "AND LENGTH(TA) > 0" + " " + "ORDER BY Date DESC LIMIT "
                        + maxRows;
            } else if (servPlmn == 20815) {
                // The two extra ranges start from the eNB id less 400000 and less 100000: eNB
                // 512345 also searches 28760320 to 28760575 and 105560320 to 105560575.
                int ovhBisMin = (servEnb - 400000) * 256;
                int ovhBisMax = ovhBisMin + 255;
                int ovhTerMin = (servEnb - 100000) * 256;
                int ovhTerMax = ovhTerMin + 255;
                originQuery = "SELECT TA, LAT, LON, Date FROM Stumbler WHERE " + "PLMN = "
                        + servPlmn
                        + " " + "AND xG = "
                        + servXg
                        + " " + "AND (CI BETWEEN "
                        + servCidMin
                        + " " + "AND "
                        + (servCidMin + 255)
                        + " " + "OR CI BETWEEN "
                        + ovhBisMin
                        + " " + "AND "
                        + ovhBisMax
                        + " " + "OR CI BETWEEN "
                        + ovhTerMin
                        + " " + "AND "
                        + ovhTerMax
                        + ") " + "AND LENGTH(TA) > 0" + " " + "ORDER BY Date DESC LIMIT "
                        + maxRows;
            } else {
                originQuery =
                        "SELECT TA, LAT, LON, Date FROM Stumbler WHERE " + "PLMN = "
                        + servPlmn
                        + " " + "AND xG = "
                        + servXg
                        + " " + "AND CI BETWEEN "
                        + servCidMin
                        + " " + "AND "
                        + servCidMax
                        + " " + "AND LENGTH(TA) > 0" + " " + "ORDER BY Date DESC LIMIT "
                        + maxRows;
            }
            // suite
            c = MainActivity.cellDatabase.rawCursor(originQuery);
            // initialisation
            TA = 0;
            // traceCount counts every returned row, including rows whose ring adds no new point.
            int traceCount = 0;
            pointLat = pointLon = maxLat = maxLon = Float.MIN_VALUE;
            minLat = minLon = Float.MAX_VALUE;

            while (c.moveToNext()) {
                traceCount++;  // nombre de TR

                // les valeurs d'une ligne
                TA = c.getInt(0);
                // Ring radius in metres; a TA of 0 gives radius 0, so all bearings land on one
                // rounded point.
                int distance = TA * MainActivity.metersPerTa;

                // latitude & longitude
                pointLat = c.getFloat(1);
                pointLon = c.getFloat(2);

                // la date
                int date = c.getInt(3);

                // suivi
                if (date > latestDate) latestDate = date;
                if (pointLat < minLat) minLat = pointLat;
                if (pointLat > maxLat) maxLat = pointLat;
                if (pointLon < minLon) minLon = pointLon;
                if (pointLon > maxLon) maxLon = pointLon;

                // appel des calculs
                int angle = 0;
                // Bearings run 0, 2, ..., 358, giving up to 180 points per row before rounding
                // merges neighbours.
                float n = 2;   // saut de mesure en degrés
                ArrayList<Float> alLat = new ArrayList<>();
                ArrayList<Float> alLon = new ArrayList<>();

                // remplissage des listes
                while (angle < 360) {

                    float coord[] = destinationPoint(pointLat, pointLon, angle, distance / 1000f);
                    // Rounding to 3 decimals snaps points to a grid of about 111 m in latitude, so
                    // rings from different rows can meet on equal values.
                    coord[0] = Math.round(coord[0] * 1000f) / 1000f;
                    coord[1] = Math.round(coord[1] * 1000f) / 1000f;

                    // Duplicates within one ring are dropped, so each row adds at most 1 to any
                    // point and a count equals the number of rows whose ring reaches it.
                    int key = -1;
                    // balayage de la liste pour trouver la bonne clef de valeur, s'il existe ou non
                    for (int x = 0; x < alLat.size(); x++) {
                        if (alLat.get(x) == coord[0] && alLon.get(x) == coord[1]) {
                            key = x;
                            break;
                        }
                    }

                    if (key == -1) {
                        alLat.add(coord[0]);
                        alLon.add(coord[1]);
                    }
                    angle += n;
                } // fin remplissage listes

                // transfert dans les valeurs globales
                for (int x = 0; x < alLat.size(); x++) {
                    int key = -1;
                    // balayage de la liste pour trouver la bonne clef de valeur, s'il existe ou non
                    for (int y = 0; y < lats.size(); y++) {
                        // Float.equals compares the float bit patterns, which match here because
                        // both sides come from the same rounding.
                        if (lats.get(y).equals(alLat.get(x)) && lons.get(y).equals(alLon.get(x))) {
                            key = y;
                            break;
                        }
                    }

                    if (key != -1) {
                        // After a linear search over all points so far, a known point gains one
                        // hit and a new one starts at 1.
                        counts.set(key, counts.get(key) + 1);
                    } else {
                        lats.add(alLat.get(x));
                        lons.add(alLon.get(x));
                        counts.add(1);
                    }
                } // transfert

            } // fin parsing des traces
            c.close();

            // calculs sur la zone
            float lastPeakLat = 0;
            float lastPeakLon = 0;
            float peakMeanLat = 0;
            float peakMeanLon = 0;
            float zoneLat = 0;
            float zoneLon = 0;
            int peakMeanDistance = 0;
            int zoneDistance = 0;
            int maxOfAll = 0;
            int peakCount = 0;
            int zoneCount = 0;
            int maxRes = 0;
            float zoneWeight = 0;

            // With fewer than minSamples rows, the estimate fields keep their previous values.
            if (traceCount >= minSamples) {  // on exige un minimum de traces
                // les traces
                for (int x = 0; x < lats.size(); x++) {
                    if (counts.get(x) > minCount) {
                        // Every point that ties or raises the running maximum, in list order, is
                        // summed. lastPeakLat and lastPeakLon end as the last such point.
                        if (counts.get(x) >= maxRes) {
                            // Example: qualifying counts 5, 4, 7, 7 in list order sum the points
                            // with 5, 7 and 7 (peakCount 3) and skip the 4, so an earlier, smaller
                            // peak can still enter the mean.
                            maxRes = counts.get(x);
                            peakCount++;
                            peakMeanLat += lats.get(x);
                            peakMeanLon += lons.get(x);
                            lastPeakLat = lats.get(x);
                            lastPeakLon = lons.get(x);
                        }
                    }
                }

                // ta
                if (maxRes > minCount) {
                    // The mean of the summed peak points, rounded to 4 decimals.
                    // peakMeanDistance is its distance to the last peak point.
                    peakMeanLat /= peakCount;
                    peakMeanLat = Math.round(peakMeanLat * 10000f) / 10000f;
                    peakMeanLon /= peakCount;
                    peakMeanLon = Math.round(peakMeanLon * 10000f) / 10000f;
                    // With a single peak point the mean equals that point and the distance is 0,
                    // so the final choice falls to the zone centroid.
                    peakMeanDistance = (int) MainActivity.distanceMeters(peakMeanLat, peakMeanLon, lastPeakLat, lastPeakLon);
                }

                // les zones
                for (int x = 0; x < lats.size(); x++) {
                    if (counts.get(x) > minCount) {
                        zoneCount++;
                        if (counts.get(x) > maxOfAll) maxOfAll = counts.get(x);
                        // Count-weighted centroid: counts 4 at latitude 48.000 and 6 at 48.010
                        // give (192 + 288.06) / 10 = 48.006.
                        zoneLat += lats.get(x) * counts.get(x);
                        zoneLon += lons.get(x) * counts.get(x);
                        zoneWeight += counts.get(x);
                    }
                }
                // If no point exceeds minCount, both terms are 0 and the float division yields
                // NaN.
                avgCount = zoneWeight / zoneCount;

                // ta 2
                if (maxOfAll > minCount) {
                    zoneLat /= zoneWeight;
                    zoneLat = Math.round(zoneLat * 10000f) / 10000f;
                    zoneLon /= zoneWeight;
                    zoneLon = Math.round(zoneLon * 10000f) / 10000f;
                    // Both candidates are measured against the last peak point, not against each
                    // other.
                    zoneDistance = (int) MainActivity.distanceMeters(zoneLat, zoneLon, lastPeakLat, lastPeakLon);
                }

                // les valeurs finales
                if (maxOfAll > minCount) {  // valeurs pour affichage
                    maxCount = maxOfAll;
                    // The peak mean wins only when its distance is nonzero and under 70% of the
                    // zone's distance: 300 m against 500 m picks it (300 < 350), while 400 m picks
                    // the zone centroid.
                    if (peakMeanDistance < zoneDistance * 0.7 && peakMeanDistance > 0) {
                        estLat = peakMeanLat;
                        estLon = peakMeanLon;
                    } else {
                        estLat = zoneLat;
                        estLon = zoneLon;
                    }
                } else Log.i(_TAG, "Données insuffisantes");
            } else Log.i(_TAG, "Nb. traces insuffisantes [" + traceCount + "]");
        } catch (SQLException e) {e.printStackTrace();}
    } // analyze
}
