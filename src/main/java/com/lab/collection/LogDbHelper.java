/*
 * Creates and versions the SQLite file that holds log entries. The helper opens it by name and
 * version and builds the logentry table on first open. When the stored version differs from the
 * one given here, it rebuilds the table. Column names come from LogEntryStorage, so both classes
 * share one schema.
 */
package com.lab.collection;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the schema of the log database: the logentry table that LogEntryStorage reads and writes.
 */
class LogDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "LogEntry.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * _ID autoincrements, so SQLite never reuses a deleted row's id. The times and duration are
     * INTEGER columns; the ids and type are TEXT.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + LogEntryStorage.TABLE_NAME + " ("
            + LogEntryStorage._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + LogEntryStorage.COLUMN_NAME_UUID + " TEXT, "
            + LogEntryStorage.COLUMN_NAME_STARTTIME + " INTEGER, "
            + LogEntryStorage.COLUMN_NAME_ENDTIME + " INTEGER, "
            + LogEntryStorage.COLUMN_NAME_DURATION + " INTEGER, "
            + LogEntryStorage.COLUMN_NAME_APP_ID + " TEXT, "
            + LogEntryStorage.COLUMN_NAME_ACTION_ID + " TEXT, "
            + LogEntryStorage.COLUMN_NAME_RESOURCE_ID + " TEXT, "
            + LogEntryStorage.COLUMN_NAME_TYPE + " TEXT)";

    LogDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table with all its rows, then recreates it empty through
        // onCreate.
        db.execSQL("DROP TABLE IF EXISTS " + LogEntryStorage.TABLE_NAME);
        onCreate(db);
    }
}
