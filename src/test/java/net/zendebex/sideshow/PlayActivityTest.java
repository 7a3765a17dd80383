/*
 * Runs PlayActivity against the local stream server, with "wifiOnly" off and topics 0, 10 and 17
 * saved before each test. The show is a series of tiles moved on by the main looper's clock: a
 * header tile with the topic name, then one tile per item with headline, blurb, source and scaled
 * image. Taps on the overlay read, go back, play on, skip, always skip and stop; counts go to
 * preferences as JSON arrays indexed by topic id ("clicks", "skips"), and "lastTopics" holds
 * recent topics newest first. play() builds the screen and waits for its stream; nextTile()
 * advances time and waits for a headline.
 */
package net.zendebex.sideshow;

import static net.zendebex.sideshow.TestSupport.field;
import static net.zendebex.sideshow.TestSupport.tap;
import static net.zendebex.sideshow.TestSupport.text;
import static net.zendebex.sideshow.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.android.volley.RequestQueue;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
	/**
	 * Headline of the first item in the News stream; ScreensTest uses it as well.
	 */
	static final String BRIDGE = "Harbour bridge reopens after repairs";
	App app = (App) RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Before
	public void setUp() throws Exception {
		TestSupport.start();
		prefs.edit().putBoolean("wifiOnly", false).putString("topics", "0,10,17").commit();
	}

	/**
	 * An intent that asks for one topic by id.
	 */
	static Intent topic(int topicId) {
		return new Intent(RuntimeEnvironment.getApplication(), PlayActivity.class).putExtra("topicId", topicId);
	}

	static PlayActivity play(Intent intent) throws Exception {
		// as in a new app process, no image fetch of an earlier test is under way
		Field loading = PlayActivity.class.getDeclaredField("mLoadingImage");
		loading.setAccessible(true);
		loading.set(null, false);
		// setup() runs the activity to resumed, which starts the stream load.
		PlayActivity play = Robolectric.buildActivity(PlayActivity.class, intent).setup().get();
		Stream stream = field(play, "stream");
		// mLoading turns false once the stream has loaded.
		waitFor(() -> !stream.mLoading);
		return play;
	}

	/** Lets the show run for the given time and waits for the headline. */
	static void nextTile(PlayActivity play, long seconds, String headline) throws Exception {
		// idleFor runs the tile changes due within that span; waitFor then lets background work
		// post its results back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		waitFor(() -> text(play, R.id.headline).equals(headline));
	}

	int lastTopic() throws Exception {
		// Index 0 of "lastTopics" is the topic picked most recently.
		return new JSONArray(prefs.getString("lastTopics", null)).getInt(0);
	}

	@Test
	public void playsTheTopicFromTheStandInOverItsScaledImage() throws Exception {
		// No "streamCache" extra, so the activity fetches the stream itself.
		PlayActivity play = play(topic(10));
		assertEquals("News", text(play, R.id.headline));
		// The first item follows the header after 3 s.
		nextTile(play, 3, BRIDGE);
		assertEquals("The harbour bridge reopened on Monday  after six months of work.", text(play, R.id.blurb));
		assertEquals("[citynews.example]", text(play, R.id.source));
		// 200x150 is scaled to 500x375 and centred on a 500x500 square
		Bitmap shown = TestSupport.<BitmapDrawable>field(play, "thisImage").getBitmap();
		assertEquals(500, shown.getWidth());
		assertEquals(500, shown.getHeight());
	}

	@Test
	public void detailsOverlayReadsGoesBackResumesPastRepeatsAndStops() throws Exception {
		// With the cached text the stream is parsed without fetching it.
		PlayActivity play = play(topic(10).putExtra("streamCache", TestSupport.cache("News")));
		nextTile(play, 3, BRIDGE);
		// At the default speed the next item comes 12 s later.
		nextTile(play, 12, "Council approves new park");
		// tap() sends only ACTION_UP, the event the app's touch listeners act on; a tap on the
		// headline pauses and shows the overlay.
		tap(play.findViewById(R.id.headline));
		assertEquals(View.VISIBLE, play.findViewById(R.id.buttons).getVisibility());
		assertEquals(View.VISIBLE, play.findViewById(R.id.back).getVisibility());

		tap(play.findViewById(R.id.read));
		// The "clicks" array is indexed by topic id, so index 10 counts News.
		assertEquals(1, new JSONArray(prefs.getString("clicks", null)).getInt(10));
		assertTrue(ShadowLog.getLogsForTag("Tracker").stream().anyMatch(l -> l.msg.contains("action=read")));
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		// The link of item 2 in the News stream.
		assertEquals("http://www.citynews.example/park", web.getStringExtra("url"));

		tap(play.findViewById(R.id.back));
		assertEquals(BRIDGE, text(play, R.id.headline));
		// playing on skips the two headlines already shown
		tap(play.findViewById(R.id.play));
		assertEquals(View.GONE, play.findViewById(R.id.buttons).getVisibility());
		// "Rail strike called off" is item 3, after the two already shown.
		waitFor(() -> text(play, R.id.headline).equals("Rail strike called off"));

		tap(play.findViewById(R.id.stop));
		assertTrue(play.isFinishing());
	}

	@Test
	public void skipCountsEverySkipAndAlwaysSkipKeepsThreeTopics() throws Exception {
		// Four topics, so "Always skip" can drop one and still leave three.
		prefs.edit().putString("topics", "0,10,13,17").commit();
		PlayActivity play = play(topic(10).putExtra("streamCache", TestSupport.cache("News")));
		nextTile(play, 3, BRIDGE);
		tap(play.findViewById(R.id.skip));
		assertEquals("Skipping News...", text(play, R.id.headline));
		assertEquals("Always skip", text(play, R.id.skiptopic));
		// The skip picks another topic and records it first in "lastTopics".
		int next = lastTopic();
		assertTrue("0,13,17".contains(String.valueOf(next)));
		// Only topic 10 has been skipped so far.
		assertEquals(1, new JSONArray(prefs.getString("skips", null)).getInt(10));

		// "Always skip" removes the current topic, 10, from the saved list.
		tap(play.findViewById(R.id.skiptopic));
		assertEquals("0,13,17", prefs.getString("topics", null));

		// This skip counts the topic now playing, not 10 again.
		tap(play.findViewById(R.id.skip));
		JSONArray skips = new JSONArray(prefs.getString("skips", null));
		assertEquals(1, skips.getInt(10));
		assertEquals(1, skips.getInt(next));
		// Three topics are left, so the removal is refused with a toast and the list stays.
		tap(play.findViewById(R.id.skiptopic));
		assertEquals("Already reached 3 topic minimum", ShadowToast.getTextOfLatestToast());
		assertEquals("0,13,17", prefs.getString("topics", null));
	}

	@Test
	public void imagesThatArriveAfterASkipAreNotKeptForTheNextTopic() throws Exception {
		PlayActivity play = play(topic(10).putExtra("streamCache", TestSupport.cache("News")));
		Stream stream = field(play, "stream");
		// a slow image host: the first tile's image and the next one's arrive after the skip
		RequestQueue queue = VolleySingleton.getInstance().getRequestQueue();
		AtomicInteger arrived = new AtomicInteger();
		RequestQueue.RequestFinishedListener<Object> counter = request -> arrived.incrementAndGet();
		// The listener counts each request the queue finishes.
		queue.addRequestFinishedListener(counter);
		// A stopped queue holds new requests unsent, so the image fetches wait until after the
		// skip.
		queue.stop();
		try {
			// Three seconds bring the first item on screen and queue its image.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			// The skip loads the next topic's stream while the images are still held.
			tap(play.findViewById(R.id.skip));
			waitFor(() -> !stream.mLoading);
			// The new stream has at least one item besides its header.
			assertTrue(stream.mCount > 1);
		} finally {
			// In finally, so a failing assertion does not leave the shared queue stopped for later
			// tests.
			queue.start();
		}
		// Waits for the two held image requests to finish.
		waitFor(() -> arrived.get() == 2);
		queue.removeRequestFinishedListener(counter);
		// Slots 1 and 2 of the new stream stay empty: the late images belonged to the old one.
		assertNull(stream.bitmaps.get(1));
		assertNull(stream.bitmaps.get(2));
	}

	@Test
	public void wifiOnlyWithoutWifiShowsTheMessageAndLoadsNothing() throws Exception {
		prefs.edit().putBoolean("wifiOnly", true).commit();
		// This test sets up no Wi-Fi network and requires Wi-Fi.
		PlayActivity play = Robolectric.buildActivity(PlayActivity.class, topic(10)).setup().get();
		assertTrue(text(play, R.id.headline).startsWith("Unable to detect Wifi."));
		// No stream is made, so nothing is fetched.
		assertNull(field(play, "stream"));
	}

	@Test
	public void clockTileAfterFiveMinutes() throws Exception {
		PlayActivity play = play(topic(10).putExtra("streamCache", TestSupport.cache("News")));
		nextTile(play, 3, BRIDGE);
		// the show measures play in wall-clock time: the last clock tile is moved 5 minutes back
		Field tileTime = PlayActivity.class.getDeclaredField("tileTime");
		tileTime.setAccessible(true);
		// The time goes back 5 min + 1 s, 301000 ms in all, so the gap is strictly over five
		// minutes.
		tileTime.set(play, tileTime.getLong(play) - 5 * 60 * 1000 - 1000);
		// The next tile change falls within 12 s and shows the clock instead of an item.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		// The clock tile shows hours, minutes and AM or PM, then on a second line two words, a
		// two-digit day, a comma and a four-digit year.
		assertTrue(text(play, R.id.headline).matches("\\d+:\\d\\d [AP]M\n\\w+ \\w+ \\d\\d, \\d{4}"));
	}

	@Test
	public void nextTopicLoadsAtTheEndOfTheStream() throws Exception {
		// Topic 13 gives a one-item stream, so its end comes quickly.
		prefs.edit().putString("topics", "0,13,17").commit();
		PlayActivity play = play(topic(13));
		nextTile(play, 3, "Comet visible this week");
		// Twelve more seconds run past the end, and a new topic is picked; 13 was just shown, so
		// it is 0 or 17.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		int next = lastTopic();
		assertTrue(next == 0 || next == 17);
		Stream stream = field(play, "stream");
		waitFor(() -> !stream.mLoading);
		// The new stream's header shows its topic name: 0 is Business, 17 is Tech.
		nextTile(play, 12, next == 0 ? "Business" : "Tech");
	}

	@Test
	public void latestInTheFirstMinutesOfTheHourWhenChosenAndNotRecent() throws Exception {
		// The default zone is JVM-wide, so it is saved and put back in finally.
		TimeZone zone = TimeZone.getDefault();
		int minute = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.MINUTE);
		// The offset always puts the local clock at five past the hour: at 20 minutes past in UTC
		// the zone is GMT-00:15, and 20 − 15 = 5.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT-00:%02d", (minute + 55) % 60)));
		try {
			// Topic 18 is among the saved ones, which the test name requires.
			prefs.edit().putString("topics", "0,13,18").commit();
			// No "topicId" extra, so the activity picks the topic itself.
			play(new Intent(app, PlayActivity.class));
			assertEquals(18, lastTopic());
			// shown just now: the picker draws another
			play(new Intent(app, PlayActivity.class));
			// With 18 now first in "lastTopics", the picker draws another topic.
			assertNotEquals(18, lastTopic());
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
