/*
 * Reads the Journal rows for one cell id and publishes them into static MainActivity fields:
 * sorted distinct PCIs in shortList, per-band CIDs in bandTable and the matching signal values in
 * channelTable. The constructor first normalizes cellId for mode 4 on operator 20815 and then
 * loads at once, so building an instance overwrites those shared fields. Signal statistics stay in
 * the public fields maxNegative, negativeSum and negativeCount.
 */
package app.analytics;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fr.welvaro.enb4g.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class JournalCellLoader {

    private final CellDatabaseHelper dbHelper;
    private int operatorCode;
    private long cellId;
    private byte mode;
    private final String logTag = "[EA] Hpr_LiveAnalyt";
    /**
     * Strongest negative signal seen, i.e. the one closest to zero; stays Integer.MIN_VALUE when
     * no row has a negative signal.
     */
    public int maxNegative = Integer.MIN_VALUE;
    /**
     * Holds the running sum during the load and the average afterwards.
     */
    public int negativeSum = 0;
    public int negativeCount;

    public JournalCellLoader(CellDatabaseHelper dbHelper, byte mode, int operatorCode, long cellId) {
        this.dbHelper = dbHelper;
        this.operatorCode = operatorCode;
        this.cellId = cellId;
        this.mode = mode;

        // Nettoie le cellId en fonction du mode et de l'opérateur
        if (mode == 4 && operatorCode == 20815) {
            // Both bounds are exclusive: 350000 becomes 450000, 5000 becomes 405000, while 300000
            // or 100000 are left unchanged.
            if (cellId > 300000 && cellId < 400000) {
                this.cellId += 100000;
            } else if (cellId > 1000 && cellId < 100000) {
                this.cellId += 400000;
            }
        }

        loadJournal();
    }

    /**
     * Charge les cellules du journal et les répartit par bande
     */
    private void loadJournal() {

        ArrayList<Short> pciList = new ArrayList<>();
        ArrayList<Short> cidList = new ArrayList<>();
        ArrayList<Integer> signalList = new ArrayList<>();
        ArrayList<Integer> arfcnList = new ArrayList<>();

        SQLiteDatabase database = dbHelper.getReadableDatabase();
        Cursor cursor;
        if (mode == 5) {
            // Mode 5 filters on generation, operator label and id together.
            String monQuery = "SELECT * FROM Journal WHERE xG = " + mode + " AND OP = '" + MainActivity.operatorLabel(operatorCode) + "' AND eNB = " + cellId + " ORDER BY CID ASC";
            cursor = database.rawQuery(monQuery, null);
        } else {
            // This id range is the one isBlankZone treats as a blank zone; it is queried without
            // any operator filter.
            if (cellId >= 1031000 && cellId <= 1047500) {
                String monQuery = "SELECT * FROM Journal WHERE eNB = " + cellId + " ORDER BY CID ASC";
                cursor = database.rawQuery(monQuery, null);
            } else {
                if (operatorCode == 20815) {
                    // Matches the normalized id and both forms it may have had before
                    // normalization; e.g. 450000 also matches rows stored as 50000 and 350000.
                    String monQuery = "SELECT * FROM Journal WHERE OP = '" + MainActivity.operatorLabel(operatorCode) + "' AND (eNB=" + cellId + " OR eNB=" + (cellId - 400000) + " OR eNB=" + (cellId - 100000) + ") ORDER BY CID ASC";
                    cursor = database.rawQuery(monQuery, null);
                } else {
                    String monQuery = "SELECT * FROM Journal WHERE OP = '" + MainActivity.operatorLabel(operatorCode) + "' AND eNB = " + cellId + " ORDER BY CID ASC";
                    cursor = database.rawQuery(monQuery, null);
                }
            }
        }
        // Columns are read by position (5 CID, 9 signal, 10 PCI, 11 channel) from SELECT *, so
        // they depend on the Journal table's column order.
        while (cursor.moveToNext()) {
            short cid = cursor.getShort(5);
            if (mode == 5) {
                // In mode 5 every row takes the same CID, split from cellId, instead of column 5.
                cid = MainActivity.splitCellId(cellId, MainActivity.gnbOffset)[1].shortValue();
            }
            cidList.add(cid);
            int sig = cursor.getInt(9);
            signalList.add(sig);
            pciList.add(cursor.getShort(10));
            arfcnList.add(cursor.getInt(11));

            // Only negative signals count; e.g. signals -90, -80 and 0 give maxNegative -80,
            // negativeCount 2 and a sum of -170.
            if (signalList.get(signalList.size() - 1) < 0 && signalList.get(signalList.size() - 1) > maxNegative) {
                maxNegative = signalList.get(signalList.size() - 1);
            }
            if (signalList.get(signalList.size() - 1) < 0) {
                negativeCount++;
                negativeSum += signalList.get(signalList.size() - 1);
            }
        }
        cursor.close();

        if (negativeCount > 0) {
            // Integer division truncates toward zero: -170 / 2 gives -85, and -171 / 2 also gives
            // -85.
            negativeSum /= negativeCount;
        } else {
            negativeSum = Integer.MIN_VALUE;
        }

        // Replaced on every load, so earlier lists are dropped rather than merged.
        MainActivity.shortList = new ArrayList<>();
        for (short value : pciList) {
            if (!MainActivity.shortList.contains(value)) {
                MainActivity.shortList.add(value);
            }
        }
        Collections.sort(MainActivity.shortList);

        // Six bands of 15 slots each; rows past the 15th of a band are left out. In bandTable, -1
        // marks an empty slot; channelTable slots default to 0.
        MainActivity.bandTable = new short[6][15];
        MainActivity.channelTable = new int[6][15];
        for (short[] row : MainActivity.bandTable) {
            Arrays.fill(row, (short) -1);
        }

        // k indexes the parallel row lists; each band counter is that band's next slot (full at 15).
        int k700 = 0, k800 = 0, k900 = 0, k1800 = 0, k2100 = 0, k2600 = 0, k = 0;
        for (int arfcn : arfcnList) {
            // Any band the chain below does not name, including -1 for an unknown channel and
            // 1900, lands in row 5 together with 900.
            int band = OperatorConstants.bandForChannel(arfcn);
            if (band == 700) {
                if (k700 < 15) {
                    MainActivity.bandTable[0][k700] = cidList.get(k);
                    MainActivity.channelTable[0][k700] = signalList.get(k);
                }
                // The counter keeps rising past 15 so later rows of the band are skipped, but
                // nothing reads it after the loop.
                k700++;
            } else if (band == 800) {
                if (k800 < 15) {
                    MainActivity.bandTable[1][k800] = cidList.get(k);
                    MainActivity.channelTable[1][k800] = signalList.get(k);
                }
                k800++;
            } else if (band == 1800) {
                if (k1800 < 15) {
                    MainActivity.bandTable[2][k1800] = cidList.get(k);
                    MainActivity.channelTable[2][k1800] = signalList.get(k);
                }
                k1800++;
            } else if (band == 2100) {
                if (k2100 < 15) {
                    MainActivity.bandTable[3][k2100] = cidList.get(k);
                    MainActivity.channelTable[3][k2100] = signalList.get(k);
                }
                k2100++;
            } else if (band == 2600) {
                if (k2600 < 15) {
                    MainActivity.bandTable[4][k2600] = cidList.get(k);
                    MainActivity.channelTable[4][k2600] = signalList.get(k);
                }
                k2600++;
            } else {
                if (k900 < 15) {
                    MainActivity.bandTable[5][k900] = cidList.get(k);
                    MainActivity.channelTable[5][k900] = signalList.get(k);
                }
                k900++;
            }
            // Advances once per row, keeping cidList and signalList aligned with the channel being
            // read.
            k++;
        }
    }

}
