/*
 * Loads a challenge search condition from the URL passed in the launching intent and lets the user
 * run a search against it. onCreate builds the views and, on Wi-Fi only, sends an authenticated
 * GET whose success handler stores the condition URL and filter list and only then wires the send
 * button. A click builds a query URL from the first filter and the typed text, then opens an exam
 * list or a download screen depending on the "type" extra. onResume compares the host in
 * server.txt and the system sync accounts with the current state, and relaunches the app and kills
 * the process on a mismatch.
 */
package com.zalvibex.prova.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.prova.R;
import com.zalvibex.prova.globalparams.ApiData;
import com.zalvibex.prova.model.ChallengeCondition;
import com.zalvibex.prova.model.ChallengeConditonFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class ChallengeConditionActivity  extends BaseActivity{
private static final String TAG = "ChallengeConditionAty";
  
  private TextView tv_information;
  private Button button_send;
  private EditText editText;
  private String parameter;
  /**
   * Set from the intent extras; the value "test" or "question" selects the screen opened by a
   * search.
   */
  private String type;
  private String typeName;
  /**
   * Replaced wholesale by the server's filter list; only element 0 is used to build the query.
   */
  private ArrayList<ChallengeConditonFilter> filters = new ArrayList<ChallengeConditonFilter>();
  private ArrayList<String> nameList = new ArrayList<String>();
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_challenge_condition);
    initViews();
    // Without Wi-Fi no request is sent, so registListener never runs and the send button has no
    // click handler.
    if(isWifiConnected())
    {
    	showWaitingDialog(getString(R.string.data_loading));
    	getChallengeTestCondition();
    }

    else
    {
    	showFailedDialog(getResources().getString(R.string.data_load_failed));
    }
  }


@Override
protected void onStart() {
	super.onStart();
	// isOffLine comes from the base class; offline mode shows a red banner with an offline suffix
	// after the user info.
	if(isOffLine){
		tv_information.setBackgroundColor(resources.getColor(R.color.red));
		tv_information.setText(myApplication.getUserInfoString()+resources.getString(R.string.common_offline));
	}else{
		tv_information.setBackgroundColor(resources.getColor(R.color.bg_info));
		tv_information.setText(myApplication.getUserInfoString());
	}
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
				// String.valueOf turns a null first line into "null", which splits into one part,
				// so the length check below skips it. For "a=b=c", parts[1] is "b".
				parts = String.valueOf(br.readLine()).split("=");
				br.close();
				Log.v("@@@ChallengeCondition",ApiData.hostUrl);
		    	if(parts.length > 1 && !ApiData.hostUrl.equals(parts[1]))
		    	{
		    		ApiData.hostUrl = parts[1];
				     // The launcher intent is started before the process is killed, so the app
				     // comes back with a fresh process.
				     openApp(this, "com.zalvibex.prova");
				     android.os.Process.killProcess(android.os.Process.myPid());
		    	}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}	

    }
    else{
    	Log.v("##ChallengeCondition","##ChallengeCondition");
    }
 // Restart when the logged-in user differs from the system sync account
 Account[] accounts = AccountManager.get(this).getAccountsByType("com.zalvibex.lms.sync");    
 // The check does not depend on the loop variable; with no accounts of this type the body never
 // runs and no restart can happen.
 for (Account account : accounts) {    
	    Log.i("--Get Account Example--", account.name);    
	    Log.i("--Get Account Example--", account.type);
        // An empty user name skips the account comparison.
        if (myApplication.getUserInfo().getUserName().equals("")) {
      	    Log.v("star1ChallengeCondition","startChallengeCondition");
          }
          else{
              if(!isSyncAccount(accounts, myApplication.getUserInfo().getUserName()))
              {
            	   Log.v("star2ChallengeCondition",myApplication.getUserInfo().getUserName());
            	   openApp(this, "com.zalvibex.prova");
            	   android.os.Process.killProcess(android.os.Process.myPid());
              }
          }
	}
}

@Override
  public void initDatas() {
	
  }

  /**
   * Fills parameter, type and typeName from the extras and returns the "url" extra, the endpoint
   * for the condition request.
   */
  private String getIntentDatas()
  {
	  Intent intent = getIntent();
	  Bundle bundle = intent.getExtras();
	  parameter = bundle.getString("parameter");
	  type = bundle.getString("type");
	  typeName =  bundle.getString("name");
	  return bundle.getString("url");
  }

  private String conditionUrl;
  private void getChallengeTestCondition(){
	  String url = getIntentDatas();
	  Log.d(TAG, url);
      OAuthHelper.get(url, new OAuthCallback() {
      @Override

      public void onSuccess(String responseBody) {
        try {
          Log.d(TAG, responseBody);
          JSONObject jsonObject = JSON.parseObject(responseBody);
          // A state other than "ok", or any parse exception below, falls into onFailure, so every
          // failure shows the same dialog.
          if ("ok".equalsIgnoreCase(jsonObject.getString("state"))) {
            ChallengeCondition condition = JSON.parseObject(jsonObject.getString("result"),
                ChallengeCondition.class);
            conditionUrl = condition.getUrl();
          	filters = condition.getFilter();
            for (int i = 0;i<filters.size();i++) {
            	String  name = filters.get(i).getName();
            	nameList.add(name);
            }
            // The listener is wired only here, so conditionUrl and filters are always set before a
            // search can run.
            registListener();
            cancelWaitingDialog();
          } else {
            onFailure(1, "");
          }
        } catch (Exception e) {
          onFailure(1, "");
        }
      }

      @Override
      public void onFailure(int code, String message) {
          showFailedDialog(getResources().getString(R.string.data_load_failed));
          cancelWaitingDialog();
      }
    });
  }
  

  private void registListener(){
 
	  button_send.setOnClickListener(new View.OnClickListener() {	
		@Override
		public void onClick(View v) {
			// Offline mode blocks the search with an alert instead of sending a request.
			if(!isOffLine){
			showSearchResult();
			}else{
				showAlertDialog(resources.getString(R.string.common_useless_search));
			}
		}
	});
  }

  private void showSearchResult() {
	String searchText = editText.getText().toString().trim();
	String encodedText = "";
	// The text is trimmed first, so input of only spaces also just shows the hint toast.
	if(searchText.equals(""))
	{
	   showShortToast(getResources().getString(R.string.search_hint));  
	}
	else
	{
		try {
			// Form encoding: "a b" becomes "a+b".
			encodedText = URLEncoder.encode(searchText, "utf-8");
			Log.d(TAG, encodedText);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    // With conditionUrl "…/cond", a first-filter parameter "kw" and text "a b", this yields
	    // "…/cond?kw=a+b".
	    String url = conditionUrl+"?"+filters.get(0).getParameter()+"="+encodedText;
	    Log.d(TAG, url);
		// The comparison ignores case; a type other than "test" or "question" opens nothing.
		if(type.equalsIgnoreCase("test"))
	 	jumpToActivity(ChallengeExamListActivity.class, url,false);
		else if(type.equalsIgnoreCase("question")){
			jumpToActivity(ChallengeDownloadActivity.class, url);
		}
	}
}
  
  /**
   * Puts the URL and the isChallengeExam flag in the extras; the two-argument overload below
   * passes only the URL.
   */
  private void jumpToActivity(Class<?> jump,String url,boolean isChallengeExam) {
		Intent intent = new Intent(this, jump);
        intent.putExtra("url", url);
        intent.putExtra("isChallengeExam",isChallengeExam);
        startActivity(intent);
	}
  private void jumpToActivity(Class<?> jump,String url) {
		Intent intent = new Intent(this, jump);
      intent.putExtra("url", url);
      startActivity(intent);
	}
  @Override
  public void initViews() {
	  tv_information = (TextView)findViewById(R.id.tv_information);
	  button_send = (Button)findViewById(R.id.btn_send);
	  editText = (EditText)findViewById(R.id.editText);
	  // toolboxButton is inherited from the base class and is turned into a back button that
	  // closes this screen.
	  toolboxButton = (ImageButton) findViewById(R.id.button_canvas_toolbox_switch);
	  toolboxButton.setImageResource(R.drawable.click_back_toolbutton);
	  toolboxButton.setOnClickListener(new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			finish();
		}
	});
  }

  @Override
  public void onMyItemSelected(Object item) {
		
	}

@Override
protected void onStop() {
	super.onStop();
}


@Override
public void setToolCircleItemClickListener() {
	
}

/**
 * Returns false when the package has no launch intent. setFlags replaces the flags that intent
 * carried, leaving only SINGLE_TOP.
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
