/*
 * Mutable record of a chat contact: its identity, presence type and mode from the Smack XMPP
 * library, an unread-message counter, a profile photo, the last chat message, and assorted
 * counters and flags. A new contact starts with empty strings and zero counters. addNewMessage
 * increments the unread counter in place, and setLastChatMessage records whether a message was
 * ever attached.
 */
package com.elretro.ap7.dto;

import java.util.Date;

import org.jivesoftware.smack.packet.Presence.Mode;
import org.jivesoftware.smack.packet.Presence.Type;

public class dtoContact {

    private String msID;
    private String msName;
    private String msLastMessage;
    private String msPresence;
    private Type mnPresenceType;
    private String msProfilePhotoURI;

    private Mode mnPresenceMode;
    private int mnNewMessage;
    private int mnRequestID;
    private String appFeatures;
    private int mnTrustedPartner;
    private int mnChatCount;
    private boolean isBot;
    private Date mdDate;

    private boolean mbHasChatMessage;
    private dtoChatMessage moChatMessage;

    private int  mnGender;

    public dtoContact() {
        msPresence = "";
        mnNewMessage = 0;
        // The contact starts with presence type unavailable even though its mode is available; the
        // two fields are set independently.
        mnPresenceType = Type.unavailable;
        mnPresenceMode = Mode.available;
        msLastMessage = "";
        mdDate = null;
        moChatMessage = null;
        mbHasChatMessage = false;

        msProfilePhotoURI = "";
        isBot = false;
        this.appFeatures = "";

        msID = "";
        msName = "";
        mnGender = 0;
        mnChatCount = 0;
        mnTrustedPartner = 0;
        mnRequestID = 0;
    }

    public String getID() {
        return msID;
    }

    public void setID(String psID) {
        msID = psID;
    }

    public String getName() {
        return msName;
    }

    public void setName(String psName) {
        msName = psName;
    }

    public int getNewMessage() {
        return mnNewMessage;
    }

    public void setNewMessage(int pnNewMessage) {
        mnNewMessage = pnNewMessage;
    }

    /**
     * Increments the unread count by one; setNewMessage(0) resets it.
     */
    public void addNewMessage() {
        mnNewMessage ++;
    }

    public String getLastMessage() {
        return msLastMessage;
    }

    /**
     * Takes no argument and always clears the last message to an empty string.
     */
    public void setLastMessage() {
        msLastMessage = "";
    }

    public String getProfilePhotoURI() {
        return msProfilePhotoURI;
    }

    /**
     * Null becomes "" and surrounding whitespace is trimmed, so getProfilePhotoURI never returns
     * null.
     */
    public void setProfilePhotoURI(String psURI) {
        if (psURI == null)
            psURI = "";

        msProfilePhotoURI = psURI.trim();
    }

    /**
     * Returns the date in the JVM's locale format, or "" when no date is held.
     */
    public String getLastChatDate() {
        if (mdDate != null)
            return ( mdDate.toLocaleString() );

        return("");
    }

    public dtoChatMessage getLastChatMessage() {
        return ( moChatMessage );
    }

    public void setLastChatMessage(dtoChatMessage poChatMessage) {
        // The flag is set for a non-null message and never cleared. After a later call with null,
        // hasLastChatMessage stays true while getLastChatMessage returns null.
        if (poChatMessage != null)
            mbHasChatMessage = true;

        moChatMessage = poChatMessage;
    }

    public boolean hasLastChatMessage() {
        return ( mbHasChatMessage);
    }

    public Type getPresence() {
        return mnPresenceType;
    }

    public void setPresence(Type pnPresence) {
        mnPresenceType = pnPresence;
    }

    public Mode getPresenceMode() {
        return mnPresenceMode;
    }

    public void setPresenceMode(Mode pnPresenceMode) {
        mnPresenceMode = pnPresenceMode;
    }

    public void setRequestID(int pnRequestID) {
        mnRequestID = pnRequestID;
    }

    public int getRequestID() {
        return mnRequestID;
    }

    public void setTrustedPartner(int pnTrustedPartner) {
        mnTrustedPartner = pnTrustedPartner;
    }

    public int getTrustedPartner() {
        return mnTrustedPartner;
    }

    public void setChatCount(int pnChatCount) {
        mnChatCount = pnChatCount;
    }

    public int getChatCount() {
        return mnChatCount;
    }

    public void setAppFeatures(String AppFeatures) {
        appFeatures = AppFeatures;
    }

    public String getAppFeatures() {
        return appFeatures;
    }

    public void setGender(int pnGender) {
        mnGender = pnGender;
    }

    public int getGender(){
        return mnGender;
    }

    public boolean getBot() {
        return isBot;
    }

    public void setBot(boolean isBot) { this.isBot = isBot; }


}
