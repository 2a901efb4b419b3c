/*
 * Holds app-wide settings in static fields. init, once per process while settings is null, loads
 * the default SharedPreferences, builds storage folder paths, creates the UtilCrypt helper and
 * warms the cached user values, and the static getters then hand those out. Every stored key is
 * the decimal text of the logical name's String.hashCode, and the Secure setters and getters
 * encrypt on write and decrypt on read. Per-user counters and flags put the current msNickname in
 * front of the name before hashing. The rating methods chain a counter, a step and a timer to
 * decide when a prompt is due.
 */
package com.elretro.ap7;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;

import com.elretro.ap7.util.UtilCrypt;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AppSettings extends Application{
	/**
	 * Shared through static access; null until init assigns it, so every preference method needs
	 * init to have run first.
	 */
	private static SharedPreferences settings;
	
	/**
	 * Each path stays an empty string until init fills it; PATH_SDCARD points at external storage
	 * and the rest at private app directories, and every path ends with a slash so callers append
	 * file names directly.
	 */
	private static String PATH_SDCARD = "";
	private static String PATH_DATA = "";
	private static String PATH_EASETUNES = "";
	private static String PATH_MYTUNES = "";
	private static String PATH_AMBIENCE = "";
	private static String PATH_DOWNLOADED_TUNES = "";
	private static String PATH_TMP_DOWNLOAD = "";
	private static String PATH_VOICE_DATA = "";
	private static String PATH_MYMUSIC = "";
	
	private static boolean mbIs24HourFormat;
	
	public final static String TAG_EX = "Elretro Exception";
	public static int INCOMINGCHAT = 0;
	private static String msConnectedBT = "";
	private static String msNickname = "";
	private static String msPartnerNick = "";
	/**
	 * -1 means not read yet; getID swaps it for the stored value, or 0 when the stored text does
	 * not parse.
	 */
	private static int mnID = -1;
	private static String msUUID = "";
	private static String msToken = "";
	/**
	 * Starts true and changes only through setInternetStatus.
	 */
	private static boolean mbHasInternetConnection = true;
	private static boolean mbIsBLE = false;	
	private static String msNotificationTone = "";
	private static String msChatTone = "";
	private static int mnRawKeyVersion = 0;
	
	/**
	 * Reloaded from storage on every getIsPremium call rather than cached.
	 */
	private static int mnIsPremium = 0;
	/**
	 * -1 on both means not loaded yet, as with mnID.
	 */
	private static int mnAge = -1;
	private static byte mnGender = -1;
	
	/**
	 * Logical names for the rating data; like every key they are hashed before use.
	 */
	private String RATING_COUNTER = "RatingCounter";
	private String RATING_STEP = "RatingSteps";
	private String RATING_TIMER = "RatingTimeCounter";
			
	private static UtilCrypt moCrypt;
	
	@Override
	public void onCreate(){
		super.onCreate();	
	}
	
	/**
	 * Calls after the first return at once because settings is no longer null. getDir creates each
	 * private folder if it is absent.
	 */
	public void init(Context c){
		if (settings==null){		
			settings = PreferenceManager.getDefaultSharedPreferences(c);
			
			mbIs24HourFormat = DateFormat.is24HourFormat(c);
			
			moCrypt = new UtilCrypt();
			
			PATH_SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath() + "/elretro/";
			PATH_DATA = c.getDir("imagestmp", Context.MODE_PRIVATE).getAbsolutePath() + "/";	
			
			PATH_EASETUNES = c.getDir("easetunes", Context.MODE_PRIVATE).getAbsolutePath() + "/";		
			PATH_MYTUNES = c.getDir("mytunes", Context.MODE_PRIVATE).getAbsolutePath() + "/";	
			PATH_AMBIENCE = c.getDir("ambience", Context.MODE_PRIVATE).getAbsolutePath() + "/";
			PATH_DOWNLOADED_TUNES = c.getDir("downloadedtunes", Context.MODE_PRIVATE).getAbsolutePath() + "/";
			PATH_TMP_DOWNLOAD = c.getDir("tmpdownload", Context.MODE_PRIVATE).getAbsolutePath() + "/";
			PATH_VOICE_DATA = c.getDir("voicetmp", Context.MODE_PRIVATE).getAbsolutePath() + "/";
			PATH_MYMUSIC = c.getDir("mymusic", Context.MODE_PRIVATE).getAbsolutePath() + "/";
						
			// Creates the Sample folder under the downloaded tunes path, with any missing parents.
			File sampleDir = new File(PATH_DOWNLOADED_TUNES + "Sample/");				
			if (!sampleDir.exists()){
				sampleDir.mkdirs();				
			}
						
			
			// Loading these now fills the static caches, so getUUIDStatic, getNicknameStatic,
			// getTokenStatic and getRawKeyVersionStatic return stored values; getNickname also
			// sets the prefix used by the per-user keys.
			getRawKeyVersion();
			getUUID();	
			getNickname();
			getToken();			
			getID();		
			getAge();
			getGender();
			
		}
	}
	
	public static String GetPathMyTunes(){		
		return PATH_MYTUNES;
	}
	
	public static String GetPathEaseTunes(){		
		return PATH_EASETUNES;
	}
	
	public static String GetPathAmbience(){		
		return PATH_AMBIENCE;
	}
	
	public static String GetPathImages(){
		return PATH_DATA;
	}
	
	public static String GetPathSDCard(){
		return PATH_SDCARD;
	}
	
	public static String GetPathDownloadedTunes(){
		return PATH_DOWNLOADED_TUNES;
	}
	
	public static String GetTmpDownload(){
		return PATH_TMP_DOWNLOAD;
	}
	
	public static String GetPathVoice(){
		return PATH_VOICE_DATA;
	}
	
	public static String GetPathMyMusic(){
		return PATH_MYMUSIC;
	}
	
	//non secure data
	public void SetPreference(String asKey, String asValue){
		// The logical name is replaced by its hashCode in decimal, and commit writes the change
		// before returning.
		asKey = String.valueOf(asKey.hashCode());
		Editor editor = settings.edit();	
		editor.putString(asKey, asValue);
		editor.commit();
	}
	
	public String GetPreference(String asKey){
		asKey = String.valueOf(asKey.hashCode());
		// A key never written reads as an empty string.
		return settings.getString(asKey, "");
	}
	
	//secure data
	public void SetPreferenceSecure(String asKey, String asValue){
		asKey = String.valueOf(asKey.hashCode());
		Editor editor = settings.edit();
		try{
			// If encryption throws, the stack trace is printed and the plain value is stored
			// instead.
			asValue = moCrypt.encrypt(asValue);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		editor.putString(asKey, asValue);
		editor.commit();
	}
	
	public String GetPreferenceSecure(String asKey){
		asKey = String.valueOf(asKey.hashCode());
		String sValue = settings.getString(asKey, "");
		try{
			// Any decrypt failure gives an empty string rather than an exception.
			sValue = moCrypt.decrypt(sValue);
		}catch(Exception ex){
			sValue = "";
		}
		
		return sValue;
	}
	
	public void SetPreferenceInt(String asKey, int an_Value){
		asKey = String.valueOf(asKey.hashCode());
		Editor editor = settings.edit();	
		editor.putInt(asKey, an_Value);
		editor.commit();
	}
	
	public int GetPreferenceInt(String asKey){
		asKey = String.valueOf(asKey.hashCode());
		// -1 stands for absent; getRawKeyVersion and the rating methods test for it.
		return settings.getInt(asKey, -1);
	}
	
	public void SetPreferenceLong(String asKey, long an_Value){
		asKey = String.valueOf(asKey.hashCode());
		Editor editor = settings.edit();	
		editor.putLong(asKey, an_Value);
		editor.commit();
	}
	
	public long GetPreferenceLong(String asKey){
		asKey = String.valueOf(asKey.hashCode());
		return settings.getLong(asKey, -1);
	}

	public String getUUID(){
		// An empty cache triggers a read, so a stored empty value is read again on each call.
		if (msUUID.length()==0){
			msUUID = GetPreferenceSecure("UUID");
		}
		return msUUID;
	}
	
	public static String getUUIDStatic(){
		return msUUID;
	}
	
	public void setUUID(String a_sUUID){
		msUUID = a_sUUID;
		SetPreferenceSecure("UUID", msUUID);	
	}	
	
	//user nickname
	public String getNickname(){
		if (msNickname.length()==0){
			msNickname = GetPreferenceSecure("MyNickname");
		}
		return msNickname;
	}	
	
	public static String getNicknameStatic(){
		return msNickname;
	}
	
	public void setNickname(String a_sNickname){
		msNickname = a_sNickname;
		SetPreferenceSecure("MyNickname", msNickname);			
	}	
	
	//partner nickname
	public String getPartnerNick(){
		if (msPartnerNick.length()==0){
			msPartnerNick = GetPreferenceSecure("PartnerNickname");
		}
		return msPartnerNick;
	}	
	
	public void setPartnerNick(String a_sNickname){
		msPartnerNick = a_sNickname;
		SetPreferenceSecure("PartnerNickname", msPartnerNick);
	}	
	
	//Premium
	public int getIsPremium(){
		try{
			// Text that does not parse as an int, including an empty decrypt result, yields 0.
			mnIsPremium = Integer.parseInt(GetPreferenceSecure("IsPremium"));    
	    }catch(Exception ex){
	    	mnIsPremium = 0;
	    }	
		return mnIsPremium;
	}
	
	public void setIsPremium(int a_nIsPremium){
		mnIsPremium = a_nIsPremium;
		SetPreferenceSecure("IsPremium", String.valueOf(a_nIsPremium));
	}
	
	//partner nickname
	public static String getPartnerNickStatic(){
		return msPartnerNick;
	}	
	
	public int getID(){
		// Once loaded, even a parse failure leaves 0 cached, so storage is not read again until
		// setID.
		if (mnID==-1){
			try{
				mnID = Integer.parseInt(GetPreferenceSecure("RefID"));
		    }catch(Exception ex){
		    	mnID = 0;
		    }	
		}
		return mnID;
	}
	
	public void setID(int a_nID){
		mnID = a_nID;		
		SetPreferenceSecure("RefID", String.valueOf(a_nID));
	}
	
	//Age
	public int getAge(){
		if (mnAge==-1){
			try{
				mnAge = Integer.parseInt(GetPreferenceSecure("UserAge"));    
		    }catch(Exception ex){
		    	mnAge = 0;
		    }	
		}
			    
		return mnAge;
	}
	
	public void setAge(int a_nAge){
		mnAge = a_nAge;
		SetPreferenceSecure("UserAge", String.valueOf(a_nAge));
	}
	
	//Gender
	public byte getGender(){
		if (mnGender==-1){
			try{
				// Same scheme as getAge but parsed as a byte, so a stored value outside -128 to
				// 127 also falls back to 0.
				mnGender = Byte.parseByte(GetPreferenceSecure("UserGender"));    
		    }catch(Exception ex){
		    	mnGender = 0;
		    }	
		}
			    
		return mnGender;
	}
	
	public void setGender(byte a_nGender){
		mnGender = a_nGender;
		SetPreferenceSecure("UserGender", String.valueOf(a_nGender));
	}
		
	public static void setInternetStatus(boolean a_bStatus){
		mbHasInternetConnection = a_bStatus;
	}
	
	public static boolean hasInternet(){
		return mbHasInternetConnection;
	}	
	
	public String getToken(){
		if (msToken.length()==0){
			msToken = GetPreferenceSecure("MyToken");
		}
		return msToken;
	}	
	
	public static String getTokenStatic(){
		return msToken;
	}
	
	public void setToken(String a_sToken){
		msToken = a_sToken;		
		SetPreferenceSecure("MyToken", msToken);			
	}
	
	public String getTokenExpiryDate(){		
		return GetPreferenceSecure("TokenExpiry");		
	}
	
	public void setTokenExpiry(String a_sExpiry){
		SetPreferenceSecure("TokenExpiry", a_sExpiry);						
	}
	
	public String getPingServerTime(){		
		return GetPreference("PingServer");		
	}
	
	public void setPingServerTime(String a_sValue){
		SetPreference("PingServer", a_sValue);						
	}

	public static String getConnectedBT(){
		return msConnectedBT;
	}

	public static void setConnectedBT(String msConnectedBT){
		AppSettings.msConnectedBT = msConnectedBT;
	}
	
	public static boolean isBLE(){
		return mbIsBLE;
	}
	
	public static void setBLEMode(boolean a_bBLE){
		mbIsBLE = a_bBLE;
	}
	
	public void setNotificationTone(String a_sTone){
		msNotificationTone = a_sTone;
		SetPreference("NotificationTone", a_sTone);	
	}
	
	public String getNotificationTone(){
		if (msNotificationTone.length()==0){
			msNotificationTone = GetPreference("NotificationTone");
		}
		return msNotificationTone;
	}
	
	public void setChatTone(String a_sTone){
		msChatTone = a_sTone;
		SetPreference("ChatTone", a_sTone);	
	}
	
	public String getChatTone(){
		if (msChatTone.length()==0){
			msChatTone = GetPreference("ChatTone");
		}
		return msChatTone;
	}
	
	public void setLastProfileUpdate(Date a_dtLast){
		// Date.toString writes the English form that getLastProfileUpdate parses back; null stores
		// an empty string, which the getter turns into null.
		SetPreference("LastProfileUpdate", a_dtLast!=null? a_dtLast.toString():"");	
	}
	
	public Date getLastProfileUpdate(){
		SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzzz yyyy", Locale.US);    
		
		String sValue = "";
		Date dt = null;
		try{
			
			sValue = GetPreference("LastProfileUpdate");
			if (sValue.length()>0){
				// Locale.US matches the English day and month names of Date.toString; any parse
				// failure is ignored and null is returned.
				dt = sdf.parse(sValue);
			}
			
		}catch(Exception ex){
			
		}
				
		return dt;		
	}
	
	public boolean IsFirstTimeRun(){		
		// Stored as a boolean under the same hashed-name scheme, reading true when nothing has
		// been saved.
		String key = String.valueOf("FirstTimeRun".hashCode());
		return settings.getBoolean(key, true);
	}

	public void setFirstTimeRun(boolean a_bFirstTime){		
		Editor editor = settings.edit();				
		editor.putBoolean(String.valueOf("FirstTimeRun".hashCode()), a_bFirstTime);
		editor.commit();
	}
	
	public void setRawKeyVersion(int a_nVersion){
		mnRawKeyVersion = a_nVersion;		
		SetPreferenceInt("RawKeyVersion", a_nVersion);
	}
	
	public int getRawKeyVersion(){
		// Read from storage on every call, which also refreshes the static copy; the -1 absent
		// marker becomes 0.
		mnRawKeyVersion = GetPreferenceInt("RawKeyVersion");
		if (mnRawKeyVersion==-1){
			mnRawKeyVersion=0;
		}
		
		return mnRawKeyVersion;
	}
	
	public static int getRawKeyVersionStatic(){
		return mnRawKeyVersion;
	}
	
	/**
	 * Clears only the last profile update; cached user fields keep their values.
	 */
	public void Logout(){
		//reset the last profile update
		setLastProfileUpdate(null);		
	}
	
	public void AddChatCount(){
		// The key uses msNickname at call time, so each nickname keeps its own counter and a
		// nickname change switches to another set.
		String sKey = String.valueOf((msNickname + "_counter").hashCode());
		Integer nValue = settings.getInt(sKey, 0);
		nValue++;
		
		Editor editor = settings.edit();
		editor.putInt(sKey, nValue);
		editor.commit();		
	}
	public void SetChatCount(int a_nValue){
		String sKey = String.valueOf((msNickname + "_counter").hashCode());
		
		Editor editor = settings.edit();
		editor.putInt(sKey, a_nValue);
		editor.commit();		
	}
	public int GetChatCount(){
		String sKey = String.valueOf((msNickname + "_counter").hashCode());
		int nValue = settings.getInt(sKey, 0);
		// Negative stored values are clamped to 0.
		if (nValue<0){
			nValue=0;
		}
		return nValue;		
	}	
	public void AddIncomingCount(){
		String sKey = String.valueOf((msNickname + "_incomingcounter").hashCode());
		Integer nValue = settings.getInt(sKey, 0);
		nValue++;
		
		Editor editor = settings.edit();
		editor.putInt(sKey, nValue);
		editor.commit();		
	}
	public void SetIncomingCount(int a_nValue){
		String sKey = String.valueOf((msNickname + "_incomingcounter").hashCode());
		
		Editor editor = settings.edit();
		editor.putInt(sKey, a_nValue);
		editor.commit();		
	}
	public int GetIncomingCount(){
		String sKey = String.valueOf((msNickname + "_incomingcounter").hashCode());
		int nValue = settings.getInt(sKey, 0);
		if (nValue<0){
			nValue=0;
		}
		return nValue;		
	}
	
	public void ResetChatCount(){
		String sKey = String.valueOf((msNickname + "_counter").hashCode());
		
		Editor editor = settings.edit();
		editor.putInt(sKey, 0);
		editor.commit();	
	}
	
	public void AddProfileCount(){
		String sKey = String.valueOf((msNickname + "_profile_counter").hashCode());
		Integer nValue = settings.getInt(sKey, 0);
		nValue++;
		
		Editor editor = settings.edit();
		editor.putInt(sKey, nValue);
		editor.commit();		
	}
	public int GetProfileCount(){
		String sKey = String.valueOf((msNickname + "_profile_counter").hashCode());
		int nValue = settings.getInt(sKey, 0);
		
		return nValue;		
	}	
	public void ResetProfileCount(){
		String sKey = String.valueOf((msNickname + "_profile_counter").hashCode());
		
		Editor editor = settings.edit();
		editor.putInt(sKey, 0);
		editor.commit();	
	}
	
	//product
	public void SetProductNotify(int a_nProductID){
		String sKey = String.valueOf((msNickname + "_productnotify").hashCode());
		
		Editor editor = settings.edit();
		editor.putInt(sKey, a_nProductID);
		editor.commit();
	}
	
	public int GetProductNotify(){
		String sKey = String.valueOf((msNickname + "_productnotify").hashCode());
		// -1 when no product has been saved for this nickname.
		int nValue = settings.getInt(sKey, -1);
		
		return nValue;		
	}
	
	//preorder
	public void SetPreorder(String a_sPreorder){		
		// The nickname-prefixed name is hashed inside SetPreferenceSecure and the value is
		// encrypted.
		SetPreferenceSecure(msNickname + "_preorder", a_sPreorder);
	}
	
	public String GetPreorder(){		
		return GetPreferenceSecure(msNickname + "_preorder");		
	}
	
	public void setCallMode(int a_nCallMode){
		String sKey = String.valueOf((msNickname + "_callmode").hashCode());
		
		Editor editor = settings.edit();
		editor.putInt(sKey, a_nCallMode);
		editor.commit();
	}
	
	public int getCallMode(){		
		String sKey = String.valueOf((msNickname + "_callmode").hashCode());
		int nValue = settings.getInt(sKey, 0);
		if (nValue<0){	   
			nValue=0;
		}
		
		return nValue;	
	}
	
	/**
	 * Depends on mbIs24HourFormat from init; before init it is false, so the 12-hour pattern is
	 * returned.
	 */
	public static String getTimeFormat(){
		if (mbIs24HourFormat){
			return "HH:mm";
		}else{
			return "hh:mm a";
		}
	}
	
	public static String getDisplayFullDateFormat(){
		if (mbIs24HourFormat){
			return "d MMM yy HH:mm";
		}else{
			return "d MMM yy hh:mm a";
		}
	}
	
	public static String getDisplayFullDayDateFormat(){
		if (mbIs24HourFormat){
			return "EEEE, d MMM yy HH:mm";
		}else{
			return "EEEE, d MMM yy hh:mm a";
		}
	}
	
	public static String getDBDateTimeFormat(){
		return "yyyy-MM-dd HH:mm:ss";		
	}
	
	public void updateSupportTime(long a_lTicks){
		// Stored as a long under the nickname-prefixed hash; getSupportTime returns 0 when nothing
		// is saved.
		String sQuotaTime = msNickname + "_supporttime";
		int nQuota = sQuotaTime.hashCode();
		String sKey = String.valueOf(nQuota);
		
		Editor editor = settings.edit();
		editor.putLong(sKey, a_lTicks);
		editor.commit();		
	}
	
	public long getSupportTime(){
		String sQuotaTime = msNickname + "_supporttime";
		int nQuota = sQuotaTime.hashCode();
		String sKey = String.valueOf(nQuota);
		
		long lTicks = settings.getLong(sKey, 0);		
		return lTicks;		
	}
	
	public boolean getFantasyPlayExitCount(Context a_Context){
		// Reads its own SharedPreferences from the given Context instead of the static settings,
		// so it does not depend on init, but the key still uses msNickname.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a_Context);
		Editor editor = prefs.edit();
		
        String s = msNickname + "_fantasyplayexit_count";
        int nCount = s.hashCode();              
        int nValue = prefs.getInt(String.valueOf(nCount), 0);         
                     
        boolean bAllow = false;
        //max 2x dialog per user
        if (nValue<2){        	
        	editor.putInt(String.valueOf(nCount), nValue+1);        	
        	editor.commit();
        	bAllow=true;
        }
        
       return bAllow;      
	}
	
	public void ResetRating(){
		// -1 matches the absent marker, so RatingFirstStep starts over and the step count
		// restarts.
		SetPreferenceInt(RATING_COUNTER, -1);
		SetPreferenceInt(RATING_STEP, -1);
	}
	
	public void StopRating(){
		// Step 4 matches no case in ShowRating, so it returns false until the step is changed
		// again.
		SetPreferenceInt(RATING_STEP, 4);	//more than 3 will never show dialog	
	}
	
	public boolean RatingFirstStep(){		
		int nCounter = GetPreferenceInt(RATING_COUNTER);
		// Trace from a reset: counter -1 is set to 0 and returns false; the next call sees 0, sets
		// 1, bumps the step from -1 to 0 and returns true; any later call sees 1 and returns
		// false.
		if (nCounter<0 ){					
			SetPreferenceInt(RATING_COUNTER, 0);						
			return false;
		}else if (nCounter<1){
			SetPreferenceInt(RATING_COUNTER, 1);			
			RatingNextStep();
			return true;
		}
				
		return false;		
	}
	
	public void RatingNextStep(){
		// An absent step reads -1, so the first bump stores 0.
		SetPreferenceInt(RATING_STEP, GetPreferenceInt(RATING_STEP) + 1);
	}
	
	public boolean ShowRating(){		
		int nStep = GetPreferenceInt(RATING_STEP);				
		
		// Steps 1, 2 and 3 wait 3, 7 and 14 days; any other step, including -1 and 0, returns
		// false.
		switch(nStep){
			case 1:{
				return CalculateRatingTime(3);
			}				
			case 2:{
				return CalculateRatingTime(7);//about 1 week
			}				
			case 3:{
				return CalculateRatingTime(14);
			}				
		}
		
		return false;
	}
	
	private boolean CalculateRatingTime(int a_nDays){
		// The first call only stamps the current time and returns false. Later calls add a_nDays
		// to the stamp and return true once now is after it, restamping now so the next wait
		// counts from this showing. Example: stamped at day 0 with 3 days, a call at day 2 returns
		// false and one at day 4 returns true and restamps day 4.
		if (GetPreferenceLong(RATING_TIMER)==-1){			
			SetPreferenceLong(RATING_TIMER, Calendar.getInstance().getTimeInMillis());
		}else{
			Calendar calPrevious = Calendar.getInstance();
			calPrevious.setTimeInMillis(GetPreferenceLong(RATING_TIMER));
			
			calPrevious.add(Calendar.DAY_OF_YEAR, a_nDays);
			
			Calendar calNew = Calendar.getInstance();
			if (calNew.after(calPrevious)){
				SetPreferenceLong(RATING_TIMER, calNew.getTimeInMillis());
				return true;
			}
		}
		return false;		
	}
}
