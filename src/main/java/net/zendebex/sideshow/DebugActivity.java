package net.zendebex.sideshow;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;

import org.json.JSONArray;

public class DebugActivity extends Activity {

	private static final String TAG = "DebugActivity";
	SharedPreferences prefs;
	private int [] topicClicks;
	private int [] topicSkips;
	private ArrayList<Integer> lastTopics = new ArrayList<Integer>();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug);
        
        // Get tracker.
        Tracker t = ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
        t.setScreenName(TAG);

        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());
        
        // Get the user settings
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        boolean debugMode = prefs.getBoolean("debug", false);
        String[] mTopicsArray = getResources().getStringArray(R.array.topics);
        

        // Get the topic preferences
        String prefTopics = prefs.getString("topics", "");
        // An empty preference means nothing was chosen, so every topic counts as chosen. For
        // example, 3 topics gives "0,1,2,".
        if (prefTopics.equals("")) {
        	// No topics, so consider all of them chosen
        	for (int i = 0; i < mTopicsArray.length; i++) {
        		prefTopics += i + ",";
        	}
        	// Drops the trailing comma, so "0,1,2," becomes "0,1,2". An empty topics array would
        	// make this substring call throw.
        	prefTopics = prefTopics.substring(0, prefTopics.length() - 1);
        }

        // Array of comma separated position ids of the user's topics
        String[] myTopics = prefTopics.split(",", -1);
        
        // Configure debug mode buttons
        RadioButton radioOn = (RadioButton) findViewById(R.id.radioOn);
        RadioButton radioOff = (RadioButton) findViewById(R.id.radioOff);
        if (debugMode) {
        	radioOn.setChecked(true);
        }
        else {
        	radioOff.setChecked(true);
        }
        
        // Back button
        Button backButton = (Button) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		finish();
        	}
        });
        
        // Save button
        Button saveButton = (Button) findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		saveDebug();
        	}
        });
        
        
        // Reset button
        Button resetButton = (Button) findViewById(R.id.reset);
        resetButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View view) {
        		SharedPreferences.Editor editor = prefs.edit();
        		// Storing null removes these keys, so the next read falls back to the "[]"
        		// defaults.
        		editor.putString("clicks", null);
        		editor.putString("skips", null);
        		editor.putString("lastTopics", null);
        		editor.commit();
        		finish();
        	}
        });
        
        // Debug info text box
        TextView txtDebug = (TextView) findViewById(R.id.debug);
        // HTML fragment, rendered with Html.fromHtml at the end of this method.
        String debug = "<b>Last 7 Topics:</b><br/>";
        
        // Handle preference errors and invalid data
        topicSkips = new int[mTopicsArray.length];
        // Counts are sized to the topic list. Stored entries missing at the end stay 0. A longer
        // stored array throws inside the try and resets every count to 0.
        topicClicks = new int[mTopicsArray.length];
        
        // Read in the user's last topics
        try {
        	// Stored as a JSON array of topic indices, newest first as playback saves it. -1 marks
        	// an empty slot.
        	JSONArray jsonLast = new JSONArray(prefs.getString("lastTopics", "[]"));

            // Build array of last topics
            for (int i = 0; i < jsonLast.length(); i++) {
            	lastTopics.add(jsonLast.getInt(i));
            }
        }
        catch (Exception e) {
        	// Initialize last topics if invalid data
        	for (int i = 0; i < 7; i++) {
        		lastTopics.add(-1);
        	}
        }
        
        // Add default values for number of remaining topics to fill
        if (lastTopics.size() == 0) {
    		// An empty stored list is shown as seven empty slots.
    		for (int i = 0; i < 7; i++) {
    			lastTopics.add(-1);
    		}
        }
        // List the last topics, newest first
        for (int i = 0; i < lastTopics.size(); i++) {
        	// -1 is the empty-slot marker. Any other value indexes mTopicsArray and must be in
        	// range.
        	if (lastTopics.get(i) == -1) {
        		debug += "[none]<br/>";
        	}
        	else {
        		debug += mTopicsArray[lastTopics.get(i)] + "<br/>";
        	}
        }

        
        // Read in the user's topic clicks
        try {
        	JSONArray jsonClicks = new JSONArray(prefs.getString("clicks", "[]"));

            // Build array of clicked topics
            for (int i = 0; i < jsonClicks.length(); i++) {
            	// Position i holds the click count for topic i.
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
            	// Position i holds the skip count for topic i.
            	topicSkips[i] = jsonSkips.getInt(i);
            }
        }
        catch (Exception e) {
        	// Initialize skips if invalid data
        	for (int i = 0; i < mTopicsArray.length; i++) {
        		topicSkips[i] = 0;
        	}
        }

        
        // Show the probability of being the next topic
        debug += "<br/><b>Probability of being next topic:</b><br/>";
        
        TopicPicker tpicker = new TopicPicker(this, topicSkips, topicClicks, lastTopics, myTopics);
        debug += tpicker.listOdds();
        
        // Show a list of each topic's click counts
        debug += "<br/><b>Topic Clicks:</b><br/>";
        for (int i = 0; i < mTopicsArray.length; i++) {
        	debug += mTopicsArray[i] + ": " + topicClicks[i] + "<br/>";
        }

        //Show a list of each topic's skip counts
        debug += "<br/><b>Topic Skips:</b><br/>";
        for (int i = 0; i < mTopicsArray.length; i++) {
        	debug += mTopicsArray[i] + ": " + topicSkips[i] + "<br/>";
        }
        
        // Set html text
        txtDebug.setText(Html.fromHtml("<html><body>" + debug + "</body></html>"));
	}
	
	/**
	 * Stores the debug flag from the checked radio button, then closes the screen.
	 */
	private void saveDebug() {
		RadioGroup radioDebug = (RadioGroup) findViewById(R.id.radioDebug);
		// get selected radio button from radioDebug
		int selectedIdDebug = radioDebug.getCheckedRadioButtonId();
		          
		// find the radiobutton by returned id
		RadioButton radioDebugButton = (RadioButton) findViewById(selectedIdDebug);
		boolean debugMode = false; 
		// The flag is read from the button's visible label, so the layout text must be exactly
		// "On".
		if (radioDebugButton.getText().equals("On")) {
			debugMode = true;
		}
		
		// Store preferences
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("debug", debugMode);
		// commit writes synchronously, so the setting is stored before the screen closes.
		editor.commit();

		finish();
	}

}
