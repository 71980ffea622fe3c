/*
 * Lists the user's finished challenge exams and opens CompetitiveAnalysisActivity for the one
 * picked. Each onStart loads the list: from the list_cache_finished table when offline, otherwise
 * from the server 20 at a time. onStop clears the list and the view, so every return to the screen
 * starts a fresh load. After each successful server page, the whole accumulated list is written to
 * the cache table on a background task, and the offline path reads it back from there. onResume
 * applies the same relaunch-on-change checks for server.txt and the synced account.
 */
package com.zalvibex.prova.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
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
import com.zalvibex.prova.model.TestItemInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/***
 * 挑战考试完成列表
 */
public class ChallengeFinishedActivity extends BaseActivity implements ContainerFragment.MyButtonActionListener{
	private FrameLayout dataContentFrameLayout;
	private ContainerFragment myContentFragment;
	/**
	 * Reset to true by clearDatas, so the first page after each onStart builds a new fragment.
	 */
	private boolean isFirstShow = true;
	/**
	 * Items loaded since the last onStart; it is nulled on onStop and used by loadMoreDatas for
	 * its paging cursor.
	 */
	private ArrayList<TestItemInfo> lists;
	/**
	 * Item last tapped; action 3 reopens its analysis.
	 */
	private TestItemInfo currItem;
	private final static String TAG = "ChallengeFinishedAty";
	private String url;
	private TextView tv_information;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_challenge_finished);
        initViews();
        Intent intent = getIntent();
        // Only stored here; each onStart uses it to request the list.
        url = intent.getExtras().getString("url");
	}
	
	@Override
	public void initViews() {
		dataContentFrameLayout = (FrameLayout)findViewById(R.id.framelayout_viwepager_content_history);
		tv_information = (TextView)findViewById(R.id.tv_information);
		tv_information.setText(myApplication.getUserInfoString());
		toolboxButton = (ImageButton)findViewById(R.id.button_canvas_toolbox_switch);
		toolboxButton.setImageResource(R.drawable.click_back_toolbutton);
		toolboxButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
		
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// isOffLine chooses the source: cached rows when set, otherwise the first server page.
		if (isOffLine) {
			new GetLocalDatasTask().execute();
		} else {
			requestFinishedList(null, null);
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// 服务器地址或登录账号变化时重启应用
		if(null != ApiData.hostUrl)
		{
			// Reads the first line of server.txt as key=value. A value that differs from
			// ApiData.hostUrl is stored, and the app is relaunched and this process killed. A null
			// first line becomes "null", has no '=', and changes nothing.
			try {
				File serverFile = new File(getFilesDir()+"/server.txt");
				if(serverFile.exists())
				{
				BufferedReader br= new BufferedReader(new FileReader(getFilesDir()+"/server.txt"));
				String firstLine = br.readLine();
				br.close();
				String[] parts = String.valueOf(firstLine).split("=");
				 Log.v("@@ChallengeFinished",ApiData.hostUrl);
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
			 Log.v("##ChallengeFinished","##ChallengeFinished");
		}
		AccountManager manager = AccountManager.get(this); 
		Account[] accounts = manager.getAccountsByType("com.zalvibex.lms.sync"); 
        // Runs once per sync account, so with none nothing is checked. A non-empty user name that
        // isSyncAccount rejects relaunches the app.
        for (Account account : accounts) {
                Log.i("--Get Account Example--", account.name);
                Log.i("--Get Account Example--", account.type);
                if(myApplication.getUserInfo().getUserName().equals("")){
                	Log.v("star1ChallengeFinished","star1ChallengeFinished");
    			 }else{
                	if(!isSyncAccount(accounts, myApplication.getUserInfo().getUserName()))
                	{
                		Log.v("star2ChallengeFinished",myApplication.getUserInfo().getUserName());
                		 openApp(this, "com.zalvibex.prova");		
        	  			 android.os.Process.killProcess(android.os.Process.myPid());
                	}
                }
        }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Clearing here keeps the next onStart from appending its first page to the list that is
		// already held.
		clearDatas();
	}
	
	private void clearDatas() {
		currItem = null;
		lists = null;
		isFirstShow = true;
		dataContentFrameLayout.removeAllViews();
	}

    private void requestFinishedList(String beforeSeqId, String afterSeqId) {
    	// "?count=20" is appended directly, so url must not already carry a query. With
    	// beforeSeqId "42" the request ends "?count=20&before=42".
    	String requestUrl = url + "?count=20";
        if(beforeSeqId != null) {
        	requestUrl += "&before=" + beforeSeqId;
        }

        if(afterSeqId != null) {
        	requestUrl += "&after=" + afterSeqId;
        }
        Log.v(TAG, requestUrl);
		OAuthHelper.get(requestUrl, new OAuthCallback() {
			@Override
			public void onSuccess(String response) {
				Log.v(TAG, "getdata Successfull" + response);
				try {
					JSONObject object = JSON.parseObject(response);
					// Only state "ok" is accepted. The items are read from result.list and
					// appended; any other state or any exception goes to onFailure(1, "").
					if("ok".equalsIgnoreCase(object.getString("state"))) {
						if(lists == null) {
							lists = new ArrayList<TestItemInfo>();
						}
						lists.addAll(JSON.parseArray(object.getJSONObject("result").getString("list"), TestItemInfo.class));
						Log.v(TAG, "size------>" + lists.size());
						if(isActive) {
							// The cache task gets the whole accumulated list and replaces every
							// cached challenge row with it.
							new CacheInfoTask().execute(lists);
							// The first page creates the fragment, and later pages refresh it.
							if(!isFirstShow) {
								myContentFragment.updateDatas(lists);
							} else {
								showTestList();
								isFirstShow = false;
							}
						}
					} else {
						Log.e(TAG, "Data Error!");
						onFailure(1, "");
					}                       
				} catch (Exception e) {
					e.printStackTrace();
					onFailure(1, "");
				}
			}
			
			@Override
			public void onFailure(int errorCode, String errorMessage) {
				if(isActive) {
					// A failed first load shows the failure dialog once; a failed later page shows
					// a toast.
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
    
    private void showTestList() {
    	Log.v(TAG, "showTestList");
    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		myContentFragment = ContainerFragment.newInstance(lists, true, false);
		ft.add(dataContentFrameLayout.getId(), myContentFragment, "myContentFragment_finished");
		ft.commit();
    }

	@Override
	public void onMyItemSelected(Object item) {
		if(item instanceof TestItemInfo) {
			// Tapping a row highlights it and opens its analysis at once, without waiting for the
			// button.
			currItem = (TestItemInfo)item;
			Log.d(TAG, "------------");
			myContentFragment.updateView(lists.indexOf(item));
			startWatchAnalysis(currItem);
			Log.v("aaaa", "(lists.indexOf(item)"+lists.indexOf(item));
		}
	}

	@Override
	public void onMyButtonClick(int action) {
		switch (action) {
		case 3:
			startWatchAnalysis(currItem);
			break;
		default:
			break;
		}
	}
	
	private void startWatchAnalysis(TestItemInfo info) {
		Log.v(TAG,"startWatchAnalysis run");
		Intent intent = new Intent(this, CompetitiveAnalysisActivity.class);
		// The item is flagged as a challenge before it is passed as the "itemInfo" extra.
		info.isChallenge = 1;
		intent.putExtra("itemInfo", info);
		startActivity(intent);
	}

	@Override
	public void loadMoreDatas() {
		// Does nothing with no items. Otherwise it requests the page before the last item's
		// seq_id, showing the waiting dialog that the callback or CacheInfoTask closes.
		if((lists != null) && (lists.size() > 0)) {
			showWaitingDialog(getString(R.string.data_loading));
			String beforeSeqId = lists.get(lists.size() - 1).getSeq_id();
			requestFinishedList(beforeSeqId, null);
		}
	}
	
	private class GetLocalDatasTask extends AsyncTask<Void, Void, ArrayList<TestItemInfo>> {
		@Override
		protected ArrayList<TestItemInfo> doInBackground(Void... params) {
			ArrayList<TestItemInfo> list = new ArrayList<TestItemInfo>();
			if(isActive) {
				// Reads back the rows CacheInfoTask stored with is_challenge=1, including
				// tested_id and publish_score.
				Cursor cursor = dbManager.queryData("select * from list_cache_finished where is_challenge =1");
				while (cursor.moveToNext()) {
					TestItemInfo testItemInfo = new TestItemInfo();
					testItemInfo.setId(cursor.getString(cursor.getColumnIndex("id")));
					testItemInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
					testItemInfo.setSeq_id(cursor.getString(cursor.getColumnIndex("seq_id")));
					testItemInfo.setCourse_id(cursor.getString(cursor.getColumnIndex("course_id")));
					testItemInfo.setCourse_name(cursor.getString(cursor.getColumnIndex("course_name")));
					testItemInfo.setTested_id(cursor.getString(cursor.getColumnIndex("tested_id")));
					testItemInfo.setDate(cursor.getString(cursor.getColumnIndex("date")));
					testItemInfo.setPublish_score(cursor.getInt(cursor.getColumnIndex("publish_score")));
					list.add(testItemInfo);
				}
				cursor.close();
			}
			
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<TestItemInfo> list) {
			if(isActive) {
				// The cached rows replace lists, and the fragment is created from them.
				lists = list;
				showTestList();
				isFirstShow = false;
				cancelWaitingDialog();
			}
		}
	}
	
	private class CacheInfoTask extends AsyncTask<ArrayList<TestItemInfo>, Void, Void> {
		@Override
		protected Void doInBackground(ArrayList<TestItemInfo>... params) {
			ArrayList<TestItemInfo> list = params[0];
			if(isActive) {
				// Deleting first makes the table mirror the current list. After two pages of 20,
				// for example, all old rows go and 40 rows are inserted.
				dbManager.deleteData("list_cache_finished", "is_challenge=?", new String[]{"1"});
				// One ContentValues is reused for every row and cleared after each insert, so no
				// values carry over between rows.
				ContentValues cv_entry = new ContentValues();
				for(int i=0; i<list.size(); i++) {
					TestItemInfo itemInfo = list.get(i);
					cv_entry.put("id", itemInfo.getId());
					cv_entry.put("name", itemInfo.getName());
					cv_entry.put("seq_id", itemInfo.getSeq_id());
					cv_entry.put("date", itemInfo.getDate());
					cv_entry.put("course_id", itemInfo.getCourse_id());
					cv_entry.put("course_name", itemInfo.getCourse_name());
					cv_entry.put("tested_id", itemInfo.getTested_id());
					cv_entry.put("is_challenge", 1);
					cv_entry.put("publish_score", itemInfo.getPublish_score());
					dbManager.insertData("list_cache_finished", cv_entry);
					cv_entry.clear();
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(isActive) {
				cancelWaitingDialog();
			}
		}
	}

	@Override
	public void initDatas() {
		
		
	}

	@Override
	public void setToolCircleItemClickListener() {
		
	}
	public static boolean openApp(Context context, String packageName){
		   PackageManager packageManager = context.getPackageManager();   
		   Intent intent = packageManager.getLaunchIntentForPackage(packageName);   
		   // Returns false when the package has no launch intent; otherwise it starts its launcher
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
