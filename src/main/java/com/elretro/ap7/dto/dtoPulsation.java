/*
 * Plain holder for a pulsation entry: ID, name, mode, pattern and speed reference text, a matrix
 * string, owner, creator and an update date, with a get and set pair for each.
 */
package com.elretro.ap7.dto;

public class dtoPulsation {
	/**
	 * These fields are package-private, so other classes in this package can read and write them
	 * without going through the accessors.
	 */
	int mnID;
	String msName;
	int mnMode;
	String msPattern;
	String msSpeedRef;
	String msMatrix;
	String msDateUpdated;
	String msOwner;
	String msCreator;
	
	public dtoPulsation()
	{
		
	}
	
	/**
	 * The update date is not a parameter and stays null until setDateUpdated is called. The
	 * no-argument constructor leaves the ints at 0 and the strings null.
	 */
	public dtoPulsation(int aID,String aName,int aMode,String aPattern,String aSpeedRef,String aMatrix,String aOwner, String aCreator)
	{
		mnID = aID;
		msName = aName;
		mnMode = aMode;
		msPattern = aPattern;
		msSpeedRef = aSpeedRef;
		msMatrix = aMatrix;
		msOwner = aOwner;
		msCreator = aCreator;
	}
	
	public int getID()
	{
		return mnID;
	}
	public void setID(int aID)
	{
		mnID = aID;
	}
	public String getName()
	{
		return msName;
	}
	public void setName(String aName)
	{
		msName = aName;
	}
	public int getMode()
	{
		return mnMode;
	}
	public void setMode(int aMode)
	{
		mnMode = aMode;
	}
	public String getPattern()
	{
		return msPattern;
	}
	public void setPattern(String aPattern)
	{
		msPattern = aPattern;
	}
	public String getSpeedRef()
	{
		return msSpeedRef;
	}
	public void setSpeedRef(String aSpeedRef)
	{
		msSpeedRef = aSpeedRef;
	}
	public String getMatrix()
	{
		return msMatrix;
	}
	public void setMatrix(String aMatrix)
	{
		msMatrix = aMatrix;
	}
	public String getCreator()
	{
		return msCreator;
	}
	public void setCreator(String aCreator)
	{
		msCreator = aCreator;
	}
	public String getOwner()
	{
		return msOwner;
	}
	public void setOwner(String aOwner)
	{
		msOwner = aOwner;
	}
	public String getDateUpdated()
	{
		return msDateUpdated;
	}
	public void setDateUpdated(String aDateUpdated)
	{
		msDateUpdated = aDateUpdated;
	}
}
