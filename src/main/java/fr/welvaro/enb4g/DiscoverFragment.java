/*
 * Shows an osmdroid map of ANFR supports around its centre and lets the user act on one of them.
 * Each scroll stores the new centre and asks refreshMapData for a reload; refreshPending lets only
 * one LookupTask run at a time. On that thread, loadAnfrCells drops results whose centre is stale.
 * Fresh results are posted to the UI thread, which replaces all markers. A marker tap stores its
 * row in selectedSupport, which onAttribute and onReset read back later.
 */
package fr.welvaro.enb4g;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import org.osmdroid.events.MapAdapter;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.TilesOverlay;

import java.util.Arrays;

import app.analytics.AnfrDatabaseHelper;
import app.analytics.CellDatabaseHelper;
import app.analytics.CellListener;
import app.analytics.OperatorConstants;

/**
 * Drawer page nav_discover: the ANFR supports around the map centre, read by AnfrListLoader in a
 * LookupTask. Tapping a support opens DiscoverBottomSheet, whose buttons act through the
 * CellListener methods; its onPause() is the Fragment's own.
 */
public class DiscoverFragment extends Fragment implements CellListener {

    private final String logTag = "[EA] Fra_Discover  ";

    // centre de la carte, relu par LookupTask au moment du chargement
    double lastCenterLat, lastCenterLon;
    // vrai tant qu'un LookupTask tourne, remis à false par celui-ci
    boolean refreshPending;

    private MapView mapView;
    private Context appContext;
    private int plmn;
    private String[] selectedSupport; // ligne de AnfrListLoader : AnfrID, nom, lat, lon, distance, Act

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        requireActivity().setTitle("Supports ANFR");
        return inflater.inflate(R.layout.fragment_discover, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The application context is kept for AnfrListLoader, which runs on the worker thread.
        appContext = requireContext().getApplicationContext();
        // opérateur de la cellule servante, sinon celui de la SIM
        if (Service_Radio.cellInfo != null && Service_Radio.cellInfo[3] > 0) plmn = Service_Radio.cellInfo[3];
        else plmn = MainActivity.operatorCodeFromName(MainActivity.operatorName);

        mapView = view.findViewById(R.id.discover_mapview);
        mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        mapView.setMultiTouchControls(true);
        // Zoom is bounded to 6.5 to 17.5 and starts at 13.5; the zoom buttons are hidden because
        // pinch zoom is on.
        mapView.setMinZoomLevel(6.5);
        mapView.setMaxZoomLevel(17.5);
        mapView.getController().setZoom(13.5);
        if (getString(R.string.isDarkModeEnabled).equals("true"))
            mapView.getOverlayManager().getTilesOverlay().setColorFilter(TilesOverlay.INVERT_COLORS);

        // centre sur la position GPS, sinon sur Paris
        if (Service_Radio.gpsLat != 0.0) {
            lastCenterLat = Service_Radio.gpsLat;
            lastCenterLon = Service_Radio.gpsLon;
        } else {
            lastCenterLat = 48.8534;
            lastCenterLon = 2.3488;
        }
        mapView.getController().setCenter(new GeoPoint(lastCenterLat, lastCenterLon));
        // The stored centre is updated before refreshMapData, so a LookupTask already running sees
        // the move and discards its results; returning false leaves the event unconsumed.
        mapView.addMapListener(new MapAdapter() {
            @Override
            public boolean onScroll(ScrollEvent event) {
                lastCenterLat = mapView.getMapCenter().getLatitude();
                lastCenterLon = mapView.getMapCenter().getLongitude();
                refreshMapData(lastCenterLat, lastCenterLon);
                return false;
            }
        });
        refreshMapData(lastCenterLat, lastCenterLon);
    }

    /**
     * Starts a LookupTask unless one is running. The task loads the supports around the last map
     * centre; RelaunchTimer calls this again when the map moved during the load.
     */
    void refreshMapData(double lat, double lon) {
        // A call made while a task runs is dropped, not queued; the newest centre still gets
        // loaded through the -4 retry.
        if (refreshPending) return;
        refreshPending = true;
        new Thread(new LookupTask(this, lat, lon), "T_Discover").start();
    }

    /**
     * Runs on the LookupTask thread. Returns the number of supports shown, 0 when there is no ANFR
     * data around the position, -4 when the map moved during the load (LookupTask retries in 1 s).
     */
    int loadAnfrCells(double lat, double lon) {
        // run() is called directly, so the load blocks this worker thread, not the UI.
        AnfrListLoader loader = new AnfrListLoader(appContext, plmn, lat, lon, false);
        loader.run();
        // Both values come from the same assignment, so an exact comparison detects any scroll
        // since the call. Example: the load starts at 48.8534, 2.3488, the user pans,
        // lastCenterLat changes, and -4 is returned.
        if (lat != lastCenterLat || lon != lastCenterLon) return -4;
        // Tested after staleness, so a moved map gives -4 even when nothing was found.
        if (loader.results == null) return 0;
        // Markers are changed on the UI thread; requireActivity throws if the fragment is no
        // longer attached.
        requireActivity().runOnUiThread(() -> showSupports(loader.results));
        return loader.resultCount;
    }

    private void showSupports(String[][] results) {
        // The posted job may run after the fragment left; then nothing is drawn.
        if (!isAdded()) return;
        // Clearing removes the scale bar too, so it is added back before the new markers.
        mapView.getOverlays().clear();
        mapView.getOverlays().add(new ScaleBarOverlay(mapView));
        for (String[] support : results) {
            Marker marker = new Marker(mapView);
            marker.setPosition(new GeoPoint(Double.parseDouble(support[2]), Double.parseDouble(support[3])));
            marker.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.tower_violet, null));
            // Anchored at the bottom centre so the foot of the tower icon sits on the position.
            marker.setAnchor(0.5f, 1.0f);
            marker.setTitle(support[1]);
            // The lambda captures this row, so each marker opens its own support, in place of the
            // default tap behaviour.
            marker.setOnMarkerClickListener((clicked, map) -> {
                openSupport(support);
                return true;
            });
            mapView.getOverlays().add(marker);
        }
        mapView.invalidate();
    }

    private void openSupport(String[] support) {
        selectedSupport = support;
        int supportId = Integer.parseInt(support[0]);
        // les opérateurs d'outre-mer partagent la table 99999, filtrée par leur code
        boolean sharedTable = Arrays.asList(OperatorConstants.knownNetworkCodes).contains(plmn);
        int tableBand = sharedTable ? 99999 : plmn;
        // cellule 4G servante, proposée pour l'attribution (LCID = eNB * 256 + CID)
        int lcid = (Service_Radio.cellInfo != null && Service_Radio.cellInfo[2] == 13) ? Service_Radio.cellInfo[0] : 0;
        AnfrDatabaseHelper anfrDb = AnfrDatabaseHelper.getInstance(appContext);
        new DiscoverBottomSheet(this, MainActivity.cellDatabase, anfrDb, tableBand, sharedTable ? plmn : 0,
                lcid / 256, lcid % 256, supportId, anfrDb.getHeight(String.valueOf(tableBand), supportId))
                .show(requireActivity().getSupportFragmentManager(), "ModalBottomSheet");
    }

    // "Analyser eNB" : page d'analyse de l'eNB
    @Override
    public void onAnalyze(int tableBand, int enb, int unused) {
        ((MainActivity) requireActivity()).showSearchResults(6, MainActivity.operatorLabel(plmn), enb, -1, -1, 0);
    }

    // "Attribuer au eNB" : le support devient l'identification de l'eNB servant
    @Override
    public void onAttribute(int enb, int cid) {
        Log.i(logTag, "Attribution du support #" + selectedSupport[0] + " à " + enb + ":" + cid);
        int tac = Service_Radio.cellInfo != null ? Service_Radio.cellInfo[1] : -1;
        Toast.makeText(requireContext(), IdentifyFragment.identify(MainActivity.cellDatabase, MainActivity.operatorLabel(plmn),
                enb, tac, Integer.parseInt(selectedSupport[0]), selectedSupport[1],
                Double.parseDouble(selectedSupport[2]), Double.parseDouble(selectedSupport[3])), Toast.LENGTH_LONG).show();
    }

    // "Reset" : le support n'est plus attribué, ni identifié ni en hypothèse
    @Override
    public void onReset() {
        CellDatabaseHelper db = MainActivity.cellDatabase;
        String op = MainActivity.operatorLabel(plmn);
        int supportId = Integer.parseInt(selectedSupport[0]);
        // The eNB is looked up before its collection row is deleted, because the Journal update
        // below needs it.
        int enb = db.findEnbByOperatorRf(op, supportId);
        db.deleteCollectionByRf(op, enb, supportId);
        // Hypotheses go by support id directly, so they are removed even when no eNB was found.
        db.getWritableDatabase().delete("Hypotheses", "OP = ? AND AnfrId = ?", new String[]{op, String.valueOf(supportId)});
        // A positive eNB has its Journal flag and name cleared, undoing what identify set.
        if (enb > 0) RadioInfoFragment.updateJournalFlag(op, enb, 0, "");
        Toast.makeText(requireContext(), "Support #" + supportId + " réinitialisé", Toast.LENGTH_SHORT).show();
    }
}
