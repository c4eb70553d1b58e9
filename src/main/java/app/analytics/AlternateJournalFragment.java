/*
 * Shows the Hypotheses table as a list the user can tap, and acts on one hypothesis at a time.
 * buildEntries turns each database row into a JournalRow, and reloadList puts those rows in a new
 * adapter. onStart and every action that changes data call reloadList, then restore
 * listScrollPosition. A row tap copies the row's visible texts into the selected fields, which the
 * item menu, the info dialog and the add listener read later, so a tap must come before any of
 * them. The options menu clears the table, toggles the sort order, or runs InspectTask, which
 * scans support ids in the background and reports collisions.
 */
package app.analytics;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import fr.welvaro.enb4g.MainActivity;
import fr.welvaro.enb4g.R;

import java.util.ArrayList;
import java.util.List;

public class AlternateJournalFragment extends Fragment {

    /**
     * Shared helper set once in onCreate. Every query and write in this fragment goes through it.
     */
    private CellDatabaseHelper database;
    /**
     * Starts false, so the first load uses the stored order. It lives only in this fragment
     * instance.
     */
    private boolean sortByEnb;
    private ListView listView;
    private EditText searchEditText;
    private ImageButton searchCancelButton;
    private FloatingActionButton fab;
    private AlertDialog currentDialog;
    /**
     * Kept across reloads so the list returns to the same spot. It is 0 until first saved.
     */
    private int listScrollPosition = 0;
    /**
     * Read once per view creation. buildEntries compares column 10 against it to pick the date
     * format.
     */
    private int dataThreshold;
    /**
     * These four fields and selectedType are all written by the row click handler. They stay valid
     * until the next tap, and the menu actions, the info dialog and AddDialogListener read them
     * later.
     */
    private String selectedOperator;
    private int selectedDbId;
    private String selectedCid;
    private int selectedEnb;
    /**
     * 'X' marks a row with no usable type, such as the empty placeholder.
     */
    private char selectedType;
    /**
     * Created in onPreExecute, updated by onProgressUpdate and dismissed in onPostExecute, so all
     * three task steps share this one field.
     */
    private ProgressDialog progressDialog;
    private final String logTag = "[EA] Fra_Journal_ly";

    // Constructeur
    public AlternateJournalFragment(){
        // Required empty public constructor
    }

    /**
     * The title, the helper and the options-menu flag are set here, before any view exists.
     * setHasOptionsMenu is what makes onCreateOptionsMenu below get called.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remplace le titre de la toolbar
        requireActivity().setTitle("Hypothèses");
        // refence à la base de données
        database = CellDatabaseHelper.getInstance(requireActivity().getApplicationContext());
        // permettra d'afficher un menu dans la toolbar
        setHasOptionsMenu(true);
        }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_journal, container, false);
    }

    /**
     * Views are looked up here, and onStart relies on them, since it hides the search views and
     * reloads the list. The listeners are attached once per view creation.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        listView = requireView().findViewById(R.id.listView);
        searchEditText = requireView().findViewById(R.id.srcEditText);
        searchCancelButton = requireView().findViewById(R.id.srcCancelBtn);
        fab = requireView().findViewById(R.id.fab);
        // Fetched here, not in buildEntries, so one list build uses one threshold for every row.
        dataThreshold = MainActivity.getRecentDateThreshold();

        // Cette vue prend le focus
        requireView().setFocusableInTouchMode(true);     //TODO à revoir ??
        // The root view must be focusable and focused to receive the back key below.
        requireView().requestFocus();
        requireView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down event is handled, so one press navigates once. Returning true
                // stops further handling of the key.
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK){
                    // The host activity is cast to MainActivity, so this fragment must be shown
                    // inside one. Back then opens the journal screen with argument 0 and does not
                    // pop this fragment.
                    MainActivity mainActivity = (MainActivity) requireContext();
                    mainActivity.showJournal(0);
                    return true;
                }
                return false;
            }
        } );

        // Values are read back from the row's TextViews, not from the adapter items, so this
        // depends on the ids JournalAdapter fills. For example, the name "[Fu] Mairie" gives 'u'
        // at index 2, while the empty placeholder has a null name, so its text is too short and
        // gives 'X'.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String nameString;
                TextView dbIdView = view.findViewById(R.id.dbid);
                nameString = ((TextView) view.findViewById(R.id.name)).getText().toString();
                // The type letter is the third character of the row's name text. 'X' is the
                // fallback and blocks the item menu below.
                if (nameString.length() > 2) selectedType = nameString.charAt(2);
                else selectedType = 'X';

                // récupérer nom/cid associé
                TextView enbCidView = view.findViewById(R.id.enb_cid);
                // For a list row this is the eNB text from column 3. For the placeholder it is
                // "Base vide !", which fails the parse below.
                selectedCid = enbCidView.getText().toString();

                // The eNB is the part before the first ':' of the cid text. For example,
                // "123456:7" gives 123456.
                String [] parts = selectedCid.split(":");

                // récupérer le opérateur
                TextView operatorView = view.findViewById(R.id.operateur);
                selectedOperator = operatorView.getText().toString();

                // Both numbers are parsed in one try. Any failure resets both, to dbId -1 and eNB
                // 0, so a half-parsed pair is never kept.
                try {
                    selectedDbId = Integer.parseInt(dbIdView.getText().toString());
                    // An empty cid text still splits into one empty part, which throws
                    // NumberFormatException here and is caught below.
                    selectedEnb = Integer.parseInt(parts[0]);
                }catch(NumberFormatException e){
                    selectedDbId = -1;
                    selectedEnb = 0;
                    }

                // The scroll position is saved before any dialog, so actions that rebuild the list
                // can return to it.
                listScrollPosition = listView.getFirstVisiblePosition();
                Log.d(logTag, "lv Item Position: "+ listScrollPosition );

                // A row whose type fell back to 'X' gets only a toast, so no database action runs
                // for it.
                if (selectedType != 'X') showItemMenu();
                else Toast.makeText(getActivity(), "Base vide, veuillez capturer des données !", Toast.LENGTH_LONG).show();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            // This is called on every scroll step, so the visibility is set again each time and
            // always follows the current top row.
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The button is hidden only while the first item is the top visible one.
                if (firstVisibleItem == 0){
                    fab.setVisibility(View.INVISIBLE);
                }
                else {
                    fab.setVisibility(View.VISIBLE);
                }
            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listView.smoothScrollToPosition(0);
                // The position is reset so the next restore also lands at the top.
                listScrollPosition = 0;
            }
        });
    }

    /**
     * Every start rebuilds the list from the database, so changes made while the fragment was
     * stopped show up.
     */
    @Override
    public void onStart() {
        super.onStart();
        searchEditText.setVisibility(View.GONE);
        searchCancelButton.setVisibility(View.GONE);
        // A new adapter resets the list, so the saved position is applied only after the reload.
        reloadList();
        listView.setSelection(listScrollPosition);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The first visible row is saved so the reload above can restore it.
        listScrollPosition = listView.getFirstVisiblePosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * A new adapter is built on every call, not updated in place. That drops the scroll position,
     * so callers that care call setSelection afterwards.
     */
    private void reloadList() {
        List<adapters.JournalRow> entries = buildEntries();
        adapters.JournalAdapter adapter = new adapters.JournalAdapter(getActivity(), entries);
        listView.setAdapter(adapter);
    }

    /**
     * Columns are read by position. Column 0 is the row id, 2 the operator, 3 the eNB, 8 the name
     * and 9 the support number. Columns 10 and 11 pick the mode and the date.
     */
    private List<adapters.JournalRow> buildEntries() {
        List<adapters.JournalRow> entries = new ArrayList<>();
        Cursor result;
        TypedValue typedValue;
        String eNBMode;
        int date;

        // Valeur par défaut obtenue en accédant aux attributs du thème
        typedValue = new TypedValue();
        // typedValue.data then holds the theme's text colour, used for the placeholder and for
        // rows that are not flagged.
        requireContext().getTheme().resolveAttribute(R.attr.textViewColor, typedValue, true);


        // The sort flag picks the query: the eNB-sorted view or the table in its stored order. It
        // is flipped by the order menu item.
        if(sortByEnb) {
            result = database.queryTableSorted("", "eNB-hyp");
        }
        else
            result = database.queryTable("Hypotheses");

        // An empty table still yields one placeholder row with id -1, so the list never shows
        // blank.
        if (result.getCount() == 0) {
            // Arguments go by constructor position, so "Base vide !" lands in the eNB cell and the
            // name is null. Color.RED fills the unused type slot, and the theme colour is the one
            // actually drawn.
            entries.add(new adapters.JournalRow(-1, Color.RED, "Base vide !", "", "", null, typedValue.data, false, "vide...", "", -1, -1 ));
        }
        else {
            // Mode comes from the signs of columns 10 and 11. Both >= 0 gives "Fu" with date from
            // column 11. Only column 11 >= 0 gives "L!" with date from column 11. Only column 10
            // >= 0 gives "EA", or "EA+" when column 11 is exactly -2, with date from column 10.
            // Both negative gives "Manu" with date 0.
            while (result.moveToNext()) {
                // determine le mode de l'hypothèse
                int dateMls = result.getInt(10);
                int dateLog = result.getInt(11);
                if(dateMls >= 0 && dateLog >= 0){
                    eNBMode = "Fu";
                    date = dateLog;
                }
                else if(dateMls < 0 && dateLog >= 0){
                    eNBMode = "L!";
                    date = dateLog;
                }
                else if(dateMls >= 0 && dateLog < 0){
                    // For example, column 10 = 500 and column 11 = -2 gives "EA+" with date 500,
                    // and column 11 = -1 would give "EA" with the same date.
                    if( dateLog == -2) eNBMode = "EA+";
                    else eNBMode = "EA";
                    date = dateMls;
                }
                else{
                    eNBMode = "Manu";
                    date = 0;
                }
                String enb = result.getString(3);
                String enbName;
                String dbNameString = result.getString(8);
                int textColor;
                // A null name means the row cannot be shown normally, so the text tells the user
                // to delete it and it is drawn in red.
                if (dbNameString != null) {
                    // The theme colour is kept only when both column 4 and column 9 are non-zero.
                    // Any other case, including a null name, is drawn in red 0xFFD70205.
                    if (result.getInt(4) != 0 && result.getInt(9) != 0){
                        enbName = dbNameString;
                        textColor = typedValue.data;
                    }
                    else {
                        enbName = dbNameString;
                        textColor = 0xFFD70205;
                    }
                }
                else{
                    enbName = "-- ERREUR : --> supprimer cette hypothèse --";
                    textColor = 0xFFD70205;      // rouge
                }

                // signale hypothèse ambiguë
                if (result.getInt(4) == 0 && result.getInt(9) > 0  ) {
                    enbName = enbName + "  (Ambiguïté)";
                }

                // determine les infos dataset du site
                String datasetInfo;
                // Recent or normal formatting is chosen on column 10 against the threshold, even
                // when date was taken from column 11.
                if (result.getInt(10) > dataThreshold)
                    datasetInfo = MainActivity.formatRecentDate(date);
                else datasetInfo = MainActivity.formatDate(date);

                // The bracketed mode starts the shown name, and the click handler reads its third
                // character as the type. For example, "[EA+] Gare" gives 'A' and "[Manu] Gare"
                // gives 'a'.
                String baseInfos = "["+ eNBMode + "] ";
                // Every list row is built with type 4, no highlight, and empty tac and pci, so
                // only the eNB, name, operator and date cells carry text.
                entries.add(new adapters.JournalRow(result.getInt(0), 4, enb, "", "", baseInfos+ enbName, textColor,false,
                        result.getString(2), datasetInfo, -1, -1));
            }
        }
        // The cursor is closed on both the empty and the filled path before the list is returned.
        result.close();
        return entries;

   }


    /**
     * This must run after a row tap, since the title and every action use the selected fields. The
     * field currentDialog is replaced on each call.
     */
    protected void showItemMenu() {
        final CharSequence[] options;
        // Crée les options en fonction du type d'hypothèse
        String infoLabel = "Identifier/Modifier";
        String statusLabel = "Voir infos/Editer";
        String addLabel = "Supprimer cette cellule";
        // Only the labels change with the type. Actions stay tied to position: 0 info, 1 status 0,
        // 2 add dialog, 3 delete.
        if (selectedType != 'O') {
            infoLabel = "Voir infos";
            statusLabel = "Marquer non fiable";
            addLabel = "Valider l'hypothèse";
        }
        options = new CharSequence[]{infoLabel, statusLabel, addLabel,"Supprimer l'hypothèse"};

        // Créer la boîte de dialogue
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle("eNB "+selectedCid);
        // With no preselected item (-1), one tap on a choice runs its action at once, with no
        // confirm button.
        builder.setSingleChoiceItems(options, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        showInfoDialog();
                        break;
                    case 1:
                        // Status 0 is written by database id, then the list is rebuilt at the same
                        // scroll position.
                        database.updateHypothesisValid(selectedDbId, 0);
                        reloadList();
                        listView.setSelection(listScrollPosition);
                        break;
                    case 2:
                        buildAddDialog().show();
                        break;
                    case 3:
                        // Supprimer l'hypothèse et site associé
                        // accède au cid_unique de l'hypothèse
                        int hypothesisId = database.findHypothesisId(selectedOperator, selectedEnb );
                        if (hypothesisId > 0){
                            // supprime l'hypothèse
                            database.deleteHypothesisById(hypothesisId);
                        }
                        // supprime la liaison site
                        Cursor cSites = database.queryJournalByEnb(selectedEnb);
                        while(cSites.moveToNext()){
                            database.updateJournalFlagName(cSites.getInt(0), 0, "");
                        }
                        cSites.close();
                        reloadList();
                        listView.setSelection(listScrollPosition);
                        break;
                }
                // The field is set at creation, before any choice can fire, so every choice ends
                // by closing this menu.
                currentDialog.dismiss();
        }});
        // lancer le dialog
        currentDialog = builder.create();
        currentDialog.show();
    }

    /**
     * A new dialog and listener are built on each use. The cancel button has no listener, so it
     * only closes the dialog.
     */
    private AlertDialog buildAddDialog(){
        AddDialogListener listener = new AddDialogListener();
        return new AlertDialog.Builder(requireContext())
                .setTitle("Ajouter à la Collection ?")
                .setMessage("Ajoutez seulement des eNB dont vous êtes sûr à 100% de leur localisation. \n\nL'appli considère les eNB présents dans la Collection comme définitivement identifiés et ne calculera plus d'hypothèses pour eux.")
                .setIcon(android.R.drawable.ic_menu_save)
                .setPositiveButton("Ajouter", listener)
                .setNegativeButton("Annuler", null)
                .create();
    }

    /**
     * The listener reads the selected operator and eNB at click time, so it uses whatever row was
     * chosen last.
     */
    class AddDialogListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which){
            addToCollection(selectedOperator, selectedEnb);
            dialog.dismiss();
        }
    }

    /**
     * There are three outcomes, tested in order: no hypothesis for the pair, the pair already in
     * the collection, or a new insert. The collection check comes before any write, so one
     * operator and eNB pair is never added twice through this path.
     */
    protected void addToCollection(String operator, int enb) {
        Cursor cursor;
        String siteName;

        // -1 means no hypothesis exists for this operator and eNB, so nothing is added.
        int hypothesisId = database.findHypothesisId(operator, enb );
        if(hypothesisId == -1){
            Toast.makeText(getActivity(), "eNB non identifié...", Toast.LENGTH_SHORT).show();
        }
        else if (database.findCollectionId(operator, enb, -1 ) == -1){
            // The row is fetched by the id found above, not by selectedDbId, so it always matches
            // the operator and eNB passed in.
            cursor = database.queryHypothesisById(hypothesisId);
            if (cursor.moveToFirst()) {
                if (cursor.getInt(9) > 0) {     // on interdit l'ajout de site avec Anfrid = 0
                    siteName = cursor.getString(8);
                    try {
                        // Rows written with type "4" are the ones the inspection task later scans
                        // for shared supports.
                        database.insertCollection("4",
                                cursor.getString(2),
                            enb,
                            -1,
                                cursor.getString(5),
                                cursor.getString(6),
                                cursor.getString(7),
                                siteName,
                                cursor.getInt(9),
                                MainActivity.nowSeconds(),
                                0
                        );
                        // The success toast comes after the insert returns. If the insert throws
                        // ArrayIndexOutOfBoundsException, the catch below runs instead, and no
                        // journal row gets the link.
                        Toast.makeText(getActivity(), "eNB " + enb + " ajouté avec succès !", Toast.LENGTH_SHORT).show();

                        // ajout du lien avec chaque site associé
                        Cursor cLink = database.queryJournalByEnb(enb);
                        while(cLink.moveToNext()){
                            // Each site of the eNB gets link status 1 and the site name, which the
                            // delete path resets to 0 and "".
                            database.updateJournalFlagName(cLink.getInt(0), 1, siteName);
                        }
                        cLink.close();
                    }
                    catch (ArrayIndexOutOfBoundsException e){
                        Log.w(logTag, "[addCollection] catch ArrayIndexOutOfBoundsException");
                        Toast.makeText(getActivity(), "Erreur", Toast.LENGTH_SHORT).show();
                    }
                }else Toast.makeText(requireContext(), "Erreur: hypothèse invalide. Utilisez la fonction d'analyse", Toast.LENGTH_LONG).show();
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }
        else{
            Toast.makeText(getActivity(), "eNB "+ enb +" déjà dans la collection..", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The hypothesis is loaded by selectedDbId from the last tap. Columns 12 to 19 fill the extra
     * dialog lines, and columns 3 and 5 to 11 fill the header lines.
     */
    public void showInfoDialog() {
        LayoutInflater layoutInflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // eNB stays 0 and the site name "" when no row matches, and the dialog still opens with
        // those values.
        int enb = 0;
        View view = layoutInflater.inflate(R.layout.dialog_view_log, null, false);
        String siteName;
        String lat;
        String lon;
        String tac;

        TextView anfr_number = view.findViewById(R.id.textView);
        TextView hyp_type = view.findViewById(R.id.textView2);
        TextView cid_count = view.findViewById(R.id.textView3);
        TextView positionTV = view.findViewById(R.id.textView4);
        TextView sectorTV = view.findViewById(R.id.textView5);
        TextView nbrcidTitle = view.findViewById(R.id.textView6);
        TextView datasetInfo = view.findViewById(R.id.textView7);
        TextView site_name = view.findViewById(R.id.textViewSite);
        // The dataset line is always hidden here. The dates go into the type text below instead.
        datasetInfo.setVisibility(View.GONE);

        int dateMls;
        int dateLog;
        int anfr_id;
        int nbrCid_enb;
        int log_valid;

        // charger les infos d'hypothèses associé au site
        Cursor cursor = database.queryHypothesisById(selectedDbId);

        if(cursor.moveToFirst()) {
            enb = cursor.getInt(3);
            tac = cursor.getString(5);
            lat = cursor.getString(6);
            lon = cursor.getString(7);
            siteName = cursor.getString(8);
            anfr_id = cursor.getInt(9);
            dateMls  = cursor.getInt(10);
            dateLog  = cursor.getInt(11);
            nbrCid_enb=  cursor.getInt(16);
            log_valid = cursor.getInt(19);
            // affiche les données des 2 types de datasets
            anfr_number.setText("Support ANFR #" + anfr_id + "\nTAC " + tac);
            // This uses the same sign rules as the list modes, applied to the same columns 10 and
            // 11.
            if(dateMls >= 0 && dateLog >= 0 ) {
                hyp_type.setText("Hypothèse Fusion");
            }
            else if(dateMls < 0 && dateLog >= 0 ) {     // cas hypothèse LIVE (!)
                hyp_type.setText("Hypothèse Live !");
            }
            else if(dateMls >= 0 && dateLog < 0 ) {
                // test si eNB EA+
                if(dateLog == -2 ) {
                    hyp_type.setText("Hypothèse EA+");
                }
                else {
                    hyp_type.setText("Hypothèse EA");
                }
            }
            else{
                hyp_type.setText("Hypothèse Manu");
            }

            // Dataset lines appear only for a positive support id, and each line only for a
            // positive value.
            if (anfr_id > 0) {
                // For example, support 12 with column 10 = 0 and column 11 = 900 shows only the
                // LOG line, since 0 is not positive.
                if (dateMls > 0) hyp_type.append("\nDataset MLS : " + MainActivity.formatDate(dateMls));
                if (dateLog > 0) hyp_type.append("\nDataset LOG : " + MainActivity.formatDate(dateLog));
            }

            // informations LOG associés
            cid_count.setText(nbrCid_enb + " CID trouvés, dont " + log_valid + " LOG géolocalisés");

            // Columns 13 and 14 are read as numbers and columns 12 and 15 as text, so each prints
            // in its own stored form.
            cid_count.append("\nratio rδ = " + cursor.getDouble(13));
            cid_count.append("\ndelta1 (δ) = " + cursor.getString(12) + " m");
            cid_count.append("\nδ2/dMoy (ρ) = " + cursor.getDouble(14));
            cid_count.append("\ndS1S2 (τ) = " + cursor.getString(15) + "m");
            positionTV.setText(lat + "\n" + lon);
            sectorTV.setText(cursor.getString(17) + " Sect,  " + cursor.getString(18) + " CA");
        }
        else siteName = "";

        // The cursor is closed before the count query below, whether or not a row was found.
        cursor.close();

        // When no row matched, enb is still 0, so the count is for eNB 0.
        nbrcidTitle.setText(database.countJournalByEnb(enb) + " Cellules capturées");
        site_name.setText(siteName);
        // construire la boite de dialogue
        AlertDialog.Builder mInfoBuilder = new AlertDialog.Builder(requireContext())
                .setView(view)
                .setTitle("Infos eNB "+enb)
                .setPositiveButton("FERMER", null);
        mInfoBuilder.show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so only this fragment's items are shown, without duplicates.
        menu.clear();
        inflater.inflate(R.menu.fra_journal_legacy, menu);
        // The menu is inflated before the superclass call, so any items the superclass adds come
        // after this fragment's items.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                showClearDialog();
                return true;
            case R.id.action_inspect:
                // A new task is made on each tap, because one AsyncTask instance can run only
                // once.
                InspectTask inspectTask = new InspectTask();
                inspectTask.execute();
                return true;
            case R.id.action_order:
                // The toggle rebuilds the list at once but does not restore the scroll position.
                sortByEnb = !sortByEnb;
                reloadList();
                if (sortByEnb) {
                    Toast.makeText(getActivity(), "Affichage trié par eNB", Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(getActivity(), "Affichage par défaut", Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.action_reset_up:
                // This item only shows a toast and changes nothing.
                Toast.makeText(getActivity(), "Action indisponible en Production", Toast.LENGTH_SHORT).show();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Nothing is deleted until the user confirms. Cancel closes the dialog with no action.
     */
    private void showClearDialog() {
        new AlertDialog.Builder(requireContext())
                .setTitle("Éffacer ?")
                .setMessage("Ceci va éffacer les hypothèses générées automatiquement par l'appli.\n\nLes logs et identifications ne seront pas impactés.")
                .setIcon(android.R.drawable.ic_menu_delete)
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Éffacer", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The whole Hypotheses table is emptied. The list is rebuilt so it shows
                        // the empty placeholder.
                        database.clearTable("Hypotheses");
                        dialogInterface.dismiss();
                        reloadList();
                    }
                })
                .show();
    }

    /**
     * Its counters and texts are filled in doInBackground and read in onPostExecute, which runs
     * after doInBackground returns. Each run uses a new instance, so all of them start at 0 or "".
     */
    private class InspectTask extends AsyncTask<Void, Integer, Void> {
        int totalEnb, distinctSupports, support;
        int multiEnbCount, collisionCount, eaEnbCount, lEnbCount;
        String collisionHeader = "";
        String collisionDetails = "";

        @Override
        protected void onPreExecute() {
            // The total is counted on the UI thread before the task starts and serves as the bar's
            // maximum.
            totalEnb = database.countRows("Hypotheses");
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("Inspection en cours...");
            progressDialog.setMessage("Recherche de conflits entre eNB");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgress(0);
            // The dialog cannot be cancelled, so it stays until the post-execute step dismisses
            // it.
            progressDialog.setCancelable(false);
            progressDialog.setMax(totalEnb);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Cursor cursor;
            int eNB = 0;
            String dbName;
            int previousSupport = 0;
            String previousOp = null;
            int progress = 0;

            // Both counts are read before the scan and appear only in the summary snackbar.
            eaEnbCount = database.countMlsOnlyHypotheses();
            lEnbCount = database.countLogOnlyHypotheses();

            // The bar is reset to 0 before the scan starts.
            publishProgress(0);

            // Accès à la base de données
            SQLiteDatabase sqLiteDatabase = database.getReadableDatabase();
            // trie par opérateur puis support asc
            String query = "SELECT * FROM Hypotheses WHERE Type = ? ORDER BY OP ASC, AnfrId ASC";


            // Sorting by operator, then support, puts rows sharing a support next to each other.
            // One pass comparing each row with the previous one is then enough.
            cursor = sqLiteDatabase.rawQuery(query, new String[]{ "4" });
            while (cursor.moveToNext()) {
                // progress counts every scanned row and is sent after each one, so the bar moves
                // one step per row.
                progress += 1;
                // Accès au support et vérifie collision eNB multiples
                eNB = cursor.getInt(3);
                support = cursor.getInt(9);
                dbName = cursor.getString(8);
                // A null name becomes "", so the substring below never fails on it.
                if (dbName == null) dbName = "";

                // Each operator starts over from support 0, so its first row is never taken for
                // a collision with the previous operator's last row.
                if (!java.util.Objects.equals(cursor.getString(2), previousOp)) {
                    previousOp = cursor.getString(2);
                    previousSupport = 0;
                }
                // previousSupport starts at 0, so leading support-0 rows count as neither distinct
                // nor collisions. For example, supports 12, 12, 12 give 1 distinct and 2
                // collisions.
                if (support != previousSupport) {
                    distinctSupports++;
                    previousSupport = support;
                } else {
                    // teste si Support = 0
                    if (support > 0) {
                        Log.d(logTag, "Collision ! support " + support);
                        collisionCount++;
                        // The name is cut to at most 21 characters for the dialog text.
                        String n = dbName.substring(0, Math.min(dbName.length(), 21));
                        collisionDetails += support + "  " + n + "\n";
                    }
                }
                publishProgress(progress);
            }

            cursor.close();

            // Each empty result gets the text "Aucun !", so the dialog never shows a blank list.
            if (multiEnbCount == 0) collisionHeader = "Aucun !\n";
            if (collisionCount == 0) collisionDetails = "Aucun !";

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Progress values arrive here on the UI thread, where the dialog can be updated.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The progress dialog is closed before any result appears. The snackbar, for example
            // "120 eNB, 30 eNB EA, 5 eNB L!", is attached to the activity's content view.
            progressDialog.dismiss();
            String message = totalEnb + " eNB, " + eaEnbCount + " eNB EA, " + lEnbCount + " eNB L!";
            Snackbar.make(requireActivity().findViewById(android.R.id.content), message,
                    Snackbar.LENGTH_LONG)
                    .show();
            // Without collisions only the summary snackbar is shown.
            if (multiEnbCount > 0 || collisionCount > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
                builder.setCancelable(true);
                builder.setTitle("Collision(s) détectée(s)");
                // Only the details text is shown, one support number and cut name per line.
                builder.setMessage("\nSupports avec eNB multiples :\n\n" + collisionDetails);
                builder.setPositiveButton("Fermer", null);
                builder.show();
            }
        }
    }
}
