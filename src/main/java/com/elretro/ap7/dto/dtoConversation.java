/*
 * Mutable record of one row in a conversation view, with a numeric type, sender, text, status,
 * timestamps, alignment and an upload flag. The TYPE_ constants name the row kinds, and
 * TYPE_MAX_COUNT is one more than the largest, giving the number of kinds. setTimeStampNow fills
 * the Date and both time strings from a single instant so that they agree.
 */
package com.elretro.ap7.dto;

import com.elretro.ap7.AppSettings;

import java.text.SimpleDateFormat;
import java.util.Date;

public class dtoConversation {

    public static final int TYPE_MINE = 0;
    public static final int TYPE_PARTNER = 1;
    public static final int TYPE_NOTIFICATION = 2;
    public static final int TYPE_DATE = 3;
    public static final int TYPE_MINE_IMAGE = 4;
    public static final int TYPE_PARTNER_IMAGE = 5;
    public static final int TYPE_MISSCALL = 6;
    public static final int TYPE_MINE_VOICE = 7;
    public static final int TYPE_PARTNER_VOICE = 8;
    /**
     * This counts the kinds only while the constants stay 0..8 without gaps. A new kind added
     * after TYPE_PARTNER_VOICE must become the base here.
     */
    public static final int TYPE_MAX_COUNT = TYPE_PARTNER_VOICE + 1;

    private int mnId;
    private String msSender;
    private String msMessage;
    private int mnStatus;
    private String msTimeStamp;
    private String msTime;
    private boolean mbAlignRight;
    private Date mdDate;
    private boolean mbUploadStatus;
    private int mnType;

    /**
     * Sender, time and date start null, while the timestamp and message start empty and the type
     * starts as TYPE_MINE.
     */
    public dtoConversation() {
        mnId = 0;
        mbAlignRight = false;
        mbUploadStatus = false;
        mnType = TYPE_MINE;
        mnStatus = 0;
        msTimeStamp = "";
        msMessage = "";
    }

    public int getID() {
        return mnId;
    }

    public void setID(int pnId) {
        mnId = pnId;
    }

    public String getSender() {
        return msSender;
    }

    public void setSender(String psSender) {
        msSender = psSender;
    }

    public String getMessage() {
        return msMessage;
    }

    public void setMessage(String psMessage) {
        msMessage = psMessage;
    }

    public int getStatus() {
        return mnStatus;
    }

    public void setStatus(int pnStatus) {
        mnStatus = pnStatus;
    }

    public String getTimeStamp() {
        return msTimeStamp;
    }

    public void setTimeStamp(String psTimeStamp) {
        msTimeStamp = psTimeStamp;
    }

    public String getTime() {
        return msTime;
    }

    public void setTime(String psTime) {
        msTime = psTime;
    }

    public void setTimeStampNow() {
        // HH is the 24-hour hour field, so 14:05:09 is written as 14:05:09.
        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        mdDate = new Date();
        msTimeStamp = s.format(mdDate);

        // The display time uses whatever pattern AppSettings.getTimeFormat returns on each call,
        // so a pattern of HH:mm gives 14:05.
        s = new SimpleDateFormat(AppSettings.getTimeFormat());
        msTime = s.format(mdDate);
    }

    public boolean getAlignRight() {
        return mbAlignRight;
    }

    public void setAlignRight(boolean pbAlignRight) {
        mbAlignRight = pbAlignRight;
    }

    public Date getDate() {
        return mdDate;
    }

    public void setDate(Date pdDate) {
        mdDate = pdDate;
    }

    /**
     * The upload flag uses capitalised GetUploadStatus and SetUploadStatus names and starts false.
     */
    public boolean GetUploadStatus() {
        return mbUploadStatus ;
    }

    public void SetUploadStatus(boolean pbUploadStatus) {
        mbUploadStatus = pbUploadStatus;
    }

    public int getType() {
        return mnType;
    }

    public void setType(int pnType) {
        mnType = pnType;
    }
}
