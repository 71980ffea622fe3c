/*
 * Robolectric tests of the homework path: home's rl_finished opens HomeworkListActivity, a course
 * there opens MyHomeworkActivity, and a homework's button opens
 * CompetitiveHomeworkAnalysisActivity. open, openMath and press walk this path, resetting each
 * screen's static lastClickTime so that quick repeated clicks are not ignored, and startNext
 * builds the activity just started. Expectations come from the backend's seeded data, which tests
 * edit to force paging or failures, and list contents are read through CoursesTest's names,
 * shownList and clickItem. Cache behaviour is checked by querying list_cache_unfinished and
 * list_cache_finished, and offline behaviour by turning wifi off.
 */
package com.zalvibex.prova;

import static com.zalvibex.prova.CoursesTest.clickItem;
import static com.zalvibex.prova.CoursesTest.names;
import static com.zalvibex.prova.CoursesTest.shownList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Process;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.zalvibex.prova.activities.CompetitiveHomeworkAnalysisActivity;
import com.zalvibex.prova.activities.HomeActivity;
import com.zalvibex.prova.activities.HomeworkListActivity;
import com.zalvibex.prova.activities.MyHomeworkActivity;
import com.zalvibex.prova.fragments.ContainerFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.IOException;
import java.util.List;

/** Homework: homework courses, a course's homework, a homework's hand-in details. */
public class HomeworkTest extends AppTestBase {
	/**
	 * The course that enrolling with id 101 brings in, so it is the course whose rows the cache
	 * queries select by course_id=101.
	 */
	private static final String MATH = "數學一甲";

	// ---- homework courses ----

	@Test
	public void homeworkCoursesListOpenOneAndShowOfflineFromTheSavedFile() {
		HomeActivity home = signIn("student1");
		HomeworkListActivity list = open(home, HomeworkListActivity.class);
		// student1 sees two homework courses, in server order.
		idleUntil("the homework courses", () -> names(list).size() == 2);
		assertEquals(List.of(MATH, "英文一乙"), names(list));
		clickItem(list, MATH);
		Intent intent = waitForStartedActivity();
		assertEquals(MyHomeworkActivity.class.getName(), intent.getComponent().getClassName());

		// With wifi off, the list must come from what the first open saved.
		setWifi(false);
		HomeworkListActivity offline = open(home, HomeworkListActivity.class);
		idleUntil("the saved courses", () -> names(offline).equals(List.of(MATH, "英文一乙")));
	}

	@Test
	public void enrollingForHomeworkAsksWithResTypeHomework() {
		// guest1 starts with no course; a non-null shownList means the empty list has been built.
		HomeworkListActivity list = open(signIn("guest1"), HomeworkListActivity.class);
		idleUntil("the empty list", () -> shownList(list) != null);
		// Id 104 matches no course and gets the failure prompt; id 101 succeeds and reloads the
		// list.
		enrol(list, "104", list.getString(R.string.no_course_id_fail));
		enrol(list, "101", list.getString(R.string.enroll_success));
		idleUntil("the reloaded list", () -> names(list).equals(List.of(MATH)));
		// Exactly one ContainerFragment is added after the reload, so the reload replaced the list
		// instead of stacking a second one.
		assertEquals(1, list.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof ContainerFragment && f.isAdded()).count());
	}

	// ---- a course's homework and its details ----

	@Test
	public void studentHomeworkTabsAndTheHandInDetails() {
		MyHomeworkActivity course = openMath(signIn("student1"));
		// The search button is hidden on a student's course screen.
		assertEquals(View.GONE, course.findViewById(R.id.search_btn).getVisibility());
		idleUntil("the unfinished homework", () -> names(course).equals(List.of("作業二：生活中的小數")));
		clickItem(course, "作業二：生活中的小數");
		// For a student, an unfinished homework's button reads homework_handin, and a finished one
		// reads homework_examine.
		assertEquals(course.getString(R.string.homework_handin), shownList(course).btn_begin.getText().toString());

		press(course.findViewById(R.id.textview_finished));
		idleUntil("the finished homework", () -> names(course).size() == 2);
		clickItem(course, "作業一：分數練習單");
		ContainerFragment shown = shownList(course);
		assertEquals(course.getString(R.string.homework_examine), shown.btn_begin.getText().toString());
		press(shown.btn_begin);

		Intent intent = waitForStartedActivity();
		assertEquals(CompetitiveHomeworkAnalysisActivity.class.getName(), intent.getComponent().getClassName());
		// The started intent is handed to a fresh build of the details screen so its fields can be
		// read.
		Activity details = org.robolectric.Robolectric.buildActivity(CompetitiveHomeworkAnalysisActivity.class, intent).setup().get();
		assertEquals("作業一：分數練習單", text(details, R.id.tv_hw_homework_name));
		assertEquals("完成課本第 12 頁的分數練習。", text(details, R.id.tv_hw_homework_description));
		assertEquals("請把練習單寫完後拍照或掃描上傳。", text(details, R.id.tv_hw_homework_content).trim());
		assertEquals("2099-06-30", text(details, R.id.tv_hw_homework_end_date));
		assertEquals("王小明_分數練習單.pdf", text(details, R.id.tv_hw_student_file));
		assertEquals("90", text(details, R.id.tv_hw_handin_score));
		assertEquals("寫得很好，第 5 題再檢查一次。", text(details, R.id.tv_hw_teacher_comment));
		assertEquals("已批改", text(details, R.id.tv_hw_handin_status));
		assertEquals("pdf, doc, jpg", text(details, R.id.tv_hw_allow_homework_type));
		assertEquals("10MB", text(details, R.id.tv_hw_allow_homework_size));
		// A student sees no teacher block; the teacher test below checks that the student block is
		// hidden instead.
		assertEquals(View.GONE, details.findViewById(R.id.llayout_homework_teacher).getVisibility());
	}

	@Test
	public void homeworkPagesOnAndIsCached() {
		// Twenty copies of entry 1 with new ids, seq_ids and names. put on a clone leaves the
		// original's keys alone, and each copy gets its own empty hand-in list.
		JSONArray homework = backend.data().getJSONArray("homework");
		for (int i = 0; i < 20; i++) {
			JSONObject extra = homework.getJSONObject(1).clone();
			extra.put("id", String.valueOf(3200 + i));
			extra.put("seq_id", String.valueOf(800 + i));
			extra.put("name", "練習作業 " + i);
			extra.put("handins", new JSONArray());
			homework.add(extra);
		}
		MyHomeworkActivity course = openMath(signIn("student1"));
		// The first page shows 20 items.
		idleUntil("the first page", () -> names(course).size() == 20);
		ContainerFragment shown = shownList(course);
		// Clicking the right arrow totalPages - 1 times reaches the last page, which loads the
		// remaining item.
		for (int i = 1; i < shown.getTotalPages(); i++) {
			shown.getView().findViewById(R.id.imagebutton_viewpager_right).performClick();
		}
		// Names accumulate over the pages: 20 copies plus the seeded homework give 21, with the
		// seeded one last, at index 20.
		idleUntil("the second page", () -> names(course).size() == 21);
		assertEquals("作業二：生活中的小數", names(course).get(20));
		// All 21 items end up in the unfinished cache for course 101.
		assertRows(21, "select * from list_cache_unfinished where course_id=101");
	}

	@Test
	public void reloadingTheFinishedTabReplacesItsCachedRows() {
		HomeActivity home = signIn("student1");
		// Opening the course and loading the finished tab twice must leave 2 rows, not 4, because
		// each reload replaces the cached rows.
		for (int i = 0; i < 2; i++) {
			MyHomeworkActivity course = openMath(home);
			idleUntil("the unfinished homework", () -> names(course).size() == 1);
			press(course.findViewById(R.id.textview_finished));
			idleUntil("the finished homework", () -> names(course).size() == 2);
		}
		try (Cursor c = query("select * from list_cache_finished where course_id=101")) {
			assertEquals(2, c.getCount());
		}
	}

	@Test
	public void teacherSeesTheHandInCountOutOfAll() {
		MyHomeworkActivity course = openMath(signIn("teacher1"));
		// For a teacher the finished tab is labelled with the hand-in state.
		assertEquals(course.getString(R.string.homework_handin_state), text(course, R.id.textview_finished));
		// The teacher sees two homework that not everyone has handed in.
		idleUntil("the homework not all handed in", () -> names(course).size() == 2);
		clickItem(course, "作業一：分數練習單");
		ContainerFragment shown = shownList(course);
		assertEquals(course.getString(R.string.homework_handin_state2), shown.btn_begin.getText().toString());
		press(shown.btn_begin);

		Intent intent = waitForStartedActivity();
		Activity details = org.robolectric.Robolectric.buildActivity(CompetitiveHomeworkAnalysisActivity.class, intent).setup().get();
		// One of three hand-ins received.
		assertEquals("1 / 3", text(details, R.id.tv_hw_handin_count));
		assertEquals(View.GONE, details.findViewById(R.id.llayout_homework_student).getVisibility());
	}

	@Test
	public void failedRequestsShowTheFailDialog() {
		HomeActivity home = signIn("student1");
		MyHomeworkActivity course = openMath(home);
		idleUntil("the unfinished homework", () -> names(course).size() == 1);
		clickItem(course, "作業二：生活中的小數");
		// Removing homework 3002 from the server data before pressing begin makes that request
		// fail.
		backend.data().getJSONArray("homework").removeIf(h -> "3002".equals(((JSONObject) h).getString("id")));
		press(shownList(course).btn_begin);
		waitForMessage(course.getString(R.string.data_load_failed));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		MyHomeworkActivity again = openMath(home);
		idleUntil("the empty unfinished tab", () -> shownList(again) != null && shownList(again).getView() != null);
		// Dropping student1 from the first course's members makes the finished tab's request fail.
		backend.data().getJSONArray("courses").getJSONObject(0).getJSONArray("members")
				.removeIf(m -> "student1".equals(((JSONObject) m).getString("userName")));
		press(again.findViewById(R.id.textview_finished));
		waitForMessage(again.getString(R.string.data_load_failed));
		// The failure shows a dialog and does not kill the process.
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void answersThatAreNotOkShowTheFailDialog() throws IOException {
		HomeActivity home = signIn("student1");
		MyHomeworkActivity course = openMath(home);
		idleUntil("the unfinished homework", () -> names(course).size() == 1);
		// While busy runs, the requests that follow get a body whose state is fail instead of ok.
		HttpServer busy = serverAnswering("{\"state\":\"fail\",\"result\":{\"msg\":\"busy\"}}");
		try {
			press(course.findViewById(R.id.textview_finished));
			waitForMessage(course.getString(R.string.data_load_failed));

			// The course list answered not ok: its loading dialog closes too.
			ShadowDialog.getShownDialogs().forEach(Dialog::dismiss);
			open(home, HomeworkListActivity.class);
			waitForMessage(course.getString(R.string.data_load_failed));
			String loading = course.getString(R.string.data_loading);
			// No showing AlertDialog may still carry the loading message.
			assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing()
					&& d instanceof AlertDialog && loading.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))));
		} finally {
			// stop(0) closes the server at once, without waiting for open exchanges.
			busy.stop(0);
		}
	}

	// ---- helpers ----

	private <T extends Activity> T open(HomeActivity home, Class<T> type) {
		try {
			// Resetting home's static click time lets back-to-back opens through rl_finished all
			// go through.
			setStatic(HomeActivity.class, "lastClickTime", 0L);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		home.findViewById(R.id.rl_finished).performClick();
		return startNext(type);
	}

	private MyHomeworkActivity openMath(HomeActivity home) {
		HomeworkListActivity list = open(home, HomeworkListActivity.class);
		// Waits until the course is listed, because clickItem needs its row.
		idleUntil("the homework courses", () -> names(list).contains(MATH));
		clickItem(list, MATH);
		return startNext(MyHomeworkActivity.class);
	}

	/** Clicks past the screen's 300 ms double-tap guard. */
	private void press(View view) {
		try {
			setStatic(MyHomeworkActivity.class, "lastClickTime", 0L);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		view.performClick();
	}

	private void enrol(HomeworkListActivity list, String id, String expected) {
		list.findViewById(R.id.enrollButton).performClick();
		// Runs the queued main-thread work so the enrol dialog exists before it is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog entry = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) entry.findViewById(R.id.editText)).setText(id);
		entry.findViewById(R.id.confirm_enroll).performClick();
		// All shown dialogs are searched, because the prompt need not be the latest dialog.
		idleUntil("the prompt " + expected, () -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				TextView tv = d.findViewById(R.id.textview_alert_prompt);
				if (d.isShowing() && tv != null && expected.equals(tv.getText().toString())) {
					return true;
				}
			}
			return false;
		});
	}

	private void waitForMessage(String message) {
		idleUntil("a dialog saying " + message, () -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				// String.valueOf turns a missing message into "null", which never equals the
				// expected text.
				if (d instanceof AlertDialog && d.isShowing()
						&& message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
					return true;
				}
			}
			return false;
		});
	}

	/** Waits until the table holds that many rows (the app writes its caches on a background thread). */
	private void assertRows(int expected, String sql) {
		idleUntil(expected + " rows of " + sql, () -> {
			try (Cursor c = query(sql)) {
				return c.getCount() == expected;
			}
		});
	}
}
