/*
 * Lets the user pick which topics to follow, with one checkbox per entry of the topics string
 * array, and stores the choice as a comma-separated list of indices under the "topics" preference.
 * onCreate reads the optional "first" and "streamCache" extras, builds the boxes from the saved
 * list and wires the save button to savePrefs. Saving needs at least three ticked boxes. After
 * saving, a first-run launch goes on to PlayActivity and any other launch just closes.
 */
package net.zendebex.sideshow;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;

import org.acra.ACRA;

public class TopicsActivity extends Activity {
	
	private static final String TAG = "TopicsActivity";
	LinearLayout layoutBoxes;
	String mTopicsArray[];
	private SharedPreferences prefs;
	boolean first = false;
	private String streamCache;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topics);
		Tracker t = ((App) getApplication()).getTracker(App.TrackerName.APP_TRACKER);
        t.setScreenName("TopicsActivity");
        t.send(new HitBuilders.AppViewBuilder().build()); 
    
        layoutBoxes = (LinearLayout)findViewById(R.id.layout_boxes);
        mTopicsArray = getResources().getStringArray(R.array.topics);
	
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
	    Bundle b = new Bundle();
		b = getIntent().getExtras();
		// Without extras b is null, so these catches leave first false and streamCache null.
		try { first = b.getBoolean("first", false); } catch(Exception e) {};
		try { streamCache = b.getString("streamCache"); } catch(Exception e) {};
		
		showCheckboxes();		
		
		Button saveButton = (Button)findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener() {
		   @Override
		   public void onClick(View v) {
			   savePrefs();
		   }
		});
		
	}
	
	private void showCheckboxes()
	{
		try
		{
			// Clearing first keeps a repeat call from adding a second set of boxes.
			layoutBoxes.removeAllViews();
			
			String topics = prefs.getString("topics", "");

			if(topics.equals(""))
			{
				//by default every topic except 12 is selected
				for (int i=0; i<mTopicsArray.length; i++) 
				{
					if(i != 12)
					{
						topics += String.valueOf(i) + ",";
					}
				}
				// Drops the trailing comma; with 14 topics the default becomes "0,1,...,11,13".
				topics = topics.substring(0, topics.length()-1);
			}
			
			// Limit -1 keeps empty trailing entries, which match no index and so tick nothing.
			String[] topicsArray = topics.split(",", -1);
			CheckBox[] checkbox = new CheckBox[mTopicsArray.length];
			for (int i=0; i<mTopicsArray.length; i++) 
			{
				checkbox[i] = new CheckBox(this);
				checkbox[i].setPadding(checkbox[i].getPaddingLeft() + 10, 
		                checkbox[i].getPaddingTop(), 
		                checkbox[i].getPaddingRight(), 
		                checkbox[i].getPaddingBottom());
				checkbox[i].setText(mTopicsArray[i]);
				checkbox[i].setTag(i);
				// Id and tag both equal the array index; savePrefs reads the id back as the stored
				// topic number.
				checkbox[i].setId(i);
				if(Arrays.asList(topicsArray).contains(String.valueOf(i))) checkbox[i].setChecked(true);
				layoutBoxes.addView(checkbox[i]);
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "error=" + e.toString());
		}
	}
	
	private void savePrefs()
	{
		String topics = "";
		int i, selected = 0;
		// Every child of the layout is cast to CheckBox, so the layout must hold only the boxes
		// added by showCheckboxes.
		for (i=0; i<layoutBoxes.getChildCount(); i++)
		{
		    CheckBox c = (CheckBox) layoutBoxes.getChildAt(i);
		    if(c.isChecked())
		    {
		    	topics += c.getId() + ",";
		    	selected++;
		    }
		}
		// With fewer than three ticked, nothing is saved and the screen stays open.
		if(selected < 3)
		{
			Toast.makeText(getApplicationContext(), "Please select at least 3 topics", Toast.LENGTH_LONG).show();
		}
		else
		{
			// Removes the trailing comma, so ticks at 0, 3 and 10 give "0,3,10".
			if (topics.length() > 0) topics = topics.substring(0, topics.length()-1);
			SharedPreferences.Editor editor = prefs.edit();
	        editor.putString("topics", topics);
	        // commit writes synchronously, so the list is stored before the next screen starts.
	        editor.commit();
	        
	        if(first)
	        {
	        	//check if news is selected
	    		boolean news = false;
	    		try
	    		{
	    			String[] topicsSelected = topics.split(",", -1);
	    			for (i=0; i<topicsSelected.length; i++) 
	    			{
	    				if(topicsSelected[i].equals("10"))
	    				{
	    					news = true;
	    				}
	    			}
	    		}
	    		catch(Exception e)
	    		{
	    			
	    		}
	        	// PlayActivity gets topicId 10 and the cached stream only when index 10 was saved;
	        	// otherwise it starts with no extras.
	        	Intent playIntent = new Intent(this, PlayActivity.class);
    			if(news)
    			{
    				playIntent.putExtra("topicId", 10);
    				try
    				{
    					playIntent.putExtra("streamCache", streamCache);
    				}
    				catch(Exception e)
    				{
    					Log.e(TAG, "unable to set cache stream");
    					ACRA.getErrorReporter().handleException(e);
    				}
    			}
	        	startActivity(playIntent);
				Toast.makeText(getApplicationContext(), "Loading stream...", Toast.LENGTH_SHORT).show();
	        	finish();
	        }
	        else
	        {
	        	finish();
	        }
		}
	}
	
}
