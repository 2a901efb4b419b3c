/*
 * Links a numbered slot in a profile to a pulse by ID. It carries the pulse's name plus its
 * pattern and speed reference text.
 */
package com.elretro.ap7.dto;

public class dtoPulseProfileNumber{
	private int mnID = 0;
	private int mnProfileID;
	private int mnNumber;
	private int mnPulseID;
	
	private String msPulseName;
	/**
	 * Pattern and speed reference start empty rather than null, unlike the pulse name.
	 */
	private String msPattern = "";
	private String msSpeedRef = "";
	
	public dtoPulseProfileNumber()
	{
		
	}
	
	/**
	 * Pattern and speed reference are not parameters, so they keep their empty defaults until
	 * their setters run.
	 */
	public dtoPulseProfileNumber(int aID, int aProfileID, int aNumber, int aPulseID, String aPulseName)
	{
		mnID = aID;
		msPulseName = aPulseName;
		mnProfileID = aProfileID;
		mnNumber = aNumber;
		mnPulseID = aPulseID;
	}
	
	public int getID()
	{
		return mnID;
	}
	public void setID(int aID)
	{
		mnID = aID;
	}
	public int getProfileID()
	{
		return mnProfileID;
	}
	public void setProfileID(int aProfileID)
	{
		mnProfileID = aProfileID;
	}
	public int getNumber()
	{
		return mnNumber;
	}
	public void setNumber(int aNumber)
	{
		mnNumber = aNumber;
	}
	public int getPulseID()
	{
		return mnPulseID;
	}
	public void setPulseID(int aPulseID)
	{
		mnPulseID = aPulseID;
	}
	public String getPulseName()
	{
		return msPulseName;
	}
	public void setPulseName(String aPulseName)
	{
		msPulseName = aPulseName;
	}
	public String getPulsePattern()
	{
		return msPattern;
	}
	/**
	 * aPattern must be non-null and non-empty, since its last character is read. Exactly one
	 * trailing pipe is removed, e.g. "1|2|" becomes "1|2" and "1||" becomes "1|".
	 */
	public void setPulsePattern(String aPattern)
	{
		aPattern.substring(aPattern.length()-1, aPattern.length());
		// Drop a trailing pipe separator
		msPattern = aPattern.substring(aPattern.length()-1, aPattern.length()).equals("|") ? aPattern.substring(0,aPattern.length()-1):aPattern;
	}
	public String getPulseSpeedRef()
	{
		return msSpeedRef;
	}
	public void setPulseSpeedRef(String aRef)
	{
		msSpeedRef = aRef;
	}
}
