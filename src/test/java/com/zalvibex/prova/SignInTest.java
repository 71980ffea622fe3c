package com.zalvibex.prova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.zalvibex.prova.activities.HomeActivity;
import com.zalvibex.prova.activities.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Signing in (LoginActivity), and its error paths. */
public class SignInTest extends AppTestBase {

	@Test
	public void signInOpensHomeWithTheProfileAndSavesTheUser() {
		HomeActivity home = signIn("student1");
		idleUntil("the header", () -> text(home, R.id.tv_information).equals("student1 / 王小明"));
		SharedPreferences saved = app.getSharedPreferences("user_info", Context.MODE_PRIVATE);
		assertEquals("student1", saved.getString("userName", null));
		assertEquals("student", saved.getString("permission", null));
	}

	@Test
	public void failedSignInWithASavedUserGoesOfflineToHome() {
		app.getSharedPreferences("user_info", Context.MODE_PRIVATE).edit()
				.putString("userName", "student1").putString("fullName", "王小明").putString("role", "student")
				.putString("permission", "student").putString("profile", "1").commit();
		// No sync account on the device: the sign-in service refuses.
		Robolectric.buildActivity(LoginActivity.class).setup();
		startNext(HomeActivity.class);
		assertEquals("Offline Mode", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedSignInWithNoSavedUserShowsLoginFailed() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		AlertDialog dialog = waitForDialog();
		assertEquals(login.getString(R.string.login_fail), dialogMessage(dialog));
		assertTrue(shadowOf(app).getNextStartedActivity() == null);
	}

	@Test
	public void profileRequestRefusedWithNoSavedUserShowsLoginFailed() {
		// The account signs in, but the backend knows no such user.
		addAccount("nobody");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(login.getString(R.string.login_fail), dialogMessage(waitForDialog()));
	}
}
