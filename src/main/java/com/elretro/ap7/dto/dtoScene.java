/*
 * Holds one scene: a time offset in milliseconds plus text for pulse, image, voice and ambience
 * with their titles, names and types. The time is kept twice, as milliseconds and as "mm:ss" text,
 * and setTime and setSeconds each update both. An empty flag starts true and is cleared by the
 * setters for ambience, voice, image and pulse.
 */
package com.elretro.ap7.dto;

public class dtoScene
{
	private int mnID;
	private int mnTime;
	private String msPulse;
	private String msImage;
	private String msVoice;
	private String msAmbience;
	private String msAmbienceType;
	private String msAmbienceImage;
	private String msSeconds;
	private String msAmbienceTitle;
	private String msVoiceTitle;
	private String msPulseName;
	private String msPulseSpeedRef;
	/**
	 * setAmbience, setVoice, setImage and setPulse clear this even when given an empty string; the
	 * constructors leave it true.
	 */
	private boolean mbIsEmpty;
		
	public dtoScene()
	{
		mbIsEmpty = true;
		
		msPulse = "";
		msImage = "";
		msVoice = "";
		msAmbience = "";
		msAmbienceType = "";
		msAmbienceImage = "";
		msSeconds = "";
		msAmbienceTitle = "";
		msVoiceTitle = "";
		msPulseName = "";
		msPulseSpeedRef = "";
		
		mnTime = 0;
		msAmbience = "";
		msVoice = "";
		msImage = "";
		msPulse = "";
	}
	
	/**
	 * Assigns the five values directly, so isEmpty stays true and getSeconds returns "" until
	 * setTime or setSeconds runs.
	 */
	public dtoScene(int time, String ambience, String voice, String image, String pulse)
	{
		mbIsEmpty = true;
		
		msPulse = "";
		msImage = "";
		msVoice = "";
		msAmbience = "";
		msAmbienceType = "";
		msAmbienceImage = "";
		msSeconds = "";
		msAmbienceTitle = "";
		msVoiceTitle = "";
		msPulseName = "";
		msPulseSpeedRef = "";
		
		mnTime = time;
		msAmbience = ambience;
		msVoice = voice;
		msImage = image;
		msPulse = pulse;
	}
	
	public void setID(int id)
	{
		mnID  = id;
	}
	
	public int getID()
	{
		return mnID;
	}
	
	public int getTime()
	{
		return mnTime;
	}
	
	/**
	 * Stores the milliseconds, then builds the text from whole seconds, dropping any remainder:
	 * 125000 gives 125 s, so 2 minutes and 5 seconds, shown as "02:05".
	 */
	public void setTime(int time)
	{
		int minutes;
		int seconds;
		
		mnTime = time;
		
		time = time/1000;
		minutes = time / 60;
		seconds = time % 60;
		
		// Prefixing "0" and keeping the last two characters pads each part to two digits; the
		// first string holds minutes and the second seconds, and 100 or more minutes keep only
		// their last two digits.
		String secStr = "0" + String.valueOf(minutes);
		String minStr = "0" + String.valueOf(seconds);
		
		msSeconds = secStr.substring(secStr.length()-2, secStr.length()) + ":" + minStr.substring(minStr.length()-2, minStr.length());
	}
	
	public String getSeconds()
	{
		return msSeconds;
	}
	
	/**
	 * Reverses setTime: "02:05" becomes (2*60 + 5) * 1000 = 125000 ms. The text is stored first,
	 * so input without exactly one colon leaves the milliseconds unchanged, and a non-numeric part
	 * throws NumberFormatException after the text has changed.
	 */
	public void setSeconds(String seconds)
	{
		msSeconds = seconds;
		String[] times = seconds.split(":");
		if (times.length == 2)
		{
			mnTime = Integer.parseInt(times[0]) * 60;
			mnTime += Integer.parseInt(times[1]);
			mnTime = mnTime * 1000;
		}
	}
	
	public String getAmbience()
	{
		return msAmbience;
	}
	
	public void setAmbience(String ambience)
	{
			msAmbience = ambience;
			
			mbIsEmpty = false;
	}
	
	public String getAmbienceImage()
	{
		return msAmbienceImage;
	}
	
	public void setAmbienceImage(String image)
	{
		msAmbienceImage = image;
	}
	
	public String getAmbienceType()
	{
		return msAmbienceType;
	}
	
	public void setAmbienceType(String ambienceType)
	{
		msAmbienceType = ambienceType;
	}
	
	public String getAmbienceTitle()
	{
		return msAmbienceTitle;
	}
	
	public void setAmbienceTitle(String title)
	{
		msAmbienceTitle = title;
	}
	
	public String getVoice()
	{
		return msVoice;
	}
	
	public void setVoice(String voice)
	{
		msVoice = voice;
		
		mbIsEmpty = false;
	}
	
	public String getVoiceTitle()
	{
		return msVoiceTitle;
	}
	
	public void setVoiceTitle(String title)
	{
		msVoiceTitle = title;
	}
	
	public String getImage()
	{
		return msImage;
	}
	
	public void setImage(String image)
	{
		msImage = image;
		
		mbIsEmpty = false;
	}
	
	public String getPulse()
	{
		return msPulse;
	}
	
	public void setPulse(String pulse)
	{
			msPulse = pulse;
			
			mbIsEmpty = false;
	}
	
	public String getPulseName()
	{
		return msPulseName;
	}
	
	public void setPulseName(String name)
	{
		msPulseName = name;
	}
	
	public String getPulseSpeedRef()
	{
		return msPulseSpeedRef;
	}
	
	public void setPulseSpeedRef(String ref)
	{
		msPulseSpeedRef = ref;
	}
	
	public boolean isEmpty()
	{
		return mbIsEmpty;
	}
}
