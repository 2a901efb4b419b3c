// Stand-in for net.sqlcipher.Cursor (SQLCipher for Android). The served SQLCipher needs its native
// library, which loads on Android only; this stand-in is a plain android.database.Cursor.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
