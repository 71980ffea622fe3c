package com.lab.collection;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store for log rows, using the column names defined below. _ID comes from BaseColumns.
 */
public class LogEntryStorage implements BaseColumns{

    public LogEntryStorage(Context context) {
        helper = new LogDbHelper(context);
    }
    
    /**
     * The ContentValues put nothing from the LogEntry into the row; the return value is the new
     * row id, or -1 if the insert fails.
     */
    public long insert(LogEntry log) {
        // Gets the data repository in write mode
        SQLiteDatabase db = helper.getWritableDatabase();
        // Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insert(TABLE_NAME, null, values);
        return newRowId;
    }

    public List<LogEntry> find() {
        // Gets the data repository in read mode
        SQLiteDatabase db = helper.getReadableDatabase();
        // Define a projection that specifies which columns from the database
        // you will actually use after this query.
        String[] projection = {
            _ID,
            COLUMN_NAME_UUID,
            COLUMN_NAME_STARTTIME,
            COLUMN_NAME_ENDTIME,
            COLUMN_NAME_DURATION,
            COLUMN_NAME_APP_ID,
            COLUMN_NAME_ACTION_ID,
            COLUMN_NAME_RESOURCE_ID,
            COLUMN_NAME_TYPE
            };

        // How you want the results sorted in the resulting Cursor
        String sortOrder =_ID + " DESC";
        
        // Rows come back newest first because sorting is by descending _ID.
        Cursor cursor = db.query(TABLE_NAME, projection, null, null, null, null, sortOrder);

        // Move to the first row, then read rows until the cursor
        // is past the last one
        cursor.moveToFirst();
        List<LogEntry> loglist = new ArrayList<LogEntry>();
        // An empty table leaves the cursor already after the last row, so the list stays empty.
        while (!cursor.isAfterLast()) {
            loglist.add(createLogEntry(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return loglist;      
    }
    
    /**
     * Null selection and arguments delete every row in the table.
     */
    public void delete() {
        // Gets the data repository in write mode
        SQLiteDatabase db = helper.getWritableDatabase();
        // Define 'where' part of query.
        String selection = null;
        // Specify arguments in placeholder order.
        String[] selectionArgs = null;
        // Issue SQL statement.
        db.delete(TABLE_NAME, selection, selectionArgs);
    }

    /**
     * Currently returns null, so find yields one null element per row.
     */
    private LogEntry createLogEntry(Cursor cursor) {
        return null;
    }

    LogDbHelper helper;
    
    
    public static final String TABLE_NAME = "logentry";
    public static final String COLUMN_NAME_UUID = "UUID";
    public static final String COLUMN_NAME_STARTTIME = "starttime";
    public static final String COLUMN_NAME_ENDTIME = "endtime";
    public static final String COLUMN_NAME_DURATION = "duration";
    public static final String COLUMN_NAME_APP_ID = "app_id";
    public static final String COLUMN_NAME_ACTION_ID = "action_id";
    public static final String COLUMN_NAME_RESOURCE_ID = "resource_id";
    public static final String COLUMN_NAME_TYPE = "type";

}
