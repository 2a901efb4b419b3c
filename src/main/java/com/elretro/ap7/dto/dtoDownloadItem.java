package com.elretro.ap7.dto;

import com.elretro.ap7.CONST;

/**
 * One user's download record of a market item (table FantasyDownload). Texts start empty and the
 * state NONE, because the dal writes them with replace() and toString().
 */
public class dtoDownloadItem {
	private int mnID;
	private String msTitle;
	private String msIdentifier;
	private String msOwner;
	private int mnProgress;
	private int mnSize;
	private CONST.STATE meState;

	public dtoDownloadItem()
	{
		msTitle = "";
		msIdentifier = "";
		msOwner = "";
		mnProgress = 0;
		mnSize = 0;
		meState = CONST.STATE.NONE;
	}

	/**
	 * Hidden-string helper: the text is given back as it is.
	 */
	public static String decode(String psText)
	{
		return psText;
	}

	public void setID(int pnID) {
		mnID = pnID;
	}

	public String getTitle() {
		return msTitle;
	}
	public void setTitle(String psTitle) {
		msTitle = psTitle;
	}

	public String getIdentifier() {
		return msIdentifier;
	}
	public void setIdentifier(String psIdentifier) {
		msIdentifier = psIdentifier;
	}

	public String getOwner() {
		return msOwner;
	}

	public int getProgress() {
		return mnProgress;
	}
	public void setProgress(int pnProgress) {
		mnProgress = pnProgress;
	}

	public int getSize() {
		return mnSize;
	}
	public void setSize(int pnSize) {
		mnSize = pnSize;
	}

	public CONST.STATE getState() {
		return meState;
	}
	public void setState(CONST.STATE peState) {
		meState = peState;
	}

	/**
	 * The folder under the downloaded-tunes path that the package is unpacked into: the
	 * identifier's hashCode with '-' replaced by '0', the naming rule of the sample files.
	 */
	public String getFolder() {
		return String.valueOf(msIdentifier.hashCode()).replace("-", "0");
	}
}
