/*
 * Background worker that downloads one zip archive into the Databases folder under the external
 * files directory, unzips it through the fragment's unzipDatabase, deletes the archive and reports
 * on the UI thread. Its two one-element boolean arrays come from downloadZipDatabase and are read
 * back by DownloadResultNotifier, which, like ProgressRunnable and DecompressionStarter, reaches
 * the fragment and its progress dialog through this object.
 */
package fr.welvaro.enb4g;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Classe de téléchargement des bases MLS et NMEA
 */
class ZipDownloadRunnable implements Runnable {
    final UpdateCheckFragment fragment;
    final String downloadUrl;
    final boolean[] successFlag;
    final String fileName;
    final boolean[] unzipFlag;

    ZipDownloadRunnable(UpdateCheckFragment fragment, String downloadUrl, boolean[] successFlag, String fileName, boolean[] unzipFlag) {
        this.fragment = fragment;
        this.downloadUrl = downloadUrl;
        this.successFlag = successFlag;
        this.fileName = fileName;
        this.unzipFlag = unzipFlag;
    }

    @Override
    public void run() {
        try {
            URL url;
            url = new URL(downloadUrl);
            URLConnection conexion = url.openConnection();
            conexion.setRequestProperty("User-Agent", "EA Build/" + MainActivity.buildCode);

            HttpURLConnection connection = (HttpURLConnection) conexion;

            connection.setConnectTimeout(5000);
            connection.setReadTimeout(12000); //Max 12 secs
            connection.connect(); //Initiate the connection
            // Reset after connecting, so a non-200 response leaves the download marked failed; a
            // thrown exception also sets it false below.
            successFlag[0] = false;

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) { //200
                int lengthOfFile = conexion.getContentLength(); //Get file length
                // Divided by 1000 to match the units ProgressRunnable posts; an unknown length of
                // -1 gives a max of 0.
                fragment.progressDialog.setMax(lengthOfFile / 1000);
                // The archive is saved under the URL's last segment, e.g. NmEa_20801.ntm.zip,
                // which must equal fileName + ".zip" for the unzip and delete below to find it.
                String zipFileName = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1, downloadUrl.length());
                try (InputStream input = new BufferedInputStream(conexion.getInputStream(), 8192);
                     OutputStream output = new FileOutputStream(fragment.requireContext().getExternalFilesDir(null) + File.separator + "Databases/" + zipFileName)) {
                    byte data[] = new byte[1024]; //Read data
                    long total = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        output.write(data, 0, count); //Write data
                        // One UI post for every read of up to 1024 bytes.
                        fragment.requireActivity().runOnUiThread(new ProgressRunnable(this,total));
                    }
                    output.flush();
                }
                //Décompression
                fragment.requireActivity().runOnUiThread(new DecompressionStarter(this));
                new File(fragment.databasesDir + fileName).delete(); //Supprime au préalable le fichier s'il existe déjà
                //Décompression :
                unzipFlag[0] = fragment.unzipDatabase(fileName + ".zip", fileName); //retourne resultat decompression
                String destinationDir = fragment.requireContext().getExternalFilesDir(null) + File.separator;
                //Vire le fichier zip inutile :
                new File(destinationDir + "Databases/" + fileName + ".zip").delete(); //Supprime le zip inutile
                // Set even when unzipping failed; DownloadResultNotifier tells the two cases apart
                // through unzipFlag.
                successFlag[0] = true; //Succès
            }
            connection.disconnect();
        } catch (Exception e) {
            successFlag[0] = false;
        }

        // The result is not shown if the fragment no longer passes isAdded() and isVisible().
        if (fragment.isAdded() && fragment.isVisible()) {
            fragment.requireActivity().runOnUiThread(new DownloadResultNotifier(this));
        }else{
            Log.e("[EA] Fra_CheckBdd  ", "Catch IllegalStateException: Fragment not attached to an activity");
        }
    }
}
