// Stand-in for SQLCipher: the served library carries only Android-device native libraries, which
// the JVM cannot load. This one hands on to android.database.sqlite.SQLiteDatabase and cannot
// decrypt: opening with a key fails as SQLCipher fails on a plain file, so callers fall back to
// the unkeyed open. A test may mark a plain file as encrypted: then only a keyed open reads it.
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.util.HashSet;
import java.util.Set;

public final class SQLiteDatabase {
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
    public static final int NO_LOCALIZED_COLLATORS = android.database.sqlite.SQLiteDatabase.NO_LOCALIZED_COLLATORS;

    private static final Set<String> encryptedForTest = new HashSet<>();

    /** For tests only: the file at this path stands for an encrypted one. */
    public static void markEncryptedForTest(String path) {
        encryptedForTest.add(path);
    }

    public static void clearEncryptedForTest() {
        encryptedForTest.clear();
    }

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    /**
     * Empty here, whereas SQLCipher loads its native libraries in this call.
     */
    public static void loadLibs(Context context) {}

    public static SQLiteDatabase openDatabase(String path, String key,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags) {
        return openDatabase(path, key, factory, flags, null);
    }

    public static SQLiteDatabase openDatabase(String path, String key,
            android.database.sqlite.SQLiteDatabase.CursorFactory factory, int flags, SQLiteDatabaseHook hook) {
        // As in SQLCipher, an empty key counts as no key and opens the file unencrypted.
        boolean keyed = key != null && !key.isEmpty();
        if (keyed != encryptedForTest.contains(path)) {
            throw new SQLiteException("file is not a database");
        }
        SQLiteDatabase database = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, factory, flags));
        // SQLCipher reads the file as it opens it, so a file that is not a database fails here
        try {
            android.database.DatabaseUtils.longForQuery(database.db, "select count(*) from sqlite_master", null);
        } catch (RuntimeException e) {
            database.close();
            throw e;
        }
        if (keyed && hook != null) {
            hook.preKey(database);
            hook.postKey(database);
        }
        return database;
    }

    public void rawExecSQL(String sql) {
        db.execSQL(sql);
    }

    public Cursor rawQuery(String sql, String[] args) {
        return db.rawQuery(sql, args);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public boolean isOpen() {
        return db.isOpen();
    }

    public void close() {
        db.close();
    }
}
