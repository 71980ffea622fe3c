/*
 * Drives the score analysis screen and the external-launch entry point under Robolectric, against
 * a backend whose data the tests can read. Each test signs in or saves a user, then opens an
 * activity with an intent. It waits for asynchronous loads with idleUntil, then checks views,
 * started intents, dialogs, saved files or backend fields.
 */
package com.zalvibex.prova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalvibex.prova.activities.CompetitiveAnalysisActivity;
import com.zalvibex.prova.activities.ExamDownloadActivity;
import com.zalvibex.prova.activities.ExamSingleActivity;
import com.zalvibex.prova.activities.IntentReceiverActivity;
import com.zalvibex.prova.model.TestItemInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;

/** Score analysis (CompetitiveAnalysisActivity) and opening the app from another app (IntentReceiverActivity). */
public class AnalysisTest extends AppTestBase {

	/**
	 * Passes the item under the "itemInfo" extra and runs the activity through create, start and
	 * resume before returning it.
	 */
	private CompetitiveAnalysisActivity openAnalysis(TestItemInfo item) {
		Intent intent = new Intent(app, CompetitiveAnalysisActivity.class).putExtra("itemInfo", item);
		return Robolectric.buildActivity(CompetitiveAnalysisActivity.class, intent).setup().get();
	}

	private static LinearLayout table(Activity act, int id) {
		return (LinearLayout) act.findViewById(id);
	}

	/**
	 * The row index is a child position in the table; the cell is the TextView with the given id
	 * inside that row.
	 */
	private static String cell(LinearLayout table, int row, int id) {
		return ((TextView) table.getChildAt(row).findViewById(id)).getText().toString();
	}

	/**
	 * The tables fill asynchronously. The third table holding its two rows, score and rank, marks
	 * the load as done.
	 */
	private void waitForTables(CompetitiveAnalysisActivity act) {
		idleUntil("the analysis tables", () -> table(act, R.id.lv_result_ananlysis3).getChildCount() == 2);
	}

	/**
	 * Looks the hand-in up by tested_id in the backend data; an unknown id fails the test at once.
	 */
	private JSONObject handin(String testedId) {
		for (Object o : backend.data().getJSONArray("handins")) {
			if (testedId.equals(((JSONObject) o).getString("tested_id"))) {
				return (JSONObject) o;
			}
		}
		throw new AssertionError("no hand-in " + testedId);
	}

	@Test
	public void analysisShowsSummaryRankingAndScoreAndMarksTheHandInRead() {
		signIn("student1");
		CompetitiveAnalysisActivity act = openAnalysis(finishedItem("1003", "6001"));
		waitForTables(act);

		LinearLayout summary = table(act, R.id.lv_result_ananlysis1);
		assertEquals("3/3", cell(summary, 0, R.id.statistic_score)); // complete / need of course 101
		LinearLayout rank = table(act, R.id.lv_result_ananlysis2);
		assertEquals(4, rank.getChildCount()); // header + one row per score group (100, 75, 25)
		int high = act.getResources().getColor(R.color.light_high);
		// Child 2 is the 75 group, after the header at 0 and the 100 group at 1. So the student's
		// own group is highlighted while the 100 row is not.
		View ownRow = rank.getChildAt(2).findViewById(R.id.statistic_title01);
		assertEquals(high, ((ColorDrawable) ownRow.getBackground()).getColor());
		assertTrue(high != ((ColorDrawable) rank.getChildAt(1).findViewById(R.id.statistic_title01).getBackground()).getColor());
		LinearLayout mine = table(act, R.id.lv_result_ananlysis3);
		assertEquals("75", cell(mine, 0, R.id.statistic_score));
		// The rank is 2, one place behind the single higher score group.
		assertEquals("2", cell(mine, 1, R.id.statistic_score));
		assertEquals(View.VISIBLE, act.findViewById(R.id.lv_bottomLine).getVisibility());

		// Opening the analysis also reports the hand-in as read, which the backend records
		// asynchronously.
		idleUntil("TESTED_HAVE_READ", () -> handin("6001").getIntValue("have_read") == 1);
	}

	@Test
	public void offlineShowsTheCopySavedOnline() {
		signIn("student1");
		CompetitiveAnalysisActivity online = openAnalysis(finishedItem("1003", "6001"));
		waitForTables(online);
		// The online open writes the server answer to this file, named by item id 1003, and the
		// offline run reads it back.
		File saved = new File(app.getFilesDir(), "ServerAnswer/1003_answer.json");
		idleUntil("the saved copy", saved::exists);
		online.finish();

		// With wifi off, the second open can only use the saved copy, yet it shows the same score
		// and ranking rows.
		setWifi(false);
		CompetitiveAnalysisActivity offline = openAnalysis(finishedItem("1003", "6001"));
		waitForTables(offline);
		assertEquals("75", cell(table(offline, R.id.lv_result_ananlysis3), 0, R.id.statistic_score));
		assertEquals(4, table(offline, R.id.lv_result_ananlysis2).getChildCount());
	}

	@Test
	public void missingIdsUnpublishedScoresAndNoSavedCopyGiveTheirDialogs() {
		signIn("student1");
		// An intent without extras gives the parameter error dialog.
		Robolectric.buildActivity(CompetitiveAnalysisActivity.class).setup();
		assertEquals(app.getString(R.string.parameter_error), dialogMessage(waitForDialog()));

		openAnalysis(finishedItem("1004", "6004"));
		idleUntil("analysis_not_release", () -> dialogMessage(waitForDialog())
				.equals(app.getString(R.string.analysis_not_release)));
		// An unpublished analysis leaves the hand-in unread.
		assertEquals(0, handin("6004").getIntValue("have_read"));

		// Offline, with no copy saved during this test, the load fails with data_load_failed.
		setWifi(false);
		openAnalysis(finishedItem("1003", "6001"));
		idleUntil("data_load_failed", () -> dialogMessage(waitForDialog())
				.equals(app.getString(R.string.data_load_failed)));
	}

	/**
	 * The app was used before (a saved user whose name is stale), as when another app opens it; the screens'
	 * account guard reads the saved user, so a first-ever start from another app is not the case here.
	 */
	private void usedBefore(String user) {
		// The stale full name "old" lets later checks see whether a sign-in refreshed the profile.
		app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putString("userName", user).putString("fullName", "old")
				.putString("role", "student").putString("permission", "student").putString("profile", "1").commit();
		addAccount(user);
	}

	@Test
	public void learnmodeExtraSignsInAndOpensTheAnalysis() {
		usedBefore("student1");
		// Fields are joined with "|"; the first and last match the item and hand-in ids that the
		// other tests pass to finishedItem.
		String url = "1003|單元二 小數（已交卷）|2024-02-26|298|101|數學一甲|6001";
		Intent intent = new Intent(app, IntentReceiverActivity.class)
				.putExtra("com.htc.learnmode.extra.action_attach_url", url);
		Activity receiver = Robolectric.buildActivity(IntentReceiverActivity.class, intent).setup().get();
		CompetitiveAnalysisActivity act = startNext(CompetitiveAnalysisActivity.class);
		// The receiver hands off to the analysis screen and finishes itself.
		assertTrue(receiver.isFinishing());
		// The stored full name no longer reads "old", so the sign-in reply was written back to the
		// preferences.
		assertEquals("王小明", app.getSharedPreferences("user_info", Context.MODE_PRIVATE).getString("fullName", null)); // profile (10) saved
		waitForTables(act);
		assertEquals("75", cell(table(act, R.id.lv_result_ananlysis3), 0, R.id.statistic_score));
	}

	@Test
	public void curriboxExtraOpensTheExamThroughExamDownloadActivity() {
		usedBefore("student1");
		Intent intent = new Intent(app, IntentReceiverActivity.class).putExtra("com.zalvibex.extra.curribox", "1001");
		Robolectric.buildActivity(IntentReceiverActivity.class, intent).setup();
		Intent next = waitForStartedActivity();
		assertEquals(ExamDownloadActivity.class.getName(), next.getComponent().getClassName());
		// The exam id travels on as a one-item dataInfo array.
		assertArrayEquals(new String[] {"1001"}, next.getStringArrayExtra("dataInfo"));
		Robolectric.buildActivity(ExamDownloadActivity.class, next).setup();
		Intent exam = waitForStartedActivity();
		assertEquals(ExamSingleActivity.class.getName(), exam.getComponent().getClassName());
		// Running the download screen starts the exam screen, and the exam is stored under
		// files/exam/1001.
		assertTrue(new File(app.getFilesDir(), "exam/1001").exists());
	}

	@Test
	public void firstOpeningFromAnotherAppSignsInWithTheSyncAccount() {
		addAccount("student1"); // no user saved yet
		Intent intent = new Intent(app, IntentReceiverActivity.class).putExtra("com.zalvibex.extra.curribox", "1001");
		// With only the sync account present, sign-in still succeeds and the exam download starts.
		Robolectric.buildActivity(IntentReceiverActivity.class, intent).setup();
		assertEquals(ExamDownloadActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signInFailureGoesOnWithTheSavedUserElseGivesLoginFail() {
		// no sync account: the sign-in stand-in fails, and no user was saved before
		Intent intent = new Intent(app, IntentReceiverActivity.class).putExtra("com.zalvibex.extra.curribox", "1001");
		Robolectric.buildActivity(IntentReceiverActivity.class, intent).setup();
		// With neither an account nor a saved user, a login_fail dialog appears and no activity
		// starts.
		assertEquals(app.getString(R.string.login_fail), dialogMessage(waitForDialog()));
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit().putString("userName", "student1").putString("fullName", "王小明")
				.putString("role", "student").commit();
		// Once a user is saved, the same failing sign-in falls back to that user and the download
		// screen starts.
		Robolectric.buildActivity(IntentReceiverActivity.class, intent).setup();
		assertEquals(ExamDownloadActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
	}
}
