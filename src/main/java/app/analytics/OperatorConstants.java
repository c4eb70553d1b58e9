/*
 * Lookup tables and helpers for five-digit operator codes: short and full display names, the band
 * of a channel number, the likely operator of a cell id, and a 15-slot integer table for a cell.
 * buildChannelTable combines the instance checks: it asks isLeaderCell whether the cell is a
 * leader, and for ids in the isBlankZone range replaces the operator with operatorForCell before
 * choosing slot values. The name methods and bandForChannel are static; the rest need an instance.
 */
package app.analytics;

import android.util.Log;

public class OperatorConstants {

    /**
     * Twenty codes, parallel to knownNetworkNames shifted by four: codes[i] matches names[i + 4].
     */
    public final static Integer[] knownNetworkCodes = {30801, 30802, 34001, 34002, 34004, 34008, 34009, 34020, 54301, 54601, 54705, 54715, 54720, 64700, 64701, 64702, 64703, 64704, 64710, 21210};

    /**
     * The first four entries are names without a code in knownNetworkCodes; the remaining 20 are
     * the codes written as strings.
     */
    public final static String[] knownNetworkNames = {"Orange", "SFR", "Free", "ByTel", "30801", "30802", "34001", "34002", "34004", "34008", "34009", "34020", "54301", "54601", "54705", "54715", "54720", "64700", "64701", "64702", "64703", "64704", "64710", "21210"};
    public final static String[] mccCodes = {"208", "308", "340", "543", "546", "547", "647", "212"};
    private final String logTag = "[EA] Hpr_UtilsConst";

    /**
     * retourne un code court d'opérateur depuis un opCode
     */

    public static String operatorShortName(int opCode) {
        String name;

        // Codes not listed fall back to their decimal text, e.g. 20815 gives "20815"; several
        // codes share one name, such as 30801 and 30803.
        if      (opCode == 30801) name = "SPM";
        else if (opCode == 30802) name = "GLOB";
        else if (opCode == 30803) name = "SPM";
        else if (opCode == 34001) name = "ORA";
        else if (opCode == 34002) name = "OUTR";
        else if (opCode == 34004) name = "FREE";
        else if (opCode == 34008) name = "DAU";
        else if (opCode == 34009) name = "FREE";
        else if (opCode == 34020) name = "DIGI";
        else if (opCode == 54301) name = "BPT";
        else if (opCode == 54601) name = "GOPT";
        else if (opCode == 54705) name = "VITI";
        else if (opCode == 54715) name = "PMT";
        else if (opCode == 54720) name = "ONAT";
        else if (opCode == 64700) name = "ORA";
        else if (opCode == 64701) name = "MAOR";
        else if (opCode == 64702) name = "TLOI"; // TELCO OI
        else if (opCode == 64703) name = "TLOI";
        else if (opCode == 64704) name = "ZEOP"; // Zeop Mobile
        else if (opCode == 64710) name = "SRR"; // SRR
        else if (opCode == 74204) name = "FREE";
        else if (opCode == 21210) name = "MONA";
        else name = String.valueOf(opCode);

        return name;
    }

    /**
     * retourne le nom complet d'opérateur depuis un opCode
     */
    public static String operatorFullName(int opCode) {
        String name;

        // Same codes as operatorShortName with longer names, and the same decimal fallback.
        if      (opCode == 30801) name = "SPM Télécom";
        else if (opCode == 30802) name = "GlobalTel";
        else if (opCode == 30803) name = "SPM Télécom";
        else if (opCode == 34001) name = "Orange Caraïbe";
        else if (opCode == 34002) name = "Only";
        else if (opCode == 34004) name = "Free Caraïbe";
        else if (opCode == 34008) name = "Dauphin Télécom";
        else if (opCode == 34009) name = "Free Caraïbe";
        else if (opCode == 34020) name = "Digicel";
        else if (opCode == 54301) name = "Manu'ia";
        else if (opCode == 54601) name = "OPT Mobilis";
        else if (opCode == 54705) name = "Viti";
        else if (opCode == 54715) name = "PMT Vodaphone";
        else if (opCode == 54720) name = "Vini";
        else if (opCode == 64700) name = "Orange RE";
        else if (opCode == 64701) name = "Maoré Mobile";
        else if (opCode == 64702) name = "Telco OI"; // TELCO OI
        else if (opCode == 64703) name = "Telco OI";
        else if (opCode == 64704) name = "Zeop Mobile"; // Zeop Mobile
        else if (opCode == 64710) name = "SRR"; // SRR
        else if (opCode == 74204) name = "Free Caraïbe";
        else if (opCode == 21210) name = "Monaco Télécom";
        else name = String.valueOf(opCode);

        return name;
    }

    /**
     * Returns 15 entries, with -1 marking an unused slot. cid is passed to isLeaderCell and
     * isBlankZone, and sectorId to isLeaderCell as x.
     */
    public int[] buildChannelTable(int op, int cid , int sectorId) {

        boolean blankZone = false;
        boolean isMainCell;

        // Determine which "range" of cid we are going to use for analytics band
        isMainCell = isLeaderCell(op, cid , sectorId);

        int[] table = new int[15];

        // Determine to construct band table for blank area (whatever the operator say)
        if (isBlankZone(cid)) {
            // Blank zone found -> correct the op by overriding the Op lauching cell range
            op = operatorForCell(cid);
            // For any blank-zone cell the replacement is one of 20810, 20815, 20820 or 20801, the
            // only values operatorForCell returns.
            Log.i(logTag, "Zone Blanche détectée -> Op leader = " + op);
            isMainCell = false;
            blankZone = true;
        }



        int t0 = -1, t1 = -1, t2 = -1, t3 = -1, t4 = -1, t5 = -1, t6 = -1, t7 = -1, t8 = -1, t9 = -1, t10 = -1, t11 = -1, t12 = -1, t13 = -1, t14 = -1;

        // For this operator the table does not depend on isMainCell; in a blank zone only slots 6
        // to 11 are filled.
        if (op == 20815) {
            if (!blankZone) {
                t0 = 61;
                t1 = 62;
                t2 = 63;
                t3 = 81;
                t4 = 82;
                t5 = 83;
                t6 = -1;
                t7 = -1;
                t8 = -1;
                t9 = 71;
                t10 = 72;
                t11 = 73;
                t12 = 51;
                t13 = 52;
                t14 = 53;
            } else {
                t0 = -1;
                t1 = -1;
                t2 = -1;
                t3 = -1;
                t4 = -1;
                t5 = -1;
                t6 = 3;
                t7 = 4;
                t8 = 5;
                t9 = 0;
                t10 = 1;
                t11 = 2;
                t12 = -1;
                t13 = -1;
                t14 = -1;
            }
        }
        else if (op == 20801) {
            if (!blankZone) {
                t0 = 1;
                t1 = 2;
                t2 = 3;
                t3 = 4;
                t4 = 5;
                t5 = 6;
                t6 = 7;
                t7 = 8;
                t8 = 9;
                t9 = 10;
                t10 = 11;
                t11 = 12;
                t12 = 13;
                t13 = 14;
                t14 = 15;
            } else {
                t0 = -1;
                t1 = -1;
                t2 = -1;
                t3 = -1;
                t4 = -1;
                t5 = -1;
                t6 = 4;
                t7 = 5;
                t8 = 6;
                t9 = 1;
                t10 = 2;
                t11 = 3;
                t12 = -1;
                t13 = -1;
                t14 = -1;
            }
        }
        else if (op == 20820) {
            if (isMainCell) {
                t0 = 9;
                t1 = 10;
                t2 = 11;
                t3 = 12;
                t4 = 13;
                t5 = 14;
                t6 = 15;
                t7 = 16;
                t8 = 17;
                t9 = 33;
                t10 = 34;
                t11 = 35;
                t12 = 27;
                t13 = 28;
                t14 = 29;
            } else {
                t0 = 3;
                t1 = 4;
                t2 = 5;
                t3 = 0;
                t4 = 1;
                t5 = 2;
                t6 = 6;
                t7 = 7;
                t8 = 8;
                t9 = 18;
                t10 = 19;
                t11 = 20;
                t12 = 21;
                t13 = 22;
                t14 = 23;
            }
        }
        else if (!blankZone) {
            if (isMainCell) {
                t0 = 12;
                t1 = 13;
                t2 = 14;
                t3 = 9;
                t4 = 10;
                t5 = 11;
                t6 = 15;
                t7 = 16;
                t8 = 17;
                t9 = 39;
                t10 = 40;
                t11 = 41;
                t12 = 24;
                t13 = 25;
                t14 = 26;
            } else {
                t0 = 0;
                t1 = 1;
                t2 = 2;
                t3 = 3;
                t4 = 4;
                t5 = 5;
                t6 = 6;
                t7 = 7;
                t8 = 8;
                t9 = 24;
                t10 = 25;
                t11 = 26;
                t12 = 18;
                t13 = 19;
                t14 = 20;
            }
        } else {
            t0 = -1;
            t1 = -1;
            t2 = -1;
            t3 = -1;
            t4 = -1;
            t5 = -1;
            t6 = 106;
            t7 = 107;
            t8 = 108;
            t9 = 124;
            t10 = 125;
            t11 = 126;
            t12 = -1;
            t13 = -1;
            t14 = -1;
        }
        // Example: cid 1035000 is a blank zone mapped to 20815, giving -1 six times, then 3, 4, 5,
        // 0, 1, 2, then -1 three times.
        table[0] = t0;
        table[1] = t1;
        table[2] = t2;
        table[3] = t3;
        table[4] = t4;
        table[5] = t5;
        table[6] = t6;
        table[7] = t7;
        table[8] = t8;
        table[9] = t9;
        table[10] = t10;
        table[11] = t11;
        table[12] = t12;
        table[13] = t13;
        table[14] = t14;

        return table;
    }

    /**
     * @param frequency = frequence periodique indiquer dans la bande
     * @return retourne la bande trouvée depuis la frequence fournie
     */
    public static int bandForChannel(int frequency) {

        int band = -1;

        // Ranges are tested in order and 0 is excluded; e.g. 1300 gives 1800 and 6300 gives 800,
        // while 2500 or any negative value falls through to -1.
        if      (frequency >  0     && frequency <=  599 ) band = 2100;
        else if (frequency >= 600   && frequency <= 1199 ) band = 1900;
        else if (frequency >= 1200  && frequency <= 1949 ) band = 1800;
        else if (frequency >= 1950  && frequency <= 2399 ) band = 2100;
        else if (frequency >= 2750  && frequency <= 3449 ) band = 2600;
        else if (frequency >= 10562 && frequency <= 10838) band = 2100;
        else if (frequency >= 6150 && frequency <= 6449) band = 800;
        else if (frequency >= 9210 && frequency <= 9659) band = 700;
        else if (frequency >= 3450 && frequency <= 3799) band = 900;

        return band;
    }

    /**
     * Retourne l'opérateur le plus probable qui propose une cellule dont l'identifiant est indiqué en paramètre
     *
     * @param cid : identifiant de cellule que l'on veut identifier
     * @return le code de l'opérateur
     */
    public int operatorForCell(int cid) {
        // Thresholds rise in order, so any id below 1033994, small ones included, gives 20810;
        // e.g. 1040000 gives 20820.
        if (cid < 1033994) return 20810;
        else if (cid < 1039296) return 20815;
        else if (cid < 1042000) return 20820;
        else return 20801;
    }

    public boolean isLeaderCell(int op, int cid , int x) {
        // Id ranges decide first and override x; e.g. op 20810 with cid 650000 is never a leader,
        // whatever x is.
        if (op == 20810 && (cid >= 600000 && cid <= 699999)) return false;
        if (op == 20820 && (cid >= 500000 && cid <= 599999)) return false;

        if (op == 20810 && (cid >= 500000 && cid <= 599999)) return true;
        if (op == 20820 && (cid >= 600000 && cid <= 699999)) return true;

        // Outside those ranges, x must be one of the listed values; any operator other than 20810
        // or 20820 is never a leader.
        if (op == 20810 && (x == 9 || x == 10 || x == 11 || x == 12 || x == 13 || x == 14 || x == 15 || x == 16 || x == 17 || x == 24 || x == 25 || x == 26 || x == 39 || x == 40 || x == 41)) return true;
        if (op == 20820 &&  (x == 12 || x == 13 || x == 14 || x == 15 || x == 16 || x == 17 ||  x == 9 || x == 10 || x == 11 ||  x == 27 || x == 28 || x == 29 ||  x == 33 ||  x == 34 ||  x == 35 )) return true;

        return false;
    }

    /**************************************************************************
     * Indique si l'opérateur fourni et l'id de la cellule sont dans la range secondaire de l'operateur
     */
    public boolean isSecondaryRange(int op, int cid) {
        // The same id ranges for which isLeaderCell returns true without looking at x; the
        // exclusive upper bounds match its inclusive 599999 and 699999.
        return (op == 20810 && (cid >= 500000 && cid < 600000)) || (op == 20820 && (cid >= 600000 && cid < 700000));
    }

    /**************************************************************************
     * Indique si la cellule en argument est dans une zone blanche
     */
    public boolean isBlankZone(int cid) {
        // Both bounds are inclusive: 1031000 and 1047500 are blank-zone ids.
        if (cid >= 1031000 && cid <= 1047500) return true;
        else return false;
    }
}
