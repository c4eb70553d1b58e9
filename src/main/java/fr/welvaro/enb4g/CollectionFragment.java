/*
 * Shows the Collection table (eNB ids assigned to supports) as a list, with search, several sort
 * modes, per-row actions, CSV import and a background check for supports whose ANFR id no longer
 * exists. queryCollection turns a cursor into JournalRow items, loadList puts them in a new
 * adapter, and refreshList chooses between search mode and the full list before restoring scroll
 * positions kept in static fields. A row click stores selectedDbId, selectedEnbId and
 * selectedOperator, and the ScanListener callbacks (onEdit, onUnidentify, onSupportDetails,
 * onLocateSupport) fired from the bottom sheet read them later, so those callbacks need a prior
 * click. CsvImportTask and syncObsoleteSupports run on worker threads and share progressDialog and
 * the static obsolete lists with the UI thread.
 */
package fr.welvaro.enb4g;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import adapters.JournalAdapter;
import adapters.JournalRow;
import app.analytics.AnfrDatabaseHelper;
import app.analytics.CellDatabaseHelper;
import app.analytics.JournalTabsFragment;
import app.analytics.OperatorConstants;
import app.analytics.ScanListener;

/**
 * Acts as its own ScanListener: onCreate stores this in actionListener, which is handed to each
 * CollectionBottomSheet so the sheet's buttons call back into this fragment.
 */
public class CollectionFragment extends Fragment implements ScanListener {

    private final String logTag = "[EA] Fra_Collection";
    private final int logLevelDefault = 3;

    /**
     * Selection set by the row click handler and read by every ScanListener callback, so those
     * callbacks act on the last clicked row; selectedDbId is -1 after a row whose text did not
     * parse.
     */
    private int selectedDbId;
    private long selectedEnbId;
    private String selectedOperator;
    /**
     * Set in onCreate from the helper's getInstance on the application context; CsvImportTask also
     * uses it directly from its worker thread.
     */
    CellDatabaseHelper database;

    private ImageButton srcCancelBtn;
    private EditText srcEditText;
    private FloatingActionButton fab;
    private ListView listView;
    /**
     * updatedCount is reset at the start of syncObsoleteSupports and incremented by
     * searchNearbySupport; obsoleteCount and hypothesisObsoleteCount are incremented by the sync
     * thread for each missing Collection and Hypotheses id.
     */
    private int updatedCount, obsoleteCount, hypothesisObsoleteCount;
    /**
     * Parallel lists filled by syncObsoleteSupports: entry i of obsoleteAnfrIds pairs with entry i
     * of obsoleteOperators. They are null until the first sync and, being static, outlive a
     * recreated fragment; queryCollection and showSortDialog read them.
     */
    protected static List<String> obsoleteOperators = null;
    protected static List<Integer> obsoleteAnfrIds   = null;
    /**
     * Also driven by CsvImportTask, which updates and dismisses it through runOnUiThread.
     */
    ProgressDialog progressDialog;
    private ScanListener actionListener;
    /**
     * Static so positions survive the fragment being recreated; savedListPosition and
     * savedListOffset serve the full list, savedSearchPosition serves search mode, and all are
     * written by saveScrollPosition and toggleSearch.
     */
    private static int savedListPosition = 0, savedListOffset = 0, savedSearchPosition = 0;

    @Override
    public void onStart() {
        super.onStart();

        // Reloads from the database every time the fragment starts, so edits made elsewhere
        // appear, and restores the saved scroll position.
        refreshList();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved here so the refreshList in onStart can return to the same row.
        saveScrollPosition();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A progress dialog from an import or sync still running is dismissed when the fragment is
        // destroyed; the workers' final UI step checks isShowing before touching it again.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the document picker result is handled; 508 is the request code that showFilePicker
        // passes to openDocumentPicker.
        if (resultCode == Activity.RESULT_OK && requestCode == 508 && data != null ) {
            Uri uri = data.getData();
            String fileName = getFileName(uri);

            // Names of three characters or fewer are rejected; the "unknown" fallback from
            // getFileName passes this test but fails the extension check below.
            if ( fileName.length() > 3 ) {

                // Takes the last three characters, lowercased, so "Identifications_x.CSV" gives
                // "csv"; only those files are copied into the cache and imported.
                String ext = fileName.substring(fileName.length() - 3).toLowerCase();
                if (ext.equals("csv")) {
                    copyFileToCache(uri, fileName, requestCode);
                } else {
                    Toast.makeText(requireContext(), "Format de fichier incorrect", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(requireContext(), "Fichier incorrect", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The views exist only after onCreateView has inflated fragment_journal, so lookups happen
        // here and not in onCreate.
        listView = requireView().findViewById(R.id.listView);
        srcEditText = requireView().findViewById(R.id.srcEditText);
        srcCancelBtn = requireView().findViewById(R.id.srcCancelBtn);

        fab = requireView().findViewById(R.id.fab);
        fab.setOnClickListener(this::scrollToTop);
        fab.setOnLongClickListener(this::scrollToTopOnLongPress);

        // The root view is made focusable and given focus so it receives key events; its listener
        // sends Back on key-down to MainActivity.showMainPage, which assumes the host activity is
        // a MainActivity.
        requireView().setFocusableInTouchMode(true);
        requireView().requestFocus();
        requireView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    MainActivity mainActivity = (MainActivity) requireContext();
                    mainActivity.showMainPage();
                    return true;
                }
                return false;
            }
        });

        // While the search field has focus, Back selects the cells tab instead of leaving; this
        // listener consumes every Back event, down and up.
        srcEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    JournalTabsFragment.selectCellsTab();
                    return true;
                }
                return false;
            }
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The ids are read back from the row's TextViews rather than from the adapter
                // data.
                TextView dbidTextView = view.findViewById(R.id.dbid);

                TextView enbCidTextView;
                // In sort mode 2 queryCollection swaps the two text slots of JournalRow, putting
                // the eNB second, so the eNB is read from the tac view in that mode.
                if (MainActivity.collSortType == 2)
                    enbCidTextView = view.findViewById(R.id.tac);
                else
                    enbCidTextView = view.findViewById(R.id.enb_cid);

                TextView operatorTextView = view.findViewById(R.id.operateur);
                selectedOperator = operatorTextView.getText().toString();

                try {
                    selectedDbId = Integer.parseInt(dbidTextView.getText().toString());
                    selectedEnbId = Long.parseLong(enbCidTextView.getText().toString());

                    // Free eNB ids are moved into one range: 300001–399999 get +100000 (350000
                    // becomes 450000) and 1001–99999 get +400000 (5000 becomes 405000); bounds are
                    // exclusive and other values are kept.
                    if (selectedOperator.equals("Free")) {
                        if (selectedEnbId < 400000 && selectedEnbId > 300000) {
                            selectedEnbId += 100000;
                        } else if (selectedEnbId < 100000 && selectedEnbId > 1000) {
                            selectedEnbId += 400000;
                        }
                    }

                } catch (NumberFormatException e) {
                    // Unparsable text falls to -1, the same id queryCollection gives its
                    // placeholder row, so the check below opens no sheet for either.
                    selectedDbId = -1;
                    selectedEnbId = 0;
                }

                // Only a real row id opens the sheet; the scroll position is saved first because
                // sheet actions end in refreshList, which restores it after the adapter is
                // replaced.
                if (selectedDbId > 0) {
                    saveScrollPosition();
                    CollectionBottomSheet modalSheet = new CollectionBottomSheet(actionListener, database, selectedDbId);
                    modalSheet.show(requireActivity().getSupportFragmentManager(), "ModalBottomSheet");
                }
            }
        });


        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {

                // The scroll-to-top button is hidden while the first row is the top visible item
                // and shown once the list is scrolled past it.
                if(firstVisibleItem == 0){
                    fab.setVisibility(View.INVISIBLE);
                } else{
                    fab.setVisibility(View.VISIBLE);
                }
            }
        });

        srcEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Searches start at three characters; shorter text leaves the current list
                // unchanged. The text is kept in lastSearch because refreshList and
                // saveScrollPosition use its length to tell search mode from the full list.
                if (s.length() >= 3) {
                    JournalTabsFragment.lastSearch = s.toString();
                    loadList(JournalTabsFragment.lastSearch);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        } );


        srcCancelBtn.setOnClickListener(new View.OnClickListener()  {

            @Override
            public void onClick(View v) {
                toggleSearch();
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Helper obtained through the application context, not the activity.
        database = CellDatabaseHelper.getInstance(requireActivity().getApplicationContext());
        actionListener = this;

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_journal, container, false);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // Existing items are cleared first so the options menu holds only this fragment's entries.
        menu.clear();
        inflater.inflate(R.menu.fra_collection, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        int idMenuItem = item.getItemId();
        switch (idMenuItem) {
            case R.id.action_find_co:
                toggleSearch();
                return true;
            case R.id.action_order:
                // Sorting is refused while the search field is visible because queryCollection
                // ignores the sort type for a non-empty search and always orders by eNB.
                if(srcEditText.getVisibility() == View.GONE)
                    showSortDialog();
                else
                    Toast.makeText(getContext(), "Fonction impossible en mode recherche", Toast.LENGTH_LONG).show();
                return true;
            case R.id.action_delete_co:
                confirmDeleteAll();
                return true;
            case R.id.action_sync_co:
                syncObsoleteSupports();
                return true;
            case R.id.action_save:
                showImportDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private void openDocumentPicker(int requestCode) {

        // Empties the external cache dir of files before picking; copyFileToCache later writes the
        // chosen file there and the import reads it from there.
        clearCacheFiles();

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/*");

        startActivityForResult(intent, requestCode);
    }

    protected void showSortDialog() {
        CharSequence[] choices = {"Par date", "Par eNB", "Par # support", "Par opérateur"};
        // A fifth "obsolete" choice is offered only after a sync has found obsolete supports; its
        // label shows how many.
        if(obsoleteOperators != null && obsoleteOperators.size() > 0 ) {
            choices = new CharSequence[5];
            choices[0] = "Par date";
            choices[1] = "Par eNB";
            choices[2] = "Par # support";
            choices[3] = "Par opérateur";
            choices[4] = "Obsolètes  [" + obsoleteOperators.size() + "]";

        }

        final AlertDialog.Builder ab = new AlertDialog.Builder(requireContext());
        ab.setTitle("Mode de tri");
        ab.setIcon(R.drawable.ic_action_down_list_black);
        ab.setSingleChoiceItems(
                choices,
                MainActivity.collSortType,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int item) {

                        // The chosen index is the sort type itself: 0 date, 1 eNB, 2 support id, 3
                        // operator, 4 obsolete only.
                        switch ( item ) {
                            case 0 -> MainActivity.collSortType = 0;
                            case 1 -> MainActivity.collSortType = 1;
                            case 2 -> MainActivity.collSortType = 2;
                            case 3 -> MainActivity.collSortType = 3;
                            case 4 -> MainActivity.collSortType = 4;
                        }

                        // the "obsolete" view is temporary and is not saved
                        if ( MainActivity.collSortType != 4 ) {
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(requireContext()).edit();
                            editor.putInt("collSortType", MainActivity.collSortType);
                            editor.apply();
                        }

                        dialog.dismiss();

                        // Reloads without a search, since sorting is only offered outside search
                        // mode.
                        loadList("");
                    }
                }
        );

        ab.show();
    }

    protected void showFilePicker(final String path) {

        // The path is relative to the app's external files dir and always begins and ends with
        // "/", for example "/" or "/Exports/".
        File f = new File( requireContext().getExternalFilesDir(null) + path );
        final File[] files = f.listFiles();
        // Entries are sorted by path so directories and files each appear in name order;
        // directories are listed before .csv files.
        Arrays.sort(files);

        AlertDialog.Builder ab = new AlertDialog.Builder(requireContext());
        ab.setTitle("Choisir fichier .csv :");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), R.layout.dialog_list);

        // Below the root a parent entry is offered and the title shows the path; at the root the
        // system explorer and the Exports shortcut are offered instead.
        if (!path.equals("/")) {
            adapter.add("<Dossier Parent>");
            ab.setTitle(path);
        } else {
            adapter.add("<> Utiliser l'explorateur Android");
            adapter.add("<Dossier Favori> Exports");
        }

        for (File file : files) {
            if (file.isDirectory())
                adapter.add("<Dossier> " + file.getName() );
        }

        for (File file : files) {
            if (file.isFile() && file.getName().endsWith(".csv") )
                adapter.add(file.getName());
        }

        ab.setNegativeButton("Annuler", null);

        ab.setAdapter(adapter, (dialog, index) -> {

            final String item = adapter.getItem(index);
            // Labels are split on ">": "<Dossier> Exports" and "<Dossier Favori> Exports" give two
            // parts whose second is the folder name, while a plain file name gives one part. The
            // two fixed labels are tested by equality first, since "<> Utiliser…" would also split
            // into two parts.
            String[] parts = item.split(">");

            if (item.equals("<Dossier Parent>")) {
                // Goes up one level: "/Exports/" has parent "/", which is passed as is, while
                // "/a/b/" has parent "/a", which gets a trailing "/".
                File f1 = new File(path);
                if (f1.getParent().equals("/"))
                    showFilePicker(f1.getParent());
                else
                    showFilePicker(f1.getParent() + "/");

            } else if (item.equals("<> Utiliser l'explorateur Android")) {
                openDocumentPicker(508);
            } else if (parts.length == 2) {
                String dir = parts[1].trim();
                showFilePicker(path + dir + "/");
            } else {
                // Builds a path such as "/Exports/x.csv", which CsvImportTask resolves under the
                // external files dir because isFromUri is false.
                startImport(path + item, false);
            }

            dialog.dismiss();
        });

        ab.show();
    }

    private void startImport(String fileName, boolean isFromUri) {
        // One-element arrays let CsvImportTask update the count and the not-found flag from its
        // thread while the fragment keeps the same references.
        final int[] count = {0};
        final boolean[] fileNotFound = {false};
        final long[] timer = {MainActivity.nowMillis()};

        // The header line is not a data row, so the progress maximum is the line count minus one.
        int max = MainActivity.countLines(getContext(), fileName, isFromUri) - 1;

        progressDialog = new ProgressDialog(getContext());
        progressDialog.setTitle("Import en cours...");
        progressDialog.setMessage("Import de la Collection au format CSV");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgress(0);
        // Not cancelable: CsvImportTask posts progress to this dialog and dismisses it when done.
        progressDialog.setCancelable(false);
        progressDialog.setMax(max);
        progressDialog.show();

        Runnable r = new CsvImportTask(this, isFromUri, fileName, count, fileNotFound, timer);
        Thread t = new Thread(r);
        t.start();
    }


    private List<JournalRow> queryCollection(String search) {
        List<JournalRow> data = new ArrayList<>();
        TypedValue typedValue = new TypedValue();

        // The theme's text color becomes the default foreground of each row.
        requireContext().getTheme().resolveAttribute(R.attr.textViewColor, typedValue, true);

        Cursor cursor;
        boolean obsolete;
        String emptyText, opName;
        SQLiteDatabase db = database.getReadableDatabase();

        if (search.length() > 0) {
            // Single quotes are doubled so the text stays inside the SQL literal, e.g. "l'ile"
            // becomes "l''ile". The search matches substrings of eNB, RF or NOM and always orders
            // by eNB.
            search = search.replace("'", "''");

            cursor = db.rawQuery(
                    "SELECT * FROM Collection WHERE eNB LIKE '%" + search + "%' OR RF LIKE '%" + search + "%' OR NOM LIKE '%" + search + "%' ORDER BY eNB ASC",
                    null);

            emptyText = "Aucun résultat";
        } else {
            emptyText = "Base vide !";

            // Sort types 1–3 order by eNB, by RF then eNB, and by OP then eNB; 0, 4 and any other
            // value order by newest date first.
            if (MainActivity.collSortType == 1)
                cursor = db.rawQuery("SELECT * FROM Collection ORDER BY eNB ASC", null);
            else if (MainActivity.collSortType == 2)
                cursor = db.rawQuery("SELECT * FROM Collection ORDER BY RF ASC, eNB ASC", null);
            else if (MainActivity.collSortType == 3)
                cursor = db.rawQuery("SELECT * FROM Collection ORDER BY OP ASC, eNB ASC", null);
            else
                cursor = db.rawQuery("SELECT * FROM Collection ORDER BY Date DESC", null);

        }

        if ( cursor.getCount() == 0 ) {

            // An empty result gives one placeholder row with id -1 carrying the message, so the
            // list is never blank; the click handler ignores it.
            data.add(new JournalRow(-1, Color.RED, emptyText, "", "", null, typedValue.data, false, "vide...", "", -1, -1));

        } else {

            while (cursor.moveToNext()) {

                // Positional reads follow the Collection column order: 0 id, 1 type, 2 OP, 3 eNB,
                // 4 CID, 8 NOM, 9 RF, 10 Date.
                opName = cursor.getString(2);
                int date = cursor.getInt(10);
                int type = cursor.getInt(1);
                int firstLine = -1;
                int anfrId = cursor.getInt(9);
                String addressPrefix = "";
                int fgColor = typedValue.data;
                int iconLevel = 0;

                // CID values -3 and -4 only add a text prefix to the address.
                if (cursor.getInt(4) == -3) {
                    addressPrefix = "[BI-eNB]  ";
                } else if (cursor.getInt(4) == -4) {
                    addressPrefix = "[Hors ANFR]  ";
                }

                // A row is obsolete when its RF appears in obsoleteAnfrIds and the operator
                // recorded at the same index equals the row's OP. indexOf returns the first
                // occurrence, so only the operator from that id's first entry is compared.
                if (obsoleteOperators != null && (obsoleteAnfrIds.contains(anfrId)) && (obsoleteOperators.get(obsoleteAnfrIds.indexOf(anfrId)).equals(opName))) {
                    if (addressPrefix.length() > 0) {
                        addressPrefix = "[OBSOLÈTE]" + addressPrefix;
                    } else {
                        addressPrefix = "[OBSOLÈTE]  ";
                    }

                    iconLevel = 7;
                    fgColor = -1638400;
                    obsolete = true;

                } else if (MainActivity.collSortType == 4) {
                    // only obsolete supports are listed in this mode
                    continue;

                } else {
                    obsolete = false;
                }

                String dateText = MainActivity.formatDate(date);

                // When sorting by support the "#RF" text leads the row and the eNB moves to the
                // second slot, which the click handler reads from the tac view.
                if (MainActivity.collSortType == 2) {
                    data.add(new JournalRow(cursor.getInt(0), iconLevel, "#" + anfrId, cursor.getString(3), "", addressPrefix + cursor.getString(8), fgColor, obsolete, opName, dateText, type, firstLine));
                } else {
                    data.add(new JournalRow(cursor.getInt(0), iconLevel, cursor.getString(3), "#" + anfrId, "", addressPrefix + cursor.getString(8), fgColor, obsolete, opName, dateText, type, firstLine));
                }
            }
        }

        cursor.close();

        return data;
    }

    /**
     * Rebuilds the Journal flags from the whole Collection table; CsvImportTask calls it on its
     * worker thread after inserting rows.
     */
    final void updateJournalFlags() {

        SQLiteDatabase db = database.getWritableDatabase();
        Cursor c1, c2;
        ContentValues values;
        int eNbId;

        values = new ContentValues();
        values.put("Flag", 0);
        // An empty where clause updates every Journal row, so all flags start at 0 before matching
        // rows are set again.
        db.update("Journal", values, "", null );

        c1 = db.rawQuery( "SELECT * FROM Collection", null);
        if(c1.getCount() > 0) {

            int count=0;
            while(c1.moveToNext()) {

                eNbId = c1.getInt(3);
                String opName = c1.getString(2);
                String where;

                // eNB ids from 1031000 to 1047500 inclusive are matched on eNB alone for any
                // operator; others must also match OP.
                if (eNbId >= 1031000 && eNbId <= 1047500) {
                    c2 = db.rawQuery( "SELECT * FROM Journal WHERE eNB = " + eNbId + " ORDER BY CID ASC", null);
                } else {
                    c2 = db.rawQuery( "SELECT * FROM Journal WHERE OP = ? AND eNB = " + eNbId + " ORDER BY CID ASC", new String[]{ opName });
                }

                // Each matched Journal row gets Flag 1 and the support name from Collection column
                // 8; count totals the rows updated across all eNBs.
                while (c2.moveToNext()) {
                    values = new ContentValues();
                    values.put("Flag", 1);
                    values.put("NOM", c1.getString(8));

                    where = "ID = " + c2.getInt(0);
                    db.update("Journal", values, where, null);
                    count++;
                }

                c2.close();
            }

            Log.v(logTag, count + " LOG mis à jour !");
        }

        c1.close();
    }

    /**
     * Undoes updateJournalFlags for one eNB, clearing Flag, NOM and EM on its Journal rows.
     */
    private void resetJournalFlags(String opName, long enbId) {
        SQLiteDatabase db = database.getWritableDatabase();
        String where="";
        String[] whereArgs = null;

        // The Free branch tests selectedOperator rather than the opName argument. It brings the id
        // into the 400000+ form and matches all three forms: 5000 gives 405000, which matches
        // 405000, 5000 and 305000. An id already moved by the click handler, such as 405000, is
        // left as is and matches the same three.
        if (enbId >= 1031000 && enbId <= 1047500) {
            where="eNB=" + enbId;
        } else if (selectedOperator.equals("Free")) {
            int enb = (int) enbId;
            if(enbId<400000 && enbId>300000){
                enb+=100000;
            }
            if(enbId<100000 && enbId>1000){
                enb+=400000;
            }
            where = "(eNB=" + enb + " OR eNB=" + (enb-400000) + " OR eNB=" + (enb-100000) + ") AND OP=?";
            whereArgs = new String[]{ opName };

        } else {
            where = "eNB=" + enbId + " AND OP=?";
            whereArgs = new String[]{ opName };
        }

        ContentValues values = new ContentValues();
        values.put("Flag", 0);
        values.put("NOM", "");
        values.put("EM", 0);

        db.update("Journal", values, where, whereArgs );
    }

    private void toggleSearch() {
        // Opening search saves the full-list scroll first, because the search results will replace
        // the adapter. Clearing the text fires the watcher with fewer than three characters, so
        // the list is unchanged until the user types.
        if(srcEditText.getVisibility() == View.GONE ){

            srcEditText.setVisibility(View.VISIBLE);
            srcCancelBtn.setVisibility(View.VISIBLE);

            srcEditText.requestFocus();

            srcEditText.setText( "" );

            savedListPosition = listView.getFirstVisiblePosition();
            View firstItem = listView.getChildAt(0);
            savedListOffset = (firstItem == null) ? 0 : (firstItem.getTop() - listView.getPaddingTop());

        } else {

            // Focus returns to the root view so its Back listener receives keys again once the
            // field is hidden.
            requireView().setFocusableInTouchMode(true);
            requireView().requestFocus();

            srcEditText.setVisibility(View.GONE);
            srcCancelBtn.setVisibility(View.GONE);
            JournalTabsFragment.lastSearch = "";

            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(requireView().getWindowToken(), 0);

            loadList( "" );

            // Restored after loadList because a new adapter starts at the top.
            listView.setSelectionFromTop(savedListPosition, savedListOffset);
        }
    }

    private void loadList(String search) {

        List<JournalRow> data = queryCollection(search);

        // A new adapter is built each time, which resets the scroll; callers restore the position
        // afterwards.
        JournalAdapter adapt = new JournalAdapter(this.getActivity(), data);

        listView.setAdapter(adapt);
    }

    final void refreshList() {

        // In search mode setText fires the TextWatcher, which reloads the search results before
        // the list jumps to the saved search position.
        if(JournalTabsFragment.lastSearch.length() >= 3){
            srcEditText.setVisibility(View.VISIBLE);
            srcCancelBtn.setVisibility(View.VISIBLE);
            srcEditText.setText( JournalTabsFragment.lastSearch );
            listView.setSelection( savedSearchPosition );
        } else {
            srcEditText.setVisibility(View.GONE);
            srcCancelBtn.setVisibility(View.GONE);
            loadList( "" );

            listView.setSelectionFromTop(savedListPosition, savedListOffset);
        }
    }

    @Override
    public void onUnidentify() {
        confirmDeidentify(selectedOperator, selectedEnbId);
    }

    @Override
    public void onSupportDetails() {
        openSupportDetails(selectedDbId);
    }

    private void confirmDeidentify(String opName, long enbId) {
        int cid, supportId;
        String supportName;
        // Name, CID and RF are read before the dialog because the row is deleted on confirm and
        // these values are still needed then.
        Cursor c = database.queryRowById( "Collection", selectedDbId );
        if(c.moveToFirst()){
            supportName = c.getString(8);
            cid = c.getInt(4);
            supportId = c.getInt(9);
        } else {
            supportName = "";
            cid = -1;
            supportId = -1;
        }
        c.close();

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder .setTitle("Dé-identifier ?")
                .setMessage("Ceci va dé-attribuer le eNB " + enbId + " du support :\n\n" + supportName + "\n\nLes cellules (log) ne seront pas éffacées")
                .setIcon(R.drawable.ic_action_cancel_black)
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Confirmer", new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which) {
                        // Deletes the Collection row, clears the radio cache if this eNB is the
                        // connected one, then clears the matching Journal flags; log cells are
                        // kept.
                        database.deleteRowById( "Collection", selectedDbId );
                        resetConnectedCache(enbId);
                        resetJournalFlags(opName, enbId);

                        // For a CID of -3, updateCollectionCidRf is also called with the operator,
                        // eNB and the deleted row's RF, passing -1 for both values.
                        if ( cid == -3)
                            database.updateCollectionCidRf(opName, enbId, supportId, -1, -1);

                        dialog.dismiss();
                        Toast.makeText(getContext(), "eNB " + enbId + " dé-identifié", Toast.LENGTH_LONG).show();

                        refreshList();
                    }});

        builder.show();
    }

    private void resetConnectedCache(long enbId) {
        if (Service_Radio.cellInfo != null) {
            // Integer division by 256 derives the compared id, e.g. 1280003 gives 5000; on a match
            // the cached identification fields are reset so the display no longer shows the
            // removed assignment.
            int idEnb = Service_Radio.cellInfo[0] / 256;
            if (idEnb == enbId) {
                Log.d(logTag, "eNB " + idEnb + " connecté ; mise à jour du cache.");
                Service_Radio.hasNeighborInfo = false;
                Service_Radio.opName = "eNB non identifié";
                Service_Radio.bandLabel = "";
                Service_Radio.labelDisplay = "";
                Service_Radio.towerLat = 0;
                Service_Radio.analysisStage = -1;
            }
        }

    }

    /**
     * Deleting everything takes two confirmations; this first dialog only opens the second.
     */
    private void confirmDeleteAll() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder .setTitle("Éffacer Identifications")
                .setMessage("Ceci va éffacer votre table d'identification !!\n\nCette action est irréversible.\n\nVoulez-vous vraiment continuer ?")
                .setIcon(R.drawable.ic_priority_high)
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Éffacer", new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which) {
                        dialog.dismiss();
                        deleteAllConfirmed();
                    }});

        builder.show();
    }

    private void deleteAllConfirmed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder .setTitle("Éffacer Identifications")
                .setMessage("Sûr ?")
                .setIcon(R.drawable.ic_priority_high)
                .setNegativeButton("Oui", new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which) {
                        dialog.dismiss();
                        database.clearTable("Collection");
                        database.clearJournalFlags();
                        refreshList();
                    }})
                .setPositiveButton("Non", null)
                .show();
    }

    private void showImportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder .setTitle("Import Identifications")
                .setMessage("Permet de restaurer votre table d'identification." +
                        "\n\nImporter uniquement un fichier généré par l'appli. Le fichier doit être nommé Identifications_xxxx.csv " +
                        "(ou Collection_xxxx.csv s'il a été généré sur une version < v5.1.5 de l'appli)")
                .setIcon(android.R.drawable.ic_menu_save)
                .setNegativeButton("Annuler", null)
                .setPositiveButton("Continuer", new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Browsing starts at the root of the external files dir.
                        showFilePicker("/");
                    }
                })
                .show();
    }

    private void showEditDialog(int id) {
        String opName="", siteName, lat, lon;
        int enbId, tacId, cid;

        // A missing row leaves the dialog with zeros and empty texts; opName then stays "".
        Cursor c = database.queryRowById( "Collection", id );
        if(c.moveToFirst()){
            opName = c.getString(2);
            enbId = c.getInt(3);
            cid = c.getInt(4);
            tacId = c.getInt(5);
            lat = c.getString(6);
            lon = c.getString(7);
            siteName  = c.getString(8);
        } else {
            enbId = 0;
            tacId = 0;
            cid = 0;
            lat = "";
            lon = "";
            siteName  = "";
        }
        c.close();

        LayoutInflater inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View layout = inflater.inflate(R.layout.dialog_edit_col, null, false);

        TextView textViewEnb = layout.findViewById(R.id.textView);
        TextView textViewTac= layout.findViewById(R.id.textView2);
        TextView textViewOp  = layout.findViewById(R.id.textView3);
        TextView textViewLat = layout.findViewById(R.id.textView4);
        TextView textViewLon = layout.findViewById(R.id.textView5);
        RadioButton radioRb1 = layout.findViewById(R.id.rb1);
        RadioButton radioRb2 = layout.findViewById(R.id.rb2);
        RadioButton radioRb3 = layout.findViewById(R.id.rb3);
        RadioButton radioRb4 = layout.findViewById(R.id.rb4);
        EditText tacEditText = layout.findViewById(R.id.tacEditText);
        EditText nomEditText = layout.findViewById(R.id.nameEditText);

        textViewEnb.setText("eNB : " + enbId);
        textViewTac.setText("TAC : " + tacId);
        textViewOp.setText("Op  : " + opName);
        textViewLat.setText("lat : " + lat);
        textViewLon.setText("lon : " + lon);

        tacEditText.setText(String.valueOf(tacId));

        // The radio buttons map CID -2, -3 and -4 to rb2–rb4; any other CID, such as a real cell
        // id, checks rb1.
        if (cid == -2)
            radioRb2.setChecked(true);
        else if (cid == -3)
            radioRb3.setChecked(true);
        else if (cid == -4 )
            radioRb4.setChecked(true);
        else
            radioRb1.setChecked(true);

        nomEditText.setText(siteName);

        AlertDialog.Builder b = new AlertDialog.Builder(requireActivity());
        b.setView(layout);
        b.setIcon(R.drawable.ic_action_edit_themed);
        b.setTitle("Edition Co " + id);
        b.setNegativeButton("Annuler", null);

        b.setPositiveButton("ENREGISTRER", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                int radioId;
                String nom;

                // Saving maps the buttons back, with rb1 becoming -1, so a row with another CID
                // such as 12 is stored as -1 once edited and saved.
                radioId = -1;
                if ( radioRb2.isChecked() ) {
                    radioId = -2;
                } else if ( radioRb3.isChecked() ) {
                    radioId = -3;
                } else if ( radioRb4.isChecked() ) {
                    radioId = -4;
                }

                nom = "";
                if(!nomEditText.getText().toString().equals("")) {
                    nom = nomEditText.getText().toString();
                }


                // A non-numeric TAC throws before the update, so nothing is saved, though the
                // dialog still closes and the list reloads.
                try {

                    int tac = Integer.parseInt(tacEditText.getText().toString() );
                    database.updateCollectionCid(id, radioId, tac, nom);

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                dialog.cancel();

                refreshList();

            }
        });

        b.show();
    }

    private boolean scrollToTopOnLongPress(View view) {
        // A long press jumps at once and a tap scrolls smoothly; both reset savedListPosition so a
        // later refreshList does not return to the old row.
        listView.setSelection(0);
        savedListPosition = 0;
        return true;
    }

    private void scrollToTop(View view) {
        listView.smoothScrollToPosition(0);
        savedListPosition = 0;
    }

    private void copyFileToCache(Uri uri, String fileName, int requestCode) {
        // The picked file's display name is reused as the cache file name, and CsvImportTask later
        // opens it by that name.
        String destPath = requireContext().getExternalCacheDir() + "/" + fileName;

        try {
            File cacheDir = new File(String.valueOf(requireContext().getExternalCacheDir()));
            // Canonical paths reject a name that would resolve outside the cache dir, e.g.
            // "../x.csv"; the IOException skips the copy and the import.
            if (!new File(destPath).getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            InputStream in = requireContext().getContentResolver().openInputStream(uri);

            BufferedInputStream inBuffer = new BufferedInputStream(in);

            FileOutputStream out = new FileOutputStream(destPath, false);
            BufferedOutputStream outBuffer = new BufferedOutputStream(out);

            // Copies in 1 KB chunks and overwrites any existing file with the same name; the
            // import starts only after both streams are closed.
            byte[] buf = new byte[1024];
            int len;
            while ((len = inBuffer.read(buf)) != -1) {
                outBuffer.write(buf, 0, len);
            }

            outBuffer.close();

            inBuffer.close();

            startImport( fileName, true );

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String getFileName(Uri uri) {
        // Falls back to "unknown" when the provider returns no cursor or no row.
        String result = "unknown";
        String[] proj = { OpenableColumns.DISPLAY_NAME };

        Cursor cursor = requireContext().getContentResolver().query(uri, proj, null, null, null );

        try {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.getString(0);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    private void clearCacheFiles() {

        try {
            // Deletes plain files only; subdirectories stay, and any exception is logged without
            // stopping the caller.
            File[] files = requireContext().getExternalCacheDir().listFiles();
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void searchNearbySupport(String opName, double lat, double lon, int anfrId) {

        // search box of 45 m around the given position
        int radius = 45;
        // The half-widths of the box are 45 × 9.01e-06 ≈ 0.000405 degrees of latitude and 45 ×
        // 1.35e-05 ≈ 0.000608 degrees of longitude.
        double latdeg = 9.01e-06;
        double lat_ini = (lat - (radius * latdeg));
        double lat_fin = (lat + (radius * latdeg));
        double londeg = 1.35e-05;
        double lon_ini = (lon - (radius * londeg));
        double lon_fin = (lon + (radius * londeg));

        System.out.println("Recherche nouveau supp. pour #" + anfrId + " @ " + lat + " " + lon + " [" + opName + "]");

        // Four operator codes have their own table, other known codes share table 99999, and an
        // unknown code ends the search without any message.
        int code = MainActivity.operatorCodeFromName(opName );
        if (code != 20801 && code != 20810 && code != 20815 && code != 20820) {
            if (Arrays.asList(OperatorConstants.knownNetworkCodes).contains(code)) {
                OperatorConstants.operatorShortName(code);
                code = 99999;
            } else {
                return;
            }
        }

        AnfrDatabaseHelper anfrDb = AnfrDatabaseHelper.getInstance(requireActivity().getApplicationContext());

        // The table name is the numeric code in quotes; only the first row inside the box is used.
        String query = "SELECT AnfrID, adr_full, LAT, LON  FROM '" + code + "' WHERE LAT BETWEEN " + lat_ini + " AND " + lat_fin + " AND LON BETWEEN " + lon_ini + " AND " + lon_fin;
        Cursor c;
        try {
            c = anfrDb.runQuery( query );
            if (c.moveToFirst()) {
                int foundAnfrId = c.getInt(0);
                String address = c.getString(1) ;
                double anfrLat = c.getDouble(2);
                double anfrLon = c.getDouble(3);

                // Rounds to one decimal: 12.34 m becomes round(123.4) = 123, then 12.3.
                double distance = Math.round( MainActivity.distanceMeters( lat, lon, anfrLat, anfrLon) * 10);
                distance /= 10;

                // Whether the found id is already assigned is checked against selectedEnbId; the
                // anfrId argument is only printed.
                int collectionId = database.findCollectionIdByRf( opName, selectedEnbId, foundAnfrId );
                if ( collectionId == -1 ) {
                    System.out.println(opName + " Nouveau : #" + foundAnfrId + " " + address + " (δ=" + distance + "m)");

                    updatedCount++;
                    Snackbar.make(requireActivity().findViewById(android.R.id.content), "Nouvel ANFR ID #" + foundAnfrId + " trouvé à proximité. [" + address + "]", 5000).show();
                } else {
                    Snackbar.make(requireActivity().findViewById(android.R.id.content), "Nouvel ANFR ID #" + foundAnfrId + " trouvé à proximité. Mais déjà attribué", Snackbar.LENGTH_LONG).show();
                }
            } else {
                Snackbar.make(requireActivity().findViewById(android.R.id.content), "Aucun support trouvé à proximité", Snackbar.LENGTH_LONG).show();
            }

            c.close();

        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEdit() {
        showEditDialog(selectedDbId);
    }

    @Override
    public void onLocateSupport(double latitude, double longitude, int anfrId) {
        searchNearbySupport(selectedOperator, latitude, longitude, anfrId);
    }

    /**
     * Returns the ID of the first row of the code's table with this AnfrID, or -1. Table 99999 is
     * filtered by OP as well because it holds several operators.
     */
    public int findAnfrIdInDatabase(SQLiteDatabase db, int code, String opName, int anfrId) {
        String sQuery;
        String[] args = null;
        Cursor c;

        if (code == 99999) {
            sQuery = "SELECT ID FROM '" + code + "' WHERE AnfrID = " + anfrId + " AND OP = ?";
            args = new String[]{ opName };
        } else {
            sQuery = "SELECT ID FROM '" + code + "' WHERE AnfrID = " + anfrId;
        }

        c = db.rawQuery(sQuery, args);

        int itemId;
        if (c.moveToFirst()) {
            itemId = c.getInt(0);
        } else {
            itemId = -1;
        }

        c.close();
        return itemId;
    }

    public void openSupportDetails(int id) {
        int enbId, tacId;
        String opName;

        // A missing row sends an empty operator and zero ids to showSearchResults.
        Cursor c = database.queryRowById( "Collection", id );
        if (c.moveToFirst()) {
            enbId = c.getInt(3);
            tacId = c.getInt(5);
            opName = c.getString(2);
        } else {
            opName = "";
            enbId = 0;
            tacId = 0;
        }
        c.close();

        ((MainActivity) requireActivity()).showSearchResults(8, opName, enbId, -1, tacId, 0);
    }

    public void syncObsoleteSupports() {
        saveScrollPosition();
        // Fresh lists are created before the thread starts, and queryCollection reads them
        // afterwards to mark rows.
        obsoleteOperators = new ArrayList<>();
        obsoleteAnfrIds   = new ArrayList<>();
        progressDialog    = ProgressDialog.show(requireContext(), "Analyse...", "Recherche de supports_ID obsolètes. Ne pas interrompre");

        updatedCount = 0;

        AnfrDatabaseHelper anfrDb = AnfrDatabaseHelper.getInstance(requireActivity().getApplicationContext());
        // kept for the end of the sync, which may come after the screen is left
        Activity activity = requireActivity();

        // Builds a space-separated id list in [0] and an "#id   eNB x" line per id in [1].
        final String[] droppedAnfrId = {"", ""};

        new Thread(new Runnable() {
            public void run() {
                String message = "";
                Cursor c1;
                SQLiteDatabase dbAnfr;

                try {
                    SQLiteDatabase db1 = database.getWritableDatabase();
                    dbAnfr = anfrDb.getReadableDatabase();
                    int tableCode = -1, numLigne = 0, anfrId;
                    String opName;
                    int dbVersion = MainActivity.dbVersionCode;

                    // A dbVersionCode of -1 skips all checks and reports the missing ANFR
                    // database.
                    if (dbVersion != -1) {

                        // Rows with CID -4 are not checked against ANFR.
                        c1 = db1.rawQuery("SELECT OP, RF, eNB FROM Collection WHERE CID != -4", null);
                        if (c1.getCount() > 0) {

                            while (c1.moveToNext()) {
                                numLigne++;
                                anfrId = c1.getInt(1);

                                tableCode = MainActivity.operatorCodeFromName(c1.getString(0));

                                // The same code routing as searchNearbySupport: four codes use
                                // their own table with no OP filter, other known codes use table
                                // 99999 filtered by short name, and unknown codes are skipped.
                                if (tableCode == 20801 || tableCode == 20810 || tableCode == 20815 || tableCode == 20820) {
                                    opName = "";
                                } else if (Arrays.asList(OperatorConstants.knownNetworkCodes).contains(tableCode)) {
                                    opName = OperatorConstants.operatorShortName(tableCode);
                                    tableCode = 99999;
                                } else {
                                    continue;
                                }

                                if ( findAnfrIdInDatabase(dbAnfr, tableCode, opName, anfrId) == -1 ) {
                                    obsoleteCount++;
                                    Log.w(logTag, "[Co]  ANFR ID Obsolète: #" + anfrId );
                                    droppedAnfrId[0] += anfrId + " ";
                                    droppedAnfrId[1] += "#" + anfrId + "   eNB " + c1.getString(2) + "\n";
                                    obsoleteAnfrIds.add(anfrId);

                                    // The operator recorded is the short name for table 99999 and
                                    // the Collection OP otherwise; queryCollection compares this
                                    // value with each row's OP.
                                    if (tableCode == 99999) {
                                        obsoleteOperators.add(opName);
                                    } else {
                                        obsoleteOperators.add( c1.getString(0) );
                                    }
                                }
                            }

                        }
                        Log.d(logTag, "[Co]  " + numLigne + " lignes lues");
                        c1.close();

                        c1 = db1.rawQuery("SELECT OP, AnfrId, eNB FROM Hypotheses", null);
                        int anfrId2;
                        String opName2;
                        if (c1.getCount() > 0) {

                            while (c1.moveToNext()) {

                                anfrId2 = c1.getInt(1);

                                opName2 = c1.getString(0);
                                tableCode = MainActivity.operatorCodeFromName(opName2);

                                if (tableCode == 20801 || tableCode == 20810 || tableCode == 20815 || tableCode == 20820) {
                                    opName = "";
                                } else if (Arrays.asList(OperatorConstants.knownNetworkCodes).contains(tableCode)) {
                                    opName = OperatorConstants.operatorShortName(tableCode);
                                    tableCode = 99999;
                                } else {
                                    continue;
                                }


                                // Hypotheses with an id of zero or less are not checked; those
                                // whose id is missing from ANFR are deleted, matched by the row's
                                // original OP text.
                                if (anfrId2 > 0) {

                                    if (findAnfrIdInDatabase(dbAnfr, tableCode, opName, anfrId2 ) == -1) {
                                        hypothesisObsoleteCount++;
                                        Log.i(logTag, "[Hyp] ANFR ID Obsolète: #" + anfrId2 + " eNB " + c1.getString(2));
                                        db1.delete("Hypotheses", "OP = ? AND AnfrId = " + anfrId2, new String[]{ opName2 } );
                                    }
                                }
                            }
                        }

                        c1.close();
                    } else {
                        message = "Base ANFR manquante";
                    }


                } catch (SQLiteException e) {
                    e.printStackTrace();
                    message = "Erreur critique";
                }


                System.out.println(obsoleteCount + " supports obsolètes. " + updatedCount + " mis à jour");

                String finalMessage = message;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The result is shown only if the dialog is still up; onDestroy may
                        // already have dismissed it.
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();

                            if (finalMessage.length() > 0) {
                                Toast.makeText(getContext(), finalMessage, Toast.LENGTH_LONG).show();
                            } else if (obsoleteOperators.size() > 0) {

                                Snackbar.make(requireActivity().findViewById(android.R.id.content), obsoleteOperators.size() + " support(s) obsolète(s)\nBouton \"trier\" pour remettre l'affichage normal", 5000).show();
                                // Obsolete results switch to sort type 4 with search and scroll
                                // cleared; this type is not written to preferences, so the saved
                                // sort mode is unchanged.
                                JournalTabsFragment.lastSearch = "";
                                savedListPosition = 0;
                                savedListOffset = 0;

                                MainActivity.collSortType = 4;

                                refreshList();

                            } else {
                                Snackbar.make(requireActivity().findViewById(android.R.id.content), "Parfait ! Aucun support obsolète", Snackbar.LENGTH_LONG).show();
                            }
                        }

                    }
                });
            }
        }).start();

    }

    private void saveScrollPosition() {

        // The first visible index goes to the search slot or the list slot depending on mode, but
        // the pixel offset always goes to savedListOffset, which only the full-list restore uses.
        if(JournalTabsFragment.lastSearch.length() >= 3){
            savedSearchPosition = listView.getFirstVisiblePosition();
        } else {
            savedListPosition = listView.getFirstVisiblePosition();
        }

        View firstItem = listView.getChildAt(0);
        savedListOffset = (firstItem == null) ? 0 : (firstItem.getTop() - listView.getPaddingTop());
    }
}
