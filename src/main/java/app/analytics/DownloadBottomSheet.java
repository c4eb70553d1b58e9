/*
 * Shows the download choice for a given downloadType (0 gives the MLS heading, 1 the BDD heading;
 * other values keep the layout's heading). It marks in bold, with a bullet, the button that
 * matches the current operatorCode. Codes listed in OperatorConstants.knownNetworkCodes mark the
 * overseas button instead. The three metropolitan-only buttons warn with a toast when the current
 * code is in that list, but still report their own code. The overseas button reports 99999, the
 * multi-operator table code that AnfrDatabaseHelper.getAzimuth filters by OP. A details toggle
 * lists the known codes, and the sheet closes itself on pause.
 */
package app.analytics;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Arrays;

/**
 * Bottom sheet of operator choices. Each button reports downloadType together with a fixed
 * operator code to the listener, then calls dismiss().
 */
public class DownloadBottomSheet extends BottomSheetDialogFragment
{
    private int downloadType, operatorCode;
    private final DownloadChoiceListener listener;
    private final String logTag = "[EA] MBS_CheckBdd  ";
    private TextView detailsView;

    public DownloadBottomSheet(DownloadChoiceListener listener, int downloadType, int operatorCode)
    {
        this.listener = listener;
        this.downloadType = downloadType;
        this.operatorCode = operatorCode;
    }

    /**
     * Rebuilds the list from scratch each time it is shown, one "[code]  name" entry per known
     * code, with a newline placed before every entry except the first.
     */
    private void showOperatorDetails() {
        detailsView.setText("");
        for (int i=0; i<OperatorConstants.knownNetworkCodes.length; i++) {
            if (i>0) { detailsView.append("\n");}
            detailsView.append("[" + OperatorConstants.knownNetworkCodes[i] + "]  " + OperatorConstants.operatorFullName(OperatorConstants.knownNetworkCodes[i]));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(fr.welvaro.enb4g.R.layout.bottom_sheet_download, container, false);

        TextView heading  = view.findViewById(fr.welvaro.enb4g.R.id.btsheet_heading);
        detailsView       = view.findViewById(fr.welvaro.enb4g.R.id.btsheet_details);
        Button buttonORNG = view.findViewById(fr.welvaro.enb4g.R.id.btsheet_button1);
        Button buttonSFR  = view.findViewById(fr.welvaro.enb4g.R.id.btsheet_button2);
        Button buttonFREE = view.findViewById(fr.welvaro.enb4g.R.id.btsheet_button3);
        Button buttonBYTL = view.findViewById(fr.welvaro.enb4g.R.id.btsheet_button4);
        Button buttonOUT  = view.findViewById(fr.welvaro.enb4g.R.id.btsheet_button5);
        Button buttonDET  = view.findViewById(fr.welvaro.enb4g.R.id.btsheet_button5a);

        // Details start hidden; buttonDET's listener toggles them and refills the text on each
        // reveal.
        detailsView.setVisibility(TextView.GONE);

        if      (downloadType == 0) { heading.setText("Télécharger la base MLS"); }
        else if (downloadType == 1) { heading.setText("Télécharger la BDD"); }

        // Zero, negative values and Integer.MAX_VALUE leave every button in its default style. The
        // four metropolitan codes are tested before the known-code list, so if a code appeared in
        // both, only its metropolitan button would be marked.
        if (operatorCode > 0 && operatorCode != Integer.MAX_VALUE)
        {
            if (operatorCode == 20801) {
                buttonORNG.setTypeface(Typeface.DEFAULT_BOLD);
                buttonORNG.setText("• " + buttonORNG.getText().toString());
            }
            else if (operatorCode == 20810) {
                buttonSFR.setTypeface(Typeface.DEFAULT_BOLD);
                buttonSFR.setText("• " + buttonSFR.getText().toString());
            }
            else if (operatorCode == 20820) {
                buttonBYTL.setTypeface(Typeface.DEFAULT_BOLD);
                buttonBYTL.setText("• " + buttonBYTL.getText().toString());
            }
            else if (operatorCode == 20815) {
                buttonFREE.setTypeface(Typeface.DEFAULT_BOLD);
                buttonFREE.setText("• " + buttonFREE.getText().toString());
            }
            else if (Arrays.asList(OperatorConstants.knownNetworkCodes).contains(operatorCode)) {
                buttonOUT.setTypeface(Typeface.DEFAULT_BOLD);
                String currentText = buttonOUT.getText().toString();
                // For 21210 the overseas label is replaced by a fixed text instead of getting a
                // bullet prefix, so the layout's own wording is not kept for that code.
                if (operatorCode == 21210) {
                    buttonOUT.setText("• Outre-mer / Monaco");
                } else {buttonOUT.setText("• " + currentText);}
            }
        }

        buttonFREE.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The toast is only a warning: the choice is still reported and the sheet
                // dismissed, so the metropolitan download goes ahead anyway.
                if (Arrays.asList(OperatorConstants.knownNetworkCodes).contains(operatorCode)) {
                    Toast.makeText(getContext(), "Free métropole uniquement. Utilisez le téléchargement \"Outre-mer (tous opérateurs)\".", Toast.LENGTH_LONG).show();
                }
                listener.onChoiceSelected(downloadType, 20815);
                dismiss();
            }
        });

        buttonORNG.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (Arrays.asList(OperatorConstants.knownNetworkCodes).contains(operatorCode)) {
                    Toast.makeText(getContext(), "Orange métropole uniquement. Utilisez le téléchargement \"Outre-mer (tous opérateurs)\".", Toast.LENGTH_LONG).show();
                }
                listener.onChoiceSelected(downloadType, 20801);
                dismiss();
            }
        });

        buttonSFR.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (Arrays.asList(OperatorConstants.knownNetworkCodes).contains(operatorCode)) {
                    Toast.makeText(getContext(), "SFR métropole uniquement. Utilisez le téléchargement \"Outre-mer (tous opérateurs)\".", Toast.LENGTH_LONG).show();
                }
                listener.onChoiceSelected(downloadType, 20810);
                dismiss();
            }
        });

        // Unlike the three other metropolitan buttons, this one shows no toast for overseas codes.
        buttonBYTL.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onChoiceSelected(downloadType, 20820);
                dismiss();
            }
        });

        buttonOUT.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // 99999 stands for the combined overseas download rather than a single operator
                // code.
                listener.onChoiceSelected(downloadType, 99999);
                dismiss();
            }
        });

        buttonDET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visibility of detailsView itself holds the toggle state, so no separate flag
                // is kept; the button label switches between "- détails" and "+ détails" to match.
                if (detailsView.getVisibility() == TextView.GONE) {
                    detailsView.setVisibility(TextView.VISIBLE);
                    buttonDET.setText("- détails");
                    showOperatorDetails();
                } else {
                    detailsView.setVisibility(TextView.GONE);
                    buttonDET.setText("+ détails");
                }
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on every pause means the sheet is never shown again when the screen resumes;
        // the user has to open it anew.
        dismiss();
    }
}
