/*
 * Handles an incoming intent that may carry one of two string extras: when Wi-Fi is up it signs in
 * through OAuthHelper, fetches the user's profile, stores it in myApplication and
 * SharedPreferences, then forwards the extra to CompetitiveAnalysisActivity or
 * ExamDownloadActivity and finishes. Any failure along that path falls back to the user info
 * already held in myApplication, or shows a failure dialog when there is none. Separately,
 * onResume compares ApiData.hostUrl with server.txt and the signed-in user with the sync accounts.
 * On a mismatch it relaunches the app and ends the current process.
 */
package com.zalvibex.prova.activities;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.prova.R;
import com.zalvibex.prova.globalparams.ApiData;
import com.zalvibex.prova.model.BaseModel;
import com.zalvibex.prova.model.UserInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class IntentReceiverActivity extends BaseActivity{
	
	private final static String TAG = "IntentReceiverActivity";
	/**
	 * Both extras are read once in onCreate and stay null when the intent lacks them;
	 * jumpToNextActivity checks learnmodeParmas first.
	 */
	private String learnmodeParmas = null;
	private String curriboxParmas = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download);
		Intent intent = getIntent();
		learnmodeParmas = intent.getStringExtra("com.htc.learnmode.extra.action_attach_url");
		curriboxParmas = intent.getStringExtra("com.zalvibex.extra.curribox");
		// Without Wi-Fi no login is attempted at all; only the base class confirm dialog is shown.
		if (isWifiConnected()) {
			OAuthHelper.loginForAuthentication(this, new OAuthCallback() {
				@Override
				public void onSuccess(String result) {
					// The user info request is made only after the OAuth login has succeeded, so
					// the GET goes out with a signed-in session.
					requestUserInfo();
				}
				
				@Override
				public void onFailure(int code, String message) {
					loginWithoutNetwork();
				}
			});
		} else
			showConfirmDialog(resources.getString(R.string.tips),resources.getString(R.string.wifi_not_connect));
	}

	@Override
	public void initViews() {
		
	}

	@Override
	public void initDatas() {

	}

	@Override
	public void onMyItemSelected(Object obj) {

	}

	@Override
	public void setToolCircleItemClickListener() {
	}
	private void requestUserInfo() {
		String url = ApiData.getApiString(this, ApiData.LOGIN);
		Log.v(TAG, "login_url:" + url);
		OAuthHelper.get(url, new OAuthCallback() {

			@Override
			public void onSuccess(String responseBody) {
				// The callback can arrive after the activity is gone; isAlive stops it from
				// touching state or starting activities then.
				if (isAlive) {
					BaseModel reply;
					try {
						reply = JSON.parseObject(responseBody,
								BaseModel.class);
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "data formatting error");
						loginWithoutNetwork();
						return;
					}
					// Only a state of "ok", compared ignoring case, leads to parsing the result;
					// any other state takes the offline fallback.
					if ("ok".equalsIgnoreCase(reply.getState())) {
						String content = reply.getResult();
						try {
							UserInfo info = JSON.parseObject(content,
									UserInfo.class);
							// The user info is set on myApplication before navigating, so a later
							// loginWithoutNetwork call finds it and can continue offline.
							myApplication.setUserInfo(info);
							saveUserInfo(info);
							jumpToNextActivity();
						} catch (Exception e) {
							e.printStackTrace();
							Log.e(TAG, "data formatting error");
							loginWithoutNetwork();
						}
					} else {
						loginWithoutNetwork();
					}
				}
			}

			@Override
			public void onFailure(int code, String message) {
				if (isAlive) {
					loginWithoutNetwork();
				}
			}
		});
	}
	/**
	 * Falls back to the in-memory user from an earlier successful login; with none, the user only
	 * sees the failure dialog and stays here.
	 */
	private void loginWithoutNetwork() {
		if (myApplication.getUserInfo() == null) {
			showFailedDialog(getString(R.string.login_fail));
		} else {
			jumpToNextActivity();
			Log.v(TAG, "offline loginWithoutNetwork");
		}
	}
    /**
     * Persists six profile fields under the "user_info" preferences; commit writes synchronously
     * before the jump that follows.
     */
    private void saveUserInfo(UserInfo info) {
        SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("permission", info.getPermission());
        editor.putString("profile", info.getProfile());
        editor.putString("userName", info.getUserName());
        editor.putString("fullName", info.getFullName());
        editor.putString("role", info.getRole());
        editor.putString("image", info.getImage());
        editor.commit();
    }
	/**
	 * learnmodeParmas wins when both extras are set; when neither is set, no activity is started
	 * and this one just finishes.
	 */
	private void jumpToNextActivity(){
        if (learnmodeParmas!=null) {
			Log.v(TAG, "com.htc.learnmode.extra.action_attach_url:"+learnmodeParmas);
        	Intent intent = new Intent(this,CompetitiveAnalysisActivity.class);
        	intent.putExtra("com.htc.learnmode.extra.action_attach_url", learnmodeParmas);
        	startActivity(intent);
		}else if (curriboxParmas!=null) {
			Log.v(TAG, "com.zalvibex.extra.curribox:"+curriboxParmas);
			Intent intent = new Intent(this,ExamDownloadActivity.class);
			// ExamDownloadActivity receives the value wrapped in a one-element String array under
			// "dataInfo".
			intent.putExtra("dataInfo",new String[]{curriboxParmas});
			startActivity(intent);
		}
        finish();
	}
	@Override
	protected void onResume() {
		super.onResume();

		// The first line of server.txt is split on "="; for "host=abc" the pieces are
		// ["host","abc"] and "abc" is compared with hostUrl. A line with no "=" or an empty file
		// (readLine null becomes "null") gives one piece and is skipped.
		if (ApiData.hostUrl!=null) {		
			try {
				File serverFile = new File(getFilesDir()+ "/server.txt");
				if (serverFile.exists()) {
					BufferedReader input = new BufferedReader(
							new FileReader(getFilesDir()
									+ "/server.txt"));
					String[] serverLine = String.valueOf(input.readLine()).split("=");
					input.close();
					Log.v("@@IntentReceiver", ApiData.hostUrl+"");
					// restart the app when the configured host differs
					if (serverLine.length > 1 && !ApiData.hostUrl.equals(serverLine[1])) {
						// hostUrl is updated before the relaunch, then this process is killed so
						// the app starts fresh.
						ApiData.hostUrl = serverLine[1];
						openApp(this, "com.zalvibex.prova");
						android.os.Process.killProcess(android.os.Process.myPid());
					}
				}
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				
			}catch (IOException e) {
				e.printStackTrace();

			}
		}else{
			Log.v("##IntentReceiver", "##IntentReceiver");
		}
			
		// With no sync accounts the loop body never runs. Otherwise, each pass checks the
		// signed-in user against the whole accounts array, relaunching when isSyncAccount returns
		// false.
		android.accounts.Account[] accounts = AccountManager.get(this).getAccountsByType("com.zalvibex.lms.sync");
		for (android.accounts.Account account : accounts) {
			Log.i("--Get Account Example--", account.name);
			Log.i("--Get Account Example--", account.type);
			
			if (myApplication.getUserInfo() == null || myApplication.getUserInfo().getUserName().equals("")) {
				Log.v("star1IntentReceiver", "star1IntentReceiver");
			}else{
				if (isSyncAccount(accounts, myApplication.getUserInfo().getUserName())) {
				} else {
					Log.v("star2IntentReceiver", myApplication.getUserInfo().getUserName());
					openApp(this, "com.zalvibex.prova");
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}
		}

	}
	/**
	 * Returns false when the package has no launch intent; setFlags replaces any flags already on
	 * that intent with FLAG_ACTIVITY_SINGLE_TOP alone.
	 */
	public static boolean openApp(Context context, String packagename) {
	    PackageManager packageManager = context.getPackageManager();
	    // 这里的packname参数就是要打开应用的包名
	    Intent intent = packageManager.getLaunchIntentForPackage(packagename);
	    if (intent == null) {
	        return false;
	    } else {
	        intent.addCategory(Intent.CATEGORY_LAUNCHER);
	        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        context.startActivity(intent);
	        return true;
	    }
	}

}
