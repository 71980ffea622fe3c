/*
 * Drives the app's self-challenge screens end to end under Robolectric, against the shared backend
 * replacement that AppTestBase starts. Each test signs in, opens the challenge centre from Home
 * and follows the intents the app starts, building each next screen from its intent. To set up a
 * case, a test edits the backend's live data (challenge_types, handins) or inserts rows into the
 * app's database. It then polls with idleUntil, because loads and database writes finish away from
 * the main thread. The private helpers at the bottom find the shown list, row names, type labels
 * and zip entries that the assertions read. openCentre waits for exactly two laid-out type rows,
 * so every test that uses it needs the backend to offer at least two types.
 */
package com.zalvibex.prova;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.zalvibex.prova.activities.ChallengeConditionActivity;
import com.zalvibex.prova.activities.ChallengeDownloadActivity;
import com.zalvibex.prova.activities.ChallengeExamListActivity;
import com.zalvibex.prova.activities.ChallengeFinishedActivity;
import com.zalvibex.prova.activities.ChallengeTypeActivity;
import com.zalvibex.prova.activities.CompetitiveAnalysisActivity;
import com.zalvibex.prova.activities.ExamDownloadActivity;
import com.zalvibex.prova.activities.ExamSingleActivity;
import com.zalvibex.prova.activities.HomeActivity;
import com.zalvibex.prova.database.DBManager;
import com.zalvibex.prova.fragments.MySearchFragment;
import com.zalvibex.prova.model.TestInfo;
import com.zalvibex.prova.model.TestItemInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/** Self-challenge: the challenge centre, finding a challenge test, the question-bank challenge, the challenge history. */
public class ChallengeTest extends AppTestBase {

	// Home's tile opens the centre, which lists the first two types of TEST_TYPE.
	@Test
	public void centreListsTheFirstTwoTypes() {
		// openCentre has already signed in and waited for the two type rows, so only visibility
		// and labels are left to check.
		ChallengeTypeActivity centre = openCentre("student1");
		ListView types = centre.findViewById(R.id.selfchallenge);
		assertEquals(View.VISIBLE, types.getVisibility());
		// typeNames reads the labels of the laid-out rows, so this compares what is on screen, in
		// the order the backend sent the types.
		assertEquals(List.of("試卷挑戰", "題庫挑戰"), typeNames(types));
	}

	// Saved challenge progress brings continue_answer; continue resumes it, clear_away deletes it.
	@Test
	public void savedChallengeIsContinuedOrCleared() {
		// signIn is used instead of openCentre because the centre must be built after the saved
		// progress exists; the prompt is expected as soon as the centre starts.
		HomeActivity home = signIn("student1");
		DBManager db = DBManager.getInstanceDbManager(app);
		// saveProgress writes one exam_content_info row flagged is_challenge=1 and one
		// exam_entry_info row for test 5002; these rows alone are what this test sets up to raise
		// continue_answer.
		saveProgress(db, "5002");
		ChallengeTypeActivity centre = Robolectric.buildActivity(ChallengeTypeActivity.class).setup().get();
		AlertDialog ask = waitForDialog();
		assertEquals(home.getString(R.string.continue_answer), dialogMessage(ask));
		// The positive button continues: the intent carries only the test id in dataInfo, and the
		// centre finishes itself.
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent resume = waitForStartedActivity();
		assertEquals(ExamDownloadActivity.class.getName(), resume.getComponent().getClassName());
		assertArrayEquals(new String[]{"5002"}, resume.getStringArrayExtra("dataInfo"));
		assertTrue(centre.isFinishing());

		// A second centre is built over the same saved rows; the first one is already finishing
		// and plays no part.
		Robolectric.buildActivity(ChallengeTypeActivity.class).setup();
		AlertDialog again = waitForDialog();
		// The negative button clears the progress; the counts are polled rather than read once,
		// because the delete may land after the click returns.
		again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idleUntil("the progress to be cleared", () -> count(db, "exam_content_info") == 0
				&& count(db, "exam_entry_info") == 0);
	}

	// The centre's errors: offline shows the no-network notice instead of the list; fewer than two types fail the load.
	@Test
	public void offlineOrTooFewTypes() {
		HomeActivity home = signIn("student1");
		// Wi-Fi goes off only after sign-in, so Home loaded online; the centre built next sees no
		// connection at once, so no wait is needed before the visibility checks.
		setWifi(false);
		ChallengeTypeActivity offline = Robolectric.buildActivity(ChallengeTypeActivity.class).setup().get();
		assertEquals(View.VISIBLE, offline.findViewById(R.id.tv_current_no_network).getVisibility());
		assertEquals(View.GONE, offline.findViewById(R.id.selfchallenge).getVisibility());

		setWifi(true);
		JSONArray types = backend.data().getJSONArray("challenge_types");
		// subList(1, size).clear() edits the backend's live list, keeping only the first type,
		// e.g. three types become one, under the two the centre needs.
		types.subList(1, types.size()).clear();
		// openCentre can't be used here because it waits for two rows; the screen is built
		// directly and its failure dialog is awaited.
		Robolectric.buildActivity(ChallengeTypeActivity.class).setup();
		assertEquals(home.getString(R.string.data_load_failed), dialogMessage(waitForDialog()));
	}

	// The "test" type: the keyword goes to the condition's url; a found test starts as a challenge.
	@Test
	public void keywordFindsAChallengeTestAndStartsIt() {
		ChallengeTypeActivity centre = openCentre("student1");
		ChallengeConditionActivity condition = tapType(centre, 0, ChallengeConditionActivity.class);
		// send waits for the condition screen to be ready, types the keyword and returns the
		// started intent without building the next screen.
		Intent found = send(condition, "分數");
		// The keyword is percent-encoded as UTF-8 into the keyword parameter of the test-type url.
		assertEquals(backend.url() + "/api/test/self_challenge/test?keyword=%E5%88%86%E6%95%B8",
				found.getStringExtra("url"));
		// The list screen is built from that intent, so it loads from the url the condition
		// produced.
		ChallengeExamListActivity list = Robolectric.buildActivity(ChallengeExamListActivity.class, found).setup().get();
		ListView rows = dataList(list);
		assertEquals(List.of("挑戰：分數大挑戰"), rowNames(rows));
		// Selecting a row shows button_analysis labelled start_test instead of leaving the screen;
		// the click on it starts the exam.
		tapRow(rows, 0);
		View start = list.findViewById(R.id.button_analysis);
		assertEquals(View.VISIBLE, start.getVisibility());
		assertEquals(list.getString(R.string.start_test), text(list, R.id.button_analysis));
		start.performClick();
		Intent exam = waitForStartedActivity();
		assertEquals(ExamDownloadActivity.class.getName(), exam.getComponent().getClassName());
		// dataInfo is a positional string array; only index 0 (user), 1 (test id) and 7 are
		// checked here, and the challenge flag also arrives as the int extra is_challenge.
		String[] info = exam.getStringArrayExtra("dataInfo");
		assertEquals("student1", info[0]);
		assertEquals("5001", info[1]);
		assertEquals("1", info[7]);
		assertEquals(1, exam.getIntExtra("is_challenge", 0));
	}

	// The condition's errors: an empty keyword gives search_hint; no Wi-Fi on the condition screen fails the load.
	@Test
	public void conditionRefusesEmptyKeywordAndOffline() {
		ChallengeTypeActivity centre = openCentre("student1");
		ChallengeConditionActivity condition = tapType(centre, 0, ChallengeConditionActivity.class);
		// Waiting first matters: btn_send has no click listener until the condition has loaded, so
		// an early click would do nothing and the toast check would not test the empty keyword.
		awaitCondition(condition);
		condition.findViewById(R.id.btn_send).performClick();
		assertEquals(condition.getString(R.string.search_hint), ShadowToast.getTextOfLatestToast());
		// getNextStartedActivity removes from the queue of started intents, so null means the
		// empty send started nothing.
		assertNull(shadowOf(app).getNextStartedActivity());

		setWifi(false);
		// A new condition screen is built from the same intent while offline; the load it makes on
		// start is what fails.
		Robolectric.buildActivity(ChallengeConditionActivity.class, condition.getIntent()).setup();
		assertEquals(condition.getString(R.string.data_load_failed), dialogMessage(waitForDialog()));
	}

	// The ranking type lists the challenge tests by their hand-ins with the top-three badges.
	@Test
	public void rankingListsByHandInsWithBadges() {
		JSONArray types = backend.data().getJSONArray("challenge_types");
		// remove(2) followed by add(0, …) moves the third type to the front, e.g. [a, b, c]
		// becomes [a, b, c] → [c, a, b], so the centre's two rows are the ranking type and the
		// test type.
		types.add(0, types.remove(2));
		ChallengeTypeActivity centre = openCentre("student1");
		assertEquals("熱門排行", typeNames(centre.findViewById(R.id.selfchallenge)).get(0));
		ChallengeExamListActivity rank = tapType(centre, 0, ChallengeExamListActivity.class);
		// The ranking entry opens the exam list with isChallengeExam true, unlike the search
		// below, which sends false.
		assertTrue(rank.getIntent().getBooleanExtra("isChallengeExam", false));
		ListView rows = dataList(rank);
		assertEquals(List.of("挑戰：分數大挑戰", "挑戰：英文單字王", "挑戰：自然科學常識", "挑戰：臺灣地理"), rowNames(rows));
		// Badges are checked by the drawable resource the footer background was created from; rows
		// 0, 1 and 2 expect top1, top2 and top3 in that order.
		int[] badges = {R.drawable.top1_show, R.drawable.top2_show, R.drawable.top3_show};
		for (int i = 0; i < 3; i++) {
			View footer = rows.getChildAt(i).findViewById(R.id.footer);
			assertEquals(View.VISIBLE, footer.getVisibility());
			assertEquals(badges[i], shadowOf(footer.getBackground()).getCreatedFromResId());
		}
		// The fourth row's footer is hidden, so badges stop after the third row.
		assertEquals(View.GONE, rows.getChildAt(3).findViewById(R.id.footer).getVisibility());
	}

	// search_btn searches TEST_LIST; an empty text gives search_hint, offline common_useless_search.
	@Test
	public void searchFindsChallengeTests() {
		ChallengeTypeActivity centre = openCentre("student1");
		// openSearch waits until the fragment tagged "dialog" has a view, because its buttons are
		// reached through that view.
		MySearchFragment search = openSearch(centre);
		// Inflated with no parent, the dialog still keeps the layout's 560 dp, so both buttons show.
		assertEquals(560, search.getView().getWidth());
		// A click with the field empty gives the search_hint toast and starts nothing.
		search.getView().findViewById(R.id.search_sure_btn).performClick();
		assertEquals(centre.getString(R.string.search_hint), ShadowToast.getTextOfLatestToast());

		search.search_et.setText("英文");
		search.getView().findViewById(R.id.search_sure_btn).performClick();
		Intent found = waitForStartedActivity();
		// Search uses the search parameter on the same test url, where the condition screen used
		// keyword.
		assertEquals(backend.url() + "/api/test/self_challenge/test?search=%E8%8B%B1%E6%96%87", found.getStringExtra("url"));
		// The default of true makes this fail if the extra is missing, so it checks that false was
		// actually sent.
		assertFalse(found.getBooleanExtra("isChallengeExam", true));
		ChallengeExamListActivity list = Robolectric.buildActivity(ChallengeExamListActivity.class, found).setup().get();
		assertEquals(List.of("挑戰：英文單字王"), rowNames(dataList(list)));

		setWifi(false);
		// A fresh centre is built offline, where openCentre's wait for type rows would not suit.
		ChallengeTypeActivity offline = Robolectric.buildActivity(ChallengeTypeActivity.class).setup().get();
		MySearchFragment again = openSearch(offline);
		again.search_et.setText("英文");
		again.getView().findViewById(R.id.search_sure_btn).performClick();
		// Offline, the search is refused with a dialog rather than a toast.
		assertEquals(centre.getString(R.string.common_useless_search), dialogMessage(waitForDialog()));
	}

	// haveDownloadPaper lists the downloaded challenge tests (not the question-bank ones) from the database.
	@Test
	public void downloadedChallengeTestsComeFromTheDatabase() {
		ChallengeTypeActivity centre = openCentre("student1");
		DBManager db = DBManager.getInstanceDbManager(app);
		// The three rows cover each flag pair: a challenge test (1, 0), which should be listed,
		// and a bank challenge (1, 1) and a plain test (0, 0), which should not.
		downloaded(db, "5003", "挑戰：自然科學常識", 1, 0);
		downloaded(db, "9001", "題庫挑戰：分數", 1, 1);
		downloaded(db, "1001", "single", 0, 0);
		centre.findViewById(R.id.haveDownloadPaper).performClick();
		Intent intent = waitForStartedActivity();
		// No url extra is sent, so the list comes from the database and not from the backend.
		assertNull(intent.getStringExtra("url"));
		ChallengeExamListActivity list = Robolectric.buildActivity(ChallengeExamListActivity.class, intent).setup().get();
		assertEquals(List.of("挑戰：自然科學常識"), rowNames(dataList(list)));
	}

	// The "question" type: the keyword composes a test from the bank, which is downloaded and opened.
	@Test
	public void questionBankComposesATestAndOpensIt() throws Exception {
		ChallengeTypeActivity centre = openCentre("student1");
		// Position 1 is the question-bank type, the second row of the centre.
		ChallengeConditionActivity condition = tapType(centre, 1, ChallengeConditionActivity.class);
		Intent compose = send(condition, "分數");
		// Unlike the test type, sending here goes straight to ChallengeDownloadActivity.
		assertEquals(ChallengeDownloadActivity.class.getName(), compose.getComponent().getClassName());
		// Building the download screen runs the compose and download; the exam screen it then
		// starts is awaited next.
		ChallengeDownloadActivity download = Robolectric.buildActivity(ChallengeDownloadActivity.class, compose).setup().get();
		Intent exam = waitForStartedActivity();
		assertEquals(ExamSingleActivity.class.getName(), exam.getComponent().getClassName());
		// The downloaded test is a zip at files/exam/<test id>; entry reads its question.json as
		// UTF-8.
		String questions = entry(new File(app.getFilesDir(), "exam/9001"), "question.json");
		// The composed test holds 7001 and 7002 but not 7003, so the keyword chose which bank
		// questions went in.
		assertTrue(questions.contains("\"7001\"") && questions.contains("\"7002\""));
		assertFalse(questions.contains("\"7003\""));
		// Here dataInfo is a serialized TestInfo, not the string array that ExamDownloadActivity
		// receives.
		TestInfo info = (TestInfo) exam.getSerializableExtra("dataInfo");
		assertEquals("9001", info.getExam_id());
		assertEquals("student1", exam.getStringExtra("userName"));
		assertEquals(1, exam.getIntExtra("is_challenge", 0));
		// query copies the rows, so the values stay readable even if the app closes the database
		// with a later write.
		Cursor row = query("select is_challenge, is_question_base from exam_list where id='9001'");
		assertTrue(row.moveToFirst());
		assertEquals(1, row.getInt(0));
		assertEquals(1, row.getInt(1));
		row.close();
		// The download screen finishes once it has started the exam.
		assertTrue(download.isFinishing());
	}

	// The question bank's error: a keyword no bank question matches gives no_test.
	@Test
	public void questionBankWithoutMatchGivesNoTest() {
		ChallengeTypeActivity centre = openCentre("student1");
		ChallengeConditionActivity condition = tapType(centre, 1, ChallengeConditionActivity.class);
		Intent compose = send(condition, "音樂");
		// The condition screen still starts the download screen; the no_test dialog comes from the
		// download screen itself.
		Robolectric.buildActivity(ChallengeDownloadActivity.class, compose).setup();
		assertEquals(centre.getString(R.string.no_test), dialogMessage(waitForDialog()));
	}

	// haveFinished_btn lists the user's handed-in challenges, cached; tapping opens the analysis.
	@Test
	public void historyListsHandedInChallengesAndOpensTheAnalysis() {
		ChallengeTypeActivity centre = openCentre("student1");
		centre.findViewById(R.id.haveFinished_btn).performClick();
		Intent intent = waitForStartedActivity();
		// The history url is fixed and has no keyword or search parameter.
		assertEquals(backend.url() + "/api/test/self_challenge/tested", intent.getStringExtra("url"));
		ChallengeFinishedActivity history = Robolectric.buildActivity(ChallengeFinishedActivity.class, intent).setup().get();
		ListView rows = dataList(history);
		assertEquals(List.of("挑戰：分數大挑戰"), rowNames(rows));
		DBManager db = DBManager.getInstanceDbManager(app);
		// The cache count is polled because the app writes it from a background thread; the tap
		// waits until that row exists.
		idleUntil("the cache", () -> count(db, "list_cache_finished") == 1);
		tapRow(rows, 0);
		Intent analysis = waitForStartedActivity();
		assertEquals(CompetitiveAnalysisActivity.class.getName(), analysis.getComponent().getClassName());
		// itemInfo carries the hand-in's tested id alongside the test id, with isChallenge set to
		// 1.
		TestItemInfo item = (TestItemInfo) analysis.getSerializableExtra("itemInfo");
		assertEquals("5001", item.getId());
		assertEquals("6005", item.getTested_id());
		assertEquals(1, item.isChallenge);
	}

	// Offline, the history comes from the cache the online visit wrote.
	@Test
	public void historyOfflineComesFromTheCache() {
		ChallengeTypeActivity centre = openCentre("student1");
		centre.findViewById(R.id.haveFinished_btn).performClick();
		Intent intent = waitForStartedActivity();
		// The online visit only has to show its list so that the cache gets written.
		dataList(Robolectric.buildActivity(ChallengeFinishedActivity.class, intent).setup().get());
		DBManager db = DBManager.getInstanceDbManager(app);
		idleUntil("the cache", () -> count(db, "list_cache_finished") == 1);
		// Clearing handins means an online load would show nothing, so a row seen next can only
		// come from the cache.
		backend.data().getJSONArray("handins").clear();
		setWifi(false);
		// The same intent is reused; offline, the list comes from list_cache_finished instead.
		ChallengeFinishedActivity offline = Robolectric.buildActivity(ChallengeFinishedActivity.class, intent).setup().get();
		assertEquals(List.of("挑戰：分數大挑戰"), rowNames(dataList(offline)));
	}

	// ---- helpers ----

	private ChallengeTypeActivity openCentre(String user) {
		HomeActivity home = signIn(user);
		home.findViewById(R.id.rl_selfchalenge).performClick();
		ChallengeTypeActivity centre = startNext(ChallengeTypeActivity.class);
		ListView types = centre.findViewById(R.id.selfchallenge);
		// Waits for an adapter and exactly two laid-out rows; a backend offering fewer types makes
		// this time out after the base class's twenty seconds.
		idleUntil("the challenge types", () -> types.getAdapter() != null && types.getChildCount() == 2);
		return centre;
	}

	private <T extends Activity> T tapType(ChallengeTypeActivity centre, int position, Class<T> next) {
		ListView types = centre.findViewById(R.id.selfchallenge);
		// performItemClick takes the row view, position and id; the position doubles as the id
		// here.
		types.performItemClick(types.getChildAt(position), position, position);
		return startNext(next);
	}

	private static List<String> typeNames(ListView types) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < types.getChildCount(); i++) {
			// Only laid-out children are read, not the adapter, so items that are not laid out are
			// not counted.
			names.add(((android.widget.TextView) types.getChildAt(i).findViewById(R.id.type)).getText().toString());
		}
		return names;
	}

	private void awaitCondition(ChallengeConditionActivity condition) {
		View send = condition.findViewById(R.id.btn_send);
		// A click listener on btn_send is taken as the sign that the condition screen has finished
		// loading.
		idleUntil("the condition", send::hasOnClickListeners);
	}

	/** Types the keyword on the condition screen, sends it and returns the started intent. */
	private Intent send(ChallengeConditionActivity condition, String keyword) {
		awaitCondition(condition);
		((EditText) condition.findViewById(R.id.editText)).setText(keyword);
		condition.findViewById(R.id.btn_send).performClick();
		return waitForStartedActivity();
	}

	private MySearchFragment openSearch(ChallengeTypeActivity centre) {
		centre.findViewById(R.id.search_btn).performClick();
		// Both checks are needed: the fragment can be found by its tag before it has a view, and
		// callers reach its buttons through getView.
		idleUntil("the search dialog", () -> centre.getSupportFragmentManager().findFragmentByTag("dialog") != null
				&& centre.getSupportFragmentManager().findFragmentByTag("dialog").getView() != null);
		return (MySearchFragment) centre.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	/** The first page's list of a ContainerFragment, once shown. */
	private ListView dataList(Activity activity) {
		// The one-element array lets the lambda hand back the list it found.
		final ListView[] list = new ListView[1];
		// The decor view is searched again on each poll; the wait ends once a shown list has at
		// least one laid-out row.
		idleUntil("the list", () -> (list[0] = find(activity.getWindow().getDecorView())) != null
				&& list[0].getChildCount() > 0);
		return list[0];
	}

	private static ListView find(View view) {
		// isShown skips lists on hidden pages, so only the visible page's listview_data_list
		// matches; the first match, depth first, wins.
		if (view instanceof ListView && view.getId() == R.id.listview_data_list && view.isShown()) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				ListView found = find(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static List<String> rowNames(ListView rows) {
		List<String> names = new ArrayList<>();
		// The adapter is read, so every item counts, including rows not laid out, unlike
		// typeNames.
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			names.add(((TestItemInfo) rows.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	private static void tapRow(ListView rows, int position) {
		rows.performItemClick(rows.getChildAt(position), position, position);
	}

	private static String entry(File zip, String name) throws Exception {
		try (ZipFile file = new ZipFile(zip)) {
			// getEntry returns null for a missing name, so getInputStream then throws instead of
			// returning empty text.
			return new String(file.getInputStream(file.getEntry(name)).readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private int count(DBManager db, String table) {
		// The count goes through query's copy, so the retry on a database closed by a background
		// write applies here too.
		Cursor c = query("select * from " + table);
		int n = c.getCount();
		c.close();
		return n;
	}

	private static void saveProgress(DBManager db, String testId) {
		ContentValues content = new ContentValues();
		content.put("test_id", testId);
		// is_challenge 1 marks the saved progress as belonging to a challenge.
		content.put("is_challenge", 1);
		db.insertData("exam_content_info", content);
		ContentValues entry = new ContentValues();
		entry.put("test_id", testId);
		// The test checks none of these entry values; only test_id ties the answer to the saved
		// progress.
		entry.put("entry_id", "500201");
		entry.put("answer", "1");
		db.insertData("exam_entry_info", entry);
	}

	private static void downloaded(DBManager db, String id, String name, int challenge, int questionBase) {
		ContentValues row = new ContentValues();
		row.put("id", id);
		row.put("name", name);
		// These two flags decide which downloaded list a test appears in; the downloaded-tests
		// test shows the challenge list wants 1 and 0.
		row.put("is_challenge", challenge);
		row.put("is_question_base", questionBase);
		db.insertData("exam_list", row);
	}
}
