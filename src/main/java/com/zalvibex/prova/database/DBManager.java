/*
 * Gives the whole process one shared gateway to the exam database built by DatabaseHelper. Each
 * write (insert, update, delete or clearing every table) takes the same lock, opens the database,
 * runs inside a transaction, then ends the transaction and closes the database in a finally block.
 * Queries take the lock only to open the database and start the raw query, and return the live
 * cursor to the caller.
 */
package com.zalvibex.prova.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DBManager {

	public static final String TAG = "DBManager";
	/**
	 * The single instance, created on first request and kept for the life of the process.
	 */
	private static DBManager dbManager;

	private DatabaseHelper helper;
	private SQLiteDatabase db;
	/**
	 * Guards each open, work, close sequence, so one thread's closeDB cannot drop db while another
	 * thread is still using it.
	 */
	private Object mLockObject;

	private DBManager(Context context) {
		helper = new DatabaseHelper(context);
		mLockObject = new Object();
	}
	
	/**
	 * Synchronized on the class, so two threads cannot create two instances; only the first
	 * caller's context is used, and later contexts are ignored.
	 */
	public synchronized static DBManager getInstanceDbManager(Context context) {
		if (dbManager == null){
			dbManager = new DBManager(context);
		}	
		return dbManager;
	}

	/**
	 * Clearing db means any use of it after close and before the next openDB fails with a
	 * NullPointerException rather than using a closed handle.
	 */
	private synchronized void closeDB() {
		db.close();
		db = null;
	}
	
	private synchronized void openDB() {
		db = helper.getWritableDatabase();
	}
	
	/**
	 * 新增一筆 record
	 * @param table
	 * @param values
	 */
	public void insertData(String table, ContentValues values) {

		synchronized (mLockObject) {
			openDB();
			db.beginTransaction();
			try {
				db.insert(table, null, values);
				db.setTransactionSuccessful();
			} finally {
				// Ending the transaction and closing run even if the statement throws, so the lock
				// is always released with the database closed.
				db.endTransaction();
				closeDB();
			}
		}

	}

	/**
	 * 更新一筆 record
	 * @param table
	 * @param values
	 * @param whereClause
	 * @param whereArgs
	 */
	public void updateData(String table, ContentValues values,
			String whereClause, String[] whereArgs) {

		synchronized (mLockObject) {
			openDB();
			db.beginTransaction();
			try {
				db.update(table, values, whereClause, whereArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				closeDB();
			}
		}

	}

	/**
	 * 刪除一row
	 * @param table
	 * @param whereClause
	 * @param whereArgs
	 */
	public void deleteData(String table, String whereClause, String[] whereArgs) {

		synchronized (mLockObject) {
			openDB();
			db.beginTransaction();
			try {
				db.delete(table, whereClause,
						whereArgs);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				closeDB();
			}
		}

	}
	
	/**
	 * 查詢data
	 * @param sql
	 * @return
	 */
	public Cursor queryData(String sql) {
		Cursor c;

		synchronized (mLockObject) {
			openDB();
			// The database is left open here because the returned cursor reads its rows from it
			// after the lock is released.
			c = db.rawQuery(sql, null);
		}
		return c;
	}
	
	/**
	 * 清空所有table內容
	 */
	public void deleteAllDatas(){
		
		// All eight tables are cleared in one transaction, so if any delete throws, the whole
		// clear is rolled back.
		synchronized (mLockObject) {
			openDB();
			db.beginTransaction();
			try {
				db.delete(DatabaseHelper.TABLE_NAME_EXAM_CONTENT, null,
						null);
				db.delete(DatabaseHelper.TABLE_NAME_EXAM_LIST, null, null);
				db.delete(DatabaseHelper.TABLE_NAME_EXAM_INFO, null, null);
				db.delete(DatabaseHelper.TABLE_NAME_EXAM_ENTRY, null,
						null);
				db.delete(DatabaseHelper.TABLE_NAME_CACHE_UNFINISHED, null,
						null);
				db.delete(DatabaseHelper.TABLE_NAME_CACHE_FINISHED, null,
						null);
				db.delete(DatabaseHelper.TABLE_NAME_CACHE_CLASS, null,
						null);
				db.delete(
						DatabaseHelper.TABLE_NAME_CACHE_CHECKED, null, null);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				closeDB();
			}
		}
	}
	
	
}
