/*
 * Fetches a topic's articles as JSON and flattens them into index-aligned lists that the rest of
 * the app reads. load clears the lists and starts a background fetch, and the response is parsed
 * on the main thread in onPostExecute. If a fetch yields no JSON, parseJson retries on the second
 * server and then the third before it sets error. loadCache passes a saved response string through
 * the same parser without fetching. mLoading is true while a fetch runs.
 */
package net.zendebex.sideshow;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stream {
	/**
	 * links, titles, imageUrls, descriptions, bitmaps and ids stay aligned by index. Entry 0 is a
	 * header holding the topic name, with empty strings, a null bitmap and id 0, and each kept
	 * article adds one element to every list.
	 */
	public ArrayList<String> links        = new ArrayList<String>();
	public ArrayList<String> titles    = new ArrayList<String>();
	public ArrayList<String> imageUrls    = new ArrayList<String>();
	public ArrayList<String> descriptions    = new ArrayList<String>();
	public ArrayList<Bitmap> bitmaps    = new ArrayList<Bitmap>();
	public ArrayList<Integer> ids    = new ArrayList<Integer>();
	private JSONObject json;
	private static final String TAG = "Stream";
	private JSONArray jsonarray = null;
	public String textstream;
	public String mFilename;
	/**
	 * Counts kept articles only, so after a parse it is one less than the list sizes.
	 */
	public int mCount = 0;
	public String mTopic = "news";
	public String[] myTopics;
	public String[] mTopicsArray;
	public boolean error = false;
	public boolean mLoading = false;
	private ArrayList<String> lastTitles = new ArrayList<String>();
	/**
	 * Records which server the current fetch used. load resets neither this nor mServer, so after
	 * a fallback, later loads start from the backup server.
	 */
	private String mode = "server1";
	public String mServer = Config.SERVER_URL;
	
	public Stream(String filename)
	{
		mFilename = filename;
	}
	
	public void load(String topic)
	{
		mTopic = topic;
		links.clear();
		titles.clear();
		imageUrls.clear();
		descriptions.clear();
		bitmaps.clear();
		ids.clear();
		mCount = 0;
		new JSONParse().execute();
	}
	
	/**
	 * Appends to the lists without clearing them. Text that is not JSON is logged and reported,
	 * and the lists are left unchanged.
	 */
	public void loadCache(String streamcache)
	{
		try {
			json = new JSONObject(streamcache);
			
			parseJson();
		} catch (Exception e) {
			Log.e("Stream","Error loading cache " + e.getMessage());
			ACRA.getErrorReporter().handleException(e);
		}
		
		
	}
	
	private void tryServer2()
	{
		mode = "server2";
		
		mServer = Config.BACKUP2_URL;
		new JSONParse().execute();
	}
	private void tryServer3()
	{
		mode = "server3";
		
		mServer = Config.BACKUP3_URL;
		new JSONParse().execute();
	}
	
	/**
	 * A JSONException, such as a response without "topics", sets error and does not retry. Any
	 * other exception, notably the NullPointerException from a null json after a failed fetch,
	 * moves on to the next server.
	 */
	void parseJson()
	{
	
		try {
			
			jsonarray = json.getJSONArray("topics");
			
			// The header is added only once "topics" is found, so a response without it adds
			// nothing.
			titles.add(mTopic);
			imageUrls.add("");
			links.add("");
			descriptions.add("");
			bitmaps.add(null);
			ids.add(0);
			
			String lastLink = "";
			
			for (int i = 0; i < jsonarray.length(); i++) {
				JSONObject c = jsonarray.getJSONObject(i);

				JSONArray jsonarr = c.getJSONArray("items");
				for (int j = 0; j < jsonarr.length(); j++) {
					JSONObject d = jsonarr.getJSONObject(j);

					String imageUrl = d.getString("imageUrl").trim();
					
					String link = d.getString("link").trim();
					
					String title = d.getString("title").trim();


					try
					{
						title = URLDecoder.decode(title,"UTF-8");

					} catch (Exception e)
					{

					}
					
					boolean skip = false;
					
					try{
						
						// Titles are compared before the current one is recorded, so a title
						// repeated within one response is skipped, as is one seen among the last
						// 100 items of earlier loads.
						for(int k = 0; k < lastTitles.size(); k++)
						{
							if(lastTitles.get(k).equals(title))
							{
								skip = true;
							}
						}
					}
					catch (Exception e){
						Log.e("Stream","lastTitles error" + e.getMessage());
					}
					
					
					lastTitles.add(0,title); //newest first, so the oldest title is dropped past 100
					if(lastTitles.size() > 100)
						lastTitles.remove(lastTitles.size()-1);
					
					// getString returns the text "null" for a JSON null, so articles without an
					// image are dropped; their titles were still recorded above.
					if(!skip && !imageUrl.equals("null"))
					{
						// lastLink changes only for items that reach this branch, so an article is
						// dropped when its link equals the previous such item's.
						if(!link.equals(lastLink))
						{
					
							if(imageUrl.indexOf(' ') > -1)
							{
								imageUrl = imageUrl.replaceAll(" ", "%20");
							}
							
							imageUrls.add(imageUrl);
							titles.add(title);
							bitmaps.add(null);
							String id = d.getString("id").trim();
							try
							{
								ids.add(Integer.parseInt(id));
							}
							catch(Exception e)
							{
								ids.add(0);
							}
							
							
			
							links.add(link);
							
							String description = d.getString("description").trim();
							try{
							// Converts the HTML to text, removes CRLF pairs and bracketed
							// segments, and cuts at "Read More". It then caps the length: a
							// 450-character result becomes its first 400 characters plus "...",
							// 403 in all. If a step fails, the partly cleaned text is kept.
							description= Html.fromHtml(description).toString();
						    description = description.replaceAll("\\r\\n", "");
						    description = description.replaceAll("\\[.*?\\]","");
						    if(description.indexOf("Read More") > -1)
						    {
						    	description = description.substring(0, description.indexOf("Read More"));
						    }
						    if(description.length() > 400)
						    {
						    	description = description.substring(0, 400) + "...";
						    }
						    
							}
							catch (Exception e)
							{
								Log.e(TAG,"description error=" + e.getMessage());
							}
							
							if(description.equals("null"))
							{
			 					description = "";
							}
							descriptions.add(description.trim());
	
							mCount++;
							
			
						}
						
						lastLink = link;
					}
				}
			}
			
		} catch (JSONException e) {
			Log.e(TAG,"json error=" + e.getMessage());
			error = true;
		} catch (Exception e) {
			// no usable response, fall back to the next server
			if(mode.equals("server1"))
			{
				tryServer2();
			}
			else if(mode.equals("server2"))
			{
				tryServer3();
			}
			else
			{
				error = true;
			}
		}
	}
	
	private class JSONParse extends AsyncTask<String, String, JSONObject> {
		
		  
            @Override
            protected void onPreExecute() {
                super.onPreExecute();  
                
                mLoading = true;
                
            }
  
            @Override
            protected JSONObject doInBackground(String... args) {
             BufferedReader in = null;
             String sUrl = "";
				try {
					
					// The per-topic limits compare the topic name case-sensitively, while the URL
					// uses it lowercased. For example, "Tech" gives mServer + mFilename +
					// "tech&maxTopicResults=50", and unlisted topics get 25.
					sUrl = mServer + mFilename + mTopic.toLowerCase(Locale.ENGLISH);
					
					if(mTopic.equals("Business") || mTopic.equals("News") || mTopic.equals("Tech") || mTopic.equals("Reddit") ){
						sUrl += "&maxTopicResults=50";
					}
					else if(mTopic.equals("Entertainment") || mTopic.equals("Music")){
						sUrl += "&maxTopicResults=40";
					}
					else if(mTopic.equals("Defense") || mTopic.equals("Europe") || mTopic.equals("Fundings") || mTopic.equals("Gaming") || mTopic.equals("Gear") || mTopic.equals("Lifestyle") || mTopic.equals("Mobile") || mTopic.equals("Politics") || mTopic.equals("Science") || mTopic.equals("Social") || mTopic.equals("Sports") || mTopic.equals("Startups")){
						sUrl += "&maxTopicResults=15";
					}
					else{
						sUrl += "&maxTopicResults=25";
					}
					
					// Latest replaces the whole URL. With no chosen topics it asks the latest
					// endpoint for 20; otherwise it asks the stream endpoint for 40, adding one
					// topic parameter per myTopics entry, each an index into mTopicsArray. A bad
					// index or number falls back to the latest URL.
					if(mTopic.equals("Latest"))
					{
						if(myTopics == null)
						{
							sUrl = mServer + "latest?maxTopicResults=20";
						}
						else
						{

							try
							{
								sUrl = mServer + "stream?maxTopicResults=40";
								
								for(int i = 0; i < myTopics.length;i++)
								{
									sUrl += "&topic=" + mTopicsArray[Integer.parseInt(myTopics[i])].toLowerCase(Locale.US);
								}
							}
							catch (Exception e)
							{
								sUrl = mServer + "latest?maxTopicResults=20";
								Log.e("Stream","Error setting latest topics " + e.getMessage());
								ACRA.getErrorReporter().handleException(e);

							}
						}
					}
					
					
					
					URL url = new URL(sUrl);
					URLConnection connection = url.openConnection();
					connection.setRequestProperty("Accept-Encoding", "gzip");
					connection.setReadTimeout(10000);
					// The body is unzipped only when the response header says it is gzip;
					// otherwise it is read as plain text.
					if(connection.getHeaderField("Content-Encoding") != null && connection.getHeaderField("Content-Encoding").equals("gzip"))
					{
						in = new BufferedReader(
							    new InputStreamReader(new GZIPInputStream(connection.getInputStream())));
					}
					else
					{
						in = new BufferedReader(
							new InputStreamReader(connection.getInputStream()));
					}
					
	                String inputLine;
	                String temp = "";
	                while ((inputLine = in.readLine()) != null) 
	                	 temp = temp + inputLine;
	                in.close();
	                textstream = temp;
					json = new JSONObject(temp);
     

					
					return json;
				} catch (Exception e) {
					 
					Log.e("JSON Parser", "Error connecting " + e.getMessage());
					ACRA.getErrorReporter().handleException(e);
				}
				// Any failure ends here with null, including a read past the ten-second timeout or
				// a body that is not JSON. Even malformed JSON therefore leads to a retry on the
				// next server rather than setting error directly.
				return null;
			



			}
			

          
            @Override
			protected void onPostExecute(JSONObject json) {
				// Cleared before parsing, so a fallback fetch that parseJson starts keeps it set.
				mLoading = false;
				// A failed fetch leaves null here, not the last response, so the next server is tried.
				Stream.this.json = json;
				try{
					parseJson();
				}
				catch (Exception e)
				{
			 		Log.e("JSON Parser", "Error calling parse json " + e.getMessage());
					ACRA.getErrorReporter().handleException(e);
				}

				
			}
			
		  
       }   
	
}
