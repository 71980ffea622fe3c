/*
 * Holds shared constants: activity index codes, layout sizes and flags, Intent extra keys, JSON
 * field names and a status value, broadcast action strings, answer-type codes, button action
 * codes, and SharedPreferences names and keys. It has no behaviour of its own. Taking a key from
 * one constant keeps the writer and the reader of an Intent, broadcast or preference on the same
 * string.
 */
package com.zalvibex.prova.globalparams;

public class AppContants {
	// Activity Index
	public static final int ACTIVITY_INDEX_PDF = 4001;
	/**
	 * The four activity indexes run from 4001 to 4004 and stay distinct, so each can be told apart
	 * when read back.
	 */
	public static final int ACTIVITY_INDEX_SINGLE = 4002;
	public static final int ACTIVITY_INDEX_PDF_WRONG = 4003;
	public static final int ACTIVITY_INDEX_SINGLE_WRONG = 4004;

	public static final int REQUEST_COUNT = 20;

	// Size
	public static final int BUFF_BYTE_SIZE = 1024;
	public static final int COLUMN_NUM_SINGLE = 1;
	public static final int COLUMN_NUM_DOUBLE = 2;
	public static final int ROW_NUM_SINGLE = 5;
	public static final int ROW_NUM_DOUBLE = 4;
	public static final int ANSWER_BLOCK_WIDTH = 70;
	/**
	 * Each boolean pair names the two values of one flag, so a single boolean selects one- or
	 * two-column layout, popular or not, challenge or not.
	 */
	public static final boolean IS_SINGLE_COLUMN = true;
	public static final boolean IS_DOUBLE_COLUMN = false;
	public static final boolean IS_POPULAR_QUESTION = true;
	public static final boolean NOT_POPULAR_QUESTION = false;
	public static final boolean IS_CHALLENGE_EXAM = true;
	public static final boolean NOT_CHALLENGE_EXAM = false;

	// ACTIVITY FLOW
	public static final String INTENT_ITEM_INFO = "itemInfo";
	public static final String INTENT_CLASS_INFO = "classinfo";

	public static final String INTENT_DATA_ACTIVITY = "activityName";
	public static final String INTENT_COURSE_ID = "courseId";
	public static final String INTENT_TEST_ID = "testId";
	public static final String INTENT_TESTED_ID = "testedId";
	public static final String INTENT_IS_CHALLENGE = "is_challenge";
	public static final String INTENT_IS_QUESTION_BASE = "isQuestonBase";
	/**
	 * The key text is readOnly although the constant is named for the user role, so code reading
	 * this extra must use the same constant rather than a literal.
	 */
	public static final String INTENT_USER_ROLE = "readOnly";

	public static final String INTENT_ACTIVITY_INDEX = "activityIndex";

	public static final String INTENT_TEST_INFO = "dataInfo";

	// Single Test
	public static final String INTENT_TEST_URL = "url";
	public static final String INTENT_SERVER_ANSWER = "serverAnswer";
	// User Name
	public static final String INTENT_USER_NAME = "userName";
	public static final String JSON_RESULT = "result";
	public static final String JSON_STATE = "state";

	public static final String STATUS_STRING_OK = "ok";
	public static final int EXAM_TYPE_SINGLE = 0;
	public static final int EXAM_TYPE_PDF = 1;

	// Broadcast const string
	public static final String BROADCAST_INTENT_MUTE_HOME_KEY = "android.intent.action.MUTE_HOME_KEY";
	public static final String BROADCAST_INTENT_UNMUTE_HOME_KEY = "android.intent.action.UNMUTE_HOME_KEY";
	public static final String BROADCAST_INTENT_MUTE_MENU_KEY = "android.intent.action.MUTE_MENU_KEY";
	public static final String BROADCAST_INTENT_UNMUTE_MENU_KEY = "android.intent.action.UNMUTE_MENU_KEY";

	public static final String ENTRY_ANSWER_TYPE_MC = "MC";
	public static final String ENTRY_ANSWER_TYPE_FB = "FB";
	public static final String ENTRY_ANSWER_TYPE_OC = "OC";

	
	// Button action
	public final static int BUTTON_ACTION_DOWNLOAD = 1;
	public final static int BUTTON_ACTION_BEGIN_TEST = 2;
	public final static int BUTTON_ACTION_WATCH_ANALYSIS = 3;
	public final static int BUTTON_ACTION_SEARCH_SURE = 4;
	
	
	/**
	 * Name of the preference file; the PREFERENCE_KEY constants below are the keys stored in it.
	 */
	public static final String PREFERENCE_NAME = "user_info";
	public static final String PREFERENCE_KEY_USERNAME = "userName";
	public static final String PREFERENCE_KEY_IMAGE = "image";
	public static final String PREFERENCE_KEY_ROLE = "role";
	public static final String PREFERENCE_KEY_PROFILE = "profile";
	public static final String PREFERENCE_KEY_FULLNAME = "fullName";
	public static final String PREFERENCE_KEY_PERMISSION = "permission";
	public static final String USER_ROLE_STUDENT = "student";
	public static final String USER_ROLE_TEACHER = "teacher";
	

}
