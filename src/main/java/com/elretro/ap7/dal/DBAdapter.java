/*
 * Keeps one process-wide connection to an encrypted SQLCipher database and gives the rest of the
 * app raw SQL access to it. getInstance builds the single adapter once. The constructor loads the
 * native libraries, forms the key from the device UUID, moves any copy found on external storage
 * into the app's database path, creates and seeds a missing file through DBSetup, and opens it. If
 * an existing file cannot be opened, it is deleted and rebuilt once. Connection, key and path are
 * static, so Open, Close and Refresh act on the shared connection, and checkVersion steps an older
 * schema forward to version 11.
 */
package com.elretro.ap7.dal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.elretro.ap7.AppSettings;
import com.elretro.ap7.util.UtilUpgrade;
import com.elretro.ap7.util.VibeLog;
import com.elretro.ap7.util.WebService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.json.JSONObject;

public class DBAdapter {

    /**
     * Set to true only when the constructor had to delete and rebuild a file it could not open;
     * callers can read it through isReCreateDB.
     */
    private boolean reCreateDB = false;
    /**
     * Code and text of the next diagnostic report; logAppError reads both fields from this
     * instance inside doInBackground.
     */
    private String tempMessage = "";
    private int ERRORCODE = 0;

    private Context context = null;
    /**
     * Static, so every adapter method and the static Open, Close and Refresh share this one
     * connection.
     */
    protected static SQLiteDatabase db = null;
    /**
     * Key passed to every openDatabase call and to DBSetup; the constructor sets it before any
     * open is attempted.
     */
    private static String msKunci = "";
    private static String DB_PATH = "";
    public static final String DATABASE_NAME = "elretro.db";
    /**
     * Once true, CheckCreateDataBase skips its file check; the constructor resets it to false
     * after deleting an unreadable file so setup runs again.
     */
    private static boolean IsDBExist = false;
    /**
     * Guard so that DBSetup.Populate is not started a second time while one build is still in
     * progress.
     */
    private static boolean ProcessDB = false;
    /**
     * Static, so the native SQLCipher libraries are loaded at most once per process.
     */
    private static boolean mbLoadLibrary = false;

    private static AppSettings appSettings = null;

    private static DBAdapter instance = null;

    private DBAdapter(Context context) {
        this.context = context;

        if (!mbLoadLibrary) {
            // Must run before any SQLiteDatabase call, or the native methods are not available.
            SQLiteDatabase.loadLibs(this.context);
            mbLoadLibrary = true;
        }

        if (appSettings == null) {
            // Requires the application object to be an AppSettings; any other Application class
            // makes this cast throw.
            appSettings = (AppSettings) context.getApplicationContext();
            appSettings.init(context);
        }

        // database key: device UUID plus a fixed suffix
        msKunci = appSettings.getUUID() + "<db-key-suffix>";

        // Runs before CheckCreateDataBase so that a file imported from external storage is found,
        // and is not replaced by a new empty database.
        checkOrMoveDB();

        File checkDBFile = this.context.getDatabasePath(DATABASE_NAME);
        // DB_PATH is read by CheckCreateDataBase and by every later open, so it must be set before
        // those calls.
        DB_PATH = checkDBFile.getAbsolutePath();

        ERRORCODE = 1001;
        tempMessage = " CheckCreateDataBase - DB_Path:" + DB_PATH;
        new logAppError().execute();

        CheckCreateDataBase();

        if (checkDBFile.exists()) {
            ERRORCODE = 1002;
            tempMessage = "CheckCreateDataBase - DBsize: " + checkDBFile.length();
        } else {
            ERRORCODE = 1003;
            tempMessage = "CheckCreateDataBase - DB not exist";
        }
        new logAppError().execute();

        if (db == null) {
            try {
                db = SQLiteDatabase.openDatabase(DB_PATH, msKunci, null, SQLiteDatabase.OPEN_READWRITE);
            } catch (Exception eOpenWriteDB) {

                Log.i("ELRETRO_LOG", "CANNOT OPEN");
                ERRORCODE = 1004;
                tempMessage = "CANNOT OPEN";

                tempMessage = "[openDatabase Catch]";
                // Only an existing file is rebuilt; if no file is there, nothing is created and
                // the second open below fails as well, leaving db null.
                if (checkDBFile.exists()) {
                    tempMessage = tempMessage + "[recreate DB]";
                    Log.i("ELRETRO_LOG", "RCREATE DB");

                    // the existing file cannot be opened, so it is replaced by a fresh database
                    checkDBFile.delete();
                    IsDBExist = false;
                    // With IsDBExist cleared and the file gone, this call runs DBSetup.Populate
                    // again on the same path.
                    CheckCreateDataBase();

                    reCreateDB = true;
                }
                new logAppError().execute();

            }
        }

        // Second attempt, which picks up the rebuilt file; its exception is swallowed, so db can
        // still be null after construction.
        if (db == null) {
            try {
                db = SQLiteDatabase.openDatabase(DB_PATH, msKunci, null, SQLiteDatabase
                        .OPEN_READWRITE);
            } catch (Exception ex) {

            }
        }

    }

    /**
     * Posts ERRORCODE and tempMessage, with a fixed app name and version, as JSON to the
     * LOG_APP_ERROR web service on a background thread; any failure is caught and the returned
     * status is ignored.
     */
    class logAppError extends AsyncTask<String, String, String> {
        boolean bStatus = true;
        String sMessage = "";

        @Override
        protected String doInBackground(String... params) {

            try {
                JSONObject jsonToSend = new JSONObject();
                jsonToSend.put("ErrorCode", ERRORCODE);
                jsonToSend.put("ErrorDescription", tempMessage);
                jsonToSend.put("AppName", "Elretro-Android");
                jsonToSend.put("AppVersion", "562");

                WebService webService = new WebService(context);
                webService.SetRequestType(WebService.WebRequestType.LOG_APP_ERROR);
                webService.HTTPSPostGetJson(jsonToSend).HasJSONResult();
            } catch (Exception ex) {
                bStatus = false;
                sMessage = (bStatus) ? "" : "false";
            }
            return sMessage;
        }

        @Override
        protected void onPostExecute(String result) {

        }
    }

    /**
     * Synchronized, so only one adapter is ever built, with the context of the first call; every
     * call also reopens the shared connection if it has been closed.
     */
    public static synchronized DBAdapter getInstance(Context context) {
        if (instance == null) {
            instance = new DBAdapter(context);

        }
        DBAdapter.Open();
        return instance;
    }

    /**
     * If a file named DATABASE_NAME exists under AppSettings.GetPathSDCard(), it replaces the file
     * at the app database path and the external copy is then deleted. Any exception is only
     * logged. The path is joined by plain concatenation, so GetPathSDCard must end with a
     * separator.
     */
    public void checkOrMoveDB() {
        try {
            File from = new File(AppSettings.GetPathSDCard() + DATABASE_NAME);
            File checkDBFile = context.getDatabasePath(DATABASE_NAME);

            if (from.exists())// SDCARD yg digunakan.
            {
                if (checkDBFile.exists()) {
                    Log.i("ELRETRO_LOG", "delete file .");
                    checkDBFile.delete();
                }

                final FileChannel src = new FileInputStream(from).getChannel();
                final FileChannel dst = new FileOutputStream(checkDBFile).getChannel();
                try {
                    // Copies src.size() bytes starting at position 0 of the destination, that is,
                    // the whole source file.
                    dst.transferFrom(src, 0, src.size());
                } finally {
                    src.close();
                    dst.close();
                }

                // The external copy is deleted only after the destination file is seen to exist.
                if (checkDBFile.exists()) {
                    Log.i("ELRETRO_LOG", "alive ");
                    from.delete();/** hapus file di SDCARD */
                }
            }
        } catch (Exception e) {
            Log.i("ELRETRO_LOG", e.toString());
        }

    }

    public boolean isReCreateDB() {
        return reCreateDB;
    }

    public void setReCreateDB(boolean reCreateDB) {
        this.reCreateDB = reCreateDB;
    }

    public void CheckCreateDataBase() {
        File checkDB = new File(DB_PATH);

        // Sends a report with whatever ERRORCODE and tempMessage currently hold, before the check
        // runs.
        new logAppError().execute();

        if (!IsDBExist) {
            // A new database is built only when no file exists; a file that is present is left as
            // it is, even if it cannot be opened.
            if (!checkDB.exists() && !ProcessDB) {
                /** Guard so that the database is not populated twice at the same time */
                ProcessDB = true;
                ERRORCODE = 1001;

                // Runs synchronously on the calling thread, so the constructor waits until the
                // schema and seed rows are written.
                new DBSetup(DB_PATH, msKunci).Populate();
                ProcessDB = false;
            }
            // Also set when the file already existed, so later calls do nothing.
            IsDBExist = true;
        }
    }

    /**
     * Tries read-write first and falls back to read-only; a failure of the read-only open
     * propagates to the caller.
     */
    private void InitDB() throws SQLiteException {
        Log.i("ELRETRO_LOG", " ||" + DB_PATH);
        try {
            db = SQLiteDatabase.openDatabase(DB_PATH, msKunci, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (SQLiteException e) {
            db = SQLiteDatabase.openDatabase(DB_PATH, msKunci, null, SQLiteDatabase
                    .OPEN_READONLY);
        }
    }

    /**
     * Each block below tests the stored version and moves it one step. For example, a file at
     * version 6 skips the first four blocks, gets CP_Gender and becomes 7, then goes on through 8,
     * 9 and 10 to 11. A caught failure leaves the version where it was, and the following "<="
     * blocks still run. Requires db to be open, as getInstance leaves it.
     */
    public void checkVersion() {


        int iVersion = db.getVersion();

        // A new file from DBSetup.Populate is stamped 11, so it returns here without any upgrade.
        if (iVersion == 11) /** latest */ {
            return;
        }

        if (iVersion == 1) {
            // The version is set before the ALTERs, and their failures are ignored, so this step
            // always ends at 2.
            db.setVersion(2);
            try {
                db.execSQL("ALTER TABLE Device ADD COLUMN DeviceVersion TEXT NULL");
                db.execSQL("ALTER TABLE Device ADD COLUMN BTVersion INTEGER DEFAULT 0");
            } catch (Exception e) {
            }
        }

        UtilUpgrade upgrade = new UtilUpgrade(context);

        if (db.getVersion() == 2) {
            // The column, the three tables and setVersion(3) are committed together. Any exception
            // rolls them back and leaves checkVersion, because there is no catch here.
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE MyTunes ADD COLUMN ET_FantasyType INTEGER DEFAULT 0");

                db.execSQL("CREATE TABLE FantasyLibrary " +
                        "(FL_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "\tFL_Title TEXT NOT NULL, FL_Description TEXT NOT NULL, FL_Artist TEXT NOT " +
                        "NULL, FL_Identifier TEXT NOT NULL, FL_Price INTEGER NOT NULL,\t" +
                        "FL_Rating INTEGER NOT NULL, FL_AudioPath TEXT NOT NULL, FL_ImagePath TEXT " +
                        "NOT NULL, FL_PublishDate TEXT NOT NULL); ");

                db.execSQL("CREATE TABLE FantasyDownload (FD_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "\tFD_Owner TEXT NOT NULL, FD_Title TEXT NOT NULL, FD_Identifier TEXT NOT " +
                        "NULL, FD_Progress INTEGER, FD_Size INTEGER, FD_State TEXT NOT NULL);");

                db.execSQL("CREATE TABLE ContactProfile (CP_ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "\tCP_Owner TEXT NOT NULL, CP_Contact TEXT NOT NULL, CP_ChatCount INTEGER, " +
                        "CP_TrustedPartner INTEGER, CP_OnlineStatus INTEGER); ");

                db.setVersion(3);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }

            // Runs only after the version 3 transaction has committed.
            upgrade.VersionTwo();
        }

        if (db.getVersion() == 3) {
            // The version is raised before the ALTER, and an ALTER failure here is not caught, so
            // it leaves checkVersion with the version already at 4.
            db.setVersion(4);
            db.execSQL("ALTER TABLE ContactProfile ADD COLUMN CP_AppFeatures TEXT");
        }

        if (db.getVersion() == 4) {
            // The first failing ALTER skips the rest of this block, including the TempFantasy
            // copy, but VersionThree below still runs.
            try {

                db.execSQL("ALTER TABLE MyTunes ADD COLUMN ET_Artist TEXT");
                db.execSQL("ALTER TABLE MyTunes ADD COLUMN ET_Identifier TEXT");
                db.execSQL("ALTER TABLE MyTunes ADD COLUMN ET_Duration INTEGER");
                db.execSQL("ALTER TABLE MyTunes ADD COLUMN ET_Liked INTEGER");

                db.execSQL("ALTER TABLE FantasyLibrary ADD COLUMN FL_Type INTEGER");
                db.execSQL("ALTER TABLE FantasyLibrary ADD COLUMN FL_Duration INTEGER");
                db.execSQL("ALTER TABLE FantasyLibrary ADD COLUMN FL_LoveCount INTEGER");
                db.execSQL("ALTER TABLE FantasyLibrary ADD COLUMN FL_DownloadCount INTEGER");

                /** copy of table MyTunes */
                db.execSQL("CREATE TABLE TempFantasy AS SELECT * FROM MyTunes;");
            } catch (Exception eAlter) {
            }

            try {
                // The result of VersionThree decides the step. If it throws instead, the version
                // stays 4 and the "<= 5" block below still runs.
                boolean bIsSuccess = upgrade.VersionThree();
                if (bIsSuccess) {
                    db.setVersion(5);
                } else {
                    /** upgrade failed, the version stays at 4 */
                    db.setVersion(4);
                    // Stops all later steps; the next call to checkVersion starts again from
                    // version 4.
                    return;
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (db.getVersion() <= 5) {
            try {
                // VersionFour runs first; if it throws, the two ALTERs and the version bump are
                // skipped.
                upgrade.VersionFour();
                db.execSQL("ALTER TABLE UserProfile ADD COLUMN Balance INTEGER");
                db.execSQL("ALTER TABLE FantasyLibrary ADD COLUMN FL_LastModified DATETIME");
                db.setVersion(6);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (db.getVersion() <= 6) {
            try {
                db.execSQL("ALTER TABLE ContactProfile ADD COLUMN CP_Gender INTEGER");
                db.setVersion(7);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (db.getVersion() <= 7) {
            try {
                db.execSQL("ALTER TABLE ContactProfile ADD COLUMN CP_PhotoUrl TEXT");
                db.setVersion(8);
            } catch (Exception e) {
            }
        }

        if (db.getVersion() <= 8) {
            try {
                db.execSQL("ALTER TABLE ContactProfile ADD COLUMN CP_IsBot INTEGER");
                db.execSQL("ALTER TABLE ContactProfile ADD COLUMN CP_Timestamp TEXT");
                db.setVersion(9);
            } catch (Exception e) {
            }
        }

        if (db.getVersion() <= 9) {
            try {
                db.execSQL("ALTER TABLE MyTunes ADD COLUMN ET_DateReleased INTEGER");
                db.execSQL("ALTER TABLE FantasyLibrary ADD COLUMN FL_DateReleased INTEGER");
                db.execSQL("DROP TABLE IF EXISTS EaseTunes");
                db.setVersion(10);
            } catch (Exception e) {
            }
        }

        if (db.getVersion() <= 10) {
            try {
                db.execSQL("ALTER TABLE MyTunes ADD COLUMN ET_IsPremiumDownload INTEGER");
                // Fills the new column for rows that already exist.
                db.execSQL("Update MyTunes Set ET_IsPremiumDownload = '0'");
                db.execSQL("ALTER TABLE UserProfile ADD COLUMN IsPremium INTEGER");
                db.execSQL("ALTER TABLE UserProfile ADD COLUMN SubscriptionExpiryDate DATETIME");
                db.setVersion(11);
            } catch (Exception e) {
            }
        }

    }

    public void deleteDatabase() {
        // Removes the file through Context; the static connection and the IsDBExist and ProcessDB
        // flags are not changed here.
        context.deleteDatabase(DATABASE_NAME);
    }

    public int GetVersion() {
        if (db == null) {
            // Opens the connection lazily when no connection has been made yet.
            InitDB();
        }
        return db.getVersion();
    }

    // ---open a database---
    public static synchronized void Open() {
        // Does nothing when no connection has been made yet or when it is already open, so only a
        // closed handle is reopened; open errors are swallowed.
        if (db == null || db == null) {
            return;
        }
        if (db.isOpen()) {
            return;
        }
        try {
            db = SQLiteDatabase.openDatabase(DB_PATH, msKunci, null, SQLiteDatabase
                    .OPEN_READWRITE);
        } catch (Exception ex) {
        }
    }

    // ---closes a database---
    public static synchronized void Close() {
        if (db != null && db != null) {
            if (db.isOpen()) db.close();
        }
    }

    /**
     * Closes and reopens the shared connection; any error is ignored.
     */
    public static synchronized void Refresh() {
        try {
            Close();
            Open();
        } catch (Exception ex) {
        }
    }

    // ---execute a Straight SQL Query (SELECT)---
    public Cursor QuerySQL(String query) {
        // Returns null when the query fails, after logging it; a cursor that is returned must be
        // closed by the caller.
        Open();
        net.sqlcipher.Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
        } catch (Exception ex) {
            VibeLog.e("DB-QuerySQL", ex);
        }
        return cursor;

    }

    // ---execute a Straight SQL--
    public void ExecSQL(String query) {
        Open();
        try {
            // Errors are logged and not rethrown, so the caller cannot tell whether the statement
            // ran.
            db.execSQL(query);
        } catch (Exception ex) {
            VibeLog.e("DB-ExecSQL", ex);
        }

    }

    public long Insert(String TableName, ContentValues cv) {
        Open();
        // Returns the new row id; insert errors propagate as exceptions, unlike ExecSQL.
        return db.insertOrThrow(TableName, null, cv);
    }

    /**
     * last_insert_rowid() reports the last insert on this connection, which all methods share. The
     * result is 0 when no row comes back, and the long id is read as an int.
     */
    public int getLastInsertRowID() {
        int iResult = 0;
        Open();
        Cursor cursor = db.rawQuery("SELECT last_insert_rowid() AS LAST_ID;", null);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                iResult = cursor.getInt(cursor.getColumnIndexOrThrow("LAST_ID"));
            }
            cursor.close();
        }

        return iResult;
    }

    public boolean IsColumnExist(String TableName, String ColumnName) {
        try {
            Open();
            // LIMIT 0 fetches no rows but still exposes the column names. TableName is joined
            // straight into the SQL, so it must be a plain table name; any failure, such as a
            // missing table, ends in false.
            net.sqlcipher.Cursor transCursor = db.rawQuery("SELECT * FROM " + TableName + " LIMIT 0", null);
            int index = transCursor.getColumnIndex(ColumnName);
            transCursor.close();
            if (index != -1) {
                return true;
            }
        } catch (Exception ex) {
        }

        return false;
    }

}
