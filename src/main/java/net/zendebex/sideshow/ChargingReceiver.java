package net.zendebex.sideshow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class ChargingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only with Autolaunch on in Settings. Each broadcast restarts the service, which restarts
		// its sampling window.
		if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("autolaunch", false))
			return;
		Intent mServiceIntent = new Intent(context, DisplayModeService.class);
        context.startService(mServiceIntent);
		
	}

}
