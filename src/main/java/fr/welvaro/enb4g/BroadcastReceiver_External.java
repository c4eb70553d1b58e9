/*
 * Lets other apps or automation tools control the radio service and trace recording through
 * broadcast actions. onReceive compares the intent action with four fixed strings: start goes
 * through startRadioService, stop calls stopService on Service_Radio, and the two trace actions
 * set the static MainActivity.recordTraces flag. A start is refused with a toast when the service
 * already runs or when fine location or phone state permission is missing. Otherwise the start
 * call is chosen by API level.
 */
package fr.welvaro.enb4g;

import android.Manifest;
import android.app.ForegroundServiceStartNotAllowedException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import java.util.Objects;

/**
 * Pour lancer ou stopper le service radio depuis d'autres applications ou automates
 */
public class BroadcastReceiver_External extends BroadcastReceiver {
    private final String tag = "[EA] EXT BroadcastR";

    public void startRadioService(Context context){
        if (MainActivity.isServiceRunning(context)) {
            Log.v(tag, "Service Radio déjà actif");
            Toast.makeText(context, "Service Radio déjà actif", Toast.LENGTH_SHORT).show();
            return;
        }

        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(tag, "Permission non accordée: ACCESS_FINE_LOCATION");
            Toast.makeText(context, "Erreur: Permission GPS non accordée", Toast.LENGTH_LONG).show();
            return;
        }
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Log.e(tag, "Permission non accordée: READ_PHONE_STATE");
            Toast.makeText(context, "Erreur: Permission Téléphone non accordée", Toast.LENGTH_LONG).show();
            return;
        }

        Intent serviceIntent = new Intent(context, Service_Radio.class);
        // Below API 26 a plain startService is used; from 26 a foreground start is required. From
        // 31 the system can refuse it while the app is in the background, throwing the exception
        // caught below.
        if (Build.VERSION.SDK_INT < 26)                                      context.startService(serviceIntent);
        else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)     context.startForegroundService(serviceIntent);
        else { // API >= 31
            try {
                context.startForegroundService(serviceIntent);
            }
            catch (ForegroundServiceStartNotAllowedException e) {
                e.printStackTrace();
                Toast.makeText(context, "Activité en arrière-plan désactivé dans les paramètres de la batterie", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Objects.equals accepts an intent with no action; such an intent matches no branch and is
        // ignored.
        if (Objects.equals(intent.getAction(), "fr.welvaro.enb4g.SERVICE_START")) {
            startRadioService(context);
        }
        else if (Objects.equals(intent.getAction(), "fr.welvaro.enb4g.SERVICE_STOP")) {
            Intent i = new Intent(context, Service_Radio.class);
            context.stopService(i);
        }
        else if (Objects.equals(intent.getAction(), "fr.welvaro.enb4g.RECORD_TRACES_ON")) {
            // The toast shows only on an actual change, so repeated ON or OFF broadcasts stay
            // silent.
            if (!MainActivity.recordTraces) {
                Toast.makeText(context, "Traces ON", Toast.LENGTH_SHORT).show();
                MainActivity.recordTraces = true;
            }
        }
        else if (Objects.equals(intent.getAction(), "fr.welvaro.enb4g.RECORD_TRACES_OFF")) {
            if (MainActivity.recordTraces) {
                Toast.makeText(context, "Traces OFF", Toast.LENGTH_SHORT).show();
                MainActivity.recordTraces = false;
            }
        }
    }
}
