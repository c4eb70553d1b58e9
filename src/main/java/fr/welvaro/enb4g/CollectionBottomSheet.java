/*
 * Shows one row of the "Collection" table in a bottom sheet and forwards button taps to a
 * ScanListener. onCreateView reads the row by id through CellDatabaseHelper and copies its columns
 * into fields. It then fills the text views and wires handlers that read those fields, and each
 * handler ends by dismissing the sheet. A support matched in CollectionFragment's obsolete lists
 * gets an extra heading tag and the locate button, while any other support has that button hidden.
 * The sheet also closes itself when paused.
 */
package fr.welvaro.enb4g;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import app.analytics.CellDatabaseHelper;
import app.analytics.OperatorConstants;
import app.analytics.ScanListener;

public class CollectionBottomSheet extends BottomSheetDialogFragment {

    private final String logTag = "[EA] MBS_Collection";

    private final ScanListener actions;
    private final CellDatabaseHelper database;
    private final int collectionId;

    private TextView operatorText, tacText, dateText, supportIdText, positionText, cellCountText,
            siteText, uploadedText;

    /**
     * These defaults stay in place when no row matches collectionId, so the sheet then shows eNB
     * 0, support #0 and empty strings.
     */
    private int enbId = 0, supportId = 0, date = 0;
    private short uploadedFlag= 0;
    private String siteName = "", operatorCode = "", tac = "";
    private double latitude = 0.0, longitude = 0.0;

    public CollectionBottomSheet(ScanListener actions, CellDatabaseHelper database, int collectionId) {
        this.actions = actions;
        this.database = database;
        this.collectionId = collectionId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(fr.welvaro.enb4g.R.layout.bottom_sheet_collection, container, false);
        TextView heading = view.findViewById(fr.welvaro.enb4g.R.id.btsheet_heading);
        Button bt1 = view.findViewById(fr.welvaro.enb4g.R.id.btsheet_button1);
        ImageButton ibt7 = view.findViewById(fr.welvaro.enb4g.R.id.btsheet_button7);
        Button bt4 = view.findViewById(fr.welvaro.enb4g.R.id.btsheet_button4);
        Button bt6 = view.findViewById(fr.welvaro.enb4g.R.id.btsheet_button6);
        ImageButton ibt3 = view.findViewById(R.id.btsheet_button3);
        ImageButton ibt5 = view.findViewById(R.id.btsheet_button5);

        operatorText = view.findViewById(R.id.textView1);
        tacText = view.findViewById(R.id.textView2);
        dateText = view.findViewById(R.id.textView3);
        supportIdText = view.findViewById(R.id.textView4);
        positionText = view.findViewById(R.id.textView5);
        cellCountText = view.findViewById(R.id.textView7);
        siteText = view.findViewById(R.id.textViewSite);
        uploadedText = view.findViewById(R.id.textView9);

        // Columns are read by position: 2 operator, 3 eNB, 5 TAC, 6 and 7 latitude and longitude,
        // 8 site, 9 support, 10 date and 11 upload flag. Only the first row is used.
        Cursor collections = database.queryRowById("Collection", collectionId);
        if (collections.moveToFirst()) {
            operatorCode = collections.getString(2);
            enbId = collections.getInt(3);
            tac = collections.getString(5);
            siteName = collections.getString(8);
            latitude = collections.getDouble(6);
            longitude = collections.getDouble(7);
            supportId = collections.getInt(9);
            date = collections.getInt(10);
            uploadedFlag = collections.getShort(11);
        }
        // The cursor is closed whether or not a row was found.
        collections.close();

        boolean obsoleteSupport = false;
        // Treats obsoleteAnfrIds and obsoleteOperators as parallel lists and uses the first index
        // of supportId. This relies on obsoleteAnfrIds being non-null whenever obsoleteOperators is.
        if (CollectionFragment.obsoleteOperators != null && CollectionFragment.obsoleteAnfrIds.contains(supportId) && CollectionFragment.obsoleteOperators.get(CollectionFragment.obsoleteAnfrIds.indexOf(supportId)).equals(operatorCode)) {
            obsoleteSupport = true;
        }

        heading.setText("eNB " + enbId);
        // check if the support ID is obsolete
        if (obsoleteSupport) {
            heading.append("  [ID support obsolète]");
        } else {
            // The locate button is offered only for an obsolete support.
            bt6.setVisibility(View.GONE);
        }

        bt4.setText("    dé-identifier eNB " + enbId);
        // The edit button is always hidden in this sheet, so its handler below cannot be reached
        // by tapping it.
        ibt5.setVisibility(View.GONE);

        bt1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every handler calls dismiss() after its action.
                actions.onSupportDetails();
                dismiss();
            }
        });

        ibt7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager)requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // The copied text is the site name read from column 8.
                ClipData cp = ClipData.newPlainText("eNB Name", siteName);
                cm.setPrimaryClip(cp);

                Toast.makeText(getActivity(), "copié dans le presse-papier !", Toast.LENGTH_SHORT).show();

                dismiss();
            }
        });

        ibt3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager)requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                // Coordinates are joined with one space, for example "48.85 2.35", whereas the
                // position label uses two spaces.
                ClipData cp = ClipData.newPlainText("eNB Name", latitude + " " + longitude);
                cm.setPrimaryClip(cp);

                Toast.makeText(getActivity(), "copié dans le presse-papier !", Toast.LENGTH_SHORT).show();

                dismiss();
            }
        });

        // Passes the coordinates and supportId read from the row.
        bt6.setOnClickListener(v -> onLocateClick(v));
        bt4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              actions.onUnidentify();
              dismiss();
          }
        });
        ibt5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actions.onEdit();
                dismiss();
            }
        });

        operatorText.setText(operatorCode);
        // The full name is appended only for exactly five digits, such as "20801" parsed to 20801.
        // This check also keeps Integer.parseInt away from non-numeric codes.
        if (operatorCode.matches("[0-9]+") && operatorCode.length() == 5) {
            operatorText.append(" (" + OperatorConstants.operatorFullName(Integer.parseInt(operatorCode)) + ")");
        }

        tacText.setText(tac);
        // dateText shows the date, while positionText shows the coordinates.
        dateText.setText(MainActivity.formatDateTime(date));
        supportIdText.setText("#" + supportId);
        positionText.setText(latitude+"  "+longitude);

        // Cells are counted by eNB id, not by collection id, so other collections with the same
        // eNB are included in the count.
        int count = database.countJournalByEnb(enbId);
        cellCountText.setText(count + " Cellules capturées");
        // Any flag value other than 1 shows "Non".
        if (uploadedFlag == 1) {
            uploadedText.setText("Oui");
        } else {
            uploadedText.setText("Non");
        }

        siteText.setText(siteName);

        return view;
    }

    /**
     * Closing on pause means the sheet does not stay open when the host goes to the background.
     */
    @Override
    public void onPause() {
        // dismiss() runs after the superclass call.
        super.onPause();
        dismiss();
    }

    /**
     * Uses the coordinates and support id captured when the view was created, not values read
     * fresh from the database.
     */
    private void onLocateClick(View v) {
        actions.onLocateSupport(this.latitude, this.longitude, this.supportId);
        dismiss();
    }
}
