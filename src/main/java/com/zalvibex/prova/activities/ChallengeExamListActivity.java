/*
 * Shows challenge exams in a ContainerFragment and lets the user pick one and open
 * ExamDownloadActivity for it. When onCreate gets a non-empty "url" extra and Wi-Fi is connected,
 * it pages exams from the server 20 at a time through OAuthHelper. When the url is empty, it reads
 * them from the local exam_list table on a background task. Every loaded item goes into lists,
 * which the fragment displays; isFirstShow decides whether the fragment is created or only
 * refreshed. onResume relaunches the app and kills the current process when the server address in
 * server.txt or the synced account no longer matches.
 */
package com.zalvibex.prova.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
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
import com.zalvibex.prova.model.TestItemInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/***
 * 挑战考试列表
 */
public class ChallengeExamListActivity extends BaseActivity implements ContainerFragment.MyButtonActionListener{
	private FrameLayout dataContentFrameLayout;
	private ContainerFragment myContentFragment;
	/**
	 * True until the fragment is first added; after that, new pages are passed to updateDatas
	 * instead of creating another fragment.
	 */
	private boolean isFirstShow = true;
	/**
	 * Every item loaded so far, in the order pages arrived; null until the first load.
	 * loadMoreDatas uses its last item's seq_id as the paging cursor.
	 */
	private ArrayList<TestItemInfo> lists;
	/**
	 * Item last selected in the list; read when the action button sends action 3.
	 */
	private TestItemInfo currRankItem;
	private final static String TAG = "ChallengeListActivity";
	private String url;
	private boolean isChallengeExam;
	private TextView tv_information;
	/**
	 * Sent to ExamDownloadActivity as the "is_challenge" extra.
	 */
	private int isChallenge = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_challenge_exam);
        initViews();
        Intent intent = getIntent(); 
        
        Bundle bundle = intent.getExtras();
        url = bundle.getString("url");
        isChallengeExam = bundle.getBoolean("isChallengeExam");
        Log.v(TAG, "url:" + url);
        // Opened before either load path; the server callback or GetLocalDatasTask closes it.
        showWaitingDialog(this.getResources().getString(R.string.data_loading));
        // A non-empty url loads from the server, and only over Wi-Fi; otherwise the cached
        // exam_list rows are shown.
        if ((url != null) && !"".equalsIgnoreCase(url)) {
        	if (isWifiConnected()) {
        		getChallengeTestItem(null, null);	
    		} else {
    			showFailedDialog(getString(R.string.data_load_failed));
    		}
        } else {
        	new GetLocalDatasTask().execute();	
        }
	}
	@Override
	protected void onResume() {
		super.onResume();
		// 服务器地址或登录账号变化时重启应用
		if(null != ApiData.hostUrl)
		{
			// server.txt holds key=value on its first line; a value that differs from
			// ApiData.hostUrl is stored, then the app is relaunched and this process killed so
			// everything restarts against the new host.
			try {
				File serverFile = new File(getFilesDir()+"/server.txt");
				if(serverFile.exists())
				{
				BufferedReader br= new BufferedReader(new FileReader(getFilesDir()+"/server.txt"));
				String firstLine = br.readLine();
				br.close();
				// An empty file gives a null line, which String.valueOf turns into "null"; that
				// has no '=', so parts has length 1 and nothing changes.
				String[] parts = String.valueOf(firstLine).split("=");
				 Log.v("@@ChallengeExam",ApiData.hostUrl);
				if(parts.length > 1 && !ApiData.hostUrl.equals(parts[1]))
				{
					ApiData.hostUrl = parts[1];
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
			 Log.v("##ChallengeExam","##ChallengeExam");
		}
		AccountManager manager = AccountManager.get(this); 
		Account[] accounts = manager.getAccountsByType("com.zalvibex.lms.sync"); 
        // The user check runs once per account of this type, so with no such accounts nothing is
        // checked. A non-empty user name for which isSyncAccount returns false triggers the same
        // relaunch.
        for (Account account : accounts) {
                Log.i("--Get Account Example--", account.name);
                Log.i("--Get Account Example--", account.type);
                if(myApplication.getUserInfo().getUserName().equals("")){
                	Log.v("star1ChallengeExam","star1ChallengeExam");
    			 }else{
                	if(!isSyncAccount(accounts, myApplication.getUserInfo().getUserName()))
                	{
                		Log.v("star2ChallengeExam",myApplication.getUserInfo().getUserName());
                		 openApp(this, "com.zalvibex.prova");		
        	  			 android.os.Process.killProcess(android.os.Process.myPid());
                	}
                }
        }
	}

	@Override
	public void initDatas() {
		
	}
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		
	}
	@Override
	protected void onStart() {
		super.onStart();
		// The banner turns red and gets the offline suffix when isOffLine is set.
		if (isOffLine) {
			tv_information.setBackgroundColor(resources.getColor(R.color.red));
			tv_information.setText(myApplication.getUserInfoString() + resources.getString(R.string.common_offline));
		} else {
			tv_information.setBackgroundColor(resources.getColor(R.color.bg_info));
			tv_information.setText(myApplication.getUserInfoString());
		}
	}

	@Override
	public void initViews() {
		dataContentFrameLayout = (FrameLayout)findViewById(R.id.framelayout_viwepager_content_rank);
		tv_information = (TextView)findViewById(R.id.tv_information);
		tv_information.setText(myApplication.getUserInfoString());
		// The toolbox button is reused as a back button that closes this screen.
		toolboxButton = (ImageButton)findViewById(R.id.button_canvas_toolbox_switch);
		toolboxButton.setImageResource(R.drawable.click_back_toolbutton);
		toolboxButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
		
			}
		});
		
	}
    
	private void getChallengeTestItem(String beforeSeqId, String afterSeqId) {
		String requestUrl;
    	if(url.contains("?")){
    		requestUrl = url + "&count=20";
    	}else
    	{
    		requestUrl = url + "?count=20";
    	}
        if(beforeSeqId != null) {
        	requestUrl += "&before=" + beforeSeqId;
        }

        if(afterSeqId != null) {
        	requestUrl += "&after=" + afterSeqId;
        }
        Log.d(TAG, requestUrl);
		OAuthHelper.get(requestUrl, new OAuthCallback() {

			@Override
			public void onSuccess(String response) {
				try {
					JSONObject jsonObject = JSON.parseObject(response);
					
					// Only state "ok" is accepted. Any other state, and any parse exception, is
					// routed to onFailure(1, "").
					if ("ok".equalsIgnoreCase(jsonObject.getString("state"))) {
						
						ChallengeTestRank rank = JSON.parseObject(jsonObject.getString("result"), ChallengeTestRank.class);
						if(lists == null) {
							lists = new ArrayList<TestItemInfo>();
						}
						// New items are appended even when the activity is no longer alive; only
						// the UI updates below are skipped.
						lists.addAll(rank.getList());
						Log.d(TAG, "" + String.valueOf(lists));
						
						if(isAlive) {
							// The first successful page creates the fragment, and later pages
							// refresh it with the whole list.
							if((lists != null) && isFirstShow) {
								showExamList();
								isFirstShow = false;
							} else if(lists != null && !isFirstShow){
								myContentFragment.updateDatas(lists);
							}
							cancelWaitingDialog();
						}
					} else {
						Log.e(TAG, "Data Error");
						onFailure(1, "");
					} 
				} catch (Exception e) {
					e.printStackTrace();
					onFailure(1, "");
				}
			}
			
			@Override
			public void onFailure(int errorCode, String errorMessage) {
				if(isAlive) {
					// A failed first load shows the failure dialog, unless one already exists; a
					// failed later page shows only a toast.
					if(isFirstShow) {
						if(failDialog == null) {
							showFailedDialog(getString(R.string.data_load_failed));
						}
						
					} else {
						showShortToast(getResources().getString(R.string.data_load_failed));
					}
					cancelWaitingDialog();
				}
			}
		});
    }
    
    private void showExamList() {
    	Log.d(TAG,lists+"--------");
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// The fragment gets the lists reference itself along with isChallengeExam.
		myContentFragment = ContainerFragment.newInstance(lists, true, isChallengeExam);
		ft.add(dataContentFrameLayout.getId(), myContentFragment, "myContentFragment_rank");
		ft.commit();
    }

	@Override
	public void onMyButtonClick(int action) {
		switch (action) {
		// Only action 3, the start button, does anything: it opens the download screen for the
		// selected item.
		case 3:
			jumpDownloadActivity(currRankItem);
			break;
		default:
			break;
		}
		
	}
	
	private void showActionButton() {
		myContentFragment.btn_analysis.setText(this.getResources().getString(R.string.start_test));
		myContentFragment.btn_analysis.setVisibility(View.VISIBLE);
	}
	@Override
	public void onMyItemSelected(Object item) {
		// Non-TestItemInfo selections are ignored. A selected item is flagged as a challenge, the
		// start button is shown and its row is highlighted by index.
		if(item instanceof TestItemInfo) {
			currRankItem = (TestItemInfo)item;
			currRankItem.isChallenge = 1;
			showActionButton();
			myContentFragment.updateView(lists.indexOf(item));
			Log.v(TAG, "(lists.indexOf(item)"+lists.indexOf(item));
		}
	}
	
	private void jumpDownloadActivity(TestItemInfo info) {
		Intent download = new Intent(ChallengeExamListActivity.this, ExamDownloadActivity.class);
    	// The array carries its fields by position in this order: user name, id, name, date,
    	// seq_id, course_id, course_name, isChallenge.
    	download.putExtra("dataInfo", new String[]{myApplication.getUserInfo().getUserName(), info.getId(), info.getName(), info.getDate(), info.getSeq_id(), info.getCourse_id(), info.getCourse_name(), String.valueOf(info.isChallenge)});
    	Log.d(TAG,info.getId() + info.getName() + info.getDate() + info.getSeq_id() + info.getCourse_id() 
				+  info.getCourse_name());
    	download.putExtra("is_challenge",isChallenge);
	    startActivity(download);
	}

	@Override
	public void loadMoreDatas() {
		// Nothing happens before the first load or on an empty list. Otherwise the last item's
		// seq_id becomes "before", so a last seq_id of "105" requests "...&before=105".
		if((lists != null) && (lists.size() > 0)) {
			showWaitingDialog(getString(R.string.data_loading));
			String beforeSeqId = lists.get(lists.size() - 1).getSeq_id();
			getChallengeTestItem(beforeSeqId, null);
		}
	}

	@Override
	public void setToolCircleItemClickListener() {
		
	}
	
	private class GetLocalDatasTask extends AsyncTask<Void, Void, ArrayList<TestItemInfo>> {
		@Override
		protected ArrayList<TestItemInfo> doInBackground(Void... params) {
			ArrayList<TestItemInfo> list = new ArrayList<TestItemInfo>();
			// When the activity is no longer alive, the task returns an empty list without
			// querying.
			if(isAlive) {
				// Reads only challenge exams that are not question-bank entries.
				Cursor cursor = dbManager.queryData("select * from exam_list where is_challenge=1 and is_question_base=0");
				while (cursor.moveToNext()) {
					TestItemInfo testItemInfo = new TestItemInfo();
					testItemInfo.setId(cursor.getString(cursor.getColumnIndex("id")));
					testItemInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
					testItemInfo.setSeq_id(cursor.getString(cursor.getColumnIndex("seq_id")));
					testItemInfo.setCourse_id(cursor.getString(cursor.getColumnIndex("course_id")));
					testItemInfo.setCourse_name(cursor.getString(cursor.getColumnIndex("course_name")));
					testItemInfo.setDate(cursor.getString(cursor.getColumnIndex("date")));
					list.add(testItemInfo);
				}
				cursor.close();
			}
			
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<TestItemInfo> list) {
			if(isAlive) {
				// The result replaces lists rather than being appended to it.
				lists = list;
				showExamList();
				isFirstShow = false;
				cancelWaitingDialog();
			}
		}
	}
	public static boolean openApp(Context context, String packageName){
		   PackageManager packageManager = context.getPackageManager();   
		   Intent intent = packageManager.getLaunchIntentForPackage(packageName);   
		   // Returns false when the package has no launch intent; otherwise it starts the launcher
		   // activity with FLAG_ACTIVITY_SINGLE_TOP and returns true.
		   if (intent == null) {   
		       return false;   
		   }else{   
		       intent.addCategory(Intent.CATEGORY_LAUNCHER);  
		       intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP); 
		       context.startActivity(intent);   

		    }   

		   return true;  
		}
}
