/*
 * Tests the topic choice screen, which shows one checkbox per topic id, 19 in all, in
 * layout_boxes. With "first" set, every box but 12 starts ticked; saving then stores the ticked
 * ids and opens PlayActivity on News with the "streamCache" extra passed through. Opened without
 * "first", it ticks the saved topics and only saves and closes. Fewer than three ticked boxes give
 * a toast, and nothing is saved or started.
 */
package net.zendebex.sideshow;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TopicsActivityTest {
	App app = (App) RuntimeEnvironment.getApplication();
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	TopicsActivity topics(Intent intent) {
		return Robolectric.buildActivity(TopicsActivity.class, intent).setup().get();
	}

	static LinearLayout boxes(TopicsActivity topics) {
		return topics.findViewById(R.id.layout_boxes);
	}

	@Test
	public void firstRunSaveWithNewsStartsPlaybackOfNewsWithTheCache() throws Exception {
		TestSupport.start();
		// The stream text as the home screen would preload it.
		String cache = TestSupport.cache("News");
		TopicsActivity topics = topics(new Intent().putExtra("first", true).putExtra("streamCache", cache));
		topics.findViewById(R.id.save).performClick();

		// Box 12 starts unticked, so it is missing from the saved list.
		assertEquals("0,1,2,3,4,5,6,7,8,9,10,11,13,14,15,16,17,18", prefs.getString("topics", null));
		Intent play = shadowOf(app).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		// First-run playback starts on News, id 10.
		assertEquals(10, play.getIntExtra("topicId", -1));
		assertEquals(cache, play.getStringExtra("streamCache"));
		assertTrue(topics.isFinishing());
	}

	@Test
	public void fewerThanThreeTickedShowsToastAndSavesNothing() {
		TopicsActivity topics = topics(new Intent().putExtra("first", true));
		// Unticking from box 2 on leaves boxes 0 and 1, two topics.
		for (int i = 2; i < boxes(topics).getChildCount(); i++)
			((CheckBox) boxes(topics).getChildAt(i)).setChecked(false);
		topics.findViewById(R.id.save).performClick();

		assertEquals("Please select at least 3 topics", ShadowToast.getTextOfLatestToast());
		// Preferences start empty in each test, so null means nothing was written.
		assertNull(prefs.getString("topics", null));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(topics.isFinishing());
	}

	@Test
	public void fromSettingsTicksTheSavedTopicsAndSavesTheTickedOnes() {
		// The list the screen reads to tick its boxes.
		prefs.edit().putString("topics", "1,2,3").commit();
		TopicsActivity topics = topics(new Intent());
		assertEquals(19, boxes(topics).getChildCount());
		// Boxes are in topic-id order, so box 1 is topic 1.
		assertEquals("Defense", ((CheckBox) boxes(topics).getChildAt(1)).getText().toString());
		assertTrue(((CheckBox) boxes(topics).getChildAt(3)).isChecked());
		assertFalse(((CheckBox) boxes(topics).getChildAt(4)).isChecked());
		((CheckBox) boxes(topics).getChildAt(5)).setChecked(true);
		topics.findViewById(R.id.save).performClick();

		// The ticked ids are saved in ascending order, with 5 added after 3.
		assertEquals("1,2,3,5", prefs.getString("topics", null));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(topics.isFinishing());
	}
}
