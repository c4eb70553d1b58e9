package app.analytics;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.band.RadioBands;

import fr.welvaro.enb4g.MainActivity;
import fr.welvaro.enb4g.R;

import java.util.Arrays;

/**
 * Bottom sheet for one Journal row, read by rowId when the view is built. Most buttons pass their
 * action to the StateCallback and then call dismiss().
 */
public class JournalSheet extends com.google.android.material.bottomsheet.BottomSheetDialogFragment {

    private final String logTag = "[EA] MBS_Journal   ";

    private final StateCallback listener;
    private final CellDatabaseHelper database;
    private final int rowId;

    private long cellId = 0;
    private int radioGeneration = 0, subCellId = 0, distance = 0;
    private int signalDbm = 0, cellValue = 0, qualityA = 0, qualityB = 0;
    private short hypothesisFlag = 0, statusFlag = 0;
    private String enbName = "", operatorCode = "", latitude = "", longitude = "", cellName = "", timingAdvance = "";
    private boolean identified;

    private TextView operatorView, sourceView, timingAdvanceView;
    private TextView distanceView, signalView, qualityAView, qualityBView, positionView;
    private TextView countView, eaStatusView, siteNameView;

    public JournalSheet(StateCallback callback, CellDatabaseHelper db, int id){
        listener = callback;
        database = db;
        rowId = id;
    }

    /**
     * Called only after the row fields are loaded and the views are bound in onCreateView.
     */
    private void updateDisplay(){
        boolean isTestedOperator = false;
        int mncVal;
        // Only a code of exactly five digits is parsed as a number, e.g. "20801" becomes 20801.
        // Other codes are shown as text, with two short names shown as full names.
        if(operatorCode.matches("[0-9]+") && operatorCode.length() == 5){
            mncVal = Integer.parseInt(operatorCode);
            operatorView.setText(operatorCode);
            operatorView.append("  (" + OperatorConstants.operatorFullName(mncVal) + ")");
            isTestedOperator = Arrays.asList(OperatorConstants.knownNetworkCodes).contains(mncVal);
        } else {
            if(operatorCode.equals("Free")){
                operatorView.setText("Free Mobile");
            } else if(operatorCode.equals("ByTel")){
                operatorView.setText("Bouygues");
            } else {
                operatorView.setText(operatorCode);
            }
        }
        sourceView.setText(cellName);
        // A stored "-1" means no timing advance and is shown as "-".
        if(!timingAdvance.equals("-1")){
            timingAdvanceView.setText(timingAdvance);
        } else {
            timingAdvanceView.setText("-");
        }
        // The distance value is the input to the band lookup: nrBand for 5G, lteBand for other
        // generations. Zero or below shows "-".
        if(distance > 0){
            if(radioGeneration == 5){
                distanceView.setText(distance + "  (" + RadioBands.nrBand(distance) + ")");
            } else {
                distanceView.setText(distance + "  (" + RadioBands.lteBand(distance) + ")");
            }
        } else {
            distanceView.setText("-");
        }
        // The sign of signalDbm picks the unit. Negative values are shown as dBm, values above 2
        // as metres with Ø, and 0 to 2 show cellValue alone.
        if(signalDbm < 0){
            signalView.setText(MainActivity.formatDateTime(cellValue) + "  (" + signalDbm + " dBm)");
        } else if(signalDbm > 2){
            signalView.setText(MainActivity.formatDateTime(cellValue) + "  (\u00d8=" + signalDbm + " m)");
        } else {
            signalView.setText(MainActivity.formatDateTime(cellValue));
        }
        qualityAView.setText(MainActivity.formatDateTime(qualityA));
        qualityBView.setText(MainActivity.formatDateTime(qualityB));
        positionView.setText(latitude + "  " + longitude);
        siteNameView.setText(enbName);
        if(hypothesisFlag == 1){
            siteNameView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            siteNameView.setTypeface(null, Typeface.NORMAL);
        }
        // Cleared first because the lines below only append.
        eaStatusView.setText("");
        // EA is evaluated only for the four named operators or a numeric code in
        // knownNetworkCodes. Above lastEaUp shows "Non", and equal or below shows "Oui".
        if(operatorCode.equals("Orange") || operatorCode.equals("SFR") || operatorCode.equals("Free")
                || operatorCode.equals("ByTel") || isTestedOperator){
            if(cellValue > MainActivity.lastEaUp){
                eaStatusView.append("EA : Non");
            } else {
                eaStatusView.append("EA : Oui");
            }
        } else {
            eaStatusView.append("EA: n/a");
        }
        // The BTRNC line is added for ByTel or for any cellId of 1031000 or more. It uses the same
        // comparison as EA, against lastBtUp.
        if(operatorCode.equals("ByTel") || cellId >= 1031000){
            if(cellValue > MainActivity.lastBtUp){
                eaStatusView.append("\nBTRNC: Non");
            } else {
                eaStatusView.append("\nBTRNC: Oui");
            }
        }
    }

    private void onSettingsClick(View v){
        listener.onEditLog();
        dismiss();
    }

    private void onCopyNameClick(View v){
        if(enbName.length() > 0){
            ClipboardManager cm = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText("eNB Name", enbName));
            Toast.makeText(getContext(), "copié dans le presse-papier !", Toast.LENGTH_SHORT).show();
        }
        dismiss();
    }

    /**
     * Deletes by PLMN and CI, the same condition as the count.
     */
    private void onResetCountClick(long cid, View v){
        database.deleteWhere("Stumbler", "PLMN = ? AND CI = ?",
                String.valueOf(MainActivity.operatorCodeFromName(operatorCode)), String.valueOf(cid));
        countView.setText("0");
    }

    /**
     * Resets the stored position, mirrors it as "0.0  0.0", then notifies the listener.
     */
    private void onClearPositionClick(View b5){
        database.resetJournalPosition(rowId);
        positionView.setText("0.0  0.0");
        Toast.makeText(getContext(), "Position supprimée", Toast.LENGTH_LONG).show();
        listener.onRefresh();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.bottom_sheet_journal, container, false);
        TextView header = v.findViewById(R.id.btsheet_heading);
        Button b1 = v.findViewById(R.id.btsheet_button1);
        Button b2 = v.findViewById(R.id.btsheet_button2);
        Button b3 = v.findViewById(R.id.btsheet_button3);
        Button b4 = v.findViewById(R.id.btsheet_button4);
        ImageButton b5 = v.findViewById(R.id.btsheet_button5);
        ImageButton b6 = v.findViewById(R.id.btsheet_button6);
        ImageButton b7 = v.findViewById(R.id.btsheet_button7);
        ImageButton b8 = v.findViewById(R.id.btsheet_button8);
        TextView lbl1 = v.findViewById(R.id.header_lac), lbl2 = v.findViewById(R.id.header_psc);
        TextView lbl3 = v.findViewById(R.id.header_arfcn), lbl9 = v.findViewById(R.id.header9);

        operatorView = v.findViewById(R.id.textView1);
        sourceView = v.findViewById(R.id.textView2);
        timingAdvanceView = v.findViewById(R.id.textView3);
        distanceView = v.findViewById(R.id.textView4);
        signalView = v.findViewById(R.id.textView5);
        qualityAView = v.findViewById(R.id.textView8a);
        qualityBView = v.findViewById(R.id.textView7);
        positionView = v.findViewById(R.id.textView8);
        countView = v.findViewById(R.id.textView9);
        eaStatusView = v.findViewById(R.id.textView10);
        siteNameView = v.findViewById(R.id.textViewSite);
        b5.setVisibility(View.GONE);
        identified = false;
        // Columns are read by position 1 to 16. If the row is missing, every field keeps its zero
        // or empty default.
        Cursor journalEntry = database.queryRowById("Journal", rowId);
        if(journalEntry.moveToFirst()){
            radioGeneration = journalEntry.getShort(1);
            operatorCode = journalEntry.getString(2);
            cellId = journalEntry.getLong(4);
            subCellId = journalEntry.getInt(5);
            cellName = journalEntry.getString(3);
            latitude = String.valueOf(journalEntry.getDouble(6));
            longitude = String.valueOf(journalEntry.getDouble(7));
            enbName = journalEntry.getString(8);
            signalDbm = journalEntry.getInt(9);
            timingAdvance = journalEntry.getString(10);
            distance = journalEntry.getInt(11);
            cellValue = journalEntry.getInt(12);
            qualityA = journalEntry.getInt(13);
            qualityB = journalEntry.getInt(14);
            hypothesisFlag = journalEntry.getShort(15);
            statusFlag = journalEntry.getShort(16);
        }
        journalEntry.close();
        // Only hypothesisFlag 1 counts as identified. In that case b4 becomes the de-identify
        // action and b2 is hidden.
        if(hypothesisFlag == 1) identified = true;
        if(identified){
            b4.setText("    dé-identifier eNB " + cellId);
            b2.setVisibility(View.GONE);
        } else {
            b4.setCompoundDrawablesWithIntrinsicBounds(R.drawable.not_listed_location_black, 0, 0, 0);
            b4.setText("    Supprimer l'hypothèse");
            b4.setVisibility(View.GONE);
            long cellIdPlus = cellId;
            // Bounds are exclusive. For example, 350000 becomes 450000 and 50000 becomes 450000,
            // while 300000, 400000 and 1000 are left unchanged.
            if(operatorCode.equals("Free")){
                // Shift Free cell ids into the range used for hypothesis lookup
                if(cellIdPlus < 400000 && cellIdPlus > 300000) cellIdPlus += 100000;
                else if(cellIdPlus < 100000 && cellIdPlus > 1000) cellIdPlus += 400000;
            }
            if(database.findHypothesisId(operatorCode, (int)cellIdPlus) == -1){
                b2.setVisibility(View.GONE);
            }
        }
        // 2G and 3G rename the column labels and hide the analysis button b1. Other generations
        // keep the layout defaults.
        if(radioGeneration == 2){
            header.setText(radioGeneration + "G - Cellule " + cellId);
            lbl1.setText("LAC");
            lbl2.setText("BSIC");
            lbl3.setText("ARFCN");
            b1.setVisibility(View.GONE);
        }
        if(radioGeneration == 3){
            header.setText(radioGeneration + "G - Cellule " + cellId);
            lbl1.setText("LAC");
            lbl2.setText("PSC");
            lbl3.setText("UARFCN");
            b1.setVisibility(View.GONE);
        }
        if(radioGeneration == 4){
            // Only 4G shows the sub-cell in the header, as "cellId:subCellId".
            header.setText(radioGeneration + "G - Cellule " + cellId + ":" + subCellId + " ");
            b1.setText("    Analyser eNB " + (cellId));
        }
        if(radioGeneration == 5){
            header.setText(radioGeneration + "G SA - Cellule " + cellId);
            lbl3.setText("NRARFCN");
            b1.setText("    Analyser CI " + cellId);
        }
        // With no site name, b2 and the name view are hidden even when a hypothesis was found.
        if(enbName.length() == 0){
            b2.setVisibility(View.GONE);
            siteNameView.setVisibility(View.GONE);
            b5.setVisibility(View.GONE);
        }

        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAnalyze();
                dismiss();
            }
        });

        b2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onIdentify();
                dismiss();
            }
        });

        b3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 5G sends the cell id alone. Other generations send "cellId:subCellId", matching
                // the header format.
                if(radioGeneration == 5){
                    listener.onDelete(String.valueOf(cellId));
                } else {
                    listener.onDelete(cellId + ":" + subCellId);
                }
                dismiss();
            }
        });

        b4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onUnidentify(identified);
                dismiss();
            }
        });

        b5.setOnClickListener(this::onSettingsClick);

        b6.setOnClickListener(this::onCopyNameClick);

        // Stumbler CI key is cellId * 256 + subCellId, computed as int. For example, cellId 12345
        // with sub-cell 2 gives 3160322. 5G uses cellId unchanged.
        long cidPlus = (int)(cellId * 256 + subCellId);
        if(radioGeneration == 5) cidPlus = cellId;
        // Final copy for the lambda, because cidPlus is reassigned below.
        final long stumblerCid = cidPlus;
        b7.setOnClickListener(view -> onResetCountClick(stumblerCid, view));

        b8.setOnClickListener(this::onClearPositionClick);

        updateDisplay();
        // Same key as the reset button, rebuilt for the count queries.
        cidPlus = (int)(cellId * 256 + subCellId);
        if(radioGeneration == 5) cidPlus = cellId;
        int countStumbler = database.countRowsWhere("Stumbler","PLMN = " + MainActivity.operatorCodeFromName(operatorCode) + " AND CI = " + cidPlus);
        // Counts the rows for this PLMN and CI, and separately those that have a non-empty TA.
        int countStumblerWithTA = database.countRowsWhere("Stumbler",
                "PLMN = " + MainActivity.operatorCodeFromName(operatorCode) + " AND CI = " + cidPlus + " AND LENGTH(TA) > 0");
        countView.setText(String.valueOf(countStumbler));
        if(countStumblerWithTA > 0){
            countView.append("  (dont " + countStumblerWithTA + " avec TA)");
        }
        // With no Stumbler rows, the count, its label and the reset button are hidden.
        if(countStumbler == 0){
            b7.setVisibility(View.GONE);
            countView.setVisibility(View.GONE);
            lbl9.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onPause(){
        super.onPause();
        dismiss();
    }
}
