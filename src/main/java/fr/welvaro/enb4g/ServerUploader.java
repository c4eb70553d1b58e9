/*
 * Sends one form-encoded POST to the server with a mode, an argument and a fixed third field, and
 * records in status whether the reply was HTTP 200. The constructor calls upload itself, so
 * creating an instance performs the request on the calling thread, and status is already set when
 * the constructor returns. Calling upload again sends the same values again.
 */
package fr.welvaro.enb4g;

import android.net.Uri;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Prepare and perform generic upload to server (e.g. readings, token requests)
 */
public class ServerUploader {
    private final String logTag = "[EA] Hpr_Request UP";
    private final String argument, mode;
    public String status = "";
    private int responseCode;

    /**
     * Class constructor
     *
     * @param  reqMode    mode to access server script
     *                    (usually string constituted by "databasename_tablename")
     * @param  reqArg     value to be inserted in database/archive
     */
    public ServerUploader(String reqMode, String reqArg) {
        argument = reqArg;
        mode = reqMode;
        upload();
    }

    public void upload() {
        MainActivity.onBackgroundTaskStart();
        try {
            URL hostURL = new URL("https://cellmap-server.example/assets/php/request.php");
            HttpURLConnection conn = (HttpURLConnection) hostURL.openConnection();
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("User-Agent", "UP/EA Build/" + MainActivity.buildCode);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(12000); // milliseconds
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(false);

            // Uri.Builder percent-encodes each value, so the body is "mode=...&arg=...&arg3=..."
            // and reserved characters in reqArg cannot split the form fields.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("mode", mode)
                    .appendQueryParameter("arg", argument)
                    .appendQueryParameter("arg3", "YOUR_ARG3_KEY");
            String query = builder.build().getEncodedQuery();

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            // Any code other than 200 gives "Erreur". An exception anywhere, including a timeout,
            // gives "Erreur de connexion" and leaves responseCode as it was.
            responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                status = "OK";
            } else {
                status = "Erreur";
            }
            conn.disconnect();
        } catch (Exception e) {

            e.printStackTrace();
            status = "Erreur de connexion";
        }
    }
}
