/*
 * Fetches the first row of the Parse "config" class, copies its three review thresholds into
 * GlobalData, and decides whether the rate dialog should appear on start. getFirst is a blocking
 * network call, and GlobalData runs it from a background task. showRateDialogOnStart is reset to
 * false first and is set true only if the app has not been voted and has run at least
 * review_uses_until_prompt times.
 */
package com.oblatia.selfiememe;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;

public class ParseFunctions {

	public static int review_days_until_prompt;
    public static int review_uses_until_prompt;
    public static int review_days_before_reminding;
    
	public static int interstitials_banner_frequency;

	public static void loadConfigVariables() throws ParseException
    {
    	ParseQuery<ParseObject> queryConfig = ParseQuery.getQuery("config");

    	ParseObject config;

    	config = queryConfig.getFirst();

    	GlobalData.review_days_until_prompt=config.getInt("review_days_until_prompt");
    	GlobalData.review_uses_until_prompt=config.getInt("review_uses_until_prompt");
    	GlobalData.review_days_before_reminding=config.getInt("review_days_before_reminding");
    	GlobalData.showRateDialogOnStart=false;
    	if(!GlobalData.wasAppVoted())
    	{		
    		if ( (GlobalData.getTimesExecuted())>=GlobalData.review_uses_until_prompt)
	      	{	 		
    			ParseInstallation currentInstall = ParseInstallation.getCurrentInstallation();
    			
    			Date createdAt = currentInstall.getCreatedAt(); 		
    			Date today = new Date(); 			
	      		
	      		// First prompt: never shown before, and at least review_days_until_prompt days
	      		// since the installation was created; with a threshold of 3, an install four days
	      		// old qualifies.
	      		if( (GlobalData.wasRateDialogShown()==false) && (GlobalData.review_days_until_prompt <=GlobalData.daysBetween(createdAt,today)) )
	      		{
	      			// Show the Rate Dialog
	      			GlobalData.showRateDialogOnStart=true;
	      		}
	      		
	      		// Reminder: once the dialog has been shown, it is offered again after
	      		// review_days_before_reminding days from the stored date.
	      		if(GlobalData.wasRateDialogShown())
	      		{			
	      			Date lastSeenDate = GlobalData.getRateDialogShownDate();
	      			
	      			if (GlobalData.review_days_before_reminding <=GlobalData.daysBetween(lastSeenDate, today))
	      				GlobalData.showRateDialogOnStart=true;
	      		}
	      	}
    	}
    }
}
