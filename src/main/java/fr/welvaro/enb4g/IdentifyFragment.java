/*
 * Runs identification searches for one eNB and records the outcome in the cell database. Each
 * search runs in MethodTask off the UI thread: runMethod clears the current support, the chosen
 * method or nearestSupport fills it through setSupport, and showResult shows Check only for a
 * positive support id. Those support fields are shared by the search, the two save actions and the
 * sheet callbacks, so a save uses whatever the last search or onValidateHypothesis left there. The
 * static identify writes the same records for DiscoverFragment.
 */
package fr.welvaro.enb4g;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.analytics.CellDatabaseHelper;
import app.analytics.IdentifyBottomSheet;
import app.analytics.OperatorConstants;
import app.analytics.ServiceCallback;

/**
 * Analysis / identification page of one eNB, opened by MainActivity.showSearchResults with the
 * arguments mode, oper, eNB, cid, TAC and level. The "+" button runs one search method and shows
 * the support it finds; "Check" saves that support as the identification of the eNB, a long press
 * only as its hypothesis. Nothing is saved before that. The details button opens
 * IdentifyBottomSheet, whose four buttons act through the ServiceCallback methods.
 */
public class IdentifyFragment extends Fragment implements ServiceCallback {

    private final String logTag = "[EA] Fra_Identify  ";

    // page d'origine : 1 radio, 2 voiture, 5 journal, 6 découverte, 7 recherche, 8 collection
    private int mode;
    private int enbId, cellId, tac, level, plmn;
    private String operator;

    private TextView resultView;
    private FloatingActionButton checkButton;
    private ProgressDialog progressDialog;

    // support trouvé par la dernière méthode, -1 si aucun
    private int supportId = -1;
    private String supportName = "";
    private double supportLat, supportLon;
    /**
     * Filled by MethodTask with method 4 for IdentifyBottomSheet; null when the MLS file is
     * missing, unreadable or has no usable row of this eNB.
     */
    private String[][] mlsObservations;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws without a bundle; a missing int key reads as 0.
        Bundle args = requireArguments();
        mode = args.getInt("mode");
        operator = args.getString("oper");
        enbId = args.getInt("eNB");
        cellId = args.getInt("cid");
        tac = args.getInt("TAC");
        level = args.getInt("level");
        // The code derived from the label names the MLS file and is passed to every search.
        plmn = MainActivity.operatorCodeFromName(operator);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        requireActivity().setTitle("Analyse eNB " + enbId);
        return inflater.inflate(R.layout.fragment_identify, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView headerView = view.findViewById(R.id.identify_header);
        resultView = view.findViewById(R.id.identify_result);
        checkButton = view.findViewById(R.id.fabIdentifyCheck);

        // -1 = CID ou TAC inconnu, level < 0 = signal en dBm
        headerView.setText(operator + "  eNB " + enbId + (cellId >= 0 ? ":" + cellId : "")
                + (tac > 0 ? "  TAC " + tac : "") + (level < 0 ? "  " + level + " dBm" : ""));

        view.findViewById(R.id.fabIdentifyAdd).setOnClickListener(v -> showMethods());
        // Method 4 is not a search: it loads the MLS cells and then opens the details sheet.
        view.findViewById(R.id.fabIdentifyInfo).setOnClickListener(v -> new MethodTask().execute(4));
        checkButton.setOnClickListener(v -> saveIdentification());
        // Returning true consumes the long press, so no click follows it.
        checkButton.setOnLongClickListener(v -> {
            saveHypothesis();
            return true;
        });

        // gestion du bouton de retour : retour à la page d'origine
        view.setFocusableInTouchMode(true);
        // The root must hold focus for its key listener to get Back; only ACTION_DOWN is handled,
        // so the release of the same press passes through.
        view.requestFocus();
        view.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                returnToCaller();
                return true;
            } else return false;
        });
    }

    private void returnToCaller() {
        MainActivity activity = (MainActivity) requireActivity();
        // Modes 5, 8, 2 and 6 reopen their own page; 1, 7 and any other value go to the main page
        // with its default menu item.
        if (mode == 5) activity.showJournal(0);
        else if (mode == 8) activity.showJournal(1);
        else if (mode == 2) activity.showFragment(new VoitureFragment());
        else if (mode == 6) activity.showFragment(new DiscoverFragment());
        else {
            activity.showMainPage();
            activity.selectDefaultMenu();
        }
    }

    private void showMethods() {
        CharSequence[] items = {
                "EA+ : données MLS",              // 0 HprAnalytica
                "Position moyenne MLS",           // 1 MlsPositionTask puis AnfrSearchTask
                "Traces TA : supports ANFR",      // 2 TaProcessor
                "Traces TA : position estimée"    // 3 TaAnalyzer puis AnfrSearchTask
        };
        // The item index 0 to 3 goes straight to MethodTask, so the order of items must match the
        // branches of runMethod.
        new AlertDialog.Builder(requireContext())
                .setTitle("Méthode de recherche")
                .setItems(items, (dialog, item) -> new MethodTask().execute(item))
                .show();
    }

    /**
     * Runs a search method (0 to 3) off the UI thread and shows its result, or with 4 reads the MLS
     * cells of the eNB and opens the details sheet.
     */
    private class MethodTask extends AsyncTask<Integer, Void, String> {
        /**
         * Set in doInBackground and read in onPostExecute, which AsyncTask always runs after it.
         */
        private int method;
        private MainActivity activity;

        @Override
        protected void onPreExecute() {
            // Captured on the UI thread before the background step, which uses it for file paths
            // and the application context.
            activity = (MainActivity) requireActivity();
            progressDialog = ProgressDialog.show(activity, "Recherche en cours...", "Merci de patienter");
        }

        @Override
        protected String doInBackground(Integer... params) {
            method = params[0];
            if (method == 4) {
                // Kept in the fragment field rather than returned; showDetails reads it once the
                // task ends.
                mlsObservations = readMlsObservations(activity);
                return null;
            }
            return runMethod(activity.getApplicationContext(), method);
        }

        @Override
        protected void onPostExecute(String text) {
            // Dismissed before the isAdded test, so the dialog closes even when the fragment has
            // left.
            progressDialog.dismiss();
            if (!isAdded()) return;
            if (method == 4) showDetails();
            else showResult(text);
        }
    }

    private String runMethod(Context context, int method) {
        // Reset first, so a method that finds nothing leaves no earlier support and showResult
        // hides Check.
        supportId = -1;
        String text;
        if (method == 0) {
            HprAnalytica hpr = new HprAnalytica(context);
            hpr.plmn = plmn;
            hpr.enbId = enbId;
            hpr.sectorId = cellId;
            hpr.run();
            // seul un matricule > 1 est un résultat, comme pour HypothesisAnalyzer
            if (hpr.supportNumber > 1) {
                setSupport(hpr.supportNumber, hpr.supportLabel, hpr.supportLat, hpr.supportLon);
                text = "EA+ : " + hpr.sampleCount + " CID MLS, δ = " + hpr.supportDistance + " m";
            } else text = "EA+ : " + hpr.supportLabel;
        } else if (method == 1) {
            MlsPositionTask mls = new MlsPositionTask(context);
            mls.enbId = enbId;
            mls.operatorCode = plmn;
            mls.baseType = "MLS";
            mls.isCrozon = new OperatorConstants().isLeaderCell(plmn, enbId, cellId);
            mls.correctionEnabled = true;
            mls.run();
            // Example: 5 cells kept of 8 valid rows gives "MLS : 5 CID retenus sur 8"; the mean
            // position and nearest support are added only when at least one cell was kept.
            text = "MLS : " + mls.cellCount + " CID retenus sur " + mls.validRows;
            if (mls.cellCount > 0)
                text += "\nPosition moyenne " + mls.latMean + ", " + mls.lonMean + nearestSupport(context, mls.latMean, mls.lonMean);
        } else if (method == 2) {
            TaProcessor taProcessor = new TaProcessor(context, plmn, 4, enbId);
            taProcessor.run();
            // Only a positive cell1Id is a support; otherwise cell1Name holds the text shown.
            if (taProcessor.cell1Id > 0) {
                setSupport(taProcessor.cell1Id, taProcessor.cell1Name, taProcessor.lat1, taProcessor.lon1);
                text = "TA : " + taProcessor.pointsUsed + "/" + taProcessor.pointsRead + " points exploités, indice " + taProcessor.taEstimate;
            } else text = "TA : " + taProcessor.cell1Name;
        } else {
            TaAnalyzer taAnalyzer = new TaAnalyzer(plmn, 4, -1, enbId);
            // A latitude of exactly 0 is taken as no estimate, and no support is set.
            if (taAnalyzer.estLat != 0)
                text = "Position TA " + taAnalyzer.estLat + ", " + taAnalyzer.estLon + nearestSupport(context, taAnalyzer.estLat, taAnalyzer.estLon);
            else text = "Position TA : données insuffisantes";
        }
        // Logged after every branch, so -1 here means this method kept no support.
        Log.i(logTag, "eNB " + enbId + " méthode " + method + " -> support #" + supportId);
        return text;
    }

    // le support ANFR le plus proche d'une position devient le résultat
    private String nearestSupport(Context context, double lat, double lon) {
        AnfrSearchTask anfrSearch = new AnfrSearchTask(context);
        anfrSearch.plmn = plmn;
        anfrSearch.latitude = lat;
        anfrSearch.longitude = lon;
        anfrSearch.run();
        // An id of 0 or less sets no support: a negative id shows nearestName on a new line, 0
        // shows the default text.
        if (anfrSearch.nearestId <= 0) return "\n" + (anfrSearch.nearestId < 0 ? anfrSearch.nearestName : "Aucun support ANFR");
        setSupport(anfrSearch.nearestId, anfrSearch.nearestName, anfrSearch.nearestLat, anfrSearch.nearestLon);
        return "\nSupport le plus proche à " + anfrSearch.nearestDistanceMeters + " m";
    }

    private void setSupport(int id, String name, double lat, double lon) {
        supportId = id;
        supportName = name;
        supportLat = lat;
        supportLon = lon;
    }

    private void showResult(String text) {
        // The header line is added only for a real support, so a failed search shows the method
        // text alone.
        if (supportId > 0) text = "Support #" + supportId + "  " + supportName + "\n" + text;
        resultView.setText(text);
        // INVISIBLE keeps the button's place in the layout, unlike GONE.
        checkButton.setVisibility(supportId > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private void saveIdentification() {
        if (supportId <= 0) {
            Toast.makeText(requireContext(), "Aucun support à enregistrer", Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(requireContext(), identify(MainActivity.cellDatabase, operator, enbId, tac,
                supportId, supportName, supportLat, supportLon), Toast.LENGTH_LONG).show();
    }

    /**
     * Saves a support as the identification of an eNB, as the other screens do: a Collection row
     * (Type "4", CID -1), the Journal rows of the eNB flagged 1 with the site name, and the
     * hypotheses of the eNB deleted. Refused when the eNB is already identified or the support
     * already attributed. Returns the message to show.
     */
    static String identify(CellDatabaseHelper db, String op, int enb, int tac, int supportId,
                           String name, double lat, double lon) {
        // A return other than -1 means a matching row exists, and nothing is written.
        if (db.findCollectionId(op, enb, -1) != -1) return "Erreur. eNB " + enb + " déjà identifié";
        if (db.findCollectionId(op, -1, supportId) != -1) return "Erreur. Support " + supportId + " déjà attribué";
        // TAC and coordinates are stored as text, so a TAC of -1 from DiscoverFragment is stored
        // as "-1".
        db.insertCollection("4", op, enb, -1, String.valueOf(tac), String.valueOf(lat), String.valueOf(lon),
                name, supportId, MainActivity.nowSeconds(), 0);
        RadioInfoFragment.updateJournalFlag(op, enb, 1, name);
        // Hypotheses of the eNB are dropped now that it has a confirmed support.
        db.deleteHypothesesByEnb(op, enb);
        return "eNB " + enb + " identifié avec succès !";
    }

    // appui long sur "Check" : le support remplace l'hypothèse de l'eNB
    private void saveHypothesis() {
        CellDatabaseHelper db = MainActivity.cellDatabase;
        // Deleting before inserting leaves one hypothesis per eNB from this screen.
        db.deleteHypothesesByEnb(operator, enbId);
        db.insertHypothesis(4, operator, enbId, 1, tac, supportLat, supportLon, supportName, supportId,
                0, 0, -1, 0, 0, -1, 0, 0, 0, 0);
        Toast.makeText(requireContext(), "Hypothèse enregistrée : support #" + supportId, Toast.LENGTH_SHORT).show();
    }

    // cellules MLS de l'eNB, colonnes lues par IdentifyBottomSheet :
    // CID, cell id, TAC, PCI, lat, lon, samples, création, mise à jour, secteur
    private String[][] readMlsObservations(MainActivity activity) {
        ArrayList<String[]> rows = new ArrayList<>();
        // The file name embeds the plmn, so each operator has its own MLS file under the app's
        // external files directory.
        File file = new File(activity.getExternalFilesDir(null), "/Databases/MLS_" + plmn + "_LTE.csv");
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            String line = reader.readLine(); // en-tête
            while ((line = reader.readLine()) != null) {
                // Lines with fewer than 13 fields are skipped rather than read out of range.
                String[] tokens = line.split(",");
                // mêmes règles que MlsPositionTask : eNB = cell / 256, plus de 2 échantillons
                if (tokens.length > 12 && Integer.parseInt(tokens[4]) / 256 == enbId && Integer.parseInt(tokens[9]) > 2) {
                    // Example: cell 5377 belongs to eNB 21 and gives CID 1.
                    int cid = Integer.parseInt(tokens[4]) % 256;
                    // Fields are reordered into the sheet's columns, with latitude from tokens[7]
                    // and longitude from tokens[6].
                    rows.add(new String[]{String.valueOf(cid), tokens[4], tokens[3], tokens[5], tokens[7], tokens[6],
                            tokens[9], tokens[11], tokens[12], String.valueOf(activity.sectorIndex(plmn, enbId, cid))});
                }
            }
            reader.close();
        } catch (IOException | NumberFormatException e) {
            Log.w(logTag, "Lecture MLS : " + e);
        }
        // null rather than an empty array tells the sheet there are no MLS cells.
        return rows.isEmpty() ? null : rows.toArray(new String[0][]);
    }

    private void showDetails() {
        CellDatabaseHelper db = MainActivity.cellDatabase;
        // Flags of 1 or 0 tell the sheet whether an identification and a hypothesis exist.
        new IdentifyBottomSheet(this, operator, enbId, db.findCollectionId(operator, enbId, -1) > 0 ? 1 : 0,
                db.findHypothesisId(operator, enbId) > 0 ? 1 : 0, MainActivity.mlsFileExists(requireContext(), plmn),
                mlsObservations, db).show(requireActivity().getSupportFragmentManager(), "ModalBottomSheet");
    }

    // bouton 1 : carte des cellules MLS de l'eNB, comme la recherche par eNB
    @Override
    public void onShowMap() {
        Intent intent = new Intent(requireContext(), Activity_Search_Carte.class);
        intent.putExtra("enb", enbId);
        intent.putExtra("count", -3);
        intent.putExtra("operateur", plmn);
        startActivity(intent);
    }

    // bouton 2 : dé-attribuer le support de l'hypothèse, sinon dé-identifier l'eNB
    @Override
    public void onUnidentify() {
        CellDatabaseHelper db = MainActivity.cellDatabase;
        // A hypothesis comes first: when one exists only it is removed, and any identification
        // stays.
        if (db.findHypothesisId(operator, enbId) > 0) {
            db.deleteHypothesesByEnb(operator, enbId);
            Toast.makeText(requireContext(), "Support dé-attribué", Toast.LENGTH_SHORT).show();
        } else {
            // Removes the row found by the same lookup identify checks, then clears the Journal
            // flag identify set.
            db.deleteRowById("Collection", db.findCollectionId(operator, enbId, -1));
            RadioInfoFragment.updateJournalFlag(operator, enbId, 0, "");
            Toast.makeText(requireContext(), "eNB " + enbId + " dé-identifié", Toast.LENGTH_SHORT).show();
        }
    }

    // bouton 3 (hypothèse présente) : valider l'hypothèse comme identification
    @Override
    public void onValidateHypothesis() {
        CellDatabaseHelper db = MainActivity.cellDatabase;
        Cursor cursor = db.queryHypothesisById(db.findHypothesisId(operator, enbId));
        // Positions 6 to 9 hold lat, lon, name and support id, in the same relative order as the
        // insertHypothesis call in saveHypothesis.
        if (cursor.moveToFirst()) setSupport(cursor.getInt(9), cursor.getString(8), cursor.getDouble(6), cursor.getDouble(7));
        cursor.close();
        // With no row found, the support fields keep their last values, and saveIdentification
        // refuses only when that id is not positive.
        saveIdentification();
    }

    // bouton 4 : les méthodes de recherche, comme le bouton "+"
    @Override
    public void onSearchMethods() {
        showMethods();
    }
}
