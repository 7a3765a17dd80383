/*
 * Runs a full-screen slideshow of headline tiles with images for one topic at a time, and moves on
 * to another topic when the current one runs out. onCreate reads preferences and the saved
 * per-topic counts, chooses a starting topic, loads it into a Stream, wires the touch listeners
 * and posts a PlayStream runnable. That runnable then re-posts itself on the image switcher every
 * 12 or 24 seconds. Each cycle advances mIndex, shows a tile from a cached or freshly fetched
 * bitmap through showTile, prefetches the next bitmap on the Volley queue, and calls nextTopic and
 * loadStream when the stream is used up. The listeners, the Volley callbacks and the runnable all
 * share play, mIndex, startTime and stream, and a tap pauses rotation to reveal the blurb, the
 * read link and the buttons.
 */
package net.zendebex.sideshow;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.acra.ACRA;
import org.json.JSONArray;

/**
 * Acts as the ViewFactory for its own ImageSwitcher, so makeView builds the views that tiles are
 * drawn into.
 */
public class PlayActivity extends Activity implements
		ViewSwitcher.ViewFactory {

	/*
	 * index of the current tile in the stream
	 */
	private int mIndex = 1;
	/**
	 * Set true at the start of every PlayStream cycle and cleared only when a cycle throws out of
	 * its outer handler.
	 */
	boolean isRunning = false;
	/**
	 * Index into mTopicsArray of the topic now playing; -1 means none has been chosen yet, and
	 * onCreate then asks nextTopic for one.
	 */
	private int topicId = -1;
	/**
	 * Titles already shown, compared against upcoming titles so repeats are skipped; showTile caps
	 * it at 50 to 150 entries depending on how many topics are enabled.
	 */
	private ArrayList<String> lastTitles = new ArrayList<String>();
	/**
	 * Time the last tile was shown; zero disables the 90-second stall check in PlayStream, and
	 * tapDetails sets it to zero.
	 */
	private long startTime = 0;
	private long endTime = 0;
	/**
	 * Session start, used only for the minutes figure in the debug line.
	 */
	private long startSession = 0;
	/**
	 * Time of the last clock tile (or launch); a clock tile replaces the next image once more than
	 * five minutes have passed.
	 */
	private long tileTime = 0;
	int afterNext = 0;
	/**
	 * Slot that PlayStream prefetches, always computed as mIndex + 1.
	 */
	int nextIndex = 0;
	private boolean firstTopic = true;
	/**
	 * Guards against starting a second direct image request while one is still pending; both
	 * Volley callbacks clear it.
	 */
	private static boolean mLoadingImage = false;
	private static boolean mLoadingCache1 = false;
	/**
	 * Optional intent extra; when it is present and not empty it is handed to Stream.loadCache
	 * instead of fetching the first topic.
	 */
	private String streamCache;
	/**
	 * Counts showTile calls, used only in the debug line.
	 */
	private int tileCount = 0;
	/**
	 * Seconds since startTime, recomputed near the end of each cycle and also used to give up on
	 * an empty stream after 15 seconds.
	 */
	private long elapsed = 0;
	boolean tapOverlay = false;
	/**
	 * Topic that the last skip left, and the one that "Always skip" removes from myTopics.
	 */
	int skipTopicId = 0;
	/**
	 * False for the intro tile and the clock tile, so tapDetails does not open the details overlay
	 * over them.
	 */
	private boolean tappable = true;
	/**
	 * Checked once in onCreate; when Wi-Fi is absent and wifiOnly is on, no stream is loaded and a
	 * message tile is shown instead.
	 */
	private boolean hasWifi = false;
	private boolean wifiOnly = false;

	/*
	 * UI
	 */
	private LinearLayout buttons;
	private LinearLayout read_row;
	/**
	 * fadeIn is also used by showTile and showLocalTile for the overlay; the slide animations are
	 * loaded only when the transition preference is "slide".
	 */
	private Animation fadeIn;
	private Animation fadeOut;
	private Animation slideIn;
	private Animation slideOut;
	private Button stopicon;
	private Button playicon;
	private Button skipicon;
	private Button skiptopicicon;
	private Button backicon;
	private TextView txtHeadline;
	private TextView txtBlurb;
	private TextView txtRead;
	private TextView txtSource;
	private TextView txtDebug;

	/*
	 * Stream
	 */
	private RequestQueue mRequestQueue;
	/**
	 * Holds parallel lists indexed by mIndex (titles, links, descriptions, imageUrls, ids,
	 * bitmaps) plus mCount and an error flag; loadStream reloads it for each topic, and it is set
	 * to null when play is stopped.
	 */
	private Stream stream;
	/**
	 * The single rotation runnable: first posted on mHandler, then re-posted on mSwitcher by its
	 * own run.
	 */
	private PlayStream playstream;
	/**
	 * Used for the first delayed post and for removing callbacks; set to null when the stop button
	 * is used.
	 */
	private Handler mHandler;
	private static final String TAG = "PlayActivity";
	/**
	 * True while tiles rotate; set false by a tap on a tile and by onPause and onStop, and a cycle
	 * run while it is false does nothing and does not re-post.
	 */
	private boolean play = true;
	private ImageSwitcher mSwitcher;
	private BitmapDrawable thisImage;
	/**
	 * Name of the current topic, normally mTopicsArray[topicId]; it is also what the headline
	 * shows while a topic starts.
	 */
	private String topic = "startups";
	/**
	 * Recent topic ids, newest first, capped at seven by saveLastTopics and persisted as JSON
	 * under "lastTopics"; nextTopic reads positions 0 to 6.
	 */
	private ArrayList<Integer> lastTopics = new ArrayList<Integer>();
	private RelativeLayout overlay;
	private SharedPreferences prefs;
	private String theme = "";
	private String speed = "";
	private String transition = "";
	/**
	 * Delays in milliseconds between cycles: 24 s for the "slow" speed and 12 s for any other
	 * value.
	 */
	private static final int INTERVAL_SLOW = 24000;
	private static final int INTERVAL_MEDIUM = 12000;
	/**
	 * mVersion and uuid go into the stream query prefix built in onCreate.
	 */
	private String mVersion;
	private String uuid;
	/**
	 * Topic names from resources; a topic's position in this array is its id everywhere else.
	 */
	private String[] mTopicsArray;
	/**
	 * Per-topic skip and read-click counts, aligned with mTopicsArray and persisted as JSON arrays
	 * under "skips" and "clicks".
	 */
	private int[] topicSkips;
	private int[] topicClicks;
	/**
	 * Enabled topic ids as strings, parsed from the comma-separated "topics" preference; when that
	 * preference is empty, every index is enabled.
	 */
	String[] myTopics;
	/**
	 * Link of the tile on screen, opened in WebActivity when the read link is tapped.
	 */
	private String mUrl;

	/*
	 * Image sizes
	 */
	private static final int MIN_WIDTH = 80;
	/**
	 * A direct fetch rejects images smaller than MIN_WIDTH on either side; images under
	 * SMALL_WIDTH on either side are scaled up to SCALED_WIDTH wide before display.
	 */
	private static final int SMALL_WIDTH = 300;
	private static final int SCALED_WIDTH = 500;

	/*
	 * Debug mode
	 */
	private static boolean debug = false;
	
	/*
	 * Auto-test topic, leave blank for no testing
	 */
	private static final String TEST_TOPIC = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the window throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Initialize main layout
		startTime = System.currentTimeMillis();
		// The session and clock timers start at launch, so the first clock tile can appear once
		// five minutes have passed.
		startSession = startTime;
		tileTime = startTime;

		// Get tracker.
	    Tracker t = ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
	    // Set screen name.
	    t.setScreenName(TAG);
	    // Send a screen view.
	    t.send(new HitBuilders.AppViewBuilder().build());

		setContentView(R.layout.activity_play);
		// Keeps the display awake while the slideshow runs.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // keep screen on

		// Networking
		mRequestQueue = VolleySingleton.getInstance().getRequestQueue();
		// Loaded here so the stats arrays below can be sized to the number of topics.
		mTopicsArray = getResources().getStringArray(R.array.topics);

		// User stats
		topicSkips = new int[mTopicsArray.length];
		topicClicks = new int[mTopicsArray.length];

		// Set views
		txtHeadline = (TextView) findViewById(R.id.headline);
		txtBlurb = (TextView) findViewById(R.id.blurb);
		txtRead = (TextView) findViewById(R.id.read);
		buttons = (LinearLayout) findViewById(R.id.buttons);
		read_row = (LinearLayout) findViewById(R.id.read_row);
		stopicon = (Button) findViewById(R.id.stop);
		playicon = (Button) findViewById(R.id.play);
		backicon = (Button) findViewById(R.id.back);
		skipicon = (Button) findViewById(R.id.skip);
		skiptopicicon = (Button) findViewById(R.id.skiptopic);
		overlay = (RelativeLayout) findViewById(R.id.overlay);
		txtDebug = (TextView) findViewById(R.id.debug);
		txtSource = (TextView) findViewById(R.id.source);
		// Underlines the read link so it looks like a link.
		txtRead.setPaintFlags(txtRead.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);
		mSwitcher = (ImageSwitcher) findViewById(R.id.switcher);
		// The factory has to be set before any image is assigned, because the switcher calls
		// makeView to create its two child views.
		mSwitcher.setFactory(this);
		mSwitcher.setDrawingCacheEnabled(true);
		skiptopicicon.setVisibility(View.VISIBLE);
		// Shows the placeholder tile matching the current orientation until the first real image
		// arrives.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			mSwitcher.setImageResource(R.drawable.ss_tile_port1);
		else
			mSwitcher.setImageResource(R.drawable.ss_tile_land1);
		
		ConnectivityManager connManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Wi-Fi state is read only once, here; changes after launch are not seen.
		if (mWifi.isConnected()) {
			hasWifi = true;
		}
		else {
			hasWifi = false;
		}
 				
		// Get saved data
		prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		uuid = prefs.getString("uuid", null);
		debug = prefs.getBoolean("debug", false);
		theme = prefs.getString("theme", "light");
		speed = prefs.getString("speed", "medium");
		transition = prefs.getString("transition", "fade");
		wifiOnly = prefs.getBoolean("wifiOnly", true); 

		// setup for other loaders
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			mVersion = pInfo.versionName;
		} catch (Exception e) {
			mVersion = "unspecified";
		}

		// Preferences
		String prefTopics = "";
		// When the preference is empty it defaults to every index; for example, three topics give
		// "0,1,2" after the trailing comma is cut.
		mTopicsArray = getResources().getStringArray(R.array.topics);
		prefTopics = prefs.getString("topics", "");
		if (prefTopics.equals("")) {
			for (int i = 0; i < mTopicsArray.length; i++) {
				prefTopics += String.valueOf(i) + ",";
			}
			prefTopics = prefTopics.substring(0, prefTopics.length() - 1);
		}
		// A limit of -1 keeps trailing empty strings, so the array has exactly one entry per comma
		// plus one.
		myTopics = prefTopics.split(",", -1);

		// Previously viewed topics
		try {

			// Restores the recent-topic list; if parsing fails or the list is empty, it is filled
			// with seven -1 placeholders.
			JSONArray jsonLast = new JSONArray(prefs.getString("lastTopics",
					"[]"));
			for (int i = 0; i < jsonLast.length(); i++) {
				lastTopics.add(jsonLast.getInt(i));
			}
		} catch (Exception e) {
			for (int i = 0; i < 7; i++) {
				lastTopics.add(-1);
			}
		}
		if (lastTopics.size() == 0) {
			for (int i = 0; i < 7; i++) {
				lastTopics.add(-1);
			}
		}

		// getExtras can return null, in which case getString throws and the catch leaves
		// streamCache null.
		Bundle extras = new Bundle();
		try {
			extras = getIntent().getExtras();
			streamCache = extras.getString("streamCache");
		} catch (Exception e) {
			// e.g. no streamCache
		}

		/*
		 * Topic passed in, or find the next topic
		 */
		try {
			// An explicit topicId extra wins; otherwise the most recent topic is reused, and a -1
			// placeholder becomes topic 0. With no extras at all the exception leaves topicId at
			// -1, so nextTopic chooses later.
			topicId = getIntent().getExtras().getInt("topicId", -1);
			if (topicId == -1) {
				try {
					topicId = lastTopics.get(0);
					if (topicId == -1)
						topicId = 0;
				} catch (Exception e) {
					topicId = -1;
				}
			}
		} catch (Exception e) {
			// e.g. no topicId
		}

		// A non-empty TEST_TOPIC forces that topic by matching its name without regard to case.
		if (!TEST_TOPIC.equals("")) {
			topic = TEST_TOPIC;
			for (int i = 0; i < mTopicsArray.length; i++) {
				if (mTopicsArray[i].toLowerCase(Locale.US).equals(
						topic.toLowerCase(Locale.US)))
							topicId = i;
			}
		}
		
		// Load user data to the arrays
		try {
			// If anything fails, including a saved array longer than the topic list, every click
			// count is reset to zero; the skips block below works the same way.
			JSONArray jsonClicks = new JSONArray(prefs.getString("clicks",
					"[]"));
			for (int i = 0; i < jsonClicks.length(); i++) {
				topicClicks[i] = jsonClicks.getInt(i);
			}
		} catch (Exception e) {
			for (int i = 0; i < mTopicsArray.length; i++) {
				topicClicks[i] = 0;
			}
		}
		try {
			JSONArray jsonSkips = new JSONArray(prefs.getString("skips",
					"[]"));
			for (int i = 0; i < jsonSkips.length(); i++) {
				topicSkips[i] = jsonSkips.getInt(i);
			}
		} catch (Exception e) {
			for (int i = 0; i < mTopicsArray.length; i++) {
				topicSkips[i] = 0;
			}
		}
		
		// The dark theme swaps the overlay background and recolours the text and buttons; the
		// light theme keeps the layout defaults.
		if (theme.equals("dark")) {
			overlay.setBackgroundDrawable(getResources().getDrawable(R.drawable.corner_dark));
			txtHeadline.setTextColor(Color.parseColor("#CCCCCC"));
			txtBlurb.setTextColor(Color.parseColor("#FFFFFF"));
			txtRead.setTextColor(Color.parseColor("#CCCCCC"));
			txtSource.setTextColor(Color.parseColor("#999999"));
			stopicon.setTextColor(Color.parseColor("#FFFFFF"));
			playicon.setTextColor(Color.parseColor("#FFFFFF"));
			backicon.setTextColor(Color.parseColor("#FFFFFF"));
			skipicon.setTextColor(Color.parseColor("#FFFFFF"));
		}

		// When Wi-Fi-only is set and there is no Wi-Fi, stream stays null, and the end of onCreate
		// shows a message tile instead of starting rotation.
		if (!hasWifi && wifiOnly) {
			// No WiFi while WiFi-only is set: nothing to load
		}
		else {
			// Load stream of images and headlines
			try {
				// The Stream receives a query prefix ending in "topic=", carrying this install's
				// uuid and version.
				stream = new Stream("stream?u=" + uuid + "&v=" + mVersion
						+ "&topic=");
				stream.myTopics = myTopics;
				stream.mTopicsArray = mTopicsArray;
				// nextTopic records the recent topic itself, so saveLastTopics is called here only
				// when the topic came from the intent or from lastTopics.
				if (topicId == -1) {
					topic = nextTopic();
				} else {
					topic = mTopicsArray[topicId];
					saveLastTopics();
				}
				overlay.setVisibility(View.VISIBLE);
				txtHeadline.setVisibility(View.VISIBLE);
				txtHeadline.setText(topic);
				// No cache, or an empty one, means the topic is fetched from the network. Any
				// other value is handed to loadCache.
				if (streamCache == null || streamCache.equals("")) {
					loadStream(stream, topic, false);
				}
				else {
					loadStream(stream, topic, true);
				}
				// A load that sets the error flag ends the activity with a toast, before any
				// rotation is posted.
				if (stream.error) {
					Log.e(TAG, "unable to load stream");
					ACRA.getErrorReporter().handleSilentException(new Throwable("Stream error"));
					Toast.makeText(getApplicationContext(),
							"Unable to connect to network", Toast.LENGTH_LONG)
							.show();
					finish();
				}
			} catch (Exception e) {
				Log.e(TAG, "error loading stream: " + e.getMessage());
				ACRA.getErrorReporter().handleException(e);
				Toast.makeText(getApplicationContext(),
						"Unable to connect to network", Toast.LENGTH_LONG)
						.show();
				finish();
			}
		}

		// Intro Fade
		fadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.fadein);
		fadeOut = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.fadeout);

		if (transition.equals("slide")) {
			slideIn = AnimationUtils.loadAnimation(getApplicationContext(),
					R.anim.slide_in);
			slideOut = AnimationUtils.loadAnimation(getApplicationContext(),
					R.anim.slide_out);
			mSwitcher.setInAnimation(slideIn);
			mSwitcher.setOutAnimation(slideOut);
			fadeIn.setStartOffset(500);
		} else {
			mSwitcher.setInAnimation(fadeIn);
			mSwitcher.setOutAnimation(fadeOut);
		}

		/*
		 * setup listeners
		 */
		txtHeadline.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Tapping the headline while playing opens the details overlay, but not on the
				// intro tile.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (play == true && mIndex > 0) {
						tapDetails();
					}
					v.performClick();
				}
				return true;
			}
		});
		stopicon.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// finish only schedules the close, so pending callbacks on mHandler are
					// removed right away and the references are dropped.
					finish();
					// immediately stop timers and handlers
					try {
						// quit stream looping (timer)
						mHandler.removeCallbacksAndMessages(null);
						playstream = null;
						mHandler = null;
						stream = null;
					} catch (Exception e) {
						Log.e(TAG, "Error tapping stop: " + e.getMessage());
						ACRA.getErrorReporter().handleException(e);
					}
					v.performClick();
				}
				return true;
			}
		});
		playicon.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					tapOverlay = false;
					resumePlay();
					v.performClick();
				}
				return true;
			}
		});
		skipicon.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					skipTopic();
					v.performClick();
				}
				return true;
			}
		});
		skiptopicicon.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// The label tells the two modes apart: showTile(0) sets "Skip" on a topic's
					// first tile, skipTopic changes it to "Always skip", and a second tap then
					// removes the topic for good.
					if (skiptopicicon.getText().toString().equals("Skip"))
						skipTopic();
					else {
						skiptopicicon.setVisibility(View.GONE);
						alwaysSkip();
					}
					v.performClick();
				}
				return true;
			}
		});

		backicon.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					tapOverlay = false;
					goBack();
					v.performClick();
				}
				return true;
			}
		});
		overlay.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes every touch on the overlay, so taps on it do not reach
				// the views beneath.
				v.performClick();
				return true;
			}
		});
		txtRead.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					tapOverlay = false;

					v.performClick();

					// Record the click
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(PlayActivity.this);
					// Increments the click count of the current topic and rewrites the whole
					// array, so the stored JSON always has one entry per topic.
					JSONArray jsonClicks = new JSONArray();
					for (int i = 0; i < mTopicsArray.length; i++) {
						if (i == topicId) {
							topicClicks[i]++;
							jsonClicks.put(topicClicks[i]);
						} else {
							jsonClicks.put(topicClicks[i]);
						}
					}
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("clicks", jsonClicks.toString());
					editor.commit();

					// Tracking needs a non-empty stream; any failure, such as an index past the
					// lists, is ignored so the page still opens.
					try {
						// Track click
						if (stream.mCount > 0) {
							Track.record(PlayActivity.this, "read", topic,
									stream.titles.get(mIndex), stream.links
											.get(mIndex));
						}
					} catch (Exception e) {
						// nothing
					}
					// Opens the current tile's link in the in-app browser, while the slideshow
					// stays paused behind it.
					Intent intent = new Intent(PlayActivity.this,
							WebActivity.class);
					intent.putExtra("url", mUrl);
					startActivity(intent);
					return true;
				} else
					return true;
			}
		});
		mSwitcher.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// A tap toggles: while playing it opens the details overlay (except on the intro
				// tile), and while paused it resumes rotation.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					// user's moving to next Tile
					if (play == true) {
						if (mIndex > 0) { // don't show overlay on first run
							tapDetails();
						}
					} else {
						// user's re-starting play
						tapOverlay = false;
						resumePlay();
					}
					v.performClick();
				}
				return true;
			}
		});

		// Without Wi-Fi in Wi-Fi-only mode no PlayStream is created; any tap that reaches
		// tapDetails then closes the activity.
		if (!hasWifi && wifiOnly) {
			showLocalTile("Unable to detect Wifi. Uncheck Wifi-only under Settings or connect to Wifi to continue.");
		}
		else {
			// Start rotation through headlines after a few seconds of overlay
			// Note: actual rate is controlled in PlayStream via speed setting
			mHandler = new Handler();
			// The first cycle runs three seconds after creation, after which PlayStream schedules
			// itself at the speed-based interval.
			mHandler.removeCallbacksAndMessages(null);
			playstream = new PlayStream();
			mHandler.postDelayed(playstream, 3000);
		}
	}

	/**
	 * Removes skipTopicId from the enabled list. For example, {"0","2","5"} with topic 2 skipped
	 * gives "0,5", count 2. The in-memory list and the stream always drop the topic, but the
	 * preference is written only while at least three topics remain.
	 */
	private void alwaysSkip() {
		skiptopicicon.setVisibility(View.GONE);
		String prefTopics = "";
		int count = 0;
		for (int i = 0; i < myTopics.length; i++) {
			if (!myTopics[i].equals(String.valueOf(skipTopicId))) {
				prefTopics += myTopics[i] + ",";
				count++;
			}
		}
		if (prefTopics.length() > 0)
			prefTopics = prefTopics.substring(0, prefTopics.length() - 1);
		// A limit of -1 keeps an empty entry when nothing remains, so myTopics is never a
		// zero-length array.
		myTopics = prefTopics.split(",", -1);
		stream.myTopics = myTopics; // update stream
		if (count < 3) {
			Toast.makeText(getApplicationContext(),
					"Already reached 3 topic minimum", Toast.LENGTH_LONG)
					.show();
		} else {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("topics", prefTopics);
			editor.commit();
		}
	}

	/**
	 * Leaves the current topic at once: it counts a skip, picks and loads the next topic, and
	 * starts its intro tile straight away by calling run on the UI thread.
	 */
	private void skipTopic() {
		try {
			txtHeadline.setText("Skipping " + topic + "...");
			skiptopicicon.setText("Always skip");
			skipTopicId = topicId;
			skiptopicicon.setVisibility(View.VISIBLE);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
				mSwitcher.setImageResource(R.drawable.ss_tile_port1);
			else
				mSwitcher.setImageResource(R.drawable.ss_tile_land1);
			// Track skips
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			JSONArray jsonSkips = new JSONArray();
			for (int i = 0; i < mTopicsArray.length; i++) {
				if (i == topicId) {
					topicSkips[i]++;
					jsonSkips.put(topicSkips[i]);
				} else {
					jsonSkips.put(topicSkips[i]);
				}
			}
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("skips", jsonSkips.toString());
			editor.commit();
			Track.record(PlayActivity.this, "skip", topic, null, null);
			// Resetting mIndex to 0 makes the next cycle show the intro tile of the new topic.
			mIndex = 0; // move to next topic
			topic = nextTopic(); // update headline
			try {
				loadStream(stream, topic, false);
			} catch (Exception e) {
				Log.e(TAG, "error loading stream: " + e.getMessage());
				debug("error loading stream", false);
			}
			txtBlurb.setVisibility(View.GONE);
			txtRead.setVisibility(View.GONE);
			txtSource.setVisibility(View.GONE);
			buttons.setVisibility(View.GONE);
			read_row.setVisibility(View.GONE);
			try {
				// play and mPaused are cleared before run is called, since run does nothing while
				// play is false.
				play = true;
				playstream.mPaused = false;
				playstream.run();
			} catch (Exception e) {
				Log.e(TAG, "Thread pausing thread skipping topic: " + e.getMessage());
				ACRA.getErrorReporter().handleException(e);
			}
		} catch (Exception e) {
			Log.e(TAG, "Error skipping topic: " + e.getMessage());
			ACRA.getErrorReporter().handleException(e);
		}
	}

	/**
	 * Prepends the current topicId and drops the oldest entry beyond seven. For example,
	 * [3,1,4,1,5,9,2] becomes [topicId,3,1,4,1,5,9], which is then stored as JSON.
	 */
	private void saveLastTopics() {
		// Save recent topics, keeping the last 7
		lastTopics.add(0, topicId);
		if (lastTopics.size() > 7)
			lastTopics.remove(lastTopics.size() - 1);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		JSONArray jsonLast = new JSONArray();
		for (int i = 0; i < lastTopics.size(); i++) {
			jsonLast.put(lastTopics.get(i));
		}
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("lastTopics", jsonLast.toString());
		editor.commit();
	}

	/**
	 * showTile leaves mIndex one past the tile it displayed, so subtracting 2 reaches the tile
	 * before. For example, if tile 4 is on screen, mIndex is 5 and drops to 3. The back button is
	 * shown only when mIndex is above 2, which keeps the result at 1 or more and never lands on
	 * the intro tile.
	 */
	private void goBack() {
		/*
		 * Skip back through stream
		 */

		// Rewind to previous headline and generate previous tile
		mIndex -= 2;
		Toast.makeText(getApplicationContext(), "Rewind...", Toast.LENGTH_SHORT)
				.show();
		try {
			// The button hides after one use, so only one step back is possible until tapDetails
			// shows it again.
			backicon.setVisibility(View.GONE);
			mSwitcher.setImageDrawable(new BitmapDrawable(getResources(),
					stream.bitmaps.get(mIndex)));
			txtHeadline.setText(stream.titles.get(mIndex));
			try {
				txtBlurb.setText(stream.descriptions.get(mIndex));
			} catch (Exception e) {
				// don't worry about it
			}
			mUrl = stream.links.get(mIndex);
		} catch (Exception e) {
			Log.e(TAG, "Error rewinding: " + e.getMessage());
			ACRA.getErrorReporter().handleException(e);
		}
	}

	private void resumePlay() {
		try {
			tapOverlay = false;
			play = true;
			startTime = System.currentTimeMillis(); // start with resume
			if (playstream != null) {
				playstream.mPaused = false;
				// run shows the next tile at once and schedules the following cycle; the overlay
				// is hidden after it returns.
				playstream.run();
				// hide overlay
				txtBlurb.setVisibility(View.GONE);
				txtRead.setVisibility(View.GONE);
				txtSource.setVisibility(View.GONE);
				buttons.setVisibility(View.GONE);
				read_row.setVisibility(View.GONE);
				Toast.makeText(getApplicationContext(), "Resuming...",
						Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Log.e(TAG, "Error resuming play: " + e.getMessage());
			ACRA.getErrorReporter().handleException(e);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		fullScreen();
	}

	/**
	 * Called from onResume, so the bars are hidden again after every return to the activity.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void fullScreen() {
		// Hide the nav bar and status bar
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(8);
		} else {
			View decorView = getWindow().getDecorView();

			// On KitKat and later, immersive sticky mode lets a swipe show the navigation bar
			// briefly, and it then hides again by itself.
			int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

			decorView.setSystemUiVisibility(uiOptions);
		}
	}

	/**
	 * Writes to the on-screen debug line only when the "debug" preference is on; append joins onto
	 * the existing text with " | ".
	 */
	private void debug(String message, boolean append) {
		if (debug) {
			if (append) {
				String txt = txtDebug.getText().toString();
				txtDebug.setText(txt + " | " + message);
			} else {
				txtDebug.setText(message);
			}
		
		}
	}

	/**
	 * Pauses rotation and reveals the blurb, read link, source and buttons. This happens only
	 * after at least one real tile (mIndex above 1), on a tappable tile with a non-empty link.
	 */
	private void tapDetails() {
		if (!hasWifi && wifiOnly)
			finish();
		else {
			// Zeroing startTime switches off the 90-second stall check until a tile is shown or
			// play resumes.
			startTime = 0;
			try {
				// A null stream throws here; the failure is reported and the tap is ignored.
				if (stream.links.size() <= 0 || mIndex <= 1)
					return;
			} catch (Exception e) {
				Log.e(TAG, "Error tap details: " + e.getMessage());
				ACRA.getErrorReporter().handleException(e);
				return;
			}
			try {
				if (tappable && !stream.links.get(mIndex).equals("")) {
					play = false;
					playstream.mPaused = true;
					// mPaused and play are both set, so the next posted cycle returns without
					// re-posting and rotation stops.
					mHandler.removeCallbacksAndMessages(playstream); // don't
																		// rotate
					if (mIndex > 2)
						backicon.setVisibility(View.VISIBLE);
					else
						backicon.setVisibility(View.GONE);
					txtBlurb.setVisibility(View.VISIBLE);
					txtRead.setVisibility(View.VISIBLE);
					txtSource.setVisibility(View.VISIBLE);
					read_row.setVisibility(View.VISIBLE);
					buttons.setVisibility(View.VISIBLE);
					read_row.bringToFront();
					buttons.bringToFront();
				}
			} catch (Exception e) {
			}
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Each child is a black, center-fitted ImageView that fills the switcher, so bordered square
	 * bitmaps keep their aspect ratio.
	 */
	public View makeView() {
		ImageView i = new ImageView(this);
		i.setBackgroundColor(Color.BLACK);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		return i;
	}

	/**
	 * Fills the given stream from the cached payload or by topic, then records a "stream" event;
	 * failures are reported, not thrown, so callers have to check stream.error or mCount.
	 */
	private void loadStream(Stream myStream, String myTopic, boolean cache) {
		try {
			debug("Prepping stream: " + myTopic, false);
			if (cache)
				myStream.loadCache(streamCache);
			else
				myStream.load(myTopic);
			Track.record(PlayActivity.this, "stream", myTopic, null, null);
		} catch (Exception e) {
			Log.e(TAG, "Error in loadStream: " + e.getMessage());
			ACRA.getErrorReporter().handleException(e);
		}
	}

	/**
	 * Chooses the next topic id, stores it in topicId, records it in lastTopics and returns its
	 * name. If TopicPicker throws, it returns "" and leaves topicId unchanged.
	 */
	private String nextTopic() {
		String newTopic = "";

		/*
		 * Show recent searches (topic 18) during the first minutes of the
		 * hour, only if not among the last 7 topics and only if the user has
		 * it checked off
		 */
		boolean showRecent = false;
		Calendar now = Calendar.getInstance();
		int minute = now.get(Calendar.MINUTE);
		// From minute 0 to 10 of each hour, topic 18 is chosen when it is enabled and not among
		// the last seven topics.
		if (minute >= 0 && minute <= 10) {
			if (lastTopics.get(0) != 18 && lastTopics.get(1) != 18
					&& lastTopics.get(2) != 18 && lastTopics.get(3) != 18
					&& lastTopics.get(4) != 18 && lastTopics.get(5) != 18
					&& lastTopics.get(6) != 18) {
				// haven't shown it recently, ensure enabled first
				for (int i = 0; i < myTopics.length; i++) {
					if (myTopics[i].equals("18"))
						showRecent = true;
				}
			} else {
				showRecent = false;
			}
		}
		if (showRecent) {
			topicId = 18; // send to stream
			newTopic = mTopicsArray[topicId]; // for log/tracking
			saveLastTopics();
		} else {
			// TopicPicker weighs the skip and click counts, the recent topics and the enabled list
			// to return an index into mTopicsArray.
			try {
				TopicPicker tpicker = new TopicPicker(this, topicSkips,
						topicClicks, lastTopics, myTopics);
				topicId = tpicker.getNextTopic();
				newTopic = mTopicsArray[topicId];
				saveLastTopics();
				if (!TEST_TOPIC.equals("")) {
					newTopic = TEST_TOPIC;
					for (int i = 0; i < mTopicsArray.length; i++) {
						if (mTopicsArray[i].toLowerCase(Locale.US).equals(
								newTopic.toLowerCase(Locale.US)))
							topicId = i;
					}
				}
				debug("loading next topic=" + newTopic, false);
			} catch (Exception e) {
				Log.e(TAG, "Error in next topic: " + e.getMessage());
				ACRA.getErrorReporter().handleException(e);
			}
		}

		return newTopic;
	}
	
	/**
	 * Shows a text-only tile (the no-Wi-Fi message or the clock) with the overlay faded in; mIndex
	 * is not changed.
	 */
	private void showLocalTile(String message) {
		// fade in with overlay
		try {
			skiptopicicon.setVisibility(View.GONE);
			overlay.setVisibility(View.VISIBLE);
			txtHeadline.setVisibility(View.VISIBLE);
			overlay.startAnimation(fadeIn);
		} catch (Exception e) {
			Log.e(TAG, "Error in show local tile: " + e.getMessage());
			ACRA.getErrorReporter().handleException(e);
			return;
		}
		try {
			txtHeadline.setText(message);
		} catch (Exception e) {
			// ignore
		}
	}
	
	/**
	 * Fills the overlay from the stream entry at index, updates mUrl and the source label, and
	 * advances mIndex by one. Every step is guarded separately, so a missing field leaves the
	 * previous text in place.
	 */
	private void showTile(int index) {
		// fade in with overlay
		try {
			// Only a topic's first tile offers the Skip button.
			if (index == 0) {
				skiptopicicon.setVisibility(View.VISIBLE);
				skiptopicicon.setText("Skip");
				skiptopicicon.startAnimation(fadeIn);
			}
			else {
				skiptopicicon.setVisibility(View.GONE);
			}
			overlay.setVisibility(View.VISIBLE);
			txtHeadline.setVisibility(View.VISIBLE);
			overlay.startAnimation(fadeIn);

			try {
				// Titles may contain HTML markup or entities, so they are rendered through
				// Html.fromHtml.
				txtHeadline.setText(Html.fromHtml(stream.titles.get(index)));
			} catch (Exception e) {
			}
			try {
				if (stream.descriptions.get(index).equals(""))
					txtBlurb.setVisibility(View.GONE);
				else
					txtBlurb.setText(stream.descriptions.get(index));
			} catch (Exception e) {
			}
			try {
				if (stream.titles.size() > 0 && index < stream.titles.size()) {
					lastTitles.add(stream.titles.get(index)); // remember title
					// lastTitles max depends on number of topics they follow 
					int topicCount = myTopics.length;
					int noRepeatTitles = 150; // number before repeat
					// Each smaller threshold overrides the larger one. For example, five enabled
					// topics give 120 and then 80. One title is added per call, so removing one
					// oldest entry keeps the list at the cap.
					if (topicCount <= 8)
						noRepeatTitles = 120;
					if (topicCount <= 6)
						noRepeatTitles = 80;
					if (topicCount <= 4)
						noRepeatTitles = 50; // keep small list
					if (lastTitles.size() > noRepeatTitles) {
						// remove oldest title
						lastTitles.remove(0);
					}
				}
			} catch (Exception e) {
				Log.e(TAG, "Error adding lasttitles: " + e.getMessage());
				ACRA.getErrorReporter().handleException(e);
			}
			try {
				mUrl = stream.links.get(index);
			} catch (Exception e) {
			}
			String source = "";
			URL url;
			try {
				url = new URL(stream.links.get(index));
				String host = url.getHost();
				if (host.equals("feedproxy.google.com")) {
					url = new URL(stream.imageUrls.get(index));
					// for 'feedproxy.google' links look at the image url
					if (url.toString().indexOf("businessinsider")>0)
						source = "businessinsider.com";
					else if (url.toString().indexOf("hollywoodreporter")>0)
						source = "hollywoodreporter.com";
					else {
						url = new URL(stream.links.get(index));
						String[] parts = url.toString().split("/");
						if (parts.length>4) {
							source = parts[4];
						}
						else
							source = host;
					}
				}
				else {
					// strip subdomains for clean source
					String[] parts = host.split("\\.");
			        if (parts.length == 3)
						source = parts[1] + "." + parts[2];
			        else
			        	source = host;
				}
				if (!source.equals(""))
					txtSource.setText("[" + source + "]");
			} catch (Exception e) {
			}
	
			// Debug tile timing message
			endTime = System.currentTimeMillis();
			// The debug line is built only when index is within mCount, so the ids lookup stays
			// inside the list.
			tileCount++;
			if (stream.mCount > 0 && index <= stream.mCount-1) {
				String debugTile = String
						.valueOf(((endTime - startTime) / 1000))
						+ " seconds since last change | index="
						+ index
						+ " | "
						+ topic
						+ " | "
						+ "id="
						+ stream.ids.get(index);
				try {
					url = new URL(stream.imageUrls.get(index));
					debugTile += " | imageUrl from " + url.getHost();
				} catch (Exception e) {
					// ignore
				}
				try {
					debugTile += " | source: " + source;
				} catch (Exception e) {
					// ignore
				}
				debugTile = debugTile
						+ " | " + tileCount + " tiles shown";
				debugTile = debugTile
						+ " | Session: " + String.valueOf(((endTime - startSession) / 1000) / 60 )
						+ " minutes";
				debug(debugTile, false);
			}
			// reset tile time/index
			startTime = System.currentTimeMillis();
			// Every successful display advances mIndex, which is why it points one past the
			// visible tile between cycles.
			mIndex++;
		} catch (Exception e) {
			Log.e(TAG, "Error in show tile: " + e.getMessage());
			ACRA.getErrorReporter().handleException(e);
		}
	}

	/**
	 * Converts the byte count to megabytes with one decimal place; for example, 2,097,152 bytes
	 * shows as "2Mb".
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private void logSize(Bitmap bitmap, String type) {
		float meg = 1048576F;
		float size = bitmap.getByteCount() / (meg);
		String pattern = "###.#";
		DecimalFormat decimalFormat = new DecimalFormat(pattern);
		debug(type + " size="
				+ decimalFormat.format(size) + "Mb " + bitmap.getWidth() + "x"
				+ bitmap.getHeight(), false);
	}

	/**
	 * Returns null instead of throwing on out-of-memory or any other failure; callers then fall
	 * back to the unscaled bitmap.
	 */
	private Bitmap createScaledBitmap(Bitmap srcBmp, int width, int height) {

		Bitmap dstBmp = null;

		try {
			dstBmp = Bitmap.createScaledBitmap(srcBmp, width, height, false);

		} catch (OutOfMemoryError oom) {
			Log.e(TAG, "Error creating scaled bitmap: " + oom.getMessage());
			ACRA.getErrorReporter().handleException(oom);
			dstBmp = null;
		} catch (Exception e) {
			Log.e(TAG, "Error creating scaled bitmap: " + e.getMessage());
			ACRA.getErrorReporter().handleException(e);
			dstBmp = null;
		}

		return dstBmp;
	}

	/**
	 * Pads the source into a transparent square whose side is the longer edge. For example,
	 * 500x375 becomes 500x500 with the source drawn 62 pixels down. Returns null on failure.
	 */
	private Bitmap createBorderedBitmap(Bitmap srcBmp, int width, int height) {

		// square transparent bitmap with the source centered in it
		int dim = Math.max(srcBmp.getWidth(), srcBmp.getHeight());
		Bitmap dstBmp = null;

		try {
			dstBmp = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(dstBmp);
			canvas.drawColor(Color.TRANSPARENT);
			canvas.drawBitmap(srcBmp, (dim - srcBmp.getWidth()) / 2,
					(dim - srcBmp.getHeight()) / 2, null);

		} catch (OutOfMemoryError oom) {
			Log.e(TAG, "Error creating bordered bitmap: " + oom.getMessage());
			ACRA.getErrorReporter().handleException(oom);
			dstBmp = null;
		} catch (Exception e) {
			Log.e(TAG, "Error creating bordered bitmap: " + e.getMessage());
			ACRA.getErrorReporter().handleException(e);
			dstBmp = null;
		}

		return dstBmp;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause(); 
		try {
			// Stops rotation while the activity is hidden; resuming needs a tap that calls
			// resumePlay.
			play = false;
			if (mSwitcher!=null)
				mSwitcher.removeCallbacks(null);
			if (mHandler!=null) {
				mHandler.removeCallbacksAndMessages(playstream);
				mHandler.removeCallbacksAndMessages(null);
			}
			if (playstream!=null)
				playstream.mPaused = true;
		} catch (Exception e) {
			Log.e(TAG, "Error onPause: " + e.getMessage());
			ACRA.getErrorReporter().handleException(e);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			RelativeLayout.LayoutParams overlay_params = (RelativeLayout.LayoutParams) overlay
					.getLayoutParams();
			// Landscape adds 40-pixel side margins to the overlay, and portrait removes them.
			overlay_params.setMargins(40, 0, 40, 0);
			overlay.setLayoutParams(overlay_params);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			RelativeLayout.LayoutParams overlay_params = (RelativeLayout.LayoutParams) overlay
					.getLayoutParams();
			overlay_params.setMargins(0, 0, 0, 0);
			overlay.setLayoutParams(overlay_params);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			play = false;
			if (mSwitcher!=null)
				mSwitcher.removeCallbacks(null);
			if (mHandler!=null) {
				mHandler.removeCallbacksAndMessages(playstream);
				mHandler.removeCallbacksAndMessages(null);
			}
			if (playstream!=null)
				playstream.mPaused = true;
		} catch (Exception e) {
			Log.e(TAG, "Error onStop: " + e.getMessage());
			ACRA.getErrorReporter().handleException(e);
		}
	}

	/**
	 * One slideshow cycle, run on the UI thread from handler and view posts and from direct calls
	 * in resumePlay and skipTopic. A cycle shows the tile at mIndex (the intro, a clock tile, a
	 * cached bitmap or a fresh fetch), prefetches the next slot, switches topic at the end of the
	 * stream, and re-posts itself.
	 */
	class PlayStream implements Runnable {

		public boolean hasRun = false;

		public PlayStream() {
		}

		/**
		 * mPaused is set by tapDetails, onPause and onStop and cleared by resumePlay and
		 * skipTopic; access through onPause and onResume below goes through mPauseLock.
		 */
		private Object mPauseLock = new Object();
		private boolean mPaused = false;

		public void run() {
			
			try {

			isRunning = true;

			// With play false the whole cycle is skipped, including the re-post, which is how a
			// tap or pause ends the loop.
			if (play) {
				// if error loading or no network on connect, close stream
				if (stream.error) {
					Toast.makeText(getApplicationContext(),
							"Unable to connect to network", Toast.LENGTH_LONG)
							.show();
					try {
						mHandler.removeCallbacksAndMessages(null);
						mHandler = null;
						playstream = null;
						stream = null;
					} catch (Exception e) {
						// ignore; we're leaving
					}
					finish();
				}

				// hide blurb and buttons
				txtBlurb.setVisibility(View.GONE);
				txtRead.setVisibility(View.GONE);
				txtSource.setVisibility(View.GONE);
				buttons.setVisibility(View.GONE);
				read_row.setVisibility(View.GONE);

				/*
				 * Skip repeat headlines
				 */
				try {
					// Advances past each remembered title that matches the title at mIndex; the
					// list is scanned once, in order.
					for (int i = 0; i < lastTitles.size(); i++) {
						if (stream.mCount > 0 && lastTitles.get(i).trim()
								.equals(stream.titles.get(mIndex).trim())) {
							mIndex++;
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "Error skipping lastTitles: " + e.getMessage());
					ACRA.getErrorReporter().handleException(e);
				}

				// A tile is shown only when an image url exists at mIndex; otherwise this cycle
				// goes straight to the prefetch and end-of-stream checks.
				if (stream != null && stream.imageUrls.size() > 0
						&& stream.imageUrls.size() > mIndex) {

					// Index 0 is the topic's intro, drawn on the placeholder image.
					if (mIndex == 0) {
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
							mSwitcher.setImageResource(R.drawable.ss_tile_port1);
						else
							mSwitcher.setImageResource(R.drawable.ss_tile_land1);
						
						debug("", false); // reset long background message
						tappable = false; // can't tap first tile
						showTile(0);
					}

					else {
						
						// Show a clock tile after 5 minutes since the last one
						long now = System.currentTimeMillis();
						long idleTime = ((now - tileTime) / 1000);
						// A clock tile is shown once more than 300 seconds have passed since the
						// last one. mIndex is left alone, so the same item comes up on the next
						// cycle.
						if (idleTime > 60 * 5) {
							debug("", false); // reset long background message
							startTime = System.currentTimeMillis();
							tileTime = startTime;
							// Tile showing current date and time
							try {
								tappable = false; // can't tap time tile
								if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
									mSwitcher.setImageResource(R.drawable.ss_tile_port1);
								else
									mSwitcher.setImageResource(R.drawable.ss_tile_land1);
								DateFormat df = new SimpleDateFormat("h:mm aa\nEEEE MMM dd, yyyy", Locale.US);
								Date dateobj = new Date();
								showLocalTile(df.format(dateobj));
							} catch (OutOfMemoryError oom) {
								Log.e(TAG, "Error showing Clock: " + oom.getMessage());
								ACRA.getErrorReporter().handleException(oom);
							} catch (Exception e) {
								Log.e(TAG, "Error showing Clock: " + e.getMessage());
								ACRA.getErrorReporter().handleException(e);
							}
						}
						else {
							
							tappable = true;
							
							// An empty slot means the prefetch has not filled it, so the image is
							// requested directly and shown from the response.
							if (stream.bitmaps.get(mIndex) == null) {	

								// Not cached yet, grab image directly from web

								try {
									// While a direct request is still pending, this cycle shows
									// nothing new and the next cycle tries again.
									if (mLoadingImage == false) {
										mLoadingImage = true;
										// mIndex can move before the response arrives, so the
										// index at request time is kept for showTile.
										final int origIndex = mIndex;

										ImageRequest ir = new ImageRequest(
												stream.imageUrls.get(mIndex),
												new Response.Listener<Bitmap>() {
													@Override
													public void onResponse(
															Bitmap response) {
														mLoadingImage = false; 
														int width = response.getWidth();
														int height = response.getHeight();
														// Images under 80 or over 4000 pixels on either side
														// are dropped, and mIndex advances to the next item.
														if (width < MIN_WIDTH || height < MIN_WIDTH || width > 4000 || height > 4000) {
															debug("skipping too big/small...", true);
															mIndex++; // rotate to next
														}
														else {																	
															if (mIndex != 0) {
																if (width < SMALL_WIDTH || height < SMALL_WIDTH) {
																	// scale up small images
																	int scaledWidth = SCALED_WIDTH;
																	try {
																		// The aspect ratio is kept; for example, 200x150
																		// becomes 500x375, and createBorderedBitmap then
																		// pads it to 500x500.
																		int scaledHeight = height * scaledWidth / width;
																		if (scaledWidth > MIN_WIDTH && scaledHeight > MIN_WIDTH) {
																			Bitmap bmpScaled = createScaledBitmap(response, scaledWidth, scaledHeight);
																			if (bmpScaled == null) {
																				thisImage = new BitmapDrawable(getResources(), response);
																			} else {
																				DisplayMetrics metrics = new DisplayMetrics();
																				getWindowManager().getDefaultDisplay().getMetrics(metrics);
																				int screenwidth = metrics.widthPixels;
																				int screenheight = metrics.heightPixels;
																				Bitmap borderedBitmap = createBorderedBitmap(bmpScaled, screenwidth, screenheight);
																				if (borderedBitmap != null) {
																					thisImage = new BitmapDrawable(getResources(), borderedBitmap);
																				} else {
																					thisImage = new BitmapDrawable(getResources(), response);
																				}
																			}
																		} else {
																			// scaled size too small, use as-is
																			thisImage = new BitmapDrawable(getResources(), response);
																		}
																	} catch (Exception e) {
																		Log.e(TAG, "Error showing resizing fresh image: " + e.getMessage());
																		ACRA.getErrorReporter().handleException(e);
																		mIndex++;
																	}
																} 
																else {
																	thisImage = new BitmapDrawable(getResources(), response);
																}
																mSwitcher.setImageDrawable(thisImage);
															}
															// The tile text is shown only after the image is in
															// place, and showTile advances mIndex from the index
															// that was requested.
															if (origIndex > 0) {
																showTile(origIndex);
															}
														}
													}
												}, 0, 0, null,
												new Response.ErrorListener() {
													public void onErrorResponse(
															VolleyError error) {
														// check if we out of sample
														if (stream.mCount > 0
																&& mIndex < stream.mCount) {
															debug("error loading image:"
																			+ stream.imageUrls
																					.get(mIndex),
																	false);
															// A failed download skips that item, so the next
															// cycle moves on.
															mIndex++;
															if (debug)
																Toast
																	.makeText(
																			getApplicationContext(),
																			"error loading image:"
																					+ stream.imageUrls
																							.get(mIndex),
																			Toast.LENGTH_LONG)
																			.show();
														}
														mLoadingImage = false;
													}
												});
										mRequestQueue.add(ir);
									}
								} catch (OutOfMemoryError oom) {
									Log.e(TAG, "OOM Error loading fresh image: " + oom.getMessage());
									ACRA.getErrorReporter().handleException(oom);
								} catch (Exception e) {
									Log.e(TAG, "Error loading fresh image: " + e.getMessage());
									ACRA.getErrorReporter().handleException(e);
									// No worries, move on to next image
								}

							} 

							else { // use bitmap already cached in the stream
								// A prefetched bitmap is scaled by the same rules as a direct
								// fetch; index 0 keeps the placeholder and only gets its text.
								try {
									logSize(stream.bitmaps.get(mIndex), "cache");
									Bitmap bmpCache = stream.bitmaps.get(mIndex);
									if (mIndex != 0) {
										// scale for immediate use if too small dimensions
										int width = bmpCache.getWidth();
										int height = bmpCache.getHeight();
										if (width < SMALL_WIDTH || height < SMALL_WIDTH) {	
											int scaledWidth = SCALED_WIDTH;
											try {
												int scaledHeight = height * scaledWidth / width;
												if (scaledWidth > MIN_WIDTH && scaledHeight > MIN_WIDTH) {
													Bitmap bmpScaled = createScaledBitmap(bmpCache, scaledWidth, scaledHeight);
													if (bmpScaled == null) {
														thisImage = new BitmapDrawable(getResources(),bmpCache);
													} else {
														DisplayMetrics metrics = new DisplayMetrics();
														getWindowManager().getDefaultDisplay().getMetrics(metrics);
														int screenwidth = metrics.widthPixels;
														int screenheight = metrics.heightPixels;
														Bitmap borderedBitmap = createBorderedBitmap(bmpScaled, screenwidth, screenheight);
														if (borderedBitmap != null) {
															thisImage = new BitmapDrawable(getResources(),borderedBitmap);
														} else {
															thisImage = new BitmapDrawable(getResources(),bmpCache);
														}
													}
												}
											} catch (Exception e) {
												ACRA.getErrorReporter().handleException(e);
												mIndex++;
											}
										} else {
											thisImage = new BitmapDrawable(getResources(), bmpCache);
										}												
										mSwitcher.setImageDrawable(thisImage); 
									}
									showTile(mIndex);
								} catch (Exception e) {
									Log.e(TAG, "Error showing cached image: " + e.getMessage());
									ACRA.getErrorReporter().handleException(e);
									mIndex++;
								}
							}
						}
					}
				}
				

				// Cache the next image for processing
				try {
					// Prefetch runs only while playing, for a slot below mCount - 1 that is still
					// empty.
					nextIndex = mIndex + 1;
					if (stream != null
							&& play == true
							&& nextIndex < stream.mCount - 1
							&& stream.mCount > 0
							&& stream.bitmaps.get(nextIndex) == null) {
						if (mLoadingCache1 == false) {
							mLoadingCache1 = true;
							// The slot and its url are captured now: nextIndex and the stream move
							// on with a later cycle or topic before the response arrives.
							final int cacheIndex = nextIndex;
							final String cacheUrl = stream.imageUrls.get(cacheIndex);
							ImageRequest ir = new ImageRequest(
									cacheUrl,
									new Response.Listener<Bitmap>() {
										@Override
										public void onResponse(
												Bitmap response) {
											// check size and discard if too big or small
											int width = response.getWidth();
											int height = response.getHeight();
											// Prefetched images must be at least 300 px on each
											// side, which is stricter than the 80 px limit for
											// direct fetches. A rejected image clears its slot and
											// advances mIndex. The slot is set only while it still
											// holds the requested url.
											boolean slotStillAsked = stream != null && stream.mCount > 0
													&& cacheIndex < stream.bitmaps.size()-1
													&& cacheUrl.equals(stream.imageUrls.get(cacheIndex));
											if (width < SMALL_WIDTH || height < SMALL_WIDTH || width > 4000 || height > 4000) {
												debug("skipping too big/small...", true);
												mIndex++; // discard and rotate to next
												if (slotStillAsked) {
													stream.bitmaps.set(cacheIndex,null);
												}
											} else {
												if (slotStillAsked) {
													stream.bitmaps.set(cacheIndex,response);
												}
											}
										}
									}, 0, 0, null,
									new Response.ErrorListener() {
										// A failed prefetch also advances mIndex, so the item that
										// failed is passed over.
										public void onErrorResponse(
												VolleyError error) {
											try {
												if (stream.mCount > 0
														&& mIndex < stream.mCount) {
													debug("error loading image:"
																	+ stream.imageUrls
																			.get(mIndex),
															false);
												}
											} catch (Exception e) {
												// ignore
											}
											mIndex++;
											mLoadingCache1 = false;
										}
									});
							mRequestQueue.add(ir);
							mLoadingCache1 = false;
						}
					}
				} catch (OutOfMemoryError oom) {
					Log.e(TAG, "OOM Error caching next image: " + oom.getMessage());
					ACRA.getErrorReporter().handleException(oom);
				} catch (Exception e) {
					Log.e(TAG,"Error caching next image: "+e.getMessage());
					ACRA.getErrorReporter().handleException(e);
				}

				/*
				 * If stream is over or timeout reached, get new topic and
				 * load its stream
				 */

				// Check time since the last tile was shown
				long now = System.currentTimeMillis();
				// More than 90 seconds without a new tile while playing counts as a stall: mIndex
				// advances and a silent report is sent.
				elapsed = ((now - startTime) / 1000);
				if (play == true && startTime > 0 && elapsed > 90) {
					mIndex++;
					ACRA.getErrorReporter().handleSilentException(new Throwable("Elapsed timeout"));
				}

				// at end of stream - load next topic
				try {
					// Switches topic when playing past the intro and mIndex reaches mCount - 1
					// (for example, 19 when mCount is 20), or when the stream is still empty more
					// than 15 seconds after the intro.
					if (stream != null
							&& ((play == true && mIndex > 1 && mIndex >= stream.mCount - 1)
									|| (mIndex == 1
											&& stream.mCount == 0 && elapsed > 15)))
					{
						// reset index
						mIndex = 0;
						// Get next topic and its stream
						topic = nextTopic();
						loadStream(stream, topic, false);
					}
				} catch (Exception e) {
					Log.e(TAG, "Error moving to next topic: " + e.getMessage());
					ACRA.getErrorReporter().handleException(e);
				}

				// Loop until user input or streams exits
				try {
				// Pending copies are removed first, so a direct run from resumePlay or skipTopic
				// does not leave two loops posted.
				if (mHandler!=null)
					mHandler.removeCallbacksAndMessages(this);
				mSwitcher.removeCallbacks(this); // avoid piling up pending runs
				if (speed.equals("slow"))
					mSwitcher.postDelayed(this, INTERVAL_SLOW);
				else
					mSwitcher.postDelayed(this, INTERVAL_MEDIUM);
				} catch (Exception e) {
					Log.e(TAG, "Error starting next cycle: " + e.getMessage());
					ACRA.getErrorReporter().handleException(e);
				}

				// Wait while paused
				synchronized (mPauseLock) {
					// resumePlay and skipTopic clear mPaused before calling run, so on those paths
					// this loop is passed at once.
					while (mPaused) {
						try {
							mPauseLock.wait();
							Log.e(TAG, "paused");
						} catch (InterruptedException e) {
						}
					}
				}
			}
		} catch (Exception e) {
			// An exception that escapes the inner handlers before the re-post ends the loop, and
			// isRunning is cleared.
			e.printStackTrace();
			isRunning = false;
		}

		}

		/**
		 * Call this on pause.
		 */
		public void onPause() {
			// Sets the pause flag under the lock that the wait loop in run uses.
			synchronized (mPauseLock) {
				Log.e(TAG, "pause");
				mPaused = true;
			}

		}

		/**
		 * Call this on resume.
		 */
		public void onResume() {
			// Clears the flag and wakes any thread waiting on the lock in run.
			synchronized (mPauseLock) {
				mPaused = false;
				mPauseLock.notifyAll();
			}

		}
	}

	/**
	 * Background task that opens a connection to url[0] and returns the reported content length,
	 * or 0 if anything fails.
	 */
	class CheckFilesize extends AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Integer doInBackground(String... url) {
			int file_size;
			try {
				URL myFileUrl = new URL(url[0]);
				URLConnection ucon = myFileUrl.openConnection();
				ucon.connect();
				// URLConnection reports -1 when the server sends no length, so callers see -1, 0
				// on failure, or the byte size.
				file_size = ucon.getContentLength();
				return file_size;
			} catch (Exception e) {
				Log.e(TAG, "Check file error: " + e.getMessage());
				ACRA.getErrorReporter().handleException(e);
				return 0;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
		}

		@Override
		protected void onPostExecute(Integer result) {
		}

		@Override
		protected void onCancelled() {
		}
	}

}
