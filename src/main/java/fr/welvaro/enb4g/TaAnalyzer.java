package fr.welvaro.enb4g;

import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;

import java.util.ArrayList;

/**
 * Estimates a site position from timing-advance traces. Each trace is drawn as a circle of radius
 * TA * metersPerTa around the measurement point. Points on these circles are snapped to a grid and
 * counted across traces, and the most-hit points give estLat and estLon.
 */
public class TaAnalyzer {

    // les variables globales
    protected ArrayList<Float> lats;
    protected ArrayList<Float> lons;
    protected ArrayList<Integer> counts;
    protected float avgCount;
    protected int maxCount;
    protected int maxTa;
    protected float estLat;
    protected float estLon;
    // les réglages
    private final String _TAG = "[EA] " + "Hpr_Analyse_TA";
    private final int minSamples = 3;
    private final int maxRows = 40;
    private final int minHits = 2;
    private final int minCount = 3;


    // l'analyseur
    public TaAnalyzer(int plmn, int network, long cellid, int enb) {

        MainActivity.onBackgroundTaskStart();

        counts = new ArrayList<>();
        lats = new ArrayList<>();
        lons = new ArrayList<>();
        // The analysis runs in the constructor, so results are ready in the fields once it
        // returns.
        analyze(plmn, network, cellid, enb);
    } // construction

    // retourne le point situé à une distance (km) et selon un cap donnés à partir de coordonnées
    private float[] destinationPoint(double lat, double lon, double angle, float ta) {
        float[] output = new float[2]; // 0=latitude & 1= longitude
        float radians = 6371; // Rayon de la terre
        double latR, lonR, angleR;
        latR = Math.toRadians(lat);
        lonR = Math.toRadians(lon);
        angleR = Math.toRadians(angle);
        double lat2 = Math.asin(Math.sin(latR) * Math.cos(ta / radians) + Math.cos(latR) * Math.sin(ta / radians) * Math.cos(angleR));
        double lon2 = lonR + Math.atan2(Math.sin(angleR) * Math.sin(ta / radians) * Math.cos(latR), Math.cos(ta / radians) - Math.sin(latR) * Math.sin(lat2));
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
        // The 256 cell ids of one eNB. For example, eNB 1000 gives CI 256000 to 256255. The
        // product fits in an int only while servEnb stays at or below 8388607.
        int servCidMin = servEnb * 256;
        int servCidMax = servCidMin + 255;
        float SC_LAT, SC_LON, OP_LAT, OP_LON;
        int TA;
        float NC_LAT, NC_LON;
        try {
            // Query choice: the exact cell when servCid is given. For an LTE eNB of 1031000 or
            // more, any PLMN. For PLMN 20815, two extra ranges at eNB - 400000 and eNB - 100000.
            // Otherwise, the eNB range within the PLMN.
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
            int traceCount = 0;
            SC_LAT = SC_LON = OP_LAT = OP_LON = Float.MIN_VALUE;
            NC_LAT = NC_LON = Float.MAX_VALUE;

            while (c.moveToNext()) {
                traceCount++;  // nombre de TR

                // les valeurs d'une ligne
                TA = c.getInt(0);
                // Distance in metres. It is divided by 1000 before destinationPoint, which expects
                // km.
                int distance = TA * MainActivity.metersPerTa;

                // latitude & longitude
                SC_LAT = c.getFloat(1);
                SC_LON = c.getFloat(2);

                // la date
                int date = c.getInt(3);

                // suivi
                if (date > maxTa) maxTa = date;
                if (SC_LAT < NC_LAT) NC_LAT = SC_LAT;
                if (SC_LAT > OP_LAT) OP_LAT = SC_LAT;
                if (SC_LON < NC_LON) NC_LON = SC_LON;
                if (SC_LON > OP_LON) OP_LON = SC_LON;

                // appel des calculs
                int angle = 0;
                // A 2° step gives 180 bearings per circle.
                float n = 2;   // saut de mesure en degrés
                ArrayList<Float> alLat = new ArrayList<>();
                ArrayList<Float> alLon = new ArrayList<>();

                // remplissage des listes
                while (angle < 360) {

                    float coord[] = destinationPoint(SC_LAT, SC_LON, angle, distance / 1000f);
                    // Snaps points to 0.001° so points from different traces can fall on the same
                    // key. For example, 48.85661 becomes 48.857.
                    coord[0] = Math.round(coord[0] * 1000f) / 1000f;
                    coord[1] = Math.round(coord[1] * 1000f) / 1000f;

                    int key = -1;
                    // balayage de la liste pour trouver la bonne clef de valeur, s'il existe ou non
                    for (int x = 0; x < alLat.size(); x++) {
                        // Removes duplicates within one trace, so a trace adds at most 1 to any
                        // grid point.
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
                        if (lats.get(y).equals(alLat.get(x)) && lons.get(y).equals(alLon.get(x))) {
                            key = y;
                            break;
                        }
                    }

                    if (key != -1) {
                        // counts[k] is the number of traces whose circle passes through grid point
                        // k.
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
            float avgLat = 0;
            float avgLng = 0;
            float prodLat = 0;
            float prodLon = 0;
            float zoneLat = 0;
            float zoneLon = 0;
            int prodCount = 0;
            int prodCount2 = 0;
            int maxOfAll = 0;
            int maxQualCount = 0;
            int zoneCount = 0;
            int maxRes = 0;
            float maxQualCount2 = 0;

            // Fewer than minSamples (3) traces leaves estLat and estLon unchanged.
            if (traceCount >= minSamples) {  // on exige un minimum de traces
                // les traces
                for (int x = 0; x < lats.size(); x++) {
                    // Only points hit by more than minCount traces (at least 4) are used.
                    if (counts.get(x) > minCount) {
                        // Every point that ties or raises the running maximum, in list order, is
                        // summed. avgLat and avgLng end as the last such point.
                        if (counts.get(x) >= maxRes) {
                            maxRes = counts.get(x);
                            maxQualCount++;
                            prodLat += lats.get(x);
                            prodLon += lons.get(x);
                            avgLat = lats.get(x);
                            avgLng = lons.get(x);
                        }
                    }
                }

                // ta
                if (maxRes > minCount) {
                    // The mean of the summed peak points, rounded to 4 decimals. prodCount is its
                    // distance to the last peak point.
                    prodLat /= maxQualCount;
                    prodLat = Math.round(prodLat * 10000f) / 10000f;
                    prodLon /= maxQualCount;
                    prodLon = Math.round(prodLon * 10000f) / 10000f;
                    prodCount = (int) MainActivity.distanceMeters(prodLat, prodLon, avgLat, avgLng);
                }

                // les zones
                for (int x = 0; x < lats.size(); x++) {
                    if (counts.get(x) > minCount) {
                        zoneCount++;
                        if (counts.get(x) > maxOfAll) maxOfAll = counts.get(x);
                        // Count-weighted centroid. For example, counts 4 at 48.000 and 6 at 48.010
                        // give 48.006.
                        zoneLat += lats.get(x) * counts.get(x);
                        zoneLon += lons.get(x) * counts.get(x);
                        maxQualCount2 += counts.get(x);
                    }
                }
                // Float division. With no qualifying point this is 0f/0, which gives NaN and does
                // not throw.
                avgCount = maxQualCount2 / zoneCount;

                // ta 2
                if (maxOfAll > minCount) {
                    zoneLat /= maxQualCount2;
                    zoneLat = Math.round(zoneLat * 10000f) / 10000f;
                    zoneLon /= maxQualCount2;
                    zoneLon = Math.round(zoneLon * 10000f) / 10000f;
                    prodCount2 = (int) MainActivity.distanceMeters(zoneLat, zoneLon, avgLat, avgLng);
                }

                // les valeurs finales
                if (maxOfAll > minCount) {  // valeurs pour affichage
                    maxCount = maxOfAll;
                    // The peak mean wins only when its distance is positive and below 70% of the
                    // centroid's. For example, 100 m against 200 m picks the peak mean.
                    if (prodCount < prodCount2 * 0.7 && prodCount > 0) {
                        estLat = prodLat;
                        estLon = prodLon;
                    } else {
                        estLat = zoneLat;
                        estLon = zoneLon;
                    }
                } else Log.i(_TAG, "Données insuffisantes");
            } else Log.i(_TAG, "Nb. traces insuffisantes [" + traceCount + "]");
        } catch (SQLException e) {e.printStackTrace();}
    } // analyze
}
