/*
 * Sends one analytics event per call, with category "usage", the given action and a label built by
 * joining fields with "|". The fields are Unix time in seconds, the device's UTC offset, the
 * stored uuid, the app version name and the topic, then the headline and link when they are
 * non-null.
 */
package net.zendebex.sideshow;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class Track {
	
	public static void record(Activity act, String action, String topic, String headline, String link)
	{
		String s = "";
		
		long time = System.currentTimeMillis() / 1000L;
		try
		{
			s += String.valueOf(time);
		}
		catch(Exception e) {}
		
		s += "|" + timeZone();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
		// A missing uuid is appended as the text "null", and so is a null topic.
		String uuid = prefs.getString("uuid", null);
		s += "|" + uuid;
		
		try
		{
			PackageInfo pInfo = act.getPackageManager().getPackageInfo(act.getPackageName(), 0);		
			s += "|" + pInfo.versionName;
		}
		catch(Exception e)
		{
			// An empty field keeps later fields in their place when the version lookup fails.
			s += "|";	
		}
		
		s += "|" + topic;
		
		if(headline != null)
		{
			s += "|" + headline;
		}
		
		if(link != null)
		{
			s += "|" + link;
		}
		
		Tracker t = ((App) act.getApplication()).getTracker(App.TrackerName.APP_TRACKER);
		t.send(new HitBuilders.EventBuilder()
				.setCategory("usage")
				.setAction(action)
				.setLabel(s)
				.build());
	}
	
	public static String timeZone()
	{
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
		SimpleDateFormat timeZoneFormatter = new SimpleDateFormat("Z", Locale.US);
		String timeZone = timeZoneFormatter.format(cal.getTime());
		// Only the instant comes from the GMT calendar; the formatter uses the default zone, so
		// "+0530" becomes "+05:30".
		return timeZone.substring(0, 3) + ":" + timeZone.substring(3, 5);
	}
}
