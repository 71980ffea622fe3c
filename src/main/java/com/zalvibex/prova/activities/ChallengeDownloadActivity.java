/*
 * Resolves a challenge question set into a local exam and opens it in ExamSingleActivity. onCreate
 * sends an authenticated GET to the "url" extra; the response's test_id is checked to be numeric
 * and recorded in testItemInfo. A background task then looks the id up in the exam_info table: a
 * stored row opens the exam at once, and no row starts ExamDownloadTask with a progress dialog,
 * which opens the exam when it finishes. isAlive is cleared in onDestroy, and every asynchronous
 * callback checks it before touching the UI. onResume applies the same host and sync-account
 * restart checks as the condition screen.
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
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.prova.R;
import com.zalvibex.prova.globalparams.ApiData;
import com.zalvibex.prova.interfaces.ExamDownloadHandler;
import com.zalvibex.prova.model.TestInfo;
import com.zalvibex.prova.model.TestItemInfo;
import com.zalvibex.prova.utils.ExamDownloadTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class ChallengeDownloadActivity extends BaseActivity {

	private static final String TAG = "ChallDownloadActivity";

	private String testId;

	private TestItemInfo testItemInfo;

	/**
	 * Forwarded unchanged as the "activityName" extra to the exam screen.
	 */
	private String preActivity;

	private String userName;

	/**
	 * True from onCreate until onDestroy; network, database and download callbacks do nothing once
	 * it is false.
	 */
	private boolean isAlive;
	
	/**
	 * Only assigned here, so the exam screen always receives 1 as "is_challenge".
	 */
	private int isChallenge = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);

		Intent intent = getIntent();
		String url = intent.getStringExtra("url");
		Log.v(TAG,""+url);
		testItemInfo = new TestItemInfo();
		isAlive = true;
		preActivity = intent.getStringExtra("activityName");
		userName = myApplication.getUserInfo().getUserName();
		showWaitingDialog(getResources().getString(R.string.data_loading));
		// When the extra is absent no request is made, and the waiting dialog stays open.
		if(url != null){
			requestQuestionItemInfo(url);
		}
	}

	@Override
	public void initDatas() {
		
	}

	@Override
	public void initViews() {
		
	}

	@Override
	public void onMyItemSelected(Object item) {
		
	}

	
	@Override
	protected void onResume() {
		super.onResume();
	    String[] parts ;
	    // Restart the app when server.txt names a different host than the current one
	    if(ApiData.hostUrl!=null)
	    {
	    	try {
				File file = new File(getFilesDir()+"/server.txt");
				if(file.exists())
				{
			    	BufferedReader br = new BufferedReader (new FileReader(getFilesDir()+"/server.txt")); 
					// A null first line becomes "null" and yields a single part, so no restart
					// follows; "a=b=c" gives host "b".
					parts = String.valueOf(br.readLine()).split("=");
					br.close();
					Log.v("@@ChallengeDownload",ApiData.hostUrl);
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

	    }else{
	    	Log.v("##ChallengeDownload","##ChallengeDownload");
	    }
	  // Restart when the logged-in user differs from the system sync account
	  Account[] accounts = AccountManager.get(this).getAccountsByType("com.zalvibex.lms.sync");    
	  // With no accounts of this type the loop body never runs, so this restart check is skipped.
	  for (Account account : accounts) {    
		    Log.i("--Get Account Example--", account.name);    
		    Log.i("--Get Account Example--", account.type);
	        if (myApplication.getUserInfo().getUserName().equals("")) {
		      	    Log.v("star1ChallengeDownload","star1ChallengeDownload");
		          }
		          else{
		              if(!isSyncAccount(accounts, myApplication.getUserInfo().getUserName()))
		              {
		            	   Log.v("star2ChallengeDownload",myApplication.getUserInfo().getUserName());
		            	   openApp(this, "com.zalvibex.prova");
		            	   android.os.Process.killProcess(android.os.Process.myPid());
		              }
		          }
			}
	}

		private void requestQuestionItemInfo(String url) {
		if (url!=null) {
			Log.v(TAG,url);
			OAuthHelper.get(url,
					new OAuthCallback() {
						@Override
						public void onSuccess(String content) {
							Log.v(TAG,"requestQuestionItemInfo Successful\n" + content);

							try {
								JSONObject object = JSON.parseObject(content);
								// A response arriving after onDestroy is parsed but otherwise
								// ignored.
								if (isAlive) {
									if ("ok".equalsIgnoreCase(object
											.getString("state"))) {
										JSONObject result = object.getJSONObject("result");
										testId = result.getString("test_id");
										// exam ids are numeric; anything else is treated as a failed response
										Long.parseLong(testId);
										testItemInfo.setId(testId);
										// Marks the item as both a challenge and question-based
										// before it is used for the lookup or download.
										testItemInfo.isChallenge= 1;
										testItemInfo.is_question_base = 1;
										// The database lookup runs off the main thread, and its
										// result comes back in onPostExecute.
										new QueryDBTask().execute(testId);			
									} else {
										cancelWaitingDialog();
										showFailedDialog(getResources().getString(R.string.no_test));
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								onFailure(1, "");
							}
						}

						@Override
						public void onFailure(int code, String message) {
							Log.e(TAG, "requestTestInfo Failure");
							if (isAlive) {
							 showFailedDialog(getResources().getString(R.string.download_failed));
							 cancelWaitingDialog();
							}
						}
					});
		}
	}

	private class QueryDBTask extends AsyncTask<String, Void, TestInfo> {

		@Override
		protected TestInfo doInBackground(String... testIds) {
			// The id is already known to be numeric, so the concatenated SQL holds only digits,
			// for example "select * from exam_info where exam_id=42".
			long examId = Long.parseLong(testIds[0]);
			Cursor cursor = dbManager
					.queryData("select * from exam_info where exam_id=" + examId);

			TestInfo testInfo = new TestInfo();

			// A null result tells onPostExecute that no local copy exists and the exam must be
			// downloaded.
			if (cursor.getCount() <= 0) {
					cursor.close();
					testInfo = null;
			}else{
				// Each row overwrites the same object, so with several matches the last row wins.
				// The numeric columns are read as strings and parsed with Integer.valueOf.
				while (cursor.moveToNext()) {
					testInfo.setExam_id(cursor.getString(cursor.getColumnIndex("exam_id")));
					testInfo.setExam_name(cursor.getString(cursor.getColumnIndex("exam_name")));
					testInfo.setSize(cursor.getString(cursor.getColumnIndex("size")));
					testInfo.setLastmodify(cursor.getString(cursor.getColumnIndex("lastmodify")));
					testInfo.setLink(cursor.getString(cursor.getColumnIndex("link")));
					testInfo.setTime(Integer.valueOf(cursor.getString(cursor.getColumnIndex("time"))));
					testInfo.setIs_pdf(Integer.valueOf(cursor.getString(cursor.getColumnIndex("is_pdf"))));
					testInfo.setExpire(Integer.valueOf(cursor.getString(cursor.getColumnIndex("expire"))));
					testInfo.setPublish_score(Integer.valueOf(cursor.getString(cursor.getColumnIndex("publish_score"))));

				}
				cursor.close();
			}
			return testInfo;
		}

		@Override
		protected void onPostExecute(TestInfo testInfo) {
			// Runs on the main thread and checks isAlive, because the activity may have been
			// destroyed during the query.
			if (isAlive) {
				if (testInfo == null) {
					downloadExam();
				} else {
					goToNextActivity(testInfo);
					Log.v(TAG, "goToNextActivity");
				}
			}
		}
	}

	private void downloadExam(){
		showProgressDialog();
		new ExamDownloadTask(getApplicationContext(), testItemInfo,
				new ExamDownloadHandler() {
					@Override
					public void onUpdateProgress(int bytesWritten, int totalSize) {
						super.onUpdateProgress(bytesWritten, totalSize);
						// Converts bytes to a percentage: 512 of 2048 bytes gives 25.
						progressDialog.setProgress(bytesWritten * 100 / totalSize);
					}

					@Override
					public void onSuccess(TestInfo testInfo) {
						super.onSuccess(testInfo);
						Log.d(TAG,"Download Successfully");
						if (isAlive) {
							cancelProgressDialog();
							cancelWaitingDialog();
							// The exam is opened only after both dialogs are closed, and this
							// screen then finishes.
							goToNextActivity(testInfo);
						}
					}

					@Override
					public void onFailure() {
						super.onFailure();
						if (isAlive) {
							cancelProgressDialog();
							showFailedDialog(getResources().getString(R.string.download_failed));
						}
					}
				}).downloadExamData();
	}

	private void goToNextActivity(TestInfo testInfo) {

		// Forwards the caller name, the user name captured in onCreate, the exam record and the
		// challenge flag.
		Intent intent = new Intent(ChallengeDownloadActivity.this,
				ExamSingleActivity.class);

		intent.putExtra("activityName", preActivity);
		intent.putExtra("userName", userName);
		intent.putExtra("dataInfo", testInfo);
		intent.putExtra("is_challenge", isChallenge);
		startActivity(intent);
		// Finishing here keeps the download screen out of the back stack.
		ChallengeDownloadActivity.this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared after super.onDestroy, so callbacks still pending see false and skip their UI
		// work.
		isAlive = false;
	}

	@Override
	public void setToolCircleItemClickListener() {
		
	}

	/**
	 * Same launcher helper as the condition screen: returns false with no launch intent, otherwise
	 * starts it with only SINGLE_TOP set.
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
