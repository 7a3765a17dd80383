/*
 * Chooses the next topic by a weighted random draw over the user's chosen topics. The constructor
 * scores every topic in the resource list from its click and skip counts and zeroes topics that
 * were shown recently or are not chosen. It then fills a pool holding each topic index once per
 * point. getNextTopic draws from that pool, and listOdds reports each chosen topic's share as HTML
 * text. Chosen topics arrive as resource-array indices in string form.
 */
package net.zendebex.sideshow;

import android.content.Context;
import android.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Random;

import org.acra.ACRA;

public class TopicPicker {
	private ArrayList<Integer> mLastTopics = new ArrayList<Integer>();
	private ArrayList<Integer> mPoolPoints = new ArrayList<Integer>();
	private int[] mTopicWeights;
	private int[] mTopicSkips;
	private int[] mTopicClicks;
	String[] allTopicsArray;
	String[] myTopicsArray;
	private static final String TAG = "TopicPicker";
	int totalPoints = 0;
	
	public TopicPicker(Context context, int[] topicSkips, int[] topicClicks, ArrayList<Integer> lastTopics, String[] myTopics)
	{

		mTopicSkips = topicSkips;
		mTopicClicks = topicClicks;
		mLastTopics = lastTopics;
		allTopicsArray = context.getResources().getStringArray(R.array.topics);
		myTopicsArray = myTopics;
		mTopicWeights = new int[allTopicsArray.length];
		
		setupPool();
	}
	
	private void setupPool()
	{
		int basePoints = 10;
		
		int topicCount = myTopicsArray.length;
		
		try{
			for(int i =0; i < allTopicsArray.length;i++)
			{
				// Starts at 10 and moves one point per threshold crossed, giving 4 to 16. Clicks
				// 10 and skips 2 differ by 8, which passes the 0, 3 and 6 steps, for 13. Clicks 0
				// and skips 5 pass the 0 and 3 steps the other way, for 8.
				int topicPoints = basePoints;
				
				if(mTopicClicks[i] > mTopicSkips[i])
					topicPoints++;
				if(mTopicClicks[i] > mTopicSkips[i]+3)
					topicPoints++;
				if(mTopicClicks[i] > mTopicSkips[i]+6)
					topicPoints++;
				if(mTopicClicks[i] > mTopicSkips[i]+9)
					topicPoints++;
				if(mTopicClicks[i] > mTopicSkips[i]+12)
					topicPoints++;
				if(mTopicClicks[i] > mTopicSkips[i]+15)
					topicPoints++;
					
				
				if(mTopicClicks[i] < mTopicSkips[i])
					topicPoints--;
				if(mTopicClicks[i] < mTopicSkips[i]-3)
					topicPoints--;
				if(mTopicClicks[i] < mTopicSkips[i]-6)
					topicPoints--;
				if(mTopicClicks[i] < mTopicSkips[i]-9)
					topicPoints--;
				if(mTopicClicks[i] < mTopicSkips[i]-12)
					topicPoints--;
				if(mTopicClicks[i] < mTopicSkips[i]-15)
					topicPoints--;
				
				
				// recently shown topics are left out; the more topics chosen, the longer the window,
				// and a lone topic stays in, so the pool is never empty and totalPoints never 0
				if(topicCount >= 8)
				{
					// mLastTopics must hold as many entries as the window reads. A shorter list
					// throws here, and the catch then skips building the pool, which stays empty.
					if(mLastTopics.get(0) == i || mLastTopics.get(1) == i || mLastTopics.get(2) == i || mLastTopics.get(3) == i || mLastTopics.get(4) == i )
					{
						topicPoints = 0;
					}
					
				}
				else if(topicCount >= 6)
				{
					if(mLastTopics.get(0) == i || mLastTopics.get(1) == i || mLastTopics.get(2) == i || mLastTopics.get(3) == i)
					{
						topicPoints = 0;
					}
					
				}
				else if(topicCount >= 4)
				{
					if(mLastTopics.get(0) == i || mLastTopics.get(1) == i)
					{
						topicPoints = 0;
					}
					
				}
				else if(topicCount > 1)
				{
					if(mLastTopics.get(0) == i)
					{
						topicPoints = 0;
					}
					
				}
				
				boolean match = false;
				
				for(int j = 0; j < myTopicsArray.length;j++)
				{
					if(myTopicsArray[j].equals(String.valueOf(i)))
					{
						match = true;
						
					}
				}
				if(!match)
				{
					topicPoints = 0;
				}
				mTopicWeights[i] = topicPoints;
				totalPoints += topicPoints;

				
			}
			
			
			// Each topic index appears once per point, so a uniform draw picks topic i with
			// probability weight divided by totalPoints.
			for(int i =0; i < allTopicsArray.length;i++)
			{
				for (int j = 0; j < mTopicWeights[i]; j++) {
					mPoolPoints.add(i);
				}
			}
		
		} 
    	catch (Exception e) {
			Log.e(TAG,"Error in SetupPool: " + e.getMessage());
			ACRA.getErrorReporter().handleException(e);
		}
    	
    	
	}
	
	public String listOdds()
	{
		String odds = "";
		DecimalFormat df = new DecimalFormat("#");
		
		for(int i =0; i < myTopicsArray.length; i++)
		{
			// The division is done in integers before the float conversion, so shares are
			// truncated: weights 13, 8 and 10 give 41%, 25% and 32%, totalling 98. A totalPoints
			// of 0 makes it throw.
			float percentWeight = (mTopicWeights[Integer.parseInt(myTopicsArray[i])]*100/ totalPoints);
			odds += allTopicsArray[Integer.parseInt(myTopicsArray[i])] +": " + df.format(percentWeight) + "%<br/>";
		}
		
		return odds;
		
	}
	
	public int getNextTopic()
	{
		

		
		Random rand = new Random();
		int min =0;
		int max= mPoolPoints.size() -1;
		
		// Picks a uniform index from 0 to size minus 1; an empty pool makes nextInt throw.
		int randomNum = rand.nextInt((max - min) + 1) + min;
		int nextTopic = mPoolPoints.get(randomNum);
		// topic 18 is drawn again up to twice, lowering its odds
		if(nextTopic == 18)
		{
			randomNum = rand.nextInt((max - min) + 1) + min;
			nextTopic = mPoolPoints.get(randomNum);
		}
		
		// Topic 18 is returned only when all three draws land on it, so a 10% pool share falls to
		// 0.1%.
		if(nextTopic == 18)
		{
			randomNum = rand.nextInt((max - min) + 1) + min;
			nextTopic = mPoolPoints.get(randomNum);
		}		
			
		return nextTopic;
	}
}
