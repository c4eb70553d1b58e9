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
    final CollectionFragment _this;
    final boolean fromCache;
    final String fileName;
    final int[] count;
    final boolean[] fileNotFound;
    final long[] timer;

    CsvImportTask( CollectionFragment _this, boolean fromCache, String fileName, int[] count, boolean[] fileNotFound, long[] timer ) {
        this._this = _this;
        this.fromCache = fromCache;
        this.fileName = fileName;
        this.count = count;
        this.fileNotFound = fileNotFound;
        this.timer = timer;
    }

    public void run() {

        File root = fromCache ? _this.requireContext().getExternalCacheDir() : _this.requireContext().getExternalFilesDir(null);
        // the screen may be left while the import runs
        Activity activity = _this.requireActivity();
        File gpxfile = new File(root, fileName);


        FileInputStream in = null;
        String line = "";
        try {
            in = new FileInputStream(gpxfile.getAbsolutePath());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));

            reader.readLine();

            while ( (line = reader.readLine()) != null) {

                String[] item = line.split(";");
                if (item.length == 8 || item.length == 9) {

                    try {
                        int enb = Integer.parseInt( item[1] );
                        // these columns are only checked to be numeric
                        Integer.parseInt( item[2] );
                        Double.parseDouble( item[3] );
                        Double.parseDouble( item[4] );

                        int tacId = Integer.parseInt( item[6] );
                        int puissanceId = Integer.parseInt( item[7] );
                        int cid;
                        if (item.length == 9 ) {
                            cid = Integer.parseInt( item[8] );
                        } else {
                            cid = -1;
                        }

                        int idc = _this.database.findCollectionId(item[0], enb, -1);
                        if (idc == -1) {
                            _this.database.insertCollection( "4", item[0], enb, cid, item[2], item[3], item[4], item[5], tacId, puissanceId, 1);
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
                        _this.progressDialog.setProgress(count[0]);
                    }});
            }

            reader.close();
            in.close();


            activity.runOnUiThread(new Runnable() {
                public void run() {
                    _this.progressDialog.setMessage("Mise à jour du Journal");
                    _this.progressDialog.setIndeterminate(true);
                }});
            _this.updateJournalFlags();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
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

                if (_this.progressDialog.isShowing() ) {
                    _this.progressDialog.dismiss();

                    if(fileNotFound[0]) {
                        Toast.makeText(_this.getContext(), "Fichier Collection.csv introuvable", Toast.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(_this.requireActivity().findViewById(android.R.id.content), "Terminé : " + count[0] + " lignes importées", Snackbar.LENGTH_LONG).show();
                        _this.refreshList();
                    }
                }
            }});
    }

}
