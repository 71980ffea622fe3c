package com.zalvibex.prova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.zalvibex.backend.Backend;
import com.zalvibex.prova.activities.ChallengeConditionActivity;
import com.zalvibex.prova.activities.ClassListActivity;
import com.zalvibex.prova.activities.HomeActivity;
import com.zalvibex.prova.activities.LoginActivity;
import com.zalvibex.prova.globalparams.ApiData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileWriter;

/**
 * Server switch and account guard: server.txt in the app's own files folder names the server; a screen coming back
 * (onResume) restarts the app through its launcher intent when the host or the device's sync account changed.
 */
public class ServerGuardTest extends AppTestBase {

	@Test
	public void serverTxtSwitchesTheHostAndTheAppRestartsOnIt() throws Exception {
		Backend other = Backend.start(0);
		try {
			for (Object o : other.data().getJSONArray("users")) {
				if ("student1".equals(((JSONObject) o).getString("userName"))) {
					((JSONObject) o).put("fullName", "王小明二");
				}
			}
			ActivityController<HomeActivity> home = home("student1");
			writeServerTxt("practice=" + other.url() + "\n");
			home.pause().resume();
			Intent restart = launcherRestart();

			// The killed process's statics are gone; LoginActivity reads server.txt and asks the profile there.
			ApiData.hostUrl = null;
			Robolectric.buildActivity(LoginActivity.class, restart).setup();
			HomeActivity again = startNext(HomeActivity.class);
			idleUntil("the profile from the switched host",
					() -> text(again, R.id.tv_information).equals("student1 / 王小明二"));
			assertEquals("伺服器 : " + other.url(), text(again, R.id.server_txt));
		} finally {
			other.stop();
		}
	}

	@Test
	public void anotherSyncAccountOnTheDeviceRestartsTheAppForIt() {
		ActivityController<HomeActivity> home = home("student1");
		shadowOf(AccountManager.get(app)).removeAllAccounts();
		addAccount("student2");
		home.pause().resume();
		Intent restart = launcherRestart();

		Robolectric.buildActivity(LoginActivity.class, restart).setup();
		HomeActivity again = startNext(HomeActivity.class);
		idleUntil("the new account's profile", () -> text(again, R.id.tv_information).equals("student2 / 林小華"));
	}

	@Test
	public void anotherSyncAccountRestartsTheAppFromTheChallengeConditionToo() {
		home("student1");
		Intent open = new Intent(app, ChallengeConditionActivity.class)
				.putExtra("url", backend.url() + "/api/test/self_challenge/test");
		ActivityController<ChallengeConditionActivity> condition =
				Robolectric.buildActivity(ChallengeConditionActivity.class, open).setup();
		shadowOf(AccountManager.get(app)).removeAllAccounts();
		addAccount("student3");
		condition.pause().resume();
		launcherRestart();
	}

	@Test
	public void aServerTxtWithoutAHostLeavesTheScreenOpen() throws Exception {
		home("student1");
		Intent open = new Intent(app, ChallengeConditionActivity.class)
				.putExtra("url", backend.url() + "/api/test/self_challenge/test");
		for (String content : new String[] {"", "practice\n"}) {
			writeServerTxt(content);
			Robolectric.buildActivity(ChallengeConditionActivity.class, open).setup();
			assertNull(shadowOf(app).getNextStartedActivity());
		}
	}

	@Test
	public void aSecondSyncAccountBesideTheUsersLeavesTheScreenOpen() {
		ActivityController<HomeActivity> home = home("student1");
		home.get().findViewById(R.id.rl_course).performClick();
		ActivityController<ClassListActivity> list =
				Robolectric.buildActivity(ClassListActivity.class, waitForStartedActivity()).setup();
		shadowOf(AccountManager.get(app)).removeAllAccounts();
		addAccount("teacher1");
		addAccount("student1");
		list.pause().resume();
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	private void writeServerTxt(String content) throws Exception {
		try (FileWriter out = new FileWriter(new File(app.getFilesDir(), "server.txt"))) {
			out.write(content);
		}
	}

	/** Signs in as signIn() does, keeping Home's controller so the screen can go away and come back. */
	private ActivityController<HomeActivity> home(String user) {
		addAccount(user);
		Robolectric.buildActivity(LoginActivity.class).setup();
		Intent toHome = waitForStartedActivity();
		return Robolectric.buildActivity(HomeActivity.class, toHome).setup();
	}

	/** The restart: the launcher intent started and the process killed. */
	private Intent launcherRestart() {
		Intent restart = waitForStartedActivity();
		assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		return restart;
	}
}
