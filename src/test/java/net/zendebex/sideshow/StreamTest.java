/*
 * Loads a Stream from the local server and checks how it parses a topic into parallel lists of
 * titles, ids, image URLs, links and descriptions. Index 0 of each list is a header row for the
 * topic, and mCount counts the items after it. The tests cover the gzipped and plain stream
 * formats, titles left out on a second load, the "Latest" topic drawing on myTopics, and moving on
 * to backup servers when hosts are down.
 */
package net.zendebex.sideshow;

import static net.zendebex.sideshow.TestSupport.waitFor;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreamTest {
	/**
	 * One Stream per test, built with a query prefix holding a uuid and version.
	 */
	Stream stream = new Stream("stream?u=u1&v=1.0&topic=");

	@Before
	public void setUp() throws Exception {
		TestSupport.start();
	}

	/**
	 * load() runs in the background; waitFor pumps the main looper until mLoading turns false.
	 */
	void load(String topic) throws Exception {
		stream.load(topic);
		waitFor(() -> !stream.mLoading);
	}

	@Test
	public void parsesTheGzippedStreamByItsRules() throws Exception {
		load("News");
		// a header row, then the items less a repeated title, a repeated link and one with no image
		assertEquals(Arrays.asList("News", "Harbour bridge reopens after repairs", "Council approves new park",
				"Rail strike called off", "Library extends opening hours", "Storm warning for the coast"), stream.titles);
		// Five items: six titles less the header.
		assertEquals(5, stream.mCount);
		// The header row has id 0.
		assertEquals(Arrays.asList(0, 101, 102, 105, 107, 108), stream.ids);
		// The header row has an empty image URL.
		assertEquals("", stream.imageUrls.get(0));
		assertEquals("http://www.citynews.example/park", stream.links.get(2));
		assertEquals("Plans include a lake & a playground.", stream.descriptions.get(2));
		// Long descriptions are cut to 400 characters plus "...", 403 in all.
		assertEquals(403, stream.descriptions.get(3).length());
		assertTrue(stream.descriptions.get(3).endsWith(" the nigh..."));
	}

	@Test
	public void readsPlainStreamAndSkipsTitlesSeenOnEarlierLoads() throws Exception {
		load("Science");
		assertEquals(1, stream.mCount);
		assertEquals("Comet visible this week", stream.titles.get(1));
		load("Science");
		// The second load has no new titles, so only the header row is left.
		assertEquals(0, stream.mCount);
		assertEquals(Arrays.asList("Science"), stream.titles);
	}

	@Test
	public void latestAsksForTheUsersTopics() throws Exception {
		// No activity runs here, so the topic names and the user's topics, 0 and 13, are set
		// directly.
		stream.mTopicsArray = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.topics);
		stream.myTopics = new String[] { "0", "13" };
		load("Latest");
		// "Latest" returns 4 items, among them items of both chosen topics.
		assertEquals(4, stream.mCount);
		assertTrue(stream.titles.contains("Markets close higher on trade hopes"));
		assertTrue(stream.titles.contains("Comet visible this week"));
	}

	@Test
	public void fallsBackToTheBackupServers() throws Exception {
		// after a load that worked, the failed fetch leaves nothing of it to parse
		load("News");
		// The app's HTTP goes through the proxy at this port, so changing it switches servers.
		String port = System.getProperty("http.proxyPort");
		// A second server, one port up, answering with the two named hosts down.
		Process down = TestSupport.start(TestSupport.PORT + 1, "stream1.streams.example", "stream3.streams.example");
		System.setProperty("http.proxyPort", String.valueOf(TestSupport.PORT + 1));
		try {
			// loading until the last backup has answered
			load("Tech");
			// The stream ends on the third backup server.
			assertEquals(Config.BACKUP3_URL, stream.mServer);
			assertEquals(3, stream.mCount);
		} finally {
			// Restored in finally, so later tests reach the main server again.
			System.setProperty("http.proxyPort", port);
			down.destroy();
		}
	}
}
