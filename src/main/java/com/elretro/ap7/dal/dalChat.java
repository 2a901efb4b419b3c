/*
 * Stores chat messages between the current nickname and its contacts in the ChatMessage table
 * through the shared DBAdapter, and turns rows into dtoChatMessage objects with display date and
 * time strings. Recreate must run first to create ChatMessage and ChatCounter. The Add methods
 * insert rows with Status 0 or 1, the Message* methods move a row's Status between 0, 1 and 2, and
 * the Get methods select a conversation in either direction. The nickname is read from AppSettings
 * on each query rather than kept in a field, and DeleteChatHistory combines a read, removal of
 * attached photo and voice files, and a delete.
 */
package com.elretro.ap7.dal;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.elretro.ap7.AppSettings;
import com.elretro.ap7.CONST;
import com.elretro.ap7.dto.dtoChatMessage;
import com.elretro.ap7.dto.dtoConversation;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class dalChat {

    private final Context context;
    private DBAdapter db;

    public dalChat(Context pContext) {
        context = pContext;
        db = DBAdapter.getInstance(context);
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String sqlEscape(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    // Tells whether a file lies below the given folder once both paths are resolved
    private static boolean isInsideFolder(File folder, File file) {
        try {
            String base = folder.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Drops and recreates both ChatMessage and ChatCounter, each only when its sqlite_master
     * lookup returns a non-null cursor, so every stored message is lost; ChatCounter is created
     * here and read by nothing else in this class.
     */
    public void Recreate() {
        Cursor myCursor = db.QuerySQL("SELECT name FROM sqlite_master WHERE type='table' AND name='ChatMessage';");
        if (myCursor != null) {
            if (myCursor.getCount() > 0) {
                db.ExecSQL("DROP TABLE IF EXISTS ChatMessage;");
            }
            myCursor.close();

            {
                String mySql = "CREATE TABLE ChatMessage ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "Sender TEXT NOT NULL, "
                        + "Recipient TEXT NOT NULL, "
                        + "Message TEXT NOT NULL, "
                        + "Status INTEGER, "
                        + "TimeStamp DATETIME NOT NULL); ";
                db.ExecSQL(mySql);
            }
        }

        myCursor = db.QuerySQL("SELECT name FROM sqlite_master WHERE type='table' AND name='ChatCounter';");
        if (myCursor != null) {
            if (myCursor.getCount() > 0) {
                db.ExecSQL("DROP TABLE IF EXISTS ChatCounter;");
            }
            myCursor.close();

            {
                String mySql = "CREATE TABLE ChatCounter ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "Sender TEXT NOT NULL, "
                        + "Recipient TEXT NOT NULL, "
                        + "Message INTEGER); ";
                db.ExecSQL(mySql);
            }

        }
    }


    /**
     * Inserts with Status 0 and a UTC datetime() stamp, then returns the new _id from
     * getLastInsertRowID, the id that MessageReceived, MessageSent and MessageFailed take. A null
     * message throws because it is escaped inline.
     */
    public int AddMessage(String sender, String recipient, String message) {
        String mySql = "INSERT INTO ChatMessage (Sender, Recipient, Message, Status, TimeStamp) " +
                "VALUES  ('" + sqlEscape(sender) + "', " +
                "'" + sqlEscape(recipient) + "', " +
                "'" + message.replace("'", "''") + "', " +
                "0, " +
                "datetime()) ;";
        db.ExecSQL(mySql);
        return db.getLastInsertRowID();
    }


    /**
     * Same insert as AddMessage except that Status starts at 1; it also returns the new _id.
     */
    public int AddIncomingMessage(String sender, String recipient, String message) {
        String mySql = "INSERT INTO ChatMessage (Sender, Recipient, Message, Status, TimeStamp) " +
                "VALUES  ('" + sqlEscape(sender) + "', " +
                "'" + sqlEscape(recipient) + "', " +
                "'" + message.replace("'", "''") + "', " +
                "1, " +
                "datetime()) ;";

        db.ExecSQL(mySql);
        return db.getLastInsertRowID();
    }


    /**
     * Uses the supplied date instead of datetime(), formatted in UTC with the same DB format so
     * the Get methods parse it like the other rows; unlike the other Add methods it returns
     * nothing.
     */
    public void AddOfflineMessage(String sender, String recipient, String message, Date theDate) {
        message = message.replace("'", "''");

        SimpleDateFormat myFormat = new SimpleDateFormat(AppSettings.getDBDateTimeFormat());
        myFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = myFormat.format(theDate);

        String mySql = "INSERT INTO ChatMessage (Sender, Recipient, Message, Status, TimeStamp) " +
                "VALUES  ('" + sqlEscape(sender) + "', " +
                "'" + sqlEscape(recipient) + "', " +
                "'" + message + "', " +
                "1, " +
                "'" + time + "') ;";

        db.ExecSQL(mySql);
    }


    /**
     * Replaces the text of one row chosen by id; the id is written as a quoted literal, which
     * SQLite compares against the INTEGER key by converting it through the column's affinity.
     */
    public void UpdateImageMessage(int _id, String message) {
        String mySql = "UPDATE ChatMessage SET Message = '" + sqlEscape(message) + "' " +
                "WHERE _id= '" + String.valueOf(_id) + "' ";
        db.ExecSQL(mySql);
    }

    /**
     * Matches by content rather than id, so every row whose Message equals the old text, in any
     * conversation, is rewritten to the files value.
     */
    public void UpdateVoiceMessage(String message, String files) {
        String mySql = "UPDATE ChatMessage SET Message = '" + sqlEscape(files) + "' " +
                "WHERE Message= '" + sqlEscape(message) + "' ";
        db.ExecSQL(mySql);
    }


    /**
     * Takes the highest _id in either direction between the nickname and the contact, and returns
     * null when there is none. If the stamp fails to parse, TimeStamp keeps the raw stored text,
     * Time stays empty and Date is left unset.
     */
    public dtoChatMessage GetLastMessage(String contact) {
        dtoChatMessage myItem = null;
        String nickname = sqlEscape(AppSettings.getNicknameStatic());
        contact = sqlEscape(contact);
        String mySql = "SELECT _id, Sender, Message, TimeStamp FROM ChatMessage " +
                "WHERE (Sender = '" + nickname + "' AND Recipient = '" + contact + "') " +
                " OR " +
                "(Sender = '" + contact + "' AND Recipient = '" + nickname + "') " +
                "ORDER BY _id  DESC LIMIT 1; ";

        Cursor myCursor = db.QuerySQL(mySql);
        if (myCursor != null && myCursor.getCount() > 0) {
            myCursor.moveToFirst();

            int msgId = myCursor.getInt(myCursor.getColumnIndexOrThrow("_id"));
            String sender = myCursor.getString(myCursor.getColumnIndexOrThrow("Sender"));
            String message = myCursor.getString(myCursor.getColumnIndexOrThrow("Message"));
            String theDate = myCursor.getString(myCursor.getColumnIndexOrThrow("TimeStamp"));

            myItem = new dtoChatMessage();
            myItem.setID(msgId);
            myItem.setSender(sender);
            myItem.setMessage(message);
            // Falls back to the raw stored value when it cannot be parsed
            String lastMsgDate = theDate;
            String lastMsgTime = "";
            if (theDate.length() > 0) {
                SimpleDateFormat myFormat = new SimpleDateFormat(AppSettings.getDBDateTimeFormat());
                myFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date dateVal;
                try {
                    dateVal = myFormat.parse(theDate);
                    myItem.setDate(dateVal);
                    // Locale.US keeps month and day names the same on every device; these display
                    // formatters use the default zone, so the UTC stamp is shown in local time.
                    lastMsgDate = new SimpleDateFormat(AppSettings.getDisplayFullDateFormat(), Locale.US).format(dateVal);
                    lastMsgTime = new SimpleDateFormat(AppSettings.getTimeFormat()).format(dateVal);
                } catch (Exception e) {
                    Log.e("Elretro Exception", "Invalid date format");
                }
            }
            myItem.setTimeStamp(lastMsgDate);
            myItem.setTime(lastMsgTime);
        }
        myCursor.close();

        return myItem;
    }


    /**
     * Status 1 is the value AddIncomingMessage inserts, 0 is what AddMessage inserts, and 2 is the
     * value GetFailedChatMessageList selects.
     */
    public void MessageReceived(int id) {
        String mySql = "UPDATE ChatMessage SET Status = 1 " +
                "WHERE _id= '" + String.valueOf(id) + "' ";
        db.ExecSQL(mySql);
    }


    public void MessageSent(int id) {
        String mySql = "UPDATE ChatMessage SET Status = 0 " +
                "WHERE _id = '" + String.valueOf(id) + "';";
        db.ExecSQL(mySql);
    }


    public void MessageFailed(int id) {
        String mySql = "UPDATE ChatMessage SET Status = 2 " +
                "WHERE _id = '" + String.valueOf(id) + "';";
        db.ExecSQL(mySql);
    }


    /**
     * Has no ORDER BY, so rows come in whatever order SQLite returns, and adding each at index 0
     * reverses that order. An empty result gives an empty list, never null.
     */
    public ArrayList<dtoChatMessage> GetAllChatMessageList(String contact) {
        ArrayList<dtoChatMessage> myList = new ArrayList<>();
        dtoChatMessage myItem;
        String nickname = sqlEscape(AppSettings.getNicknameStatic());
        contact = sqlEscape(contact);

        String mySql = "SELECT _id, Sender, Message, Status, TimeStamp FROM ChatMessage " +
                "WHERE ((Sender = '" + contact + "' AND Recipient = '" + nickname + "') " +
                " OR " +
                "(Sender = '" + nickname + "' AND Recipient = '" + contact + "')) ";

        Cursor myCursor = db.QuerySQL(mySql);
        if (myCursor != null) {
            myCursor.moveToFirst();

            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs.
            while (!myCursor.isAfterLast()) {
                int msgId = myCursor.getInt(myCursor.getColumnIndexOrThrow("_id"));
                String sender = myCursor.getString(myCursor.getColumnIndexOrThrow("Sender"));
                String message = myCursor.getString(myCursor.getColumnIndexOrThrow("Message"));
                String theDate = myCursor.getString(myCursor.getColumnIndexOrThrow("TimeStamp"));
                int status = myCursor.getInt(myCursor.getColumnIndexOrThrow("Status"));

                myItem = new dtoChatMessage();
                myItem.setID(msgId);
                myItem.setSender(sender);
                myItem.setMessage(message);
                myItem.setStatus(status);
                // Falls back to the raw stored value when it cannot be parsed
                String lastMsgDate = theDate;
                String lastMsgTime = "";
                if (theDate.length() > 0) {
                    SimpleDateFormat myFormat = new SimpleDateFormat(AppSettings.getDBDateTimeFormat());
                    myFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date dateVal;
                    try {
                        dateVal = myFormat.parse(theDate);
                        myItem.setDate(dateVal);
                        lastMsgDate = new SimpleDateFormat(AppSettings.getDisplayFullDateFormat(), Locale.US).format(dateVal);
                        lastMsgTime = new SimpleDateFormat(AppSettings.getTimeFormat()).format(dateVal);
                    } catch (Exception e) {
                        Log.e("Elretro Exception", "Invalid date format");
                    }
                }
                myItem.setTimeStamp(lastMsgDate);
                myItem.setTime(lastMsgTime);

                myList.add(0, myItem);

                myCursor.moveToNext();
            }
            myCursor.close();
        }

        return myList;
    }


    /**
     * Pages twelve messages at a time: lastMsgId 0 loads the newest twelve, any other value loads
     * the twelve just below that id. Rows come newest first and are added at index 0, so the list
     * runs oldest to newest; e.g. ids 30 down to 19 come back as 19..30, and passing 19 next
     * fetches 18 down to 7.
     */
    public ArrayList<dtoChatMessage> GetChatMessageList(String contact, int lastMsgId) {
        ArrayList<dtoChatMessage> myList = new ArrayList<>();
        dtoChatMessage myItem;
        String nickname = sqlEscape(AppSettings.getNicknameStatic());
        contact = sqlEscape(contact);

        String mySql;
        if (lastMsgId == 0) {
            mySql = "SELECT _id, Sender, Message, Status, TimeStamp FROM ChatMessage " +
                    "WHERE ((Sender = '" + contact + "' AND Recipient = '" + nickname + "') " +
                    " OR " +
                    "(Sender = '" + nickname + "' AND Recipient = '" + contact + "')) " +
                    " ORDER BY _id  DESC LIMIT 12; ";
        } else {
            // The two direction clauses are wrapped in one pair of parentheses so the _id bound
            // applies to both, not only to the second.
            mySql = "SELECT _id, Sender, Message, Status, TimeStamp FROM ChatMessage " +
                    "WHERE ((Sender = '" + contact + "' AND Recipient = '" + nickname + "') " +
                    " OR " +
                    "(Sender = '" + nickname + "' AND Recipient = '" + contact + "')) " +
                    " AND _id < " + String.valueOf(lastMsgId) + " ORDER BY _id  DESC LIMIT 12; ";

        }

        Cursor myCursor = db.QuerySQL(mySql);
        if (myCursor != null) {
            myCursor.moveToFirst();

            while (!myCursor.isAfterLast()) {
                int msgId = myCursor.getInt(myCursor.getColumnIndexOrThrow("_id"));
                String sender = myCursor.getString(myCursor.getColumnIndexOrThrow("Sender"));
                String message = myCursor.getString(myCursor.getColumnIndexOrThrow("Message"));
                String theDate = myCursor.getString(myCursor.getColumnIndexOrThrow("TimeStamp"));
                int status = myCursor.getInt(myCursor.getColumnIndexOrThrow("Status"));

                myItem = new dtoChatMessage();
                myItem.setID(msgId);
                myItem.setSender(sender);
                myItem.setMessage(message);
                myItem.setStatus(status);
                // Falls back to the raw stored value when it cannot be parsed
                String lastMsgDate = theDate;
                String lastMsgTime = "";
                if (theDate.length() > 0) {
                    SimpleDateFormat myFormat = new SimpleDateFormat(AppSettings.getDBDateTimeFormat());
                    myFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date dateVal;
                    try {
                        dateVal = myFormat.parse(theDate);
                        myItem.setDate(dateVal);
                        lastMsgDate = new SimpleDateFormat(AppSettings.getDisplayFullDateFormat(), Locale.US).format(dateVal);
                        lastMsgTime = new SimpleDateFormat(AppSettings.getTimeFormat()).format(dateVal);
                    } catch (Exception e) {
                        Log.e("Elretro Exception", "Invalid date format");
                    }
                }
                myItem.setTimeStamp(lastMsgDate);
                myItem.setTime(lastMsgTime);

                myList.add(0, myItem);

                myCursor.moveToNext();
            }
            myCursor.close();
        }

        return myList;
    }


    /**
     * Collects every outgoing row with Status 2 across all contacts; Recipient is read here,
     * unlike the other list methods, so each item carries the contact it was meant for. No ORDER
     * BY is used and insertion at index 0 reverses the returned order.
     */
    public ArrayList<dtoChatMessage> GetFailedChatMessageList() {
        ArrayList<dtoChatMessage> myList = new ArrayList<>();
        dtoChatMessage myItem;
        String nickname = sqlEscape(AppSettings.getNicknameStatic());

        String mySql = "SELECT * FROM ChatMessage " +
                "WHERE Sender = '" + nickname + "' AND Status = 2";

        Cursor myCursor = db.QuerySQL(mySql);
        if (myCursor != null) {
            myCursor.moveToFirst();

            while (!myCursor.isAfterLast()) {
                int msgId = myCursor.getInt(myCursor.getColumnIndexOrThrow("_id"));
                String sender = myCursor.getString(myCursor.getColumnIndexOrThrow("Sender"));
                String receiver = myCursor.getString(myCursor.getColumnIndexOrThrow("Recipient"));
                String message = myCursor.getString(myCursor.getColumnIndexOrThrow("Message"));
                String theDate = myCursor.getString(myCursor.getColumnIndexOrThrow("TimeStamp"));
                int status = myCursor.getInt(myCursor.getColumnIndexOrThrow("Status"));

                myItem = new dtoChatMessage();
                myItem.setID(msgId);
                myItem.setSender(sender);
                myItem.setRecipient(receiver);
                myItem.setMessage(message);
                myItem.setStatus(status);
                // Falls back to the raw stored value when it cannot be parsed
                String lastMsgDate = theDate;
                String lastMsgTime = "";
                if (theDate.length() > 0) {
                    SimpleDateFormat myFormat = new SimpleDateFormat(AppSettings.getDBDateTimeFormat());
                    myFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date dateVal;
                    try {
                        dateVal = myFormat.parse(theDate);
                        myItem.setDate(dateVal);
                        lastMsgDate = new SimpleDateFormat(AppSettings.getDisplayFullDateFormat(), Locale.US).format(dateVal);
                        lastMsgTime = new SimpleDateFormat(AppSettings.getTimeFormat()).format(dateVal);
                    } catch (Exception e) {
                        Log.e("Elretro Exception", "Invalid date format");
                    }
                }
                myItem.setTimeStamp(lastMsgDate);
                myItem.setTime(lastMsgTime);

                myList.add(0, myItem);

                myCursor.moveToNext();
            }
            myCursor.close();
        }

        return myList;
    }


    /**
     * Walks the messages that GetChatMessageList returns for lastMsgId 0, deletes the image or
     * voice file that a shared-photo or shared-voice message points to, and then deletes the
     * conversation rows in both directions.
     */
    public void DeleteChatHistory(String contact) {
        ArrayList<dtoChatMessage> myList = new ArrayList<>();
        myList = GetChatMessageList(contact, 0);
        boolean removePhotos = myList.size() > 0;
        if (removePhotos) {
            for (int i = 0; i < myList.size(); i++) {
                dtoConversation buddy = new dtoConversation();
                buddy.setMessage(myList.get(i).getMessage());
                if (buddy.getMessage().startsWith("[*SHAREDPHOTO")) {
                    // The photo file name is the String hashCode of the text after the first
                    // colon, with "!]" and "]" removed, cut at the first pipe; e.g.
                    // "[*SHAREDPHOTO:abc|x!]" gives "abc", whose hashCode 96354 becomes the name
                    // under the images folder. A message with no colon throws on the [1] index.
                    String path = buddy.getMessage().split(":")[1].replace("!]", "").replace("]", "").split("\\|")[0].hashCode()
                            + "";
                    String theFile = AppSettings.GetPathImages() + path;
                    File imageFile = new File(theFile);
                    if (imageFile.exists()) {
                        imageFile.delete();
                    }
                } else if (buddy.getMessage().startsWith("[*SHAREDVOICE")) {
                    // The voice file name is the text after the first colon with "!]" removed, cut
                    // at the first pipe, plus CONST.EXT_VOICE; e.g. "[*SHAREDVOICE:rec1|m!]" gives
                    // rec1 followed by that extension under the voice folder.
                    String path = buddy.getMessage().split(":")[1].replace("!]", "");
                    String theFile = AppSettings.GetPathVoice() + path.split("\\|")[0] + CONST.EXT_VOICE;
                    File voiceFile = new File(theFile);
                    // The containment check skips any name that resolves outside the voice folder,
                    // such as one holding "../", before anything is deleted.
                    if (isInsideFolder(new File(AppSettings.GetPathVoice()), voiceFile) && voiceFile.exists()) {
                        voiceFile.delete();
                    }
                }
            }
        }

        // Escaped only here, after the file pass, because GetChatMessageList escapes its own
        // argument; escaping earlier would double the quotes twice and match nothing.
        contact = contact.replace("'", "''");
        String nickname = sqlEscape(AppSettings.getNicknameStatic());
        String mySql = "DELETE FROM ChatMessage " +
                "WHERE ((Sender='" + nickname + "' AND Recipient='" + contact + "') " +
                "OR (Sender='" + contact + "' AND Recipient='" + nickname + "')); ";
        db.ExecSQL(mySql);
    }

}
