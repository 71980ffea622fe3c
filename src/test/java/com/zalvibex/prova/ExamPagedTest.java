/*
 * Robolectric tests, drawn with native graphics, that take paged test 1002 in ExamPdfActivity and
 * check answering, page drawing, taps, the answer card, the countdown, saving and hand-in. open
 * signs in. reopen starts ExamDownloadActivity with fixed dataInfo, takes the ExamPdfActivity it
 * starts and waits until the answer keyboard fragment has a view. The keyboard helpers find keys
 * inside the fragment tagged answerOptionFragment. choose presses keys and the visible confirm
 * button, then waits until a different keyboard fragment instance has a view, which marks the move
 * to the next entry. The pixel helpers draw PageViews into bitmaps and sort colours into white,
 * box and focus-bar orange.
 */
package com.zalvibex.prova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalvibex.prova.activities.CompetitiveAnalysisActivity;
import com.zalvibex.prova.activities.ExamDownloadActivity;
import com.zalvibex.prova.activities.ExamPdfActivity;
import com.zalvibex.prova.database.DBManager;
import com.zalvibex.prova.model.EntryInfo;
import com.zalvibex.prova.utils.FileUtils;
import com.zalvibex.prova.views.OptionButton;
import com.zalvibex.prova.views.PageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.List;

/**
 * Taking a paged exam (ExamPdfActivity), opened as the course lists open it: ExamDownloadActivity with
 * their dataInfo, which downloads test 1002 (6 entries on 3 pages of 1000 px, 30 minutes) and starts the exam.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExamPagedTest extends AppTestBase {

	@Test
	public void answersEveryEntryAndHandsTheExamIn() {
		ExamPdfActivity exam = open();
		// Entry 1: OC, letters.
		assertEquals("A", keyText(exam, R.id.button_01));
		assertEquals(View.VISIBLE, keyView(exam, R.id.button_04).getVisibility());
		assertEquals(View.GONE, keyView(exam, R.id.button_05).getVisibility());
		choose(exam, R.id.button_03);
		// Entry 2: MC, digits (TEST_ANSWER_TYPE), two options.
		assertEquals(2, exam.getCurrentSelected());
		assertEquals("1", keyText(exam, R.id.button_01));
		choose(exam, R.id.button_02, R.id.button_03);
		choose(exam, R.id.button_01);
		// Entry 4: FB, the keyboard's "作答" opens the blank dialog.
		assertEquals(4, exam.getCurrentSelected());
		fillIn(exam, "12");
		choose(exam, R.id.button_02);
		choose(exam, R.id.button_01, R.id.button_04);
		// Each option is one bit of the stored answer, button_0n being 1 << (n-1). Entry 1's
		// button_03 gives 4, entry 2's 02 and 03 give 2+4=6, entry 3's 01 gives 1, entry 4 is the
		// text 12, entry 5's 02 gives 2, and entry 6's 01 and 04 give 1+8=9.
		assertEquals("4,6,1,12,2,9", answers(exam));

		// With every entry answered, confirming the last one brings up the hand-in prompt instead
		// of another keyboard.
		AlertDialog done = waitForDialog();
		assertEquals("本試卷已完整作答，是否繳交試卷。", dialogMessage(done));
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Intent analysis = waitForStartedActivity();
		assertEquals(CompetitiveAnalysisActivity.class.getName(), analysis.getComponent().getClassName());
		// The hand-in reaches the backend, and its tested_id is passed on to the analysis screen.
		JSONObject handin = lastHandin();
		assertEquals("1002", handin.getString("test_id"));
		assertEquals("student1", handin.getString("userName"));
		assertEquals(100, handin.getIntValue("score"));
		assertEquals(handin.getString("tested_id"), analysis.getStringExtra("testedId"));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast joins test id, name, date, seq_id, course id, course name and
		// tested_id with "|", the first six taken from reopen's dataInfo.
		assertEquals("1002|期中模擬考（分頁）|2024-03-04|299|101|數學一甲|" + handin.getString("tested_id"),
				sent.get(sent.size() - 1).getStringExtra("com.htc.learnmode.extra.action_attach_url"));
		assertTrue(exam.isFinishing());
		// After a successful hand-in the extracted question file is removed.
		assertFalse(new File(FileUtils.getExtractDir(app, "1002"), "question.json").exists());
	}

	@Test
	public void aQuestionWithTwentySixOptionsOffersTheLastOne() {
		// The first question's options in the backend are edited before the download, so the exam
		// arrives with them.
		List<Object> options = ExamDownloadTest.test("1002").getJSONArray("questions").getJSONObject(0)
				.getJSONArray("options");
		for (char c = 'E'; c <= 'Z'; c++) {
			// Adds E through Z to the four options A to D, making 26 options.
			options.add(String.valueOf(c));
		}
		ExamPdfActivity exam = open();
		assertEquals("Z", keyText(exam, R.id.button_26));
		choose(exam, R.id.button_26);
		// The 26th option is bit 25, so the stored answer is 33554432.
		assertEquals(String.valueOf(1 << 25), entry(exam, 1).myAnswer);
	}

	@Test
	public void pagesShowTheirImageAndAnswerBoxesAndATapSelectsTheEntryUnderIt() {
		ExamPdfActivity exam = open();
		for (int page = 1; page <= 3; page++) {
			// The download leaves one image per page, named 1.jpg to 3.jpg, in the extract dir.
			assertTrue(new File(FileUtils.getExtractDir(app, "1002"), page + ".jpg").exists());
		}
		// Page 1: white above the first entry, entry 1 (80-380) under the focus bar, entry 2 (420-720) the image's box.
		Bitmap page1 = draw(page(exam, 0));
		assertTrue(isWhite(page1.getPixel(500, 40)));
		// The focus bar at the start covers entry 1.
		assertTrue(isOrange(page1.getPixel(500, 200)));
		assertTrue(isBox(page1.getPixel(500, 600)));
		choose(exam, R.id.button_01);
		page1 = draw(page(exam, 0));
		// Entry 1 answered: its answer box (0-70) stays, the bar moved to entry 2.
		assertTrue(isOrange(page1.getPixel(30, 200)));
		assertTrue(isBox(page1.getPixel(500, 200)));
		assertTrue(isOrange(page1.getPixel(500, 600)));
		// Entry 1 selected again: the bar starts right of its box, whose white "A" still shows.
		tap(exam, page(exam, 0), 200);
		// Looks for any white pixel in the 70 px wide answer-box strip of entry 1 from y 200 to
		// 260, where its white "A" is drawn.
		assertTrue(hasWhite(draw(page(exam, 0)), 0, 200, 70, 260));

		// A tap on page 2 above 60 px hits the tail of entry 3 (760 on page 1 to 60 on page 2).
		tap(exam, page(exam, 1), 30);
		assertEquals(3, exam.getCurrentSelected());
		// Entry 3 uses letters, while entry 5 below uses digits.
		assertEquals("A", keyText(exam, R.id.button_01));
		// A tap between two entries (740-780 on page 2) or above the first (0-80 on page 1) selects nothing; one on
		// entry 5 (440-740) selects it, digits.
		tap(exam, page(exam, 1), 760);
		// 760 on page 2 lies in the 740 to 780 gap, so the selection stays on entry 3.
		assertEquals(3, exam.getCurrentSelected());
		tap(exam, page(exam, 0), 40);
		assertEquals(3, exam.getCurrentSelected());
		tap(exam, page(exam, 1), 600);
		assertEquals(5, exam.getCurrentSelected());
		assertEquals("1", keyText(exam, R.id.button_01));
		assertEquals(View.GONE, keyView(exam, R.id.button_04).getVisibility());
	}

	@Test
	public void answerCardMarkSoundAndPreviousNext() {
		// Every media source gets a 500 ms duration and no preparation delay, so the sound button
		// can play at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		ExamPdfActivity exam = open();
		ImageButton mark = exam.findViewById(R.id.pdf_imagebutton_mark);
		ImageButton sound = exam.findViewById(R.id.pdf_imagebutton_sound);
		mark.performClick();
		// m_bMark works as a 0/1 flag that each press of the mark button turns over.
		assertEquals(1, entry(exam, 1).m_bMark);
		assertTrue(sameImage(mark, R.drawable.btn_test_mark_click));
		mark.performClick();
		assertEquals(0, entry(exam, 1).m_bMark);
		assertTrue(sameImage(mark, R.drawable.btn_test_mark_normal));
		assertEquals(View.GONE, sound.getVisibility());

		exam.findViewById(R.id.button_next).performClick();
		// Two presses of next move from entry 1 to entry 3.
		exam.findViewById(R.id.button_next).performClick();
		idleUntil("entry 3", () -> exam.getCurrentSelected() == 3);
		// Entry 3 has audio: the sound button plays it, a second press pauses.
		assertEquals(View.VISIBLE, sound.getVisibility());
		sound.performClick();
		assertTrue(sameImage(sound, R.drawable.btn_test_voice_click));
		sound.performClick();
		assertTrue(sameImage(sound, R.drawable.btn_test_voice_normal));
		// "previous" first brings the current entry back into place (the pager scrolls as the screen draws).
		exam.findViewById(R.id.button_pre).performClick();
		// The first press of previous keeps entry 3 and only scrolls it back into view. settle
		// lets that scroll finish before the next press.
		assertEquals(3, exam.getCurrentSelected());
		settle(exam);
		// The screen gets shorter (the soft keyboard): the pager keeps its place.
		View pager = exam.findViewById(R.id.pager);
		int scrollY = pager.getScrollY();
		View decor = exam.getWindow().getDecorView();
		// Measuring and laying out the decor 300 px shorter stands in for the soft keyboard taking
		// space.
		decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(decor.getHeight() - 300, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, decor.getWidth(), decor.getHeight() - 300);
		assertEquals(scrollY, pager.getScrollY());
		exam.findViewById(R.id.button_pre).performClick();
		idleUntil("entry 2", () -> exam.getCurrentSelected() == 2);
		assertEquals(View.GONE, sound.getVisibility());
		choose(exam, R.id.button_01);

		// The card: answered out of all; its title marks; a row jumps there.
		exam.findViewById(R.id.pdf_answer_mark).performClick();
		Fragment card = waitForFragment(exam, "answerCardFragment");
		// Only entry 2 has been answered, so the card shows 1 answered of 6.
		assertEquals("1/6", ((TextView) card.getView().findViewById(R.id.index_new_remain_count)).getText().toString());
		ViewGroup list = card.getView().findViewById(R.id.index_new_list);
		// The card's rows exist as children only once the list is measured and laid out, here 400
		// px wide.
		layout(list);
		// Child 3 is the fourth row. A press on its title marks entry 4 without moving there.
		list.getChildAt(3).findViewById(R.id.llayout_item_title).performClick();
		assertEquals(1, entry(exam, 4).m_bMark);
		list.getChildAt(5).performClick();
		idleUntil("entry 6", () -> exam.getCurrentSelected() == 6);
		// The last entry answered while others are open: the prompt to check the card.
		choose(exam, R.id.button_02);
		assertEquals("此題為本試卷最後一題，請開啟答題卡檢查未作答題目。", dialogMessage(waitForDialog()));
	}

	@Test
	public void countdownShowsTheLastTenMinutesThenForcesTheHandIn() {
		ExamPdfActivity exam = open();
		TextView info = exam.findViewById(R.id.tv_information);
		// After 19 minutes, 11 of the 30 minutes remain, so the countdown text stays hidden.
		idleFor(19 * 60 * 1000);
		assertEquals(View.INVISIBLE, info.getVisibility());
		// After 1202 s, 598 s remain: inside the last ten minutes, so the text shows 59x seconds.
		idleFor(62 * 1000);
		assertEquals(View.VISIBLE, info.getVisibility());
		assertTrue(info.getText().toString(), info.getText().toString().matches("剩餘時間：59\\d秒"));
		// After 1802 s the 1800 s limit has passed, and the timeout dialog shows.
		idleFor(10 * 60 * 1000);
		AlertDialog timeout = waitForDialog();
		assertEquals(exam.getString(R.string.alertcontent_timeout), dialogMessage(timeout));
		timeout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForStartedActivity();
		// Nothing was answered before the forced hand-in, and the recorded score is 0.
		assertEquals(0, lastHandin().getIntValue("score"));
	}

	@Test
	public void leavingSavesAnswersMarksAndTimeAndReopeningRestoresThem() {
		ExamPdfActivity exam = open();
		choose(exam, R.id.button_03);
		exam.findViewById(R.id.pdf_imagebutton_mark).performClick();
		exam.onBackPressed();
		AlertDialog save = waitForDialog();
		assertEquals(exam.getString(R.string.alertcontent_save), dialogMessage(save));
		save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil("the exam to close", exam::isFinishing);
		// One saved content row for the exam and one entry row for each of the six entries.
		assertEquals(1, count("select * from exam_content_info where test_id=1002"));
		assertEquals(6, count("select * from exam_entry_info where test_id=1002"));
		// The time used is counted on the wall clock: say 25 of the 30 minutes were used.
		ContentValues used = new ContentValues();
		// 1500 s is 25 of the 30 minutes. It is written straight into the row, which skips waiting
		// through the time on the wall clock.
		used.put("time", 1500);
		DBManager.getInstanceDbManager(app).updateData("exam_content_info", used, "test_id=?", new String[]{"1002"});

		ExamPdfActivity again = reopen();
		// Entry 1's button_03 was saved as 4 and comes back as the selected key.
		assertEquals("4", entry(again, 1).myAnswer);
		assertTrue(((OptionButton) keyView(again, R.id.button_03)).isSelected);
		assertEquals(1, entry(again, 2).m_bMark);
		// 25 of 30 minutes were used: the countdown goes on from 5 minutes.
		idleFor(1000);
		TextView info = again.findViewById(R.id.tv_information);
		assertEquals(View.VISIBLE, info.getVisibility());
		// 300 s remain. The pattern also accepts 29x because up to a second passes before the text
		// is read.
		assertTrue(info.getText().toString(), info.getText().toString().matches("剩餘時間：(300|29\\d)秒"));

		// Saving again rewrites the saved answers.
		choose(again, R.id.button_01);
		again.onBackPressed();
		waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil("the exam to close", again::isFinishing);
		// Entry 1 now holds 1 (button_01), and there are still six rows in total, so saving
		// replaced the earlier rows rather than adding to them.
		assertEquals(1, count("select * from exam_entry_info where test_id=1002 and entry_id=1 and answer='1'"));
		assertEquals(6, count("select * from exam_entry_info where test_id=1002"));
	}

	@Test
	public void aFailedHandInKeepsTheAnswers() throws Exception {
		ExamPdfActivity exam = open();
		choose(exam, R.id.button_03);
		// With the test gone from the backend, the hand-in can no longer succeed.
		backend.data().getJSONArray("tests").removeIf(t -> "1002".equals(((JSONObject) t).getString("id")));
		exam.findViewById(R.id.button_canvas_toolbox_switch).performClick();
		// The upload button lives in the popup that the toolbox switch opens.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.button_toolbox_upload).performClick();
		AlertDialog confirm = waitForDialog();
		assertEquals(exam.getString(R.string.alertcontent_handin_01), dialogMessage(confirm));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleUntil("the failure", () -> exam.getString(R.string.exam_handing_failed).equals(
				dialogMessage(ShadowAlertDialog.getLatestAlertDialog())));
		// After a failed hand-in the exam stays open and keeps its answers.
		assertFalse(exam.isFinishing());
		assertEquals("4", entry(exam, 1).myAnswer);

		// A reply without the hand-in's result is a failure too: the exam and its answers stay.
		AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
		failure.dismiss();
		// A server whose reply has a state but no hand-in result.
		HttpServer server = serverAnswering("{\"state\":\"ok\"}");
		exam.findViewById(R.id.button_canvas_toolbox_switch).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.button_toolbox_upload).performClick();
		waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Checking identity against the first failure dialog keeps the earlier dialog from
		// satisfying the wait.
		idleUntil("the second failure", () -> ShadowAlertDialog.getLatestAlertDialog() != failure
				&& exam.getString(R.string.exam_handing_failed).equals(
						dialogMessage(ShadowAlertDialog.getLatestAlertDialog())));
		server.stop(0);
		assertFalse(exam.isFinishing());
		assertTrue(new File(FileUtils.getExtractDir(app, "1002"), "question.json").exists());
	}

	@Test
	public void offlineOrWithoutAnswerTypesEveryEntryGetsTheLetterKeyboard() {
		// The first open downloads the exam, so the offline reopen has a stored copy to use.
		open().finish();
		setWifi(false);
		ExamPdfActivity exam = reopen();
		exam.findViewById(R.id.button_next).performClick();
		idleUntil("entry 2", () -> exam.getCurrentSelected() == 2 && keyboard(exam).getView() != null);
		assertEquals("A", keyText(exam, R.id.button_01));

		// Online, but the server gives no answer types for the test: the same.
		exam.finish();
		setWifi(true);
		// With the test removed, the server gives no answer types. Entry 2, normally digits, then
		// shows letters.
		backend.data().getJSONArray("tests").removeIf(t -> "1002".equals(((JSONObject) t).getString("id")));
		ExamPdfActivity again = reopen();
		again.findViewById(R.id.button_next).performClick();
		idleUntil("entry 2", () -> again.getCurrentSelected() == 2 && keyboard(again).getView() != null);
		assertEquals("A", keyText(again, R.id.button_01));
	}

	@Test
	public void anExamWhoseFileIsGoneClosesWithoutACrash() {
		open().finish();
		// Deletes the downloaded zip while the exam record stays.
		assertTrue(new File(FileUtils.getExamDir(app), "1002").delete());
		Robolectric.buildActivity(ExamDownloadActivity.class, ExamDownloadTest.dataInfo("1002")).setup();
		ActivityController<ExamPdfActivity> exam = Robolectric.buildActivity(ExamPdfActivity.class,
				waitForStartedActivity()).setup();
		idleUntil("the exam to close", exam.get()::isFinishing);
		// Running pause, stop and destroy checks that teardown of the closing screen also works
		// without the file.
		exam.pause().stop().destroy();
	}

	// ---- helpers ----

	private ExamPdfActivity open() {
		signIn("student1");
		return reopen();
	}

	/** ExamDownloadActivity with the dataInfo MyClassActivity and UnfinishedActivity build for test 1002. */
	private ExamPdfActivity reopen() {
		Intent intent = new Intent(app, ExamDownloadActivity.class);
		intent.putExtra("dataInfo", new String[]{"student1", "1002", "期中模擬考（分頁）", "2024-03-04", "299", "101",
				"數學一甲", "0", "41002"});
		Robolectric.buildActivity(ExamDownloadActivity.class, intent).setup();
		ExamPdfActivity exam = startNext(ExamPdfActivity.class);
		// The exam counts as ready only when the keyboard fragment exists and has created its
		// view.
		idleUntil("the answer keyboard", () -> keyboard(exam) != null && keyboard(exam).getView() != null);
		return exam;
	}

	private static Fragment keyboard(ExamPdfActivity exam) {
		return exam.getSupportFragmentManager().findFragmentByTag("answerOptionFragment");
	}

	private Fragment waitForFragment(ExamPdfActivity exam, String tag) {
		idleUntil(tag, () -> exam.getSupportFragmentManager().findFragmentByTag(tag) != null
				&& exam.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
		return exam.getSupportFragmentManager().findFragmentByTag(tag);
	}

	private static View keyView(ExamPdfActivity exam, int id) {
		return keyboard(exam).getView().findViewById(id);
	}

	private static String keyText(ExamPdfActivity exam, int id) {
		return ((TextView) keyView(exam, id)).getText().toString();
	}

	/** Presses the options on the keyboard, then its confirm button, and waits for the next keyboard. */
	private void choose(ExamPdfActivity exam, int... options) {
		Fragment before = keyboard(exam);
		for (int id : options) {
			keyView(exam, id).performClick();
		}
		submit(exam).performClick();
		// Comparing fragment identity works because confirming replaces the keyboard with a new
		// fragment, and the check waits for that new one to have a view.
		idleUntil("the next keyboard", () -> keyboard(exam) != before && keyboard(exam).getView() != null);
	}

	private static View submit(ExamPdfActivity exam) {
		// Exactly one of the three confirm buttons is expected to be visible for an entry. Which
		// one depends on the keyboard layout.
		for (int id : new int[]{R.id.button_submit1, R.id.button_submit2, R.id.button_submit3}) {
			if (keyView(exam, id).getVisibility() == View.VISIBLE) {
				return keyView(exam, id);
			}
		}
		throw new AssertionError("no confirm button");
	}

	private void fillIn(ExamPdfActivity exam, String text) {
		Fragment before = keyboard(exam);
		// A fill-in entry's confirm button reads 作答 and opens the blank dialog instead of
		// submitting.
		assertEquals("作答", ((TextView) submit(exam)).getText().toString());
		submit(exam).performClick();
		View blank = waitForFragment(exam, "answerBlankFragment").getView();
		((EditText) blank.findViewById(R.id.edittext_answer_blank)).setText(text);
		blank.findViewById(R.id.button_answer_blank_confirm).performClick();
		idleUntil("the next keyboard", () -> keyboard(exam) != before && keyboard(exam).getView() != null);
	}

	private static EntryInfo entry(ExamPdfActivity exam, int entryId) {
		// entryId is 1-based, and the entry list is 0-based.
		return exam.getContentInfo().getAllEntryList().get(entryId - 1);
	}

	private static String answers(ExamPdfActivity exam) {
		StringBuilder sb = new StringBuilder();
		for (EntryInfo e : exam.getContentInfo().getAllEntryList()) {
			sb.append(sb.length() == 0 ? "" : ",").append(e.myAnswer);
		}
		return sb.toString();
	}

	/** The pager's PageView of that page (each inside its fragment's frame). */
	private static PageView page(ExamPdfActivity exam, int pageId) {
		ViewGroup pager = exam.findViewById(R.id.pager);
		// The pager holds only some pages at a time. Each child is a frame wrapping the PageView,
		// or the PageView itself.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View frame = pager.getChildAt(i);
			View view = frame instanceof ViewGroup ? ((ViewGroup) frame).getChildAt(0) : frame;
			if (view instanceof PageView && ((PageView) view).getPageID() == pageId) {
				return (PageView) view;
			}
		}
		throw new AssertionError("page " + pageId + " not held by the pager");
	}

	private static Bitmap draw(View view) {
		// 1024 by 1000 covers one page, 1000 px high, at the x and y used by the checks.
		Bitmap bitmap = Bitmap.createBitmap(1024, 1000, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Lets the pager's scrolling run: time passes and the screen draws. */
	private void settle(ExamPdfActivity exam) {
		idleFor(1000);
		// Drawing the decor view runs the pager's scroll, which the exam moves while the screen
		// draws.
		draw(exam.getWindow().getDecorView());
	}

	private void tap(ExamPdfActivity exam, PageView page, float y) {
		long now = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at x 500, with y in page pixels. The idle and wait
		// afterwards let the selection change and the keyboard for the tapped entry appear.
		page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, y, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 500, y, 0));
		idleFor(400);
		idleUntil("the keyboard", () -> keyboard(exam) != null && keyboard(exam).getView() != null);
	}

	private static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
	}

	private static boolean isWhite(int c) {
		// All three channels above 240.
		return red(c) > 240 && green(c) > 240 && blue(c) > 240;
	}

	private static boolean hasWhite(Bitmap bitmap, int left, int top, int right, int bottom) {
		for (int x = left; x < right; x++) {
			for (int y = top; y < bottom; y++) {
				if (isWhite(bitmap.getPixel(x, y))) {
					return true;
				}
			}
		}
		return false;
	}

	/** The page image's light blue entry box. */
	private static boolean isBox(int c) {
		// Blue above 235 and red between 221 and 244.
		return blue(c) > 235 && red(c) > 220 && red(c) < 245;
	}

	/** The see-through dark orange focus bar over the page, dark enough for the white answer letters on it. */
	private static boolean isOrange(int c) {
		// Red from 131 to 179 and blue more than 60 below red tell the bar apart from white and
		// the light blue box.
		return red(c) > 130 && red(c) < 180 && blue(c) < red(c) - 60;
	}

	private static int red(int c) {
		// Pixels are ARGB ints, so red is bits 16 to 23, green 8 to 15 and blue 0 to 7.
		return (c >> 16) & 0xFF;
	}

	private static int green(int c) {
		return (c >> 8) & 0xFF;
	}

	private static int blue(int c) {
		return c & 0xFF;
	}

	private boolean sameImage(ImageButton button, int drawable) {
		Bitmap shown = ((BitmapDrawable) button.getDrawable()).getBitmap();
		Bitmap wanted = ((BitmapDrawable) app.getResources().getDrawable(drawable)).getBitmap();
		// sameAs compares size, config and every pixel, so the button must show exactly that
		// drawable's bitmap.
		return shown.sameAs(wanted);
	}

	private static JSONObject lastHandin() {
		List<Object> handins = backend.data().getJSONArray("handins");
		// The newest hand-in is the last element. An empty list throws.
		return (JSONObject) handins.get(handins.size() - 1);
	}

	private int count(String sql) {
		Cursor cursor = query(sql);
		// The number of rows the query returns. The selected columns do not matter.
		int n = cursor.getCount();
		cursor.close();
		return n;
	}
}
