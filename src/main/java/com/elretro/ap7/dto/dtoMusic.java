/*
 * Plain holder for one song's fields; the texts start as empty strings, so the getters return ""
 * rather than null until set.
 */
package com.elretro.ap7.dto;

/**
 * One song of the phone's media store, as the music lists read it.
 */
public class dtoMusic {
	/**
	 * mnId, mnTrackId, mnMusicLength, msAlbum and mnSize have setters but no getters here, so
	 * values stored in them are not read back through this class.
	 */
	private int mnId;
	private int mnTrackId;
	private String msMusicPath;
	private String msMusicName;
	private int mnMusicLength;
	private String msTitle;
	private String msAlbum;
	private String msArtist;
	/**
	 * A long, unlike the other numbers, so sizes over about 2 GB fit.
	 */
	private long mnSize;
	private String msAlbumPath;

	/**
	 * Numeric fields are left at Java's default of 0.
	 */
	public dtoMusic()
	{
		msMusicPath = "";
		msMusicName = "";
		msTitle = "";
		msAlbum = "";
		msArtist = "";
		msAlbumPath = "";
	}

	public void setId(int pnId) {
		mnId = pnId;
	}

	public void setTrackId(int pnTrackId) {
		mnTrackId = pnTrackId;
	}

	public String getMusicPath() {
		return msMusicPath;
	}
	public void setMusicPath(String psMusicPath) {
		msMusicPath = psMusicPath;
	}

	public String getMusicName() {
		return msMusicName;
	}
	public void setMusicName(String psMusicName) {
		msMusicName = psMusicName;
	}

	/** Length in seconds. */
	public void setMusicLength(int pnMusicLength) {
		mnMusicLength = pnMusicLength;
	}

	public String getTitle() {
		return msTitle;
	}
	public void setTitle(String psTitle) {
		msTitle = psTitle;
	}

	public void setAlbum(String psAlbum) {
		msAlbum = psAlbum;
	}

	public String getArtist() {
		return msArtist;
	}
	public void setArtist(String psArtist) {
		msArtist = psArtist;
	}

	public void setSize(long pnSize) {
		mnSize = pnSize;
	}

	public String getAlbumPath() {
		return msAlbumPath;
	}
	public void setAlbumPath(String psAlbumPath) {
		msAlbumPath = psAlbumPath;
	}
}
