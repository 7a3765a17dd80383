/*
 * Covers the settings, debug, article and A/B screens, and checks that saved settings change
 * playback. The settings test saves the non-default choices, reads them back in a new screen, then
 * plays News to see the dark text colour, the slide animation and a 24 s tile interval. The debug
 * test seeds stats, some of them invalid, and checks the listed recent topics, odds, clicks and
 * skips before turning debug mode on and resetting. screen() builds an activity to resumed;
 * started() pops the next started activity's class name, or null.
 */
package net.zendebex.sideshow;

import static net.zendebex.sideshow.PlayActivityTest.BRIDGE;
import static net.zendebex.sideshow.PlayActivityTest.nextTile;
import static net.zendebex.sideshow.PlayActivityTest.play;
import static net.zendebex.sideshow.PlayActivityTest.topic;
import static net.zendebex.sideshow.TestSupport.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageSwitcher;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	App app = (App) RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	<T extends Activity> T screen(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Each listed button must be checked.
	 */
	static void assertChecked(Activity screen, int... ids) {
		for (int id : ids)
			assertTrue(((CompoundButton) screen.findViewById(id)).isChecked());
	}

	String started() {
		Intent next = shadowOf(app).getNextStartedActivity();
		// Null when no activity was started, so tests can assert nothing opened.
		return next == null ? null : next.getComponent().getClassName();
	}

	@Test
	public void settingsShowAndSaveTheChoicesThatPlaybackApplies() throws Exception {
		// A null intent: the screens here read only preferences.
		SettingsActivity settings = screen(SettingsActivity.class, null);
		// The version name from the app.
		assertEquals("Version 1.0", text(settings, R.id.version));
		// With empty preferences the defaults are fade, light, Wi-Fi only and medium speed, with
		// autolaunch off.
		assertChecked(settings, R.id.radioFade, R.id.radioLight, R.id.radioWifi, R.id.radioMedium);
		assertFalse(((CompoundButton) settings.findViewById(R.id.autolaunch)).isChecked());
		// One alternative per group, plus the autolaunch checkbox, which a click turns on.
		int[] choices = { R.id.radioSlide, R.id.radioDark, R.id.radioData, R.id.radioSlow, R.id.autolaunch };
		for (int id : choices)
			settings.findViewById(id).performClick();
		// Save writes the choices and closes the screen.
		settings.findViewById(R.id.save).performClick();
		assertTrue(settings.isFinishing());
		assertEquals("slide", prefs.getString("transition", null));
		assertEquals("dark", prefs.getString("theme", null));
		// The "data" choice stores "wifiOnly" as false; the default of true makes a missing key
		// fail.
		assertFalse(prefs.getBoolean("wifiOnly", true));
		assertEquals("slow", prefs.getString("speed", null));
		assertTrue(prefs.getBoolean("autolaunch", false));
		// A fresh screen must show the saved choices checked.
		assertChecked(screen(SettingsActivity.class, null), choices);

		// The server is started only here, since the settings part needs none.
		TestSupport.start();
		PlayActivity play = play(topic(10).putExtra("streamCache", TestSupport.cache("News")));
		// The dark theme draws headlines in #CCCCCC.
		assertEquals(Color.parseColor("#CCCCCC"), ((TextView) play.findViewById(R.id.headline)).getCurrentTextColor());
		// The slide transition uses a TranslateAnimation.
		assertTrue(((ImageSwitcher) play.findViewById(R.id.switcher)).getInAnimation() instanceof TranslateAnimation);
		// Once the first item shows, the last task scheduled on the main looper is the next tile
		// change, due 24000 ms from now within 1000 ms.
		nextTile(play, 3, BRIDGE);
		// the next tile is due in 24 s, not 12
		assertEquals(24000, shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis()
				- SystemClock.uptimeMillis(), 1000);
	}

	@Test
	public void settingsOpenTopicsAndTheDebugScreenOnTheThirdLongPress() {
		SettingsActivity settings = screen(SettingsActivity.class, null);
		settings.findViewById(R.id.topics).performClick();
		assertEquals(TopicsActivity.class.getName(), started());
		View version = settings.findViewById(R.id.version);
		version.performLongClick();
		version.performLongClick();
		// A short click between long presses does not reset their count.
		version.performClick();
		assertNull(started());
		version.performLongClick();
		// The third long press opens the debug screen.
		assertEquals(DebugActivity.class.getName(), started());
	}

	@Test
	public void debugScreenListsTheStatsSavesDebugModeAndResets() throws Exception {
		// Topics 0, 10 and 13; "lastTopics" holds 10 and an empty slot; "clicks" gives index 0,
		// Business, a count of 8; "skips" is not valid JSON.
		prefs.edit().putString("topics", "0,10,13").putString("lastTopics", "[10,-1]").putString("clicks", "[8]")
				.putString("skips", "not a list").commit();
		DebugActivity debug = screen(DebugActivity.class, null);
		String shown = text(debug, R.id.debug);
		// 10 is listed as News and −1 as "[none]".
		assertTrue(shown, shown.contains("Last 7 Topics:\nNews\n[none]\n"));
		// News, shown last, gets 0%; 56% and 43% fit weights of 13 and 10 out of 23 cut to whole
		// percents, 13/23 = 56.5%.
		assertTrue(shown, shown.contains("Business: 56%\nNews: 0%\nScience: 43%\n"));
		assertTrue(shown, shown.contains("Topic Clicks:\nBusiness: 8\n"));
		// The invalid "skips" text is read as no skips.
		assertTrue(shown, shown.contains("Topic Skips:\nBusiness: 0\n"));
		debug.findViewById(R.id.radioOn).performClick();
		debug.findViewById(R.id.save).performClick();
		assertTrue(prefs.getBoolean("debug", false));
		assertTrue(debug.isFinishing());

		// Reset removes the "clicks", "skips" and "lastTopics" keys.
		screen(DebugActivity.class, null).findViewById(R.id.reset).performClick();
		assertFalse(prefs.contains("clicks") || prefs.contains("skips") || prefs.contains("lastTopics"));

		TestSupport.start();
		prefs.edit().putBoolean("wifiOnly", false).commit();
		PlayActivity play = play(topic(10).putExtra("streamCache", TestSupport.cache("News")));
		nextTile(play, 3, BRIDGE);
		// Debug mode shows the tile index, the topic and the item id; 101 is the first News item.
		assertTrue(text(play, R.id.debug).contains("index=1 | News | id=101"));
	}

	@Test
	public void articleViewLoadsTheUrlAndShowsANoticeWhenItFails() {
		String url = "http://www.citynews.example/park";
		WebActivity web = screen(WebActivity.class, new Intent().putExtra("url", url));
		WebView view = web.findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(view);
		assertEquals(url, shadow.getLastLoadedUrl());
		View progress = web.findViewById(R.id.pbHeaderProgress);
		assertEquals(View.VISIBLE, progress.getVisibility());
		// Error code −2 makes the client load its notice page through loadData.
		shadow.getWebViewClient().onReceivedError(view, -2, "no route", url);
		// the data goes in a data: URL, which a '#' would cut short
		assertTrue(Uri.parse("data:text/html," + shadow.getLastLoadData().data).getSchemeSpecificPart()
				.contains("Unable to connect to the server"));
		// Finishing the page hides the progress bar.
		shadow.getWebViewClient().onPageFinished(view, url);
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void abScreenShowsTheVersionAndOpensTheHomeScreen() {
		ABTestingActivity ab = screen(ABTestingActivity.class, null);
		assertEquals("Version 1.0", text(ab, R.id.version));
		ab.findViewById(R.id.versionA).performClick();
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// Unlike the charging launch, the A/B screen opens home without the "autolaunch" extra.
		assertFalse(home.hasExtra("autolaunch"));
	}
}
