/*
 * Robolectric tests of the screens that compare a finished test's hand-in with the key. analysis
 * builds CompetitiveAnalysisActivity from a TestItemInfo, read-only for a teacher, and review goes
 * through its toolbox to ExamDownloadActivity and then builds whichever review screen that starts.
 * An optional afterDownload hook runs between those two steps to damage files or change server
 * data, and the tests then check that the screen copes. pagedReview adds a hand-in of test 1002 to
 * the backend before signing in. Assertions read the answer card fragment's rows through row, cell
 * and markedWrong, the vertical pager, and the comment and photo dialogs.
 */
package com.zalvibex.prova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalvibex.prova.activities.CompetitiveAnalysisActivity;
import com.zalvibex.prova.activities.ExamDownloadActivity;
import com.zalvibex.prova.activities.ExamPdfWrongActivity;
import com.zalvibex.prova.activities.ExamSingleWrongActivity;
import com.zalvibex.prova.model.TestItemInfo;
import com.zalvibex.prova.utils.FileUtils;
import com.zalvibex.prova.views.VerticalPager2;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Reviewing a hand-in against the key, from the analysis toolbox (ExamSingleWrongActivity, ExamPdfWrongActivity). */
public class ReviewTest extends AppTestBase {

	/** Opens the analysis as the course's finished tab does, waits for it, and returns it. */
	private CompetitiveAnalysisActivity analysis(TestItemInfo item, boolean teacher) {
		// The item is passed as the analysis screen receives it from the course's finished tab.
		Intent intent = new Intent(app, CompetitiveAnalysisActivity.class).putExtra("itemInfo", item);
		if (teacher) {
			intent.putExtra("readOnly", 1); // MyClassActivity.startWatchAnalysis for a teacher's course
		}
		CompetitiveAnalysisActivity act = Robolectric.buildActivity(CompetitiveAnalysisActivity.class, intent).setup().get();
		// Two result rows mean the analysis data has arrived.
		idleUntil("the analysis", () -> ((LinearLayout) act.findViewById(R.id.lv_result_ananlysis3)).getChildCount() == 2);
		return act;
	}

	/** The analysis toolbox's view button, ExamDownloadActivity, then the review screen it opens. */
	private <T extends Activity> T review(CompetitiveAnalysisActivity act, Class<T> type) {
		// A hook that does nothing.
		return review(act, type, () -> { });
	}

	/** As above, running afterDownload once ExamDownloadActivity has the exam and before the review screen starts. */
	private <T extends Activity> T review(CompetitiveAnalysisActivity act, Class<T> type, Runnable afterDownload) {
		act.findViewById(R.id.button_canvas_toolbox_switch).performClick();
		// The toolbox popup's analysis button starts ExamDownloadActivity, which fetches the exam
		// and then starts the review screen.
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.button_toolbox_analysis).performClick();
		startNext(ExamDownloadActivity.class);
		Intent intent = waitForStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// Runs before the review screen is built, so that screen already meets whatever the hook
		// changed.
		afterDownload.run();
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** A hand-in of the paged test 1002 (entry 2 wrong, with a comment), then its review. */
	private ExamPdfWrongActivity pagedReview(Runnable afterDownload) {
		// Test 1002 answered by student1 in course 101, score 85, one answer per entry, and a
		// teacher's comment on entry 100202.
		backend.data().getJSONArray("handins").add(JSON.parseObject("{\"tested_id\":\"6100\",\"test_id\":\"1002\","
				+ "\"userName\":\"student1\",\"course_id\":\"101\",\"test_assign_id\":\"41002\",\"date\":\"2024-03-05 09:00:00\","
				+ "\"date_start\":\"2024-03-05 08:30:00\",\"date_end\":\"2024-03-05 09:00:00\",\"time\":1800,\"score\":85,"
				+ "\"have_read\":0,\"answers\":[{\"id\":\"100201\",\"answer\":\"4\"},{\"id\":\"100202\",\"answer\":\"2\"},"
				+ "{\"id\":\"100203\",\"answer\":\"1\"},{\"id\":\"100204\",\"answer\":\"12\"},{\"id\":\"100205\",\"answer\":\"2\"},"
				+ "{\"id\":\"100206\",\"answer\":\"9\"}],\"photos\":{},\"comments\":{\"100202\":\"<p>3 也要選</p>\"}}"));
		signIn("student1");
		return review(analysis(finishedItem("1002", "6100"), false), ExamPdfWrongActivity.class, afterDownload);
	}

	private DialogFragment fragment(Activity act, String tag) {
		final Fragment[] f = new Fragment[1];
		// Waits until the fragment exists and has its view, since rows are read from that view.
		idleUntil(tag, () -> (f[0] = ((FragmentActivity) act).getSupportFragmentManager().findFragmentByTag(tag)) != null
				&& f[0].getView() != null);
		return (DialogFragment) f[0];
	}

	private View row(DialogFragment card, int position) {
		ListView list = (ListView) card.getView().findViewById(R.id.index_new_list);
		// A null convertView makes the adapter inflate a fresh row.
		return list.getAdapter().getView(position, null, list);
	}

	private static String cell(View row, int id) {
		TextView tv = (TextView) row.findViewById(id);
		// Hidden cells count as empty, so joining two cells yields only the letters shown, e.g.
		// "B" + "" gives "B".
		return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : "";
	}

	private boolean markedWrong(View row) {
		// A row is wrong when its background is a plain colour equal to answer_card_item_wrong.
		int wrong = app.getResources().getColor(R.color.answer_card_item_wrong);
		return row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() == wrong;
	}

	/** An exam zip cut short, as an interrupted copy leaves it, with nothing extracted from it yet. */
	private Runnable damageExamZip(String testId) {
		return () -> {
			try (FileWriter w = new FileWriter(new File(app.getFilesDir(), "exam/" + testId))) {
				// Only the zip signature's first two bytes: a file that starts like a zip and ends
				// there.
				w.write("PK");
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
			// Removing the extracted folder makes the review screen read the damaged file.
			FileUtils.deleteFile(new File(app.getFilesDir(), "exam/Extract/" + testId));
		};
	}

	private static File photoDir(String attachDirName) {
		return new File(Environment.getExternalStorageDirectory(), "provaDatas/resultDatas/extract/" + attachDirName);
	}

	@Test
	public void singleReviewShowsKeyAgainstAnswersCommentsAndThePhoto() {
		signIn("student1");
		ExamSingleWrongActivity act = review(analysis(finishedItem("1003", "6001"), false), ExamSingleWrongActivity.class);
		assertEquals("10032024-02-26 08:00:00", act.getIntent().getStringExtra("attachDirName")); // testId + lastmodify

		DialogFragment card = fragment(act, "answerCardWrongFragment");
		// A student gets the "my answer" button on the answer card.
		assertEquals(View.VISIBLE, card.getView().findViewById(R.id.btn_myanswer).getVisibility());
		View q1 = row(card, 0), q2 = row(card, 1), q3 = row(card, 2), q4 = row(card, 3);
		// Question 1: key B, not marked wrong.
		assertEquals("B", cell(q1, R.id.question_answer01) + cell(q1, R.id.question_answer02));
		assertFalse(markedWrong(q1));
		// Question 2: key BC against the answer B, so the row is marked wrong.
		assertEquals("BC", cell(q2, R.id.question_answer01) + cell(q2, R.id.question_answer02));
		assertEquals("B", cell(q2, R.id.question_answer06) + cell(q2, R.id.question_answer07));
		assertTrue(markedWrong(q2));
		assertEquals(View.VISIBLE, q2.findViewById(R.id.edit_button).getVisibility()); // teacher's comment
		assertEquals(View.INVISIBLE, q3.findViewById(R.id.edit_button).getVisibility()); // no comment at all
		assertEquals("3.6", cell(q3, R.id.question_answer01));
		ListView list = (ListView) card.getView().findViewById(R.id.index_new_list);
		// This checks that the adapter sets the button's visibility on every bind, not only on
		// fresh rows.
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, q3, list).findViewById(R.id.edit_button).getVisibility()); // q3's view reused for q2

		// the comment dialog of question 4 shows its explanation
		q4.findViewById(R.id.edit_button).performClick();
		Dialog comment = ShadowDialog.getLatestDialog();
		assertEquals(act.getString(R.string.exam_wrong_comment), ((TextView) comment.findViewById(R.id.comment_title)).getText().toString());
		// The explanation loaded into the comment's WebView contains "25/100".
		assertTrue(shadowOf((WebView) comment.findViewById(R.id.wv_comment)).getLastLoadData().data.contains("25/100"));
		comment.findViewById(R.id.close_btn).performClick();
		assertFalse(comment.isShowing());

		// tapping row 4 goes to question 4, a fill-in with a photo answer
		q4.performClick();
		assertEquals("4", text(act, R.id.textview_id));
		assertEquals("1/4", text(act, R.id.textview_answeroption));
		assertEquals(View.VISIBLE, act.findViewById(R.id.imagebutton_upload).getVisibility());
		act.findViewById(R.id.imagebutton_upload).performClick();
		DialogFragment photo = fragment(act, "photoFragment");
		// The hand-in's photos were unpacked into the folder named by attachDirName.
		assertTrue(new File(photoDir("10032024-02-26 08:00:00"), "answer100304.jpg").exists());
		ImageView image = (ImageView) photo.getView().findViewById(R.id.im_answer);
		assertEquals(View.VISIBLE, image.getVisibility());
		assertNotNull(image.getDrawable());
		// With a photo, the image shows and the text placeholder is hidden; the failing-zip test
		// below checks the reverse.
		assertEquals(View.GONE, photo.getView().findViewById(R.id.tv_answer).getVisibility());

		// the toolbox's analysis button goes back
		act.findViewById(R.id.button_canvas_toolbox_switch).performClick();
		shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.button_toolbox_analysis).performClick();
		// The review finishes and so returns to the analysis.
		assertTrue(act.isFinishing());
	}

	@Test
	public void teacherReviewHidesTheUsersAnswersAndPhotos() {
		signIn("teacher1");
		// A teacher's item has no tested id and opens read-only.
		ExamSingleWrongActivity act = review(analysis(finishedItem("1003", null), true), ExamSingleWrongActivity.class);
		DialogFragment card = fragment(act, "answerCardWrongFragment");
		assertEquals(View.INVISIBLE, card.getView().findViewById(R.id.btn_myanswer).getVisibility());
		// The student's answer cell stays empty for a teacher.
		assertEquals("", cell(row(card, 1), R.id.question_answer06));
		row(card, 3).performClick();
		act.findViewById(R.id.imagebutton_upload).performClick();
		idleFor(100);
		assertNull(act.getSupportFragmentManager().findFragmentByTag("photoFragment"));
		// The tap opens no photo fragment, and no photo folder is created.
		assertFalse(photoDir("10032024-02-26 08:00:00").exists());
	}

	@Test
	public void photoZipFailingStillOpensTheReviewWithoutThePhoto() {
		signIn("student1");
		CompetitiveAnalysisActivity analysis = analysis(finishedItem("1003", "6001"), false);
		// Changed after the analysis has loaded, so only the review's photo download meets the
		// change.
		for (Object h : backend.data().getJSONArray("handins")) {
			if ("6001".equals(((JSONObject) h).getString("tested_id"))) {
				((JSONObject) h).getJSONObject("photos").clear(); // the zip link now answers 404
			}
		}
		ExamSingleWrongActivity act = review(analysis, ExamSingleWrongActivity.class);
		row(fragment(act, "answerCardWrongFragment"), 3).performClick();
		act.findViewById(R.id.imagebutton_upload).performClick();
		DialogFragment photo = fragment(act, "photoFragment");
		// Without a photo, the text placeholder shows and the image stays hidden.
		assertEquals(View.VISIBLE, photo.getView().findViewById(R.id.tv_answer).getVisibility());
		assertEquals(View.GONE, photo.getView().findViewById(R.id.im_answer).getVisibility());
	}

	@Test
	public void pagedReviewShowsPagesAndTheKeyInEachEntrysDisplay() {
		ExamPdfWrongActivity act = pagedReview(() -> { });

		DialogFragment card = fragment(act, "answerCardWrongFragment");
		VerticalPager2 pager = (VerticalPager2) act.findViewById(R.id.pager);
		// Test 1002 has three pages, and some are already laid out.
		assertEquals(3, pager.getAdapter().getCount());
		assertTrue(pager.getChildCount() > 0); // the first pages are in
		View e1 = row(card, 0), e2 = row(card, 1);
		assertEquals("C", cell(e1, R.id.question_answer01)); // letters
		assertEquals("23", cell(e2, R.id.question_answer01) + cell(e2, R.id.question_answer02)); // digits (45)
		// The hand-in answered "2" for entry 100202, which the key does not match, so the row is
		// marked wrong.
		assertEquals("2", cell(e2, R.id.question_answer06));
		assertTrue(markedWrong(e2));
		assertFalse(markedWrong(e1));
		assertEquals(View.VISIBLE, e2.findViewById(R.id.edit_button).getVisibility());

		// entry 3 has audio: going there shows the sound button
		assertEquals(View.GONE, act.findViewById(R.id.pdf_imagebutton_sound).getVisibility());
		row(card, 2).performClick();
		assertEquals(View.VISIBLE, act.findViewById(R.id.pdf_imagebutton_sound).getVisibility());
	}

	@Test
	public void damagedExamZipLeavesTheSingleReviewEmptyInsteadOfCrashing() {
		signIn("student1");
		ExamSingleWrongActivity act = review(analysis(finishedItem("1003", "6001"), false), ExamSingleWrongActivity.class,
				damageExamZip("1003"));
		// Once the opening dialog closes, no answer card was added: the screen stays empty.
		idleUntil("the opening dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(act.getSupportFragmentManager().findFragmentByTag("answerCardWrongFragment"));
	}

	@Test
	public void damagedExamZipLeavesThePagedReviewEmptyInsteadOfCrashing() {
		ExamPdfWrongActivity act = pagedReview(damageExamZip("1002"));
		idleUntil("the opening dialog to close", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(act.getSupportFragmentManager().findFragmentByTag("answerCardWrongFragment"));
	}

	@Test
	public void pagedReviewWhoseAnswerTypesFailShowsTheKeyInLetters() {
		// the test is gone from the server after the download, so the answer-type request fails
		ExamPdfWrongActivity act = pagedReview(() -> backend.data().getJSONArray("tests")
				.removeIf(t -> "1002".equals(((JSONObject) t).getString("id"))));
		DialogFragment card = fragment(act, "answerCardWrongFragment");
		// With no answer types, the key falls back to letters, and the pages still load.
		assertEquals("C", cell(row(card, 0), R.id.question_answer01));
		assertEquals(3, ((VerticalPager2) act.findViewById(R.id.pager)).getAdapter().getCount());
	}

	@Test
	public void pagedReviewKeepsItsPlaceWhenTheWindowIsResized() {
		ExamPdfWrongActivity act = pagedReview(() -> { });
		fragment(act, "answerCardWrongFragment");
		VerticalPager2 pager = (VerticalPager2) act.findViewById(R.id.pager);
		// Scrolls 1300 px down and then lays the pager out 100 px shorter; the scroll position
		// must stay within 1 px of 1300.
		pager.scrollTo(0, 1300); // dragged down into the second page
		pager.layout(pager.getLeft(), pager.getTop(), pager.getRight(), pager.getBottom() - 100); // the window got shorter
		assertEquals(1300, pager.getScrollY(), 1);
	}
}
