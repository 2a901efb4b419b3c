/*
 * Keeps a per-user cache of text blobs keyed by a type string in the SQLite table DataCache,
 * reached through the shared DBAdapter instance. Recreate must run before the other calls so that
 * the table exists. AddCache replaces any earlier row for the same type and owner, GetCache reads
 * the newest such row and parses its stored UTC date, and RemoveCache deletes it. Every query is
 * filtered by the nickname read once in the constructor, so a nickname changed later is not seen
 * by an instance that already exists.
 */
package com.elretro.ap7.dal;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.elretro.ap7.AppSettings;
import com.elretro.ap7.dto.dtoDataCache;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class dalCache {

    private final Context context;
    private DBAdapter db;
    private String msNickname;
    private final String msAmbienceSource = "elretro";

    public dalCache(Context pContext) {
        context = pContext;
        db = DBAdapter.getInstance(context);
        // Only ever used inside SQL literals, so it is kept escaped
        msNickname = sqlEscape(AppSettings.getNicknameStatic());
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String sqlEscape(String value) {
        return value == null ? null : value.replace("'", "''");
    }


    /**
     * Drops DataCache when sqlite_master lists it and then creates it empty, discarding cached
     * rows for every owner; if the lookup returns a null cursor, nothing is dropped or created.
     */
    public void Recreate() {
        Cursor myCursor = db.QuerySQL("SELECT name FROM sqlite_master WHERE type='table' AND name='DataCache';");
        if (myCursor != null) {
            if (myCursor.getCount() > 0) {
                db.ExecSQL("DROP TABLE IF EXISTS DataCache;");
            }
            myCursor.close();
            {
                String mySql = "CREATE TABLE DataCache ("
                        + "CA_ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "CA_Type TEXT NOT NULL, "
                        + "CA_Content TEXT NOT NULL, "
                        + "CA_Owner TEXT NOT NULL, "
                        + "CA_Date DATETIME NOT NULL); ";
                db.ExecSQL(mySql);
            }
        }
    }


    /**
     * Deleting before inserting keeps one row per type and owner pair. DATETIME('NOW') stores the
     * time in UTC, which GetCache parses back as UTC; a null content throws because it is escaped
     * inline.
     */
    public void AddCache(String type, String content) {
        content = content.replace("'", "''");
        type = sqlEscape(type);
        String mySql = "DELETE FROM DataCache WHERE CA_Type='" + type + "' AND CA_Owner='" + msNickname + "'";
        db.ExecSQL(mySql);

        mySql = "INSERT INTO DataCache (CA_Type, CA_Content, CA_Owner, CA_Date) " +
                "VALUES  ('" + type + "','" + content + "','" + msNickname + "', DATETIME('NOW')) ";
        db.ExecSQL(mySql);
    }


    /**
     * Returns null when no row matches; ORDER BY CA_ID desc picks the newest row if duplicates
     * exist. An empty date or one that fails to parse still yields a dtoDataCache, just with a
     * null date.
     */
    public dtoDataCache GetCache(String type) {
        dtoDataCache myResult = null;
        type = sqlEscape(type);
        String mySql = "SELECT CA_Content, CA_Date FROM DataCache WHERE CA_Type = '" + type + "' " +
                "AND CA_Owner='" + msNickname + "' ORDER BY CA_ID desc ";
        Cursor myCursor = db.QuerySQL(mySql);

        if (myCursor != null) {
            if (myCursor.getCount() > 0) {
                Date myDate = null;
                myCursor.moveToFirst();

                String myContent = myCursor.getString(myCursor.getColumnIndexOrThrow("CA_Content"));
                String myDateVal = myCursor.getString(myCursor.getColumnIndexOrThrow("CA_Date"));
                if (myDateVal.length() > 0) {
                    SimpleDateFormat myFormat = new SimpleDateFormat(AppSettings.getDBDateTimeFormat());
                    // The stored text carries no zone, so it is read as UTC to match what
                    // DATETIME('NOW') wrote.
                    myFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    try {
                        myDate = myFormat.parse(myDateVal);
                    } catch (Exception e) {
                        Log.e("Elretro Exception", "Invalid date format");
                    }
                }

                myResult = new dtoDataCache(myContent, myDate);
            }
            myCursor.close();
        }

        return myResult;
    }


    public void RemoveCache(String type) {
        type = sqlEscape(type);
        String mySql = "DELETE FROM DataCache WHERE CA_Type='" + type + "' AND CA_Owner='" + msNickname + "'";
        db.ExecSQL(mySql);
    }

}
