/*
 * Downloads one assigned exam: it fetches the exam's info, saves the exam file into the app's exam
 * directory, writes one row each to the exam_info and exam_list tables, and tells the server about
 * the download. downloadExamData starts a callback chain of requestTestInfo, then
 * downloadTestFile, then recordToDB and notifyServer together, with the ids and testInfo shared
 * through fields. The interface receives progress updates, onFailure if the info request, its
 * parsing or the file download fails, and onSuccess after both inserts finish. The notification
 * result is only logged.
 */
package com.zalvibex.prova.utils;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.prova.database.DBManager;
import com.zalvibex.prova.globalparams.ApiData;
import com.zalvibex.prova.interfaces.ExamDownloadInterface;
import com.zalvibex.prova.model.TestInfo;
import com.zalvibex.prova.model.TestItemInfo;
import com.zalvibex.prova.network.HttpClientHelper;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;

import org.apache.http.Header;

public class ExamDownloadTask {
    private final static String TAG = "ExamDownloadTask";

    private ExamDownloadInterface downloadInterface;
    private Context mContext;
    private DBManager dbManager;

    /**
     * Supplies the exam_list row in recordToDB; its id and assignment id are also copied into the
     * fields below at construction.
     */
    private TestItemInfo testItemInfo;

    private String test_id;
    private String test_assigned_id;
    /**
     * Stays null until an info response with state "ok" is parsed.
     */
    private TestInfo testInfo;

    public ExamDownloadTask(Context context,TestItemInfo testItemInfo, ExamDownloadInterface downloadInterface){
        mContext = context;
        dbManager = DBManager.getInstanceDbManager(mContext);
        this.testItemInfo = testItemInfo;
        this.test_id = testItemInfo.getId();
        this.test_assigned_id = testItemInfo.getTest_assign_id();
        this.downloadInterface = downloadInterface;
    }

    public void downloadExamData(){
        requestTestInfo();
    }

    private void requestTestInfo() {
        // The exam id is appended to the exam-info URL.
        String url = ApiData.getApiString(mContext, ApiData.EXAM_INFO) + test_id;
        Log.v(TAG, url);
        OAuthHelper.get(url, new OAuthCallback() {
            @Override
            public void onSuccess(String response) {
                Log.v(TAG, "requestTestInfo Successful" + "\n" + response);
                try {
                    JSONObject dataObj = JSON.parseObject(response);
                    // The response must be a JSON object whose state is "ok" in any case; its
                    // result string becomes the TestInfo, which then gets this task's exam and
                    // assignment ids.
                    if ("ok".equalsIgnoreCase(dataObj.getString("state"))) {
                        testInfo = JSON.parseObject(dataObj.getString("result"), TestInfo.class);
                        testInfo.setExam_id(test_id);
                        testInfo.setTest_assign_id(test_assigned_id);
                    }else {
                        // Any other state goes to the same catch as a parse error.
                        throw  new Exception();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "data formatting error");
                    // Calls this callback's own onFailure, which reports
                    // downloadInterface.onFailure; the return stops downloadTestFile from running.
                    onFailure(1, "");
                    return;
                }
                downloadTestFile(testInfo);
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                Log.e(TAG, "requestTestInfo Failure");
                downloadInterface.onFailure();
            }
        });
    }

    private void downloadTestFile(final TestInfo info) {

        // A missing info or link ends the chain with onFailure on the interface.
        if (info != null && null != info.getLink()) {
            String fileUrl = info.getLink();
            // The file is named by the exam id inside the exam directory, so downloading the same
            // exam again writes to the same path.
            File file = new File(FileUtils.getExamDir(mContext), info.getExam_id());

            Log.d(TAG, "download url--->" + fileUrl + "\nfile path---->" + file.getAbsolutePath());

            HttpClientHelper.get(fileUrl, new FileAsyncHttpResponseHandler(file) {
                @Override
                public void onProgress(int bytesWritten, int totalSize) {
                    super.onProgress(bytesWritten, totalSize);
                    downloadInterface.onUpdateProgress(bytesWritten,totalSize);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, File file) {
                    Log.v(TAG, "downloadTestFile Successful");
                    //存入数据库
                    recordToDB(info);
                    notifyServer(test_id);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                    downloadInterface.onFailure();
                }
            });
        } else {
            downloadInterface.onFailure();
        }

    }

    /*
    * 通知服务器下载成功
    * */
    private void notifyServer(String test_id) {

        // The id is sent both in the URL path and as the test_id form field.
        String url = ApiData.getApiString(mContext, ApiData.ADD_DOWNLOADS) + test_id;
        RequestParams params = new RequestParams();
        params.add("test_id", test_id);
        OAuthHelper.post(url, params, new OAuthCallback() {
            @Override
            public void onSuccess(String response) {
                Log.d(TAG, "notifyServer successfully!");
            }

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                Log.e(TAG, "notifyServer Failed!");
            }
        });

    }


    /*
    * 存入数据库
    * */
    private void recordToDB(TestInfo info) {
        // cv_info holds the exam_info row built from the downloaded info; cv_list holds the
        // exam_list row built from the constructor's list item.
        ContentValues cv_info = new ContentValues();
        ContentValues cv_list = new ContentValues();
        cv_info.put("exam_id", info.getExam_id());
        cv_info.put("exam_name", info.getExam_name());
        cv_info.put("lastmodify", info.getLastmodify());
        cv_info.put("link", info.getLink());
        cv_info.put("size", info.getSize());
        cv_info.put("expire", info.getExpire());
        cv_info.put("is_pdf", info.getIs_pdf());
        cv_info.put("time", info.getTime());
        cv_info.put("publish_score", info.getPublish_score());
        cv_list.put("id", testItemInfo.getId());
        cv_list.put("name", testItemInfo.getName());
        cv_list.put("date", testItemInfo.getDate());
        cv_list.put("seq_id", testItemInfo.getSeq_id());
        cv_list.put("test_assign_id", testItemInfo.getTest_assign_id());
        cv_list.put("course_id", testItemInfo.getCourse_id());
        cv_list.put("course_name", testItemInfo.getCourse_name());
        cv_list.put("is_challenge",testItemInfo.isChallenge);
        cv_list.put("is_question_base",testItemInfo.is_question_base);

        // The values travel as an Object array, so this order must match the casts and indexes in
        // doInBackground.
        new WriteDBTask().execute(cv_info, cv_list, info);
    }

    /**
     * Performs both inserts off the main thread, then hands the same TestInfo to onSuccess on the
     * main thread.
     */
    private class WriteDBTask extends AsyncTask<Object,Void,TestInfo>{

        @Override
        protected TestInfo doInBackground(Object... params) {
            ContentValues cv_info = (ContentValues) params[0];
            ContentValues cv_list = (ContentValues) params[1];
            TestInfo info = (TestInfo) params[2];
            // exam_info is written before exam_list.
            dbManager.insertData("exam_info", cv_info);
            dbManager.insertData("exam_list", cv_list);
            return info;
        }

        @Override
        protected void onPostExecute(TestInfo info) {
            downloadInterface.onSuccess(info);
        }
    }

}
