/*
 * Stand-in for Google Analytics' Tracker: each sent hit, with the screen name set last, is
 * written to the log under the tag "Tracker"; nothing leaves the machine.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private final String mTrackingId;
	private String mScreenName;

	Tracker(String trackingId) {
		mTrackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public void send(Map<String, String> params) {
		Log.i("Tracker", mTrackingId + " screen=" + mScreenName + " " + params);
	}
}
