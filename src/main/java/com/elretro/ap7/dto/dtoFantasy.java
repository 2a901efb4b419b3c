/*
 * Holds one fantasy record: descriptive text fields, dates kept as strings, a numeric type, like
 * and premium-download values, a release timestamp and a list of dtoScene entries. Most members
 * only store and return values. setDuration keeps a raw second count and its clock-style text
 * together. setIdentifier ignores null. getCoverImage builds a cover path from the folder.
 */
package com.elretro.ap7.dto;

import java.util.ArrayList;

public class dtoFantasy {
	/**
	 * getScenes returns this same list object, so a caller that adds scenes to it changes this
	 * record directly.
	 */
	private ArrayList<dtoScene> maScenes;
	private String msTitle;
	private String msDescription;
	private String msArtist;
	private String msAuthor;
	private String msOwner;
	private String msLanguage;
	private String msAccent;
	private String msCategory;
	private String msCreatedDate;
	private String msUpdatedDate;
	private String msPublishedDate;
	private String msDownloadedDate;
	/**
	 * This is the text form of mnRawDuration. Only setDuration writes it, which keeps the two
	 * values in step.
	 */
	private String msDuration;
	private String msFolder;
	private String mnID;
	private String msIdentifier;
	private int mnType;
	private int mnLike;
	private int mnRawDuration;
	
	private long releaseDate;
	private int mnIsPremiumDownload;
	
	/**
	 * Fields not set here, such as title, description, language, category, folder, ID and the date
	 * strings, stay null until their setters run.
	 */
	public dtoFantasy()
	{
		maScenes = new ArrayList<dtoScene>();
		msDuration = "";
		msIdentifier = "";
		
		msArtist = "";
		msOwner = "";
		msAuthor = "";
		
		mnLike = 0;
		mnRawDuration = 0;
		
		releaseDate = 0;
		
		mnIsPremiumDownload = 0;
	}
	public String getID()
	{
		return mnID;
	}
	public void setID(String sID)
	{
		mnID = sID;
	}
	public String getTitle()
	{
		return msTitle;
	}
	public void setTitle(String sTitle)
	{
		msTitle = sTitle;
	}
	public String getDescription()
	{
		return msDescription;
	}
	public void setDescription(String msDescription)
	{
		this.msDescription = msDescription;
	}
	public String getArtist()
	{
		return msArtist;
	}
	public void setArtist(String sArtist)
	{
		msArtist = sArtist;
	}
	public String getAuthor()
	{
		return msAuthor;
	}
	public void setAuthor(String sAuthor)
	{
		msAuthor = sAuthor;
	}
	public String getOwner()
	{
		return msOwner;	
	}
	public void setOwner(String msOwner)
	{
		this.msOwner = msOwner;
	}
	public String getLanguage()
	{
		return msLanguage;
	}
	public void setLanguage(String sLanguage)
	{
		msLanguage = sLanguage;
	}
	public String getAccent()
	{
		return msAccent;
	}
	public void setAccent(String sAccent)
	{
		msAccent = sAccent;
	}
	public String getCategory()
	{
		return msCategory;
	}
	public void setCategory(String sCategory)
	{
		msCategory = sCategory;
	}
	public String getFolder()
	{
		return msFolder;
	}
	public void setFolder(String sFolder)
	{
		msFolder = sFolder;
	}
	/**
	 * Appends a fixed file name to the folder, e.g. folder "a/b" gives "a/b/cover.jpg".
	 */
	public String getCoverImage() {
		return msFolder + "/cover.jpg"; 
	}
	public String getCreatedDate()
	{
		return msCreatedDate;
	}
	public void setCreatedDate(String sDate)
	{
		msCreatedDate = sDate;
	}
	public String getUpdatedDate()
	{
		return msUpdatedDate;
	}
	public void setUpdatedDate(String sDate)
	{
		msUpdatedDate = sDate;
	}
	public String getPublisedDate()
	{
		return msPublishedDate;	
	}
	public void setPublishedDate(String msPublishedDate)
	{
		this.msPublishedDate = msPublishedDate;
	}
	public String getIdentifier()
	{
		return msIdentifier;
	}
	/**
	 * A null argument is ignored and the previous value is kept, so the identifier starts non-null
	 * and stays that way.
	 */
	public void setIdentifier(String sIdentifier)
	{
		if (sIdentifier != null)
			msIdentifier = sIdentifier;
	}
	public String getDownloadedDate()
	{
		return msDownloadedDate;
	}
	public void setDownloadedDate(String sDate)
	{
		msDownloadedDate = sDate;
	}
	public void setType(int nType)
	{
		mnType = nType;
	}
	public int getType()
	{
		return mnType;
	}
	public ArrayList<dtoScene> getScenes()
	{
		return maScenes;
	}
	public void setScenes(ArrayList<dtoScene> aScenes)
	{
		maScenes = aScenes;
	}
	public String getDuration() {
		return msDuration;
	}
	public int getRawDuration() {
		return mnRawDuration;
	}
	/**
	 * Stores the raw seconds and builds the text form. Hours are n / 3600, and the remainder is
	 * split into minutes and seconds, each padded to two digits. E.g. 3725 gives 1 h with 125 s
	 * left, which is 2 min and 5 s, so "01:02:05". 65 gives "01:05" because the hour part is left
	 * out when it is zero.
	 */
	public void setDuration(int nRawDuration) {
		this.mnRawDuration = nRawDuration;
		int nHour;
		int nMin;
		int nSec;
		String sTime = "";
			
		nHour = mnRawDuration / 3600;
		int nRest = mnRawDuration % 3600;
		
		nMin = nRest / 60;
	
		nSec = nRest % 60;
	
		String sMin = nMin < 10? "0" + nMin + ":" : nMin + ":";
		String sSec = nSec < 10? "0" + nSec : nSec + "";
	
		if (nHour != 0)
		{
			// Hours of 100 or more print with all their digits, e.g. 100 becomes "100:".
			String sHour =  nHour < 10? "0" + nHour + ":" : nHour + ":";
			sTime = sHour + sMin + sSec;
		}
		else
			sTime = sMin + sSec;
		
		msDuration = sTime;
	}
	public void setLiked(int nLike)
	{
		mnLike = nLike;
	}
	public int getLiked()
	{
		return mnLike;
	}
	public long getReleaseDate() {
		return releaseDate;
	}
	public void setReleaseDate(long releaseDate) {
		this.releaseDate = releaseDate;
	}
	
	public void setIsPremiumDownload(int value) {
		this.mnIsPremiumDownload = value;
	}
	public int getMnIsPremiumDownload() {
		return this.mnIsPremiumDownload;
	}
}
