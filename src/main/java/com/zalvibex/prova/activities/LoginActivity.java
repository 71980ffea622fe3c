/*
 * Shows a blinking status label and the version, records in myApplication.is_Login whether exactly
 * one sync account exists, then signs in through OAuthHelper when Wi-Fi is connected. After
 * sign-in it fetches user info, first switching ApiData.hostUrl and rebuilding the URL if
 * server.txt names a different host. It then caches the result in myApplication and
 * SharedPreferences and opens HomeActivity. Any failure falls back to cached user info in offline
 * mode, or to a failure dialog when none exists. Without Wi-Fi, a dialog lets the user open Wi-Fi
 * settings or continue offline.
 */
package com.zalvibex.prova.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.prova.R;
import com.zalvibex.prova.globalparams.ApiData;
import com.zalvibex.prova.model.BaseModel;
import com.zalvibex.prova.model.UserInfo;
import com.zalvibex.prova.utils.CommonUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class LoginActivity extends BaseActivity {
	private final static String TAG = "LoginActivity";

	private TextView tv_loginStatus, tv_version;
	private AccountManager mAccountManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		// initViews must run before initDatas, which writes into tv_version assigned there.
		initViews();

		initDatas();
		OAuthHelper.isDebugable = false;// 此处用以控制sdk调试
		if (isWifiConnected()) {
			mAccountManager = AccountManager.get(this);
			Account[] accounts = mAccountManager.getAccountsByType("com.zalvibex.lms.sync");
			// is_Login is true only for exactly one account; zero or several accounts give false.
			if (accounts.length==1) {
				myApplication.is_Login = true;
			}else{
				myApplication.is_Login = false;
			}
			OAuthHelper.loginForAuthentication(this, new OAuthCallback() {

				@Override
				public void onSuccess(String result) {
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
	public void showConfirmDialog(String title, String msg) {
		// The null check keeps a second dialog from opening while one is shown; both buttons clear
		// the field so it can be shown again.
		if (null == confirmDialog) {
			confirmDialog = new AlertDialog.Builder(LoginActivity.this).setTitle(title).setMessage(msg)
					.setPositiveButton(getResources().getString(R.string.alert_confirm), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							confirmDialog = null;
							// Opening Wi-Fi settings does not retry the login from here.
							Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
							startActivity(intent);
						}
					}).setNegativeButton(getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							loginWithoutNetwork();
							confirmDialog = null;
						}
					}).create();
			// The dialog can only be closed through its buttons, forcing a choice between settings
			// and offline mode.
			confirmDialog.setCanceledOnTouchOutside(false);
			confirmDialog.setCancelable(false);
			confirmDialog.show();
		}
	}
	
	@Override
	public void onBackPressed() {
		// After the default back handling the whole process is killed, not just this activity.
		super.onBackPressed();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * 控件初始化
	 */
	@Override
	public void initViews() {
		myApplication.initCheck = true;
		tv_loginStatus = (TextView) findViewById(R.id.tv_login_status);
		tv_loginStatus.startAnimation(AnimationUtils.loadAnimation(this, R.anim.button_blink));
		tv_version = (TextView) findViewById(R.id.tv_version);
	}

	/**
	 * 数据初始化
	 */
	@Override
	public void initDatas() {
		tv_version.setText(getString(R.string.version_name) + CommonUtils.getAppInfo(getApplicationContext()));
	}

	@Override
	public void onMyItemSelected(Object obj) {

	}

	@Override
	public void setToolCircleItemClickListener() {
	}

	private void requestUserInfo() {
		
		String url = ApiData.getApiString(this, ApiData.LOGIN);
		// Same server.txt parsing as in IntentReceiverActivity, but a differing host only rebuilds
		// the login URL here, with no restart.
		if (ApiData.hostUrl!=null) {		
			try {
				File serverFile = new File(getFilesDir()+ "/server.txt");
				if (serverFile.exists()) {
					BufferedReader input = new BufferedReader(
							new FileReader(getFilesDir()
									+ "/server.txt"));
					String[] serverLine = String.valueOf(input.readLine()).split("=");
					input.close();

					Log.v("@@ExamPdf", ApiData.hostUrl+"");

					// rebuild the url when the configured host differs
					if (serverLine.length > 1 && !ApiData.hostUrl.equals(serverLine[1])) {
						ApiData.hostUrl = serverLine[1];
						url = ApiData.getApiString(this, ApiData.LOGIN);
					}
				}
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
				
			}catch (IOException e) {
				e.printStackTrace();
			}
		}else{
			Log.v("##ExamPdf", "##ExamPdf");
		}
		
		Log.v(TAG, "login_url:" + url);
		
		OAuthHelper.get(url, new OAuthCallback() {
			@Override
			public void onSuccess(String responseBody) {
				if (isAlive) {
					BaseModel reply;
					try {
						Log.e(TAG, "data formatting error@@" + responseBody);
						reply = JSON.parseObject(responseBody, BaseModel.class);
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "data formatting error" + responseBody);
						loginWithoutNetwork();
						return;
					}
					// Only a state of "ok", ignoring case, is treated as success; anything else
					// goes to the offline fallback.
					if ("ok".equalsIgnoreCase(reply.getState())) {
						String content = reply.getResult();
						try {
							UserInfo info = JSON.parseObject(content, UserInfo.class);
							// Setting the user on myApplication first lets later offline logins
							// reuse it.
							myApplication.setUserInfo(info);
							saveUserInfo(info);
							jump(HomeActivity.class);
							// finish() after the jump keeps Back from HomeActivity from returning
							// to this screen.
							finish();
							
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
	 * Continues offline with the cached in-memory user and a toast; with no cached user the
	 * failure dialog is shown instead.
	 */
	private void loginWithoutNetwork() {
		if (myApplication.getUserInfo() == null) {
			showFailedDialog(getString(R.string.login_fail));
		} else {
			Log.v(TAG, "offline loginWithoutNetwork");
			showShortToast("Offline Mode");
			jump(HomeActivity.class);
			finish();
		}
	}

    /**
     * Writes the same six "user_info" fields as IntentReceiverActivity, so either entry point
     * leaves identical stored data.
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
}
