/*
 * Shows the serving cell's signal level as text and on a bargraph, refreshing once per second
 * while the fragment is resumed. A main-looper Handler reruns refreshTask, which reads
 * Service_Radio.cellInfo. For 4G and 5G it compares each reading with a peak loaded from the
 * Journal table when the cell changes. The tracked key, peak and last level are static, so they
 * carry over to new instances of the fragment. onResume starts the loop after 100 ms and onPause
 * removes it; the views bound in onViewCreated must exist before the first tick.
 */
package fr.welvaro.enb4g;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class HudFragment extends Fragment  {

    private final String logTag = "[EA] Fra_HeadUpDisp";

    /**
     * Static and shared across instances. -1 means no cell is tracked yet, so the first valid
     * reading counts as a new cell.
     */
    private static int lastCellKey = -1;       // clé de la cellule suivie

    /**
     * Integer.MIN_VALUE means "no peak": any negative reading is above it.
     */
    private static int peakDbm = Integer.MIN_VALUE;     // pic RF session (le plus élevé = plus proche de 0)
    private static int lastDbm = Integer.MIN_VALUE; // dernier niveau retenu sous le pic

    private TextView dbmText;

    private View_HUD_Bargraph bargraph;

    // rafraîchissement périodique
    private final int refreshIntervalMs = 1000;
    /**
     * Replaced by a new Handler on each onResume.
     */
    private Handler refreshHandler;
    /**
     * Reposts itself after each refresh, so it keeps running until onPause removes it.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {

            refreshHud();

            // relancer après...
            refreshHandler.postDelayed(this, refreshIntervalMs);
        }
    };


    public HudFragment() {
        // Required empty public constructor
    }


    /**
     * For 5G, enb carries the whole cell key and cell is ignored; for 4G, both eNB and CID filter
     * the rows. Only negative RF values match. It returns the RF of the first row the query
     * yields, or Integer.MIN_VALUE when there is none.
     */
    private int queryPeakRf (int xg, int enb, int cell) {

        int peakRf=Integer.MIN_VALUE;

        Cursor cursor;

        if (xg == 5) { cursor = MainActivity.cellDatabase.rawCursor("SELECT RF FROM Journal WHERE Xg = 5 AND eNB = " + enb + " AND RF < 0"); }

        else cursor = MainActivity.cellDatabase.rawCursor("SELECT RF FROM Journal WHERE Xg = 4 AND eNB = " + enb + " AND CID = " + cell + " AND RF < 0");

        if (cursor.moveToFirst()){

            peakRf = cursor.getInt(0);
        }

        cursor.close();

        return peakRf;
    }


    private void refreshHud() {

        // affiche le niveau de la cellule servante (4G, 5G, 3G)

        int[] cellInfo = Service_Radio.cellInfo;
        if (cellInfo != null) {

            // Reads cellInfo by position: 0 is the cell key, 2 the network type and 4 the level in
            // dBm.
            int key=cellInfo[0];
            int networkType=cellInfo[2];
            int dbm=cellInfo[4];

            // ================================ 4G ===================================================
            if (networkType == TelephonyManager.NETWORK_TYPE_LTE && dbm < 0) {

                // For example, key 3200005 gives enb 12500 (12500*256 = 3200000) and cell 5.
                int enb=key/256;   // clé = enb*256+cell
                int cell=key-enb*256;

                dbmText.setText(dbm + " dBm");

                // On a new cell, the peak is reloaded from the journal, the last level restarts at
                // the current reading, and the second marker is cleared.
                if (key!=lastCellKey){ // nouvelle cellule

                    lastCellKey=key;
                    peakDbm=queryPeakRf(4,enb,cell);
                    lastDbm=dbm;

                    bargraph.updateSecondMarker(4, 0);
                }
                else{ // courant sur même cellule


                    // Above the peak, the reading becomes both peak and last level. At or above
                    // the last level, it only raises the last level. Below it, the second marker
                    // shows the last level retained. For example, with peak -80 and last -90, a
                    // reading of -95 puts the marker at -90; a later -88 clears it and sets last
                    // to -88.
                    if (dbm > peakDbm) { // RF actuelle > Pic session

                        lastDbm=dbm;
                        peakDbm=dbm;
                        bargraph.updateSecondMarker(4, 0);
                    }
                    else{
                        if(dbm >= lastDbm){

                            lastDbm = dbm;
                            bargraph.updateSecondMarker(4, 0);
                        }
                        else{
                            bargraph.updateSecondMarker(4, lastDbm);
                        }
                    }

                }
                bargraph.updateMarkers(4,dbm,peakDbm);
            }
            // ================================ 5G ==================================================
            else if (networkType == TelephonyManager.NETWORK_TYPE_NR && dbm < 0) {

                dbmText.setText(dbm + " dBm");

                if (key != lastCellKey){ // nouvelle cellule

                    lastCellKey=key;
                    // The whole 5G key is passed as the eNB value.
                    peakDbm=queryPeakRf (5, key,-1);
                    lastDbm=dbm;
                    bargraph.updateSecondMarker(5, 0);
                }
                else {

                    if (dbm > peakDbm) { // RF actuelle > Pic session

                        lastDbm=dbm;
                        peakDbm = dbm;
                        bargraph.updateSecondMarker(5, 0);
                    }
                    else{
                        if(dbm >= lastDbm){

                            lastDbm = dbm;
                            bargraph.updateSecondMarker(5, 0);
                        }
                        else{
                            bargraph.updateSecondMarker(5, lastDbm);
                        }
                    }
                }

                bargraph.updateMarkers(5, dbm,peakDbm);
            }
            // ================================ 3G ==================================================
            else if (networkType == TelephonyManager.NETWORK_TYPE_UMTS && dbm < 0) {

                dbmText.setText(dbm + " dBm");
                // 3G keeps no peak, so Integer.MIN_VALUE is passed in its place.
                bargraph.updateMarkers(3,dbm,Integer.MIN_VALUE);
            }
            else {
                // lastCellKey is left untouched here, so coming back to the same cell keeps the
                // session peak instead of reloading it.
                dbmText.setText("");
                bargraph.updateSecondMarker(0, 0);
                bargraph.updateMarkers(0,Integer.MIN_VALUE,Integer.MIN_VALUE);
            }
        }
        else {
            dbmText.setText("");
            bargraph.updateSecondMarker(0, 0);
            bargraph.updateMarkers(0,Integer.MIN_VALUE,Integer.MIN_VALUE);
        }

        // redessine
        bargraph.invalidate();

    }//






    @Override


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    @Override public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_hud, container, false);
    }



    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Both views must be bound before the first refresh tick, which onResume schedules.
        bargraph=requireView().findViewById(R.id.view1);

        dbmText= requireView().findViewById(R.id.tvHud_dbm);
    }


    @Override public void onPause(){
        super.onPause();

        // refreshHandler is null if the fragment was never resumed.
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshTask);
        }
    }

    @Override public void onResume(){
        super.onResume();

        refreshHandler = new Handler(Looper.getMainLooper());
        // The first refresh runs after 100 ms; each later one comes refreshIntervalMs after the
        // previous run.
        refreshHandler.postDelayed(refreshTask, 100); // en ms
    }

}
