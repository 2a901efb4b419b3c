/*
 * Stores and reads user profiles in a local SQLite table named UserProfile through the shared
 * DBAdapter. Each SQL statement is built as a string, with text values quoted through escapeSql.
 * The constructor reads the current nickname from AppSettings once. Methods that take no nickname,
 * such as the email, code, balance and version calls, match rows by that captured value, so an
 * instance does not see a later nickname change. Data2 goes through UtilCrypt encryption when it
 * is written by AddUserToDB or UpdateUserProfile, and it is decrypted only in GetMessengerHash.
 */
package com.elretro.ap7.dal;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.elretro.ap7.AppSettings;
import com.elretro.ap7.dto.dtoUserProfile;
import com.elretro.ap7.util.UtilCrypt;
import com.elretro.ap7.util.VibeLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class dalUser 
{
	/**
	 * Shared DBAdapter from getInstance, so every dalUser works on the same database object.
	 */
	private DBAdapter db;
	/**
	 * Nickname captured at construction and used as the row key by the methods that take no
	 * nickname argument.
	 */
	private String msNickname;
	/**
	 * Tag passed to VibeLog by GetUserVersion.
	 */
	private String MYNAME = "dalUser";
	private final Context context;


	public dalUser(Context context)
	{
		this.context = context;		
		this.db = DBAdapter.getInstance(context);
		this.msNickname = AppSettings.getNicknameStatic();
	}
	 

    public void SetUserNickname(){
    }

	// Doubles single quotes so a value can sit inside a SQL string literal; null stays null
	private static String escapeSql(String lsValue) {
		return lsValue == null ? null : lsValue.replace("'", "''");
	}

	//-----------------------------------------------------------
    public void Recreate(){	                      
		// A null cursor means the lookup failed, and then the method returns without dropping or
		// creating anything. The table is dropped only when sqlite_master lists it, and any stored
		// profiles are lost.
		Cursor vCursor = db.QuerySQL("SELECT name FROM sqlite_master WHERE type='table' AND name='UserProfile';"); 
		if(vCursor==null){return;}

		if(vCursor.getCount()>0)
		{
			db.ExecSQL("DROP TABLE IF EXISTS UserProfile;");
		}
		
		// In SQLite, UserID as INTEGER PRIMARY KEY aliases the rowid. Dates are written as text,
		// as "yyyy-MM-dd" or the output of datetime().
		String lsSql="CREATE TABLE UserProfile (" +
			"UserID INTEGER  PRIMARY KEY, "+
			"Nickname TEXT NOT NULL, "+
			"Gender TEXT NOT NULL, "+
			"DateOfBirth DATETIME NOT NULL, "+
			"Data1 TEXT, "+
			"Data2 TEXT, "+
			"Country TEXT, "+
			"Email TEXT, "+
			"RequestCode TEXT, "+
			"Photo TEXT, "+
			"PhotoThumbnail TEXT,  "+ 
			"DateCreated DATETIME, "+

			"UserVersion INTEGER, "+
				"Balance INTEGER" +
			"); ";
		db.ExecSQL(lsSql);		
		vCursor.close();		
	}

	//-----------------------------------------------------------	               	
	public void AddUserToDB(dtoUserProfile lpUserDto)
	{
		// Formats the date in the device time zone, so 5 March 1990 becomes "1990-03-05". A
		// missing date becomes an empty string, which still satisfies NOT NULL.
		String lsDOB = lpUserDto.getDOB()!=null? new SimpleDateFormat("yyyy-MM-dd").format(lpUserDto.getDOB()):"";			
		String lsData2 = lpUserDto.getData2();
		UtilCrypt loCrypt = new UtilCrypt();
		try {
			// If encrypt throws, lsData2 keeps its input value and that value is written.
			lsData2 = loCrypt.encrypt(lsData2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Every value is quoted as text, and SQLite's type affinity stores numeric-looking text in
		// integer columns as numbers. Data1 is always empty and DateCreated comes from SQLite's
		// datetime(). UserVersion is the fixed 562 that UpdateUserVersion also writes. A negative
		// balance is stored as 0, so -5 becomes 0, and IsPremium starts at 0. Because
		// escapeSql(null) is null, Java concatenation writes a null field as the text 'null'.
		String lsSql="INSERT INTO UserProfile (UserID, Nickname, Gender, DateOfBirth, Data1, Data2, Country, Email, RequestCode, Photo, PhotoThumbnail, DateCreated, UserVersion, Balance, IsPremium, SubscriptionExpiryDate) " +
							"VALUES ('"+String.valueOf(lpUserDto.getUserID())+"', "+
									"'"+escapeSql(lpUserDto.getNickname())+"', "+
									"'"+escapeSql(lpUserDto.getGender())+"', "+
									"'"+lsDOB+""+"', "+
									"'"+""+"', "+
									"'"+escapeSql(lsData2)+"', "+
									"'"+escapeSql(lpUserDto.getCountry())+"', "+
									"'"+escapeSql(lpUserDto.getEmail())+"', "+
									"'"+escapeSql(lpUserDto.getRequestCode())+"', "+
									"'"+escapeSql(lpUserDto.getPhoto())+"', "+
									"'"+escapeSql(lpUserDto.getPhotoThumbnail())+"', "+
									"datetime(),"+  
									"'"+"562"+"' , "+
									"'"+Math.max(0, lpUserDto.getBalance())+"', "+
									"'"+0+"', "+
									"null)";									
		
		db.ExecSQL(lsSql);
	}
								

//---------------------------------------------------------------
	public void UpdateUserProfile(dtoUserProfile lpProfile) {
		// Builds the SET list as "col='value', " pieces. Empty strings, and a balance or premium
		// flag of -1, skip their column, so stored values stay unchanged. Gender, Country, Photo,
		// RequestCode and Data2 must be non-null, or length() throws.
		String lsSql="";
		// A null date leaves DateOfBirth unchanged. It is formatted in the device time zone, like
		// AddUserToDB.
		if (lpProfile.getDOB() != null) {
			lsSql += "DateOfBirth='"
					+ new SimpleDateFormat("yyyy-MM-dd").format(lpProfile
					.getDOB()) + "', ";
		}
		if (lpProfile.getGender().length()>0) lsSql += "Gender='"+escapeSql(lpProfile.getGender())+"', ";
		if (lpProfile.getCountry().length() > 0)
			lsSql += "Country='" + escapeSql(lpProfile.getCountry()) + "', ";
		if (lpProfile.getPhoto().length() > 0)
			lsSql += "Photo='" + escapeSql(lpProfile.getPhoto()) + "', ";
		if (lpProfile.getRequestCode().length() > 0) lsSql += "RequestCode='"+escapeSql(lpProfile.getRequestCode())+"', ";
		// Zero counts as a real balance and is written.
		if (lpProfile.getBalance() >= 0) lsSql += "Balance = '" + lpProfile.getBalance() + "', ";
		if (lpProfile.getIsPremium() >= 0) lsSql += "IsPremium = '" + lpProfile.getIsPremium() + "', ";
		if (lpProfile.getSubscriptionExpiryDate() != null) {
			lsSql += "SubscriptionExpiryDate='"+new SimpleDateFormat("yyyy-MM-dd").format(lpProfile.getSubscriptionExpiryDate()) + "', ";
		}
		// The text is encrypted before escaping, and the escaped ciphertext is what gets stored.
		if (lpProfile.getData2().length() > 0) {
			String lsData2 = lpProfile.getData2();
			UtilCrypt loCrypt = new UtilCrypt();
			try {
				lsData2 = loCrypt.encrypt(lsData2);
			} catch (Exception e) {
				e.printStackTrace();
			}
			lsSql += "Data2='"+escapeSql(lsData2)+"', ";
		}

		if(lsSql.length()>0){
			// Removes the trailing ", " of the last piece, so "Gender='f', Balance = '3', "
			// becomes "Gender='f', Balance = '3'". When no field was set, no statement runs.
			lsSql = "UPDATE UserProfile SET "+ lsSql.substring(0, lsSql.length()-2); //drop the trailing ", "
			// Every row whose Nickname equals the profile's nickname is updated.
			lsSql += "WHERE Nickname = '"+escapeSql(lpProfile.getNickname())+"' ";
			db.ExecSQL(lsSql);
		}
	}

//----------------------------------------------------------
    public void UpdateUserEmail(String lsToUser) {
        // An empty argument does nothing, and a null argument throws on length().
        if (lsToUser.length() > 0) {
            // Quotes are removed rather than doubled, so "ab'c" is stored as "abc".
            lsToUser = lsToUser.replace("'", "");
            String lsSql = "UPDATE UserProfile SET Email = '" + lsToUser + "' "
                    + "WHERE Nickname = '" + escapeSql(msNickname) + "' ";
            db.ExecSQL(lsSql);
        }
    }
	//----------------------------------------------
	public void UpdateUserCode(String lsToUser)
	{
		// Same rules as UpdateUserEmail: empty input is skipped, quotes are stripped, and the row
		// is chosen by the captured nickname.
		if(lsToUser.length()>0) 
		{									
			lsToUser=lsToUser.replace("'", "");
			String lsSql="UPDATE UserProfile SET RequestCode = '"+lsToUser+"' " +
					"WHERE Nickname = '"+escapeSql(msNickname)+"' ";
			db.ExecSQL(lsSql);	
		}
	}
	//----------------------------------------------
	public void UpdateUserBalance(int liBalance){			
		// No clamping here, unlike AddUserToDB, so a negative balance is written as given.
		String lsSql="UPDATE UserProfile SET Balance = '"+liBalance+"' "+
				"WHERE Nickname = '"+escapeSql(msNickname)+"' ";	
		db.ExecSQL(lsSql);		
	}	
	
	//-----------------------------------------------------------	
	public String GetUserCode()
	{		
		// Returns "" when the query fails or no row matches. With duplicate nicknames only the
		// first row is read, and a NULL column yields null.
		String lsCode="";
		String lsSql = "SELECT RequestCode FROM UserProfile WHERE Nickname='"+escapeSql(msNickname)+"'; ";		
		Cursor cursor = db.QuerySQL(lsSql);
		if(cursor==null){return lsCode;}
		
		if(cursor.getCount()>0)
		{
			cursor.moveToFirst();
			lsCode = cursor.getString(0);			
		} 
		cursor.close();	
		return lsCode;
	}
	
	//-----------------------------------------------------------	
	public dtoUserProfile GetUserProfile(String lsNickname)
	{			
		String lsSql = "SELECT UserID, Nickname, Gender, DateOfBirth, Country, Email, RequestCode, Photo, PhotoThumbnail, Balance, IsPremium, SubscriptionExpiryDate FROM UserProfile " +
				" WHERE Nickname = '"+escapeSql(lsNickname)+"' ";		
		Cursor cursor = db.QuerySQL(lsSql);	
		// Returns null both when the query fails and when no row matches.
		if(cursor==null){return null;}
	
		dtoUserProfile lpProfile=null;
		if(cursor.moveToFirst())
		{			
			// A DOB stored as "" by AddUserToDB makes parse throw. The error is logged and the
			// profile gets a null DOB.
			String lsDOB = cursor.getString(cursor.getColumnIndexOrThrow("DateOfBirth"));			
			Date loBOD= null;
			try {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				// Parses as UTC midnight, while the write methods format in the device time zone.
				simpleDateFormat.setTimeZone( TimeZone.getTimeZone("UTC") );					
				loBOD = simpleDateFormat.parse(lsDOB);								
			} catch (ParseException e) {
				Log.e("Elretro Exception", e.getMessage());
			}

			String lsSubscriptionExpiryDate = cursor.getString(cursor.getColumnIndexOrThrow("SubscriptionExpiryDate"));
			Date loSubscriptionExpiryDate = null;
			// A NULL expiry column stays a null Date and is not parsed.
			if (lsSubscriptionExpiryDate != null) {
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
				simpleDateFormat.setTimeZone( TimeZone.getTimeZone("UTC") );					
				try {
					loSubscriptionExpiryDate = simpleDateFormat.parse(lsSubscriptionExpiryDate);
				} catch (ParseException e) {
					Log.e("Elretro Exception", e.getMessage());
				}								
			}

			lpProfile = new dtoUserProfile();			
			lpProfile.setUserID(cursor.getInt(cursor.getColumnIndexOrThrow("UserID")));			
			lpProfile.setNickname(cursor.getString(cursor.getColumnIndexOrThrow("Nickname")));			
			lpProfile.setGender(cursor.getString(cursor.getColumnIndexOrThrow("Gender")));			
			lpProfile.setCountry(cursor.getString(cursor.getColumnIndexOrThrow("Country")));			
			lpProfile.setEmail(cursor.getString(cursor.getColumnIndexOrThrow("Email")));								
			lpProfile.setRequestCode(cursor.getString(cursor.getColumnIndexOrThrow("RequestCode")));
			lpProfile.setPhoto(cursor.getString(cursor.getColumnIndexOrThrow("Photo")));
			lpProfile.setPhotoThumbnail(cursor.getString(cursor.getColumnIndexOrThrow("PhotoThumbnail")));
			lpProfile.setDOB(loBOD);
			lpProfile.setBalance(cursor.getInt(cursor.getColumnIndexOrThrow("Balance")));
			lpProfile.setIsPremium(cursor.getInt(cursor.getColumnIndexOrThrow("IsPremium")));
			lpProfile.setSubscriptionExpiryDate(loSubscriptionExpiryDate);
		}		
		cursor.close();	
		return lpProfile;
	}

	//-----------------------------------------------------------	
	public ArrayList<String> GetUserNames()
	{		
		ArrayList<String> lpArrUserNames = new ArrayList<>();		
		String lsSql="SELECT Nickname FROM UserProfile";	
		Cursor cursor = db.QuerySQL(lsSql);			
		if(cursor==null){return lpArrUserNames;}	
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop is
		// skipped and an empty list is returned. The order of names is whatever SQLite returns.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String lsName = cursor.getString(cursor.getColumnIndexOrThrow("Nickname"));
			lpArrUserNames.add(lsName);		  	
		  	cursor.moveToNext();
		}			
		cursor.close();		
		return lpArrUserNames;		
	}
	
	//-----------------------------------------------------------	
	public boolean IsUserExistsLocally(String lsNickname) {
		boolean lbRet = false;		
		String lsSql = "SELECT Nickname FROM UserProfile " +
				" WHERE Nickname = '"+lsNickname.replace("'", "''")+"' ";		
		Cursor cursor = db.QuerySQL(lsSql);		
		if(cursor!=null){
			if(cursor.getCount()>0){lbRet = true;}		
			cursor.close();	
		}		
		return lbRet;
	}
		
	//-----------------------------------------------------------	
	public String GetMessengerHash(String lsUser){
		// Stays "" when the query fails, no row matches, or decrypt throws. Otherwise it holds the
		// decrypted Data2 of the first matching row.
		String lsBarcode = "";
		String lsSql = "SELECT Data2 FROM UserProfile WHERE Nickname='"+escapeSql(lsUser)+"'; ";
		Cursor cursor = db.QuerySQL(lsSql);
		if(cursor!=null){
			if(cursor.getCount()>0){
				cursor.moveToFirst();				
				String lsData2 = cursor.getString(0);
				UtilCrypt loCrypt = new UtilCrypt();
				try {
					lsBarcode = loCrypt.decrypt(lsData2);
				} catch (Exception e) {
					e.printStackTrace();
				}				 
			}			
			cursor.close();	
		}		
		return lsBarcode;		
	}

	//-----------------------------------------------------------
    public int GetUserVersion(){
		// Stays 0 when the query throws, no row matches, or the column holds NULL, since getInt
		// reads NULL as 0.
		int liUserVersion = 0;
		Cursor cursor = null;
		try {
			String lsSql = "SELECT UserVersion FROM UserProfile WHERE Nickname='" + escapeSql(msNickname) + "'; ";
			cursor = db.QuerySQL(lsSql);
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				liUserVersion = cursor.getInt(0);
			}
		}
		catch (Exception ex){
			VibeLog.e(MYNAME, "Failed to retrieve UserVersion column");
		}

		if (cursor != null) {
			cursor.close();
		}

		// On a 0 result it tries to add the column; if the column already exists, ALTER fails and
		// is only logged. In every such case 1 is returned, so the method never returns 0. A
		// stored 562 is returned as 562, and a missing row gives 1.
		if (liUserVersion == 0) {
			try {
				db.ExecSQL("ALTER TABLE UserProfile ADD COLUMN UserVersion INTEGER ");
			}
			catch (Exception ex){
				VibeLog.e(MYNAME, "Failed to add UserVersion column");
			}
			liUserVersion = 1;
		}

		return liUserVersion;
	}

	//-----------------------------------------------------------
	public boolean UpdateUserVersion(){
		// Writes the same 562 that AddUserToDB stores for new rows. The method returns true
		// whatever ExecSQL does.
		String lsSql = "UPDATE UserProfile SET UserVersion = '562' "+
				"WHERE Nickname = '"+escapeSql(msNickname)+"' ";	
		db.ExecSQL(lsSql);
		return true;
	}

	//-----------------------------------------------------------	 	
}
