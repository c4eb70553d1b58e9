/*
 * Copies this process's logcat lines into a per-day file in a syslog folder under the app's
 * external files directory, and on creation deletes files there older than 45 days. getInstance
 * builds the single shared helper from the first context it receives; later contexts are ignored.
 * start then launches a LogcatReader thread, which appends matching lines until the logcat stream
 * ends or fails.
 */
package app.analytics;

import android.content.Context;

import fr.welvaro.enb4g.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogcatHelper {

    private static LogcatHelper instance;
    private final String logTag = "[EA] Helper_LogCat ";
    /**
     * Static, so the reader's output folder stays fixed for the life of the process.
     */
    private static String logDir;
    private int pid;
    private LogcatReader reader = null;
    private LogcatHelper(Context context) {
        logDir = context.getExternalFilesDir(null) + "/syslog"; // dossier /sdcard/Android/data/fr.welvaro.enb4g/files/syslog/
        final File tmpFolder = new File(logDir);
        if (!tmpFolder.exists()) {
            tmpFolder.mkdirs();
        }

        this.deleteOldLogs();
        // The process id is the text each copied line must contain.
        pid = android.os.Process.myPid();
    }

    private void deleteOldLogs() {
        // On ne conserve que les 45 derniers jours de logcat
        final int cutOffTime = MainActivity.nowSeconds() - 86400 * 45;
        File folder = new File(logDir + File.separator);
        File[] listOfFiles = folder.listFiles();
        for (File file : listOfFiles) {
            // lastModified is in milliseconds, so it is divided by 1000 to compare with the
            // seconds cut-off.
            if (file.isFile() && file.lastModified() / 1000 < cutOffTime) {
                file.delete();
            }
        }
    }

    public static LogcatHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LogcatHelper(context);
        }
        return instance;
    }

    public void start() {
        // The same thread object is reused, and Thread.start may run only once per thread, so
        // start must be called at most once per helper.
        if (reader == null) {
            reader = new LogcatReader(String.valueOf(pid), logDir);
        }
        reader.start();
    }

    private static String todayDate() {
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
        return dateformat.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Four-digit year, prefixed with a dash to each copied line.
     */
    public static String currentYear() {
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy");
        return dateformat.format(new Date(System.currentTimeMillis()));
    }

    // Copie les lignes logcat du processus dans un fichier du jour
    private static class LogcatReader extends Thread {

        String command;
        private Process process;
        private BufferedReader reader = null;
        private boolean running = true;
        private String filter;
        private FileOutputStream output = null;

        public LogcatReader(String logPid, String logDir) {
            this.filter = logPid;
            try {
                // Opened in append mode; the file name is fixed when the reader is built, so a run
                // that crosses midnight keeps writing to the first day's file.
                output = new FileOutputStream(new File(logDir, "logcat_" + todayDate() + ".log"), true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            this.command = "logcat  | grep \"(" + this.filter + ")\"";
        }

        @Override
        public void run() {
            try {
                process = Runtime.getRuntime().exec(command);
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
                String line;
                while (running && (line = reader.readLine()) != null) {
                    if (!running) {
                        break;
                    }
                    if (line.length() == 0) {
                        continue;
                    }
                    // Keeps only non-empty lines containing the process id text.
                    if (output != null && line.contains(filter)) {
                        output.write((LogcatHelper.currentYear()+"-"+line + "\n").getBytes());
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Runs however the loop ends, releasing the process, the reader and the output
                // file, each only if it was created.
                if (process != null) {
                    process.destroy();
                    process = null;
                }
                if (reader != null) {
                    try {
                        reader.close();
                        reader = null;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    output = null;
                }
            }
        }
    }
}
