/*
 * Tests the home screen against the local stream server, which setUp starts before each test.
 * Opened from the launcher intent with Wi-Fi connected, it shows its buttons, stores a "uuid"
 * preference and preloads a stream whose header title is "News". The Watch button leads to
 * TopicsActivity with "first" set while no topics are saved, and otherwise to PlayActivity with a
 * "topicId" from the saved list and the preloaded stream text as "streamCache". Screen views are
 * checked through the "Tracker" log tag.
 */
package net.zendebex.sideshow;

import static net.zendebex.sideshow.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ImageView;

import org.acra.ACRA;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The same application and default preferences the app reads, so values set here reach the
	 * screens.
	 */
	App app = (App) RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void setUp() throws Exception {
		TestSupport.start();
	}

	MainActivity home(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	Intent started() {
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void launcherStartsHomeScreenThatPreloadsNewsOnWifiOnFirstRun() throws Exception {
		// A connected Wi-Fi network, so the home screen preloads the stream.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		// The activity is resolved from the manifest's launcher entry rather than named, so the
		// manifest is checked too.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity home = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();

		assertEquals("Watch", ((Button) home.findViewById(R.id.play)).getText().toString());
		assertNotNull(((ImageView) home.findViewById(R.id.menu)).getBackground());
		assertNotNull(((ImageView) home.findViewById(R.id.settings)).getDrawable());
		// The first run stores a "uuid" preference.
		assertNotNull(prefs.getString("uuid", null));
		Stream stream = ((MainActivity) home).stream;
		// The preload runs in the background; waitFor pumps the main looper until items arrive.
		waitFor(() -> stream.mCount > 0);
		// Index 0 of the titles is the header row holding the topic name.
		assertEquals("News", stream.titles.get(0));
		// screen views go through the analytics stand-in, and crash reports are set up
		assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("screen=MainActivity"));
		assertNotNull(ACRA.getErrorReporter());
	}

	@Test
	public void watchOpensTopicChoiceWhileNoTopicsAreSaved() {
		// No extras and no saved topics.
		home(new Intent()).findViewById(R.id.play).performClick();
		Intent next = started();
		assertEquals(TopicsActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("first", false));
	}

	@Test
	public void watchOpensPlaybackWithThePreloadedStream() throws Exception {
		// Saved topics and "wifiOnly" off let the preload run and Watch go to playback.
		prefs.edit().putString("uuid", "u1").putString("topics", "0,10,17").putBoolean("wifiOnly", false).commit();
		MainActivity home = home(new Intent());
		// Watch is pressed only after the preload has items, so the intent carries a filled cache.
		waitFor(() -> home.stream.mCount > 0);
		home.findViewById(R.id.play).performClick();
		Intent next = started();
		assertEquals(PlayActivity.class.getName(), next.getComponent().getClassName());
		// The topic is drawn at random, so the test only checks it is one of the saved ones.
		assertTrue("0,10,17".contains(String.valueOf(next.getIntExtra("topicId", -1))));
		// The preloaded text is passed on unchanged.
		assertEquals(home.stream.textstream, next.getStringExtra("streamCache"));
	}
}
