/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry here serves.
 * It makes trackers that write each hit to the log; nothing leaves the machine.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics mInstance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new GoogleAnalytics();
		}
		return mInstance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
