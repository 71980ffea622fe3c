/*
 * Defines the schema of the local "Exam.db" SQLite file and gives table and column names as
 * constants for other code to use. On a fresh install onCreate builds eight tables in their
 * version-1 form, then runs the upgrade chain from version 1 so new and old installs reach the
 * same columns. For existing files, SQLiteOpenHelper compares the stored version with
 * DATABASE_VERSION and calls onUpgrade, which applies one step method per version between the two.
 */
package com.zalvibex.prova.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "Exam.db";
	/**
	 * The version whose schema onCreate writes out; onCreate uses it as the starting point when it
	 * runs the upgrade steps.
	 */
	private static final int FIRST_DATABASE_VERSION = 1;
	/**
	 * Passed to SQLiteOpenHelper; when this is higher than the version stored in the file, the
	 * framework calls onUpgrade with both numbers.
	 */
	private static final int DATABASE_VERSION = 2;

	// for Exam_Info
	public static final String TABLE_NAME_EXAM_INFO = "exam_info";
	public static final String EXAM_INFO_COLUMN_ID = "exam_id";
	public static final String EXAM_INFO_COLUMN_NAME = "exam_name";
	public static final String EXAM_INFO_COLUMN_TIME = "time";
	/**
	 * The constant is named TYPE but the column is "is_pdf", stored as INT.
	 */
	public static final String EXAM_INFO_COLUMN_TYPE = "is_pdf";
	public static final String EXAM_INFO_COLUMN_LINK = "link";
	public static final String EXAM_INFO_COLUMN_SIZE = "size";
	public static final String EXAM_INFO_COLUMN_LASTMODIFY = "lastmodify";
	public static final String EXAM_INFO_COLUMN_EXPIRE = "expire";
	/**
	 * Stored as INT.
	 */
	public static final String EXAM_INFO_COLUMN_PUBLISH_SCORE = "publish_score";

	// for Exam_List
	public static final String TABLE_NAME_EXAM_LIST = "exam_list";
	public static final String EXAM_LIST_COLUMN_ID = "id";
	public static final String EXAM_LIST_COLUMN_NAME = "name";
	public static final String EXAM_LIST_COLUMN_DATE = "date";
	public static final String EXAM_LIST_COLUMN_SEQ_ID = "seq_id";
	public static final String EXAM_LIST_COLUMN_ASSIGN_ID = "test_assign_id";
	/**
	 * The same literal "is_challenge" is also used in exam_content_info, list_cache_finished and
	 * list_cache_checked.
	 */
	public static final String EXAM_LIST_COLUMN_IS_CHALLENGE = "is_challenge";
	public static final String EXAM_LIST_COLUMN_IS_QUESTIONBASE = "is_question_base";
	public static final String EXAM_LIST_COLUMN_COURSE_ID = "course_id";
	public static final String EXAM_LIST_COLUMN_COURSE_NAME = "course_name";

	// for Exam_Content_Info
	public static final String TABLE_NAME_EXAM_CONTENT = "exam_content_info";
	public static final String EXAM_CONTENT_COLUMN_ID = "test_id";
	/**
	 * Elapsed time is stored in a column named "time", the same literal as EXAM_INFO_COLUMN_TIME
	 * and EXAM_ENTRY_COLUMN_PAST_TIME.
	 */
	public static final String EXAM_CONTENT_COLUMN_PAST_TIME = "time";
	public static final String EXAM_CONTENT_COLUMN_DATE_START = "date_start";
	public static final String EXAM_CONTENT_COLUMN_IS_CHALLENGE = "is_challenge";

	// for Exam_Entry_Info
	public static final String TABLE_NAME_EXAM_ENTRY = "exam_entry_info";
	public static final String EXAM_ENTRY_COLUMN_ENTRY_ID = "entry_id";
	public static final String EXAM_ENTRY_COLUMN_ANSWER = "answer";
	public static final String EXAM_ENTRY_COLUMN_PAST_TIME = "time";
	public static final String EXAM_ENTRY_COLUMN_MARK_STATE = "is_marked";
	public static final String EXAM_ENTRY_COLUMN_PHOTO_STATE = "has_photo";
	/**
	 * The same literal "test_id" as EXAM_CONTENT_COLUMN_ID, in a different table.
	 */
	public static final String EXAM_ENTRY_COLUMN_ID = "test_id";

	// for Cache_unfinished_test_list

	public static final String TABLE_NAME_CACHE_UNFINISHED = "list_cache_unfinished";
	public static final String LIST_UNFINISHED_COLUMN_ID = "id";
	public static final String LIST_UNFINISHED_COLUMN_NAME = "name";
	public static final String LIST_UNFINISHED_COLUMN_DATE = "date";
	public static final String LIST_UNFINISHED_COLUMN_SEQ_ID = "seq_id";
	public static final String LIST_UNFINISHED_COLUMN_COURSE_ID = "course_id";
	public static final String LIST_UNFINISHED_COLUMN_COURSE_NAME = "course_name";
	public static final String LIST_UNFINISHED_COLUMN_ASSIGN_ID = "test_assign_id";

	// for Cache_finished_test_list

	public static final String TABLE_NAME_CACHE_FINISHED = "list_cache_finished";
	public static final String LIST_FINISHED_COLUMN_ID = "id";
	public static final String LIST_FINISHED_COLUMN_NAME = "name";
	public static final String LIST_FINISHED_COLUMN_DATE = "date";
	public static final String LIST_FINISHED_COLUMN_SEQ_ID = "seq_id";
	public static final String LIST_FINISHED_COLUMN_TESTED_ID = "tested_id";
	public static final String LIST_FINISHED_COLUMN_IS_CHALLENGE = "is_challenge";
	public static final String LIST_FINISHED_COLUMN_PUBLISH_SCORE = "publish_score";
	public static final String LIST_FINISHED_COLUMN_COURSE_ID = "course_id";
	public static final String LIST_FINISHED_COLUMN_COURSE_NAME = "course_name";

	// for Cache_checked_test_list

	public static final String TABLE_NAME_CACHE_CHECKED = "list_cache_checked";
	public static final String LIST_CHECKED_COLUMN_ID = "id";
	public static final String LIST_CHECKED_COLUMN_NAME = "name";
	public static final String LIST_CHECKED_COLUMN_DATE = "date";
	public static final String LIST_CHECKED_COLUMN_SEQ_ID = "seq_id";
	public static final String LIST_CHECKED_COLUMN_TESTED_ID = "tested_id";
	public static final String LIST_CHECKED_COLUMN_IS_CHALLENGE = "is_challenge";
	public static final String LIST_CHECKED_COLUMN_PUBLISH_SCORE = "publish_score";
	public static final String LIST_CHECKED_COLUMN_COURSE_ID = "course_id";
	public static final String LIST_CHECKED_COLUMN_COURSE_NAME = "course_name";

	/**
	 * Not part of the CREATE TABLE for list_cache_checked; updateTo2 adds it and writes the
	 * literal "have_read" instead of this constant, so the two must stay equal.
	 */
	public static final String LIST_CHECKED_COLUMN_HAVE_READ = "have_read";

	// for Cache_Classified_test_list
	public static final String TABLE_NAME_CACHE_CLASS = "list_cache_class";
	public static final String LIST_CLASS_COLUMN_ID = "id";
	public static final String LIST_CLASS_COLUMN_NAME = "name";
	public static final String LIST_CLASS_COLUMN_DATE = "date";
	public static final String LIST_CLASS_COLUMN_ASSIGN_ID = "test_assign_id";
	public static final String LIST_CLASS_COLUMN_SEQ_ID = "seq_id";
	/**
	 * Stored as INT, unlike the VARCHAR id columns in this table.
	 */
	public static final String LIST_CLASS_COLUMN_CLASSIFY_CODE = "classify";
	public static final String LIST_CLASS_COLUMN_COURSE_ID = "course_id";
	public static final String LIST_CLASS_COLUMN_COURSE_NAME = "course_name";
	/**
	 * Passes no cursor factory; the file itself is created or opened only when a readable or
	 * writable database is first requested.
	 */
	public DatabaseHelper(Context context) {

		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * SQLiteOpenHelper calls this only when the file has no tables yet, and runs it inside a
	 * transaction. Each table gets an "_id" INTEGER autoincrement primary key, and its own id
	 * columns are plain VARCHAR. Identifiers are wrapped in square brackets, which SQLite accepts
	 * as quoting.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		StringBuffer sBuffer_examInfo = new StringBuffer();
		StringBuffer sBuffer_examList = new StringBuffer();
		// Each CREATE TABLE is built piece by piece; every column except the last ends with a
		// comma, and the last one closes the parenthesis.
		sBuffer_examInfo.append("CREATE TABLE [" + TABLE_NAME_EXAM_INFO + "] (");
		sBuffer_examInfo.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
		sBuffer_examInfo.append("[" + EXAM_INFO_COLUMN_ID + "]" + " VARCHAR,");
		sBuffer_examInfo.append("[" + EXAM_INFO_COLUMN_NAME + "]" + " VARCHAR,");
		sBuffer_examInfo.append("[" + EXAM_INFO_COLUMN_TIME + "]" + " INT,");
		sBuffer_examInfo.append("[" + EXAM_INFO_COLUMN_TYPE + "] INT,");
		sBuffer_examInfo.append("[" + EXAM_INFO_COLUMN_LINK + "] VARCHAR,");
		sBuffer_examInfo.append("[" + EXAM_INFO_COLUMN_SIZE + "] VARCHAR,");
		sBuffer_examInfo.append("[" + EXAM_INFO_COLUMN_LASTMODIFY
				+ "] VARCHAR,");
		sBuffer_examInfo.append("[" + EXAM_INFO_COLUMN_EXPIRE + "] INT,");
		sBuffer_examInfo.append("[" + EXAM_INFO_COLUMN_PUBLISH_SCORE
				+ "] INT)");

		// Statements run in order; if any one throws, creation stops there and the framework's
		// transaction around onCreate is rolled back.
		db.execSQL(sBuffer_examInfo.toString());

		sBuffer_examList.append("CREATE TABLE [" + TABLE_NAME_EXAM_LIST + "] (");
		sBuffer_examList.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
		sBuffer_examList.append("[" + EXAM_LIST_COLUMN_ID + "]" + " VARCHAR,");
		sBuffer_examList.append("[" + EXAM_LIST_COLUMN_NAME + "]" + " VARCHAR,");
		sBuffer_examList.append("[" + EXAM_LIST_COLUMN_DATE + "] VARCHAR,");
		sBuffer_examList.append("[" + EXAM_LIST_COLUMN_SEQ_ID + "] VARCHAR,");
		sBuffer_examList.append("[" + EXAM_LIST_COLUMN_ASSIGN_ID
				+ "] VARCHAR,");
		sBuffer_examList.append("[" + EXAM_LIST_COLUMN_IS_CHALLENGE
				+ "] INT,");
		// The last three exam_list columns are added in one append, and the closing ")" ends the
		// statement.
		sBuffer_examList.append("[" + EXAM_LIST_COLUMN_IS_QUESTIONBASE
				+ "] INT," + "[" + EXAM_LIST_COLUMN_COURSE_ID + "] VARCHAR,"
				+ "[" + EXAM_LIST_COLUMN_COURSE_NAME + "] VARCHAR)");
		db.execSQL(sBuffer_examList.toString());

		StringBuffer sBuffer_examContent = new StringBuffer();
		StringBuffer sBuffer_examEntry = new StringBuffer();

		sBuffer_examContent.append("CREATE TABLE [" + TABLE_NAME_EXAM_CONTENT
				+ "] (");
		sBuffer_examContent.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
		sBuffer_examContent.append("[" + EXAM_CONTENT_COLUMN_ID + "]"
				+ " VARCHAR,");
		sBuffer_examContent.append("[" + EXAM_CONTENT_COLUMN_DATE_START
				+ "]" + " VARCHAR,");
		sBuffer_examContent.append("[" + EXAM_CONTENT_COLUMN_IS_CHALLENGE
				+ "] INT,");
		// The elapsed time column is declared last here, although its constant comes second in the
		// list of constants.
		sBuffer_examContent.append("[" + EXAM_CONTENT_COLUMN_PAST_TIME
				+ "] INT)");

		db.execSQL(sBuffer_examContent.toString());

		sBuffer_examEntry.append("CREATE TABLE [" + TABLE_NAME_EXAM_ENTRY
				+ "] (");
		sBuffer_examEntry.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
		sBuffer_examEntry.append("[" + EXAM_ENTRY_COLUMN_ID + "]"
				+ " VARCHAR,");
		sBuffer_examEntry.append("[" + EXAM_ENTRY_COLUMN_ENTRY_ID + "]"
				+ " VARCHAR,");
		sBuffer_examEntry.append("[" + EXAM_ENTRY_COLUMN_ANSWER + "]"
				+ " VARCHAR,");
		sBuffer_examEntry.append("[" + EXAM_ENTRY_COLUMN_PAST_TIME + "]"
				+ " INT,");
		sBuffer_examEntry.append("[" + EXAM_ENTRY_COLUMN_PHOTO_STATE
				+ "] INT,");
		sBuffer_examEntry.append("[" + EXAM_ENTRY_COLUMN_MARK_STATE
				+ "] INT)");

		db.execSQL(sBuffer_examEntry.toString());

		// list cache table
		StringBuffer sBuffer_listUnfinished = new StringBuffer();
		StringBuffer sBuffer_listFinished = new StringBuffer();
		StringBuffer sBuffer_listClass = new StringBuffer();
		StringBuffer sBuffer_listChecked = new StringBuffer();

		// The three list caches that follow share the id, name, date, seq_id and course columns;
		// only the unfinished list has test_assign_id instead of tested_id.
		sBuffer_listUnfinished.append("CREATE TABLE [" + TABLE_NAME_CACHE_UNFINISHED
				+ "] (");
		sBuffer_listUnfinished.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
		sBuffer_listUnfinished.append("[" + LIST_UNFINISHED_COLUMN_ID + "]"
				+ " VARCHAR,");
		sBuffer_listUnfinished.append("[" + LIST_UNFINISHED_COLUMN_NAME + "]"
				+ " VARCHAR,");
		sBuffer_listUnfinished.append("[" + LIST_UNFINISHED_COLUMN_DATE + "]"
				+ " VARCHAR,");
		sBuffer_listUnfinished.append("[" + LIST_UNFINISHED_COLUMN_SEQ_ID
				+ "] VARCHAR,");
		sBuffer_listUnfinished.append("[" + LIST_UNFINISHED_COLUMN_ASSIGN_ID
				+ "] VARCHAR,");
		sBuffer_listUnfinished.append("[" + LIST_UNFINISHED_COLUMN_COURSE_ID
				+ "] VARCHAR,");
		sBuffer_listUnfinished.append("[" + LIST_UNFINISHED_COLUMN_COURSE_NAME
				+ "] VARCHAR)");

		db.execSQL(sBuffer_listUnfinished.toString());

		sBuffer_listFinished.append("CREATE TABLE [" + TABLE_NAME_CACHE_FINISHED
				+ "] (");
		sBuffer_listFinished.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
		sBuffer_listFinished.append("[" + LIST_FINISHED_COLUMN_ID + "]"
				+ " VARCHAR,");
		sBuffer_listFinished.append("[" + LIST_FINISHED_COLUMN_NAME + "]"
				+ " VARCHAR,");
		sBuffer_listFinished.append("[" + LIST_FINISHED_COLUMN_DATE + "]"
				+ " VARCHAR,");
		sBuffer_listFinished.append("[" + LIST_FINISHED_COLUMN_SEQ_ID
				+ "] VARCHAR,");
		sBuffer_listFinished.append("[" + LIST_FINISHED_COLUMN_TESTED_ID
				+ "] VARCHAR,");
		sBuffer_listFinished.append("[" + LIST_FINISHED_COLUMN_IS_CHALLENGE
				+ "] INT,");
		// The trailing columns are added in one append; the ")" after course_name ends the
		// statement.
		sBuffer_listFinished.append("[" + LIST_FINISHED_COLUMN_PUBLISH_SCORE
				+ "] INT," + "[" + LIST_FINISHED_COLUMN_COURSE_ID
				+ "] VARCHAR," + "[" + LIST_FINISHED_COLUMN_COURSE_NAME
				+ "] VARCHAR)");

		db.execSQL(sBuffer_listFinished.toString());

		sBuffer_listChecked.append("CREATE TABLE [" + TABLE_NAME_CACHE_CHECKED
				+ "] (");
		sBuffer_listChecked.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
		sBuffer_listChecked.append("[" + LIST_CHECKED_COLUMN_ID + "]"
				+ " VARCHAR,");
		sBuffer_listChecked.append("[" + LIST_CHECKED_COLUMN_NAME + "]"
				+ " VARCHAR,");
		sBuffer_listChecked.append("[" + LIST_CHECKED_COLUMN_DATE + "]"
				+ " VARCHAR,");
		sBuffer_listChecked.append("[" + LIST_CHECKED_COLUMN_SEQ_ID
				+ "] VARCHAR,");
		sBuffer_listChecked.append("[" + LIST_CHECKED_COLUMN_TESTED_ID
				+ "] VARCHAR,");
		sBuffer_listChecked.append("[" + LIST_CHECKED_COLUMN_IS_CHALLENGE
				+ "] INT,");
		// This leaves out have_read, which the upgrade step below adds.
		sBuffer_listChecked.append("[" + LIST_CHECKED_COLUMN_PUBLISH_SCORE
				+ "] INT," + "[" + LIST_CHECKED_COLUMN_COURSE_ID + "] VARCHAR,"
				+ "[" + LIST_CHECKED_COLUMN_COURSE_NAME + "] VARCHAR)");

		db.execSQL(sBuffer_listChecked.toString());

		// The classified list is created last, although deleteAllDatas clears it before the
		// checked list; table order does not matter here because there are no foreign keys.
		sBuffer_listClass.append("CREATE TABLE [" + TABLE_NAME_CACHE_CLASS + "] (");
		sBuffer_listClass.append("[_id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, ");
		sBuffer_listClass.append("[" + LIST_CLASS_COLUMN_ID + "]" + " VARCHAR,");
		sBuffer_listClass.append("[" + LIST_CLASS_COLUMN_NAME + "]" + " VARCHAR,");
		sBuffer_listClass.append("[" + LIST_CLASS_COLUMN_DATE + "]" + " VARCHAR,");
		sBuffer_listClass.append("[" + LIST_CLASS_COLUMN_ASSIGN_ID + "] VARCHAR,");
		sBuffer_listClass.append("[" + LIST_CLASS_COLUMN_SEQ_ID + "] VARCHAR,");
		sBuffer_listClass.append("[" + LIST_CLASS_COLUMN_CLASSIFY_CODE + "] INT,");
		sBuffer_listClass.append("[" + LIST_CLASS_COLUMN_COURSE_ID	+ "] VARCHAR,");
		sBuffer_listClass.append("[" + LIST_CLASS_COLUMN_COURSE_NAME + "] VARCHAR)");

		db.execSQL(sBuffer_listClass.toString());

		// Replays every step from version 1 to DATABASE_VERSION, so a fresh install with
		// DATABASE_VERSION = 2 also gets have_read, just like a file upgraded from version 1.
		onUpgrade(db, FIRST_DATABASE_VERSION, DATABASE_VERSION);
	}

	/**
	 * Runs one step for each version from oldVersion up to newVersion minus one. For example, with
	 * old = 1 and new = 2, i = 1 calls updateTo2 and the loop stops. If the target were 3, a
	 * version-1 file would run updateTo2 and then updateTo3, and a version-2 file only updateTo3.
	 * Values of i that have no case do nothing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (int i = oldVersion; i < newVersion; i = i + 1) {
			switch (i) {
			case FIRST_DATABASE_VERSION:
				updateTo2(db);
				break;
			case 2:
				updateTo3(db);
				break;
			}
		}
	}

	/**
	 * Adds have_read to the checked list cache; because of DEFAULT 1, rows already in the table
	 * read 1 after the change.
	 */
	private void updateTo2(SQLiteDatabase db) {
		String sqlStr;
		sqlStr = "ALTER TABLE " + TABLE_NAME_CACHE_CHECKED
				+ " ADD COLUMN have_read INT DEFAULT 1";
		db.execSQL(sqlStr);
	}

	/**
	 * Handles the step from version 2 to 3; its body changes nothing in the schema.
	 */
	private void updateTo3(SQLiteDatabase db) {
	}
}
