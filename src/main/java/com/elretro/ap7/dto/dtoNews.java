/*
 * Holds a news entry's title, content and date text.
 */
package com.elretro.ap7.dto;

public class dtoNews {
	private String msTitle;
	private String msContent;
	private String msDate;
	
	public dtoNews()
	{
		msTitle = "";
		msContent = "";
	}
	
	/**
	 * Title and content are trimmed, so both must be non-null. The no-argument constructor leaves
	 * the date null.
	 */
	public dtoNews(String aTitle, String aContent, String aDate)
	{
		msTitle = aTitle.trim();
		msContent = aContent.trim();
		msDate = aDate;
	}
	
	public String getTitle()
	{
		return msTitle;
	}
	
	public void setTitle(String aTitle)
	{
		msTitle = aTitle;
	}
	
	public String getContent()
	{
		return msContent;
	}
	
	public void setContent(String aContent)
	{
		msContent = aContent;
	}
	
	public void setDate(String aDate)
	{
		msDate = aDate;
	}
	
	public String getDate()
	{
		return msDate;
	}
}
