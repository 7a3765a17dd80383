/*
 * Runs the settings screen. onCreate reads five values from the default shared preferences into
 * radio groups and a checkbox. The save button reads the widgets back, writes all five keys in one
 * commit and closes the screen. Stored strings are fixed pairs such as "fade"/"slide",
 * "light"/"dark" and "medium"/"slow", and an unrecognised stored string shows as that group's
 * default choice. Other handlers open the topics screen and, after presses on the version text, a
 * debug screen.
 */
package net.zendebex.sideshow;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SettingsActivity extends Activity {
	private static final String TAG = "SettingsActivity";
	private SharedPreferences prefs;
	TextView txtVersion,txtHeader;
	CheckBox chkAutolaunch;
	/**
	 * The tap and long-press handlers on the version text share this count, and it is never reset,
	 * so once it reaches 3 every later long press opens the debug screen again.
	 */
	private int clickVersion = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		Tracker t = ((App)getApplication()).getTracker(App.TrackerName.APP_TRACKER);
		t.setScreenName(TAG);
		t.send(new HitBuilders.AppViewBuilder().build());  
			
		prefs= PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		
		txtVersion = (TextView) findViewById(R.id.version);
		txtHeader = (TextView) findViewById(R.id.header);
		chkAutolaunch = (CheckBox) findViewById(R.id.autolaunch);
		
		try{
		    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		    // A failed package lookup is swallowed, and the version text stays as the layout sets
		    // it.
		    txtVersion.setText("Version " + pInfo.versionName);
		} catch(Exception e){}  
		
		String transition = prefs.getString("transition","fade");
		RadioButton radioFade = (RadioButton)findViewById(R.id.radioFade);
		RadioButton radioSlide = (RadioButton)findViewById(R.id.radioSlide);
		// Only an exact "slide" selects Slide, and a missing or unknown value falls back to Fade;
		// the groups below follow the same pattern with their own defaults.
		if(transition.equals("slide"))
		{
			radioSlide.setChecked(true);
		}
		else
		{
			radioFade.setChecked(true);
		}

		
		String theme = prefs.getString("theme","light");
		RadioButton radioLight = (RadioButton)findViewById(R.id.radioLight);
		RadioButton radioDark = (RadioButton)findViewById(R.id.radioDark);
		if(theme.equals("dark"))
		{
			radioDark.setChecked(true);
		}
		else
		{
			radioLight.setChecked(true);
		}
		
		// Defaults to true, so when nothing is stored yet Wifi Only is selected.
		boolean wifiOnly = prefs.getBoolean("wifiOnly",true);
		RadioButton radioWifi = (RadioButton)findViewById(R.id.radioWifi);
		RadioButton radioData = (RadioButton)findViewById(R.id.radioData);
		if(wifiOnly)
		{
			radioWifi.setChecked(true);
		}
		else
		{
			radioData.setChecked(true);
		}

		String speed = prefs.getString("speed","medium");
		RadioButton radioMedium = (RadioButton)findViewById(R.id.radioMedium);
		RadioButton radioSlow = (RadioButton)findViewById(R.id.radioSlow);
		if(speed.equals("slow"))
		{
			radioSlow.setChecked(true);
		}
		else
		{
			radioMedium.setChecked(true);
		}
		
		boolean autolaunch = prefs.getBoolean("autolaunch",false);
		
		// The box is only ever checked here; when the stored value is false, it keeps its state
		// from the layout.
		if(autolaunch)
		{
			chkAutolaunch.setChecked(true);
		}
		
		Button saveButton = (Button) findViewById(R.id.save);

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				  
				savePrefs();
			}
		});
		
		Button topicsButton = (Button) findViewById(R.id.topics);

		topicsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				Intent intent=new Intent(SettingsActivity.this, TopicsActivity.class);

				 startActivity(intent);
				
			}
		});

		

		txtVersion.setOnClickListener(new Button.OnClickListener() {  
	            public void onClick(View v) {  
	                // A tap only adds to the count, and the threshold is checked only in the
	                // long-press handler: for example, two taps and then one long press reach 3
	                // and open the debug screen.
	                clickVersion++;  	               
	            }  
	    });
		
		// the debug screen opens after three taps or long presses on the version text
		txtVersion.setOnLongClickListener(new Button.OnLongClickListener() {  
            public boolean onLongClick(View v) {  
                clickVersion++;  
            
                if(clickVersion >= 3)
                {
                	debugScreen();
                }

                // Returning true consumes the long press, so the tap handler does not also run and
                // count it a second time.
                return true;  
            }  
        });
		 
	}
	
	private void debugScreen()
	{
		Intent intent=new Intent(SettingsActivity.this, DebugActivity.class);
		 
		startActivity(intent);
	}
	
	/**
	 * Each group's checked button is mapped to a stored value by its displayed label, not its id,
	 * so renaming or translating "Slide", "Dark", "Wifi Only" or "Slow" makes that choice save as
	 * the default. Each group needs a checked button, which onCreate sets; with none checked,
	 * findViewById gets -1, returns null, and getText throws.
	 */
	private void savePrefs()
	{
		  
		RadioGroup radioTransitionGroup = (RadioGroup)findViewById(R.id.radioTransition);
		int selectedIdTransition = radioTransitionGroup.getCheckedRadioButtonId();
		 
		// find the radiobutton by returned id
		RadioButton radioTransitionButton = (RadioButton) findViewById(selectedIdTransition);
		String transition = "fade";
		if(radioTransitionButton.getText().equals("Slide"))
		{
			transition = "slide";
		}

		
		RadioGroup radioThemeGroup = (RadioGroup)findViewById(R.id.radioTheme);
		int selectedId = radioThemeGroup.getCheckedRadioButtonId();
		 
		// find the radiobutton by returned id
		RadioButton radioThemeButton = (RadioButton) findViewById(selectedId);
		String theme = "light";
		if(radioThemeButton.getText().equals("Dark"))
		{
			theme = "dark";
		}
		
		
		RadioGroup radioNetworkGroup = (RadioGroup)findViewById(R.id.radioNetwork);
		int selectedIdNetwork = radioNetworkGroup.getCheckedRadioButtonId();
		 
		// find the radiobutton by returned id
		RadioButton radioNetworkButton = (RadioButton) findViewById(selectedIdNetwork);
		boolean wifiOnly = false;
		if(radioNetworkButton.getText().equals("Wifi Only"))
		{
			wifiOnly = true;
		}


		RadioGroup radioSpeed = (RadioGroup)findViewById(R.id.radioSpeed);
		int selectedIdSpeed = radioSpeed.getCheckedRadioButtonId();
		 
		// find the radiobutton by returned id
		RadioButton radioSpeedButton = (RadioButton) findViewById(selectedIdSpeed);
		String speed = "medium";
		if(radioSpeedButton.getText().equals("Slow"))
		{
			speed = "slow";
		}
		
		boolean autolaunch = false;
		if(chkAutolaunch.isChecked())
		{
			autolaunch = true;
		}
		

		SharedPreferences.Editor editor=prefs.edit();
		editor.putString("theme",theme);
		editor.putString("speed",speed);
		editor.putBoolean("wifiOnly", wifiOnly);
		editor.putString("transition", transition);
		editor.putBoolean("autolaunch",autolaunch);
		// commit writes synchronously before finish closes the screen, so the new values are
		// stored by the time the previous screen resumes.
		editor.commit();

		finish();
		 
	}
	
}
