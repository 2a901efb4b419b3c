/*
 * Builds a new encrypted database at a given path with a given key. Populate opens or creates the
 * file, stamps version 11, creates every table from DATABASE_CREATE and inserts the default
 * Ambience rows from datacontents, with each batch in its own transaction, then closes the file.
 * Because a new file starts at version 11, DBAdapter.checkVersion runs none of its steps on it, so
 * any column those steps add has to be declared here as well.
 */
package com.elretro.ap7.dal;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

public class DBSetup {

    /**
     * dbName is a full file path, as DBAdapter passes DB_PATH, and dbKey is the cipher key;
     * nothing is opened until Populate.
     */
    public DBSetup(String dbName, String dbKey) {
        msDBPath = dbName;
        msKeyword = dbKey;
    }

    private String msDBPath = "";
    private String msKeyword = "";

    /**
     * Eight INSERT statements for the bundled ambience sounds, all typed 'internal' and owned by
     * 'all', with both dates set by SQLite at insert time. Populate splits the text on ';', so no
     * value here may contain a semicolon.
     */
    private static final String datacontents =
                    "" + "INSERT INTO Ambience" +
                            " (AB_Title, AB_Filename, AB_Image, AB_Type, AB_Owner, AB_Source, " +
                            "DateCreated, DateUpdated) " +
                            "VALUES \t('Airplane','amb_airplane.mp3', 'img_airplane.jpg', " +
                            "'internal', 'all', 'elretro', " +
                            " DATETIME('NOW'), DATETIME('NOW')); " +
                            "INSERT INTO Ambience (AB_Title, AB_Filename, AB_Image, AB_Type, " +
                            "AB_Owner, AB_Source, " +
                            "DateCreated, DateUpdated) " +
                            "VALUES \t('Beach','amb_beach.mp3', 'img_beach.jpg', 'internal', " +
                            "'all', 'elretro', " +
                            " DATETIME('NOW'), DATETIME('NOW')); " +
                            "INSERT INTO Ambience (AB_Title, AB_Filename, AB_Image, AB_Type, " +
                            "AB_Owner, AB_Source, " +
                            "DateCreated, DateUpdated) " +
                            "VALUES \t('Breathing','amb_breathing.mp3', 'img_breathing.jpg', " +
                            "'internal', 'all', 'elretro', " +
                            " DATETIME('NOW'), DATETIME('NOW')); " +
                            "INSERT INTO Ambience (AB_Title, AB_Filename, AB_Image, AB_Type, " +
                            "AB_Owner, AB_Source, " +
                            "DateCreated, DateUpdated) " +
                            "VALUES \t('Camping','amb_camping.mp3', 'img_camping.jpg', 'internal', " +
                            "'all', 'elretro', " +
                            " DATETIME('NOW'), DATETIME('NOW')); " +
                            "INSERT INTO Ambience (AB_Title, AB_Filename, AB_Image, AB_Type, " +
                            "AB_Owner, AB_Source, " +
                            "DateCreated, DateUpdated) " +
                            "VALUES \t('Park at night','amb_park_at_night.mp3', " +
                            "'img_park_at_night.jpg', 'internal', 'all', 'elretro', " +
                            " DATETIME('NOW'), DATETIME('NOW')); " +
                            "INSERT INTO Ambience (AB_Title, AB_Filename, AB_Image, AB_Type, " +
                            "AB_Owner, AB_Source, " +
                            "DateCreated, DateUpdated) " +
                            "VALUES \t('Rain','amb_rain.mp3', 'img_rain.jpg', 'internal', " +
                            "'all', 'elretro', " +
                            " DATETIME('NOW'), DATETIME('NOW')); " +
                            "INSERT INTO Ambience (AB_Title, AB_Filename, AB_Image, AB_Type, " +
                            "AB_Owner, AB_Source, " +
                            "DateCreated, DateUpdated) " +
                            "VALUES \t('Waterfall','amb_waterfall.mp3', 'img_waterfall.jpg', " +
                            "'internal', 'all', 'elretro', " +
                            " DATETIME('NOW'), DATETIME('NOW')); " +
                            "INSERT INTO Ambience (AB_Title, AB_Filename, AB_Image, AB_Type, " +
                            "AB_Owner, AB_Source, " +
                            "DateCreated, DateUpdated) " +
                            "VALUES \t('Woods','amb_woods.mp3', 'img_woods.jpg', 'internal', " +
                            "'all', 'elretro', " +
                            " DATETIME('NOW'), DATETIME('NOW')); ";
    /**
     * Twelve CREATE TABLE statements joined into one string and split on ';' by Populate. Ambience
     * must be among them because datacontents inserts into it in the following batch.
     */
    private static final String DATABASE_CREATE =
            "CREATE TABLE UserProfile "
                    + "(\tUserID INTEGER  PRIMARY KEY, Nickname TEXT NOT NULL, Gender TEXT NOT NULL, DateOfBirth DATETIME NOT NULL, "
                    + "Data1 TEXT, Data2 TEXT, \tCountry TEXT, Email TEXT, RequestCode TEXT, Photo TEXT, PhotoThumbnail TEXT,  "
                    + "\tDateCreated DATETIME, UserVersion INTEGER, Balance INTEGER, IsPremium INTEGER, SubscriptionExpiryDate DATETIME); " +
                    "CREATE TABLE Device " +
                    "(\t_id INTEGER  PRIMARY KEY, DeviceName TEXT NOT NULL, DeviceAddress TEXT NOT NULL, Owner TEXT NOT NULL, " +
                    "BTVersion INTEGER NULL, DeviceVersion TEXT NULL); " +
                    "CREATE TABLE Pulsation " +
                    "(PulseID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "\tPulseName TEXT NOT NULL, PulseMode INTEGER, PulsePattern TEXT NOT NULL, PulseSpeedRef TEXT " +
                    "NOT NULL, PulseMatrix TEXT NOT NULL, PulseOwner TEXT NOT NULL, " +
                    "PulseCreator  TEXT NOT NULL, DateCreated DATETIME NOT NULL, DateUpdated " +
                    "DATETIME); " +
                    "CREATE TABLE PulseProfile (ProfileID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "\tProfileName TEXT NOT NULL, ProfileMode INTEGER NOT NULL , ProfileType " +
                    "INTEGER NOT NULL, ProfileSize INTEGER NOT NULL, ProfileOwner TEXT NOT NULL, " +
                    "ProfileCreator TEXT NOT NULL, DateCreated DATETIME NOT NULL, DateUpdated " +
                    "DATETIME); " +
                    "CREATE TABLE PulseProfileItem " +
                    "(ProfileItemID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "\tProfileID INTEGER NOT NULL, ItemNumber INTEGER NOT NULL, PulseID INTEGER " +
                    "NOT NULL); " +
                    "CREATE TABLE MyTunes (ET_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "\tET_Title TEXT NOT NULL, ET_Description TEXT NOT NULL, ET_Author TEXT NOT " +
                    "NULL, " + "\tET_Folder TEXT NOT NULL, ET_FantasyType INTEGER NOT NULL, " +
                    "ET_CreatedDate DATETIME NOT NULL, ET_UpdatedDate DATETIME NOT NULL, " +
                    "ET_Artist TEXT NO " +
                    "NULL, " +
                    " ET_Identifier TEXT NOT NULL, ET_Duration INTEGER NOT NULL, ET_Liked INTEGER NOT NULL, ET_DateReleased INTEGER NOT NULL, ET_IsPremiumDownload INTEGER NOT NULL); " +
                    "CREATE TABLE Ambience (AB_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "\tAB_Title TEXT NOT NULL, AB_Filename TEXT NOT NULL, AB_Image TEXT, AB_Type " +
                    "TEXT, AB_Owner TEXT NOT NULL, " + "\tAB_Source TEXT NOT NULL, DateCreated " +
                    "DATETIME NOT NULL, DateUpdated DATETIME); " +
                    "CREATE TABLE ChatMessage (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "\tSender TEXT NOT NULL, Recipient TEXT NOT NULL, Message TEXT NOT NULL, " +
                    "Status INTEGER, TimeStamp DATETIME NOT NULL); " +
                    "CREATE TABLE DataCache (CA_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "\tCA_Type TEXT NOT NULL, CA_Content TEXT NOT NULL, CA_Owner TEXT NOT NULL, " +
                    "CA_Date DATETIME NOT NULL); " +
                    "CREATE TABLE FantasyLibrary (FL_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "\tFL_Title TEXT NOT NULL, FL_Description TEXT NOT NULL, FL_Artist TEXT NOT " +
                    "NULL, FL_Identifier TEXT NOT NULL, FL_Price INTEGER NOT NULL,\t" +
                    "FL_Rating INTEGER NOT NULL, FL_AudioPath TEXT NOT NULL, FL_ImagePath TEXT " +
                    "NOT NULL, FL_PublishDate TEXT NOT NULL, FL_Type INTEGER NOT NULL, \t" +
                    "FL_Duration INTEGER NOT NULL, FL_LoveCount INTEGER NOT NULL, FL_DownloadCount " +
                    "NOT NULL, FL_LastModified DATETIME NOT NULL, FL_DateReleased INTEGER NOT NULL); " +
                    "CREATE TABLE FantasyDownload (FD_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "\tFD_Owner TEXT NOT NULL, FD_Title TEXT NOT NULL, FD_Identifier TEXT NOT " +
                    "NULL, FD_Progress INTEGER, FD_Size INTEGER, FD_State TEXT NOT NULL); " +
                    "CREATE TABLE ContactProfile (CP_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "\tCP_Owner TEXT NOT NULL, CP_Contact TEXT NOT NULL, CP_PhotoUrl TEXT, " +
                    "CP_ChatCount INTEGER, " +
                    "CP_TrustedPartner INTEGER, CP_OnlineStatus INTEGER, CP_IsBot INTEGER, CP_Timestamp TEXT ,   " +
                    " CP_AppFeatures TEXT, CP_Gender INTEGER NOT NULL); ";

    /**
     * Exceptions from opening or from any statement are not caught here, so they reach
     * DBAdapter.CheckCreateDataBase and from there the constructor.
     */
    public void Populate() {
        File dbToCreate = new File(msDBPath);

        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbToCreate, msKeyword, null);
        // The version is stamped first, outside both transactions.
        db.setVersion(11);

        // statements are run one at a time; blank fragments after the last ';' are skipped
        String[] sql = DATABASE_CREATE.split(";");
        // The CREATE statements are all-or-nothing: if one fails, endTransaction runs without
        // success, rolls them back, and the exception leaves Populate before the seed rows.
        db.beginTransaction();
        try {
            for (String s : sql) {
                // Skips blank pieces; both strings end in "; ", so the last piece after splitting
                // is a single space of length 1 and is not run.
                if (s.length() > 1) {
                    db.execSQL(s);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Runs only after the tables exist, again as one transaction for all eight rows.
        sql = datacontents.split(";");
        db.beginTransaction();
        try {
            for (String s : sql) {
                if (s.length() > 1) {
                    db.execSQL(s);

                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // Closes this local handle; DBAdapter then opens the file with its own connection.
        db.close();
    }
    public static String decode(String s) { return s; } // hidden-string helper: given back as it is
}
