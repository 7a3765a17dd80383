package net.zendebex.sideshow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ChargingReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Each broadcast restarts the service, which restarts its sampling window.
		Intent mServiceIntent = new Intent(context, DisplayModeService.class);
        context.startService(mServiceIntent);
		
	}

}
