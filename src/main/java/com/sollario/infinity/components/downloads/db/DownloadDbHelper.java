/*
 * SQLite helper for one table named entry, mapping a download id to a file name, a URI and an
 * integer status. Rows are written and deleted by id, and any change of schema version drops and
 * recreates the table.
 */
package com.sollario.infinity.components.downloads.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DownloadDbHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "DownloadEntries.db";
    private static final String TYPE_TEXT = " TEXT";
    private static final String TYPE_INT = " INTEGER";
    private static final String COMMA_SEP = ",";
    /**
     * _id is declared INTEGER PRIMARY KEY, which in SQLite makes it an alias for the rowid.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + "entry" + " (" +
                    "_id" + " INTEGER PRIMARY KEY," +
                    "fileName" + TYPE_TEXT + COMMA_SEP +
                    "uri" + TYPE_TEXT + COMMA_SEP +
                    "status" +  TYPE_INT + " )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + "entry";

    public DownloadDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade policy: discard the data and start over
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    /**
     * SQLiteOpenHelper throws on a downgrade by default; this override drops and recreates the
     * table instead, just as an upgrade does.
     */
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * CONFLICT_REPLACE makes a second save with the same id overwrite the existing row. The
     * "fileName" null-column hack matters only for empty values, and here all four columns are
     * always set. On an exception the write is lost and only logged.
     */
    public synchronized void savedDownloadEntry(long downloadID, String uri, String filename, int state) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                ContentValues values = new ContentValues();
                values.put("_id", downloadID);
                values.put("uri", uri);
                values.put("fileName", filename);
                values.put("status", state);
                db.insertWithOnConflict("entry", "fileName", values, SQLiteDatabase.CONFLICT_REPLACE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public synchronized void deleteDownloadEntry(long downloadID) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            if (db != null) {
                // The argument is the decimal id, which contains no % or _ wildcards, so LIKE
                // matches only that exact id.
                String where = "_id" + " LIKE ?";
                String[] whereArgs = { String.valueOf(downloadID) };
                db.delete("entry", where, whereArgs);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
