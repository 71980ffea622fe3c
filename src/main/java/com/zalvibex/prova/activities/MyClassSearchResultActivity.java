/*
 * Lists the tests of one class, loaded page by page with an OAuth GET from a url passed in the
 * intent extras, together with the class info and a type index. onStart fills the header with the
 * class name and role and requests the first page. Each successful response is appended to lists:
 * the first builds a ContainerFragment, and later ones refresh it. loadMoreDatas asks for older
 * entries using the last item's seq id. Picking an item either shows a start-test button that
 * opens ExamDownloadActivity (type index 0) or opens the analysis screen. onResume may relaunch
 * the app and kill this process when the saved server address or the account check no longer
 * matches.
 */
package com.zalvibex.prova.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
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
import com.zalvibex.prova.fragments.ContainerFragment;
import com.zalvibex.prova.globalparams.ApiData;
import com.zalvibex.prova.model.ChallengeTestRank;
import com.zalvibex.prova.model.ClassItemInfo;
import com.zalvibex.prova.model.TestItemInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 用于展示所有的exams/tests 的activity。
 *
 */
public class MyClassSearchResultActivity extends BaseActivity implements ContainerFragment.MyButtonActionListener {

	private static final String TAG = "SearchResultActivity";

	private FrameLayout dataContentFrameLayout;

	/**
	 * Built on the first successful load and dropped in onStop; selection marking and list
	 * refreshes go through it.
	 */
	private ContainerFragment myContentFragment;

	/**
	 * Holds every page loaded since the last onStop; it is null until the first successful
	 * response.
	 */
	private ArrayList<TestItemInfo> lists;

	/**
	 * Last picked item; onMyButtonClick downloads this one.
	 */
	private TestItemInfo currItem;

	private TextView tv_information;

	private ClassItemInfo classInfo;

	/** get from up page, 0:challenge exam */
	private int typeIndex;
	/**
	 * first show is good for process load failure.
	 */
	private boolean isFirstShow=true;
	/**
	 * Base request url; paging parameters are added with "&" per request and never stored back
	 * here.
	 */
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_challenge_exam);

		initViews();

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		url= bundle.getString("url");
		classInfo=(ClassItemInfo) bundle.getSerializable("classinfo");
		typeIndex=bundle.getInt("index");

	}

	@Override
	protected void onStart() {
		super.onStart();

			String userRole="";
			// Role is compared case-insensitively after trimming; any other role leaves the label
			// empty, so the header shows empty brackets after the name.
			if("teacher".equalsIgnoreCase(classInfo.getRole().trim())) {
				userRole = getResources().getString(R.string.role_teacher);
			}else if("student".equalsIgnoreCase(classInfo.getRole().trim())) {
				userRole = getResources().getString(R.string.role_student);
			}

				// Offline mode appends the offline string and turns the header red; online mode
				// uses the normal info color.
				if(isOffLine){
						tv_information.setText(classInfo.getName()+ "（"+userRole+"）" + resources.getString(R.string.common_offline));
						tv_information.setBackgroundColor(resources.getColor(R.color.red));
				}else {
						tv_information.setText(classInfo.getName() + "（"+userRole+"）");
						tv_information.setBackgroundColor(resources.getColor(R.color.bg_info));
				}


		showWaitingDialog(getResources().getString(R.string.data_loading));
		getResultDatas(null,null);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Resetting here makes the next onStart rebuild the list from the first page and create a
		// new fragment, instead of appending to stale rows.
		isFirstShow=true;
		lists = null;
		dataContentFrameLayout.removeAllViews();
		myContentFragment = null;
		currItem = null;
	}

	@Override
	public void onMyItemSelected(Object item) {
		// Only TestItemInfo selections are handled; any other object is ignored.
		if (item instanceof TestItemInfo) {
			currItem = (TestItemInfo) item;
			myContentFragment.updateView(lists.indexOf(item));//记录点击的是哪一行
			showActionButton();

			// For challenge lists (type 0), watchAnalysis does nothing, so a selection only shows
			// the start-test button.
			watchAnalysis();
			Log.v(TAG, "(lists.indexOf(item)" + lists.indexOf(item));

		} 

	}


	/**
	 * The fragment's analysis button acts as the start-test button for challenge lists; otherwise
	 * it is hidden, and INVISIBLE keeps its space.
	 */
	private void showActionButton() {
			if (typeIndex == 0) {
				myContentFragment.btn_analysis.setText(getResources().getString(R.string.start_test));
				myContentFragment.btn_analysis.setVisibility(View.VISIBLE);
			} else {
				myContentFragment.btn_analysis.setVisibility(View.INVISIBLE);
			}


	}

	@Override
	public void initDatas() {

	}

	@Override
	public void initViews() {
		dataContentFrameLayout = (FrameLayout) findViewById(R.id.framelayout_viwepager_content_rank);
		tv_information = (TextView) findViewById(R.id.tv_information);
		toolboxButton = (ImageButton) findViewById(R.id.button_canvas_toolbox_switch);
		toolboxButton.setImageResource(R.drawable.click_back_toolbutton);
		toolboxButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyClassSearchResultActivity.this.finish();
			}
		});
	}

	/**
	 * Both ids null fetch the first page. Example: with url ".../tests?class=7" and beforeSeqId
	 * "105", the request becomes ".../tests?class=7&before=105".
	 */
	private void getResultDatas(String beforeSeqId, String afterSeqId) {

		// paging parameters are added per request so the base url stays unchanged
		String requestUrl = url;
		if (beforeSeqId != null) {
			requestUrl = requestUrl + "&before=" + beforeSeqId;
		}
		if (afterSeqId != null) {
			requestUrl = requestUrl + "&after=" + afterSeqId;
		}
		Log.d(TAG, requestUrl);

		OAuthHelper.get(requestUrl, new OAuthCallback() {

			@Override
			public void onSuccess(String response) {

				try {
					JSONObject jsonObject = JSON.parseObject(response);
					// Success needs state equal to "ok" in any case; the page itself is the JSON
					// under result.
					if ("ok".equalsIgnoreCase(jsonObject.getString("state"))) {

						ChallengeTestRank rank = JSON.parseObject(jsonObject.getString("result"), ChallengeTestRank.class);

						if (lists == null) {
							lists = new ArrayList<TestItemInfo>();
						}
						// Each page is appended after what is already held, with no duplicate
						// check.
						lists.addAll(rank.getList());
						// For challenge lists, the class id and name are stamped on every held
						// item, earlier pages included; jumpDownloadActivity reads them from the
						// item.
						if (typeIndex == 0) {
							for (int i = 0; i < lists.size(); i++) {
								lists.get(i).setCourse_id(classInfo.getId());
								lists.get(i).setCourse_name(classInfo.getName());
							}

						}
						Log.d(TAG,""+String.valueOf(lists));

						// A response arriving while the screen is not active leaves views and
						// dialogs alone.
						if (isActive) {
							if (lists != null && isFirstShow) {

								showExamList();

								isFirstShow = false;
							}else if(lists!= null && !isFirstShow){

								myContentFragment.updateDatas(lists);

							}

							cancelWaitingDialog();

						}

					} else {
						// A non-ok state and any exception while parsing or updating both take the
						// same failure path with code 1.
						onFailure(1, "");
					}

				} catch (Exception e) {
					e.printStackTrace();
					onFailure(1, "");
				}

			}

			@Override
			public void onFailure(int errorCode, String msg) {

				if (isActive) {
					// During the first load, a blocking dialog appears, and only while failDialog
					// is unset; after the list is shown, failures only toast.
					if (isFirstShow) {
						if (failDialog == null) {
							showFailedDialog(getString(R.string.data_load_failed));
						}
					}else{
						showShortToast(getResources().getString(R.string.data_load_failed));
					}

					cancelWaitingDialog();
				}
			}
		});

	}

	private void showExamList() {

		Log.d(TAG, lists + "--------");

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		myContentFragment = ContainerFragment.newInstance(lists, true, false);
		ft.add(dataContentFrameLayout.getId(), myContentFragment, "myContentFragment_rank");
		ft.commit();

	}

	@Override
	public void onMyButtonClick(int action) {
		// Only action 3 is handled, and only for challenge lists.
		switch (action) {
		case 3:
			if (typeIndex==0) {
				jumpDownloadActivity(currItem);
			}

			break;
		default:
			break;
		}

	}

	/**
	 * When the score is published, the item is marked as not a challenge before it is passed on;
	 * teachers also get readOnly 1. Unlike onStart, the role is not trimmed here.
	 */
	private void watchAnalysis() {
		if (typeIndex != 0) {

			if (currItem.getPublish_score() == 1) {
				currItem.isChallenge = 0;
				Intent intent = new Intent(MyClassSearchResultActivity.this, CompetitiveAnalysisActivity.class);
				intent.putExtra("itemInfo", currItem);
				if("teacher".equalsIgnoreCase(classInfo.getRole())) {
					intent.putExtra("readOnly", 1);
				}
				startActivity(intent);

			} else {
				showNoticeDialog();
			}

		}

	}

	/**
	 * failDialog here is local, so it never sets the field that onFailure checks. Back and outside
	 * taps cannot close the dialog; only the confirm button does.
	 */
	private void showNoticeDialog() {

		Dialog failDialog = new AlertDialog.Builder(this)
				.setMessage(getResources().getString(R.string.analysis_not_release))
				.setTitle(getResources().getString(R.string.tips))
				.setPositiveButton(getResources().getString(R.string.alert_confirm), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();

		failDialog.setCanceledOnTouchOutside(false);
		failDialog.setCancelable(false);

		failDialog.show();

	}

	private void jumpDownloadActivity(TestItemInfo info) {
		Intent intent = new Intent(MyClassSearchResultActivity.this, ExamDownloadActivity.class);

		// Values are packed by position, so any reordering must be matched wherever the array is
		// read.
		intent.putExtra("dataInfo",
				new String[] { myApplication.getUserInfo().getUserName(), info.getId(), info.getName(), info.getDate(), info.getSeq_id(),
						info.getCourse_id(), info.getCourse_name(), String.valueOf(info.isChallenge),
						info.getTest_assign_id() });

		Log.d("SearchResultActivity", info.getId() + info.getName() + info.getDate() + info.getSeq_id());
		startActivity(intent);
	}

	@Override
	public void loadMoreDatas() {

		// The last item's seq id is the cursor. Example: with 20 items whose last seq id is "105",
		// the request adds "&before=105" and the results are appended. With an empty list, nothing
		// is requested.
		if(lists!=null && lists.size()>0){
			showWaitingDialog(getString(R.string.data_loading));
			String beforeSeqId = lists.get(lists.size() - 1).getSeq_id();
			getResultDatas(beforeSeqId, null);

		}

	}

	@Override
	public void setToolCircleItemClickListener() {

	}


	@Override
	protected void onResume() {
		super.onResume();

		if(ApiData.hostUrl != null){

			try {
				File serverFile = new File(getFilesDir() + "/server.txt");
				if (serverFile.exists()) {
					BufferedReader br = new BufferedReader(
							new FileReader(getFilesDir() + "/server.txt"));
					// The first line of server.txt is split on "="; an empty file yields the
					// string "null", which has no "=" and changes nothing.
					String[] keyValue = String.valueOf(br.readLine()).split("=");
					br.close();
					Log.v("@@MCSR", ApiData.hostUrl);
					// A different saved address replaces the global host, then the app's launcher
					// activity is restarted and this process is killed.
					if (keyValue.length > 1 && !ApiData.hostUrl.equals(keyValue[1])) {

						ApiData.hostUrl = keyValue[1];
						openApp(this, "com.zalvibex.prova");
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else
		{
			Log.v("##MCSR", "##MCSR");
		}


		AccountManager accountManager = AccountManager.get(this);
		Account[] accounts = accountManager.getAccountsByType("com.zalvibex.lms.sync");
		// The check repeats once per account of this type, so with no such account nothing is
		// checked. An empty user name only logs.
		for (Account account : accounts) {
			Log.i("--Get Account Example--", account.name);
			Log.i("--Get Account Example--", account.type);
			if (myApplication.getUserInfo().getUserName().equals("")) {
				Log.v("star1MCSR", "star1MCSR");
			}else{
				if(!isSyncAccount(accounts, myApplication.getUserInfo().getUserName())){
					Log.v("star2MCSR", myApplication.getUserInfo().getUserName());
					openApp(this,"com.zalvibex.prova");
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}

		}

	}

	/**
	 * Returns false when the package has no launch intent; otherwise starts it with
	 * FLAG_ACTIVITY_SINGLE_TOP, which replaces any flags already set, and returns true.
	 */
	public static boolean openApp(Context context, String packageName) {
		PackageManager manager = context.getPackageManager();
		Intent openApp = manager.getLaunchIntentForPackage(packageName);
		if (openApp == null) {
			return false;
		}
		openApp.addCategory(Intent.CATEGORY_LAUNCHER);
		openApp.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(openApp);
		return true;
	}


}
