/*
 * Shows a start screen that sends an analytics screen view, displays the installed version name
 * and opens MainActivity when the version A button is tapped.
 */
package net.zendebex.sideshow;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ABTestingActivity extends Activity {
	
	private static final String TAG = "ABTesting";
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ab);
        
        // Get tracker.
        Tracker t = ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
        // The screen name must be set before send so that the hit below is recorded under TAG.
        t.setScreenName(TAG);

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
        
    	TextView txtVersion = (TextView) findViewById(R.id.version);
    	// If the package lookup fails, the exception is swallowed and the version view keeps
    	// whatever text the layout gives it.
    	try {
    		PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    		txtVersion.setText("Version " + pInfo.versionName);
    	} catch (Exception e) {
    		
    	}
    	
    	Button versionAButton = (Button) findViewById(R.id.versionA);
    	versionAButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View view) {
    			// No extras are added, so MainActivity finds no autolaunch flag and shows its
    			// menu.
    			Intent intent = new Intent(ABTestingActivity.this, MainActivity.class);
				startActivity(intent);
    		}
    	});
	}

}
