package com.oblatia.selfiememe;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.PushService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * This class provides easy access to global variables.
 * 
 */
public class GlobalData extends Application {

	/**
	 * Set in onCreate and null before it.
	 */
	private static Context mContext;
	
	public static final String AD_MOB_ID_INTERSTITIALS = "YOUR_ADMOB_INTERSTITIAL_ID";
	
	private static final String parseAppId="YOUR_PARSE_APP_ID";
	private static final String parseKey="YOUR_PARSE_CLIENT_KEY";
	
	/**
	 * Assigned in onCreate; the static preference helpers fail before then.
	 */
	private static SharedPreferences pref;
    private static SharedPreferences.Editor editorPreferences;
    
    // Rating dialog variables
    public static boolean showRateDialogOnStart;
    /**
     * Stay -1 until ParseFunctions.loadConfigVariables fills them from the server config.
     */
    public static int review_days_until_prompt=-1;
    public static int review_uses_until_prompt=-1;
    public static int review_days_before_reminding=-1;
    public static String APP_VOTED = "app_voted";
    public static String RATE_DIALOG_SHOWN = "vote_dialog_shown";
    public static String RATE_DIALOG_SHOWN_DATE = "vote_dialog_shown_date";
    public static String TIMES_EXECUTED = "times_executed";
    
    /**
     * Sticker ids are 1-based and map to drawables example1 to example104.
     */
    public static int MEME_AMOUNT=104;
    
    @Override
    public void onCreate() 
    {
    	super.onCreate();
        mContext = this;
        
        // Parse must be initialized before PushService or the installation task use it.
        Parse.initialize(this, parseAppId, parseKey);
		PushService.setDefaultPushCallback(this, MainActivity.class);
		// The channel is per language, for example "ch_en".
		PushService.subscribe(this, "ch_"+Locale.getDefault().getLanguage(), MainActivity.class);
        
        pref = PreferenceManager.getDefaultSharedPreferences(this);
        editorPreferences=pref.edit();
        
		new InstallationParseAsyncTask().execute();
    }
    
    /**
     * Get an instance of a Context of the application.
     * @return Context of the application
     */
    public static Context getContext() {
        return mContext;
    }
    
    /**
     * Saves an ArrayList in the preferences
     * @param strings ArrayList to save
     * @param arrayName Name of the ArrayList
     * @return Boolean indicating the success of the operation
     */
    public static boolean saveArray(ArrayList<String> strings, String arrayName)
    {	    
	    // Stored as keys name_size, name_0, name_1 and so on. Saving a shorter list leaves
	    // higher-index keys behind, but loadArray reads only up to size.
	    editorPreferences.putInt(arrayName +"_size", strings.size());
	    
	    for(int i=0;i<strings.size();i++)
	    {
	        editorPreferences.putString(arrayName + "_" + i, strings.get(i));
	    }
	    
	    return editorPreferences.commit();
	}
	   
    /**
     * Loads an ArrayList from the preferences
     * @param arrayName Name of the ArrayList
     * @return ArrayList with the values
     */
	public ArrayList<String> loadArray(String arrayName)
	{
		// A missing size gives an empty list, and a missing item is added as null.
		int size = pref.getInt(arrayName + "_size", 0);
	    
	    ArrayList<String> array = new ArrayList<String>();
		    
		for(int i=0;i<size;i++)
	        array.add(pref.getString(arrayName + "_" + i, null));
		
		return array;
	}
	
	/**
     * Increments the stored counter of app executions
     */
    public static void increaseTimesExecuted()
	{
    	editorPreferences.putInt(TIMES_EXECUTED, pref.getInt(TIMES_EXECUTED, 0)+1);
		editorPreferences.commit();
	}
    
    public static int getTimesExecuted()
    {
    	return pref.getInt(TIMES_EXECUTED,0);
    }

	public static void setRateDialogShown()
	{	
		editorPreferences.putBoolean(RATE_DIALOG_SHOWN, true);
		
		Date today = new Date();
		editorPreferences.putLong(RATE_DIALOG_SHOWN_DATE, today.getTime());
		
		editorPreferences.commit();
	}
	
	public static Date getRateDialogShownDate()
	{	
		// If the dialog was never shown, this returns the epoch (time 0).
		return new Date(pref.getLong(RATE_DIALOG_SHOWN_DATE,0));
	}
    
    public static boolean wasRateDialogShown()
	{
		return pref.getBoolean(RATE_DIALOG_SHOWN,false);
	}
    
    public static void setAppVoted()
	{
		editorPreferences.putBoolean(APP_VOTED, true);
		
		editorPreferences.commit();
	}
	
	public static boolean wasAppVoted()
	{
		return pref.getBoolean(APP_VOTED,false);
	}
	
    private class InstallationParseAsyncTask extends AsyncTask<Void, Void, Void> {
    	@Override
    	protected Void doInBackground(Void... params) {
    		// Runs on the AsyncTask background thread.
    		ParseInstallation installationObject = ParseInstallation.getCurrentInstallation();
        	
    		installationObject.put("deviceLanguage", Locale.getDefault().getLanguage());
    		installationObject.put("deviceModel", Auxiliar.getDeviceName());
    		installationObject.put("androidVersion", Build.VERSION.RELEASE);

        	installationObject.saveInBackground();

        	try {
        		ParseFunctions.loadConfigVariables();
        	} catch (ParseException e) {
        		e.printStackTrace();
        	}

        	return null;
    	}
    	
    	@Override
    	protected void onPostExecute(Void result) {
    	}
    }
    
    /**
     * Returns number of days from a until b (0 if b is not after a)
     * @param a Start date
     * @param b End date
     * @return Number of calendar days between the two dates
     */
	public static long daysBetween(Date a, Date b) 
    {    	
    	// Counts calendar days between local midnights; for example, Monday 23:00 to Tuesday 01:00
    	// counts 1. The loop takes one step per day.
    	Calendar sDate = getDatePart(a);
        Calendar eDate = getDatePart(b);
         
        long daysBetween = 0;
        while (sDate.before(eDate)) 
        {
            sDate.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween++;
        }
        return daysBetween;
    }
       
    private static Calendar getDatePart(Date date)
    {   
      Calendar cal = Calendar.getInstance();       // get calendar instance
      cal.setTime(date);                           // set cal to date
      cal.set(Calendar.HOUR_OF_DAY, 0);            // set hour to midnight
      cal.set(Calendar.MINUTE, 0);                 // set minute in hour
      cal.set(Calendar.SECOND, 0);                 // set second in minute
      cal.set(Calendar.MILLISECOND, 0);            // set millisecond in second

     // return the date again
      return cal;
    } 
}
