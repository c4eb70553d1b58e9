/*
 * Shows a bottom sheet for one ANFR support: its identified or hypothetical eNBs from the cell
 * database, its height, and its 4G/5G frequencies and dates from the ANFR table. The constructor
 * only stores its inputs. onCreateView binds the views and hides the conditional buttons. onStart
 * then queries both databases, fills the texts and reveals buttons, so it relies on the fields
 * onCreateView set. primaryEnb, secondaryEnb, hypothesisEnb, altHypothesisEnb, latitude, longitude
 * and siteName are written in onStart and read by the click handlers. Every button calls
 * listener.onPause() first, then its own callback or intent, and dismisses the sheet.
 */
package fr.welvaro.enb4g;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Objects;

import app.analytics.AnfrDatabaseHelper;
import app.analytics.CellDatabaseHelper;
import app.analytics.CellListener;
import app.analytics.OperatorConstants;

public class DiscoverBottomSheet extends BottomSheetDialogFragment {


    // sous-fenêtre (BottomSheet) de la page ANFR

    private final String logTag = "[EA] MBS_Discover  ";

    /**
     * Gets onPause before each button action and on cancel, then onAttribute, onAnalyze or onReset
     * depending on the button pressed.
     */
    private final CellListener listener; // callback vers la mère

    private final CellDatabaseHelper hypothesisLookup; // accès aux eNB identifiés et aux hypothèses
    private final AnfrDatabaseHelper databaseHelper;   // accès à la base ANFR

    /**
     * Used three ways: as the quoted table name in the ANFR query, as the key for
     * MainActivity.operatorLabel, and as the first argument of onAnalyze; the value 99999 also
     * hides the reset button.
     */
    private final int tableBand;     // table ANFR interrogée
    /**
     * When > 0 it replaces the table's operator label in both hypothesis lookups, adds an OP
     * filter on its short name to the ANFR query, and hides the reset button.
     */
    private final int operatorCode;  // code opérateur, filtre la requête ANFR si > 0

    /**
     * Stays empty when no ANFR row is found, and the Google Maps link then carries an empty label.
     */
    private String siteName="";      // nom du site, repris dans l'URL Google Maps

    /**
     * Both stay 0.0 when the support row is not found; openMapApp treats a latitude of 0.0 as "no
     * coordinates".
     */
    private double latitude;   // coordonnées du support ANFR
    private double longitude;

    private TextView headingView;  // titre sous-fenêtre, le nom du site
    private TextView infoText;
    private TextView detailText;
    private Button attributeButton;
    private Button primaryAnalyseButton;
    private Button altAnalyseButton;
    private Button resetButton;

    private final int supportId;    // id ANFR du support ANFR
    /**
     * The attribution button is only offered when this is > 0.
     */
    private final int attributeEnb; // eNB proposé pour l'attribution

    private final int attributeCell; // N° cellule proposé pour l'attribution
    /**
     * When it is -1, onStart skips the height line.
     */
    private final int heightM;       // hauteur support ANFR, -1 si inconnue

    /**
     * Stays -1 unless parsed from the identified list; the primary button's handler uses it when >
     * 0 and otherwise falls back to hypothesisEnb.
     */
    private int primaryEnb=-1;       // eNB identifiés

    /**
     * While it stays -1, the alternate button is free to show the first "other hypothesis"
     * instead.
     */
    private int secondaryEnb=-1;     // idem
    /**
     * Defaults to 0; it is only set in the "non identifié" branch.
     */
    private int hypothesisEnb;       // sélection depuis la base d'hypothèses

    private int altHypothesisEnb;    // idem




    /**
     * Stores its arguments only; views and databases are first touched in onCreateView and
     * onStart.
     */
    public DiscoverBottomSheet(CellListener listener, CellDatabaseHelper hypothesisLookup, AnfrDatabaseHelper databaseHelper,
                               int tableBand, int operatorCode, int attributeEnb, int attributeCell, int supportId, int heightM) {

        this.listener = listener;
        this.hypothesisLookup = hypothesisLookup;
        this.databaseHelper = databaseHelper;
        this.tableBand=tableBand;
        this.operatorCode=operatorCode;
        this.attributeEnb=attributeEnb;
        this.attributeCell=attributeCell;
        this.supportId=supportId;
        this.heightM=heightM;
    }


    /**
     * Cancelling by back or by an outside tap runs no button handler, so the listener is told to
     * pause here; the buttons call dismiss(), which does not trigger onCancel.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        listener.onPause();
    }

    /**
     * The sheet closes whenever the fragment pauses, so it does not come back when the host
     * resumes.
     */
    @Override
    public void onPause() {
        super.onPause();

        dismiss();
    }


    @Override
    public void onStart(){
        super.onStart();

        // Fails fast with a NullPointerException if the fragment has no dialog to style.
        final Dialog dialog = getDialog();
        Objects.requireNonNull(dialog);

        final Window window = dialog.getWindow();
        final WindowManager.LayoutParams wlp = window.getAttributes();

        // FLAG_DIM_BEHIND is set with a dim amount of 0, so the content behind the sheet stays
        // fully visible.
        wlp.dimAmount = 0.0F;
        wlp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

        window.setAttributes(wlp);

        // The same operator string goes to both lookups: the table label by default, or the
        // numeric code as text when operatorCode > 0.
        String operator=MainActivity.operatorLabel(tableBand); // nom opérateur de la table

        if (this.operatorCode>0) operator=String.valueOf(this.operatorCode); // priorité au code opérateur

        // An empty result means "not identified". That emptiness also gates the attribution button
        // further down.
        String enbNames=hypothesisLookup.listEnbsForOperator (operator, supportId); // eNB identifiés, séparés par ", "
        if (enbNames.length()>0) {

            infoText.setText("Support #" + supportId + "  -  Identifié ");

            // texte en gras

            SpannableString boldEnbs = new SpannableString("eNB " + enbNames);
            // The span covers the whole "eNB …" string, which is appended after the plain prefix,
            // so only the eNB part is bold.
            boldEnbs.setSpan(new StyleSpan(Typeface.BOLD),0,boldEnbs.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            infoText.append(boldEnbs);

            // eNB bouton analyse

            try {

                // premier eNB de la liste (1 ou 2 entrées)
                if (enbNames.contains(",")) {
                    // Splitting on ", " matches the list separator. For example, "12345, 67890"
                    // gives primaryEnb 12345 and secondaryEnb 67890, and both analyse buttons are
                    // shown.
                    String[] enbNamesArray = enbNames.split(", ");

                    primaryEnb =Integer.parseInt(enbNamesArray[0]);

                    // deuxième eNB
                    if (enbNamesArray.length>1) {
                        secondaryEnb =Integer.parseInt(enbNamesArray[1]);
                        altAnalyseButton.setVisibility(View.VISIBLE);
                        altAnalyseButton.setText("    Analyser eNB " + secondaryEnb);
                    }
                }
                else primaryEnb =Integer.parseInt(enbNames); //  une entrée uniquement

                // This is reached only if every parse above succeeded; on a NumberFormatException
                // the primary button stays hidden.
                primaryAnalyseButton.setVisibility(View.VISIBLE);
                primaryAnalyseButton.setText("    Analyser eNB " + primaryEnb);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                // With -1, the primary handler would analyse hypothesisEnb instead.
                primaryEnb =-1;
            }



            // Ajout des autres hypothèses

            String enbNamesAll = hypothesisLookup.listEnbsForHypotheses(operator, supportId);
            if (enbNamesAll.length()>0) {

                infoText.append("\nAutres hypothèse(s) : eNB " + enbNamesAll);

                // eNB bouton analyse (premier eNB de la liste)
                if (secondaryEnb ==-1) {
                    // This only runs when no second identified eNB took the alternate button. For
                    // example, identified "12345" with hypotheses "222, 333" gives the buttons
                    // "12345" and "222 (hypothèse)"; 333 appears in the text only.
                    String[] enbNamesArray = enbNamesAll.split(", ");
                    try {

                        altHypothesisEnb =Integer.parseInt(enbNamesArray[0]);
                        altAnalyseButton.setVisibility(View.VISIBLE);
                        altAnalyseButton.setText("    Analyser eNB " + altHypothesisEnb + " (hypothèse)");

                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        altHypothesisEnb =-1;
                    }
                }
            }
        }
        else { // non identifié

            // With nothing identified, hypotheses take the primary button and, if there are two or
            // more, the alternate one.
            infoText.setText("Support #" + supportId+"  -  Non identifié");

            // Hypothèses ?
            String enbNamesAll = hypothesisLookup.listEnbsForHypotheses (operator, supportId);
            if (enbNamesAll.length()>0) {

                infoText.append("\nHypothèse(s) : eNB " + enbNamesAll);

                // For example, "222, 333" gives hypothesisEnb 222 on the primary button and
                // altHypothesisEnb 333 on the alternate; primaryEnb stays -1, so the primary click
                // analyses 222.
                String [] enbNamesArray = enbNamesAll.split(", ");
                try {

                    hypothesisEnb =Integer.parseInt(enbNamesArray[0]);
                    primaryAnalyseButton.setVisibility(View.VISIBLE);
                    primaryAnalyseButton.setText("    Analyser eNB " + hypothesisEnb +" (hypothèse)");

                    if (enbNamesArray.length>1) {

                        altHypothesisEnb =Integer.parseInt(enbNamesArray[1]);
                        altAnalyseButton.setVisibility(View.VISIBLE);
                        altAnalyseButton.setText("    Analyser eNB " + altHypothesisEnb +" (hypothèse)");
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    altHypothesisEnb =-1;
                }
            }
        }


        // hauteur support si renseignée

        if (heightM !=-1) infoText.append("\nHauteur : "+ heightM +" m");


        // détails du support ANFR //////////////////////////////////////////////////////

        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        // Ends up holding the first three characters of column 1, or "" when that column is
        // shorter; only the value "777" changes the display.
        String txt;

        Cursor cursor;
        // The table name is tableBand quoted as an identifier. With a known operator, only rows
        // whose OP equals its short name match.
        if (this.operatorCode>0)
            cursor = db.rawQuery("SELECT * FROM '" + tableBand +"' WHERE AnfrID = "+supportId + " AND OP = '"+ OperatorConstants.operatorShortName(this.operatorCode)+"'",null);
        else
            cursor = db.rawQuery("SELECT * FROM '" + tableBand + "' WHERE AnfrID = "+supportId,null);

        // Only the first matching row is read. Columns are taken by position: 2 name, 3/4
        // latitude/longitude, 6/7 4G frequencies/dates, 8/9 5G frequencies/dates.
        if (cursor.moveToFirst()) {

            // titre, nom du site repris dans l'URL Google Maps
            siteName=cursor.getString(2);
            headingView.setText(cursor.getString(2));

            // affichage site "hors ANFR"
            txt=cursor.getString(1);
            if (txt.length()>=3) txt=txt.substring(0,3);
            else txt="";


            latitude =cursor.getDouble(3);
            longitude =cursor.getDouble(4);

            // bouton d'attribution, uniquement si non identifié, position GPS connue et à moins de 900 mètres
            if (enbNames.length()==0 && this.attributeEnb>0 &&  Service_Radio.gpsLat!=0.0d) {

                // A Service_Radio.gpsLat of 0.0 counts as "no GPS fix". The distance is truncated
                // to whole metres, so 899.7 m gives 899 and still passes the < 900 test.
                int distance=(int) MainActivity.distanceMeters(Service_Radio.gpsLat, Service_Radio.gpsLon, latitude, longitude);
                if (distance<900) {
                    attributeButton.setText("    Attribuer au eNB " + this.attributeEnb +" ("+distance+" mètres)");
                    attributeButton.setVisibility(View.VISIBLE);
                }
            }

            // Stays empty when the dates column holds the "-02-31" marker, leaving only the "Hors
            // ANFR" prefix or nothing at all.
            String detailTempTxt="";

            // fréquences
            String [] frequencies4g = cursor.getString(6).split(","); // 4G
            // An empty 5G column splits to a single "" entry, which the 5G loop skips.
            String [] frequencies5g = cursor.getString(8).split(","); // 5G

            // They remain null only when the marker branch is skipped, where they are never read.
            String [] dates4g =null;
            String [] dates5g =null;

            // dates, pas de détail si la date fictive "-02-31" est présente
            if (!cursor.getString(7).contains("-02-31"))   {


                try {
                    dates4g = cursor.getString(7).split(",");
                    dates5g = cursor.getString(9).split(",");
                } catch (ArrayIndexOutOfBoundsException e) {

                    dates4g=new String[]{""};
                    dates5g=new String[]{""};
                }

                // Dates pair with frequencies by index. For example, frequencies "700,1800" with
                // dates "D" give "4G 700 MHz -> activé le D" and "4G 1800 MHz -> projet approuvé",
                // because index 1 is past the end of the dates array.
                for (int i=0; i<frequencies4g.length; i++) {

                    String date="";
                    // A frequency with no date at its index keeps date empty and is reported as an
                    // approved project.
                    try { date=dates4g[i]; } catch (ArrayIndexOutOfBoundsException e) {}

                    if (date.length()==0) detailTempTxt+="4G " + frequencies4g[i] + " MHz -> projet approuvé\n";
                    else detailTempTxt+="4G " + frequencies4g[i] + " MHz -> activé le " + date + "\n";
                }
                // Same pairing as for 4G, except that empty frequency entries are skipped.
                for (int i=0; i<frequencies5g.length; i++) {

                    // suppression éventuel "vide" sur la 5G
                    if (frequencies5g[i].length()>0) {

                        String date="";
                        try { date=dates5g[i]; } catch (ArrayIndexOutOfBoundsException e) {}

                        if (date.length()==0) detailTempTxt+="5G " + frequencies5g[i] + " MHz -> projet approuvé\n";
                        else detailTempTxt+="5G " + frequencies5g[i] + " MHz -> activé le " + date + "\n";
                    }
                }
                // supp \n final
                if (detailTempTxt.endsWith("\n")) detailTempTxt=detailTempTxt.substring(0, detailTempTxt.length() - 1);
            }

            // affichage
            if (txt.equals("777")) detailText.setText("Support Hors ANFR\n"+ detailTempTxt);
            else detailText.setText(detailTempTxt);
        }
        else {

            // When no row is found, the coordinates stay at 0.0 and siteName stays empty for the
            // map buttons.
            headingView.setText("Support #" + supportId);
            detailText.setText("Erreur. Support introuvable");
        }

        // Closed in both branches; the database itself is left open.
        cursor.close();
    }



    /**
     * Binds the fields that onStart fills, then hides the attribution and analyse buttons until
     * onStart finds data for them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.bottom_sheet_discover, container, false);

        ///////////// ids
        final int attributeButtonId = R.id.btsheet_button1;
        final int analysePrimaryButtonId = R.id.btsheet_button2;
        final int analyseAlternativeButtonId = R.id.btsheet_button2a;
        final int resetButtonId = R.id.btsheet_button3;
        final int openCartoradioId = R.id.btsheet_button4;
        final int openMapAppId = R.id.btsheet_button5;

        headingView = v.findViewById(R.id.btsheet_heading);
        infoText = v.findViewById(R.id.btsheet_tv1);
        detailText = v.findViewById(R.id.btsheet_tv2);
        attributeButton = v.findViewById(attributeButtonId);
        primaryAnalyseButton = v.findViewById(analysePrimaryButtonId);
        altAnalyseButton = v.findViewById(analyseAlternativeButtonId);
        resetButton = v.findViewById(resetButtonId);

         // The two map buttons stay local and always visible; their handlers read only fields set
         // in onStart.
         Button openCartoradioButton = v.findViewById(openCartoradioId);
         Button openMapAppButton = v.findViewById(openMapAppId);

         attributeButton.setVisibility(View.GONE);
         primaryAnalyseButton.setVisibility(View.GONE);
         altAnalyseButton.setVisibility(View.GONE);

        // bouton reset masqué si l'opérateur est connu ou pour la table 99999
        if (operatorCode>0 || tableBand ==99999) resetButton.setVisibility(View.GONE);

        // Passes the constructor values attributeEnb and attributeCell unchanged; nothing computed
        // in onStart is used.
        attributeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                listener.onPause();

                listener.onAttribute(attributeEnb,attributeCell);
                dismiss();         // fermeture
            }
        });

        // Passes -1 as the third argument of onAnalyze.
        primaryAnalyseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                listener.onPause();
                // priorité au certain sur l'hypothèse
                if (primaryEnb >0) listener.onAnalyze(tableBand, primaryEnb, -1);
                else listener.onAnalyze(tableBand, hypothesisEnb, -1);

                dismiss(); // fermeture
            }
        });

        altAnalyseButton.setOnClickListener(new View.OnClickListener() { // priorité au certain sur l'hypothèse
            public void onClick(View v) {

                listener.onPause();
                if (secondaryEnb >0) listener.onAnalyze(tableBand, secondaryEnb, -1);
                else listener.onAnalyze(tableBand, altHypothesisEnb, -1);

                dismiss(); // fermeture
            }
        });
        // Only reachable when operatorCode <= 0 and tableBand is not 99999, since otherwise the
        // button is hidden.
        resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                listener.onPause();
                listener.onReset();
                dismiss();            // fermeture
            }

        });

        openCartoradioButton.setOnClickListener(this::openCartoradioMap);

        openMapAppButton.setOnClickListener(this::openMapApp);

        return v;
    }

    /**
     * The sheet is dismissed before the browser intent is started. The URL puts longitude first
     * and uses a shifted latitude; for example, 48.85 becomes 48.84986.
     */
    private void openCartoradioMap (View view) {

        listener.onPause();

        // fermeture ; la latitude est décalée de 0.00014° vers le sud
        dismiss();

        try {
            Intent trackIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://www.cartoradio.fr/#/cartographie/lonlat/" + longitude + "/" + (latitude- 0.00014d)));
                startActivity(trackIntent);

        } catch (ActivityNotFoundException e) {
            // When no app handles the link, the failure is only logged and the user sees nothing.
            Log.e(logTag,"ActivityNotFoundException. Pas de navigateur installé ?");
        }
    }

    /**
     * The choice of map link depends on MainActivity.navigationApp; all three links use the
     * coordinates read in onStart.
     */
    private void openMapApp (View view) {

        listener.onPause();
        dismiss(); // ferme popup

        // A latitude of 0.0, left when the support was not found, shows the "no coordinates" toast
        // instead of an intent.
        if (latitude !=0.0d) {

            String url;
            Intent mapAppIntent;

            // A navigationApp of "2" opens a generic geo: URI at zoom 12, "1" opens an OsmAnd link, and
            // any other value opens Google Maps with the site name as label.
            if (MainActivity.navigationApp.equals("2")) {

                url="geo:"+latitude+","+ longitude +"?z=12";
                mapAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));


            } else if (MainActivity.navigationApp.equals("1")) {

                url="http://osmand.net/go?lat="+ latitude +"&lon="+ longitude +"&z=12";
                mapAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));


            } else {
                // The site name goes in parentheses as the marker label. setClassName pins the
                // Google Maps activity, so without that app the catch below shows the toast.
                url="http://maps.google.com/maps?q=loc:"+ latitude +","+ longitude +" ("+ siteName +")";
                mapAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));     // Google Maps par défaut
                mapAppIntent.setClassName("com.google.android.apps.maps","com.google.android.maps.MapsActivity");
            }
            try {
                startActivity(mapAppIntent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(getContext(), "Erreur. Appli de navigation introuvable", Toast.LENGTH_SHORT).show();
            }
        }
        else Toast.makeText(getContext(), "Erreur. Pas de coordonnées disponibles", Toast.LENGTH_SHORT).show();

    }
}
