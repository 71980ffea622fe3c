/*
 * Drives ExamSingleActivity through Robolectric for exam 1001, signed in as student1, against the
 * backend and local database reached through AppTestBase. Each test clicks real views, taps list
 * rows and confirms real dialogs to answer, mark, photograph, save or hand in. The helpers share
 * one pattern: act on a view, then idle briefly or poll with idleUntil so background work and list
 * redraws finish before an assertion reads the screen. Results are checked in three places: the
 * views and the resource ids of their drawables, the exam_content_info and exam_entry_info tables,
 * and the backend's stored hand-ins along with files on disk.
 */
package com.zalvibex.prova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.zalvibex.prova.activities.CompetitiveAnalysisActivity;
import com.zalvibex.prova.activities.ExamDownloadActivity;
import com.zalvibex.prova.activities.ExamSingleActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Taking a question-by-question exam (ExamSingleActivity), saving and resuming it, handing it in. */
public class ExamSingleTest extends AppTestBase {

	/** The device's media store, which the platform asks to scan a file: URI handed to the camera. */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Every method name gets the same answer: a Bundle whose EXTRA_STREAM is a file Uri for
		 * the path passed as arg. The method name and extras are ignored.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * Returning true lets Robolectric create the provider; the remaining operations do nothing
		 * and return null or 0.
		 */
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void signInAsStudent() {
		// Registered under the media store's authority before sign-in, so media-store calls the
		// app makes during the test resolve to this provider.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
		signIn("student1");
		// The device's player: any sound file the app hands it plays for half a second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	@Test
	public void takeTheExamQuestionByQuestion() throws Exception {
		ExamSingleActivity exam = openExam("1001");
		// Question 1 is single choice with a sound button; its text is loaded into a WebView, so
		// the fraction is looked for in the data of the shadow's last loadDataWithBaseURL call.
		assertEquals(exam.getString(R.string.single_choice), text(exam, R.id.textview_type));
		assertTrue(shadowOf((WebView) exam.findViewById(R.id.textview_question)).getLastLoadDataWithBaseURL().data
				.contains("1/2 + 1/4"));
		exam.findViewById(R.id.imagebutton_sound).performClick();
		assertEquals(R.drawable.btn_test_voice_click, icon(exam, R.id.imagebutton_sound));
		choose(exam, 0);
		choose(exam, 1); // one choice: the second replaces the first
		assertEquals(Arrays.asList(1), chosen(exam));

		// Question 2 is multiple choice and has no sound, so its sound button is GONE.
		click(exam, R.id.button_next);
		assertEquals(exam.getString(R.string.Multiple_choice), text(exam, R.id.textview_type));
		assertEquals(View.GONE, exam.findViewById(R.id.imagebutton_sound).getVisibility());
		choose(exam, 0);
		choose(exam, 2);
		choose(exam, 3);
		choose(exam, 3); // several choices: a second tap takes one back
		assertEquals(Arrays.asList(0, 2), chosen(exam));
		click(exam, R.id.imagebutton_mark);
		assertEquals(R.drawable.btn_test_mark_click, icon(exam, R.id.imagebutton_mark));

		click(exam, R.id.button_next);
		// Question 3 takes a typed answer: tapping the answer text opens answerBlankFragment, and
		// the confirmed text then shows in the answer view.
		click(exam, R.id.textview_answeroption);
		View blank = fragment(exam, "answerBlankFragment").getView();
		((EditText) blank.findViewById(R.id.edittext_answer_blank)).setText("2/5");
		blank.findViewById(R.id.button_answer_blank_confirm).performClick();
		assertEquals("2/5", text(exam, R.id.textview_answeroption));

		click(exam, R.id.button_next);
		// Question 4 takes a photo; afterwards the upload icon shows its clicked drawable, and
		// stepping back shows that question 3 kept its text.
		takePhoto(exam);
		assertEquals(R.drawable.btn_test_upload_click, icon(exam, R.id.imagebutton_upload));
		click(exam, R.id.button_pre);
		assertEquals("2/5", text(exam, R.id.textview_answeroption));

		// The answer card has one row per question: row 0 shows the single choice as a letter, row
		// 1 shows both choices and a star for its mark, and tapping row 3's title stars that row
		// too. Clicking row 0 returns to question 1 with its choice still shown.
		click(exam, R.id.image_answer_mark);
		View card = fragment(exam, "answerCardFragment").getView();
		assertEquals("3/4", ((TextView) card.findViewById(R.id.index_new_remain_count)).getText().toString());
		ListView rows = card.findViewById(R.id.index_new_list);
		assertEquals("B", text(row(rows, 0), R.id.question_answer01));
		assertEquals("A C", text(row(rows, 1), R.id.question_answer01) + " " + text(row(rows, 1), R.id.question_answer02));
		assertEquals(R.drawable.answer_star, resId(row(rows, 1).findViewById(R.id.star).getBackground()));
		row(rows, 3).findViewById(R.id.llayout_item_title).performClick();
		assertEquals(R.drawable.answer_star, resId(row(rows, 3).findViewById(R.id.star).getBackground()));
		row(rows, 0).performClick();
		assertEquals("1", text(exam, R.id.textview_id));
		assertEquals(Arrays.asList(1), chosen(exam));
	}

	@Test
	public void leavingSavesTheAnswersAndOpeningAgainRestoresThem() {
		ExamSingleActivity exam = openExam("1001");
		choose(exam, 1);
		click(exam, R.id.button_next);
		choose(exam, 0);
		choose(exam, 2);
		click(exam, R.id.imagebutton_mark);
		// Back asks whether to save; confirming saves and finishes the activity, and the saved
		// content row has date_start set.
		exam.onBackPressed();
		confirm(R.string.alertcontent_save);
		idleUntil("the exam saved and left", exam::isFinishing);
		assertEquals("1", row("select count(*) from exam_content_info where test_id=1001 and date_start is not null"));
		// Four entries in entry order. Option 1 alone is stored as 2 and options 0 and 2 as 5,
		// which fits one bit per option (1 + 4). Only question 2 is marked, and questions 3 and 4
		// have no answer.
		assertEquals("2|0 5|1 |0 |0", entries("1001"));

		// Reopening restores both choices and the mark. Changing question 1 to option 2 and
		// leaving through the toolbox saves again: there is still a single content row for 1001,
		// and the first entry becomes 4.
		ExamSingleActivity again = openExam("1001");
		assertEquals(Arrays.asList(1), chosen(again));
		click(again, R.id.button_next);
		assertEquals(Arrays.asList(0, 2), chosen(again));
		assertEquals(R.drawable.btn_test_mark_click, icon(again, R.id.imagebutton_mark));
		click(again, R.id.button_pre);
		choose(again, 2);
		toolbox(again, R.id.button_toolbox_leave);
		confirm(R.string.alertcontent_save);
		idleUntil("the exam saved again", again::isFinishing);
		assertEquals("1", row("select count(*) from exam_content_info where test_id=1001"));
		assertEquals("4|0 5|1 |0 |0", entries("1001"));
	}

	@Test
	public void handingInSendsTheAnswersAndPhotoAndOpensTheAnalysis() throws Exception {
		ExamSingleActivity exam = openExam("1001");
		choose(exam, 1);
		// Three next clicks lead from question 1 to question 4, where option 0 is chosen and a
		// photo is taken.
		for (int i = 0; i < 3; i++) {
			click(exam, R.id.button_next);
		}
		choose(exam, 0);
		takePhoto(exam);
		toolbox(exam, R.id.button_toolbox_upload);
		confirm(R.string.alertcontent_handin_01); // two questions left open

		// A successful hand-in starts CompetitiveAnalysisActivity, passing the tested_id the
		// backend recorded and the test id.
		Intent analysis = waitForStartedActivity();
		assertEquals(CompetitiveAnalysisActivity.class.getName(), analysis.getComponent().getClassName());
		JSONObject handin = lastHandin();
		assertEquals(handin.getString("tested_id"), analysis.getStringExtra("testedId"));
		assertEquals("1001", analysis.getStringExtra("testId"));
		assertEquals(50, handin.getIntValue("score"));
		// The same encoding shows here: 2 for option 1 on question 1, 0 for untouched question 2,
		// empty for question 3, and 1 for option 0 on question 4.
		assertEquals("2 0  1", answers(handin));
		assertTrue(handin.getJSONObject("photos").containsKey("answer100104.jpg"));
		assertEquals(exam.getString(R.string.exam_handing_succseed), ShadowToast.getTextOfLatestToast());
		// Only the last broadcast with this action is kept. Its attach-URL extra joins the exam's
		// fields with '|' and ends with the tested_id from the backend.
		Intent posted = null;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("com.htc.action.learnmode.POST_TO_SERVER".equals(i.getAction())) {
				posted = i;
			}
		}
		assertNotNull(posted);
		assertEquals("1001|單元一 分數的加減|2024-03-01|300|101|數學一甲|" + handin.getString("tested_id"),
				posted.getStringExtra("com.htc.learnmode.extra.action_attach_url"));
		// After success the activity finishes and the extracted exam, the cached photo and every
		// exam_content_info row are gone.
		assertTrue(exam.isFinishing());
		assertFalse(new File(app.getFilesDir(), "exam/Extract/1001").exists());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "provaDatas/cache/1001/answer100104.jpg").exists());
		assertEquals("0", row("select count(*) from exam_content_info"));
	}

	@Test
	public void aFailedHandInKeepsTheAnswers() throws Exception {
		ExamSingleActivity exam = openExam("1001");
		choose(exam, 1);
		int handins = backend.data().getJSONArray("handins").size();
		// Removing exam 1001 from the backend's tests makes the hand-in fail. The hand-in count
		// taken just before proves that nothing was stored.
		backend.data().getJSONArray("tests").remove(ExamDownloadTest.test("1001"));
		toolbox(exam, R.id.button_toolbox_upload);
		confirm(R.string.alertcontent_handin_01);
		String failed = exam.getString(R.string.exam_handing_failed);
		idleUntil("the failure alert", () -> dialogMessage(waitForDialog()).equals(failed));
		assertFalse(exam.isFinishing());
		assertEquals(handins, backend.data().getJSONArray("handins").size());
		assertTrue(new File(app.getFilesDir(), "exam/Extract/1001/question.json").exists());
		assertEquals(Arrays.asList(1), chosen(exam));

		// An error body is a failure too: the exam and its answers stay.
		AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
		failure.dismiss();
		// The next hand-in receives a body with state fail. Polling waits for a dialog other than
		// the dismissed one that shows the failure text, and only then stops the server.
		HttpServer server = serverAnswering("{\"state\":\"fail\",\"result\":{\"msg\":\"busy\"}}");
		toolbox(exam, R.id.button_toolbox_upload);
		confirm(R.string.alertcontent_handin_01);
		idleUntil("the second failure", () -> ShadowAlertDialog.getLatestAlertDialog() != failure
				&& failed.equals(dialogMessage(ShadowAlertDialog.getLatestAlertDialog())));
		server.stop(0);
		assertFalse(exam.isFinishing());
		assertTrue(new File(app.getFilesDir(), "exam/Extract/1001/question.json").exists());
	}

	@Test
	public void aPhotoGoneFromStorageFailsTheHandInAndKeepsTheAnswers() throws Exception {
		ExamSingleActivity exam = openExam("1001");
		choose(exam, 1);
		for (int i = 0; i < 3; i++) {
			click(exam, R.id.button_next);
		}
		takePhoto(exam);
		// The photo file is deleted after it was taken, which makes the hand-in fail. Three pre
		// clicks then lead from question 4 back to question 1, whose choice remains.
		new File(Environment.getExternalStorageDirectory(), "provaDatas/cache/1001/answer100104.jpg").delete();
		toolbox(exam, R.id.button_toolbox_upload);
		confirm(R.string.alertcontent_handin_01);
		String failed = exam.getString(R.string.exam_handing_failed);
		idleUntil("the failure alert", () -> dialogMessage(waitForDialog()).equals(failed));
		assertFalse(exam.isFinishing());
		click(exam, R.id.button_pre);
		click(exam, R.id.button_pre);
		click(exam, R.id.button_pre);
		assertEquals(Arrays.asList(1), chosen(exam));
	}

	@Test
	public void aBrokenExamFileIsReportedAndTheExamClosed() throws Exception {
		Robolectric.buildActivity(ExamDownloadActivity.class, ExamDownloadTest.dataInfo("1001")).setup();
		Intent intent = waitForStartedActivity();
		File zip = new File(app.getFilesDir(), "exam/1001");
		// The intent ExamDownloadActivity started is reused after the zip is cut. Opening it shows
		// data_load_failed, and confirming that dialog finishes the activity.
		Files.write(zip.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), 100)); // a download cut short
		ExamSingleActivity exam = Robolectric.buildActivity(ExamSingleActivity.class, intent).setup().get();
		String failed = exam.getString(R.string.data_load_failed);
		idleUntil("the failure dialog", () -> dialogMessage(waitForDialog()).equals(failed));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil("the exam closed", exam::isFinishing);
	}

	@Test
	public void withoutExternalStorageNoPhotoAndNoHandIn() {
		ExamSingleActivity exam = openExam("1001");
		for (int i = 0; i < 3; i++) {
			click(exam, R.id.button_next);
		}
		// With storage unmounted, both the photo button and the hand-in show the sd-card toast.
		// That gives two toasts in total, no photoFragment is created, and the activity stays
		// open.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		click(exam, R.id.imagebutton_upload);
		assertEquals(exam.getString(R.string.common_sdcard_error), ShadowToast.getTextOfLatestToast());
		assertEquals(null, exam.getSupportFragmentManager().findFragmentByTag("photoFragment"));
		toolbox(exam, R.id.button_toolbox_upload);
		confirm(R.string.alertcontent_handin_01);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(exam.getString(R.string.common_sdcard_error), ShadowToast.getTextOfLatestToast());
		assertFalse(exam.isFinishing());
	}

	// ---- helpers ----

	/** Opens the exam as the lists' begin button does (ExamDownloadActivity downloads it) and waits for question 1. */
	private ExamSingleActivity openExam(String testId) {
		Robolectric.buildActivity(ExamDownloadActivity.class, ExamDownloadTest.dataInfo(testId)).setup();
		// startNext takes the ExamSingleActivity the download screen starts; polling for the id
		// text "1" waits until the first question has loaded.
		ExamSingleActivity exam = startNext(ExamSingleActivity.class);
		idleUntil("question 1", () -> "1".equals(text(exam, R.id.textview_id)));
		return exam;
	}

	private void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idleFor(100);
	}

	private void choose(ExamSingleActivity exam, int position) {
		ListView options = exam.findViewById(R.id.listview_answeroption);
		// Passes the row view and uses the position as both item position and id, so the tap goes
		// through the list's item-click listener.
		options.performItemClick(row(options, position), position, position);
	}

	/** The options shown as chosen. */
	private List<Integer> chosen(ExamSingleActivity exam) {
		ListView options = exam.findViewById(R.id.listview_answeroption);
		idleFor(100);
		List<Integer> chosen = new ArrayList<>();
		// Only rows on screen are children, so each child index is offset by
		// getFirstVisiblePosition to give the option's position. Options scrolled off screen are
		// not reported.
		for (int i = 0; i < options.getChildCount(); i++) {
			ImageView mark = options.getChildAt(i).findViewById(R.id.imageview_row_img);
			if (resId(mark.getDrawable()) == R.drawable.answer_item_select) {
				chosen.add(options.getFirstVisiblePosition() + i);
			}
		}
		return chosen;
	}

	private View row(ListView list, int position) {
		idleFor(100);
		// Turns an adapter position into a child index; the assertion fails if that row is not on
		// screen.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertNotNull("row " + position, row);
		return row;
	}

	private DialogFragment fragment(ExamSingleActivity exam, String tag) {
		idleFor(100);
		DialogFragment fragment = (DialogFragment) exam.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, fragment);
		return fragment;
	}

	/** Answers the camera's capture intent: a small JPEG written where the app asked. */
	private void takePhoto(ExamSingleActivity exam) throws Exception {
		click(exam, R.id.imagebutton_upload);
		View photo = fragment(exam, "photoFragment").getView();
		photo.findViewById(R.id.btn_photograph).performClick();
		// The photo button must start ACTION_IMAGE_CAPTURE for a result. A 32x24 JPEG is written
		// at its EXTRA_OUTPUT Uri before RESULT_OK is delivered, so the app finds the picture
		// where it asked.
		ShadowActivity.IntentForResult capture = shadowOf(exam).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Headless mode lets ImageIO build the image without a display.
		System.setProperty("java.awt.headless", "true");
		ImageIO.write(new BufferedImage(32, 24, BufferedImage.TYPE_INT_RGB), "jpg", new File(output.getPath()));
		shadowOf(exam).receiveResult(capture.intent, Activity.RESULT_OK, null);
		// Takes the capture intent off the started-activities queue, so a later check for a
		// started activity does not find it first.
		shadowOf(app).getNextStartedActivity(); // the capture intent
		idleFor(100);
		assertEquals(View.VISIBLE, photo.findViewById(R.id.im_answer).getVisibility());
		photo.findViewById(R.id.btn_ans_close).performClick();
		idleFor(100);
	}

	private void toolbox(ExamSingleActivity exam, int button) {
		// The toolbox buttons sit in a popup window, reached through the application shadow's
		// latest popup.
		click(exam, R.id.button_canvas_toolbox_switch);
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(button).performClick();
	}

	/** Confirms the dialog that asks the given question. */
	private void confirm(int message) {
		String asked = app.getString(message);
		// Polls until the newest dialog asks exactly this question, so an earlier dialog is not
		// the one confirmed.
		idleUntil("the question " + asked, () -> dialogMessage(waitForDialog()).equals(asked));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(100);
	}

	private static int icon(Activity activity, int id) {
		return resId(((ImageButton) activity.findViewById(id)).getDrawable());
	}

	private static int resId(Drawable drawable) {
		// Robolectric records the resource id each drawable was created from; every icon and mark
		// check compares these ids.
		return shadowOf(drawable).getCreatedFromResId();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The saved entries in order, "answer|is_marked" each. */
	private String entries(String testId) {
		Cursor c = query(
				"select answer, is_marked from exam_entry_info where test_id=" + testId + " order by entry_id");
		StringBuilder s = new StringBuilder();
		while (c.moveToNext()) {
			// A null answer is written as an empty string, so an unanswered entry reads as "|0".
			s.append(s.length() > 0 ? " " : "").append(c.getString(0) == null ? "" : c.getString(0)).append('|').append(c.getInt(1));
		}
		c.close();
		return s.toString();
	}

	private String row(String sql) {
		Cursor c = query(sql);
		// Only the first column of the first row is read; every query used here is a count, which
		// gives exactly one row.
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		return value;
	}

	private JSONObject lastHandin() {
		// Hand-ins are read from the end of the backend's array, so the last element is taken as
		// the newest.
		JSONArray handins = backend.data().getJSONArray("handins");
		return handins.getJSONObject(handins.size() - 1);
	}

	/** The answers the server stored for the hand-in, in question order. */
	private static String answers(JSONObject handin) {
		StringBuilder s = new StringBuilder();
		for (Object a : handin.getJSONArray("answers")) {
			s.append(s.length() > 0 ? " " : "").append(((JSONObject) a).getString("answer"));
		}
		return s.toString();
	}
}
