/*
 * Reads and writes the MyTunes table of the app's SQLite database, and reads the Ambience and
 * TempFantasy tables, for the user whose nickname is taken from AppSettings when the object is
 * built. Each method builds its SQL as a string, doubling single quotes in text values, and runs
 * it through the DBAdapter fetched in the constructor. GenerateFantasy is the exception: it uses
 * the adapter's static db field so its inserts share one transaction. The list readers walk a
 * cursor row by row into dtoFantasy or dtoAmbience objects and turn the UTC ET_UpdatedDate text
 * into a display date. The inserts and readers rely on the MyTunes schema that Recreate builds.
 */
package com.elretro.ap7.dal;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.elretro.ap7.AppSettings;
import com.elretro.ap7.dto.dtoAmbience;
import com.elretro.ap7.dto.dtoFantasy;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

public class dalFantasy {

    /**
     * Adapter obtained once from DBAdapter.getInstance. Its QuerySQL and ExecSQL run every
     * statement in this class except the transactional batch in GenerateFantasy.
     */
    private DBAdapter db;
    private final Context context;
    /**
     * Fixed value that GetAmbiences compares with AB_Source, so only ambience rows from this
     * source are listed.
     */
    private final String msAmbienceSource = "elretro";
    /**
     * Set once in the constructor and never reassigned. Every author filter, and the ET_Author
     * written by CreateMyTunes and GenerateFantasy, uses this copy, so a nickname changed in
     * AppSettings later is only picked up by a new dalFantasy.
     */
    private String msNickname;

    /**
     * The adapter is fetched with the given context, and the nickname is read here, before any
     * query can run.
     */
    public dalFantasy(Context _context) {
        context = _context;
        db = DBAdapter.getInstance(context);

        msNickname = AppSettings.getNicknameStatic();
    }

    /**
     * Drops MyTunes when sqlite_master lists it and then creates it empty, so every saved row of
     * every author is lost. When the lookup returns no cursor, the table is created straight away
     * without the drop.
     */
    public void Recreate(){

        Cursor cursor = db.QuerySQL("SELECT name FROM sqlite_master WHERE type='table' AND name='MyTunes';");

        if (cursor != null){
            // The DROP also carries IF EXISTS, so it cannot fail if the table disappears between
            // the check and the drop.
            if (cursor.getCount() > 0){
                db.ExecSQL("DROP TABLE IF EXISTS MyTunes;");
            }

            // This schema is what the inserts rely on. ET_ID autoincrements, every other column is
            // NOT NULL, and the two date columns receive the UTC text produced by DATETIME('NOW').
            db.ExecSQL("CREATE TABLE MyTunes (ET_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "ET_Title TEXT NOT NULL, " +
                    "ET_Description TEXT NOT NULL, " +
                    "ET_Author TEXT NOT NULL, " +
                    "ET_Folder TEXT NOT NULL, " +
                    "ET_FantasyType INTEGER NOT NULL, " +
                    "ET_CreatedDate DATETIME NOT NULL, " +
                    "ET_UpdatedDate DATETIME NOT NULL, " +
                    "ET_Artist TEXT NOT NULL, " +
                    "ET_Identifier TEXT NOT NULL, " +
                    "ET_Duration INTEGER NOT NULL, " +
                    "ET_Liked INTEGER NOT NULL, " +
                    "ET_DateReleased INTEGER NOT NULL, "+
                    "ET_IsPremiumDownload INTEGER NOT NULL); ");

            // The cursor is only needed for the existence check, so it is closed once the table
            // has been recreated.
            cursor.close();

        }else{
            db.ExecSQL("CREATE TABLE MyTunes (ET_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "ET_Title TEXT NOT NULL, " +
                    "ET_Description TEXT NOT NULL, " +
                    "ET_Author TEXT NOT NULL, " +
                    "ET_Folder TEXT NOT NULL, " +
                    "ET_FantasyType INTEGER NOT NULL, " +
                    "ET_CreatedDate DATETIME NOT NULL, " +
                    "ET_UpdatedDate DATETIME NOT NULL, " +
                    "ET_Artist TEXT NOT NULL, " +
                    "ET_Identifier TEXT NOT NULL, " +
                    "ET_Duration INTEGER NOT NULL, " +
                    "ET_liked INTEGER NOT NULL, " +
                    "ET_DateReleased INTEGER NOT NULL, "+
                    "ET_IsPremiumDownload INTEGER NOT NULL); ");
        }
    }

    /**
     * Inserts two sample rows owned by the current nickname, each with the author also used as
     * artist, type 0, a single-space identifier, and zero for duration, liked, release date and
     * premium flag.
     */
    public void GenerateFantasy(){
        String sSQL;

        sSQL = "INSERT INTO MyTunes (ET_Title, ET_Description, ET_Author, ET_Folder, ET_FantasyType, ET_CreatedDate, ET_UpdatedDate, ET_Artist, ET_Identifier, ET_Duration, ET_Liked, ET_DateReleased, ET_IsPremiumDownload) VALUES ('Fun in the rain'," +
                "'Nice afternoon rain. Relax.'," +
                "'" + msNickname.replace("'", "''") + "'," +
                "'" + String.valueOf((msNickname + "demodata2").hashCode()).replace("-", "0")+ "', '0', DATETIME('NOW'), DATETIME('NOW'), '" + msNickname.replace("'", "''") + "', ' ', '0', '0', '0', '0'); " +
                "INSERT INTO MyTunes (ET_Title, ET_Description, ET_Author, ET_Folder, ET_FantasyType, ET_CreatedDate, ET_UpdatedDate, ET_Artist, ET_Identifier, ET_Duration, ET_Liked, ET_DateReleased, ET_IsPremiumDownload) VALUES ('Beach play'," +
                "'Enjoy and relax. Put on your earphone.'," +
                "'" + msNickname.replace("'", "''") + "'," +
                "'" + String.valueOf((msNickname + "demodata1").hashCode()).replace("-", "0")+ "', '0', DATETIME('NOW'), DATETIME('NOW'), '" + msNickname.replace("'", "''") + "', ' ', '0', '0', '0', '0'); " ;

        // execSQL runs one statement at a time, so the batch is split on semicolons. The piece
        // after the final semicolon is a lone space, which the length check below skips.
        String sSQLArray[] = sSQL.split(";");

        // Both inserts commit together. If either one throws, endTransaction runs without
        // setTransactionSuccessful having been called, and neither row is kept.
        DBAdapter.db.beginTransaction();

        try{
            for (int i = 0; i < sSQLArray.length; i++){
                if (sSQLArray[i].length() > 1){
                    DBAdapter.db.execSQL(sSQLArray[i]);
                }
            }
            DBAdapter.db.setTransactionSuccessful();
        }finally {
            DBAdapter.db.endTransaction();
        }

    }

    /**
     * Lists the ambience rows of the fixed source in title order and maps ID, title, filename,
     * image, type and owner into dtoAmbience. A null cursor or an empty result gives an empty
     * list.
     */
    public ArrayList<dtoAmbience> GetAmbiences(){
        ArrayList<dtoAmbience> mauDTOFunctionList = new ArrayList<dtoAmbience>();


        Cursor cursor = db.QuerySQL("SELECT AB_ID, AB_Title, AB_Filename, AB_Image, AB_Type, AB_Owner, AB_Source, DateCreated, DateUpdated " +
                "FROM Ambience " +
                "WHERE AB_Source = '" + msAmbienceSource + "' " +
                "ORDER BY AB_Title ");
        if (cursor != null) {
            // On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
            // runs.
            cursor.moveToFirst();

            while(!cursor.isAfterLast()){
                // getColumnIndexOrThrow throws if a selected column is missing, so a renamed
                // Ambience column fails here instead of yielding nulls.
                int _ID = cursor.getInt(cursor.getColumnIndexOrThrow("AB_ID"));
                String _Title = cursor.getString(cursor.getColumnIndexOrThrow("AB_Title"));
                String _Filename = cursor.getString(cursor.getColumnIndexOrThrow("AB_Filename"));
                String _Image = cursor.getString(cursor.getColumnIndexOrThrow("AB_Image"));
                String _Type = cursor.getString(cursor.getColumnIndexOrThrow("AB_Type"));
                String _Owner = cursor.getString(cursor.getColumnIndexOrThrow("AB_Owner"));

                dtoAmbience row = new dtoAmbience(_ID, _Title, _Filename, _Image, _Type, _Owner);
                mauDTOFunctionList.add(row);

                cursor.moveToNext();
            }

            cursor.close();
        }

        return mauDTOFunctionList;
    }

    /**
     * Returns every MyTunes row of the current nickname, whatever its type, with the most recently
     * updated first.
     */
    public ArrayList<dtoFantasy> GetMyTunesList(){

        ArrayList<dtoFantasy> myTunesList = new ArrayList<dtoFantasy>();
        String _ID = "",_Title = "", _Description = "", _Folder = "",  _DownloadedDate = "",  _Author = "", _CreatedDate="", _Artist="", _Identifier="";
        int _FantasyType = 0, _Duration = 0, _Liked = 0;
        long _ReleaseDate = 0;



        // The nickname is embedded as a literal with each single quote doubled. A nickname such as
        // it's becomes 'it''s' and stays one SQL string.
        String sSQL = "SELECT * FROM MyTunes WHERE ET_Author = '" + msNickname.replace("'", "''") + "'" +
                " ORDER BY ET_UpdatedDate DESC ";
        Cursor cursor = db.QuerySQL(sSQL);


        if (cursor != null) {
            cursor.moveToFirst();

            // The source format reads ET_UpdatedDate as UTC because DATETIME('NOW') writes UTC.
            // The display formatter keeps the default time zone, so the shown date is in device
            // local time.
            SimpleDateFormat sdfSourceDate = new SimpleDateFormat(AppSettings.getDBDateTimeFormat());
            sdfSourceDate.setTimeZone(TimeZone.getTimeZone("UTC"));

            // Locale.US keeps month and day names in English whatever the device language is.
            SimpleDateFormat sdfDisplay = new SimpleDateFormat(AppSettings.getDisplayFullDayDateFormat(), Locale.US);

            while(!cursor.isAfterLast()){

                _ID = cursor.getString(cursor.getColumnIndexOrThrow("ET_ID"));
                _Title = cursor.getString(cursor.getColumnIndexOrThrow("ET_Title"));
                _Description = cursor.getString(cursor.getColumnIndexOrThrow("ET_Description"));
                _Author = cursor.getString(cursor.getColumnIndexOrThrow("ET_Author"));
                _Folder = cursor.getString(cursor.getColumnIndexOrThrow("ET_Folder"));
                _FantasyType = cursor.getInt(cursor.getColumnIndexOrThrow("ET_FantasyType"));
                // Both the downloaded date and the created date are taken from ET_UpdatedDate;
                // this method does not read ET_CreatedDate.
                _DownloadedDate = cursor.getString(cursor.getColumnIndexOrThrow("ET_UpdatedDate"));
                _CreatedDate = cursor.getString(cursor.getColumnIndexOrThrow("ET_UpdatedDate"));
                _Artist = cursor.getString(cursor.getColumnIndexOrThrow("ET_Artist"));
                _Identifier = cursor.getString(cursor.getColumnIndexOrThrow("ET_Identifier"));
                _Duration = cursor.getInt(cursor.getColumnIndexOrThrow("ET_Duration"));
                _Liked = cursor.getInt(cursor.getColumnIndexOrThrow("ET_Liked"));
                _ReleaseDate = cursor.getLong(cursor.getColumnIndexOrThrow("ET_DateReleased"));

                try {

                    // On success, the created date is replaced by the display string. On any parse
                    // failure it keeps the raw database text and only a log line is written, so
                    // the row is still added.
                    _CreatedDate = sdfDisplay.format(sdfSourceDate.parse(_CreatedDate));

                } catch (Exception e) {
                    Log.e("Elretro Exception", "Invalid date format");
                }

                dtoFantasy row = new dtoFantasy();
                row.setID(_ID);
                row.setTitle(_Title);
                row.setDescription(_Description);
                row.setAuthor(_Author);
                row.setType(_FantasyType);
                row.setFolder(_Folder);
                row.setDownloadedDate(_DownloadedDate);
                row.setCreatedDate(_CreatedDate);
                row.setArtist(_Artist);
                row.setIdentifier(_Identifier);
                row.setDuration(_Duration);
                row.setLiked(_Liked);
                row.setReleaseDate(_ReleaseDate);

                myTunesList.add(row);

                cursor.moveToNext();
            }

            // The cursor is closed only after every row has been copied into a dto, since the dtos
            // hold plain values rather than cursor references.
            cursor.close();
        }

        return myTunesList;
    }

    /**
     * Same mapping and ordering as GetMyTunesList, limited to the current nickname's rows whose
     * ET_FantasyType is 1.
     */
    public ArrayList<dtoFantasy> GetMyDownloadTunesList(){

        ArrayList<dtoFantasy> myDownloadTunesList = new ArrayList<dtoFantasy>();
        String _ID = "",_Title = "", _Description = "", _Folder = "",  _DownloadedDate = "",  _Author = "", _CreatedDate="", _Artist="", _Identifier="";
        int _FantasyType = 0, _Duration = 0, _Liked = 0;
        long _ReleaseDate = 0;



        String sSQL = "SELECT * FROM MyTunes WHERE ET_Author = '" + msNickname.replace("'", "''") + "'" +
                " AND ET_FantasyType = '1' ORDER BY ET_UpdatedDate DESC ";
        Cursor cursor = db.QuerySQL(sSQL);


        if (cursor != null) {
            cursor.moveToFirst();

            SimpleDateFormat sdfSourceDate = new SimpleDateFormat(AppSettings.getDBDateTimeFormat());
            sdfSourceDate.setTimeZone(TimeZone.getTimeZone("UTC"));

            SimpleDateFormat sdfDisplay = new SimpleDateFormat(AppSettings.getDisplayFullDayDateFormat(), Locale.US);

            while(!cursor.isAfterLast()){

                _ID = cursor.getString(cursor.getColumnIndexOrThrow("ET_ID"));
                _Title = cursor.getString(cursor.getColumnIndexOrThrow("ET_Title"));
                _Description = cursor.getString(cursor.getColumnIndexOrThrow("ET_Description"));
                _Author = cursor.getString(cursor.getColumnIndexOrThrow("ET_Author"));
                _Folder = cursor.getString(cursor.getColumnIndexOrThrow("ET_Folder"));
                _FantasyType = cursor.getInt(cursor.getColumnIndexOrThrow("ET_FantasyType"));
                _DownloadedDate = cursor.getString(cursor.getColumnIndexOrThrow("ET_UpdatedDate"));
                _CreatedDate = cursor.getString(cursor.getColumnIndexOrThrow("ET_UpdatedDate"));
                _Artist = cursor.getString(cursor.getColumnIndexOrThrow("ET_Artist"));
                _Identifier = cursor.getString(cursor.getColumnIndexOrThrow("ET_Identifier"));
                _Duration = cursor.getInt(cursor.getColumnIndexOrThrow("ET_Duration"));
                _Liked = cursor.getInt(cursor.getColumnIndexOrThrow("ET_Liked"));
                _ReleaseDate = cursor.getLong(cursor.getColumnIndexOrThrow("ET_DateReleased"));

                try {

                    _CreatedDate = sdfDisplay.format(sdfSourceDate.parse(_CreatedDate));

                } catch (Exception e) {
                    Log.e("Elretro Exception", "Invalid date format");
                }

                dtoFantasy row = new dtoFantasy();
                row.setID(_ID);
                row.setTitle(_Title);
                row.setDescription(_Description);
                row.setAuthor(_Author);
                row.setType(_FantasyType);
                row.setFolder(_Folder);
                row.setDownloadedDate(_DownloadedDate);
                row.setCreatedDate(_CreatedDate);
                row.setArtist(_Artist);
                row.setIdentifier(_Identifier);
                row.setDuration(_Duration);
                row.setLiked(_Liked);
                row.setReleaseDate(_ReleaseDate);

                myDownloadTunesList.add(row);

                cursor.moveToNext();
            }

            cursor.close();
        }

        return myDownloadTunesList;
    }

    /**
     * Same mapping again, limited to rows of type 0 or 2. The parentheses keep the OR inside the
     * author filter, so another author's type-2 rows are not returned.
     */
    public ArrayList<dtoFantasy> GetMyVibesTunesList(){

        ArrayList<dtoFantasy> myVibesTunesList = new ArrayList<dtoFantasy>();
        String _ID = "",_Title = "", _Description = "", _Folder = "",  _DownloadedDate = "",  _Author = "", _CreatedDate="", _Artist="", _Identifier="";
        int _FantasyType = 0, _Duration = 0, _Liked = 0;
        long _ReleaseDate = 0;



        String sSQL = "SELECT * FROM MyTunes WHERE ET_Author = '" + msNickname.replace("'", "''") + "'" +
                "AND (ET_FantasyType = '0' " +
                "OR ET_FantasyType = '2') " +
                "ORDER BY ET_UpdatedDate DESC ";
        Cursor cursor = db.QuerySQL(sSQL);


        if (cursor != null) {
            cursor.moveToFirst();

            SimpleDateFormat sdfSourceDate = new SimpleDateFormat(AppSettings.getDBDateTimeFormat());
            sdfSourceDate.setTimeZone(TimeZone.getTimeZone("UTC"));

            SimpleDateFormat sdfDisplay = new SimpleDateFormat(AppSettings.getDisplayFullDayDateFormat(), Locale.US);

            while(!cursor.isAfterLast()){

                _ID = cursor.getString(cursor.getColumnIndexOrThrow("ET_ID"));
                _Title = cursor.getString(cursor.getColumnIndexOrThrow("ET_Title"));
                _Description = cursor.getString(cursor.getColumnIndexOrThrow("ET_Description"));
                _Author = cursor.getString(cursor.getColumnIndexOrThrow("ET_Author"));
                _Folder = cursor.getString(cursor.getColumnIndexOrThrow("ET_Folder"));
                _FantasyType = cursor.getInt(cursor.getColumnIndexOrThrow("ET_FantasyType"));
                _DownloadedDate = cursor.getString(cursor.getColumnIndexOrThrow("ET_UpdatedDate"));
                _CreatedDate = cursor.getString(cursor.getColumnIndexOrThrow("ET_UpdatedDate"));
                _Artist = cursor.getString(cursor.getColumnIndexOrThrow("ET_Artist"));
                _Identifier = cursor.getString(cursor.getColumnIndexOrThrow("ET_Identifier"));
                _Duration = cursor.getInt(cursor.getColumnIndexOrThrow("ET_Duration"));
                _Liked = cursor.getInt(cursor.getColumnIndexOrThrow("ET_Liked"));
                _ReleaseDate = cursor.getLong(cursor.getColumnIndexOrThrow("ET_DateReleased"));

                try {

                    _CreatedDate = sdfDisplay.format(sdfSourceDate.parse(_CreatedDate));

                } catch (Exception e) {
                    Log.e("Elretro Exception", "Invalid date format");
                }

                dtoFantasy row = new dtoFantasy();
                row.setID(_ID);
                row.setTitle(_Title);
                row.setDescription(_Description);
                row.setAuthor(_Author);
                row.setType(_FantasyType);
                row.setFolder(_Folder);
                row.setDownloadedDate(_DownloadedDate);
                row.setCreatedDate(_CreatedDate);
                row.setArtist(_Artist);
                row.setIdentifier(_Identifier);
                row.setDuration(_Duration);
                row.setLiked(_Liked);
                row.setReleaseDate(_ReleaseDate);

                myVibesTunesList.add(row);

                cursor.moveToNext();
            }

            cursor.close();
        }

        return myVibesTunesList;
    }

    /**
     * Looks up one row by ID, still restricted to the current nickname, and returns null when
     * nothing matches or the cursor is null. Unlike the list readers, it passes ET_UpdatedDate raw
     * to setUpdatedDate and formats no date.
     */
    public dtoFantasy GetMyTunes(int fantasyId){

        String _ID = "",_Title = "", _Description = "", _Folder = "",  _DownloadedDate = "",  _Author = "", _Artist="", _Identifier="";
        int  _FantasyType = 0, _Duration = 0, _Liked = 0;
        long _ReleaseDate = 0;
        dtoFantasy myTunes = null;

        // fantasyId is an int, so its text cannot contain a quote and needs no escaping.
        String sSQL = "SELECT * FROM MyTunes WHERE ET_ID='" + String.valueOf(fantasyId) +  "' AND ET_Author='"+ msNickname.replace("'", "''") +"' ";
        Cursor cursor = db.QuerySQL(sSQL);

        if (cursor != null) {
            // Only the first row is mapped. ET_ID is the primary key, so at most one row can
            // match.
            if (cursor.moveToFirst()){
                _ID = cursor.getString(cursor.getColumnIndexOrThrow("ET_ID"));
                _Title = cursor.getString(cursor.getColumnIndexOrThrow("ET_Title"));
                _Description = cursor.getString(cursor.getColumnIndexOrThrow("ET_Description"));
                _Author = cursor.getString(cursor.getColumnIndexOrThrow("ET_Author"));
                _FantasyType = cursor.getInt(cursor.getColumnIndexOrThrow("ET_FantasyType"));
                _Folder = cursor.getString(cursor.getColumnIndexOrThrow("ET_Folder"));
                _DownloadedDate = cursor.getString(cursor.getColumnIndexOrThrow("ET_UpdatedDate"));
                _Artist = cursor.getString(cursor.getColumnIndexOrThrow("ET_Artist"));
                _Identifier = cursor.getString(cursor.getColumnIndexOrThrow("ET_Identifier"));
                _Duration = cursor.getInt(cursor.getColumnIndexOrThrow("ET_Duration"));
                _Liked = cursor.getInt(cursor.getColumnIndexOrThrow("ET_Liked"));
                _ReleaseDate = cursor.getLong(cursor.getColumnIndexOrThrow("ET_DateReleased"));

                myTunes = new dtoFantasy();
                myTunes.setID(_ID);
                myTunes.setTitle(_Title);
                myTunes.setDescription(_Description);
                myTunes.setType(_FantasyType);
                myTunes.setAuthor(_Author);
                myTunes.setFolder(_Folder);
                myTunes.setUpdatedDate(_DownloadedDate);
                myTunes.setArtist(_Artist);
                myTunes.setIdentifier(_Identifier);
                myTunes.setDuration(_Duration);
                myTunes.setLiked(_Liked);
                myTunes.setReleaseDate(_ReleaseDate);
            }

            cursor.close();
        }

        return myTunes;
    }

    /**
     * Same lookup keyed on ET_Identifier instead of ID. The schema puts no unique constraint on
     * that column, so when several of this author's rows share an identifier, the first row the
     * cursor returns is used.
     */
    public dtoFantasy GetMyTunes(String identifier){

        String _ID = "",_Title = "", _Description = "", _Folder = "",  _DownloadedDate = "",  _Author = "", _Artist="", _Identifier="";
        int  _FantasyType = 0, _Duration = 0, _Liked = 0;
        long _ReleaseDate = 0;
        dtoFantasy myTunes = null;


        String sSQL = "SELECT * FROM MyTunes WHERE ET_Identifier='" + identifier.replace("'", "''") +  "' AND ET_Author='"+ msNickname.replace("'", "''") +"' ";
        Cursor cursor = db.QuerySQL(sSQL);

        if (cursor != null) {
            if (cursor.moveToFirst()){
                _ID = cursor.getString(cursor.getColumnIndexOrThrow("ET_ID"));
                _Title = cursor.getString(cursor.getColumnIndexOrThrow("ET_Title"));
                _Description = cursor.getString(cursor.getColumnIndexOrThrow("ET_Description"));
                _Author = cursor.getString(cursor.getColumnIndexOrThrow("ET_Author"));
                _FantasyType = cursor.getInt(cursor.getColumnIndexOrThrow("ET_FantasyType"));
                _Folder = cursor.getString(cursor.getColumnIndexOrThrow("ET_Folder"));
                _DownloadedDate = cursor.getString(cursor.getColumnIndexOrThrow("ET_UpdatedDate"));
                _Artist = cursor.getString(cursor.getColumnIndexOrThrow("ET_Artist"));
                _Identifier = cursor.getString(cursor.getColumnIndexOrThrow("ET_Identifier"));
                _Duration = cursor.getInt(cursor.getColumnIndexOrThrow("ET_Duration"));
                _Liked = cursor.getInt(cursor.getColumnIndexOrThrow("ET_Liked"));
                _ReleaseDate = cursor.getLong(cursor.getColumnIndexOrThrow("ET_DateReleased"));

                myTunes = new dtoFantasy();
                myTunes.setID(_ID);
                myTunes.setTitle(_Title);
                myTunes.setDescription(_Description);
                myTunes.setType(_FantasyType);
                myTunes.setAuthor(_Author);
                myTunes.setFolder(_Folder);
                myTunes.setUpdatedDate(_DownloadedDate);
                myTunes.setArtist(_Artist);
                myTunes.setIdentifier(_Identifier);
                myTunes.setDuration(_Duration);
                myTunes.setLiked(_Liked);
                myTunes.setReleaseDate(_ReleaseDate);
            }

            cursor.close();
        }

        return myTunes;
    }

    /**
     * Inserts one row from the dto with the current nickname as author and both timestamps set to
     * now in UTC. The database assigns ET_ID, so the dto's ID plays no part.
     */
    public void CreateMyTunes(dtoFantasy myTunes){

        String sSQL = "";

        String _Title = myTunes.getTitle().replace("'","''");;
        String _Description = myTunes.getDescription().replace("'","''");;
        String _Artist = myTunes.getArtist().replace("'","''");
        String _Identifier = myTunes.getIdentifier().replace("'","''");

        // The numeric fields are written as quoted text; the INTEGER affinity of their columns
        // stores them as numbers, so the type filters in the readers still match.
        sSQL = "INSERT INTO MyTunes (ET_Title, ET_Description, ET_Author, ET_Folder, ET_FantasyType, ET_CreatedDate, ET_UpdatedDate, ET_Artist, ET_Identifier, ET_Duration, ET_Liked, ET_DateReleased, ET_IsPremiumDownload) " +
                "VALUES ('" + _Title + "'," +
                "'" + _Description + "'," +
                "'" + msNickname.replace("'","''") + "'," +
                "'" + String.valueOf(myTunes.getFolder()).replace("'","''") + "', " +
                "'" + myTunes.getType() + "', " +
                "DATETIME('NOW'), " +
                "DATETIME('NOW'), " +
                "'" + _Artist + "', "+
                "'" + _Identifier + "', "+
                "'" + myTunes.getRawDuration() + "'," +
                "'" + myTunes.getLiked() + "', " +
                "'" + myTunes.getReleaseDate() + "', " +
                "'" + myTunes.getMnIsPremiumDownload() + "')";

        db.ExecSQL(sSQL);
    }

    /**
     * Changes only ET_Liked and stamps ET_UpdatedDate with the current time, which moves the row
     * to the top of every list ordered by ET_UpdatedDate DESC. The row is matched by the dto's own
     * ID and author, not the stored nickname, so a dto carrying another author updates nothing of
     * this user's.
     */
    public void UpdateMyTunes(dtoFantasy myTunes){
        String sSQL = "";

        sSQL = "UPDATE MyTunes SET " +
                "ET_UpdatedDate = DATETIME('NOW'), " +
                "ET_Liked = '" + myTunes.getLiked() + "' " +
                "WHERE ET_ID = '" + String.valueOf(myTunes.getID()).replace("'", "''") + "' " +
                "AND ET_Author='" + myTunes.getAuthor().replace("'", "''") + "' ";

        db.ExecSQL(sSQL);
    }

    /**
     * Only the dto's ID and author decide which row is deleted; its other fields do not affect the
     * match.
     */
    public void DeleteMyTunes(dtoFantasy myTunes){
        String sSQL = "";
        String _Title = myTunes.getTitle().replace("'","''");;
        String _Description = myTunes.getDescription().replace("'","''");;

        sSQL = "DELETE FROM MyTunes " +
                "WHERE ET_ID = '" + String.valueOf(myTunes.getID()).replace("'", "''") + "' " +
                " AND ET_Author = '" + myTunes.getAuthor().replace("'", "''") + "' ";

        db.ExecSQL(sSQL);
    }


    /**
     * Deletes by an ID passed as text, limited to the current nickname, so an ID belonging to
     * another author's row deletes nothing.
     */
    public void DeleteMyTunes(String myEntryID){

        String sSQL = "";

        sSQL = "DELETE FROM MyTunes " +
                "WHERE ET_ID = '" + myEntryID.replace("'", "''") + "' " +
                " AND ET_Author = '" + msNickname.replace("'", "''") + "' ";

        db.ExecSQL(sSQL);
    }

    /**
     * Deletes every row of the current nickname that carries this identifier, so all rows sharing
     * one identifier are removed together.
     */
    public void DeleteMyTunesByIndentifier(String myTunesIdentifier){

        String sSQL = "";

        sSQL = "DELETE FROM MyTunes " +
                "WHERE ET_Identifier = '" + myTunesIdentifier.replace("'", "''") + "' " +
                " AND ET_Author = '" + msNickname.replace("'", "''") + "' ";

        db.ExecSQL(sSQL);
    }

    /**
     * Builds a title of the form base, space, number that none of the current nickname's rows use
     * yet. The first candidate is one more than the count of this author's titles starting with
     * the base. It rises by one until an exact-title lookup finds no row. With titles Rain, Rain 1
     * and Rain 3, the count is 3, so Rain 4 is tried first and returned if free.
     */
    public String GenerateMyTunesName(String myTunesName){

        String sSQL = "", tunesName = "";
        int i = 0;
        boolean done = false;

        sSQL = "SELECT COUNT(ET_Title) AS LastCount " +
                "FROM MyTunes " +
                "WHERE ET_Author='" + msNickname.replace("'", "''") + "' " +
                "AND ET_Title LIKE '" + myTunesName.replace("'", "''") + "%' " ;


        Cursor cursor = db.QuerySQL(sSQL);

        if (cursor != null) {
            // COUNT returns one row even when nothing matches. With no matches the count is 0, so
            // the first candidate is the base followed by 1.
            if (cursor.getCount() > 0){
                cursor.moveToFirst();

                i = cursor.getInt(cursor.getColumnIndexOrThrow("LastCount")) + 1;

                // count up until a title is found that is not used yet
                while (!done){

                    // The base is used unescaped here and only escaped when embedded in the
                    // lookup, so the returned name keeps its single quotes as typed.
                    tunesName = myTunesName + " " + String.valueOf(i);

                    sSQL = "SELECT ET_Title " +
                            "FROM MyTunes " +
                            "WHERE ET_Author='" + msNickname.replace("'", "''") + "' " +
                            "AND ET_Title = '" + tunesName.replace("'", "''") + "' ";


                    Cursor cursor2 = db.QuerySQL(sSQL);

                    if (cursor2 != null) {
                        if (cursor2.getCount() > 0) {

                            i++;

                        } else {
                            done = true;
                        }
                    }
                    cursor2.close();
                }
            }

            cursor.close();
        }

        // If the count query returns no cursor, the loop never runs and an empty string is
        // returned.
        return tunesName;
    }

    /**
     * Returns this nickname's type-1 rows whose premium flag is 1, newest update first. Only ID,
     * type, folder and identifier are set on each dto; title, dates and the remaining fields are
     * left unset.
     */
    public ArrayList<dtoFantasy> GetMyPremiumDownloadTunesList(){

        ArrayList<dtoFantasy> myTunesList = new ArrayList<dtoFantasy>();
        String _ID = "", _Folder = "", _Identifier="";
        int _FantasyType = 0;


        String sSQL = "SELECT * FROM MyTunes WHERE ET_Author = '" + msNickname.replace("'", "''") + "'" +
                " AND ET_FantasyType = '1' AND ET_IsPremiumDownload = '1' ORDER BY ET_UpdatedDate DESC ";
        Cursor cursor = db.QuerySQL(sSQL);


        if (cursor != null) {
            cursor.moveToFirst();

            while(!cursor.isAfterLast()){

                _ID = cursor.getString(cursor.getColumnIndexOrThrow("ET_ID"));
                _Folder = cursor.getString(cursor.getColumnIndexOrThrow("ET_Folder"));
                _FantasyType = cursor.getInt(cursor.getColumnIndexOrThrow("ET_FantasyType"));
                _Identifier = cursor.getString(cursor.getColumnIndexOrThrow("ET_Identifier"));

                dtoFantasy row = new dtoFantasy();
                row.setID(_ID);
                row.setType(_FantasyType);
                row.setFolder(_Folder);
                row.setIdentifier(_Identifier);

                myTunesList.add(row);

                cursor.moveToNext();
            }

            cursor.close();
        }

        return myTunesList;
    }

    /**
     * Inserts like CreateMyTunes, but takes the author from the dto instead of the stored
     * nickname. It also leaves ET_DateReleased and ET_IsPremiumDownload out of the column list.
     */
    public void VersionTwoCreateMyTunes(dtoFantasy myTunes){

        String sSQL = "";

        String _Title = myTunes.getTitle().replace("'","''");;
        String _Description = myTunes.getDescription().replace("'","''");;
        String _Artist = myTunes.getArtist().replace("'","''");
        String _Identifier = myTunes.getIdentifier().replace("'","''");

        sSQL = "INSERT INTO MyTunes (ET_Title, ET_Description, ET_Author, ET_Folder, ET_FantasyType, ET_CreatedDate, ET_UpdatedDate, ET_Artist, ET_Identifier, ET_Duration, ET_Liked) " +
                "VALUES ('" + _Title + "'," +
                "'" + _Description + "'," +
                "'" + myTunes.getAuthor().replace("'","''") + "'," +
                "'" + String.valueOf(myTunes.getFolder()).replace("'","''") + "', " +
                "'" + myTunes.getType() + "', " +
                "DATETIME('NOW'), " +
                "DATETIME('NOW'), " +
                "'" + _Artist + "', "+
                "'" + _Identifier + "', "+
                "'" + myTunes.getRawDuration() + "'," +
                "'" + myTunes.getLiked() + "')";

        db.ExecSQL(sSQL);
    }

    /**
     * Reads every TempFantasy row with no author filter and no ORDER BY. It maps the core fields
     * and display date the same way GetMyTunesList does, without artist, identifier, duration,
     * liked or release date. TempFantasy must expose the ET_ column names used below, or
     * getColumnIndexOrThrow throws.
     */
    public ArrayList<dtoFantasy> VersionTwoGetFantasyList(){

        ArrayList<dtoFantasy> monFantasyList = new ArrayList<dtoFantasy>();
        String _ID = "",_Title = "", _Description = "", _Folder = "",  _DownloadedDate = "",  _Author = "", _CreatedDate="";
        int _FantasyType = 0;

        Cursor cursor = db.QuerySQL("SELECT * FROM TempFantasy;");


        if (cursor != null) {
            cursor.moveToFirst();

            SimpleDateFormat sdfSourceDate = new SimpleDateFormat(AppSettings.getDBDateTimeFormat());
            sdfSourceDate.setTimeZone(TimeZone.getTimeZone("UTC"));

            SimpleDateFormat sdfDisplay = new SimpleDateFormat(AppSettings.getDisplayFullDayDateFormat(), Locale.US);

            while(!cursor.isAfterLast()){

                _ID = cursor.getString(cursor.getColumnIndexOrThrow("ET_ID"));
                _Title = cursor.getString(cursor.getColumnIndexOrThrow("ET_Title"));
                _Description = cursor.getString(cursor.getColumnIndexOrThrow("ET_Description"));
                _Author = cursor.getString(cursor.getColumnIndexOrThrow("ET_Author"));
                _Folder = cursor.getString(cursor.getColumnIndexOrThrow("ET_Folder"));
                _FantasyType = cursor.getInt(cursor.getColumnIndexOrThrow("ET_FantasyType"));
                _DownloadedDate = cursor.getString(cursor.getColumnIndexOrThrow("ET_UpdatedDate"));
                _CreatedDate = cursor.getString(cursor.getColumnIndexOrThrow("ET_UpdatedDate"));

                try {

                    // A row whose date does not parse keeps its raw ET_UpdatedDate text as the
                    // created date, as in the other list readers.
                    _CreatedDate = sdfDisplay.format(sdfSourceDate.parse(_CreatedDate));

                } catch (Exception e) {
                    Log.e("Elretro Exception", "Invalid date format");
                }

                dtoFantasy row = new dtoFantasy();
                row.setID(_ID);
                row.setTitle(_Title);
                row.setDescription(_Description);
                row.setAuthor(_Author);
                row.setType(_FantasyType);
                row.setFolder(_Folder);
                row.setDownloadedDate(_DownloadedDate);
                row.setCreatedDate(_CreatedDate);

                monFantasyList.add(row);

                cursor.moveToNext();
            }

            cursor.close();
        }

        return monFantasyList;
    }

    /**
     * Deletes every type-1 row in MyTunes for all authors, not only the current nickname, and
     * leaves rows of other types in place.
     */
    public void VersionTwoClearFantasyTable(){

        String sSQL = "DELETE FROM MyTunes WHERE ET_FantasyType = '1'";
        db.ExecSQL(sSQL);

    }


}
