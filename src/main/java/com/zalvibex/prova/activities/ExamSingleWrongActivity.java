/*
 * Shows a downloaded test one question at a time for review, with the correct options highlighted
 * and fill-in answers shown as text, rather than for answering. onCreate reads the intent extras
 * and starts UnzipAndParseTask, which unzips the test and parses question.json into contentInfo
 * off the main thread. When parsing succeeds it shows question 1 and opens the answer card. After
 * that, the navigation buttons and the answer-card callbacks set the 1-based questionItemId and
 * call updateQuestion. updateQuestion and AnswerOptionAdapter read the shared m_pOrderEntryArray,
 * m_optionsArray and serverAnswerList, and the dialogs show the full answer or the comment for the
 * current question.
 */
package com.zalvibex.prova.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zalvibex.prova.R;
import com.zalvibex.prova.fragments.AnswerCardWrongFragment;
import com.zalvibex.prova.fragments.WatchPhotoFragment;
import com.zalvibex.prova.globalparams.ApiData;
import com.zalvibex.prova.model.ServerAnswer;
import com.zalvibex.prova.model.SingleItemContent;
import com.zalvibex.prova.model.SingleItemContent.OptionList;
import com.zalvibex.prova.model.SingleTestContentInfo;
import com.zalvibex.prova.utils.AnswerUtils;
import com.zalvibex.prova.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the answer-card callbacks, so taps on the card fragment move this screen to the
 * chosen question or open its answer or comment dialogs.
 */
public class ExamSingleWrongActivity extends BaseActivity implements AnswerCardWrongFragment.OnAnswerItemClickListener {
  public static final String TAG = "ExamSingleWrongActivity";
  /** 此次的問卷id*/
  private String testId;
  /** 當前考試的問卷解析資料*/
  private SingleTestContentInfo contentInfo;
  /**題目序號*/
  private TextView tv_itemId;
  /**題目id*/
  private TextView tv_questionId;
  /**題型*/
  private TextView tv_questionType;
    /**題幹*/
  private WebView tv_question;
  /**答題選項*/
  private ListView lv_answerOptions;
  /**順序顯示的題目集合*/
  private ArrayList<SingleItemContent> m_pOrderEntryArray;
  /**選項順序顯示的選項集合*/
  private ArrayList<OptionList> m_optionsArray;
  /**上一題按鈕*/
  private ImageButton preButton;
  /**下一題按鈕*/
  private ImageButton nextButton;
  private ImageButton respondButton;
  /**播放題目語音按鈕*/
  private ImageButton ib_sound;
  /**上傳附件按鈕*/
  private ImageButton ib_upload;
  /**顯示填空題正確答案*/
  private TextView et_answerText;
  /**書籤按鈕*/
  private ImageButton ib_mark;
  /**顯示答題卡按鈕*/
  private ImageButton ib_answer_mark;
  /**彈出工具箱中答題卡按鈕*/
  private ImageButton answerCardButton;
  /**彈出工具箱中解析按鈕*/
  private ImageButton analysisButton;
  /**彈出工具箱中返回按鈕*/
  private ImageButton backButton;
  /**问卷是否只读*/
  private boolean isReadOnly;
  /**当前题目Id*/
  private int questionItemId = -1;
  /**
   * Fully qualified class name of the screen to return to, resolved by reflection in
   * backToPreActivity; may be null.
   */
  private String preActivity;
  /**
   * Per-question server data (my answer, correct answer, comments) passed in the intent and
   * matched to questions by id in getAnswerFromList.
   */
  private ArrayList<ServerAnswer> serverAnswerList;
    /**答題卡的dialog*/
  private DialogFragment answerCardFragment;
  /**图片浏览的dialog*/
  private DialogFragment photoFragment;
  /**
   * Directory name handed to WatchPhotoFragment together with the current entry id.
   */
  private String attachDirName;
  /**
   * One entry per question in entry-list order, "1" when the question has any comment and ""
   * otherwise; rebuilt each time the answer card opens.
   */
  private ArrayList<String> examComment;
  /**
   * Set while a comment dialog is open so a second tap on the card cannot stack another one;
   * cleared only by the dialog's close button.
   */
  private boolean isShow = false;
  private TextView tv_timeRemain;
  /**
   * Null whenever no question audio is loaded; playSoundRes creates it on first tap and
   * resetMediaPlayer drops it again.
   */
  MediaPlayer mediaPlayer;
  
  /**
   * On every resume, checks that the server host and the signed-in account still match what the
   * device holds, and restarts the app if either differs.
   */
  @Override
  protected void onResume() {
	    super.onResume();        
        BufferedReader br;
	    if(ApiData.hostUrl!=null){
			try {
				// The first line of server.txt is expected in "key=host" form and only the part
				// after "=" is used.
				File f = new File(getFilesDir()+"/server.txt");
				if(f.exists()){
					br = new BufferedReader(new FileReader (getFilesDir()+"/server.txt"));
					// If the file is empty, readLine returns null and String.valueOf makes it
					// "null". That has no "=", so the split gives one element, savedHost falls
					// back to currentHost and no restart happens.
					String serverKeyValue[] = String.valueOf(br.readLine()).split("=");
					br.close();
					String currentHost = ApiData.hostUrl ;
					String savedHost = serverKeyValue.length > 1 ? serverKeyValue[1] : currentHost ;
					Log.v("@@ExamSingleWrong",currentHost);			
	                // A different saved host is copied into ApiData.hostUrl, and the app's
	                // launcher intent is fired before this process is killed, so the app comes
	                // back up with the new host.
	                if(!currentHost.equals(savedHost)){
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
	    	  }else {
				  Log.v("##ExamSingleWrong","##ExamSingleWrong");
	    	  }    
	    	    AccountManager accountManager =
	    	            AccountManager.get(this);
	    	    // Only accounts of this sync account type are checked; with none the loop does
	    	    // nothing.
	    	    Account [] accounts =accountManager.getAccountsByType("com.zalvibex.lms.sync");
	    	
	    	    for(Account account:accounts){
	    	        Log.i("--Get Account Example--", account.name);        
	    	        Log.i("--Get Account Example--", account.type); 
	    	        // An empty local user name means nobody is signed in yet, so no comparison is
	    	        // made.
	    	        if(myApplication.getUserInfo().getUserName().equals("")){
	    	        	Log.v("star1ExamSingleWrong", "star1ExamSingleWrong");
	    	        }else{
		    			// Each pass compares against the first account, accounts[0], not the
		    			// loop's account, case-insensitively; any mismatch relaunches the app and
		    			// kills the process.
		    			if(!(myApplication.getUserInfo().getUserName().toLowerCase()).equals(accounts[0].name.toLowerCase())){
			    			Log.v("star2ExamSingleWrong", myApplication.getUserInfo().getUserName());
			    	          openApp(this,"com.zalvibex.prova");
		  	                android.os.Process.killProcess(android.os.Process.myPid());
		  	            }
	    	        }
	    	        
	    	    }         
	  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_examsingle);
    createCustomLayout();
    
    Intent intent = getIntent();
    testId = intent.getStringExtra("testId");
    serverAnswerList = (ArrayList<ServerAnswer>) intent.getSerializableExtra("serverAnswer");
    preActivity = intent.getStringExtra("activityName");
    isReadOnly = intent.getBooleanExtra("readOnly", false);
    attachDirName = intent.getStringExtra("attachDirName");
    // A missing or empty testId falls back to "singleZip", which becomes both the zip file name
    // and the extract folder name.
    if (testId==null || "".equals(testId)) {
      testId = "singleZip";
    }
    showWaitingDialog(getString(R.string.exam_opening)); //显示progress dialog
    // Views must be bound before the task starts, because onPostExecute calls updateQuestion,
    // which writes into them.
    initViews();
    new UnzipAndParseTask().execute();
  }

  /**
   * 显示答题卡
   */
  private void showAnswerCardFragment() {
    //遍历评论数组中是否有评论
    examComment = new ArrayList<String>();
    // Walks contentInfo's entry list in order so examComment lines up index by index with the
    // answer card's items.
    for (int i=0; i<contentInfo.getAllEntryList().size(); i++) {
      ServerAnswer tmpserverAnswer = getAnswerFromList(contentInfo.getAllEntryList().get(i).getId());
      String tempComment = tmpserverAnswer.getComment();
      String tempComment_correct = tmpserverAnswer.getComment_correct();
      // A question counts as commented when either its own comment or its correct-answer comment
      // is non-empty.
      if("".equals(tempComment) && "".equals(tempComment_correct)) {
        examComment.add("");
      } else {
        examComment.add("1");
      }
    }
    // A new fragment is built on each call so the card reflects the current mark states and
    // comment flags.
    answerCardFragment = new AnswerCardWrongFragment<SingleTestContentInfo>(contentInfo, serverAnswerList,
        isReadOnly, examComment, myApplication.getUserInfoString());
    answerCardFragment.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    answerCardFragment.show(getSupportFragmentManager().beginTransaction(), "answerCardWrongFragment");
  }

  /**
   * 跳转到指定的题目
   * @param index 题号
   */
  private void updateQuestion(int index) {
	  // Any audio from the previous question is stopped and dropped before switching.
	  if (mediaPlayer != null) {
	        resetMediaPlayer();
	      }
    
    // The entry list is cached on first use; every later lookup uses this 1-based index minus one.
    if (m_pOrderEntryArray==null) {
      m_pOrderEntryArray = contentInfo.getAllEntryList();
    }
    
    // m_optionsArray must be set before a new AnswerOptionAdapter is attached below, because the
    // adapter's getCount and getView read it.
    m_optionsArray = (ArrayList<OptionList>)m_pOrderEntryArray.get(index-1).getOption_list();
    changeMarkState(questionItemId-1);    //若标记，切换按钮状态
    
    if((m_pOrderEntryArray!=null))
    {
      tv_itemId.setText(String.valueOf(index));
      //IF(試題模板id不為空、不為''且不為'0',顯示試題模板id,否則顯示題目id)
      String tempId = m_pOrderEntryArray.get(index-1).getQuestion_template_id();
      Log.v(TAG, "tempId---->"+tempId);
      // A template id of null, blank or "0" means there is none, so the question's own id is shown
      // instead.
      if (tempId == null || "".equalsIgnoreCase(tempId.trim()) || "0".equalsIgnoreCase(tempId.trim())) {
        tv_questionId.setText(m_pOrderEntryArray.get(index-1).getId());        
      } else {
        tv_questionId.setText(tempId);
      }
      //IF(题目有音频，显示音频按钮) ELSE(隐藏按钮)
      if(((m_pOrderEntryArray.get(index-1).getAudio())!=null)&&(!"".equals(m_pOrderEntryArray.get(index-1).getAudio())))
      {
        ib_sound.setVisibility(View.VISIBLE);
        ib_sound.setImageResource(R.drawable.btn_test_voice_normal);
      }
      else
      {
        ib_sound.setVisibility(View.GONE);
      }
      //IF(题目有附件，显示上传附件按钮)ELSE(隐藏按钮)
      if(m_pOrderEntryArray.get(index-1).getIs_attach()==1)
      {
        ib_upload.setVisibility(View.VISIBLE);
      }
      else
      {
        ib_upload.setVisibility(View.GONE);
      }
      
      //判断题型
      et_answerText.setVisibility(View.INVISIBLE);
      // The answer type picks the layout: "OC" and "MC" both list the options, with correct ones
      // highlighted by the adapter, and "FB" hides the list and shows the correct answer text.
      if("OC".equalsIgnoreCase(m_pOrderEntryArray.get(index-1).getEntry_answer_type()))
      {
        tv_questionType.setText(getResources().getString(R.string.single_choice));
        lv_answerOptions.setAdapter(new AnswerOptionAdapter(this));
        lv_answerOptions.setVisibility(View.VISIBLE);
      }
      else if("MC".equalsIgnoreCase(m_pOrderEntryArray.get(index-1).getEntry_answer_type()) )
      {
        tv_questionType.setText(getResources().getString(R.string.Multiple_choice));
        lv_answerOptions.setAdapter(new AnswerOptionAdapter(this));
        lv_answerOptions.setVisibility(View.VISIBLE);
      }
      else if("FB".equalsIgnoreCase(m_pOrderEntryArray.get(index-1).getEntry_answer_type()) )
      {
        tv_questionType.setText(getResources().getString(R.string.blank_fill));
        et_answerText.setVisibility(View.VISIBLE);
        ServerAnswer tmpAnswer = getAnswerFromList(m_pOrderEntryArray.get(questionItemId - 1).getId());
        String answerStr  = tmpAnswer.getAnswer_correct();
        // Prefixing "" makes a null answer show as the text "null" rather than throwing.
        et_answerText.setText(""+answerStr);
        lv_answerOptions.setVisibility(View.INVISIBLE);
      }
      else
      {
        tv_questionType.setText(getResources().getString(R.string.other_type)); 
      }
      // The question stem is HTML and is rendered in the WebView.
      tv_question.loadData(m_pOrderEntryArray.get(index-1).getQuestion(),"text/html; charset=UTF-8",null);
    }
  }
  
  /**
   * 根据题目id，在服务器答案列表中获取该题的服务器保存的答案
   * @param questionId 题目id
   * @return 包含详细信息的该题答案，找不到时为null
   */
  private ServerAnswer getAnswerFromList(String questionId) {
    // Linear search by question id; returns the first match, or null with an error log when no
    // entry has that id.
    for(int i = 0; i< serverAnswerList.size(); i++)
    {
      if(serverAnswerList.get(i).getId().equals(questionId))
      {
        return serverAnswerList.get(i);
      }
    }
    Log.e(TAG, "数据格式不正确！");
    return null;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (mediaPlayer != null) {
      mediaPlayer.release();
    }
  }
  
  @Override
  public void initDatas() {
    
  }

  @Override
  public void initViews() {
    //试题id 题型
    tv_question = (WebView)findViewById(R.id.textview_question);
    tv_question.getSettings().setDefaultTextEncodingName("utf-8");
    tv_question.getSettings().setTextSize(WebSettings.TextSize.LARGER);  //设置字体
    // JavaScript is enabled so scripts inside question HTML can run; the long-click listener
    // returns true to consume the press, so the WebView's default long-press handling does not
    // start.
    tv_question.getSettings().setJavaScriptEnabled(true);
    tv_question.setOnLongClickListener(new View.OnLongClickListener(){

      @Override
      public boolean onLongClick(View v) {
        return true;
      }});
    //初始化试题选项列表
    lv_answerOptions = (ListView)findViewById(R.id.listview_answeroption);

    tv_itemId = (TextView)findViewById(R.id.textview_id);
    tv_questionType = (TextView)findViewById(R.id.textview_type);
    tv_questionId = (TextView) findViewById(R.id.textview_question_id);
    
    tv_timeRemain = (TextView)findViewById(R.id.tv_information);
    // The time-remaining label from the shared layout is hidden on this screen.
    tv_timeRemain.setVisibility(View.INVISIBLE);
    
    //答题卡按钮，书签画面的播放声音的按钮，图片按钮
    ib_answer_mark = (ImageButton)findViewById(R.id.image_answer_mark);
    ib_answer_mark.setOnClickListener(listener);
    
    ib_sound = (ImageButton)findViewById(R.id.imagebutton_sound);
    ib_sound.setOnClickListener(listener);

    ib_mark = (ImageButton)findViewById(R.id.imagebutton_mark);
    ib_upload = (ImageButton)findViewById(R.id.imagebutton_upload);
    ib_mark.setOnClickListener(listener);
    ib_upload.setOnClickListener(listener);
    
    //作答页面和错题页面
    et_answerText = (TextView)findViewById(R.id.textview_answeroption);
    lv_answerOptions = (ListView)findViewById(R.id.listview_answeroption);

    preButton = (ImageButton)findViewById(R.id.button_pre);
    nextButton = (ImageButton)findViewById(R.id.button_next);
    respondButton = (ImageButton) findViewById(R.id.button_respond);
    // The respond button from the shared layout is hidden here, so this screen offers no way to
    // submit answers.
    respondButton.setVisibility(View.GONE);

    preButton.setOnClickListener(listener);
    nextButton.setOnClickListener(listener);
	
  }

  /**
   *  右侧按钮的监听器
   */
  View.OnClickListener listener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // One listener serves the side buttons and the toolbox popup buttons, dispatching on view
      // id.
      switch (v.getId()) {
      case R.id.imagebutton_mark:  //书签按钮
        // m_bMark is flipped between 0 and 1 on the shared entry object, so the mark survives
        // navigation and is seen by the answer card when it is rebuilt.
        int mark = contentInfo.getAllEntryList().get(questionItemId-1).m_bMark;
        contentInfo.getAllEntryList().get(questionItemId-1).m_bMark = (mark==0 ? 1 : 0);
        //改变书签按钮样式
        changeMarkState(questionItemId-1);
        break;
      case R.id.imagebutton_sound://播放声音
        playSoundRes();
        break;
      case R.id.imagebutton_upload:  //图片按钮
          if (!isReadOnly) { //不是浏览模式才可以拍照
            if(FileUtils.isSdCardMounted()){
              showPhotoFragment();
            } else{
              showShortToast(resources.getString(R.string.common_sdcard_error));
            }
          }
          break;
      case R.id.image_answer_mark: //点亮答题卡按钮
        answerCardFragment = null;
        showAnswerCardFragment();
        break;
      case R.id.button_pre://上一题
        // Navigation is clamped to 1..item_count; at either end the tap is ignored.
        if (questionItemId > 1) {
          questionItemId--;
          updateQuestion(questionItemId);
        }
        break;
      case R.id.button_next://下一题
        if (questionItemId < contentInfo.getItem_count()) {
          questionItemId++;
          updateQuestion(questionItemId);
        }
        break;
      // Despite its label, the analysis toolbox button closes the popup and leaves this screen.
      case R.id.button_toolbox_analysis:  //解析按钮：返回上一页
      		popupWindow.dismiss();
      		backToPreActivity();
        break;
      case R.id.button_toolbox_view:    //显示答题卡按钮
    		popupWindow.dismiss();
    		answerCardFragment = null;
    		showAnswerCardFragment();
        break;
      default:
        break;
      }
    }
    
  };

  /**
   *  初始化底部工具栏按钮的onClick
   */
  @Override
  public void setToolCircleItemClickListener() {
    // Sets up the toolbox popup for this screen: only analysis and back stay usable. The
    // answer-card button is hidden, although it still gets the shared listener.
    answerCardButton = (ImageButton)popupWindow_view.findViewById(R.id.button_toolbox_view);
    answerCardButton.setVisibility(View.INVISIBLE);
    analysisButton = (ImageButton)popupWindow_view.findViewById(R.id.button_toolbox_analysis);
    analysisButton.setVisibility(View.VISIBLE);
    backButton = (ImageButton)popupWindow_view.findViewById(R.id.button_toolbox_back);
    ImageButton uploadButton = (ImageButton)popupWindow_view.findViewById(R.id.button_toolbox_upload);
    uploadButton.setVisibility(View.GONE);
    ImageButton saveButton = (ImageButton)popupWindow_view.findViewById(R.id.button_toolbox_leave);
    saveButton.setVisibility(View.GONE);

    answerCardButton.setOnClickListener(listener);
    analysisButton.setOnClickListener(listener);
    backButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        backToPreActivity();
      }
    });
  }
  
 
  
  private class UnzipAndParseTask extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Void... params) {
      boolean parseDataSuccess = false;

      // The zip is stored under the exam directory with testId as its file name and is extracted
      // into a per-test directory.
      File srcZipFile = new File(FileUtils.getExamDir(getApplicationContext()), testId);
      File desFileDir = FileUtils.getExtractDir(getApplicationContext(), testId);
      if (srcZipFile.exists()) {
        try {
          // An unzip failure is only logged; parsing then tries whatever question.json is already
          // in the extract directory.
          FileUtils.unzip(srcZipFile.getAbsolutePath(), desFileDir.getAbsolutePath());
        } catch (IOException e) {
          e.printStackTrace();
        }
        //解析
        File file = new File(desFileDir, "question.json");
        String jsonStr = FileUtils.readFile(file);
        try {
        	contentInfo = JSON.parseObject(jsonStr, SingleTestContentInfo.class);
        } catch (Exception e) {
          e.printStackTrace();
        }
        // Success means fastjson produced an object; a missing zip or a parse exception leaves the
        // result false.
        parseDataSuccess = contentInfo != null;
      }
      return parseDataSuccess;
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
      // Skips all UI work if the activity is no longer alive when parsing ends.
      if (isAlive) {
 
        cancelWaitingDialog();
        // On failure only the waiting dialog is removed and no question is shown.
        if (result) {
          Log.v(TAG, "解析完成"+contentInfo.getItem_count()+contentInfo.getItem_list().size()+contentInfo.getOption_display());
          questionItemId = 1; //初始化为第一题
          updateQuestion(questionItemId);
          //显示第一题时顺便加载答题卡
          showAnswerCardFragment();
        }
      }
    }

  }
  
 
  
  /**
   * Builds one row per option of the current question, reading m_optionsArray and questionItemId
   * at draw time.
   */
  private class AnswerOptionAdapter extends BaseAdapter {
    private LayoutInflater mInflater;

    public AnswerOptionAdapter(Context context) {
      this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
      return m_optionsArray.size();
    }

    @Override
    public Object getItem(int position) {
      return null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      Log.v(TAG,"getView run");
      ViewHolder holder;
      if (convertView == null) {
        holder = new ViewHolder();
        // New rows are inflated only when there is no recycled view; the ViewHolder stored in the
        // tag avoids repeated findViewById on reuse.
        convertView = mInflater.inflate(R.layout.listview_single_answer_data, null);//加载listview适配器中的数据
        holder.img = (ImageView) convertView.findViewById(R.id.imageview_row_img);
        holder.title = (TextView) convertView.findViewById(R.id.textview_row_title);
        holder.info = (WebView) convertView.findViewById(R.id.textview_row_info);
        holder.info.getSettings().setDefaultTextEncodingName("utf-8");
        holder.info.getSettings().setJavaScriptEnabled(true);
        holder.info.setBackgroundColor(Color.TRANSPARENT);  
        // The option WebView is made non-clickable and non-focusable, so touches go to the list
        // row instead.
        holder.info.setClickable(false);
        holder.info.setLongClickable(false);
        holder.info.setFocusable(false);
        holder.info.getSettings().setTextSize(WebSettings.TextSize.LARGER);  //设置字体
        holder.info.setFocusableInTouchMode(false);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      holder.info.setOnLongClickListener(new View.OnLongClickListener(){

        @Override
        public boolean onLongClick(View v) {
          return true;
        }});
      
      ServerAnswer tmpAnswer = getAnswerFromList(m_pOrderEntryArray.get(questionItemId - 1).getId());
      String answerStr  = tmpAnswer.getAnswer_correct();//答案
      // 答案为位掩码，第n位为1表示第n个选项正确
      StringBuilder answerArray = new StringBuilder(Integer.toBinaryString(Integer.valueOf(answerStr)));
      answerArray.reverse();
      Log.v(TAG,answerArray.toString());
      if(answerArray!=null)
      {
        // Positions past the end of the bit string are higher options with no set bit, so they
        // take the normal style.
        if((position<=(answerArray.length()-1)) && ("1".equalsIgnoreCase(String.valueOf(answerArray.charAt(position)))))
        {
        	Log.v("aaaa", "position <= answerArray.length()-1)");
          convertView.setBackgroundResource(R.drawable.single_click);
          holder.img.setImageResource(R.drawable.answer_item_select);
          holder.checkFlag = true;
        }
        else
        {
          convertView.setBackgroundResource(R.drawable.single_normal);
          holder.img.setImageResource(R.drawable.answer_item_normal);
          holder.checkFlag = false;
        }
      }

      // 判斷選項編號方式，0表示字母，否則為數字
      if (contentInfo.getOption_display() == 0) {
        holder.title.setText("（" + (char) (position + 'A') + "）");
      } else {
        holder.title.setText("（" + (position + 1) + "）");
      }

      holder.info.loadData(m_optionsArray.get(position).getOption().getOption_content(),"text/html; charset=UTF-8",null);

      return convertView;
    }
  }

  /**
   * Caches one option row's views; checkFlag records whether the row was drawn as a correct
   * option.
   */
  public static class ViewHolder {
    public ImageView img;
    public TextView title;
    public WebView info;
    public boolean checkFlag;
  }
  
  /**
   * 显示拍照图片的对话框
   */
  private void showPhotoFragment() {
    Log.v(TAG, "showAnswerBlankDialog");
    // The photo dialog is keyed by the current question's entry id, taken with the 1-based
    // questionItemId minus one.
    String entry_id = contentInfo.getAllEntryList().get(questionItemId-1).getId();
    photoFragment = WatchPhotoFragment.newInstance(entry_id, attachDirName);
    photoFragment.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
    photoFragment.show(getSupportFragmentManager().beginTransaction(), "photoFragment");
  }

  //重置题目录音播放器
  private void resetMediaPlayer() {
    if (mediaPlayer != null) {
      // The player is reset and its reference cleared, so the next playSoundRes call builds a new
      // one from the current question's audio file.
      mediaPlayer.reset();
      mediaPlayer = null;
      ib_sound.setImageResource(R.drawable.btn_test_voice_normal);
    }
  }

  private void playSoundRes() {
    // With an existing player, a tap toggles between pause and resume and switches the button icon
    // to match.
    if (mediaPlayer != null) {
      if (mediaPlayer.isPlaying()) { //如果当前在播放
        mediaPlayer.pause();
        ib_sound.setImageResource(R.drawable.btn_test_voice_normal);

      } else { //停止状态
        mediaPlayer.start();
        ib_sound.setImageResource(R.drawable.btn_test_voice_click);
      }
    } else {//首次播放
      mediaPlayer = new MediaPlayer();
      // The audio file is looked up as <extract dir>/audio/<audio name of the current question>.
      File desFileDir = FileUtils.getExtractDir(getApplicationContext(), String.valueOf(testId));
      String path = desFileDir.getAbsolutePath()+File.separator+"audio"+File.separator
          + m_pOrderEntryArray.get(questionItemId-1).getAudio();
      File srcfile = new File(path);
      // If the file is missing, nothing is played and no completion listener is set.
      if (srcfile.exists()) {
        try {
          FileInputStream fis = new FileInputStream(srcfile);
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
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
          @Override
          public void onCompletion(MediaPlayer mp) {
            // When playback ends, the player is stopped and dropped, so the next tap starts again
            // from the beginning with a new player.
            mp.stop();
            resetMediaPlayer();
          }});
      }
    }
  }

  /**回退activity*/
  private void backToPreActivity() {
    // preActivity is resolved by name; if it is null or no such class exists, the screen just
    // finishes.
    Class<?> preClass = null;
    try {
      if (preActivity!=null) {
        preClass = Class.forName(preActivity);
      }
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    } finally {
      if (preClass!=null) {
        Intent intent = new Intent(ExamSingleWrongActivity.this, preClass);
        startActivity(intent);
        finish();
      }else {
        finish();
      }
    }
  }

  @Override
  public void onMyItemSelected(Object file) {
    
  }
  
  @Override
  public void onBackPressed() {
    backToPreActivity();
  }

  @Override
  public void onAnswerClick(int position, Layout layout) {
    // Card positions are 0-based and questionItemId is 1-based, hence the +1.
    questionItemId = position +1;
    updateQuestion(questionItemId);

  }

  @Override
  public void onAnswerEditButtonClick(int itemID) {
    questionItemId = itemID + 1;
    updateQuestion(questionItemId);
    // isShow keeps repeated taps from opening more than one comment dialog.
    if (isShow==false) {
      isShow = true;
      showCommentDialog();
    }
  }

  @Override
  public void onAnswerTextClick(int position, boolean isMyAnswer) {
    questionItemId = position +1;
    updateQuestion(questionItemId);
    // position indexes the entry list directly, 0-based, matching questionItemId - 1 set just
    // above.
    ServerAnswer tmpAnswer = getAnswerFromList(contentInfo.getAllEntryList().get(position).getId());
    String showText = "";
    String entry_answer_type = contentInfo.getAllEntryList().get(position).getEntry_answer_type();
    int display = contentInfo.getOption_display();
    // Fill-in answers are shown as stored; choice answers go through AnswerUtils with the
    // option_display mode.
    if("FB".equalsIgnoreCase(entry_answer_type.trim())) {
      if (isMyAnswer) {
        showText = tmpAnswer.getAnswer_my();
      } else {
        showText = tmpAnswer.getAnswer_correct();
      }
    } else {
      if (isMyAnswer) {
        showText = AnswerUtils.convertAnswerToStr(display,tmpAnswer.getAnswer_my());
      } else{
        showText = AnswerUtils.convertAnswerToStr(display,tmpAnswer.getAnswer_correct());
      }
    }
    String title = getResources().getString(R.string.exam_wrong_fullanswer);
    //显示全答案弹出框
    Dialog commentDialog = new CommentDialog(ExamSingleWrongActivity.this,showText,title,R.style.MyDialog);
    commentDialog.show();
  }
  
  /** 显示评论对话框*/
  private void showCommentDialog() {
    //显示对此题的评论
	    ServerAnswer tmpAnswer = getAnswerFromList(m_pOrderEntryArray.get(questionItemId - 1).getId());
        // Line breaks are added only when the comment has no "img" text and is not all phonetic
        // symbols.
        tmpAnswer.getComment();
        String correct_comment = tmpAnswer.getComment_correct();
        //不含图片且不全是注音符号时，每60个字符插入一个换行
        if(!correct_comment.contains("img")&&!isAllZhuyin(correct_comment)){
        	// The first "<br>" goes at index 63 and each later one 64 characters on (4 for the
        	// inserted tag plus 60). For a 130-character comment: an insert at 63 gives length
        	// 134, an insert at 127 gives 138, and the next index, 191, ends the loop.
        	for (int index = 63; index<correct_comment.length();) {
        		correct_comment = correct_comment.substring(0,index)+"<br>"+correct_comment.substring(index,correct_comment.length());
        		index = index+4;
        		index = index+60;
            }
                 	
        }
        String title = resources.getString(R.string.exam_wrong_comment_correct) + "<br>" 
        		                                                   + correct_comment + "<br>"; 

        Dialog commentDialog = new CommentDialog(ExamSingleWrongActivity.this,title,resources.getString(R.string.exam_wrong_comment),R.style.MyDialog);
        commentDialog.show();
      
   
  }
  
  /**
   * Full-answer and comment pop-up; both uses pass HTML-capable text and a title.
   */
  class CommentDialog extends Dialog {
    String comment;
    String titleString;
    
    public CommentDialog(Context context, String comment, String titleString, int theme){
      super(context, theme);
      this.comment = comment;
      this.titleString = titleString;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.dialog_comment);
      //调整dialog背景大小
      WindowManager.LayoutParams params  = getWindow().getAttributes();
      // The window size is fixed at 840 by 400 pixels whatever the screen.
      params.width = 840;
      params.height = 400;
      getWindow().setAttributes(params);
      // Outside touches and the back key cannot close it, so the close button is the only way out,
      // and that button also clears isShow.
      this.setCanceledOnTouchOutside(false);
      this.setCancelable(false);
      WebView webView = (WebView)findViewById(R.id.wv_comment);
      TextView textView = (TextView)findViewById(R.id.tv_comment);
      webView.setOnLongClickListener(new View.OnLongClickListener(){

        @Override
        public boolean onLongClick(View v) {
          return true;
        }});
      webView.getSettings().setDefaultTextEncodingName("utf-8");
      webView.getSettings().setTextSize(WebSettings.TextSize.LARGER);  //设置字体
      TextView tv_title = (TextView) findViewById(R.id.comment_title);
      tv_title.setText(titleString);
      // Non-blank content is rendered as HTML in the WebView; otherwise the plain TextView from
      // the layout is shown instead.
      if (comment!=null && !"".equalsIgnoreCase(comment.trim())) {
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
          isShow = false;
          CommentDialog.this.dismiss();
        }
      });
    }

  }

  /**
   * 点击书签时改变图片样式
   * @param index 问题的位置
   */
  private void changeMarkState(int index)
  {
    // index is 0-based into the entry list; a mark of 1 shows the marked icon, and any other value
    // shows the normal one.
    if(contentInfo.getAllEntryList().get(index).m_bMark==1)
    {
      ib_mark.setImageResource(R.drawable.btn_test_mark_click);
    }
    else
    {
      ib_mark.setImageResource(R.drawable.btn_test_mark_normal);
    }
  }

  @Override
  public void onStarMarkClick(int itemId) {
    changeMarkState(itemId);
  }
	/**
	 * Starts the named package's launcher activity with SINGLE_TOP; returns false without starting
	 * anything if the package has no launch intent.
	 */
	public static boolean openApp(Context context, String packagename) {
	    PackageManager pkManager = context.getPackageManager();
	    Intent appStartIntent = pkManager
	            .getLaunchIntentForPackage(packagename);
	    if (null == appStartIntent) {
	        return false;
	    }
	    appStartIntent.addCategory(Intent.CATEGORY_LAUNCHER);
	    appStartIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    context.startActivity(appStartIntent);
	    return true;
	}
    /** 判断字符串是否全部由注音符号组成 */
    public static Boolean isAllZhuyin(String str){
	// An empty string yields true, because the loop never runs. Each character is tested alone
	// against the phonetic character class, and one non-match makes the result false.
	Boolean allZhuyin = true;
	char[] chars = str.toCharArray();
	for (int i = 0; i < chars.length; i++) {
		String letter = String.valueOf(chars[i]);
		if (!letter.matches("^[\u3105-\u3129\u02ca\u02c7\u02cb\u02d9]+$")){
			allZhuyin = false;
		}
	}
	return allZhuyin;
	  
	}
}
