/*
 * Runs the export screen of the cell logger. It shows how many Journal and Collection rows exist
 * and how many still wait to be sent, uploads new rows over SFTP (or through ServerUploader on
 * older devices), and writes CSV, NTM and raw database copies into the app's Exports folder with a
 * share action. onViewCreated binds the views and wires check boxes that mirror static upload
 * flags kept in MainActivity; onStart and refreshCounts then fill the counters that the status
 * texts show. The upload button starts EaUploadTask, whose completion chains BtUploadTask and then
 * NoOpTask according to those flags, and each upload moves its last-upload timestamp forward only
 * on success. Every task and the trace import share the single progressDialog field, and the
 * import reads semicolon CSV rows back into the Stumbler table, picked through an in-app file
 * browser or the system document picker.
 */
package fr.welvaro.enb4g;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Html;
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
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.opencsv.CSVWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import app.analytics.CellDatabaseHelper;
import app.analytics.OperatorConstants;

/**
 * The framework runs onViewCreated before onStart and onResume, so the views and the database that
 * those callbacks and refreshCounts use are already bound when they run.
 */
public class ExportFragment extends Fragment {

    /**
     * Holds the singleton helper obtained from the application context, so it is not tied to this
     * fragment's lifetime; it is null until onViewCreated.
     */
    private CellDatabaseHelper database;
    /**
     * Used as the log tag for database export failures and for the empty-journal message in the
     * NTM export.
     */
    private String logTag = "[EA] Hyp2collection";
    /**
     * This flag is static, so once any qualifying operator has been seen it stays true for every
     * instance until the process ends, and the Journal query is never repeated.
     */
    private static boolean operatorAllowed = false;
    /**
     * One dialog field is shared by every AsyncTask and by the import; each task overwrites it in
     * onPreExecute, so at most one dialog is tracked at a time, and onDestroy dismisses whichever
     * is current.
     */
    private ProgressDialog progressDialog;
    private TextView collectionText, identifiedText, eaStatusView, eaIdStatusView, btStatusView, emStatusView, extraInfoView, pseudoView;
    private CheckBox eaCheckBox, eaIdCheckBox, btCheckBox, emCheckBox;
    private FloatingActionButton uploadButton;
    private ProgressBar uploadProgress;
    /**
     * These counts are filled by refreshCounts and then read by the status texts and by
     * startUpload; they hold stale values until refreshCounts runs again.
     */
    private int eaPendingCount, identPendingCount, btPendingCount, emPendingCount;
    /**
     * Options of the NTM export dialog are kept in fields, so the dialog reopens with the last
     * choices while this fragment instance lives; the defaults export flagged cells only, with no
     * operator limit and no support number.
     */
    private boolean flaggedOnly = true, operatorLimitCheck = false, showSupportNumber = false;
    private final String encodedKeyA = "H4yOTIGXXaw";
    private final String encodedKeyB = "4NVc58And2Y";
    private final String encodedKeyC = "w8EAy2b56Mi6V";
    String[] supportEmails = {"contact@mail.example"};

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu, onPrepareOptionsMenu and
        // onOptionsItemSelected would never be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        // Clearing first removes items the host activity already added, so only the export menu is
        // shown.
        menu.clear();
        inflater.inflate(R.menu.fra_export, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_export, container, false);
    }

    /**
     * Scans the distinct operators of Journal rows whose LastDate is at or after the last EA
     * upload. A row is accepted if its operator is one of four fixed names or a five-digit numeric
     * code listed in OperatorConstants.knownNetworkCodes; for example "12345" is parsed to 12345
     * and looked up. Null operators are skipped, six-digit codes never match here, and if there
     * are no rows the method returns false. Once the static flag is true, the method returns true
     * without querying.
     */
    private boolean isOperatorAllowed() {
        if (!operatorAllowed) {
            // The integer timestamp is concatenated straight into the SQL text, so the comparison
            // is numeric.
            String query = "SELECT DISTINCT OP FROM Journal WHERE LastDate >= " + MainActivity.lastEaUp;
            Cursor cursor = database.rawCursor(query);
            while (cursor.moveToNext()) {
                String operator = cursor.getString(0);
                if (operator == null) {
                    continue;
                }
                if (operator.equals("Orange") || operator.equals("SFR") || operator.equals("Free") || operator.equals("ByTel")) {
                    operatorAllowed = true;
                    break;
                } else if (operator.matches("[0-9]+") && operator.length() == 5) {
                    int code = Integer.parseInt(operator);
                    // contains compares boxed Integers with equals, so the constant array must
                    // hold Integer values for the lookup to compile against List<Integer>.
                    List<Integer> list = Arrays.asList(OperatorConstants.knownNetworkCodes);
                    if (list.contains(code)) {
                        operatorAllowed = true;
                        break;
                    }
                }
            }
            // break only leaves the loop, so the cursor is closed on both the match path and the
            // exhaustion path.
            cursor.close();
            return operatorAllowed;
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Counts are refreshed first because the check box listeners fired by the setChecked calls
        // below build their status text from these counts.
        refreshCounts();
        // Load last saved settings
        eaCheckBox.setChecked(MainActivity.uploadEa);
        eaIdCheckBox.setChecked(MainActivity.ftpEaId);
        btCheckBox.setChecked(MainActivity.ftpBtrnc);
        emCheckBox.setChecked(MainActivity.ftpEnbMl);
        if (!MainActivity.uploadEa) {
            // Opaque grey marks a destination as switched off; the checked state uses the theme's
            // textViewColor instead.
            eaStatusView.setTextColor(0xFF808080);
            eaStatusView.setText(MainActivity.navBadgeCount + " " + getString(R.string.exp_log_wait));
        }
        if (!MainActivity.ftpEaId) {
            eaIdStatusView.setTextColor(0xFF808080);
            eaIdStatusView.setText(identPendingCount + " " + getString(R.string.exp_ident_wait));
        }
        if (!MainActivity.ftpBtrnc) {
            btStatusView.setTextColor(0xFF808080);
            btStatusView.setText(btPendingCount + " " + getString(R.string.exp_log_wait));
        }
        if (!MainActivity.ftpEnbMl) {
            emStatusView.setTextColor(0xFF808080);
            emStatusView.setText(emPendingCount + " " + getString(R.string.exp_log_wait));
        }
        // If unknown operator
        if (!isOperatorAllowed()) {
            // The EA box is unchecked first; its listener also unchecks the EA-id box, so the next
            // line usually finds that box already off.
            eaCheckBox.setChecked(false);
            eaIdCheckBox.setChecked(false);
            btCheckBox.setChecked(false);
            emCheckBox.setChecked(false);
            eaCheckBox.setEnabled(false);
            eaIdCheckBox.setEnabled(false);
            btCheckBox.setEnabled(false);
            emCheckBox.setEnabled(false);
            eaStatusView.setText(getString(R.string.exp_data_roaming));
            eaIdStatusView.setText(getString(R.string.exp_data_roaming));
            btStatusView.setText(getString(R.string.exp_data_roaming));
            emStatusView.setText(getString(R.string.exp_data_roaming));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps a dialog from a task still running from outliving the fragment's
        // window.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // pseudo is compared with equals, so MainActivity.pseudo must not be null when this runs.
        if (!MainActivity.pseudo.equals("")) {
            pseudoView.setText(getString(R.string.exportPseudo) + " : " + MainActivity.pseudo);
        } else {
            pseudoView.setText(getString(R.string.exportTitle));
        }
        // An empty or "unidentified" pseudo shows a snackbar whose action opens the settings
        // screen through MainActivity.openSettings.
        if (MainActivity.pseudo.equals("unidentified") || MainActivity.pseudo.equals("")) {
            Snackbar alert = Snackbar.make(requireActivity().findViewById(android.R.id.content), getString(R.string.alert_pseudo), Snackbar.LENGTH_LONG);
            alert.setActionTextColor(ContextCompat.getColor(requireContext(), R.color.colorAccentNight));
            alert.setAction(getString(R.string.action_settings), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) requireActivity()).openSettings();
                }
            });
            alert.show();
        }

        // This destination is hidden and its flag is forced off on every resume, so startUpload
        // never chooses NoOpTask from a stored preference. The box itself keeps whatever state
        // onStart gave it.
        emCheckBox.setVisibility(View.GONE);
        emStatusView.setVisibility(View.GONE);
        MainActivity.ftpEnbMl = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the three destination flags are saved here; uploadEa is not written by this
        // fragment.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ftp_ea_id", MainActivity.ftpEaId);
        editor.putBoolean("ftp_btrnc", MainActivity.ftpBtrnc);
        editor.putBoolean("ftp_enbml", MainActivity.ftpEnbMl);
        editor.apply();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requireActivity().setTitle(getString(R.string.exportTitle));
        collectionText = requireView().findViewById(R.id.textView1);
        identifiedText = requireView().findViewById(R.id.textView2);
        extraInfoView = requireView().findViewById(R.id.textView3);
        eaStatusView = requireView().findViewById(R.id.textViewEA);
        eaIdStatusView = requireView().findViewById(R.id.textViewEAid);
        btStatusView = requireView().findViewById(R.id.textView5);
        emStatusView = requireView().findViewById(R.id.textView7);
        pseudoView = requireView().findViewById(R.id.textView9a);
        uploadButton = requireView().findViewById(R.id.fabUpload);
        uploadProgress = requireView().findViewById(R.id.progressBar);
        eaCheckBox = requireView().findViewById(R.id.checkBoxUpEA);
        eaIdCheckBox = requireView().findViewById(R.id.checkBoxUpEAid);
        btCheckBox = requireView().findViewById(R.id.checkBoxUpBT);
        emCheckBox = requireView().findViewById(R.id.checkBoxUpEM);
        // The helper is fetched after the views are bound and before any listener that queries it
        // can fire.
        database = CellDatabaseHelper.getInstance(requireActivity().getApplicationContext());

        eaCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The listener reads eaCheckBox.isChecked() rather than the isChecked argument;
                // both carry the new state.
                if (eaCheckBox.isChecked()) {
                    MainActivity.uploadEa = true;
                    TypedValue typedValue = new TypedValue();
                    Resources.Theme theme = requireContext().getTheme();
                    // The theme attribute textViewColor is resolved so that enabled text follows
                    // the current theme, with typedValue.data holding the resolved colour.
                    theme.resolveAttribute(R.attr.textViewColor, typedValue, true);
                    eaStatusView.setTextColor(typedValue.data);
                    eaStatusView.setText(MainActivity.navBadgeCount + " " + getString(R.string.exp_log_send_new));
                } else {
                    MainActivity.uploadEa = false;
                    eaStatusView.setTextColor(0xFF808080);
                    eaStatusView.setText(MainActivity.navBadgeCount + " " + getString(R.string.exp_log_wait));
                    // Unchecking EA also unchecks EA-id, whose listener clears ftpEaId. Together
                    // with the forced check on EA-id below, this keeps the rule that ftpEaId is
                    // never on while uploadEa is off.
                    if (eaIdCheckBox.isChecked()) {
                        eaIdCheckBox.setChecked(false);
                    }
                }
            }
        });
        eaIdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    MainActivity.ftpEaId = true;
                    MainActivity.uploadEa = true;
                    // Checking EA-id forces EA on; the EA listener then fires and rewrites the EA
                    // status text.
                    eaCheckBox.setChecked(true);
                    TypedValue typedValue = new TypedValue();
                    Resources.Theme theme = requireContext().getTheme();
                    theme.resolveAttribute(R.attr.textViewColor, typedValue, true);
                    eaIdStatusView.setTextColor(typedValue.data);
                    eaIdStatusView.setText(identPendingCount + " " + getString(R.string.exp_col_send));
                } else {
                    MainActivity.ftpEaId = false;
                    eaIdStatusView.setTextColor(0xFF808080);
                    eaIdStatusView.setText(identPendingCount + " " + getString(R.string.exp_ident_wait));
                }
            }
        });
        btCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (btCheckBox.isChecked()) {
                    MainActivity.ftpBtrnc = true;
                    TypedValue typedValue = new TypedValue();
                    Resources.Theme theme = requireContext().getTheme();
                    theme.resolveAttribute(R.attr.textViewColor, typedValue, true);
                    btStatusView.setTextColor(typedValue.data);
                    btStatusView.setText(btPendingCount + " " + getString(R.string.exp_log_send));
                } else {
                    MainActivity.ftpBtrnc = false;
                    btStatusView.setTextColor(0xFF808080);
                    btStatusView.setText(btPendingCount + " " + getString(R.string.exp_log_wait));
                }
            }
        });
        emCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (emCheckBox.isChecked()) {
                    MainActivity.ftpEnbMl = true;
                    TypedValue typedValue = new TypedValue();
                    Resources.Theme theme = requireContext().getTheme();
                    theme.resolveAttribute(R.attr.textViewColor, typedValue, true);
                    emStatusView.setTextColor(typedValue.data);
                    emStatusView.setText(emPendingCount + " " + getString(R.string.exp_log_send));
                } else {
                    MainActivity.ftpEnbMl = false;
                    emStatusView.setTextColor(0xFF808080);
                    emStatusView.setText(emPendingCount + " " + getString(R.string.exp_log_wait));
                }
            }
        });

        //--------------------------------------------------------------------------
        // Upload button
        //--------------------------------------------------------------------------
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button is disabled at once so a second tap cannot start a parallel upload;
                // it is enabled again on the offline path, on the no-data paths of startUpload, or
                // in the upload tasks' onPostExecute.
                uploadButton.setEnabled(false);
                //------------------------------------------------------------------
                if (((MainActivity) requireContext()).isNetworkConnected()) {
                    startUpload();
                } else {
                    uploadButton.setEnabled(true);
                    Snackbar snack = Snackbar.make(requireActivity().findViewById(android.R.id.content), "Aucune connexion internet,\nv\u00e9rifiez les param\u00e8tres r\u00e9seau mobile ou WIFI", Snackbar.LENGTH_LONG);
                    snack.show();
                }
            }
        });

        //--------------------------------------------------------------------------
        // Shows export info
        //--------------------------------------------------------------------------
        collectionText.setOnClickListener(clickedView -> showExportInfo(clickedView));

        // Handling the back key
        requireView().setFocusableInTouchMode(true);
        requireView().requestFocus();
        requireView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_DOWN handles each back press once, and returning true
                // consumes it so the activity's default back handling does not run.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        ((MainActivity) requireContext()).showMainPage();
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_export_ntm:
                exportNtm();
                return true;
            case R.id.action_export_csv:
                // Any table name other than the three special ones gets the ExportV5_ file name,
                // stamped with the current time in seconds.
                exportCsv("Journal", String.valueOf(MainActivity.nowSeconds()));
                return true;
            case R.id.action_export_sql:
                // Copies the whole Cells.db file rather than a query result.
                exportDatabase("Cells.db");
                return true;
            case R.id.action_export_col:
                // The Collection table is written by a background task with a progress dialog,
                // unlike the Journal CSV, which is written on the calling thread.
                new CsvExportTask().execute();
                return true;
            case R.id.action_export_traces:
                exportCsv("Stumbler", String.valueOf(MainActivity.nowSeconds()));
                return true;
            case R.id.action_import_traces:
                showImportDialog();
                return true;
            case R.id.action_files:
                // Opens the file explorer at the root of the app's external files folder.
                Intent exppl = new Intent(requireContext(), Activity_Files_Explorer.class);
                exppl.putExtra("path", "/");
                startActivity(exppl);
                return true;

            case R.id.action_delete_stumbler:
                confirmClearTraces();
                return true;
            case R.id.action_delete_stumbler_cache:
                // The Stumbler_Cache table is cleared at once, without the confirmation dialog
                // used for the Stumbler table.
                database.clearTable("Stumbler_Cache");
                refreshCounts();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        // The headers of the three submenus are cleared each time the menu is prepared;
        // requireNonNull throws if one of these items exists without a submenu.
        MenuItem advancedItem = menu.findItem(R.id.action_advanced);
        if (advancedItem != null) {
            SubMenu subMenu = advancedItem.getSubMenu();
            Objects.requireNonNull(subMenu);
            subMenu.clearHeader();
        }
        MenuItem backupItem = menu.findItem(R.id.action_backup);
        if (backupItem != null) {
            SubMenu subMenu = backupItem.getSubMenu();
            Objects.requireNonNull(subMenu);
            subMenu.clearHeader();
        }
        MenuItem restoreItem = menu.findItem(R.id.action_restore);
        if (restoreItem != null) {
            SubMenu subMenu = restoreItem.getSubMenu();
            Objects.requireNonNull(subMenu);
            subMenu.clearHeader();
        }
        // stumblerLevel gates the delete items: below 1 both are hidden, at 1 only the cache item
        // is hidden, and from 2 both are shown.
        if (MainActivity.stumblerLevel < 1) {
            MenuItem deleteItem = menu.findItem(R.id.action_delete_stumbler);
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        if (MainActivity.stumblerLevel < 2) {
            MenuItem deleteItem = menu.findItem(R.id.action_delete_stumbler_cache);
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
    }

    //----------------------------------------------------------------------------------------------------------------------
    // Writing CSV file to export/share
    //----------------------------------------------------------------------------------------------------------------------
    public void exportCsv(String tableName, String timeref) {
        // Builds the file name from the table name, the given time reference and the device model,
        // so Stumbler becomes Traces_<time>_<model>.csv, the prefix browseFiles later filters for
        // when importing. The Exports folder is created here if it is missing.
        File exportDir = new File(requireContext().getExternalFilesDir(null), "/Exports/");
        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }
        String expname;
        if (tableName.equals("Hypotheses")) {
            expname = tableName + "_" + timeref + "_" + MainActivity.deviceModel + ".csv";
        } else if (tableName.equals("Stumbler")) {
            expname = "Traces_" + timeref + "_" + MainActivity.deviceModel + ".csv";
        } else if (tableName.equals("JournalNew")) {
            expname = "ExportV4_" + timeref + "_" + MainActivity.deviceModel + ".csv";
        } else {
            expname = "ExportV5_" + timeref + "_" + MainActivity.deviceModel + ".csv";
        }
        File file = new File(exportDir, expname);
        try {
            file.createNewFile();
            // Values are separated by ';' and written exactly as they are, with no quote or escape
            // characters added.
            CSVWriter csvWrite = new CSVWriter(new FileWriter(file), ';', CSVWriter.NO_QUOTE_CHARACTER, CSVWriter.NO_ESCAPE_CHARACTER, CSVWriter.DEFAULT_LINE_END);
            Cursor curCSV = database.queryTable(tableName);
            // Stumbler uses the cursor's own column names as the header; the other tables get a
            // fixed header chosen by table name.
            if (tableName.equals("Stumbler")) {
                csvWrite.writeNext(curCSV.getColumnNames());
            } else {
                if (tableName.equals("JournalNew")) {
                    csvWrite.writeNext(new String[]{"ID", "Flag", "OP", "eNB", "CID", "TAC", "LAT", "LON", "NOM", "RF", "Date", "PCI", "ARFCN", "LastDate"});
                } else {
                    csvWrite.writeNext(new String[]{"ID", "xG", "OP", "TAC", "eNB", "CID", "LAT", "LON", "NOM", "RF", "PCI", "ARFCN", "Date", "FirstDate", "LastDate", "Flag"});
                }
            }
            while (curCSV.moveToNext()) {
                // For every table except Stumbler, the last column is not copied: with 16 columns,
                // indexes 0 to 14 are filled and index 15 stays null in the written row.
                int q = curCSV.getColumnNames().length - 1;
                if (tableName.equals("Stumbler")) {
                    q = curCSV.getColumnNames().length;
                }
                String[] arrStr = new String[curCSV.getColumnNames().length];
                for (int i = 0; i < q; i++) {
                    arrStr[i] = curCSV.getString(i);
                }
                csvWrite.writeNext(arrStr);
            }
            csvWrite.close();
            curCSV.close();
            // The share snackbar is shown only after both the writer and the cursor have been
            // closed.
            showShareSnackbar(getString(R.string.exp_csv_snack), expname);
        } catch (IOException e) {
            // Only IOException is caught; it is logged and a short toast reports that the CSV
            // export failed.
            Log.e("Activity_Journal", e.getMessage(), e);
            Toast.makeText(getContext(), "Erreur dans l'export CSV", Toast.LENGTH_SHORT).show();
        }
    }

    //----------------------------------------------------------------------------------------------------------------------
    // Writing SQL file to share
    //----------------------------------------------------------------------------------------------------------------------
    public void exportDatabase(String databaseName) {
        // Copies the SQLite file byte for byte into Exports. Nothing happens, silently, when the
        // external folder cannot be written or the database file does not exist, and any exception
        // is only logged.
        try {
            File sd = requireContext().getExternalFilesDir(null);
            Objects.requireNonNull(sd);
            if (sd.canWrite()) {
                //------------------------------------------------------
                // Database path
                //------------------------------------------------------
                File currentDB = requireContext().getDatabasePath(databaseName);
                String backupDBPath;
                // Analytica.db gets its own name without the device model; every other database is
                // named with the time in seconds and the device model.
                if (databaseName.equals("Analytica.db")) {
                    backupDBPath = "Export_Analytica_" + MainActivity.nowSeconds() + ".db";
                } else {
                    backupDBPath = "Export_" + MainActivity.nowSeconds() + "_" + MainActivity.deviceModel + ".db";
                }
                //------------------------------------------------------
                File backupDB = new File(sd, "/Exports/" + backupDBPath);
                //------------------------------------------------------
                if (currentDB.exists()) {
                    FileChannel src = new FileInputStream(currentDB).getChannel();
                    FileChannel dst = new FileOutputStream(backupDB).getChannel();
                    // transferFrom copies src.size() bytes starting at position 0 of the
                    // destination, which gives a full copy of the file's size at the moment of
                    // copying.
                    dst.transferFrom(src, 0, src.size());
                    src.close();
                    dst.close();
                    showShareSnackbar(getString(R.string.exp_sql_snack), backupDBPath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(logTag, e.getMessage(), e);
        }
    }

    //----------------------------------------------------------------------------------------------------------------------
    // Building NTM and saving to device
    //----------------------------------------------------------------------------------------------------------------------
    public void exportNtm() {
        // Builds the NTM options dialog. The check boxes start from the stored fields and write
        // back to them, and the positive button starts NtmExportTask, which reads those fields.
        LayoutInflater layoutInflater = this.getLayoutInflater();
        @SuppressLint("InflateParams") View dialogView = layoutInflater.inflate(R.layout.dialog_export, null, false);
        CheckBox checkBox1 = dialogView.findViewById(R.id.checkBoxDe1);
        CheckBox checkBox5 = dialogView.findViewById(R.id.checkBoxDe5);
        CheckBox checkBox6 = dialogView.findViewById(R.id.checkBoxDe6);
        TextView textView2 = dialogView.findViewById(R.id.textViewDe2);
        TextView textView3 = dialogView.findViewById(R.id.textViewDe3);
        checkBox1.setChecked(flaggedOnly);
        checkBox5.setChecked(operatorLimitCheck);
        checkBox6.setChecked(showSupportNumber);
        //-------------------------------------------------------------
        textView2.setText(Html.fromHtml("/Android/data/fr.welvaro.enb4g/files/Exports/"));
        textView3.setText(Html.fromHtml("<u>Ouvrir le dossier</u>"));
        textView3.setOnClickListener(view -> openExportsFolder(view));
        //-------------------------------------------------------------
        checkBox1.setOnCheckedChangeListener((buttonView, isChecked) -> onFlagOnlyChanged(checkBox1, buttonView, isChecked));
        checkBox5.setOnCheckedChangeListener((buttonView, isChecked) -> onOperatorCheckChanged(checkBox5, buttonView, isChecked));
        checkBox6.setOnCheckedChangeListener((buttonView, isChecked) -> onSupportNumberChanged(checkBox6, buttonView, isChecked));

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setView(dialogView);
        builder.setTitle("Export vers fichier.ntm");
        builder.setPositiveButton("Exporter", (dialog, which) -> onExportNtmConfirmed(dialog, which));
        // A null listener makes the cancel button simply dismiss the dialog.
        builder.setNegativeButton("ANNULER", null);
        builder.show();
    }

    private void openExportsFolder(View view) {
        // Opens the app's file explorer directly in the Exports subfolder.
        Intent exppl = new Intent(requireContext(), Activity_Files_Explorer.class);
        exppl.putExtra("path", "/Exports/");
        startActivity(exppl);
    }

    private void onFlagOnlyChanged(CheckBox checkBox1, CompoundButton buttonView, boolean isChecked) {
        // The lambda arguments are ignored and the state is read from the box itself.
        flaggedOnly = checkBox1.isChecked();
    }

    private void onOperatorCheckChanged(CheckBox checkBox5, CompoundButton buttonView, boolean isChecked) {
        operatorLimitCheck = checkBox5.isChecked();
    }

    private void onSupportNumberChanged(CheckBox checkBox6, CompoundButton buttonView, boolean isChecked) {
        showSupportNumber = checkBox6.isChecked();
    }

    private void onExportNtmConfirmed(DialogInterface dialog, int which) {
        // The export runs in the background; the dialog has already stored its options in the
        // fields.
        new NtmExportTask().execute();
    }

    /**
     * Chooses the first upload in the chain. With uploadEa on and anything pending (new cells in
     * navBadgeCount or identifications in identPendingCount), EaUploadTask runs, and its
     * onPostExecute starts BtUploadTask or NoOpTask. For example, with uploadEa and ftpBtrnc on, 3
     * new cells and 0 identifications, EaUploadTask runs first and then BtUploadTask. With EA on
     * but nothing pending, it falls through to the same BT or NoOp choice. If no task is chosen,
     * the button is enabled again with data_nodata when EA was on, or data_nodest when no
     * destination is selected.
     */
    private void startUpload() {
        if (MainActivity.uploadEa) {
            if (identPendingCount <= 0 && MainActivity.navBadgeCount <= 0) {
                if (MainActivity.ftpBtrnc) {
                    new BtUploadTask().execute();
                } else if (MainActivity.ftpEnbMl) {
                    new NoOpTask().execute();
                } else {
                    uploadButton.setEnabled(true);
                    Snackbar.make(requireActivity().findViewById(android.R.id.content), getString(R.string.data_nodata), Snackbar.LENGTH_SHORT).show();
                }
            } else {
                new EaUploadTask().execute();
            }
        } else if (MainActivity.ftpBtrnc) {
            new BtUploadTask().execute();
        } else if (MainActivity.ftpEnbMl) {
            new NoOpTask().execute();
        } else {
            uploadButton.setEnabled(true);
            Snackbar.make(requireActivity().findViewById(android.R.id.content), getString(R.string.data_nodest), Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Writes one NTM line per Journal row into a timestamped file in Exports. Rows are read in eNB
     * order, so per-eNB lookups (Collection entry, hypothesis, operator limit, coordinates) run
     * once per run of rows sharing an eNB. Rows may be filtered by flaggedOnly and
     * operatorLimitCheck.
     */
    private class NtmExportTask extends AsyncTask<Void, Integer, Void> {
        int journalCount = 0, exportedCount = 0, skippedCount = 0;
        String fileName;
        long startTime = MainActivity.nowMillis();

        @Override
        protected void onPreExecute() {
            if (flaggedOnly) {
                // The progress maximum is the flagged or total Journal count, while doInBackground
                // reports the number of lines written, so the bar may not reach its maximum.
                journalCount = database.countRowsWhere("Journal", "Flag = 1");
            } else {
                journalCount = database.countRows("Journal");
            }
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle(getString(R.string.exp_nm_progress));
            progressDialog.setMessage(getString(R.string.exp_ntm));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgress(0);
            progressDialog.setCancelable(false);
            progressDialog.setMax(journalCount);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // cellSupport starts at "-1", so until a lookup supplies a support number the label
            // falls back to the Journal row's own name.
            String ntmLine, label, cellSupport = "-1", cellLat = "", cellLon = "", cellName = "";
            String collectorOperator, co;
            // oldCe tracks the eNB of the last status check, lookupCe the eNB of the last location lookup
            int ce, oldCe = 0, lookupCe = 0, idCollection = 0, idCellv1 = 0, collectionStatus = 1;
            // Set file name
            if (MainActivity.pseudo.equals("unidentified") || MainActivity.pseudo.equals("")) {
                // Without a usable pseudo, a generic Export_NTM_ prefix replaces the pseudo in the
                // file name.
                fileName = "Export_NTM_" + MainActivity.timestampForFile() + ".ntm";
            } else {
                fileName = MainActivity.pseudo + "_" + MainActivity.timestampForFile() + ".ntm";
            }
            // Select data
            Cursor cursor = database.queryTableSorted("Journal", "eNB");
            if (cursor.getCount() == 0) {
                Log.d(logTag, "[Acy_Jounrnal] Jounrnal vide");
            } else {
                //--------------------------------------------------------------
                // Fill the NTM file with data
                //--------------------------------------------------------------
                while (cursor.moveToNext()) {
                    if (cursor.getString(2) != null) {
                        collectorOperator = cursor.getString(2);
                        // Each of the four fixed operator names maps to a fixed "code;code" pair
                        // written in the operator field.
                        if (collectorOperator.equals("Orange")) {
                            co = "208;1";
                        } else if (collectorOperator.equals("SFR")) {
                            co = "208;10";
                        } else if (collectorOperator.equals("Free")) {
                            co = "208;15";
                        } else if (collectorOperator.equals("ByTel")) {
                            co = "208;20";
                        } else if (collectorOperator.length() == 5) {
                            String countryCode = collectorOperator.substring(0, Math.min(collectorOperator.length(), 3));
                            String lastTwo = collectorOperator.substring(3, 5);
                            if (lastTwo.charAt(0) == '0') {
                                lastTwo = lastTwo.substring(1, 2);
                            }
                            co = countryCode + ";" + lastTwo;
                        } else if (collectorOperator.length() == 6) {
                            String countryCode = collectorOperator.substring(0, Math.min(collectorOperator.length(), 3));
                            String lastThree = collectorOperator.substring(3, 6);
                            if (lastThree.charAt(0) == '0') {
                                lastThree = lastThree.substring(1, 3);
                            }
                            co = countryCode + ";" + lastThree;
                        } else {
                            // Codes of any other length, and null operators below, produce
                            // "-1;-1".
                            co = "-1;-1";
                        }
                    } else {
                        co = "-1;-1";
                    }
                    // Retrieve eNB from Cells database
                    ce = cursor.getInt(4);
                    // A row without operator is looked up under no operator, and so found nowhere.
                    String colOp = cursor.getString(2) != null ? cursor.getString(2) : "";
                    // Per-eNB state is recomputed only when the eNB changes from the previous
                    // row's eNB.
                    if (oldCe != ce) {
                        idCollection = database.findCollectionId(colOp, ce, -1);
                        idCellv1 = database.findHypothesisId(colOp, ce);
                        // A hypothesis whose column 4 is below 1 is treated as absent by setting
                        // its id to -1, so it is never used for coordinates below.
                        if (idCellv1 > 0) {
                            Cursor cellv1 = database.queryHypothesisById(idCellv1);
                            if (cellv1.moveToFirst()) {
                                if (cellv1.getInt(4) < 1) {
                                    idCellv1 = -1;
                                }
                            }
                            cellv1.close();
                        }
                        // With flaggedOnly, an eNB is exported only if a Collection id was found
                        // for it; otherwise every eNB passes.
                        if (flaggedOnly) {
                            collectionStatus = idCollection > 0 ? 1 : 0;
                        } else {
                            collectionStatus = 1;
                        }
                        // With the operator limit on, field 1 of the NTM entry from
                        // MainActivity.readNtmEntry decides: "3" excludes the eNB, "1" keeps it,
                        // and text that is not a number becomes -2 and also keeps it.
                        if (operatorLimitCheck && collectionStatus > 0) {
                            String[] heuristicData = MainActivity.readNtmEntry(requireContext(), MainActivity.operatorCodeFromName(colOp), ce, String.valueOf(MainActivity.operatorCodeFromName(colOp)));
                            int slices;
                            try {
                                slices = Integer.parseInt(heuristicData[1]);
                            } catch (NumberFormatException e) {
                                slices = -2;
                            }
                            if (slices > 1) {
                                collectionStatus = 0;
                            } else {
                                collectionStatus = 1;
                            }
                        }
                        oldCe = ce;
                    }
                    if (collectionStatus > 0) {
                        // When column 9 (RF in the Journal CSV header) is 2, the row's own
                        // coordinates are used and the name is cleared. cellSupport keeps its
                        // previous value, which decides the label below.
                        if (cursor.getInt(9) == 2) {
                            cellLat = cursor.getString(6);
                            cellLon = cursor.getString(7);
                            cellName = "";
                        } else {
                            // Otherwise coordinates are looked up once per eNB: from the
                            // Collection row first, then from a valid hypothesis, else from "0.0"
                            // placeholders with support "-1".
                            if (lookupCe != ce) {
                                if (idCollection > 0) {
                                    Cursor cellCollec = database.queryRowById("Collection", idCollection);
                                    if (cellCollec.moveToFirst()) {
                                        cellLat = cellCollec.getString(6);
                                        cellLon = cellCollec.getString(7);
                                        // The " [Manuel]" marker is removed from Collection names
                                        // before they become labels.
                                        cellName = cellCollec.getString(8).replace(" [Manuel]", "");
                                        cellSupport = cellCollec.getString(9);
                                    } else {
                                        cellSupport = "-1";
                                    }
                                    cellCollec.close();
                                } else if (idCellv1 > 0) {
                                    Cursor cellv1 = database.queryHypothesisById(idCellv1);
                                    if (cellv1.moveToFirst()) {
                                        if (cellv1.getInt(4) > 0) {
                                            cellName = cellv1.getString(8);
                                            cellLat = cellv1.getString(6);
                                            cellLon = cellv1.getString(7);
                                            cellSupport = cellv1.getString(9);
                                        } else {
                                            cellSupport = "-1";
                                            cellName = "";
                                            cellLat = "0.0";
                                            cellLon = "0.0";
                                        }
                                    } else {
                                        cellSupport = "-1";
                                    }
                                    cellv1.close();
                                } else {
                                    cellSupport = "-1";
                                    cellName = "";
                                    cellLat = "0.0";
                                    cellLon = "0.0";
                                }
                                lookupCe = ce;
                            }
                        }

                        // A support of "-1" means no lookup succeeded, so the Journal name in
                        // column 8 is used; otherwise the looked-up name is used, for example
                        // "Name (Support #12)" when showSupportNumber is on and the support is
                        // "12".
                        if (cellSupport.equals("-1")) {
                            label = cursor.getString(8);
                        } else {
                            if (showSupportNumber) {
                                label = cellName + " (Support #" + cellSupport + ")";
                            } else {
                                label = cellName;
                            }
                        }

                        // Build the NTM line
                        ntmLine = cursor.getString(1) + "G;" + co + ";" + cursor.getString(5) + ";" + cursor.getString(3) + ";" + cursor.getString(4) + ";" + cursor.getString(10) + ";" + cellLat + ";" + cellLon + ";" + label + ";" + cursor.getString(11);
                        appendExportLine(fileName, ntmLine);
                        exportedCount++;
                    }
                    // Keeping track of progress
                    publishProgress(exportedCount);
                }
            }
            cursor.close();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void lines) {
            super.onPostExecute(lines);
            // Results are shown only if this task's dialog is still showing; the file is named in
            // the share snackbar only when at least one line was written.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                long endTime = MainActivity.nowMillis();
                if (exportedCount > 0) {
                    showShareSnackbar("Termin\u00e9 !\n" + exportedCount + " cellules export\u00e9es", fileName);
                } else {
                    Snackbar.make(requireActivity().findViewById(android.R.id.content), "0 " + getString(R.string.cell_export), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Opens the file in append mode, writes one line and closes it on every call, so the file is
     * created by the first line and later lines add to it. An IOException, such as one caused by a
     * missing Exports folder, is only printed, and that line is lost.
     */
    private void appendExportLine(String fileName, String line) {
        File exportDir = requireContext().getExternalFilesDir(null);
        Objects.requireNonNull(exportDir);
        String path = exportDir.getAbsolutePath() + File.separator + "Exports/" + fileName;
        Writer writer;
        try {
            writer = new FileWriter(path, true);
            writer.write(line + "\n");
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes every Collection row, sorted by eNB, to a CSV file in Exports, publishing the running
     * count after each row.
     */
    private class CsvExportTask extends AsyncTask<Void, Integer, Void> {
        int totalCount, exportedCount = 0;
        long startTime = MainActivity.nowMillis();
        /**
         * The file name is fixed when the task object is created, from the time in seconds.
         */
        String fileName = "Identifications_" + MainActivity.nowSeconds() + ".csv";

        @Override
        protected void onPreExecute() {
            totalCount = database.countRows("Collection");
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle("Export en cours...");
            progressDialog.setMessage("Export au format CSV");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgress(0);
            progressDialog.setCancelable(false);
            progressDialog.setMax(totalCount);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // With an empty table no file is created, and onPostExecute shows no_data instead of
            // the share snackbar.
            if (totalCount == 0) {
                return null;
            }
            appendExportLine(fileName, "OP;eNB;TAC;Lat;Lon;anfrData;sup_ID;Date;S1");
            Cursor cursor = database.queryTableSorted("Collection", "eNB");
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // Fields follow the header written above: columns 2, 3, 5, 6, 7, 8, 9 and 10,
                    // then column 4 last as S1.
                    String line = cursor.getString(2) + ";" + cursor.getString(3) + ";" + cursor.getString(5) + ";" + cursor.getString(6) + ";" + cursor.getString(7) + ";" + cursor.getString(8) + ";" + cursor.getString(9) + ";" + cursor.getString(10) + ";" + cursor.getString(4);
                    appendExportLine(fileName, line);
                    publishProgress(++exportedCount);
                }
            }
            cursor.close();
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                if (totalCount > 0) {
                    long endTime = MainActivity.nowMillis();
                    showShareSnackbar("Termin\u00e9 !\n" + exportedCount + " eNB export\u00e9s", fileName);
                } else {
                    Snackbar.make(requireActivity().findViewById(android.R.id.content), getString(R.string.no_data), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    private void showShareSnackbar(String message, String fileName) {
        // A custom duration of 5500 ms leaves time to tap the share action, which passes the file
        // name to shareFile.
        Snackbar snack = Snackbar.make(requireActivity().findViewById(android.R.id.content), message, 5500);
        snack.setActionTextColor(Color.parseColor("#C9003C"));
        snack.setAction("Partager", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareFile(fileName);
            }
        });
        snack.show();
    }

    /**
     * Builds an NTM file from Journal rows changed since lastEaUp, plus unsent Collection rows
     * when ftpEaId is on. It uploads the file, deletes the local copy, and on success marks the
     * collection as sent and moves lastEaUp to now.
     */
    private class EaUploadTask extends AsyncTask<Void, Integer, Void> {
        int uploadedCount = 0, identCount = 0;
        String lastLine, resultMessage, str = "", allStr = "";
        private String hexKey = "7d3ac59c935104f0020acbb9119842951d7d30b62836bc78fec67f6e6c3e98cc";
        int keyLength = "7d3ac59c935104f0020acbb9119842951d7d30b62836bc78fec67f6e6c3e98cc".length();
        private String goodKey = "OK";

        @Override
        protected void onPreExecute() {
            // Both counts come from the same selection as the rows sent below, so the progress
            // maximum matches the number of lines written.
            int cellCount = database.countJournalLastDateSince(MainActivity.lastEaUp);
            int colCount = database.countUnuploadedCollection();
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle(getString(R.string.exp_ea));
            progressDialog.setMessage(getString(R.string.exp_ea1));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgress(0);
            progressDialog.setCancelable(false);
            if (MainActivity.ftpEaId) {
                progressDialog.setMax(cellCount + colCount);
            } else {
                progressDialog.setMax(cellCount);
            }
            progressDialog.show();
            hexKey += keyLength;
        }

        @Override
        protected Void doInBackground(Void... voids) {

            Cursor curCells, curCol;
            String ntmLine, fileName, label, cellName, xg;
            int i = 0, colTime;
            boolean uploadOk;

            // Set file name
            fileName = MainActivity.pseudo + "_" + MainActivity.deviceModel + "_" + MainActivity.nowSeconds() + "_" + MainActivity.deviceId + ".ntm";
            // Select data
            curCells = database.queryJournalLastDateSince(MainActivity.lastEaUp);
            //--------------------------------------------------------------
            // Puts the NTM data into an NTM physical file
            //--------------------------------------------------------------
            if (curCells.getCount() > 0) {
                while (curCells.moveToNext()) {
                    cellName = curCells.getString(9);
                    // Build NTM line
                    colTime = curCells.getInt(12);
                    int laterTime = curCells.getInt(14);
                    if (colTime <= MainActivity.lastEaUp) {
                        // use column 14 when column 12 predates the last upload
                        colTime = laterTime;
                    }
                    xg = curCells.getString(1);
                    // Coordinates are read with getDouble, so they are written in Java's double
                    // format, and the time chosen above is appended as an eleventh field.
                    ntmLine = xg + "G;" + getOperatorCode(curCells.getString(2)) + ";" + curCells.getString(5) + ";" + curCells.getString(3) + ";" + curCells.getString(4) + ";" + curCells.getString(10) + ";" + curCells.getDouble(6) + ";" + curCells.getDouble(7) + ";" + cellName + ";" + curCells.getString(11) + ";" + colTime;
                    lastLine = ntmLine;
                    appendExportLine(fileName, ntmLine);
                    // allStr collects the same lines in memory for the pre-O path, where
                    // ServerUploader receives the text rather than the file.
                    allStr += lastLine + "\n";
                    uploadedCount++;
                    i++;
                    publishProgress(i);
                }
            }
            curCells.close();
            //--------------------------------------------------------------------------------------
            // Puts the Collection data into the Analytics NTM physical file
            //--------------------------------------------------------------------------------------
            if (MainActivity.ftpEaId) {
                curCol = database.queryUnuploadedCollection();
                if (curCol.getCount() > 0) {
                    while (curCol.moveToNext()) {
                        label = curCol.getString(8);
                        // Collection lines take -2 in the sixth field, where Journal lines carry
                        // column 10, and end with columns 9 and 10.
                        ntmLine = curCol.getString(1) + "G;" + getOperatorCode(curCol.getString(2)) + ";" + curCol.getString(4) + ";" + curCol.getString(5) + ";" + curCol.getString(3) + ";-2;" + curCol.getString(6) + ";" + curCol.getString(7) + ";" + label + ";" + curCol.getString(9) + ";" + curCol.getString(10);
                        lastLine = ntmLine;
                        appendExportLine(fileName, ntmLine);
                        allStr += lastLine + "\n";
                        identCount++;
                        i++;
                        publishProgress(i);
                    }
                }
                curCol.close();
            }
            // Past this point getString and requireActivity need an attached fragment; returning
            // early leaves resultMessage null, so onPostExecute only dismisses the dialog.
            if (!isAdded()) {
                return null;
            }
            // With nothing written, no file exists, so no upload or deletion is attempted and the
            // result is no_cell.
            if (uploadedCount <= 0 && identCount <= 0) {
                resultMessage = getString(R.string.no_cell);
                uploadOk = false;
            } else {
                // The dialog is changed on the UI thread, because view objects may only be touched
                // from the main thread.
                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.setMessage(getString(R.string.exp_ea2));
                        progressDialog.setIndeterminate(true);
                    }
                });
                // Upload with SFTP client, or with the server request on older devices
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Properties prop = new Properties();
                    prop.put(getString(R.string.host_keycheck), "no");
                    AnfrSearchTask vanilla = new AnfrSearchTask(getContext());
                    try {
                        Session ses = new JSch().getSession(vanilla.encodedLabelF, vanilla.encodedLabelI, vanilla.intSettingF);
                        ses.setPassword(vanilla.encodedLabelC);
                        ses.setConfig(prop);
                        // The session uses a 6000 ms timeout for connecting and reading.
                        ses.setTimeout(6000);
                        ses.connect();
                        ses.isConnected();
                        Channel channel = ses.openChannel(getString(R.string.sftp));
                        channel.connect();
                        ChannelSftp cftp = (ChannelSftp) channel;
                        File exportDir = requireContext().getExternalFilesDir(null);
                        String toServer = "" + new File(exportDir, "/Exports/" + fileName);
                        // put copies the local Exports file to the remote path held in the
                        // ea_uploads2 string resource.
                        cftp.put(toServer, getString(R.string.ea_uploads2));
                        cftp.exit();
                        ses.disconnect();
                        // The success text counts only Journal lines, not identifications.
                        resultMessage = uploadedCount + " " + getString(R.string.cell_telever);
                        uploadOk = true;
                    } catch (JSchException | SftpException ex) {
                        // Any SSH or SFTP failure gives the exp_error text and leaves the
                        // timestamps unchanged, so the same rows are sent again next time.
                        resultMessage = getString(R.string.exp_error);
                        uploadOk = false;
                    }
                } else if (!new ServerUploader(fileName, allStr).status.equals(goodKey)) {
                    resultMessage = getString(R.string.exp_error);
                    uploadOk = false;
                } else {
                    resultMessage = uploadedCount + " " + getString(R.string.cell_telever);
                    uploadOk = true;
                }
                // The local file is deleted after every attempt, whatever the outcome, so a retry
                // rebuilds it from the database.
                File exportDir = requireContext().getExternalFilesDir(null);
                Objects.requireNonNull(exportDir);
                String path = exportDir.getAbsolutePath() + "/Exports/" + fileName;
                File deleteFile = new File(path);
                deleteFile.delete();
            }
            // The collection is marked as uploaded only if it was included, and lastEaUp is
            // persisted, so the next counts and queries start after this upload.
            if (uploadOk) {
                if (MainActivity.ftpEaId) {
                    database.setAllCollectionUp(1);
                }
                MainActivity.lastEaUp = MainActivity.nowSeconds();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("lastEaUp", MainActivity.lastEaUp);
                editor.apply();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void lines) {
            super.onPostExecute(lines);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                uploadButton.setEnabled(true);
                if (resultMessage != null) {
                    // Only a message exactly equal to "erreur" skips the success snackbar; the
                    // status text is set either way.
                    if (!resultMessage.equals("erreur")) {
                        if (uploadedCount + identCount > 0) {
                            // The cell figure shown comes from navBadgeCount, not from the number
                            // of lines uploaded.
                            str = MainActivity.navBadgeCount + " nouvelles cellules";
                            if (identCount > 0) {
                                str += ", " + identCount + " identifications";
                            }
                            // The thank-you wording is used only when more than one new cell was
                            // counted and at least one Journal line was sent.
                            if (MainActivity.navBadgeCount > 1 && uploadedCount > 0) {
                                Snackbar.make(requireActivity().findViewById(android.R.id.content), str + " " + getString(R.string.data_telever_snack) + ". " + getString(R.string.data_telever_thanks), Snackbar.LENGTH_LONG).show();
                            } else {
                                Snackbar.make(requireActivity().findViewById(android.R.id.content), "Termin\u00e9 : " + str + " " + getString(R.string.data_telever_snack), Snackbar.LENGTH_LONG).show();
                            }
                        } else {
                            Snackbar.make(requireActivity().findViewById(android.R.id.content), getString(R.string.no_cell), Snackbar.LENGTH_LONG).show();
                        }
                    }
                    eaStatusView.setText(resultMessage);
                    if (MainActivity.ftpEaId) {
                        eaIdStatusView.setText(identCount + " " + getString(R.string.data_telever));
                    }
                    // Counts are refreshed before the next upload in the chain starts, and the
                    // chain continues only when a result message exists.
                    refreshCounts();
                    if (MainActivity.ftpBtrnc) {
                        new BtUploadTask().execute();
                    } else if (MainActivity.ftpEnbMl) {
                        new NoOpTask().execute();
                    }
                }
            }
        }
    }

    /**
     * Uploads the Journal selection made since lastBtUp to a second server, skipping rows without
     * an operator, and moves lastBtUp forward only on success.
     */
    private class BtUploadTask extends AsyncTask<Void, Integer, Void> {
        int uploadedCount = 0;
        String resultMessage;
        private final String hexKey = "47c339881802fb73a566434a39b9124be2c495214fb4cd8885c4a842a49dd3be";
        int valLength = 64;

        @Override
        protected void onPreExecute() {
            // The progress maximum counts every selected row, including the ones without an
            // operator that are skipped below.
            int nbRowsToUpload = database.countBytelJournalSince(MainActivity.lastBtUp);
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle(getString(R.string.exp_bt));
            progressDialog.setMessage(getString(R.string.exp_ea1));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setProgress(0);
            progressDialog.setCancelable(false);
            progressDialog.setMax(nbRowsToUpload);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Cursor curCells;
            String fileName, ntmLine, cellName, xg;
            int i = 0;
            boolean uploadOk = false;
            // Set file name
            fileName = MainActivity.pseudo + "_" + MainActivity.deviceModel + "_" + MainActivity.nowSeconds() + "_" + MainActivity.deviceId + ".ntm";
            // Select data
            curCells = database.queryBytelJournalSince(MainActivity.lastBtUp);
            if (curCells.getCount() > 0) {
                while (curCells.moveToNext()) {
                    // Rows without an operator write no line but still advance the progress
                    // counter i.
                    if (curCells.getString(2) != null) {
                        cellName = curCells.getString(8);
                        // A missing name is written as the text "NULL", so the signal suffix below
                        // always has something to follow.
                        if (cellName == null) {
                            cellName = "NULL";
                        }
                        // A negative column 9 is appended as a signal level: name "Site A" with
                        // -95 becomes "Site A [-95 dBm]".
                        if (curCells.getInt(9) < 0) {
                            if (cellName.length() > 0) {
                                cellName += " ";
                            }
                            cellName += "[" + curCells.getString(9) + " dBm]";
                        }
                        // Build NTM line
                        xg = curCells.getString(1);
                        // Unlike the EA line, the last field is column 12 taken as text, with no
                        // substitution.
                        ntmLine = xg + "G;" + getOperatorCode(curCells.getString(2)) + ";" + curCells.getString(5) + ";" + curCells.getString(3) + ";" + curCells.getString(4) + ";" + curCells.getString(10) + ";" + curCells.getDouble(6) + ";" + curCells.getDouble(7) + ";" + cellName + ";" + curCells.getString(11) + ";" + curCells.getString(12);
                        appendExportLine(fileName, ntmLine);
                        uploadedCount++;
                    }
                    i++;
                    publishProgress(i);
                }
                // Detached fragments stop here, before any string resource or activity is needed.
                if (!isAdded()) {
                    return null;
                }
                // Send the file to the server
                if (uploadedCount > 0) {

                    requireActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setMessage(getString(R.string.exp_bt2));
                            progressDialog.setIndeterminate(true);
                        }
                    });

                    AnfrSearchTask vanilla = new AnfrSearchTask(getContext());
                    Properties prop = new Properties();
                    prop.put(getString(R.string.host_keycheck), "no");
                    try {
                        Session ses = new JSch().getSession(vanilla.getClassExpression, vanilla.encodedLabelS, vanilla.intSettingF);
                        ses.setPassword(vanilla.encodedLabelP);
                        ses.setConfig(prop);
                        ses.setTimeout(6000);
                        ses.connect();
                        ses.isConnected();
                        Channel channel = ses.openChannel(getString(R.string.sftp));
                        channel.connect();
                        ChannelSftp cftp = (ChannelSftp) channel;
                        File exportDir = requireContext().getExternalFilesDir(null);
                        String toServer = "" + new File(exportDir, "/Exports/" + fileName);
                        // The file goes to the remote path in the ea_uploads string resource,
                        // which is different from the one EaUploadTask uses.
                        cftp.put(toServer, getString(R.string.ea_uploads));
                        cftp.exit();
                        ses.disconnect();
                        resultMessage = uploadedCount + " " + getString(R.string.cell_telever);
                        uploadOk = true;
                    } catch (JSchException | SftpException ex) {
                        // A failure keeps uploadOk false, so lastBtUp is not advanced and the same
                        // rows are selected again.
                        resultMessage = getString(R.string.exp_error_3rd_party);
                    }
                    // The local file is removed after every attempt.
                    File exportDir = requireContext().getExternalFilesDir(null);
                    Objects.requireNonNull(exportDir);
                    String path = exportDir.getAbsolutePath() + "/Exports/" + fileName;
                    File deleteFile = new File(path);
                    deleteFile.delete();
                }
            }
            curCells.close();
            if (uploadOk) {
                // The new timestamp is persisted so the next count for lastBtUp starts after this
                // upload.
                MainActivity.lastBtUp = MainActivity.nowSeconds();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("lastBtUp", MainActivity.lastBtUp);
                editor.apply();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void lines) {
            super.onPostExecute(lines);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
                uploadButton.setEnabled(true);
                if (resultMessage != null) {
                    refreshCounts();
                    // Here the test is contains("erreur"), so any message including that word
                    // suppresses the success snackbar.
                    if (!resultMessage.contains("erreur")) {
                        Snackbar.make(requireActivity().findViewById(android.R.id.content), "Termin\u00e9 : " + uploadedCount + " " + getString(R.string.cell_telever), Snackbar.LENGTH_LONG).show();
                    }
                    btStatusView.setText(resultMessage);
                }
                // NoOpTask is started whenever ftpEnbMl is on, whether or not this upload produced
                // a result.
                if (MainActivity.ftpEnbMl) {
                    new NoOpTask().execute();
                }
            }
        }
    }

    /**
     * Ends the upload chain without doing anything: it never publishes progress, so
     * onProgressUpdate is not reached, and it touches neither the dialog nor the upload button.
     */
    private class NoOpTask extends AsyncTask<Void, Integer, Void> {
        int i = 0;
        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void lines) {
            super.onPostExecute(lines);
        }
    }

    /**
     * Maps an operator name to the "code;code" pair used in NTM lines; null or unparseable names
     * give "-1;-1". Unlike the inline mapping in NtmExportTask, any numeric string parseable as an
     * int is split after its third character.
     */
    private String getOperatorCode(String operatorName) {
        String carrierCode = "-1;-1";
        if (operatorName != null) {
            if (operatorName.equals("Orange")) {
                carrierCode = "208;1";
            } else if (operatorName.equals("SFR")) {
                carrierCode = "208;10";
            } else if (operatorName.equals("Free")) {
                carrierCode = "208;15";
            } else if (operatorName.equals("ByTel")) {
                carrierCode = "208;20";
            } else {
                try {
                    // parseInt only validates the string: "ABC", or a number beyond the int range,
                    // throws, and the default pair is kept.
                    Integer.parseInt(operatorName);
                    // Five characters are kept after the split unless the code has exactly six:
                    // "12305" becomes "123;05", and a seven-digit "1234567" becomes "123;45".
                    carrierCode = operatorName.substring(0, 3)
                            + ";" + operatorName.substring(3, operatorName.length() == 6 ? 6 : 5);
                    // Index 4 is the first character after the three-digit prefix and the
                    // separator.
                    String lastTwo = String.valueOf(carrierCode.subSequence(4, carrierCode.length()));
                    // Only one leading zero is removed: "123;05" gives "5", and "12300" gives "0".
                    if (lastTwo.charAt(0) == '0') {
                        lastTwo = String.valueOf(lastTwo.subSequence(1, lastTwo.length()));
                    }
                    carrierCode = operatorName.substring(0, 3)
                            + ";" + lastTwo;
                } catch (Exception ignored) {
                }
            }
        }
        return carrierCode;
    }

    private void shareFile(String fileName) {
        // The path must lie under the app's external files folder, or the FileProvider with
        // authority package name + ".provider" cannot build a URI for it.
        File newFile = new File(requireContext().getExternalFilesDir(null) + "/Exports/" + fileName);

        // Using FileProvider to create a content URI
        Uri contentUri = FileProvider.getUriForFile(
                requireContext(),
                requireContext().getPackageName() + ".provider",
                newFile
        );

        // Creating the intent for sharing the file
        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        // Set the MIME type based on file extension
        if (fileName.endsWith(".db")) {
            // Files ending in .db are shared as SQLite, and every other file, including .ntm, is
            // shared as text/csv.
            shareIntent.setType("application/vnd.sqlite3");
        } else {
            shareIntent.setType("text/csv");
        }

        shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);

        // Show a dialog to choose the app for sharing the file
        Intent chooserIntent = Intent.createChooser(shareIntent, "Partager " + fileName);

        // Grant access to every app that can handle the intent
        for (ResolveInfo resolveInfo : requireContext().getPackageManager().queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY)) {
            String packageName = resolveInfo.activityInfo.packageName;
            requireContext().grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        // Start the chooser activity for sharing
        startActivity(chooserIntent);
    }

    /**
     * Recomputes every counter from the database and rewrites the summary texts and the progress
     * bar; it also updates the static navBadgeCount and the activity's export badge, so it needs
     * bound views and a MainActivity host.
     */
    private void refreshCounts() {

        // in journal
        int cellCount = database.countRows("Journal");
        int identifiedCount = database.countRowsWhere("Journal", "Flag = 1");
        double identifiedPercent = 0;
        if (cellCount > 0) {
            // The percentage of flagged Journal rows: 1 of 3 gives 33.33, which is rounded below.
            identifiedPercent = ((identifiedCount * 1.0d / cellCount)) * 100;
        }
        // Collection count
        int colCount = database.countRows("Collection");
        // The pending counts use the current lastEaUp and lastBtUp, so they fall to zero after a
        // successful upload and a refresh.
        eaPendingCount = database.countJournalLastDateSince(MainActivity.lastEaUp);
        MainActivity.navBadgeCount = database.countRecentJournal();
        ((MainActivity) requireContext()).updateExportBadge(MainActivity.navBadgeCount);
        identPendingCount = database.countUnuploadedCollection();
        btPendingCount = database.countBytelJournalSince(MainActivity.lastBtUp);
        emPendingCount = database.countFlaggedJournal(MainActivity.lastEmUp);
        int cellCountInJournal = database.countDistinctJournalEnb();

        collectionText.setText(cellCount + " " + getString(R.string.cell_collect) + "  (" + cellCountInJournal + " " + getString(R.string.cell_collect_p2));
        int sharedCount = database.countOldJournal();
        collectionText.append("\n" + sharedCount + " " + getString(R.string.cell_shared));
        // The shared share is rounded half up: 199 of 200 gives 99.5 + 0.5 = 100, which is then
        // shown as 99 because not every row is shared; a result of 0 is not shown.
        if (sharedCount > 0 && cellCount > 0) {
            double basicPerc = (sharedCount * 1.0d / cellCount * 100) + 0.5;
            int mPerc = (int) (basicPerc);
            if (mPerc > 0) {
                if (mPerc == 100 && sharedCount < cellCount) {
                    mPerc = 99;
                }
                collectionText.append("  (" + mPerc + " %)");
            }
        }
        collectionText.append("    ");
        collectionText.append(Html.fromHtml("<u>Plus d'infos</u>"));
        // Green shows the shared part and the red background shows what remains, on a scale of all
        // Journal rows.
        uploadProgress.setMax(cellCount);
        uploadProgress.setProgress(sharedCount);
        uploadProgress.setProgressTintList(ColorStateList.valueOf(Color.GREEN));
        uploadProgress.setProgressBackgroundTintList(ColorStateList.valueOf(Color.RED));

        identifiedText.setText(colCount + " " + getString(R.string.supp_identif));
        // Adding 0.5 before truncating rounds half up, so 33.33 shows as 33; 0 % is not appended.
        double perc = identifiedPercent + 0.5;
        int intPerc = (int) (perc);
        if (intPerc > 0) {
            identifiedText.append("  (" + intPerc + " %)");
        }
        extraInfoView.setVisibility(View.GONE);
    }

    /**
     * Copies the picked document into the external cache under its display name, then imports it
     * from there. A name whose canonical path leaves the cache folder, such as "../x.csv", throws
     * before any byte is read; IOExceptions are only printed and no import starts.
     */
    private void copyImportFile(Uri fileUri, String fileName, int requestCode) {
        // Copy file in cache
        String pathSortie = requireContext().getExternalCacheDir() + File.separator + fileName;
        try {
            File cacheDir = new File(String.valueOf(requireContext().getExternalCacheDir()));
            if (!new File(pathSortie).getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            // Ouverture du fichier d'entr\u00e9e bas\u00e9 sur Uri
            BufferedInputStream bi = new BufferedInputStream(requireContext().getContentResolver().openInputStream(fileUri));
            // Ouverture du fichier de sortie
            FileOutputStream out;
            out = new FileOutputStream(pathSortie, false);
            // Cr\u00e9ation d'un "tuyau"
            BufferedOutputStream bo = new BufferedOutputStream(out);
            // Variables temporaires
            int i;
            // The document is copied in chunks of 1024 bytes until read returns -1.
            byte[] buffer = new byte[1024];
            // Lecture et \u00e9criture
            while ((i = bi.read(buffer)) != -1) {
                bo.write(buffer, 0, i);
            }
            bi.close();
            bo.close();
            // fileCopied true tells runImport to read from the external cache rather than the
            // files folder.
            startImport(fileName, true, requestCode);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Retrieves display name of named file from Android Picker
    private String getDisplayName(Uri fileUri) {
        // "unknown" is returned when the provider gives no name; onActivityResult then rejects it
        // because its last three letters are not csv.
        String displayName = "unknown";
        String[] projection = {OpenableColumns.DISPLAY_NAME};
        Cursor cursor = requireContext().getContentResolver().query(fileUri, projection, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                displayName = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return displayName;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // Only request 501, the trace import, is handled, and only when the picker returned a
        // document.
        if (requestCode == 501 && resultCode == Activity.RESULT_OK && resultData != null) {
            Uri currentUri = resultData.getData();
            String fileName = getDisplayName(currentUri);
            // Names of three characters or fewer are rejected outright; otherwise the last three
            // characters are compared in lower case, so "traces.CSV" is accepted.
            if (fileName.length() > 3) {
                String extension = fileName.substring(fileName.length() - 3).toLowerCase();
                if (requestCode == 501 && extension.equals("csv")) {
                    copyImportFile(currentUri, fileName, requestCode);
                } else {
                    Toast.makeText(requireContext(), "Format de fichier incorrect", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(requireContext(), "Fichier incorrect", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Sizes and shows the progress dialog from the line count, then runs the import on a new
     * thread so that reading and inserting do not block the UI.
     */
    private void startImport(String fileName, boolean fileCopied, int requestCode) {

        long startTime = MainActivity.nowMillis();
        // One line is subtracted for the header that importCsvFile skips; MainActivity.countLines
        // receives the same fileCopied flag that selects the folder.
        int csvLines = MainActivity.countLines(getContext(), fileName, fileCopied) - 1;

        progressDialog = new ProgressDialog(requireContext());
        progressDialog.setTitle("Import en cours...");
        progressDialog.setMessage("Import de donn\u00e9es");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setProgress(0);
        progressDialog.setCancelable(false);
        progressDialog.setMax(csvLines);
        progressDialog.show();

        new Thread(() -> runImport(fileCopied, fileName, requestCode, startTime, csvLines)).start();
    }

    /**
     * Reads the CSV, skips the header, and inserts each valid row into Stumbler unless an entry
     * with the same CI, latitude and longitude exists. It returns the number of rows added; every
     * line read advances the progress, including rejected ones.
     */
    private int importCsvFile(File file) {
        InputStream inputStream;
        int lineCount = 0, addedCount = 0;
        // the screen may be left while the import runs
        Activity activity = requireActivity();
        try {
            String line;
            inputStream = new FileInputStream(file.getAbsolutePath());
            BufferedReader buffReader = new BufferedReader(new InputStreamReader(inputStream));
            // skip header line
            buffReader.readLine();
            while ((line = buffReader.readLine()) != null) {
                // split drops trailing empty strings, so a line ending in ";" with an empty tenth
                // field counts as nine fields.
                String[] row = line.split(";");
                lineCount += 1;
                // Lines that do not have nine or ten fields are skipped without a progress update.
                if (row.length != 9 && row.length != 10) {
                    continue;
                }
                try {
                    // Field 0 is not read; fields 1 to 8 are xG, PLMN, CI, latitude, longitude,
                    // RF, ARFCN and date, and the optional field 9 is kept as text.
                    int xg = Integer.parseInt(row[1]);
                    int plmn = Integer.parseInt(row[2]);
                    long ci = Long.parseLong(row[3]);
                    double lat = Double.parseDouble(row[4]);
                    double lon = Double.parseDouble(row[5]);
                    int rf = Integer.parseInt(row[6]);
                    int arfcn = Integer.parseInt(row[7]);
                    int date = Integer.parseInt(row[8]);
                    String ta = "";
                    if (row.length == 10) {
                        ta = row[9];
                    }
                    // Deduplication by CI and position means re-importing the same file adds
                    // nothing.
                    if (!database.hasStumblerEntry(ci, lat, lon)) {
                        database.insertStumbler(xg, plmn, ci, lat, lon, rf, arfcn, date, ta);
                        addedCount += 1;
                    }
                } catch (NumberFormatException nfe) {
                    // A row with a bad number is printed and skipped, and the loop continues.
                    nfe.printStackTrace();
                }
                // The lambda needs an effectively final copy, because lineCount keeps changing.
                int finalLineCount = lineCount;
                activity.runOnUiThread(() -> updateProgress(finalLineCount));
            }
            buffReader.close();
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return addedCount;
    }

    private void runImport(boolean fileCopied, String fileName, int requestCode, long startTime, int csvLines) {
        int addedCount;
        // A copied picker file lives in the external cache; a file chosen in browseFiles is a path
        // relative to the external files folder.
        File exportDir = fileCopied ? requireContext().getExternalCacheDir() : requireContext().getExternalFilesDir(null);
        File file = new File(exportDir, fileName);
        if (requestCode == 501) {
            addedCount = importCsvFile(file);
        } else {
            addedCount = 0;
        }
        // The result is posted only while the fragment is attached; otherwise the dialog stays as
        // it is.
        if (isAdded()) {
            long endTime = MainActivity.nowMillis();
            long duration = endTime - startTime;
            requireActivity().runOnUiThread(() -> showImportResult(addedCount, csvLines, duration));
        }
    }

    // Show final result and refresh collection count
    private void showImportResult(int addedCount, int csvLines, long duration) {

        // The dialog is dismissed only if still showing, then the counts are refreshed so the new
        // Stumbler rows appear in the summary.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        refreshCounts();
        Snackbar snack = Snackbar.make(requireActivity().findViewById(android.R.id.content), "Termin\u00e9 : " + addedCount + " lignes sur " + csvLines + " import\u00e9es en " + duration + " ms", Snackbar.LENGTH_LONG);
        snack.show();
    }

    // Fill progress bar
    private void updateProgress(int progress) {
        progressDialog.setProgress(progress);
    }

    // Pop-up with export info, shown when clicking the collection text
    private void showExportInfo(View view) {
        // Opened from the collection summary line; the dialog has only a close button.
        new AlertDialog.Builder(requireContext()).setTitle(getString(R.string.exp_export_info_title))
                .setMessage(getString(R.string.exp_export_info))
                .setNegativeButton("Fermer", null)
                .show();
    }

    private void showImportDialog() {
        // Explains the import before the file browser opens; Continuer starts browsing at the
        // root.
        new AlertDialog.Builder(requireContext()).setTitle("Import Traces")
                .setMessage("Permet de restaurer les traces captur\u00e9es avec cette application. Les traces n'ont rien \u00e0 voir avec les logs ou les identifications.\n\nImporter exclusivement un fichier g\u00e9n\u00e9r\u00e9 par cette application.")
                .setIcon(android.R.drawable.ic_menu_save)
                .setPositiveButton("Continuer", (dialog, which) -> onImportConfirmed(dialog, which))
                .setNegativeButton("Annuler", null)
                .show();
    }

    private void onImportConfirmed(DialogInterface dialog, int which) {
        dialog.dismiss();
        // The root path, csv extension and request 501 limit browsing to Traces_ CSV files.
        browseFiles("/", "csv", 501);
    }

    private void confirmClearTraces() {
        new AlertDialog.Builder(requireContext())
                .setTitle("\u00c9ffacer traces ?")
                .setMessage("Ceci va \u00e9ffacer les traces enregistr\u00e9es.\nLes logs ne seront pas impact\u00e9s.\n\nVoulez-vous continuer ?")
                .setIcon(R.drawable.ic_action_trash_black)
                .setPositiveButton("Effacer", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        // Clears the Stumbler table only after confirmation, then refreshes the
                        // counts.
                        database.clearTable("Stumbler");
                        refreshCounts();
                        Toast.makeText(getContext(), "Traces \u00e9ffac\u00e9s", Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("Annuler", null)
                .show();
    }

    /**
     * Deletes the files directly inside the external cache, not subfolders; if the cache folder is
     * unavailable the resulting exception is only printed.
     */
    private void clearExternalCache() {
        // Clear temp files
        try {
            File f = new File(requireContext().getExternalCacheDir().getAbsolutePath());
            for (File tf : f.listFiles()) {
                if (tf.isFile()) {
                    tf.delete();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void openDocumentPicker(int requestCode) {
        // The cache is emptied first, so copies from earlier picks do not build up there.
        clearExternalCache();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any file type can be picked; the csv check happens in onActivityResult.
        intent.setType("*/*"); // Set the type to any file type
        startActivityForResult(intent, requestCode);
    }

    /**
     * Shows a one-level listing of a folder under the external files folder: folders first, then
     * files with the given extension. For request 501, only files whose names contain "Traces_"
     * are listed. Picking a folder reopens the dialog on it, and picking a file starts the import
     * with a path relative to the files folder.
     */
    protected void browseFiles(final String currentPath, final String extension, final int requestCode) {
        String pathB = requireContext().getExternalFilesDir(null) + currentPath;
        File exploreFile = new File(pathB);
        File[] files = exploreFile.listFiles();
        if (files == null) {
            // listFiles returns null for a missing or unreadable folder, so an empty listing is
            // shown instead.
            files = new File[0];
        }
        // File sorts by path name, so entries appear in name order.
        Arrays.sort(files);
        final AlertDialog.Builder fileDialog = new AlertDialog.Builder(requireContext());
        fileDialog.setTitle("Choisir fichier ." + extension + " :");
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(requireContext(), R.layout.dialog_list);
        // Below the root the dialog offers a parent entry and shows the path as its title; the
        // root instead offers the system picker and a shortcut to Exports.
        if (!currentPath.equals("/")) {
            adapter.add("<Dossier Parent>");
            fileDialog.setTitle(currentPath);
        } else {
            adapter.add("<> Utiliser l'explorateur Android");
            adapter.add("<Dossier Favori> Exports");
        }
        for (File file : files) {
            if (file.isDirectory()) {
                adapter.add("<Dossier> " + file.getName());
            }
        }
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile() && files[i].getName().endsWith("." + extension)) {
                if (requestCode == 501) {
                    if (files[i].getName().contains("Traces_")) {
                        adapter.add(files[i].getName());
                    }
                } else {
                    adapter.add(files[i].getName());
                }
            }
        }
        fileDialog.setNegativeButton("Annuler", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        fileDialog.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newPath;
                String selectedFileString = adapter.getItem(which);
                // Entries of the form "<...> name" split into two parts, and the second part,
                // trimmed, is the folder name; the "<> ..." picker entry is matched before this
                // test.
                String[] tempStr = selectedFileString.split(">");
                if (selectedFileString.equals("<Dossier Parent>")) {
                    File folderFile = new File(currentPath);
                    // For "/Exports/" the parent is "/", which is passed as is; for
                    // "/Exports/Sub/" the parent "/Exports" gets a trailing "/" so that names can
                    // be appended.
                    if (folderFile.getParent().equals("/")) {
                        browseFiles(folderFile.getParent(), extension, requestCode);
                    } else {
                        browseFiles(folderFile.getParent() + "/", extension, requestCode);
                    }
                } else if (selectedFileString.equals("<> Utiliser l'explorateur Android")) {
                    openDocumentPicker(requestCode);
                } else if (tempStr.length == 2) {
                    newPath = tempStr[1].trim();
                    // For example, "<Dossier Favori> Exports" at the root reopens the browser on
                    // "/Exports/".
                    browseFiles(currentPath + newPath + "/", extension, requestCode);
                } else {
                    // Any other entry is a file, imported from currentPath plus its name, with
                    // fileCopied false.
                    startImport(currentPath + selectedFileString, false, requestCode);
                }
                // The current dialog is dismissed after each choice, because every branch has
                // already opened the next dialog or started work.
                dialog.dismiss();
            }
        });
        fileDialog.show();
    }
}
