/*
 * Robolectric tests that drive HomeActivity through its own buttons against a backend whose JSON
 * data the tests edit directly, then check the screen and that data. Each test starts from signIn
 * or a LoginActivity build and clicks a home button. It then waits through inDialog for the latest
 * AlertDialog to show the wanted view, and asserts on dialog texts, toasts, files, database rows
 * or the user's record in backend.data(). The before and after methods switch on device-like
 * spinner selection around every test, so the profile dialog's country, county and district
 * spinners fire their listeners as they would on a device. Tests that point ApiData.hostUrl at a
 * closed or silent port depend on the request failing or hanging, not on the backend.
 */
package com.zalvibex.prova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zalvibex.backend.Backend;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.prova.activities.HomeActivity;
import com.zalvibex.prova.activities.LoginActivity;
import com.zalvibex.prova.application.MyApplication;
import com.zalvibex.prova.database.DBManager;
import com.zalvibex.prova.globalparams.ApiData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** Home screen's own jobs: profile, guest profile, update checks, clear data, log out, exit. */
public class HomeJobsTest extends AppTestBase {

	/** Spinners select as on a device (the listener runs on layout; nothing selected for -1). */
	@Before
	public void realSpinners() {
		// Set in @Before so the property is in place before the test creates any spinner.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void fakeSpinners() {
		// System properties last for the whole JVM, so clearing the property keeps later test
		// classes on Robolectric's default spinner behaviour.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	// ---- edit own profile ----

	@Test
	public void firstOnlineHomeOfATeacherPromptsForTheProfileAndStoresWhatIsConfirmed() {
		// user returns the live object inside backend.data(). Blanking these four fields changes
		// what the backend answers for teacher1, so the first home sees a profile without a place
		// or school. The same object is read back at the end to see what confirm stored.
		JSONObject teacher = user("teacher1");
		teacher.put("country", "");
		teacher.put("counties", "");
		teacher.put("district", "");
		teacher.put("user_school", "");
		addAccount("teacher1");
		Robolectric.buildActivity(LoginActivity.class).setup();
		// The intent LoginActivity started is handed to HomeActivity below, so home gets the same
		// extras as after a real sign-in.
		Intent toHome = waitForStartedActivity();
		// The real sign-in service adds the sync account while it signs in, so on a first sign-in LoginActivity
		// counts none and leaves is_Login false; the stand-in needs the account beforehand.
		((MyApplication) app).is_Login = false;
		// With is_Login false, home opens the profile dialog by itself, without a click on
		// btn_setting.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, toHome).setup().get();

		EditText last = inDialog(R.id.set_lastname);
		assertEquals("李", last.getText().toString());
		((Spinner) inDialog(R.id.set_country)).setSelection(1); // 台灣
		Spinner counties = inDialog(R.id.set_counties);
		// The counties list is filled after the country is chosen, so the test waits for its four
		// entries before selecting index 2.
		idleUntil("the counties", () -> counties.getAdapter().getCount() == 4);
		counties.setSelection(2); // 臺中市
		Spinner district = inDialog(R.id.set_district);
		// Checking that the first item belongs to the chosen county tells the new district list
		// from the one shown before.
		idleUntil("the districts of 臺中市", () -> "西屯區".equals(district.getAdapter().getItem(0)));
		// Index 1 of that list is the district that confirm stores (北屯區 in the assertion below).
		district.setSelection(1);
		AutoCompleteTextView school = inDialog(R.id.set_school);
		school.setText("建國");
		// Suggestions arrive for the typed prefix, and exactly one school must match it.
		idleUntil("the school suggestions", () -> school.getAdapter() != null && school.getAdapter().getCount() == 1);
		assertEquals("臺北市立建國高級中學", school.getAdapter().getItem(0));
		// The full name is typed in because confirm stores the field's text, not the suggestion
		// that was offered.
		school.setText("臺北市立建國高級中學");
		last.setText("林");
		((EditText) inDialog(R.id.set_firstname)).setText("老師");
		((EditText) inDialog(R.id.set_pwd)).setText("abc12345");
		((EditText) inDialog(R.id.set_pwd_confirm)).setText("abc12345");
		// Gives queued main-thread work from the edits a moment to run before confirm is clicked.
		idleFor(10);
		inDialog(R.id.confirm_button).performClick();

		// The header shows "userName / last name + first name" as soon as confirm returns, with no
		// waiting.
		assertEquals("teacher1 / 林老師", text(home, R.id.tv_information));
		idleFor(100);
		// The profile dialog has closed once the save finished.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("林老師", teacher.getString("fullName"));
		assertEquals("台灣", teacher.getString("country"));
		assertEquals("臺中市", teacher.getString("counties"));
		assertEquals("北屯區", teacher.getString("district"));
		assertEquals("臺北市立建國高級中學", teacher.getString("user_school"));
		assertEquals("abc12345", teacher.getString("password"));
		// "1" marks a completed profile; the refusal test below shows it stays "0" when confirm is
		// turned down.
		assertEquals("1", teacher.getString("profile"));

		// btn_setting asks LOGIN again, which now returns what was stored.
		home.findViewById(R.id.btn_setting).performClick();
		// The dialog is filled again from the server, so seeing the new last name proves the save
		// reached the backend and was not only kept on screen.
		idleUntil("the stored name", () -> dialogText(R.id.set_lastname).equals("林"));
		assertEquals("臺北市立建國高級中學", dialogText(R.id.set_school));
	}

	@Test
	public void profileConfirmRefusesBadPasswordsAndEmptyNames() {
		// signIn goes straight to home without the first-time prompt, so the dialog is opened by
		// hand.
		HomeActivity home = signIn("teacher1");
		home.findViewById(R.id.btn_setting).performClick();
		EditText last = inDialog(R.id.set_lastname);
		EditText pwd = inDialog(R.id.set_pwd);
		EditText pwdConfirm = inDialog(R.id.set_pwd_confirm);
		View confirm = inDialog(R.id.confirm_button);

		// Letters only, which the mixed letters-and-digits rule refuses: the hint appears and the
		// password field is cleared.
		pwd.setText("abcdefgh");
		confirm.performClick();
		assertEquals("需為8碼英數混和", dialogText(R.id.set_pwd_Hint2));
		assertEquals("", pwd.getText().toString());

		// From page 2 a mismatch sends the user back to page 1.
		pwd.setText("abc12345");
		// The two passwords differ, and confirm is clicked from page 2 to check the jump back.
		pwdConfirm.setText("abc54321");
		ViewPager pager = inDialog(R.id.viewpager);
		pager.setCurrentItem(1);
		inDialog(R.id.page2_confirm_button).performClick();
		assertEquals("密碼輸入不一致", dialogText(R.id.set_pwd_confirm_Hint));
		// The mismatch moved the pager back to page 0, where the password fields are.
		assertEquals(0, pager.getCurrentItem());

		// An empty last name is refused with a toast; the dialog stays open and the server's
		// profile flag is still "0", so nothing was stored.
		pwd.setText("");
		last.setText("");
		confirm.performClick();
		assertEquals("請輸入姓名", ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("0", user("teacher1").getString("profile"));
	}

	// ---- complete a guest profile ----

	@Test
	public void guestProfileIsFilledFromTheServerAndStoredOnConfirm() {
		// For guest1 the dialog starts with the names the server holds.
		HomeActivity home = signIn("guest1");
		home.findViewById(R.id.btn_setting).performClick();
		EditText last = inDialog(R.id.set_lastname);
		EditText first = inDialog(R.id.set_firstname);
		assertEquals("張", last.getText().toString());
		assertEquals("家豪", first.getText().toString());

		// A guest with an empty last name is refused in the same way as a teacher.
		last.setText("");
		inDialog(R.id.confirm_button).performClick();
		assertEquals("請輸入姓名", ShadowToast.getTextOfLatestToast());
		assertEquals("0", user("guest1").getString("profile"));

		last.setText("張");
		first.setText("家瑋");
		inDialog(R.id.confirm_button).performClick();
		assertEquals("guest1 / 張家瑋", text(home, R.id.tv_information));
		JSONObject guest = user("guest1");
		assertEquals("張家瑋", guest.getString("fullName"));
		// Confirming a guest profile stores identity "other" besides the name and the profile
		// flag.
		assertEquals("other", guest.getString("identity"));
		assertEquals("1", guest.getString("profile"));
	}

	@Test
	public void guestProfileOpensEmptyWhenTheServerCannotBeReached() {
		// guestHomeLoaded waits until home's own requests are done, so the changed host affects
		// only the request that follows.
		HomeActivity home = guestHomeLoaded();
		// Nothing normally listens on port 1 of the loopback address, so the connection is refused
		// at once.
		ApiData.hostUrl = "http://127.0.0.1:1";
		home.findViewById(R.id.btn_setting).performClick();
		// The dialog still opens, with empty fields instead of server data.
		assertEquals("", dialogText(R.id.set_lastname));
	}

	@Test
	public void typingASchoolDoesNotWaitForTheServer() throws Exception {
		HomeActivity home = guestHomeLoaded();
		home.findViewById(R.id.btn_setting).performClick();
		AutoCompleteTextView school = inDialog(R.id.set_school);
		// Sockets the silent server collects go into queued and are closed in finally, so no
		// connection outlives the test.
		List<Socket> queued = new ArrayList<>();
		try (ServerSocket busy = unansweringServer(queued)) {
			ApiData.hostUrl = "http://127.0.0.1:" + busy.getLocalPort();
			long start = System.currentTimeMillis();
			school.setText("建");
			// The lookup goes to a server that never answers, so if setText waited for it on the
			// calling thread it would exceed this two-second bound.
			assertTrue(System.currentTimeMillis() - start < 2000);
		} finally {
			for (Socket socket : queued) {
				socket.close();
			}
		}
	}

	// ---- update checks ----

	@Test
	public void newVersionShowsTheUpdateDialogAndNowHandsTheApkToDownloadManager() throws Exception {
		// The server now reports version 2.0, which makes home offer the update right after
		// sign-in.
		backend.data().getJSONObject("version").put("version", "2.0");
		HomeActivity home = signIn("student1");
		Button now = inDialog(R.id.now_update_button);
		// A plain update can be put off, so "later" is enabled; forcedUpdateCannotBePutOff checks
		// the opposite.
		assertTrue(((Button) inDialog(R.id.latter_update_button)).isEnabled());
		now.performClick();
		assertEquals("正在下載中...請稍候", dialogText(R.id.update_address));

		DownloadManager manager = home.getSystemService(DownloadManager.class);
		ShadowDownloadManager downloads = shadowOf(manager);
		// Exactly one download was queued: the APK at the backend's /download/Practice.apk, saved
		// as Practice.apk in the public Downloads folder.
		assertEquals(1, downloads.getRequestCount());
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
		assertEquals(backend.url() + "/download/Practice.apk", request.getUri().toString());
		File apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Practice.apk");
		assertEquals(apk.getAbsolutePath(), request.getDestination().getPath());

		// The device downloads the file and announces it; the replacement's file is no APK signed like this app,
		// so the code deletes it and installs nothing.
		apk.getParentFile().mkdirs();
		// The file is fetched from the request's URI and written to the request's destination
		// before the completion broadcast is sent.
		try (InputStream in = new URL(request.getUri().toString()).openStream();
				FileOutputStream out = new FileOutputStream(apk)) {
			in.transferTo(out);
		}
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		idleFor(10);
		assertFalse(apk.exists());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(home.isFinishing());
	}

	@Test
	public void forcedUpdateCannotBePutOff() {
		backend.data().getJSONObject("version").put("version", "2.0");
		// is_forced_close "1" turns the same update into a forced one: the address line shows the
		// forced text and "later" is disabled.
		backend.data().getJSONObject("version").put("is_forced_close", "1");
		signIn("student1");
		Button later = inDialog(R.id.latter_update_button);
		assertEquals("必要更新", dialogText(R.id.update_address));
		assertFalse(later.isEnabled());
	}

	@Test
	public void failedVersionCheckShowsNoUpdateDialog() {
		backend.data().put("version", 0); // the version request gets a server error
		HomeActivity home = signIn("student1");
		// Once home's counts are filled, the version request has had its answer, so no shown
		// dialog may hold the update dialog's "later" button.
		idleUntil("the counts", () -> !text(home, R.id.tv_unfinished).isEmpty());
		for (Dialog shown : ShadowDialog.getShownDialogs()) {
			assertNull(shown.findViewById(R.id.latter_update_button));
		}
	}

	@Test
	public void releaseBuildAsksUpdateVersionUrlAndShowsTheLibraryDialog() throws Exception {
		// A release build uses the built-in HOST_URL and UPDATE_VERSION_URL, both on the default port.
		Backend release = Backend.start(Backend.DEFAULT_PORT);
		// The default port is shared, so finally stops this backend even when the test fails.
		try {
			release.data().getJSONObject("version").put("version", "2.0");
			// These settings mark the build as not debuggable, which sends the version check to
			// the release path.
			writeSettings("debuggable=false\n");
			HomeActivity home = signIn("student1");
			// A one-element array lets the lambda pass the found fragment out.
			DialogFragment[] dialog = new DialogFragment[1];
			idleUntil("the update library's dialog", () -> (dialog[0] = (DialogFragment)
					home.getFragmentManager().findFragmentByTag("updateVersiondialog")) != null && dialog[0].isVisible());
			ViewGroup content = (ViewGroup) dialog[0].getView();
			// The first child of the fragment's view holds the note text; clicking the second
			// child opens the system update settings and finishes home.
			assertEquals(home.getString(R.string.update_version_note), ((TextView) content.getChildAt(0)).getText().toString());
			content.getChildAt(1).performClick();
			assertEquals("android.settings.SYSTEM_UPDATE_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
			assertTrue(home.isFinishing());
		} finally {
			release.stop();
		}
	}

	// ---- clear local data ----

	@Test
	public void clearDataEmptiesFilesSdFolderAndTables() throws Exception {
		HomeActivity home = signIn("student1");
		// touch creates parent folders and writes one byte. The test makes one internal exam file,
		// one file under the SD data folder and one cached table row, and expects all three gone.
		File internal = touch(new File(app.getFilesDir(), "exam/1001"));
		File sd = touch(new File(Environment.getExternalStorageDirectory(), "provaDatas/cache/1001/answer1.jpg"));
		ContentValues row = new ContentValues();
		row.put("id", "1001");
		DBManager.getInstanceDbManager(app).insertData("list_cache_unfinished", row);

		home.findViewById(R.id.btn_delete).performClick();
		// The positive button confirms the clear-data prompt.
		waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String done = home.getString(R.string.common_successful_delete);
		// The delete finishes after the click returns, so the files are checked only after the
		// success toast.
		idleUntil("the delete to finish", () -> done.equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(internal.exists());
		// The whole cache folder of test 1001 is removed, not only the file inside it.
		assertFalse(sd.getParentFile().exists());
		assertEquals(0, count("list_cache_unfinished"));
	}

	@Test
	public void clearDataWithoutExternalStorageDeletesNothing() throws Exception {
		HomeActivity home = signIn("student1");
		File internal = touch(new File(app.getFilesDir(), "exam/1001"));
		// With external storage unmounted, the error toast appears and even the internal file is
		// kept.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		home.findViewById(R.id.btn_delete).performClick();
		waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String noSd = home.getString(R.string.common_sdcard_error);
		idleUntil("the toast", () -> noSd.equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(internal.exists());
	}

	// ---- log out ----

	@Test
	public void logoutRemovesTheSyncAccountAndEndsTheApp() {
		HomeActivity home = signIn("student1");
		home.findViewById(R.id.btn_logout).performClick();
		inDialog(R.id.confirm_logout).performClick();
		// The logout finishes home after the click, so the test waits for that before checking the
		// account and the process.
		idleUntil("home to finish", home::isFinishing);
		// No account of the sync type is left, and Robolectric recorded that the app's own process
		// was killed.
		assertEquals(0, AccountManager.get(app).getAccountsByType(OAuthHelper.ACCOUNT_TYPE).length);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	// ---- exit ----

	@Test
	public void backKeyAsksBeforeExitingAndCancelStays() {
		HomeActivity home = signIn("student1");
		// A full press, down then up, in the order a device delivers it.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		View cancel = inDialog(R.id.cancel_exit_app);
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		// The exit dialog has a confirm button, which stays unclicked here.
		assertTrue(exit.findViewById(R.id.confirm_exit_app) != null);
		cancel.performClick();
		assertFalse(exit.isShowing());
		assertFalse(home.isFinishing());
	}

	// ---- helpers ----

	private JSONObject user(String name) {
		// Linear search of the backend's users. It returns the live object, so a test's edits
		// change what the server answers, and reads see what the app stored. An unknown name fails
		// the test instead of returning null.
		for (Object o : backend.data().getJSONArray("users")) {
			if (name.equals(((JSONObject) o).getString("userName"))) {
				return (JSONObject) o;
			}
		}
		throw new AssertionError("no user " + name);
	}

	/** Waits for the latest dialog to show and to hold the view, and returns it. */
	@SuppressWarnings("unchecked")
	private <T extends View> T inDialog(int id) {
		// A one-element array lets the lambda hand the found view out. Only the latest AlertDialog
		// is searched, and it must be showing.
		View[] found = new View[1];
		idleUntil("a dialog holding " + app.getResources().getResourceEntryName(id), () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && (found[0] = d.findViewById(id)) != null;
		});
		// Unchecked cast: the caller's variable type must match the view with that id.
		return (T) found[0];
	}

	private String dialogText(int id) {
		return ((TextView) inDialog(id)).getText().toString();
	}

	/** Signs in guest1 and waits until home has its counts, so later requests are the test's own. */
	private HomeActivity guestHomeLoaded() {
		HomeActivity home = signIn("guest1");
		// A filled unfinished count shows that home's own loading has finished.
		idleUntil("the counts", () -> !text(home, R.id.tv_unfinished).isEmpty());
		return home;
	}

	private static File touch(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(1);
		}
		return file;
	}

	private int count(String table) {
		// count(*) always gives one row, so the cursor is moved to it and column 0 is read; the
		// table name comes from the test's own constants.
		try (Cursor c = query("select count(*) from " + table)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}
}
