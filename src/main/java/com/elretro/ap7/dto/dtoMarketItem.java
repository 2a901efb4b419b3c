/*
 * Describes a store item that Gson reads from JSON. The SerializedName annotations map JSON keys
 * onto the fields, and the alternate names are also accepted when reading. Beyond plain accessors,
 * the class derives local sample file paths from the identifier's hash and formats the duration in
 * seconds as clock text. It also turns the release time in milliseconds into a date string,
 * falling back to a value read as a double when the long is zero.
 */
package com.elretro.ap7.dto;

import com.google.gson.annotations.SerializedName;
import com.elretro.ap7.AppSettings;

import java.text.SimpleDateFormat;
import java.util.Date;

public class dtoMarketItem {
	@SerializedName(value = "FantasyID", alternate = { "AudioID" })
	private int id;
	@SerializedName(value = "Title", alternate = { "AudiobookTitle" })
	private String msTitle;
	@SerializedName(value = "Author", alternate = { "AuthorName" })
	private String msArtist;
	@SerializedName("Description")
	private String msDescription;
	@SerializedName("Price")
	private int price;
	/**
	 * rating, type, msPublishDate, releaseDate, downloadItem and mnIsPremiumDownload carry no
	 * annotation, so under Gson's default naming they match JSON keys by their own field names.
	 */
	private int rating;
	private int type;
	private String msPublishDate;
	@SerializedName("CoverImage")
	private String msImagePath;
	@SerializedName("AudioSample")
	private String msAudioPath;
	@SerializedName("FantasyIdentifier")
	private String msIdentifier;
	@SerializedName("Duration")
	private int duration;
	@SerializedName("LoveCount")
	private int mnLoveCount;
	@SerializedName("DownloadCount")
	private int mnDownloadCount;
	private long releaseDate;
	/**
	 * Gson fills this from JSON as a double. getReleaseDate copies it into releaseDate when that
	 * field is still zero.
	 */
	@SerializedName(value = "DateReleasedMillisecond")
	private double dummyReleaseDate;
	
	private dtoDownloadItem downloadItem;
	
	private int mnIsPremiumDownload;
	
	public dtoMarketItem()
	{
		id = 0;
		msTitle = "";
		msArtist = "";
		msDescription = "";
		
		msPublishDate = "";
		msImagePath = "";
		msAudioPath = "";
		msIdentifier = "";
		duration = 0;
		mnLoveCount = 0;
		mnDownloadCount = 0;
		
		releaseDate = 0;
		dummyReleaseDate = 0;
		
		// A fresh dtoDownloadItem is created so getDownloadItem has an object to return until
		// setDownloadItem replaces it.
		downloadItem = new dtoDownloadItem();	
		mnIsPremiumDownload = 0;
	}
	
	public void setID(int id){
		this.id = id;
	}
	
	public int getID(){
		return this.id;
	}
	
	public void setTitle(String msTitle) {
		this.msTitle = msTitle;
	}
	
	public String getTitle() {
		return msTitle;
	}
	
	public String getArtist() {
		return msArtist;
	}
	public void setArtist(String artist) {
		msArtist = artist;
	}
	
	public String getDescription() {
		return msDescription;
	}
	public void setDescription(String description) {
		this.msDescription = description;
	}
	
	public String getImagePath() {
		return msImagePath;
	}
	public void setImagePath(String imagePath) {
		msImagePath = imagePath;
	}
	public void setPublishDate(String date) {
		msPublishDate = date;
	}
	public String getPublishDate() {
		return msPublishDate;
	}
	public String getAudioPath() {
		return msAudioPath;
	}
	public void setAudioPath(String audioPath) {
		msAudioPath = audioPath;
	}
	public void setIdentifier(String identifier) {
		msIdentifier = identifier;
	}
	
	public String getIdentifier() {
		return msIdentifier;
	}
		
	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}

	public int getPrice() {
		return price;
	}
	
	public void setPrice(int price) {
		this.price = price;
	}
	public int getRating() {
		return rating;
	}
	public void setRating(int rating) {
		this.rating = rating;
	}
	
	/**
	 * The path joins the downloaded-tunes folder, a Sample subfolder and the identifier's hashCode
	 * with its minus sign turned into 0, e.g. hash -123 gives "0123.mp3". getSampleImage uses the
	 * same name with ".jpg".
	 */
	public String getSampleAudio()
	{
		return AppSettings.GetPathDownloadedTunes() + "Sample/" + (String.valueOf(msIdentifier.hashCode()).replace("-","0")) + ".mp3";
	}
	
	public String getSampleImage()
	{
		return AppSettings.GetPathDownloadedTunes() + "Sample/" + (String.valueOf(msIdentifier.hashCode()).replace("-","0")) + ".jpg";
	}
	
	public dtoDownloadItem getDownloadItem() {
		return downloadItem;
	}
	public void setDownloadItem(dtoDownloadItem downloadItem) {
		this.downloadItem = downloadItem;
	}
	
	/**
	 * The split works as in setDuration of dtoFantasy. E.g. 7384 s gives 2 h with 184 s left,
	 * which is 3 min and 4 s, so "02:03:04". Under an hour, only "mm:ss" is returned.
	 */
	public String getDurationText()
	{
		int nHour,nMin,nSec;
		nHour = duration / 3600;
		int nRest = duration % 3600;
		
		nMin = nRest / 60;
	
		nSec = nRest % 60;
	
		String sMin = nMin < 10? "0" + nMin + ":" : nMin + ":";
		String sSec = nSec < 10? "0" + nSec : nSec + "";
	
		if (nHour != 0)
		{
			String sHour =  nHour < 10? "0" + nHour + ":" : nHour + ":";
			return sHour + sMin + sSec;
		}
		else
			return sMin + sSec;
	}
	
	public int getDuration() {
		return duration;
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	public int getDownloadCount() {
		return mnDownloadCount;
	}
	
	public void setDownloadCount(int downloadCount) {
		this.mnDownloadCount = downloadCount;
	}
	
	public int getLoveCount() {
		return mnLoveCount;
	} 
	
	public void setLoveCount(int loveCount) {
		this.mnLoveCount = loveCount;
	}
	
	/**
	 * Copies the truncated dummyReleaseDate into releaseDate only when releaseDate is 0, so an
	 * explicitly set value wins. The copied value is kept for later calls.
	 */
	public long getReleaseDate() {
		if (releaseDate == 0) {
			releaseDate = (long)dummyReleaseDate;
		}
		return releaseDate;
	}
	
	/**
	 * Formats the releaseDate field as dd/MM/yyyy in the default time zone. It reads the field
	 * directly, so the double fallback appears here only after getReleaseDate has run.
	 */
	public String getReleaseDateText() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
		Date date = new Date(releaseDate);
		return dateFormat.format(date);
	}
	
	public void setReleaseDate(long releaseDate) {
		this.releaseDate = releaseDate;
	}
	
	public int getIsPremiumDownload() {
		return this.mnIsPremiumDownload;
	}
	
	public void setIsPremiumDownload(int value) {
		this.mnIsPremiumDownload = value;
	}
}
