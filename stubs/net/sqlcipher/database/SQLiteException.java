// Stand-in for net.sqlcipher.database.SQLiteException (SQLCipher for Android). The served SQLCipher
// needs its native library, which loads on Android only.
package net.sqlcipher.database;

import android.database.SQLException;

public class SQLiteException extends SQLException {

    public SQLiteException(String error, Throwable cause) {
        super(error, cause);
    }
}
