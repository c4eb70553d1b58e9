/*
 * Screen that shows which local cell databases are present and how recent they are, asks a server
 * whether newer ones exist, and downloads and installs them. onResume calls refreshFileStatus to
 * read file dates into the views and localDates, then showCachedUpdateState either reuses the last
 * server answer kept in MainActivity static fields or, after 15 minutes, starts checkRemoteUpdate
 * on a worker thread whose reply is parsed on the UI thread by parseUpdateResponse. The ANFR
 * database arrives as an xz archive handled by downloadAnfrDatabase, decompressXz and
 * installAnfrDatabase. MLS and NmEa files are picked in a DownloadBottomSheet, come back through
 * onChoiceSelected and are fetched by ZipDownloadRunnable, which with its helper runnables reads
 * progressDialog and databasesDir and calls unzipDatabase and refreshFileStatus. onStart and
 * onStop pair the portrait lock and the receiver for the update notification, and onStop clears
 * cell caches once a download was started.
 */
package fr.welvaro.enb4g;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.tukaani.xz.XZInputStream;

import app.analytics.AnfrDatabaseHelper;
import app.analytics.DownloadBottomSheet;
import app.analytics.DownloadChoiceListener;
import app.analytics.OperatorConstants;

public class UpdateCheckFragment extends Fragment implements DownloadChoiceListener {
    /**
     * Tag for the Log calls here; ZipDownloadRunnable repeats the same literal.
     */
    private final String logTag = "[EA] Fra_CheckBdd  ";

    /**
     * Package-visible so ZipDownloadRunnable and its UI runnables can drive it; each download
     * replaces it with a new dialog, and onDestroy dismisses the current one.
     */
    ProgressDialog progressDialog;
    /**
     * Absolute path of the Databases folder under the external files directory, ending in
     * "Databases/", so callers append bare file names; set in onCreate.
     */
    String databasesDir;

    private Button anfrDownloadButton;
    private Button mlsDownloadButton;
    private Button nmDownloadButton;

    private TextView mlsFileList;
    private TextView moreInfoLink;
    private TextView anfrVersionText;
    /**
     * statusText shows the ANFR check and install result, updateStatusText the NmEa date
     * comparison; worker threads reach them only through runOnUiThread posts.
     */
    private TextView statusText;
    private TextView nmEaFileList;
    private TextView updateStatusText;
    private TextView updateInfoText;
    private TextView updateNoticeText;

    /**
     * Holds this fragment, set in onCreate, and is handed to each DownloadBottomSheet so the
     * choice returns to onChoiceSelected.
     */
    private DownloadChoiceListener downloadListener;
    private DoSomethingReceiver updateReceiver;

    /**
     * Five dates, one per NmEa file in the order 20801, 20810, 20815, 20820, 99999, each a
     * 10-character date or the string "null" when the file is absent or its date unreadable;
     * filled by refreshFileStatus and compared index by index with MainActivity.serverNmEaDates.
     */
    private String[] localDates;

    /**
     * Set by any download start; onStop then clears the cell caches. It is never reset to false after
     * onCreate.
     */
    private boolean downloadPending;
    /**
     * Results of the last ANFR download, written by its worker thread and read in the UI post at
     * its end; the zip downloads use their own one-element arrays instead.
     */
    private boolean downloadSucceeded;
    private boolean installSucceeded;
    /**
     * Operator code of the serving cell, copied from Service_Radio.cellInfo[3] in
     * refreshFileStatus and -1 until then; passed to DownloadBottomSheet and used to decide which
     * NmEa update gets named.
     */
    private int cellOperatorCode = -1;

    //--------------------------------------------------------------------------------------------------------------

    //Classe interne ::
    public class DoSomethingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            // Fired by the update notification's PendingIntent. It is only received while this
            // receiver is registered, between onStart and onStop.
            if ("do_something".equals(arg1.getAction())) {
                try {
                    String webLink = "https://mobile-db.example/application.html";
                    Toast.makeText(requireContext(), "mobile-db.example/application.html", Toast.LENGTH_SHORT).show();
                    // ACTION_VIEW on an https Uri needs an app able to open it; without one
                    // startActivity throws ActivityNotFoundException, which is caught below and
                    // reported by toast and log.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(webLink));
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(requireContext(), "Erreur. Pas de navigateur installé ?", Toast.LENGTH_SHORT).show();
                    Log.e(logTag, "ActivityNotFoundException. Pas de navigateur installé ?");
                }
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------

    private androidx.appcompat.app.AlertDialog.Builder reset_Dialog() {
        // Builds, but does not show, the dialog opened by a long press on the ANFR version: the
        // positive button deletes the installed database, the neutral one installs a file the user
        // placed in Databases by hand.
        final androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(requireContext());
        alertDialogBuilder.setTitle("\u00c9ffacer la base ANFR ?");
        alertDialogBuilder.setMessage("Ceci va \u00e9ffacer la base ANFR. Effectuer cette action seulement en cas de probl\u00e8me.\n\nLes logs et identifications ne seront pas impact\u00e9s.")
                .setIcon(R.drawable.ic_priority_high)
                .setNegativeButton("Annuler", null)
                .setPositiveButton("\u00c9ffacer", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Order matters: the shared helper is closed before its file is deleted,
                        // and readDbVersion runs before refreshFileStatus so the refreshed views
                        // reflect the removed database.
                        AnfrDatabaseHelper.closeInstance();
                        File currentDB = requireContext().getDatabasePath("ANFR_SQLite.db");
                        currentDB.delete();
                        MainActivity.readDbVersion(requireContext());
                        refreshFileStatus();
                        // Clears any old update or error text, since no database is installed any
                        // more.
                        statusText.setText("");
                        MainActivity.downloadNeeded = true;
                    }
                })
                .setNeutralButton("Inst. Manu", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The hand-placed file must sit at Databases/ANFR_SQLite.db;
                        // installAnfrDatabase checks the same place again and copies it into the
                        // app's database location.
                        if (MainActivity.fileExists(requireContext(), "/Databases/ANFR_SQLite.db")) {
                            if (installAnfrDatabase()) {
                                MainActivity.anfrUpdateLabel = "";
                                MainActivity.readDbVersion(requireContext());
                                refreshFileStatus();
                                // The source copy is deleted only after a successful install; on
                                // failure it stays in Databases for another try.
                                new File(databasesDir+"ANFR_SQLite.db").delete();
                                Snackbar.make(requireActivity().findViewById(android.R.id.content), "Installation termin\u00e9e avec succ\u00e8s",2500).show();
                            }
                        } else {

                            Snackbar.make(requireActivity().findViewById(android.R.id.content), "Avant de commencer il faut placer le fichier ANFR_SQLite.db dans le dossier /Databases",6000).show();
                        }
                    }
                })
        ;
        return alertDialogBuilder;
    }

    //--------------------------------------------------------------------------------------------------------------

    /**
     * Envoi une notification pour mettre à jour l'app
     */
    private void showAppUpdateNotification(){
        // Runs only on API 26 and newer, where a channel is needed; older versions get no
        // notification. The channel id and notification id 2 are fixed, so a repeat call replaces
        // the earlier notification instead of adding one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            CharSequence name = "Mise à jour";
            String id = "my_channel_02";
            Intent intent = new Intent("do_something");
            NotificationManager mNotificationManager =  (NotificationManager) requireContext().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel mChannel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_LOW);
            mNotificationManager.createNotificationChannel(mChannel);
            // The broadcast carries the "do_something" action that DoSomethingReceiver filters on;
            // FLAG_IMMUTABLE keeps the intent unmodifiable by the receiving side, as recent
            // Android versions demand a mutability flag.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(requireContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
            Notification mNotification = new Notification.Builder(requireContext(), id)
                    .setSmallIcon(R.drawable.ic_notif_ea)
                    .setContentTitle("Mise à jour de l'application disponible")
                    .setContentText("Rendez vous sur le Play Store ou sur le site internet afin d'obtenir la derni\u00e8re version")
                    .setContentIntent(pendingIntent)
                    .setChannelId(id)
                    .build();
            mNotificationManager.notify(2, mNotification);
        }
    }

    //--------------------------------------------------------------------------------------------------------------

    /**
     * Interroge le serveur pour connaître les versions disponibles
     */
    private void checkRemoteUpdate(){
        // Does nothing without a network connection. The theme text colour is resolved here on the
        // calling thread and captured by the worker's UI posts, which use it to reset statusText's
        // colour on every error path.
        TypedValue typedValue = new TypedValue();
        requireContext().getTheme().resolveAttribute(R.attr.textViewColor, typedValue, true);

        long currentTime = MainActivity.nowMillis();

        if (((MainActivity) requireContext()).isNetworkConnected()) { //Si connexion internet
            statusText.setText("Recherche de mise \u00e0 jour...");
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // POST on a worker thread with 6 s connect and 8 s read timeouts; any
                        // exception, including a timeout, ends in the catch below and shows
                        // "Erreur de connexion" if the fragment is still shown.
                        URL url = new URL("https://mobile-db.example/assets/php/request.php");
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setConnectTimeout(6000);
                        connection.setReadTimeout(8000);
                        connection.setRequestMethod("POST");
                        connection.setDoInput(true);
                        connection.setDoOutput(true);

                        OutputStream os = connection.getOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
                        // The form body has the shape
                        // mode='0;0;<deviceId>'&arg=<buildCode>&arg3=rq_app and is written as
                        // given.
                        writer.write("mode='0;0;"+MainActivity.deviceId+"'&arg="+MainActivity.buildCode+"&arg3=rq_app");
                        writer.flush();
                        writer.close();
                        os.close();

                        // Only a 200 response is read; any other code shows "Erreur 2".
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                            String line;
                            String webData = "";
                            while ((line = reader.readLine()) != null) {
                                // Lines are joined without separators, so markers followed by a
                                // line break still split cleanly in parseUpdateResponse.
                                webData +=line;
                            }
                            reader.close();

                            // The UI is touched only while both isAdded() and isVisible() hold. Otherwise the
                            // result is dropped, matching the detached case noted below.
                            if (isAdded() && isVisible()) {
                                final String finalWebData = webData;
                                requireActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A reply lacking "END" counts as malformed here; one that
                                        // has it can still fail to parse, which
                                        // parseUpdateResponse handles itself.
                                        if(finalWebData.contains("END")){
                                            parseUpdateResponse(finalWebData);
                                        }else{
                                            statusText.setText("Erreur");
                                            statusText.setTextColor(typedValue.data);
                                            updateStatusText.setText("");
                                        }
                                    }
                                });
                            }//Activity detachée...
                        }else{
                            if (isVisible()) {
                                //Erreur serveur
                                requireActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        statusText.setText("Erreur 2");
                                        statusText.setTextColor(typedValue.data);
                                        updateStatusText.setText("");
                                    }
                                });
                            }
                        }
                        connection.disconnect();

                    } catch (Exception e) {
                        if (isAdded() && isVisible()) {
                            requireActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    statusText.setText("Erreur de connexion");
                                    statusText.setTextColor(typedValue.data);
                                    updateStatusText.setText("");
                                }
                            });
                        }
                    }

                }
            }).start();
        }
    }

    //--------------------------------------------------------------------------------------------------------------

    /**
     * Analyse la réponse du serveur (bloc ---START--- ... ---END---)
     * @param webData La réponse brute du serveur
     */
    private void parseUpdateResponse(String webData){
        // Runs on the UI thread. The text between ---START--- and ---END--- is split on ';'; any
        // exception, for example a missing START marker making index 1 out of bounds, is only
        // logged, so statusText keeps "Recherche de mise à jour...".
        updateStatusText.setText("");
        TypedValue typedValue = new TypedValue();
        try {
            requireContext().getTheme().resolveAttribute(R.attr.textViewColor, typedValue, true);
            String[] fields = webData.split("---START---")[1].split("---END---")[0].split(";");
            // For example "12;Name;345;d0;d1;d2;d3;d4" gives ANFR version 12, name "Name", build
            // 345, and five dates in the same order as localDates.
            if (fields.length == 8) {
                int anfrVersion;
                int appBuild;
                try {
                    // If either number fails to parse both become 0; the server dates below are
                    // still stored, and a 0 version reaches the "Erreur" branch when dbVersionCode
                    // is 0 or more.
                    anfrVersion = Integer.parseInt(fields[0]);
                    appBuild = Integer.parseInt(fields[2]);
                } catch (NumberFormatException e) {
                    anfrVersion = 0;
                    appBuild = 0;
                }
                String anfrName = fields[1];
                // Stamps the check time in seconds so showCachedUpdateState reuses this answer for
                // the next 15 minutes.
                MainActivity.lastUpdateCheck = MainActivity.nowSeconds();
                String[] nmEaDates = new String[5];
                MainActivity.serverNmEaDates = nmEaDates;
                nmEaDates[0] = fields[3];
                nmEaDates[1] = fields[4];
                nmEaDates[2] = fields[5];
                nmEaDates[3] = fields[6];
                nmEaDates[4] = fields[7];
                // Example: server version 12 against a local dbVersionCode of 11 stores the label
                // "Name [12]" and enables the button; server 11 against local 11 shows "Base à
                // jour" and clears the label.
                if (anfrVersion > MainActivity.dbVersionCode) {
                    MainActivity.anfrUpdateLabel = anfrName + " [" + anfrVersion + "]";
                    anfrDownloadButton.setEnabled(true);
                    anfrDownloadButton.setText("Mettre à jour");
                    statusText.setText("Mise à jour disponible : " + anfrName + " ver. " + anfrVersion);
                    statusText.setTextColor(getResources().getColor(R.color.update_green));
                } else if (anfrVersion == 0) {
                    statusText.setText("Erreur");
                    statusText.setTextColor(typedValue.data);
                } else {
                    MainActivity.anfrUpdateLabel = "";
                    anfrDownloadButton.setEnabled(false);
                    anfrDownloadButton.setText("Télécharger");
                    statusText.setText("Base à jour");
                    statusText.setTextColor(typedValue.data);
                }
                // The app notice is raised only for a build newer than this one and below 10000;
                // larger build values are ignored.
                if (appBuild > MainActivity.buildCode && appBuild < 10000) {
                    showAppUpdateNotification();
                    Snackbar.make(requireActivity().findViewById(android.R.id.content), "Une mise à jour de l'appli est disponible !", 4500).show();
                }
                // Recompares NmEa dates now that serverNmEaDates holds fresh values.
                refreshUpdateStatus();
            } else {
                statusText.setText("Erreur format r\u00e9ponse");
                statusText.setTextColor(typedValue.data);
            }
        } catch (Exception e) {
            Log.e(logTag, "decodeData() " + e);
        }
    }

    //--------------------------------------------------------------------------------------------------------------

    /**
     * Affiche l'état de l'update app
     */
    protected void showCachedUpdateState(){
        // More than 900 seconds after the last check, e.g. lastUpdateCheck 1000 and now 1901, it
        // queries the server again, but only when isInFrance passes. Within that window it redraws
        // the ANFR state from MainActivity.anfrUpdateLabel; a check time of 0 or less draws
        // nothing.
        if((MainActivity.nowSeconds() - MainActivity.lastUpdateCheck) >  (15 * 60)){ //Toutes les 15 mins
            if(isInFrance()){ //Test le mccCode de la cellule en cours
                checkRemoteUpdate();
            }
        }else{
            if(MainActivity.lastUpdateCheck > 0){
                // An empty anfrUpdateLabel means the last check found no newer ANFR version;
                // parseUpdateResponse and a finished install set it to "".
                if(MainActivity.anfrUpdateLabel.length()==0){
                    anfrDownloadButton.setEnabled(false);
                    anfrDownloadButton.setText("Télécharger");
                    statusText.setText("Base à jour");
                    TypedValue typedValue = new TypedValue();
                    requireContext().getTheme().resolveAttribute(R.attr.textViewColor, typedValue, true);
                    statusText.setTextColor(typedValue.data);
                }else{
                    anfrDownloadButton.setEnabled(true);
                    anfrDownloadButton.setText("Mettre à jour");
                    statusText.setText("Mise \u00e0 jour disponible   "+MainActivity.anfrUpdateLabel);
                    statusText.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.update_green));
                }
            }
        }
    }


    //--------------------------------------------------------------------------------------------------------------


    /**
     * Décompresse la base ANFR depuis son archive .xz
     * @param compressedFile Le nom du fichier compressé
     * @return True si succès...
     */
    private boolean decompressXz(String compressedFile) {
        // Expands databasesDir+compressedFile into databasesDir/ANFR_SQLite.db with an 8 KB
        // buffer, replacing that file. Returns false on any IOException, which also covers a
        // damaged or truncated xz stream.
        try {
            FileInputStream fis = new FileInputStream(databasesDir+compressedFile);
            BufferedInputStream bis = new BufferedInputStream(fis);

            FileOutputStream newFile = new FileOutputStream(databasesDir+"ANFR_SQLite.db");
            XZInputStream xis = new XZInputStream(bis);
            byte[] buffer = new byte[8192];
            int len;
            while(-1 != (len = xis.read(buffer))){
                newFile.write(buffer, 0, len);
            }
            newFile.close();
            // Closing the xz stream also closes the buffered and file streams beneath it.
            xis.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    //--------------------------------------------------------------------------------------------------------------

    /**
     * Télécharge la base ANFR (format xz)
     * @param format Extension de l'archive
     */
    private void downloadAnfrDatabase(String format){
        // Shows a non-cancelable horizontal progress dialog on the UI thread, then on a worker
        // thread downloads ANFR_SQLite.db.<format> into databasesDir, decompresses it, installs it
        // and deletes both temporary files whatever the outcome.
        final String fileUrl = "https://mobile-db.example/files/ressources/ANFR_SQLite.db." + format;

        progressDialog = new ProgressDialog(requireContext());
        progressDialog.setTitle("Base de données ANFR");
        if(MainActivity.dbVersionCode < 1)
            progressDialog.setMessage("Téléchargement...");
        else
            progressDialog.setMessage("Mise \u00e0 jour en cours...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Leftovers from an interrupted run are removed first so the download and
                // decompressXz start from nothing.
                new File(databasesDir + "ANFR_SQLite.db").delete(); //Efface les fichiers d'install préc. (au cas où)
                new File(databasesDir + "ANFR_SQLite.db."+format).delete();
                try {
                    URL url;

                    url = new URL(fileUrl);
                    URLConnection conexion = url.openConnection();
                    conexion.setRequestProperty("User-Agent", "EA Build/" + MainActivity.buildCode);

                    conexion.setConnectTimeout(6000);
                    conexion.setReadTimeout(10000);
                    conexion.connect(); //Initiate the connection
                    // The length is divided by 1000 to match the progress units; an unknown length
                    // of -1 gives a max of 0, and e.g. 5,400,000 bytes gives 5400.
                    int lengthOfFile = conexion.getContentLength(); //Get file length

                    progressDialog.setMax(lengthOfFile/1000);
                    InputStream input = new BufferedInputStream(conexion.getInputStream(), 8192);
                    // The local name is the URL's last segment, ANFR_SQLite.db.<format>, the same
                    // name decompressXz reads and the cleanup deletes.
                    String fileName = fileUrl.substring( fileUrl.lastIndexOf('/')+1, fileUrl.length() );
                    OutputStream output = new FileOutputStream(databasesDir+fileName);
                    byte data[] = new byte[1024]; //Read data
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1){
                        total +=count;
                        //Publish (send) progress update :
                        if (isVisible()) {
                            final long finalTotal = total;
                            requireActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setProgress((int) (finalTotal /1000));
                                }
                            });
                        }
                        output.write(data, 0, count); //Write data
                    }
                    output.flush();
                    output.close();
                    input.close();

                    // Switches the dialog to indeterminate for the decompress and install phase.
                    // If the fragment is detached by now, requireActivity throws and the catch
                    // marks the download failed.
                    requireActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setIndeterminate(true);
                        }
                    });

                    // installAnfrDatabase runs only if decompression succeeded, and its result
                    // becomes the install result.
                    installSucceeded = decompressXz("ANFR_SQLite.db."+format);
                    // downloadSucceeded only means the file arrived; a decompress or install
                    // failure leaves it true with installSucceeded false, which the final post
                    // shows as "Erreur" rather than "Fichier indisponible".
                    downloadSucceeded = true;

                    if(installSucceeded) {
                        installSucceeded = installAnfrDatabase();
                        MainActivity.anfrUpdateLabel = ""; //Efface l'alerte status
                        MainActivity.readDbVersion(requireContext());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    downloadSucceeded = false;
                }

                // Deletes both the archive and its expanded copy; a successful install has already
                // copied the latter into the app's database location.
                new File(databasesDir + "ANFR_SQLite.db").delete(); //Efface les fichiers d'install précédents
                new File(databasesDir + "ANFR_SQLite.db."+format).delete();
                if (isAdded() && isVisible()) {
                    requireActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // If the dialog was already dismissed by onDestroy, the result is not shown.
                            if(progressDialog.isShowing()){
                                progressDialog.dismiss();
                                refreshFileStatus();
                                if(downloadSucceeded && installSucceeded) {
                                    statusText.setText("Base \u00e0 jour");
                                    TypedValue typedValue = new TypedValue();
                                    requireContext().getTheme().resolveAttribute(R.attr.textViewColor, typedValue, true);
                                    statusText.setTextColor(typedValue.data);
                                }else if(!downloadSucceeded){
                                    statusText.setText("Erreur. Fichier indisponible");
                                    statusText.setTextColor(getResources().getColor(R.color.rougeEA));
                                }else{
                                    statusText.setText("Erreur");
                                    statusText.setTextColor(getResources().getColor(R.color.rougeEA));
                                }
                            }
                        }
                    });
                }else{
                    Log.e(logTag, "Catch IllegalStateException: Fragment not attached to an activity");
                }
            }
        }).start();
    }

    //--------------------------------------------------------------------------------------------------------------

    /**
     * Télécharge une base MLS ou NmEa
     * @param fileUrl Adresse de l'archive zip
     * @param fileName Nom du fichier sans l'extension zip
     */
    private void downloadZipDatabase(final String fileUrl, final String fileName){
        // The arrays are shared by reference: ZipDownloadRunnable writes into them and
        // DownloadResultNotifier reads the same objects through it. The dialog message comes from
        // the file name: "MLS_20801_LTE.csv" is cut at the first dot, underscores become spaces
        // and "LTE" is removed, giving "Base MLS 20801 ".
        final boolean[] downloadSucceeded = new boolean[1];
        final boolean[] unzipSucceeded = new boolean[1];
        String base = fileName.split("\\.")[0].replace("_"," ").replace("LTE","");
        progressDialog = new ProgressDialog(requireContext());
        progressDialog.setTitle("Téléchargement en cours...");
        progressDialog.setMessage("Base "+base);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new ZipDownloadRunnable(this,fileUrl,downloadSucceeded,fileName,unzipSucceeded)).start();
    }

    //---------------------------------------------------------------------------------------------------------------

    /**
     * Décompresse le fichier contenu dans l'archive
     * @param zipFileName Le nom du dossier compressé
     * @param fileName Le nom du fichier sans l'extension zip
     */
    boolean unzipDatabase(String zipFileName, String fileName){
        // Package-visible for ZipDownloadRunnable, which calls it on its worker thread. Each entry
        // of Databases/<zipFileName> is written under Databases with its own entry name, so
        // fileName only serves the date step at the end. Any IOException returns false, and one
        // entry whose canonical path leaves Databases stops the whole extraction with false.
        long lastModifiedFile = -1; //Date fichier orig.
        try {
            InputStream is;
            ZipInputStream zis;
            is = new FileInputStream(requireContext().getExternalFilesDir(null)+"/Databases/"+zipFileName);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            File myFile;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null) {
                myFile = new File(requireContext().getExternalFilesDir(null) + "/Databases/", ze.getName());
                // The canonical path resolves ".." segments, so an entry named like ../x.db points
                // outside Databases and fails the prefix test below.
                String canonicalPath = myFile.getCanonicalPath();
                // Protection contre le Zip path traversal
                if (!canonicalPath.startsWith(requireContext().getExternalFilesDir(null) + "/Databases/")) {
                    Log.e(logTag, "Zip Path Traversal Vulnerability");
                    return false;
                }
                String filename = ze.getName();
                FileOutputStream fout = new FileOutputStream(requireContext().getExternalFilesDir(null) + "/Databases/" + filename);
                // Only the last entry's time survives the loop; an archive with no entries, or an
                // entry without a time (getTime gives -1), skips the date step.
                lastModifiedFile = ze.getTime();
                // Écriture des buffers
                while ((count = zis.read(buffer)) != -1) {
                    baos.write(buffer, 0, count);
                    byte[] bytes = baos.toByteArray();
                    fout.write(bytes);
                    baos.reset();
                }
                fout.close();
                zis.closeEntry();
            }
            zis.close();
            is.close();
            //Mise à jour last modified
            if(lastModifiedFile != -1) {
                // Only MLS and OCID archives give their file the entry's original time as modified
                // time, which getFileDate later shows; NmEa dates are read from inside the file by
                // readLocalDate instead.
                if (zipFileName.contains("MLS") || zipFileName.contains("OCID"))
                    new File(requireContext().getExternalFilesDir(null), "/Databases/" + fileName).setLastModified(lastModifiedFile);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    //---------------------------------------------------------------------------------------------------------------

    /**
     * Installe le fichier ANFR présent dans "/Databases/ANFR_SQLite.db"
     * @return True si succès de l'opération
     */
    private boolean installAnfrDatabase(){
        // Copies databasesDir/ANFR_SQLite.db over the app's internal database file of the same
        // name; both callers reread the version afterwards. Failures are toasted through
        // runOnUiThread because this runs on the download worker as well as from the reset
        // dialog's button.
        if(MainActivity.fileExists(requireContext(),"/Databases/ANFR_SQLite.db")) { //Fichier ANFR présent dans dossier ???
            // dbVersionCode is set to -2 and the helper closed before the old file is deleted, so
            // nothing reads the database while it is replaced.
            MainActivity.dbVersionCode = -2;
            AnfrDatabaseHelper.closeInstance();
            File packageFile = requireContext().getDatabasePath("ANFR_SQLite.db");
            packageFile.delete(); //Efface la base avant de la recréer
            File nameFile = new File(databasesDir, "ANFR_SQLite.db");
            try {
                FileInputStream fis = new FileInputStream(nameFile.getAbsolutePath());
                FileOutputStream fos = new FileOutputStream(packageFile);
                FileChannel src = fis.getChannel();
                FileChannel dst = fos.getChannel();
                // The channel copy needs no user buffer; closing each stream also closes its
                // channel.
                src.transferTo(0, src.size(), dst);
                fis.close();
                fos.close();
                return true;

            } catch (IOException e) {
                e.printStackTrace();
                requireActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), "Erreur fatale", Toast.LENGTH_LONG).show();
                    }
                });
                // By here the previous database file has already been deleted and dbVersionCode is
                // -2.
                return false;
            }
        }else{
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(), "Erreur. Fichier ANFR absent", Toast.LENGTH_SHORT).show();
                }
            });
            return false;
        }
    }

    //---------------------------------------------------------------------------------------------------------------

    private boolean isInFrance(){
        // Returns true at the first source whose country code is listed in
        // OperatorConstants.mccCodes, checking in order the serving cell, the LTE cell, SIM 0 and
        // SIM 1; false when none match or all are missing.
        if(Service_Radio.cellInfo != null){
            int mcc = Service_Radio.cellInfo[3];
            // Values above 20000 have at least five digits and their first three form the country
            // code: 20801 gives "208". Smaller values are skipped.
            if(mcc > 20000) {
                String mccCode = String.valueOf(mcc).substring(0, 3);
                if (Arrays.asList(OperatorConstants.mccCodes).contains(mccCode)) {
                    return true;
                }
            }
        }
        if(Service_Radio.lteInfo != null){
            int mcc = Service_Radio.lteInfo[3];
            if(mcc > 20000) {
                String mccCode = String.valueOf(mcc).substring(0, 3);
                if (Arrays.asList(OperatorConstants.mccCodes).contains(mccCode)) {
                    return true;
                }
            }
        }
        // SIM codes of 5 or 6 characters are split the same way; other lengths, including an empty
        // string, are skipped.
        if(MainActivity.sim0Code.length() == 5 || MainActivity.sim0Code.length() == 6){
            String mccCode = MainActivity.sim0Code.substring(0,3);
            if (Arrays.asList(OperatorConstants.mccCodes).contains(mccCode)) {
                return true;
            }
        }
        if(MainActivity.sim1Code.length() == 5 || MainActivity.sim1Code.length() == 6){
            String mccCode = MainActivity.sim1Code.substring(0,3);
            if (Arrays.asList(OperatorConstants.mccCodes).contains(mccCode)) {
                return true;
            }
        }
        return false; //Par défaut
    }

    //--------------------------------------------------------------------------------------------------------------

    @Override
    public void onChoiceSelected(int typeBdd, int operatorCode){
        //Choix effectué dans la modale : lance le téléchargement MLS ou NM
        downloadPending = true;
        // typeBdd 1 fetches NmEa_<code>.ntm.zip and any other value the MLS_<code>_LTE.csv.zip
        // archive. The second argument must equal the URL's last segment minus ".zip", because
        // ZipDownloadRunnable saves the archive by URL name and unzips it as fileName + ".zip".
        if(typeBdd == 1)
            downloadZipDatabase("https://mobile-db.example/files/ressources/NmEa_"+operatorCode+".ntm.zip","NmEa_"+operatorCode+".ntm");
        else
            downloadZipDatabase("https://mobile-db.example/files/ressources/MLS_"+operatorCode+"_LTE.csv.zip","MLS_"+operatorCode+"_LTE.csv");
    }

    /**
     * Compare les dates remote avec les dates locales
     */
    private void refreshUpdateStatus(){
        // Compares each of the five server dates with the local one at the same index and reports
        // only on updateStatusText. A local "null" skips that index, so a missing file never
        // counts as outdated. Any parse failure, such as a server date not in dd/MM/yyyy form,
        // shows "Erreur format date" and overrides any update found.
        if (localDates != null && MainActivity.serverNmEaDates != null) {
            boolean errorOccurred = false;
            boolean updateAvailable = false;
            String databaseName = "";
            // Five matches the fixed sizes of localDates and of the serverNmEaDates array built in
            // parseUpdateResponse.
            for (int i = 0; i < 5; i++) {
                if (!localDates[i].equals("null")) {
                    try {
                        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.FRANCE);
                        Date dateDL = dateFormat.parse(MainActivity.serverNmEaDates[i]);
                        Date dateCE = dateFormat.parse(localDates[i]);
                        // A newer server date names the database only at the serving operator's
                        // own index, e.g. cellOperatorCode 20810 with i == 1; a newer date at
                        // another index sets updateAvailable but leaves the name empty.
                        if (dateDL.getTime() > dateCE.getTime()) {
                            updateAvailable = true;
                            if (cellOperatorCode == 20801 && i == 0) {
                                databaseName = "Orange";
                            } else if (cellOperatorCode == 20810 && i == 1) {
                                databaseName = "SFR";
                            } else if (cellOperatorCode == 20815 && i == 2) {
                                databaseName = "Free";
                            } else if (cellOperatorCode == 20820 && i == 3) {
                                databaseName = "Bouygues";
                            } else if (Arrays.asList(OperatorConstants.knownNetworkCodes).contains(cellOperatorCode) && i == 4) {
                                databaseName = "Outre-Mer";
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        errorOccurred = true;
                    }
                }
            }
            if (!errorOccurred) {
                if (updateAvailable) {
                    updateStatusText.setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.update_green));
                    if (databaseName.length() > 0) {
                        updateStatusText.setText(databaseName + " : Mise \u00e0 jour disponible");
                        moreInfoLink.setText(Html.fromHtml("<u>Plus d'infos</u>"));
                    } else {
                        // With no name, the text is cleared when the serving code is one of those
                        // handled above; for any other code, including -1, the previous text
                        // stays.
                        if (cellOperatorCode == 20801 || cellOperatorCode == 20810 ||
                                cellOperatorCode == 20815 || cellOperatorCode == 20820 || Arrays.asList(OperatorConstants.knownNetworkCodes).contains(cellOperatorCode)) {
                            updateStatusText.setText("");
                        }
                    }
                } else {
                    updateStatusText.setText("");
                }
            } else {
                updateStatusText.setText("Erreur format date");
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------

    private void openSharing(View view){
        ((MainActivity) requireContext()).showFragment(new ExportFragment()); //Transition vers la fonction partage
    }

    //--------------------------------------------------------------------------------------------------------------

    private void showMlsInfo(View view){
        // Opened from the "Plus d'infos" link, which refreshUpdateStatus underlines when it shows
        // a named update.
        final androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(requireContext());
        alertDialogBuilder
                .setTitle("Base MLS")
                .setMessage("Il n'y a pas de notification indiquant une éventuelle disponibilité d'une mise à jour.\nCette fonction n'a pas été implémentée car la base MLS est vouée à disparaître de l'appli.")
                .setNegativeButton("Fermer", null)
                .show()
        ;
    }

    //--------------------------------------------------------------------------------------------------------------

    private void onMlsDownloadClick(View view){
        // Needs a connection and a passing isInFrance before the sheet appears; the chosen
        // operator comes back through onChoiceSelected, not here.
        if(((MainActivity) requireContext()).isNetworkConnected()) { //Si connexion internet
            if (isInFrance()) {
                // 0 selects MLS here and 1 selects NmEa in onNmDownloadClick, matching
                // onChoiceSelected.
                DownloadBottomSheet bottomSheet = new DownloadBottomSheet(downloadListener, 0, cellOperatorCode);
                bottomSheet.show(requireActivity().getSupportFragmentManager(), "ModalBottomSheet");
            } else {
                Snackbar.make(requireActivity().findViewById(android.R.id.content), "Available only in FR", 5000).show();
            }
        }else{
            Snackbar.make(requireActivity().findViewById(android.R.id.content),"Aucune connexion internet.\nV\u00e9rifiez les param\u00e8tres r\u00e9seau mobile ou WIFI", Snackbar.LENGTH_LONG).show();
        }
    }

    //--------------------------------------------------------------------------------------------------------------

    private void onNmDownloadClick(View view){
        // Same checks as onMlsDownloadClick; only the type passed to the sheet differs.
        if(((MainActivity) requireContext()).isNetworkConnected()) { //Si connexion internet
            if (isInFrance()) {
                DownloadBottomSheet bottomSheet = new DownloadBottomSheet(downloadListener, 1, cellOperatorCode);
                bottomSheet.show(requireActivity().getSupportFragmentManager(), "ModalBottomSheet");
            } else {
                Snackbar.make(requireActivity().findViewById(android.R.id.content), "Available only in FR", 5000).show();
            }
        }else{
            Snackbar.make(requireActivity().findViewById(android.R.id.content),"Aucune connexion internet.\nV\u00e9rifiez les param\u00e8tres r\u00e9seau mobile ou WIFI", Snackbar.LENGTH_LONG).show();
        }
    }

    //--------------------------------------------------------------------------------------------------------------

    /**
     * Lance le téléchargement de la base ANFR
     * @param view Le bouton cliqué
     */
    private void onAnfrDownloadClick(View view){
        // The button is disabled and reset before the download starts; downloadAnfrDatabase's
        // final UI post writes the new status.
        if(((MainActivity) requireContext()).isNetworkConnected()) { //Si connexion internet
            if (isInFrance()) {
                downloadPending = true;
                anfrDownloadButton.setText("Télécharger");
                anfrDownloadButton.setEnabled(false);
                statusText.setText("");
                downloadAnfrDatabase("xz");
            } else {
                Snackbar.make(requireActivity().findViewById(android.R.id.content), "Available only in FR", 5000).show();
            }
        }else{
            Snackbar.make(requireActivity().findViewById(android.R.id.content),"Aucune connexion internet.\nV\u00e9rifiez les param\u00e8tres r\u00e9seau mobile ou WIFI", Snackbar.LENGTH_LONG).show();
        }
    }

    //--------------------------------------------------------------------------------------------------------------

    private String extractLocalDate(String inputData) {
        // Returns the text after the first " / " only when it is exactly 10 characters, e.g. "xx /
        // dd/mm/yyyy" gives its last ten characters; text after a second separator is ignored, and
        // input without one, such as the error strings from readLocalDate, gives "null".
        String[] parts;
        parts = inputData.split(" / ");
        try {
            if(parts[1].length() == 10) //Date ok
                return parts[1]; //Date
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return "null";
    }

    //-------------------------------------------------------------------------------------

    private String readLocalDate(String fileName) {
        //Lis la date de la base dans la 1ere ligne de son fichier
        String line = "";
        // Reads only the first line of the file under the external files directory. A missing file
        // keeps the initial "Erreur lecture du fichier"; the result feeds both the displayed list
        // and extractLocalDate.
        String[] elements;
        String rValue = "Erreur lecture du fichier";
        File targetFile = new File(requireContext().getExternalFilesDir(null), fileName);
        BufferedReader br;
        try {
            FileInputStream fis = new FileInputStream(targetFile.getAbsolutePath());
            br = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));
            line = br.readLine(); //Lis la 1ere ligne du fichier
            elements = (line == null) ? new String[0] : line.split(";");
            // The line needs ten fields and the third must be "99" before the tenth is trusted as
            // the date field; an empty file or a shorter line is "Format incorrect".
            if (elements.length > 9 && elements[2].equals("99")) { //Consistance
                rValue = elements[9]; //Date
            } else {
                rValue = "Format incorrect";
            }
            br.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            Log.wtf(logTag, "Erreur reading date on line " + line, e);
            e.printStackTrace();
            rValue = "Erreur lecture du fichier";
        }
        return rValue;
    }

    //---------------------------------------------------------------------------------------------------------------

    private String getFileDate(String fileName){
        // Formats the file's modified time as dd/MM/yyyy in the default locale and zone; fileName
        // must start with a slash since it is appended straight to the directory path. A missing
        // file has lastModified 0, which formats as the epoch day.
        DateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
        File dlFile = new File(requireContext().getExternalFilesDir(null) + fileName);
        return  simpleDateFormat.format(new Date(dlFile.lastModified()));
    }

    //---------------------------------------------------------------------------------------------------------------

    /**
     * Vide les caches de cellules
     */
    private void clearCaches(){
        // Only cachedCellIds is checked for null; the other caches are expected to exist whenever
        // it does.
        if(MainActivity.cachedCellIds == null) return;
        MainActivity.cachedCellIds.clear(); //Efface le cache
        MainActivity.cachedNames.clear();
        MainActivity.cachedSupportIds.clear();
        MainActivity.cachedLatitudes.clear();
        MainActivity.cachedLongitudes.clear();
        MainActivity.cachedFlags.clear();
    }

    //---------------------------------------------------------------------------------------------------------------

    /**
     * Rafraîchit les états des différentes base de données (dates + présentes)
     */
    final void refreshFileStatus(){
        // Package-visible for DownloadResultNotifier and run on the UI thread. It rebuilds the MLS
        // and NmEa lists line by line in the fixed order 20801, 20810, 20815, 20820, 99999
        // (setText for the first, append for the rest), shows the ANFR version, refills
        // localDates, then calls refreshUpdateStatus.
        if(Service_Radio.cellInfo != null){
            // cellOperatorCode keeps its previous value when cellInfo is null.
            cellOperatorCode = Service_Radio.cellInfo[3];
        }
        if(MainActivity.mlsFileExists(requireContext(),20801)) {
            mlsFileList.setText(getFileDate("/Databases/MLS_20801_LTE.csv"));
        }else{
            mlsFileList.setText("Absente");
        }
        if(MainActivity.mlsFileExists(requireContext(),20810)) {
            mlsFileList.append("\n"+getFileDate("/Databases/MLS_20810_LTE.csv"));
        }else{
            mlsFileList.append("\nAbsente");
        }
        if(MainActivity.mlsFileExists(requireContext(),20815)) {
            mlsFileList.append("\n"+getFileDate("/Databases/MLS_20815_LTE.csv"));
        }else{
            mlsFileList.append("\nAbsente");
        }
        if(MainActivity.mlsFileExists(requireContext(),20820)) {
            mlsFileList.append("\n"+getFileDate("/Databases/MLS_20820_LTE.csv"));
        }else{
            mlsFileList.append("\nAbsente");
        }
        if(MainActivity.mlsFileExists(requireContext(),99999)) {
            mlsFileList.append("\n"+getFileDate("/Databases/MLS_99999_LTE.csv"));
        }else{
            mlsFileList.append("\nAbsente");
        }

        // dbVersionCode -1 means no ANFR database, so the button is enabled for a first download.
        // Otherwise the button is disabled when no update label is pending, and its text is left
        // as it was.
        if(MainActivity.dbVersionCode == -1){ //ANFR DB Absente ?
            anfrVersionText.setText("Absente");
            anfrDownloadButton.setText("Télécharger");
            anfrDownloadButton.setEnabled(true);
        }else{
            anfrVersionText.setText(MainActivity.versionString+" ver. " + MainActivity.dbVersionCode);
            if(MainActivity.anfrUpdateLabel.length()==0){
                anfrDownloadButton.setEnabled(false);
            }
        }

        // A fresh array on each call, so refreshUpdateStatus never sees a date from a file deleted
        // since the last refresh.
        localDates = new String[5];
        if(MainActivity.ntmFileExists(requireContext(),20801))
        {
            String localData = readLocalDate("/Databases/NmEa_20801.ntm");
            nmEaFileList.setText(localData);
            localDates[0] = extractLocalDate(localData);
        }else{
            nmEaFileList.setText("Absente");
            localDates[0] = "null";
        }
        if(MainActivity.ntmFileExists(requireContext(),20810)) {
            String localData = readLocalDate("/Databases/NmEa_20810.ntm");
            nmEaFileList.append("\n"+localData);
            localDates[1] = extractLocalDate(localData);
        }else{
            nmEaFileList.append("\nAbsente");
            localDates[1] = "null";
        }
        if(MainActivity.ntmFileExists(requireContext(),20815)) {
            String localData = readLocalDate("/Databases/NmEa_20815.ntm");
            nmEaFileList.append("\n"+localData);
            localDates[2] = extractLocalDate(localData);
        }else{
            nmEaFileList.append("\nAbsente");
            localDates[2] = "null";
        }
        if(MainActivity.ntmFileExists(requireContext(),20820)) {
            String localData = readLocalDate("/Databases/NmEa_20820.ntm");
            nmEaFileList.append("\n"+localData);
            localDates[3] = extractLocalDate(localData);
        }else{
            nmEaFileList.append("\nAbsente");
            localDates[3] = "null";
        }
        if(MainActivity.ntmFileExists(requireContext(),99999)) {
            String localData = readLocalDate("/Databases/NmEa_99999.ntm");
            nmEaFileList.append("\n"+localData);
            localDates[4] = extractLocalDate(localData);
        }else{
            nmEaFileList.append("\nAbsente");
            localDates[4] = "null";
        }

        refreshUpdateStatus();
    }

    //-----------------------------------------------------------------------------------------
    //::::::::::::: Fonctions de prise de contrôle de l'activité ::::::::::::::::::::::::::::::

    public UpdateCheckFragment() {
        // Required empty public constructor
    }

    /**
     * databasesDir needs the external files directory; requireNonNull throws at creation if it is
     * unavailable. The receiver is created once here and registered again on each onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        File textFilesDirectory = requireContext().getExternalFilesDir(null);
        Objects.requireNonNull(textFilesDirectory);
        databasesDir = textFilesDirectory.getAbsolutePath() + File.separator + "Databases/";

        downloadListener = this;
        downloadPending = false;

        updateReceiver = new DoSomethingReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_check_bdd, container, false);
    }

    /**
     * Dismissing here makes the ANFR worker's final post and DownloadResultNotifier skip their
     * result, since both check isShowing first.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
    }

    /**
     * Binds views and handlers; the views must exist before onResume, which calls
     * refreshFileStatus.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requireActivity().setTitle("Bases de donn\u00e9es");

        mlsFileList = requireView().findViewById(R.id.textViewChk1);
        moreInfoLink = requireView().findViewById(R.id.textViewChk1a);
        anfrVersionText = requireView().findViewById(R.id.textViewChk2);
        statusText = requireView().findViewById(R.id.textViewChk2a);
        nmEaFileList = requireView().findViewById(R.id.textViewChk3);
        updateStatusText = requireView().findViewById(R.id.textViewChk3a);
        updateInfoText = requireView().findViewById(R.id.textView6);
        updateNoticeText = requireView().findViewById(R.id.textView_infoUp);

        anfrDownloadButton = requireView().findViewById(R.id.buttonAnfrDl);
        mlsDownloadButton = requireView().findViewById(R.id.buttonMlsDl);
        nmDownloadButton = requireView().findViewById(R.id.buttonNmDl);
        mlsDownloadButton.setOnClickListener(view1 -> onMlsDownloadClick(view1));
        anfrDownloadButton.setOnClickListener(view1 -> onAnfrDownloadClick(view1));
        nmDownloadButton.setOnClickListener(view1 -> onNmDownloadClick(view1));

        anfrVersionText.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The long press on the ANFR version is the only path to reset_Dialog.
                reset_Dialog().show();
                return true;
            }
        });
        moreInfoLink.setOnClickListener(view1 -> showMlsInfo(view1));
        updateNoticeText.setOnClickListener(view1 -> openSharing(view1));

        // The root view takes focus so its key listener receives the back key and returns to the
        // main page instead of the default back handling.
        requireView().setFocusableInTouchMode(true);
        requireView().requestFocus();

        requireView().setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v , int keyCode , KeyEvent event ){
                if( (event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK) ) {
                    ((MainActivity) requireContext()).showMainPage();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * setHasOptionsMenu in onCreate makes this run; clearing the menu hides the activity's items
     * on this screen.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // setText first and append after, so the text is rebuilt rather than repeated on every
        // resume.
        updateInfoText.setText("Disponibilit\u00e9 des mises \u00e0 jour (sous r\u00e9serve) :\n" +
                "\u2022 MLS -> Discontinu\u00e9,\n" +
                "\u2022 OCID -> 1 fois par mois,\n" +
                "\u2022 ANFR -> 2 fois par mois,\n" +
                "\u2022 NM/EA -> 2 fois par semaine.");
        updateInfoText.append("\n\nLes dates de la base MLS sont donn\u00e9es \u00e0 titre indicatif. La date d'origine du fichier est pr\u00e9serv\u00e9e depuis la source. Cependant cette manip ne fonctionne pas sur tous les t\u00e9l\u00e9phones ; auquel cas la date du jour du t\u00e9l\u00e9chargement s'affichera.");
        refreshFileStatus(); // Update des dates des bases
        if(MainActivity.dbVersionCode != -1){ //Si base ANFR présente
            showCachedUpdateState(); //Affiche l'état de mise à jour en cache (ou interroge le serveur)
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Locked to portrait here and released in onStop.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        updateShareInfo();
        IntentFilter filterBbox = new IntentFilter();
        filterBbox.addCategory(Intent.CATEGORY_DEFAULT);
        filterBbox.addAction("do_something");
        // Registered at each start; it is unregistered in onStop.
        requireContext().registerReceiver(updateReceiver, filterBbox);
    }

    /**
     * Shows the sharing notice when more cells are pending than a threshold: 40 normally, 96 when
     * the last share (lastEaUp) is within 172800 seconds, i.e. 48 hours. Example: 50 pending cells
     * show the notice unless a share happened in that window. The count also becomes
     * MainActivity.navBadgeCount and the export badge.
     */
    private void updateShareInfo(){
        boolean recentShare = MainActivity.lastEaUp > (MainActivity.nowSeconds() - 172800);

        int thresholdT = 40; //Seuil pour message update
        if(recentShare)
            thresholdT = 96;

        MainActivity.navBadgeCount = MainActivity.cellDatabase.countRecentJournal(); //Nb de cellules trouvées pour envoi communautaire

        ((MainActivity) requireContext()).updateExportBadge(MainActivity.navBadgeCount);

        if(MainActivity.navBadgeCount > thresholdT){
            updateNoticeText.setVisibility(View.VISIBLE);
            updateNoticeText.setText(Html.fromHtml(MainActivity.navBadgeCount+" cellules peuvent \u00eatres partag\u00e9es afin d'am\u00e9liorer des bases communautaires&nbsp;!<br><u>Se rendre \u00e0 la fonction de partage</u>"));
        }else{
            updateNoticeText.setVisibility(View.GONE);
        }
    }

    /**
     * Undoes onStart: orientation is released and the receiver unregistered, so the notification's
     * broadcast is ignored while stopped. Because downloadPending stays true once set, every later
     * stop of this instance also clears the caches and sends the reset broadcast with 222.
     */
    @Override
    public void onStop() {
        super.onStop();
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        if (downloadPending) { //Si téléchargement déclenché...
            //Vide cache cellules
            clearCaches();
            ((MainActivity) requireContext()).sendResetBroadcast(222);
        }
        // Registered again in onStart. Unregistering a receiver that is not registered throws
        // IllegalArgumentException, which is swallowed here.
        try {
            requireContext().unregisterReceiver(updateReceiver);
        } catch (IllegalArgumentException e) {
            Log.e(logTag, "catch IllegalArgumentException unregisterReceiver");
        }
    }
}
