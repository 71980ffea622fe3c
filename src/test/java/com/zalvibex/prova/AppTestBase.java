package com.zalvibex.prova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.lab.collection.DataAgent;
import com.zalvibex.backend.Backend;
import com.zalvibex.learnmode.config.client.AppConfig;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.prova.activities.HomeActivity;
import com.zalvibex.prova.activities.LoginActivity;
import com.zalvibex.prova.database.DBManager;
import com.zalvibex.prova.model.TestItemInfo;
import com.zalvibex.prova.globalparams.ApiData;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Sets up the device the app expects (external storage, Wi-Fi, the sync account, the settings file that points
 * the app at the backend replacement) and gives tests a way to let the main looper run while the app talks to
 * the backend.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * One backend serves the whole run. It is started on first use, kept in this static field and
	 * reset before every test.
	 */
	protected static Backend backend;
	protected Application app;

	@Before
	public void setUpDevice() throws Exception {
		if (backend == null) {
			backend = Backend.start(0);
		}
		backend.reset();
		app = RuntimeEnvironment.getApplication();
		// The settings file lives on external storage, so the storage has to read as mounted
		// before the file is written and before the app looks for it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every test rewrites the settings, so each one points the app at this run's backend url.
		writeSettings("debuggable=true\nhost.practice=" + backend.url() + "\n");
		setWifi(true);
		// The app keeps these in statics; a new test is a new device.
		ApiData.hostUrl = null;
		setStatic(DBManager.class, "dbManager", null);
		setStatic(DataAgent.class, "agent", null);
		// Zero puts the first tap of a test outside the double-tap window that a tap in the
		// previous test could have left open.
		setStatic(HomeActivity.class, "lastClickTime", 0L);
		setStatic(OAuthHelper.class, "accountName", null);
	}

	/**
	 * Writes a static field by reflection, private ones included. The field must be declared on
	 * that exact class, or NoSuchFieldException is thrown. A boxed 0L is unboxed into a long
	 * field.
	 */
	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	protected void writeSettings(String text) throws IOException {
		File file = new File(Environment.getExternalStorageDirectory(), AppConfig.SETTINGS_FILE);
		// Creates the folder on the first write. The result is ignored because an existing folder
		// also gives false.
		file.getParentFile().mkdirs();
		// FileWriter truncates the file, so each call replaces all of its text.
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(text);
		}
	}

	protected void setWifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		// Both the Wi-Fi entry and the active network are set, so the app sees the same state
		// whichever one it asks for.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	protected void addAccount(String name) {
		shadowOf(AccountManager.get(app)).addAccount(new Account(name, OAuthHelper.ACCOUNT_TYPE));
	}

	/** Signs in through LoginActivity, as the launcher does, and returns the HomeActivity it opens. */
	protected HomeActivity signIn(String user) {
		// The account has to exist before LoginActivity comes up.
		addAccount(user);
		Robolectric.buildActivity(LoginActivity.class).setup();
		return startNext(HomeActivity.class);
	}

	/** Lets the main looper run (and real threads work) until the condition holds. */
	protected void idleUntil(String what, BooleanSupplier condition) {
		// This is a wall-clock limit of 20 s, because the app's real threads run on real time and
		// not on the looper's clock.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// The main looper runs only when told to. Without this, posted callbacks and results
			// sent back to the main thread never run and the condition never changes.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The deadline is checked after the condition, so a condition that is met at the last
			// moment still passes.
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				// Gives background threads time to work between rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Moves the main looper's clock on, running what was posted for that time. */
	protected void idleFor(long millis) {
		// Only the looper's fake clock moves. For example, idleFor(3000) at once runs a callback
		// posted with a 3000 ms delay, with no real wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits until the app starts an activity and returns its intent. */
	protected Intent waitForStartedActivity() {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the array keeps it for the
		// return value.
		idleUntil("an activity to start", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Waits for the next started activity, checks it is of the given class and brings it up. */
	protected <T extends Activity> T startNext(Class<T> type) {
		Intent intent = waitForStartedActivity();
		// A wrong screen fails here with both class names.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Waits for a showing dialog other than the "data loading" one, which comes before the answer. */
	protected AlertDialog waitForDialog() {
		// Only the latest dialog is checked. An older dialog that is still showing is never
		// returned.
		idleUntil("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !app.getString(R.string.data_loading)
						.equals(dialogMessage(ShadowAlertDialog.getLatestAlertDialog())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected String dialogMessage(AlertDialog dialog) {
		assertNotNull(dialog);
		// valueOf turns a null message into the text "null", so callers can compare with equals.
		return String.valueOf(shadowOf(dialog).getMessage());
	}

	/**
	 * Runs a query through the app's DBManager and returns a copy of its rows. DBManager closes the database after
	 * each write, so a read that meets a write from the app's background threads is tried again.
	 */
	protected Cursor query(String sql) {
		// Gives up after 51 tries, 10 ms apart, about half a second, and rethrows the last
		// failure.
		for (int tries = 0; ; tries++) {
			try (Cursor c = DBManager.getInstanceDbManager(app).queryData(sql)) {
				// Rows are copied because the try closes c. Values are kept as strings, and the
				// copy's getInt parses them back, so "1" reads as 1.
				MatrixCursor copy = new MatrixCursor(c.getColumnNames());
				while (c.moveToNext()) {
					Object[] row = new Object[c.getColumnCount()];
					for (int i = 0; i < row.length; i++) {
						row[i] = c.isNull(i) ? null : c.getString(i);
					}
					copy.addRow(row);
				}
				return copy;
			} catch (IllegalStateException closedByAWrite) {
				if (tries == 50) {
					throw closedByAWrite;
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
	}

	/** Points the app at a local server that answers every request with HTTP 200 and that JSON body. */
	protected static HttpServer serverAnswering(String body) throws IOException {
		// The content length is the UTF-8 byte count, not the string length, which differs for
		// multi-byte characters.
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The request is read to the end before the reply is sent.
			exchange.getRequestBody().readAllBytes();
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// Overrides the backend url until setUpDevice clears hostUrl in the next test. The caller
		// stops the server.
		ApiData.hostUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		return server;
	}

	/** A local server that accepts nothing: once its queue is full, a new connection waits until it times out. */
	protected static ServerSocket unansweringServer(List<Socket> queued) throws Exception {
		// Backlog 1, and accept is never called. A connection that succeeds stays open in queued
		// so it keeps its place. The caller closes these sockets.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// The system may queue more than the backlog, so it tries up to ten connections until one
		// times out.
		for (int i = 0; i < 10; i++) {
			Socket socket = new Socket();
			try {
				socket.connect(server.getLocalSocketAddress(), 500);
			} catch (SocketTimeoutException full) {
				socket.close();
				return server;
			}
			queued.add(socket);
		}
		throw new AssertionError("the server's queue does not fill");
	}

	/** The list item MyClassActivity's finished tab hands to the analysis (startWatchAnalysis). */
	protected static TestItemInfo finishedItem(String testId, String testedId) {
		TestItemInfo item = new TestItemInfo();
		item.setId(testId);
		item.setName("test " + testId);
		item.setDate("2024-02-26");
		item.setSeq_id("298");
		item.setCourse_id("101");
		item.setCourse_name("數學一甲");
		item.setTested_id(testedId);
		item.setPublish_score(1);
		return item;
	}

	protected static String text(Activity activity, int id) {
		// Throws if the id is missing or is not a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
