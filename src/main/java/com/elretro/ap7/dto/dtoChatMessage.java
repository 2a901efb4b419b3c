/*
 * Mutable chat message record holding an ID, a status, the message text, sender, recipient, two
 * time strings and a Date, with plain getters and setters.
 */
package com.elretro.ap7.dto;

import java.util.Date;

public class dtoChatMessage {

    private int mnId;
    private int mnStatus;
    private String msTime;
    private String msTimeStamp;
    private String msMessage;
    private String msRecipient;
    private String msSender;
    private Date mdDate;

    /**
     * All strings start empty and the numbers start at 0, but the Date stays null until setDate is
     * called, so callers of getDate must handle null.
     */
    public dtoChatMessage() {
        mnId = 0;
        mnStatus = 0;
        msTime = "";
        msTimeStamp = "";
        msMessage = "";
        msRecipient = "";
        msSender = "";
    }

    public int getID() {
        return mnId;
    }

    public void setID(int pnId) {
        mnId = pnId;
    }

    public String getMessage() {
        return msMessage;
    }

    public void setMessage(String psMessage) {
        msMessage = psMessage;
    }

    public String getSender() {
        return msSender;
    }

    public void setSender(String psSender) {
        msSender = psSender;
    }

    public String getRecipient() {
        return msRecipient;
    }

    public void setRecipient(String psRecipient) {
        msRecipient = psRecipient;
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

    /**
     * The timestamp and time are kept as separate strings and are not derived from the Date here,
     * so setting one does not update the others.
     */
    public void setTimeStamp(String psTimeStamp) {
        msTimeStamp = psTimeStamp;
    }

    public String getTime() {
        return msTime;
    }

    public void setTime(String psTime) {
        msTime = psTime;
    }

    public Date getDate() {
        return mdDate;
    }

    public void setDate(Date pdDate) {
        mdDate = pdDate;
    }
}
