/*
 * Re-broadcasts an incoming intent's "insert" and "sqlId" extras under an action chosen from their
 * values.
 */
package fr.welvaro.enb4g;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BroadcastReceiver_Update_Log extends BroadcastReceiver {

    private final String logTag = "[EA] BroadcastRecvr Log";

     @Override
    public void onReceive(Context context, Intent intent) {
        final String action = "UPDATE_LOG";
        int sqlId = intent.getIntExtra("sqlId", -1);
        boolean insert = intent.getBooleanExtra("insert", false);

        Intent localIntent = new Intent();
        // With insert false, sqlId -1 (also the default when the extra is missing) maps to
        // "STUMBLER" and -2 maps to "STUMBLER_UPDATE". Every other combination goes out as
        // "UPDATE_LOG".
        if (!insert && sqlId == -1) {
            localIntent.setAction("STUMBLER");
        } else if (!insert && sqlId == -2) {
            localIntent.setAction("STUMBLER_UPDATE");
        } else {
            localIntent.setAction(action);
        }
        localIntent.putExtra("insert", insert);
        localIntent.putExtra("sqlId", sqlId);
        context.sendBroadcast(localIntent);

    }
}
