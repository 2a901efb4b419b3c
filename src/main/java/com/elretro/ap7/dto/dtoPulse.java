/*
 * Holds four integers for one pulse: an ID, type, duration and width. All are 0 until the
 * four-argument constructor or the setters assign them.
 */
package com.elretro.ap7.dto;

public class dtoPulse {
	private int mnID = 0;
	private int mnType = 0;
	private int mnDuration = 0;
	private int mnWidth = 0;
	
	public dtoPulse()
	{
		
	}
	
	public dtoPulse(int aID, int aType, int aDuration, int aWidth)
	{
		mnID = aID;
		mnType = aType;
		mnDuration = aDuration;
		mnWidth = aWidth;
	}
	
	public int getID()
	{
		return mnID;
	}
	public void setID(int aID)
	{
		mnID = aID;
	}
	public int getType()
	{
		return mnType;
	}
	public void setType(int aType)
	{
		mnType = aType;
	}
	public int getDuration()
	{
		return mnDuration;
	}
	public void setDuration(int aDuration)
	{
		mnDuration = aDuration;
	}
	public int getWidth()
	{
		return mnWidth;
	}
	public void setWidth(int aWidth)
	{
		mnWidth = aWidth;
	}
}
