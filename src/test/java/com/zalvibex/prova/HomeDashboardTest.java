/*
 * Checks the unfinished count and information bar that HomeActivity shows in four cases: online
 * the count comes from the backend, and with no tests left it reads all finished. With Wi-Fi off
 * the count comes from the list_cache_unfinished table under a red offline bar. When the host
 * accepts connections but never replies, the screen must still be built within two seconds and
 * then go offline. The sockets that unansweringServer queues are closed in a finally block, so the
 * test does not leave them open.
 */
package com.zalvibex.prova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;

import com.zalvibex.prova.activities.HomeActivity;
import com.zalvibex.prova.activities.LoginActivity;
import com.zalvibex.prova.database.DBManager;
import com.zalvibex.prova.globalparams.ApiData;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** The home dashboard (HomeActivity): counts from the server online, from the local database offline. */
public class HomeDashboardTest extends AppTestBase {

	@Test
	public void unfinishedCountComesFromTheServer() {
		HomeActivity home = signIn("student1");
		// Label and number are joined by two spaces; 29 is the count expected for student1 from
		// the backend data.
		String expected = home.getString(R.string.unfinished_exam) + "  " + 29;
		idleUntil("the unfinished count", () -> text(home, R.id.tv_unfinished).equals(expected));
	}

	@Test
	public void noUnfinishedTestsShowsAllFinished() {
		HomeActivity home = signIn("student3");
		// Tests are cleared after sign-in, so a freshly built HomeActivity must show all_finished.
		backend.data().getJSONArray("tests").clear();
		HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
		idleUntil("all finished", () -> text(again, R.id.tv_unfinished).equals(home.getString(R.string.all_finished)));
	}

	@Test
	public void homeOpensAtOnceWhenTheServerDoesNotAnswerAndThenGoesOffline() throws Exception {
		HomeActivity first = signIn("student1");
		idleUntil("the counts", () -> !text(first, R.id.tv_unfinished).isEmpty());
		List<Socket> queued = new ArrayList<>();
		try (ServerSocket busy = unansweringServer(queued)) {
			// Points every later request at a local port that accepts but never answers.
			ApiData.hostUrl = "http://127.0.0.1:" + busy.getLocalPort();
			long start = System.currentTimeMillis();
			HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
			// Setup must return within 2000 ms even though no reply ever comes.
			assertTrue(System.currentTimeMillis() - start < 2000);
			idleUntil("the offline bar", () -> text(home, R.id.tv_information).endsWith(home.getString(R.string.common_offline)));
		} finally {
			for (Socket socket : queued) {
				socket.close();
			}
		}
	}

	@Test
	public void offlineShowsTheRedBarAndTheLocalCount() {
		// Offline login relies on the saved user_info. The three rows inserted into
		// list_cache_unfinished are what produce the local count of 3.
		app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
				.putString("userName", "student1").putString("fullName", "王小明").putString("role", "student")
				.putString("permission", "student").putString("profile", "1").commit();
		DBManager db = DBManager.getInstanceDbManager(app);
		for (int i = 0; i < 3; i++) {
			ContentValues row = new ContentValues();
			row.put("id", String.valueOf(1001 + i));
			row.put("name", "test " + i);
			db.insertData("list_cache_unfinished", row);
		}
		setWifi(false);
		Robolectric.buildActivity(LoginActivity.class).setup();
		// No Wi-Fi: the login screen asks; "cancel" goes on offline.
		waitForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		HomeActivity home = startNext(HomeActivity.class);
		idleUntil("the local count", () -> text(home, R.id.tv_unfinished)
				.equals(home.getString(R.string.unfinished_exam) + "  " + 3));
		assertTrue(text(home, R.id.tv_information).endsWith(home.getString(R.string.common_offline)));
		int red = home.getResources().getColor(R.color.red);
		// The offline bar's background must be exactly the red color resource.
		assertEquals(red, ((ColorDrawable) home.findViewById(R.id.tv_information).getBackground()).getColor());
	}
}
