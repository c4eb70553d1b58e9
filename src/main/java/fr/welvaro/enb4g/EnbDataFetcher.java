/*
 * Fetches from the server a list of integer id/value pairs for the area given by the four
 * coordinate fields, which the caller sets before run. run puts those coordinates,
 * MainActivity.buildCode and a time-derived token into the query URL, reads the whole response
 * body, and passes it to decodeData when it contains END. The outcome is reported only through the
 * public status string and the decodedIds/decodedValues lists, which decodeData replaces on each
 * call.
 */
package fr.welvaro.enb4g;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Prepare and perform generic request to server (e.g. token based queries)
 */
public class EnbDataFetcher implements Runnable {
    private final String logTag = "[EA] Hpr_Requester ";
    protected double latitude, longitude;
    protected double coordParam3, coordParam4;
    public String status = "";

    protected ArrayList<Integer> decodedIds;
    protected ArrayList<Integer> decodedValues;

    /**
     * Expects "id,value" pairs separated by ";" between ---START--- and ---END---, so
     * "---START---12,3;15,7---END---" gives ids [12,15] and values [3,7]. A missing marker or a
     * non-integer part throws; the error is logged, the pairs parsed so far are kept, and status
     * is left unchanged.
     */
    private void decodeData(String s) {
        decodedIds = new ArrayList<>();
        decodedValues = new ArrayList<>();
        try {
            String[] resultData = s.split("---START---")[1].split("---END---")[0].split(";");
            for (int i = 0; i < resultData.length; i++) {
                String[] pair = resultData[i].split(",");
                decodedIds.add(Integer.parseInt(pair[0]));
                decodedValues.add(Integer.parseInt(pair[1]));
            }
            if (decodedValues.size() > 0) status = "OK";
        } catch (Exception e) {
            Log.e(logTag, "decodeData() " + e);
        }
    }

    /**
     * Writes the current time in seconds in octal, drops its first digit, and moves the next three
     * digits behind the seven that follow them. The result is wrapped in two random four-digit
     * numbers. The octal string needs at least 11 digits, otherwise substring throws and run
     * reports a connection error.
     */
    private String buildToken() {
        int token = MainActivity.nowSeconds();
        String encoded = Integer.toOctalString(token);
        encoded = encoded.substring(1);

        String tokenPart1 = encoded.substring(0,3);
        String tokenPart2 = encoded.substring(3,10);
        encoded = randomDigits() + tokenPart2 + tokenPart1 + randomDigits();
        return encoded;
    }

    private String randomDigits(){
        // 1000 plus a value in [0, 9000), truncated, gives 1000..9999, so the result always has
        // four digits.
        int n = (int) (1000 + Math.random()*9000);
        return String.valueOf(n);
    }

    @Override
    public void run() {
        MainActivity.onBackgroundTaskStart();
        try {
            URL hostURL = new URL("https://cellmap-server.example/assets/php/request2.php?arg1="
                    + latitude + "&arg2=" + longitude + "&arg3=" + coordParam3 + "&arg4=" + coordParam4
                    + "&arg5=" + MainActivity.buildCode + "&arg6=" + buildToken());
            HttpURLConnection cnx = (HttpURLConnection) hostURL.openConnection();
            cnx.setConnectTimeout(8000);
            cnx.setReadTimeout(12000); // milliseconds
            cnx.setRequestMethod("POST");
            cnx.setDoOutput(false);
            cnx.setDoInput(true);

            int responseCode = cnx.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader in = new BufferedReader(new InputStreamReader(cnx.getInputStream()));
                String result= "";
                String line;
                while ((line = in.readLine()) != null ) result+= line;
                in.close();
                // Stays an error unless the body contains END. decodeData then sets "OK" only on
                // success.
                status = "Erreur dans la requ\u00eate";
                if (result.contains("END")) {
                    status = "RQ OK BEFORE DECODE";
                    decodeData(result);
                }
            } else {
                status = "Erreur";
            }

            cnx.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
            status = "Erreur de connexion";
        }
    }
}
