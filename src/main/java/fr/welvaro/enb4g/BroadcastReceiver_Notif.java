/*
 * Handles a "STOP_ACTION" broadcast by clearing MainActivity.running, stopping Service_Radio and
 * then broadcasting "ACTION_CLOSE". Any other action, including a null one, is ignored.
 */
package fr.welvaro.enb4g;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Objects;

public class BroadcastReceiver_Notif extends BroadcastReceiver {

	private final String logTag = "[EA] BroadcastRecvr";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
				
		if (Objects.equals(action, "STOP_ACTION")) {
			// The flag is cleared before the service is stopped and before the close broadcast
			// goes out.
			MainActivity.running = false;

			Intent radioIntent = new Intent(context, Service_Radio.class);
			context.stopService(radioIntent);
			
			Intent localIntent = new Intent();			
			localIntent.setAction("ACTION_CLOSE");				
			context.sendBroadcast(localIntent);

		}
	}
}
