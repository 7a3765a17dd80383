/*
 * Samples the accelerometer for five seconds after each start and, if more than 80% of the
 * readings show the device not lying flat, opens the launch activity of a stored package with an
 * autolaunch extra. onStartCommand gets the sensors once, registers the listener once, builds the
 * launch intent from the LaunchSettings preferences and resets the window and counts.
 * onSensorChanged counts each reading and, on the first reading past the window's end, decides,
 * unregisters and stops the service.
 */
package net.zendebex.sideshow;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.util.Log;

public class DisplayModeService extends Service implements SensorEventListener {
	
	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
    private Sensor mProximity;
    private long start;
    private long end;
    /**
     * Length of the sampling window in milliseconds.
     */
    private long duration = 5000;
    /**
     * Floats, so the ratio in onSensorChanged is a floating-point division rather than an integer
     * one.
     */
    private float passes = 0, fails = 0;
    /**
     * Keeps a second start from registering the listener again while this instance is already
     * sampling.
     */
    private boolean mListening = false;
    private PackageManager packageManager;
    private String PREFS_NAME = "LaunchSettings";
    private Intent launchIntent = null; 
    
    @Override
    public void onCreate() {
        super.onCreate();
        packageManager = getApplicationContext().getPackageManager();
    }


	@Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // Sensors are looked up only on the first start of this service instance.
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) getSystemService(Service.SENSOR_SERVICE);
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);    
    	}


		if (! mListening) {
		    mListening = true;
		    mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    	}
		
		String packageName = "net.zendebex.sideshow";
		try {
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			
			if (settings != null) {	
				// Falls back to this app's own package when no name has been stored.
				packageName = settings.getString("packageName", "net.zendebex.sideshow");
			}
		}
		catch (Exception e) {
			Log.e("DisplayModeService", e.getMessage());
		}


		// The intent is rebuilt on every start, so a changed packageName takes effect at the next
		// start.
		launchIntent = packageManager.getLaunchIntentForPackage(packageName);
		launchIntent.putExtra("autolaunch", true);


		// Every start restarts the window, and its counts: end = start + 5000 ms.
		start = System.currentTimeMillis();
		end = start + duration;
		passes = fails = 0;
		
		return START_STICKY;
    }
	
	@Override
	public void onDestroy() {
		mSensorManager.unregisterListener(this);
	}
	

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}


	@Override
	public void onSensorChanged(SensorEvent event) {
		long now = System.currentTimeMillis();
    	
		float x = Math.abs(event.values[0]);
		float y = Math.abs(event.values[1]);
		float z = Math.abs(event.values[2]);

    	// Count readings where the device is not lying flat
    	if (Math.abs(z) < 6) {
			passes++;
		}
    	else {
    		fails++;
    	}
    	
    	// Check if the stream should be launched   	
    	if (now > end) {
    		// The divisor is at least 1 because the current reading was just counted. For example,
    		// 45 passes and 5 fails give 0.9 and launch; 40 and 10 give exactly 0.8 and do not,
    		// since the test is strict.
    		float passFailRatio = passes / (passes + fails);

    		if (passFailRatio > 0.80) {
    			getBaseContext().startActivity(launchIntent);
    		}

    		// Stopping also runs onDestroy, which unregisters the listener a second time.
    		mSensorManager.unregisterListener(this);
            stopSelf();
    	}


	}

}
