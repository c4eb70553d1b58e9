/*
 * Runs on the thread started by startImport to load a semicolon-separated CSV into the Collection
 * table. It reads the file from the external cache dir after a picker copy or from the external
 * files dir, skips the header and inserts each valid line whose operator and eNB are not already
 * present. After each line it posts the inserted count to the fragment's progress dialog on the UI
 * thread, then runs updateJournalFlags and reports the result. count and fileNotFound are arrays
 * shared with the fragment so that both threads see the values.
 */
package fr.welvaro.enb4g;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

class CsvImportTask implements Runnable {
    final CollectionFragment fragment;
    final boolean fromCache;
    final String fileName;
    final int[] count;
    final boolean[] fileNotFound;
    final long[] timer;

    CsvImportTask( CollectionFragment fragment, boolean fromCache, String fileName, int[] count, boolean[] fileNotFound, long[] timer ) {
        this.fragment = fragment;
        this.fromCache = fromCache;
        this.fileName = fileName;
        this.count = count;
        this.fileNotFound = fileNotFound;
        this.timer = timer;
    }

    public void run() {

        // fromCache selects the folder copyFileToCache wrote to; otherwise a name such as
        // "/Exports/x.csv" from showFilePicker resolves under the external files dir.
        File root = fromCache ? fragment.requireContext().getExternalCacheDir() : fragment.requireContext().getExternalFilesDir(null);
        // the screen may be left while the import runs
        Activity activity = fragment.requireActivity();
        File importFile = new File(root, fileName);


        FileInputStream in = null;
        String line = "";
        try {
            in = new FileInputStream(importFile.getAbsolutePath());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));

            // The first line is a header, matching the maximum startImport set as line count minus
            // one.
            reader.readLine();

            while ( (line = reader.readLine()) != null) {

                String[] item = line.split(";");
                // Only lines with 8 or 9 fields are used; others are skipped but still post
                // progress. Field 0 is the operator, 1 the eNB, 6 the RF, 7 the date and the
                // optional 8 the CID, which defaults to -1.
                if (item.length == 8 || item.length == 9) {

                    try {
                        int enb = Integer.parseInt( item[1] );
                        // these columns are only checked to be numeric
                        Integer.parseInt( item[2] );
                        Double.parseDouble( item[3] );
                        Double.parseDouble( item[4] );

                        int anfrId = Integer.parseInt( item[6] );
                        int date = Integer.parseInt( item[7] );
                        int cid;
                        if (item.length == 9 ) {
                            cid = Integer.parseInt( item[8] );
                        } else {
                            cid = -1;
                        }

                        // A line whose operator and eNB already have a Collection row is logged
                        // and not inserted; only insertions are counted, so ten lines with three
                        // duplicates end the bar at 7.
                        int collectionId = fragment.database.findCollectionId(item[0], enb, -1);
                        if (collectionId == -1) {
                            fragment.database.insertCollection( "4", item[0], enb, cid, item[2], item[3], item[4], item[5], anfrId, date, 1);
                            count[0]++;
                        } else {
                            Log.d("[EA] Fra_Collection", "import Co: Doublon eNB " + item[1]);
                        }

                    } catch (NumberFormatException e) {
                        Log.e("[EA] Fra_Collection", "import Co : NumberFormatException, skip line !" );
                    }

                }

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        fragment.progressDialog.setProgress(count[0]);
                    }});
            }

            reader.close();
            in.close();


            activity.runOnUiThread(new Runnable() {
                public void run() {
                    fragment.progressDialog.setMessage("Mise à jour du Journal");
                    fragment.progressDialog.setIndeterminate(true);
                }});
            // Journal flags are rebuilt on this worker thread once every line is in, while the
            // dialog shows an indeterminate bar.
            fragment.updateJournalFlags();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // A missing file sets the flag that the final step turns into a message; other read
            // errors only log, and the final step still reports the count.
            fileNotFound[0] = true;

        } catch (IOException e) {
            Log.wtf("[EA] Fra_Collection", "Erreur reading date on line " + line, e);
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
        }


        activity.runOnUiThread(new Runnable() {
            public void run() {
                MainActivity.nowMillis();

                // The report is skipped if the dialog is no longer showing; otherwise it shows the
                // not-found message or the imported count and reloads the list.
                if (fragment.progressDialog.isShowing() ) {
                    fragment.progressDialog.dismiss();

                    if(fileNotFound[0]) {
                        Toast.makeText(fragment.getContext(), "Fichier Collection.csv introuvable", Toast.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(fragment.requireActivity().findViewById(android.R.id.content), "Terminé : " + count[0] + " lignes importées", Snackbar.LENGTH_LONG).show();
                        fragment.refreshList();
                    }
                }
            }});
    }

}
