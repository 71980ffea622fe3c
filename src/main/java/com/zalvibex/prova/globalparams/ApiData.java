/*
 * Turns an integer endpoint ID into a full request URL by joining a cached host URL with a
 * relative path. getApiString fills the shared static apiArray on its first call, then resolves
 * hostUrl once. In debuggable builds it reads the AppConfig "practice" host and falls back to the
 * HOST_URL string resource when that lookup throws or yields a blank value; in other builds it
 * reads the resource directly. Both statics persist for the process, so later calls only do the
 * lookup and the concatenation.
 */
package com.zalvibex.prova.globalparams;

import android.content.Context;
import android.util.SparseArray;

import com.zalvibex.learnmode.config.client.AppConfig;
import com.zalvibex.learnmode.config.client.ConfigInfoMissException;
import com.zalvibex.prova.R;

/**
 * URL
 */
public class ApiData {
	/**
	 * Endpoint IDs used as SparseArray keys; they run from 10 to 45 with no gaps and each is
	 * registered exactly once in initApiArray, so a new endpoint needs both a constant here and a
	 * put there.
	 */
	public final static int LOGIN = 10;
	public final static int ANSWER = 11;
	public final static int COURSE_LIST = 12;
	public final static int COURSE_TEST_LIST_STUDENT = 13;
	public final static int COURSE_TEST_LIST_TEACHER = 14;
	public final static int EXAM_INFO = 15;
	public final static int HANDIN = 16;
	public final static int QUESTION_BASE = 17;
	public final static int QUESTION_CONDITION = 18;
	public final static int TEST_ASSIGN = 19;
	public final static int TEST_ASSIGN_COUNT = 20;
	public final static int TEST_CONDITION = 21;
	public final static int TEST_LIST = 22;
	public final static int TEST_RANK = 23;
	public final static int TEST_TYPE = 24;
	public final static int TESTED_HAVE_READ = 25;
	public final static int TESTED_LIST = 26;
	public final static int TESTED_LIST_COUNT = 27;
	public final static int TEST_HISTORY = 28;
	public final static int ADD_DOWNLOADS = 29;
	public final static int VALIDATE_JOIN = 30;
	public final static int GET_USER_DATA = 31;
	public final static int SET_USER_DATA = 32;
	public static final int SET_GUESTUSER_DATA = 33;
	public static final int GET_ALL_COUNTIES = 34;
	public static final int GET_ALL_DISTRICT = 35;
	public static final int GET_ALL_SCHOOL = 36;
	public static final int COURSE_HOMEWORK_LIST_STUDENT = 37;
	public static final int COURSE_HOMEWORK_LIST_TEACHER = 38;
	public static final int GET_HOMEWORKHANDINDATA = 39;
	public static final int GET_TEACHERHOMEWORKHANDIN = 40 ;
	public static final int GET_HOMEWORKEXAMPLEPATH = 41;
	public static final int GET_STUDENTDOWNLOADHANDINHOMEWORK = 42;
	public final static  int GET_HOMEWORK_COURSE_CHACPTERID = 43 ;
	public final static int GET_HOMEWORK_UPLOAD = 44;
	public final static int TEST_ANSWER_TYPE = 45;

	/**
	 * Built lazily by getApiString and stays null until the first URL request.
	 */
	private static SparseArray<String> apiArray = null;
	public static String UserEmail = "";

	/**
	 * Cached host prefix; once non-null it is never resolved again, so it has to be set back to
	 * null before getApiString will read the configuration again.
	 */
	public static String hostUrl = null;

	private static final String apiStr_login = "/api/my/profile";
	private static final String apiStr_answer = "/api/test/answer";
	private static final String apiStr_course_list = "/api/my/course/ongoing";
	/**
	 * The student and teacher course-test IDs map to the same path, as do other pairs below
	 * (question base and condition, test condition and list, the two homework lists, and HANDIN
	 * with TESTED_LIST), so those IDs yield identical URLs.
	 */
	private static final String apiStr_course_test_list_student = "/api/my/course/test";
	private static final String apiStr_course_test_list_teacher = "/api/my/course/test";
	/**
	 * Ends in a slash, like the tested-have-read and add-downloads paths, so anything a caller
	 * appends becomes a further path segment.
	 */
	private static final String apiStr_exam_info = "/api/test/";
	private static final String apiStr_handin = "/api/test/tested";
	private static final String apiStr_question_base = "/api/test/self_challenge/question";
	private static final String apiStr_question_condition = "/api/test/self_challenge/question";
	private static final String apiStr_test_assign = "/api/test/test_assign";
	private static final String apiStr_test_assign_count = "/api/test/test_assign/count";
	private static final String apiStr_test_condition = "/api/test/self_challenge/test";
	private static final String apiStr_test_list = "/api/test/self_challenge/test";
	private static final String apiStr_test_rank = "/api/test/self_challenge/rank";
	private static final String apiStr_test_type = "/api/test/self_challenge";
	private static final String apiStr_test_history = "/api/test/self_challenge/tested";
	private static final String apiStr_tested_have_read = "/api/test/tested/";
	private static final String apiStr_tested_list = "/api/test/tested";
	private static final String apiStr_tested_list_count = "/api/test/tested/count";
	
	private static final String apiStr_validate_join = "/api/my/validate_join_course/Check_Course_Id_and_Join";
	private static final String apiStr_add_downloads = "/api/test/add_downloads/";
	private static final String apiStr_get_user_data = "/api/personal_setting/get_user_data";
	private static final String apiStr_set_user_data = "/api/personal_setting/set_user_data";
	private static final String apiStr_set_guestuser_data = "/api/personal_setting/set_Guestuser_data";
	private static final String apiStr_get_all_counties = "/api/my/profile/counties";
	private static final String apiStr_get_all_district = "/api/my/profile/district";
	private static final String apiStr_get_all_school = "/api/personal_setting/get_all_school";
	private static final String apiStr_course_homework_list_student = "/api/my/course/homework";
	private static final String apiStr_course_homework_list_teacher  = "/api/my/course/homework";
	private static final String apiStr_get_homeworkhandindata = "/api/my/homework/student_handinData";
	private static final String apiStr_get_teacherhomeworkhandin  = "/api/my/homework/teacherhomeworkhandin";
	private static final String apiStr_get_homeworkexamplepath = "/api/my/homework/homeworkexamplepath";
	private static final String apiStr_get_studentdownloadhandinhomework = "/api/my/homework/studentdownloadhandinhomework";
	private static final String apiStr_get_homework_course_chacpterid  =  "/api/my/homework/homework_course_chacpterId" ;
	private static final String apiStr_get_homework_upload = "/api/my/homework/handin_homework";
	/**
	 * Ends with a question mark, so text the caller appends becomes the query string.
	 */
	private static final String apiStr_Test_Answer_Type = "/api/test/test_answer_type?";

	private final static String TAG = "ApiData";

	/**
	 * Returns the host plus the path for apiIndex; for example, with hostUrl set to H, COURSE_LIST
	 * (12) gives H/api/my/course/ongoing. An index with no entry makes SparseArray.get return
	 * null, which Java string concatenation renders as the text null after the host. The context
	 * is read only while hostUrl is still unresolved.
	 */
	public static String getApiString(Context context, int apiIndex) {
		// The map has to exist before initApiArray runs, because its puts go straight into
		// apiArray.
		if (apiArray == null) {
			apiArray = new SparseArray<String>();
			initApiArray();
		}

		if (hostUrl == null) {
			// Only debuggable builds consult the configured host; release builds always use the
			// HOST_URL resource.
			if (AppConfig.getInstance().isDebugable()) {
				try {
					hostUrl = AppConfig.getInstance().getHost("practice");
				} catch (ConfigInfoMissException e) {
					e.printStackTrace();
					hostUrl = context.getString(R.string.HOST_URL);
				}
				
				// Covers a lookup that returns without throwing but gives null or only whitespace.
				if (hostUrl == null || "".equalsIgnoreCase(hostUrl.trim())) {
					hostUrl = context.getString(R.string.HOST_URL);
				}
			} else {
				hostUrl = context.getString(R.string.HOST_URL);
			}
		}
		
		return hostUrl + apiArray.get(apiIndex);

	}

	/**
	 * Registers every endpoint ID with its path. Requires apiArray to be non-null, otherwise the
	 * first put throws NullPointerException; a second call just writes the same values under the
	 * same keys.
	 */
	public static void initApiArray() {
		apiArray.put(LOGIN, apiStr_login);
		apiArray.put(ANSWER, apiStr_answer);
		apiArray.put(COURSE_LIST, apiStr_course_list);
		apiArray.put(COURSE_TEST_LIST_STUDENT, apiStr_course_test_list_student);
		apiArray.put(COURSE_TEST_LIST_TEACHER, apiStr_course_test_list_teacher);
		apiArray.put(EXAM_INFO, apiStr_exam_info);
		apiArray.put(HANDIN, apiStr_handin);
		apiArray.put(QUESTION_BASE, apiStr_question_base);
		apiArray.put(QUESTION_CONDITION, apiStr_question_condition);
		apiArray.put(TEST_ASSIGN, apiStr_test_assign);
		apiArray.put(TEST_ASSIGN_COUNT, apiStr_test_assign_count);
		apiArray.put(TEST_CONDITION, apiStr_test_condition);
		apiArray.put(TEST_LIST, apiStr_test_list);
		apiArray.put(TEST_RANK, apiStr_test_rank);
		apiArray.put(TEST_TYPE, apiStr_test_type);
		apiArray.put(TESTED_HAVE_READ, apiStr_tested_have_read);
		apiArray.put(TESTED_LIST, apiStr_tested_list);
		apiArray.put(TESTED_LIST_COUNT,apiStr_tested_list_count);
		apiArray.put(TEST_HISTORY, apiStr_test_history);
		apiArray.put(ADD_DOWNLOADS, apiStr_add_downloads);
		apiArray.put(VALIDATE_JOIN, apiStr_validate_join);
		apiArray.put(GET_USER_DATA, apiStr_get_user_data);
		apiArray.put(SET_USER_DATA, apiStr_set_user_data);
		apiArray.put(SET_GUESTUSER_DATA, apiStr_set_guestuser_data);
		apiArray.put(GET_ALL_COUNTIES, apiStr_get_all_counties);
		apiArray.put(GET_ALL_DISTRICT, apiStr_get_all_district);
		apiArray.put(GET_ALL_SCHOOL, apiStr_get_all_school);
		apiArray.put(COURSE_HOMEWORK_LIST_STUDENT, apiStr_course_homework_list_student);
		apiArray.put(COURSE_HOMEWORK_LIST_TEACHER, apiStr_course_homework_list_teacher);
		apiArray.put(GET_HOMEWORKHANDINDATA, apiStr_get_homeworkhandindata);
		apiArray.put(GET_TEACHERHOMEWORKHANDIN, apiStr_get_teacherhomeworkhandin);
		apiArray.put(GET_HOMEWORKEXAMPLEPATH, apiStr_get_homeworkexamplepath);
		apiArray.put(GET_STUDENTDOWNLOADHANDINHOMEWORK, apiStr_get_studentdownloadhandinhomework);
		apiArray.put(GET_HOMEWORK_COURSE_CHACPTERID, apiStr_get_homework_course_chacpterid);
		apiArray.put(GET_HOMEWORK_UPLOAD, apiStr_get_homework_upload);
		apiArray.put(TEST_ANSWER_TYPE, apiStr_Test_Answer_Type);
	}

}
