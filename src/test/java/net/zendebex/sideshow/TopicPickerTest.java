/*
 * Tests TopicPicker on its own. It gets skip and click counts indexed by topic id, a list of the
 * seven last topics newest first with −1 for empty slots, and the user's topics as id strings.
 * getNextTopic() draws a topic and listOdds() lists each user topic's chance as a whole percent
 * with "<br/>" after each. The tests check that recent topics are left out, how clicks and skips
 * weigh, and that a single topic is picked even right after it was shown.
 */
package net.zendebex.sideshow;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TopicPickerTest {
	/**
	 * 19 slots, one per topic id, as in the topic list.
	 */
	int[] skips = new int[19];
	int[] clicks = new int[19];
	/**
	 * News (10) was shown last and Business (0) before it; the other five slots are empty.
	 */
	ArrayList<Integer> last = new ArrayList<Integer>(Arrays.asList(10, 0, -1, -1, -1, -1, -1));

	TopicPicker picker(String... myTopics) {
		return new TopicPicker(RuntimeEnvironment.getApplication(), skips, clicks, last, myTopics);
	}

	@Test
	public void picksOnlyTheUsersTopicsOutsideTheRecentWindow() {
		// four topics keep the last two out
		TopicPicker picker = picker("0", "10", "13", "17");
		// Two hundred draws must all avoid 0 and 10.
		for (int i = 0; i < 200; i++) {
			int topic = picker.getNextTopic();
			assertTrue(String.valueOf(topic), topic == 13 || topic == 17);
		}
	}

	@Test
	public void oddsWeighClicksOverSkipsAndLeaveTheLastTopicOut() {
		clicks[0] = 8;
		skips[0] = 1;
		skips[13] = 20;
		// Only 10 stays recent, so Business may be drawn again.
		last.set(1, -1);
		// weights 13, 0 (shown last), 4 and 10
		assertEquals("Business: 48%<br/>News: 0%<br/>Science: 14%<br/>Tech: 37%<br/>",
				picker("0", "10", "13", "17").listOdds());
	}

	@Test
	public void aLoneTopicLeftAfterAlwaysSkipsIsPickedAgainRightAfterItWasShown() {
		TopicPicker picker = picker("10");
		// Topic 10 was just shown, yet it is the only choice left.
		assertEquals(10, picker.getNextTopic());
		assertEquals("News: 100%<br/>", picker.listOdds());
	}
}
