/*
 * Shows statistics for one test: the overall score summary, a per-dimension ranking table and the
 * user's own score and rank. onCreate works out the test identity from intent extras. onStart then
 * loads the answer statistics, either from the server or, when offline, from a JSON file cached by
 * an earlier online load. Both paths parse the JSON into statisticAnswer and then fill three
 * LinearLayouts with inflated rows. onStop clears those rows so the next onStart rebuilds them
 * without duplicates. onResume relaunches the app when the server setting or the synced account
 * has changed, and the toolbox popup opens ExamDownloadActivity for the same test.
 */
package com.zalvibex.prova.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.prova.R;
import com.zalvibex.prova.globalparams.ApiData;
import com.zalvibex.prova.model.StatisticAnswer;
import com.zalvibex.prova.model.TestItemInfo;
import com.zalvibex.prova.utils.CommonUtils;
import com.zalvibex.prova.utils.FileUtils;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompetitiveAnalysisActivity extends BaseActivity
{
	
	private static final String TAG = "AnalysisActivity";
	/**
	 * Only courseId starts as the empty string; testId, testedId and userName stay null unless an
	 * intent extra or the user info sets them.
	 */
	private String testId,userName,testedId,courseId="";
	private StatisticAnswer statisticAnswer;
	/**
	 * These are plain LinearLayouts filled row by row rather than adapter-backed lists, so onStop
	 * must empty them by hand.
	 */
	private LinearLayout listView_score,listView_rank,listView_myData;
	private TestItemInfo itemInfo;
	/**
	 * Holds 0 or 1; it is sent as the readonly query parameter and turned into a boolean extra for
	 * ExamDownloadActivity.
	 */
	private int readOnly = 0;
	private ImageButton watchExamButton, backButton;
	
	/**
	 * These divider lines become visible only after the statistics have been rendered.
	 */
	private View topLine, middleLine, bottomLine;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_competitive_analysis);
		// createCustomLayout and initViews run after setContentView, so findViewById can resolve
		// views in this activity's layout.
		this.createCustomLayout();
		initViews();
		Intent intent= this.getIntent();
		if(intent.getStringExtra("testId") != null){
			testId = intent.getStringExtra("testId");
		}
		if(intent.getStringExtra("testedId") != null){
			testedId = intent.getStringExtra("testedId");
		}
		
		// The extras are read in order and each later source overrides the earlier ones: the plain
		// testId/testedId strings first, then a TestItemInfo, then the attach-url string.
		if(intent.getSerializableExtra("itemInfo") != null){
			Serializable info = intent.getSerializableExtra("itemInfo");
			if(info instanceof TestItemInfo){
				itemInfo = (TestItemInfo)info;
				testId = itemInfo.getId();
				testedId = itemInfo.getTested_id();
				courseId = itemInfo.getCourse_id();
			}
		}
		if(intent.getStringExtra("com.htc.learnmode.extra.action_attach_url") != null){
			String params = intent.getStringExtra("com.htc.learnmode.extra.action_attach_url");
			Log.v(TAG, "com.htc.learnmode.extra.action_attach_url:" + params);
			// The attach-url value is split on '|' and must carry at least seven fields; for
			// example "t1|Name|D|S|c1|Course|td9" gives testId t1, courseId c1 and testedId td9.
			String[] arrayParams = params.split("\\|");
			itemInfo = new TestItemInfo();
			itemInfo.setId(arrayParams[0]);
			itemInfo.setName(arrayParams[1]);
			itemInfo.setDate(arrayParams[2]);
			itemInfo.setSeq_id(arrayParams[3]);
			itemInfo.setCourse_id(arrayParams[4]);
			itemInfo.setCourse_name(arrayParams[5]);
			testId = arrayParams[0];
			testedId = arrayParams[6];
			courseId = arrayParams[4];
		}

		Log.d(TAG, "testedId----->"+testedId);
		// Any non-zero readOnly extra is normalised to 1.
		if(intent.getIntExtra("readOnly", 0) != 0){
			readOnly = 1;
		}
		userName = myApplication.getUserInfo().getUserName();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Loading starts only when both the test id and the user name are non-empty; otherwise a
		// parameter-error dialog is shown.
		if(testId != null && !"".equals(testId) && userName != null && !"".equals(userName)){
			showWaitingDialog(this.getResources().getString(R.string.data_loading));
			// isOffLine is inherited. Offline loading reads the cached answer file instead of
			// contacting the server.
			if(!isOffLine){
				requestAnswer(userName,testId,readOnly);
			}
			else{
				new GetLocalDatasTask().execute();
			}
		}else{
			showFailedDialog(this.getResources().getString(R.string.parameter_error));
		}
		
	}

	@Override
	protected void onStop()
	{
		// The rows are removed here because onStart appends a fresh set on every start.
		super.onStop();
		listView_score.removeAllViews();
		listView_rank.removeAllViews();
		listView_myData.removeAllViews();
	}

	private void requestAnswer(String userName,String testId,int readOnly)
	{
		// A null courseId is sent as an empty course_id parameter.
		String course = courseId == null ? "" : courseId;
		String url =ApiData.getApiString(this, ApiData.ANSWER)+
				"?test_id="+testId+"&tested_id="+testedId+"&course_id="+course+"&readonly="+readOnly;
		Log.v(TAG,url);
		OAuthHelper.get(url, new OAuthCallback() {
			
			@Override
			public void onSuccess(String content) {
				Log.v(TAG, "getdata Successfull\n" + content);
				try {
						JSONObject response = JSON.parseObject(content);
						// The server response is accepted when its state field equals "ok",
						// ignoring case, and the statistics are then parsed from its result field.
						if ("ok".equalsIgnoreCase(response
								.getString("state"))) 
						{
							statisticAnswer = JSON.parseObject(
									response.getString("result"), StatisticAnswer.class);
							
							// isActive guards every UI update, so a response that arrives after
							// the activity is no longer active changes nothing.
							if(isActive)
							{
								if(statisticAnswer != null){
									// The raw response is written to disk first, and rendering
									// happens in CacheInfoTask.onPostExecute; the waiting dialog
									// stays up until then.
									new CacheInfoTask().execute(content);
									
									// The read notification is sent only when a tested id is
									// known, because that id forms part of its URL.
									if(testedId != null){
										notifyHaveRead();
									}
								}
								else{
									// A failure dialog is shown only when failDialog is still
									// null, so an existing dialog is not replaced.
									if(failDialog == null)
									{
										Log.v(TAG, "statisticAnswer != null");
										showFailedDialog(getResources().getString(R.string.data_load_failed));
										cancelWaitingDialog();
									}
								}
							}
						} 
						else {
							if(isActive)
							{
								cancelWaitingDialog();
								if (failDialog == null) 
								{
									showFailedDialog(getResources().getString(R.string.analysis_not_release));
								}
							}
						}
				} catch (Exception e) {
					e.printStackTrace();
					// Any parse or rendering exception is routed to onFailure with status 1, which
					// shows the load-failed dialog and dismisses the waiting dialog.
					onFailure(1,"");
				}
			}

			@Override
			public void onFailure(int statusCode, String content)
			{
				if (isActive) {
					Log.v(TAG, "requestAnswer failure");
					if (failDialog == null) {
						showFailedDialog(getResources().getString(R.string.data_load_failed));
					}
					cancelWaitingDialog();
				}
			}
		});
	}

	private void notifyHaveRead()
	{
		// Posts the current time as date_read to the endpoint URL with testedId appended. testedId
		// is also sent as a form parameter, and the outcome is only logged.
		String url = ApiData.getApiString(this, ApiData.TESTED_HAVE_READ);
		RequestParams params = new RequestParams();
		params.put("tested_id", testedId);
		params.put("date_read", CommonUtils.formatCurrTime());
		OAuthHelper.post(url+testedId, params, new OAuthCallback() {
			
			@Override
			public void onSuccess(String content)
			{
				Log.d(TAG, "notifyHaveRead successfully!");
			}
			
			@Override
			public void onFailure(int statusCode, String content)
			{
				Log.d(TAG, "notifyHaveRead failed!");
			}
		});
	}

	private void showStatisticData(){
		Log.v("aaaa", "showStatisticData()");
		// The three sections are built in this order; each append method reads statisticAnswer, so
		// it must be non-null by now.
		addListViewScoreContent();
		addListViewRankContent();
		addListViewMyDataContent();
		
	}
	
	//我的成绩
	private void addListViewMyDataContent(){
		List<Map<String,String>> list = getMyData();
		// count gives the row index used for alternating row colours.
		int count=0;

		for(Map<String,String> map : list){
			listView_myData.addView(addMyDataItem(map,count));
			count++;
		}

	}

	//总成绩
	private void addListViewScoreContent(){
		List<Map<String,String>> list = getScoreData();
		int count=0;
		for(Map<String,String> map : list){
			Log.d(TAG, "map"+map.get("title").toString()+":"+map.get("info").toString());
			listView_score.addView(addScoreItem(map,count));
			count++;
		}

	}
	//排行榜
	private void addListViewRankContent(){
		// The ranking table has one header row followed by one row for each dimension, so it loops
		// list.size()+1 times.
		List<StatisticAnswer.Dimension> list=statisticAnswer.getStatistic().dimension;
		int count=0;
		// one header row plus one row per dimension
		for(int i =0;i<list.size()+1;i++){
			listView_rank.addView(addRankItem(list,count));
			count++;
		}	
	}
	
	/**
	 * Row 0 is the header. Row n shows dimension n-1 and takes its label from strArray[n];
	 * position must stay below the five labels.
	 */
	private View addRankItem(List<StatisticAnswer.Dimension> list,int position){
		View view;
		StatisticAnswer.Dimension dimension=null;
		view = LayoutInflater.from(this).inflate(R.layout.statistic_item02, null);
		TextView textView01 = (TextView)view.findViewById(R.id.statistic_title01);
		TextView textView02 =(TextView)view.findViewById(R.id.statistic_title02);
		TextView textView03 = (TextView)view.findViewById(R.id.statistic_title03);
		TextView textView04 = (TextView)view.findViewById(R.id.statistic_title04);
		TextView textView05 = (TextView)view.findViewById(R.id.statistic_title05);
		String[] strArray={getResources().getString(R.string.statistic_rank_first),
					getResources().getString(R.string.statistic_rank_second),
					getResources().getString(R.string.statistic_rank_third),
					getResources().getString(R.string.statistic_rank_forth),
					getResources().getString(R.string.statistic_rank_fifth)};
		if(position ==0){//第一行
			textView01.setText(strArray[position]);
			textView02.setText(getResources().getString(R.string.statistic_rank_member));
			textView03.setText(getResources().getString(R.string.statistic_rank_avg));
			textView04.setText(getResources().getString(R.string.statistic_max));
			textView05.setText(getResources().getString(R.string.statistic_min));
		}else{
			int num = position -1;
			dimension=list.get(num);
			textView01.setText(strArray[position]);
			textView02.setText(dimension.complete);
			textView03.setText(dimension.average);
			textView04.setText(dimension.max);
			textView05.setText(dimension.min);
		}

		Log.v(TAG, "position:"+position);
		// The header is never highlighted. A data row whose position equals dimension_rank gets
		// the highlight colour and the rest alternate, with odd rows black and even rows grey. For
		// example, with dimension_rank 2 row 2 is highlighted, rows 1 and 3 are black, and rows 0
		// and 4 are grey.
		if(position!=0 && position==statisticAnswer.getStatistic().dimension_rank)
		{
			textView01.setBackgroundColor(getResources().getColor(R.color.light_high));
			textView02.setBackgroundColor(getResources().getColor(R.color.light_high));
			textView03.setBackgroundColor(getResources().getColor(R.color.light_high));
			textView04.setBackgroundColor(getResources().getColor(R.color.light_high));
			textView05.setBackgroundColor(getResources().getColor(R.color.light_high));				
		}
		else 
		{
			if(position%2!=0){
				Log.v(TAG, "excute"+position);
				textView01.setBackgroundColor(Color.BLACK);
				textView02.setBackgroundColor(Color.BLACK);
				textView03.setBackgroundColor(Color.BLACK);
				textView04.setBackgroundColor(Color.BLACK);
				textView05.setBackgroundColor(Color.BLACK);	
			}else{
				textView01.setBackgroundColor(getResources().getColor(R.color.grey));
				textView02.setBackgroundColor(getResources().getColor(R.color.grey));
				textView03.setBackgroundColor(getResources().getColor(R.color.grey));
				textView04.setBackgroundColor(getResources().getColor(R.color.grey));
				textView05.setBackgroundColor(getResources().getColor(R.color.grey));
			}			
		}			
		return view;
	}
	
	
	/**
	 * Inflates one two-column row with the title and info values from the map. Odd positions get a
	 * black background and even positions grey.
	 */
	private View addMyDataItem(Map<String,String> map,int position){
		View view = null;
		view = LayoutInflater.from(this).inflate(R.layout.statistic_item01, null);
		TextView textView01 = (TextView)view.findViewById(R.id.statistic_title);
		TextView textView02 = (TextView)view.findViewById(R.id.statistic_score);
		textView01.setText(map.get("title").toString());
		textView02.setText(map.get("info").toString());
		if(position%2!=0){
			Log.v("aaaa", "excute"+position);
			textView01.setBackgroundColor(Color.BLACK);
			textView02.setBackgroundColor(Color.BLACK);
		}else{
			textView01.setBackgroundColor(getResources().getColor(R.color.grey));
			textView02.setBackgroundColor(getResources().getColor(R.color.grey));
		}
		return view;	
	}
	
	/**
	 * Builds the same two-column row as addMyDataItem, with the same colours alternating by
	 * position.
	 */
	private View addScoreItem(Map<String,String> map,int position){
		View view = null;
		view = LayoutInflater.from(this).inflate(R.layout.statistic_item01, null);
		TextView textView01 = (TextView)view.findViewById(R.id.statistic_title);
		TextView textView02 = (TextView)view.findViewById(R.id.statistic_score);
		textView01.setText(map.get("title").toString());
		textView02.setText(map.get("info").toString());
		Log.v("aaaa", "position:"+position);
		if(position%2!=0){
			Log.v("aaaa", "excute"+position);
			textView01.setBackgroundColor(Color.BLACK);
			textView02.setBackgroundColor(Color.BLACK);
		}else{
			textView01.setBackgroundColor(getResources().getColor(R.color.grey));
			textView02.setBackgroundColor(getResources().getColor(R.color.grey));
		}
		return view;	
	}
	
	//获得成绩
	private List<Map<String,String>> getScoreData(){
		List<Map<String,String>> list =new ArrayList<Map<String,String>>();
		Map<String,String> map = new HashMap<String,String>();
		// When need is present, the first row shows completed over needed, for example "18/20";
		// otherwise it shows only the completed count.
		if(statisticAnswer.getStatistic().need!=null){//显示完成/需要完成
			map.put("title", getResources().getString(R.string.statistic_complete)+"/"+getResources().getString(R.string.statistic_need));
			map.put("info",statisticAnswer.getStatistic().complete +"/" +statisticAnswer.getStatistic().need);
		}else{				
			map.put("title", getResources().getString(R.string.statistic_complete));
			map.put("info",statisticAnswer.getStatistic().complete );
		}
		list.add(map);
		map = new HashMap<String,String>();
		map.put("title", getResources().getString(R.string.statistic_pre_avg));
		map.put("info",statisticAnswer.getStatistic().pre_avg);
		list.add(map);
		map = new HashMap<String,String>();
		map.put("title", getResources().getString(R.string.statistic_sub_avg));
		map.put("info",statisticAnswer.getStatistic().sub_avg);
		list.add(map);
		map = new HashMap<String,String>();
		map.put("title", getResources().getString(R.string.statistic_average));
		map.put("info",statisticAnswer.getStatistic().average);
		list.add(map);
		map = new HashMap<String,String>();
		map.put("title", getResources().getString(R.string.statistic_max));
		map.put("info",statisticAnswer.getStatistic().max);
		list.add(map);
		map = new HashMap<String,String>();
		map.put("title", getResources().getString(R.string.statistic_min));
		map.put("info",statisticAnswer.getStatistic().min);
		list.add(map);
		return list;
	}
	//我的成绩
	private List<Map<String,String>> getMyData(){
		List<Map<String,String>> list =new ArrayList<Map<String,String>>();
		Map<String,String> map = new HashMap<String,String>();
		map.put("title", getResources().getString(R.string.statistic_score));
		map.put("info",statisticAnswer.getStatistic().score);
		list.add(map);
		map = new HashMap<String,String>();
		map.put("title", getResources().getString(R.string.statistic_rank));
		map.put("info",statisticAnswer.getStatistic().rank);
		list.add(map);	
		return list;		
	}
	
	// Restarts the app when the server in server.txt or the synced account no longer matches
	@Override
	protected void onResume() {
		super.onResume();
		// The server check runs only once ApiData.hostUrl has been set.
		if (null!=ApiData.hostUrl) {
			try {
				File file = new File(getFilesDir() + "/server.txt");
				if (file.exists()) {
					BufferedReader br = new BufferedReader(new FileReader(getFilesDir() + "/server.txt"));
					// Only the first line is read and split on '='. A missing line becomes the
					// string "null", which yields a single element and so triggers no restart.
					String[] serverKeyValue = String.valueOf(br.readLine()).split("=");
					br.close();
					Log.v("@@CompetitiveAnalysis", ApiData.hostUrl);
					// When the value after '=' differs from the current host, the host is updated,
					// the launcher activity is started and this process is killed, so the whole
					// app restarts against the new server.
					if (serverKeyValue.length > 1 && !ApiData.hostUrl.equals(serverKeyValue[1])) {
						ApiData.hostUrl = serverKeyValue[1];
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
			Log.v("##CompetitiveAnalysis", "##CompetitiveAnalysis");
		}

		AccountManager accountManager = AccountManager.get(this);
		Account[] accounts = accountManager.getAccountsByType("com.zalvibex.lms.sync");
		// The body runs once per account of the sync type, so nothing is checked when no such
		// account exists; an empty user name also skips the check.
		for (Account account : accounts) {
			Log.i("--Get Account Example--", account.name);
			Log.i("--Get Account Example--", account.type);
			if (myApplication.getUserInfo().getUserName().equals("")) {
				Log.v("star1CA", "star1CA");
			}
			else if (!isSyncAccount(accounts, myApplication.getUserInfo().getUserName())) {
				Log.v("star2CA", myApplication.getUserInfo().getUserName());
				openApp(this, "com.zalvibex.prova");
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
	}
	
	/**
	 * Caches the raw online response as <testId>_answer.json in the answer directory, which is the
	 * file GetLocalDatasTask reads when offline.
	 */
	private class CacheInfoTask extends AsyncTask<String, Void, Boolean>
	{

		@Override
		protected Boolean doInBackground(String... params)
		{
			
			String content = params[0];
			File answerFile = new File(FileUtils.getAnswerDir(getApplicationContext()), testId+"_answer.json");
			return FileUtils.writeToFile(answerFile.getAbsolutePath(), content);
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// Rendering happens whether or not the file write succeeded; the Boolean result is not
			// checked.
			if(isActive)
			{
				cancelWaitingDialog();
				showStatisticData();
				topLine.setVisibility(View.VISIBLE);
				middleLine.setVisibility(View.VISIBLE);
				bottomLine.setVisibility(View.VISIBLE);
			}
		}
		
		
	}

	@Override
	public void initDatas()
	{
		
	}

	@Override
	public void initViews()
	{
		// Sets the toolbox icon and looks up the dividers and the three row containers; onStop and
		// the render methods use these containers.
		toolboxButton.setImageResource(R.drawable.click_ana_toolbutton);
		topLine = findViewById(R.id.lv_topLine);
		middleLine = findViewById(R.id.lv_middleLine);
		bottomLine = findViewById(R.id.lv_bottomLine);
		
		listView_score = (LinearLayout)findViewById(R.id.lv_result_ananlysis1);
		listView_rank = (LinearLayout)findViewById(R.id.lv_result_ananlysis2);
		listView_myData =(LinearLayout)findViewById(R.id.lv_result_ananlysis3);
	}

	@Override
	public void onMyItemSelected(Object item)
	{
		
	}

	@Override
	public void setToolCircleItemClickListener()
	{
		// popupWindow_view is the inherited toolbox popup. This activity shows its watch button
		// and hides the leave and upload buttons.
		watchExamButton = (ImageButton) popupWindow_view
				.findViewById(R.id.button_toolbox_analysis);
		watchExamButton.setImageResource(R.drawable.click_view_toolbutton);
		watchExamButton.setVisibility(View.VISIBLE);

		backButton = (ImageButton) popupWindow_view
				.findViewById(R.id.button_toolbox_back);

		((ImageButton) popupWindow_view.findViewById(R.id.button_toolbox_leave))
					.setVisibility(View.GONE);
		((ImageButton) popupWindow_view.findViewById(R.id.button_toolbox_upload))
					.setVisibility(View.GONE);

		watchExamButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				popupWindow.dismiss();
				Intent watchIntent = new Intent(CompetitiveAnalysisActivity.this,
						ExamDownloadActivity.class);
				// With a TestItemInfo available, the target activity gets an eight-element
				// dataInfo array with user, test and course details; otherwise it gets a
				// one-element array holding only testId.
				if (null != itemInfo && itemInfo instanceof TestItemInfo)
				{
					String[] dataGroup = new String[8];

					dataGroup[0] = userName;
					dataGroup[1] = testId;
					dataGroup[2] = itemInfo.getName();
					dataGroup[3] = itemInfo.getDate();
					dataGroup[4] = itemInfo.getSeq_id();
					dataGroup[5] = itemInfo.getCourse_id();
					dataGroup[6] = itemInfo.getCourse_name();
					dataGroup[7] = String.valueOf(itemInfo.isChallenge);

					watchIntent.putExtra("dataInfo", dataGroup);
					watchIntent.putExtra("isQuestonBase",itemInfo.is_question_base);
				}
				else
				{
					watchIntent.putExtra("dataInfo",
							new String[] { testId });
				}
				// The parsed statistics are passed on, and readOnly is converted from 0/1 to a
				// boolean.
				watchIntent.putExtra("serverAnswer", statisticAnswer);
				watchIntent.putExtra("readOnly", (readOnly == 0)?false:true);
				Log.v(TAG, (readOnly == 0)?"false":"true");
				startActivity(watchIntent);
			}
		});

		backButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	/**
	 * Starts the launcher activity of the given package. Returns false when the package has no
	 * launch intent; setFlags replaces any flags that intent already carried with SINGLE_TOP.
	 */
	public static boolean openApp(Context context, String packageName){
		PackageManager manager = context.getPackageManager();
		Intent open = manager.getLaunchIntentForPackage(packageName);
		if(open==null)
			return false;
		open.addCategory(Intent.CATEGORY_LAUNCHER);
		open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(open);
		return true;
	}

	/**
	 * Offline counterpart of requestAnswer: it reads the cached response file in the background
	 * and returns null when the file does not exist.
	 */
	private class GetLocalDatasTask extends AsyncTask<Void, Void, String>
	{

		@Override
		protected String doInBackground(Void... params)
		{
			String content = null;
			File answerFile = new File(FileUtils.getAnswerDir(getApplicationContext()), testId+"_answer.json");
			if (answerFile.exists()) 
			{
				content = FileUtils.readFile(answerFile);
			}
			return content;
		}

		@Override
		protected void onPostExecute(String result)
		{
			if (isActive)
			{
				if (result == null)
				{
					if (failDialog == null)
					{
						showFailedDialog(getString(R.string.data_load_failed));
					}
				} 
				else
				{
					// The cached file holds the whole server response, so the result field is
					// extracted first and its status field is checked for "ok".
					result = JSON.parseObject(result).getString("result");
					JSONObject response = JSON.parseObject(result);
					if ("ok".equals(response.getString("status")))
					{
						statisticAnswer = JSON.parseObject(result, StatisticAnswer.class);
						if (isActive) {
							
							if (statisticAnswer != null) 
							{	
								showStatisticData();
								topLine.setVisibility(View.VISIBLE);
								middleLine.setVisibility(View.VISIBLE);
								bottomLine.setVisibility(View.VISIBLE);
							} 
							else {
								if (failDialog == null) 
								{
									Log.v(TAG, "statisticAnswer != null");
									showFailedDialog(getResources().getString(R.string.data_load_failed));
								}
							}
						}
					}
					else 
					{
						if (isActive) 
						{
							cancelWaitingDialog();
							if (failDialog == null) 
							{
								showFailedDialog(getResources().getString(R.string.analysis_not_release));
							}
						}
					}
				}
				
				// The waiting dialog is dismissed on every branch once the activity is still
				// active, including the missing-file case.
				cancelWaitingDialog();
			}
		}
		
		
	}
	
}
