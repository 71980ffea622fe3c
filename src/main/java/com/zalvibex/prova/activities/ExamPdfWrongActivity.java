/*
 * Shows a downloaded exam for wrong-answer review. A background task unzips the archive named by
 * the intent's testId and parses its question.json. A vertical pager then renders the pages, and
 * an answer-card dialog lists each entry against the server answers passed in the intent.
 * m_nCurrentSelected is the 1-based current entry, shared by the navigation buttons, the
 * answer-card callbacks and the pager. The task fills contentInfo and answer_type_list, and every
 * handler reads them afterward, so the handlers assume parsing has finished. Each resume rereads a
 * server file and checks sync accounts, and restarts the app process when either no longer
 * matches.
 */
package com.zalvibex.prova.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.text.Layout;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zalvibex.prova.R;
import com.zalvibex.prova.adapters.PageAdapter;
import com.zalvibex.prova.fragments.AnswerCardWrongFragment;
import com.zalvibex.prova.globalparams.ApiData;
import com.zalvibex.prova.interfaces.ExamInterface;
import com.zalvibex.prova.model.ServerAnswer;
import com.zalvibex.prova.model.TestContentInfo;
import com.zalvibex.prova.utils.AnswerUtils;
import com.zalvibex.prova.utils.FileUtils;
import com.zalvibex.prova.views.VerticalPager2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Read-only review screen: it answers the pager through ExamInterface and the answer-card dialog
 * through its click listener, and it never submits answers.
 */
public class ExamPdfWrongActivity extends BaseActivity implements
		ExamInterface , AnswerCardWrongFragment.OnAnswerItemClickListener{
	private PageAdapter m_pAdapter;
	private VerticalPager2 m_pViewPager;
	/**
	 * 1-based index of the current entry; each lookup into getAllEntryList() subtracts 1. The
	 * value -1 means unset and is replaced by 1 in onCreate.
	 */
	private int m_nCurrentSelected = -1;
	/**
	 * Pixels left above an entry's top when scrolling to it, so the entry does not sit flush with
	 * the viewport edge.
	 */
	private final int TOP_PADDING = 20;
	private ImageButton preButton, nextButton,
			ib_sound, ib_mark, ib_answer_mark,respondButton,ib_upload;
	/**
	 * Server answers from the intent; entries are matched to them by id in getAnswerFromList.
	 */
	private ArrayList<ServerAnswer> serverAnswerList;
	private TestContentInfo contentInfo;
	private String testId, preActivity;
	/**
	 * Passed through to the answer-card dialog; this class does not read it otherwise.
	 */
	private boolean isReadOnly;
 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exampdf);
		createCustomLayout();
		Intent intent = getIntent();
		testId = intent.getStringExtra("testId");
		// The intent carries the list as a Serializable, so it is cast back to the concrete
		// ArrayList type.
		serverAnswerList = (ArrayList<ServerAnswer>) intent
				.getSerializableExtra("serverAnswer");
		preActivity = intent.getStringExtra("activityName");
		isReadOnly = intent.getBooleanExtra("readOnly", false);
		if (m_nCurrentSelected == -1) {
			m_nCurrentSelected = 1;
		}
		
		// The waiting dialog stays up until UnzipAndParseTask.onPostExecute cancels it.
		showWaitingDialog(getString(R.string.exam_opening));
		initViews();
		// Views that depend on the parsed content (pager, button states) are set up only after
		// this task finishes.
		new UnzipAndParseTask().execute();
	}
	@Override
	protected void onResume(){
		super.onResume();
		if(ApiData.hostUrl!=null){
			try {
				File file = new File(getFilesDir()+"/server.txt");
				if(file.exists()){
					BufferedReader br= new BufferedReader(new FileReader(getFilesDir()+"/server.txt"));
					String firstLine = br.readLine(); 
					br.close();
					// String.valueOf turns a null first line (empty file) into "null", which
					// splits into a single element and so is skipped by the length check.
					String [] serverKeyValue =String.valueOf(firstLine).split("=");
					Log.v("@@ExamPdfWrong",ApiData.hostUrl);
					// When the stored host differs, the new value is saved, the app's launcher
					// activity is started and this process is killed, so the app restarts against
					// the new host.
					if(serverKeyValue.length > 1 && !ApiData.hostUrl.equals(serverKeyValue[1])){
						ApiData.hostUrl = serverKeyValue[1];
						openApp(this,"com.zalvibex.prova");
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
			Log.v("##ExamPdfWrong","##ExamPdfWrong");
		}
		AccountManager manager = AccountManager.get(this); 
		Account[] accounts = manager.getAccountsByType("com.zalvibex.lms.sync"); 
		//get account
		for (Account account : accounts) {
			Log.i("--Get Account Example--",account.name);
			Log.i("--Get Account Example--",account.type);
			if(myApplication.getUserInfo().getUserName().equals("") ){
				Log.v("star1ExamPdfWrong","star1ExamPdfWrong");
			}
			else if (!isSyncAccount(accounts, myApplication.getUserInfo().getUserName())) {
				Log.v("star2ExamPdfWrong",myApplication.getUserInfo().getUserName());
				openApp(this,"com.zalvibex.prova");
				android.os.Process.killProcess(android.os.Process.myPid()); 
			}
		} 	
		
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the player that playSoundRes may have left paused or prepared.
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}

	/**
	 * Linear search by id; returns null and logs an error when no server answer has that id.
	 */
	private ServerAnswer getAnswerFromList(String id) {
		for (int i = 0; i < serverAnswerList.size(); i++) {
			if (serverAnswerList.get(i).getId().equals(id)) {
				return serverAnswerList.get(i);
			}
		}
		Log.e("BaseActivity", "数据格式不正确！");
		return null;
	}

	@Override
	public void initDatas() {

	}

	@Override
	public void initViews() {
		ib_sound = (ImageButton) findViewById(R.id.pdf_imagebutton_sound);
		ib_mark = (ImageButton) findViewById(R.id.pdf_imagebutton_mark);
		ib_upload = (ImageButton) findViewById(R.id.pdf_imagebutton_upload);
		ib_mark.setOnClickListener(listener);
		ib_sound.setOnClickListener(listener);
		ib_answer_mark = (ImageButton) findViewById(R.id.pdf_answer_mark);
		ib_answer_mark.setOnClickListener(listener);
		respondButton = (ImageButton) findViewById(R.id.button_respond);
		respondButton.setVisibility(View.GONE);
		preButton = (ImageButton) findViewById(R.id.button_pre);
		nextButton = (ImageButton) findViewById(R.id.button_next);
		preButton.setOnClickListener(listener);
		nextButton.setOnClickListener(listener);
	}

	/**
	 * 改变星标记的状态
	 * 
	 * @param index
	 */
	private void changeMarkState(int index) {
		// Index here is 0-based. Mark value 1 shows the highlighted star, and any other value
		// shows the normal one.
		if (contentInfo.getAllEntryList().get(index).m_bMark == 1) {
			ib_mark.setImageResource(R.drawable.btn_test_mark_click);
		} else {
			ib_mark.setImageResource(R.drawable.btn_test_mark_normal);
		}
	}

	/**
	 * 改变按钮的状态
	 * 
	 * @param index
	 */
	private void changeImageButtonState(int index) {
		changeMarkState(index);
		// The sound button is shown only when the entry names an audio file, meaning non-null and
		// non-empty. The upload button is shown only when is_attach is exactly 1.
		if (contentInfo.getAllEntryList().get(index).getAudio() != null && !"".equals(contentInfo.getAllEntryList().get(index).getAudio())) {
			ib_sound.setVisibility(View.VISIBLE);
			ib_sound.setImageResource(R.drawable.btn_test_voice_normal);
		} else {
			ib_sound.setVisibility(View.GONE);
		}
			if (contentInfo.getAllEntryList().get(index).getIs_attach() == 1) {
			ib_upload.setVisibility(View.VISIBLE);
			ib_upload.setImageResource(R.drawable.btn_test_upload_normal);
		} else {
			ib_upload.setVisibility(View.GONE);
		}

	}

	/**
	 * Shared by the screen's buttons and the toolbox popup buttons wired in
	 * setToolCircleItemClickListener; it dispatches on the clicked view's id.
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.pdf_answer_mark:
				showAnswerCardDialog();
				break;
			case R.id.pdf_imagebutton_sound:
				playSoundRes();
				break;
			case R.id.pdf_imagebutton_mark:
				int mark = contentInfo.getAllEntryList().get(m_nCurrentSelected-1).m_bMark;
				// Toggles 0 to 1 and anything else to 0, then redraws the star for the same entry.
				contentInfo.getAllEntryList().get(m_nCurrentSelected-1).m_bMark = (mark==0?1:0);
				changeMarkState(m_nCurrentSelected-1);
				break;
			case R.id.button_pre:
				goToPrev();
				break;
			case R.id.button_next:
				goToNext();
				break;
			case R.id.button_toolbox_analysis:
				popupWindow.dismiss();
				backToPreActivity();
				break;
			case R.id.button_toolbox_view:
				popupWindow.dismiss();
				showAnswerCardDialog();
				break;
			}
		}
	};

	private MediaPlayer mediaPlayer;

	/**
	 * Drops the player entirely, so the next sound tap builds a new one for whatever entry is
	 * current then. goToEntryPosition and updateViewPager call this so audio never carries over to
	 * another entry.
	 */
	private void resetMediaPlayer() {
		if (mediaPlayer != null) {
			mediaPlayer.reset();
			mediaPlayer = null;
			ib_sound.setImageResource(R.drawable.btn_test_voice_normal);
		}
	}

	/**
	 * A second tap on an existing player toggles pause and resume. Without a player, it loads the
	 * current entry's file from the extract dir's audio folder and starts it.
	 */
	private void playSoundRes() {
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
			File desFileDir = FileUtils.getExtractDir(getApplicationContext(),
					String.valueOf(testId));
			String path = desFileDir.getAbsolutePath() + File.separator
					+ "audio" + File.separator
					+ contentInfo.getAllEntryList().get(m_nCurrentSelected-1).getAudio();
			Log.v("BaseActivity", "path----->" + path);
			File srcFile = new File(path);
			// When the file is missing, the new player is kept unprepared. Later taps then reach
			// the existing-player branch and call start on it.
			if (srcFile.exists()) {
				try {
					FileInputStream fis = new FileInputStream(srcFile);
					mediaPlayer.setDataSource(fis.getFD());
					fis.close();
					mediaPlayer.prepare();
					mediaPlayer.start();
					ib_sound.setImageResource(R.drawable.btn_test_voice_click);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mediaPlayer
						.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								// On completion the player is stopped and discarded, so the next
								// tap reloads the file from the start.
								mp.stop();
								resetMediaPlayer();
							}
						});
			}
		}
	}

	/**
	 * Two-step navigation. If the viewport has scrolled away from the current entry's top, the
	 * first tap only scrolls back to it; when already aligned, it moves to the previous entry,
	 * stopping at entry 1.
	 */
	private void goToPrev() {
		int nScrollHeight = getScrollHeight();
		if (m_pViewPager.getScrollY() != nScrollHeight) {
			m_pViewPager.smoothJumpTo(nScrollHeight);
		} else {
			if (m_nCurrentSelected > 1) {
				m_nCurrentSelected--;
				updateViewPager(m_nCurrentSelected);
				goToEntryPosition();
			}
		}
	}

	/**
	 * Same two-step rule as goToPrev, stopping at the last entry (size of getAllEntryList()).
	 */
	private void goToNext() {
		int nScrollHeight = getScrollHeight();
		if (m_pViewPager.getScrollY() != nScrollHeight) {
			m_pViewPager.smoothJumpTo(nScrollHeight);
		} else {
			if (m_nCurrentSelected < contentInfo.getAllEntryList().size()) {
				m_nCurrentSelected++;
				updateViewPager(m_nCurrentSelected);
				goToEntryPosition();
			}
		}
	}

	private DialogFragment answerCardFragment;

	private ArrayList<String> examComment;

	private ArrayList<String> answer_type_list;

	/**
	 * Builds a flag per entry, in entry order: "1" when the server answer has a comment or a
	 * correct-answer comment, and "" when both are empty. This list is parallel to the entry list
	 * passed to the dialog.
	 */
	private void showAnswerCardDialog() {
		examComment = new ArrayList<String>();
		for (int i = 0; i < contentInfo.getAllEntryList().size(); i++) {
			ServerAnswer correctAnswer = getAnswerFromList(
					contentInfo.getAllEntryList().get(i).getId());
			String comment = correctAnswer.getComment();
			String commentCorrect = correctAnswer.getComment_correct();
			if ("".equals(comment) && ("".equals(commentCorrect))) {
				examComment.add("");
			} else {
				examComment.add("1");
			}
		}
		answerCardFragment = new AnswerCardWrongFragment<TestContentInfo>(
				contentInfo,serverAnswerList,isReadOnly, examComment,myApplication.getUserInfoString(),answer_type_list);
		// Each call creates and shows a new fragment instance under the same tag.
		answerCardFragment.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
		answerCardFragment.show(getSupportFragmentManager().beginTransaction(),
			"answerCardWrongFragment");
	}

	/**
	 * Top of the current entry minus TOP_PADDING. A start of 150 gives 130, while a start of 15 or
	 * 20 stays unchanged, so the result is never pushed below zero.
	 */
	private int getScrollHeight() {
		int nScrollHeight = contentInfo.getAllEntryList().get(m_nCurrentSelected-1)
				.getAbsolute_startY();
		if (nScrollHeight > TOP_PADDING) {
			nScrollHeight -= TOP_PADDING;
		}
		return nScrollHeight;
	}
	/**
	 * Scrolls only when not already there, then syncs the buttons to the entry and stops any
	 * playing audio.
	 */
	private void goToEntryPosition() {
		int nScrollHeight = getScrollHeight();
		if (m_pViewPager.getScrollY() != nScrollHeight) {
			m_pViewPager.smoothJumpTo(nScrollHeight);
		}

		changeImageButtonState(m_nCurrentSelected-1);
		resetMediaPlayer();
	}

	@Override
	public void onMyItemSelected(Object item) {
	}
	@Override
	public void onBackPressed() {
		backToPreActivity();
	}

	/**
	 * preActivity holds a class name from the "activityName" extra. If it resolves, a new instance
	 * of that activity is started before finishing; if it is null or not found, this screen just
	 * finishes. The finally block covers both outcomes.
	 */
	@SuppressWarnings("rawtypes")
	private void backToPreActivity() {
		Class preClass = null; // 存取前一个activity的class

		boolean preClassFound = false;

		try {
			if (preActivity != null) {
				preClass = Class.forName(preActivity);
				preClassFound = true;
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (preClassFound) {
				Intent intent = new Intent(this, preClass);
				startActivity(intent);
				finish();
			} else {
				finish();
			}
		}
	}

	@SuppressWarnings("hiding")
	private class UnzipAndParseTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {

			boolean parseDataSuccess = false;
			// The downloaded zip lives in the exam dir under the test id, and it is extracted to a
			// per-test directory that playSoundRes also reads audio from.
			File srcZipFile = new File(FileUtils.getExamDir(getApplicationContext()), testId);
			File desFileDir = FileUtils.getExtractDir(getApplicationContext(),
					testId);
			if (srcZipFile.exists()) {
				try {
					// An unzip failure is only logged. Parsing still tries whatever question.json
					// is already in the extract dir.
					FileUtils.unzip(srcZipFile.getAbsolutePath(),
							desFileDir.getAbsolutePath());
				} catch (IOException e) {
					e.printStackTrace();
				}
				File file = new File(desFileDir, "question.json");
				String jsonStr = FileUtils.readFile(file);
				try {
					contentInfo = JSON.parseObject(
							jsonStr, TestContentInfo.class);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (contentInfo == null) {
					return false;
				}
				contentInfo.setExam_id(testId);
				ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
				NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();   
				// The answer-type request runs only with an active connection.
				// get_answer_type_value blocks until it completes, so the list is final before the
				// check below.
				if (activeNetInfo != null && activeNetInfo.isConnected()) {
					get_answer_type_value();//to get answer_type_Array
				}
				// Fallback of one "0" per entry. With 3 entries the list becomes ["0","0","0"],
				// keeping it the same length as the entry list for later index lookups.
				if (answer_type_list == null) { // offline, or the request failed
					answer_type_list = new ArrayList<String>();
	 				for (int i=0;i<contentInfo.getAllEntryList().size();i++){
	 					answer_type_list.add("0");
	 				}
				}
				parseDataSuccess = true;
			}

			return parseDataSuccess;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// isAlive guards against touching views after the activity has gone. On a false
			// result, the waiting dialog is dismissed and no pager is built.
			if (ExamPdfWrongActivity.this.isAlive) {
				cancelWaitingDialog();
				if (result) {
					Log.v("BaseActivity", "解析完成" + contentInfo.getPage_count() + contentInfo
							.getPage_list().size());
					m_pAdapter = new PageAdapter(getSupportFragmentManager(),
							contentInfo.getPage_count(),answer_type_list);
					m_pViewPager = (VerticalPager2) findViewById(R.id.pager);
					// The pager is created here rather than in initViews because it needs the
					// parsed page count and page height.
					m_pViewPager.setAdapter(m_pAdapter, contentInfo.getPage_height(), 600);
					changeImageButtonState(m_nCurrentSelected-1);
					showAnswerCardDialog();
				}
			}
		}
	}

	@Override
	public TestContentInfo getContentInfo() {
		return contentInfo;
	}

	@Override
	public void updateViewPager(int currId) {
		try {
			if (m_nCurrentSelected != currId) {
				m_nCurrentSelected = currId;
			}
			if (m_pViewPager != null) {
				m_pViewPager.UpdateViews();
				changeImageButtonState(m_nCurrentSelected - 1);
				resetMediaPlayer();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public long getCurrentSelected() {
		return m_nCurrentSelected;
	}

	@Override
	public void onAnswerClick(int index,Layout layout) {
		m_nCurrentSelected = index + 1;
		goToEntryPosition();
	}
	private void showFullAnswer(String answer) {
		
	}

	/**
	 * True while a comment dialog opened from onAnswerEditButtonClick is up, so repeated taps do
	 * not stack dialogs; a CommentDialog's close button clears it.
	 */
	private boolean isShow =false;

	@Override
	public void onAnswerEditButtonClick(int index) {
		m_nCurrentSelected = index + 1;
		goToEntryPosition();
		if(!isShow){
			isShow= true;
			showCommentDialog();
		}
	}
	private void showCommentDialog(){
		ServerAnswer correctAnswer = getAnswerFromList(contentInfo.getAllEntryList().get(m_nCurrentSelected-1).getId());
		correctAnswer.getComment();
		String correctComment = correctAnswer.getComment_correct();
		Log.v("wregegdff", correctComment);
		// Comments holding embedded image data, or made only of characters matched by isAllZhuyin,
		// are left unbroken.
		if (!correctComment.contains("data:image")) { 
		if(isAllZhuyin(correctComment)){
			
		}
		else{
			// insert a line break after every 60 characters
			int breakIndex = 63;
			// Inserts "<br>" every 60 original characters, starting after the first 63. For a
			// 130-char comment, a break goes in at 63 (length 134), the next index is 127 and gets
			// a break, then 191 exceeds 138 and the loop stops.
			while (breakIndex < correctComment.length()) {
				correctComment = correctComment.substring(0, breakIndex) + "<br>"
						+ correctComment.substring(breakIndex, correctComment.length());
				breakIndex = breakIndex + 4 + 60;
			}
		}
		}
		Log.v("wregedsfsdfdsgdff", correctComment);
		// The comment is wrapped in HTML line breaks because CommentDialog renders non-empty text
		// in a WebView.
		String info = resources.getString(R.string.exam_wrong_comment_correct)+ "<br>" + correctComment + "<br>";
		CommentDialog commentDialog = new CommentDialog(this, info,resources.getString(R.string.exam_wrong_comment),
				R.style.MyDialog);
		commentDialog.show();
	}
	@Override
	public void onAnswerTextClick(int index,boolean isMyAnswer) {
		m_nCurrentSelected = index + 1;
		goToEntryPosition();
		ServerAnswer correctAnswer = getAnswerFromList(contentInfo.getAllEntryList().get(m_nCurrentSelected-1).getId());
		String answerType = contentInfo.getAllEntryList().get(m_nCurrentSelected-1).getEntry_answer_type();
		int option_display = contentInfo.getOption_display();
		String content;
		// Fill-in-the-blank ("FB") answers are shown as stored. Other types are converted by
		// AnswerUtils using this entry's answer-type code, parsed from answer_type_list as an
		// integer.
		if("FB".equalsIgnoreCase(answerType.trim())){
			if(isMyAnswer)
				content = correctAnswer.getAnswer_my();
			else
				content = correctAnswer.getAnswer_correct();
		}else{
			if(isMyAnswer)
				content = AnswerUtils.convertAnswerToStr(Integer.parseInt(answer_type_list.get(m_nCurrentSelected-1)),correctAnswer.getAnswer_my());
			else
				content = AnswerUtils.convertAnswerToStr(Integer.parseInt(answer_type_list.get(m_nCurrentSelected-1)),correctAnswer.getAnswer_correct());
		}
		CommentDialog commentDialog = new CommentDialog(this, content, getResources().getString(R.string.exam_wrong_fullanswer),
				R.style.MyDialog);
		commentDialog.show();
	}
	/**
	 * Fixed-size modal that shows HTML text in a WebView, or a placeholder TextView when the text
	 * is empty or blank. It can only be closed with its button.
	 */
	class CommentDialog extends Dialog {
		String comment;
		String title;

		public CommentDialog(Context context, String comment, String title,
				int theme) {
			super(context, theme);
			this.comment = comment;
			this.title = title;
		}
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_comment);
			WindowManager.LayoutParams params = getWindow().getAttributes();
			// Fixed 840 by 400 window size, applied through the window attributes.
			params.width = 840;
			params.height = 400;
			getWindow().setAttributes(params);
			setCanceledOnTouchOutside(false);
			setCancelable(false);
			WebView webView = (WebView) findViewById(R.id.wv_comment);
			TextView textView = (TextView) findViewById(R.id.tv_comment);
			webView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// Returning true consumes long presses, so the WebView shows no selection or
					// context menu.
					return true;
				}
			});
			webView.getSettings().setDefaultTextEncodingName("utf-8");
			webView.getSettings().setTextSize(WebSettings.TextSize.LARGER);
			TextView tv_title = (TextView) findViewById(R.id.comment_title);
			tv_title.setText(title);
			if (comment != null && !"".equalsIgnoreCase(comment.trim())) {
				textView.setVisibility(View.GONE);
				webView.setVisibility(View.VISIBLE);
				webView.loadData(comment, "text/html; charset=UTF-8", null);
			} else {
				textView.setVisibility(View.VISIBLE);
				webView.setVisibility(View.INVISIBLE);
			}
			Button close_btn = (Button) findViewById(R.id.close_btn);
			close_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clears the guard for every CommentDialog, including the ones opened from
					// onAnswerTextClick.
					isShow = false;
					dismiss();
				}
			});
		}
	}
	@Override
	public void setToolCircleItemClickListener() {
		leaveButton = (ImageButton) popupWindow_view
				.findViewById(R.id.button_toolbox_leave);
		leaveButton.setVisibility(View.GONE);
		
		answerCardButton = (ImageButton) popupWindow_view
				.findViewById(R.id.button_toolbox_view);
		answerCardButton.setVisibility(View.INVISIBLE);
		answerCardButton.setOnClickListener(listener);
		
		analysisButton = (ImageButton) popupWindow_view
				.findViewById(R.id.button_toolbox_analysis);
		analysisButton.setVisibility(View.VISIBLE);
		analysisButton.setOnClickListener(listener);

		backButton = (ImageButton) popupWindow_view
				.findViewById(R.id.button_toolbox_back);
		ImageButton uploadButton = (ImageButton) popupWindow_view
				.findViewById(R.id.button_toolbox_upload);
		uploadButton.setVisibility(View.GONE);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backToPreActivity();
			}
		});
		
	}
	private ImageButton leaveButton;
	private ImageButton answerCardButton;
	private ImageButton backButton;
	private ImageButton analysisButton;
	@Override
	public void onStarMarkClick(int index) {
		changeMarkState(index);// 更新扇形区域的标记状态
	}
	
	/**
	 * Returns false when the package has no launcher intent. setFlags replaces any flags on the
	 * launch intent with just SINGLE_TOP.
	 */
	public static boolean openApp(Context context, String packageName) {
		PackageManager manager = context.getPackageManager();
		Intent open = manager.getLaunchIntentForPackage(packageName);
		if (open == null) {
				return false;
		}
		open.addCategory(Intent.CATEGORY_LAUNCHER);
		open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(open);
		return true;
	}
	/**
	 * True only when every character on its own matches the character class in the pattern, so one
	 * other character makes it false and an empty string yields true.
	 */
	public static Boolean isAllZhuyin(String string) {
	    Boolean allZhuyin = true;
	    char[] charArray = string.toCharArray();
	    for (int i = 0; i < charArray.length; i++) {
	        if (!String.valueOf(charArray[i]).matches("^[\u3105-\u3129\u02ca\u02c7\u02cb\u02d9]+$")) {
	            allZhuyin = false;
	            }
	        }
       return allZhuyin;	
	}
	/**
	 * Fetches one answer-type code per entry from the "result" object's "answer_type_array". Any
	 * failure is only logged and leaves answer_type_list as it was, so the caller's fallback
	 * applies when it is still null.
	 */
	private void get_answer_type_value(){
		String url = ApiData.getApiString(this, ApiData.TEST_ANSWER_TYPE)+
				"testId="+testId;
		// The request runs on a separate thread, but join below waits for it. The call is
		// therefore synchronous for its caller, the parse task's background thread.
		Thread t = new Thread(){
			public void run(){
				try
				{
					HttpClient httpclient = new DefaultHttpClient();
					HttpGet request = new HttpGet(url);
					request.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
					HttpResponse response = httpclient.execute(request);
					HttpEntity resEntity = response.getEntity();
					if (resEntity != null) 
					{
						String jsonStr = EntityUtils.toString(resEntity);
						JSONTokener jsonParser = new JSONTokener(jsonStr);
						JSONObject getResultObj = (JSONObject) jsonParser.nextValue();
						JSONObject result =  getResultObj.getJSONObject("result");
						JSONArray answer_type_array = result.getJSONArray("answer_type_array");
						answer_type_list = new ArrayList<String>();
						for (int i=0;i<answer_type_array.length();i++){
							answer_type_list.add(answer_type_array.getString(i));
						}
					}
				}catch(Exception e)
				{
					e.printStackTrace();
				}
			};
		};
		t.start();
		try {
			t.join();	//等待下载完成后，下步才开始
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}	
}
