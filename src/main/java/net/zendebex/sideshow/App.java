package net.zendebex.sideshow;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Sets up crash reports before any screen runs, and makes the analytics tracker the screens
 * share. No report address is known, so ACRA only stores its reports.
 */
@ReportsCrashes(formKey = "")
public class App extends Application {

	public enum TrackerName {
		APP_TRACKER
	}

	private static Context mContext;
	private Tracker mTracker;

	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
		mContext = getApplicationContext();
	}

	/**
	 * The application context, for the parts that are not handed one.
	 */
	public static Context getContext() {
		return mContext;
	}

	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker(trackerId.name());
		}
		return mTracker;
	}
}
