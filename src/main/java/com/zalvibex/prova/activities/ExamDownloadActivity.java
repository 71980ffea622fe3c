/*
 * Decides, for one exam id passed in the launching intent, whether the exam's files must be
 * fetched first, then opens it in a PDF or single-question screen, or in their wrong-answer review
 * versions when server answers were supplied. onCreate parses the extras and starts QueryDBTask,
 * which looks up the local exam_info row. With no row the exam is downloaded; on Wi-Fi the row's
 * lastmodify is compared with the server's; otherwise the local copy opens directly. A changed
 * lastmodify runs ClearDatasTask to wipe local files and rows before downloading again, and a
 * server answer with a zip link is downloaded once and unzipped before moving on. The completion
 * callbacks check isAlive, which onDestroy clears, so nothing navigates after the activity is
 * gone.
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
import com.zalvibex.prova.model.ServerAnswer;
import com.zalvibex.prova.model.StatisticAnswer;
import com.zalvibex.prova.model.TestInfo;
import com.zalvibex.prova.model.TestItemInfo;
import com.zalvibex.prova.network.HttpClientHelper;
import com.zalvibex.prova.utils.ExamDownloadTask;
import com.zalvibex.prova.utils.FileUtils;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.Header;

public class ExamDownloadActivity extends BaseActivity {

    private static final String TAG = "ExamDownloadActivity";
    private TestInfo testInfo;
    private TestItemInfo testItemInfo;
    private String testId;
    private String preActivity;
    private String userName;
    /**
     * Passed on only to the wrong-answer review screens, never to the normal exam screens.
     */
    private boolean isReadOnly;
    /**
     * Set true in onCreate just before the first background task starts and false in onDestroy;
     * async callbacks read it to avoid touching a finished activity.
     */
    private boolean isAlive;
    /**
     * Stays null unless the intent carried "serverAnswer"; checkHasServerAnswer uses that null to
     * choose between the plain path and the attachment path.
     */
    private StatisticAnswer serverAnswer;
    /**
     * Whether this is null picks the target screen family in goToNextActivity: null opens the
     * exam, non-null opens the wrong-answer review.
     */
    private ArrayList<ServerAnswer> serverAnswerList;
    private int isChallenge;
    private int isQuestionBase;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);
        Intent intent= getIntent();
        // Either a single exam id, or a row of fields read by position below; any other shape
        // shows an error dialog.
        String dataInfo[]=intent.getStringArrayExtra("dataInfo");
        //题目的答案的Info
        if (intent.getSerializableExtra("serverAnswer") != null) {
            serverAnswer = (StatisticAnswer) intent.getSerializableExtra("serverAnswer");
            // The cast assumes getAnswer returns an ArrayList, because the list is later put into
            // an intent as a Serializable extra.
            serverAnswerList = (ArrayList<ServerAnswer>) serverAnswer.getAnswer();
        }
        preActivity = intent.getStringExtra("activityName");
        isChallenge= intent.getIntExtra("is_challenge",0);
        isQuestionBase = intent.getIntExtra("isQuestonBase",0);
        testItemInfo=new TestItemInfo();
        testItemInfo.is_question_base = isQuestionBase;
        // This branch reads indices 0 through 7, so it expects at least eight entries; index 7
        // must parse as an int, and a ninth entry, when present, is the assignment id.
        if (dataInfo!=null&&dataInfo.length>1)
        {
            userName=dataInfo[0];
            testId=dataInfo[1];
            testItemInfo.setId(dataInfo[1]);
            testItemInfo.setName(dataInfo[2]);
            testItemInfo.setDate(dataInfo[3]);
            testItemInfo.setSeq_id(dataInfo[4]);
            testItemInfo.setCourse_id(dataInfo[5]);
            testItemInfo.setCourse_name(dataInfo[6]);
            testItemInfo.isChallenge=Integer.parseInt(dataInfo[7]);
            if(dataInfo.length>=9){
                testItemInfo.setTest_assign_id(dataInfo[8]);
            }
            else{
                // An empty assignment id rather than null, so the later log line and the copy into
                // TestInfo in QueryDBTask always get a string.
                testItemInfo.setTest_assign_id("");
            }
            Log.v(TAG,"Test_assign_id----->"+testItemInfo.getTest_assign_id());
        }
        else if(dataInfo!=null&&dataInfo.length==1)
        {
            // With only an id, the user name comes from the logged-in user held by the application
            // instead of the extras.
            userName=myApplication.getUserInfo().getUserName();
            testId=dataInfo[0];
            testItemInfo.setId(testId);
        }
        else
        {
            showFailedDialog(getResources().getString(R.string.data_error));
            // Returning here skips setting isAlive and starting QueryDBTask, so nothing else runs
            // for bad input.
            return;
        }
        isReadOnly=intent.getBooleanExtra("readOnly",false);

        isAlive=true;
        showWaitingDialog(getResources().getString(R.string.data_loading));
        // The lookup runs off the UI thread; the navigation decision is made in its onPostExecute.
        new QueryDBTask().execute(testId);
    }

    private class QueryDBTask extends AsyncTask<String, Void, TestInfo>{
        @Override
        protected TestInfo doInBackground(String... params) {
            // The id is appended straight into the query text, so it is compared as written in the
            // extras.
            String query = "select * from exam_info where exam_id=" + params[0];
            Cursor result = dbManager.queryData(query);
            TestInfo m_testInfo = new TestInfo();
            // If several rows match, the loop overwrites the same object and the last row's values
            // win.
            if(result.getCount() > 0)
            {
                while (result.moveToNext())
                {
                   m_testInfo.setExam_id(result.getString(result.getColumnIndex("exam_id")));
                   m_testInfo.setExam_name(result.getString(result.getColumnIndex("exam_name")));
                   m_testInfo.setSize(result.getString(result.getColumnIndex("size")));
                   m_testInfo.setLastmodify(result.getString(result.getColumnIndex("lastmodify")));
                   m_testInfo.setLink(result.getString(result.getColumnIndex("link")));
                   // The numeric columns are read as strings and parsed, so a null or non-numeric
                   // value throws here on the background thread.
                   m_testInfo.setTime(Integer.valueOf(result.getString(result.getColumnIndex("time"))));
                   m_testInfo.setIs_pdf(Integer.valueOf(result.getString(result.getColumnIndex("is_pdf"))));
                   m_testInfo.setExpire(Integer.valueOf(result.getString(result.getColumnIndex("expire"))));
                   // The assignment id is not stored in exam_info; it is copied from the intent
                   // data so later screens receive it.
                   m_testInfo.setTest_assign_id(testItemInfo.getTest_assign_id());
                   m_testInfo.setPublish_score(Integer.valueOf(result.getString(result.getColumnIndex("publish_score"))));
                }
                result.close();
                // Only a found row sets the field; checkAttachState and unZipAttachTask later read
                // this field rather than their arguments.
                testInfo = m_testInfo;
            }else{
                result.close();
                // A null result is the signal onPostExecute uses to mean the exam has never been
                // downloaded.
                m_testInfo               = null;
            }
            return m_testInfo;
        }

        @Override
        protected void onPostExecute(TestInfo info) {
            if(isAlive){
                if(info == null){
                    Log.v(TAG,"have not downloaded");
                    //没有下載過
                    downloadExam();
                }else{
                    // The freshness check against the server is made only on Wi-Fi; on other
                    // connections the stored copy opens without asking the server.
                    if(isWifiConnected()){
                        checkExamIsNewest(info);
                    }else{
                        goToNextActivity(info);
                    }
                }
            }

        }
    }

    private void checkExamIsNewest(final TestInfo info){
        // The exam id is appended to the exam-info endpoint built by ApiData.
        String requestUrl= ApiData.getApiString(this, ApiData.EXAM_INFO)+testId;
        Log.v(TAG,requestUrl);
        OAuthHelper.get(requestUrl, new OAuthCallback() {
          @Override
          public void onSuccess(String json) {
              Log.v(TAG,"requestTestInfo Successful\n"+json);
           try {
                  JSONObject jsonObject = JSON.parseObject(json);
                  // Any state other than "ok" is treated like a network failure, which falls back
                  // to the local copy via onFailure.
                  if ("ok".equalsIgnoreCase(jsonObject.getString("state"))) {
                      // The parsed result is held in a local that shadows the testInfo field, so
                      // the field keeps the stored row while lastmodify is compared.
                      String result = jsonObject.getString("result");
                      //处理json数据获取TestInfo
                      TestInfo testInfo = JSON.parseObject(result,
                              TestInfo.class);
                      //判断需要下载的题目的lastmodified和本地保存的题目lastmodified是否一致，若不一致就把本地过时的题目以及答题进行清空处理
                      String lastModify=testInfo.getLastmodify();
                      if(isAlive){

                          // A null server lastmodify throws here, lands in the catch below and
                          // also falls back to the local copy through onFailure.
                          if(lastModify.equalsIgnoreCase(info.getLastmodify())){
                              Log.v(TAG,"Exam isNew");
                              //是最新，使用
                              checkHasServerAnswer(info);
                          }else{
                              Log.v(TAG,"Exam isOld");
                              //有新版本，下载
                              if(FileUtils.isSdCardMounted()){
                                  // Stale files and rows are wiped first; ClearDatasTask then
                                  // calls downloadExam when it finishes.
                                  new ClearDatasTask().execute();
                              }else{
                                  showShortToast(resources.getString(R.string.common_sdcard_error));
                                  finish();
                              }
                          }
                      }


                  }
                  else
                  {
                      Log.e(TAG,"Data Error!");
                      // Calling the callback's own onFailure reuses its fallback of opening the
                      // stored exam.
                      onFailure(1, "");
                  }
              } catch (Exception e) {
                  e.printStackTrace();
                  onFailure(1,"");
              }
          }

          @Override
          public void onFailure(int code, String error) {
              Log.e(TAG,"checkExamIsNewest Failure");

              if(isAlive){
                  // Without a server answer the local exam is still opened, so a failed freshness
                  // check never blocks an already downloaded exam.
                  checkHasServerAnswer(info);
              }

          }
           });
        }

    private void checkHasServerAnswer(TestInfo info){
        if(serverAnswer != null){
            Log.v(TAG,"serverAnswer != null");
            // Assumes that when serverAnswer is present its zip is non-null; only the link itself
            // is checked for null or empty.
            String attachUrl = serverAnswer.getZip().link;
            if(attachUrl != null && !"".equalsIgnoreCase(attachUrl)){
                if(FileUtils.isSdCardMounted()){
                    // Writing the attachment needs external storage, so a missing card ends the
                    // activity instead of opening the review.
                    checkAttachState(attachUrl);
                }else{
                    showShortToast(resources.getString(R.string.common_sdcard_error));
                    finish();
                }

            }else{
                goToNextActivity(info);
            }
        }else{
            Log.v(TAG,"serverAnswer == null");
            goToNextActivity(info);

        }
    }

    private void checkAttachState(final String attachUrl){
        final File file = FileUtils.getResultAttachDir();
        // The stored zip and its extract folder are named by exam id plus lastmodify, so a new
        // exam version gets a fresh name; goToNextActivity passes the same string as
        // attachDirName.
        final String strName = testId + testInfo.getLastmodify();
        if(file != null){
            final File zipFile = new File(file,strName);
            Log.v(TAG,"path---->"+zipFile.getAbsolutePath());
            // An existing zip is reused without downloading again and is unzipped straight into
            // extract/<name> under the attachment directory.
            if(zipFile.exists()){
                //下载过
                //解压缩
                new unZipAttachTask().execute(zipFile.getAbsolutePath()
                        ,file.getAbsolutePath() + File.separator + "extract" + File.separator + strName);
            }else{
                //没下载过
                HttpClientHelper.get(attachUrl,new FileAsyncHttpResponseHandler(zipFile) {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File response) {
                        Log.v(TAG,"download Attach successfully");
                        if(isAlive){
                            new unZipAttachTask().execute(zipFile.getAbsolutePath()
                                    ,file.getAbsolutePath() + File.separator + "extract" + File.separator + strName);
                        }

                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable error, File errorResponse) {
                        Log.v(TAG,"download Attach file fail!");
                        if(isAlive){
                            // A failed attachment download still opens the review screen, just
                            // without extracted attachments.
                            goToNextActivity(testInfo);
                        }

                    }
                });
            }
        }
    }


    //解析zip文件
    private class unZipAttachTask extends AsyncTask<String, Void, Void>{
        @Override
        protected Void doInBackground(String... params) {
            Log.v(TAG,"unZipAttachTask run");
            String srcFile = params[0];
            String desFile = params[1];
            Log.v(TAG,"srcFile:"+srcFile+"  desFile"+desFile);
            try {
                FileUtils.unzip(srcFile,desFile);
            } catch (IOException e) {
                // An unzip error is only logged; onPostExecute still navigates to the next screen.
                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if(isAlive){
                goToNextActivity(testInfo);
            }

        }
    }

    private void downloadExam(){
        Log.v(TAG,"download exam");
        // isOffLine comes from the base activity; when it is set no download is tried and a
        // failure dialog is shown instead.
        if (!isOffLine)
        {
            //展示progress。
            showProgressDialog();
            //下载题目
            ExamDownloadTask downloadTask=new ExamDownloadTask(getApplicationContext(), testItemInfo, new ExamDownloadHandler()
            {
                @Override
                public void onUpdateProgress(int partSize, int maxSize)
                {
                    super.onUpdateProgress(partSize, maxSize);
                    // Integer percent: 512 of 2048 gives 51200 / 2048 = 25, and fractions are
                    // truncated.
                    progressDialog.setProgress(partSize * 100 / maxSize);
                }

                @Override
                public void onSuccess(TestInfo info)
                {
                    super.onSuccess(info);
                    Log.d(TAG,"Download Successfully");
                    if(isAlive){
                        // The downloaded info replaces the field, because checkAttachState and the
                        // unzip task read testInfo rather than their arguments.
                        testInfo     = info;
                        checkHasServerAnswer(info);
                        cancelProgressDialog();
                    }

                }

                @Override
                public void onFailure()
                {
                    super.onFailure();
                    Log.v(TAG,"Download Exam fail!");
                    if(isAlive){
                        cancelProgressDialog();
                        showLongToast(getResources().getString(R.string.download_failed));
                        // A failed download closes the activity after the toast, returning the
                        // user to the previous screen.
                        finish();
                    }

                }
            });
            downloadTask.downloadExamData();
        }
        else
        {
            if(isAlive){

                showFailedDialog(resources.getString(R.string.common_useless_wifi));
            }

        }
    }

    /**
     * Takes the exam info as a parameter that shadows the field; the PDF flag and lastmodify come
     * from that parameter.
     */
    private void goToNextActivity(TestInfo testInfo){

        int pdfIndex     = testInfo.getIs_pdf();
        if (serverAnswerList == null) {
            Intent intent;
            // An is_pdf of 1 picks the PDF screen; any other value picks the single-question
            // screen.
            if (pdfIndex==1) {
                intent = new Intent(ExamDownloadActivity.this, ExamPdfActivity.class);

            } else {
                intent = new Intent(ExamDownloadActivity.this, ExamSingleActivity.class);

            }

            intent.putExtra("activityName", preActivity);
            // The whole TestInfo goes under "dataInfo", whereas this activity received "dataInfo"
            // as a string array.
            intent.putExtra("dataInfo", testInfo);
            intent.putExtra("userName", userName);
            intent.putExtra("is_challenge",isChallenge);
            intent.putExtra("courseId",testItemInfo.getCourse_id());
            startActivity(intent);

            // Each branch finishes this activity after starting the next, so it is left off the
            // back stack.
            finish();
        } else {

            Intent intent;
            if (pdfIndex == 1) {
                intent = new Intent(ExamDownloadActivity.this,
                        ExamPdfWrongActivity.class);
            } else {
                intent = new Intent(ExamDownloadActivity.this,
                        ExamSingleWrongActivity.class);
            }
            intent.putExtra("activityName", preActivity);
            Log.d(TAG, testId);
            intent.putExtra("testId", testId);
            intent.putExtra("serverAnswer", serverAnswerList);
            intent.putExtra("readOnly", isReadOnly);
            // Matches the strName used in checkAttachState, so the review screen finds the
            // extracted attachment folder.
            intent.putExtra("attachDirName", testId + testInfo.getLastmodify());
            startActivity(intent);
            finish();
        }
    }


    /**
     * Removes every local trace of the exam (extract folder, exam zip, cached attachment and rows
     * in four tables) before the newer version is downloaded.
     */
    private class ClearDatasTask extends AsyncTask<Void, Void, Void>{
        @Override
        protected Void doInBackground(Void... params) {
            File extractDir = FileUtils.getExtractDir(getApplicationContext(), testId);
            File zipFile = new File(FileUtils.getExamDir(getApplicationContext()),testId);
            File attachFile = new File(FileUtils.getCacheAttachDir(),testId);

            FileUtils.deleteFile(extractDir);
            FileUtils.deleteFile(zipFile);
            FileUtils.deleteFile(attachFile);

            // Rows are deleted with bound arguments keyed on the exam id, one table per call.
            dbManager.deleteData("exam_list", "id=?", new String[]{testId});
            dbManager.deleteData("exam_info", "exam_id=?", new String[]{testId});
            dbManager.deleteData("exam_content_info", "test_id=?", new String[]{testId});
            dbManager.deleteData("exam_entry_info", "test_id=?", new String[]{testId});

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(isAlive){
                // Runs only after the wipe has finished, so the new download cannot be deleted by
                // it.
                downloadExam();
            }

        }
    }
    @Override
    public void onMyItemSelected(Object item) {

    }

    @Override
    public void initDatas() {

    }

    @Override
    public void initViews() {

    }

    @Override
    public void setToolCircleItemClickListener(){

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // From here on, pending network and background callbacks stop acting on this activity.
        isAlive=false;
    }



    @Override
    protected void onResume() {
        super.onResume();
        if(ApiData.hostUrl!=null){
    		// A server.txt in internal storage may hold a host override as a key=value line; only
    		// its first line is read.
    		File file = new File(getFilesDir()+"/server.txt");
    		try{
    		if(file.exists()){
            BufferedReader br = new BufferedReader(new FileReader(getFilesDir()+"/server.txt"));
        	String line = null;
        	line = br.readLine();
        	br.close();
        	// String.valueOf turns a null first line into "null", which splits into one part, so
        	// an empty file changes nothing; "key=value" splits into two parts and the second is
        	// the host.
        	String keyValue [] = String.valueOf(line).split("=");
        	Log.v("@@ExamDownload", ApiData.hostUrl);
        	
            // Only a host that differs from the current one triggers the restart, so an unchanged
            // file does not restart the app on every resume.
            if(keyValue.length > 1 && !ApiData.hostUrl.equals(keyValue[1])){
            	ApiData.hostUrl = keyValue[1];
                
                openApp(this, "com.zalvibex.prova");
                // The relaunch intent is sent first, then this process is killed, so the app
                // starts again in a new process.
                android.os.Process.killProcess(android.os.Process.myPid());

            }
           
    		}
    		}catch (FileNotFoundException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
        }else{

            Log.v("##ExamDownload","##ExamDownload");

        }

        AccountManager manager = AccountManager.get(this);
		// The loop body runs once per account of this type; with no such account nothing is
		// checked.
		Account[] accounts = manager.getAccountsByType("com.zalvibex.lms.sync");
		for(Account account:accounts){
			Log.i("--Get Account Example--", account.name);
			Log.i("--Get Account Example--", account.type);
			// An empty user name means nobody is logged in, so only a log line is written.
			if(myApplication.getUserInfo().getUserName().equals("")){

				Log.v("star1ExamDownload", "star1ExamDownload");
			}else if(!isSyncAccount(accounts, myApplication.getUserInfo().getUserName())){

				Log.v("star2ExamDownload", myApplication.getUserInfo().getUserName());
                openApp(this, "com.zalvibex.prova");
                android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
    }

    /**
     * Returns false without doing anything when the package has no launch intent; otherwise it
     * starts that launch activity and returns true.
     */
    public static boolean openApp(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        } else {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // setFlags replaces any flags on the launch intent with just SINGLE_TOP.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
            return true;
        }

    }
}
