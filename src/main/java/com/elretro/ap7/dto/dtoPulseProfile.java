/*
 * Holds a pulse profile's ID, name, mode, type, size, owner, creator, and created and updated date
 * text, with a get and set pair for each.
 */
package com.elretro.ap7.dto;

public class dtoPulseProfile {
	/**
	 * Only mnID has an explicit default of 0. The other ints also default to 0, and the strings
	 * default to null.
	 */
	private int mnID = 0;
	private String msName;
	private int mnMode;
	private int mnType;
	private int mnSize;
	
	private String msOwner;
	private String msCreator;
	
	private String msDateCreated;
	private String msDateUpdated;
	
	public dtoPulseProfile()
	{
	}
	
	/**
	 * Sets only ID, name, mode and type. Size, owner, creator and both dates keep their defaults.
	 */
	public dtoPulseProfile(int aID, String aName, int aMode, int aType)
	{
		mnID = aID;
		msName = aName;
		mnMode = aMode;
		mnType = aType;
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
	public int getType()
	{
		return mnType;
	}
	public void setType(int aType)
	{
		mnType = aType;
	}
	public int getSize()
	{
		return mnSize;
	}
	public void setSize(int aSize)
	{
		mnSize = aSize;
	}
	public String getOwner()
	{
		return msOwner;
	}
	public void setOwner(String aOwner)
	{
		msOwner = aOwner;
	}
	public String getCreator()
	{
		return msCreator;
	}
	public void setCreator(String aCreator)
	{
		msCreator = aCreator;
	}
	public String getDateUpdated()
	{
		return msDateUpdated;
	}
	public void setDateUpdated(String aDateUpdated)
	{
		msDateUpdated = aDateUpdated;
	}
	public String getDateCreated()
	{
		return msDateCreated;
	}
	public void setDateCreated(String aDateCreated)
	{
		msDateCreated = aDateCreated;
	}
}
