/*
 * Runs a timed exam whose questions are laid out on vertically scrolling pages. A background task
 * unzips the stored exam package, parses question.json into a TestContentInfo, restores saved
 * progress from the local database and fetches per-question answer types, then builds the pager
 * and the countdown. Moving between questions, by buttons, the answer card or taps on the page,
 * adds the time spent to the question being left and opens an option or fill-in dialog whose
 * result returns through the onAnswerHandIn callbacks. Leaving saves answers, marks and elapsed
 * time for a later resume; handing in writes answer.json, zips it and posts it, and on success
 * clears the cached files and rows. m_nCurrentSelected, entryStartTime and contentInfo are the
 * state shared by the navigation, answer and save paths.
 */
package com.zalvibex.prova.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.text.Layout;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.prova.R;
import com.zalvibex.prova.adapters.PageAdapter;
import com.zalvibex.prova.fragments.AnswerBlankFragment;
import com.zalvibex.prova.fragments.AnswerCardFragment;
import com.zalvibex.prova.fragments.AnswerOptionFragment;
import com.zalvibex.prova.globalparams.ApiData;
import com.zalvibex.prova.interfaces.ExamInterface;
import com.zalvibex.prova.model.AnswerInfo;
import com.zalvibex.prova.model.AnswerSubmitPdf;
import com.zalvibex.prova.model.EntryInfo;
import com.zalvibex.prova.model.TestContentInfo;
import com.zalvibex.prova.model.TestInfo;
import com.zalvibex.prova.utils.AnswerUtils;
import com.zalvibex.prova.utils.CommonUtils;
import com.zalvibex.prova.utils.DataLog;
import com.zalvibex.prova.utils.FileUtils;
import com.zalvibex.prova.views.VerticalPager3;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONTokener;

/**
 * Serves as the ExamInterface host that the answer fragments and pager call back into; the
 * fragment listener interfaces deliver chosen answers, and AnswerBoxListener delivers taps on the
 * rendered pages.
 */
public class ExamPdfActivity extends BaseActivity implements ExamInterface,
		AnswerOptionFragment.AnswerHandInListener,
		AnswerCardFragment.OnAnswerItemClickListener, VerticalPager3.AnswerBoxListener {

	/**
	 * One flag per question, "" until checkAllAnswered sees an answer and sets "1"; flags are
	 * never cleared back, and the list is built only once parsing finishes.
	 */
	private ArrayList<String> examWrite;
	private Timer timer;
	/**
	 * Seconds already spent in earlier sessions, restored from exam_content_info and increased by
	 * the session length on exit; the countdown subtracts it from the test's limit.
	 */
	private int examPastTime;
	/**
	 * Formatted start of the first attempt, restored from the database or set to now after
	 * parsing, and sent as date_start on hand-in.
	 */
	private String examStartTime;
	/**
	 * Start of the current session, used only to add this session's length to examPastTime when
	 * the user leaves.
	 */
	private long startTime;
	/**
	 * Id taken from the hand-in response and passed to the analysis screen and the completion
	 * broadcast data.
	 */
	private String testedId;
	private TextView tv_timeRemain;
	private String testId;
	private String testAssignId;
	private TestContentInfo contentInfo;
	private PageAdapter m_pAdapter;
	private VerticalPager3 m_pViewPager;
	private ImageButton ib_mark, ib_sound, ib_upload;
	/**
	 * Event id from DataLog.BeginEvent; -1 means no event is open, so onDestroy ends it at most
	 * once.
	 */
	private int m_nTrackerID = -1;
	/**
	 * 1-based number of the question in focus, so list access is always at m_nCurrentSelected - 1;
	 * -1 only until onCreate sets it to 1.
	 */
	private int m_nCurrentSelected = -1;
	/**
	 * When the current question gained focus; the difference to now is added to that question's
	 * time whenever focus leaves it.
	 */
	private long entryStartTime;
	private MediaPlayer mediaPlayer;
	private DialogFragment answerOptionFragment;
	private DialogFragment answerCardFragment;
	private DialogFragment answerBlankFragment;
	private TestInfo testInfo;
	private static final String TAG = "ExamPdfActivity";
	private ImageButton preButton, nextButton, answerOptButton, ib_answer_card;
	private ImageButton backButton, answerCardButton, handinButton,
			leaveButton;
	private String preActivity, userName;
	private int option_display, isChallenge;
	private String courseId;
	private FrameLayout myFrameLayout;
	/**
	 * One numeric string per question, from the server or filled with "0"; showAnswerOptionDialog
	 * reads and parses the entry at the current index, so it needs an entry for every question.
	 */
	private ArrayList<String> answer_type_list;

	/**
	 * Reads the test and caller details from the intent, starts timing at question 1 and looks up
	 * the views before the parse task starts, because the task's onPostExecute uses the buttons
	 * found by initViews.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exampdf2);
		createCustomLayout();
		Intent intent=getIntent();
		testInfo = (TestInfo)intent.getSerializableExtra("dataInfo");
		preActivity = intent.getStringExtra("activityName");
		userName = intent.getStringExtra("userName");
		isChallenge = intent.getIntExtra("is_challenge", 0);

		courseId = intent.getStringExtra("courseId");
		testId = testInfo.getExam_id();
		testAssignId = testInfo.getTest_assign_id();
		Log.v(TAG, "testAssignId----->" + testAssignId);
		// 给开始进入的题目打点
		if (m_nCurrentSelected == -1) {
			// The per-question clock and the session clock start at the same moment, so question 1
			// and the session begin timing together.
			m_nCurrentSelected = 1;
			entryStartTime = CommonUtils.getCurrentTime();
			startTime = entryStartTime;
		}
		// 初始化视图
		showWaitingDialog(getString(R.string.exam_opening));
		initViews();
		// 解析题目文件并取得数据
		new UnzipAndParseTask().execute();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
	}

	/**
	 * Restarts the whole app when either of two checks fails: a server address override in
	 * files/server.txt that differs from ApiData.hostUrl, or a stored user name that isSyncAccount
	 * does not find among the sync accounts. A restart launches the app's own launcher activity
	 * through openApp and then kills the current process.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		BufferedReader br = null;

		String[] keyValue = null;
		if(ApiData.hostUrl != null){
			try {
			File file = new File(getFilesDir() + "/server.txt");
			if(file.exists()){
				br = new BufferedReader(new FileReader(getFilesDir() + "/server.txt"));
				String line = br.readLine();
				br.close();
				// The first line is split on every '=' and the second part is compared with
				// ApiData.hostUrl. For an empty file readLine gives null, String.valueOf turns it
				// into "null", the split yields one part and nothing changes.
				keyValue=String.valueOf(line).split("=");
				Log.v("@@ExamPdf",ApiData.hostUrl);
				if(keyValue.length > 1 && !ApiData.hostUrl.equals(keyValue[1])){
					ApiData.hostUrl=keyValue[1];
					openApp(this,"com.zalvibex.prova");
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();

		} catch(IOException e){
			e.printStackTrace();
		}
	  }else{
		  Log.v("##ExamPdf","##ExamPdf");
	  }

	Account[] accounts = AccountManager.get(this).getAccountsByType("com.zalvibex.lms.sync");
		  // The user check runs once per account of that type, and is skipped when no such account
		  // exists or the stored user name is empty.
		  for(Account account : accounts)
		  {
			  Log.i("--Get Account Example--", account.name);
			  Log.i("--Get Account Example--", account.type);
				 if(myApplication.getUserInfo().getUserName().equals("")){
						 Log.v("star1ExamPdf", "star1ExamPdf");
					 }else{
	        if(!isSyncAccount(accounts, myApplication.getUserInfo().getUserName())){
				 Log.v("star2ExamPdf", myApplication.getUserInfo().getUserName());
				 openApp(this,"com.zalvibex.prova");
				 android.os.Process.killProcess(android.os.Process.myPid());
				 }
			 }
		 }
	}

	@Override
	protected void onDestroy() {
		// Closes the DataLog event, cancels the countdown so onFinish cannot fire after the
		// activity is gone, and frees the audio player; the loop only logs each question's booked
		// time.
		super.onDestroy();
		if (m_nTrackerID != -1) {
			DataLog.EndEvent(this, m_nTrackerID);
			m_nTrackerID = -1;
		}

		if (timer != null) {
			timer.cancel();
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}

		for (int i = 0; contentInfo != null && i < contentInfo.getAllEntryList().size(); i++) {

			Log.v(TAG, contentInfo.getAllEntryList().get(i).getEntry_id()+ ":"+
					contentInfo.getAllEntryList().get(i).time);
		}
	}

	/**
	 * Shows the marked or unmarked icon for a 0-based question index; any value other than 1
	 * counts as unmarked.
	 */
	private void changeMarkState(int currentEntry) {
		if (contentInfo.getAllEntryList().get(currentEntry).m_bMark == 1) {
			ib_mark.setImageResource(R.drawable.btn_test_mark_click);
		} else {
			ib_mark.setImageResource(R.drawable.btn_test_mark_normal);
		}
	}

	@Override
	public void initDatas() {

	}

	@Override
	public void initViews() {
		ib_sound = (ImageButton) findViewById(R.id.pdf_imagebutton_sound);
		ib_mark = (ImageButton) findViewById(R.id.pdf_imagebutton_mark);
		ib_upload = (ImageButton) findViewById(R.id.pdf_imagebutton_upload);
		ib_answer_card = (ImageButton) findViewById(R.id.pdf_answer_mark);
		ib_mark.setOnClickListener(listener);
		ib_sound.setOnClickListener(listener);
		ib_answer_card.setOnClickListener(listener);

		myFrameLayout = (FrameLayout) findViewById(R.id.framelayout_notice);
		myFrameLayout.setVisibility(View.VISIBLE);

		preButton = (ImageButton) findViewById(R.id.button_pre);
		nextButton = (ImageButton) findViewById(R.id.button_next);
		answerOptButton = (ImageButton) findViewById(R.id.button_respond);

		tv_timeRemain = (TextView)findViewById(R.id.tv_information);
		tv_timeRemain.setVisibility(View.INVISIBLE);
		answerOptButton.setOnClickListener(listener);
		preButton.setOnClickListener(listener);
		nextButton.setOnClickListener(listener);
	}

	// 弹出答题框
	private void showAnswerBox() {
		// Chooses the dialog by the current question's answer type: "FB", compared after trimming
		// and ignoring case, takes the fill-in path, any other type the option dialog.
		Log.d("@@@@@", contentInfo.getAllEntryList()
				.get(m_nCurrentSelected - 1).getEntry_answer_type().trim());
		if ("FB".equalsIgnoreCase(contentInfo.getAllEntryList()
				.get(m_nCurrentSelected - 1).getEntry_answer_type().trim())) {
			// 填空题
			showAnswerBlankDialog();
		} else {
			showAnswerOptionDialog();
		}
	}

	/**
	 * Called after each submitted answer. It flags every question whose answer is non-empty, then
	 * offers to hand in once no flag is empty; otherwise, only on the last question, it points the
	 * user to the answer card. For answers "3", "" and "1" the flags become "1", "", "1", and the
	 * notice appears only while question 3 is current.
	 */
	private void checkAllAnswered() {

		for (int i = 0; i < contentInfo.getAllEntryList().size(); i++) {

			AnswerInfo answerInfo = new AnswerInfo();
			answerInfo.id = contentInfo.getAllEntryList().get(i).getId();
			answerInfo.answer = contentInfo.getAllEntryList().get(i).myAnswer;

			if (!"".equalsIgnoreCase(answerInfo.answer)) {
				examWrite.set(i, "1");
			}
		}
		Log.v("berteggfrgf", "4");

		if (!(examWrite.contains(""))) {
			Log.v("berteggfrgf", "5");
			AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(
					ExamPdfActivity.this);
			MyAlertDialog.setTitle("提示!");
			MyAlertDialog.setMessage("本試卷已完整作答，是否繳交試卷。");

			MyAlertDialog.setPositiveButton("繳交",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Log.v("berteggfrgf", "8");
							handinAnswer();
						}
					});
			MyAlertDialog.setNegativeButton("返回",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							Log.v("berteggfrgf", "9");
						}
					});

			MyAlertDialog.show();
		} else {
			if (m_nCurrentSelected == contentInfo.getAllEntryList().size()) {
				AlertDialog.Builder MyAlertDialog = new AlertDialog.Builder(
						ExamPdfActivity.this);
				MyAlertDialog.setTitle("提示!");
				MyAlertDialog.setMessage("此題為本試卷最後一題，請開啟答題卡檢查未作答題目。");
				MyAlertDialog.setPositiveButton("確認",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
							}
						});
				MyAlertDialog.show();
			}
		}
	}

	/**
	 * Opens an AnswerOptionFragment with fixed arguments rather than the question's option count
	 * and type; it is stored in answerOptionFragment, so the navigation methods dismiss it like
	 * any option dialog, and it cannot be cancelled by back or outside touch.
	 */
	private void showAnswerBlankDialog() {
		answerOptionFragment = new AnswerOptionFragment(m_nCurrentSelected, 0,
				"1", 0, 1);
		answerOptionFragment.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
		answerOptionFragment.setCancelable(false);
		answerOptionFragment.show(getSupportFragmentManager()
				.beginTransaction(), "answerOptionFragment");
	}

	private void showAnswerOptionDialog() {
		// Builds the option dialog from the current question's option count, trimmed answer type
		// and parsed answer_type_list entry. An existing answer string is turned into a list by
		// AnswerUtils.convertAnswerStrToArray so the dialog can preselect it; null or empty uses
		// the constructor without a selection.
		String myCurrAnswer = contentInfo.getAllEntryList()
				.get(m_nCurrentSelected - 1).myAnswer;
		int optionCount = contentInfo.getAllEntryList()
				.get(m_nCurrentSelected - 1).getEntry_answer_count();
		String answerType = contentInfo.getAllEntryList()
				.get(m_nCurrentSelected - 1).getEntry_answer_type();
		Log.v(TAG, answerType + optionCount);
		// 已经有答案的情况
		if (myCurrAnswer != null && !"".equals(myCurrAnswer)) {
			Log.v(TAG, myCurrAnswer);
			ArrayList<Integer> list = AnswerUtils
					.convertAnswerStrToArray(myCurrAnswer);
			answerOptionFragment = new AnswerOptionFragment(m_nCurrentSelected,
					optionCount, answerType.trim(),
					Integer.parseInt(answer_type_list
							.get(m_nCurrentSelected - 1)), list);
		} else {
			answerOptionFragment = new AnswerOptionFragment(m_nCurrentSelected,
					optionCount, answerType.trim(),
					Integer.parseInt(answer_type_list
							.get(m_nCurrentSelected - 1)));
		}
		answerOptionFragment.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
		answerOptionFragment.setCancelable(false);
		answerOptionFragment.show(getSupportFragmentManager()
				.beginTransaction(), "answerOptionFragment");
	}

	private void showAnswerCardDialog() {
		// Shows the answer card built from contentInfo and answer_type_list; unlike the answer
		// dialogs it stays cancelable.
		answerCardFragment = new AnswerCardFragment(contentInfo,answer_type_list);
		answerCardFragment.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
		answerCardFragment.show(getSupportFragmentManager()
				.beginTransaction(), "answerCardFragment");
	}

	private void goToPrev() {
		// Two-step back navigation: if the pager is not resting at the current question's top, a
		// tap only scrolls back there; once aligned, a tap moves to the previous question unless
		// question 1 is current. The option dialog is closed first and reopened at the end for
		// whichever question is then current.
		int nScrollHeight = getScrollHeight();
		answerOptionFragment.dismissAllowingStateLoss();
		answerOptionFragment = null;
		if (m_pViewPager.getScrollY() != nScrollHeight)
			m_pViewPager.smoothJumpTo(nScrollHeight);
		else {
			if (m_nCurrentSelected > 1) {
				// Time is booked and the index lowered before updateViewPager, so its index check
				// sees no change and it only redraws the pages instead of booking the time twice.
				contentInfo.getAllEntryList().get(m_nCurrentSelected - 1).time += CommonUtils
						.getElapsedTime(entryStartTime);
				m_nCurrentSelected--;
				updateViewPager(m_nCurrentSelected);
				entryStartTime = CommonUtils.getCurrentTime();
				goToEntryPosition();
			}
		}
		showAnswerBox();
	}

	private int getScrollHeight() {
		// Scroll target for the current question: its absolute top minus TOP_PADDING. A top of 500
		// gives 480; a top of 20 or less is returned unchanged, so small tops do not turn
		// negative.
		int nScrollHeight = contentInfo.getAllEntryList().get(
				m_nCurrentSelected - 1).getAbsolute_startY();
		if (nScrollHeight > TOP_PADDING)
			nScrollHeight -= TOP_PADDING;
		return nScrollHeight;
	}

	private void goToEntryPosition() {
		// Aligns the pager to the current question, refreshes its mark, sound and upload buttons,
		// and drops any audio player so the next sound tap loads this question's file.
		int nScrollHeight = getScrollHeight();
		if (m_pViewPager.getScrollY() != nScrollHeight)
			m_pViewPager.smoothJumpTo(nScrollHeight);
		changeImageButtonState(m_nCurrentSelected - 1);

		resetMediaPlayer();
	}

	// 切换页面：更改图标状态
	private void changeImageButtonState(int currentEntry) {
		// The sound button appears only for a non-null, non-empty audio name and always starts
		// with the idle icon; the upload button appears only when is_attach is 1.
		changeMarkState(currentEntry);

		if (contentInfo.getAllEntryList().get(currentEntry).getAudio() != null
				&& !"".equals(contentInfo.getAllEntryList().get(currentEntry)
						.getAudio())) {
			ib_sound.setVisibility(View.VISIBLE);
			ib_sound.setImageResource(R.drawable.btn_test_voice_normal);
		} else {
			ib_sound.setVisibility(View.GONE);
		}
		if (contentInfo.getAllEntryList().get(currentEntry).getIs_attach() == 1) {
			ib_upload.setVisibility(View.VISIBLE);
			ib_upload.setImageResource(R.drawable.btn_test_upload_normal);
		} else {
			ib_upload.setVisibility(View.GONE);
		}
	}

	private void goToNext() {
		// Closes the option dialog, books the current question's time and moves forward unless it
		// is the last one; either way the answer box opens again, so on the last question the same
		// question's box reappears.
		answerOptionFragment.dismissAllowingStateLoss();
		answerOptionFragment = null;
		getScrollHeight();
		if (m_nCurrentSelected < contentInfo.getAllEntryList().size()) {
			contentInfo.getAllEntryList().get(m_nCurrentSelected - 1).time += CommonUtils
					.getElapsedTime(entryStartTime);
			m_nCurrentSelected++;
			updateViewPager(m_nCurrentSelected);
			goToEntryPosition();
			entryStartTime = CommonUtils.getCurrentTime();
		}
		showAnswerBox();
	}

	private void showHandinAlertDialog() {
		// Uses a different confirmation text when getUnfiniedCount is not 0; confirming starts the
		// hand-in, cancelling does nothing.
		String _msg = resources.getString(R.string.alertcontent_handin);
		if (contentInfo.getUnfiniedCount() != 0) {
			_msg = resources.getString(R.string.alertcontent_handin_01);
		}
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.tips))
				.setMessage(_msg)
				.setPositiveButton(
						getResources().getString(R.string.alert_confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								handinAnswer();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.alert_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).create();
		dialog.show();
	}

	public void handinAnswer() {
		// Shows the waiting dialog and stops any audio before building the archive off the main
		// thread; the failure paths in handInToServer close the waiting dialog, while success
		// finishes the activity.
		showWaitingDialog(getResources()
				.getString(R.string.exam_handing));
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			ib_sound.setImageResource(R.drawable.btn_test_voice_normal);
		}
		new HandinAnswerTask().execute();
	}

	private void handInToServer(String zipFile) {
		// Uploads the zip as the multipart field "ans" through OAuthHelper. A response counts as
		// accepted only when it carries result.tested_id; a missing result object or id lands in
		// the catch block and shows the same failure alert as a transport failure. Responses
		// arriving after the activity died are ignored.
		String url = ApiData.getApiString(this, ApiData.HANDIN);
		RequestParams params = new RequestParams();
		File file = new File(zipFile);
		try {
			params.put("ans", file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		OAuthHelper.post(url, params, new OAuthCallback() {
			@Override
			public void onSuccess(String content) {
				Log.v(TAG, "Handin Successfully-->content=" + content);
				if (isAlive) {

					try {
						JSONObject jsonObject = JSON.parseObject(content);
						testedId = jsonObject.getJSONObject("result")
								.getString("tested_id");
						if (testedId == null) { // an error body: the hand-in was not taken
							throw new com.alibaba.fastjson.JSONException("no tested_id");
						}
						// Only an accepted hand-in clears the cached files and rows; on failure
						// they are left untouched.
						new ClearCacheTask().execute();
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "json error!");
						showAlertDialog(getResources().getString(
								R.string.exam_handing_failed));
						cancelWaitingDialog();
					} finally {
						Log.d(TAG, "testedId--->" + testedId);
					}
				}
			}

			@Override
			public void onFailure(int statusCode, String message) {
				showAlertDialog(getResources().getString(
						R.string.exam_handing_failed));
				cancelWaitingDialog();
			}
		});
	}

	@Override
	public void onMyItemSelected(Object item) {

	}

	@Override
	public void onBackPressed() {
		// Back never leaves directly; it always goes through the save-and-exit confirmation.
		showExitAlertDialog();
	}

	private void showExitAlertDialog() {
		// On confirm, books the current question's time and adds this session's length to
		// examPastTime before saving. For a 3600-second limit, 600 seconds restored and a
		// 300-second session, 900 is saved and the next session counts down from 2700 seconds.
		AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.tips))
				.setMessage(
						getResources().getString(R.string.alertcontent_save))
				.setPositiveButton(
						getResources().getString(R.string.alert_confirm),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								showWaitingDialog(getResources().getString(
										R.string.exam_saving));
								contentInfo.getAllEntryList().get(
										m_nCurrentSelected - 1).time += CommonUtils
										.getElapsedTime(entryStartTime);
								examPastTime += CommonUtils
										.getElapsedTime(startTime);
								Log.v(TAG, "" + examPastTime);
								if (mediaPlayer != null) {
									mediaPlayer.release();
									mediaPlayer = null;
									ib_sound.setImageResource(R.drawable.btn_test_voice_normal);
								}
								// 记录答案
								new RecordAnswerTask()
										.execute(contentInfo);
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.alert_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).create();
		dialog.show();
	}

	private void backToPreActivity() {
		// Starts the activity class named by the caller's activityName extra and finishes; when
		// the name is absent or no such class exists it only finishes, and the finally block makes
		// finish run on both paths.
		Class<?> preClass = null;
		boolean goBack = false;

		try {
			if (preActivity != null) {
				preClass = Class.forName(preActivity);
				goBack = true;
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (goBack) {
				Intent intent = new Intent(ExamPdfActivity.this, preClass);
				startActivity(intent);
				finish();
			} else {
				finish();
			}
		}
	}

	@Override
	public TestContentInfo getContentInfo() {
		// The live parsed test, null until the parse task has assigned it.
		return contentInfo;
	}

	@Override
	public void updateViewPager(int currId) {
		// Focus switch: when currId differs it books the old question's time, starts timing the
		// new one and refreshes its buttons and audio; with the same id it only redraws the pages,
		// which is how changed answers become visible. Any exception, such as an index out of
		// range, is logged and ignored.
		try {
			if (m_nCurrentSelected != currId) {
				contentInfo.getAllEntryList().get(m_nCurrentSelected - 1).time += CommonUtils
						.getElapsedTime(entryStartTime);
				m_nCurrentSelected = currId;
				entryStartTime = CommonUtils.getCurrentTime();
				changeImageButtonState(m_nCurrentSelected - 1);
				resetMediaPlayer();
			}
			if (m_pViewPager != null) {
				m_pViewPager.UpdateViews();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	private void resetMediaPlayer() {
		// Resets and forgets the player so the next sound tap builds a new one for the question
		// then current.
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer = null;
			ib_sound.setImageResource(R.drawable.btn_test_voice_normal);
		}
	}

	private void playSoundRes() {
		// With a player present, the sound button toggles pause and resume. Otherwise it loads
		// audio/<name> from the current question's entry in the extracted exam folder, prepares it
		// synchronously and plays it; on completion the player is stopped and dropped, so a
		// further tap starts from the beginning.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				ib_sound.setImageResource(R.drawable.btn_test_voice_normal);
			} else {
				mediaPlayer.start();
				ib_sound.setImageResource(R.drawable.btn_test_voice_click);
			}

		} else {
			mediaPlayer = new MediaPlayer();
			File desFileDir = FileUtils.getExtractDir(getApplicationContext(),
					String.valueOf(testInfo.getExam_id()));
			String path = desFileDir.getAbsolutePath() + File.separator
					+ "audio" + File.separator
					+ contentInfo.getAllEntryList().get(m_nCurrentSelected - 1).getAudio();
			Log.v(TAG, "path----->" + path);
			File srcfile = new File(path);
			if (srcfile.exists()) {
				try {
					FileInputStream stream = new FileInputStream(srcfile);
					// The descriptor may be closed once setDataSource returns, which is why the
					// stream is closed before prepare.
					mediaPlayer.setDataSource(stream.getFD());
					stream.close();
					mediaPlayer.prepare();
					mediaPlayer.start();
					ib_sound.setImageResource(R.drawable.btn_test_voice_click);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.stop();
								resetMediaPlayer();
							}
						});
			}
		}
	}

	@Override
	public long getCurrentSelected() {
		// The 1-based question number, widened to long for the interface.
		return m_nCurrentSelected;
	}

	@Override
	public void onAnswerHandIn(ArrayList<Integer> resultList) {
		// Receives the options chosen in the option dialog. An empty list leaves the answer
		// unchanged; otherwise AnswerUtils.convertAnswerToCode folds the selection into one
		// integer stored as its decimal string, then the pages are redrawn, completion is checked
		// and focus moves on.
		if (answerCardFragment != null) {
			answerCardFragment.dismissAllowingStateLoss();
			answerCardFragment = null;
		}
		// 未选择任何选项时不处理
		if (resultList.size() <= 0) {

		} else {
			String myAnswer;
			int myAnswerCode = AnswerUtils.convertAnswerToCode(resultList);
			myAnswer = String.valueOf(myAnswerCode);
			contentInfo.getAllEntryList().get(m_nCurrentSelected - 1).myAnswer = myAnswer;
			updateViewPager(m_nCurrentSelected);
			checkAllAnswered();
			goToNext();
		}
	}

	@Override
	public void onAnswerHandIn(String result) {
		// Stores the fill-in text as given, even when empty, then follows the same redraw,
		// completion check and advance as option answers.
		answerBlankFragment.dismissAllowingStateLoss();
		answerBlankFragment = null;
		contentInfo.getAllEntryList().get(m_nCurrentSelected - 1).myAnswer = result;
		updateViewPager(m_nCurrentSelected);
		checkAllAnswered();
		goToNext();
	}

	@Override
	public void updateButtonView() {
	}

	@Override
	public void onAnswerClick(int currEntry, Layout layout) {
		// currEntry is 0-based, hence the +1; the page is aligned to the question and its buttons
		// updated without opening a dialog.
		m_nCurrentSelected = currEntry + 1;
		goToEntryPosition();
	}

	@Override
	public void onAnswerEditButtonClick(int currEntry) {
		// The open option dialog is closed first, since showAnswerBox stores its new dialog in the
		// same field.
		answerOptionFragment.dismissAllowingStateLoss();
		answerOptionFragment = null;
		m_nCurrentSelected = currEntry + 1;
		goToEntryPosition();
		showAnswerBox();
	}

	private void showForceHandinDialog() {
		// Shown when the countdown ends; it offers only a confirm button, which starts the
		// hand-in.
		new AlertDialog.Builder(this)
				.setTitle(
						getResources().getString(R.string.alert_info))
				.setMessage(
						getResources().getString(R.string.alertcontent_timeout))
				.setPositiveButton(
						getResources().getString(R.string.alert_confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								handinAnswer();
							}
						}).create().show();
	}

	@Override
	public void onAnswerTextClick(int currEntry) {
		// Same 0-based to 1-based switch as onAnswerClick, but also opens the answer box for the
		// tapped question.
		m_nCurrentSelected = currEntry + 1;
		goToEntryPosition();
		showAnswerBox();
	}

	@Override
	public void onStarMarkClick(int currEntry) {
		// Only refreshes the mark icon for the given 0-based question; m_bMark itself is not
		// changed here.
		changeMarkState(currEntry);
	}

	@Override
	public void setToolCircleItemClickListener() {
		// Sets up the tool popup for an exam in progress: back and analysis are gone, the answer
		// card button is invisible but still wired, hand-in and leave are shown, and all three
		// route to the shared listener.
		backButton = (ImageButton) popupWindow_view
				.findViewById(R.id.button_toolbox_back);
		backButton.setVisibility(View.GONE);
		answerCardButton = (ImageButton) popupWindow_view
				.findViewById(R.id.button_toolbox_view);
		answerCardButton.setVisibility(View.INVISIBLE);
		handinButton = (ImageButton) popupWindow_view
				.findViewById(R.id.button_toolbox_upload);
		handinButton.setVisibility(View.VISIBLE);
		leaveButton = (ImageButton) popupWindow_view
				.findViewById(R.id.button_toolbox_leave);
		leaveButton.setVisibility(View.VISIBLE);
		ImageButton buttonAnalysis = (ImageButton) popupWindow_view
				.findViewById(R.id.button_toolbox_analysis);
		buttonAnalysis.setVisibility(View.GONE);
		answerCardButton.setOnClickListener(listener);
		handinButton.setOnClickListener(listener);
		leaveButton.setOnClickListener(listener);
	}

	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Handles both the popup tool buttons, which dismiss the popup first, and the buttons
			// on the exam screen.
			switch (view.getId()) {
			case R.id.button_toolbox_view:
				popupWindow.dismiss();
				showAnswerCardDialog();
				break;
			case R.id.button_toolbox_upload:
				popupWindow.dismiss();
				showHandinAlertDialog();
				break;
			case R.id.button_toolbox_leave:
				popupWindow.dismiss();
				showExitAlertDialog();
				break;
			case R.id.button_respond:
				// Scrolls the current question back into place before opening its answer box, and
				// hides the respond button while the box is shown.
				int nScrollHeight = getScrollHeight();
				if (m_pViewPager.getScrollY() != nScrollHeight)
					m_pViewPager.smoothJumpTo(nScrollHeight);
				answerOptButton.setVisibility(View.INVISIBLE);
				showAnswerBox();
				break;
			case R.id.button_pre:
				goToPrev();
				break;
			case R.id.button_next:
				goToNext();
				break;
			case R.id.pdf_imagebutton_sound:
				playSoundRes();
				break;
			case R.id.pdf_imagebutton_mark: {
				// Flips the mark between 0 and 1 in memory only; it reaches the database when the
				// exam is saved on exit.
				int mark = contentInfo.getAllEntryList().get(m_nCurrentSelected - 1).m_bMark;
				contentInfo.getAllEntryList().get(m_nCurrentSelected - 1).m_bMark = (mark == 0) ? 1
						: 0;
				changeMarkState(m_nCurrentSelected - 1);
				break;
			}
			case R.id.pdf_answer_mark:
				showAnswerCardDialog();
				break;
			}
		}
	};

	/**
	 * Starts the launcher activity of the given package as single-top and reports whether a launch
	 * intent existed; false means nothing was started.
	 */
	public static boolean openApp(Context context, String packagename) {
        PackageManager packageManager = context.getPackageManager();
        // 这里的packagename是要启动的应用的包名
        Intent intent = packageManager.getLaunchIntentForPackage(packagename);
        if (intent == null) {
            return false;
        }else{
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
            return true;
        }
    }

	/**
	 * Builds the submission in the background and returns the zip path, or null when writing
	 * answer.json or zipping fails.
	 */
	private class HandinAnswerTask extends
			AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			AnswerSubmitPdf answerSubmitPdf = new AnswerSubmitPdf();
			answerSubmitPdf.username = userName;
			answerSubmitPdf.test_id = testId;
			answerSubmitPdf.test_assign_id = testAssignId;
			answerSubmitPdf.snapshot = "";
			answerSubmitPdf.seed = "0";
			answerSubmitPdf.date_start = examStartTime;
			answerSubmitPdf.date_end = CommonUtils.formatCurrTime();
			answerSubmitPdf.countdown = "y";
			answerSubmitPdf.course_id = courseId;
			for (int i = 0; i < contentInfo.getAllEntryList().size(); i++) {
				AnswerInfo answerInfo = new AnswerInfo();
				answerInfo.id = contentInfo.getAllEntryList().get(i).getId();
				answerInfo.answer = contentInfo.getAllEntryList().get(i).myAnswer;
				// 未作答的非填空题以0写入答案文件
				if ("".equalsIgnoreCase(answerInfo.answer)
						&& !"FB".equalsIgnoreCase(contentInfo.getAllEntryList()
								.get(i).getEntry_answer_type())) {
					answerInfo.answer = String.valueOf(0);
				}

				answerInfo.time = contentInfo.getAllEntryList().get(i).time;
				answerSubmitPdf.question_answer.add(answerInfo);
			}
			// The pretty-printed JSON goes to answer.json in the extract folder and that single
			// file is zipped to "ans" in the same folder, which ClearCacheTask later deletes.
			String jsonStr = JSON.toJSONString(answerSubmitPdf, true);
			String fileCache = FileUtils.getExtractDir(
					getApplicationContext(), testId).getAbsolutePath()
					+ File.separator + "answer.json";
			String zipFilePath = null;
			if (FileUtils.writeToFile(fileCache, jsonStr)) {
				try {
					zipFilePath = FileUtils.zip(
							new String[] { fileCache },
							FileUtils.getExtractDir(getApplicationContext(),
									testId).getAbsolutePath()
									+ File.separator + "ans");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Log.v(TAG, jsonStr);
			return zipFilePath;
		}

		@Override
		protected void onPostExecute(String result) {
			if (isAlive) {
				handInToServer(result);
			}
		}
	}

	/**
	 * After an accepted hand-in, deletes the extracted folder and this test's rows in
	 * exam_content_info, exam_entry_info and list_cache_unfinished, then reads the exam_list row
	 * to build the data for the completion broadcast.
	 */
	private class ClearCacheTask extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			File fileCache = FileUtils.getExtractDir(getApplicationContext(),
					testId);
			FileUtils.deleteFile(fileCache);

			dbManager.deleteData("exam_content_info",
					"test_id=?", new String[] { testId });
			dbManager.deleteData("exam_entry_info",
					"test_id=?", new String[] { testId });

			dbManager.deleteData(
					"list_cache_unfinished", "id=?",
					new String[] { testId });

			String[] itemInfoArray = null;
			Cursor cursor = dbManager
					.queryData("select * from exam_list where id=" + testId);
			// If several rows match, the last one wins; with none the array stays null and is
			// passed as null to CommonUtils.convertStrArrayToStr. testedId is added as the seventh
			// field.
			while (cursor.moveToNext()) {
				itemInfoArray = new String[] {
						cursor.getString(cursor.getColumnIndex("id")),
						cursor.getString(cursor.getColumnIndex("name")),
						cursor.getString(cursor.getColumnIndex("date")),
						cursor.getString(cursor.getColumnIndex("seq_id")),
						cursor.getString(cursor.getColumnIndex("course_id")),
						cursor.getString(cursor.getColumnIndex("course_name")),
						testedId };
			}
			cursor.close();
			return CommonUtils.convertStrArrayToStr(itemInfoArray);
		}

		@Override
		protected void onPostExecute(String result) {
			if (isAlive) {
				showShortToast(getResources().getString(
						R.string.exam_handing_succseed));
				// A publish_score of 1 also opens the analysis screen with both ids; the broadcast
				// and finish happen either way.
				if (testInfo.getPublish_score() == 1) {
					// 显示竞争力分析
					Intent intent = new Intent(ExamPdfActivity.this, CompetitiveAnalysisActivity.class);
					intent.putExtra("testId", testId);
					intent.putExtra("testedId", testedId);
					startActivity(intent);
				}
				String message = getResources().getString(
						R.string.have_done_01)
						+ testInfo.getExam_name()
						+ getResources().getString(R.string.have_done_02);
				// The broadcast carries the category "practice", a message built around the exam
				// name, and the joined exam_list fields in the url extra.
				Intent pIntent = new Intent("com.htc.action.learnmode.POST_TO_SERVER");
				pIntent.putExtra("com.htc.learnmode.extra.action_attach_category", "practice");
				pIntent.putExtra("com.htc.learnmode.extra.action_attach_message", message);
				pIntent.putExtra("com.htc.learnmode.extra.action_attach_url", result);
				Log.v(TAG, "strMsg:" + message + "   result:" + result);
				sendBroadcast(pIntent);

				finish();
			}
		}
	}

	/**
	 * Saves the exam for a later resume, then returns to the caller. Without a header row it
	 * inserts one with start date, elapsed seconds and challenge flag; with one it updates only
	 * the elapsed time and replaces every question row. entry_id is written 1-based, matching the
	 * entryId - 1 lookup in getDatasFromDB.
	 */
	private class RecordAnswerTask extends
			AsyncTask<TestContentInfo, Void, Void> {

		@Override
		protected Void doInBackground(TestContentInfo... params) {

			TestContentInfo content_info = params[0];

			if (isAlive) {
				Cursor cursor = dbManager
						.queryData("select * from exam_content_info where test_id = "
								+ testId);

				if (!cursor.moveToNext()) {
					// A new challenge attempt first clears all stored challenge attempts; the
					// current test has no row yet, so only earlier ones are removed.
					if (isChallenge == 1) {
						deleteChallengeDatas();
					}
					ContentValues cv = new ContentValues();
					cv.put("test_id", testId);
					cv.put("date_start", examStartTime);
					cv.put("time", examPastTime);
					cv.put("is_challenge", isChallenge);
					dbManager.insertData("exam_content_info", cv);

					ContentValues cv_entry = new ContentValues();
					for (int i = 0; i < content_info.getTotalEntryCount(); i++) {
						cv_entry.put("entry_id", i + 1);
						cv_entry.put("answer",
								content_info.getAllEntryList().get(i).myAnswer);
						cv_entry.put("test_id", testId);
						cv_entry.put("time", content_info.getAllEntryList()
								.get(i).time);
						cv_entry.put("is_marked", content_info
								.getAllEntryList().get(i).m_bMark);
						dbManager.insertData(
								"exam_entry_info",
								cv_entry);
						cv_entry.clear();
					}
				} else {
					ContentValues cv = new ContentValues();
					cv.put("time", examPastTime);

					dbManager.updateData(
							"exam_content_info", cv,
							"test_id=?", new String[] { testId });
					dbManager.deleteData("exam_entry_info",
							"test_id=?", new String[] { testId });
					ContentValues cv_entry = new ContentValues();
					for (int i = 0; i < content_info.getTotalEntryCount(); i++) {
						cv_entry.put("entry_id", i + 1);
						cv_entry.put("answer",
								content_info.getAllEntryList().get(i).myAnswer);
						cv_entry.put("test_id", testId);
						cv_entry.put("time", content_info.getAllEntryList()
								.get(i).time);
						cv_entry.put("is_marked", content_info
								.getAllEntryList().get(i).m_bMark);
						dbManager.insertData(
								"exam_entry_info",
								cv_entry);
						cv_entry.clear();
					}
				}
				cursor.close();
			}
			return null;
		}
		/**
		 * The local testId shadows the field and names each stored challenge test whose header and
		 * question rows are deleted.
		 */
		private void deleteChallengeDatas() {
			Cursor challengeCursor = dbManager
					.queryData("select * from exam_content_info where is_challenge=1");
			while (challengeCursor.moveToNext()) {
				String testId = challengeCursor.getString(challengeCursor
						.getColumnIndex("test_id"));
				if (testId != null) {
					dbManager.deleteData(
							"exam_content_info",
							"test_id=?", new String[] { testId });
					dbManager.deleteData(
							"exam_entry_info", "test_id=?",
							new String[] { testId });
				}
			}
			challengeCursor.close();
		}

		@Override
		protected void onPostExecute(Void result) {
			// backToPreActivity finishes the activity, so it runs only after the rows are written.
			if (isAlive) {
				backToPreActivity();
			}
		}

	}

	@Override
	public void showAnswerBlankDialog1() {
		// Opens the fill-in dialog prefilled with the current answer; onAnswerHandIn(String) later
		// dismisses it through answerBlankFragment.
		String myCurrAnswer = contentInfo.getAllEntryList()
				.get(m_nCurrentSelected - 1).myAnswer;
		answerBlankFragment = AnswerBlankFragment.newInstance(myCurrAnswer);
		answerBlankFragment.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
		answerBlankFragment.show(getSupportFragmentManager()
				.beginTransaction(), "answerBlankFragment");
	}

	@Override
	public void reopenAnswerBox() {
		// Replaces the open option dialog with a new one, chosen again by the current question's
		// answer type.
		answerOptionFragment.dismissAllowingStateLoss();
		answerOptionFragment = null;
		showAnswerBox();
	}

	private class UnzipAndParseTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Returns false only when the exam zip is missing, which makes onPostExecute finish the
		 * activity; an unzip error is logged and parsing still goes on.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {

			File srcZipFile = new File(
					FileUtils.getExamDir(getApplicationContext()), testId);
			File desFileDir = FileUtils.getExtractDir(
					getApplicationContext(), testId);
			boolean parseDataSuccess = false;
			if (srcZipFile.exists()) {

				// 将文件解压至指定目录
				try {
					FileUtils.unzip(srcZipFile.getAbsolutePath(),
							desFileDir.getAbsolutePath());
				} catch (IOException e) {
					e.printStackTrace();
				}

				// 解析题目json文件
				File file = new File(desFileDir, "question.json");
				String jsonStr = FileUtils.readFile(file);
				contentInfo = JSON.parseObject(jsonStr, TestContentInfo.class);
				// The exam id on the parsed object is taken from the intent's test.
				contentInfo.setExam_id(testId);
				option_display = contentInfo.getOption_display();

				// Saved answers are merged only after parsing, because they are written into the
				// parsed entries by index.
				getDatasFromDB();
				parseDataSuccess = true;

				// 连网络获取答题类型
				ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo info = cm.getActiveNetworkInfo();
				// check network
				if (info != null && info.isConnected()) {
					// has network
					get_answer_type_value();
				}
				// A failed or skipped request leaves answer_type_list null, so every question gets
				// type "0" and the option dialogs still have a number to parse.
				if (answer_type_list == null) {
					// no network, or no answer types from the server
					answer_type_list = new ArrayList<String>();
					for (int i = 0; i < contentInfo.getAllEntryList().size(); i++) {
						answer_type_list.add("0");
					}
				}
			}
			return parseDataSuccess;
		}

		/**
		 * Restores a saved attempt: start date and elapsed seconds from the header row, then each
		 * question's answer, time and mark by its 1-based entry_id. Without a header row nothing
		 * is restored.
		 */
		private void getDatasFromDB() {
			// 获取题目开始时间和已经用时
			Cursor cursor = dbManager
					.queryData("select * from exam_content_info where test_id = "
							+ testId);
			if (cursor.moveToNext()) {
				examStartTime = cursor.getString(cursor
						.getColumnIndex("date_start"));
				examPastTime = cursor.getInt(cursor.getColumnIndex("time"));
				Cursor entyrCursor = dbManager
						.queryData("select * from exam_entry_info where test_id = "
								+ testId);
				while (entyrCursor.moveToNext()) {
					int entryId = entyrCursor.getInt(entyrCursor
							.getColumnIndex("entry_id"));
					contentInfo.getAllEntryList().get(entryId - 1).myAnswer = entyrCursor.getString(entyrCursor.getColumnIndex("answer"));
					contentInfo.getAllEntryList().get(entryId - 1).time = entyrCursor.getInt(entyrCursor.getColumnIndex("time"));
					contentInfo.getAllEntryList().get(entryId - 1).m_bMark = entyrCursor.getInt(entyrCursor.getColumnIndex("is_marked"));
				}
				entyrCursor.close();
			}
			cursor.close();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Builds the pager and per-question state on the UI thread. The adapter needs
			// answer_type_list from the background step, and examWrite is created before the first
			// answer box opens, so it exists before any answer can be handed in.
			if (isAlive) {
				cancelWaitingDialog();
				if (result) {

					Log.v(TAG, "解析完成" + contentInfo.getPage_count()
							+ contentInfo.getPage_list().size());
					// The event id is kept so onDestroy can close it.
					m_nTrackerID = DataLog.BeginEvent("exam",
							ExamPdfActivity.this, testId, testInfo.getExam_name());

					m_pAdapter = new PageAdapter(getSupportFragmentManager(),
							contentInfo.getPage_count(), answer_type_list);
					m_pViewPager = (VerticalPager3) findViewById(R.id.pager);
					m_pViewPager.setAdapter(m_pAdapter,
							contentInfo.getPage_height(), 600);

					changeImageButtonState(m_nCurrentSelected - 1);

					// An empty start time means no saved attempt, so this session's start becomes
					// the exam start.
					if (examStartTime == null || "".equals(examStartTime)) {
						examStartTime = CommonUtils.formatCurrTime();
					}
					Log.v(TAG,"examPastTime"+examPastTime);
					if (testInfo.getTime() > 0) {
						// The limit and examPastTime are seconds, scaled to milliseconds; a
						// 1800-second limit with 300 used counts down 1,500,000 ms, ticking each
						// second. A limit of 0 or less starts no countdown.
						timer = new Timer((testInfo.getTime()-examPastTime) * 1000, 1000);
						timer.start();
					}

					examWrite = new ArrayList<String>();
					for (int i = 0; i < contentInfo.getAllEntryList().size(); i++) {
						examWrite.add("");
					}
					// The respond button stays hidden because the answer box is opened right away.
					answerOptButton.setVisibility(View.INVISIBLE);
					showAnswerBox();
				} else {
					finish();
				}
			}
		}
	}

	/**
	 * Offset kept above a question's top when scrolling to it.
	 */
	private final int TOP_PADDING = 20;

	/**
	 * Fetches result.answer_type_array with a blocking GET on a helper thread and waits with join,
	 * so the caller continues only once answer_type_list is set or left unchanged. It is called
	 * from the parse task's background thread, so the wait does not hold the UI; any network or
	 * JSON error is only logged.
	 */
	private void get_answer_type_value() {
		String url = ApiData.getApiString(this,
				ApiData.TEST_ANSWER_TYPE) + "testId=" + testId;
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpGet httpget = new HttpGet(url);
					httpget.setHeader("Content-Type",
							"application/x-www-form-urlencoded; charset=utf-8");
					HttpResponse response = httpclient.execute(httpget);
					HttpEntity resEntity = response.getEntity();

					if (resEntity != null) {
						// 将返回值解析为json，并把内容存入answer_type_list
						JSONArray answer_type_array = ((org.json.JSONObject) new JSONTokener(
								EntityUtils.toString(resEntity)).nextValue())
								.getJSONObject("result").getJSONArray(
										"answer_type_array");
						answer_type_list = new ArrayList<String>();
						for (int i = 0; i < answer_type_array.length(); i++) {
							answer_type_list.add(answer_type_array
									.getString(i));
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
		try {
			t.join();// 如果线程A需要在线程B执行完之后执行，需要调用a.join()
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Countdown for the exam's time limit; it updates the remaining-time text only in the last ten
	 * minutes.
	 */
	class Timer extends CountDownTimer {
		public Timer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// Shows zero seconds and then raises the hand-in prompt.
			tv_timeRemain.setText(getResources().getString(R.string.time_remain) + "0" + getResources().getString(R.string.time_second));
			showForceHandinDialog();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// 600000 ms is ten minutes; from then on whole seconds are shown, so 599,500 ms
			// displays as 599.
			if(millisUntilFinished <= 600000){
				tv_timeRemain.setClickable(false);
				tv_timeRemain.setVisibility(View.VISIBLE);
				tv_timeRemain.setText(getResources().getString(R.string.time_remain) + millisUntilFinished / 1000
						+ getResources().getString(R.string.time_second));
			}
		}
	}
}
