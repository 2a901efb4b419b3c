/*
 * Stores and reads vibration pulses and pulse profiles in three SQLite tables through the shared
 * DBAdapter, scoping most queries to the nickname held in msNickname. Pulsation holds each pulse's
 * pattern, speed reference and matrix, PulseProfile holds profiles, and PulseProfileItem links a
 * profile's numbered slots to pulses by ID. Recreate builds the tables, the InitProfile overloads
 * seed twelve default pulses into a profile, and the remaining methods create, list, update and
 * delete rows. Each query is built by string concatenation, with text values passed through
 * EscapeSQL. The nickname is captured at construction and can be replaced with SetNickname; an
 * empty nickname makes both InitProfile overloads return without writing anything.
 */
package com.elretro.ap7.dal;

import android.content.Context;
import android.database.Cursor;

import com.elretro.ap7.AppSettings;
import com.elretro.ap7.R;
import com.elretro.ap7.dto.dtoPulsation;
import com.elretro.ap7.dto.dtoPulseProfile;
import com.elretro.ap7.dto.dtoPulseProfileNumber;

import java.util.ArrayList;

/**
 * Data access for pulses and profiles; one instance works for one nickname at a time, so the same
 * database shows different rows to different owners.
 */
public class dalPulse {
	/**
	 * Used only to resolve string resources in GetString.
	 */
	private final Context context;
	/**
	 * Shared database handle obtained from DBAdapter.getInstance, so every dalPulse instance goes
	 * through the same adapter.
	 */
	private DBAdapter db;
	/**
	 * Owner used in the WHERE clauses and in the Owner and Creator columns of new rows; it is read
	 * once here and is not refreshed from AppSettings unless SetNickname is called.
	 */
	private String msNickname;
	
	public dalPulse(Context thisContext)
	{
		context = thisContext; 
		db = DBAdapter.getInstance(context);
		msNickname = AppSettings.getNicknameStatic();
	}

	/**
	 * Recreates tables
	 */
	public void Recreate()
	{
		String sSQL;
		
		// Each of the three tables is handled the same way: look it up in sqlite_master, drop it
		// if present, then create it empty, so any existing pulses and profiles are lost.
		sSQL = "SELECT name FROM sqlite_master WHERE type='table' AND name='Pulsation';";
		Cursor c = db.QuerySQL(sSQL);
		// If the lookup cursor is null, this table is neither dropped nor created.
		if (c != null) {
			if (c.getCount() > 0) {
				sSQL = "DROP TABLE IF EXISTS Pulsation;";
				db.ExecSQL(sSQL);
			}
			c.close();
			// PulsePattern and PulseSpeedRef are '|'-separated strings, as seeded by InitProfile,
			// e.g. "1|0|3|0" and "0:200|1:50|...".
			sSQL = "CREATE TABLE Pulsation (PulseID INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"PulseName TEXT NOT NULL, " +						// name of the pulse
					"PulseMode INTEGER, " +								// mode of the pulse
					"PulsePattern TEXT NOT NULL, " +					// pulse pattern, values separated by '|'
					"PulseSpeedRef TEXT NOT NULL, " +					// pulse speed reference
					"PulseMatrix TEXT NOT NULL, " +						// pulse matrix
					"PulseOwner TEXT NOT NULL, " +						// nickname of the owner of this pulse
					"PulseCreator  TEXT NOT NULL, " +					// user who have created this pulse
					"DateCreated DATETIME NOT NULL, " +					// date created
					"DateUpdated DATETIME); " +							// date updated 						
					"";
			db.ExecSQL(sSQL);
		}
		// ####################################################################################
		sSQL = "SELECT name FROM sqlite_master WHERE type='table' AND name='PulseProfile';";
		c = db.QuerySQL(sSQL);
		if (c != null) {
			if (c.getCount() > 0) {
				sSQL = "DROP TABLE IF EXISTS PulseProfile ;";
				db.ExecSQL(sSQL);
			}
			c.close();
			sSQL = "CREATE TABLE PulseProfile (ProfileID INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"ProfileName TEXT NOT NULL, " +						// name of the pulse profile
					"ProfileMode INTEGER NOT NULL , " +					// mode of the pulse profile
					"ProfileType INTEGER NOT NULL, " +					// type of the pulse profile
					"ProfileSize INTEGER NOT NULL, " +					// size of the profile 
					"ProfileOwner TEXT NOT NULL, " +					// nickname of the owner of this pulse profile
					"ProfileCreator TEXT NOT NULL, " +					// user who have created this pulse profile
					"DateCreated DATETIME NOT NULL, " +					// date created
					"DateUpdated DATETIME); " +							// date updated
					"";
			db.ExecSQL(sSQL);
		}
		// ####################################################################################
		sSQL = "SELECT name FROM sqlite_master WHERE type='table' AND name='PulseProfileItem';";
		c = db.QuerySQL(sSQL);
		if (c != null) {
			if (c.getCount() > 0) {
				sSQL = "DROP TABLE IF EXISTS PulseProfileItem ;";
				db.ExecSQL(sSQL);
			}
			c.close();
			// ProfileID and PulseID are plain integers with no foreign key declared, so SQLite
			// does not check or cascade them.
			sSQL = "CREATE TABLE PulseProfileItem (ProfileItemID INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"ProfileID INTEGER NOT NULL, " +					// reference to table PulseProfile
					"ItemNumber INTEGER NOT NULL, " +					// number of pulse in the profile 
					"PulseID INTEGER NOT NULL); " +						// reference to table Pulsation
					"";
			db.ExecSQL(sSQL);
		}		
	}

	/**
	 * Initialize profile for AP (Loads default vibration patterns)
	 */
	public void InitProfile()
	{
		String sSQL;
		// Without a nickname, the profile and pulses would be stored under an empty owner, so
		// seeding is skipped.
		if (msNickname.length() == 0)
			return;
		
		// 1) create the profile
		sSQL = "INSERT INTO PulseProfile (ProfileName, ProfileMode, ProfileType, ProfileSize, ProfileOwner, ProfileCreator, DateCreated, DateUpdated)" +
				" VALUES ('Elretro Vibrator Profile','" + String.valueOf(1) + "','" + String.valueOf(1) + "','" + String.valueOf(11) +
				"','" + EscapeSQL(this.msNickname) + "','" + EscapeSQL(this.msNickname) + "', DATETIME('NOW'),  DATETIME('NOW'))";
		// getLastInsertRowID must be read straight after this insert, before any other insert
		// changes the last row ID.
		db.ExecSQL(sSQL);
		int ProfileID = db.getLastInsertRowID();
				
		// 2) create the pulsations
		ArrayList<dtoNameValue> arValues = new ArrayList<dtoNameValue>();
		// Twelve default pulses; names come from string resources, so they follow the device
		// language, while the patterns are fixed digit lists that CreatePulse-style rows also
		// store as text.
		arValues.add(new dtoNameValue(GetString(R.string.pulse_type_1), "0|0"));
		arValues.add(new dtoNameValue(GetString(R.string.pulse_type_2), "1|0|1|0|1|0|0|1|0|0"));
		arValues.add(new dtoNameValue(GetString(R.string.pulse_type_3), "1|0|3|0|5|0|3|0|1|0"));
		arValues.add(new dtoNameValue(GetString(R.string.pulse_type_4), "7|6|5|4|3|2|1|0|0|0"));
		arValues.add(new dtoNameValue(GetString(R.string.pulse_type_5), "3|0|4|0|1|0|0|5|0|2"));
		arValues.add(new dtoNameValue(GetString(R.string.pulse_type_6), "4|0|0|8|8|0|0|6|6|0"));
		arValues.add(new dtoNameValue(GetString(R.string.pulse_type_7), "4|0|4|0|0|4|4|4|0|4"));
		arValues.add(new dtoNameValue(GetString(R.string.pulse_type_8), "2|0|4|0|6|0|4|0|2|0"));
		arValues.add(new dtoNameValue(GetString(R.string.pulse_type_9), "1|3|5|7|8|7|5|3|1|0"));
		arValues.add(new dtoNameValue(GetString(R.string.pulse_type_10), "3|3|0|4|4|0|3|3|0|4"));
		arValues.add(new dtoNameValue(GetString(R.string.pulse_type_11), "0|6|7|7|9|9|9|5|0|0"));
		arValues.add(new dtoNameValue(GetString(R.string.pulse_type_12), "8|8|8|8|8|0|8|8|8|8"));
		
		// For each default pulse, a Pulsation row is inserted and then linked to the profile with
		// ItemNumber equal to the loop index, so slots run 0 to 11 in the order of arValues.
		for (int i1 = 0; i1 < arValues.size(); i1++)
		{
			sSQL = "INSERT INTO Pulsation (PulseName, PulseMode, PulsePattern, PulseSpeedRef, PulseMatrix, PulseOwner, PulseCreator, DateCreated, DateUpdated) VALUES " +
					" ('" + EscapeSQL(arValues.get(i1).sName) + "', '" + "1" + "', '" + EscapeSQL(arValues.get(i1).sPattern)  +
					"', '0:200|1:50|2:100|3:150|4:200|5:250|6:300|7:350|8:400|9:450" +
					"', '10:9','" + EscapeSQL(this.msNickname) + "', '" + EscapeSQL(this.msNickname) + "', DATETIME('NOW'),  DATETIME('NOW') ); ";
			db.ExecSQL(sSQL);
			// Captured before the PulseProfileItem insert, which would otherwise replace the last
			// row ID.
			int PulseID = db.getLastInsertRowID();
			
			// 3) add pulse to the profile
			sSQL = "INSERT INTO PulseProfileItem (ProfileID, ItemNumber, PulseID)" +
					" VALUES ('" + String.valueOf(ProfileID) + "','" + String.valueOf(i1) + "','" + String.valueOf(PulseID) + "'); ";
			db.ExecSQL(sSQL);
		}
	}
	
	/**
	 * Initialize profile for AP (Loads default vibration patterns)
	 */
	public void InitProfile(int ProfileID)
	{
		// Same seeding as InitProfile(), but no PulseProfile row is inserted; the caller supplies
		// an existing ProfileID, and this method does not check that the profile exists or is
		// empty.
		String sSQL;
		if (msNickname.length() == 0)
			return;
		
		// 1) the items go to the given (empty) profile: a new profile would become the last one,
		// empty, and be seeded again on the next visit
				
		// 2) create the pulsations
		ArrayList<dtoNameValue> arValues = new ArrayList<dtoNameValue>();
		arValues.add(new dtoNameValue(GetString(R.string.pulse_type_1), "0|0"));
		arValues.add(new dtoNameValue(GetString(R.string.pulse_type_2), "1|0|1|0|1|0|0|1|0|0"));
		arValues.add(new dtoNameValue(GetString(R.string.pulse_type_3), "1|0|3|0|5|0|3|0|1|0"));
		arValues.add(new dtoNameValue(GetString(R.string.pulse_type_4), "7|6|5|4|3|2|1|0|0|0"));
		arValues.add(new dtoNameValue(GetString(R.string.pulse_type_5), "3|0|4|0|1|0|0|5|0|2"));
		arValues.add(new dtoNameValue(GetString(R.string.pulse_type_6), "4|0|0|8|8|0|0|6|6|0"));
		arValues.add(new dtoNameValue(GetString(R.string.pulse_type_7), "4|0|4|0|0|4|4|4|0|4"));
		arValues.add(new dtoNameValue(GetString(R.string.pulse_type_8), "2|0|4|0|6|0|4|0|2|0"));
		arValues.add(new dtoNameValue(GetString(R.string.pulse_type_9), "1|3|5|7|8|7|5|3|1|0"));
		arValues.add(new dtoNameValue(GetString(R.string.pulse_type_10), "3|3|0|4|4|0|3|3|0|4"));
		arValues.add(new dtoNameValue(GetString(R.string.pulse_type_11), "0|6|7|7|9|9|9|5|0|0"));
		arValues.add(new dtoNameValue(GetString(R.string.pulse_type_12), "8|8|8|8|8|0|8|8|8|8"));
		
		// Calling this twice for the same ProfileID adds a second set of pulses and a second set
		// of items with slot numbers 0 to 11.
		for (int i1 = 0; i1 < arValues.size(); i1++)
		{
			sSQL = "INSERT INTO Pulsation (PulseName, PulseMode, PulsePattern, PulseSpeedRef, PulseMatrix, PulseOwner, PulseCreator, DateCreated, DateUpdated) VALUES " +
					" ('" + EscapeSQL(arValues.get(i1).sName) + "', '" + "1" + "', '" + EscapeSQL(arValues.get(i1).sPattern)  +
					"', '0:200|1:50|2:100|3:150|4:200|5:250|6:300|7:350|8:400|9:450" +
					"', '10:9','" + EscapeSQL(this.msNickname) + "', '" + EscapeSQL(this.msNickname) + "', DATETIME('NOW'),  DATETIME('NOW') ); ";
			db.ExecSQL(sSQL);
			int PulseID = db.getLastInsertRowID();
			
			// 3) add pulse to the profile
			sSQL = "INSERT INTO PulseProfileItem (ProfileID, ItemNumber, PulseID)" +
					" VALUES ('" + String.valueOf(ProfileID) + "','" + String.valueOf(i1) + "','" + String.valueOf(PulseID) + "'); ";
			db.ExecSQL(sSQL);
		}
	}
	
	/**
	 * Upgrades/reinitialize profiles for AP (Loads default vibration patterns)
	 * Removes all previously installed profiles!
	 */
	public boolean UpgradePulses()
	{
		// Deletes the current owner's profiles and pulses, then seeds a fresh profile; it returns
		// true in every case, including when the nickname is empty and InitProfile writes nothing.
		String sSQL;
		// 1) remove all profiles
		sSQL = "DELETE FROM PulseProfile WHERE ProfileOwner='" + EscapeSQL(msNickname) + "' ";
		// Only rows whose owner matches msNickname are removed; other nicknames' data stays.
		db.ExecSQL(sSQL);
		
		// 2) remove all owner's pulses
		sSQL = "DELETE FROM Pulsation WHERE PulseOwner='" + EscapeSQL(msNickname) + "' ";
		db.ExecSQL(sSQL);
		
		sSQL = "DELETE FROM Pulsation WHERE PulseOwner='" + EscapeSQL(msNickname) + "' ";
		db.ExecSQL(sSQL);
		
		// 3) Initiate the system profile
		InitProfile();
		
		return true;
	}
	
	/**
	 * Returns the owner's most recent profile ID, or 0 when the owner has none or the query fails;
	 * with AUTOINCREMENT, IDs increase with each insert, so the highest ID is the newest profile.
	 */
	public int GetLastPulseProfileID()
	{
		int iRet = 0;
		String sSQL;
		
		sSQL = "SELECT ProfileID FROM PulseProfile WHERE ProfileOwner='" + EscapeSQL(this.msNickname) + "' ORDER BY ProfileID desc LIMIT 1 ";
		Cursor c = db.QuerySQL(sSQL);
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				iRet = c.getInt(c.getColumnIndexOrThrow("ProfileID"));
				c.moveToNext();
			}
			c.close();
		}
		
		return iRet;
	}
	
	/**
	 * Gets all the local profiles
	 * @return profile objects
	 */
	public ArrayList<dtoPulseProfile> GetPulseProfileList()
	{
		ArrayList<dtoPulseProfile> arPulseProfiles = new ArrayList<dtoPulseProfile>();
		String sSQL;

		// The owner's profiles, newest first; an empty result leaves the cursor after the last row
		// once moveToFirst runs, so the loop is skipped and an empty list is returned.
		sSQL = "SELECT ProfileID, ProfileName, ProfileMode, ProfileType, ProfileSize, ProfileOwner, ProfileCreator, DateCreated, DateUpdated" +
				" FROM PulseProfile" +
				" WHERE ProfileOwner='" + EscapeSQL(this.msNickname) + "'" +
				" ORDER BY ProfileID desc ";
		Cursor c = db.QuerySQL(sSQL);
		if (c != null) {
			c.moveToFirst();
			while (c.isAfterLast() == false) {
				int iProfileID = c.getInt(c.getColumnIndexOrThrow("ProfileID"));
				String sName = c.getString(c.getColumnIndexOrThrow("ProfileName"));
				int iMode = c.getInt(c.getColumnIndexOrThrow("ProfileMode"));
				int iType = c.getInt(c.getColumnIndexOrThrow("ProfileType"));
				int iSize = c.getInt(c.getColumnIndexOrThrow("ProfileSize"));
				String sCreator = c.getString(c.getColumnIndexOrThrow("ProfileCreator"));
				String sOwner = c.getString(c.getColumnIndexOrThrow("ProfileOwner"));
				String sDateUpdated = c.getString(c.getColumnIndexOrThrow("DateUpdated"));
				// DateCreated is selected but not copied into the DTO; only DateUpdated is set.
				dtoPulseProfile dto = new dtoPulseProfile();
				dto.setID(iProfileID);
				dto.setName(sName);
				dto.setMode(iMode);
				dto.setType(iType);
				dto.setSize(iSize);
				dto.setCreator(sCreator);
				dto.setOwner(sOwner);
				dto.setDateUpdated(sDateUpdated);
				arPulseProfiles.add(dto);
				c.moveToNext();
			}
			c.close();
		}
		
		return arPulseProfiles;
	}
	
	/**
	 * Get the profile unit list
	 */
	public ArrayList<dtoPulseProfileNumber> GetPulseProfileNumberList(int ProfileID)
	{
		ArrayList<dtoPulseProfileNumber> arPulseProfileNumbers = new ArrayList<dtoPulseProfileNumber>();
		String sSQL;

		// The owner filter applies to the joined Pulsation row, so an item is listed only when its
		// pulse still exists and belongs to msNickname; rows come back in slot order.
		sSQL = "SELECT ProfileItemID, ProfileID, ItemNumber, PI.PulseID, IFNULL(PS.PulseName,'') AS PulseName" +
				" FROM PulseProfileItem PI LEFT JOIN Pulsation PS ON PI.PulseID = PS.PulseID" +
				" WHERE ProfileID='" + String.valueOf(ProfileID) + "' AND PulseOwner='" + EscapeSQL(msNickname) + "'" +
				" ORDER BY ItemNumber ";
		Cursor c = db.QuerySQL(sSQL);
		if (c != null) {
			c.moveToFirst();
			while (c.isAfterLast() == false) {
				int iProfileItemID = c.getInt(c.getColumnIndexOrThrow("ProfileItemID"));
				int iProfileID = c.getInt(c.getColumnIndexOrThrow("ProfileID"));
				int iItemNumber = c.getInt(c.getColumnIndexOrThrow("ItemNumber"));
				int iPulseID = c.getInt(c.getColumnIndexOrThrow("PulseID"));
				String sPulseName = c.getString(c.getColumnIndexOrThrow("PulseName"));
				dtoPulseProfileNumber dto = new dtoPulseProfileNumber(iProfileItemID, iProfileID, iItemNumber, iPulseID, sPulseName);
				arPulseProfileNumbers.add(dto);
				c.moveToNext();
			}
			c.close();
		}
		
		return arPulseProfileNumbers;
	}
	
	/**
	 * Get the profile unit
	 */
	public dtoPulseProfileNumber GetProfileNumber(int ProfileID, int ProfileNumber)
	{
		dtoPulseProfileNumber dto = null;
		String sSQL;

		// Unlike GetPulseProfileNumberList, there is no owner filter here, and the LEFT JOIN keeps
		// the item even when its pulse row is gone, in which case name, pattern and speed
		// reference come back as empty strings.
		sSQL = "SELECT ProfileItemID, ProfileID, ItemNumber, ItemNumber, PI.PulseID, " +
				"        IFNULL(PS.PulseName,'') AS PulseName, IFNULL(PS.PulsePattern,'') AS PulsePattern, IFNULL(PS.PulseSpeedRef,'') AS PulseSpeedRef" +
				" FROM PulseProfileItem PI" +
				"      LEFT JOIN Pulsation PS ON PI.PulseID = PS.PulseID" +
				" WHERE ProfileID='" + String.valueOf(ProfileID) + "' AND ItemNumber='" + String.valueOf(ProfileNumber) + "';";
		Cursor c = db.QuerySQL(sSQL);
		if (c != null) {
			// Returns null when the profile has no item with this slot number.
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				int iProfileItemID = c.getInt(c.getColumnIndexOrThrow("ProfileItemID"));
				int iProfileID = c.getInt(c.getColumnIndexOrThrow("ProfileID"));
				int iItemNumber = c.getInt(c.getColumnIndexOrThrow("ItemNumber"));
				int iPulseID = c.getInt(c.getColumnIndexOrThrow("PulseID"));
				String sPulseName = c.getString(c.getColumnIndexOrThrow("PulseName"));
				String sPulsePattern = c.getString(c.getColumnIndexOrThrow("PulsePattern"));
				String sPulseSpeedRef = c.getString(c.getColumnIndexOrThrow("PulseSpeedRef"));
				// Pattern and speed reference are not constructor arguments, so they are set
				// afterwards.
				dto = new dtoPulseProfileNumber(iProfileItemID, iProfileID, iItemNumber, iPulseID, sPulseName);
				if (sPulsePattern != null) dto.setPulsePattern(sPulsePattern);
				dto.setPulseSpeedRef(sPulseSpeedRef);
			}
			c.close();
		}
		return dto;
	}
	
	/**
	 * Update profile item
	 * @param ProfileItemID
	 * @param ProfileID
	 * @param PulseID
	 */
	public void UpdateProfilePulseItem(int ProfileItemID, int ProfileID, int PulseID)
	{
		String sSQL;
			
		// Both IDs must match, so an item ID from another profile leaves the row unchanged; the
		// pulse ID is not checked against Pulsation or the owner.
		sSQL = "UPDATE PulseProfileItem SET PulseID='" + PulseID + "' WHERE ProfileItemID='" + String.valueOf(ProfileItemID) + 
				"' AND ProfileID='" + String.valueOf(ProfileID) + "'; ";
		db.ExecSQL(sSQL);
	}


	/**
	 * Gets the local pulses of the given mode
	 * @return Pulse objects
	 */
	public ArrayList<dtoPulsation> GetPulseList(int iMode)
	{
		ArrayList<dtoPulsation> arPulsations = new ArrayList<dtoPulsation>();
		String sSQL;

		// Only ID, name, creator and update date are loaded, newest first; GetPulse is needed for
		// pattern, speed reference and matrix.
		sSQL = "SELECT PulseID, PulseName, PulseCreator, " +
				" DateUpdated" +
				" FROM Pulsation" +
				" WHERE PulseMode='"+ String.valueOf(iMode) + "' AND PulseOwner='" + EscapeSQL(msNickname) + "' " +
				"ORDER BY PulseID desc ";
		Cursor c = db.QuerySQL(sSQL);
		if (c != null) {
			c.moveToFirst();
			while (c.isAfterLast() == false) {
				int iPulseID = c.getInt(c.getColumnIndexOrThrow("PulseID"));
				String sName = c.getString(c.getColumnIndexOrThrow("PulseName"));
				String sCreator = c.getString(c.getColumnIndexOrThrow("PulseCreator"));
				String sDateUpdated = c.getString(c.getColumnIndexOrThrow("DateUpdated"));
				dtoPulsation dtoPulse = new dtoPulsation();
				dtoPulse.setID(iPulseID);
				dtoPulse.setName(sName);
				dtoPulse.setCreator(sCreator);
				dtoPulse.setDateUpdated(sDateUpdated);
				arPulsations.add(dtoPulse);
				c.moveToNext();
			}
			c.close();
		}
		
		return arPulsations;
	}
	/**
	 * Gets all the local pulses
	 * @return Pulse objects
	 */
	public ArrayList<dtoPulsation> GetPulseList()
	{
		ArrayList<dtoPulsation> arPulsations = new ArrayList<dtoPulsation>();
		String sSQL;

		// Same as GetPulseList(int) but without the mode filter.
		sSQL = "SELECT PulseID, PulseName, PulseCreator, " +
				" DateUpdated" +
				" FROM Pulsation" +
				" WHERE PulseOwner='" + EscapeSQL(msNickname) + "' " +
				"ORDER BY PulseID desc ";
		Cursor c = db.QuerySQL(sSQL);
		if (c != null) {
			c.moveToFirst();
			while (c.isAfterLast() == false) {
				int iPulseID = c.getInt(c.getColumnIndexOrThrow("PulseID"));
				String sName = c.getString(c.getColumnIndexOrThrow("PulseName"));
				String sCreator = c.getString(c.getColumnIndexOrThrow("PulseCreator"));
				String sDateUpdated = c.getString(c.getColumnIndexOrThrow("DateUpdated"));
				dtoPulsation dtoPulse = new dtoPulsation();
				dtoPulse.setID(iPulseID);
				dtoPulse.setName(sName);
				dtoPulse.setCreator(sCreator);
				dtoPulse.setDateUpdated(sDateUpdated);
				arPulsations.add(dtoPulse);
				c.moveToNext();
			}
			c.close();
		}
		
		return arPulsations;
	}
	
	/**
	 * Creates a pulse
	 * @param PulseName
	 * @param PulseMode
	 * @param PulsePattern
	 * @param PulseSpeedRef
	 * @param PulseMatrix
	 * @return the ID of the new pulse
	 */
	public int CreatePulse(String PulseName, int PulseMode, String PulsePattern, String PulseSpeedRef,  String PulseMatrix)
	{
		String sSQL;
		// Owner and creator are both set to msNickname, and both dates to the current time;
		// escaping PulseName with replace means a null name throws, while a null pattern, speed
		// reference or matrix is concatenated as the text null.
		sSQL = "INSERT INTO Pulsation (PulseName, PulseMode, PulsePattern, PulseSpeedRef, PulseMatrix, PulseOwner, PulseCreator, DateCreated, DateUpdated) VALUES " +
				" ('" + PulseName.replace("'", "''") + "', '" + String.valueOf(PulseMode) + "', '" + EscapeSQL(PulsePattern)  +
				"', '" + EscapeSQL(PulseSpeedRef) +
				"', '" + EscapeSQL(PulseMatrix) + "','" + EscapeSQL(msNickname) + "', '" + EscapeSQL(msNickname) + "', DATETIME('NOW'),  DATETIME('NOW') ); ";
		db.ExecSQL(sSQL);
		// Returns the new PulseID, the row ID of the insert just run.
		return db.getLastInsertRowID();
	}
	
	/**
	 * Gets specified pulse
	 * @param PulseID
	 */
	public dtoPulsation GetPulse(int PulseID)
	{
		dtoPulsation dtoPulse = null;
		String sSQL;
		int iPulseID;
		String sName;
		int iPulseMode;
		String sPulsePattern;
		String sPulseSpeedRef;
		String sPulseMatrix;
		String sPulseOwner;
		String sPulseCreator;
		// The owner filter means a pulse belonging to another nickname is treated as absent and
		// null is returned.
		sSQL = "SELECT * FROM Pulsation" +
				" WHERE PulseID='" + String.valueOf(PulseID) + "' AND PulseOwner='" + EscapeSQL(msNickname) + "'; ";
		Cursor c = db.QuerySQL(sSQL);
		if (c != null) {
			if (c.getCount() > 0)
			{
				c.moveToFirst();
				iPulseID = c.getInt(c.getColumnIndexOrThrow("PulseID"));
				sName = c.getString(c.getColumnIndexOrThrow("PulseName"));
				iPulseMode = c.getInt(c.getColumnIndexOrThrow("PulseMode"));
				sPulsePattern = c.getString(c.getColumnIndexOrThrow("PulsePattern"));
				sPulseSpeedRef = c.getString(c.getColumnIndexOrThrow("PulseSpeedRef"));
				sPulseMatrix = c.getString(c.getColumnIndexOrThrow("PulseMatrix"));
				sPulseOwner = c.getString(c.getColumnIndexOrThrow("PulseOwner"));
				sPulseCreator = c.getString(c.getColumnIndexOrThrow("PulseCreator"));
				// Date columns are read but not passed to the DTO.
				c.getString(c.getColumnIndexOrThrow("DateCreated"));
				c.getString(c.getColumnIndexOrThrow("DateUpdated"));
				dtoPulse = new dtoPulsation(iPulseID, sName, iPulseMode, sPulsePattern, sPulseSpeedRef, sPulseMatrix, sPulseOwner, sPulseCreator);
			}
		}
		c.close();
		return dtoPulse;
	}
	
	/**
	 * Updates the pulse
	 * @param PulseID
	 * @param PulsePattern
	 * @param PulseSpeedRef
	 * @param PulseMatrix
	 */
	public void UpdatePulse(int PulseID, String PulsePattern, String PulseSpeedRef, String PulseMatrix)
	{
		String sSQL;
		
		// Owner-scoped, so a pulse owned by another nickname is not changed; DateUpdated is
		// refreshed on every successful match, and the name is kept.
		sSQL = "UPDATE Pulsation SET PulsePattern='"+ EscapeSQL(PulsePattern) + "', PulseSpeedRef='" + EscapeSQL(PulseSpeedRef) + "', PulseMatrix='" + EscapeSQL(PulseMatrix) + 
				"', DateUpdated=DATETIME('NOW') WHERE PulseID='" + String.valueOf(PulseID) + "' AND PulseOwner='" + EscapeSQL(msNickname) + "'; ";
		db.ExecSQL(sSQL);
	}
	/**
	 * Updates the pulse
	 * @param PulseID
	 * @param sName
	 * @param PulsePattern
	 * @param PulseSpeedRef
	 * @param PulseMatrix
	 */
	public void UpdatePulse(int PulseID, String sName, String PulsePattern, String PulseSpeedRef, String PulseMatrix)
	{
		String sSQL;
		
		// Same as the four-argument UpdatePulse but also renames the pulse; the name is not
		// checked for duplicates here, which IsPulseNameExists can do first.
		sSQL = "UPDATE Pulsation SET PulseName='" + EscapeSQL(sName) + "', PulsePattern='"+ EscapeSQL(PulsePattern) + "', PulseSpeedRef='" + EscapeSQL(PulseSpeedRef) + 
				"', PulseMatrix='" + EscapeSQL(PulseMatrix) + "', DateUpdated=DATETIME('NOW') WHERE PulseID='" + String.valueOf(PulseID) + "' AND PulseOwner='" + EscapeSQL(msNickname) + "'; ";
		db.ExecSQL(sSQL);
	}
	
	/**
	 * Deletes specified pulse
	 * @param PulseID
	 */
	public void DeletePulse(int PulseID)
	{
		String sSQL;
		
		// Only PulseProfileItem rows are left as they are, so a profile slot that pointed to this
		// pulse afterwards reads empty strings through GetProfileNumber and drops out of
		// GetPulseProfileNumberList.
		sSQL = "DELETE FROM Pulsation WHERE PulseID='" + String.valueOf(PulseID) + "' AND PulseOwner='" + EscapeSQL(msNickname) + "'; ";
		db.ExecSQL(sSQL);
	}
	
	/**
	 * True when the current owner already has a pulse with exactly this name; other owners' pulses
	 * are not considered.
	 */
	public boolean IsPulseNameExists(String PulseName)
	{
		String sSQL;
		boolean bExists = false;
		sSQL = "SELECT PulseName FROM Pulsation WHERE PulseOwner='" + EscapeSQL(msNickname) + "' AND PulseName = '" + EscapeSQL(PulseName) + "' ";
		Cursor c = db.QuerySQL(sSQL);
		if (c != null) {
			if (c.getCount() > 0) bExists = true;
		}
		c.close();
		
		return bExists;
	}
	
	/**
	 * Generates a pulse name based on the number of existing pulse names
	 * @return the generated name
	 */
	public String GeneratePulseName()
	{
		String sSQL;
		String sPulseName = "";
		int iLastCount = 0;
		boolean bAvailable = false;
		
		// COUNT always returns one row, so the start number is one more than the creator's pulses
		// whose name begins with "Pulse"; SQLite LIKE ignores ASCII case, so "pulse x" counts too.
		sSQL = "SELECT COUNT(PulseName) AS LastCount FROM Pulsation WHERE PulseCreator='" + EscapeSQL(msNickname) + "' AND PulseName LIKE 'Pulse%' ";
		Cursor c = db.QuerySQL(sSQL);
		if (c != null) {
			if (c.getCount() > 0) {
				c.moveToFirst();
				iLastCount = c.getInt(c.getColumnIndexOrThrow("LastCount"));
				iLastCount++;
				bAvailable = false;
				
				// Probes upward until a free name is found; e.g. with "Pulse 1" and "Pulse 3"
				// present, the count is 2, "Pulse 3" is tried and taken, and "Pulse 4" is
				// returned.
				while (bAvailable == false)
				{
					sPulseName = "Pulse " + String.valueOf(iLastCount);
					// The probe checks names by owner, while the count above filters by creator.
					sSQL = "SELECT PulseName FROM Pulsation WHERE PulseOwner='" + EscapeSQL(msNickname) + "' AND PulseName = '" + EscapeSQL(sPulseName) + "' ";
					Cursor c1 = db.QuerySQL(sSQL);
					if (c1 != null) {
						if (c1.getCount() > 0) {
							bAvailable = false;
							iLastCount++;
						}
						else
							bAvailable = true;	
					}
					c1.close();
				}
			}
		}
		c.close();
		// Returns the empty string when the count query gives no cursor or no row.
		return sPulseName;
	}
	
	/**
	 * Set nickname for dalPulse
	 * @param msNickname
	 */
	public void SetNickname(String msNickname) {
		// Affects every later query and insert made through this instance.
		this.msNickname = msNickname;
	}	
	
	/**
	 * Escapes single quotes for use inside an SQL string literal
	 */
	private static String EscapeSQL(String s)
	{
		// Doubles each single quote so the value stays inside a quoted SQL literal, e.g. O'Neil
		// becomes O''Neil; null is passed through as null.
		return s == null ? null : s.replace("'", "''");
	}
	
	// AUXLIARY CLASSES
	private class dtoNameValue {
		/**
		 * Name and pattern pair used only to build the default pulse list in InitProfile.
		 */
		public String sName = "";
		public String sPattern = "";

		public dtoNameValue(String Name, String Pattern) {
			sName = Name;
			sPattern = Pattern;
		}
	}

	/**
	 * Gets string from the resource
	 * @param ResID
	 * @return the resource string
	 */
	protected String GetString(int ResID)
	{
		// Looks up a localized string through the stored context, so the result follows the
		// device's current locale.
		return this.context.getResources().getString(ResID);
	}	
}
