/*
 * Keeps the signed-in user's details for the whole process and hands this Application to AppConfig
 * when the process starts. The user is held in memory once set, or rebuilt lazily from the private
 * "user_info" preferences the first time it is asked for.
 */
package com.zalvibex.prova.application;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalvibex.learnmode.config.client.AppConfig;
import com.zalvibex.prova.model.UserInfo;

public class MyApplication extends Application{
	private static final String TAG = "MyApplication";

	public boolean initCheck = true;
	public boolean is_Login;	
	private UserInfo userInfo;
	
	
	
	/**
	 * Returns the cached user if one is held; otherwise reads six strings from "user_info" and
	 * builds a UserInfo. When nothing usable is stored it returns null and keeps the field null,
	 * so every later call reads the preferences again.
	 */
	public UserInfo getUserInfo() {
		if(userInfo == null){
			Log.d(TAG, "userInfo == null");
			SharedPreferences sp = getSharedPreferences("user_info", MODE_PRIVATE);

			String permission = sp.getString("permission", null);
			String profile = sp.getString("profile", null);
			String userName = sp.getString("userName", null);
			String fullName = sp.getString("fullName", null);
			String role = sp.getString("role", null);
			String image = sp.getString("image", null);
			
			// A user is built if at least one of userName, fullName or role is stored; permission,
			// profile and image alone are not enough.
			if(userName != null || fullName != null || role != null ){
				userInfo = new UserInfo();
				userInfo.setPermission(permission);
				userInfo.setProfile(profile);
				userInfo.setUserName(userName);
				userInfo.setFullName(fullName);
				userInfo.setRole(role);
				userInfo.setImage(image);
			}
		}
		
		return userInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
	
	/**
	 * Builds "userName / fullName", for example "amy / Amy Li"; a missing field prints as "null"
	 * through string concatenation, and no user gives "".
	 */
	public String getUserInfoString(){
		if(getUserInfo() != null)
			return (getUserInfo().getUserName() + " / " + getUserInfo().getFullName());
		else
			return "";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Runs when the process starts, before any activity.
		AppConfig.setApplicationContext(this);
	}
}
