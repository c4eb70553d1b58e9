/*
 * Shows one Journal row in a bottom sheet and offers actions on it. onCreateView inflates the
 * layout and reads the row into fields. It then relabels headers and hides buttons by radio
 * generation and by whether the site is identified, and wires the buttons. Last, it calls
 * updateDisplay and fills the count line from Stumbler. Reset count and clear position change the
 * database directly and leave the sheet open. onPause dismisses the sheet whenever the host
 * pauses.
 */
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

    /**
     * Set once by the constructor; rowId is the key passed to queryRowById and
     * resetJournalPosition.
     */
    private final StateCallback listener;
    private final CellDatabaseHelper database;
    private final int rowId;

    /**
     * These defaults stay in place when the row is not found. An empty enbName then hides the name
     * widgets, and an empty operatorCode gives "EA: n/a".
     */
    private long cellId = 0;
    private int radioGeneration = 0, subCellId = 0, arfcn = 0;
    private int signalDbm = 0, date = 0, firstDate = 0, lastDate = 0;
    private short flag = 0, statusFlag = 0;
    private String enbName = "", operatorCode = "", latitude = "", longitude = "", tac = "", pci = "";
    private boolean identified;

    private TextView operatorView, tacView, pciView;
    private TextView arfcnView, dateView, firstDateView, lastDateView, positionView;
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
        boolean isKnownNetwork = false;
        int plmn;
        // Only a five-digit all-numeric code is parsed as a PLMN, so "12345" takes this branch
        // while "1234" or "Orange" fall to the name mapping below.
        if(operatorCode.matches("[0-9]+") && operatorCode.length() == 5){
            plmn = Integer.parseInt(operatorCode);
            operatorView.setText(operatorCode);
            operatorView.append("  (" + OperatorConstants.operatorFullName(plmn) + ")");
            // isKnownNetwork is used only by the EA check further down.
            isKnownNetwork = Arrays.asList(OperatorConstants.knownNetworkCodes).contains(plmn);
        } else {
            // Two short operator names get a display name; any other non-numeric code is shown as
            // stored.
            if(operatorCode.equals("Free")){
                operatorView.setText("Free Mobile");
            } else if(operatorCode.equals("ByTel")){
                operatorView.setText("Bouygues");
            } else {
                operatorView.setText(operatorCode);
            }
        }
        tacView.setText(tac);
        // A stored "-1" means no PCI and is shown as "-".
        if(!pci.equals("-1")){
            pciView.setText(pci);
        } else {
            pciView.setText("-");
        }
        // The ARFCN is the input to the band lookup: nrBand for 5G, lteBand for other
        // generations. Zero or below shows "-".
        if(arfcn > 0){
            if(radioGeneration == 5){
                arfcnView.setText(arfcn + "  (" + RadioBands.nrBand(arfcn) + ")");
            } else {
                arfcnView.setText(arfcn + "  (" + RadioBands.lteBand(arfcn) + ")");
            }
        } else {
            arfcnView.setText("-");
        }
        // The sign of signalDbm picks the unit. Negative values are shown as dBm, values above 2
        // as metres with Ø, and 0 to 2 show the date alone.
        if(signalDbm < 0){
            dateView.setText(MainActivity.formatDateTime(date) + "  (" + signalDbm + " dBm)");
        } else if(signalDbm > 2){
            dateView.setText(MainActivity.formatDateTime(date) + "  (\u00d8=" + signalDbm + " m)");
        } else {
            dateView.setText(MainActivity.formatDateTime(date));
        }
        firstDateView.setText(MainActivity.formatDateTime(firstDate));
        lastDateView.setText(MainActivity.formatDateTime(lastDate));
        positionView.setText(latitude + "  " + longitude);
        siteNameView.setText(enbName);
        // The same flag value 1 also marks the row as identified in onCreateView.
        if(flag == 1){
            siteNameView.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            siteNameView.setTypeface(null, Typeface.NORMAL);
        }
        eaStatusView.setText("");
        // EA is evaluated only for the four named operators or a numeric code in
        // knownNetworkCodes. Above lastEaUp shows "Non", and equal or below shows "Oui".
        if(operatorCode.equals("Orange") || operatorCode.equals("SFR") || operatorCode.equals("Free")
                || operatorCode.equals("ByTel") || isKnownNetwork){
            if(date > MainActivity.lastEaUp){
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
            if(date > MainActivity.lastBtUp){
                eaStatusView.append("\nBTRNC: Non");
            } else {
                eaStatusView.append("\nBTRNC: Oui");
            }
        }
    }

    /**
     * Forwards the edit request to the callback, then closes the sheet.
     */
    private void onEditLogClick(View v){
        listener.onEditLog();
        dismiss();
    }

    private void onCopyNameClick(View v){
        // With an empty name nothing is copied and no toast is shown, but the sheet is still
        // dismissed.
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
        // The cid argument is the Stumbler CI computed when b7 was wired, and operatorCode is
        // turned into the numeric PLMN column value. The sheet stays open and only the count text
        // is reset to "0".
        database.deleteWhere("Stumbler", "PLMN = ? AND CI = ?",
                String.valueOf(MainActivity.operatorCodeFromName(operatorCode)), String.valueOf(cid));
        countView.setText("0");
    }

    private void onClearPositionClick(View v){
        // Zeroes the stored position of this row, mirrors it in the view, and asks the callback to
        // refresh so the list shows the change; the sheet is not dismissed.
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
        tacView = v.findViewById(R.id.textView2);
        pciView = v.findViewById(R.id.textView3);
        arfcnView = v.findViewById(R.id.textView4);
        dateView = v.findViewById(R.id.textView5);
        firstDateView = v.findViewById(R.id.textView8a);
        lastDateView = v.findViewById(R.id.textView7);
        positionView = v.findViewById(R.id.textView8);
        countView = v.findViewById(R.id.textView9);
        eaStatusView = v.findViewById(R.id.textView10);
        siteNameView = v.findViewById(R.id.textViewSite);
        // b5 is hidden and identified reset before the row is read, so stale values from an
        // earlier view cannot leak in.
        b5.setVisibility(View.GONE);
        identified = false;
        // Columns are read by position, so these indices must match the Journal table column
        // order. The cursor is closed as soon as the single row is copied into fields.
        Cursor journalEntry = database.queryRowById("Journal", rowId);
        if(journalEntry.moveToFirst()){
            radioGeneration = journalEntry.getShort(1);
            operatorCode = journalEntry.getString(2);
            cellId = journalEntry.getLong(4);
            subCellId = journalEntry.getInt(5);
            tac = journalEntry.getString(3);
            latitude = String.valueOf(journalEntry.getDouble(6));
            longitude = String.valueOf(journalEntry.getDouble(7));
            enbName = journalEntry.getString(8);
            signalDbm = journalEntry.getInt(9);
            pci = journalEntry.getString(10);
            arfcn = journalEntry.getInt(11);
            date = journalEntry.getInt(12);
            firstDate = journalEntry.getInt(13);
            lastDate = journalEntry.getInt(14);
            flag = journalEntry.getShort(15);
            statusFlag = journalEntry.getShort(16);
        }
        journalEntry.close();
        // Only flag 1 counts as identified. In that case b4 becomes the de-identify
        // action and b2 is hidden.
        if(flag == 1) identified = true;
        if(identified){
            b4.setText("    dé-identifier eNB " + cellId);
            b2.setVisibility(View.GONE);
        } else {
            b4.setCompoundDrawablesWithIntrinsicBounds(R.drawable.not_listed_location_black, 0, 0, 0);
            b4.setText("    Supprimer l'hypothèse");
            b4.setVisibility(View.GONE);
            // A copy is adjusted so the displayed cellId is unchanged. For Free, 350000 becomes
            // 450000 and 5000 becomes 405000, while 450000 or 900 are left as is.
            long cellIdPlus = cellId;
            if(operatorCode.equals("Free")){
                // Shift Free cell ids into the range used for hypothesis lookup
                if(cellIdPlus < 400000 && cellIdPlus > 300000) cellIdPlus += 100000;
                else if(cellIdPlus < 100000 && cellIdPlus > 1000) cellIdPlus += 400000;
            }
            // A result of -1 means no hypothesis exists for this cell, so the identify button is
            // hidden.
            if(database.findHypothesisId(operatorCode, (int)cellIdPlus) == -1){
                b2.setVisibility(View.GONE);
            }
        }
        // The generation sets the header and field labels. 2G and 3G have no analyse button, 4G
        // shows cellId:subCellId, and 5G shows the CI alone; any other value keeps the layout
        // defaults.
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
            header.setText(radioGeneration + "G - Cellule " + cellId + ":" + subCellId + " ");
            b1.setText("    Analyser eNB " + (cellId));
        }
        if(radioGeneration == 5){
            header.setText(radioGeneration + "G SA - Cellule " + cellId);
            lbl3.setText("NRARFCN");
            b1.setText("    Analyser CI " + cellId);
        }
        // Without a site name there is nothing to identify or display, so the identify button and
        // the name line are hidden.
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
                // The delete key depends on generation: a 5G cell 1234 gives "1234", a 4G cell
                // 1234 with sub id 5 gives "1234:5".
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

        b5.setOnClickListener(this::onEditLogClick);

        b6.setOnClickListener(this::onCopyNameClick);

        // The Stumbler CI packs the sub cell id into the low byte. For example, cellId 1000 with
        // subCellId 3 gives 256003. 5G uses cellId unchanged. It is copied to a final local
        // because the lambda cannot capture the reassigned cidPlus.
        long cidPlus = (int)(cellId * 256 + subCellId);
        if(radioGeneration == 5) cidPlus = cellId;
        final long stumblerCid = cidPlus;
        b7.setOnClickListener(view -> onResetCountClick(stumblerCid, view));

        b8.setOnClickListener(this::onClearPositionClick);

        // Runs only here, after every view is bound and the row fields are loaded.
        updateDisplay();
        // Recomputed with the same formula so the counts below match the rows that b7 deletes.
        cidPlus = (int)(cellId * 256 + subCellId);
        if(radioGeneration == 5) cidPlus = cellId;
        // The first count takes every matching Stumbler row, the second only those with a
        // non-empty TA. Seven rows with two having TA display "7  (dont 2 avec TA)".
        int countStumbler = database.countRowsWhere("Stumbler","PLMN = " + MainActivity.operatorCodeFromName(operatorCode) + " AND CI = " + cidPlus);
        int countStumblerWithTA = database.countRowsWhere("Stumbler",
                "PLMN = " + MainActivity.operatorCodeFromName(operatorCode) + " AND CI = " + cidPlus + " AND LENGTH(TA) > 0");
        countView.setText(String.valueOf(countStumbler));
        if(countStumblerWithTA > 0){
            countView.append("  (dont " + countStumblerWithTA + " avec TA)");
        }
        // With no Stumbler rows, the count line, its label and the reset button are all hidden.
        if(countStumbler == 0){
            b7.setVisibility(View.GONE);
            countView.setVisibility(View.GONE);
            lbl9.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onPause(){
        // Dismissing on pause means the sheet does not come back when the screen resumes, and its
        // loaded fields are not kept.
        super.onPause();
        dismiss();
    }
}
