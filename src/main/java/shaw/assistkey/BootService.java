/*
 * Receives boot broadcasts, including the quick-boot power-on action, and starts KeyService when
 * the start-on-boot setting is on. It checks only service_boot, not service_enable.
 */
package shaw.assistkey;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class BootService extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		Log.d("AssistKey", "bootservice");
		// Any other action is only logged.
		if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction()) ||
				"android.intent.action.QUICKBOOT_POWERON".equals(intent.getAction())) {
			Log.d("AssistKey BootService", "Receive boot completed");
			if(sharedPrefs.getBoolean("service_boot", false)) {
				Intent i = new Intent(context, KeyService.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startService(i);
			}
		}
	}

}
