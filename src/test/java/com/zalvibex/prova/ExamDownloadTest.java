/*
 * Robolectric tests for how an exam is fetched and opened, from the unfinished list's download and
 * begin buttons and from ExamDownloadActivity started directly. The tests change the server's test
 * list through the live objects that test(id) returns. They then check the zip written under the
 * files dir, the exam_info, exam_list and exam_content_info rows read through row(), and the
 * activity started next. dataInfo builds the nine-string array that ExamDownloadActivity reads,
 * and ExamPagedTest reuses it together with test().
 */
package com.zalvibex.prova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.zalvibex.prova.activities.ExamDownloadActivity;
import com.zalvibex.prova.activities.ExamPdfActivity;
import com.zalvibex.prova.activities.ExamSingleActivity;
import com.zalvibex.prova.activities.HomeActivity;
import com.zalvibex.prova.activities.UnfinishedActivity;
import com.zalvibex.prova.database.DBManager;
import com.zalvibex.prova.model.TestInfo;
import com.zalvibex.prova.model.TestItemInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.zip.ZipFile;

/** Downloading an exam (ExamDownloadTask) and opening it (ExamDownloadActivity). */
public class ExamDownloadTest extends AppTestBase {

	@Test
	public void downloadButtonOfTheUnfinishedListFetchesTheExam() throws Exception {
		UnfinishedActivity list = openUnfinished();
		// select taps the row only after the list view exists, so it is called right after the
		// list screen starts.
		select(list, "1001");
		list.findViewById(R.id.button_download).performClick();
		// The server is told of the download while the rows are still being written.
		idleUntil("the download recorded", () -> test("1001").getIntValue("downloads") == 1
				&& !ShadowDialog.getLatestDialog().isShowing());
		// The dialog is closed by now, so this checks that it last reported full progress and did
		// not stop partway.
		assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
		// The download is stored as one zip per exam id under files/exam, holding the question
		// JSON and each question's audio.
		try (ZipFile zip = new ZipFile(new File(app.getFilesDir(), "exam/1001"))) {
			assertTrue(zip.getEntry("question.json") != null && zip.getEntry("audio/q100101.wav") != null);
		}
		// is_pdf is 0 for this exam, which is not paged, and lastmodify is the server's version
		// stamp that later opens compare against.
		assertEquals("0|2024-03-01 08:00:00|1", row("select is_pdf, lastmodify, publish_score from exam_info where exam_id=1001"));
		assertEquals("單元一 分數的加減|41001|101|數學一甲",
				row("select name, test_assign_id, course_id, course_name from exam_list where id=1001"));
	}

	@Test
	public void beginButtonOpensTheExamDownloadingItFirst() {
		UnfinishedActivity list = openUnfinished();
		select(list, "1001");
		list.findViewById(R.id.button_begin).performClick();
		// The begin button starts ExamDownloadActivity, which downloads the exam and then starts
		// the exam screen.
		startNext(ExamDownloadActivity.class);
		Intent exam = waitForStartedActivity();
		assertEquals(ExamSingleActivity.class.getName(), exam.getComponent().getClassName());
		assertEquals("1001", ((TestInfo) exam.getSerializableExtra("dataInfo")).getExam_id());
		// courseId comes from the sixth dataInfo element, the test's course_id.
		assertEquals("101", exam.getStringExtra("courseId"));
		// A count of exactly one means opening through the begin button stored the exam once.
		assertEquals("1", row("select count(*) from exam_info where exam_id=1001"));
		ExamSingleActivity single = Robolectric.buildActivity(ExamSingleActivity.class, exam).setup().get();
		idleUntil("the first question", () -> text(single, R.id.textview_question_id).equals("100101"));
	}

	@Test
	public void aNewerVersionOnTheServerIsDownloadedAfreshAndTheSavedAnswersDropped() {
		signIn("student1");
		open("1001");
		waitForStartedActivity();
		// A saved-progress row that should survive a same-version open and be removed when a newer
		// version is downloaded.
		saveProgressRow("1001");
		// Same version: opens the copy it has.
		open("1001");
		assertEquals(ExamSingleActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
		assertEquals(1, test("1001").getIntValue("downloads"));
		assertEquals("1", row("select count(*) from exam_content_info where test_id=1001"));
		// Newer version: cleared and downloaded again.
		test("1001").put("lastmodify", "2024-05-01 09:00:00");
		open("1001");
		assertEquals(ExamSingleActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
		idleUntil("the second download recorded", () -> test("1001").getIntValue("downloads") == 2);
		assertEquals("1|2024-05-01 09:00:00", row("select count(*), lastmodify from exam_info where exam_id=1001"));
		assertEquals("0", row("select count(*) from exam_content_info where test_id=1001"));
	}

	@Test
	public void pagedExamsGoToThePagedScreen() {
		signIn("student1");
		open("1002");
		Intent exam = waitForStartedActivity();
		assertEquals(ExamPdfActivity.class.getName(), exam.getComponent().getClassName());
		assertEquals(1800, ((TestInfo) exam.getSerializableExtra("dataInfo")).getTime());
	}

	@Test
	public void openingFailsOnEmptyDataOfflineOrAFailedDownload() {
		signIn("student1");
		// An empty dataInfo array has none of the expected fields, and the activity answers with
		// the data_error dialog.
		ExamDownloadActivity empty = Robolectric.buildActivity(ExamDownloadActivity.class,
				new Intent(app, ExamDownloadActivity.class).putExtra("dataInfo", new String[0])).setup().get();
		assertEquals(empty.getString(R.string.data_error), dialogMessage(waitForDialog()));
		waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The intent is built first because dataInfo reads the test from the backend, which
		// forgets it on the next line.
		Intent gone = dataInfo("2001");
		backend.data().getJSONArray("tests").remove(test("2001"));
		ExamDownloadActivity failed = Robolectric.buildActivity(ExamDownloadActivity.class, gone).setup().get();
		idleUntil("the download failure", failed::isFinishing);
		assertEquals(failed.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
		// A failed download writes no exam_info row.
		assertEquals("0", row("select count(*) from exam_info"));

		setWifi(false);
		ExamDownloadActivity offline = open("1001");
		String noWifi = offline.getString(R.string.common_useless_wifi);
		idleUntil("the no-Wi-Fi dialog", () -> dialogMessage(waitForDialog()).equals(noWifi));
		// Offline, the no-Wi-Fi dialog is shown and no exam screen is started.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	// ---- helpers ----

	private UnfinishedActivity openUnfinished() {
		HomeActivity home = signIn("student1");
		// The unfinished count reaching 29 shows the home screen has loaded the list data that the
		// next screen shows.
		idleUntil("the unfinished count", () -> text(home, R.id.tv_unfinished).endsWith(" 29"));
		home.findViewById(R.id.rl_unfinished).performClick();
		return startNext(UnfinishedActivity.class);
	}

	/** Taps the list row of the test, as the user does. */
	private void select(Activity list, String testId) {
		idleUntil("the list", () -> list.findViewById(R.id.listview_data_list) != null);
		idleFor(100);
		ListView view = list.findViewById(R.id.listview_data_list);
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			if (testId.equals(((TestItemInfo) view.getAdapter().getItem(i)).getId())) {
				// getChildAt(i) is the row for adapter position i only while the list shows its
				// first row at the top, and the position and id passed are both i.
				view.performItemClick(view.getChildAt(i), i, i);
				return;
			}
		}
		// Reached only when no adapter row carries this id.
		throw new AssertionError("no row for " + testId);
	}

	/** The intent UnfinishedActivity and MyClassActivity build for their begin button. */
	static Intent dataInfo(String testId) {
		// Order of the array: user, test id, name, date, seq_id, course_id, course name, "0",
		// test_assign_id. For test 1002 it is student1, 1002, …, 299, 101, 數學一甲, 0, 41002.
		JSONObject t = test(testId);
		return new Intent(RuntimeEnvironment.getApplication(), ExamDownloadActivity.class)
				.putExtra("dataInfo", new String[]{"student1", testId, t.getString("name"), t.getString("date"),
						t.getString("seq_id"), t.getString("course_id"), "數學一甲", "0", t.getString("test_assign_id")});
	}

	private ExamDownloadActivity open(String testId) {
		return Robolectric.buildActivity(ExamDownloadActivity.class, dataInfo(testId)).setup().get();
	}

	static JSONObject test(String id) {
		// Scans the backend's tests array on each call and returns the stored object itself, so a
		// caller's edits change what the server later returns.
		for (Object t : backend.data().getJSONArray("tests")) {
			if (id.equals(((JSONObject) t).getString("id"))) {
				return (JSONObject) t;
			}
		}
		throw new AssertionError("no test " + id);
	}

	private void saveProgressRow(String testId) {
		android.content.ContentValues cv = new android.content.ContentValues();
		cv.put("test_id", testId);
		cv.put("date_start", "2024-03-05 10:00:00");
		cv.put("time", 60);
		cv.put("is_challenge", 0);
		// Only the columns set here are written, and they are enough for the row counts the tests
		// read.
		DBManager.getInstanceDbManager(app).insertData("exam_content_info", cv);
	}

	/** The first row of a query, its columns joined with "|". */
	private String row(String sql) {
		Cursor c = query(sql);
		try {
			// The assertion fails when the query returns no row, and finally still closes the
			// cursor.
			assertTrue("no row for " + sql, c.moveToFirst());
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < c.getColumnCount(); i++) {
				// A NULL column comes back from getString as null, which StringBuilder appends as
				// the text "null".
				s.append(i > 0 ? "|" : "").append(c.getString(i));
			}
			return s.toString();
		} finally {
			c.close();
		}
	}
}
