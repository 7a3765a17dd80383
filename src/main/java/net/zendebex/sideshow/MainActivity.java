/*
 * Main menu screen. On creation it sends an analytics screen view, creates or loads a persistent
 * UUID, notes whether Wi-Fi is connected, reads the wifiOnly and topics preferences, and forwards
 * straight to PlayActivity when started with the autolaunch extra. Each onResume picks the next
 * topic from the stored clicks, skips and recent topics through TopicPicker and, when Wi-Fi is up
 * or not required, loads a Stream for it into the stream field. The Watch button then requests an
 * image from that stream and opens TopicsActivity when no topics are chosen yet, otherwise
 * PlayActivity with topicId and the cached stream text.
 */
package net.zendebex.sideshow;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.Random;
import java.util.UUID;

import org.acra.ACRA;
import org.json.JSONArray;

public class MainActivity extends Activity {

	/**
	 * Activity tag for logs
	 */
	private static final String TAG = "MainActivity";
	private RequestQueue mRequestQueue;
	/**
	 * Stays true when onCreate had to create the uuid, so on that run every onResume overrides the
	 * picked topic.
	 */
	boolean first = true;
	String uuid = "";
	private boolean autolaunch = false;
	private boolean hasWifi = false;
	private boolean wifiOnly = false;
	private String mVersion;
    /**
     * Stores a cached stream
     */
    Stream stream;
    String [] myTopics;
    /**
     * Set in onResume and used as an index into R.array.topics, both for loading and as the
     * PlayActivity extra.
     */
    int topicId;
    String prefTopics;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        
        // Get tracker.
        Tracker t = ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
        t.setScreenName(TAG);

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
        
        // Get UUID
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // A null uuid marks the first run on this install.
        uuid = prefs.getString("uuid", null);
        // Defaults to true, so until the setting is changed streams load only over Wi-Fi.
        wifiOnly = prefs.getBoolean("wifiOnly", true);
        if (uuid == null) {
        	uuid = UUID.randomUUID().toString();

        	// Store random uuid
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putString("uuid", uuid);

        	// Commit the edits!
        	editor.commit();
        }
        else {
        	first = false;
        }
        

        
        // Check for wifi
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi state is read only here; onResume uses this value even if the connection changes
        // later.
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (mWifi.isConnected()) {
        	hasWifi = true;
        }
        else {
        	hasWifi = false;
        }
        
        // Get the topic preferences
        prefTopics = prefs.getString("topics", "");
        
        
    	// Get the version name of the application as defined in the manifest.
    	try {
    		PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
    		mVersion = pInfo.versionName;
    		
    	} catch (Exception e) {
    		mVersion = "unspecified";
    	}

		
    	// Handle autolaunch
    	try {
    		Bundle b = new Bundle();
    		// The new Bundle is replaced at once. getExtras returns null when the intent has no
    		// extras, so getBoolean then throws and the empty catch leaves autolaunch false.
    		b = getIntent().getExtras();
    		autolaunch = b.getBoolean("autolaunch", false);

    		// This is the same extra DisplayModeService puts on its launch intent.
    		if (autolaunch) {
    			Intent intent = new Intent(this, PlayActivity.class);
    			startActivity(intent);
				Toast.makeText(getApplicationContext(), "Loading stream...", Toast.LENGTH_SHORT).show();
    		}
    	}
    	catch (Exception e) {

    	}
    	

    	// Get an instance of the Volley Request Queue
    	mRequestQueue = VolleySingleton.getInstance().getRequestQueue();
    	
    	// Set the background
    	try {
			ImageView iv = (ImageView) findViewById(R.id.menu);
			Random r = new Random();
			// nextInt(4) + 1 gives 1 to 4. Cases 1 and 2 both pick menu1, so in landscape menu1
			// shows about half the time and menu2 and menu4 about a quarter each.
			int randomBackground = r.nextInt(4) + 1;
			
			int resourceId;
			
			// Portrait always uses the single portrait image.
			if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
				resourceId = R.drawable.menu_portrait1;
			} 
			else {
				switch (randomBackground) {
					case 1:
					default: resourceId = R.drawable.menu1; break;
					case 2: resourceId = R.drawable.menu1; break;
					case 3: resourceId = R.drawable.menu2; break;
					case 4: resourceId = R.drawable.menu4; break;
				}
			}
			// Any exception here leaves the background the layout defines.
			iv.setBackgroundResource(resourceId);
    	}
    	catch (Exception e) {
    		// Do nothing, just use default
    	}

		// Watch button
        Button playButton = (Button) findViewById(R.id.play);
        playButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view) {
    	    	try {
	    	    	// Pre-cache an image of the loaded stream
	        		if (stream != null && stream.mCount > 0) {
	        			// Asks for the second image URL. Zero max width and height mean Volley
	        			// does not scale the bitmap, and both listeners ignore the outcome.
	        			ImageRequest ir = new ImageRequest(stream.imageUrls.get(1),
	        					new Response.Listener<Bitmap>() {
	        					@Override
								public void onResponse(Bitmap response) {
									
								}
	        					
	        			    },
	        			    0, 0, null,
	        			    new Response.ErrorListener() {

								@Override
								public void onErrorResponse(VolleyError error) {
									
								}
	        			    });
	        			mRequestQueue.add(ir);	        			
	        		}
    	    	}
    	    	catch (Exception e) {
    	    		Log.e(TAG, "Error loading stream: " + e.getMessage());
    	    		ACRA.getErrorReporter().handleException(e);
    	    	}
        		
        		// prefTopics is refreshed in every onResume; an empty string means no topics have
        		// been chosen yet.
        		if (prefTopics.equals("")) {
    	    		Intent intent = new Intent(MainActivity.this, TopicsActivity.class);
    	    		intent.putExtra("first", true);
    	    		try {

    		    		// stream is null when onResume skipped loading, for example without Wi-Fi
    		    		// while wifiOnly is on. The exception is caught and the activity starts
    		    		// without a cache.
    		    		intent.putExtra("streamCache", stream.textstream);
    	    		}
    	    		catch (Exception e) {
    	    			Log.e(TAG, "unable to set cache stream");
    	    			Log.e(TAG, "error=" + e.getMessage());
    	    			ACRA.getErrorReporter().handleException(e);
    	    		}
    	    		startActivity(intent);
        		}
        		else {
        			Intent intent = new Intent(MainActivity.this, PlayActivity.class);
        			// Either the topic picked in onResume or the first-run override.
        			intent.putExtra("topicId", topicId);
    	    		try {
    		    		intent.putExtra("streamCache", stream.textstream);
    	    		}
    	    		catch (Exception e) {
    	    			Log.e(TAG, "unable to set cache stream");
    	    			ACRA.getErrorReporter().handleException(e);
    	    		}
        			startActivity(intent);
    				Toast.makeText(getApplicationContext(), "Loading stream...", Toast.LENGTH_SHORT).show();
        		}        		

        	}

        });
        
		// Settings button
        ImageView settingsButton = (ImageView) findViewById(R.id.settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view) {
    			Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
    			startActivity(intent);
        	}
        	
        });
        
        
	}
	
    @Override
    public void onResume() {  
        
        super.onResume();  
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
        // Rebuilt on each resume from preferences, so nothing carries over in memory between
        // resumes.
        ArrayList<Integer> lastTopics = new ArrayList<Integer>();

		// Array of topics
		String[] mTopicsArray = getResources().getStringArray(R.array.topics);
        
        // Get the topic preferences
        prefTopics = prefs.getString("topics", "");
        // With no topics chosen, the picker is skipped and topicId keeps its previous value, 0 at
        // first.
        if (!prefTopics.equals("")) {
            // Array of comma separated position ids of the user's topics
            myTopics = prefTopics.split(",", -1);
        	
        	int [] topicSkips; 
        	int [] topicClicks;
        	
            // Handle preference errors and invalid data
            topicSkips = new int[mTopicsArray.length];
            // Both arrays are sized to the full topic list and indexed by topic position, not by
            // position in myTopics.
            topicClicks = new int[mTopicsArray.length];         
             
            // Read in the user's last topics
            try {
            	JSONArray jsonLast = new JSONArray(prefs.getString("lastTopics", "[]"));

                // Build array of last topics
                for (int i = 0; i < jsonLast.length(); i++) {
                	// Stored as a JSON array of topic indices; a value of -1 marks an empty slot.
                	lastTopics.add(jsonLast.getInt(i));
                }
            }
            catch (Exception e) {
            	// Initialize last topics if invalid data
            	for (int i = 0; i < 5; i++) {
            		// Unparsable data gives five empty slots.
            		lastTopics.add(-1);
            	}
            }
            
            // Add default values for number of remaining topics to fill
            if (lastTopics.size() == 0) {
        		// An empty stored array is padded the same way, so TopicPicker always gets at
        		// least five entries.
        		for (int i = 0; i < 5; i++) {
        			lastTopics.add(-1);
        		}
            }
            
            // Read in the user's topic clicks
            try {
            	JSONArray jsonClicks = new JSONArray(prefs.getString("clicks", "[]"));

                // Build array of clicked topics
                for (int i = 0; i < jsonClicks.length(); i++) {
                	// A shorter stored array leaves the rest at 0; for example [3,1] with four
                	// topics gives [3,1,0,0]. A longer one throws, and the catch then zeroes every
                	// count, including those already copied.
                	topicClicks[i] = jsonClicks.getInt(i);
                }
            }
            catch (Exception e) {
            	// Initialize clicks if invalid data
            	for (int i = 0; i < mTopicsArray.length; i++) {
            		topicClicks[i] = 0;
            	}
            }
            
            // Read in the user's topic skips
            try {
            	JSONArray jsonSkips = new JSONArray(prefs.getString("skips", "[]"));

                // Build array of skipped topics
                for (int i = 0; i < jsonSkips.length(); i++) {
                	// Filled the same way as the clicks, with the same reset of the whole array on
                	// a bad or over-long value.
                	topicSkips[i] = jsonSkips.getInt(i);
                }
            }
            catch (Exception e) {
            	// Initialize skips if invalid data
            	for (int i = 0; i < mTopicsArray.length; i++) {
            		topicSkips[i] = 0;
            	}
            }
            
            TopicPicker tpicker = new TopicPicker(this, topicSkips, topicClicks, lastTopics, myTopics);
            // The picker's result is used directly as an index into mTopicsArray when the stream
            // loads.
            topicId = tpicker.getNextTopic();   
        }

        if (first) {
        	// Applies after the picker runs, so on a first run the picked topic is always
        	// discarded.
        	topicId = 10;
        }

        // Loads when Wi-Fi was connected at creation, or whenever wifiOnly is off.
        if (hasWifi || ! wifiOnly) {
        	try {
        		stream = new Stream("http://stream1.streams.example/a1.01/stream?topic=");
        		// This object replaces the one built on the line above; its query carries the uuid
        		// and the version name.
        		stream = new Stream("stream?u=" + uuid + "&v=" + mVersion + "&topic=");
        		// The topic is passed by name, not by index; an out-of-range topicId throws and
        		// lands in the catch below.
        		stream.load(mTopicsArray[topicId]);

        	}
        	catch (Exception e) {
        		Log.e(TAG, "unable to load stream");
        		// Reports a fixed Throwable rather than e, so the report does not include the
        		// original exception.
        		ACRA.getErrorReporter().handleSilentException(new Throwable("Stream error"));
        	}
        	
        }

    } 
	
}
