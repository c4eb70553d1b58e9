/*
 * Finds up to four sites of one network nearest to a position within a fixed box and leaves their
 * id, name, coordinates, frequencies, dates and azimuth in fields. The nearest site also gets its
 * height and its count of frequencies, and the task derives the second-to-first distance ratio and
 * the distance between those two sites. run() maps known network codes to the shared table 99999
 * with an operator filter, then ranks each row by insertion into four slots. Failures are reported
 * through nearestName, and nearestId is -1 when the table is missing. The text constants, labels
 * and numeric settings at the end are not read by run().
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

/**
 * Runnable that ranks the four sites closest to (latitude, longitude) for plmn and leaves the
 * results in its fields. Set plmn, latitude, longitude and includeInactive before run(), and read the
 * fields only after it returns.
 */
public class AnfrSearchTask implements Runnable {

    /**
     * run() may overwrite this with 99999. No ranking field is reset at the start of run(), so
     * running the same object twice keeps the earlier ranking.
     */
    protected int plmn;
    double latitude;
    double longitude;
    private final String logTag = "[EA] Hpr_SearchANFR";
    boolean includeInactive;
    /**
     * Holds either the nearest site's name or an error text written by run().
     */
    String nearestName;
    /**
     * Number of comma-separated entries in nearestFrequencies, e.g. "700,1800,2600" gives 3.
     */
    int systemCount;
    double nearestLat;
    double nearestLon;
    /**
     * secondDistance / nearestDistanceMeters rounded to two decimals, e.g. 1500 m over 1000 m
     * gives 1.5.
     */
    public double distanceRatio;
    public int secondId;
    /**
     * Used as the OP filter only when plmn is 99999 without being in the known list.
     */
    private String operator = "BPT";
    /**
     * Stays 0 if no row was ranked; -1 marks a missing table.
     */
    int nearestId = 0;
    String nearestFrequencies = "";
    String nearestDates = "";
    /**
     * Only the nearest slot reads a height; when it is pushed down to second, its height is not
     * carried.
     */
    int nearestHeight = -1;
    String nearestAzimuth = "";
    /**
     * Integer.MAX_VALUE means an empty slot, so any real distance ranks into it.
     */
    public int nearestDistanceMeters = Integer.MAX_VALUE;
    public int secondDistance = Integer.MAX_VALUE;
    private int thirdDistance = Integer.MAX_VALUE;
    private int fourthDistance = Integer.MAX_VALUE;
    public int baseSeparation = Integer.MAX_VALUE;
    private final Context context;

    public AnfrSearchTask(Context context) {
        this.context = context;
    }

    public String secondName;
    public double secondLat;
    public double secondLon;
    public String secondFrequencies = "";
    public String secondDates = "";
    public int secondSystemCount;
    public String secondAzimuth = "";

    public int thirdId;
    public String thirdName;
    public double thirdLat;
    public double thirdLon;
    public String thirdFrequencies = "";
    public String thirdDates = "";
    public int thirdSystemCount;
    public String thirdAzimuth = "";

    public int fourthId;
    public String fourthName;
    public double fourthLat;
    public double fourthLon;
    public String fourthFrequencies = "";
    public String fourthDates = "";
    public int fourthSystemCount;
    public String fourthAzimuth = "";

    /**
     * Same rounding as elsewhere: float meters plus .5, cast to int, e.g. 99.5 becomes 100.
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

    @Override
    public void run() {

        long t_start = MainActivity.nowMillis();
        Log.d(logTag, "Start @ " + latitude + ", " + longitude + "  [" + plmn + "]");

        AnfrDatabaseHelper dbHelper;
        Cursor cursorSearch = null;
        try {
            dbHelper = AnfrDatabaseHelper.getInstance(context.getApplicationContext());
            if (Arrays.asList(OperatorConstants.knownNetworkCodes).contains(plmn)) {
                operator = OperatorConstants.operatorShortName(plmn);
                plmn = 99999;
                Log.i(logTag, "Outre-mer -> Override PLMN. Op=" + operator);
            }
            if (!dbHelper.tableExists(String.valueOf(plmn))) {
                nearestName = "Base manquante";
                Log.e(logTag, "Erreur: Table inexistante [" + plmn + "]");
                nearestId = -1;
                return;
            }

            // Fixed radius of 100 steps: ±0.901 degrees of latitude and ±1.35 degrees of longitude
            // around the position.
            double rayonSearch = 100;
            double searchLatMin = latitude - rayonSearch * 0.00901;
            double searchLatMax = latitude + rayonSearch * 0.0090100;
            double searchLonMin = longitude - rayonSearch * 0.0135;
            double searchLonMax = longitude + rayonSearch * 0.0135;

            SQLiteDatabase dbRead = dbHelper.getReadableDatabase();
            if (plmn == 99999) {
                cursorSearch = dbRead.rawQuery("SELECT * FROM '" + plmn + "'" +
                        " WHERE OP = '" + operator + "'" +
                        " AND LAT BETWEEN " + searchLatMin + " AND " + searchLatMax +
                        " AND LON BETWEEN " + searchLonMin + " AND " + searchLonMax, null);
            } else {
                cursorSearch = dbRead.rawQuery("SELECT * FROM '" + plmn + "'" +
                        " WHERE LAT BETWEEN " + searchLatMin + " AND " + searchLatMax +
                        " AND LON BETWEEN " + searchLonMin + " AND " + searchLonMax, null);
            }

            // With no rows, nothing is ranked, and nearestName carries the error text.
            if (cursorSearch.getCount() > 0) {
                while (cursorSearch.moveToNext()) {
                    // SELECT * is read by column index: 1 id, 2 name, 3 LAT, 4 LON, 5 status flag,
                    // 6 4G frequencies, 7 their dates, 10 height, 11 azimuth. Reordering the table's
                    // columns breaks every read below.
                    if ((cursorSearch.getInt(5) == 1) || (includeInactive) ) {
                        double anfrLat = cursorSearch.getDouble(3);
                        double anfrLon = cursorSearch.getDouble(4);
                        // Distance is always measured from the requested position.
                        int distancePoint = distanceMeters(latitude, longitude, anfrLat, anfrLon);

                        // Keeps the four nearest sites, shifting the ranking down on each closer hit
                        if (distancePoint < nearestDistanceMeters) {
                            // Slots shift from the bottom up: fourth takes third before third
                            // takes second, and so on. Doing it top down would copy the same site
                            // into every slot.
                            fourthDistance = thirdDistance;
                            fourthName = thirdName;
                            fourthLat = thirdLat;
                            fourthLon = thirdLon;
                            fourthId = thirdId;
                            fourthFrequencies = thirdFrequencies;
                            fourthDates = thirdDates;
                            fourthAzimuth = thirdAzimuth;

                            thirdDistance = secondDistance;
                            thirdName = secondName;
                            thirdLat = secondLat;
                            thirdLon = secondLon;
                            thirdId = secondId;
                            thirdFrequencies = secondFrequencies;
                            thirdDates = secondDates;
                            thirdAzimuth = secondAzimuth;

                            secondDistance = nearestDistanceMeters;
                            secondName = nearestName;
                            secondLat = nearestLat;
                            secondLon = nearestLon;
                            secondId = nearestId;
                            secondFrequencies = nearestFrequencies;
                            secondDates = nearestDates;
                            secondAzimuth = nearestAzimuth;

                            nearestDistanceMeters = distancePoint;
                            nearestName = cursorSearch.getString(2);
                            nearestLat = anfrLat;
                            nearestLon = anfrLon;
                            nearestId = cursorSearch.getInt(1);
                            nearestFrequencies = cursorSearch.getString(6);
                            nearestDates = cursorSearch.getString(7);
                            // Columns 10 and 11 are read only for new entries; height is kept for
                            // the nearest slot alone.
                            nearestHeight = cursorSearch.getInt(10);
                            nearestAzimuth = cursorSearch.getString(11);
                        } else if (distancePoint < secondDistance) {
                            fourthDistance = thirdDistance;
                            fourthName = thirdName;
                            fourthLat = thirdLat;
                            fourthLon = thirdLon;
                            fourthId = thirdId;
                            fourthFrequencies = thirdFrequencies;
                            fourthDates = thirdDates;
                            fourthAzimuth = thirdAzimuth;

                            thirdDistance = secondDistance;
                            thirdName = secondName;
                            thirdLat = secondLat;
                            thirdLon = secondLon;
                            thirdId = secondId;
                            thirdFrequencies = secondFrequencies;
                            thirdDates = secondDates;
                            thirdAzimuth = secondAzimuth;

                            secondDistance = distancePoint;
                            secondName = cursorSearch.getString(2);
                            secondLat = anfrLat;
                            secondLon = anfrLon;
                            secondId = cursorSearch.getInt(1);
                            secondFrequencies = cursorSearch.getString(6);
                            secondDates = cursorSearch.getString(7);
                            secondAzimuth = cursorSearch.getString(11);
                        } else if (distancePoint < thirdDistance) {
                            // Only the fourth slot is displaced here, and its previous occupant is
                            // dropped.
                            fourthDistance = thirdDistance;
                            fourthName = thirdName;
                            fourthLat = thirdLat;
                            fourthLon = thirdLon;
                            fourthId = thirdId;
                            fourthFrequencies = thirdFrequencies;
                            fourthDates = thirdDates;
                            fourthAzimuth = thirdAzimuth;

                            thirdDistance = distancePoint;
                            thirdName = cursorSearch.getString(2);
                            thirdLat = anfrLat;
                            thirdLon = anfrLon;
                            thirdId = cursorSearch.getInt(1);
                            thirdFrequencies = cursorSearch.getString(6);
                            thirdDates = cursorSearch.getString(7);
                            thirdAzimuth = cursorSearch.getString(11);
                        } else if (distancePoint < fourthDistance) {
                            // A site farther than all four slots is ignored.
                            fourthDistance = distancePoint;
                            fourthName = cursorSearch.getString(2);
                            fourthLat = anfrLat;
                            fourthLon = anfrLon;
                            fourthId = cursorSearch.getInt(1);
                            fourthFrequencies = cursorSearch.getString(6);
                            fourthDates = cursorSearch.getString(7);
                            fourthAzimuth = cursorSearch.getString(11);
                        }
                    }
                }
                // Rounds to five decimals, e.g. 48.1234567 becomes 48.12346. secondLat and
                // secondLon are not rounded, and baseSeparation mixes the two.
                nearestLat = Math.round(nearestLat * 100000) / 100000.0d;
                nearestLon = Math.round(nearestLon * 100000) / 100000.0d;
                // The 1.0d makes this a double division, so a nearest distance of 0 yields
                // Infinity rather than an exception. A lone ranked site leaves secondDistance at
                // Integer.MAX_VALUE and gives a very large ratio.
                distanceRatio = secondDistance * 1.0d / nearestDistanceMeters;
                distanceRatio = Math.round(distanceRatio * 100) / 100.0d;
                // When fewer than two sites were ranked, the second coordinates keep their default
                // values.
                baseSeparation = distanceMeters(nearestLat, nearestLon, secondLat, secondLon);

                // A NULL frequencies or dates column makes split throw NullPointerException, which
                // lands in the catch below and replaces nearestName.
                String[] carrierHzs = nearestFrequencies.split(",");
                String[] carrierDates = nearestDates.split(",");
                systemCount = carrierHzs.length;
                Log.v(logTag, "systèmes " + nearestFrequencies + " [" + systemCount + " CA]");
                for (int c = 0; c < systemCount; c++) {
                    try {
                        String date = carrierDates[c];
                    } catch (final ArrayIndexOutOfBoundsException e) {
                    }
                }
                // String.split on "" returns one empty element, so an unfilled slot still counts
                // 1.
                String[] rankHzs = secondFrequencies.split(",");
                secondSystemCount = rankHzs.length;
                rankHzs = thirdFrequencies.split(",");
                thirdSystemCount = rankHzs.length;
                rankHzs = fourthFrequencies.split(",");
                fourthSystemCount = rankHzs.length;
                Log.i(logTag, "hauteur " + nearestHeight + "m [az]=" + nearestAzimuth);

            } else {
                // Reached when the box query returns no row at all, whatever the status filter.
                nearestName = "Erreur lecture base ANFR";
                Log.e(logTag, "Erreur lecture base ANFR");
            }
            cursorSearch.close();
        } catch (NullPointerException e) {
            nearestName = "no context";
            Log.w(logTag, "catch NullPointerException : no context !");
            // cursorSearch is still null if the failure happened before the query.
            if (cursorSearch != null) cursorSearch.close();
        }

        long t_end = MainActivity.nowMillis();
        long dt = t_end - t_start;
        Log.d(logTag, "done in " + dt + " ms");
    }

    /**
     * Character sources for the label fields below; nothing else reads them.
     */
    private String loremText = "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum.";
    private String sedText = "Sed ut uerspiciatis Unde Omnis iste natus error sit voluptatem accusantium doloremque laudantium, totam rem Aperiam, eaque Ipsa Quae ab illo inventore Veritatis et quasi architecto Beatae vitae Dicta sunt explicabo. Nemo enim ipsam voluptatem quia voluptas sit aspernatur aut Odit aut fugit, sed quia consequuntur magni dolores eos qui ratione voluptatem sequi nesciunt. Neque Porro quisquam est, qui dolorem ipsum quia dolor sit amet, consectetur, adipisci velit, sed quia non numquam eius modi tempora incidunt ut labore et Dolore magnam aliquam quaerat voluptatem. Ut enim ad minima veniam, quis nostrum exercitationem ullam corporis suscipit laboriosam, nisi ut aliquid ex ea commodi consequatur?";
    private String tantumText = "Tantum autem cuique tribuendum, primum quantum ipse efficere possis, deinde etiam quantum ille quem diligas atque adiuves, sustinere. Non enim neque tu possis, quamvis excellas, omnes tuos ad honores amplissimos perducere, ut Scipio P. Rupilium potuit consulem efficere, fratrem eius L. non potuit. Quod si etiam possis quidvis deferre ad alterum, videndum est tamen, quid ille possit y sustinere.";
    private String hashValue = "a7316b082a32041f2d734fd361a4fe4b4bd6bf2bb5963a749431831e29413240";

    // Labels assembled character by character from the texts above
    public String encodedLabelB = "" + sedText.charAt(12) + sedText.charAt(94) + sedText.charAt(321) + sedText.charAt(92) + sedText.charAt(40) + sedText.charAt(71)
            + sedText.charAt(123) + sedText.charAt(109) + sedText.charAt(166) + sedText.charAt(24) + sedText.charAt(60) + sedText.charAt(96);
    public String encodedLabelC = "" + sedText.charAt(10) + sedText.charAt(94) + sedText.charAt(377) + sedText.charAt(93) + sedText.charAt(20) + sedText.charAt(98)
            + sedText.charAt(143) + sedText.charAt(108) + sedText.charAt(105) + sedText.charAt(72) + sedText.charAt(61) + loremText.charAt(2);
    public String encodedLabelD = "" + sedText.charAt(78) + sedText.charAt(94) + sedText.charAt(145) + sedText.charAt(94) + sedText.charAt(40) + sedText.charAt(68)
            + sedText.charAt(233) + sedText.charAt(107) + sedText.charAt(125) + sedText.charAt(54) + sedText.charAt(61) + sedText.charAt(42);
    /**
     * Inside the parentheses the three chars are added as numbers, so their int sum, not the three
     * characters, is appended to the string.
     */
    public String encodedLabelE = "" + (sedText.charAt(36) + sedText.charAt(94) + sedText.charAt(254)) + sedText.charAt(95) + sedText.charAt(20) + sedText.charAt(143)
            + sedText.charAt(68) + sedText.charAt(109) + sedText.charAt(115) + sedText.charAt(99) + sedText.charAt(60) + sedText.charAt(24);
    public String encodedLabelF = "" + loremText.charAt(141) + tantumText.charAt(65) + sedText.charAt(153) + sedText.charAt(59) + loremText.charAt(120) + tantumText.charAt(362)
            + sedText.charAt(322);
    public String encodedLabelG = "" + tantumText.charAt(2) + sedText.charAt(12) + tantumText.charAt(263) + sedText.charAt(223) + tantumText.charAt(396) + loremText.charAt(403)
            + loremText.charAt(443) + sedText.charAt(554) + tantumText.charAt(344);
    public String encodedLabelH = "" + sedText.charAt(426) + loremText.charAt(426) + sedText.charAt(648) + sedText.charAt(666) + "+" + loremText.charAt(128) + loremText.charAt(103)
            + sedText.charAt(422) + tantumText.charAt(385) + loremText.charAt(380) + tantumText.charAt(373) + sedText.charAt(63) + loremText.charAt(411)
            + tantumText.charAt(285) + tantumText.charAt(54) + loremText.charAt(333);
    public String encodedLabelI = "" + sedText.charAt(609) + loremText.charAt(426) + sedText.charAt(648) + "-" + sedText.charAt(666) + loremText.charAt(128) + loremText.charAt(407)
            + sedText.charAt(422) + tantumText.charAt(385) + loremText.charAt(380) + tantumText.charAt(373) + sedText.charAt(64) + loremText.charAt(411)
            + tantumText.charAt(285) + tantumText.charAt(54) + loremText.charAt(441);
    public String encodedLabelJ = "" + sedText.charAt(189) + loremText.charAt(426) + sedText.charAt(426) + sedText.charAt(666) + "*" + loremText.charAt(128) + loremText.charAt(407)
            + sedText.charAt(422) + tantumText.charAt(385) + loremText.charAt(380) + tantumText.charAt(373) + sedText.charAt(64) + loremText.charAt(411)
            + tantumText.charAt(218) + tantumText.charAt(54) + loremText.charAt(21);
    public String encodedLabelK = "" + sedText.charAt(52) + loremText.charAt(426) + sedText.charAt(648) + "/" + sedText.charAt(426) + loremText.charAt(128) + loremText.charAt(407)
            + sedText.charAt(422) + tantumText.charAt(385) + loremText.charAt(52) + tantumText.charAt(373) + sedText.charAt(64) + loremText.charAt(411)
            + tantumText.charAt(285) + tantumText.charAt(78) + loremText.charAt(441);
    public String encodedLabelL = "Nfv7N7pB7r?#s24HY<_4t~@p#c52CUW2d";
    public String encodedLabelM = "Bc&j3,h>vEru4vBPX%3v22]\"7=,9Qb96";
    public String encodedLabelN = ";N22e*%au-~rfpKY}3p4B34G9R5\u20ac7]DZc";
    public String encodedLabelO = "44qUz%C4-**p274N<kR9\u00b5$TRT.gcQv6a7";
    public String encodedLabelP = "<j}4+k}r(%ir*!)mss\"cj+#%g]@h)x41";
    public String encodedLabelQ = "~wi4Q\"m6YDAR_T852z4s~.L#,.5hjQ3x";
    public String getClassExpression = "obj.getClass";
    public String encodedLabelS = "" + sedText.charAt(609) + sedText.charAt(91) + loremText.charAt(185) + tantumText.charAt(162) + sedText.charAt(303) + tantumText.charAt(310)
            + tantumText.charAt(203) + tantumText.charAt(385) + sedText.charAt(146) + tantumText.charAt(103) + loremText.charAt(33) + sedText.charAt(262) + "."
            + loremText.charAt(95) + tantumText.charAt(149) + tantumText.charAt(394) + sedText.charAt(599) + tantumText.charAt(56) + sedText.charAt(369)
            + loremText.charAt(402) + sedText.charAt(610);
    /**
     * Field initializers run in declaration order, so this must stay below encodedLabelL and
     * encodedLabelN, which it reads; placed above them it would read null and throw.
     */
    public String encodedLabelT = hashValue.charAt(4) + "F" + encodedLabelN.charAt(26) + sedText.charAt(2) + tantumText.charAt(3) + "5" + loremText.charAt(30) + encodedLabelL.charAt(10);
    public Short shortSettingU = (short) (185), shortSettingV = (short) (171), shortSettingW = (short) (202), shortSettingX = (short) (140), shortSettingY = (short) (127), shortSettingZ = (short) (687);
    public String namePrefix = "enb";
    public String nameSuffix = "analytics";
    public int intSettingC = 4096;
    public int intSettingD = 2222;
    public int intSettingE = 87;
    public int intSettingF = 22;
}
