/*
 * Stores per-owner contact profiles in the SQLite table ContactProfile, reached through the shared
 * DBAdapter instance. Every query and update filters on the nickname read when the object is
 * built, so one table holds the contacts of several local accounts. Writes build SQL text with
 * single quotes doubled. Reads walk a Cursor, copy columns into dtoContact objects and map the
 * stored status 1 to Presence available and any other value to away. On a fresh database, Recreate
 * must run first because it creates the table. AddOrUpdateContact uses Contains to choose between
 * an insert and an update.
 */
package com.elretro.ap7.dal;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.elretro.ap7.AppSettings;
import com.elretro.ap7.dto.dtoChatMessage;
import com.elretro.ap7.dto.dtoContact;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.jivesoftware.smack.packet.Presence;

public class dalContact {
	private final Context context; 
    private DBAdapter db;
    /**
     * Read once in the constructor; if the nickname changes later, this instance keeps filtering
     * by the old one, so a new instance is needed.
     */
    private String msNickname;
    
    public dalContact(Context ctx) 
    { 
        this.context = ctx;
        db = DBAdapter.getInstance(context);
    	msNickname = AppSettings.getNicknameStatic();
    }	
	
	/**
	 * Drops ContactProfile when sqlite_master lists it, then creates it empty, discarding the
	 * contacts of every owner. If the sqlite_master query returns null, no table is created.
	 */
	public void Recreate(){ 
		Cursor cursor = db.QuerySQL("SELECT name FROM sqlite_master WHERE type='table' AND name='ContactProfile';");
		 
		if (cursor != null ) {  
	         if (cursor.getCount() > 0 ) {
				db.ExecSQL ("DROP TABLE IF EXISTS ContactProfile;");
	         }
	         
	         db.ExecSQL ("CREATE TABLE ContactProfile (CP_ID INTEGER PRIMARY KEY AUTOINCREMENT, " 
						+ "\tCP_Owner TEXT NOT NULL, CP_Contact TEXT NOT NULL, CP_PhotoUrl TEXT, CP_ChatCount INTEGER, " 
						+ "CP_TrustedPartner INTEGER, CP_OnlineStatus INTEGER, " 
						+ "   CP_AppFeatures TEXT NOT NULL, CP_Gender INTEGER NOT NULL, CP_IsBot INTEGER, CP_Timestamp TEXT); ");

	         cursor.close();
		}			
	}

	/**
	 * Inserts a bare row: empty photo URL, chat count 0, trusted flag -1, status 0, a single-space
	 * feature list and gender 0, with CP_IsBot and CP_Timestamp left NULL. There is no duplicate
	 * check, so two calls with one name store two rows; AddOrUpdateContact avoids this by calling
	 * Contains first.
	 */
	public void AddContact(String psContactName){
		psContactName = psContactName.replace("'", "''");
		
		String lsSQL = "INSERT INTO ContactProfile (CP_Owner, CP_Contact, CP_PhotoUrl, CP_ChatCount, CP_TrustedPartner, CP_OnlineStatus, " 
					 + "CP_AppFeatures, CP_Gender) VALUES ('"+ msNickname.replace("'", "''") +"','"+ psContactName +"', '' ," 
					 + "'0','-1','0',' ', '0' ) ";
		db.ExecSQL (lsSQL);
	}
	
	/**
	 * Status is stored as 1 only for Presence.Mode.available and as 0 for any other mode; the bot
	 * flag is stored as 1 or 0. A null name or photo URI throws inside the try, and the catch
	 * ignores it, so no row is written. String.valueOf stores a null feature list as the text
	 * "null".
	 */
	public void AddContact(dtoContact poContact){
		
		try{
			String lsName 		  = poContact.getName();
			lsName 				  = lsName.replace("'", "''");
			
			String lsPhotoURL  	  = poContact.getProfilePhotoURI();
			
			lsPhotoURL 			  = lsPhotoURL.replace("'", "''");
			
			int mode = poContact.getPresenceMode() == Presence.Mode.available ? 1: 0;
			int isBot = poContact.getBot()? 1: 0;
			
			String lsAppFeatures  = String.valueOf(poContact.getAppFeatures()).replace("'", "''");
			
			String lsSQL = "INSERT INTO ContactProfile (CP_Owner, CP_Contact, CP_PhotoUrl, CP_ChatCount, CP_TrustedPartner, CP_OnlineStatus, " 
						 + "CP_AppFeatures, CP_Gender ,CP_IsBot) VALUES ('"+ msNickname.replace("'", "''") +"','"+ lsName +"', '"+ lsPhotoURL +"' ," 
						 + "'0','-1','"+ mode +"','"+ lsAppFeatures +"', '"+ poContact.getGender() +"', '"+ isBot +"' ) ";
			db.ExecSQL (lsSQL);
		}
		catch(Exception ex){
		}	


	}
	
	/**
	 * The name is the key within the current owner: an existing row is updated, otherwise a row is
	 * inserted. The name must be non-null because Contains calls replace on it.
	 */
	public void AddOrUpdateContact(dtoContact poContact){


			if (Contains(poContact.getName())) {
				UpdateContact(poContact);
			} else {
				AddContact(poContact);
			}


	}	

	/**
	 * Rewrites gender, photo URL, bot flag and feature list on the matching owner/contact row.
	 * Chat count, trusted flag, online status and timestamp keep their values. No catch surrounds
	 * this code, so a null name, feature list or photo URI throws NullPointerException to the
	 * caller.
	 */
	public void UpdateContact(dtoContact poContact){
		
		String lsOwner = msNickname.replace("'", "''");  

		String lsName = poContact.getName(); 
		lsName = lsName.replace("'", "''");  
		
	        
		String lsGroups = poContact.getAppFeatures();    
		lsGroups = lsGroups.replace("'", "''");
		 
		String lsPhotoURL  	  = poContact.getProfilePhotoURI();
		lsPhotoURL 			  = lsPhotoURL.replace("'", "''");
			
			int isBot = poContact.getBot()? 1: 0;
		
		// Update changes to database
		String lsSQL;
		lsSQL = "UPDATE ContactProfile SET CP_Gender = '"+ poContact.getGender() +"', CP_PhotoUrl = '"+ lsPhotoURL +"', CP_IsBot = '"+ isBot +"', "+" CP_AppFeatures = '"+ lsGroups +"' WHERE CP_Contact = '"+ lsName +"' AND CP_Owner = '"+ lsOwner +"'; ";
		db.ExecSQL(lsSQL);			
	}


	/**
	 * Stores the caller's text unchanged apart from quote doubling, and a null value becomes the
	 * text "null". If the contact has no row for this owner, nothing is updated.
	 */
	public void UpdateContactRequestTimeStamp(String psContactName, String contactTimeStamp){

		String lsOwner = msNickname.replace("'", "''");

		String lsName = psContactName;
		lsName = lsName.replace("'", "''");

		String lsSQL;
		lsSQL = "UPDATE ContactProfile SET CP_Timestamp = '"+ String.valueOf(contactTimeStamp).replace("'", "''") +"' WHERE CP_Contact = '"+ lsName +"' AND CP_Owner = '"+ lsOwner +"'; ";
		db.ExecSQL(lsSQL);

	}

	/**
	 * Returns an empty string when no row matches. A row whose timestamp was never set yields null
	 * from getString.
	 */
	public String getContactTimestamp(String contactName){

		String lsOwner = msNickname.replace("'", "''");
		String lsContact = contactName.replace("'", "''");

		String lsSQL;
		lsSQL = "SELECT CP_Timestamp FROM ContactProfile WHERE CP_Contact = '"+ lsContact +"' AND CP_Owner = '"+ lsOwner +"'; ";

		String lsTimestamp = "";
		Cursor cursor = db.QuerySQL (lsSQL);
		if (cursor != null) {
			// Extract data.
			if(cursor.getCount() > 0){
				try {
					if (cursor.moveToFirst()) {
						lsTimestamp = cursor.getString(cursor.getColumnIndexOrThrow("CP_Timestamp"));
					}
				} catch (Exception e) {
					Log.e("Elretro Exception", "Invalid date format");
				}
			}
			cursor.close();
		}
		return lsTimestamp;
	}	

	/**
	 * SQLite's default = comparison on TEXT is case-sensitive, so "Bob" and "bob" count as
	 * different contacts.
	 */
	public boolean Contains(String psContactName){
		String lsOwner = msNickname.replace("'", "''");  
		psContactName = psContactName.replace("'", "''");   

		String lsSQL = "SELECT CP_Contact FROM ContactProfile WHERE CP_Contact = '"+ psContactName +"' AND CP_Owner = '" + lsOwner + "'; ";
		
		Cursor cursor = db.QuerySQL (lsSQL);
		boolean lbFound = false;
		if (cursor != null) {
			lbFound = cursor.moveToFirst(); // check whether any record exist or not.
			cursor.close();
		}
		return lbFound;
	}	
	
	
	/**
	 * Returns the current owner's contacts in insertion order, sorted by CP_ID ascending. Each ID
	 * is the stored name followed by "@" and a fixed chat domain.
	 */
	public ArrayList<dtoContact> GetContactList(){
		ArrayList<dtoContact> contactList = new ArrayList<dtoContact>();
		
		String lsOwner = msNickname.replace("'", "''");
		String lsSQL = "SELECT * FROM ContactProfile WHERE CP_Owner = '" + lsOwner + "' ORDER BY CP_ID ASC ";
		
		Cursor cursor = db.QuerySQL (lsSQL);
		if (cursor != null) {
			// Extract data.
			cursor.moveToFirst();
			while (!cursor.isAfterLast ()) {
				
				String lsColOwner    = cursor.getString(cursor.getColumnIndexOrThrow("CP_Owner"));
				String lsColPartner  = cursor.getString(cursor.getColumnIndexOrThrow("CP_Contact"));
				String lsColPhotoUrl = cursor.getString(cursor.getColumnIndexOrThrow("CP_PhotoUrl")); 
				int chatCount 		 = cursor.getInt(cursor.getColumnIndexOrThrow("CP_ChatCount"));
				int trustedPartner	 = cursor.getInt(cursor.getColumnIndexOrThrow("CP_TrustedPartner"));
				int onlineStatus	 = cursor.getInt(cursor.getColumnIndexOrThrow("CP_OnlineStatus")); 
				String lsAppFeatures = cursor.getString(cursor.getColumnIndexOrThrow("CP_AppFeatures"));
				int lnGender 		 = cursor.getInt(cursor.getColumnIndexOrThrow("CP_Gender")); 
				boolean isBot 		 = false;
				
				// Rows added by the name-only AddContact hold NULL here, and the null check keeps
				// them as non-bots. Any read failure also leaves isBot false.
				try{
					String temp = cursor.getString(cursor.getColumnIndexOrThrow("CP_IsBot")); 
					if(temp != null && cursor.getInt(cursor.getColumnIndexOrThrow("CP_IsBot")) == 1){
						isBot = true;
					}
			
				}catch(Exception ex){
					
				}				
				
				String id = lsColPartner+"@chat.messenger.example";
				
				dtoContact lodtoContact = new dtoContact();
				
				lodtoContact.setID(id);
				lodtoContact.setName(lsColPartner);
				
				lodtoContact.setProfilePhotoURI(lsColPhotoUrl);
				lodtoContact.setChatCount(chatCount);
				lodtoContact.setTrustedPartner(trustedPartner);
				lodtoContact.setAppFeatures(lsAppFeatures);
				lodtoContact.setGender(lnGender);
				lodtoContact.setBot(isBot);
				
				if (onlineStatus == 1) {
					lodtoContact.setPresenceMode(Presence.Mode.available);
				} else { 
					lodtoContact.setPresenceMode(Presence.Mode.away);
				}
				
				contactList.add(lodtoContact);
	        
		     	cursor.moveToNext();
			}				        	
	        cursor.close();
		}	
		return contactList;
	}
	
	/**
	 * Lists the owner's contacts, each with its latest chat message, newest conversation first.
	 * The LEFT JOIN matches messages in both directions between owner and contact. The query
	 * groups by owner and contact with MAX(DATETIME(TimeStamp)) and relies on SQLite's bare-column
	 * rule: the ChatMessage columns come from the row that holds the maximum. Contacts with no
	 * messages get a NULL C_Time. SQLite treats NULL as smallest, so under DESC these contacts
	 * come last, sorted by name.
	 */
	public ArrayList<dtoContact> GetContactListNew(){
		ArrayList<dtoContact> contactList = new ArrayList<dtoContact>();
		
		String lsOwner = msNickname.replace("'", "''"); 
		
		String 	lsSQL = "SELECT ContactProfile.*, ChatMessage.*, MAX(DATETIME(ChatMessage.TimeStamp)) AS C_Time FROM ContactProfile LEFT JOIN ChatMessage ON (ContactProfile.CP_Owner = ChatMessage.Sender AND ContactProfile.CP_Contact = ChatMessage.Recipient) OR (ContactProfile.CP_Contact = ChatMessage.Sender AND ContactProfile.CP_Owner = ChatMessage.Recipient) "
				+ "WHERE ContactProfile.CP_Owner = '"+ lsOwner +"' GROUP BY ContactProfile.CP_Owner, ContactProfile.CP_Contact ORDER BY C_Time DESC, ContactProfile.CP_Contact;";
		
		Cursor cursor = db.QuerySQL (lsSQL);
		if (cursor != null) {
			// Extract data.
			while (cursor.moveToNext ()) {
				
				String lsColOwner    = cursor.getString(cursor.getColumnIndexOrThrow("CP_Owner"));
				String lsColPartner  = cursor.getString(cursor.getColumnIndexOrThrow("CP_Contact"));
				String lsColPhotoUrl = cursor.getString(cursor.getColumnIndexOrThrow("CP_PhotoUrl")); 
				int chatCount 		 = cursor.getInt(cursor.getColumnIndexOrThrow("CP_ChatCount"));
				int trustedPartner	 = cursor.getInt(cursor.getColumnIndexOrThrow("CP_TrustedPartner"));
				int onlineStatus	 = cursor.getInt(cursor.getColumnIndexOrThrow("CP_OnlineStatus")); 
				String lsAppFeatures = cursor.getString(cursor.getColumnIndexOrThrow("CP_AppFeatures"));
				int lnGender 		 = cursor.getInt(cursor.getColumnIndexOrThrow("CP_Gender")); 
				boolean isBot 		 = false;
				
				try{
					String temp = cursor.getString(cursor.getColumnIndexOrThrow("CP_IsBot")); 
					if(temp != null && cursor.getInt(cursor.getColumnIndexOrThrow("CP_IsBot")) == 1){
						isBot = true;
					}
			
				}catch(Exception ex){
					
				}
				
				String id = lsColPartner+"@chat.messenger.example";
				
				dtoContact lodtoContact = new dtoContact();
				
				lodtoContact.setID(id);
				lodtoContact.setName(lsColPartner);
				
				lodtoContact.setProfilePhotoURI(lsColPhotoUrl);
				lodtoContact.setChatCount(chatCount);
				lodtoContact.setTrustedPartner(trustedPartner);
				lodtoContact.setAppFeatures(lsAppFeatures);
				lodtoContact.setGender(lnGender);
				lodtoContact.setBot(isBot);
				
				if (onlineStatus == 1) {
					lodtoContact.setPresenceMode(Presence.Mode.available);
				} else { 
					lodtoContact.setPresenceMode(Presence.Mode.away);
				}
				
				// Get Last Message of this partner
				String isSender = cursor.getString(cursor.getColumnIndexOrThrow("Sender"));
				
				// Sender is NULL when the LEFT JOIN found no message, which marks a contact
				// without chats; such a contact gets no last message.
				if(isSender != null){ 
					// ContactProfile has CP_ID and no _id column, so this id is the ChatMessage
					// row's.
					int lnRecID 		= cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
					String lsSender 	= cursor.getString(cursor.getColumnIndexOrThrow("Sender"));
					String lsMessage 	= cursor.getString(cursor.getColumnIndexOrThrow("Message")); 
					String lsTimeStamp 	= cursor.getString(cursor.getColumnIndexOrThrow("TimeStamp"));
					int lnStatus 		= cursor.getInt(cursor.getColumnIndexOrThrow("Status"));
					
					dtoChatMessage lodtoChatMessage = new dtoChatMessage();
					lodtoChatMessage.setID(lnRecID);
					
					lodtoChatMessage.setSender(lsSender);
					lodtoChatMessage.setMessage(lsMessage);
					lodtoChatMessage.setStatus(lnStatus);
					
					String lsTime = "";
					if (lsTimeStamp.length() > 0) {
						// The stored text is parsed as UTC in the database format, then formatted
						// again as a full display date and a separate time string. If parsing
						// fails, the raw stored text is kept, the time stays empty and no Date is
						// set.
						SimpleDateFormat dbDateFormat = new SimpleDateFormat(AppSettings.getDBDateTimeFormat());
						dbDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
						try {
							Date date = dbDateFormat.parse(lsTimeStamp); // Parse data from db datetime format (UTC) to date object
							lodtoChatMessage.setDate(date);
							SimpleDateFormat displayDateFormat = new SimpleDateFormat(AppSettings.getDisplayFullDateFormat(), Locale.US);
							lsTimeStamp = displayDateFormat.format(date);
							
							SimpleDateFormat TimeFormat = new SimpleDateFormat(AppSettings.getTimeFormat());
							lsTime = TimeFormat.format(date);
						} catch (Exception e) {
							Log.e("Elretro Exception", "Invalid date format");
						}
					}
					
					lodtoChatMessage.setTimeStamp(lsTimeStamp);
					lodtoChatMessage.setTime(lsTime);
					
					lodtoContact.setLastChatMessage(lodtoChatMessage);
				
				}
				
				contactList.add(lodtoContact);
	     	
			}				        	
	        cursor.close();
		}	
		return contactList;
	}
	
	// Get contact profile defined on database by partner name
	public dtoContact GetContact(String psContactName){

		// Always returns an object; when no row matches, it is a dtoContact with no fields set, so
		// callers cannot test for null to detect a missing contact.
		dtoContact lodtoContact = new dtoContact();
		
		String lsOwner = msNickname.replace("'", "''");
		String lsSQL;
		lsSQL = "SELECT * FROM ContactProfile WHERE CP_Contact='"+ psContactName.replace("'", "''") +"' AND CP_Owner='"+ lsOwner +"'; ";
		
		Cursor cursor = db.QuerySQL (lsSQL);
		if (cursor != null) {
			// Extract data.
			if (cursor.getCount() > 0 ) {
				cursor.moveToFirst();
				String lsColOwner    = cursor.getString(cursor.getColumnIndexOrThrow("CP_Owner"));
				String lsColPartner  = cursor.getString(cursor.getColumnIndexOrThrow("CP_Contact"));
				String lsColPhotoUrl = cursor.getString(cursor.getColumnIndexOrThrow("CP_PhotoUrl")); 
				int chatCount 		 = cursor.getInt(cursor.getColumnIndexOrThrow("CP_ChatCount"));
				int trustedPartner	 = cursor.getInt(cursor.getColumnIndexOrThrow("CP_TrustedPartner"));
				int onlineStatus	 = cursor.getInt(cursor.getColumnIndexOrThrow("CP_OnlineStatus"));
				String lsAppFeatures = cursor.getString(cursor.getColumnIndexOrThrow("CP_AppFeatures")); 
				int lnGender 		 = cursor.getInt(cursor.getColumnIndexOrThrow("CP_Gender")); 

				boolean isBot 		 = false;
			
				try{
					String temp = cursor.getString(cursor.getColumnIndexOrThrow("CP_IsBot")); 
					if(temp != null && cursor.getInt(cursor.getColumnIndexOrThrow("CP_IsBot")) == 1){
						isBot = true;
					}
			
				}catch(Exception ex){
					
				}				
				
				lodtoContact.setID(lsColPartner+"@chat.messenger.example");
				lodtoContact.setName(lsColPartner);
				lodtoContact.setProfilePhotoURI(lsColPhotoUrl);
				lodtoContact.setChatCount(chatCount);
				lodtoContact.setTrustedPartner(trustedPartner);
				lodtoContact.setAppFeatures(lsAppFeatures);
				lodtoContact.setGender(lnGender);
				
				lodtoContact.setBot(isBot);
				
				if (onlineStatus == 1) {
					lodtoContact.setPresenceMode(Presence.Mode.available); 
				} else {
					lodtoContact.setPresenceMode(Presence.Mode.away);
				}
			}
			cursor.close();
		}	
		return lodtoContact;
	}

	
	/**
	 * Keeps contacts whose CP_TrustedPartner is 0 or more. Both AddContact overloads store -1, so
	 * a new contact is left out until UpdateTrustedPartner sets a non-negative value. The column's
	 * INTEGER affinity makes the literal '0' compare as a number.
	 */
	public ArrayList<String> GetTrustedContactList(){
		// Get array list object from database
		ArrayList<String> contactList = new ArrayList<String>();
		String lsOwner = msNickname.replace("'", "''");  
		String lsSQL = "SELECT CP_Contact FROM ContactProfile WHERE CP_Owner = '"+ lsOwner +"' AND CP_TrustedPartner >= '0' ORDER BY CP_ID ASC ";
		Cursor cursor = db.QuerySQL (lsSQL);
		if (cursor != null) {
			// Extract data.
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast ()) {
				contactList.add(cursor.getString(cursor.getColumnIndexOrThrow("CP_Contact")));
		     	cursor.moveToNext();
		     	
			}
	        cursor.close();
		}
		return contactList;
	}
	
	/**
	 * Removes only the current owner's row for this name.
	 */
	public void DeleteContact(String psContactName) {  
		String lsSQL = "DELETE FROM ContactProfile WHERE CP_Contact = '"+ psContactName.replace("'", "''")  +"' AND CP_Owner = '"+ msNickname.replace("'", "''")  +"' ";
		db.ExecSQL(lsSQL);
	} 
	
	/**
	 * The increment happens inside one SQL statement, so no separate read is needed. A NULL count
	 * would stay NULL, but both AddContact overloads store 0.
	 */
	public void AddChatCount(String psContactName){
		String lsSQL = "UPDATE ContactProfile SET CP_ChatCount = CP_ChatCount + 1 WHERE CP_Owner = '"+ msNickname.replace("'", "''")  +"'" +
				" \tAND CP_Contact = '"+ psContactName.replace("'", "''") +"';";
		db.ExecSQL(lsSQL);
	}
	 
	/**
	 * Sets an absolute value, replacing whatever AddChatCount has accumulated.
	 */
	public void UpdateChatCount(String psContactName, int pnChatCount){
		// Update changes to database
		String lsSQL = "UPDATE ContactProfile SET CP_ChatCount = '"+ pnChatCount +"' WHERE CP_Owner = '"+ msNickname.replace("'", "''")  +"'" +
					" \tAND CP_Contact = '"+ psContactName.replace("'", "''") +"'";
		db.ExecSQL(lsSQL);
	}
	
	/**
	 * Returns 0 both for a missing contact and for a count of 0. Column 0 is CP_ChatCount, the
	 * only selected column.
	 */
	public int GetChatCount(String psContactName){
		String lsSQL;
		lsSQL = "SELECT CP_ChatCount FROM ContactProfile WHERE CP_Contact='"+ psContactName.replace("'", "''") +"' AND CP_Owner='"+ msNickname.replace("'", "''")  +"'; ";

		int lnChatCount = 0;
		Cursor cursor = db.QuerySQL (lsSQL);
		if (cursor != null) {
			if (cursor.getCount() > 0 ) {
				cursor.moveToFirst();
				lnChatCount = cursor.getInt(0);
			}
			cursor.close();
		}	
		return lnChatCount;
	}
	
	public void UpdateTrustedPartner(String psContactName, int pnTrustedPartner){
		// Update changes to database
		String lsSQL = "UPDATE ContactProfile SET CP_TrustedPartner = '"+ pnTrustedPartner +"' WHERE CP_Owner = '"+ msNickname.replace("'", "''")  +"'" +
						" \tAND CP_Contact = '"+ psContactName.replace("'", "''") +"'";
		db.ExecSQL(lsSQL);
	}
	
	/**
	 * Returns 0 when no row exists, unlike the -1 that a newly added contact holds.
	 */
	public int GetTrustedPartner(String psContactName){

		String lsOwner = msNickname.replace("'", "''"); 
		String lsSQL = "SELECT CP_TrustedPartner FROM ContactProfile WHERE CP_Contact='"+ psContactName.replace("'", "''") +"' AND CP_Owner='"+ lsOwner +"'; ";
		int lnTrustedPartner = 0;
		Cursor cursor = db.QuerySQL (lsSQL);
		
		if (cursor != null) {
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				lnTrustedPartner = cursor.getInt(0);
			}
			cursor.close();
		}	
		return lnTrustedPartner;
	}
	
	public void UpdatePartnerAppFeatures(String psContactName, String psAppFeatureList){

		String lsSQL = "UPDATE ContactProfile SET CP_AppFeatures = '"+ String.valueOf(psAppFeatureList).replace("'", "''") +"' WHERE CP_Owner = '"+ msNickname.replace("'", "''")  +"'" +
					" \tAND CP_Contact = '"+ psContactName.replace("'", "''") +"'";
		db.ExecSQL(lsSQL);
	}

	/**
	 * Splits on commas without trimming: "a,b" gives ["a","b"], and the single space stored by the
	 * name-only AddContact gives [" "]. A missing contact gives an empty list.
	 */
	public ArrayList<String> GetPartnerAppFeatures(String psContactName){
		ArrayList<String> arrayList = new ArrayList<String>();
		String lsOwner = msNickname.replace("'", "''"); 
		String lsSQL = "SELECT CP_AppFeatures FROM ContactProfile WHERE CP_Contact='"+ psContactName.replace("'", "''") +"' AND CP_Owner='"+ lsOwner +"'; ";
		Cursor cursor = db.QuerySQL (lsSQL);
		
		if (cursor != null) {
			if(cursor.getCount() > 0){
				cursor.moveToFirst();
				String lsAppFeatureList = cursor.getString(0);
				String[] someArray = lsAppFeatureList.split(",");
				
				for (String str : someArray){
				    arrayList.add(str);
				}				
			}
			cursor.close();
		}	
		return arrayList;
	}
	
	/**
	 * The readers map a stored 1 to available and any other value to away.
	 */
	public void UpdateOnlineStatus(String psContactName, int pnOnlineStatus){
		// Update changes to database
		String lsSQL = "UPDATE ContactProfile SET CP_OnlineStatus = '"+ pnOnlineStatus +"' WHERE CP_Owner = '"+ msNickname.replace("'", "''")  +"'" +
					" \tAND CP_Contact = '"+ psContactName.replace("'", "''") +"'";
		db.ExecSQL(lsSQL);
	}
	
	/**
	 * A missing contact returns 0, the same value as an offline one.
	 */
	public int GetOnlineStatus(String psContactName){
		String lsSQL;
		lsSQL = "SELECT CP_OnlineStatus FROM ContactProfile WHERE CP_Contact='"+ psContactName.replace("'", "''") +"' AND CP_Owner='"+ msNickname.replace("'", "''")  +"'; ";

		int lnOnlineStatus = 0;
		Cursor cursor = db.QuerySQL (lsSQL);
		
		if (cursor != null) {
			if (cursor.getCount() > 0 ) {
				cursor.moveToFirst();
				lnOnlineStatus = cursor.getInt(0);
			}
			cursor.close();
		}	
		return lnOnlineStatus;
	}
	

}
