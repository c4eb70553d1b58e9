/*
 * Relays the integer "cmd" extra from an incoming broadcast into a new "RADIO_INSTR" broadcast.
 */
package fr.welvaro.enb4g;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BroadcastReceiver_Radio extends BroadcastReceiver {

	private final String logTag = "[EA] BroadcastRecvr Rad";
  
	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra is forwarded as -1, not dropped.
		int tnum = intent.getIntExtra("cmd", -1);  

		Intent localIntent = new Intent();
		localIntent.setAction("RADIO_INSTR");
		localIntent.putExtra("cmd", tnum);		
		context.sendBroadcast(localIntent);				
	}
}
