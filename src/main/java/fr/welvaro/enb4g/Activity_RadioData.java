/*
 * Shows a live radio diagnostics screen. On each resume it fills the device, SIM and permission
 * text once. A main-thread Handler then runs refreshRunnable, which copies GPS, network-position
 * and cell text from static fields of Service_Radio and MainActivity into the views every
 * refreshDelayMs. The floating button toggles paused, which removes or reposts that runnable, and
 * onPause always removes it. The menu's share item writes the same data, plus the SIM text built
 * by updateSimInfo, to a timestamped file under the external Snapshots folder. The snackbar's
 * action then hands that file to other apps through a FileProvider URI.
 */
package fr.welvaro.enb4g;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Objects;

public class Activity_RadioData extends  androidx.appcompat.app.AppCompatActivity {
    private final String logTag = "[EA] Acy_RadioData ";
    private TextView phoneInfoView;
    private TextView gpsStateView;
    private TextView speedView;
    private TextView localisationView;
    private TextView versionView;
    private TextView cellInfoView;

    private FloatingActionButton playPauseButton;
    /**
     * Delay between two runs of refreshRunnable. Each run reschedules itself with this delay, so
     * the screen refreshes about every 1.4 s while not paused.
     */
    private final int refreshDelayMs = 1400;
    /**
     * Recreated in onResume and on un-pausing. refreshRunnable reposts itself on whatever Handler
     * this field holds when it finishes, so removeCallbacks only stops the loop if it targets the
     * current instance.
     */
    private Handler handler;
    /**
     * Set when the user taps pause. It is not reset by onPause or onResume, so returning to the
     * screen does not restart refreshing until the button is tapped again.
     */
    private boolean paused;

    /**
     * Filled by updateSimInfo: simInfo is the short per-SIM summary shown on screen, simDetails
     * the raw subscription dump. exportSnapshot reuses both, so an export reflects the last
     * onResume.
     */
    private String simInfo="", simDetails="";
    private final int errorColor = -551168;
    private final int okColor = -13063936;    //Vert

    /**
     * Partager un fichier (email, notes, SMS,...)
     * @param filename: nom du fichier
     */
    private void shareFile(String filename){
        Log.d(logTag, "path="+ this.getExternalFilesDir(null)+"/Snapshots/"+filename);
        // Must name the same folder exportSnapshot writes to; filename is only the last part, e.g.
        // RadioData_<timestamp>.txt.
        File snapshotFile = new File(this.getExternalFilesDir(null)+"/Snapshots/"+filename);
        Uri uriToFile;

        // FileProvider turns the app-private file into a content URI. The authority is the package
        // name plus ".provider" and must match the provider declared for the app, otherwise
        // getUriForFile throws.
        uriToFile = FileProvider.getUriForFile(this, getPackageName()+".provider", snapshotFile);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_STREAM, uriToFile);
        Intent shareActivity = Intent.createChooser(intent,"Partager "+filename);

        // Every activity returned for the chooser intent is given explicit read and write access
        // to the URI, since the send intent itself sets no grant flags.
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareActivity, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, uriToFile, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(shareActivity);
    }


    /**
     * Obtenir et interpréter les données SIM, mais uniquement si la permission READ_PHONE_STATE a été autorisée
     */
    private void updateSimInfo (){
        // Both strings are cleared first so repeated onResume calls do not stack old SIM lines.
        simInfo ="";
        simDetails="";
        TelephonyManager telephonyM;
        SubscriptionManager subscriptionM;
        List<SubscriptionInfo> subList;

        //Permission refusée
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            phoneInfoView.setTextColor(errorColor);
            phoneInfoView.setText("Permission Téléphone non accordée\n");
        }
        else { //Permissions OK
            telephonyM = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // Greater than M means API 24 or higher, matching the "Android < 7" text of the else
            // branch; createForSubscriptionId used below exists only from that level.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                try {
                    simInfo = "NB_SLOT=" + telephonyM.getPhoneCount() + "  ";

                    subscriptionM = (SubscriptionManager)getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
                    // The list can be null when no subscription is active; the else branch records
                    // that case instead of iterating.
                    subList = subscriptionM.getActiveSubscriptionInfoList();
                    if (subList != null) {
                        simDetails+= subList.toString()+"\n";
                        simInfo+="NB_SIM="+subList.size()+"\n";

                        for (int i = 0; i < subList.size(); i++) {
                            // A TelephonyManager bound to this subscription, so getNetworkOperator
                            // reports the network of this SIM rather than that of the default one.
                            TelephonyManager simTelephonyM = telephonyM.createForSubscriptionId(subList.get(i).getSubscriptionId());
                            int subscriptionId;
                            subscriptionId = subList.get(i).getSubscriptionId();

                            String operatorCode = String.valueOf(subList.get(i).getMcc());
                            String operatorNetworkCode = String.valueOf(subList.get(i).getMnc());
                            // A one-digit MNC is padded to two digits before being joined to the
                            // MCC, e.g. MCC 310 with MNC 5 gives "31005", while MNC 260 gives
                            // "310260" unchanged.
                            if (operatorNetworkCode.length() < 2)
                                operatorNetworkCode = "0" + operatorNetworkCode;
                            operatorCode += operatorNetworkCode;

                            simInfo += "• SIM_" + i + "=" + operatorCode +
                                    "  NAME=" + subList.get(i).getDisplayName()+
                                    "  ID=" + subscriptionId +
                                    "  NETW=" + simTelephonyM.getNetworkOperator()+"\n";
                        }
                    }
                    else {
                        simDetails+="getActiveSubscriptionInfoList()==null\n";
                        simInfo+="Aucune SIM présente (?)\n";
                    }
                } catch (Exception e) {
                    simDetails+="Catch Exception: "+e.getMessage()+"\n";
                    simInfo+="Erreur\n";
                }
            } else {
                simInfo="Android < 7";
            }
            phoneInfoView.setText(simInfo);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Exit slide played after super.finish so it replaces the default transition; onCreate
        // uses the opposite pair on entry.
        overridePendingTransition(R.anim.slide_in_rignt, R.anim.slide_out_right);
    }

    /**
     * Exporter dans fichier texte
     */
    protected void exportSnapshot(){
        File rootPath = this.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable; requireNonNull then
        // throws at once instead of building a path starting with "null".
        rootPath = Objects.requireNonNull(rootPath).getAbsoluteFile();
        String rootPathString = rootPath.getAbsolutePath();

        Writer fileWriter;
        // The timestamp makes each export a separate file. fileSuffixe alone is what shareFile
        // expects, while fileName is relative to the external files root.
        String fileSuffixe = "RadioData_" + MainActivity.timestampForFile() + ".txt";
        String fileName = "/Snapshots/"+ fileSuffixe;

        try {
            // Opened in append mode. The Snapshots folder is not created here; if it is missing
            // FileWriter throws, the catch only prints the trace and no snackbar appears.
            fileWriter = new FileWriter(rootPathString + fileName, true);
            fileWriter.write("eNB Analytics " + MainActivity.appVariant + " 5.2.4.3, Android " + Build.VERSION.RELEASE + ", " + Build.BRAND + " " + Build.MODEL + ", " + Build.BOARD);
            // Build.SOC_MODEL exists only from API 31, hence the guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                fileWriter.write("\n" + MainActivity.socVendor + ", " + Build.SOC_MODEL);
            }
            fileWriter.write("\ndualSim=" + MainActivity.dualSim + ", slotIndex=" + MainActivity.simSlot + ", lib=" + MainActivity.radioLib + ", tDly=" + MainActivity.radioAcqDelayMs);
            // simInfo and simDetails come from the last updateSimInfo call made in onResume.
            fileWriter.write("\n\n" + simInfo);
            fileWriter.write("\n" + simDetails);
            // Null or empty carrier text is written as a fixed marker so the section is never
            // silently absent.
            if (Service_Radio.carrierText != null && Service_Radio.carrierText.length() > 0)
                fileWriter.write("\n\n" +Service_Radio.carrierText);
            else fileWriter.write("\n\nCI not set");
            if (Service_Radio.serviceStateText != null) fileWriter.write("\n\n" + Service_Radio.serviceStateText);
            if (Service_Radio.signalStrengthText != null) fileWriter.write("\n\n" + Service_Radio.signalStrengthText);
            // Closing flushes the text to disk before the snackbar offers it for sharing.
            fileWriter.close();

            // The share action passes only the file name; shareFile rebuilds the same Snapshots
            // path from it.
            Snackbar.make(findViewById(android.R.id.content), "Exporté vers " + fileName, Snackbar.LENGTH_LONG)
                    .setActionTextColor(Color.parseColor("#C9003C"))
                    .setAction("Partager", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            shareFile(fileSuffixe);
                        }
                    }).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Entry slide; finish plays the matching exit pair.
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

        setContentView(R.layout.activity_radio_data);

        phoneInfoView = findViewById(R.id.textView4);
        gpsStateView = findViewById(R.id.textView6);
        speedView = findViewById(R.id.textView7a);
        localisationView = findViewById(R.id.textView8a);
        versionView = findViewById(R.id.textView2a);
        cellInfoView = findViewById(R.id.textViewScr);

        playPauseButton = findViewById(R.id.fab);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pausing removes any pending run from the current handler. Resuming builds a
                // fresh main-thread Handler and posts the runnable at once, after which it keeps
                // rescheduling itself.
                if (!paused) {
                    paused = true;
                    if (handler != null) handler.removeCallbacks(refreshRunnable);
                    playPauseButton.setImageResource(R.drawable.ic_baseline_play_arrow_24);
                    setTitle("Données radio [Pause]");

                } else {
                    paused = false;
                    handler = new Handler(Looper.getMainLooper());
                    handler.post(refreshRunnable);
                    playPauseButton.setImageResource(R.drawable.ic_baseline_pause_24);
                    setTitle("Données radio");
                }
            }
        });
        setTitle("Données radio");
        // The action bar can be absent depending on the theme; the Up arrow it shows is handled in
        // onOptionsItemSelected.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.acy_radio_data, menu);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen with the custom exit animation and share writes a snapshot; in
        // every case the method returns whatever the superclass returns.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        else if (item.getItemId() == R.id.action_share_radio) {
            exportSnapshot();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh loop while the screen is hidden so it does not keep rescheduling in
        // the background.
        if (handler!=null) handler.removeCallbacks(refreshRunnable);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Static header text is set once per resume, not on every refresh tick.
        versionView.setText("EA " + MainActivity.appVariant + "  5.2.4.3" +
                "  Android " + Build.VERSION.RELEASE + "  " + MainActivity.systemInfo);
        versionView.append("\n"+Build.BRAND+"  "+Build.MODEL+"  "+Build.BOARD);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            versionView.append("\n" + MainActivity.socVendor + "  " + Build.SOC_MODEL);
        }

        // Re-read on every resume, so a phone permission granted in the meantime is picked up.
        updateSimInfo();

        // Permission states come from static flags in MainActivity, not from a check here. A
        // missing location or phone permission is coloured with colorPrimary, a missing
        // notification permission with errorColor.
        if (MainActivity.locationGranted)  {
            SpannableString ss1 = new SpannableString("Localisation exacte: OK");
            ss1.setSpan(new ForegroundColorSpan(okColor), 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            localisationView.setText(ss1);
        }
        else {
            SpannableString ss1 = new SpannableString("Localisation exacte: NON");
            ss1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            localisationView.setText(ss1);
        }

        if (MainActivity.phoneStateGranted)  {
            SpannableString ss1 = new SpannableString("\nTéléphone : OK");
            ss1.setSpan(new ForegroundColorSpan(okColor), 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            localisationView.append(ss1);
        }
        else {
            SpannableString ss1 = new SpannableString("\nTéléphone : NON");
            ss1.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            localisationView.append(ss1);
        }

        if (MainActivity.notificationsGranted)  {
            SpannableString ss1 = new SpannableString("\nNotification : OK");
            ss1.setSpan(new ForegroundColorSpan(okColor), 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            localisationView.append(ss1);
        }
        else {
            SpannableString ss1 = new SpannableString("\nNotification : NON");
            ss1.setSpan(new ForegroundColorSpan(errorColor), 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            localisationView.append(ss1);
        }

        // A new Handler replaces the previous one on each resume. onPause already removed the
        // callback from the old one, so only one refresh loop runs; if paused is set the loop
        // stays stopped.
        handler = new Handler(Looper.getMainLooper());
        if (!paused) handler.post(refreshRunnable);
    }


    /**
     * Runs on the main thread and only copies static state from Service_Radio into the views, so
     * it always shows whatever the service last stored.
     */
    private final Runnable refreshRunnable = new Runnable() {
        public void run() {

            //GPS
            if (Service_Radio.gpsLat == 0.0) {
                if (MainActivity.ecoMode) gpsStateView.setText("GPS_STATE : OFF (ECO)");
                else if (Service_Radio.gpsPaused) gpsStateView.setText("GPS_STATE : Idle");
                else gpsStateView.setText("GPS_STATE : Wait fix");
            }
            else {
                gpsStateView.setText("GPS_STATE : OK");
            }

            //P_APPROX
            if (Service_Radio.netAccuracy==Integer.MAX_VALUE) gpsStateView.append("\nP_APPROX  : Too old");
            else if (Service_Radio.netAccuracy==2147483646) gpsStateView.append("\nP_APPROX  : Imprécis");
            else if (Service_Radio.netAccuracy!=0) gpsStateView.append("\nP_APPROX  : Ø="+Service_Radio.netAccuracy+" m");
            else gpsStateView.append("\nP_APPROX  : Wait fix");

            //CELLULES
            if (Service_Radio.carrierText!=null)
                cellInfoView.setText(Service_Radio.carrierText);
            else
                cellInfoView.setText("cellInfoSg==null");
            if (Service_Radio.serviceStateText!=null)
                cellInfoView.append("\n\n"+Service_Radio.serviceStateText);
            if (Service_Radio.signalStrengthText!=null)
                cellInfoView.append("\n\n"+Service_Radio.signalStrengthText);

            speedView.setText(String.valueOf(Service_Radio.speed));

            // Self-rescheduling keeps the loop alive; removeCallbacks on the current handler is
            // the only way it stops.
            handler.postDelayed(this, refreshDelayMs);
        }
    };
}
