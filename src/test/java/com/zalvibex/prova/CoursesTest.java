/*
 * Runs the app's course screens under Robolectric, against AppTestBase's backend replacement. It
 * covers the course list and enrolment, a course's tabbed test lists, search results, the list of
 * all unfinished tests and the finished list. Most tests open a screen from a Home tile with open,
 * then read the shown ContainerFragment's items with names and tap rows with clickItem. They poll
 * with idleUntil because loads and cache writes happen away from the main thread. The screens'
 * static lastClickTime double-tap guards are reset before each test and by press before each
 * click, since test clicks come closer together than the guards allow. Offline cases turn Wi-Fi
 * off and rely on caches or files that an earlier online visit wrote. Failure cases either edit
 * backend.data() or repoint the app at serverAnswering.
 */
package com.zalvibex.prova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.zalvibex.prova.activities.ClassListActivity;
import com.zalvibex.prova.activities.CompetitiveAnalysisActivity;
import com.zalvibex.prova.activities.ExamDownloadActivity;
import com.zalvibex.prova.activities.HaveFinishedActivity;
import com.zalvibex.prova.activities.HomeActivity;
import com.zalvibex.prova.activities.MyClassActivity;
import com.zalvibex.prova.activities.MyClassSearchResultActivity;
import com.zalvibex.prova.activities.UnfinishedActivity;
import com.zalvibex.prova.adapters.TestItemAdapter;
import com.zalvibex.prova.database.DBManager;
import com.zalvibex.prova.fragments.ContainerFragment;
import com.zalvibex.prova.fragments.MySearchFragment;
import com.zalvibex.prova.model.ClassItemInfo;
import com.zalvibex.prova.model.TestItemInfo;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Courses: course list, enrol, a course's tests, search, unfinished tests, finished tests. */
public class CoursesTest extends AppTestBase {
	/**
	 * The name course 101 has in the backend data; it is used both to find that row and to check
	 * the course screen's header.
	 */
	private static final String MATH = "數學一甲";

	@Before
	public void resetClickGuards() throws Exception {
		// AppTestBase resets only HomeActivity's guard; these two screens keep their own static
		// click times.
		setStatic(MyClassActivity.class, "lastClickTime", 0L);
		setStatic(UnfinishedActivity.class, "lastClickTime", 0L);
	}

	// ---- my courses ----

	@Test
	public void myCoursesListTheUsersCoursesAndOpenOne() {
		HomeActivity home = signIn("student1");
		// open resets Home's guard before each tap, so one test can open several tiles in a row.
		ClassListActivity list = open(home, R.id.rl_course, ClassListActivity.class);
		idleUntil("the course list", () -> names(list).size() == 2);
		assertEquals(List.of(MATH, "英文一乙"), names(list));
		// The enrol button is invisible for a user who already has courses; guest1 below, who has
		// none, sees it.
		assertEquals(View.INVISIBLE, list.findViewById(R.id.enrollButton).getVisibility());
		clickItem(list, MATH);
		MyClassActivity course = startNext(MyClassActivity.class);
		// The header joins the course name and the role in full-width parentheses.
		assertEquals(MATH + "（" + course.getString(R.string.role_student) + "）", text(course, R.id.tv_information));
	}

	@Test
	public void offlineCourseListComesFromTheSavedFile() {
		HomeActivity home = signIn("student1");
		setWifi(false);
		// With no Wi-Fi and no saved list yet, the course list fails with the data_load_failed
		// dialog.
		ClassListActivity none = open(home, R.id.rl_course, ClassListActivity.class);
		waitForMessage(none.getString(R.string.data_load_failed));

		setWifi(true);
		ClassListActivity online = open(home, R.id.rl_course, ClassListActivity.class);
		idleUntil("the course list", () -> names(online).size() == 2);
		// The online load saves class_list.json in the app's files dir, and the offline visit
		// below reads it.
		assertTrue(new File(app.getFilesDir(), "class_list.json").exists());

		setWifi(false);
		ClassListActivity offline = open(home, R.id.rl_course, ClassListActivity.class);
		idleUntil("the saved course list", () -> names(offline).size() == 2);
		assertEquals(List.of(MATH, "英文一乙"), names(offline));
		assertTrue(text(offline, R.id.tv_information).endsWith(offline.getString(R.string.common_offline)));
	}

	@Test
	public void aCourseListStartedAgainShowsOneList() {
		HomeActivity home = signIn("student1");
		home.findViewById(R.id.rl_course).performClick();
		// The controller is kept so the screen can be taken through pause, stop, restart and
		// resume.
		ActivityController<ClassListActivity> screen =
				Robolectric.buildActivity(ClassListActivity.class, waitForStartedActivity()).setup();
		ClassListActivity list = screen.get();
		idleUntil("the course list", () -> names(list).size() == 2);
		// The first shown fragment is kept so the reload can be detected by identity.
		ContainerFragment first = shownList(list);
		// Restarting reloads the list; the count that follows checks that the old
		// ContainerFragment was replaced rather than stacked, so one added list and not two.
		screen.pause().stop().restart().resume();
		idleUntil("the reloaded list", () -> shownList(list) != first && names(list).size() == 2);
		int lists = 0;
		for (Fragment f : list.getSupportFragmentManager().getFragments()) {
			if (f instanceof ContainerFragment && f.isAdded()) {
				lists++;
			}
		}
		assertEquals(1, lists);
	}

	// ---- enrol ----

	@Test
	public void enrolByCourseIdJoinsTheCourseAndReloadsTheList() {
		HomeActivity home = signIn("guest1");
		ClassListActivity list = open(home, R.id.rl_course, ClassListActivity.class);
		// guest1 has no courses, so the wait is for the list fragment's view and not for rows.
		idleUntil("the empty course list", () -> shownList(list) != null && shownList(list).getView() != null);
		assertEquals(View.VISIBLE, list.findViewById(R.id.enrollButton).getVisibility());

		// enrol opens the entry dialog, types the course id, confirms and waits for a prompt
		// showing the expected text.
		AlertDialog prompt = enrol(list, false, "104", list.getString(R.string.enroll_success));
		idleUntil("the reloaded list", () -> names(list).equals(List.of("社會一丁")));
		// Moving the main looper's clock on by 3000 ms runs the prompt's posted dismissal, after
		// which it is no longer showing.
		idleFor(3000);
		assertFalse("the prompt closes by itself", prompt.isShowing());

		// Enrolling into the same course again yields already_enroll.
		enrol(list, false, "104", list.getString(R.string.already_enroll));
	}

	@Test
	public void enrolRepliesShowTheirPrompts() {
		HomeActivity home = signIn("guest1");
		ClassListActivity list = open(home, R.id.rl_course, ClassListActivity.class);
		idleUntil("the empty course list", () -> shownList(list) != null);

		// The entry dialog is kept so that its showing state can be checked after each reply.
		AlertDialog entry = latestDialogAfter(() -> list.findViewById(R.id.enrollButton).performClick());
		enrolIn(entry, false, "102", list.getString(R.string.wait));
		assertFalse("a request waiting for approval closes the entry dialog", entry.isShowing());
		// The backend records the request in the second course's pending list instead of adding a
		// member.
		assertTrue(backend.data().getJSONArray("courses").getJSONObject(1).getJSONArray("pending").contains("guest1"));

		entry = latestDialogAfter(() -> list.findViewById(R.id.enrollButton).performClick());
		enrolIn(entry, false, "103", list.getString(R.string.no_course_id_fail));
		assertTrue("an unpublished course keeps the entry dialog", entry.isShowing());
		// Clicking radioPassID switches the lookup to a pass id, so 123456 is looked up as one.
		enrolIn(entry, true, "123456", list.getString(R.string.no_pass_id_fail));
		assertTrue("no match keeps the entry dialog", entry.isShowing());
	}

	@Test
	public void enrolAfterAFailedLoadShowsThePromptAndTheList() {
		HomeActivity home = signIn("guest1");
		setWifi(false);
		ClassListActivity list = open(home, R.id.rl_course, ClassListActivity.class);
		waitForMessage(list.getString(R.string.data_load_failed));
		enrol(list, false, "104", list.getString(R.string.enroll_success));
		// A successful enrol reloads the list, even though its first load failed.
		idleUntil("the loaded list", () -> names(list).equals(List.of("社會一丁")));
	}

	// ---- a course's tests ----

	@Test
	public void unfinishedTestsPageOnAndBeginOpensTheExam() {
		MyClassActivity course = openMath(signIn("student1"));
		// The first page holds 20 items; nextPages then moves to the last page, and the wait ends
		// at 27 in all.
		idleUntil("the first page", () -> names(course).size() == 20);
		nextPages(course);
		idleUntil("the second page", () -> names(course).size() == 27);
		// Each loaded page is cached, so all 27 rows reach list_cache_unfinished for course 101.
		assertRows(27, "select * from list_cache_unfinished where course_id=101");

		ContainerFragment shown = shownList(course);
		clickItem(course, "練習卷 12");
		assertEquals(View.VISIBLE, shown.btn_download.getVisibility());
		assertEquals(View.VISIBLE, shown.btn_begin.getVisibility());
		// press clears the guards first, so this click is not dropped as a double tap after the
		// row click.
		press(shown.btn_begin);
		Intent intent = waitForStartedActivity();
		assertEquals(ExamDownloadActivity.class.getName(), intent.getComponent().getClassName());
		String[] dataInfo = intent.getStringArrayExtra("dataInfo");
		// dataInfo indices 0, 1, 5 and 6 hold the user, the test id, the course id and the course
		// name.
		assertEquals(List.of("student1", "1017", "101", MATH), List.of(dataInfo[0], dataInfo[1], dataInfo[5], dataInfo[6]));
	}

	@Test
	public void finishedTestOpensTheAnalysisOnlyWhenItsScoreIsPublished() {
		MyClassActivity course = openMath(signIn("student1"));
		idleUntil("the unfinished tab", () -> names(course).size() == 20);
		tab(course, R.id.textview_finished);
		idleUntil("the finished tab", () -> names(course).size() == 2);
		// The finished tab's cache rows carry is_challenge=0, which keeps them apart from
		// challenge hand-ins.
		assertRows(2, "select * from list_cache_finished where course_id=101 and is_challenge=0");

		clickItem(course, "單元二 小數（已交卷）");
		Intent intent = waitForStartedActivity();
		assertEquals(CompetitiveAnalysisActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("1003", ((TestItemInfo) intent.getSerializableExtra("itemInfo")).getId());
		// A student's analysis intent has no readOnly extra; the teacher's below carries 1.
		assertFalse(intent.hasExtra("readOnly"));

		clickItem(course, "單元三 比與比值（成績未公布）");
		waitForMessage(course.getString(R.string.analysis_not_release));
		// An unpublished score gives a dialog and starts nothing, which the null next intent
		// confirms.
		assertNull(shadowOf(app).getNextStartedActivity());

		tab(course, R.id.textview_expired);
		idleUntil("the expired tab", () -> names(course).equals(List.of("單元零 複習卷（已過期）")));
	}

	@Test
	public void teacherSeesFinishedAndOnReleaseTabsAndReadsOnly() {
		HomeActivity home = signIn("teacher1");
		ClassListActivity list = open(home, R.id.rl_course, ClassListActivity.class);
		idleUntil("the course list", () -> names(list).size() == 2);
		clickItem(list, MATH);
		MyClassActivity course = startNext(MyClassActivity.class);
		// A teacher gets no unfinished tab but does get an on-release tab, and the course opens on
		// the tests that have hand-ins.
		assertEquals(View.GONE, course.findViewById(R.id.textview_unfinished).getVisibility());
		assertEquals(View.VISIBLE, course.findViewById(R.id.textview_on_release).getVisibility());
		idleUntil("the tests with hand-ins", () -> names(course).size() == 2);

		clickItem(course, "單元二 小數（已交卷）");
		Intent intent = waitForStartedActivity();
		assertEquals(1, intent.getIntExtra("readOnly", 0));

		tab(course, R.id.textview_on_release);
		idleUntil("the released tests", () -> names(course).size() == 20);
		// Released tests are cached in list_cache_class with classify=2.
		assertRows(20, "select * from list_cache_class where course_id=101 and classify=2");
	}

	@Test
	public void offlineTabsReadTheCachesAndNeedWifiToDownloadOrSearch() {
		HomeActivity home = signIn("student1");
		MyClassActivity online = openMath(home);
		idleUntil("the unfinished tab", () -> names(online).size() == 20);
		tab(online, R.id.textview_finished);
		idleUntil("the finished tab", () -> names(online).size() == 2);
		ContentValues row = new ContentValues();
		row.put("id", "1001");
		// An exam_list row holding only an id marks test 1001 as downloaded, which is what the
		// download tab later lists.
		DBManager.getInstanceDbManager(app).insertData("exam_list", row);

		setWifi(false);
		MyClassActivity course = openMath(home);
		// Offline, the header ends with common_offline and the tabs read the caches written by the
		// online visit above.
		assertTrue(text(course, R.id.tv_information).endsWith(course.getString(R.string.common_offline)));
		idleUntil("the cached unfinished tests", () -> names(course).size() == 20);
		clickItem(course, "練習卷 25");
		// Downloading without Wi-Fi is refused with common_useless_wifi.
		press(shownList(course).btn_download);
		waitForMessage(course.getString(R.string.common_useless_wifi));

		tab(course, R.id.textview_finished);
		idleUntil("the cached finished tests", () -> names(course).size() == 2);
		tab(course, R.id.textview_download);
		idleUntil("the downloaded tests", () -> names(course).equals(List.of("單元一 分數的加減")));
		// The search button is hidden on the download tab, so the offline search below first
		// returns to the unfinished tab.
		assertEquals(View.INVISIBLE, course.findViewById(R.id.search_btn).getVisibility());

		tab(course, R.id.textview_unfinished);
		search(course, "練習卷");
		waitForMessage(course.getString(R.string.common_useless_search));
	}

	@Test
	public void aFailedListShowsTheFailDialogFirstAndAToastOnLaterPages() {
		MyClassActivity course = openMath(signIn("student1"));
		idleUntil("the first page", () -> names(course).size() == 20);
		// Removing student1 from the first course's members makes the next loads for that user
		// fail.
		leaveCourse101("student1");
		nextPages(course);
		// A later page's failure shows as a toast, not a dialog.
		idleUntil("the toast", () -> course.getString(R.string.data_load_failed).equals(ShadowToast.getTextOfLatestToast()));

		tab(course, R.id.textview_finished);
		// The finished tab's first load fails, so it gets the dialog.
		waitForMessage(course.getString(R.string.data_load_failed));
	}

	@Test
	public void aTabWhoseFirstLoadIsNotOkShowsTheFailDialogAndKeepsItsCache() throws Exception {
		MyClassActivity course = openMath(signIn("student1"));
		idleUntil("the first page", () -> names(course).size() == 20);
		assertRows(20, "select * from list_cache_unfinished where course_id=101");
		// serverAnswering also points ApiData.hostUrl at itself, so the next screen loads a
		// well-formed reply whose state is fail.
		HttpServer notOk = serverAnswering("{\"state\":\"fail\",\"result\":{}}");
		try {
			Robolectric.buildActivity(MyClassActivity.class, course.getIntent()).setup();
			waitForMessage(course.getString(R.string.data_load_failed));
			// The cache written by the earlier good load is left as it was.
			assertRows(20, "select * from list_cache_unfinished where course_id=101");
		} finally {
			// The server is stopped in finally so it closes even when an assertion fails;
			// setUpDevice clears hostUrl for the next test.
			notOk.stop(0);
		}
	}

	@Test
	public void aReusedTestRowDropsTheRankBadgeAndReadShadeOfTheItemItShowedBefore() {
		TestItemInfo ranked = finishedItem("1001", "5001");
		ranked.recommend = 1;
		ranked.setHave_read(1);
		TestItemAdapter adapter = new TestItemAdapter(app, R.layout.listview_exam_data_item_row,
				List.of(ranked, finishedItem("1002", "5002")));
		ListView parent = new ListView(app);
		// A row is first built for the ranked, read item so that its footer shows.
		View row = adapter.getView(0, null, parent);
		assertEquals(View.VISIBLE, row.findViewById(R.id.footer).getVisibility());
		// Getting the second item's view with the same convertView returns that same row, so the
		// adapter reused it.
		assertEquals(row, adapter.getView(1, row, parent));
		assertEquals(View.GONE, row.findViewById(R.id.footer).getVisibility());
		// An alpha of 1 shows that the read shade of the first item was cleared on reuse.
		assertEquals(1f, row.getAlpha(), 0f);
	}

	// ---- search ----

	@Test
	public void searchingACoursesTestsListsTheMatchesToBegin() {
		MyClassActivity course = openMath(signIn("student1"));
		idleUntil("the unfinished tab", () -> names(course).size() == 20);
		// Two spaces count as empty: the search_hint toast shows and the dialog stays open.
		MySearchFragment dialog = search(course, "  ");
		assertEquals(course.getString(R.string.search_hint), ShadowToast.getTextOfLatestToast());
		assertTrue("the search dialog stays", dialog.getDialog().isShowing());

		dialog.search_et.setText("練習卷 2");
		dialog.getView().findViewById(R.id.search_sure_btn).performClick();
		Intent intent = waitForStartedActivity();
		// The url ends with the state, a page size of 20 and the search text, with its space
		// form-encoded as +.
		assertTrue(intent.getStringExtra("url").endsWith("&state=unfinished&count=20&search=%E7%B7%B4%E7%BF%92%E5%8D%B7+2"));
		MyClassSearchResultActivity result = Robolectric.buildActivity(MyClassSearchResultActivity.class, intent).setup().get();
		idleUntil("the matches", () -> names(result).size() == 6);

		clickItem(result, "練習卷 21");
		ContainerFragment shown = shownList(result);
		// In search results of unfinished tests, btn_analysis reads start_test and starts the
		// exam.
		assertEquals(result.getString(R.string.start_test), shown.btn_analysis.getText().toString());
		press(shown.btn_analysis);
		Intent begin = waitForStartedActivity();
		assertEquals(ExamDownloadActivity.class.getName(), begin.getComponent().getClassName());
		assertEquals("1026", begin.getStringArrayExtra("dataInfo")[1]);
	}

	@Test
	public void searchResultsOfFinishedTestsOpenTheAnalysisOnlyWhenPublished() {
		MyClassActivity course = openMath(signIn("student1"));
		idleUntil("the unfinished tab", () -> names(course).size() == 20);
		tab(course, R.id.textview_finished);
		idleUntil("the finished tab", () -> names(course).size() == 2);
		search(course, "單元");
		Intent intent = waitForStartedActivity();
		// From the finished tab, the search url carries state=finished instead.
		assertTrue(intent.getStringExtra("url").contains("&state=finished&count=20&search="));
		MyClassSearchResultActivity result = Robolectric.buildActivity(MyClassSearchResultActivity.class, intent).setup().get();
		idleUntil("the matches", () -> names(result).size() == 2);

		clickItem(result, "單元三 比與比值（成績未公布）");
		waitForMessage(result.getString(R.string.analysis_not_release));
		clickItem(result, "單元二 小數（已交卷）");
		Intent analysis = waitForStartedActivity();
		assertEquals(CompetitiveAnalysisActivity.class.getName(), analysis.getComponent().getClassName());
		assertEquals("1003", ((TestItemInfo) analysis.getSerializableExtra("itemInfo")).getId());
	}

	// ---- all unfinished tests ----

	@Test
	public void allUnfinishedTestsPageOnAndAreCachedWithADownloadedTab() {
		HomeActivity home = signIn("student1");
		// Home's unfinished counter ends in 29 once it has loaded; the list below pages through
		// the same 29, e.g. 20 and then 9.
		idleUntil("the unfinished count", () -> text(home, R.id.tv_unfinished).endsWith("29"));
		UnfinishedActivity unfinished = open(home, R.id.rl_unfinished, UnfinishedActivity.class);
		idleUntil("the first page", () -> names(unfinished).size() == 20);
		nextPages(unfinished);
		idleUntil("the second page", () -> names(unfinished).size() == 29);
		// There is no course filter here, so the cache holds every course's unfinished rows.
		assertRows(29, "select * from list_cache_unfinished");

		ContentValues row = new ContentValues();
		row.put("id", "2001");
		// Marks test 2001 as downloaded so that the downloaded tab has one entry.
		DBManager.getInstanceDbManager(app).insertData("exam_list", row);
		tab(unfinished, R.id.textview_downloaded);
		idleUntil("the downloaded tab", () -> names(unfinished).equals(List.of("英文字彙小考")));
		clickItem(unfinished, "英文字彙小考");
		press(shownList(unfinished).btn_begin);
		assertEquals("2001", waitForStartedActivity().getStringArrayExtra("dataInfo")[1]);

		setWifi(false);
		UnfinishedActivity offline = open(home, R.id.rl_unfinished, UnfinishedActivity.class);
		// Offline, all 29 items come from list_cache_unfinished.
		idleUntil("the cached list", () -> names(offline).size() == 29);
	}

	// ---- finished tests ----

	@Test
	public void finishedTestsListTheHandInsAndOpenTheAnalysis() {
		signIn("student1");
		HaveFinishedActivity finished = Robolectric.buildActivity(HaveFinishedActivity.class).setup().get();
		idleUntil("the hand-ins", () -> names(finished).size() == 3);
		// All three hand-ins are cached, including the one whose score is unpublished.
		assertRows(3, "select * from list_cache_checked");
		clickItem(finished, "單元二 小數（已交卷）");
		Intent intent = waitForStartedActivity();
		assertEquals(CompetitiveAnalysisActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("6001", ((TestItemInfo) intent.getSerializableExtra("itemInfo")).getTested_id());

		setWifi(false);
		HaveFinishedActivity offline = Robolectric.buildActivity(HaveFinishedActivity.class).setup().get();
		// Offline, only published hand-ins are shown, 2 of the 3 cached rows.
		idleUntil("the cached, published hand-ins", () -> names(offline).size() == 2);
		assertFalse(names(offline).contains("單元三 比與比值（成績未公布）"));
	}

	@Test
	public void finishedTestsAnsweredNotOkShowTheFailDialogAndKeepTheCache() throws Exception {
		signIn("student1");
		HaveFinishedActivity finished = Robolectric.buildActivity(HaveFinishedActivity.class).setup().get();
		idleUntil("the hand-ins", () -> names(finished).size() == 3);
		assertRows(3, "select * from list_cache_checked");
		HttpServer notOk = serverAnswering("{\"state\":\"fail\",\"result\":{}}");
		try {
			Robolectric.buildActivity(HaveFinishedActivity.class).setup();
			waitForMessage(finished.getString(R.string.data_load_failed));
			// The not-ok reply leaves the three cached rows in place.
			assertRows(3, "select * from list_cache_checked");
		} finally {
			notOk.stop(0);
		}
	}

	// ---- helpers ----

	private <T extends Activity> T open(HomeActivity home, int tile, Class<T> type) {
		// setStatic declares checked exceptions, which are rethrown unchecked because open
		// declares none.
		try {
			setStatic(HomeActivity.class, "lastClickTime", 0L);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		home.findViewById(tile).performClick();
		return startNext(type);
	}

	private MyClassActivity openMath(HomeActivity home) {
		ClassListActivity list = open(home, R.id.rl_course, ClassListActivity.class);
		// Waits for the course's row by name, not for a row count.
		idleUntil("the course list", () -> names(list).contains(MATH));
		clickItem(list, MATH);
		return startNext(MyClassActivity.class);
	}

	private void tab(Activity activity, int id) {
		press(activity.findViewById(id));
	}

	/** Clicks past the screens' 300 ms double-tap guards. */
	private void press(View view) {
		resetGuards();
		view.performClick();
	}

	private void resetGuards() {
		try {
			setStatic(MyClassActivity.class, "lastClickTime", 0L);
			setStatic(UnfinishedActivity.class, "lastClickTime", 0L);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Moves the shown list to its last page with the pager's right arrow, which asks for more. */
	private void nextPages(Activity activity) {
		ContainerFragment shown = shownList(activity);
		// The loop starts at 1 because the first page is already shown, e.g. two pages in all need
		// one click on the right arrow.
		for (int i = 1; i < shown.getTotalPages(); i++) {
			shown.getView().findViewById(R.id.imagebutton_viewpager_right).performClick();
		}
	}

	private MySearchFragment search(FragmentActivity activity, String text) {
		activity.findViewById(R.id.search_btn).performClick();
		// The wait is only for the fragment; getView is used right after and is assumed to be
		// ready.
		idleUntil("the search dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		MySearchFragment dialog = (MySearchFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
		dialog.search_et.setText(text);
		dialog.getView().findViewById(R.id.search_sure_btn).performClick();
		// Idling runs the work the click posted, so a toast or started intent is queued before the
		// caller checks it.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return dialog;
	}

	private AlertDialog enrol(ClassListActivity list, boolean byPassId, String id, String expected) {
		AlertDialog entry = latestDialogAfter(() -> list.findViewById(R.id.enrollButton).performClick());
		return enrolIn(entry, byPassId, id, expected);
	}

	/** Fills the enrol dialog, confirms, and waits for the prompt that shows the expected text. */
	private AlertDialog enrolIn(AlertDialog entry, boolean byPassId, String id, String expected) {
		// Without the radio click the id is taken as a course id.
		if (byPassId) {
			entry.findViewById(R.id.radioPassID).performClick();
		}
		((EditText) entry.findViewById(R.id.editText)).setText(id);
		entry.findViewById(R.id.confirm_enroll).performClick();
		final AlertDialog[] prompt = new AlertDialog[1];
		idleUntil("the prompt " + expected, () -> {
			// Every shown dialog is checked, because the entry dialog and the prompt can be up at
			// the same time.
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// A prompt is recognised by its textview_alert_prompt layout, not by an
				// AlertDialog message.
				TextView tv = d.findViewById(R.id.textview_alert_prompt);
				if (d.isShowing() && tv != null && expected.equals(tv.getText().toString())) {
					prompt[0] = (AlertDialog) d;
					return true;
				}
			}
			return false;
		});
		return prompt[0];
	}

	private AlertDialog latestDialogAfter(Runnable action) {
		action.run();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Returns the newest dialog of any kind, cast to AlertDialog, so the action must raise
		// one.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private AlertDialog waitForMessage(String message) {
		final AlertDialog[] found = new AlertDialog[1];
		idleUntil("a dialog saying " + message, () -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof AlertDialog && d.isShowing()
						&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
					found[0] = (AlertDialog) d;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	private void leaveCourse101(String user) {
		JSONArray members = backend.data().getJSONArray("courses").getJSONObject(0).getJSONArray("members");
		// removeIf edits the backend's live data, so it takes effect with the next request.
		members.removeIf(m -> user.equals(((JSONObject) m).getString("userName")));
	}

	/** Waits until the table holds that many rows (the app writes its caches on a background thread). */
	private void assertRows(int expected, String sql) {
		idleUntil(expected + " rows of " + sql, () -> {
			try (Cursor c = query(sql)) {
				return c.getCount() == expected;
			}
		});
	}

	/** The names of the items the activity's shown list holds (its last visible ContainerFragment), in order. */
	static List<String> names(Activity activity) {
		List<String> out = new ArrayList<>();
		ContainerFragment shown = shownList(activity);
		// A fragment without a view yields an empty list, so callers' polls keep waiting instead
		// of failing.
		if (shown != null && shown.getView() != null) {
			for (Object item : shown.getCourseList()) {
				out.add(itemName(item));
			}
		}
		return out;
	}

	static ContainerFragment shownList(Activity activity) {
		ContainerFragment shown = null;
		List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
		// getFragments can return null, which is treated as no fragments.
		for (Fragment f : fragments == null ? new ArrayList<Fragment>() : fragments) {
			// The last added, visible ContainerFragment wins, which is the tab or page currently
			// shown.
			if (f instanceof ContainerFragment && f.isAdded() && !f.isHidden()) {
				shown = (ContainerFragment) f;
			}
		}
		return shown;
	}

	private static String itemName(Object item) {
		if (item instanceof ClassItemInfo) {
			return ((ClassItemInfo) item).getName();
		}
		// Any item that is not a ClassItemInfo is cast to TestItemInfo, so another type would
		// throw ClassCastException.
		return ((TestItemInfo) item).getName();
	}

	/** Taps the list row that shows the item of that name. */
	static void clickItem(Activity activity, String name) {
		for (ListView lv : listViews(activity.getWindow().getDecorView())) {
			Adapter adapter = lv.getAdapter();
			for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
				if (name.equals(itemName(adapter.getItem(i)))) {
					// Clicks by adapter position with a null view; the position doubles as the id.
					lv.performItemClick(null, i, i);
					return;
				}
			}
		}
		// A name matching no row in any shown list fails the test at once rather than timing out.
		throw new AssertionError("no row " + name);
	}

	private static List<ListView> listViews(View root) {
		List<ListView> out = new ArrayList<>();
		// Only shown ListViews are collected, and a ListView's own children are not searched.
		if (root instanceof ListView && root.isShown()) {
			out.add((ListView) root);
		} else if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				out.addAll(listViews(group.getChildAt(i)));
			}
		}
		return out;
	}
}
