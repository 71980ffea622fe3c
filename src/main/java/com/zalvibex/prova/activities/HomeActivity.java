/*
 * Runs the home screen of a test-practice client. It probes the server on a background thread,
 * then loads the counts of assigned and finished tests, either through OAuth requests or, when
 * offline, from the local database, and shows them on tiles that open other screens. onResume can
 * switch to a server address read from a local file and relaunch the app; it also relaunches when
 * the signed-in user has no matching sync account. Two profile dialogs, one for guests and one for
 * regular users, load the user's data, chain country, county and district lookups, suggest schools
 * while typing, and post the form back. Form values live in activity fields shared by loader
 * threads, spinner listeners and submit threads, and several requests join their worker thread on
 * the UI thread so their results are ready on the next line.
 */
package com.zalvibex.prova.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.zalvibex.learnmode.config.client.AppConfig;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.projects.updateversion.CheckNewVersion;
import com.zalvibex.prova.R;
import com.zalvibex.prova.adapters.CustomAutoCompleteAdapter;
import com.zalvibex.prova.adapters.MyViewPagerAdapter;
import com.zalvibex.prova.globalparams.ApiData;
import com.zalvibex.prova.model.BaseModel;
import com.zalvibex.prova.utils.CommonUtils;
import com.zalvibex.prova.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Inherits myApplication, resources, dbManager, isActive, isOffLine, waitingDialog, jump,
 * isSyncAccount, isWifiConnected and the dialog and toast helpers from BaseActivity's hierarchy.
 * The overrides initViews, initDatas, onMyItemSelected, setToolCircleItemClickListener and
 * onConfirmDialogClick are its hooks into that base class.
 */
public class HomeActivity extends BaseActivity {

	private final static String TAG = "HomeActivity";

	/**
	 * Static, so one timestamp is shared by every instance of this activity and by any caller of
	 * isFastDoubleClick. Starting at 0 lets the first click pass, because its gap from 0 is far
	 * above 300 ms.
	 */
	private static long lastClickTime = 0; // 防止双击
	/**
	 * Written by the probe thread started in onCreate and read by requestTestCounts on the UI
	 * thread. Because it is static, it keeps the last probe result for later instances in the same
	 * process until a new probe overwrites it.
	 */
	private static boolean isConnected; // Check the app had connected to server
	/**
	 * Instance flag that stays false until this instance's probe has reported. Until then an
	 * onResume does not request counts with an isConnected value left over from an earlier probe.
	 */
	private boolean connectionChecked;

	private ImageButton settingImgButton;
	private ImageButton deleteImgButton;
	private ImageButton logoutImgButton;
	private TextView tv_information;
	private RelativeLayout rl_course;
	private RelativeLayout rl_finished;
	private RelativeLayout rl_unfinished;
	private RelativeLayout rl_selfchalenge;

	private TextView version_text;
	private TextView server_text;

	private TextView tv_unfinished;
	private TextView tv_finished;

	/**
	 * A value of -1 marks a count that has not arrived yet, while 0 is a real answer.
	 * setTextUnfinished closes the waiting dialog only when neither count is -1.
	 */
	private int unfinishedCount = -1;
	private int finishedCount = -1;

	private AccountManager mAccountManager;

	// ordered arraylist
	ArrayList<String> inschool_year_ArrayList;
	/**
	 * Filled in the profile dialogs with a placeholder at index 0 followed by the choices, so a
	 * spinner position maps straight to an index here. The year list runs from 1910 through
	 * date_year, and the month list from 1 to 12.
	 */
	ArrayList<String> inschool_month_ArrayList;

	// ordered arraylist
	ArrayList<String> counties_arrayList;
	/**
	 * Each list starts with a placeholder entry at index 0. counties_arrayList and
	 * district_arrayList are cleared and refilled from server answers. The countiesList and
	 * districtList arrays are rebuilt from them, so positions stay aligned with the spinner
	 * adapters.
	 */
	ArrayList<String> district_arrayList;
	ArrayList<String> country_arrayList;

	private String[] school_array = {};
	/**
	 * Holds the names the school field accepts: the stored school, added when profile data loads,
	 * which is then replaced by each non-empty suggestion set. On focus loss the field is emptied
	 * if its text is not in this list. school_array is the array copy handed to the adapter.
	 */
	private ArrayList<String> school_list = new ArrayList<String>();

	// ArrayAdapter
	private ArrayAdapter<String> adapter;
	private ArrayAdapter<String> adapter_inschool_year;
	private ArrayAdapter<String> adapter_inschool_month;

	private ArrayAdapter<String> adapter_country;
	private ArrayAdapter<String> adapter_counties;
	private ArrayAdapter<String> adapter_district;

	/**
	 * Profile values shared by the loader thread or callback, the spinner and radio listeners, and
	 * the submit threads. The listeners turn placeholder choices into "". Submit reads these
	 * fields at the moment the request is built.
	 */
	private String lastname;
	private String firstname;
	private String fullname;
	private String birth;
	private String femail;
	private String identity;
	private String country;
	private String counties;
	private String district;
	private String user_school;
	private String date_year;
	private String start_year;
	private String start_month;
	private String student_id;
	private String class_name;
	private String class_no;


	/**
	 * Set to today's date each time the birth field is tapped, and used only as the date picker's
	 * starting day.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	/**
	 * Each String array backs one spinner adapter, and each position field holds that spinner's
	 * last selected index into it. An item listener reads array[position] to get the chosen text,
	 * so an array must be replaced whenever its adapter is rebuilt.
	 */
	private String[] genderList;
	private int spinner_pos;
	private String gender = "";
	private String[] countryList;
	private int country_position;
	private String[] countiesList;
	private int counties_position;
	private String[] districtList;
	private int district_position;
	private String[] inschool_year_List;
	private int year_position;
	private String[] inschool_month_List;
	private int month_position;
	/**
	 * Filled by CheckVersion with the version name, download address, message and forced flag, in
	 * that order. Slots stay null until a check parses them. showUpdateDialog reads slot 1 for the
	 * download and slot 3 for the forced flag.
	 */
	private String[] version_get = new String[4];

	// Viewpager variable
	private ViewPager mViewPager;
	/**
	 * Reassigned whenever a profile dialog is built, so these fields point at the pager, pages and
	 * page indicator of the most recently built dialog; that dialog's page and radio listeners
	 * read them.
	 */
	private List<View> viewList;
	private RadioGroup radioGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		// The probe runs on its own thread because isConnectedToServer opens a network connection.
		// That connection can block for up to its 5000 ms connect timeout, and Android rejects
		// network access on the main thread by default.
		Thread t = new Thread() {
			@Override
			public void run() {
				super.run();
				// Only the ability to open a connection to hostUrl plus "/license.txt" is tested;
				// nothing is read from it.
				isConnected = isConnectedToServer(ApiData.hostUrl + "/license.txt", 5000);
				// The counts are asked once the check is done; onResume asks them only after that.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Setting the flag on the UI thread keeps it in step with onResume, which
						// also runs there. The isActive check skips the count request when the
						// activity is no longer active.
						connectionChecked = true;
						if (isActive) {
							requestTestCounts();
						}
					}
				});
			}
		};
		// The thread can start before initViews because its runnable is posted to the main thread
		// and cannot run until onCreate has returned. By then tv_information is bound when
		// requestTestCounts writes to it.
		t.start();
		initViews();
		initDatas();
		// The CheckNewVersion check runs only in non-debuggable builds. It receives the update URL
		// resource, this activity, the current version name and the two dialog texts.
		if (!AppConfig.getInstance().isDebugable()) {
			String url = getResources().getString(R.string.UPDATE_VERSION_URL);
			Log.v(TAG, "checkVersion!--->url:" + url);
			new CheckNewVersion(url, HomeActivity.this, getCurrntAppVersion(),
					getString(R.string.update_version_note), getString(R.string.update_now)).checkNewVersion();
		}

		// Only removeAccount uses mAccountManager, and that is reached from a dialog button, so
		// assigning it last in onCreate is early enough.
		mAccountManager = AccountManager.get(this);
	}

	private String getCurrntAppVersion() {
		// Returns this package's versionName, or "" when the lookup fails. requestTestCounts
		// compares it as a plain string with the server's version, so "1.2" and "1.2.0" count as
		// different.
		String versionName = "";
		try {
			PackageManager packageManager = getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(
					getPackageName(), 0);
			versionName = packageInfo.versionName;

		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A waiting dialog is shown only when none has been created. It is closed by
		// setTextUnfinished or setTextFinished once both counts arrive, or by GetLocalDatasTask in
		// offline mode.
		if (waitingDialog == null) {
			showWaitingDialog(getString(R.string.data_loading));
		}
		if (ApiData.hostUrl != null) {
			try {
				File file = new File(getFilesDir()+"/server.txt");
				if(file.exists()){
					BufferedReader br = new BufferedReader(new FileReader(getFilesDir()+"/server.txt"));
					String line1 = br.readLine(); //读取第一行数据并存储在line1中
					br.close();
					// String.valueOf turns a null first line (an empty file) into "null". That has
					// no "=", yields one element, and is skipped by the length check.
					String serverLine[] = String.valueOf(line1).split("=");
					if(serverLine.length > 1 && !ApiData.hostUrl.equals(serverLine[1])){
						ApiData.hostUrl=serverLine[1];
						// When the host differs, the launcher intent of the package named here is
						// started and then this process is killed.
						openApp(this,"com.zalvibex.prova");
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}catch (Exception  e){
				e.printStackTrace();
			}
		}else{
			Log.v("##Home","##Home");
		}

		// Runs once per sync account of this type; with no such account the body never runs and
		// nothing restarts. The test does not use the loop variable: for a non-empty user name,
		// isSyncAccount is checked against the whole array, so the first iteration decides.
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.zalvibex.lms.sync");
		for(Account account:accounts){
			Log.i("--Get Account Example--", account.name);
			Log.i("--Get Account Example--", account.type);
			// An empty stored user name means nobody is signed in, so no account check is made and
			// nothing restarts.
			if(myApplication.getUserInfo().getUserName().equals("")){
				Log.v("star1Home","star1Home");
			}else {
				if(!isSyncAccount(accounts, myApplication.getUserInfo().getUserName()) ){
					Log.v("star2Home",myApplication.getUserInfo().getUserName());
					openApp(this,"com.zalvibex.prova");
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		}
		try {
			// Before the probe reports, the count request is left to the probe's callback;
			// afterwards each resume refreshes the counts. Any exception here kills the process.
			if (connectionChecked) {
				requestTestCounts();
			}
		} catch (Exception e) {
			e.printStackTrace();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

	/** Shows the schools found for the typed text, unless newer typing has replaced the text. */
	private void showSchoolSuggestions(AutoCompleteTextView set_school, String school, List<String> found) {
		// Drops answers that arrive late. If the user typed "ab" and then "abc", the thread for
		// "ab" may finish after the one for "abc"; its result is ignored because the field no
		// longer reads "ab".
		if (!school.equals(set_school.getText().toString())) {
			return;
		}
		// An empty result keeps the previous suggestions, so a failed or skipped lookup leaves
		// both the shown list and the accepted names unchanged.
		if (!found.isEmpty()) {
			school_list.clear();
			school_list.addAll(found);
		}
		school_array = new String[school_list.size()];
		school_list.toArray(school_array);
		CustomAutoCompleteAdapter adapter_school = new CustomAutoCompleteAdapter(HomeActivity.this, android.R.layout.simple_list_item_1, school_array);
		// The dropdown height is 150 pixels. A threshold of 1 lets filtering start after one typed
		// character.
		set_school.setDropDownHeight(150);
		set_school.setThreshold(1);
		set_school.setAdapter(adapter_school);
		// AutoCompleteTextView is itself a Filter.FilterListener, so passing it here lets the
		// dropdown open when filtering of the current text finishes, without waiting for another
		// keystroke.
		adapter_school.getFilter().filter(school, set_school);
	}

	/**
	 * 防止双击
	 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long timeD = time - lastClickTime;
		// A click within 300 ms of the last accepted one counts as a double click. For example,
		// with a click accepted at 1000 ms, clicks at 1200 and 1400 give gaps of 200 (rejected,
		// the stamp stays at 1000) and 400 (accepted, the stamp moves to 1400). A gap of 0 or
		// less, as after the clock moves back, counts as a new click.
		if (0 < timeD && timeD < 300) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	private void requestTestCounts() {
		try {
			Log.v("sdgdsfgdf",String.valueOf(isConnected));
			// Online mode needs isWifiConnected() and the probe result both true. Otherwise the
			// offline branch counts tests in the local database.
			if (isWifiConnected() && isConnected) {
				isOffLine = false;
				tv_information.setBackgroundColor(resources
						.getColor(R.color.bg_info));
                tv_information.setText(myApplication.getUserInfoString());
			// The two count requests run asynchronously and may finish in either order. Each
			// handler updates its own count, and the waiting dialog closes once both have arrived.
			getAssignedCountFromNet();
			getTestedCountFromNet();

			// CheckVersion joins its worker thread, so version_get is filled before the next line
			// reads it; meanwhile the UI thread waits for that request.
			CheckVersion(ApiData.hostUrl+"/api/app_version?app=practice");
			// The update dialog is offered when the server's version string differs from the
			// installed one and initCheck is still set. Clearing initCheck keeps later resumes
			// from offering it again. When no update is offered, the profile prompt may be shown
			// instead.
			if(version_get[0] != null && !getCurrntAppVersion().equals(version_get[0]) && myApplication.initCheck){
				Log.v("wgfwefgwefw","adfaf");
				showUpdateDialog();
				myApplication.initCheck=false;
			}else{
				Log.v("wgfwefgwefw","ergergerger");
				// Every button of the profile dialogs sets is_Login, so the prompt stops appearing
				// on its own once the user has answered it. Guests whose profile flag is not "1"
				// get the guest form. Other non-students with profile "0" get the full form after
				// their data loads.
				if(!myApplication.is_Login){
					Log.v("wgfwefgwefw","adfaf12133");
					if(myApplication.getUserInfo().getPermission().equals("guest") && !myApplication.getUserInfo().getProfile().equals("1") && !myApplication.getUserInfo().getPermission().equals("student")){
						GuestsetPersonalData();
					}
					else if (myApplication.getUserInfo().getProfile().equals("0") && !myApplication.getUserInfo().getPermission().equals("student")){
						getPersonData();
					}
				}
			}
			}else {// Off line mode
				// Offline mode turns the info bar red, appends the offline text to the user line,
				// and counts tests from cached tables instead of asking the server.
				isOffLine = true;
				tv_information.setBackgroundColor(resources
					.getColor(R.color.red));
                tv_information.setText(myApplication.getUserInfoString()
					+ resources.getString(R.string.common_offline));
				new GetLocalDatasTask().execute();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 未做的试卷数量
	private void getAssignedCountFromNet() {
		// The reply is a BaseModel whose state must be "ok" in any letter case and whose result is
		// a JSON string with a "total" field. For example, a result of {"total":3} sets
		// unfinishedCount to 3. fastjson's getIntValue gives 0 for a missing "total", which shows
		// the all-finished text.
		String url = ApiData.getApiString(this, ApiData.TEST_ASSIGN_COUNT);
		Log.v(TAG, "Assigned Url:" + url);
		OAuthHelper.get(url, new OAuthCallback() {
			@Override
			public void onSuccess(String responseBody) {
				Log.v(TAG,""+responseBody);
				// Callbacks that arrive after the activity is inactive are ignored. On each
				// failure path the count keeps its old value, so this request does not close the
				// waiting dialog.
				if (isActive) {
					BaseModel reply;
					try {
						reply = JSON.parseObject(responseBody,
								BaseModel.class);
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "data formatting error");
						showFailedDialog(getString(R.string.data_load_failed));
						return;
					}
					if ("ok".equalsIgnoreCase(reply.getState())) {
						String content = reply.getResult();
						try {
							unfinishedCount = JSON.parseObject(content)
									.getIntValue("total");
							setTextUnfinished();
						} catch (Exception e) {
							e.printStackTrace();
							showFailedDialog(getString(R.string.data_load_failed));
						}

					} else {
						showFailedDialog(getString(R.string.data_load_failed));
					}
				}
			}

			@Override
			public void onFailure(int statusCode, String responseBody) {
				if (isActive) {
					showFailedDialog(getString(R.string.data_load_failed));
				}
			}
		});
	}

	/**
	 * Handles the reply the same way as getAssignedCountFromNet but writes finishedCount, then
	 * calls setTextFinished, which only manages the waiting dialog.
	 */
	private void getTestedCountFromNet() {
		String url = ApiData.getApiString(this, ApiData.TESTED_LIST_COUNT);
		Log.v(TAG, "finished Url:" + url);
		OAuthHelper.get(url, new OAuthCallback() {
			@Override
			public void onSuccess(String responseBody) {
				Log.v(TAG,""+responseBody);
				if (isActive) {
					BaseModel reply;
					try {
						reply = JSON.parseObject(responseBody,
								BaseModel.class);
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "data formatting error");
						showFailedDialog(getString(R.string.data_load_failed));
						return;
					}
					if ("ok".equalsIgnoreCase(reply.getState())) {
						String content = reply.getResult();
						try {
							finishedCount = JSON.parseObject(content)
									.getIntValue("total");
							setTextFinished();
						} catch (Exception e) {
							e.printStackTrace();
							showFailedDialog(getString(R.string.data_load_failed));
						}

					} else {
						showFailedDialog(getString(R.string.data_load_failed));
					}
				}
			}

			@Override
			public void onFailure(int statusCode, String responseBody) {
				if (isActive) {
					showFailedDialog(getString(R.string.data_load_failed));
				}
			}
		});
	}

	private void setTextUnfinished() {
		Log.v(TAG,"setTextUnfinished");
		// A count of 0 shows the all-finished string. Any other value shows the unfinished label,
		// two spaces and the number.
		if(unfinishedCount == 0 ){
			tv_unfinished.setText(resources
					.getString(R.string.all_finished));
		}else{
			tv_unfinished
					.setText(getString(R.string.unfinished_exam) + "  "
							+ unfinishedCount);
		}
		// Closes the waiting dialog only when both counts are loaded, so whichever of this method
		// and setTextFinished runs second closes it.
		if (unfinishedCount != -1&&finishedCount!=-1) {
			cancelWaitingDialog();
		}
	}

	private void setTextFinished() {
		// Leaves tv_finished untouched. It only closes the waiting dialog, and only when the
		// unfinished count has arrived too.
		if (unfinishedCount != -1) {
			cancelWaitingDialog();
		}
	}

	@Override
	public void cancelWaitingDialog() {
		super.cancelWaitingDialog();
	}

	@Override
	public void initViews() {
		tv_information = (TextView) findViewById(R.id.tv_information);
		version_text = (TextView) findViewById(R.id.version_txt);
		server_text = (TextView) findViewById(R.id.server_txt);
		settingImgButton = (ImageButton) findViewById(R.id.btn_setting);
		deleteImgButton = (ImageButton) findViewById(R.id.btn_delete);
		logoutImgButton = (ImageButton) findViewById(R.id.btn_logout);
		// Students get the settings button hidden with INVISIBLE, which keeps its space in the
		// layout so the other buttons do not shift.
		if(myApplication.getUserInfo().getPermission().equals("student")){
			settingImgButton.setVisibility(View.INVISIBLE);
		}
		rl_unfinished = (RelativeLayout) findViewById(R.id.rl_unfinished);
		rl_course = (RelativeLayout) findViewById(R.id.rl_course);
		rl_finished = (RelativeLayout) findViewById(R.id.rl_finished);
		rl_selfchalenge = (RelativeLayout) findViewById(R.id.rl_selfchalenge);

		tv_unfinished = (TextView) findViewById(R.id.tv_unfinished);
		tv_finished = (TextView) findViewById(R.id.tv_finished);

		rl_unfinished.setOnClickListener(listener);
		rl_finished.setOnClickListener(listener);
		rl_course.setOnClickListener(listener);
		rl_selfchalenge.setOnClickListener(listener);

		settingImgButton.setOnClickListener(listener);
		// This listener replaces the shared one set on the line above, so settings clicks skip the
		// double-click guard. Guests get the guest form built at once; others first fetch their
		// profile through getPersonData.
		settingImgButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (myApplication.getUserInfo().getPermission().equals("guest")) {
					GuestsetPersonalData();
				} else {
					getPersonData();
				}
			}
		});
		deleteImgButton.setOnClickListener(listener);
		logoutImgButton.setOnClickListener(listener);
		// Shows the version from CommonUtils and the host as it stands when the views are bound;
		// the host text is not updated later in this activity.
		version_text.setText("Version : "+CommonUtils.getAppInfo(HomeActivity.this));
		server_text.setText("伺服器 : " + ApiData.hostUrl);
	}

	@Override
	public void initDatas() {

	}

	// OnClick
	OnClickListener listener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The static guard applies to every tile and button routed through this listener.
			if (isFastDoubleClick()) {// 自定义方法，限制点击速度
				return;
			}
			switch (v.getId()) {
				case R.id.rl_unfinished:
					// The unfinished list opens unless the count is exactly 0, so it also opens
					// while the count is still -1 before loading ends.
					if (unfinishedCount != 0) {
						jump(UnfinishedActivity.class);
					}
					break;
				case R.id.rl_finished:
					jump(HomeworkListActivity.class);
					break;
				case R.id.rl_course:
					jump(ClassListActivity.class);
					break;
				case R.id.rl_selfchalenge:
					jump(ChallengeTypeActivity.class);
					break;
				case R.id.btn_delete:
					showDeleteDialog();
					break;
				case R.id.btn_logout:
					showLogoutDialog();
					break;
			}
		}
	};

	private void showDeleteDialog() {
		// Shows the base class's confirm dialog; the deletion itself starts in
		// onConfirmDialogClick.
		showConfirmDialog(getResources().getString(R.string.alert_info),
				getResources().getString(R.string.common_alert_delete));
	}

	private void showLogoutDialog() {
		View alert_view = LayoutInflater.from(HomeActivity.this).inflate(R.layout.logout_confirm_dialog,
				null);
		final Button confirm_logout = (Button) alert_view.findViewById(R.id.confirm_logout);
		final Button cancel_logout = (Button) alert_view.findViewById(R.id.cancel_logout);

		AlertDialog.Builder ad = new AlertDialog.Builder(HomeActivity.this);
		final AlertDialog alertDialog = ad.create();
		// Zero padding on all four sides lets the custom layout fill the dialog.
		alertDialog.setView(alert_view, 0, 0, 0, 0);

		//确定点击事件
		confirm_logout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// removeAccount dismisses this dialog itself, either after a successful removal or
				// at once when no account exists.
				removeAccount(alertDialog);
			}
		});
		//取消点击事件
		cancel_logout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});

		alertDialog.show();
	}

	@Override
	public void onConfirmDialogClick() {
		// Deletion needs the SD card check from FileUtils to pass. Otherwise only a toast appears
		// and nothing is deleted.
		if (FileUtils.isSdCardMounted()) {
			showWaitingDialog(getResources().getString(
					R.string.common_ongoing_delete));
			new DeleteDatasTask().execute();
		} else {
			showShortToast(resources.getString(R.string.common_sdcard_error));
		}
	}

	@Override
	public void onMyItemSelected(Object object) {

	}

	@Override
	public void setToolCircleItemClickListener() {

	}


	// 删除本地文件和数据库数据
	private class DeleteDatasTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			// Runs off the UI thread. It passes the internal files directory, and the provaDatas
			// folder on external storage when that storage is mounted, to FileUtils.deleteFile,
			// then clears the database through dbManager.
			File fileInDataLocation = getFilesDir();
			File sdCardDirectory = null;
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				sdCardDirectory = new File(Environment
						.getExternalStorageDirectory()
						+ File.separator
						+ "provaDatas");
				// The folder is created when missing, so the delete call below is handed an
				// existing directory.
				if (!sdCardDirectory.exists()) {
					sdCardDirectory.mkdirs();
				}
			}
			FileUtils.deleteFile(fileInDataLocation);
			if (sdCardDirectory != null) {
				FileUtils.deleteFile(sdCardDirectory);
			}
			dbManager.deleteAllDatas();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// When the activity is still active, the loading dialog is replaced and the counts are
			// requested again before the success toast.
			if (isActive) {
				cancelWaitingDialog();
				showWaitingDialog(resources.getString(R.string.data_loading));
				requestTestCounts();
				showShortToast(getResources().getString(
						R.string.common_successful_delete));
			}
		}

	}

	// 从本地数据库读取试卷数量
	private class GetLocalDatasTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {
			// count(*) returns exactly one row, so each while loop assigns its count once. The
			// finished count includes only cached checked rows that have publish_score 1 and
			// is_challenge 0.
			String _unfinishedQueryStr = "select count(*) from list_cache_unfinished";
			String _finishedQueryString = "select count(*) from (select * from list_cache_checked where publish_score=1 and "
					+ "is_challenge=0)";
			Cursor _Cursor = dbManager.queryData(_unfinishedQueryStr);
			// The counts are written on the background thread and read in onPostExecute. AsyncTask
			// runs that on the UI thread after doInBackground returns, so the new values are
			// visible there.
			while (_Cursor.moveToNext()) {
				unfinishedCount = _Cursor.getInt(0);
			}
			_Cursor.close();
			_Cursor = dbManager.queryData(_finishedQueryString);
			while (_Cursor.moveToNext()) {
				finishedCount = _Cursor.getInt(0);
			}
			_Cursor.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// setTextUnfinished runs before setTextFinished; with both counts set, the first of
			// them already closes the waiting dialog.
			if (isActive) {
				cancelWaitingDialog();
				setTextUnfinished();
				setTextFinished();
			}
		}
	}

	private void GuestsetPersonalData() {
		// Create LayoutInflater
		getLayoutInflater();
		// The pager layout hosts both pages and the radio-group page indicator. bringToFront keeps
		// the indicator drawn above the pager.
		final LayoutInflater mInflater = LayoutInflater.from(this);
		final View alert_view = mInflater.inflate(R.layout.viewpager, null);
		final View page1 = mInflater.inflate(R.layout.guest_set_confirm_dialog, null);
		final View page2 = mInflater.inflate(R.layout.guest_set_confirm_page2_dialog, null);
		// radioGroup and mViewPager are activity fields, so the page listeners at the end of this
		// method act on this dialog until another profile dialog is built.
		radioGroup = (RadioGroup) alert_view.findViewById(R.id.radioGroup);
		radioGroup.bringToFront();

		viewList = new ArrayList<View>();
		viewList.add(page1);
		viewList.add(page2);

		mViewPager = (ViewPager) alert_view.findViewById(R.id.viewpager);
		// MyViewPagerAdapter receives the two inflated pages in list order, so index 0 is the page
		// with the name fields and index 1 the identity and school page.
		mViewPager.setAdapter(new MyViewPagerAdapter(viewList));

		// The first radio button and page 0 are selected together, before the sync listeners are
		// attached, so the dialog opens on page one with its indicator set.
		radioGroup.check(R.id.radioBtnOne);
		mViewPager.setCurrentItem(0);

		//create a alert dialog builder
		AlertDialog.Builder alertDialog_builder = new AlertDialog.Builder(this);
		// create alert dialog
		final AlertDialog alertDialog = alertDialog_builder.create();
		alertDialog.setView(alert_view, 0, 0, 0, 0);
		// Not cancelable, so the back key and outside taps do not close it; only the dialog's own
		// buttons and the delayed dismiss do.
		alertDialog.setCancelable(false);

		// personal setting
		EditText setlastname = (EditText) page1.findViewById(R.id.set_lastname);
		View set_lastname_underline = page1
				.findViewById(R.id.set_lastname_underline);

		EditText setfirstname = (EditText) page1.findViewById(R.id.set_firstname);
		View set_firstname_underline = page1
				.findViewById(R.id.set_firstname_underline);

		TextView setfemail = (TextView) page1.findViewById(R.id.set_femail);
		View set_femail_underline = page1
				.findViewById(R.id.set_femail_underline);

		// confirm and cancel button
		Button confirm_button = (Button) page1.findViewById(R.id.confirm_button);
		Button cancel_button = (Button) page1.findViewById(R.id.cancel_button);

		// confirm and cancel button
		Button page2_confirm_button = (Button) page2.findViewById(R.id.page2_confirm_button);
		Button page2_cancel_button = (Button) page2.findViewById(R.id.page2_cancel_button);

		View set_gender_underline = page1.findViewById(R.id.set_gender_underline);
		View set_birth_underline = page1.findViewById(R.id.set_birth_underline);
		View set_semail_underline = page1.findViewById(R.id.set_semail_underline);
		View set_pwd_underline = page1.findViewById(R.id.set_pwd_underline);
		View set_pwd_confirm_underline = page1.findViewById(R.id.set_pwd_confirm_underline);

		// Every underline starts in the idle color. page1's layout must contain all eight ids,
		// including ones this guest form does not otherwise use, because a missing view makes
		// setBackgroundColor throw.
		set_firstname_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_lastname_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_gender_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_birth_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_femail_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_semail_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_pwd_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_pwd_confirm_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));

		// identity radio button
		final RadioGroup identify_radio_button_group = (RadioGroup)page2.findViewById(R.id.identify_radio_button_group);
		final RadioButton radio_student = (RadioButton)page2.findViewById(R.id.radio_student);
		final RadioButton radio_teacher = (RadioButton)page2.findViewById(R.id.radio_teacher);
		final RadioButton radio_other = (RadioButton)page2.findViewById(R.id.radio_other);

		Spinner set_country = (Spinner) page2.findViewById(R.id.set_country);
		Spinner set_counties = (Spinner) page2.findViewById(R.id.set_counties);
		Spinner set_district = (Spinner) page2.findViewById(R.id.set_district);
		View set_counties_underline = page2.findViewById(R.id.set_counties_underline);
		View set_school_id = page2.findViewById(R.id.set_school_id);
		AutoCompleteTextView set_school = (AutoCompleteTextView) page2.findViewById(R.id.set_school);
		View set_school_underline = page2.findViewById(R.id.set_school_underline);
		View set_inschool_id = page2.findViewById(R.id.set_inschool_id);
		View set_inschool_year_id = page2.findViewById(R.id.set_inschool_year_id);
		View set_inschool_month_id = page2.findViewById(R.id.set_inschool_month_id);
		Spinner set_inschool_year  = (Spinner) page2.findViewById(R.id.set_inschool_year);
		Spinner set_inschool_month = (Spinner) page2.findViewById(R.id.set_inschool_month);
		View set_inschool_year_underline = page2.findViewById(R.id.set_inschool_year_underline);
		View set_student_id_id = page2.findViewById(R.id.set_student_id_id);
		final EditText set_student_id = (EditText) page2.findViewById(R.id.set_student_id);
		View set_student_id_underline = page2.findViewById(R.id.set_student_id_underline);
		View set_class_education_id = page2.findViewById(R.id.set_class_education_id);
		final EditText set_class_education = (EditText) page2.findViewById(R.id.set_class_education);
		View set_class_education_underline = page2.findViewById(R.id.set_class_education_underline);
		View set_class_no_id = page2.findViewById(R.id.set_class_no_id);
		final EditText set_class_no = (EditText) page2.findViewById(R.id.set_class_no);
		View set_class_no_underline = page2.findViewById(R.id.set_class_no_underline);
		set_counties_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_school_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_inschool_year_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_student_id_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_class_education_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_class_no_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));

		// A failed or incomplete answer leaves these empty (the year this year) rather than null.
		lastname = firstname = identity = country = counties = district = user_school = "";
		start_year = start_month = student_id = class_name = class_no = "";
		date_year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		// Loads the stored guest profile on a worker thread. It posts a form field "req" holding
		// JSON with the user string under the key "user ID", and reads a flat JSON object back.
		Thread t = new Thread(){
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
				JSONObject json = new JSONObject();
				try{
					String url = ApiData.getApiString(HomeActivity.this, ApiData.GET_USER_DATA);
					Log.v(TAG, url);
					HttpPost post = new HttpPost(url);
					// The key contains a space ("user ID") and must be spelled exactly so for the
					// server to find the user.
					json.put("user ID", myApplication.getUserInfoString());
					Log.i("jason Object",json.toString());

					List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
					nameValuePairs.add(new BasicNameValuePair("req",json.toString()));
					Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
					post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

					HttpResponse response = client.execute(post);
					if (response != null) {
						InputStream in = response.getEntity().getContent();
						String serverRespose = convertStreamToString(in);
						Log.v("Read from server", serverRespose);
						try{
							// getString throws on the first missing key, so fields read before it
							// keep the server's values and the rest stay as set above. For
							// example, an answer without "district" fills lastname through
							// counties and leaves district, the school and the later fields empty.
							JSONObject userData = (JSONObject) new JSONTokener(serverRespose).nextValue();
							lastname = userData.getString("lastname");
							firstname = userData.getString("firstname");
							identity = userData.getString("identity");
							country = userData.getString("country");
							counties = userData.getString("counties");
							district = userData.getString("district");
							user_school = userData.getString("user_school");
							// The stored school is added to the accepted names so that leaving the
							// field unchanged does not clear it.
							school_list.add(user_school);


							// The server's date_year becomes the last year in the start-year list,
							// so it must be numeric; a non-numeric value makes Integer.valueOf
							// throw when the list is built.
							date_year = userData.getString("date_year");
							start_year = userData.getString("start_year");
							start_month = userData.getString("start_month");
							student_id = userData.getString("student_id");
							class_name = userData.getString("class");
							class_no = userData.getString("class_no");
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("Error", "Cannot Estabilish Connection" + ":" + e.getMessage());
				}
			}
		};

		t.start();

		try {
			// Joining blocks the UI thread until the worker ends. Only a 10 s connect timeout
			// bounds the wait; no read timeout is set. The join ensures the fields above are
			// filled before the dialog reads them, and an interrupt is ignored.
			t.join();
		} catch (InterruptedException e) {
		}

		alertDialog.show();
		setlastname.setText(lastname);
		setfirstname.setText(firstname);

		// setting focus and the other still in useable
		setfirstname.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					set_firstname_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
				} else {
					set_firstname_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
				}
			}
		});

		setlastname.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					set_lastname_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
				} else {
					set_lastname_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
				}
			}
		});

		// identity
		radio_student.setChecked(true);
		// A missing identity is treated as student. The radio buttons are checked before the
		// group's change listener is attached below, so the visibilities are set by hand here
		// instead of by that listener.
		if(identity.equals("")){
			identity = "student";
		}
		// Student shows every school and class field, teacher keeps only the school field, and
		// other hides them all. The radio listener below applies the same three layouts when the
		// user switches.
		if (identity.equals("student")) {
			set_school_id.setVisibility(View.VISIBLE);
			set_school.setVisibility(View.VISIBLE);
			set_inschool_id.setVisibility(View.VISIBLE);
			set_inschool_year.setVisibility(View.VISIBLE);
			set_inschool_year_id.setVisibility(View.VISIBLE);
			set_inschool_month.setVisibility(View.VISIBLE);
			set_inschool_month_id.setVisibility(View.VISIBLE);
			set_student_id_id.setVisibility(View.VISIBLE);
			set_student_id.setVisibility(View.VISIBLE);
			set_class_education_id.setVisibility(View.VISIBLE);
			set_class_education_underline.setVisibility(View.VISIBLE);
			set_class_no.setVisibility(View.VISIBLE);
			set_class_no_id.setVisibility(View.VISIBLE);
		} else if (identity.equals("teacher")) {
			radio_teacher.setChecked(true);
			set_school_id.setVisibility(View.VISIBLE);
			set_school.setVisibility(View.VISIBLE);
			set_inschool_id.setVisibility(View.GONE);
			set_inschool_year.setVisibility(View.GONE);
			set_inschool_year_id.setVisibility(View.GONE);
			set_inschool_month.setVisibility(View.GONE);
			set_inschool_month_id.setVisibility(View.GONE);
			set_student_id_id.setVisibility(View.GONE);
			set_student_id.setVisibility(View.GONE);
			set_class_education_id.setVisibility(View.GONE);
			set_class_education_underline.setVisibility(View.GONE);
			set_class_no.setVisibility(View.GONE);
			set_class_no_id.setVisibility(View.GONE);
		} else if (identity.equals("other")) {
			radio_other.setChecked(true);
			set_school_id.setVisibility(View.GONE);
			set_school.setVisibility(View.GONE);
			set_inschool_id.setVisibility(View.GONE);
			set_inschool_year.setVisibility(View.GONE);
			set_inschool_year_id.setVisibility(View.GONE);
			set_inschool_month.setVisibility(View.GONE);
			set_inschool_month_id.setVisibility(View.GONE);
			set_student_id_id.setVisibility(View.GONE);
			set_student_id.setVisibility(View.GONE);
			set_class_education_id.setVisibility(View.GONE);
			set_class_education_underline.setVisibility(View.GONE);
			set_class_no.setVisibility(View.GONE);
			set_class_no_id.setVisibility(View.GONE);
		}

		identify_radio_button_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				// checkedID--the identify of the RadioButton
				switch(checkedId){
					case R.id.radio_student:
						identity="student";
						set_school_id.setVisibility(View.VISIBLE);
						set_school.setVisibility(View.VISIBLE);
						set_inschool_id.setVisibility(View.VISIBLE);
						set_inschool_year.setVisibility(View.VISIBLE);
						set_inschool_year_id.setVisibility(View.VISIBLE);
						set_inschool_month.setVisibility(View.VISIBLE);
						set_inschool_month_id.setVisibility(View.VISIBLE);
						set_student_id_id.setVisibility(View.VISIBLE);
						set_student_id.setVisibility(View.VISIBLE);
						set_class_education_id.setVisibility(View.VISIBLE);
						set_class_education_underline.setVisibility(View.VISIBLE);
						set_class_no.setVisibility(View.VISIBLE);
						set_class_no_id.setVisibility(View.VISIBLE);
						Log.v("button", identity);
						break;
					case R.id.radio_teacher:
						identity="teacher";
						set_school_id.setVisibility(View.VISIBLE);
						set_school.setVisibility(View.VISIBLE);
						set_inschool_id.setVisibility(View.GONE);
						set_inschool_year.setVisibility(View.GONE);
						set_inschool_year_id.setVisibility(View.GONE);
						set_inschool_month.setVisibility(View.GONE);
						set_inschool_month_id.setVisibility(View.GONE);
						set_student_id_id.setVisibility(View.GONE);
						set_student_id.setVisibility(View.GONE);
						set_class_education_id.setVisibility(View.GONE);
						set_class_education_underline.setVisibility(View.GONE);
						set_class_no.setVisibility(View.GONE);
						set_class_no_id.setVisibility(View.GONE);
						Log.v("button",identity);
						break;

					case R.id.radio_other:
						identity="other";
						set_school_id.setVisibility(View.GONE);
						set_school.setVisibility(View.GONE);
						set_inschool_id.setVisibility(View.GONE);
						set_inschool_year.setVisibility(View.GONE);
						set_inschool_year_id.setVisibility(View.GONE);
						set_inschool_month.setVisibility(View.GONE);
						set_inschool_month_id.setVisibility(View.GONE);
						set_student_id_id.setVisibility(View.GONE);
						set_student_id.setVisibility(View.GONE);
						set_class_education_id.setVisibility(View.GONE);
						set_class_education_underline.setVisibility(View.GONE);
						set_class_no.setVisibility(View.GONE);
						set_class_no_id.setVisibility(View.GONE);
						Log.v("button",identity);
						break;
				}
			}
		});

		// country
		country_arrayList = new ArrayList<String>();
		country_arrayList.add("國家");
		country_arrayList.add("台灣");
		country_arrayList.add("其他國家");
		countryList  = new String[]{"國家", "台灣", "其他國家"};
		adapter_country = new ArrayAdapter<String>(this, R.layout.person_setting_spinner, countryList);
		adapter_country.setDropDownViewResource(R.layout.person_setting_spinner);
		set_country.setAdapter(adapter_country);
		// Index 0 is the placeholder; the second entry fetches counties in the country listener,
		// and the third clears counties and districts. Once laid out, the spinner reports its
		// selection to the listener, which starts the chain of loads for the stored country.
		if(country.equals("")){
			set_country.setSelection(country_arrayList.indexOf("國家"));
		}else {
			set_country.setSelection(country_arrayList.indexOf(country));
		}

		// counties
		countiesList = new String[] {};
		counties_arrayList = new ArrayList<String>();
		counties_arrayList.add("縣市");
		// Until the country listener loads the real list, the counties spinner offers only the
		// placeholder and the stored county, which may be "".
		counties_arrayList.add(counties);
		countiesList = counties_arrayList.toArray(new String[0]);
		adapter_counties = new ArrayAdapter<String>(this, R.layout.person_setting_spinner, countiesList);
		adapter_counties.setDropDownViewResource(R.layout.person_setting_spinner);
		set_counties.setAdapter(adapter_counties);

		// district
		districtList = new String[] {};
		// The district list is built here, but no adapter is attached. The spinner gets one from
		// the counties listener for the second country, or from the country listener's reset
		// branch.
		district_arrayList = new ArrayList<String>();
		district_arrayList.add("區域");
		district_arrayList.add(district);
		// The district to select depends on whether a county is stored; an empty counties value
		// selects the placeholder.
		if(counties.equals("")){
			set_district.setSelection(district_arrayList.indexOf("區域"));
		}else {
			set_district.setSelection(district_arrayList.indexOf(district));
		}

		set_country.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Clearing focus from the text fields first makes the school field's focus handler
				// run, which empties a school name that is not in the accepted list.
				set_school.clearFocus();
				set_student_id.clearFocus();
				set_class_education.clearFocus();
				set_class_no.clearFocus();
				country_position = set_country.getSelectedItemPosition();
				country = countryList[country_position];
				if(country.equals("國家")){
					country="";
				}
				// Position 1, the second entry, is the country whose county list comes from the
				// server. The worker posts an empty form and expects {"result":[…]}, whose entries
				// replace the whole counties list, placeholder included.
				if(country_position==1){
					Thread t=new Thread(){
						public void run() {
							HttpClient client = new DefaultHttpClient();
							HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
							try{
								String url = ApiData.getApiString(HomeActivity.this, ApiData.GET_ALL_COUNTIES);
								Log.v(TAG, url);
								HttpPost post = new HttpPost(url);
								// The form is sent as UTF-8 and the header declares it, so county
								// names outside ASCII survive the trip.
								post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
								Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
								post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
								HttpResponse response = client.execute(post);
								if (response != null) {
									InputStream in =response.getEntity().getContent();
									String serverRespose = convertStreamToString(in);
									Log.v("Read from server", serverRespose);
									try{
										JSONObject object = (JSONObject)new JSONTokener(serverRespose).nextValue();
										JSONArray jsonArray = object.getJSONArray("result");
										String[] counties_percountry = new String[jsonArray.length()];
										counties_arrayList.clear();

										for(int i=0; i<counties_percountry.length; i++){
											counties_arrayList.add(jsonArray.get(i).toString());
										}
										countiesList = counties_arrayList.toArray(new String[0]);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					t.start();

					try {
						// The UI thread waits for the list so the adapter below is built from it.
						// If the request fails, countiesList keeps its earlier contents.
						t.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// A new adapter replaces the old one, and the stored county is selected again
					// when it appears in the new list.
					adapter_counties = new ArrayAdapter<String>(HomeActivity.this, R.layout.person_setting_spinner, countiesList);
					adapter_counties.setDropDownViewResource(R.layout.person_setting_spinner);
					set_counties.setAdapter(adapter_counties);
					if(!counties.equals("")){
						set_counties.setSelection(counties_arrayList.indexOf(counties));
					}
				}
				else{
					// Any other country resets both lower spinners to their placeholder alone and
					// clears counties and district, so no county or district from an earlier
					// choice is sent.
					counties_arrayList.clear();
					counties_arrayList.add("縣市");
					set_counties.setSelection(counties_arrayList.indexOf("縣市"));
					countiesList = counties_arrayList.toArray(new String[0]);
					set_counties.setSelection(0);
					counties = "";
					adapter_counties = new ArrayAdapter<String>(HomeActivity.this, R.layout.person_setting_spinner, countiesList);
					adapter_counties.setDropDownViewResource(R.layout.person_setting_spinner);
					set_counties.setAdapter(adapter_counties);

					district_arrayList.clear();
					district_arrayList.add("區域");
					set_district.setSelection(district_arrayList.indexOf("區域"));
					districtList = district_arrayList.toArray(new String[0]);
					set_district.setSelection(0);
					district = "";
					adapter_district = new ArrayAdapter<String>(HomeActivity.this, R.layout.person_setting_spinner, districtList);
					adapter_district.setDropDownViewResource(R.layout.person_setting_spinner);
					set_district.setAdapter(adapter_district);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		set_counties.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				set_school.clearFocus();
				set_student_id.clearFocus();
				set_class_education.clearFocus();
				set_class_no.clearFocus();
				counties_position = set_counties.getSelectedItemPosition();
				// counties_position indexes countiesList, which must be the array the current
				// adapter was built from.
				counties = countiesList[counties_position];
				if(counties.equals("縣市")){
					counties="";
				}
				// Districts are fetched only for the second country; here it is tested by its
				// text, while the country listener tests its position. The worker reads counties
				// when it builds the form, so it sends the value just chosen, or "" when the
				// placeholder is chosen.
				if(country.equals("台灣")){
					Thread t=new Thread(){
						public void run() {
							HttpClient client = new DefaultHttpClient();
							HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
							try{
								String url = ApiData.getApiString(HomeActivity.this, ApiData.GET_ALL_DISTRICT);
								Log.v(TAG, url);
								HttpPost post = new HttpPost(url);
								post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
								// The county travels as a plain form field named "counties",
								// unlike the profile requests, which wrap their data in JSON under
								// "req".
								nameValuePairs.add(new BasicNameValuePair("counties",counties));
								Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
								post.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
								HttpResponse response = client.execute(post);
								if (response != null) {
									InputStream in = response.getEntity().getContent();
									String serverRespose = convertStreamToString(in);
									Log.v("Read from server", serverRespose);
									try{
										JSONObject object = (JSONObject)new JSONTokener(serverRespose).nextValue();
										JSONArray jsonArray = object.getJSONArray("result");
										String[] district_ArrayList = new String[jsonArray.length()];
										district_arrayList.clear();

										for(int i=0; i<district_ArrayList.length; i++){
											district_arrayList.add(jsonArray.get(i).toString());
										}
										districtList = district_arrayList.toArray(new String[0]);
										if(!district.equals("")) {
											// district_position is refreshed from the stored
											// district name; it is -1 when that name is not in the
											// new list.
											district_position = district_arrayList.indexOf(district);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					t.start();
					try {
						t.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// The new adapter is attached and the stored district is reselected, so this
					// listener finishes the chain that the country spinner started.
					adapter_district = new ArrayAdapter<String>(HomeActivity.this, R.layout.person_setting_spinner, districtList);
					adapter_district.setDropDownViewResource(R.layout.person_setting_spinner);
					set_district.setAdapter(adapter_district);
					if(!district.equals("")){
						set_district.setSelection(district_arrayList.indexOf(district));
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		set_district.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				set_school.clearFocus();
				set_student_id.clearFocus();
				set_class_education.clearFocus();
				set_class_no.clearFocus();
				district_position = set_district.getSelectedItemPosition();
				// Choosing the placeholder stores the district as "".
				district = districtList[district_position];
				if(district.equals("區域")){
					district="";
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		// school
		set_school.setText(user_school);
		set_student_id.setText(student_id);
		set_class_education.setText(class_name);
		set_class_no.setText(class_no);

		set_school.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
				// Every text change starts its own worker thread and nothing is cancelled.
				// showSchoolSuggestions discards results for text that is no longer in the field.
				final String school = set_school.getText().toString();
				Thread t=new Thread(){
					public void run() {
						final List<String> found = new ArrayList<String>();
						HttpClient client = new DefaultHttpClient();
						HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
						JSONObject json = new JSONObject();
						try{
							String url = ApiData.getApiString(HomeActivity.this, ApiData.GET_ALL_SCHOOL);
							HttpPost post = new HttpPost(url);
							post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
							// Text made only of characters that isAllZhuyin accepts is not sent.
							// Empty text counts as such, so clearing the field sends no request
							// and found stays empty.
							if(!isAllZhuyin(school)){
								json.put("school", school);
								Log.i("jason Object",json.toString());

								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
								nameValuePairs.add(new BasicNameValuePair("req",json.toString()));
								Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
								post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
								HttpResponse response = client.execute(post);
								if (response != null) {
									InputStream in =response.getEntity().getContent();
									String serverRespose = convertStreamToString(in);
									Log.v("Read from server", serverRespose);
									try{
										JSONObject schoolAnswer = (JSONObject)new JSONTokener(serverRespose).nextValue();
										// The school list arrives as a string field "all_school"
										// that holds another JSON object keyed by position, and
										// "item_count" arrives as a string. For example, an
										// item_count of "2" reads keys "0" and "1" into found.
										JSONObject allSchools = (JSONObject)new JSONTokener(schoolAnswer.getString("all_school")).nextValue();
										if(Integer.parseInt(schoolAnswer.getString("item_count"))>0){
											for(int i=0;i<Integer.parseInt(schoolAnswer.getString("item_count"));i++){
												found.add(allSchools.getString(Integer.toString(i)));
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							Log.d("Error", "Cannot Estabilish Connection" + ":" + e.getMessage());
						}
						// The answer reaches the field on the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showSchoolSuggestions(set_school, school, found);
							}
						});
					}
				};
				t.start();
			}

			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		set_school.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				// On focus the text is selected so typing replaces it. On focus loss any text not
				// in school_list is cleared, so only a suggested or stored school name survives.
				if(hasFocus){
					set_school.selectAll();
					set_school_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
				}else{
					if (!school_list.contains(set_school.getText().toString())) {
						set_school.setText("");
					}
					set_school_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
				}
			}
		});

		inschool_year_ArrayList = new ArrayList<String>();
		inschool_month_ArrayList = new ArrayList<String>();
		inschool_year_List = new String[] {};
		inschool_month_List = new String[] {};

		inschool_year_ArrayList.add("----");
		inschool_month_ArrayList.add("--");

		// The year list is the placeholder followed by 1910 up to and including date_year. For
		// example, date_year "1915" gives "----", "1910", …, "1915", seven entries. The month list
		// always has thirteen.
		for(int i=1910;i<Integer.valueOf(date_year)+1;i++){
			inschool_year_ArrayList.add(String.valueOf(i));
		}
		for(int i=1;i<13;i++){
			inschool_month_ArrayList.add(String.valueOf(i));
		}

		inschool_year_List = inschool_year_ArrayList.toArray(new String[0]);
		inschool_month_List = inschool_month_ArrayList.toArray(new String[0]);

		adapter_inschool_year = new ArrayAdapter<String>(this,R.layout.person_setting_spinner, inschool_year_List);
		adapter_inschool_year.setDropDownViewResource(R.layout.person_setting_spinner);
		set_inschool_year.setAdapter(adapter_inschool_year);
		// Stored values are matched as text, so a month stored as "03" does not match "3", and an
		// empty start_year is not found.
		set_inschool_year.setSelection(inschool_year_ArrayList.indexOf(start_year));

		adapter_inschool_month = new ArrayAdapter<String>(this,R.layout.person_setting_spinner, inschool_month_List);
		adapter_inschool_month.setDropDownViewResource(R.layout.person_setting_spinner);
		set_inschool_month.setAdapter(adapter_inschool_month);
		set_inschool_month.setSelection(inschool_month_ArrayList.indexOf(start_month));

		set_inschool_year.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				set_school.clearFocus();
				set_student_id.clearFocus();
				set_class_education.clearFocus();
				set_class_no.clearFocus();
				year_position = set_inschool_year.getSelectedItemPosition();
				// Choosing the placeholder stores the start year as "".
				start_year = inschool_year_List[year_position];
				if(start_year.equals("----")){
					start_year="";
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		set_inschool_month.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				set_school.clearFocus();
				set_student_id.clearFocus();
				set_class_education.clearFocus();
				set_class_no.clearFocus();
				month_position = set_inschool_month.getSelectedItemPosition();
				start_month = inschool_month_List[month_position];
				if(start_month.equals("--")){
					start_month="";
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		set_student_id.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					set_student_id_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
				} else {
					set_student_id_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
				}
			}
		});

		set_class_education.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					set_class_education_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
				} else {
					set_class_education_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
				}
			}
		});

		set_class_no.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					set_class_no_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
				} else {
					set_class_no_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
				}
			}
		});

		confirm_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// is_Login is set before validation, so even when the name check fails, later
				// resumes do not open this prompt by themselves.
				myApplication.is_Login=true;
				setfirstname.clearFocus();
				setlastname.clearFocus();
				// Before sending, fields hidden for the chosen identity are cleared: teacher drops
				// the start date and class data, and other drops the school as well. Clearing the
				// school text fires its TextWatcher, whose lookup for empty text sends nothing.
				if(identity==null){
					set_school.setText("");
					start_year = "";
					start_month = "";
					set_student_id.setText("");
					set_class_education.setText("");
					set_class_no.setText("");
				}
				else if(identity.equals("teacher")){
					start_year = "";
					start_month = "";
					set_student_id.setText("");
					set_class_education.setText("");
					set_class_no.setText("");
				}
				else if(identity.equals("other")){
					set_school.setText("");
					start_year = "";
					start_month = "";
					set_student_id.setText("");
					set_class_education.setText("");
					set_class_no.setText("");
				}

				// Both name parts are required; otherwise only a toast is shown and the dialog
				// stays open.
				if (setlastname.getText().toString().equals("") || setfirstname.getText().toString().equals("")) {
					Toast.makeText(view.getContext(), "請輸入姓名", Toast.LENGTH_SHORT).show();
				} else {
					// get_fullname orders the parts by the letters of the last name. The result is
					// written into the user info and shown in the info bar before the request is
					// sent.
					fullname = get_fullname(setfirstname.getText().toString(), setlastname.getText().toString());
					myApplication.getUserInfo().setFullName(fullname);
					tv_information.setText(myApplication.getUserInfoString());
					Thread t = new Thread() {
						public void run() {
							HttpClient client = new DefaultHttpClient();
							HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
							JSONObject json = new JSONObject();
							try {
								// The guest profile is posted to SET_GUESTUSER_DATA with
								// res_type=test appended as a query parameter. The form field
								// "req" holds JSON built from the view texts and the fields; the
								// answer is only logged.
								String url = ApiData.getApiString(HomeActivity.this, ApiData.SET_GUESTUSER_DATA) + "?res_type=test";
								Log.v(TAG, url);
								HttpPost post = new HttpPost(url);
								post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
								json.put("user ID", myApplication.getUserInfoString());
								json.put("lastname", setlastname.getText().toString());
								json.put("firstname", setfirstname.getText().toString());
								json.put("fullname", fullname);
								json.put("identity", identity);
								json.put("country", country);
								json.put("counties", counties) ;
								json.put("district", district);
								json.put("user_school", set_school.getText().toString());
								json.put("start_year", start_year);
								json.put("start_month", start_month);
								json.put("student_id", set_student_id.getText().toString());
								json.put("class_name", set_class_education.getText().toString());
								json.put("class_no", set_class_no.getText().toString());
								Log.i("jason Object", json.toString());

								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
								nameValuePairs.add(new BasicNameValuePair("req", json.toString()));
								Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
								post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

								HttpResponse response = client.execute(post);
								if (response != null) {
									InputStream in = response.getEntity().getContent();
									String serverRespose = convertStreamToString(in);
									Log.i("Read from server :", serverRespose);
								}
							} catch (Exception e) {
								e.printStackTrace();
								Log.d("Error", "Cannot Estabilish Connection" + ":" + e.getMessage());
							}
						}
					};
					t.start();

					try {
						// The UI thread waits for the post to end before scheduling the dismiss,
						// so the dialog closes only after the server has answered or the request
						// has failed.
						t.join();
					} catch (InterruptedException e) {
					}

					// The Handler is created on the UI thread and posts the dismiss there after
					// 100 ms.
					final Handler handler = new Handler();
					final Runnable runnable = new Runnable() {
						@Override
						public void run() {
							if (alertDialog.isShowing()) {
								alertDialog.dismiss();
							}
						}
					};
					// Removes the pending dismiss when the dialog closes another way, such as
					// through cancel, so no stale runnable stays queued.
					alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							handler.removeCallbacks(runnable);
						}
					});
					handler.postDelayed(runnable, 100);
				}
			}
		});
		cancel_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Cancel also sets is_Login, so declining counts as an answer and the prompt is
				// not shown again on resume.
				myApplication.is_Login=true;
				alertDialog.dismiss();
			}
		});
		page2_confirm_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Page two's confirm repeats page one's steps. The clearFocus calls here target
				// the underline views, not the input fields.
				myApplication.is_Login=true;
				set_counties_underline.clearFocus();
				set_school_underline.clearFocus();
				set_inschool_year_underline.clearFocus();
				set_student_id_underline.clearFocus();
				set_class_education_underline.clearFocus();
				set_student_id_underline.clearFocus();

				if(identity==null){
					set_school.setText("");
					start_year = "";
					start_month = "";
					set_student_id.setText("");
					set_class_education.setText("");
					set_class_no.setText("");
				}
				else if(identity.equals("teacher")){
					start_year = "";
					start_month = "";
					set_student_id.setText("");
					set_class_education.setText("");
					set_class_no.setText("");
				}
				else if(identity.equals("other")){
					set_school.setText("");
					start_year = "";
					start_month = "";
					set_student_id.setText("");
					set_class_education.setText("");
					set_class_no.setText("");
				}

				if (setlastname.getText().toString().equals("") || setfirstname.getText().toString().equals("")) {
					Toast.makeText(view.getContext(), "請輸入姓名", Toast.LENGTH_SHORT).show();
				} else {
					fullname = get_fullname(setfirstname.getText().toString(), setlastname.getText().toString());
					myApplication.getUserInfo().setFullName(fullname);
					tv_information.setText(myApplication.getUserInfoString());
					Thread t = new Thread() {
						public void run() {
							HttpClient client = new DefaultHttpClient();
							HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
							JSONObject json = new JSONObject();
							try {
								String url = ApiData.getApiString(HomeActivity.this, ApiData.SET_GUESTUSER_DATA) + "?res_type=test";
								Log.v(TAG, url);
								HttpPost post = new HttpPost(url);
								post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
								json.put("user ID", myApplication.getUserInfoString());
								json.put("lastname", setlastname.getText().toString());
								json.put("firstname", setfirstname.getText().toString());
								json.put("fullname", fullname);
								json.put("identity", identity);
								json.put("country", country);
								json.put("counties", counties) ;
								json.put("district", district);
								json.put("user_school", set_school.getText().toString());
								json.put("start_year", start_year);
								json.put("start_month", start_month);
								json.put("student_id", set_student_id.getText().toString());
								json.put("class_name", set_class_education.getText().toString());
								json.put("class_no", set_class_no.getText().toString());
								Log.i("jason Object", json.toString());

								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
								nameValuePairs.add(new BasicNameValuePair("req", json.toString()));
								Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
								post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

								HttpResponse response = client.execute(post);
								if (response != null) {
									InputStream in = response.getEntity().getContent();
									String serverRespose = convertStreamToString(in);
									Log.i("Read from server :", serverRespose);
								}
							} catch (Exception e) {
								e.printStackTrace();
								Log.d("Error", "Cannot Estabilish Connection" + ":" + e.getMessage());
							}
						}
					};
					t.start();

					try {
						t.join();
					} catch (InterruptedException e) {
					}

					final Handler handler = new Handler();
					final Runnable runnable = new Runnable() {
						@Override
						public void run() {
							if (alertDialog.isShowing()) {
								alertDialog.dismiss();
							}
						}
					};
					alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							handler.removeCallbacks(runnable);
						}
					});
					handler.postDelayed(runnable, 100);
				}
			}
		});
		page2_cancel_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				myApplication.is_Login=true;
				alertDialog.dismiss();
			}
		});

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {
			}
			@Override
			public void onPageSelected(int position) {
				// Keeps the indicator in step with swipes. The radio group's child at each page
				// index must be the button for that page.
				radioGroup.check(radioGroup.getChildAt(position).getId());
			}
			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				// Selecting a radio button moves the pager. When the pager already shows that
				// page, as after a swipe, setCurrentItem changes nothing, so the two listeners do
				// not loop.
				switch (checkedId) {
					case R.id.radioBtnOne:
						mViewPager.setCurrentItem(0);
						break;
					case R.id.radioBtnTwo:
						mViewPager.setCurrentItem(1);
						break;
				}
			}
		});
	}
	private void getPersonData() {
		// Fetches the full profile from the LOGIN endpoint with OAuth, then builds the regular
		// profile dialog from it.
		String url = ApiData.getApiString(this, ApiData.LOGIN);
		Log.v(TAG, "Assigned Url:" + url);
		OAuthHelper.get(url, new OAuthCallback() {
			@Override
			public void onSuccess(String responseBody) {
				Log.v(TAG,""+responseBody);
				if (isActive) {
					BaseModel reply;
					try {
						reply = JSON.parseObject(responseBody,
								BaseModel.class);
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "data formatting error");
						showFailedDialog(getString(R.string.data_load_failed));
						return;
					}
					if ("ok".equalsIgnoreCase(reply.getState())) {
						String content = reply.getResult();
						try {
							// Each field is read from a fresh parse of content. fastjson's
							// getString returns null for a missing key; setPersonalData accepts a
							// null identity but expects country, counties and gender to be
							// non-null.
							lastname = JSON.parseObject(content).getString("lastname");
							firstname = JSON.parseObject(content).getString("firstname");
							gender = JSON.parseObject(content).getString("gender");
							birth = JSON.parseObject(content).getString("birth");

							femail = JSON.parseObject(content).getString("email");
							identity = JSON.parseObject(content).getString("identity");
							country = JSON.parseObject(content).getString("country");
							counties = JSON.parseObject(content).getString("counties");
							district = JSON.parseObject(content).getString("district");
							user_school = JSON.parseObject(content).getString("user_school");
							school_list.add(user_school);


							// Unlike the guest form, the start-year list here ends at the current
							// calendar year, not at a server value.
							date_year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
							start_year = JSON.parseObject(content).getString("start_year");
							start_month = JSON.parseObject(content).getString("start_month");
							student_id = JSON.parseObject(content).getString("student_id");
							class_name = JSON.parseObject(content).getString("class");
							class_no = JSON.parseObject(content).getString("class_no");
							// setPersonalData runs inside the try, so an exception while building
							// the dialog also ends in the failed-load dialog.
							setPersonalData();
						} catch (Exception e) {
							e.printStackTrace();
							showFailedDialog(getString(R.string.data_load_failed));
						}

					} else {
						showFailedDialog(getString(R.string.data_load_failed));
					}
				}
			}
			@Override
			public void onFailure(int statusCode, String responseBody) {
				if (isActive) {
					showFailedDialog(getString(R.string.data_load_failed));
				}
			}
		});
	}

	private void setPersonalData() {
		// Create LayoutInflater
		getLayoutInflater();
		// Builds the same two-page dialog as the guest form; page one adds gender, birth date, a
		// second email, and a password with confirmation.
		final LayoutInflater mInflater = LayoutInflater.from(this);
		final View alert_view = mInflater.inflate(R.layout.viewpager, null);
		final View page1 = mInflater.inflate(R.layout.set_confirm_dialog, null);
		final View page2 = mInflater.inflate(R.layout.set_confirm_page2_dialog, null);
		radioGroup = (RadioGroup) alert_view.findViewById(R.id.radioGroup);
		radioGroup.bringToFront();

		viewList = new ArrayList<View>();
		viewList.add(page1);
		viewList.add(page2);

		mViewPager = (ViewPager) alert_view.findViewById(R.id.viewpager);
		mViewPager.setAdapter(new MyViewPagerAdapter(viewList));

		radioGroup.check(R.id.radioBtnOne);
		mViewPager.setCurrentItem(0);

		//create a alert dialog builder
		AlertDialog.Builder alertDialog_builder = new AlertDialog.Builder(this);
		// create alert dialog
		final AlertDialog alertDialog = alertDialog_builder.create();
		alertDialog.setView(alert_view, 0, 0, 0, 0);
		alertDialog.setCancelable(false);

		// personal setting
		EditText setlastname = (EditText) page1.findViewById(R.id.set_lastname);
		View set_lastname_underline = page1
				.findViewById(R.id.set_lastname_underline);

		EditText setfirstname = (EditText) page1.findViewById(R.id.set_firstname);
		View set_firstname_underline = page1
				.findViewById(R.id.set_firstname_underline);

		// These page-one views exist only in set_confirm_dialog, so the gender, birth and password
		// handling below applies to this form alone.
		Spinner gender_spinner = (Spinner) page1.findViewById(R.id.gender_spin);
		View set_gender_underline = page1.findViewById(R.id.set_gender_underline);

		TextView setbirth = (TextView) page1.findViewById(R.id.set_birth);
		View set_birth_underline = page1.findViewById(R.id.set_birth_underline);

		TextView setfemail = (TextView) page1.findViewById(R.id.set_femail);
		View set_femail_underline = page1
				.findViewById(R.id.set_femail_underline);

		EditText set_semail = (EditText) page1.findViewById(R.id.set_semail);
		View set_semail_underline = page1.findViewById(R.id.set_semail_underline);

		EditText setpwd = (EditText) page1.findViewById(R.id.set_pwd);
		View set_pwd_underline = page1.findViewById(R.id.set_pwd_underline);
		TextView set_pwd_Hint2 = (TextView) page1.findViewById(R.id.set_pwd_Hint2);

		EditText setpwdconfirm = (EditText) page1.findViewById(R.id.set_pwd_confirm);
		View set_pwd_confirm_underline = page1.findViewById(R.id.set_pwd_confirm_underline);

		// confirm and cancel button
		Button confirm_button = (Button) page1.findViewById(R.id.confirm_button);
		TextView set_pwd_confirm_Hint = (TextView) page1.findViewById(R.id.set_pwd_confirm_Hint);
		Button cancel_button = (Button) page1.findViewById(R.id.cancel_button);

		// confirm and cancel button
		Button page2_confirm_button = (Button) page2.findViewById(R.id.page2_confirm_button);
		Button page2_cancel_button = (Button) page2.findViewById(R.id.page2_cancel_button);

		set_firstname_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_lastname_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_gender_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_birth_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_femail_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_semail_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_pwd_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_pwd_confirm_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));

		// identity radio button
		final RadioGroup identify_radio_button_group = (RadioGroup) page2.findViewById(R.id.identify_radio_button_group);
		final RadioButton radio_student = (RadioButton)page2.findViewById(R.id.radio_student);
		final RadioButton radio_teacher = (RadioButton)page2.findViewById(R.id.radio_teacher);
		final RadioButton radio_other = (RadioButton)page2.findViewById(R.id.radio_other);

		Spinner set_country = (Spinner) page2.findViewById(R.id.set_country);
		Spinner set_counties = (Spinner) page2.findViewById(R.id.set_counties);
		Spinner set_district = (Spinner) page2.findViewById(R.id.set_district);
		View set_counties_underline = page2.findViewById(R.id.set_counties_underline);
		View set_school_id = page2.findViewById(R.id.set_school_id);
		AutoCompleteTextView set_school = (AutoCompleteTextView) page2.findViewById(R.id.set_school);
		View set_school_underline = page2.findViewById(R.id.set_school_underline);
		View set_inschool_id = page2.findViewById(R.id.set_inschool_id);
		View set_inschool_year_id = page2.findViewById(R.id.set_inschool_year_id);
		View set_inschool_month_id = page2.findViewById(R.id.set_inschool_month_id);
		Spinner set_inschool_year  = (Spinner) page2.findViewById(R.id.set_inschool_year);
		Spinner set_inschool_month = (Spinner) page2.findViewById(R.id.set_inschool_month);
		View set_inschool_year_underline = page2.findViewById(R.id.set_inschool_year_underline);
		View set_student_id_id = page2.findViewById(R.id.set_student_id_id);
		final EditText set_student_id = (EditText) page2.findViewById(R.id.set_student_id);
		View set_student_id_underline = page2.findViewById(R.id.set_student_id_underline);
		View set_class_education_id = page2.findViewById(R.id.set_class_education_id);
		final EditText set_class_education = (EditText) page2.findViewById(R.id.set_class_education);
		View set_class_education_underline = page2.findViewById(R.id.set_class_education_underline);
		View set_class_no_id = page2.findViewById(R.id.set_class_no_id);
		final EditText set_class_no = (EditText) page2.findViewById(R.id.set_class_no);
		View set_class_no_underline = page2.findViewById(R.id.set_class_no_underline);
		set_counties_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_school_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_inschool_year_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_student_id_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_class_education_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
		set_class_no_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));


		// Unlike the guest form, nothing is loaded here; every value shown was read by
		// getPersonData before this call.
		alertDialog.show();

		setlastname.setText(lastname);
		setfirstname.setText(firstname);
		setfemail.setText(femail);


		ArrayList<String> gender_arrayList = new ArrayList<String>();
		gender_arrayList.add("--");
		gender_arrayList.add("男");
		gender_arrayList.add("女");
		// genderList must keep the same entries and order as gender_arrayList, because positions
		// are looked up in one and texts are shown from the other.
		genderList = new String[] {"--","男", "女"};

		adapter = new ArrayAdapter<String>(this,R.layout.person_setting_spinner, genderList);
		adapter.setDropDownViewResource(R.layout.person_setting_spinner);
		gender_spinner.setAdapter(adapter);
		if(gender.equals("")){
			gender_spinner.setSelection(gender_arrayList.indexOf("--"));
		}else{
			// A stored gender such as "male" is converted to the display text to find its
			// position. An unknown value converts to "" and is not found.
			gender_spinner.setSelection(gender_arrayList.indexOf(convertGender(gender)));
		}
		spinner_pos = gender_spinner.getSelectedItemPosition();
		// The current gender is read back from the gender_array resource at the selected position
		// and converted again, so that array must list its entries in the same order as
		// genderList. An entry convertGender does not know, such as the placeholder, yields "".
		final String[] gender_values = getResources().getStringArray(R.array.gender_array);
		gender = gender_values[spinner_pos];
		gender = convertGender(gender);
		gender_spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				setfirstname.clearFocus();
				setlastname.clearFocus();
				set_semail.clearFocus();
				setpwd.clearFocus();
				setpwdconfirm.clearFocus();
				spinner_pos = gender_spinner.getSelectedItemPosition();
				final String[] gender_values = getResources().getStringArray(R.array.gender_array);
				gender = gender_values[spinner_pos];
				gender = convertGender(gender);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		setbirth.setText(birth);
		// The birth picker opens on today's date, not the stored birth, and writes year, month and
		// day without zero padding. Because DatePicker months start at 0, month index 2 and day 5
		// give "…-3-5".
		setbirth.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setfirstname.clearFocus();
				setlastname.clearFocus();
				set_semail.clearFocus();
				setpwd.clearFocus();
				setpwdconfirm.clearFocus();
				Calendar c = Calendar.getInstance();
				mYear = c.get(Calendar.YEAR);
				mMonth = c.get(Calendar.MONTH);
				mDay = c.get(Calendar.DAY_OF_MONTH);

				DatePickerDialog dpd = new DatePickerDialog(HomeActivity.this,
						AlertDialog.THEME_HOLO_LIGHT, new OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year,
										  int monthOfYear, int dayOfMonth) {
						setbirth.setText(year + "-"
								+ (monthOfYear + 1) + "-" + dayOfMonth);
					}
				}, mYear, mMonth, mDay);
				dpd.show();
			}
		});

		setfirstname.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					set_firstname_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
				} else {
					set_firstname_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
				}
			}
		});

		setlastname.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					set_lastname_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
				} else {
					set_lastname_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
				}
			}
		});

		set_semail.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					set_semail_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
				} else {
					set_semail_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
				}
			}
		});

		setpwd.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					set_pwd_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
					// Focusing the password shows the new-password hint and clears any mismatch
					// message left from an earlier confirm.
					set_pwd_Hint2.setText("請輸入新密碼");
					set_pwd_confirm_Hint.setText("");
				} else {
					set_pwd_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
					set_pwd_Hint2.setText("");

				}
			}
		});

		setpwdconfirm.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					set_pwd_confirm_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
				} else {
					set_pwd_confirm_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
				}
			}
		});


		// identity
		if(identity==null){
			// A null identity is shown as other. Student keeps the layout's default visibility.
			// The radio listener below applies the same three layouts as the guest form.
			radio_other.setChecked(true);
			set_school_id.setVisibility(View.GONE);
			set_school.setVisibility(View.GONE);
			set_inschool_id.setVisibility(View.GONE);
			set_inschool_year.setVisibility(View.GONE);
			set_inschool_year_id.setVisibility(View.GONE);
			set_inschool_month.setVisibility(View.GONE);
			set_inschool_month_id.setVisibility(View.GONE);
			set_student_id_id.setVisibility(View.GONE);
			set_student_id.setVisibility(View.GONE);
			set_class_education_id.setVisibility(View.GONE);
			set_class_education_underline.setVisibility(View.GONE);
			set_class_no.setVisibility(View.GONE);
			set_class_no_id.setVisibility(View.GONE);
		}
		else if (identity.equals("student")) {
			radio_student.setChecked(true);
		} else if (identity.equals("teacher")) {
			radio_teacher.setChecked(true);
			set_school_id.setVisibility(View.VISIBLE);
			set_school.setVisibility(View.VISIBLE);
			set_inschool_id.setVisibility(View.GONE);
			set_inschool_year.setVisibility(View.GONE);
			set_inschool_year_id.setVisibility(View.GONE);
			set_inschool_month.setVisibility(View.GONE);
			set_inschool_month_id.setVisibility(View.GONE);
			set_student_id_id.setVisibility(View.GONE);
			set_student_id.setVisibility(View.GONE);
			set_class_education_id.setVisibility(View.GONE);
			set_class_education_underline.setVisibility(View.GONE);
			set_class_no.setVisibility(View.GONE);
			set_class_no_id.setVisibility(View.GONE);
		} else if (identity.equals("other")) {
			radio_other.setChecked(true);
			set_school_id.setVisibility(View.GONE);
			set_school.setVisibility(View.GONE);
			set_inschool_id.setVisibility(View.GONE);
			set_inschool_year.setVisibility(View.GONE);
			set_inschool_year_id.setVisibility(View.GONE);
			set_inschool_month.setVisibility(View.GONE);
			set_inschool_month_id.setVisibility(View.GONE);
			set_student_id_id.setVisibility(View.GONE);
			set_student_id.setVisibility(View.GONE);
			set_class_education_id.setVisibility(View.GONE);
			set_class_education_underline.setVisibility(View.GONE);
			set_class_no.setVisibility(View.GONE);
			set_class_no_id.setVisibility(View.GONE);
		}

		identify_radio_button_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				// checkedID--the identify of the RadioButton
				switch(checkedId){
					case R.id.radio_student:
						identity="student";
						set_school_id.setVisibility(View.VISIBLE);
						set_school.setVisibility(View.VISIBLE);
						set_inschool_id.setVisibility(View.VISIBLE);
						set_inschool_year.setVisibility(View.VISIBLE);
						set_inschool_year_id.setVisibility(View.VISIBLE);
						set_inschool_month.setVisibility(View.VISIBLE);
						set_inschool_month_id.setVisibility(View.VISIBLE);
						set_student_id_id.setVisibility(View.VISIBLE);
						set_student_id.setVisibility(View.VISIBLE);
						set_class_education_id.setVisibility(View.VISIBLE);
						set_class_education_underline.setVisibility(View.VISIBLE);
						set_class_no.setVisibility(View.VISIBLE);
						set_class_no_id.setVisibility(View.VISIBLE);
						Log.v("button", identity);
						break;
					case R.id.radio_teacher:
						identity="teacher";
						set_school_id.setVisibility(View.VISIBLE);
						set_school.setVisibility(View.VISIBLE);
						set_inschool_id.setVisibility(View.GONE);
						set_inschool_year.setVisibility(View.GONE);
						set_inschool_year_id.setVisibility(View.GONE);
						set_inschool_month.setVisibility(View.GONE);
						set_inschool_month_id.setVisibility(View.GONE);
						set_student_id_id.setVisibility(View.GONE);
						set_student_id.setVisibility(View.GONE);
						set_class_education_id.setVisibility(View.GONE);
						set_class_education_underline.setVisibility(View.GONE);
						set_class_no.setVisibility(View.GONE);
						set_class_no_id.setVisibility(View.GONE);
						Log.v("button",identity);
						break;

					case R.id.radio_other:
						identity="other";
						set_school_id.setVisibility(View.GONE);
						set_school.setVisibility(View.GONE);
						set_inschool_id.setVisibility(View.GONE);
						set_inschool_year.setVisibility(View.GONE);
						set_inschool_year_id.setVisibility(View.GONE);
						set_inschool_month.setVisibility(View.GONE);
						set_inschool_month_id.setVisibility(View.GONE);
						set_student_id_id.setVisibility(View.GONE);
						set_student_id.setVisibility(View.GONE);
						set_class_education_id.setVisibility(View.GONE);
						set_class_education_underline.setVisibility(View.GONE);
						set_class_no.setVisibility(View.GONE);
						set_class_no_id.setVisibility(View.GONE);
						Log.v("button",identity);
						break;
				}
			}
		});


		// country
		country_arrayList = new ArrayList<String>();
		country_arrayList.add("國家");
		country_arrayList.add("台灣");
		country_arrayList.add("其他國家");
		countryList  = new String[]{"國家", "台灣", "其他國家"};
		adapter_country = new ArrayAdapter<String>(this, R.layout.person_setting_spinner, countryList);
		adapter_country.setDropDownViewResource(R.layout.person_setting_spinner);
		set_country.setAdapter(adapter_country);
		if(country.equals("")){
			set_country.setSelection(country_arrayList.indexOf("國家"));
		}else {
			set_country.setSelection(country_arrayList.indexOf(country));
		}

		// counties
		countiesList = new String[] {};
		counties_arrayList = new ArrayList<String>();
		counties_arrayList.add("縣市");
		// As in the guest form, the country spinner's first selection event starts loading
		// counties and districts through the listeners below.
		counties_arrayList.add(counties);
		countiesList = counties_arrayList.toArray(new String[0]);
		adapter_counties = new ArrayAdapter<String>(this, R.layout.person_setting_spinner, countiesList);
		adapter_counties.setDropDownViewResource(R.layout.person_setting_spinner);
		set_counties.setAdapter(adapter_counties);

		// district
		districtList = new String[] {};
		district_arrayList = new ArrayList<String>();
		district_arrayList.add("區域");
		district_arrayList.add(district);
		if(counties.equals("")){
			set_district.setSelection(district_arrayList.indexOf("區域"));

		}else {
			set_district.setSelection(district_arrayList.indexOf(district));
		}

		// These spinner listeners repeat the guest form's county and district chain and write the
		// same activity fields and lists, so the dialog built last decides what those fields hold.
		set_country.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				set_school.clearFocus();
				set_student_id.clearFocus();
				set_class_education.clearFocus();
				set_class_no.clearFocus();
				country_position = set_country.getSelectedItemPosition();
				country = countryList[country_position];
				if(country.equals("國家")){
					country="";
				}
				if(country_position==1){
					Thread t=new Thread(){
						public void run() {
							HttpClient client = new DefaultHttpClient();
							HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
							try{
								String url = ApiData.getApiString(HomeActivity.this, ApiData.GET_ALL_COUNTIES);
								Log.v(TAG, url);
								HttpPost post = new HttpPost(url);
								post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
								Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
								post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
								HttpResponse response = client.execute(post);
								if (response != null) {
									InputStream in =response.getEntity().getContent();
									String serverRespose = convertStreamToString(in);
									Log.v("Read from server", serverRespose);
									try{
										JSONObject object = (JSONObject)new JSONTokener(serverRespose).nextValue();
										JSONArray jsonArray = object.getJSONArray("result");
										String[] counties_percountry = new String[jsonArray.length()];
										counties_arrayList.clear();

										for(int i=0; i<counties_percountry.length; i++){
											counties_arrayList.add(jsonArray.get(i).toString());
										}
										countiesList = counties_arrayList.toArray(new String[0]);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					t.start();

					try {
						t.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					adapter_counties = new ArrayAdapter<String>(HomeActivity.this, R.layout.person_setting_spinner, countiesList);
					adapter_counties.setDropDownViewResource(R.layout.person_setting_spinner);
					set_counties.setAdapter(adapter_counties);
					if(!counties.equals("")){
						set_counties.setSelection(counties_arrayList.indexOf(counties));
					}
				}
				else{
					counties_arrayList.clear();
					counties_arrayList.add("縣市");
					set_counties.setSelection(counties_arrayList.indexOf("縣市"));
					countiesList = counties_arrayList.toArray(new String[0]);
					set_counties.setSelection(0);
					counties = "";
					adapter_counties = new ArrayAdapter<String>(HomeActivity.this, R.layout.person_setting_spinner, countiesList);
					adapter_counties.setDropDownViewResource(R.layout.person_setting_spinner);
					set_counties.setAdapter(adapter_counties);


					district_arrayList.clear();
					district_arrayList.add("區域");
					set_district.setSelection(district_arrayList.indexOf("區域"));
					districtList = district_arrayList.toArray(new String[0]);
					set_district.setSelection(0);
					district = "";
					adapter_district = new ArrayAdapter<String>(HomeActivity.this, R.layout.person_setting_spinner, districtList);
					adapter_district.setDropDownViewResource(R.layout.person_setting_spinner);
					set_district.setAdapter(adapter_district);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		set_counties.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				set_school.clearFocus();
				set_student_id.clearFocus();
				set_class_education.clearFocus();
				set_class_no.clearFocus();
				counties_position = set_counties.getSelectedItemPosition();
				counties = countiesList[counties_position];
				if(counties.equals("縣市")){
					counties="";
				}
				if(country.equals("台灣")){
					Thread t=new Thread(){
						public void run() {
							HttpClient client = new DefaultHttpClient();
							HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
							try{
								String url = ApiData.getApiString(HomeActivity.this, ApiData.GET_ALL_DISTRICT);
								Log.v(TAG, url);
								HttpPost post = new HttpPost(url);
								post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
								nameValuePairs.add(new BasicNameValuePair("counties",counties));
								Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
								post.setEntity(new UrlEncodedFormEntity(nameValuePairs,"UTF-8"));
								HttpResponse response = client.execute(post);
								if (response != null) {
									InputStream in = response.getEntity().getContent();
									String serverRespose = convertStreamToString(in);
									Log.v("Read from server", serverRespose);
									try{
										JSONObject object = (JSONObject)new JSONTokener(serverRespose).nextValue();
										JSONArray jsonArray = object.getJSONArray("result");
										String[] district_ArrayList = new String[jsonArray.length()];
										district_arrayList.clear();

										for(int i=0; i<district_ArrayList.length; i++){
											district_arrayList.add(jsonArray.get(i).toString());
										}
										districtList = district_arrayList.toArray(new String[0]);
										if(!district.equals("")) {
											district_position = district_arrayList.indexOf(district);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					};
					t.start();
					try {
						t.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					adapter_district = new ArrayAdapter<String>(HomeActivity.this, R.layout.person_setting_spinner, districtList);
					adapter_district.setDropDownViewResource(R.layout.person_setting_spinner);
					set_district.setAdapter(adapter_district);
					if(!district.equals("")){
						set_district.setSelection(district_arrayList.indexOf(district));
					}
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		set_district.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				set_school.clearFocus();
				set_student_id.clearFocus();
				set_class_education.clearFocus();
				set_class_no.clearFocus();
				district_position = set_district.getSelectedItemPosition();
				district = districtList[district_position];
				if(district.equals("區域")){
					district="";
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});

		// school
		set_school.setText(user_school);
		set_student_id.setText(student_id);
		set_class_education.setText(class_name);
		set_class_no.setText(class_no);

		set_school.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2){
				// Both profile dialogs attach this lookup. Their watchers share school_list and
				// school_array, so names accepted in one dialog stay accepted in the next until a
				// non-empty answer replaces them.
				final String school = set_school.getText().toString();
				Thread t=new Thread(){
					public void run() {
						final List<String> found = new ArrayList<String>();
						HttpClient client = new DefaultHttpClient();
						HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
						JSONObject json = new JSONObject();
						try{
							String url = ApiData.getApiString(HomeActivity.this, ApiData.GET_ALL_SCHOOL);
							HttpPost post = new HttpPost(url);
							post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
							if(!isAllZhuyin(school)){
								json.put("school", school);
								Log.i("jason Object",json.toString());

								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
								nameValuePairs.add(new BasicNameValuePair("req",json.toString()));
								Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
								post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
								HttpResponse response = client.execute(post);
								if (response != null) {
									InputStream in =response.getEntity().getContent();
									String serverRespose = convertStreamToString(in);
									Log.v("Read from server", serverRespose);
									try{
										JSONObject schoolAnswer = (JSONObject)new JSONTokener(serverRespose).nextValue();
										JSONObject allSchools = (JSONObject)new JSONTokener(schoolAnswer.getString("all_school")).nextValue();
										if(Integer.parseInt(schoolAnswer.getString("item_count"))>0){
											for(int i=0;i<Integer.parseInt(schoolAnswer.getString("item_count"));i++){
												found.add(allSchools.getString(Integer.toString(i)));
											}
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							Log.d("Error", "Cannot Estabilish Connection" + ":" + e.getMessage());
						}
						// The answer reaches the field on the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showSchoolSuggestions(set_school, school, found);
							}
						});
					}
				};
				t.start();
			}
			@Override
			public void afterTextChanged(Editable editable) {
			}
		});

		set_school.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					set_school.selectAll();
					set_school_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
				}else{
					if (!school_list.contains(set_school.getText().toString())) {
						set_school.setText("");
					}
					set_school_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
				}
			}
		});

		inschool_year_ArrayList = new ArrayList<String>();
		inschool_month_ArrayList = new ArrayList<String>();
		inschool_year_List = new String[] {};
		inschool_month_List = new String[] {};

		inschool_year_ArrayList.add("----");
		inschool_month_ArrayList.add("--");

		for(int i=1910;i<Integer.valueOf(date_year)+1;i++){
			inschool_year_ArrayList.add(String.valueOf(i));
		}
		for(int i=1;i<13;i++){
			inschool_month_ArrayList.add(String.valueOf(i));
		}

		inschool_year_List = inschool_year_ArrayList.toArray(new String[0]);
		inschool_month_List = inschool_month_ArrayList.toArray(new String[0]);

		adapter_inschool_year = new ArrayAdapter<String>(this,R.layout.person_setting_spinner, inschool_year_List);
		adapter_inschool_year.setDropDownViewResource(R.layout.person_setting_spinner);
		set_inschool_year.setAdapter(adapter_inschool_year);
		set_inschool_year.setSelection(inschool_year_ArrayList.indexOf(start_year));

		adapter_inschool_month = new ArrayAdapter<String>(this,R.layout.person_setting_spinner, inschool_month_List);
		adapter_inschool_month.setDropDownViewResource(R.layout.person_setting_spinner);
		set_inschool_month.setAdapter(adapter_inschool_month);
		set_inschool_month.setSelection(inschool_month_ArrayList.indexOf(start_month));

		set_inschool_year.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				set_school.clearFocus();
				set_student_id.clearFocus();
				set_class_education.clearFocus();
				set_class_no.clearFocus();
				year_position = set_inschool_year.getSelectedItemPosition();
				start_year = inschool_year_List[year_position];
				if(start_year.equals("----")){
					start_year="";
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		set_inschool_month.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				set_school.clearFocus();
				set_student_id.clearFocus();
				set_class_education.clearFocus();
				set_class_no.clearFocus();
				month_position = set_inschool_month.getSelectedItemPosition();
				start_month = inschool_month_List[month_position];
				if(start_month.equals("--")){
					start_month = "";
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		set_student_id.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					set_student_id_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
				} else {
					set_student_id_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
				}
			}
		});

		set_class_education.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					set_class_education_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
				} else {
					set_class_education_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));
				}
			}
		});

		set_class_no.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view,boolean hasFocus) {
				if (hasFocus) {
					set_class_no_underline.setBackgroundColor(Color.parseColor("#4A90E2"));
				} else {
					set_class_no_underline.setBackgroundColor(Color.parseColor("#9b9b9b"));

				}
			}
		});

		confirm_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The password checks below run only in this form. An empty password passes and is
				// sent as "".
				myApplication.is_Login=true;
				setfirstname.clearFocus();
				setlastname.clearFocus();
				set_semail.clearFocus();
				setpwd.clearFocus();
				setpwdconfirm.clearFocus();
				if(identity==null){
					set_school.setText("");
					start_year = "";
					start_month = "";
					set_student_id.setText("");
					set_class_education.setText("");
					set_class_no.setText("");
				}
				else if(identity.equals("teacher")){
					start_year = "";
					start_month = "";
					set_student_id.setText("");
					set_class_education.setText("");
					set_class_no.setText("");
				}
				else if(identity.equals("other")){
					set_school.setText("");
					start_year = "";
					start_month = "";
					set_student_id.setText("");
					set_class_education.setText("");
					set_class_no.setText("");
				}

				int passwordcheck = 1;
				// passwordcheck starts at 1 and becomes 0 on any rejection. An entry is rejected
				// when it is only letters, only digits, or shorter than 8 characters: "abcdefgh"
				// and "12345678" fail, "abc12345" passes. A passing entry must then equal the
				// confirmation.
				if(setpwd.getText().toString().equals("")){
					setpwd.setText("");
					passwordcheck = 1;
				}
				else if(setpwd.getText().toString().matches("^[A-Za-z]+$")   ||
						setpwd.getText().toString().length()<8               ||
						setpwd.getText().toString().matches("^[0-9]+$")    ){
					// A format rejection empties both password fields and shows the format hint; a
					// mismatch empties only the confirmation field.
					set_pwd_Hint2.setText("需為8碼英數混和");
					setpwd.setText("");
					setpwdconfirm.setText("");
					passwordcheck = 0;
				}
				else if(!setpwd.getText().toString().equals(setpwdconfirm.getText().toString())){
					set_pwd_confirm_Hint.setText("密碼輸入不一致");
					setpwdconfirm.setText("");
					passwordcheck = 0;
				}

				// The name check and the request run only when the password step passed, so a
				// rejected password keeps the dialog open with its hint showing.
				if(passwordcheck!=0){
					if (setlastname.getText().toString().equals("") || setfirstname.getText().toString().equals("")) {
						Toast.makeText(view.getContext(), "請輸入姓名", Toast.LENGTH_SHORT).show();
					} else {
						fullname = get_fullname(setfirstname.getText().toString(), setlastname.getText().toString());
						myApplication.getUserInfo().setFullName(fullname);
						tv_information.setText(myApplication.getUserInfoString());
						Thread t = new Thread() {
							public void run() {
								HttpClient client = new DefaultHttpClient();
								HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
								JSONObject json = new JSONObject();
								try {
									// The regular profile goes to SET_USER_DATA with the same
									// res_type parameter, and adds gender, birth and pwd to the
									// guest fields.
									String url = ApiData.getApiString(HomeActivity.this, ApiData.SET_USER_DATA) + "?res_type=test";
									Log.v(TAG, url);
									HttpPost post = new HttpPost(url);
									post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
									json.put("user ID", myApplication.getUserInfoString());
									json.put("lastname", setlastname.getText().toString());
									json.put("firstname", setfirstname.getText().toString());
									json.put("fullname", fullname);
									json.put("gender", gender);
									json.put("birth", setbirth.getText().toString());
									json.put("pwd", setpwd.getText().toString());
									json.put("identity", identity);
									json.put("country", country);
									json.put("counties", counties) ;
									json.put("district", district);
									json.put("user_school", set_school.getText().toString());
									json.put("start_year", start_year);
									json.put("start_month", start_month);
									json.put("student_id", set_student_id.getText().toString());
									json.put("class_name", set_class_education.getText().toString());
									json.put("class_no", set_class_no.getText().toString());

									// the request carries the password, so it is not logged
									List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
									nameValuePairs.add(new BasicNameValuePair("req", json.toString()));
									post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

									HttpResponse response = client.execute(post);
									if (response != null) {
										InputStream in = response.getEntity().getContent();
										String serverRespose = convertStreamToString(in);
										Log.i("Read from server :", serverRespose);
									}
								} catch (Exception e) {
									e.printStackTrace();
									Log.d("Error", "Cannot Estabilish Connection" + ":" + e.getMessage());
								}
							}
						};
						t.start();

						try {
							t.join();
						} catch (InterruptedException e) {
						}

						final Handler handler = new Handler();
						final Runnable runnable = new Runnable() {
							@Override
							public void run() {
								if (alertDialog.isShowing()) {
									alertDialog.dismiss();
								}
							}
						};
						alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								handler.removeCallbacks(runnable);
							}
						});
						handler.postDelayed(runnable, 100);
					}

				}
			}
		});
		cancel_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				myApplication.is_Login=true;
				alertDialog.dismiss();
			}
		});
		page2_confirm_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				myApplication.is_Login=true;
				set_counties_underline.clearFocus();
				set_school_underline.clearFocus();
				set_inschool_year_underline.clearFocus();
				set_student_id_underline.clearFocus();
				set_class_education_underline.clearFocus();
				set_student_id_underline.clearFocus();
				if(identity==null){
					set_school.setText("");
					start_year = "";
					start_month = "";
					set_student_id.setText("");
					set_class_education.setText("");
					set_class_no.setText("");
				}
				else if(identity.equals("teacher")){
					start_year = "";
					start_month = "";
					set_student_id.setText("");
					set_class_education.setText("");
					set_class_no.setText("");
				}
				else if(identity.equals("other")){
					set_school.setText("");
					start_year = "";
					start_month = "";
					set_student_id.setText("");
					set_class_education.setText("");
					set_class_no.setText("");
				}

				int passwordcheck = 1;
				if(setpwd.getText().toString().equals("")){
					setpwd.setText("");
					passwordcheck = 1;
				}
				else if(setpwd.getText().toString().matches("^[A-Za-z]+$")   ||
						setpwd.getText().toString().length()<8               ||
						setpwd.getText().toString().matches("^[0-9]+$")    ){
					// Page two jumps back to page one on a password error, because the hints and
					// password fields are on that page.
					mViewPager.setCurrentItem(0);
					set_pwd_Hint2.setText("需為8碼英數混和");
					setpwd.setText("");
					setpwdconfirm.setText("");
					passwordcheck = 0;
				}
				else if(!setpwd.getText().toString().equals(setpwdconfirm.getText().toString())){
					mViewPager.setCurrentItem(0);
					set_pwd_confirm_Hint.setText("密碼輸入不一致");
					setpwdconfirm.setText("");
					passwordcheck = 0;
				}

				if(passwordcheck!=0){
					if (setlastname.getText().toString().equals("") || setfirstname.getText().toString().equals("")) {
						Toast.makeText(view.getContext(), "請輸入姓名", Toast.LENGTH_SHORT).show();
					} else {
						fullname = get_fullname(setfirstname.getText().toString(), setlastname.getText().toString());
						myApplication.getUserInfo().setFullName(fullname);
						tv_information.setText(myApplication.getUserInfoString());
						Thread t = new Thread() {
							public void run() {
								HttpClient client = new DefaultHttpClient();
								HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
								JSONObject json = new JSONObject();
								try {
									String url = ApiData.getApiString(HomeActivity.this, ApiData.SET_USER_DATA) + "?res_type=test";
									Log.v(TAG, url);
									HttpPost post = new HttpPost(url);
									post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
									json.put("user ID", myApplication.getUserInfoString());
									json.put("lastname", setlastname.getText().toString());
									json.put("firstname", setfirstname.getText().toString());
									json.put("fullname", fullname);
									json.put("gender", gender);
									json.put("birth", setbirth.getText().toString());
									json.put("pwd", setpwd.getText().toString());
									json.put("identity", identity);
									json.put("country", country);
									json.put("counties", counties) ;
									json.put("district", district);
									json.put("user_school", set_school.getText().toString());
									json.put("start_year", start_year);
									json.put("start_month", start_month);
									json.put("student_id", set_student_id.getText().toString());
									json.put("class_name", set_class_education.getText().toString());
									json.put("class_no", set_class_no.getText().toString());

									// the request carries the password, so it is not logged
									List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
									nameValuePairs.add(new BasicNameValuePair("req", json.toString()));
									post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

									HttpResponse response = client.execute(post);
									if (response != null) {
										InputStream in = response.getEntity().getContent();
										String serverRespose = convertStreamToString(in);
										Log.i("Read from server :", serverRespose);
									}
								} catch (Exception e) {
									e.printStackTrace();
									Log.d("Error", "Cannot Estabilish Connection" + ":" + e.getMessage());
								}
							}
						};
						t.start();

						try {
							t.join();
						} catch (InterruptedException e) {
						}

						final Handler handler = new Handler();
						final Runnable runnable = new Runnable() {
							@Override
							public void run() {
								if (alertDialog.isShowing()) {
									alertDialog.dismiss();
								}
							}
						};
						alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface dialog) {
								handler.removeCallbacks(runnable);
							}
						});
						handler.postDelayed(runnable, 100);
					}

				}
			}
		});
		page2_cancel_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				myApplication.is_Login=true;
				alertDialog.dismiss();
			}
		});

		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {
			}
			@Override
			public void onPageSelected(int position) {
				radioGroup.check(radioGroup.getChildAt(position).getId());
			}
			@Override
			public void onPageScrollStateChanged(int i) {

			}
		});

		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				switch (checkedId) {
					case R.id.radioBtnOne:
						mViewPager.setCurrentItem(0);
						break;
					case R.id.radioBtnTwo:
						mViewPager.setCurrentItem(1);
						break;
				}
			}
		});
	}
	private void CheckVersion(final String url){
		// Fetches the version record with a GET. The answer's "result" object must hold version,
		// update_address, msg and is_forced_close, read in that order. get() throws at the first
		// missing key, so earlier slots take the new values and the later ones keep what they
		// held, which is null on the first check.
		Thread t=new Thread(){
			public void run() {
				try{
					HttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(url);
					// The request carries no body; only the URL's query selects the app.
					get.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
					HttpResponse response = client.execute(get);

					HttpEntity resEntity=response.getEntity();
					if(resEntity!=null){
						JSONObject object = (JSONObject) new JSONTokener(EntityUtils.toString(resEntity)).nextValue();
						version_get[0]=String.valueOf(object.getJSONObject("result").get("version"));
						version_get[1]=String.valueOf(object.getJSONObject("result").get("update_address"));
						version_get[2]=String.valueOf(object.getJSONObject("result").get("msg"));
						version_get[3]=String.valueOf(object.getJSONObject("result").get("is_forced_close"));

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		t.start();
		try {
			// The join runs on the calling thread, and no timeout is set on this client, so
			// requestTestCounts waits on the UI thread until the GET ends.
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	private void showUpdateDialog() {
		// Create LayoutInflater
		View alert_view = LayoutInflater.from(HomeActivity.this).inflate(R.layout.update_dialog,
				null);

		// create DialogBuilder
		AlertDialog.Builder ad = new AlertDialog.Builder(HomeActivity.this);
		// create Dialog
		final AlertDialog alertDialog = ad.create();
		alertDialog.setView(alert_view, 0, 0, 0, 0);
		// Not cancelable. With the forced flag set, the later button is disabled too, so no button
		// of this dialog closes it.
		alertDialog.setCancelable(false);

		final Button latter_update_button = (Button) alert_view.findViewById(R.id.latter_update_button);
		final Button now_update_button = (Button) alert_view.findViewById(R.id.now_update_button);
		final  TextView update_address = (TextView) alert_view.findViewById(R.id.update_address);

		alertDialog.show();
		now_update_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				update_address.setText("正在下載中...請稍候");
				DownloadNewVersion(version_get[1]);
				// The button is made unclickable after the first tap, so one dialog enqueues one
				// download.
				now_update_button.setClickable(false);
			}
		});
		// version_get[3] holds the text of is_forced_close, so only the exact string "1" forces
		// the update.
		if(version_get[3].equals("1")){
			update_address.setText("必要更新");
			latter_update_button.setEnabled(false);
		}
		//稍后更新点击事件
		latter_update_button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				// The later button dismisses the dialog and runs the same profile-prompt test as
				// requestTestCounts, which skipped the prompt when it showed this dialog.
				if(!myApplication.is_Login) {
					if (myApplication.getUserInfo().getPermission().equals("guest") && !myApplication.getUserInfo().getProfile().equals("1") && !myApplication.getUserInfo().getPermission().equals("student")) {
						GuestsetPersonalData();
					}else if(myApplication.getUserInfo().getProfile().equals("0") && !myApplication.getUserInfo().getPermission().equals("student")){
						getPersonData();
					}
				}
			}
		});
	}
	/**
	 * Removes the first account of the sync type. With no such account, the dialog closes, the
	 * activity finishes and the process is killed at once.
	 */
	private void removeAccount(final AlertDialog alertDialog) {
		Account[] availableAccounts = mAccountManager.getAccountsByType("com.zalvibex.lms.sync");
		if (availableAccounts.length > 0) {
			// The callback is given no handler, so AccountManager runs it on the main thread;
			// there it only shows the result as a toast.
			final AccountManagerFuture<Boolean> future = mAccountManager.removeAccount(availableAccounts[0], new AccountManagerCallback<Boolean>() {
				@Override
				public void run(AccountManagerFuture<Boolean> future) {
					try {
						Boolean result = future.getResult();
						showMessage("result:" + result);
					} catch (Exception e) {
						e.printStackTrace();
						showMessage(e.getMessage());
					}
				}
			}, null);

			// A worker thread blocks on the same future, so the UI thread is not held while
			// removal completes.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Boolean result = future.getResult();
						Log.d(TAG, "Thread's result:" + result);
						// Only a true result closes the dialog, finishes the activity and kills
						// the process. False or an exception leaves the user signed in, with a
						// toast for the exception.
						if(result) {
							alertDialog.dismiss();
							finish();
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					} catch (Exception e) {
						e.printStackTrace();
						showMessage(e.getMessage());
					}
				}
			}).start();

		} else {
			alertDialog.dismiss();
			finish();
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	/**
	 * Posts a short toast to the UI thread, so it can be called from worker threads and
	 * AccountManager callbacks. Null or empty messages are dropped.
	 */
	private void showMessage(final String msg) {
		if (TextUtils.isEmpty(msg)) {
			return;
		}
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
			}
		});

	}
	// onDestroy
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Replaces the default back handling, so back does not finish the activity; an exit dialog
	 * asks first, and its confirm button calls exitApp.
	 */
	@Override
	public void onBackPressed() {
		// create alert_view from Layout
		View alert_view = LayoutInflater.from(HomeActivity.this).inflate(R.layout.exit_app_dialog,
				null);
		final Button confirm_exit_app = (Button) alert_view.findViewById(R.id.confirm_exit_app);
		final Button cancel_exit_app = (Button) alert_view.findViewById(R.id.cancel_exit_app);

		AlertDialog.Builder ad = new AlertDialog.Builder(HomeActivity.this);
		final AlertDialog alertDialog = ad.create();
		alertDialog.setView(alert_view, 0, 0, 0, 0);

		//确定点击事件
		confirm_exit_app.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				exitApp();
			}
		});
		//取消点击事件
		cancel_exit_app.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});

		alertDialog.show();
	}

	public void exitApp() {
		finish();
		// finish is called before System.exit(0), which ends the whole process, other activities
		// included.
		System.exit(0);
	}
	/**
	 * Joins the lines without separators, so "a" and "b" become "ab", which suits a single JSON
	 * document. The reader uses the platform default charset, UTF-8 on Android. The stream is
	 * closed after a full read.
	 */
	private String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		is.close();
		return sb.toString();
	}

	/**
	 * Maps both ways between the stored English values and the displayed characters, e.g. "male"
	 * gives "男" and "女" gives "female". Any other input, including the "--" placeholder, gives "".
	 */
	private String convertGender(String gender) {
		String genderConvert = "";
		switch (gender) {
			case "male":
				genderConvert = "男";
				break;
			case "female":
				genderConvert = "女";
				break;
			case "男":
				genderConvert = "male";
				break;
			case "女":
				genderConvert = "female";
				break;
		}
		return genderConvert;
	}
	// ################get_fullname##############
	public static String get_fullname(String firstname, String lastname)
	{
		String fullname;
		// Only the last name decides the order. If it is all ASCII letters, the result is first
		// name, space, last name, e.g. ("Ann", "Lee") gives "Ann Lee". Anything else gives last
		// then first with no space, e.g. ("明", "王") gives "王明". An empty last name fails the +
		// pattern and takes the second form.
		if (lastname.matches("^[A-Za-z]+$"))
		{fullname = firstname + " " + lastname;
		}
		else
		{fullname = lastname + firstname;}
		return fullname;
	}
	// ################isAllZhuyin##############
	public static Boolean isAllZhuyin(String character)
	{
		// Checks each character against a class made of one Unicode range and four single code
		// points, overwriting the flag each time. An empty string keeps the initial true, which is
		// what stops the lookup for an empty school field.
		Boolean allZhuyin = true;
		char[] ch = character.toCharArray();
		for(int i = 0; i < ch.length; i++)
		{
			if(String.valueOf(ch[i]).matches("^[\u3105-\u3129\u02ca\u02c7\u02cb\u02d9]+$"))
			{
				allZhuyin = true;
			}
			else{allZhuyin = false;}
		}
		return allZhuyin;
	}
	// ################Open Practice App##############
	public static boolean openApp(Context context, String packageName)
	{
		PackageManager manager = context.getPackageManager();
		Intent intent = manager.getLaunchIntentForPackage(packageName);
		// Returns false when the package has no launch intent; otherwise the intent is started
		// from the given context and true is returned.
		if (intent == null) {
			return false;
		}
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// setFlags replaces any flags already on the launch intent with FLAG_ACTIVITY_SINGLE_TOP
		// alone.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
		return true;
	}
	// ################test connect##############
	public boolean isConnectedToServer(String url, int timeout) {
		try{
			Log.v("sdgdsfgdf",url);
			URL myUrl = new URL(url);
			URLConnection connection = myUrl.openConnection();
			connection.setConnectTimeout(timeout);
			// connect() opens the connection within the timeout, and no response is read, so a
			// reachable host passes whatever status the path would return. Any exception, a
			// malformed URL included, gives false. The call blocks and must be made off the UI
			// thread.
			connection.connect();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public void DownloadNewVersion(String updateURL) {
		// The APK goes to the public Downloads folder as Practice.apk. That fixed path is both the
		// download destination and the file the receiver checks and installs.
		final String destination = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/";
		final String fileName = "Practice.apk";
		final String apkPath = destination + fileName;
		final Uri uri = Uri.parse("file://" + apkPath);
		File file = new File(apkPath);
		// An earlier file at that path is deleted first, so the path holds only the new download
		// when the receiver reads it.
		if (file.exists()) {
			// 刪除舊版本
			file.delete();
		}
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(updateURL));
		request.setDescription("Update......");
		request.setTitle("UpdatePractice");
		request.setDestinationUri(uri);
		final DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		// downloadId identifies the enqueued download; the receiver uses it to ask DownloadManager
		// for the file's MIME type.
		final long downloadId = manager.enqueue(request);
		// set BroadcastReceiver to install app when .apk is downloaded
		BroadcastReceiver onComplete = new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctxt, Intent intent) {
				// The downloaded package is installed only when isSignedLikeThisApp accepts it.
				// Otherwise the receiver unregisters itself and deletes the file.
				if (!isSignedLikeThisApp(apkPath)) {
					unregisterReceiver(this);
					new File(apkPath).delete();
					return;
				}
				// The installer is opened with the file URI and the MIME type DownloadManager
				// reports. The receiver then unregisters so it runs once, and this activity
				// finishes.
				Intent install = new Intent(Intent.ACTION_VIEW);
				install.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				install.setDataAndType(uri,manager.getMimeTypeForDownloadedFile(downloadId));
				startActivity(install);
				unregisterReceiver(this);
				finish();
			}
		};
		// The receiver is registered on this activity for completed downloads, and it stays
		// registered until one of its branches unregisters it.
		registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	private boolean isSignedLikeThisApp(String apkPath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			// Rejects an archive that cannot be parsed, has no signatures, or declares a package
			// name other than this app's.
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Compares the two signature lists as sets, so order does not matter but the signers
			// must match exactly: an installed {A} against an archive {A, B} gives false. A failed
			// lookup of the installed package also gives false.
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}


}
