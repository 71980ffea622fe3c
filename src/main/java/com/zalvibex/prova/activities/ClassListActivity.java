/*
 * Shows the signed-in user's list of classes. In offline mode the list comes from a cached JSON
 * file in app storage; otherwise it comes from an OAuth GET to the server. Either way it is shown
 * through a ContainerFragment placed in a frame layout. A successful online fetch parses
 * "result.list" into courseList and writes the raw reply to the cache file, and only then shows
 * the list. onResume relaunches the app and kills its process when a stored server address differs
 * from the current host, or when the user does not match the sync accounts. An enroll dialog posts
 * a course or pass ID on a worker thread and reports the reply in a prompt dialog that closes
 * itself.
 */
package com.zalvibex.prova.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.prova.R;
import com.zalvibex.prova.fragments.ContainerFragment;
import com.zalvibex.prova.globalparams.ApiData;
import com.zalvibex.prova.model.ClassItemInfo;
import com.zalvibex.prova.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;

/**
 * Implements the fragment's listener so that tapping a class in ContainerFragment calls back into
 * onMyItemSelected.
 */
public class ClassListActivity extends BaseActivity implements ContainerFragment.MyButtonActionListener {
	
	private static final String TAG = "CourseListActivity";
	
	private FrameLayout dataContentFrameLayout;
	
	private ImageView refreshButton;
	private TextView tv_information;
    private EditText inputID;
    /**
     * "0" means enroll by course ID and "1" by pass ID. The radio listener writes it on the main
     * thread, and the enroll worker thread reads it when building the request.
     */
    private String ID_Type = "0";
	
	/**
	 * Replaced as a whole by each successful parse, from either the server or the cache.
	 * showCourseList hands the current list to a new fragment.
	 */
	private ArrayList<ClassItemInfo> courseList = new ArrayList<ClassItemInfo>();
	
	private ClassItemInfo currCourseItem;
	
	private ContainerFragment myContentFragment;
	private ImageButton enrollClass;
	
	/**
	 * Created in onCreate on the main thread, so the enroll worker thread can post UI updates
	 * through it.
	 */
	Handler mHandler;
	
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_courselist);	
		mHandler = new Handler();
    	initViews();	
    }
    

    @Override
    protected void onStart() {
    	super.onStart();
    	// Shown on every start. Whichever load path finishes calls cancelWaitingDialog, but only
    	// while the activity is active.
    	showWaitingDialog(resources.getString(R.string.data_loading));
    	if(isOffLine){ 				//确认是否离线
    		tv_information.setBackgroundColor(resources.getColor(R.color.red));
    		tv_information.setText(myApplication.getUserInfoString() + resources.getString(R.string.common_offline));
    		// The offline path reads the file that CacheInfoTask wrote after the last successful
    		// online load.
    		new GetLocalDatasTask().execute();
    		
    	}else{
    		tv_information.setBackgroundColor(resources.getColor(R.color.bg_info));
    		tv_information.setText(myApplication.getUserInfoString());
			requestCourseList();
    	}
    }
    
    @Override
    protected void onResume() {
		super.onResume();
    	// 更换server
    	if(ApiData.hostUrl != null){
    		// The first line of server.txt is split on "=" and the second part is used as the
    		// host. For example, "host=X" gives ["host","X"]. If X differs from hostUrl, the app
    		// relaunches. An empty file makes readLine return null, String.valueOf turns that into
    		// "null", and the split gives one element, so nothing changes. A line without "="
    		// behaves the same way.
    		String filePath = getFilesDir()+"/server.txt";  
    		try {
    			
				File file = new File(filePath);  
				if(file.exists()){
					 BufferedReader br = new BufferedReader(new FileReader(getFilesDir()+"/server.txt"));   
					 String line=br.readLine();   
					 br.close();
					 String[] keyValue=String.valueOf(line).split("=");   
					 Log.v("@@ClassList", ApiData.hostUrl);
					 if (keyValue.length > 1 && !ApiData.hostUrl.equals(keyValue[1])){
						 ApiData.hostUrl = keyValue[1];
						 
					        // Relaunch is requested before the current process is killed.
					        // Reversing the order would leave nothing to start the launch intent.
					        openApp(this, "com.zalvibex.prova");
							android.os.Process.killProcess(android.os.Process.myPid()); 
					 }					
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}   
    	} else {
    		Log.v("##ClassList", "##ClassList");
    	
    	}

    	
    	// The check runs once per account, and each time it passes the whole array to
    	// isSyncAccount. With no accounts of this type, the loop body never runs and no restart
    	// happens.
    	final AccountManager manager = AccountManager.get(this);
		final Account[] accounts = manager.getAccountsByType("com.zalvibex.lms.sync");
		 
		 for ( Account account :accounts){
			 Log.i("--Get Account Example--", account.name);
			 Log.i("--Get Account Example--", account.type);
			  // An empty user name skips the comparison, so a user who is not logged in never
			  // triggers a restart.
			  if (myApplication.getUserInfo().getUserName().equals("")){  // 不做处理
				  Log.v("star1ClassList","star1ClassList");

			  } else  if (!isSyncAccount(accounts, myApplication.getUserInfo().getUserName())){	// 将loginAcount转为小写，判断是账号是否不一致重启
				  Log.v("star2ClassList", myApplication.getUserInfo().getUserName());
			        openApp(this, "com.zalvibex.prova");
					android.os.Process.killProcess(android.os.Process.myPid()); 
			
			  }		
		 }
    }


	/**
	 * Reads the cached class list off the main thread. It returns null when the cache file does
	 * not exist, which onPostExecute reports as a load failure.
	 */
	private class GetLocalDatasTask extends AsyncTask<Void, Void, String> {
    	
    	@Override
    	protected String doInBackground(Void... params) {
    		File fileName = new File(getFilesDir(), "class_list.json");
    		String _contentString=null;
    		if(fileName.exists()){
    			_contentString = FileUtils.readFile(fileName);
    		}
    		return _contentString;
    	}
    	
    	@Override
    	protected void onPostExecute(String result) {
    		// Results are dropped when the activity is no longer active, so no dialog is shown on
    		// a screen that has gone.
    		if(isActive){
    			if(result == null) {
        			// Checking failDialog first avoids opening a second failure dialog on top of
        			// one already showing.
        			if(failDialog == null)
        				showFailedDialog(getString(R.string.data_load_failed));
        		} else {
        			try {
        				JSONObject jsonObj = JSON.parseObject(result);
        				String state = jsonObj.getString("state");
        				// Expects the same shape as the server reply: state "ok" and result.list
        				// holding the array of classes.
        				if("ok".equalsIgnoreCase(state)) {
        					String listJson = jsonObj.getJSONObject("result").getString("list");
        					courseList = (ArrayList<ClassItemInfo>) JSON.parseArray(listJson, ClassItemInfo.class);
        	    			showCourseList();
        					
        				} else {
        					if(failDialog == null)
        						showFailedDialog(getString(R.string.data_load_failed));
        				}
        				
        			} catch (Exception e) {
        				// A parse or cast error shows the failure dialog without the failDialog
        				// check used by the other branches.
        				e.printStackTrace();
        				showFailedDialog(getString(R.string.data_load_failed));
        			}
        		}
        		
        		cancelWaitingDialog();
    		}
    	}
    }

    /**
     * Writes the raw server reply to class_list.json. It shows the list only after the write
     * finishes, so the display waits on disk I/O. The Boolean result is not checked.
     */
    private class CacheInfoTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			String _contentString = params[0];
			File fileName = new File(getFilesDir(), "class_list.json");
			return FileUtils.writeToFile(fileName.getAbsolutePath(), _contentString);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(isActive){
				cancelWaitingDialog();
				if(courseList != null) {
    				showCourseList();
    			}
			}
		}
    }
    
    private void requestCourseList(){
		// Every list request carries the query parameter res_type=test.
		String APIString = ApiData.getApiString(ClassListActivity.this, ApiData.COURSE_LIST)+"?res_type=test";
		Log.v(TAG,APIString);
		
		try {
			OAuthHelper.get(APIString, new OAuthCallback() {			
				@Override
				public void onSuccess(String result) {
					Log.v(TAG,"getdata Successfull"+result);
					try {
						// Parsing happens before the isActive check. Malformed JSON goes to
						// onFailure with code 1, and onFailure then checks isActive itself.
						JSONObject jsonObj = JSON.parseObject(result);
						
						if (isActive) {
							String state = jsonObj.getString("state");
							
							if("ok".equalsIgnoreCase(state)){				
								String listJson  = jsonObj.getJSONObject("result").getString("list");
								
								// The list is stored here, but it is displayed only after
								// CacheInfoTask has written the reply.
								courseList = (ArrayList<ClassItemInfo>) JSON.parseArray(listJson, ClassItemInfo.class);//核心语句
								
								// The whole reply is cached, not just the list, so
								// GetLocalDatasTask can parse the file exactly as this callback
								// parses the response.
								new CacheInfoTask().execute(result);
							} else {
								if(failDialog == null) 
									showFailedDialog(getString(R.string.data_load_failed));
								cancelWaitingDialog();
							}
				
						}
					} catch (Exception e) {
						e.printStackTrace();
						onFailure(1, "Data Error!");
					}
				}
				
				@Override
				public void onFailure(int errorCode, String failResult) {
					if(isActive){
						if(failDialog == null) 
							showFailedDialog(getString(R.string.data_load_failed));
						cancelWaitingDialog();
					}

				}
			});
		} catch (Exception e) {
		    // Any exception thrown while starting the request relaunches the app and kills the
		    // current process instead of showing an error.
		    openApp(this, "com.zalvibex.prova");
			android.os.Process.killProcess(android.os.Process.myPid()); 

		}
	}
    

    
    /**
     * Each call builds a new fragment from courseList and replaces whatever the frame currently
     * holds.
     */
    private void showCourseList(){
    	Log.v("CourseListActivity", "showTestList");
    	FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		myContentFragment = ContainerFragment.newInstance(courseList, false,false);
		
		ft.replace(dataContentFrameLayout.getId(), myContentFragment, "myContentFragment_finished");
		ft.commit();
	}

	@Override
	public void initDatas() {

	}

	@Override
	public void initViews() {
		dataContentFrameLayout = (FrameLayout)findViewById(R.id.framelayout_viwepager_content);
		tv_information = (TextView)findViewById(R.id.tv_information);
		refreshButton = (ImageView)findViewById(R.id.button_refresh);
		// Refresh finishes this activity and restarts it with the same intent, so onStart runs
		// again and reloads the list from the chosen source.
		refreshButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				startActivity(getIntent());	
			}
		});
		
		// Open enroll dialog
		// 点击enroll Button弹出dialog窗
		enrollClass = (ImageButton)findViewById(R.id.enrollButton);
		// Users with "student" permission do not see the enroll button. INVISIBLE keeps its layout
		// space, and the click listener is still attached.
		if (myApplication.getUserInfo().getPermission().equals("student") ){
			enrollClass.setVisibility(View.INVISIBLE);
		}
		enrollClass.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmEnroll();
			}
		});
		
		// This button acts as back: it finishes the activity without clearing any cached data.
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
	public void onMyItemSelected(Object object) {
		// Objects of any other type are ignored. A ClassItemInfo is stored as the current item and
		// opens the classroom.
		if(object instanceof ClassItemInfo){
			Log.v(TAG, "callback successfully");
			currCourseItem = (ClassItemInfo) object;
			enterClassroom(currCourseItem);
		}
		
	}

	@Override
	public void onMyButtonClick(int buttonId) {
		
	}

	@Override
	public void loadMoreDatas() {
		
	}

	@Override
	public void setToolCircleItemClickListener() {
		
	}
	
	/**
	 * confirm enroll:  
	 * 1. open dialog for user to choose input class ID type and input ID
	 * 2. send request button	 
	 */
	public void confirmEnroll() {
		// A new input dialog and prompt dialog are inflated on each call. The inputID field is
		// repointed to this dialog's EditText, which the worker thread reads later.
		final View alert_view = LayoutInflater.from(ClassListActivity.this).inflate(R.layout.enroll_confirm_dialog, null);
		final RadioGroup radioCodeType = (RadioGroup) alert_view.findViewById(R.id.radioCodeType);
		RadioButton radioCourseID = (RadioButton) alert_view.findViewById(R.id.radioCourseID);
		// Checked before the listener is attached, so this initial selection does not fire
		// onCheckedChanged.
		radioCourseID.setChecked(true);
		RadioButton radioPassID = (RadioButton) alert_view.findViewById(R.id.radioPassID);
		inputID = (EditText)alert_view.findViewById(R.id.editText);
		radioCodeType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId) {
					case R.id.radioCourseID:
						inputID.setHint(R.string.edittext_course_id_hint);
						ID_Type = "0"; // Enroll by course ID
						break;
					case R.id.radioPassID:
						inputID.setHint(R.string.edittext_pass_id_hint);
						ID_Type = "1"; // Enroll by pass ID
						break;
				}
			}			
		});
		Button confirm_enroll=(Button)alert_view.findViewById(R.id.confirm_enroll);
		final AlertDialog.Builder ad = new AlertDialog.Builder(ClassListActivity.this);
		final AlertDialog alertDialog=ad.create();
		alertDialog.setView(alert_view,0,0,0,0);
		//Display in-process behavior
		final View promptView = LayoutInflater.from(ClassListActivity.this).inflate( R.layout.enroll_dialog, null);
		final TextView textview=(TextView)promptView.findViewById(R.id.textview_alert_prompt);
		final AlertDialog.Builder builder
        = new AlertDialog.Builder(ClassListActivity.this);
		final AlertDialog promptDialog=builder.create();
		promptDialog.setView(promptView,0,0,0,0);

		confirm_enroll.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// The HTTP call runs on a separate thread because network access on the Android
				// main thread throws NetworkOnMainThreadException.
				Thread t = new Thread() { 
					public void run() {
						HttpClient client;
						client = new DefaultHttpClient();
						// Only the connection timeout is set, to 10 seconds. Reading the response
						// has no timeout here.
						HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);
						JSONObject json = new JSONObject();
						HttpPost post;
						try {
							String APIString = ApiData.getApiString(ClassListActivity.this, ApiData.VALIDATE_JOIN)+"?res_type=test";
							Log.v(TAG,APIString);
							post = new HttpPost(APIString);
							json.put("ID_Type", ID_Type);
							json.put("user ID", myApplication.getUserInfoString());
							json.put("Course ID", inputID.getText().toString());	
							Log.i("jason Object",json.toString());
							List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
							// The request body is one URL-encoded form field, "req", holding the
							// JSON text built above.
							nameValuePairs.add(new BasicNameValuePair("req", json.toString()));
							Log.e("mainToPost", "mainToPost" + nameValuePairs.toString());
							post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
							HttpResponse response = client.execute(post);
							if (response != null) {
								InputStream in = response.getEntity().getContent();
								// The reply is read into one string, and the checks below match
								// substrings of it.
								final String serverRespose = convertStreamToString(in);	
								Log.i("Read from server :", serverRespose);
								
								// The substrings are tested in this order and the first match
								// wins. A reply containing both "success" and "wait" counts as
								// success. A reply matching none of them gives the user no
								// feedback and leaves the input dialog open.
								if(serverRespose.contains("success")){
									Log.i(TAG, "I can analysis false  condition");
									// Reloads the list so the newly enrolled class appears. The
									// new fragment is shown once the reply has been cached.
									requestCourseList();
									if(alertDialog.isShowing())
										alertDialog.dismiss();
									// Text and dialog changes are posted to mHandler so they run
									// on the main thread.
									mHandler.post(new Runnable() {
										@Override 
										public void run() {				
										
											textview.setText(getResources().getString(R.string.enroll_success));
											promptDialog.show();
											// Created inside the posted runnable, so this Handler
											// is bound to the main thread. It dismisses the prompt
											// after 3000 ms.
											final Handler handler = new Handler();
											final Runnable runnable = new Runnable() {
										        @Override
										        public void run() {
										            if (promptDialog.isShowing())
														promptDialog.dismiss();
										        }
										    };
										    
										    // Removes the pending auto-dismiss when the prompt is
										    // closed by other means, so the timer cannot fire on a
										    // later showing of the same dialog.
										    promptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
										        @Override
										        public void onDismiss(DialogInterface dialog) {
										            handler.removeCallbacks(runnable);
										        }
										    });

										    handler.postDelayed(runnable, 3000);
										    // Called only if a list fragment exists. It hides the
										    // fragment's empty-list text now that a class has been
										    // added.
										    if (myContentFragment != null)
										    	myContentFragment.settv_noContentINVISIBLE();
		
										}
									});
			
								} else if (serverRespose.contains("wait")) {
									Log.i(TAG, "Wait for commit");
									if(alertDialog.isShowing())
										alertDialog.dismiss();
									mHandler.post(new Runnable() {
										@Override 
										public void run() {								
											textview.setText(getResources().getString(R.string.wait));
											promptDialog.show();
											final Handler handler = new Handler();
											final Runnable runnable = new Runnable() {
										        @Override
										        public void run() {
										            if (promptDialog.isShowing())
														promptDialog.dismiss();
										        }
										    };
										    
										    promptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
										        @Override
										        public void onDismiss(DialogInterface dialog) {
										            handler.removeCallbacks(runnable);
										        }
										    });
		
										    handler.postDelayed(runnable, 3000);	
										    
										}
									});																	
								} else if (serverRespose.contains("no match")) {
									Log.i(TAG, "no match");
									mHandler.post(new Runnable() {
										@Override 
										public void run() {		
											textview.setText(getResources().getString(R.string.no_course_id_fail));
											// The course-ID message is set first, then replaced
											// with the pass-ID message when ID_Type is "1".
											if(ID_Type.equals("1") ) {
											textview.setText(getResources().getString(R.string.no_pass_id_fail));
											}
											promptDialog.show();
											final Handler handler = new Handler();
											final Runnable runnable = new Runnable() {
										        @Override
										        public void run() {
										            if (promptDialog.isShowing())
														promptDialog.dismiss();
										        }
										    };
										    
										    promptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
										        @Override
										        public void onDismiss(DialogInterface dialog) {
										            handler.removeCallbacks(runnable);
										        }
										    });
		
										    handler.postDelayed(runnable, 3000);
										}
									});						
								} else if (serverRespose.contains("already enroll")) {
									Log.i(TAG, "already enroll");
									if(alertDialog.isShowing())
										alertDialog.dismiss();
									mHandler.post(new Runnable() {
										@Override 
										public void run() {	
											textview.setText(getResources().getString(R.string.already_enroll));
											promptDialog.show();
											final Handler handler = new Handler();
											final Runnable runnable = new Runnable() {
										        @Override
										        public void run() {
										            if (promptDialog.isShowing())
														promptDialog.dismiss();
										        }
										    };
										    
										    promptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
										        @Override
										        public void onDismiss(DialogInterface dialog) {
										            handler.removeCallbacks(runnable);
										        }
										    });
		
										    handler.postDelayed(runnable, 3000);
										}
									});						
								} else if (serverRespose.contains("unpublished")) {
									Log.i(TAG, "unpublished");
									mHandler.post(new Runnable() {
										@Override 
										public void run() {
											textview.setText(getResources().getString(R.string.no_course_id_fail));
											if(ID_Type.equals("1") ) {
											textview.setText(getResources().getString(R.string.no_pass_id_fail));
											}
											promptDialog.show();
											final Handler handler = new Handler();
											final Runnable runnable = new Runnable() {
										        @Override
										        public void run() {
										            if (promptDialog.isShowing())
														promptDialog.dismiss();
										        }
										    };
										    
										    promptDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
										        @Override
										        public void onDismiss(DialogInterface dialog) {
										            handler.removeCallbacks(runnable);
										        }
										    });
		
										    handler.postDelayed(runnable, 3000);
										}
									});							
								} 

								
							}
						} catch (Exception e) {
							// Connection and parse errors are only logged. The user gets no
							// prompt, and the input dialog stays as it was.
							e.printStackTrace();
							Log.d("Error","Cannot Estabilish Connection:" + e.getMessage());
						}
						
					}
				};
				t.start();
			}
		});
		
		alertDialog.show();
	}

	/**
	 * Joins lines without their line breaks. For example, "a\nb" becomes "ab". The stream is
	 * closed after reading, but an exception during reading skips the close.
	 */
	private String convertStreamToString(InputStream is)throws Exception {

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
	 * Passing the item as an intent extra requires ClassItemInfo to be Serializable or Parcelable.
	 * The caller's class name goes in "activityName".
	 */
	private void enterClassroom(ClassItemInfo info){
		Intent intent = new Intent(ClassListActivity.this, MyClassActivity.class);
		intent.putExtra("activityName", getClass().getName());
	    intent.putExtra("classinfo", info);
		startActivity(intent);
	}
	
	/**
	 * Returns false without starting anything when the package has no launch intent. setFlags
	 * replaces any flags the launch intent already had.
	 */
	public static boolean openApp(Context context, String packageName) {
	    PackageManager manager = context.getPackageManager();
	    Intent launchIntent = manager.getLaunchIntentForPackage(packageName);
	    if (launchIntent == null) return false;
	    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);//如果intent在栈顶的实例存在，考虑复用intent
	    context.startActivity(launchIntent);
	    return true;
	}
}
