package com.zalvibex.prova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.zalvibex.backend.CollectionServer;
import com.zalvibex.prova.activities.ExamSingleActivity;
import com.zalvibex.prova.model.TestInfo;
import com.zalvibex.prova.utils.FileUtils;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

/**
 * Usage logging (com.lab.collection through utils/DataLog): entries are cached in log_cache and, on a device in
 * Taiwan, posted to the collection host the code names for it (logs-tw.example, which the test JVM's hosts file
 * points at this machine, where CollectionServer listens on port 80).
 */
public class UsageLogTest extends AppTestBase {
	private static final long SESSION_START = 1700000000000L;
	private static final long SESSION_STOP = 1700000600000L;

	private static CollectionServer collection;
	private Thread.UncaughtExceptionHandler handlerBefore;

	@Before
	public void startCollection() throws Exception {
		if (collection == null) {
			collection = CollectionServer.start(80);
		}
		collection.clear();
		// A new device is a new process: no crash handler left by an earlier test's agent.
		handlerBefore = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(null);
		// The app ran before: its last session's start and stop are on the device.
		app.getSharedPreferences("session_cache", Context.MODE_PRIVATE).edit()
				.putLong("firstsessionstarttime", SESSION_START).putLong("lastonstoptime", SESSION_STOP).commit();
	}

	@After
	public void restoreHandler() {
		Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
	}

	@AfterClass
	public static void stopCollection() {
		if (collection != null) {
			collection.stop();
			collection = null;
		}
	}

	@Test
	@Config(qualifiers = "+zh-rTW")
	public void sessionAndExamEventsArePostedToTheTaiwanHost() throws Exception {
		signIn("student1");
		idleUntil("the last session", () -> entry("action_name", "Session") != null);
		JSONObject session = entry("action_name", "Session");
		assertEquals(SESSION_START, session.getLongValue("starttime"));
		assertEquals(SESSION_STOP - SESSION_START, session.getLongValue("duration"));
		assertEquals(app.getPackageName(), session.getString("app"));

		ActivityController<ExamSingleActivity> exam = openExam("1001", "單元一 分數的加減");
		exam.pause().stop().destroy();
		idleUntil("the exam event", () -> entry("action_name", "exam") != null);
		JSONObject event = entry("action_name", "exam");
		assertEquals(ExamSingleActivity.class.getCanonicalName(), event.getString("class_name"));
		assertEquals("1001", event.getString("media_id"));
		assertEquals("單元一 分數的加減", event.getString("media_name"));
		idleUntil("the cache to be cleared", () -> logCache().isEmpty());
	}

	@Test
	public void anotherCountrySendsAndKeepsNothing() throws Exception {
		signIn("student1");
		ActivityController<ExamSingleActivity> exam = openExam("1001", "單元一 分數的加減");
		exam.pause().stop().destroy();
		assertTrue(logCache().isEmpty());
		assertEquals(0, collection.posts());
	}

	@Test
	@Config(qualifiers = "+zh-rTW")
	public void failedPostKeepsTheCacheForTheNextOneWhichCarriesAnUncaughtException() throws Exception {
		collection.setFailing(true);
		signIn("student1");
		idleUntil("the refused post", () -> collection.posts() == 1);
		assertEquals(1, logCache().size());

		collection.setFailing(false);
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		crashing.start();
		crashing.join();
		idleUntil("the next post", () -> collection.entries().size() == 2);
		assertTrue(entry("action_name", "Session") != null);
		JSONObject crash = entry("action_name", "Fatel");
		assertEquals("error", crash.getString("category"));
		assertEquals("java.lang.IllegalStateException: boom", crash.getString("description"));
		idleUntil("the cache to be cleared", () -> logCache().isEmpty());
	}

	/** Opens a downloaded exam (the zip where the download job puts it) as ExamDownloadActivity does. */
	private ActivityController<ExamSingleActivity> openExam(String id, String name) throws Exception {
		try (InputStream in = new URL(backend.url() + "/download/exam/" + id + ".zip").openStream();
				FileOutputStream out = new FileOutputStream(new File(FileUtils.getExamDir(app), id))) {
			in.transferTo(out);
		}
		TestInfo info = new TestInfo();
		info.setExam_id(id);
		info.setExam_name(name);
		Intent intent = new Intent(app, ExamSingleActivity.class).putExtra("dataInfo", info)
				.putExtra("userName", "student1").putExtra("courseId", "101");
		ActivityController<ExamSingleActivity> exam = Robolectric.buildActivity(ExamSingleActivity.class, intent).setup();
		AlertDialog opening = ShadowAlertDialog.getLatestAlertDialog();
		idleUntil("the exam to open", () -> !opening.isShowing());
		return exam;
	}

	private JSONObject entry(String key, String value) {
		for (JSONObject e : collection.entries()) {
			if (value.equals(e.getString(key))) {
				return e;
			}
		}
		return null;
	}

	private Map<String, ?> logCache() {
		return app.getSharedPreferences("log_cache", Context.MODE_PRIVATE).getAll();
	}
}
