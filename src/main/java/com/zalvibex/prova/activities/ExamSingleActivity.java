/*
 * Runs one offline exam. A background task unzips the downloaded paper for testId, parses
 * question.json into contentInfo and restores any saved answers, marks and times from the local
 * database. updateQuestion then renders the 1-based questionItemId as a WebView question plus
 * either an option list or a fill-in text. Choice answers are kept as bitmasks in myIntAnswer and
 * fill-in answers as text in myAnswer, and per-entry time is added when the user leaves an entry.
 * Leaving saves through RecordAnswerTask; handing in zips answer.json with photos, posts it, and
 * on success ClearCacheTask wipes the local copy.
 */
package com.zalvibex.prova.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.prova.R;
import com.zalvibex.prova.fragments.AnswerBlankFragment;
import com.zalvibex.prova.fragments.AnswerCardFragment;
import com.zalvibex.prova.fragments.AnswerOptionFragment;
import com.zalvibex.prova.fragments.TakePhotoFragment;
import com.zalvibex.prova.globalparams.ApiData;
import com.zalvibex.prova.model.AnswerInfo;
import com.zalvibex.prova.model.AnswerSubmitPdf;
import com.zalvibex.prova.model.SingleItemContent;
import com.zalvibex.prova.model.SingleTestContentInfo;
import com.zalvibex.prova.model.TestInfo;
import com.zalvibex.prova.utils.CommonUtils;
import com.zalvibex.prova.utils.DataLog;
import com.zalvibex.prova.utils.FileUtils;
import com.loopj.android.http.RequestParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the callback target for the answer card, the fill-in and option fragments and the photo
 * fragment, so all of them edit the shared contentInfo entries through this activity.
 */
public class ExamSingleActivity extends BaseActivity implements
		AnswerCardFragment.OnAnswerItemClickListener, AnswerOptionFragment.AnswerHandInListener, TakePhotoFragment.OnAttachChangedListener {
	private static final String TAG = "ExamSingleActivity";
	
	/**
	 * 1-based index of the shown entry, so every list access uses questionItemId - 1; stays -1
	 * until parsing finishes and onPostExecute sets it to 1.
	 */
	private int questionItemId = -1; 
	private TextView tv_questionId;
	private String examStartTime; //考试开始时间
	/**
	 * Total seconds or units already spent, as returned by CommonUtils; it is loaded from
	 * exam_content_info and grown by the session span when the exam is saved.
	 */
	private int examPastTime; //考试用时
	private String testId;//试卷id
	private String testAssignId; //布置id
	private TestInfo testInfo; //考试/作业详细信息
	private TextView tv_itemId; //题目编号
	private TextView tv_timeRemain;
	private ArrayList<SingleItemContent> m_pOrderEntryArray;
	private ArrayList<SingleItemContent.OptionList> m_optionsArray;
	private SingleTestContentInfo contentInfo;
	/**
	 * Moment the current entry became visible; each move away adds the elapsed span to that
	 * entry's time and restarts this clock.
	 */
	private long entryStartTime = -1; //单项开始时间
	/**
	 * Moment this session began, used only to add the session length to examPastTime on save.
	 */
	private long startTime;//考试开始时间
	private ImageButton ib_mark;    //收藏按钮
	private ImageButton ib_upload;   //拍照上传按钮
	private ImageButton ib_sound;   //声音按钮
	
	private WebView tv_question; //题目
	private ImageButton answerOptButton;  //提交按钮
	private ImageButton nextButton; //下一题按钮
	private ImageButton preButton;//上一题按钮
	private ListView lv_answerOptions; //选项列表
	private TextView tv_answerText; //答案文本
	private ImageButton answerCardButton; //答题卡按钮
	private ImageButton handinButton;   //提交按钮
	private ImageButton leaveButton;    //保存退出按钮
	private TextView tv_questionType; //题目类型
	
	/**
	 * Server id for the finished attempt, taken from the hand-in reply and passed on to
	 * CompetitiveAnalysisActivity and the broadcast payload.
	 */
	private String testedId; //考试ID
	
	private ImageButton ib_answer_card; //答题卡显示按钮
	
	private DialogFragment answerCardFragment;
	private DialogFragment answerBlankFragment;
	private DialogFragment photoFragment;
	MediaPlayer mediaPlayer;
	
	private String userName;
	
	private String courseId;
	private String preActivity; //上一个Activity 
	
	/**
	 * Compared against 1 throughout; any other value, including the default 0, follows the normal
	 * path.
	 */
	private int isChallenge; //1代表接力赛
	
	/**
	 * Handle from DataLog.BeginEvent; -1 means no event is open, which lets onDestroy end the
	 * event at most once.
	 */
	private int m_nTrackerID = -1;

	@Override
	protected void onResume() {
		super.onResume();
		// The host check runs only when a host is already set; the first line of server.txt is
		// split on "=" and its second part is compared with the current host.
		if(ApiData.hostUrl != null){
			try  {
			  File f = new File(getFilesDir() + "/server.txt");
			  if (f.exists()) {
				  BufferedReader br = new BufferedReader(new FileReader(getFilesDir() + "/server.txt"));
				  String currentLine = br.readLine();
				  br.close();
				  // String.valueOf turns a null first line into the text "null", which yields one
				  // part, so an empty file leaves the host unchanged.
				  String keyValue[] = String.valueOf(currentLine).split("=");
				  Log.v("@@ExamSingle", ApiData.hostUrl);
				  if(keyValue.length > 1 && !ApiData.hostUrl.equals(keyValue[1])) {
					  ApiData.hostUrl = keyValue[1];
					  // On a host change the app's launch activity is restarted and this process
					  // is killed, so every static state is rebuilt against the new host.
					  openApp(ExamSingleActivity.this, "com.zalvibex.prova");
					  android.os.Process.killProcess(android.os.Process.myPid());
				  }
				  
				}
			    		    
			} catch (FileNotFoundException e) {
			  e.printStackTrace();
			} catch (IOException e) {
			  e.printStackTrace();
			}
		} else {
			Log.v("##ExamSingle","##ExamSingle");
		}
		AccountManager manager = AccountManager.get(this);
		Account[] accounts = manager.getAccountsByType("com.zalvibex.lms.sync");
		// The user check sits inside the loop, so it runs once per sync account; with no accounts
		// of that type nothing is checked.
		for(Account account : accounts) {
		Log.i("--Get Account Example--", account.name);
		Log.i("--Get Account Example--", account.type);
		if((myApplication.getUserInfo().getUserName()).equals("")) {
			Log.v("star1ExamSingle","star1ExamSingle");
		} else if (!isSyncAccount(accounts, myApplication.getUserInfo().getUserName())) {
			Log.v("star2ExamSingle",myApplication.getUserInfo().getUserName());
			openApp(ExamSingleActivity.this, "com.zalvibex.prova");
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		}
	}
		

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_examsingle);

		
		createCustomLayout();
		Intent intent = getIntent();
		testInfo = (TestInfo) intent.getSerializableExtra("dataInfo");
		preActivity = intent.getStringExtra("activityName");
		userName = intent.getStringExtra("userName");
		isChallenge = intent.getIntExtra("is_challenge", 0);
		courseId = intent.getStringExtra("courseId");
		// The waiting dialog stays up until UnzipAndParseTask reaches onPostExecute, which cancels
		// it.
		showWaitingDialog(getString(R.string.exam_opening));

		initViews();

		if (testInfo != null) {
			testId = testInfo.getExam_id();
			testAssignId = testInfo.getTest_assign_id();
			Log.v(TAG, "testAssignId----->" + testAssignId);
			// Only a present TestInfo gives testId, which names both the zip file and the extract
			// directory that the task needs.
			new UnzipAndParseTask().execute();

		}
	}

	private class UnzipAndParseTask extends
			AsyncTask<Void, Void, Boolean> {
		
		/**
		 * Returns true only when the zip exists, unzips, and question.json parses into a non-null
		 * contentInfo; any earlier failure returns false, and onPostExecute then shows the
		 * load-failed dialog.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			File zipFile = new File(
					FileUtils.getExamDir(getApplicationContext()), testId);
			File extractFile = FileUtils.getExtractDir(
					getApplicationContext(), testId);
			boolean success = false;

			if (zipFile.exists()) {

				try {
					if (!FileUtils.unzip(zipFile.getAbsolutePath(),
							extractFile.getAbsolutePath())) {
						return false;
					}
				} catch (IOException e) {
					e.printStackTrace();
					return false;
				}

				File file = new File(extractFile, "question.json");
				String fileContent = FileUtils.readFile(file);

				// A parse exception is only logged; contentInfo then stays null and the null check
				// below turns it into a failed load.
				try {
					contentInfo = JSON.parseObject(fileContent,
							SingleTestContentInfo.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (contentInfo == null) {
					return false;
				}

				if (testId != null && !"".equals(testId)) {
					getDatasFromDB();
				}

				success = true;
			}
			return success;

		}

		/**
		 * Restores progress saved by RecordAnswerTask. exam_entry_info rows carry a 1-based
		 * entry_id, so row 3 fills list index 2. Choice entries get their saved decimal string
		 * turned back into the bitmask, so "5" gives myIntAnswer 5 (options 0 and 2 chosen); an
		 * empty string gives 0, and fill-in entries keep only the text.
		 */
		private void getDatasFromDB() {
			Cursor cursor = dbManager
					.queryData("select * from exam_content_info where test_id = " + testId);
			// Entry rows are read only when a content row exists for this test, so an exam that
			// was never saved starts with blank answers.
			if (cursor.moveToNext()) {
				examStartTime = cursor
						.getString(cursor.getColumnIndex("date_start"));
				examPastTime = cursor.getInt(cursor.getColumnIndex("time"));
				Cursor entyrCursor = dbManager
						.queryData("select * from exam_entry_info where test_id = " + testId);
				while (entyrCursor.moveToNext()) {
					int entryId = entyrCursor.getInt(entyrCursor.getColumnIndex("entry_id"));
					contentInfo.getAllEntryList().get(entryId - 1).myAnswer =	
							entyrCursor.getString(entyrCursor.getColumnIndex("answer"));
					contentInfo.getAllEntryList().get(entryId - 1).time =	
							entyrCursor.getInt(entyrCursor.getColumnIndex("time"));
					contentInfo.getAllEntryList().get(entryId - 1).m_bMark =	
							entyrCursor.getInt(entyrCursor.getColumnIndex("is_marked"));
					contentInfo.getAllEntryList().get(entryId - 1).has_attach =	
							entyrCursor.getInt(entyrCursor.getColumnIndex("has_photo"));
					Log.v(TAG,"hasAttach"+contentInfo.getAllEntryList().get(entryId - 1).has_attach);
					String strAnswer = contentInfo.getAllEntryList().get(entryId - 1).myAnswer;
					if (!"FB".equalsIgnoreCase(contentInfo.getAllEntryList().get(entryId - 1).getEntry_answer_type())) {
						if(strAnswer != null && !"".equals(strAnswer)){
							contentInfo.getAllEntryList().get(entryId - 1).myIntAnswer = Integer
									.valueOf(strAnswer);
						}else{
							contentInfo.getAllEntryList().get(entryId - 1).myIntAnswer = 0;
						}
					}
				}
				entyrCursor.close();

			}
			cursor.close();

		}

		@Override
		protected void onPostExecute(Boolean result) {
			// isAlive comes from the base activity; once the activity is gone the result is
			// dropped so no views or dialogs are touched.
			if(!isAlive) {
				return;
			}
			cancelWaitingDialog();
			if (result) {
				Log.v(TAG, "解析完成" + contentInfo.getItem_count()
						+ contentInfo.getItem_list().size() + contentInfo.getOption_display());
				
				// The tracking event opened here is closed in onDestroy.
				m_nTrackerID = DataLog.BeginEvent("exam", ExamSingleActivity.this, testId, testInfo.getExam_name());
				
				// A restored start time is kept, so a resumed exam reports the date it was first
				// opened, not the date it was resumed.
				if (examStartTime == null || "".equals(examStartTime)) {
					examStartTime = CommonUtils.formatCurrTime();
					Log.v("aaaa",examStartTime);
				}
				
				questionItemId = 1; //默认显示第一题
				// entryStartTime and startTime begin at the same instant, so entry times and the
				// session total are measured from one base.
				entryStartTime = CommonUtils.getCurrentTime();
				startTime = entryStartTime;
				updateQuestion(questionItemId);

			} else {
				showFailedDialog(getString(R.string.data_load_failed));
			}

		}

	}
	


	@Override
	public void initDatas() {

	}

	@Override
	public void initViews() {

		tv_question = (WebView) findViewById(R.id.textview_question);
		tv_question.getSettings().setDefaultTextEncodingName("utf-8");
		tv_question.getSettings().setTextSize(WebSettings.TextSize.LARGER);
		tv_question.getSettings().setJavaScriptEnabled(true);
		// Returning true consumes the long press, so the question WebView shows no text selection
		// or context menu.
		tv_question.setOnLongClickListener(new View.OnLongClickListener(){
			@Override
			public boolean onLongClick(View arg0) {
				return true;
			}
			
		});
		lv_answerOptions = (ListView) findViewById(R.id.listview_answeroption);
		tv_itemId = (TextView) findViewById(R.id.textview_id);
		tv_questionType = (TextView) findViewById(R.id.textview_type);
		tv_questionId = (TextView) findViewById(R.id.textview_question_id);
		tv_timeRemain = (TextView) findViewById(R.id.tv_information);
		tv_timeRemain.setVisibility(View.INVISIBLE);
		ib_sound = (ImageButton) findViewById(R.id.imagebutton_sound);
		ib_sound.setOnClickListener(listener);
		
		ib_mark = (ImageButton) findViewById(R.id.imagebutton_mark);
		ib_upload = (ImageButton) findViewById(R.id.imagebutton_upload);
		ib_answer_card = (ImageButton) findViewById(R.id.image_answer_mark);
		ib_answer_card.setOnClickListener(listener);
	
		ib_upload.setOnClickListener(listener);
		ib_mark.setOnClickListener(listener);
		tv_answerText = (TextView) findViewById(R.id.textview_answeroption);
		lv_answerOptions = (ListView) findViewById(R.id.listview_answeroption);
		preButton = (ImageButton) findViewById(R.id.button_pre);
		nextButton = (ImageButton) findViewById(R.id.button_next);
		answerOptButton = (ImageButton) findViewById(R.id.button_respond);
		answerOptButton.setVisibility(View.GONE);
		answerOptButton.setOnClickListener(listener);
		preButton.setOnClickListener(listener);
		nextButton.setOnClickListener(listener);
		lv_answerOptions
				.setOnItemClickListener(new ListView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The holder's checkFlag was set by getView from the current bitmask, so
						// toggling it gives the new state of the tapped option.
						ViewHolder vh = (ViewHolder) view.getTag();
						// Multiple choice flips bit number position. With options 0 and 2 already
						// chosen (mask 5), tapping option 1 adds 2 to give 7, and tapping it again
						// subtracts 2 to give 5. The compound assignment casts the double back to
						// int.
						if ("MC"
								.equalsIgnoreCase(m_pOrderEntryArray.get(
										questionItemId - 1).getEntry_answer_type())) {
							vh.checkFlag = !vh.checkFlag;
							if (vh.checkFlag) {
								 m_pOrderEntryArray.get(questionItemId - 1).myIntAnswer += Math.pow(
								 2.0, position);
							} else {
								 m_pOrderEntryArray.get(questionItemId - 1).myIntAnswer -= Math.pow(
								 2.0, position);
							}
							m_pOrderEntryArray.get(questionItemId - 1).myAnswer = String
									.valueOf(m_pOrderEntryArray.get(questionItemId - 1).myIntAnswer);

						} else if ("OC"
								.equalsIgnoreCase(m_pOrderEntryArray.get(
										questionItemId - 1).getEntry_answer_type())) {
							vh.checkFlag = !vh.checkFlag;
							if (vh.checkFlag) {
								int intAns = m_pOrderEntryArray.get(questionItemId - 1).myIntAnswer;
								Log.v("aaaa","intAns="+intAns);
								
								m_pOrderEntryArray.get(questionItemId - 1).myIntAnswer = (int) Math.pow(
								2.0, position);
								
							} else {
								m_pOrderEntryArray.get(questionItemId - 1).myIntAnswer = 0;
							}
							m_pOrderEntryArray.get(questionItemId - 1).myAnswer = String
									.valueOf(m_pOrderEntryArray.get(questionItemId - 1).myIntAnswer);
						}

						((BaseAdapter) parent.getAdapter()).notifyDataSetChanged();
					}

				});

		tv_answerText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAnswerBlankDialog();
			}
		});

	}

	/**
	 * Takes a 1-based id. Every caller sets questionItemId to the same value first, and the
	 * fill-in branch relies on that because it reads questionItemId rather than id.
	 */
	private void updateQuestion(int id) {
		// Stops and drops the previous entry's audio so it doesn't play over the new question.
		if (mediaPlayer != null) {
			resetMediaPlayer();
		}
		// The entry list is bound on the first call only; later calls reuse the same list, so
		// edits through either reference agree.
		if (m_pOrderEntryArray == null) {
			m_pOrderEntryArray = contentInfo.getAllEntryList();
		}

		// m_optionsArray must be set before the adapter is created, because getCount and getView
		// read this field live.
		m_optionsArray = (ArrayList<SingleItemContent.OptionList>) m_pOrderEntryArray
				.get(id - 1).getOption_list();
		changeMarkState(id-1);
		lv_answerOptions.setAdapter(new AnswerOptionAdapter(this));
		if (m_pOrderEntryArray != null) {
			tv_itemId.setText(String.valueOf(id));
			// In relay mode the question template id is shown when it is non-blank and not "0";
			// otherwise, and outside relay mode, the entry id is shown.
			if(isChallenge == 1) {
				String tempId = m_pOrderEntryArray
						.get(id - 1).getQuestion_template_id();
				Log.v(TAG,"tempId---->"+tempId);
				if(tempId != null && !"".equalsIgnoreCase(tempId.trim()) && !"0".equalsIgnoreCase(tempId.trim())){
					tv_questionId.setText(tempId);
				}else {
					tv_questionId.setText(m_pOrderEntryArray
							.get(id - 1).getId());
				}
			} else {
				tv_questionId.setText(m_pOrderEntryArray
						.get(id - 1).getId());
			}
			// The sound button appears only for entries with a non-empty audio name, and it always
			// starts in the idle icon because the player was just reset.
			if (m_pOrderEntryArray
					.get(id - 1).getAudio() != null
					 && !"".equals(m_pOrderEntryArray
								.get(id - 1).getAudio())) {
				ib_sound.setVisibility(View.VISIBLE);
				ib_sound.setImageResource(R.drawable.btn_test_voice_normal);
			} else {
				ib_sound.setVisibility(View.GONE);
			}
			
			if (m_pOrderEntryArray
					.get(id - 1).getIs_attach() == 1) {
				ib_upload.setVisibility(View.VISIBLE);
			} else {
				ib_upload.setVisibility(View.GONE);
			}
			lv_answerOptions.setVisibility(View.VISIBLE);
			tv_answerText.setVisibility(View.INVISIBLE);
			// The option list is the default view; only fill-in entries swap it for the text field
			// that opens the fill-in dialog on tap.
			if ("OC"
					.equalsIgnoreCase(m_pOrderEntryArray.get(id - 1).getEntry_answer_type())) {

				tv_questionType.setText(getResources().getString(
						R.string.single_choice));

			} else if ("MC"
					.equalsIgnoreCase(m_pOrderEntryArray.get(id - 1).getEntry_answer_type())) {

				tv_questionType.setText(getResources().getString(
						R.string.Multiple_choice));

			} else if ("FB"
					.equalsIgnoreCase(m_pOrderEntryArray.get(id - 1).getEntry_answer_type())) {

				tv_questionType.setText(getResources().getString(
						R.string.blank_fill));
				tv_answerText.setVisibility(View.VISIBLE);
				lv_answerOptions.setVisibility(View.INVISIBLE);
				tv_answerText.setText(""+contentInfo.getAllEntryList().get(questionItemId-1).myAnswer);

			} else {
				tv_questionType
						.setText(getResources().getString(R.string.other_type));
			}

			tv_question.loadDataWithBaseURL(null, m_pOrderEntryArray.get(id - 1).getQuestion(), "text/html", "utf-8", null);
			Log.v("asdfafafafasf",m_pOrderEntryArray.get(id - 1).getQuestion());
		}

	}

	/**
	 * Takes a 0-based index and sets both the star icon and the upload icon from that entry's
	 * m_bMark and has_attach flags, each being 1 for on.
	 */
	private void changeMarkState(int itemId){
		if (contentInfo.getAllEntryList().get(itemId).m_bMark == 1) {
			ib_mark.setImageResource(R.drawable.btn_test_mark_click);
		} else {
			ib_mark.setImageResource(R.drawable.btn_test_mark_normal);
		}
		
		Log.v("ExamSingleActivity","changeMarkState--hasAttach->"+contentInfo.getAllEntryList().get(itemId).has_attach);
		if (contentInfo.getAllEntryList().get(itemId).has_attach == 1){
			ib_upload.setImageResource(R.drawable.btn_test_upload_click);
		}else {
			ib_upload.setImageResource(R.drawable.btn_test_upload_normal);
		}
	}
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.imagebutton_mark:
				// The mark flips between 0 and 1, and the icons are redrawn from the stored value.
				int tempMark = contentInfo.getAllEntryList().get(
						questionItemId - 1).m_bMark;
				contentInfo.getAllEntryList().get(questionItemId - 1).m_bMark = tempMark == 0 ? 1
						: 0;
				changeMarkState(questionItemId-1);
				break;

			case R.id.imagebutton_upload:
				// Photos are stored on external storage, so the camera fragment opens only when it
				// is mounted.
				if(FileUtils.isSdCardMounted()){
					showPhotoFragment();
				}else{
					showShortToast(resources.getString(R.string.common_sdcard_error));
				}
				break;
			case R.id.imagebutton_sound:         //响铃按钮
				playSoundRes();
				break;
			case R.id.image_answer_mark:        //答题卡显示按钮
				showAnswerCardDialog();
				break;
			case R.id.button_pre:
				// Moving back is ignored on the first entry; otherwise the time spent on the
				// current entry is banked and the clock is restarted before the move.
				if (questionItemId > 1) {
					long time = CommonUtils.getElapsedTime(entryStartTime);
					contentInfo.getAllEntryList().get(questionItemId - 1).time += time; //记录单项答题时间
					entryStartTime = CommonUtils.getCurrentTime(); //更新下单题目开始时间
					
					questionItemId--;
					updateQuestion(questionItemId);
				}
				break;
			case R.id.button_next:
				// Moving forward stops at item_count. The same banking happens here, so time on an
				// entry is split across visits and summed.
				if (questionItemId < contentInfo.getItem_count()) {
					contentInfo.getAllEntryList().get(questionItemId - 1).time += CommonUtils.getElapsedTime(entryStartTime); 
					entryStartTime = CommonUtils.getCurrentTime();
					
					questionItemId++;
					updateQuestion(questionItemId);
				}
				break;
			case R.id.button_respond:
				handinAnswer();
				break;
			// The three toolbox buttons sit in the base class popup, which is dismissed before the
			// dialog opens so the two don't overlap.
			case R.id.button_toolbox_view:
				popupWindow.dismiss();
				showAnswerCardDialog();
				break;
			case R.id.button_toolbox_upload:
				popupWindow.dismiss();
				showHandinAlertDialog();
				break;
			case R.id.button_toolbox_leave:
				popupWindow.dismiss();
				showExitAlertDialog();
				break;

			default:
				break;
			}
		}

	};

	/**
	 * Sends the test id, entry id and current attach flag to the camera fragment; it reports a
	 * change back through OnAttachChanged.
	 */
	private void showPhotoFragment(){
		Log.v(TAG, "showAnswerBlankDialog");
    	String entry_id = contentInfo.getAllEntryList().get(questionItemId -1).getId();
    	int hasAttach = contentInfo.getAllEntryList().get(questionItemId -1).has_attach;
    	photoFragment = TakePhotoFragment.newInstance(testId, entry_id, hasAttach);
    	photoFragment.setStyle( DialogFragment.STYLE_NO_FRAME, 0);
       	photoFragment.show(getSupportFragmentManager().beginTransaction(), "photoFragment");
	}
	
	private void showAnswerBlankDialog() {
		Log.v(TAG, "showAnswerBlankDialog");
		// The current text answer seeds the dialog, and the edited text comes back through
		// onAnswerHandIn(String).
		String myCurrAnswer = contentInfo.getAllEntryList().get(questionItemId -1).myAnswer;
		answerBlankFragment = AnswerBlankFragment
				.newInstance(myCurrAnswer);
		answerBlankFragment
				.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
		answerBlankFragment.show(getSupportFragmentManager()
				.beginTransaction(), "answerBlankFragment");
	}
	
	private void showAnswerCardDialog() {
		// A new card is built on every open from the live contentInfo, so it shows the latest
		// answers and marks.
		answerCardFragment = new AnswerCardFragment<>(
				contentInfo);
		answerCardFragment.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
		answerCardFragment.show(getSupportFragmentManager()
				.beginTransaction(), "answerCardFragment");
	}

	/**
	 * Only resets the player, then drops the reference, so the next playSoundRes call builds a
	 * fresh player from the current entry's file.
	 */
	private void resetMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer = null;
			ib_sound.setImageResource(R.drawable.btn_test_voice_normal);
		}
	}
	
	/**
	 * An existing player toggles between pause and resume. Without one, a player is built from
	 * extract dir/audio/<entry audio name> and started; when the file is missing nothing plays.
	 */
	private void playSoundRes () {
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
				ib_sound.setImageResource(R.drawable.btn_test_voice_normal);
			} else {
				mediaPlayer.start();
				ib_sound.setImageResource(R.drawable.btn_test_voice_click);
			}
		} else {
			mediaPlayer = new MediaPlayer();
			File desFileDir = FileUtils.getExtractDir(
					getApplicationContext(), String.valueOf(testInfo.getExam_id()));
			String path = desFileDir.getAbsolutePath()+File.separator+"audio"+File.separator
					+m_pOrderEntryArray.get(questionItemId-1).getAudio();
			File srcfile = new File(path);
			if(srcfile.exists()){
				try {
					FileInputStream stream = new FileInputStream(srcfile);
					// The player reads from the descriptor during setDataSource, so the stream is
					// closed right after and before prepare.
					mediaPlayer.setDataSource(stream.getFD());
					stream.close();
					mediaPlayer.prepare();
					mediaPlayer.start();
					ib_sound.setImageResource(R.drawable.btn_test_voice_click);
				} catch (IllegalArgumentException e1) {
					e1.printStackTrace();
				} catch (IllegalStateException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// On completion the player is reset and dropped, so the next tap replays the clip
				// from the start.
				mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.stop();
						resetMediaPlayer();
					}
				});
			}
				
		}

	}
	
	/**
	 * Draws the options of the shown entry. Row state comes only from the entry's bitmask, so
	 * recycled rows never keep a stale check.
	 */
	private class AnswerOptionAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public AnswerOptionAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return m_optionsArray.size();
		}

		@Override
		public Object getItem(int arg0) {

			return null;
		}

		@Override
		public long getItemId(int arg0) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.v("aaaa", "getView run");
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.listview_single_answer_data, null);
				holder.img = (ImageView) convertView
						.findViewById(R.id.imageview_row_img);
				holder.title = (TextView) convertView
						.findViewById(R.id.textview_row_title);
				holder.info = (WebView) convertView
						.findViewById(R.id.textview_row_info);
				// The option WebView is made unclickable and unfocusable so taps fall through to
				// the ListView item listener.
				holder.info.getSettings().setDefaultTextEncodingName("utf-8");
				holder.info.getSettings().setJavaScriptEnabled(true);
				holder.info.setBackgroundColor(Color.TRANSPARENT);
				holder.info.setClickable(false);
				holder.info.setLongClickable(false);
				holder.info.setFocusable(false);
				holder.info.getSettings().setTextSize(WebSettings.TextSize.LARGER);
				holder.info.setFocusableInTouchMode(false);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.info.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View arg0) {
					return true;
				}
				
			});
			
			// The mask is written in binary and reversed so character i is bit i. Mask 6 gives
			// "110", reversed "011", so options 1 and 2 are shown selected; rows past the string's
			// length count as unselected.
			StringBuilder answerArray = new StringBuilder(
					Integer.toBinaryString(m_pOrderEntryArray.get(
							questionItemId - 1).myIntAnswer));
			answerArray.reverse();
			Log.v(TAG, answerArray.toString());
			if (answerArray != null) {
				if ((position <= (answerArray.length() - 1))
						&& (String.valueOf(answerArray.charAt(position))
								.equalsIgnoreCase("1"))) {
					Log.v(TAG, "position <= answerArray.length()-1)");
					convertView
							.setBackgroundResource(R.drawable.single_click);
					holder.img.setImageResource(R.drawable.answer_item_select);
					holder.checkFlag = true;
				} else {
					convertView
							.setBackgroundResource(R.drawable.single_normal);
					holder.img.setImageResource(R.drawable.answer_item_normal);
					holder.checkFlag = false;
				}
			}

			// A display mode of 0 labels options with letters from (char)(position + 65), so
			// position 0 gives A and 2 gives C; any other mode uses 1-based numbers.
			if(contentInfo.getOption_display() == 0) {
				holder.title.setText("（" + (char) (position + 65) + "）");
			} else {
				holder.title.setText("（" + (position + 1)
						+ "）");
			}
			holder.info.loadData(m_optionsArray.get(position)
					.getOption().getOption_content(), "text/html; charset=UTF-8", null);

			return convertView;
		}

	}

	/**
	 * Tag object of each option row; checkFlag mirrors the row's bit in the mask and is read by
	 * the item click handler.
	 */
	public static class ViewHolder {
		public ImageView img;
		public TextView title;
		public WebView info;
		public boolean checkFlag;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The event opened after parsing is ended once, then the handle is reset to -1.
		if (m_nTrackerID != -1) {
			DataLog.EndEvent(this, m_nTrackerID);
			m_nTrackerID = -1; 
		}
		if(mediaPlayer != null){
			mediaPlayer.release();
		}
	}

	@Override
	public void onMyItemSelected(Object arg0) {

	}
	@Override
	public void onBackPressed() {
		// Back never finishes directly; it goes through the save-and-leave dialog so progress is
		// written first.
		showExitAlertDialog();
	}
	
	private void showExitAlertDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(getResources().getString(R.string.tips));
		dialog.setMessage(getResources().getString(R.string.alertcontent_save));
		dialog.setPositiveButton(getResources().getString(R.string.alert_confirm), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showWaitingDialog(getResources().getString(R.string.exam_saving));
						// Banks the current entry's time and the whole session into examPastTime
						// before saving, so these spans are counted once in the stored totals.
						contentInfo.getAllEntryList().get(questionItemId - 1).time += 
								CommonUtils.getElapsedTime(entryStartTime);
						examPastTime = examPastTime + CommonUtils.getElapsedTime(startTime);
						if(mediaPlayer != null) {
							mediaPlayer.release();
							mediaPlayer = null;
							ib_sound.setImageResource(R.drawable.btn_test_voice_normal);
						}
						new RecordAnswerTask().execute(contentInfo);
					}
				});
		dialog.setNegativeButton( getResources().getString(R.string.alert_cancel), 
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		dialog.create();
		dialog.show();
	}

	/**
	 * Writes the in-memory exam to the database, then returns to the calling screen. With no
	 * content row it inserts a content row and one entry row per item. With a row present it
	 * updates only the total time, keeping date_start, and replaces every entry row. entry_id is
	 * written 1-based to match the read in getDatasFromDB.
	 */
	private class RecordAnswerTask extends AsyncTask<SingleTestContentInfo, Void, Void> {
		
	      @Override
	      protected Void doInBackground(SingleTestContentInfo... params) {
	    	  SingleTestContentInfo content_info = params[0];
	    	  if(!isAlive) {
					return null;
				}
	  		Cursor cursor = dbManager.queryData("select * from exam_content_info where test_id = " + testId);
			if(!cursor.moveToNext()) {
				
				// On a first save in relay mode, every earlier relay record is wiped before this
				// one is inserted, so at most one relay exam is stored.
				if (isChallenge == 1) {   //接力赛 需要删除所有考过的内容再添加到数据库
					deleteChallengeDatas();
				}
				
				ContentValues cv = new ContentValues();
				cv.put("test_id", testId);
				cv.put("date_start", examStartTime);
				cv.put("time", examPastTime);
				cv.put("is_challenge", isChallenge);
				dbManager.insertData("exam_content_info", cv);
				
				ContentValues cv_entry = new ContentValues();
				// The row is cleared after each insert so the reused ContentValues carries no
				// values into the next row.
				for(int i=0;i<content_info.getItem_count();i++){
					cv_entry.put("entry_id",i+1);
					cv_entry.put("answer", content_info.getAllEntryList().get(i).getMyAnswer());
					cv_entry.put("test_id", testId);
					cv_entry.put("time",content_info.getAllEntryList().get(i).time);
					cv_entry.put("is_marked",content_info.getAllEntryList().get(i).m_bMark);
					cv_entry.put("has_photo",content_info.getAllEntryList().get(i).has_attach);
					dbManager.insertData("exam_entry_info", cv_entry);
					cv_entry.clear();
				}
				
			}else{
				
				ContentValues cv = new ContentValues();
				cv.put("time", examPastTime);
				dbManager.updateData("exam_content_info", cv, "test_id=?", new String[]{testId});
				dbManager.deleteData("exam_entry_info", "test_id=?", new String[]{testId});
				ContentValues cv_entry = new ContentValues();
				for(int i=0;i<content_info.getItem_count();i++){
					cv_entry.put("entry_id",i+1);
					cv_entry.put("answer", content_info.getAllEntryList().get(i).getMyAnswer());
					cv_entry.put("test_id", testId);
					cv_entry.put("time",content_info.getAllEntryList().get(i).time);
					cv_entry.put("is_marked",content_info.getAllEntryList().get(i).m_bMark);
					cv_entry.put("has_photo",content_info.getAllEntryList().get(i).has_attach);
					dbManager.insertData("exam_entry_info", cv_entry);
					cv_entry.clear();
				}
			}
			cursor.close();
	        return null;
	      }

		/**
		 * The local testId shadows the field: each stored relay test id read from the cursor has
		 * its content and entry rows deleted.
		 */
		private void deleteChallengeDatas() {
			Cursor challengeCursor = dbManager.queryData("select * from exam_content_info where is_challenge=1");
			while(challengeCursor.moveToNext()) {
				String testId = challengeCursor.getString(challengeCursor.getColumnIndex("test_id"));
				if(testId != null) {
					dbManager.deleteData("exam_content_info", "test_id=?", new String[]{testId});
					dbManager.deleteData("exam_entry_info", "test_id=?", new String[]{testId});
				}
			}
			challengeCursor.close();
		}

	    @Override
	    protected void onPostExecute(Void result) {
	    	if(!isAlive) {
				return;
			}
	    	backToPreActivity();
	      
	    }
	}
	/**
	 * preActivity is a class name passed in the intent. When it resolves, that screen is started;
	 * either way this activity finishes, because the finally block runs even after
	 * ClassNotFoundException.
	 */
	private void backToPreActivity(){
		Class<?> preClass = null;
		try {
			if(preActivity != null){
				preClass = Class.forName(preActivity);
			}
		} catch(ClassNotFoundException e){
			e.printStackTrace();	
		} finally{
			if(preClass != null){
				Intent intent = new Intent(this,preClass);
				startActivity(intent);
				finish();
			}else{
				finish();
			}
		}
	}
	
	/**
	 * The card reports 0-based entry ids, turned here into the 1-based questionItemId. The jump
	 * does not bank time or restart entryStartTime, so that span goes to whichever entry is next
	 * left through previous, next or the exit dialog.
	 */
	@Override
	public void onAnswerClick(int entryId, Layout layout) {
		questionItemId = entryId+1;
		updateQuestion(questionItemId);
	}

	/**
	 * After jumping, a fill-in entry opens the text dialog at once; choice entries just show their
	 * option list.
	 */
	@Override
	public void onAnswerEditButtonClick(int entryId) {
		questionItemId = entryId+1;
		updateQuestion(questionItemId);
		String questionType = contentInfo.getAllEntryList().get(entryId).getEntry_answer_type().trim();
		Log.v(TAG,"questionType:"+questionType);
		if ("FB"
				.equalsIgnoreCase(questionType)) {
			showAnswerBlankDialog();
		}		
	}

	@Override
	public void onAnswerTextClick(int entryId) {
		questionItemId = entryId+1;
		updateQuestion(questionItemId);
	}

	/**
	 * Only redraws the star and upload icons from the stored flags of the entry at index entryId.
	 */
	@Override
	public void onStarMarkClick(int entryId) {
		changeMarkState(entryId);
	}

	@Override
	public void onAnswerHandIn(ArrayList<Integer> results) {
	}

	/**
	 * The fill-in dialog is dismissed allowing state loss so the call does not fail after the
	 * activity state is saved; the text becomes the current entry's answer as given.
	 */
	@Override
	public void onAnswerHandIn(String result) {
		if (answerBlankFragment != null) {
			answerBlankFragment.dismissAllowingStateLoss();
			answerBlankFragment = null;
		}
		contentInfo.getAllEntryList().get(questionItemId - 1).myAnswer = result;
		tv_answerText.setText(""+result);
	}

	@Override
	public void updateButtonView() {
		
	}
	
	/**
	 * Runs after the server has accepted the hand-in. It deletes the extracted files, the photo
	 * folder and all local rows for the test, then packs the matching exam_list row plus testedId
	 * into one string through CommonUtils. When several rows match the last one wins; with none, a
	 * null array is passed.
	 */
	private class ClearCacheTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... arg0) {
			File fileCache = FileUtils.getExtractDir(getApplicationContext(), testId);
			File attachFile = new File(FileUtils.getCacheAttachDir(),testId);
			FileUtils.deleteFile(attachFile);
			FileUtils.deleteFile(fileCache);
			ExamSingleActivity.this.dbManager.deleteData("exam_content_info", "test_id=?", new String[]{testId});
			ExamSingleActivity.this.dbManager.deleteData("exam_entry_info", "test_id=?", new String[]{testId});
			ExamSingleActivity.this.dbManager.deleteData("list_cache_unfinished", "id=?", new String[]{testId});
			
			String[] itemInfoArray = null;
			Cursor cursor = dbManager.queryData("select * from exam_list where id="+testId);
			while(cursor.moveToNext()){
				itemInfoArray =
						new String[]{cursor.getString(cursor.getColumnIndex("id")),
						cursor.getString(cursor.getColumnIndex("name")),
						cursor.getString(cursor.getColumnIndex("date")),
						cursor.getString(cursor.getColumnIndex("seq_id")),
						cursor.getString(cursor.getColumnIndex("course_id")),
						cursor.getString(cursor.getColumnIndex("course_name")),
						testedId};
			}
			cursor.close();
			return CommonUtils.convertStrArrayToStr(itemInfoArray);
		}
		@Override
		protected void onPostExecute(String result) {
			if(!isAlive) {
				return;
			}
			showShortToast(getResources().getString((R.string.exam_handing_succseed)));
			
			
			// The analysis screen opens when scores are published (publish_score 1) or when no
			// TestInfo was given; in both cases the activity then posts the broadcast and
			// finishes.
			if(testInfo == null  ||testInfo.getPublish_score() == 1){  //清除缓存后跳转到竞争分析
				Intent intent = new Intent(ExamSingleActivity.this, CompetitiveAnalysisActivity.class);
				intent.putExtra("testId", testId);
				intent.putExtra("testedId", testedId);
				startActivity(intent);
			}
			
            String strMsg = getResources().getString(R.string.have_done_01) + testInfo.getExam_name() + getResources().getString(R.string.have_done_02);
            // The broadcast carries a practice category, a message built around the exam name, and
            // the packed exam row as its url extra.
            Intent  pIntent = new Intent("com.htc.action.learnmode.POST_TO_SERVER");
            pIntent.putExtra("com.htc.learnmode.extra.action_attach_category", "practice");
            pIntent.putExtra("com.htc.learnmode.extra.action_attach_message", strMsg);
            pIntent.putExtra("com.htc.learnmode.extra.action_attach_url", result); 
            Log.v(TAG, "strMsg:"+strMsg+"   result:"+result);
            ExamSingleActivity.this.sendBroadcast(pIntent);
			ExamSingleActivity.this.finish();
		}
		
  }

	/**
	 * The confirm text depends on whether any entry is unanswered according to getUnfiniedCount;
	 * both paths lead to handinAnswer.
	 */
	private void showHandinAlertDialog() {
		String _msg = resources.getString(R.string.alertcontent_handin);
		if (contentInfo.getUnfiniedCount() != 0) {
			_msg = resources.getString(R.string.alertcontent_handin_01);
		}
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.tips))
				.setMessage(_msg)
				.setPositiveButton(
						getResources().getString(R.string.alert_confirm),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								handinAnswer();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.alert_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						}).create();
		dialog.show();
	}
	
	/**
	 * The answer zip and photos live on external storage, so hand-in starts only when it is
	 * mounted; the player is released first so no audio keeps playing during the upload.
	 */
	public void handinAnswer(){
		if(FileUtils.isSdCardMounted()){
			showWaitingDialog(getResources().getString(
					R.string.exam_handing));
			if(mediaPlayer != null) {
				mediaPlayer.release();
				mediaPlayer = null;
				ib_sound.setImageResource(R.drawable.btn_test_voice_normal);
			}
			new HandinAnswerTask().execute();
		}
		else{
			showShortToast(resources.getString(R.string.common_sdcard_error));
		}
		
	}
	private class HandinAnswerTask extends AsyncTask<Void, Void, String>{
		@Override
		protected String doInBackground(Void... params) {
			// Builds the upload body: fixed snapshot, seed and countdown values, the saved start
			// time and the current time as end time.
			AnswerSubmitPdf answerSubmitPdf = new AnswerSubmitPdf();
			answerSubmitPdf.username = userName;
			answerSubmitPdf.test_id = testId;
			answerSubmitPdf.test_assign_id = testAssignId;
			answerSubmitPdf.snapshot = "";
			answerSubmitPdf.seed = "0";
			answerSubmitPdf.date_start = examStartTime;
			answerSubmitPdf.date_end = CommonUtils.formatCurrTime();
			answerSubmitPdf.countdown = "y";
			answerSubmitPdf.course_id = courseId;

			for (int i = 0; i < contentInfo.getAllEntryList().size(); i++) {

				AnswerInfo answerInfo = new AnswerInfo();
				answerInfo.id = contentInfo.getAllEntryList().get(i).getId();

				// Fill-in entries send their text; choice entries send the decimal bitmask, so
				// options A and C go as "5" and an unanswered entry as "0".
				if ("FB".equalsIgnoreCase(contentInfo.getAllEntryList().get(i).getEntry_answer_type())) {
					answerInfo.answer = contentInfo.getAllEntryList().get(i).myAnswer;
				} else {
					answerInfo.answer = String.valueOf(contentInfo.getAllEntryList().get(i).myIntAnswer);
				}
				answerInfo.time = contentInfo.getAllEntryList().get(i).time;
				// The attach name uses the same "answer<id>.jpg" pattern as the photo files
				// gathered below, so each name matches a file in the zip.
				if(contentInfo.getAllEntryList().get(i).has_attach == 1){
					answerInfo.attach = "answer"+ answerInfo.id + ".jpg";
				}
				answerSubmitPdf.question_answer.add(answerInfo);
			}

			String jsonStr = JSON.toJSONString(answerSubmitPdf, true);
			String fileCache = FileUtils.getExtractDir(
					getApplicationContext(), testId).getAbsolutePath()
					+ File.separator + "answer.json";
			String zipFilePath = null;
			ArrayList<String> list = new ArrayList<String>();
			list.add(fileCache);
			File directory = new File(FileUtils.getCacheAttachDir(),testId);
			for(int i = 0;i<contentInfo.getItem_count();i++){
				if(contentInfo.getAllEntryList().get(i).has_attach == 1){
					String photoName = "answer"+contentInfo.getAllEntryList().get(i).getId() + ".jpg";
					File externalFile = new File(directory,photoName);
					String photoStr = externalFile.getAbsolutePath();
					list.add(photoStr);
				}
			}
			String[] file = list.toArray(new String[list.size()]);

			// answer.json is written first and then zipped with every photo into extract dir/ans.
			// A failed write or zip leaves zipFilePath null, which onPostExecute treats as a
			// failed hand-in.
			if (FileUtils.writeToFile(fileCache, jsonStr)) {
				try {
					zipFilePath = FileUtils.zip(file,FileUtils
							.getExtractDir(getApplicationContext(), testId)
							.getAbsolutePath() + File.separator + "ans");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			Log.v(TAG, jsonStr);
			return zipFilePath;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if(!isAlive) {
				return;
			}
			if (result == null) {
				showAlertDialog(getResources().getString(R.string.exam_handing_failed));
				cancelWaitingDialog();
				return;
			}
			handInToServer(result);
			
			
		}
	}
	
	/**
	 * Posts the zip as the "ans" part. A reply counts as accepted only when it parses and holds
	 * result.tested_id; a missing result object also throws and lands in the failure branch.
	 */
	private void handInToServer(String zipFile){
		
		String url = ApiData.getApiString(getApplicationContext(), ApiData.HANDIN);
		RequestParams params = new RequestParams();
		File file = new File(zipFile);
		try {
			params.put("ans", file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		OAuthHelper.post(url, params, new OAuthCallback() {
			@Override
			public void onSuccess(String content) {
				Log.v(TAG, "Handin Successfully-->content="+content);
				if(!isAlive) {
					return;
				}
				try {
					JSONObject jsonObject = JSON.parseObject(content);
					JSONObject result = jsonObject.getJSONObject("result");
					testedId = result.getString("tested_id");
					if (testedId == null) { // an error body: the hand-in was not taken
						throw new com.alibaba.fastjson.JSONException("no tested_id");
					}
					// Local data is wiped only after the server confirmed the attempt, so a failed
					// post keeps the answers for another try.
					new ClearCacheTask().execute();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "json error!");
					showAlertDialog(getResources().getString(R.string.exam_handing_failed));
					cancelWaitingDialog();
				} finally{
					Log.d(TAG, "testedId--->" + testedId);
				}
				
			}
	
			// A transport or HTTP failure shows the same dialog and keeps all local data.
			@Override
			public void onFailure(int httpStatus, String content) {
				showAlertDialog(getResources().getString(R.string.exam_handing_failed));
				cancelWaitingDialog();
			}
		});
	}
	
	/**
	 * Counts down from the given total. onTick does nothing, and when the count ends the exam is
	 * handed in as if the user had confirmed.
	 */
	class Timer extends CountDownTimer {  
		  
        public Timer(long millisInFuture, long countDownInterval) {  
            //第一个参数是总时间，第二个参数是每隔多久执行一次。  
            super(millisInFuture, countDownInterval);  
        }  
      
        @Override  
        public void onFinish() {  
            handinAnswer();  
        }  
  
        @Override  
        public void onTick(long millisUntilFinished) {  
            //每隔countDownInterval毫秒会回调一次onTick()方法  
           
        }  
  
    }  

	@Override
	public void showAnswerBlankDialog1() {
		
	}
	
	/**
	 * Sets up the shared toolbox popup for this screen: the answer card, analysis and back buttons
	 * are hidden, and hand-in and leave are shown; clicks go to the same listener as the main
	 * buttons.
	 */
	@Override
	public void setToolCircleItemClickListener() {
		answerCardButton = (ImageButton) popupWindow_view
				.findViewById(R.id.button_toolbox_view);
		answerCardButton.setVisibility(View.INVISIBLE);

		handinButton = (ImageButton) popupWindow_view
				.findViewById(R.id.button_toolbox_upload);
		handinButton.setVisibility(View.VISIBLE);

		leaveButton = (ImageButton) popupWindow_view
				.findViewById(R.id.button_toolbox_leave);
		leaveButton.setVisibility(View.VISIBLE);

		answerCardButton.setOnClickListener(listener);
		handinButton.setOnClickListener(listener);
		leaveButton.setOnClickListener(listener);

		ImageButton analysisBtn = (ImageButton) popupWindow_view
				.findViewById(R.id.button_toolbox_analysis);
		analysisBtn.setVisibility(View.GONE);
		ImageButton backPopupBtn = (ImageButton) popupWindow_view
				.findViewById(R.id.button_toolbox_back);
		backPopupBtn.setVisibility(View.GONE);

	}
	
	/**
	 * Stores the flag the camera fragment reports for the current entry and redraws its upload
	 * icon; HandinAnswerTask later uses the flag to include the photo.
	 */
	@Override
	public void OnAttachChanged(int hasAttach) {
		contentInfo.getAllEntryList().get(questionItemId - 1).has_attach = hasAttach;
		changeMarkState(questionItemId-1);
	}
	
	// 启动指定包名的应用，找不到启动入口时返回false
	public static boolean openApp(Context context, String packageName) {
        // When the package has no launch intent, nothing is started. The SINGLE_TOP flag reuses
        // the top activity if it is already the launch target; the callers in onResume ignore the
        // result and kill the process anyway.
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
