/*
 * Shows on an osmdroid map the cells read from per-operator CSV files, along with the two nearest
 * antenna supports found by a worker thread. onCreate reads the intent extras and layer
 * preferences and sets up the map. onStart then fills the cell-code tables from the operator code
 * and, if needed, the eNB range. After that it either draws the fifteen stored slots
 * (showCidMarkers), scans the CSV in TacSearchTask, or opens the manual CID range dialog. The
 * AsyncTasks share fields with the UI thread: meanLat/meanLon, the counters and progressDialog.
 * applyOperatorConfig must run before pickMarkerIcon or searchAnfrSupport, because it sets the
 * codes and operatorName they read.
 */
package fr.welvaro.enb4g;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.TilesOverlay;

import app.analytics.CellDatabaseHelper;

public class Activity_Search_Carte extends AppCompatActivity
{
    /**
     * Value of the "count" extra that opens the manual CID range dialog instead of a map search;
     * onStart and the layers menu item both test for it.
     */
    private static final int MODE_MANUAL_CID = 999;

    /**
     * enbId holds the searched id; in mode -1 it is compared against area codes instead.
     * searchMode comes from the "count" extra and selects the flow: -1 area-code search, -3 eNB
     * search with per-cell colors, MODE_MANUAL_CID the range dialog, any other value the fifteen
     * stored slots. delta1/delta2 are distances in meters to the two supports.
     */
    int 		enbId , searchMode, operatorCode, delta1, delta2, emptySlotCount = 0, foundCount;
    /**
     * Used as the divisor of rhoValue and as the distance passed to setZoomForDistance in
     * onCreate.
     */
    private int refMhz;
    /**
     * resultView heads the support results, or shows the operator code during a CID range search.
     * delta1View/delta2View describe the two supports, rhoView the ratios, and displayView the
     * counters.
     */
    private TextView resultView;
    private TextView delta1View;
    private TextView delta2View;
    private TextView rhoView;
    private TextView displayView;
    /**
     * cidCount is a running match count in loadMlsForTac but the number of filled slots in
     * showCidMarkers. logCount and eaCount are filled only by TacSearchTask in mode -3 and read by
     * updateCounterText.
     */
    private int 	cidCount, logCount, eaCount;
    private String 	logTag = "[EA] Acy_Src_Carte ";
    /**
     * operatorName is set only by applyOperatorConfig and later goes to
     * MainActivity.operatorCodeFromName, the database lookups and the missing-file toast, so it is
     * null until onStart has run.
     */
    String 			operatorName, freqBand1;
    /**
     * Fifteen cell codes read as three interleaved columns. Codes 1,4,7,10,13 get the first icon
     * color in pickMarkerIcon, 2,5,8,11,14 the second, 3,6,9,12,15 the third. An empty string
     * marks an unused code and can never equal a parsed cell number.
     */
    String 			cellCode1, cellCode2, cellCode3;
    String 			cellCode4, cellCode5, cellCode6, cellCode7, cellCode8, cellCode9;
    String 			cellCode10, cellCode11, cellCode12, cellCode13, cellCode14, cellCode15;
    /**
     * Band labels shown as marker snippets, one per group of three slots: slots 1-3 use freqBand1,
     * 4-6 freqBand2, up to freqBand5 for slots 13-15.
     */
    String 			freqBand2, freqBand3, freqBand4, freqBand5;
    /**
     * Coordinates of the slots paired with cellCode1..15; a latitude of exactly 0 means the slot
     * is empty. meanLat/meanLon hold running sums while loadMlsForTac runs and the averaged center
     * afterwards, and AnfrSearchTask reads them as its search origin.
     */
    double 			slotLat1, slotLat2, slotLat3, slotLat4, slotLat5, slotLat6, slotLat7, slotLat8,
                    slotLat9, slotLat10, slotLat11, slotLat12, slotLat13, slotLat14, slotLat15 , meanLat , meanLon;
    double 			slotLon1, slotLon2, slotLon3, slotLon4, slotLon5, slotLon6, slotLon7, slotLon8,
                    slotLon9, slotLon10, slotLon11, slotLon12, slotLon13, slotLon14, slotLon15;
    /**
     * ignoredLat/ignoredLon place one extra cell drawn in black and counted apart from the slots;
     * a latitude of 0 means there is none.
     */
    double 			ratioD2D1, ignoredLat, ignoredLon;
    private double 	rhoValue;
    /**
     * Layer switches, loaded from the carte_disp_* preferences in onCreate and written back by the
     * layers dialog.
     */
    private boolean	showHypothesis = false, showLogs = true, showEaStumbler = false;
    /**
     * Set by AnfrSearchTask once its markers are on the map; the ANFR menu item does nothing while
     * it is true.
     */
    boolean 		anfrLoaded = false;
    /**
     * Drawables cycled across each group of three slots; onCreate replaces these defaults with the
     * s1/s2/s3 variants.
     */
    int 			markerIcon1 = R.drawable.mls, markerIcon2 = R.drawable.mls, markerIcon3 = R.drawable.mls ;
    int 			ignoredMarkerIcon = R.drawable.mls_black;
    private MapView mapView;
    private MapController mapController;
    private Marker currentMarker, supportMarker, siteMarker, meanMarker;
    /**
     * Worker of the package-level AnfrSearchTask class, created in the inner task's background
     * step and read in its onPostExecute. The full name is needed because the inner class has the
     * same simple name.
     */
    private fr.welvaro.enb4g.AnfrSearchTask anfrWorker;
    /**
     * A single dialog reference shared by all tasks: each replaces it in onPreExecute, and
     * onDestroy dismisses whichever is current.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Entry animation; finish plays the mirrored pair on exit.
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
        setContentView(R.layout.activity_search_carte);
        resultView = findViewById(R.id.resultat);
        delta1View = findViewById(R.id.resultat1);
        delta2View = findViewById(R.id.resultat2);
        rhoView = findViewById(R.id.resultat3);
        displayView = findViewById(R.id.display);

        Intent i = getIntent();
        enbId 		= i.getIntExtra("enb", 0);	// Id de l'eNodeB à rechercher
        // The "count" extra acts as the mode selector, not as a count.
        searchMode 	= i.getIntExtra("count", 0);
        operatorCode 	= i.getIntExtra("operateur", 0);	// Code numérique de l'opérateur
        Log.d(logTag, "oper " + operatorCode + ", count=" + searchMode);
        // Stored layer choices override the field defaults; a missing key keeps the default value.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        showHypothesis = sp.getBoolean("carte_disp_hyp", showHypothesis);
        showLogs = sp.getBoolean("carte_disp_log", showLogs);
        showEaStumbler = sp.getBoolean("carte_disp_ea", showEaStumbler);

        setTitle("eNB " + enbId);
        mapView = findViewById(R.id.mapview);
        mapView.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
        mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.NEVER);
        mapView.setMultiTouchControls(true);
        mapView.setMinZoomLevel(6.5);
        mapView.setMaxZoomLevel(17.5);

        // Cast to the concrete MapController, which setZoom and setCenter are called on
        // throughout.
        mapController = (MapController) mapView.getController();
        mapController.setZoom(13.5);
        // refMhz still holds its default 0 at this point, so no range in setZoomForDistance
        // matches and the zoom stays at 13.5.
        setZoomForDistance(refMhz);
        // The string resource acts as a theme flag; only the exact text "true" inverts the tile
        // colors.
        if (getString(R.string.isDarkModeEnabled).equals("true"))
            mapView.getOverlayManager().getTilesOverlay().setColorFilter(TilesOverlay.INVERT_COLORS);

        // Centre par défaut la carte sur Paris
        mapController.setCenter(new GeoPoint(48.8534,2.3488));
        // Icons used by showCidMarkers for the first, second and third slot of each group of
        // three.
        markerIcon1 = R.drawable.mls_s1;
        markerIcon2 = R.drawable.mls_s2;
        markerIcon3 = R.drawable.mls_s3;
        ignoredMarkerIcon = R.drawable.mls_black;

        // Active "up navigation"
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     *   Met à jour les codes des cellule et les sélecteurs de bandes,
     *   selon l'opérateur choisi.
     */
    private void applyOperatorConfig() {
        // Band labels are the same for every operator; only the cell codes and operatorName differ
        // between branches.
        freqBand1 = "2600"; freqBand2 = "1800"; freqBand3 = "800";
        freqBand4 = "700"; freqBand5 = "2100";

        // Every branch assigns all fifteen codes, so nothing from a previous call survives. Any
        // code not tested here, including 20810, takes the final else branch.
        if (operatorCode == 20815) {
            operatorName = "Free";
            Log.d(logTag, "Free ! ");
            cellCode1 = "61"; cellCode2 = "62"; cellCode3 = "63";
            cellCode4 = "81"; cellCode5 = "82"; cellCode6 = "83";
            cellCode10 = "71"; cellCode11 = "72"; cellCode12 = "73";
            // Empty strings keep these positions from matching any cell in pickMarkerIcon.
            cellCode7  = ""; cellCode8  = ""; cellCode9  = "";
            cellCode13 = ""; cellCode14 = ""; cellCode15 = "";
        }
        else if (operatorCode == 20820)
        {
            operatorName = "ByTel";
            Log.d(logTag,"Bouygues ");
            cellCode1 = "3"; cellCode2 = "4"; cellCode3 = "5";
            cellCode4 = "0"; cellCode5 = "1"; cellCode6 = "2";
            cellCode7 = "6"; cellCode8 = "7"; cellCode9 = "8";
            cellCode10 = "18"; cellCode11= "19"; cellCode12 = "20";
            cellCode13 = "21"; cellCode14 = "22"; cellCode15 = "23";
        } // Bouygues Crozon
        else if (operatorCode == 20821)
        {
            operatorName = "ByTel";
            Log.d(logTag,"Bouygues Crozon ");
            cellCode1 = "9"; cellCode2 = "10"; cellCode3 = "11";
            cellCode4 = "12"; cellCode5 = "13"; cellCode6 = "14";
            cellCode7 = "15"; cellCode8 = "16"; cellCode9 = "17";
            cellCode10 = ""; cellCode11= ""; cellCode12 = "";
            cellCode13 = "27"; cellCode14 = "28"; cellCode15 = "29";
        } else if (operatorCode == 20801) {
            operatorName = "Orange" ;
            Log.d(logTag, "Orange ! ");
            cellCode1 = "1"; cellCode2 = "2"; cellCode3 = "3";
            cellCode4 = "4"; cellCode5 = "5"; cellCode6 = "6";
            cellCode7 = "7"; cellCode8 = "8"; cellCode9 = "9";
            cellCode10 = "10"; cellCode11 = "11"; cellCode12 = "12";
            cellCode13 = "13"; cellCode14 = "14"; cellCode15 = "15";
        }
        else if (operatorCode == 20811) { // pour Crozon
            operatorName = "SFR";
            Log.d(logTag, "SFR Crozon");
            cellCode1 = "12";
            cellCode2 = "13";
            cellCode3 = "14";
            cellCode4 = "9";
            cellCode5 = "10";
            cellCode6 = "11";
            cellCode7 = "15";
            cellCode8 = "16";
            cellCode9 = "17";
            cellCode10 = "";
            cellCode11 = "";
            cellCode12 = "";
            cellCode13 = "";
            cellCode14 = "";
            cellCode15 = "";
        } else {
            operatorName = "SFR";
            cellCode1 = "0"; cellCode2 = "1"; cellCode3 = "2";
            cellCode4 = "3"; cellCode5 = "4"; cellCode6 = "5";
            cellCode7 = "6"; cellCode8 = "7"; cellCode9 = "8";
            cellCode10 = "24"; cellCode11 = "25"; cellCode12 = "26";
            cellCode13 = "18"; cellCode14 = "19"; cellCode15 = "20";
        }
        Log.d(logTag, "oper=" + operatorCode + " -> " + operatorName);
    }

    /**
     *   Sélectionne la deuxième plage de CID
     *   en Zone Blanche, selon l'opérateur choisi
     */
    private void applyZoneConfig(int opCode){
        // Overwrites only cellCode7 to cellCode12, keeping the other nine codes and operatorName
        // from applyOperatorConfig, so it has to run after it, as onStart does. Any code other
        // than the three tested, including 20810, takes the last set.
        if (opCode == 20815) {
            cellCode7  = "3"; cellCode8  = "4"; cellCode9  = "5";
            cellCode10 = "0"; cellCode11 = "1"; cellCode12 = "2";
        }
        else if (opCode == 20820) {
            cellCode7  = "6"; cellCode8  = "7"; cellCode9  = "8";
            cellCode10 = "18"; cellCode11= "19"; cellCode12 = "20";
        }
        else if (opCode == 20801) {
            cellCode7  = "4"; cellCode8  = "5"; cellCode9  = "6";
            cellCode10 = "1"; cellCode11 = "2"; cellCode12 = "3";
        }
        else {  // SFR
            cellCode7  = "106"; cellCode8  = "107"; cellCode9  = "108";
            cellCode10 = "124"; cellCode11= "125"; cellCode12 = "126";
        }
    }


    /**
     * Charge le CSV et insere les marqueurs MLS corresondants
     * aux CID compris dans la plage demandée
     * @return true si le fichier a bien été chargé
     */
    private boolean loadMlsInRange(int opCode, int rangeLow, int rangeHigh)
    {
        // Runs on CidSearchTask's background thread. Markers reach the map through addMlsMarker's
        // posting, and foundCount is read only in onPostExecute.
        int enbNumber, readId, cellNumber;
        double latMls, lonMls;

        // Lit le fichier CSV de MLS correspondant à l'opérateur
        File file = new File(getExternalFilesDir(null), "/Databases/MLS_" + opCode + "_LTE.csv");
        // The file name uses opCode as given, without the remapping done in loadMlsForTac.
        String line = "";
        try {
            FileInputStream fs = new FileInputStream(file.getAbsolutePath());
            BufferedReader reader = new BufferedReader(new InputStreamReader(fs, StandardCharsets.UTF_8));
            // Saute la première ligne qui contient un descriptif
            reader.readLine();
            // Columns used per row: 3 area code, 4 full cell id, 6 longitude, 7 latitude, 9 sample
            // count, 11 and 12 dates formatted by MainActivity.formatDate.
            while ((line = reader.readLine()) != null) {
                // Split découpe les lignes CSV en mots à chaque virgule
                String[] tokens = line.split(",");
                latMls = Double.parseDouble(tokens[7]);
                lonMls = Double.parseDouble(tokens[6]);
                readId = Integer.parseInt(tokens[4]);
                // Splits the cell id into eNB and local cell. For 315909, 315909 / 256 = 1234.02
                // truncates to 1234, and 315909 - 1234*256 = 5, so the row is cell 5 of eNB 1234.
                enbNumber = (int) (readId / 256.0);
                cellNumber = readId - enbNumber * 256;
                // Both bounds are inclusive: a range of 0 to 2 keeps cells 0, 1 and 2. If rangeLow
                // exceeds rangeHigh, nothing matches but the method still returns true.
                if (cellNumber >= rangeLow && cellNumber <= rangeHigh) {
                    foundCount++;
                    // Conversion des dates de création et de mise à jour pour l'infobulle
                    int creaDate = Integer.parseInt(tokens[11]);
                    int updateDate = Integer.parseInt(tokens[12]);
                    String infoBusiness = tokens[9] + " échantillons<br>" + "Créa  " +
                            MainActivity.formatDate(creaDate) + "<br>" + "MàJ  " + MainActivity.formatDate(updateDate);
                    addMlsMarker(latMls, lonMls,"eNB  " + enbNumber + ":" + cellNumber + "\nTAC  " +
                            tokens[3], infoBusiness);
                }
            }
            reader.close();
            // True means the whole file was read, even when no row matched; CidSearchTask then
            // shows foundCount, possibly 0.
            return true;

        } catch (FileNotFoundException e) {
            // A missing file yields false, which CidSearchTask shows as "Fichier manquant".
            Log.e(logTag, "parseMLS : fichier " + "/Databases/MLS_" + opCode + "_LTE.csv" + " manquant");
            return false;
        } catch (IOException ioe) {
            // Read errors also return false, so they show the same missing-file text.
            Log.wtf(logTag, "Erreur reading date on line " + line, ioe);
            ioe.printStackTrace();
            return false;
        }
    }


    /**
     * Charge le CSV et insère les marqueurs MLS du TAC recherché
     * (ou de l'eNB recherché en mode -3)
     */
    private void loadMlsForTac()
    {
        int enbNumber, readId, cellNumber, readTac;
        double latMls, lonMls;
        // Counts and coordinate sums restart from zero on each run. The sums are divided by
        // cidCount later, in TacSearchTask.onPostExecute, not here.
        cidCount = 0;
        meanLat = 0; meanLon = 0;

        // Les codes 20811 et 20821 utilisent les fichiers MLS de 20810 et 20820
        int fileCode = operatorCode;
        if (operatorCode == 20811)
            fileCode = 20810;
        if (operatorCode == 20821)
            fileCode = 20820;

        // Lit le fichier CSV MLS correspondant à l'opérateur
        File file = new File(getExternalFilesDir(null), "/Databases/MLS_" + fileCode + "_LTE.csv");
        String line = "";
        try {
            FileInputStream fs = new FileInputStream(file.getAbsolutePath());
            BufferedReader reader = new BufferedReader(new InputStreamReader(fs, StandardCharsets.UTF_8));
            // Saute la première ligne qui contient un descriptif
            reader.readLine();
            while ((line = reader.readLine()) != null) {
                // Split découpe les lignes CSV en mots à chaque virgule
                String[] tokens = line.split(",");
                latMls = Double.parseDouble(tokens[7]);
                lonMls = Double.parseDouble(tokens[6]);
                readId = Integer.parseInt(tokens[4]);
                readTac = Integer.parseInt(tokens[3]);
                enbNumber = (int) (readId / 256.0);
                cellNumber = readId - enbNumber * 256;
                // In mode -3 the test below compares the eNB number rather than the area code.
                // With enbId 1234, the row with cell id 315909 matches whatever its column 3
                // holds.
                if (searchMode == -3)
                    readTac = enbNumber;
                // Recherche du TAC -- Récupère le nombre de cellules pour
                // calculer le point moyen des CIDs et centrer la carte
                if (readTac == enbId) {
                    Log.v(logTag, "eNB " + enbNumber + ":" + cellNumber + ", TAC " + tokens[3] + ", samples=" + tokens[9]);
                    // Conversion de la date de dernière mise à jour pour l'infobulle
                    int creaDate = Integer.parseInt(tokens[11]);
                    int updateDate = Integer.parseInt(tokens[12]);
                    cidCount++;
                    meanLat += latMls; meanLon += lonMls;

                    // Création des Markers MLS
                    currentMarker = new Marker(mapView);
                    currentMarker.setPosition(new GeoPoint(latMls, lonMls));
                    // Mode -3 colors each marker by its cell number through pickMarkerIcon. Other
                    // modes pass "999", which none of the codes set in applyOperatorConfig or
                    // applyZoneConfig equals, so only column 10 chooses the icon type.
                    if (searchMode == -3) {
                        currentMarker.setIcon(ResourcesCompat.getDrawable(getResources(),
                                pickMarkerIcon(String.valueOf(cellNumber), tokens[10]),null));
                    }
                    else
                        currentMarker.setIcon(ResourcesCompat.getDrawable(getResources(),
                                pickMarkerIcon("999", tokens[10]), null));
                    currentMarker.setAnchor(0.5f, 1.0f);

                    if (searchMode == -3) {
                        currentMarker.setTitle("CID " + cellNumber + "    TAC " + tokens[3]);
                    }
                    else
                        currentMarker.setTitle("eNB  " + enbNumber + ":" + cellNumber);
                    currentMarker.setSnippet(tokens[9] + " échantillons<br>" + "Créa  " + MainActivity.formatDate(creaDate) + "<br>"
                            + "MàJ  " + MainActivity.formatDate(updateDate));
                    // Copied to a final local so the posted lambda adds this row's marker, even
                    // after the next matching row reassigns currentMarker.
                    final Marker marker = currentMarker;
                    // This method runs on a background thread, so the overlay list is changed only
                    // through runOnUiThread.
                    runOnUiThread(() -> mapView.getOverlays().add(marker));
                    currentMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener()
                    {
                        @Override
                        public boolean onMarkerClick(Marker marker, MapView mapView) {
                            if (marker != null) marker.showInfoWindow();
                            return false;
                        }
                    });
                }
            }
            reader.close();
        } catch (FileNotFoundException e) {
            // A missing file only logs; cidCount stays 0, and onPostExecute then falls back to the
            // wide default view.
            Log.e(logTag, "catch FileNotFoundException " + "/Databases/MLS_" + fileCode + "_LTE.csv");
            e.printStackTrace();
        } catch (IOException ioe) {
            Log.wtf(logTag, "Erreur reading date on line " + line, ioe);
            ioe.printStackTrace();
        }
    }


    /**
     * Choisit le type et la couleur des marqueurs
     * @param code : le CID à comparer aux codes de cellules
     * @param type : "o" pour OCID, "p" pour les icônes "rip", sinon MLS
     */
    protected int pickMarkerIcon(String code, String type)
    {
        // Default only; every branch below overwrites it. The code is checked against the first
        // column of cell codes, then the second, then the third, and the first hit picks the
        // color. With operator 20815, "82" equals cellCode5 in the second column and gets mls_s2,
        // or ocid_s2 for type "o".
        int icon = R.drawable.mls;

        if (!code.equals(cellCode1) && !code.equals(cellCode4) && !code.equals(cellCode7) &&
                !code.equals(cellCode10) && !code.equals(cellCode13))
        {
            if (!code.equals(cellCode2) && !code.equals(cellCode5) && !code.equals(cellCode8) &&
                    !code.equals(cellCode11) && !code.equals(cellCode14))
            {
                if (!code.equals(cellCode3) && !code.equals(cellCode6) && !code.equals(cellCode9) &&
                        !code.equals(cellCode12) && !code.equals(cellCode15))
                {
                    // "o" and "p" each select their own drawable set; any other type text,
                    // including an empty column, gets the mls set.
                    if (type.equals("o"))
                        icon = R.drawable.ocid;
                    else if (type.equals("p"))
                        icon = R.drawable.mls_rip;
                    else
                        icon = R.drawable.mls;
                } else {
                    if (type.equals("o"))
                        icon = R.drawable.ocid_s3;
                    else if (type.equals("p"))
                        icon = R.drawable.mls_s3_rip;
                    else
                        icon = R.drawable.mls_s3;
                }
            } else {
                if (type.equals("o"))
                    icon = R.drawable.ocid_s2;
                else if (type.equals("p"))
                    icon = R.drawable.mls_s2_rip;
                else
                    icon = R.drawable.mls_s2;
            }
        } else {
            if (type.equals("o"))
                icon = R.drawable.ocid_s1;
            else if (type.equals("p"))
                icon = R.drawable.mls_s1_rip;
            else
                icon = R.drawable.mls_s1;
        }
        return icon;
    }

    /**
     * Maps a distance to a zoom level: above 1 and below 700 gives 15.5, above 2200 up to 5000
     * gives 13.3, above 5000 up to 9000 gives 12.5, above 9000 gives 11.5. Values of 1 or less and
     * from 700 to 2200 leave the current zoom unchanged. For example, 3000 gives 13.3.
     */
    private void setZoomForDistance(int distance1)
    {
        // Choix du niveau global de zoom de la carte en fonction de la distance
        if (distance1 > 1 && distance1 < 700)
            mapController.setZoom(15.5);

        if (distance1 > 2200 && distance1 <= 5000)
            mapController.setZoom(13.3);

        if (distance1 > 5000 && distance1 <= 9000)
            mapController.setZoom(12.5);

        if (distance1 > 9000)
            mapController.setZoom(11.5);
    }

    /**
     * Adds a slot marker straight to the overlays, so it must be called on the UI thread, as
     * showCidMarkers is. The caller supplies the drawable, unlike addMlsMarker.
     */
    private void addCidMarker(double lat, double lon, String title, String info, int drawable)
    {
        currentMarker = new Marker(mapView);
        currentMarker.setPosition(new GeoPoint(lat, lon));
        currentMarker.setIcon(ResourcesCompat.getDrawable(getResources(), drawable,null));
        currentMarker.setAnchor(0.5f, 1.0f);
        currentMarker.setTitle(title);
        currentMarker.setSnippet(info);
        mapView.getOverlays().add(currentMarker);

        currentMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                if (marker != null) marker.showInfoWindow();
                return false;
            }
        });
    }
    /**
     * Marker for one row of a CID range search, always with the plain mls drawable; only its
     * insertion into the overlays is posted.
     */
    private void addMlsMarker(double lat, double lon, String title, String info)
    {
        currentMarker = new Marker(mapView);
        currentMarker.setPosition(new GeoPoint(lat, lon));
        currentMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.mls,null));
        currentMarker.setAnchor(0.5f, 1.0f);
        currentMarker.setTitle(title);
        currentMarker.setSnippet(info);
        // Called from CidSearchTask's background thread: the map's overlays change on the UI thread.
        final Marker marker = currentMarker;
        runOnUiThread(() -> mapView.getOverlays().add(marker));

        currentMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker, MapView mapView) {
                if (marker != null) marker.showInfoWindow();
                return false;
            }
        });
    }


    /**
     * Affiche les compteurs de CID MLS, LOG et EA Stumbler
     */
    protected void updateCounterText()
    {
        // Rewrites the whole text each call, so it can follow any change to cidCount, logCount or
        // eaCount without duplicating lines.
        displayView.setText(cidCount + " CID MLS");
        if (ignoredLat != 0)
            displayView.append("  +1 CID ignoré");
        if (showLogs) {
            // Singular wording only for exactly one log.
            if (logCount == 1)
                displayView.append("\n" + logCount + " LOG capturé");
            else
                displayView.append("\n" + logCount + " LOG capturés");
        }
        if (showEaStumbler) {
            displayView.append("\n" + eaCount + " CID EA Stumbler");
        }
    }


    /**
     * Affiche les marqueurs des 15 CID et le point moyen MLS
     */
    protected void showCidMarkers()
    {
        // Starts from an empty overlay list plus the scale bar, so a second call (after the layers
        // dialog) does not stack markers. It also blanks the support results and clears anfrLoaded
        // so the support search can run again.
        mapView.getOverlays().clear();
        mapView.getOverlays().add(new ScaleBarOverlay(mapView));
        anfrLoaded = false;
        resultView.setText(""); delta1View.setText(""); delta2View.setText("");
        rhoView.setText(""); displayView.setText("");
        cidCount = 0; emptySlotCount = 0;

        // Every slot follows this pattern. A latitude of 0 counts as empty. Code 20801 gets an
        // empty snippet, and other operators get the band of the slot's group of three. The icon
        // cycles through markerIcon1/2/3.
        if (slotLat1 != 0) {
            if (operatorCode == 20801)
                addCidMarker(slotLat1, slotLon1, "CID : " + cellCode1, "", markerIcon1);
            else addCidMarker(slotLat1, slotLon1, "CID : " + cellCode1, freqBand1 + " MHz", markerIcon1);
        }
        else emptySlotCount++;

        if (slotLat2 != 0) {
            if (operatorCode == 20801)
                addCidMarker(slotLat2, slotLon2, "CID : " + cellCode2,"", markerIcon2);
            else addCidMarker(slotLat2, slotLon2, "CID : " + cellCode2, freqBand1 + " MHz", markerIcon2);
        }
        else emptySlotCount++;

        if (slotLat3 != 0) {
            if (operatorCode == 20801)
                addCidMarker(slotLat3, slotLon3, "CID : " + cellCode3, "", markerIcon3);
            else addCidMarker(slotLat3, slotLon3, "CID : " + cellCode3, freqBand1 + " MHz", markerIcon3);
        }
        else emptySlotCount++;

        if (slotLat4 != 0) {
            if (operatorCode == 20801)
                addCidMarker(slotLat4, slotLon4, "CID : " + cellCode4, "", markerIcon1);
            else addCidMarker(slotLat4, slotLon4, "CID : " + cellCode4, freqBand2 + " MHz", markerIcon1);
        }
        else emptySlotCount++;

        if (slotLat5 != 0) {
            if (operatorCode == 20801)
                addCidMarker(slotLat5, slotLon5, "CID : " + cellCode5, "", markerIcon2);
            else addCidMarker(slotLat5, slotLon5, "CID : " + cellCode5, freqBand2 + " MHz", markerIcon2);
        }
        else emptySlotCount++;

        if (slotLat6 != 0) {
            if (operatorCode == 20801)
                addCidMarker(slotLat6, slotLon6, "CID : " + cellCode6, "", markerIcon3);
            else addCidMarker(slotLat6, slotLon6, "CID : " + cellCode6, freqBand2 + " MHz", markerIcon3);
        }
        else emptySlotCount++;

        if (slotLat7 != 0) {
            if (operatorCode == 20801)
                addCidMarker(slotLat7, slotLon7, "CID : " + cellCode7, "", markerIcon1);
            else addCidMarker(slotLat7, slotLon7, "CID : " + cellCode7, freqBand3 + " MHz", markerIcon1);
        }
        else emptySlotCount++;

        if (slotLat8 != 0) {
            if (operatorCode == 20801)
                addCidMarker(slotLat8, slotLon8, "CID : " + cellCode8, "", markerIcon2);
            else addCidMarker(slotLat8, slotLon8, "CID : " + cellCode8, freqBand3 + " MHz", markerIcon2);
        }
        else emptySlotCount++;

        if (slotLat9 != 0) {
            if (operatorCode == 20801)
                addCidMarker(slotLat9, slotLon9, "CID : " + cellCode9, "", markerIcon3);
            else addCidMarker(slotLat9, slotLon9, "CID : " + cellCode9, freqBand3 + " MHz", markerIcon3);
        }
        else emptySlotCount++;

        if (slotLat10 != 0) {
            if (operatorCode == 20801)
                addCidMarker(slotLat10, slotLon10, "CID : " + cellCode10, "", markerIcon1);
            else addCidMarker(slotLat10, slotLon10, "CID : " + cellCode10, freqBand4 + " MHz", markerIcon1);
        }
        else emptySlotCount++;

        if (slotLat11 != 0) {
            if (operatorCode == 20801)
                addCidMarker(slotLat11, slotLon11, "CID : " + cellCode11, "", markerIcon2);
            else addCidMarker(slotLat11, slotLon11, "CID : " + cellCode11, freqBand4 + " MHz", markerIcon2);
        }
        else emptySlotCount++;

        if (slotLat12 != 0) {
            if (operatorCode == 20801)
                addCidMarker(slotLat12, slotLon12, "CID : " + cellCode12, "", markerIcon3);
            else addCidMarker(slotLat12, slotLon12, "CID : " + cellCode12, freqBand4 + " MHz", markerIcon3);
        }
        else emptySlotCount++;

        if (slotLat13 != 0) {
            if (operatorCode == 20801)
                addCidMarker(slotLat13, slotLon13, "CID : " + cellCode13, "", markerIcon1);
            else addCidMarker(slotLat13, slotLon13, "CID : " + cellCode13, freqBand5 + " MHz", markerIcon1);
        }
        else emptySlotCount++;

        if (slotLat14 != 0) {
            if (operatorCode == 20801)
                addCidMarker(slotLat14, slotLon14, "CID : " + cellCode14, "", markerIcon2);
            else addCidMarker(slotLat14, slotLon14, "CID : " + cellCode14, freqBand5 + " MHz", markerIcon2);
        }
        else emptySlotCount++;

        if (slotLat15 != 0) {
            if (operatorCode == 20801)
                addCidMarker(slotLat15, slotLon15, "CID : " + cellCode15, "", markerIcon3);
            else addCidMarker(slotLat15, slotLon15, "CID : " + cellCode15, freqBand5 + " MHz", markerIcon3);
        }
        else emptySlotCount++;

        // The ignored cell is drawn but stays out of cidCount and out of the mean.
        if (ignoredLat != 0) {
            currentMarker = new Marker(mapView);
            currentMarker.setPosition(new GeoPoint(ignoredLat,
                    ignoredLon));
            currentMarker.setIcon(ResourcesCompat.getDrawable(getResources(), ignoredMarkerIcon,null));
            currentMarker.setAnchor(0.5f, 1.0f);
            currentMarker.setTitle("CID excentré ignoré");
            mapView.getOverlays().add(currentMarker);

            currentMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener()
            {
                @Override
                public boolean onMarkerClick(Marker marker, MapView mapView) {
                    if (marker != null) marker.showInfoWindow();
                    return false;
                }
            });
        }

        // Here cidCount means filled slots, replacing any count left by a previous CSV scan.
        cidCount = 15 - emptySlotCount;
        // Empty slots add 0 to the sums, so dividing by the filled count gives the mean of the
        // filled ones. Slots at 48.1, 48.2 and 48.3 with twelve empty give 144.6 / 3 = 48.2. With
        // all fifteen empty the division is skipped and the previous meanLat/meanLon remain.
        if (emptySlotCount != 15) {
            meanLat = (slotLat1 + slotLat2 + slotLat3 + slotLat4 + slotLat5 +
                    slotLat6 + slotLat7 + slotLat8 + slotLat9 + slotLat10 +
                    slotLat11 + slotLat12 + slotLat13 + slotLat14 + slotLat15) / (15 - emptySlotCount);
            meanLon = (slotLon1 + slotLon2 + slotLon3 + slotLon4 + slotLon5 +
                    slotLon6 + slotLon7 + slotLon8 + slotLon9 + slotLon10 +
                    slotLon11 + slotLon12 + slotLon13 + slotLon14 + slotLon15) / (15 - emptySlotCount);
        }
        // Truncates to five decimals toward negative infinity: 48.853467 becomes 48.85346, and
        // -1.234567 becomes -1.23457.
        meanLat = Math.floor(meanLat * 100000) / 100000d;
        meanLon = Math.floor(meanLon * 100000) / 100000d;

        // Centrage de la carte et ajout du marker point moyen si assez de CID
        mapController.setCenter(new GeoPoint(meanLat, meanLon));
        // The mean marker needs at least two filled slots (emptySlotCount below 14); with a single
        // slot the mean is that slot's own position.
        if (emptySlotCount < 14) {
            meanMarker = new Marker(mapView);
            meanMarker.setPosition(new GeoPoint(meanLat, meanLon));
            meanMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_delete,null));
            meanMarker.setAnchor(0.5f, 0.5f);
            meanMarker.setTitle("Point Moyen MLS");
            mapView.getOverlays().add(meanMarker);
        }
        Log.d(logTag, "latMoy " + meanLat + ", lonMoy " + meanLon);
        // Counters are written last, once cidCount is final.
        updateCounterText();
    }


    /**
     * Affiche la fenêtre des layers pour choisir les CIDs à afficher
     * Relance l'affichage sur click du bouton VALIDER
     */
    public void showLayersDialog()
    {
        // Charge le layout du dialog
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null parent because the AlertDialog supplies the container.
        final View dialogView  = inflater.inflate(R.layout.dialog_rech_carte_layers, null, false);
        final CheckBox hypoCheck    = dialogView.findViewById(R.id.checkBox1);
        final CheckBox logCheck     = dialogView.findViewById(R.id.checkBox2);
        final CheckBox eaCheck      = dialogView.findViewById(R.id.checkBox3);

        // Each toggle writes straight into its field; only VALIDER saves the fields to preferences
        // and rebuilds the map.
        hypoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                showHypothesis = hypoCheck.isChecked();
            }
        });

        logCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                showLogs = logCheck.isChecked();
            }
        });

        eaCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                showEaStumbler = eaCheck.isChecked();
            }
        });

        // The listeners are attached first, so these calls also run them, writing back the same
        // values.
        hypoCheck.setChecked(showHypothesis);
        logCheck.setChecked(showLogs);
        eaCheck.setChecked(showEaStumbler);

        // Affiche la boîte de dialogue
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView)
                .setTitle("Données à afficher")
                .setPositiveButton("VALIDER", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // OnClicked OK, la préférence est enregistrée dans le fichier preferences
                        SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(Activity_Search_Carte.this).edit();
                        // Same keys as those read in onCreate, so the choice also applies on the
                        // next launch.
                        spe.putBoolean("carte_disp_hyp", showHypothesis);
                        spe.putBoolean("carte_disp_log", showLogs);
                        spe.putBoolean("carte_disp_ea", showEaStumbler);
                        spe.apply();
                        dialog.cancel();
                        // Mode -3 rebuilds the map by rescanning the CSV in TacSearchTask; other
                        // modes redraw the stored slots.
                        if (searchMode == -3)
                            new TacSearchTask().execute();
                        else
                            showCidMarkers();
                    }
                })
                .setNegativeButton("ANNULER", null)
                .show();
    }


    /**
     * Recherche des supports ANFR les plus proches, ou signale le fichier ANFR absent
     */
    protected void searchAnfrSupport()
    {
        // The support search runs only when MainActivity.hasVersionInfo() returns true. Otherwise
        // a toast names the expected file for the current operatorName, and any unmatched name
        // gets the 20810 file name. operatorName must already be set by applyOperatorConfig.
        if (MainActivity.hasVersionInfo()) {
            new AnfrSearchTask().execute();
        }
        else if (operatorName.equals("Free"))
            Toast.makeText(this, "Fichier ANFR_1L_20815.csv absent", Toast.LENGTH_LONG).show();
        else if (operatorName.equals("ByTel"))
            Toast.makeText(this, "Fichier ANFR_1L_20820.csv absent", Toast.LENGTH_LONG).show();
        else if (operatorName.equals("Orange"))
            Toast.makeText(this, "Fichier ANFR_1L_20801.csv absent", Toast.LENGTH_LONG).show();
        else
            Toast.makeText(this, "Fichier ANFR_1L_20810.csv absent", Toast.LENGTH_LONG).show();
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the exit animation replaces the default transition.
        overridePendingTransition(R.anim.slide_in_rignt, R.anim.slide_out_right);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving the window. A task that finishes later
        // then sees isShowing false and skips its view updates.
        if (progressDialog !=null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // Inflates the menu holding the ANFR search and layers items handled in
        // onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.acy_search_carte, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.action_search_ANFR:
                // The ANFR search runs at most once per display. AnfrSearchTask sets anfrLoaded
                // and showCidMarkers and TacSearchTask reset it.
                if (searchMode != -1) {	// Ne cherche pas ANFR en mode TAC
                    if (!anfrLoaded) {
                        searchAnfrSupport();
                    }
                } else if (searchMode == -1)
                    Toast.makeText(this, "Fonction indisponible en mode TAC", Toast.LENGTH_SHORT).show();
                return true;

            case R.id.action_layers:
                // In the manual CID mode this item reopens the range dialog instead of the layers
                // dialog; mode -1 gets neither, only a toast.
                if (searchMode == MODE_MANUAL_CID)
                    showCidSearchDialog();
                else if (searchMode != -1)
                    showLayersDialog();
                else Toast.makeText(this, "Fonction indisponible en mode TAC", Toast.LENGTH_SHORT).show();
                return true;

            case android.R.id.home:
                // Up navigation goes through finish so the exit animation plays.
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Permet d'ajuster l'opérateur dynamiquement si zone blanche
     */
    @Override
    protected void onStart()
    {
        // Runs on every start, not only the first, so the tables and map are rebuilt each time the
        // activity comes back to the foreground.
        super.onStart();

        // Codes are reset from the operator first; the range test below may then replace codes 7
        // to 12. Swapping the two steps would lose the zone codes.
        applyOperatorConfig();
        // Si eNodeb compris entre 1031000 et 1047500 => zone blanche détectée
        if (enbId >= 1031000 && enbId <= 1047500 && searchMode != -1) {
            Log.i(logTag, "Zone Blanche détectée");
            // Upper bounds are exclusive and checked in ascending order. 1031000-1033993 uses the
            // 20810 table, up to 1039295 the 20815 table, up to 1040999 the 20820 table, and the
            // rest up to 1047500 the 20801 table. For example, 1035000 selects 20815. Only the
            // codes and title change, not operatorName.
            if (enbId < 1033994){ // SFR
                applyZoneConfig(20810);
                setTitle(enbId  + " ZB SFR");
            } else if (enbId < 1039296) { // Free
                applyZoneConfig(20815);
                setTitle(enbId + " ZB Free");
            }
            else if (enbId < 1041000) { // ByTel
                applyZoneConfig(20820);
                setTitle(enbId + " ZB ByTel");
            }
            else {
                applyZoneConfig(20801);
                setTitle(enbId + " ZB Orange");
            }
        }
        // Dispatch on mode: -1 and -3 scan the CSV in TacSearchTask, MODE_MANUAL_CID asks for a
        // range, and any other value draws the stored slots directly on the UI thread.
        if (searchMode == -1) {
            setTitle("TAC " + enbId);
            new TacSearchTask().execute();
            // Affiche Snackbar pour indiquer que la fonction est dépréciée
            Snackbar.make(findViewById(android.R.id.content),
                    "Fonction dépréciée. Utilisez la recherche par TAC via le site internet",
                    6000).show();
        }
        else if (searchMode == MODE_MANUAL_CID)
            showCidSearchDialog();
        else if (searchMode == -3)
            new TacSearchTask().execute();
        else
            showCidMarkers();
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    /**
     * Alimente la carte avec les CIDs filtrés
     * via un AsyncTask qui lance la fonction loadMlsForTac et ajuste les paramètres
     * de la carte à la position moyenne des CIDs de même TAC
     */
    private class TacSearchTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread: the CSV scan and, in mode -3, the two database counts that
            // updateCounterText shows afterwards.
            loadMlsForTac();
            if (searchMode == -3) {
                CellDatabaseHelper database = CellDatabaseHelper.getInstance(Activity_Search_Carte.this);
                // The journal is queried by operatorName, and the stumbler table by the numeric
                // code derived from it.
                logCount = database.countJournalByOperatorEnb(operatorName, enbId);
                eaCount = database.countStumblerCidsByEnb(MainActivity.operatorCodeFromName(operatorName), enbId);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Overlays are cleared on the UI thread before the background scan starts posting
            // markers. anfrLoaded is reset so the support search can run on the new display.
            progressDialog = ProgressDialog.show(Activity_Search_Carte.this, "Recherche en cours...",
                    "Merci de patienter");
            mapView.getOverlays().clear();
            mapView.getOverlays().add(new ScaleBarOverlay(mapView));
            anfrLoaded = false;
        }

        @Override
        protected void onPostExecute(Void nothing)
        {
            super.onPostExecute(nothing);
            // If the dialog is no longer showing, as after onDestroy, no view is touched.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();

                // Mode -3 shows the three counters; other modes show a single found-count line.
                if (searchMode == - 3)
                    updateCounterText();
                else displayView.setText("TAC " + enbId + " trouvé " + cidCount + " fois");
                // Positionnement de la carte au centre des CIDs si CIDs trouvés
                if (cidCount > 0) {
                    // Turns the sums from loadMlsForTac into the mean: four cells whose latitudes
                    // sum to 193.6 give 48.4.
                    meanLat /= cidCount; meanLon /= cidCount;
                    if (searchMode == -3)
                        mapController.setZoom(13.5);
                    else mapController.setZoom(10);
                    mapController.setCenter(new GeoPoint(meanLat, meanLon));

                    // Ajout du marker point moyen si plus d'un CID
                    if (searchMode == -3 && cidCount > 1) {
                        meanMarker = new Marker(mapView);
                        meanMarker.setPosition(new GeoPoint(meanLat, meanLon));
                        meanMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_delete, null));
                        meanMarker.setAnchor(0.5f, 0.5f);
                        meanMarker.setInfoWindow(null);
                        mapView.getOverlays().add(meanMarker);
                        Log.d(logTag, "latMoy " + meanLat + ", lonMoy " + meanLon);
                    }
                }
                else {
                    // With nothing found, the map falls back to a wide view on a fixed center.
                    mapController.setZoom(6.5);
                    mapController.setCenter(new GeoPoint(46.43, 2.24));
                }
                // Forces a redraw so the posted markers and the new center appear.
                mapView.invalidate();
            }
        }
    }


    /**
     * Recherche, de manière asynchrone, les deux supports ANFR les plus proches
     * du point moyen et les affiche sur la carte avec les distances et ratios
     */
    private class AnfrSearchTask extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void... values)
        {
            // Instancie et peuple le worker ANFR qui calcule la distance
            anfrWorker = new fr.welvaro.enb4g.AnfrSearchTask(Activity_Search_Carte.this);
            anfrWorker.plmn = MainActivity.operatorCodeFromName(operatorName);
            anfrWorker.latitude = meanLat;
            anfrWorker.longitude = meanLon;
            // Lance un thread pour appeler un worker ANFR
            Thread t1 = new Thread(anfrWorker, "T1");
            // join blocks this background thread until the worker ends, so onPostExecute reads
            // finished results. An interruption is swallowed, and the fields are read as they
            // stand.
            t1.start();
            try {
                t1.join();
            } catch (InterruptedException ignored) {}
            Log.d(logTag + " Sortie", String.valueOf(anfrWorker.nearestId) + " " + anfrWorker.nearestName);
            Log.d(logTag + " Sortie", String.valueOf(anfrWorker.nearestLat) + " " + String.valueOf(anfrWorker.nearestLon));
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Affiche le dialog de progression
            progressDialog = ProgressDialog.show(Activity_Search_Carte.this, "Recherche données ANFR...",
                    "Merci de patienter !\n\nRésultat donné à titre indicatif");
        }

        @Override
        protected void onPostExecute(Void nothing) {
            super.onPostExecute(nothing);
            // Skipped entirely if onDestroy already dismissed the dialog.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                // Ajoute le marqueur du point moyen LOG si aucun CID MLS en mode -2
                if (emptySlotCount == 15 && searchMode == -2) {
                    // In mode -2 with all fifteen slots empty, showCidMarkers adds no mean marker,
                    // so one labelled LOG is placed here at the same meanLat/meanLon.
                    meanMarker = new Marker(mapView);
                    meanMarker.setPosition(new GeoPoint(meanLat, meanLon));
                    meanMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_delete, null));
                    meanMarker.setAnchor(0.5f, 0.5f);
                    meanMarker.setTitle("Point Moyen LOG");
                    mapView.getOverlays().add(meanMarker);
                }
                // Nearest support in violet, and the second one below in ocre; each opens its
                // bubble when tapped.
                supportMarker = new Marker(mapView);
                supportMarker.setPosition(new GeoPoint(anfrWorker.nearestLat, anfrWorker.nearestLon));
                supportMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.tower_violet,null));
                supportMarker.setAnchor(0.5f, 1.0f);
                supportMarker.setTitle(String.valueOf(anfrWorker.nearestName));
                supportMarker.setSnippet("Support ANFR #" + anfrWorker.nearestId);
                supportMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener()
                {
                    @Override
                    public boolean onMarkerClick(Marker marker, MapView mapView) {
                        if (marker != null) marker.showInfoWindow();
                        return false;
                    }
                });
                mapView.getOverlays().add(supportMarker);
                resultView.setText("Stations les plus proches :");
                delta1 = anfrWorker.nearestDistanceMeters;
                delta2 = anfrWorker.secondDistance;
                Log.i(logTag, "delta 1=" + delta1 + " delta 2=" + delta2);
                delta1View.setText(anfrWorker.nearestName + "\n" + "δ1" + " = " + delta1 + " mètres");
                // Ratio of the two distances, rounded to two decimals: 900 m over 400 m gives
                // 2.25.
                ratioD2D1 = ((delta2 * 1.0) / delta1);
                ratioD2D1 = Math.round(ratioD2D1 * 100) / 100d;
                // Blocks a second support search until showCidMarkers or TacSearchTask rebuilds
                // the display.
                anfrLoaded = true;
                delta2View.setText(anfrWorker.secondName + "\n" + "δ2" + " = " + anfrWorker.secondDistance + " mètres");
                siteMarker = new Marker(mapView);
                siteMarker.setPosition(new GeoPoint(anfrWorker.secondLat, anfrWorker.secondLon));
                siteMarker.setIcon(ResourcesCompat.getDrawable(getResources(), R.drawable.tower_ocre,null));
                siteMarker.setAnchor(0.5f, 1.0f);
                siteMarker.setTitle(anfrWorker.secondName);
                siteMarker.setSnippet("Support ANFR #" + anfrWorker.secondId);
                mapView.getOverlays().add(siteMarker);
                siteMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener()
                {
                    @Override
                    public boolean onMarkerClick(Marker marker, MapView mapView) {
                        if (marker != null) marker.showInfoWindow();
                        return false;
                    }
                });

                // Calcul du rhô = Delta2 / Frequence
                rhoValue = ((delta2 * 1.0) / refMhz);
                // Rounded to one decimal: 57.86 becomes 57.9.
                rhoValue = Math.round(rhoValue * 10) / 10d;
                Log.i(logTag, "rhô = " + rhoValue + "  Ratio d2/d1 = " + ratioD2D1);
                // Above 100 the rho value is replaced by dashes, while the distance ratio is still
                // shown.
                if (rhoValue > 100.0)
                    rhoView.setText("Rhô = ---    " + " rδ = " + String.valueOf(ratioD2D1));
                else
                    rhoView.setText("Rhô = " + String.valueOf(rhoValue) + "    " + "rδ = " + String.valueOf(ratioD2D1));

                mapView.invalidate();
            }
        }
    }


    /**********************************************************************************************/
    // Recherche CID
    /**********************************************************************************************/
    private void showCidSearchDialog()
    {
        // Builds the manual range dialog, whose choices start one CidSearchTask.
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView  = inflater.inflate(R.layout.dialog_rech_carte_search, null, false);

        final RadioGroup radioGroup1 = dialogView.findViewById(R.id.radioGroup1);
        final RadioButton b00 = dialogView.findViewById(R.id.rb1_0);
        final RadioButton b01 = dialogView.findViewById(R.id.rb1_1);
        final RadioButton b02 = dialogView.findViewById(R.id.rb1_2);
        final RadioButton b03 = dialogView.findViewById(R.id.rb1_3);
        // Init du bouton sur l'opérateur choisi
        final int[] operator = new int[1];
        // The one-element array lets the anonymous listener change the chosen code. It starts from
        // MainActivity.operatorName; if that matches none of the four names, no button is checked
        // and the code stays 0 until one is picked.
        if (MainActivity.operatorName.equals("Orange")) {
            b00.setChecked(true);
            operator[0] = 20801;
        }
        else if (MainActivity.operatorName.equals("SFR"))
        {
            b01.setChecked(true);
            operator[0] = 20810;
        }
        else if (MainActivity.operatorName.equals("Free"))
        {
            b02.setChecked(true);
            operator[0] = 20815;
        }
        else if (MainActivity.operatorName.equals("ByTel"))
        {
            b03.setChecked(true);
            operator[0] = 20820;
        }

        final EditText editText1 = dialogView.findViewById(R.id.editText);
        final EditText editText2 = dialogView.findViewById(R.id.editText2);

        // Gestion des événements sur le RadioButton pour choisir l'opérateur
        radioGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // Any button other than the first three maps to 20820.
                final RadioButton checkedRadioButton = radioGroup1.findViewById(checkedId);
                if (checkedRadioButton.getId() == R.id.rb1_0)
                    operator[0] = 20801;
                else if (checkedRadioButton.getId() == R.id.rb1_1)
                    operator[0] = 20810;
                else if (checkedRadioButton.getId() == R.id.rb1_2)
                    operator[0] = 20815;
                else
                    operator[0] = 20820;
            }
        });

        // Affiche la boîte de dialogue
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView)
                .setTitle("Recherche CID")
                .setIcon(R.drawable.ic_action_monocular)
                .setPositiveButton("Rechercher", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        String search1 = editText1.getText().toString(); // Recherche
                        String search2 = editText2.getText().toString(); // Recherche
                        // Both fields must parse as integers; otherwise only a toast appears and
                        // no search starts. The dialog closes either way.
                        try {
                            int rangeLow = Integer.parseInt(search1);
                            int rangeHigh = Integer.parseInt(search2);
                            new CidSearchTask(operator[0], rangeLow, rangeHigh).execute();
                        } catch (NumberFormatException e) {
                            Toast.makeText(Activity_Search_Carte.this, "NumberFormatException", Toast.LENGTH_SHORT).show();
                        }
                        dialog.cancel();
                    }
                })
                .setNegativeButton("ANNULER", null)
                .show();
    }

    /**
     * Holds the chosen operator code and inclusive cell range; found carries loadMlsInRange's
     * result from the background thread to onPostExecute.
     */
    private class CidSearchTask extends AsyncTask<Void, Void, Void> {
        int opCode, rangeLow, rangeHigh;
        boolean found;
        private CidSearchTask(int opCode, int rangeLow, int rangeHigh) {
            this.opCode = opCode;
            this.rangeLow = rangeLow;
            this.rangeHigh = rangeHigh;
        }

        @Override
        protected Void doInBackground(Void... params) {
            found = loadMlsInRange(opCode, rangeLow, rangeHigh);
            return null;
        }

        @Override
        protected void onPreExecute() {
            setTitle("CID " + rangeLow + "-" + rangeHigh);
            resultView.setText(String.valueOf(opCode));
            // Reset on the UI thread before the background scan starts incrementing it.
            foundCount = 0;
            progressDialog = ProgressDialog.show(Activity_Search_Carte.this, "Recherche en cours...",
                    "Merci de patienter");
            // Clears earlier markers and zooms out to a wide view, since matching cells can lie
            // anywhere in the file.
            mapView.getOverlays().clear();
            mapController.setZoom(6.5);
            mapView.getOverlays().add(new ScaleBarOverlay(mapView));
        }

        @Override
        protected void onPostExecute(Void nothing) {
            super.onPostExecute(nothing);
            progressDialog.dismiss();
            mapView.invalidate();
            // found is false both for a missing file and for a read error, so both show the same
            // text.
            if (found)
                displayView.setText( foundCount + " CID trouvés !");
            else displayView.setText( "Fichier manquant");
        }
    }
}
