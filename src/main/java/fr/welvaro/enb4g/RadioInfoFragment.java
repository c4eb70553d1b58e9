/*
 * Shows live radio data for the serving cell, read from static fields of Service_Radio, and lets
 * the user act on it. While the fragment is resumed, a main-thread Handler runs refreshRadioInfo
 * every 900 ms. Each run fills the SIM1 table by radio type, calls showAnalysisStatus for the
 * local site analysis (which calls updateLiveCells), draws the neighbour cells and fills or hides
 * the SIM2 table. Each refresh copies plmn, radioType, enbId, cellId, rsrp and timingAdvance into
 * fields, and the options menu, the TA context menu and the check button read those fields.
 * Confirming a hypothesis writes to MainActivity.cellDatabase and then updates the Service_Radio
 * cache, so the next refresh shows the identified site without a new lookup.
 */
package fr.welvaro.enb4g;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ForegroundColorSpan;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.Arrays;

import app.analytics.OperatorConstants;
import app.band.RadioBands;

/**
 * Several methods cast requireContext() to MainActivity, so this fragment works only inside that
 * activity. The view fields are bound in onViewCreated and must be set before onResume starts the
 * refresh loop.
 */
public class RadioInfoFragment extends Fragment {

    private TextView plmnValue;
    private TextView lacValue;
    private TextView cellIdValue;
    private TextView dbmValue;
    private TextView enbValue;
    private TextView lcidValue;
    private TextView gpsText;
    private TextView pciValue;
    private TextView taValue;
    private TextView snrValue;
    private TextView rsrqValue;
    private TextView statusText;
    private TextView topNoticeText;

    private TextView bandwidthValue;
    private TextView bandwidthHeader;
    private TextView snrHeader;
    private TextView rsrqHeader;
    private TextView nsaRsrpHeader;
    private TextView nsaRsrpValue;

    private TextView plmn2Value;
    private TextView pci2Header;
    private TextView lac2Header;
    private TextView enb2Header;
    private TextView dbm2Header;
    private TextView pci2Value;
    private TextView lac2Value;
    private TextView enb2Value;
    private TextView dbm2Value;

    private TextView simHeader;
    private TextView enbHeader;
    private TextView dbmHeader;
    private TextView simValue;
    private TextView lacHeader;
    private TextView pciHeader;

    private TextView analyticsLine1;
    private TextView analyticsLine2;
    private TextView analyticsLine3;
    private TextView liveSummaryText;
    private TextView liveCellsText;
    private TextView analyticsTitle;
    private TextView liveTitle;

    private TextView neighbourCellsTitle;
    private TextView neighbourCellsText;

    private TextView baseTitle;
    private TextView baseSuffixTitle;
    private FloatingActionButton checkButton;

    /**
     * Log tag used by the Log.i and Log.d calls in confirmHypothesis.
     */
    private final String logTag = "[EA] Fra_Main      ";

    // Variables pour les info des cellules
    private boolean darkMode;
    /**
     * These fields hold the serving-cell values from the last refresh. enbId and cellId are
     * derived from the cell id: id / 256 and the remainder for LTE, or MainActivity.splitCellId
     * for NR. enbId and rsrp are set to 0 for any other radio type and when there is no network,
     * so openCellMenu and the search action stay disabled then, and confirmHypothesis leaves the
     * service cache alone.
     */
    private int cellId;
    private int plmn;
    private int enbId;
    private int rsrp;
    private int timingAdvance;
    private int radioType; // type d'info indiquée par le service

    /**
     * Created in onResume on the main looper so that refreshTask can touch views. It stays null
     * until the first onResume, which is why onPause checks it.
     */
    private Handler refreshHandler;
    /**
     * The enbId for which the analytics lines were last cleared and the search status set. A
     * different enbId marks a newly seen eNB. It is reset to 0 in onStop, for non-LTE/NR types,
     * when there is no network and for unsupported operators, so the next LTE refresh treats the
     * eNB as new again.
     */
    private int lastEnbId = 0;

    /**
     * Delay between two refreshes. onResume schedules the first run after 200 ms.
     */
    private final int refreshDelayMs = 900;

    /**
     * The task reschedules itself at the end of each run. The loop therefore continues until
     * onPause removes the pending callback.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {

            refreshRadioInfo();

            // Copied after refreshRadioInfo has run. If that method found GPS disabled and set the
            // service text to "Désactivé", the same tick already shows it in gpsText.
            if (Service_Radio.statusText != null) {
                gpsText.setText(Service_Radio.statusText);
            }

            refreshHandler.postDelayed(this, refreshDelayMs);

        }

    };




    /**
     * Shows one header line and one line of cells for each row of bandTable. Row index 0 to 4
     * sets the header label, and any higher index gets "??". -1 marks an empty slot. If the table
     * is null, the previous text stays on screen.
     */
    private void updateLiveCells() {

        StringBuilder builder = new StringBuilder();

        if (MainActivity.bandTable == null) {
            return;
        }

        liveCellsText.setText("");
        String allSections = "";

        // Headers go to allSections and cell lists go to builder, row by row. A row gets both a
        // header and a trailing newline only when its slot 0 is filled, which keeps line k of the
        // summary beside line k of the cell list.
        for (int i=0; i<MainActivity.bandTable.length; i++) {
            if (MainActivity.bandTable[i][0] != -1) {

                if (i == 0) {
                    allSections = allSections + "700 MHz  CID\n";
                } else {
                    if (i == 1) {
                        allSections = allSections + "800 MHz  CID\n";
                    } else {
                        if (i == 2) {
                            allSections = allSections + "1800 MHz  CID\n";
                        } else {
                            if (i == 3) {
                                allSections = allSections + "2100 MHz  CID\n";
                            } else {
                                if (i == 4) {
                                    allSections = allSections + "2600 MHz  CID\n";
                                } else {
                                    allSections = allSections + "?? MHz  CID\n";
                                }
                            }
                        }
                    }
                }
            }

            // Reads 15 slots per row, so each row of bandTable and channelTable needs at
            // least 15 entries.
            for (int j=0; j<15; j++) {
                if (MainActivity.bandTable[i][j] != -1) {
                    builder.append(MainActivity.bandTable[i][j]).append(" (");

                    // The channelTable value is shown in parentheses: a negative value as the
                    // number itself, a value above 2 as "Ø", and 0 to 2 as "?". For example,
                    // bandTable row 1 = {123, 456, -1, ...} with channelTable row 1 = {-95, 5,
                    // ...} gives the header "800 MHz  CID" and the cell text "123 (-95),  456 (Ø),
                    // " before trimming.
                    int rsrp = MainActivity.channelTable[i][j];
                    if (rsrp<0) {
                        builder.append(rsrp);
                    } else {
                        if (rsrp > 2) {
                            builder.append("Ø");
                        } else {
                            builder.append("?");
                        }
                    }
                    builder.append("),  ");
                }
            }

            // Supprimer la virgule en trop
            if (MainActivity.bandTable[i][0] != -1) {
                // Each entry ends with "),  ", so length-3 is the last comma. "456 (Ø),  " becomes
                // "456 (Ø)  " and then gets a newline. This only runs for rows whose slot 0 is
                // filled. Those are the same rows that received a header, and their builder text
                // always ends with an entry.
                builder.deleteCharAt(builder.length()-3);
                builder.append("\n");
            }
        }

        // Drops the newline after the last header so the summary has no trailing empty line. The
        // cell list keeps its final newline.
        if (allSections.endsWith("\n")) { allSections = allSections.substring(0, allSections.length() -1); }
        liveSummaryText.setText(allSections);

        liveCellsText.setText(builder);
    }


    /**
     * Rebuilds neighbourCellsText from Service_Radio.infoText with one styled span per line, and
     * highlights the 4G line whose third whitespace-separated field equals tPci, the serving PCI.
     * A line that starts with "4G" needs at least three fields. A highlighted line needs at least
     * 11 characters for the bold span below.
     */
    private void showNeighbourCells(final int tPci){

        String[] rawText;
        String[] lineFields;

        neighbourCellsText.setText("");

        rawText = Service_Radio.infoText.split("\n");
        for (int i=0; i<rawText.length; i++) {

            String line=rawText[i];
            // When a line starts with whitespace, the regex split gives an empty first field, so
            // that line matches none of the "4G", "-" or "3G" tests.
            lineFields = line.split("\\s+");

            SpannableString text = new SpannableString(line);

            if (lineFields[0].equals("4G") && lineFields[2].equals(String.valueOf(tPci))) {

                // ajouter une couleur à une ligne
                if (darkMode) {
                    text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccentNight)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } else {
                    text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.analyticsColor)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // mettre des caractères en gras
                text.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 8, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            }

            // lignes commençant par un tiret : texte réduit et décalé
            if (lineFields[0].equals("-")) {
                text.setSpan(new RelativeSizeSpan(0.8f), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Combined with the 0.8 size span, this draws these lines smaller and raised by 80
                // percent of the font ascent (see BaselineShiftSpan).
                text.setSpan(new BaselineShiftSpan(), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // colorer les cellules 3G en gris
            if (lineFields[0].equals("3G")) {
                // A line starting with "3G" cannot also match the 4G test, so it only gets the
                // grey colour.
                text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(requireContext(), R.color.half_black)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            neighbourCellsText.append(text);
            // saut de ligne sauf pour la dernière ligne
            if (i<rawText.length-1) {
                neighbourCellsText.append("\n");
            }

        }

    }

    /**
     * Chooses the base title from the four PLMN codes listed and falls back to "Base NM". It is
     * called by refreshRadioInfo for a new eNB on these four codes, and by showAnalysisStatus when
     * cellStatus is above 1.
     */
    private void setBaseName() {

        if (plmn == 20810) {
            baseTitle.setText("Base eNB Mobile");
        } else if (plmn == 20820) {
            baseTitle.setText("Base BTRNC");
        } else if (plmn == 20815) {
            baseTitle.setText("Base RNC Mobile");
        } else if (plmn == 20801) {
            baseTitle.setText("Base Agrubase.net");
        } else {
            baseTitle.setText("Base NM");
        }
    }

    /**
     * Raises text by adding a fraction of the paint's ascent to baselineShift. TextPaint.ascent()
     * is negative, so the baseline moves up: with an ascent of -20 px and a scale of 0.8, the
     * shift grows by -16 and the text rises 16 px. The same shift is applied when measuring and
     * when drawing, so line layout matches what is drawn. The class is static and holds no
     * reference to the fragment.
     */
    public static class BaselineShiftSpan extends MetricAffectingSpan {

        float scale = 0.8f;

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.baselineShift += (int) (tp.ascent() * scale);
        }

        @Override
        public void updateMeasureState(TextPaint tp) {
            tp.baselineShift += (int) (tp.ascent() * scale);
        }

    }

    /**
     * Sets Flag and NOM on the Journal rows of one eNB, and also clears EM when flag is 0. The
     * method is static and only needs MainActivity.cellDatabase. confirmHypothesis calls it with
     * flag 1 and the site name. Which rows match depends on the eNB range and the operator string,
     * as described below.
     */
    static void updateJournalFlag(String tOp, long eNB, int flag, String eNbName){

        String whereClause;
        SQLiteDatabase dbW = MainActivity.cellDatabase.getWritableDatabase();

        // prise en compte du double-numérotage
        if (eNB >= 1031000 && eNB <= 1047500) {
            whereClause = "eNB=" + eNB;
        } else {

            // For this operator string one site can be stored under several numbers. myEnb is
            // first raised to the highest form, and the clause then matches myEnb, myEnb - 400000
            // and myEnb - 100000.
            if (tOp.equals("Free")) {
                // Free est un cas particulier par le numérotage des eNB -> voir clause where
                int myEnb = (int) eNB;

                if (eNB < 400000 & eNB > 300000) {
                    // cas particulier : cet eNB est une copie d'un autre numéro
                    myEnb = myEnb + 100000;
                }

                if (eNB < 100000 & eNB > 1000) {
                    // cas particulier : cet eNB est une copie d'un autre numéro
                    myEnb = myEnb + 400000;
                }

                // Examples of the three matched numbers: 350000 gives myEnb 450000 and matches
                // 450000, 50000 and 350000. 5000 gives myEnb 405000 and matches 405000, 5000 and
                // 305000. 450000 stays as it is and matches the same three numbers as 350000.
                whereClause = "(eNB=" + myEnb + " OR eNB=" + (myEnb - 400000) + " OR eNB=" + (myEnb - 100000) + ")" +
                        " AND OP='" + tOp + "'";

            } else {
                // All other operators match the exact eNB together with the operator.
                whereClause = "eNB=" + eNB + 	" AND OP='" + tOp + "'";
            }
        }

        ContentValues values = new ContentValues();
        values.put("Flag", flag);
        values.put("NOM", eNbName);

        // EM is written only when the flag goes back to 0; for any other flag the stored EM is
        // kept.
        if (flag == 0) {
            values.put("EM", 0);
        }

        // The number of updated rows is not checked. If no row matches, the table is left
        // unchanged.
        dbW.update("Journal", values, whereClause, null);

    }


    /**
     * Needs an LTE or NR radio type, a TA above 0 and not Integer.MAX_VALUE, and a GPS latitude
     * other than 0; otherwise it only shows a toast. TaSearchTask gets the PLMN, the TA and the
     * position. Its result and ta fields are read only after run() has returned on the worker
     * thread.
     */
    private void searchTimingAdvance() {

        if ( (radioType != TelephonyManager.NETWORK_TYPE_LTE && radioType != TelephonyManager.NETWORK_TYPE_NR)
                || timingAdvance == Integer.MAX_VALUE
                || timingAdvance <= 0
                || Service_Radio.gpsLat == 0){

            Toast.makeText(getContext(), "Aucune donnée à analyser", Toast.LENGTH_SHORT).show();

        } else {

            // The service coordinates are narrowed from double to float for the task.
            TaSearchTask taSearch = new TaSearchTask(requireContext(), plmn, timingAdvance, (float) Service_Radio.gpsLat, (float) Service_Radio.gpsLon);
            // On attend la fin du thread avant d'afficher le résultat
            new Thread(() -> {
                // The search runs on this thread, not on the UI thread of the menu callback.
                taSearch.run();

                // The result is shown on the UI thread. The fragment may have been detached or
                // hidden while the search ran. requireContext() and requireActivity() would throw
                // if it were detached.
                new Handler(Looper.getMainLooper()).post(() -> {
                    // If the fragment is detached or hidden by the time the search ends, the
                    // result is dropped and nothing is shown.
                    if (isAdded() && isVisible()) {

                        // An empty result string means no site was found within the TA area.
                        if (taSearch.result.length() > 0) {

                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireContext())
                                    .setTitle("Recherche TA " + taSearch.ta)
                                    .setMessage(taSearch.result)
                                    .setPositiveButton("Fermer", null);
                            alertDialog.show();

                        } else {

                            // The snackbar is anchored on the activity's content view, so it does
                            // not depend on this fragment's layout.
                            Snackbar snackbar = Snackbar.make(requireActivity().findViewById(android.R.id.content),
                                    "Aucun support trouvé dans la zone", Snackbar.LENGTH_SHORT);
                            snackbar.show();

                        }

                    }
                });
            }, "TA").start();


        }

    }



    /**
     * Shows the same nine views that hideAnalyticsViews hides, so the two methods must be changed
     * together. refreshRadioInfo calls this on every LTE or NR refresh, and calls the hide method
     * for other types and when there is no network.
     */
    private void showAnalyticsViews() {

        baseTitle.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);
        analyticsTitle.setVisibility(View.VISIBLE);
        analyticsLine1.setVisibility(View.VISIBLE);
        analyticsLine2.setVisibility(View.VISIBLE);
        analyticsLine3.setVisibility(View.VISIBLE);
        liveTitle.setVisibility(View.VISIBLE);
        liveSummaryText.setVisibility(View.VISIBLE);
        liveCellsText.setVisibility(View.VISIBLE);

    }

    /**
     * The views use GONE, not INVISIBLE, so the table below moves up. The no-network branch can
     * make statusText visible again right after this call, to show the location warning.
     */
    private void hideAnalyticsViews() {

        baseTitle.setVisibility(View.GONE);
        statusText.setVisibility(View.GONE);
        analyticsTitle.setVisibility(View.GONE);
        analyticsLine1.setVisibility(View.GONE);
        analyticsLine2.setVisibility(View.GONE);
        analyticsLine3.setVisibility(View.GONE);
        liveSummaryText.setVisibility(View.GONE);
        liveTitle.setVisibility(View.GONE);
        liveCellsText.setVisibility(View.GONE);

    }

    /**
     * Uses the same checks as searchTimingAdvance and also needs a positive cell id in
     * cellInfo[0]. It then stores one row through insertStumbler: data type 4 for LTE or 5 for NR,
     * the PLMN, the cell id, the position, the RSRP, cellInfo[6] (the ARFCN slot), the current
     * time in seconds and the TA as text.
     */
    private void saveTimingAdvanceTrace() {

        if (timingAdvance == Integer.MAX_VALUE
                || timingAdvance <= 0
                || (radioType != TelephonyManager.NETWORK_TYPE_LTE && radioType != TelephonyManager.NETWORK_TYPE_NR)
                || Service_Radio.cellInfo[0] <= 0
                || Service_Radio.gpsLat == 0) {

            Toast.makeText(getContext(), "Aucun point TA disponible", Toast.LENGTH_SHORT).show();

        } else {

            int tDataType = 4;

            if (radioType == TelephonyManager.NETWORK_TYPE_NR) {
                tDataType = 5;
            }

            MainActivity.cellDatabase.insertStumbler(tDataType, plmn, Service_Radio.cellInfo[0], Service_Radio.gpsLat, Service_Radio.gpsLon,
                    rsrp, Service_Radio.cellInfo[6], MainActivity.nowSeconds(), String.valueOf(timingAdvance));

            Snackbar snackbar = Snackbar.make(requireActivity().findViewById(android.R.id.content), "Trace enregistrée", Snackbar.LENGTH_SHORT);
            snackbar.show();

        }

    }

    /**
     * Opens the context menu registered on taValue only when a TA point can be used: enbId above
     * 0, a TA above 0 and not Integer.MAX_VALUE, and a GPS fix. enbId is 0 for non-LTE/NR types,
     * so a tap does nothing there.
     */
    private void openCellMenu(View v){
        if (enbId > 0 && timingAdvance != Integer.MAX_VALUE && timingAdvance > 0 && Service_Radio.gpsLat != 0) {
            requireActivity().openContextMenu(v);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Inflated with the activity's MenuInflater. Its two items are handled in
        // onContextItemSelected.
        MenuInflater menuInflater = requireActivity().getMenuInflater();
        menuInflater.inflate(R.menu.fra_main_contextual, menu);
    }


    /**
     * Returns true for every item, so no context selection is passed further. Unknown ids do
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case R.id.main_context_search:

                searchTimingAdvance();
                break;

            case R.id.main_context_save:

                saveTimingAdvanceTrace();
                break;

            default:
            }

        return true;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Required so that onOptionsItemSelected receives the toolbar items.
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Sets the activity title again each time this view is created.
        requireActivity().setTitle(getString(R.string.app_name));

        return inflater.inflate(R.layout.fragment_main, container, false);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * action_search needs an LTE radio type and enbId above 0. It opens MainActivity's search
     * results with the operator label, the eNB, the cell id, the TAC (cellInfo[1]) and the RSRP
     * (cellInfo[4]), and returns true. action_alti checks, in this order, eco mode, the internet
     * connection, the main operator and a located site, then opens the altimeter or asks for
     * consent. It does not return true, so it falls through to the super call like any other item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_search) {

            if (radioType == TelephonyManager.NETWORK_TYPE_LTE && enbId > 0) {

                MainActivity activity = (MainActivity) requireContext();
                activity.showSearchResults(1, MainActivity.operatorLabel(plmn), enbId, cellId,
                        Service_Radio.cellInfo[1], Service_Radio.cellInfo[4]);

            } else {

                Snackbar snackbar = Snackbar.make(requireActivity().findViewById(android.R.id.content),
                        "Aucun eNB à analyser\nÊtes-vous connecté en 4G ou 5G NSA ?", Snackbar.LENGTH_LONG);
                snackbar.show();

            }

            return true;
        }

        if (item.getItemId() == R.id.action_alti) {

            if (MainActivity.ecoMode) {

                Snackbar snackbar = Snackbar.make(requireActivity().findViewById(android.R.id.content),
                        "Fonction indisponible en mode ECO", Snackbar.LENGTH_LONG);
                snackbar.show();

            } else if (!((MainActivity) requireContext()).isNetworkConnected()) {

                Snackbar snackbar = Snackbar.make(requireActivity().findViewById(android.R.id.content),
                        "Aucune connexion internet.\nVérifiez les paramètres réseau", Snackbar.LENGTH_LONG);
                snackbar.show();

            } else if (!MainActivity.isMainOperator(plmn)) {

                Toast.makeText(getContext(), "Fonction indisponible", Toast.LENGTH_SHORT).show();

            } else if (enbId > 0 && Service_Radio.analysisStage >= 0 && Service_Radio.towerLat != 0) {

                // demande d'accord avant le partage de position
                if (MainActivity.sharePosAltiOk) {
                    // A located site here means enbId above 0, analysisStage 0 or higher and a
                    // non-zero tower latitude. Consent is asked until MainActivity.sharePosAltiOk
                    // is true. showPrivacyDialog sets and stores it only when its box is ticked.
                    openAltimeter();
                } else {
                    showPrivacyDialog();
                }

            } else {

                Toast.makeText(getContext(), "Aucun support à analyser", Toast.LENGTH_SHORT).show();

            }

        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * Turns a stored hypothesis into a confirmed collection entry. The steps run in this order:
     * check the eNB is not in the collection yet, read the hypothesis row, check its support id is
     * not assigned yet, insert, call sendRadioCommand, set the journal flag to 1 with the site
     * name, delete the eNB's hypotheses, and update the service cache if the eNB is still the
     * serving one. An eNB or support that is already present gives an error toast and writes
     * nothing. An empty cursor does nothing.
     */
    protected void confirmHypothesis(String operator, int eNB, int id_sql) {

        String okMsg;
        int supportId;

        // Vérifier si cet eNB n'a pas déjà été identifié
        if (MainActivity.cellDatabase.findCollectionId(operator, eNB, -1) == -1) {

            // Columns used: 5 goes to insertCollection, 6 and 7 are latitude and longitude, 8 is the
            // site name and 9 is the support id. Column 9 is read both as an int and as a string.
            Cursor curseurHypo = MainActivity.cellDatabase.queryHypothesisById(id_sql); // cols 6 et 7 : gps
            if (curseurHypo.moveToFirst()) {

                okMsg = "eNB " + eNB + " identifié avec succès !";
                String nomSite = curseurHypo.getString(8);
                supportId = curseurHypo.getInt(9);

                // Looks the support id up with the eNB argument set to -1. Any match means the
                // support already belongs to a collection entry of this operator.
                if (MainActivity.cellDatabase.findCollectionId(operator, -1, supportId) != -1) {

                    // ce support est déjà attribué
                    Toast.makeText(requireContext(), "Erreur. Support " + supportId + " déjà attribué", Toast.LENGTH_LONG).show();

                } else {

                    double lat = curseurHypo.getDouble(6);
                    double lon = curseurHypo.getDouble(7);

                    // Latitude and longitude are passed as strings, and column 5 of the hypothesis
                    // row is passed through unchanged.
                    MainActivity.cellDatabase.insertCollection("4", operator, eNB, -1, curseurHypo.getString(5)
                            , String.valueOf(lat), String.valueOf(lon), nomSite, supportId, MainActivity.nowSeconds(), 0);
                    Toast.makeText(requireContext(), okMsg, Toast.LENGTH_SHORT).show();

                    String message = "eNB " + eNB + " -> Validation Hypothèse. SQL Hyp ID=" + id_sql
                            + " (" + operator + ") Support #" + curseurHypo.getString(9);
                    Log.i(logTag, message);

                    MainActivity.sendRadioCommand(eNB);

                    // mettre à jour le journal
                    updateJournalFlag(operator, eNB, 1, nomSite);

                    // supprimer les hypothèses inutiles
                    MainActivity.cellDatabase.deleteHypothesesByEnb(operator, eNB);

                    // si l'eNB en cours correspond à cet eNB ou un de ses "doublons"
                    int eNbFree1 = -2;
                    int eNbFree2 = -2;
                    // For this operator string the confirmed eNB may be served under numbers
                    // 100000 or 400000 lower, so both are compared with enbId below. For other
                    // operators both stay at -2.
                    if (operator.equals("Free")) {
                        eNbFree1 = eNB - 100000;
                        eNbFree2 = eNB - 400000;
                    }

                    // rsrp is 0 outside LTE/NR because refreshRadioInfo resets it, and a
                    // non-negative value means there is no reading. In those cases the service
                    // cache is not touched.
                    if ( Service_Radio.cellInfo == null || rsrp >= 0) {

                        //Si pas de données radio on arrête ici

                    } else if ( eNB == enbId || eNbFree1 == enbId || eNbFree2 == enbId ) {

                        Log.d(logTag, "eNB " + eNB + " toujours connecté. Mise à jour du cache.");
                        // Puts the service cache into the "identified locally" state
                        // (analysisStage 0) right away, so the next refresh shows the new site
                        // without a new lookup.
                        Service_Radio.opName = nomSite;
                        Service_Radio.towerLat = lat;
                        Service_Radio.towerLon = lon;
                        Service_Radio.rawLabel = "";
                        Service_Radio.analysisStage = 0;
                        Service_Radio.bandLabel = "Support #" + supportId + " attribué";
                        Service_Radio.labelDisplay = Service_Radio.bandLabel;

                    }

                }

            }
            // The cursor is closed on every path that opened it, including when the support was
            // already assigned.
            curseurHypo.close();

        } else {

            Toast.makeText(requireContext(), "Erreur. eNB " + eNB + " déjà identifié", Toast.LENGTH_LONG).show();

        }
    }


    /**
     * Starts the refresh loop 200 ms later, marks the fragment active for MainActivity, fills the
     * SIM cell, reads the dark-mode flag and builds the notice list. The check button starts
     * invisible until showAnalysisStatus shows it.
     */
    @Override
    public void onResume() {

        super.onResume();

        ((MainActivity) requireContext()).selectDefaultMenu();

        // Hidden here so that a button left visible from the previous session does not act on
        // stale enbId and plmn values before the first refresh.
        checkButton.setVisibility(View.INVISIBLE);

        MainActivity.radioFragmentActive = true;

        // A new Handler is created on each resume. onPause removes the callback from it, so only
        // one refresh chain is pending at a time.
        refreshHandler = new Handler(Looper.getMainLooper());
        refreshHandler.postDelayed(refreshTask, 200);

        // "00000" marks an absent SIM and "99999" an unsupported MCC/MNC. In dual-SIM mode the SIM
        // shown follows simSlot.
        if (!MainActivity.dualSim && MainActivity.sim0Code.equals("00000")) {

            // SIM absente
            simValue.setText("Absente");
            simHeader.setText("SIM");

        } else if (MainActivity.sim0Code.equals("99999")) {

            // MccMnc non pris en charge
            simValue.setText("n/a");

        } else if (MainActivity.dualSim) {

            // en DS [DualSIM] on affiche des infos spécifiques
            if (MainActivity.simSlot == 0) {
                // Dual-SIM with sim0Code "99999" never reaches this point, because the previous
                // branch has already shown "n/a" and left the header as it was.
                simHeader.setText("SIM1");
                if (MainActivity.sim0Code.equals("00000")) {
                    simValue.setText("Absente");
                } else {
                    simValue.setText(MainActivity.sim0Code);
                }
            } else {
                simHeader.setText("SIM2");
                if (MainActivity.sim1Code.equals("00000")) {
                    simValue.setText("Absente");
                } else {
                    simValue.setText(MainActivity.sim1Code);
                }
            }

        } else {

            simHeader.setText("SIM");
            simValue.setText(MainActivity.sim0Code);

        }

        // The flag comes from a string resource compared with "true", so its value follows
        // whichever resource set is active.
        if (getString(R.string.isDarkModeEnabled).equals("true")) {
            darkMode = true;
        } else {
            darkMode = false;
        }

        // on affiche les points nécessitant une correction
        if (MainActivity.screenOffMode < 1 && MainActivity.notificationsGranted && MainActivity.radioAcqDelayMs >= 55) {
            // The notice is hidden only when all three settings are fine: screenOffMode below 1,
            // notifications granted and a radio delay of at least 55 ms.
            topNoticeText.setVisibility(View.GONE);
        } else {
            topNoticeText.setVisibility(View.VISIBLE);
            // A newline is written only before an item that follows another one. For example,
            // notifications missing plus a low delay gives two lines with one newline between
            // them.
            topNoticeText.setText("");

            if (MainActivity.screenOffMode >= 1) {
                topNoticeText.append("• Données radio indisponibles quand l'écran est éteint");
            }

            if (!MainActivity.notificationsGranted) {
                if (MainActivity.screenOffMode >= 1) {
                    topNoticeText.append("\n");
                }
                topNoticeText.append("• La notification de l'appli n'est pas affichée");
            }

            if (MainActivity.radioAcqDelayMs < 55) {
                if (MainActivity.screenOffMode >= 1 || !MainActivity.notificationsGranted) {
                    topNoticeText.append("\n");
                }
                topNoticeText.append("• Délai radio réglé sur une valeur très basse");
            }
        }

    }

    /**
     * Stops the loop and marks the fragment inactive for MainActivity. refreshHandler is null if
     * onPause comes before any onResume.
     */
    @Override
    public void onPause() {
        super.onPause();

        MainActivity.radioFragmentActive = false;

        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshTask);
        }

    }

    /**
     * The keep-screen-on flag is added only when noStandBy is set, but onStop clears it in every
     * case.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Écran qui ne s'éteint jamais
        if (MainActivity.noStandBy) {
            requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Setting lastEnbId to 0 makes the first LTE refresh after a restart clear the analytics lines
     * and set the search status again. It also releases the portrait lock set in onViewCreated.
     */
    @Override
    public void onStop(){

        super.onStop();

        lastEnbId = 0;
        statusText.setText("");
        analyticsLine1.setText("");
        analyticsLine2.setText("");
        analyticsLine3.setText("");

        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

    }

    /**
     * Binds every view field, locks portrait orientation, wires the check button and sets up the
     * TA context menu. requireView() returns the view passed in here, since onCreateView has
     * already returned it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        //On récupère les differents elements graphiques de notre UI -> ligne supérieure
        plmnValue = requireView().findViewById(R.id.PLMN_textView);
        simHeader = requireView().findViewById(R.id.sim_header);
        dbmHeader = requireView().findViewById(R.id.dbm_header);
        lacHeader = requireView().findViewById(R.id.lac_header);
        enbHeader = requireView().findViewById(R.id.enb_header);
        pciHeader = requireView().findViewById(R.id.pci_header);
        enbValue = requireView().findViewById(R.id.enb_textView);
        cellIdValue = requireView().findViewById(R.id.textView);
        lacValue = requireView().findViewById(R.id.lac_textView);
        lcidValue = requireView().findViewById(R.id.lcid_textView);
        dbmValue = requireView().findViewById(R.id.dbm_textView);
        simValue = requireView().findViewById(R.id.sim_textView);
        pciValue = requireView().findViewById(R.id.pci_textView);
        rsrqHeader = requireView().findViewById(R.id.rsrq_header);
        rsrqValue = requireView().findViewById(R.id.rsrq_textView);
        taValue = requireView().findViewById(R.id.ta_textView);
        bandwidthHeader = requireView().findViewById(R.id.bw_header);
        bandwidthValue =  requireView().findViewById(R.id.textViewBw);
        snrHeader = requireView().findViewById(R.id.snr_header);
        snrValue = requireView().findViewById(R.id.snr_textView);
        nsaRsrpHeader = requireView().findViewById(R.id.nsa_rsrp_header);
        nsaRsrpValue = requireView().findViewById(R.id.nsa_rsrp_textView);

        //Deuxieme Sim
        plmn2Value = requireView().findViewById(R.id.PLMN_textView_2);
        lac2Header = requireView().findViewById(R.id.lac_header_2);
        pci2Header = requireView().findViewById(R.id.pci_header_2);
        lac2Value = requireView().findViewById(R.id.lac_textView_2);
        pci2Value = requireView().findViewById(R.id.pci_textView_2);
        enb2Header = requireView().findViewById(R.id.enb_header_2);
        dbm2Header = requireView().findViewById(R.id.dbm_header_2);
        enb2Value = requireView().findViewById(R.id.enb_textView_2);
        dbm2Value = requireView().findViewById(R.id.dbm_textView_2);

        // entre les 2 tableaux
        statusText = requireView().findViewById(R.id.textView3);
        baseTitle = requireView().findViewById(R.id.headTitle_base);
        baseSuffixTitle = requireView().findViewById(R.id.headTitle_base_suffix);
        gpsText = requireView().findViewById(R.id.gps_textView);
        analyticsLine1 = requireView().findViewById(R.id.textView_analytics);
        analyticsLine2 = requireView().findViewById(R.id.textView_analytics2);
        analyticsLine3 = requireView().findViewById(R.id.textView_analytics3);
        liveSummaryText = requireView().findViewById(R.id.textView_live);
        liveCellsText = requireView().findViewById(R.id.textView_live2);
        liveTitle = requireView().findViewById(R.id.headTitle_live);
        checkButton = requireView().findViewById(R.id.fabCheck);
        analyticsTitle = requireView().findViewById(R.id.headTitle_analytics);

        // en dessous du 2è tableau
        neighbourCellsTitle = requireView().findViewById(R.id.headTitle_nbcells);
        neighbourCellsText = requireView().findViewById(R.id.textView_neigb);

        // demande d'informations
        topNoticeText = requireView().findViewById(R.id.textViewTop);

        // Released in onStop, and applied again only when the view is recreated.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // For PLMN 20815, the eNB sent for confirmation is raised to its highest number:
                // 350000 becomes 450000, 5000 becomes 405000, and other values stay as they are.
                // For other PLMNs enbId is sent unchanged.
                int myEnb = enbId;

                // cas particulier du double-numérotage
                if (plmn == 20815) {
                    if (enbId < 400000 & enbId > 300000) {
                        // cas particulier : cet eNB est une copie d'un autre numéro
                        myEnb = enbId + 100000;
                    }

                    if (enbId < 100000 & enbId > 1000) {
                        // cas particulier : cet eNB est une copie d'un autre numéro
                        myEnb = enbId + 400000;
                    }
                }

                // Uses the values from the last refresh. The button is only visible when
                // showAnalysisStatus found LTE with neighbour info.
                confirmIdentification(MainActivity.operatorLabel(plmn), myEnb);

            }
        });

        // registerForContextMenu also opens the menu on a long press, without the checks in
        // openCellMenu. searchTimingAdvance and saveTimingAdvanceTrace repeat their own checks
        // before acting.
        registerForContextMenu(taValue);
        taValue.setOnClickListener(v -> openCellMenu(v));

    }



    /**
     * Looks up a hypothesis for the operator and eNB. An id above 0 opens a confirmation dialog
     * whose "Valider" button runs confirmHypothesis with that id; otherwise only a toast is shown.
     * The id is read once, before the dialog opens.
     */
    public void confirmIdentification(final String tOp, final int pEnb){

        AlertDialog.Builder alertDialog;

        final int hypothesisId = MainActivity.cellDatabase.findHypothesisId(tOp, pEnb);

        if (hypothesisId > 0) {

            // message
            alertDialog = new AlertDialog.Builder(requireContext())
                .setTitle("Identifier ?")
                .setMessage("Confirmez cette action seulement si vous êtes sûr à 100%.\n\n" +
                        "Ceci va ajouter l'eNB " + pEnb + " dans la collection" +
                        " et l'appli le considérera comme identifié.")
                .setIcon(R.drawable.ic_action_add_task)
                .setPositiveButton("Valider", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        confirmHypothesis(tOp, pEnb, hypothesisId);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("Annuler", null);
            alertDialog.show();

        } else {

            Toast.makeText(requireContext(), "Pas de données disponibles", Toast.LENGTH_SHORT).show();

        }

    }

    public void showPrivacyDialog() {

        // The dialog's custom view is inflated without a parent and then passed to the builder
        // with setView.
        final View bindingView = getLayoutInflater().inflate(R.layout.dialog_privacy, null, false);

        // A one-element array lets the checkbox lambda and the "Oui" listener share a flag that
        // can change, which a plain local variable captured by both could not.
        final boolean[] checked = new boolean[1];
        CheckBox optionCheckBox = bindingView.findViewById(R.id.checkBoxP);
        optionCheckBox.setOnCheckedChangeListener((compoundButton, b) -> checked[0] = b);

        TextView textMessage = bindingView.findViewById(R.id.textViewP);
        textMessage.setText(getString(R.string.exp_confi_alti));

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireContext())
                .setView(bindingView)
                .setTitle("Profil altimétrique")
				.setIcon(R.drawable.ic_action_info)
				.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// "Oui" opens the altimeter whether or not the box is ticked. The box only
						// makes the consent last, in MainActivity.sharePosAltiOk and under the
						// "sharePosAltiOk" key of the default preferences, so the dialog is not
						// shown again.
						if (checked[0]) {

							MainActivity.sharePosAltiOk = true;

							// maj préférence...
							SharedPreferences defaultPreference = PreferenceManager.getDefaultSharedPreferences(requireContext());
							SharedPreferences.Editor editor = defaultPreference.edit();
							editor.putBoolean("sharePosAltiOk", true);
							editor.apply();

						}

						openAltimeter();
					}
				})
				.setNegativeButton("Non", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// "Non" only shows a toast; nothing is stored.
						Toast.makeText(getContext(), "Action interrompue", Toast.LENGTH_SHORT).show();
					}
				});

            alertDialog.show();

    }

    /**
     * Starts Activity_Altimeter with mode 0, a height from MainActivity.lookupHeight for the
     * current PLMN and Service_Radio.supportId, and the tower position as lat1 and lon1. Callers
     * check beforehand that towerLat is not 0.
     */
    private void openAltimeter() {

        Intent intent = new Intent(getContext(), Activity_Altimeter.class);

        intent.putExtra("mode", 0);
        intent.putExtra("haut", MainActivity.lookupHeight(getContext(), plmn, Service_Radio.supportId));
        intent.putExtra("lat1", Service_Radio.towerLat);
        intent.putExtra("lon1", Service_Radio.towerLon);
        startActivity(intent);

    }

    // fonction principale -- les données radio affichées viennent du service

    protected void refreshRadioInfo() {

        // Main refresh. It reads Service_Radio.cellInfo once into locals and fields, then takes
        // one of these branches: cellInfo null (service stopped), radio type 0 or less (starting
        // or no network), LTE, NR, or any other type (fields cleared, plus extra data for UMTS and
        // EDGE). The SIM2 table is handled afterwards, on every path except the service-stopped
        // one.
        long enbLcidLong;
        int tac;
        int pci;
        int nsaDbm = Integer.MAX_VALUE;
        int lteRsrq;
        int uarfcn = 0;

        // Valeurs spécifiques à la SIM2
        int lteEnb;
        int lteCid;
        int ltePci;

        // si le service n'est pas arrêté
        if (Service_Radio.cellInfo != null) {

            // On récupère les infos envoyées par le Service Radio
            enbLcidLong = Service_Radio.cellInfo[0];
            // cellInfo slots: 0 cell id, 1 TAC/LAC, 2 radio type, 3 PLMN, 4 RSRP/RSCP/RXL, 5
            // PCI/PSC/BSIC, 6 ARFCN, 7 RSRQ, 8 bandwidth, 9 TA, 10 SNR, 11 passed to networkTypeName,
            // 12 NSA 5G dBm. Integer.MAX_VALUE means unavailable. The array needs at least 13
            // entries.
            tac = Service_Radio.cellInfo[1];
            radioType = Service_Radio.cellInfo[2];
            plmn = Service_Radio.cellInfo[3];
            rsrp = Service_Radio.cellInfo[4];
            pci = Service_Radio.cellInfo[5];
            uarfcn = Service_Radio.cellInfo[6];
            lteRsrq = Service_Radio.cellInfo[7];
            timingAdvance = Service_Radio.cellInfo[9];
            int snr = Service_Radio.cellInfo[10];
            nsaDbm = Service_Radio.cellInfo[12];


            // Called before the radio-type branches and with radioType before the PLMN check below
            // can set it to 0. For a new LTE eNB, the "Recherche..." text set further down
            // replaces the status it writes on the same tick.
            showAnalysisStatus(enbLcidLong, radioType);

            // neighbour cells
            if (Service_Radio.infoText.length() > 1) {

                neighbourCellsTitle.setText("Cellules voisines");
                showNeighbourCells(pci);

            } else {

                neighbourCellsTitle.setText("");
                neighbourCellsText.setText("");

            }

            if (radioType > 0) {

                lcidValue.setText(String.valueOf(enbLcidLong));

                //LAC when available
                if (tac != Integer.MAX_VALUE) {

                    lacValue.setText(String.valueOf(tac));

                } else {

                    lacValue.setText("n/a");

                }

                // A PLMN of 0 or less with a radio type shows "Connexion restreinte". radioType is
                // set to 0 so the branches below take the generic one, which clears the cell
                // fields and leaves this PLMN text in place.
                if (plmn <= 0) {
                    plmnValue.setText("Connexion restreinte");
                    statusText.setText("");
                    radioType = 0;
                } else {

                    if (radioType == TelephonyManager.NETWORK_TYPE_LTE) {

                        //on ajoute la bande LTE
                        if (uarfcn == -1) {

                            plmnValue.setText(MainActivity.operatorLabel(plmn) + " • " + MainActivity.networkTypeName(radioType, Service_Radio.cellInfo[11]));

                        } else {

                            // la variable bande peut être vide si l'uarfcn enregistré est erroné
                            String bande = RadioBands.lteBand(uarfcn);

                            if (bande.length() > 0) {

                                bande = " • " + bande;

                            }

                            plmnValue.setText(MainActivity.operatorLabel(plmn) + " • " + MainActivity.networkTypeName(radioType, Service_Radio.cellInfo[11]) + bande);

                        }

                    } else if (radioType == TelephonyManager.NETWORK_TYPE_NR) {

                        // ajout bande NR
                        String bande = RadioBands.nrBand(uarfcn);

                        if (bande.length() > 0) {
                            bande = " • " + bande;
                        }

                        plmnValue.setText(MainActivity.operatorLabel(plmn) + " • " + MainActivity.networkTypeName(radioType, Service_Radio.cellInfo[11]) + bande);

                    } else {

                        plmnValue.setText(MainActivity.operatorLabel(plmn) + " • " + MainActivity.networkTypeName(radioType, Service_Radio.cellInfo[11]));

                    }

                    if (MainActivity.showWrenchIcon && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Clé à molette (code U+1F527) : 128296
                        plmnValue.setText(new String(Character.toChars(128296)) + " " + plmnValue.getText());
                    }

                }

                // The default TA colour is set again on every refresh. The accent colour below is
                // applied only for a non-zero TA with a GPS fix, which matches the case where a
                // tap on the TA opens the menu.
                if (darkMode) {
                    taValue.setTextColor(ContextCompat.getColor(requireContext(), R.color.ulight_grey));
                } else {
                    taValue.setTextColor(ContextCompat.getColor(requireContext(), R.color.black));
                }

                if (radioType == TelephonyManager.NETWORK_TYPE_LTE) {

                    // The LTE cell id splits into eNB = id / 256 and cell = the remainder. For
                    // example, 20000001 gives eNB 78125 and cell 1, since 78125 × 256 = 20000000.
                    enbId = (int) (enbLcidLong / 256);
                    cellId = (int) (enbLcidLong - enbId * 256);

                    byte sector;

                    // The sector is found by modulo with the PCI for PLMN 20801 when cellInfo[11]
                    // is not 3, and for PLMN 34001. Otherwise it is found from the PLMN, eNB and
                    // cell id. A result of 0 or less adds nothing to the PLMN line.
                    if ( (plmn == 20801 && Service_Radio.cellInfo[11] != 3) || plmn == 34001) {
                        sector = ((MainActivity) requireContext()).sectorIndexByModulo(MainActivity.shortList, pci, cellId);
                    } else {
                        sector = ((MainActivity) requireContext()).sectorIndex(plmn, enbId, cellId);
                    }

                    if (sector > 0) {
                        plmnValue.append(" • S" + sector);
                    }

                    lacHeader.setText("TAC");
                    enbHeader.setText("eNB");
                    dbmHeader.setText("RSRP");

                    pciHeader.setText("PCI");
                    rsrqHeader.setVisibility(View.VISIBLE);

                    enbValue.setText(String.valueOf(enbId));
                    cellIdValue.setText(String.valueOf(cellId));

                    // on affiche les infos d'analyse
                    showAnalyticsViews();

                    // largeur de bande affichée seulement si disponible
                    if (Service_Radio.cellInfo[8] != Integer.MAX_VALUE && Service_Radio.cellInfo[8] != 0) {
                        bandwidthValue.setText(Service_Radio.cellInfo[8] + " MHz");
                        bandwidthHeader.setVisibility(View.VISIBLE);
                        bandwidthValue.setVisibility(View.VISIBLE);
                    } else {
                        bandwidthValue.setText("");
                        bandwidthHeader.setVisibility(View.GONE);
                        bandwidthValue.setVisibility(View.GONE);
                    }

                    if (rsrp < 0) {
                        dbmValue.setText(rsrp + " dBm");
                    } else {
                        dbmValue.setText("n/a");
                    }

                    if (lteRsrq != Integer.MAX_VALUE) {
                        rsrqHeader.setVisibility(View.VISIBLE);
                        rsrqValue.setText(lteRsrq + " dB");
                    } else {
                        rsrqHeader.setVisibility(View.GONE);
                        rsrqValue.setText("");
                    }

                    // A TA of 0 is shown on its own. Any other available value gets
                    // MainActivity.formatDistance in parentheses.
                    if (timingAdvance != Integer.MAX_VALUE) {

                        if (timingAdvance == 0) {

                            taValue.setText(String.valueOf(timingAdvance));

                        } else {

                            taValue.setText(timingAdvance + "  (" + MainActivity.formatDistance(timingAdvance) + ")");

                            // on indique que le TA est localisable
                            if (Service_Radio.gpsLat != 0)
                                if (darkMode) {
                                    taValue.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorAccentNight_alt));
                                } else {
                                    taValue.setTextColor(ContextCompat.getColor(requireContext(), R.color.analyticsColor));
                                }
                        }

                    } else {
                        taValue.setText("n/a");
                    }

                    if (pci != Integer.MAX_VALUE) {
                        pciValue.setText(String.valueOf(pci));
                    } else {
                        pciValue.setText("n/a");
                    }

                    // SNR
                    if (snr != Integer.MAX_VALUE) {

                        snrValue.setText(snr + " dB");
                        snrHeader.setVisibility(View.VISIBLE);
                        snrValue.setVisibility(View.VISIBLE);

                    } else {

                        snrHeader.setVisibility(View.GONE);
                        snrValue.setVisibility(View.GONE);

                    }

                    // 5G NSA uniquement
                    if (nsaDbm != Integer.MAX_VALUE) {

                        nsaRsrpHeader.setVisibility(View.VISIBLE);
                        nsaRsrpValue.setVisibility(View.VISIBLE);

                        dbmValue.append(" (4G)");
                        nsaRsrpValue.setText(nsaDbm + " dBm (5G)");

                    } else {

                        nsaRsrpHeader.setVisibility(View.GONE);
                        nsaRsrpValue.setVisibility(View.GONE);

                    }


                    // nouvel eNB : on relance la recherche
                    if (enbId != lastEnbId) {

                        lastEnbId = enbId;

                        if (enbId > 1) {

                            //on reset les champs texte pour que l'info précédente ne reste pas affichée
                            analyticsLine1.setText("");
                            analyticsLine2.setText("");
                            analyticsLine3.setText("");

                            // For these four PLMNs the status colour is left as showAnalysisStatus
                            // last set it, and the base title comes from setBaseName.
                            if (plmn == 20801 || plmn == 20810 || plmn == 20815 || plmn == 20820) {

                                statusText.setText("Recherche...");

                                setBaseName();

                            } else {

                                // Other codes in OperatorConstants.knownNetworkCodes get a green
                                // search status and the generic base title.
                                if (Arrays.asList(OperatorConstants.knownNetworkCodes).contains(plmn)) {

                                    statusText.setText("Recherche...");

                                    statusText.setTextColor(Color.parseColor("#00a16a"));

                                    baseTitle.setText("Base NM");

                                } else {

                                    //l'opérateur n'est pas pris en charge
                                    statusText.setText("Opérateur non pris en charge");
                                    analyticsLine1.setText("Available only in France");

                                    //pour forcer un check à chaque fois
                                    lastEnbId = 0;

                                    //titre bases
                                    baseTitle.setText("Base");

                                }

                            }

                        }

                    }

                } else if (radioType == TelephonyManager.NETWORK_TYPE_NR) { // 5G NR

                    // For NR the id from lcidPair, when present, replaces cellInfo[0] both for
                    // display and for the gNB/cell split.
                    if (Service_Radio.lcidPair != null) {

                    	enbLcidLong = Service_Radio.lcidPair[0];
                    	lcidValue.setText(String.valueOf(enbLcidLong));

                    }

                    // The split depends on MainActivity.gnbOffset, so the gNB and cell shown
                    // change with that setting.
                    Integer[] ids5G = MainActivity.splitCellId(enbLcidLong, MainActivity.gnbOffset);
                    // splitCellId returns the gNB in index 0 and the cell in index 1.
                    enbId = ids5G[0];
                    cellId = ids5G[1];

                    // les éléments affichés dans le tableau

                    lacHeader.setText("TAC");
                    enbHeader.setText("gNB");
                    dbmHeader.setText("RSRP");
                    pciHeader.setText("PCI");

                    // NR always shows the TA as "n/a", but timingAdvance is still read from
                    // cellInfo[9] and is what the TA search and trace actions use.
                    taValue.setText("n/a");
                    bandwidthHeader.setVisibility(View.GONE);
                    bandwidthValue.setVisibility(View.GONE);

                    // on affiche les valeurs
                    enbValue.setText(String.valueOf(enbId));
                    cellIdValue.setText(String.valueOf(cellId));

                    showAnalyticsViews();

                    if (pci != Integer.MAX_VALUE) {
                        pciValue.setText(String.valueOf(pci));
                    } else {
                        pciValue.setText("n/a");
                    }

                    if (rsrp < 0) {
                        dbmValue.setText(rsrp + " dBm");
                    } else {
                        dbmValue.setText("n/a");
                    }

                    if (lteRsrq != Integer.MAX_VALUE) {
                        rsrqHeader.setVisibility(View.VISIBLE);
                        rsrqValue.setText(lteRsrq + " dB");
                    } else {
                        rsrqHeader.setVisibility(View.GONE);
                        rsrqValue.setText("");
                    }

                    // SNR
                    if (snr != Integer.MAX_VALUE) {

                        snrValue.setText(snr + " dB");
                        snrHeader.setVisibility(View.VISIBLE);
                        snrValue.setVisibility(View.VISIBLE);

                    } else {

                        snrHeader.setVisibility(View.GONE);
                        snrValue.setVisibility(View.GONE);

                    }

                } else {    // Non radio LTE

                    // Any other radio type clears the LTE/NR fields and hides the analysis views.
                    // After this branch rsrp is set to 0, so later checks treat the cell as having
                    // no LTE/NR reading.
                    lastEnbId = 0;
                    enbId = 0;

                    lacHeader.setText("LAC");
                    enbValue.setText("");
                    cellIdValue.setText("");
                    pciValue.setText("");
                    taValue.setText("n/a");
                    bandwidthValue.setText("");
                    snrValue.setText("");
                    rsrqValue.setText("");
                    dbmValue.setText("");
                    statusText.setText("");

                    analyticsLine1.setText("");
                    analyticsLine2.setText("");
                    analyticsLine3.setText("");
                    liveSummaryText.setText("");
                    liveCellsText.setText("");

                    bandwidthHeader.setVisibility(View.GONE);
                    bandwidthValue.setVisibility(View.GONE);
                    snrHeader.setVisibility(View.GONE);
                    snrValue.setVisibility(View.GONE);
                    rsrqHeader.setVisibility(View.GONE);
                    nsaRsrpValue.setVisibility(View.GONE);
                    nsaRsrpHeader.setVisibility(View.GONE);

                    checkButton.setVisibility(View.INVISIBLE);
                    hideAnalyticsViews();

                    // Quelques infos complémentaires
                    if (radioType == TelephonyManager.NETWORK_TYPE_UMTS) {    // UMTS

                        //ajout de la bande si elle est disponible
                        if (uarfcn > 0) {

                            String bande = RadioBands.umtsBand(uarfcn);

                            if (bande.length() > 0) {
                                plmnValue.append(" • " + bande);
                            }
                        }


                        // en UMTS, on donne le RNC
                        enbHeader.setText("RNC");
                        dbmHeader.setText("RSCP");
                        if (rsrp < 0) {
                            dbmValue.setText(rsrp + " dBm");
                        } else {
                            dbmValue.setText("n/a");
                        }

                        pciHeader.setText("PSC");

                        // Primary Scrambling Code
                        if (pci != Integer.MAX_VALUE) {
                            pciValue.setText(String.valueOf(pci));
                        } else {
                            pciValue.setText("n/a");
                        }

                        // The UMTS id splits into RNC = id / 65536 and cell = the remainder. For
                        // example, 1310730 gives RNC 20 and cell 10. The local tac is reused for
                        // the cell id, and lacValue keeps the value set above.
                        int tRnc = (int) (enbLcidLong / 65536);
                        tac = (int) (enbLcidLong - tRnc * 65536);
                        enbValue.setText(String.valueOf(tRnc));
                        cellIdValue.setText(String.valueOf(tac));

                    } else if (radioType == TelephonyManager.NETWORK_TYPE_EDGE) {    // en GSM, on change un peu l'affichage

                        // In GSM the ARFCN goes in the eNB column under the header "RF", and the
                        // full cell id goes in the cell column.
                        if (uarfcn > 0) {
                            plmnValue.append(" • " + RadioBands.gsmBand(uarfcn));
                            enbValue.setText(String.valueOf(uarfcn));
                        } else {
                            enbValue.setText("n/a");
                        }

                        // If the TA is Integer.MAX_VALUE, the "n/a" set a few lines up stays.
                        if (timingAdvance != Integer.MAX_VALUE) {
                            taValue.setText(String.valueOf(timingAdvance));
                        }

                        dbmHeader.setText("RXL");

                        if (rsrp < 0) {
                            dbmValue.setText(rsrp + " dBm");
                        } else {
                            dbmValue.setText("n/a");
                        }

                        enbHeader.setText("RF");

                        cellIdValue.setText(String.valueOf(enbLcidLong));

                        //Mettre le BSIC dans pciValue
                        pciHeader.setText("BSIC");

                        if (pci != Integer.MAX_VALUE) {
                            pciValue.setText(String.valueOf(pci));
                        } else {
                            pciValue.setText("n/a");
                        }

                    }

                    // Raz du rsrp hors LTE / NR
                    rsrp = 0;

                }

            } else {    // si numType =  -1 ou 0

                // With no radio type, enbId and rsrp are set to 0 so the TA menu, the search
                // action and the cache update in confirmHypothesis stay disabled. A PLMN of -4
                // shows the starting text instead of "Aucun réseau !".
                lastEnbId = 0;
                enbId = 0;
                rsrp = 0;

                if (plmn == -4) {
                    plmnValue.setText("Démarrage...");
                } else {
                    plmnValue.setText("Aucun réseau !");
                }

                lacHeader.setText("LAC");
                enbValue.setText("");
                cellIdValue.setText("");
                lacValue.setText("");
                lcidValue.setText("");
                dbmValue.setText("");
                statusText.setText("");
                analyticsLine1.setText("");
                analyticsLine2.setText("");
                analyticsLine3.setText("");
                liveSummaryText.setText("");
                liveCellsText.setText("");

                rsrqValue.setText("");
                dbmValue.setText("");
                pciValue.setText("");
                taValue.setText("");
                bandwidthValue.setText("");
                snrValue.setText("");

                nsaRsrpValue.setVisibility(View.GONE);
                nsaRsrpHeader.setVisibility(View.GONE);

                checkButton.setVisibility(View.INVISIBLE);
                hideAnalyticsViews();

                //si le GPS est désactivé, on affiche un message ad hoc
                LocationManager service = (LocationManager) requireContext().getSystemService(Context.LOCATION_SERVICE);
                // Only checked when no radio type is reported. If GPS is disabled, statusText is
                // made visible again after hideAnalyticsViews, and the service status becomes
                // "Désactivé", which refreshTask copies into gpsText.
                boolean enabled = service.isProviderEnabled(LocationManager.GPS_PROVIDER);

                if (!enabled) {

                    Service_Radio.statusText = "Désactivé";

                    statusText.setVisibility(View.VISIBLE);
                    statusText.setTextColor(ContextCompat.getColor(requireContext(), R.color.rougeEA));
                    statusText.setText("Depuis Android 8.1 la localisation doit être activée pour permettre la lecture des info radio");

                }

            }

            //affichage tableau SIM2
            if (MainActivity.dualSim && Service_Radio.lteInfo != null && Service_Radio.lteInfo[2] > 0 && Service_Radio.lteInfo[3] > 0) {

                // SIM2 rows are shown only in dual-SIM mode, with lteInfo present and both its
                // radio type (slot 2) and PLMN (slot 3) above 0. Its slots are read here like
                // cellInfo: 0 cell id, 1 TAC/LAC, 4 signal, 5 PCI/PSC/BSIC, 6 ARFCN, 11 passed to
                // networkTypeName.
                plmn2Value.setVisibility(View.VISIBLE);
                pci2Header.setVisibility(View.VISIBLE);
                lac2Header.setVisibility(View.VISIBLE);
                enb2Header.setVisibility(View.VISIBLE);
                dbm2Header.setVisibility(View.VISIBLE);
                pci2Value.setVisibility(View.VISIBLE);
                lac2Value.setVisibility(View.VISIBLE);
                enb2Value.setVisibility(View.VISIBLE);
                dbm2Value.setVisibility(View.VISIBLE);

                // -4 here is the SIM1 PLMN. While SIM1 reports the starting state, SIM2 shows it
                // too and its values are cleared.
                if (plmn == -4) {

                    plmn2Value.setText("Démarrage...");

                    enb2Value.setText("");
                    pci2Value.setText("");
                    lac2Value.setText("");
                    dbm2Value.setText("");

                } else {

                    String operateur = MainActivity.operatorLabel(Service_Radio.lteInfo[3]) + " • " + MainActivity.networkTypeName(Service_Radio.lteInfo[2], Service_Radio.lteInfo[11]);

                    if (MainActivity.showWrenchIcon && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        // Clé à molette (code U+1F527) : 128296
                        operateur = new String(Character.toChars(128296)) + " " + operateur;
                    }

                    plmn2Value.setText(operateur);

                    lac2Value.setText(String.valueOf(Service_Radio.lteInfo[1]));

                    // As for SIM1, only a negative signal value is shown in dBm; zero or above
                    // shows "n/a".
                    if (Service_Radio.lteInfo[4] < 0) {
                        dbm2Value.setText(Service_Radio.lteInfo[4] + " dBm");
                    } else {
                        dbm2Value.setText("n/a");
                    }

                    //Si on est en LTE sur SIM2
                    if (Service_Radio.lteInfo[2] == TelephonyManager.NETWORK_TYPE_LTE) {

                        int uarfcn_ds = Service_Radio.lteInfo[6];

                        // affichage de la bande correspondant à l'ARFCN
                        if (uarfcn_ds > 0 && plmn != -4) {

                            String bande = RadioBands.lteBand(uarfcn_ds);

                            if (bande.length() > 0) {
                                plmn2Value.append(" • " + bande);
                            }
                        }

                        // lteEnb gets the value / 256 and lteCid the remainder, shown as "a:b".
                        // For example 12345678 is shown as "48225:78".
                        lteEnb = Service_Radio.lteInfo[0] / 256;
                        lteCid = Service_Radio.lteInfo[0] - lteEnb * 256;

                        if (plmn != -4) {
                            int sector = ((MainActivity) requireContext()).sectorIndex(Service_Radio.lteInfo[3], lteEnb, lteCid);
                            if (sector > 0) {
                                plmn2Value.append(" • S" + sector);
                            }
                        }

                        enb2Value.setText(lteEnb + ":" + lteCid);

                        lac2Header.setText("TAC");
                        enb2Header.setText("eNB");
                        pci2Header.setText("PCI");
                        dbm2Header.setText("RSRP");

                        ltePci = Service_Radio.lteInfo[5];

                        if (ltePci != Integer.MAX_VALUE) {
                            pci2Value.setText(String.valueOf(ltePci));
                        } else {
                            pci2Value.setText("n/a");
                        }

                    } else {

                        enb2Value.setText("");
                        pci2Value.setText("");

                        if (Service_Radio.lteInfo[2] == TelephonyManager.NETWORK_TYPE_UMTS) { // en UMTS pour SIM2

                            // en UMTS, on donne le RNC
                            enb2Header.setText("RNC");
                            lac2Header.setText("LAC");
                            pci2Header.setText("PSC");
                            dbm2Header.setText("RSCP");

                            // ajout bande si elle existe

                            int uarfcn_ds = Service_Radio.lteInfo[6];

                            if (uarfcn_ds > 0 && plmn != -4) {
                                plmn2Value.append(" • " + RadioBands.umtsBand(uarfcn_ds));
                            }

                            // Same RNC split as SIM1, shown as "rnc:cell". For example, 1310730 is
                            // shown as "20:10".
                            int tRnc = Service_Radio.lteInfo[0] / 65536;
                            int tCid = Service_Radio.lteInfo[0] - 65536 * tRnc;
                            enb2Value.setText(tRnc + ":" + tCid);

                            int psc = Service_Radio.lteInfo[5];

                            if (psc != Integer.MAX_VALUE) {
                                pci2Value.setText(String.valueOf(psc));
                            } else {
                                pci2Value.setText("n/a");
                            }


                        } else if (Service_Radio.lteInfo[2] == TelephonyManager.NETWORK_TYPE_EDGE) {    // en GSM pour SIM2

                            //Si on a une valeur d'ARFCN non nulle
                            if (Service_Radio.lteInfo[6] > 0 && plmn != -4) {
                                plmn2Value.append(" • " + RadioBands.gsmBand(Service_Radio.lteInfo[6]));
                            }

                            // In GSM the SIM2 row shows the whole cell id under "LCID" instead of
                            // splitting it.
                            enb2Header.setText("LCID");
                            enb2Value.setText(String.valueOf(Service_Radio.lteInfo[0]));
                            lac2Header.setText("LAC");

                            dbm2Header.setText("RXL");
                            pci2Header.setText("BSIC");

                            int bsic = Service_Radio.lteInfo[5];

                            if (bsic != Integer.MAX_VALUE) {
                                pci2Value.setText(String.valueOf(bsic));

                            } else {
                                pci2Value.setText("n/a");
                            }

                        }

                    }

                }

            } else {    // si la SIM2 n'est pas activée ou bloquée, on masque les champs liés à la SIM2

                // The rows are hidden with GONE, so the SIM1 table takes the space. Their previous
                // text stays until they are shown again.
                plmn2Value.setVisibility(View.GONE);
                pci2Header.setVisibility(View.GONE);
                lac2Header.setVisibility(View.GONE);
                pci2Value.setVisibility(View.GONE);
                lac2Value.setVisibility(View.GONE);
                enb2Header.setVisibility(View.GONE);
                dbm2Header.setVisibility(View.GONE);
                enb2Value.setVisibility(View.GONE);
                dbm2Value.setVisibility(View.GONE);

            }

        } else {    // Service arrêté

            // With the service stopped only the PLMN line changes, plus the red permission
            // messages when a permission is missing. The other fields keep their last text.
            plmnValue.setText("Service radio arrêté");

            //si autorisations refusées
            if (!MainActivity.locationGranted || !MainActivity.phoneStateGranted) {

                statusText.setTextColor(Color.parseColor("#c9003c"));
                analyticsLine1.setTextColor(Color.parseColor("#c9003c"));
                statusText.setText("Une fois les permissions accordées, il faut quitter et relancer l'appli  :\u2011)");
                analyticsLine1.setText("Pour que l'application puisse fonctionner, les permissions doivent être accordées.");
                analyticsLine2.setText("");

                if (!MainActivity.locationGranted) analyticsLine2.append("-> Permission localisation exacte refusée\n");
                if (!MainActivity.phoneStateGranted) analyticsLine2.append("-> Permission Téléphone refusée");

            }

        }

    }

    /**
     * For LTE or NR with a positive cell id, shows the local analysis from Service_Radio: the
     * title by analysisStage, the band and distance, the raw label lines, the status with its
     * colour, the base title with state symbols, the live cell table and the check button. For
     * anything else it clears the analysis lines, the status and the live cells, and hides the
     * check button. The title and suffix are reset on every call.
     */
    protected void showAnalysisStatus(long enbLcidLong, int numType) {

        analyticsTitle.setText("Analyse locale");
        baseSuffixTitle.setText("");

        if (enbLcidLong > 0 && (numType == TelephonyManager.NETWORK_TYPE_LTE || numType == TelephonyManager.NETWORK_TYPE_NR)) {

            // analysisStage: 0 identified locally, 1 impossible case, 2 to 4 hypothesis, anything
            // else shows the name only. confirmHypothesis sets 0.
            if (Service_Radio.analysisStage == 0) {

                analyticsTitle.setText("Identifié localement");

                // Support ids strictly between 6660000 and 6670000 add the bracketed tag to the
                // title.
                if (Service_Radio.supportId > 6660000 &&
                        Service_Radio.supportId < 6670000) {

                    analyticsTitle.append("  [Hors ANFR]");

                }

                analyticsLine1.setText(Service_Radio.opName);

            } else if (Service_Radio.analysisStage == 1) {

                analyticsLine1.setText("SITUATION IMPOSSIBLE " + Service_Radio.opName);

            } else if (Service_Radio.analysisStage == 2) {

                analyticsLine1.setText("Hypothèse : " + Service_Radio.opName);

            } else if (Service_Radio.analysisStage == 3) {

                analyticsLine1.setText("Hypothèse : " + Service_Radio.opName);

            } else if (Service_Radio.analysisStage == 4) {

                analyticsLine1.setText("Hypothèse : " + Service_Radio.opName);

            } else {

                analyticsLine1.setText(Service_Radio.opName);

            }

            analyticsLine2.setText(Service_Radio.bandLabel);

            if (!Service_Radio.distanceText.equals("")) {
                analyticsLine2.append("\nsupport @ " + Service_Radio.distanceText);
            }

            analyticsLine3.setText("");

            // Lines that start with "-" are shown without the dash and in grey. For example,
            // "A\n-B" shows "A", a newline, then "B" in grey. A newline is added only between
            // lines.
            String[] lines = Service_Radio.rawLabel.split("\n");

            for (int i = 0; i < lines.length; i++) {

                String line = lines[i];

                // les lignes commençant par un tiret sont grisées
                if (line.length() > 0 && line.charAt(0) == '-') {

                    SpannableString greyedLine = new SpannableString(line.substring(1));

                    greyedLine.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.half_black))
                            , 0, greyedLine.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    analyticsLine3.append(greyedLine);

                } else {

                    analyticsLine3.append(line);

                }

                if (i < lines.length - 1) {

                    analyticsLine3.append("\n");

                }

            }

            statusText.setText(Service_Radio.labelOp);

            // A label containing "non installée" makes the status grey and sets the database badge
            // to "1+". The base title is then left unchanged.
            if (Service_Radio.labelOp != null && Service_Radio.labelOp.contains("non installée")) {

                statusText.setTextColor(Color.parseColor("#808080"));

                ((MainActivity) requireContext()).setDbBadge("1+");

            } else {

                // A cellStatus above 1 gives a green status and the operator base title. From -1
                // to 1 it gives the two-line "non identifié" title in the red or blue colour. At
                // -2 or below, the base title and the status colour are left as they are.
                if (Service_Radio.cellStatus > 1) {

                    statusText.setTextColor(getResources().getColor(R.color.vertNm));

                    setBaseName();

                } else if (Service_Radio.cellStatus > -2) {

                    baseTitle.setText("Base NM : non identifié");

                    baseTitle.append("\nBase EA");

                    if (darkMode) {
                        statusText.setTextColor(getResources().getColor(R.color.bleuEa));
                    } else {
                        statusText.setTextColor(getResources().getColor(R.color.rougeEA));
                    }


                }

                // Symbols are appended only for cellStatus 1, 0 or -1, and each of those values
                // rewrote baseTitle just above, so symbols never pile up across refreshes. A
                // cellStatus above 1 gets no symbol.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                    // symboles selon l'état de la cellule
                    if (Service_Radio.cellStatus == 1) {
                        // ✔ (U+2714) et médaille (U+1F3C5)
                        baseTitle.append("   " + new String(Character.toChars(10004)) + " " + new String(Character.toChars(127941)));
                    } else if (Service_Radio.cellStatus == 0) {
                        // ✔ (U+2714)
                        baseTitle.append("   " + new String(Character.toChars(10004)));
                    } else if (Service_Radio.cellStatus == -1) {
                        // travaux (U+1F6A7)
                        baseTitle.append("   " + new String(Character.toChars(128679)));

                    }

                    // ⚠ (U+26A0) si les deux valeurs fournies par le service diffèrent
                    if (Service_Radio.analysisStage == 0) {

                        // The warning sign needs an identified cell (analysisStage 0) with
                        // cellStatus 0 or 1, and supportId different from nmSupportId. The second
                        // code point is a variation selector.
                        if ((Service_Radio.cellStatus == 0 || Service_Radio.cellStatus == 1) && Service_Radio.supportId != Service_Radio.nmSupportId) {
                            baseTitle.append("  " + new String(Character.toChars(9888)) +
                                    new String(Character.toChars(65039)));
                        }

                    }

                }

            }

            // on affiche le tableau des cellules
            updateLiveCells();

            // The check button is shown only for LTE when the service reports neighbour info. NR
            // and other types hide it.
            if ( (numType == TelephonyManager.NETWORK_TYPE_LTE && Service_Radio.hasNeighborInfo)) {
                checkButton.setVisibility(View.VISIBLE);
            } else {
                checkButton.setVisibility(View.INVISIBLE);
            }

            if (numType == TelephonyManager.NETWORK_TYPE_NR) {

                analyticsLine2.setText("");
                analyticsLine3.setText("");

            }

        } else {

            checkButton.setVisibility(View.INVISIBLE);

            analyticsLine1.setText("");
            analyticsLine2.setText("");
            analyticsLine3.setText("");
            statusText.setText("");
            liveSummaryText.setText("");
            liveCellsText.setText("");
        }

    }

}
