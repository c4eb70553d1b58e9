/*
 * Displays the cell journal, the SQLite "Journal" table reached through CellDatabaseHelper, as a
 * sortable and searchable list that is cut to a row limit, and runs every action on it: file
 * imports, bulk deletions, Free duplicate merging, manual edits, and identifying or un-identifying
 * an eNB. A row click stores selectedId, selectedOp and selectedEnb, then opens a JournalSheet
 * with this fragment as its StateCallback, so the callbacks near the end act on that stored
 * selection. Imports run in ImportTask, which parses the chosen file by request code and then
 * copies names and flags from Collection and Hypotheses before the list is rebuilt. Static sort
 * mode and scroll fields survive fragment recreation, and refreshView and saveScrollPosition put
 * the list back in place after each rebuild.
 */
package fr.welvaro.enb4g;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import android.view.SubMenu;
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
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import adapters.JournalAdapter;
import adapters.JournalRow;
import app.analytics.AlternateJournalFragment;
import app.analytics.CellDatabaseHelper;
import app.analytics.JournalSheet;
import app.analytics.JournalTabsFragment;
import app.analytics.OperatorConstants;
import app.analytics.StateCallback;

public class JournalFragment extends Fragment implements StateCallback
{
    /**
     * Created in onStart and unregistered in onStop, so UPDATE_LOG broadcasts reach the list only
     * while the fragment is started.
     */
    private BroadcastReceiver logUpdateReceiver;
    /**
     * Read again on every onStart; buildRows uses it to pick the grey and red icon colours.
     */
    private boolean darkMode;
    private FloatingActionButton scrollTopFab;
    private ProgressDialog importProgress;
    private CellDatabaseHelper db;
    private ListView listView;
    /**
     * Epoch seconds taken from MainActivity each time the view is created; a row whose last date
     * is newer gets the relative date text instead of the full date.
     */
    private int timeThreshold;
    /**
     * Index into showSortDialog's choices: 0 by date, 1 by eNB, 2 by operator, 3 unshared. Because
     * it is static it outlives the fragment, but onCreate turns 3 back into 0.
     */
    private static int sortMode = 0;

    /**
     * Static list positions: savedScrollPos serves the normal list and searchScrollPos the search
     * list, and both share one pixel offset. saveScrollPosition and toggleSearch write them, and
     * refreshView applies them after the adapter is replaced.
     */
    private static int savedScrollPos = 0;
    private static int searchScrollPos = 0;
    private static int savedScrollOffset = 0;
    /**
     * The row last tapped. The item click handler writes these, and the sheet callbacks,
     * identification dialogs and editLog read them; selectedEnb is 0 when the tapped row has no
     * numeric eNB.
     */
    private int selectedId;
    private String selectedOp;
    private long selectedEnb;

    /**
     * Field positions in a comma-separated Tower Collector line, read by importTowerCollector.
     * parseColumnHeader rewrites them from each file's header, but it resets only mccIndex and
     * arfcnIndex first, so the others keep the previous file's values when a header lacks that
     * column.
     */
    private int mccIndex = 0,
            mncIndex = 1,
            lacIndex = 2,
            cellIdIndex = 3,
            pciIndex = 6,
            dbmIndex = 8,
            latIndex = 10,
            lonIndex = 11,
            measuredAtIndex = 16,
            netTypeIndex = 17,
            arfcnIndex = -1;


    private EditText searchEdit;
    private ImageButton searchCancel;
    private static final String logTag = "[EA] Fra_Journal_v2";
    private StateCallback listener;
    private CountDownTimer deleteTimer;

    private final int defaultMode = 3;

    /**
     * SQL LIMIT for every non-search query. It starts at 500 for each new instance and is only
     * ever set to maxRowLimit, either by tapping the "Voir plus" row or when a saved position lies
     * past the current limit.
     */
    private volatile int rowLimit = 500;
    private int maxRowLimit = 5000;


    /*****************************************
     * Some override methods
     * ***************************************/

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requireActivity().setTitle("Journal");
        setHasOptionsMenu(true);
        // One helper instance serves every query and write in this fragment and in ImportTask.
        db = CellDatabaseHelper.getInstance(requireActivity().getApplicationContext());
        // Handed to each JournalSheet, so the sheet's choices come back to this fragment's
        // StateCallback methods.
        listener = this;

        // The unshared mode (3) is not kept when the fragment is created again; the list opens in
        // date order instead.
        if (sortMode == 3)
        {
            sortMode = 0;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_journal, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Read on every view creation, so a threshold change shows the next time the view is
        // built.
        listView = requireView().findViewById(R.id.listView);
        scrollTopFab = requireView().findViewById(R.id.fab);
        timeThreshold = MainActivity.getRecentDateThreshold();

        searchEdit = requireView().findViewById(R.id.srcEditText);
        searchCancel = requireView().findViewById(R.id.srcCancelBtn);

		/*
		 * OnKeyListener permet de cloturer le clavier lorsque l'utilisateur appuie sur le bouton "Retour"
		 * */
        requireView().setFocusableInTouchMode(true);
        // The root view has to hold focus to get the Back key through onSearchKey.
        requireView().requestFocus();
        requireView().setOnKeyListener((v, keyCode, event) -> onSearchKey(v, keyCode, event));
        // While the search field has focus the key events go to the field and not to the root, so
        // it needs its own Back handler.
        searchEdit.setOnKeyListener((v, keyCode, event) -> onFieldKey(v, keyCode, event));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Reads the row's hidden dbid and its "eNB:CID" text. For "12345:3", selectedEnb
                // becomes 12345. On the "Voir plus" row, dbid "-2" parses, "Voir plus" does not,
                // so selectedId is -2 and selectedEnb is 0, and the list is expanded instead of
                // opening the sheet.
                TextView dbID = view.findViewById(R.id.dbid);
                TextView enbCid = view.findViewById(R.id.enb_cid);
                String[] cidArray = enbCid.getText().toString().split(":");
				TextView operateur = view.findViewById(R.id.operateur);
                selectedOp = operateur.getText().toString();
                try
                {
                    selectedId = Integer.parseInt(dbID.getText().toString());
                    selectedEnb = Long.parseLong(cidArray[0]);
                }
                catch (NumberFormatException e3)
                {
                    selectedEnb = 0;
                }
                // Saved before any action, so the refreshView that follows a sheet callback or the
                // expansion returns to this same place.
                saveScrollPosition();
                if (selectedEnb > 0)
                {
                    JournalSheet sheet = new JournalSheet(listener, db, selectedId);
                    sheet.show(requireActivity().getSupportFragmentManager(), "ModalBottomSheet");
                }
                else if (selectedId == -2) //id des textes en rouges...
                {
					// Raises the limit to maxRowLimit; refreshView then rebuilds the list and
					// restores the saved position.
					rowLimit = maxRowLimit;
					refreshView();
                }
            }
        });

        scrollTopFab.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // savedScrollPos is reset as well, so the next refreshView does not jump back to
                // the old row.
                listView.smoothScrollToPosition(0);
                savedScrollPos = 0;
            }
        });

        scrollTopFab.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                listView.setSelection(0);
                savedScrollPos = 0;
                return true;
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // The scroll-to-top button shows only when the first row is out of view.
                if (firstVisibleItem == 0)
                {
                    scrollTopFab.setVisibility(View.INVISIBLE);
                }
                else
                {
                    scrollTopFab.setVisibility(View.VISIBLE);
                }
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Search starts at three characters; shorter text leaves the list alone.
                // lastSearch is kept in JournalTabsFragment so that refreshView can reopen search
                // mode with the same text.
                if (s.length() >= 3)
                {
                    JournalTabsFragment.lastSearch = s.toString();
                    reloadList(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }
        });

        searchCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleSearch();
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Removes items already in the menu before inflating, so this fragment's items are not
        // added twice.
        menu.clear();
        inflater.inflate(R.menu.fra_journal, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_merge_logs:
                showMergeDialog();
                return true;
            case R.id.action_delete:
                showDeleteDialog();
                return true;
            case R.id.action_importCsv:
                showImportCsvDialog();
                return true;
			case R.id.action_importCsvNew:
				showImportV5Dialog();
				return true;
            case R.id.action_importTc:
                // These request codes are also the import type read by ImportTask and checked in
                // onActivityResult.
                showImportDialog(478, "csv"); //TC = 478 !
                return true;
            case R.id.action_importSi:
                showImportDialog(480, "csv"); //MSM = 480 !
                return true;
            case R.id.action_importNtm:
                showImportDialog(479, "ntm"); //NTM = 479 !
                return true;
            case R.id.action_find:
                toggleSearch();
                return true;
            case R.id.action_journal_lcy:
                ((MainActivity) requireContext()).showFragment(new AlternateJournalFragment());
                return true;
            case R.id.action_sort:
                // The search query always orders by eNB and CID and ignores sortMode, so changing
                // the sort while searching would have no effect.
                if (searchEdit.getVisibility() == View.GONE)
                {
                    showSortDialog();
                }
                else
                {
                    Toast.makeText(getContext(), "Fonction impossible en mode recherche", Toast.LENGTH_LONG).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.action_advanced);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            // Only the submenu header is cleared; its items stay.
            Objects.requireNonNull(subMenu).clearHeader();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        darkMode = getString(R.string.isDarkModeEnabled).equals("true");
        // Each start rebuilds the list and restores the search text or the saved position.
        refreshView();
        IntentFilter filter = new IntentFilter();
        filter.addAction("UPDATE_LOG");
        logUpdateReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Broadcasts are ignored while the search field is shown, so the filtered list is
                // not replaced by the full one.
                if (searchEdit.getVisibility() == View.GONE)
                {
                    boolean insert = intent.getBooleanExtra("insert", false);
                    int sqlId = intent.getIntExtra("sqlId", -1);
					
					saveScrollPosition();
					// A new row shifts the others down by one, so the saved index moves too and
					// the row in view stays in view (index 0 stays at the top).
					if (insert && savedScrollPos > 0) savedScrollPos++;

                    if (insert)
                    {
						refreshView();
                    }
					else if (sqlId > 0 && rowLimit < maxRowLimit)
					{
						refreshView();
					}
                }
            }
        };
        requireContext().registerReceiver(logUpdateReceiver, filter);

    }

    @Override
    public void onPause()
    {
        super.onPause();
        saveScrollPosition();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        try
        {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught here and logged.
            requireContext().unregisterReceiver(logUpdateReceiver);
        }
        catch (IllegalArgumentException e)
        {
            Log.e(logTag, "catch IllegalArgumentException unregisterReceiver");
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Dismisses the import dialog if the fragment goes away mid-import; onPostExecute checks
        // isShowing, so it then skips its refresh and orientation reset.
        if (importProgress != null && importProgress.isShowing())
        {
            importProgress.dismiss();
            Toast.makeText(getContext(), "Ne pas quitter pendant un import !", Toast.LENGTH_LONG).show();
        }
    }

    private boolean onSearchKey(View v, int keyCode, KeyEvent event)
    {
        // Only the key-down of Back is consumed; it opens the main page instead of the default
        // back action, and every other key passes through.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
        {
            ((MainActivity) requireContext()).showMainPage();
            return true;
        }
        return false;
    }

    private boolean onFieldKey(View v, int keyCode, KeyEvent event)
    {
        // Same Back handling as onSearchKey, for events delivered to the focused search field.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK))
        {
            ((MainActivity) requireContext()).showMainPage();
            return true;
        }
        return false;
    }

    /*************************
     * Own functions
     ************************/

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void openAnalyzer(int id)
    {
        // Takes operator (column 2), TAC (3), eNB (4) and CID (5) of the row; if the id matches no
        // row, it passes "" and zeros to showSearchResults.
        Cursor c = db.queryRowById("Journal", id);
        String operateur = "";
        int eNB = 0, cid = 0, tac = 0;
        if (c.moveToFirst())
        {
            operateur = c.getString(2); eNB = c.getInt(4); cid = c.getInt(5); tac = c.getInt(3);
        }
        c.close();
        ((MainActivity) requireContext()).showSearchResults(5, operateur, eNB, cid, tac, 0);
    }

    /*************************
     * Merge Free duplicates ***
     * *************************/

    private int mergeFreeDuplicates()
    {
        // Only short Free 4G eNBs (below 100000) are read, in eNB then CID order; each is looked
        // for under its long form and folded into that row.
        String query = "SELECT * FROM Journal WHERE OP = 'Free' AND Xg = 4 AND eNB < 100000 ORDER BY eNB ASC, CID ASC";
        Cursor c = db.rawCursor(query);
        int logCount = 0, fusion = 0, doublon = 0;
        if (c.getCount() > 0)
        {
            while (c.moveToNext())
            {
                logCount++;
                int rowID = c.getInt(0);
                int tac = c.getInt(3);
                int eNB = c.getInt(4);
                int cid = c.getInt(5);
                int dbm = c.getInt(9);
                double lat = c.getDouble(6);
                double lon = c.getDouble(7);
                int pci = c.getInt(10);
                int earfcn = c.getInt(11);
                int date = c.getInt(12);
                int measuredAt = c.getInt(14);

                // Example: eNB 1234 with CID 1 looks for a Free 4G row with eNB 401234 and CID 1.
                int targetEnb = eNB + 400000;
                int duplicateId = db.findJournalId(4, "Free", targetEnb, cid);
                // Only CIDs 51, 52 and 53 try a second long form, eNB + 300000, when the + 400000
                // row is missing.
                if ((duplicateId == -1) && ((cid == 51) || (cid == 52) || (cid == 53)))
                {
                    targetEnb = eNB + 300000;
                    duplicateId = db.findJournalId(4, "Free", targetEnb, cid);
                }
                if (duplicateId > 0)
                {
                    doublon++;
                    Cursor targetCursor = db.rawCursor("SELECT * FROM Journal WHERE ID = " + duplicateId);
                    if (targetCursor.moveToFirst())
                    {
                        int targetTac = targetCursor.getInt(3);
                        String nom = targetCursor.getString(8);
                        int targetDbm = targetCursor.getInt(9);
                        int targetPci = targetCursor.getInt(10);
                        int targetEarfcn = targetCursor.getInt(11);
                        int targetTime = targetCursor.getInt(14);
                        int targetFlag = targetCursor.getInt(15);
                        /***************
                         * Cas hors normes
                         *****************/
                        if (tac != targetTac) //cas TAC différent
                        {
                            Log.v(logTag, targetEnb + ":" + cid + " TAC différent : ne rien faire");
                            targetCursor.close();
                            continue;
                        }
                        fusion++;
                        SQLiteDatabase dbRef = db.getWritableDatabase();
                        // The short row's data replaces the target's when it holds a real dBm that
                        // is stronger than the target's, or when the target's value is 1 or more
                        // (no dBm); its EARFCN must also be positive. Example: -90 against -100
                        // takes this branch, and the target keeps its name and flag.
                        if ((dbm <  0) && ((dbm > targetDbm) || (targetDbm >= 1)) && (earfcn > 0))
                        {
                            //dans ce cas on met à jour les champs de la cellule ciblée
                            db.updateJournal(dbRef, duplicateId, "Free", tac, eNB, cid, lat, lon, nom, dbm, pci, earfcn, date, measuredAt, targetFlag);
                            System.out.println("[EA] Fra_Journal_v2 Update "+targetEnb+":"+ cid  + " " + dbm + " dBm @ " + lat + " " + lon );
                        }
                        else
                            //mise à jour des champs EARFCN/PCI/LastDate de la cellule ciblée
                        {
                            // Otherwise the target keeps its measurement but takes the short eNB,
                            // a newer LastDate, and a different valid ARFCN or PCI;
                            // Integer.MAX_VALUE counts as no value.
                            ContentValues values = new ContentValues();
                            values.put("eNB", eNB);
                            if (measuredAt > targetTime) {values.put("LastDate", measuredAt);}
                            if ((earfcn > 0) && (earfcn != Integer.MAX_VALUE) && (targetEarfcn != earfcn))
                            {
                                System.out.println("[EA] Fra_Journal_v2" + eNB + ":" + cid + " Mise à jour du EARFCN " + targetEarfcn + " -> " + earfcn);
                                values.put("ARFCN", earfcn);
                            }
                            if ((pci >= 0) && (pci != Integer.MAX_VALUE) && (targetPci != pci))
                            {
                                System.out.println("[EA] Fra_Journal_v2" + eNB + ":" + cid + " Mise à jour du PCI " + targetPci + " -> " + pci);
                                values.put("PCI", pci);
                            }
                            dbRef.update("Journal", values, "ID=" + duplicateId, null);
                        }
                        // In both branches the short row is deleted, so the merged data lives on
                        // under the target's ID.
                        db.deleteRowById("Journal", rowID);
                    }
                    targetCursor.close();
                }
            }
            c.close();
            Log.v(logTag, logCount + " lignes lues, " + doublon + " doublons, " + fusion + " logs fusionnés");
        }
        // Returns the number of merged pairs (same TAC), not the number of duplicates found.
        return fusion;
    }

    /*****************************
     * Import CSV MeilleurOp et Signal Map
     **************************/

    private class ImportTask extends AsyncTask<Void, Integer, Void>
    {
        /**
         * totalLines is the progress maximum, importedCount is reported in the final snackbar, and
         * startTime is taken when the task is built, so the duration includes the UI setup.
         */
        int totalLines = 0, importedCount = 0;
        long startTime = MainActivity.nowMillis();
        String fileName;
        boolean fromCache;
        int importType; //import TC 478, Signal Map 480, MeilleurOp 476/477, NM 479

        private ImportTask(String filename, boolean cached, int type)
        {
            fileName = filename;
            fromCache = cached;
            importType = type;
        }

        /**
         * Strips quotes, then reads a UTC timestamp with milliseconds and a literal Z and returns
         * epoch seconds as an int. If parsing fails, the current time is returned, so the row is
         * still imported.
         */
        private int parseTimestamp(String timestamp)
        {
            int time;
            timestamp = timestamp.replace("\"", "");
            DateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
            utcFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
            try
            {
                Date date = utcFormat.parse(timestamp);
                time = (int) (Objects.requireNonNull(date).getTime() / 1000);
            }
            catch (ParseException e)
            {
                time = MainActivity.nowSeconds(); //valeur actuelle par défaut
                e.printStackTrace();
            }
            return time;
        }

        /**
         * Reads semicolon-separated lines with no header. Only 4G or 5G lines whose second field
         * is in OperatorConstants.mccCodes are used; the third field picks the operator from the
         * MNC (1, 10, 15, 20), and any other MNC gives "-".
         */
        private int importNetMonster(File importFile)
        {
            int logCount = 0;
            String line = "";
            try
            {
                InputStream inStream = new FileInputStream(importFile.getAbsolutePath());
                BufferedReader buffReader = new BufferedReader(new InputStreamReader(inStream, StandardCharsets.UTF_8));
                while ((line = buffReader.readLine()) != null)
                {
                    String[] to = line.split(";");
                    if ((to[0].equals("4G") || to[0].equals("5G")) && Arrays.asList(OperatorConstants.mccCodes).contains(to[1]))
                    {
                        String operateur = "-";
                        if (to[2].equals("1"))
                        {
                            operateur = "Orange";
                        }
                        else if (to[2].equals("10"))
                        {
                            operateur = "SFR";
                        }
                        else if (to[2].equals("15"))
                        {
                            operateur = "Free";
                        }
                        else if (to[2].equals("20"))
                        {
                            operateur = "ByTel";
                        }
                        try
                        {
                            int xg;
                            try
                            {
                                // "4G" becomes 4 and "5G" becomes 5.
                                xg = Integer.parseInt(to[0].replace("G", "")); //4G ou 5G
                            }
                            catch (NumberFormatException ignored)
                            {
                                continue;
                            }
                            int rf = 0;
                            try
                            {
                                rf = Integer.parseInt(to[10]);
                            }
                            catch (NumberFormatException ignored){}
                            int signal = -1;
                            try
                            {
                                signal = Integer.parseInt(to[6]);
                            }
                            catch (NumberFormatException ignored){}
                            int eNB = -1;
                            int pci = -1;
                            long cid = -1;
                            // eNB, CID and PCI are parsed together, so one bad field sets all
                            // three to -1.
                            try
                            {
                                eNB = Integer.parseInt(to[4]);
                                cid = Long.parseLong(to[5]);
                                pci = Integer.parseInt(to[3]);
                            }
                            catch (NumberFormatException ignored)
                            {
                                eNB = -1;
                                cid = -1;
                                pci = -1;
                            }

                            double lat, lon;
                            try
                            {
                                lat = Double.parseDouble(to[7]);
                                lon = Double.parseDouble(to[8]);
                                // Rounds to four decimals: 48.856614 becomes 48.8566.
                                lat = Math.round(lat * 10000.0) / 10000.0;
                                lon = Math.round(lon * 10000.0) / 10000.0;
                            }
                            catch (NumberFormatException ignored){lon = 0; lat = 0;}

                            try
                            {
                                Integer.parseInt(to[4]);
                            }
                            catch (NumberFormatException e2)
                            {
                                to[4] = "-1"; //valeur par défaut, c'est une string
                            }
                            if (to[9].equals("-"))
                            {
                                to[9] = "";
                            }

                            // Rows found by hasJournalEntry are skipped. A new row gets the fixed
                            // value 2 in its ninth argument and the current time for all three
                            // dates; the file holds no time that is used.
                            if (!db.hasJournalEntry(xg, operateur, cid, pci))
                            {
                                db.insertJournal(xg, operateur, eNB, cid, pci, lat, lon, to[9], 2, signal, rf, MainActivity.nowSeconds(), MainActivity.nowSeconds(), MainActivity.nowSeconds(), 0);
                                logCount++;
                            }
                        }
                        catch (java.lang.ArrayIndexOutOfBoundsException e)
                        {
                            // Raised when a 4G/5G line has fewer fields than the indexes read
                            // above; the line is logged and skipped.
                            Log.w(logTag,"Ligne incorrecte "+line);
                        }
                        // Progress here counts imported rows, not lines read, so the bar can stop
                        // short of its maximum.
                        publishProgress(logCount);
                    }
                }
                buffReader.close();
                inStream.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                Log.wtf(logTag, "Erreur reading date on line " + line, e);
                e.printStackTrace();
            }
            return logCount;
        }

        private int importLegacyCsv(File importFile)
        {
            int logCount = 0;
            String line = "";
            try
            {
                InputStream inStream = new FileInputStream(importFile.getAbsolutePath());
                BufferedReader buffReader = new BufferedReader(new InputStreamReader(inStream, StandardCharsets.UTF_8));
                // The header line is discarded; after it, only lines with exactly 14 fields are
                // used and the rest are skipped silently.
                buffReader.readLine(); //jeter la première ligne
                while ((line = buffReader.readLine()) != null)
                {
                    String[] to = line.split(";");
                    if (to.length == 14)
                    {
                        if (to[8] == null)
                        {
                            to[8] = "";
                        }
                        try
                        {
                            String operateur = to[2];
                            int eNB = Integer.parseInt(to[3]);
                            int cid = Integer.parseInt(to[4]);
                            int tac = Integer.parseInt(to[5]);
                            double lat = Double.parseDouble(to[6]);
                            double lon = Double.parseDouble(to[7]);
                            int rf = Integer.parseInt(to[9]);
                            int date = Integer.parseInt(to[10]);
                            int pci = Integer.parseInt(to[11]);
                            int arfcn = Integer.parseInt(to[12]);
                            int measuredAt = Integer.parseInt(to[13]);
                            // The ninth insert argument takes the file's RF value, with anything
                            // above 2 stored as 1.
                            int flag = rf; if (rf > 2) flag = 1;
                            lat = Math.round(lat * 10000.0) / 10000.0;
                            lon = Math.round(lon * 10000.0) / 10000.0;
                            //protection double import :
                            if (!db.hasJournalEntry(4, operateur, eNB, cid))
                            {
                                db.insertJournal(4, to[2], tac, eNB, cid, lat, lon, to[8], flag, pci, arfcn, date, date, measuredAt, 0);
                                logCount++;
                            }
                            else
                            {
                                Log.w(logTag, "ImportCSV: Doublon ligne [" + to[1] + "] eNB " + to[3] + ":" + to[4]);
                            }
                        }
                        catch (NumberFormatException e2)
                        {
                            Log.w(logTag, "import CSV : NumberFormatException, skip line !");
                        }
                        // Progress counts imported rows, like importNetMonster.
                        publishProgress(logCount);
                    }
                }
                buffReader.close();
                inStream.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                Log.wtf(logTag, "Erreur reading date on line " + line, e);
                e.printStackTrace();
            }
            return logCount;
        }

        private int importCsvV5(File importFile)
        {
            int logCount = 0;
            String line = "";
            try
            {
                InputStream inStream = new FileInputStream(importFile.getAbsolutePath());
                BufferedReader buffReader = new BufferedReader(new InputStreamReader(inStream, StandardCharsets.UTF_8));
                // The header is discarded; only lines with exactly 16 fields are used, and the
                // generation comes from the file instead of being fixed to 4.
                buffReader.readLine(); //jeter la première ligne
                while ((line = buffReader.readLine()) != null)
                {
                    String[] to = line.split(";");
                    if (to.length == 16)
                    {
                        try {
                            int xg = Integer.parseInt(to[1]);
                            String operateur = to[2];
                            int tac = Integer.parseInt(to[3]);
                            int eNB = Integer.parseInt(to[4]);
                            int cid = Integer.parseInt(to[5]);
                            double lat = Double.parseDouble(to[6]);
                            double lon = Double.parseDouble(to[7]);
                            int rf = Integer.parseInt(to[9]);
                            int pci = Integer.parseInt(to[10]);
                            int earfcn = Integer.parseInt(to[11]);
                            int date = Integer.parseInt(to[12]);
                            int firstDate = Integer.parseInt(to[13]);
                            int lastDate = Integer.parseInt(to[14]);
                            // Same RF-to-flag rule as the older format: a value above 2 is stored
                            // as 1.
                            int flag = rf;if (rf > 2) flag = 1;
                            lat = Math.round(lat * 10000.0) / 10000.0;
                            lon = Math.round(lon * 10000.0) / 10000.0;
                            //protection double import :
                            if (!db.hasJournalEntry(xg, operateur, eNB, cid))
                            {
                                db.insertJournal(xg, to[2], tac, eNB, cid, lat, lon, to[8], flag, pci, earfcn, date, firstDate, lastDate, 0);
                                logCount++;
                            }
                            else
                            {
                                Log.w(logTag, "ImportCSV: Doublon ligne [" + to[1] + "] eNB " + to[3] + ":" + to[4]);
                            }
                        }
                        catch (NumberFormatException e2)
                        {
                            Log.w(logTag, "import CSV : NumberFormatException, skip line !");
                        }
                        publishProgress(logCount);
                    }
                }
                buffReader.close();
                inStream.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                Log.wtf(logTag, "Erreur reading date on line " + line, e);
                e.printStackTrace();
            }
            return logCount;
        }

        private int importTowerCollector(File importFile)
        {
            int logCount = 0, updateCount = 0;
            String line = ""; //ici le fichier est en CSV "classique" avec virgules
            try
            {
                InputStream inStream = new FileInputStream(importFile.getAbsolutePath());
                BufferedReader buffReader = new BufferedReader(new InputStreamReader(inStream, StandardCharsets.UTF_8));
                SQLiteDatabase dbRef = db.getWritableDatabase();
                // The header has to be read before the loop, since every field below is found
                // through the indexes it sets.
                String firstLine = buffReader.readLine(); //lecture indice colonne de la ligne 1
                parseColumnHeader(firstLine);
                int lineCount = 0;
                while ((line = buffReader.readLine()) != null)
                {
                    lineCount++;
                    String[] to = line.split(",");
                    try
                    {
                        // Only LTE lines are used; a line too short for the needed indexes ends in
                        // the bounds catch below.
                        if (to[netTypeIndex].equals("LTE"))
                        {
                            int tac = Integer.parseInt(to[lacIndex]);
                            int cellId = Integer.parseInt(to[cellIdIndex]); //eNB + CID sur 28 bits
                            // The 28-bit cell id is eNB * 256 + CID, so a value below 256 would
                            // give eNB 0 and is skipped.
                            if (cellId < 256)
                            {
                                continue;
                            }
                            int dbm = Integer.parseInt(to[dbmIndex]);
                            // Signal outside -128 to -44 dBm is skipped; the non-short-circuit |
                            // gives the same result here as ||.
                            if ((dbm < -128) | (dbm > -44))
                            {
                                continue;
                            }
                            double lat = Double.parseDouble(to[latIndex]);
                            double lon = Double.parseDouble(to[lonIndex]);
                            int pci = Integer.parseInt(to[pciIndex]);
                            String operateur;
                            // Without an ARFCN column no line can give an EARFCN, so every LTE
                            // line is skipped.
                            if (arfcnIndex == -1) //pas de colonne ARFCN : données LTE absentes
                            {
                                continue;
                            }
                            int earfcn = Integer.parseInt(to[arfcnIndex]);
                            //MCC - MNC
                            String rplmn;
                            // A one-digit MNC is padded: MCC 208 with MNC "1" gives "20801", and
                            // any PLMN not in the four-way list is skipped.
                            if (to[mncIndex].length() == 1)
                            {
                                rplmn = to[mccIndex] + "0" + to[mncIndex];
                            }
                            else
                            {
                                rplmn = to[mccIndex] + to[mncIndex];
                            }
                            if (rplmn.equals("20801"))
                            {
                                operateur = "Orange";
                            }
                            else if (rplmn.equals("20810"))
                            {
                                operateur = "SFR";
                            }
                            else if (rplmn.equals("20815"))
                            {
                                operateur = "Free";
                            }
                            else if (rplmn.equals("20820"))
                            {
                                operateur = "ByTel";
                            }
                            else //opérateur non pris en compte
                            {
                                continue;
                            }
                            //eNB / CID LTE
                            int eNB = cellId / 256;
                            int cid = cellId - eNB * 256;
                            //date
                            int measuredAt = parseTimestamp(to[measuredAtIndex]);
                            //LonLat
                            lat = Math.round(lat * 100000.0) / 100000.0;
                            lon = Math.round(lon * 100000.0) / 100000.0;
                            String nom = "TC";
                            int logID = -1;
                            int existingDbm = -256;
                            Cursor c;
                            // In this eNB range the existing row is matched without operator;
                            // elsewhere operator, eNB and CID must all match.
                            if ((eNB >= 1031000) && (eNB <= 1047500)) //Orange répartiteur
                            {
                                c = dbRef.rawQuery("SELECT * FROM Journal WHERE eNB = " + eNB + " AND CID = " + cid, null);
                            }
                            else
                            {
                                c = dbRef.rawQuery("SELECT * FROM Journal WHERE OP = '" + operateur + "' AND eNB = " + eNB + " AND CID = " + cid, null);
                            }
                            if (c.moveToFirst())
                            {
                                logID = c.getInt(0);
                                nom = c.getString(8); //nom existant
                                existingDbm = c.getInt(9); // dBm existant pour comparaison
                            }
                            c.close();
                            // A new cell is inserted with its measured time as all three dates. An
                            // existing one is overwritten only if the new dBm is stronger or the
                            // stored value is positive (no dBm), keeping the stored name; this
                            // gives one point per cell.
                            if (logID == -1)
                            {
                                db.insertJournal(4, operateur, tac, eNB, cid, lat, lon, "import TC", dbm, pci, earfcn, measuredAt, measuredAt, measuredAt, 0);
                                logCount++;
                            }
                            else if ((existingDbm < dbm) || (existingDbm > 0))
                            {
                                db.updateJournal(dbRef, logID, operateur, tac, eNB, cid, lat, lon, nom, dbm, pci, earfcn, measuredAt, measuredAt, 0);
                                updateCount++;
                            }
                        }
                    }
                    catch (NumberFormatException e2)
                    {
                        Log.wtf(logTag, "catch NumberFormatException " + line);
                    }
                    catch (java.lang.ArrayIndexOutOfBoundsException e)
                    {
                        Log.w(logTag,  "ArrayIndexOutOfBoundsException ["+to.length+"]");
                    }
                    // Progress here counts lines read, which matches the maximum from countLines.
                    publishProgress(lineCount);
                }
                buffReader.close();
                inStream.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                Log.wtf(logTag, "Erreur reading date on line " + line, e);
                e.printStackTrace();
            }
            Log.e(logTag, "[TC] " + logCount + " imports et " + updateCount + " mises à jour");
            return logCount;
        }

        private int importSignalMap(File importFile)
        {
            int logCount = 0;
            int updateCount = 0;
            String line = ""; //fichier CSV
            try
            {
                InputStream inStream = new FileInputStream(importFile.getAbsolutePath());
                BufferedReader buffReader = new BufferedReader(new InputStreamReader(inStream, StandardCharsets.UTF_8));
                SQLiteDatabase dbRef = db.getWritableDatabase();
                // The header is discarded; fields are split on semicolons.
                buffReader.readLine(); //lecture 1ere ligne
                int lineCount = 0;
                while ((line = buffReader.readLine()) != null)
                {
                    lineCount++;
                    String[] to = line.split(";");
                    //import CSV Signal Map pris en compte que LTE
                    try
                    {
                        // Only "4G" lines are used; field 0 is an epoch-seconds time used for all
                        // three dates.
                        if (to[2].equals("4G"))
                        {
                            int logtime = Integer.parseInt(to[0]);
                            String mncmcc = to[1];
                            int tac = Integer.parseInt(to[3]);
                            int eNB = Integer.parseInt(to[4]);
                            // eNB values below 10 are skipped as unusable.
                            if (eNB < 10) //eNB invalide
                            {
                                continue;
                            }
                            int cid = Integer.parseInt(to[5]);
                            int dbm = Integer.parseInt(to[6]);
                            if ((dbm < -128) | (dbm > -44)) //valeurs abérrantes
                            {
                                continue;
                            }
                            double lat = Double.parseDouble(to[7]);
                            double lon = Double.parseDouble(to[8]);
                            int earfcn = Integer.parseInt(to[9]);
                            int pci = Integer.parseInt(to[10]);
                            String operateur;
                            // Field 1 holds MCC and MNC together, so it is compared directly
                            // against the four operator codes.
                            if (mncmcc.equals("20801"))
                            {
                                operateur = "Orange";
                            }
                            else if (mncmcc.equals("20810"))
                            {
                                operateur = "SFR";
                            }
                            else if (mncmcc.equals("20815"))
                            {
                                operateur = "Free";
                            }
                            else if (mncmcc.equals("20820"))
                            {
                                operateur = "ByTel";
                            }
                            else
                            {
                                continue;
                            }
                            int logID = -1;
                            int existingDbm = -256;
                            String nom = "TC";
                            Cursor c;
                            // Matching and the stronger-signal-wins rule are the same as in
                            // importTowerCollector, and the stored name is kept on update.
                            if ((eNB >= 1031000) && (eNB <= 1047500))
                            {
                                c = dbRef.rawQuery("SELECT * FROM Journal WHERE eNB = " + eNB + " AND CID = " + cid, null);
                            }
                            else
                            {
                                c = dbRef.rawQuery("SELECT * FROM Journal WHERE OP = '" + operateur + "' AND eNB = " + eNB + " AND CID = " + cid, null);
                            }
                            if (c.moveToFirst())
                            {
                                logID = c.getInt(0);
                                nom = c.getString(8); //nom existant
                                existingDbm = c.getInt(9); //dBm existant pour prendre le plus fort
                            }
                            c.close();
                            if (logID == -1)//pas de doublon
                            {
                                db.insertJournal(4, operateur, tac, eNB, cid, lat, lon, "import Signal Map", dbm, pci, earfcn, logtime, logtime, logtime, 0);
                                logCount++;
                            }
                            else if ((existingDbm < dbm) || (existingDbm > 0))
                            {
                                db.updateJournal(dbRef, logID, operateur, tac, eNB, cid, lat, lon, nom, dbm, pci, earfcn, logtime, logtime, 0);
                                updateCount++;
                            }
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        Log.wtf(logTag, "catch NumberFormatException " + line);
                    }
                    catch (java.lang.ArrayIndexOutOfBoundsException e)
                    {
                        Log.w(logTag,  "ArrayIndexOutOfBoundsException ["+to.length+"]");
                    }
                    publishProgress(lineCount);
                }
                buffReader.close();
                inStream.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                Log.wtf(logTag, "Erreur reading date on line " + line, e);
                e.printStackTrace();
            }
            Log.e(logTag, "[SM] " + logCount + " imports et " + updateCount + " mises à jour");
            return logCount;
        }

        @Override
        protected void onPreExecute()
        {
            //verrouillage de l'orientation actuelle de l'écran :
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            else
            {
                requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
            // One line is subtracted for the header, including for NetMonster files, which have
            // none.
            totalLines = MainActivity.countLines(getContext(), fileName, fromCache) - 1;
            importProgress = new ProgressDialog(getContext());
            importProgress.setTitle("Import en cours...");
            importProgress.setMessage("Import de données");
            importProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            importProgress.setIndeterminate(false);
            importProgress.setProgress(0);
            importProgress.setCancelable(false);
            importProgress.setMax(totalLines);
            importProgress.show();
        }

        @Override
        protected Void doInBackground(Void... arg0)
        {
            File importFile;
            // Files from the system picker were copied into the external cache; files from the
            // in-app picker are resolved against the external files directory using the picker's
            // relative path.
            if (fromCache)
            {
                importFile = new File(requireContext().getExternalCacheDir(), fileName);
            }
            else
            {
                importFile = new File(requireContext().getExternalFilesDir(null), fileName);
            }
            // 476 selects the new CSV format, and any other unmatched code, in practice 477, falls
            // to the older CSV format.
            if (importType == 479) //NetMonster
            {
                importedCount = importNetMonster(importFile);
            }
            else if (importType == 478) //TC
            {
                importedCount = importTowerCollector(importFile);
            }
            else if (importType == 480) //SIGNAL MAP
            {
                importedCount = importSignalMap(importFile);
            }
            else if (importType == 476) // MEILLEUR OP NEW
            {
                importedCount = importCsvV5(importFile);
            }
            else //MEILLEUR OP OLD
            {
                importedCount = importLegacyCsv(importFile);
            }

            if (isVisible())
            {
				// The dialog belongs to the UI thread, so the change to an indeterminate "Mise à
				// jour du Journal" is posted there from the background step.
				requireActivity().runOnUiThread(new Runnable(){
					@Override
					public void run()
					{
						if (importProgress.isShowing())
                        {
							importProgress.setMessage("Mise à jour du Journal");
							importProgress.setIndeterminate(true);
						}
					}
				});
            }
            //Import effectué, place à la mise à jour :
            refreshCollectionFlags();
            if (importedCount > 0)
            {
                // The three upload timestamps are set to now only when at least one row was
                // inserted; rows only updated do not change them.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(requireContext()).edit();
                editor.putInt("lastEaUp", MainActivity.nowSeconds());
                editor.putInt("lastBtUp", MainActivity.nowSeconds());
                editor.putInt("lastEmUp", MainActivity.nowSeconds());
                editor.apply();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            long endTime = MainActivity.nowMillis();
            long duration = (endTime - startTime);
            // Skipped when onDestroy already dismissed the dialog, so no refresh or snackbar is
            // attempted on a closed fragment.
            if (importProgress.isShowing())
            {
                importProgress.dismiss();
                requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                Snackbar.make(requireActivity().findViewById(android.R.id.content), "Terminé : " + importedCount + " lignes sur " + totalLines + " importées en " + duration + " ms", Snackbar.LENGTH_LONG).show();
                refreshView();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            super.onProgressUpdate(values);
            // The value is the count passed by the running parser: imported rows for CSV and
            // NetMonster, lines read for Tower Collector and Signal Map.
            importProgress.setProgress(values[0]);
        }

        private void parseColumnHeader(String line)
        {
            String[] columns = line.split(",");
            // Setting mccIndex to -1 lets the end of the method detect a header with no "mcc"
            // column, and setting arfcnIndex to -1 marks a file with no ARFCN data.
            arfcnIndex = -1; // valeur à -1 = pas de ARFCN ⇒ pas de données LTE
            mccIndex = -1;
            for (int i = 0; i <= columns.length - 1; i++)
            {
                if (columns[i].equals("mcc"))
                {
                    mccIndex = i;
                }
                else if (columns[i].equals("mnc"))
                {
                    mncIndex = i;
                }
                else if (columns[i].equals("lac"))
                {
                    lacIndex = i;
                }
                else if (columns[i].equals("cell_id"))
                {
                    cellIdIndex = i;
                }
                else if (columns[i].equals("psc") || columns[i].equals("pci"))
                {
                    // Either "psc" or "pci" fills the same index, whichever comes last in the
                    // header.
                    pciIndex = i;
                }
                else if (columns[i].equals("dbm"))
                {
                    dbmIndex = i;
                }
                else if (columns[i].equals("lat"))
                {
                    latIndex = i;
                }
                else if (columns[i].equals("lon"))
                {
                    lonIndex = i;
                }
                else if (columns[i].equals("measured_at"))
                {
                    measuredAtIndex = i;
                }
                else if (columns[i].equals("net_type"))
                {
                    netTypeIndex = i;
                }
                else if (columns[i].equals("arfcn"))
                {
                    arfcnIndex = i;
                }
            }
            // With no "mcc" column the whole fixed layout is used, including ARFCN at index 38.
            if (mccIndex == -1) //problème : header
            {
                Log.wtf(logTag, "setColumns failed, set default values");
                mccIndex = 0;
                mncIndex = 1;
                lacIndex = 2;
                cellIdIndex = 3;
                pciIndex = 6;
                dbmIndex = 8;
                latIndex = 10;
                lonIndex = 11;
                measuredAtIndex = 16;
                netTypeIndex = 17;
                arfcnIndex = 38;
            }
        }
    }

//*******************************
//Fonctions suppression
//**********************************

    private void showDeleteDialog()
    {
        String[] items = {"Toutes les cellules !", "imports NM", "Roaming", "Cellules sans position"};
        // A one-element array so the inner listeners can change the choice; it starts on "delete
        // all", the item checked by default.
        final String[] selected = {""};
        selected[0] = items[0];
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Éffacer des cellules")
                .setIcon(R.drawable.ic_action_trash_black)
                .setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        selected[0] = items[which];
                    }
                });
        builder.setPositiveButton("EFFACER", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id2)
            {
                if (selected[0].equals(items[0])) //Effacer toutes les cellules
                {
                    confirmDeleteAll();
                }
                else if (selected[0].equals(items[1])) //Effacer les NM imports
                {
                    // Rows of the NetMonster import (stored value 2) and rows with no position (RF
                    // 1) are removed at once, without a confirmation dialog.
                    db.deleteJournalRf2();
                    reloadList("");
                }
                else if (selected[0].equals(items[2])) //Effacer le roaming
                {
                    // Roaming deletion needs a known operator to keep; "Autre" means none is set.
                    if (!MainActivity.operatorName.equals("Autre"))
                    {
                        confirmRoamingDelete();
                    }
                    else
                    {
                        Toast.makeText(requireContext(), "Erreur : Aucun opérateur défini", Toast.LENGTH_LONG).show();
                    }
                }
                else if (selected[0].equals(items[3])) //cellules sans position
                {
                    db.deleteWhere("Journal", "RF = 1");
                    reloadList("");
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int id2)
            {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void confirmRoamingDelete()
    {
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("Éffacement \"roaming\"")
                .setMessage("Ceci va éffacer toutes les données (cellules uniquement) qui ne concernent pas votre opérateur.\n\nCette action est irréversible !\n\nVotre opérateur est : " + MainActivity.operatorName)
                .setIcon(R.drawable.ic_priority_high)
                .setPositiveButton("Effacer", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Both Journal and Hypotheses lose every row whose operator differs from
                        // MainActivity.operatorName; Collection is not touched.
                        db.deleteOtherOperators("Journal", MainActivity.operatorName);
                        db.deleteOtherOperators("Hypotheses", MainActivity.operatorName);
                        dialog.dismiss();
                        reloadList("");
                    }
                })
                .setNegativeButton("Annuler", null).show();
    }

    private void confirmDeleteAll()
    {
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("Tout éffacer ?")
                .setMessage("Ceci va éffacer toutes les cellules collectées.\n\nCette action est irréversible.\n\nVoulez-vous continuer ?")
                .setIcon(R.drawable.ic_priority_high)
                .setPositiveButton("Effacer", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // Only Journal is emptied; Collection and Hypotheses stay and can flag
                        // cells again on the next import.
                        db.clearTable("Journal");
                        Toast.makeText(getContext(), "Base éffacée", Toast.LENGTH_LONG).show();
                        reloadList("");
                    }
                })
                .setNegativeButton("Annuler", null).show();
    }

//***********************************
// fonctions import
//*****************************************

    private void showImportCsvDialog()
    {
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("Import CSV")
                .setMessage("Permet de restaurer des cellules capturées avec cette application. Cela n'inclut pas les identifications.\n\nImporter exclusivement un fichier généré par cette application. Le fichier doit commencer par \"ExportV4_xxxx..\"\n\nRemarque: un import bloque la possibilité de partager les données importées et existantes. Seules les nouvelles cellules capturées/mises à jour seront à nouveau partageables.")
                .setIcon(android.R.drawable.ic_menu_save)
                .setPositiveButton("Continuer", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                        // Code 477 makes the picker list only files whose name contains "ExportV4"
                        // and routes the import to the older CSV parser.
                        showFilePicker("/", "csv", 477);
                    }
                })
                .setNegativeButton("Annuler", null).show();
    }
	
	private void showImportV5Dialog()
    {
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("Import CSV")
                .setMessage("Permet de restaurer des cellules capturées avec cette application. Cela n'inclut pas les identifications.\n\nImporter exclusivement un fichier généré par cette application. Le fichier doit commencer par \"ExportV5_xxxx..\"\n\nRemarque: un import bloque la possibilité de partager les données importées et existantes. Seules les nouvelles cellules capturées/mises à jour seront à nouveau partageables.")
                .setIcon(android.R.drawable.ic_menu_save)
                .setPositiveButton("Continuer", (dialog, whichButton) -> {
                    dialog.dismiss();
                    // Code 476 lists only "ExportV5" files and routes to the 16-field parser.
                    showFilePicker("/", "csv", 476);
                }
                )
                .setNegativeButton("Annuler", null).show();
    }

    @SuppressWarnings({"SameParameterValue", "ConstantConditions"})
    private void showImportDialog(int type, String ext)
    {
        // The code picks the app name for the dialog: 479 is NetMonster and has no single-point
        // note, 478 is Tower Collector, and anything else is Mobile Signal Map.
        String appName;
        String support = "Les données source seront converties en logs (1 seul point par cellule sera importé, celui avec le signal le plus fort).";
        if (type == 479)
        {
            support = "";
            appName = "NetMonster";
        }
        else if (type == 478)
        {
            appName = "Tower Collector";
        }
        else
        {
            appName = "Mobile Signal Map";
        }
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("Import " + appName)
                .setMessage("Permet d'importer un fichier ." + ext + " généré par l'application " + appName + ".\n\nSeules les cellules 4G seront prises en compte. " + support + "\n\nRemarque: un import bloque la possibilité de partager les données importées et existantes. Seules les nouvelles cellules capturées/mises à jour seront à nouveau partageables.")
                .setPositiveButton("Continuer", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                        showFilePicker("/", ext, type);
                    }
                })
                .setNegativeButton("Annuler", null).show();
    }

    private void showMergeDialog()
    {
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("Fusion logs eNB courts Free")
                .setMessage("Concerne uniquement Free Mobile en métropole.\nLa transformation d'anciens sites ayant une numérotation eNB 4xx.xxx vers le format \"eNB court\" génère des cellules doublons.\n\nCette fonction permet de ne garder qu'un seul enregistrement par CID tout en préservant les meilleures données collectées. (uniquement si le TAC est identique)")
                .setIcon(R.drawable.ic_action_info)
                .setPositiveButton("Fusionner", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        dialog.dismiss();
                        // The merge runs on the UI thread before the toast shows the count; the
                        // list is cleared of search and reloaded only if something merged.
                        int merged = mergeFreeDuplicates();
                        Toast.makeText(getContext(), merged + " cellules fusionnées", Toast.LENGTH_LONG).show();
                        if (merged > 0)
                        {
                            JournalTabsFragment.lastSearch = "";
                            reloadList("");
                        }
                    }
                })
                .setNegativeButton("Annuler", null).show();
    }

    @SuppressWarnings("deprecation")
    protected void showFilePicker(final String dir, String ext, final int REQUEST_CODE)
    {
        // Read all files sorted into the values-array
        //les importations se font à partir du dossier externe de l'application
        String path = requireContext().getExternalFilesDir(null) + dir;
        File[] files = new File(path).listFiles();
        // An unreadable or missing folder gives an empty list instead of a null array.
        if (files == null) files = new File[0];
        Arrays.sort(files);
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireContext());
        builder.setTitle("Choisir fichier ." + ext + " :");
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), R.layout.dialog_list);
        // The top level offers the system document picker and the Exports shortcut; a subfolder
        // offers a way back up instead.
        if (!dir.equals("/"))
        {
            adapter.add("<Dossier Parent>");
            builder.setTitle(dir);
        }
        else
        {
            adapter.add("<> Utiliser l'explorateur Android");
            adapter.add("<Dossier Favori> Exports");
        }

        // Folders are listed before files, each group in the sorted order from Arrays.sort.
        for (File file : files)
        {
            if (file.isDirectory())
            {
                adapter.add("<Dossier> " + file.getName());
            }
        }
        for (int i = 0; i < files.length; i++)
        {
            if (files[i].isFile() && files[i].getName().endsWith("." + ext))
            {
                // Only files ending in the requested extension are shown, and the two CSV restore
                // codes also require the version tag in the name.
                if (REQUEST_CODE == 477) //477 MOold
                {
                    if (files[i].getName().contains("ExportV4"))
                    {
                        adapter.add(files[i].getName());
                    }
                }
				else if (REQUEST_CODE == 476) //476 = MOnew
				{
					if (files[i].getName().contains("ExportV5"))
                    {
                        adapter.add(files[i].getName());
                    }
				}
                else
                {
                    adapter.add(files[i].getName());
                }
            }
        }
        builder.setNegativeButton("Annuler", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.setAdapter(adapter, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                // Entries are told apart by their "<...>" prefix. Splitting "<Dossier> logs" on
                // ">" gives two parts, so it opens dir + "logs/"; a plain file name gives one part
                // and is imported.
                String strName = adapter.getItem(which);
                String[] split = strName.split(">");
                if (strName.equals("<Dossier Parent>"))
                {
                    // Example: dir "/a/b/" has parent "/a", which reopens as "/a/"; dir
                    // "/Exports/" has parent "/", which reopens as "/" without a doubled slash.
                    File aDir = new File(dir);
                    // si le dossier est le root, ne pas rajouter un slash d'ou le double
                    // slash
                    if (aDir.getParent().equals("/"))
                    {
                        showFilePicker(aDir.getParent(), ext, REQUEST_CODE);
                    }
                    else
                    {
                        showFilePicker(aDir.getParent() + "/", ext, REQUEST_CODE);
                    }
                }
                else if (strName.equals("<> Utiliser l'explorateur Android"))
                {
                    // The cache is emptied first, since the chosen document will be copied there
                    // by copyUriToCache.
                    clearCacheFiles();
                    Intent intent2 = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent2.addCategory(Intent.CATEGORY_OPENABLE);
                    intent2.setType("*/*");
                    // The request code is the import type, so onActivityResult knows which parser
                    // the file needs.
                    startActivityForResult(intent2, REQUEST_CODE);
                }
                else if (split.length == 2)
                {
                    String dir2 = split[1].trim();
                    showFilePicker(dir + dir2 + "/", ext, REQUEST_CODE);
                }
                else
                {
                    // The relative path is passed with fromCache false, so doInBackground reads it
                    // from the external files directory.
                    ImportTask importTask = new ImportTask((dir + strName), false, REQUEST_CODE);
                    importTask.execute();
                }
                dialog.dismiss();
            }
        });
        builder.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the five import codes with a successful result and an Intent are handled; a
        // cancelled picker does nothing.
        if ((requestCode == 476 || requestCode == 477 || requestCode == 479 ||  requestCode == 478 ||  requestCode == 480) && resultCode == Activity.RESULT_OK && (null != data))
        {
            Uri selectedUri = data.getData();
            //utilisation de l'explorateur
            String displayName = queryDisplayName(selectedUri);
            // The extension is the last three characters in lower case. A name the provider does
            // not give comes back as "unknown", whose tail "own" fails the format check.
            if (displayName.length() > 3)
            {
                String ext = displayName.substring(displayName.length() - 3).toLowerCase();
                // Code 479 accepts only "ntm"; every other import code accepts only "csv".
                if (((requestCode == 476) && ext.equals("csv")) || ((requestCode == 477) && ext.equals("csv")) || ((requestCode == 478) && ext.equals("csv")) || ((requestCode == 480) && ext.equals("csv")) || ((requestCode == 479) && (ext.equals("ntm"))))
                {
                    copyUriToCache(selectedUri, displayName, requestCode);
                }
                else
                {
                    Toast.makeText(requireContext(), "Format de fichier incorrect", Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                Toast.makeText(requireContext(), "Fichier incorrect", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void copyUriToCache(Uri uri, String filename, int REQUEST_CODE)
    {
        try
        {
            File cacheDir = new File(String.valueOf(requireContext().getExternalCacheDir()));
            File outFile = new File(cacheDir, filename);
            // A display name whose canonical path leaves the cache directory, for example one with
            // "../", is refused before any file is written.
            if (!outFile.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator))
            {
                Toast.makeText(requireContext(), "Fichier incorrect", Toast.LENGTH_SHORT).show();
                return;
            }
            BufferedInputStream bis = new BufferedInputStream(requireContext().getContentResolver().openInputStream(uri));
            FileOutputStream fos = new FileOutputStream(outFile, false);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            // Copies in 1 KB blocks, overwriting any cached file of the same name.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = bis.read(buffer)) != -1)
            {
                bos.write(buffer, 0, read);
            }
            bis.close();
            bos.close();
            // fromCache true makes doInBackground read the copy from the external cache.
            ImportTask importTask = new ImportTask(filename, true, REQUEST_CODE); //REQUEST_CODE => importType
            importTask.execute();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the display name of the document behind this Uri, or "unknown".
     */

    @SuppressLint("Range")
    private String queryDisplayName(Uri uri)
    {
        // Returns "unknown" when the provider returns no cursor or no row.
        String displayName = "unknown";
        Cursor cursor = requireContext().getContentResolver().query(uri, new String[]{ OpenableColumns.DISPLAY_NAME }, null, null, null);
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    final int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    displayName = cursor.getString(index);
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return displayName;
    }

    private void refreshCollectionFlags()
    {
        //update des flags Journal depuis Collection / Hypo
        SQLiteDatabase dbRef = db.getWritableDatabase();
        // First pass: every journal row of each Collection eNB gets Flag 1 and the collection's
        // name (column 8).
        Cursor c = dbRef.rawQuery("SELECT * FROM Collection", null);
        if (c.getCount() > 0)
        {
            int cnt = 0;
            while (c.moveToNext())
            {
                int eNB = c.getInt(3);
                Cursor cur;
                String operateur = c.getString(2);
                // In this eNB range the journal rows are matched on eNB alone; elsewhere the
                // operator must match as well.
                if ((eNB >= 1031000) && (eNB <= 1047500)) //Orange répartiteur
                {
                    cur = dbRef.rawQuery("SELECT * FROM Journal WHERE eNB = " + eNB + " ORDER BY CID ASC", null);
                }
                else
                {
                    cur = dbRef.rawQuery("SELECT * FROM Journal WHERE OP = '" + operateur + "' AND eNB = " + eNB + " ORDER BY CID ASC", null);
                }
                while (cur.moveToNext())
                {
                    ContentValues cv = new ContentValues();
                    cv.put("Flag", 1);
                    cv.put("NOM", c.getString(8));
                    dbRef.update("Journal", cv, "ID = " + cur.getInt(0), null);
                    cnt++;
                }
                cur.close();
            }
            Log.v(logTag, cnt + " LOG (Co) mis à jour !");
        }
        c.close();

        // The second pass touches only Flag 0 rows, so it must come after the Collection pass:
        // names set from Collection are then never overwritten by a hypothesis name.
        Cursor c2 = dbRef.rawQuery("SELECT * FROM Hypotheses", null);
        if (c2.getCount() > 0)
        {
            int cnt2 = 0;
            while (c2.moveToNext())
            {
                int eNB = c2.getInt(3);
                Cursor cur;
                String operateur = c2.getString(2);
                if ((eNB >= 1031000) && (eNB <= 1047500)) //Orange répartiteur
                {
                    cur = dbRef.rawQuery("SELECT * FROM Journal WHERE eNB = " + eNB + " AND Flag = 0 ORDER BY CID ASC", null);
                }
                else
                {
                    cur = dbRef.rawQuery("SELECT * FROM Journal WHERE OP = '" + operateur + "' AND eNB = " + eNB + " AND Flag = 0 ORDER BY CID ASC", null);
                }
                while (cur.moveToNext())
                {
                    ContentValues cv = new ContentValues();
                    cv.put("NOM", c2.getString(8));
                    dbRef.update("Journal", cv, "ID = " + cur.getInt(0), null);
                    cnt2++;
                }
                cur.close();
            }
            Log.v(logTag, cnt2 + " LOG (hyp) mis à jour !");
        }
        c2.close();
    }

    private void confirmIdentify(String operateur, int eNB, int hypVerif, DialogInterface dialog, int which)
    {
        // Identifies first, then closes the confirmation dialog.
        identifyCell(operateur, eNB, hypVerif);
        dialog.dismiss();
    }

    protected void identifyCell(String operateur, int eNB, int hypVerif)
    {
        // Stops at once when this operator and eNB already have a Collection entry.
        if (db.findCollectionId(operateur, eNB, -1) == -1)
        {
            Cursor cursor = db.queryHypothesisById(hypVerif);
            if (cursor.moveToFirst())
            {
                // Column 9 of the hypothesis is the support number; 0 or less means there is
                // nothing to identify with.
                if (cursor.getInt(9) > 0)
                {
                    String nom = cursor.getString(8);
                    int anfrId = cursor.getInt(9);
                    // A support number may belong to only one Collection entry, so a reused one
                    // shows an error with a link to the analyzer.
                    if (db.findCollectionId(operateur, -1, anfrId) == -1)
                    {
                        double lat = cursor.getDouble(6);
                        double lon = cursor.getDouble(7);
                        // The new Collection row takes the hypothesis's column 5, position and
                        // name, with CID -1 and the current time.
                        db.insertCollection("4", operateur, eNB, -1, cursor.getString(5), String.valueOf(lat), String.valueOf(lon), nom, cursor.getInt(9), MainActivity.nowSeconds(), 0);
                        Toast.makeText(getContext(), "eNB " + eNB + " identifié avec succès !", Toast.LENGTH_SHORT).show();
                        // Order matters: the journal is flagged and named, the hypotheses are
                        // dropped, the list is redrawn, then the live cache is updated if this eNB
                        // is connected.
                        updateFlag(operateur, eNB, 1, nom); //ajouter le nom dans LOG + flag
                        //supprimer tous les enregistrements de Hypothèses !
                        db.deleteHypothesesByEnb(operateur, eNB);
                        refreshView();
                        updateServiceCache(eNB, nom, "Support #" + anfrId + " attribué", lat, lon);
                    }
                    else //support déjà attribué
                    {
                        Snackbar.make(requireActivity().findViewById(android.R.id.content), "Erreur. Support " + anfrId + " déjà attribué !", Snackbar.LENGTH_LONG).setActionTextColor(Color.parseColor("#C9003C")).setAction("Analyser", new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                openAnalyzer(selectedId);
                            }
                        }).show();
                    }
                }
                else //hypo = 0
                {
                    Snackbar.make(requireActivity().findViewById(android.R.id.content), "Erreur: hypothèse invalide. Utilisez la fonction d'analyse", Snackbar.LENGTH_LONG).setActionTextColor(Color.parseColor("#C9003C")).setAction("GO !", new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            openAnalyzer(selectedId);
                        }
                    }).show();
                }
            }
            cursor.close();
        }
        else //eNB existant dans la collection !
        {
            Toast.makeText(requireContext(), "Erreur. eNB " + eNB + " déjà dans la collection", Toast.LENGTH_LONG).show();
        }
    }

    private void markUnidentified(String operateur, long eNB)
    {
        // Removes the eNB's hypotheses, clears the journal flag, name and EM, and resets the
        // service cache when that eNB is the one connected.
        db.deleteHypothesesByEnb(operateur, (int) eNB);
        updateFlag(operateur, eNB, 0, "");
        updateServiceCache(selectedEnb, "eNB non identifié", "", 0, 0);
    }

    @SuppressWarnings("ConstantConditions")
    public void editLog()
    {
        // Loads the selected row; if it is gone, the dialog opens with empty text and zeros.
        Cursor c = db.queryRowById("Journal", selectedId);
        String operateur = "", latStr = "", lonStr = "", nom = "";
        int tac = 0, eNB = 0, cid = 0, dbm = 0, pci = 0, earfcn = 0;
        if (c.moveToFirst())
        {
            operateur = c.getString(2); eNB = c.getInt(4); cid = c.getInt(5); tac = c.getInt(3);
            latStr = String.valueOf(c.getDouble(6)); lonStr = String.valueOf(c.getDouble(7));
            nom = c.getString(8); dbm = c.getInt(9); pci = c.getInt(10); earfcn = c.getInt(11);
        }
        c.close();
        final LayoutInflater inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View dlgView = inflater.inflate(R.layout.dialog_edit_log, null, false);
        TextView editTextEnb = dlgView.findViewById(R.id.textView);
        TextView editTextTac = dlgView.findViewById(R.id.textView2);
        TextView editTextPci = dlgView.findViewById(R.id.textView3);
        TextView editTextLat = dlgView.findViewById(R.id.textView4);
        TextView editTextLon = dlgView.findViewById(R.id.textView5);
        RadioGroup gencod = dlgView.findViewById(R.id.genderRadioGroup);
        RadioButton rbOr = dlgView.findViewById(R.id.rbOrange);
        RadioButton rbSr = dlgView.findViewById(R.id.rbSFR);
        RadioButton rbFr = dlgView.findViewById(R.id.rbFree);
        RadioButton rbBy = dlgView.findViewById(R.id.rbBytel);
        EditText tacEdit = dlgView.findViewById(R.id.tacEditText);
        EditText pciEdit = dlgView.findViewById(R.id.pciEditText);
        EditText dbmEdit = dlgView.findViewById(R.id.dbmEditText);
        EditText arfcnEdit = dlgView.findViewById(R.id.rfEditText);
        EditText nameEdit = dlgView.findViewById(R.id.nameEditText);
        editTextEnb.setText("eNB : " + eNB + ":" + cid);
        editTextTac.setText("TAC : " + tac);
        editTextPci.setText("PCI : " + pci);
        editTextLat.setText("lat : " + latStr);
        editTextLon.setText("lon : " + lonStr);
        tacEdit.setText(String.valueOf(tac));
        pciEdit.setText(String.valueOf(pci));
        dbmEdit.setText(String.valueOf(dbm));
        arfcnEdit.setText(String.valueOf(earfcn));
        if (operateur.equals("Orange")) {rbOr.setChecked(true);}
        if (operateur.equals("SFR")) {rbSr.setChecked(true);}
        if (operateur.equals("Free")) {rbFr.setChecked(true);}
        if (operateur.equals("ByTel")) {rbBy.setChecked(true);}
        nameEdit.setText(nom);
        final String initialOp = operateur;
        final int initialTac = tac, initialPci = pci, initialDbm = dbm, initialArfcn = earfcn;
        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(requireActivity())
            .setView(dlgView)
            .setIcon(R.drawable.ic_action_edit_themed)
            .setTitle("Edition LOG " + selectedId)
            .setNegativeButton("Annuler", null).setPositiveButton("ENREGISTRER",
            new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    // The checked radio button wins; with none checked, the row keeps its first
                    // operator.
                    String operateur2 = initialOp;
                    if (rbOr.isChecked())
                    {
                        operateur2 = "Orange";
                    }
                    if (rbSr.isChecked())
                    {
                        operateur2 = "SFR";
                    }
                    if (rbFr.isChecked())
                    {
                        operateur2 = "Free";
                    }
                    if (rbBy.isChecked())
                    {
                        operateur2 = "ByTel";
                    }
                    // An empty name field stores an empty name rather than keeping the old one.
                    String nom2 = "";
                    if (!nameEdit.getText().toString().equals(""))
                    {
                        nom2 = nameEdit.getText().toString();
                    }
                    int tac2 = initialTac, pci2 = initialPci, dbm2 = initialDbm, arfcn2 = initialArfcn;
                    // Fields parse in order and the first failure stops the rest. Example: a valid
                    // TAC with an empty PCI saves the new TAC, while PCI, dBm and ARFCN keep their
                    // loaded values.
                    try
                    {
                        tac2 = Integer.parseInt(tacEdit.getText().toString());
                        pci2 = Integer.parseInt(pciEdit.getText().toString());
                        dbm2 = Integer.parseInt(dbmEdit.getText().toString());
                        arfcn2 = Integer.parseInt(arfcnEdit.getText().toString());
                    }
                    catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                    db.updateJournalNetwork(selectedId, operateur2, nom2, tac2, pci2, dbm2, arfcn2);
                    dialog.cancel();
                    refreshView();
                }
            });
        alertDialogBuilder.show();
    }

    private void updateFlag(String operateur, long eNB, int isFlag, String nom)
    {
        // 0 = unset, 1 = set
        SQLiteDatabase dbRef = db.getWritableDatabase();
        String where;
        if ((eNB >= 1031000) && (eNB <= 1047500)) //Orange répartiteur
        {
            where = "eNB=" + eNB;
        }
        else if (selectedOp.equals("Free"))
        {
            int longID = (int) eNB;
            if ((eNB < 400000) && (eNB > 300000))
            {
                longID += 100000;
            }
            if ((eNB < 100000) && (eNB > 1000))
            {
                longID += 400000;
            }
            where = "(eNB=" + longID + " OR eNB=" + (longID - 400000) + " OR eNB=" + (longID - 100000) + ") AND OP='" + operateur + "'";
        }
        else
        {
            where = "eNB=" + eNB + " AND OP='" + operateur + "'";
        }
        ContentValues cv = new ContentValues();
        cv.put("Flag", isFlag);
        cv.put("NOM", nom);
        // Clearing the flag also sets EM to 0; setting the flag leaves EM as it is.
        if (isFlag == 0)
        {
            cv.put("EM", 0);
        }
        dbRef.update("Journal", cv, where, null);
    }

    private void identifyEnb(String operateur, int eNB)
    {
        // Free eNBs are raised to the long form before the lookup: 350000 becomes 450000 and 5000
        // becomes 405000, so the hypothesis is found under the number it was stored with.
        if (operateur.equals("Free") && (eNB < 400000) && (eNB > 300000))
        {
            eNB += 100000;
        }
        else if (operateur.equals("Free") && (eNB < 100000) && (eNB > 1000))
        {
            eNB += 400000;
        }
        // Identification needs an existing hypothesis; otherwise only a toast is shown.
        int hypVerif = db.findHypothesisId(operateur, eNB);
        if (hypVerif > 0)
        {
            final int targetEnb = eNB;
            new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                    .setTitle("Identifier ?")
                    .setMessage("Confirmez cette action seulement si vous êtes sûr à 100%.\n\nCeci va ajouter l'eNB " + eNB + " dans la collection et l'appli le considérera désormais comme identifié.")
                    .setIcon(R.drawable.ic_action_add_task)
                    .setPositiveButton("Valider", (di, which) -> confirmIdentify(operateur, targetEnb, hypVerif, di, which))
                    .setNegativeButton("Annuler", null).show();
        }
        else
        {
            Toast.makeText(getContext(), "Pas de données disponibles", Toast.LENGTH_SHORT).show();
        }
    }

    protected void showSortDialog()
    {
        final CharSequence[] array = new CharSequence[] { "Par date (défaut)", "Par eNB", "Par opérateur", "Non partagé" };
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle("Mode de tri")
            .setIcon(R.drawable.ic_action_down_list_black)
            .setSingleChoiceItems(array, sortMode, (dialog, which) ->
            {
                // The choice index is stored directly as sortMode, then the list reloads from the
                // top, since no scroll position is restored here.
                sortMode = which;
                dialog.dismiss();
                reloadList("");
            });
        builder.show();
    }

    private void updateServiceCache(long eNB, String nom, String label, double lat, double lon)
    {
        // Changes apply only when the connected cell's id (first entry, eNB * 256 + CID) maps to
        // this eNB. Example: 25866 / 256 gives eNB 101.
        int[] cellInfoArray = Service_Radio.cellInfo;
        if (cellInfoArray != null)
        {
            int eNB2 = cellInfoArray[0] / 256;
            if (eNB2 == eNB)
            {
                Log.d(logTag, "eNB " + eNB2 + " connecté. mise à jour du cache.");
                Service_Radio.hasNeighborInfo = false;
                Service_Radio.opName = nom;
                Service_Radio.bandLabel = label;
                Service_Radio.labelDisplay = label;
                Service_Radio.rawLabel = "";
                Service_Radio.towerLat = lat;
                Service_Radio.towerLon = lon;
				// A zero latitude sets the analysis stage to -1 and a known position sets it to 0.
				if (lat != 0) {Service_Radio.analysisStage = 0;}
				else {Service_Radio.analysisStage = -1;}
            }
        }
    }

    /*****************************
     * Popup d'alerte suppression
     **********************/
    private void showDeleteSnackbar(String nom)
    {
        // The delete is scheduled first. The snackbar lasts 2300 ms and the timer 2500 ms, so
        // "Annuler" stays usable until just before the row is removed.
        scheduleDeletion(selectedId);
        Snackbar.make(requireActivity().findViewById(android.R.id.content), "La cellule " + nom + " va être éffacée dans quelques secondes", 2300).setActionTextColor(Color.parseColor("#C9003C"))
                .setAction("Annuler", new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (deleteTimer != null)
                        {
                            deleteTimer.cancel();
                        }
                    }
                }).show();
    }

    /******************
     * UTILITAIRES
     ******************/

    @Override
    public void onUnidentify(boolean identified)
    {
        // An identified eNB asks for confirmation first; an unidentified one just loses its
        // hypotheses and journal flag at once.
        if (identified)
        {
            confirmUnidentify();
        }
        else //remettre le support à 0, c'est à dire dans la base des hypothèses
        {
            markUnidentified(selectedOp, selectedEnb);
            refreshView();
        }
    }

    @Override
    public void onDelete(String nom)
    {
        // The sheet passes the row name only for the message; the row deleted is selectedId.
        showDeleteSnackbar(nom);
    }

    @Override
    public void onIdentify()
    {
        // The long eNB is narrowed to int; identifyEnb then applies the Free long-form mapping.
        identifyEnb(selectedOp, (int) selectedEnb);
    }

    @Override
    public void onRefresh()
    {
        refreshView();
    }

    @Override
    public void onAnalyze()
    {
        // Analyseur
        openAnalyzer(selectedId);
    }

    @Override
    public void onEditLog()
    {
        // éditeur LOG
        editLog();
    }

    private void confirmUnidentify()
    {
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("Dé-identifier ?")
                .setMessage("Voulez-vous vraiment supprimer l'identification du eNB " + selectedEnb + " ?\n\nCela va éffacer l'enregistrement de la collection.\n\nLes cellules (log) ne seront pas éffacées")
                .setIcon(R.drawable.ic_action_cancel_black)
                .setPositiveButton("DE-IDENTIFIER", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // The Collection lookup uses the Free long form (350000 becomes 450000,
                        // 5000 becomes 405000), but the CID/RF update below uses the eNB as it was
                        // selected.
                        int eNB1 = (int) selectedEnb;
                        if (selectedOp.equals("Free"))
                        {
                            if ((eNB1 < 400000) && (eNB1 > 300000))
                            {
                                eNB1 += 100000;
                            }
                            else if ((eNB1 < 100000) && (eNB1 > 1000))
                            {
                                eNB1 += 400000;
                            }
                        }
                        int collectionId = db.findCollectionId(selectedOp, eNB1, -1);
                        if (collectionId > 0)
                        {
                            Cursor c2 = db.queryRowById("Collection", collectionId);
                            int cid = -1, rf = -1;
                            if (c2.moveToFirst())
                            {
                                // Column 4 is the collection CID and column 9 its RF; both are
                                // read before the row is deleted.
                                cid = c2.getInt(4); //4: cid, 9: rf
                                rf = c2.getInt(9);
                            }
                            c2.close();
                            db.deleteRowById("Collection", collectionId);
                            // Only a deleted row with CID -3 triggers updateCollectionCidRf,
                            // called with the saved RF and -1, -1.
                            if (cid == -3)
                            {
                                db.updateCollectionCidRf(selectedOp, (int) selectedEnb, rf, -1, -1);
                            }
                        }
                        else
                        {
                            Toast.makeText(getContext(), "Situation non gérée", Toast.LENGTH_SHORT).show();
                        }
                        // The journal flag is cleared even when no Collection row was found, after
                        // the toast.
                        markUnidentified(selectedOp, selectedEnb);
                        dialog.dismiss();
                        refreshView();
                    }
                })
                .setNegativeButton("Annuler", null).show();
    }

    private void clearCacheFiles()
    {
        try
        {
            // Only plain files are deleted; any exception, such as a missing cache directory, is
            // printed and ignored.
            File[] exportFiles = requireContext().getExternalCacheDir().listFiles();
            for (File file : exportFiles)
            {
                if (file.isFile())
                {
                    file.delete();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void scheduleDeletion(int id)
    {
        // Deletes once after 2500 ms, ticking every 100 ms with no work per tick, and redraws only
        // if the fragment is still visible. Only the last timer is kept in deleteTimer, and only
        // that one can be cancelled.
        deleteTimer = new CountDownTimer(2500, 100)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
            }

            @Override
            public void onFinish()
            {
                db.deleteRowById("Journal", id);
                if (isVisible())
                {
                    refreshView();
                }
            }
        }.start();
    }

    private void reloadList(String searchStr)
    {
        MainActivity.nowMillis();
        // A new adapter is set each time, which returns the list to the top; callers that care
        // restore the position afterwards.
        List<JournalRow> itemsList = buildRows(searchStr);
        JournalAdapter adap = new JournalAdapter(getActivity(), itemsList);
        listView.setAdapter(adap);
    }

    private void refreshView()
    {
        // In search mode, setting the text fires the TextWatcher, which reloads the filtered list;
        // this branch never calls reloadList itself.
        if (JournalTabsFragment.lastSearch.length() >= 3)
        {
            searchEdit.setVisibility(View.VISIBLE);
            searchCancel.setVisibility(View.VISIBLE);
            searchEdit.setText(JournalTabsFragment.lastSearch);
            listView.setSelectionFromTop(searchScrollPos, savedScrollOffset);
        }
        else //mode normal
        {
            // Example: a saved position of 620 with a limit of 500 raises the limit to 5000, so
            // the row still exists after the reload.
            if (savedScrollPos > rowLimit) //vue étendue
            {
                rowLimit = maxRowLimit;
            }
            searchEdit.setVisibility(View.GONE);
            searchCancel.setVisibility(View.GONE);
            reloadList("");
            listView.setSelectionFromTop(savedScrollPos, savedScrollOffset);
        }
    }

    private List<JournalRow> buildRows(String searchStr)
    {
        String sqlString;
        int logCount = db.countRows("Journal");

        String noRow = "Journal vide !";
        Cursor cursor;
        List<JournalRow> list = new ArrayList<>();
        // Rows whose column 12 time is within the last hour (now minus 3600 seconds) get the
        // highlight colour.
        int timeRef = MainActivity.nowSeconds() - 3600; // dernière heure
        boolean logIsHigh;
        int rowType, iconBG;
        int greyColor = getResources().getColor(R.color.bleu_turquoise);
        // In light mode the "red" colour is the same turquoise as the grey; only dark mode uses
        // separate grey and red values.
        int redColor = greyColor;
        if (darkMode)
        {
            greyColor = 0xFF727272;
            redColor = getResources().getColor(R.color.rougeEA);
        } //night mode : couleur grise non identifié
        else
        {
            greyColor = 0xFF8E8E8E;
        }
        TypedValue typedValue = new TypedValue();
        requireContext().getTheme().resolveAttribute(R.attr.textViewColor, typedValue, true);

        if (searchStr.length() > 0) //si une recherche est en cours
        {
            noRow = "Aucun résultat";
            // Single quotes are doubled before going into the LIKE text: "l'a" becomes "l''a".
            searchStr = searchStr.replace("'", "''");
            sqlString = "SELECT * FROM Journal WHERE eNB LIKE '%" + searchStr + "%' OR TAC LIKE '%" + searchStr + "%' OR NOM LIKE '%" + searchStr + "%' ORDER BY eNB ASC, CID ASC";
        }
        else //sinon dans tous les cas afficher
        {
            // Non-search queries are cut to rowLimit; mode 3 also keeps only rows with Date at or
            // after MainActivity.lastEaUp.
            if (sortMode == 3) //mode non partagé récents
            {
                sqlString = "SELECT * FROM Journal WHERE Date >= " + MainActivity.lastEaUp + " ORDER BY LastDate DESC LIMIT " + rowLimit;
            }
            else if (sortMode == 2) //par opérateur
            {
                sqlString = "SELECT * FROM Journal ORDER BY OP ASC, LastDate DESC LIMIT " + rowLimit;
            }
            else if (sortMode == 1) //tri par eNB
            {
                sqlString = "SELECT * FROM Journal ORDER BY eNB ASC, CID ASC LIMIT " + rowLimit;
            }
            else //Mode normal
            {
                sqlString = "SELECT * FROM Journal ORDER BY LastDate DESC LIMIT " + rowLimit;
            }
        }
        cursor = db.rawCursor(sqlString);
        if (cursor.getCount() == 0)
        {
            // An empty result gives one red placeholder row with id -1, whose text is "Aucun
            // résultat" when searching.
            list.add(new JournalRow(-1, Color.RED, noRow, "", "", null, typedValue.data, false, "vide...", "", -1, -1));
        }
        else
        {
            while (cursor.moveToNext())
            {
                // A 5G row (column 1 equal to 5) shows only the eNB; other rows show "eNB:CID",
                // which the click handler splits on ":".
                String enbCid = cursor.getInt(1) == 5 ? cursor.getString(4) : cursor.getString(4) + ":" + cursor.getString(5);
                String tac = cursor.getString(3);
                String description = cursor.getString(8);
                int flag = cursor.getInt(15);
                int logDate = cursor.getInt(13);
                int lastDateInt = cursor.getInt(14);
                // Column 12 decides the highlight and column 13 decides logIsHigh; flag 0 rows get
                // type 2 and flagged rows type 1.
                if (cursor.getInt(12) > timeRef)
                {
                    logIsHigh = logDate > timeRef; //si le log date des 60 dernières min
                    if (flag == 0)
                    {
                        rowType = 2;
                        iconBG = redColor;
                    }
                    else
                    {
                        rowType = 1;
                        iconBG = redColor;
                    }
                }
                else
                {
                    if (flag == 0)
                    {
                        logIsHigh = false;
                        rowType = 2;
                        iconBG = greyColor;
                    }
                    else
                    {
                        rowType = 1;
                        iconBG = typedValue.data;
                        logIsHigh = false;
                    }
                }
                // Column 9 sets the row type. Example: an unflagged -95 gives "[-95 dBm]  name",
                // 15 gives type 8 and "[15 m]  name", 1 gives type 5, and 2 gives type 6. Flagged
                // rows with a dBm stay type 1.
                if ((cursor.getInt(9) < 0) && (rowType != 1))
                {
                    description = "[" + cursor.getInt(9) + " dBm]  " + description;
                }
                else if (cursor.getInt(9) != 2)
                {
                    if (rowType == 2)
                    {
                        if (cursor.getInt(9) > 2)
                        {
                            rowType = 8;
                            description = "[" + cursor.getInt(9) + " m]  " + description;
                        }
                        else rowType = 5;
                    }
                    if (description.length() == 0)
                        description = "pas de géolocalisation disponible";
                } else rowType = 6;
                //affichage des logs récemment ajoutés
                if (sortMode == 3) // si Mode tri spécial
                {
                    // In mode 3, only rows whose column 13 time is after lastEaUp are marked
                    // "[NEW]" and highlighted; logIsHigh is set again for every row.
                    if (logDate > MainActivity.lastEaUp)
                    {
                        description = "[NEW] " + description;
                        logIsHigh = true;
                    }
                    else logIsHigh = false;
                }
                String stringDate;
                // Recent rows get relative text from formatRecentDate; older rows get the full
                // date.
                if (lastDateInt > timeThreshold)
                    stringDate = MainActivity.formatRecentDate(lastDateInt); //aujourd'hui / hier / ...
                else stringDate = MainActivity.formatDate(lastDateInt);
                list.add(new JournalRow(cursor.getInt(0), rowType, enbCid, tac, cursor.getString(10), description, iconBG, logIsHigh, cursor.getString(2), stringDate, cursor.getInt(1), -1));
            }
            // Added only to the unsearched, unexpanded list when more rows exist than shown.
            // Example: 1200 rows give "Afficher toutes les 1200 cellules"; 7000 rows give "Voir
            // plus" with 5000. Its id -2 makes the click handler expand the list.
            if ((searchStr.length() == 0) && (logCount > rowLimit) && (rowLimit != maxRowLimit) && (sortMode != 3))
            {
                String rowDescri = "Afficher toutes les " + logCount + " cellules";
                String nomOp = "Voir le journal entier";
                if (logCount > maxRowLimit)
                {
                    rowDescri = "Afficher " + maxRowLimit + " cellules";
                    nomOp = "Voir plus";
                }
                list.add(new JournalRow(-2, Color.RED, nomOp, "", "", rowDescri, redColor, true, "", "", -1, -1));
            }
        }
        cursor.close();
        return list;
    }

    private void toggleSearch()
    {
        if (searchEdit.getVisibility() == View.GONE) //caché => afficher
        {
            searchEdit.setVisibility(View.VISIBLE);
            searchCancel.setVisibility(View.VISIBLE);
            searchEdit.requestFocus();
            // Clearing to "" does not reload, since the watcher needs three characters, so the
            // full list stays until enough is typed.
            searchEdit.setText("");
            // The normal-list position is kept before searching so that closing the search can
            // return to it.
            savedScrollPos = listView.getFirstVisiblePosition(); //sauvegarde du scroll ici
        }
		else
		{
			requireView().setFocusableInTouchMode(true);
			requireView().requestFocus();
			searchEdit.setVisibility(View.GONE);
			searchCancel.setVisibility(View.GONE);
			// Clearing lastSearch stops refreshView and saveScrollPosition from treating the list
			// as a search.
			JournalTabsFragment.lastSearch = "";
			InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(requireView().getWindowToken(), 0);
			reloadList("");
			// Restores only the row index, not the pixel offset.
			listView.setSelection(savedScrollPos);
		}
    }

    private void saveScrollPosition()
    {
        // Writes the search position while a search of three or more characters is active, and the
        // normal position otherwise.
        if (JournalTabsFragment.lastSearch.length() >= 3)
        {
            searchScrollPos = listView.getFirstVisiblePosition();
        }
        else
        {
            savedScrollPos = listView.getFirstVisiblePosition();
        }
        //vertical scroll offset relative to the top of the view.
        View v = listView.getChildAt(0);
        // Example: a first child at top -30 with top padding 8 stores -38, which
        // setSelectionFromTop uses to put back the part-scrolled row; with no child it stores 0.
        savedScrollOffset = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());
    }
}
