/*
 * Shows the user's finished assessments: online it fetches them from the server 20 at a time, and
 * offline it reads them from the local table list_cache_checked. Online, onStart calls
 * requestTestedList. A successful response is appended to testList, and CacheInfoTask rewrites the
 * cache table and then either adds a ContainerFragment or updates the existing one. Offline,
 * GetLocalDatasTask builds the list from cached rows. The shared flag isFirstShow chooses between
 * adding and updating the fragment, and onStop resets it so each onStart rebuilds the list.
 * onResume can relaunch the app and end this process when the server address or the sync account
 * no longer matches.
 */
package com.zalvibex.prova.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.prova.R;
import com.zalvibex.prova.fragments.ContainerFragment;
import com.zalvibex.prova.globalparams.ApiData;
import com.zalvibex.prova.model.TestItemInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 已经测评完成的Activity
 */
public class HaveFinishedActivity extends BaseActivity implements
        ContainerFragment.MyButtonActionListener {
    private static final String TAG = "HaveFinishedActivity";
    private FrameLayout dataContentFrameLayout;// Fragment布局
    /**
     * Pages are accumulated here; it is null after clearDatas, created lazily on the first
     * successful response, and replaced wholesale by the offline load.
     */
    private ArrayList<TestItemInfo> testList;
    /**
     * Set by onMyItemSelected and reused when button action 3 is pressed; reset to null in onStop.
     */
    private TestItemInfo currTestedItem;
    private ContainerFragment myContentFragment;// pager的Fragment
    /**
     * True until the list fragment has been added; it also picks a failure dialog (first load) or
     * a toast (later loads).
     */
    private boolean isFirstShow = true;
    private TextView tv_information;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_havefinished);
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The dialog is dismissed by the onPostExecute of either background task, or by onFailure.
        showWaitingDialog(resources.getString(R.string.data_loading));
        // Offline, only the cache is read and the info banner turns red with an offline suffix.
        if (isOffLine) {
            tv_information.setBackgroundColor(resources.getColor(R.color.red));
            tv_information.setText(myApplication.getUserInfoString()
                    + resources.getString(R.string.common_offline));
            new GetLocalDatasTask().execute();
        } else {
            tv_information
                    .setBackgroundColor(resources.getColor(R.color.bg_info));
            tv_information.setText(myApplication.getUserInfoString());
            // With both bounds null the URL carries no before/after parameter, so the first page
            // is requested.
            requestTestedList(null, null);
        }
    }

    // 服务器地址变更或同步账号与当前用户不一致时重启应用
    @Override
    protected void onResume() {
        super.onResume();
        // With no host address known, the server-file comparison is skipped.
        if (ApiData.hostUrl != null) {
            try {

                File mFile = new File(getFilesDir()
                        + "/server.txt");
                if (mFile.exists()) {

                    BufferedReader br = new BufferedReader(new FileReader(
                            getFilesDir()
                                    + "/server.txt"));
                    // String.valueOf turns an empty file's null line into "null", which has no "="
                    // and so cannot trigger a restart; a line "key=value" splits into
                    // ["key","value"].
                    String[] content = String.valueOf(br.readLine()).split("=");
                    br.close();

                    Log.v("@@HaveFinished", ApiData.hostUrl);
                    // The address is taken from the second piece only, so text after a second "="
                    // is dropped.
                    if (content.length > 1 && !ApiData.hostUrl.equals(content[1])) {
                        ApiData.hostUrl = content[1];
                        openApp(HaveFinishedActivity.this, "com.zalvibex.prova");
                        // The launch intent is handed to the system before this process is killed,
                        // so the app restarts with fresh state under the new address.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            Log.v("##HaveFinished", "##HaveFinished");
        }
        // With no accounts of this type the loop body never runs and nothing restarts.
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.zalvibex.lms.sync");
        for (Account account : accounts) {
            Log.i("--Get Account Example--", account.name);
            Log.i("--Get Account Example--", account.type);
            // An empty user name skips the check; otherwise a mismatch reported by isSyncAccount
            // relaunches the app and kills the process.
            if (myApplication.getUserInfo().getUserName().equals("")) {
                Log.v("star1HaveFinished", "star1HaveFinished");
            } else if (!isSyncAccount(accounts, myApplication.getUserInfo().getUserName())) {
                Log.v("star2HaveFinished", myApplication.getUserInfo().getUserName());
                openApp(HaveFinishedActivity.this, "com.zalvibex.prova");
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clearing on stop makes the next onStart reload everything and add a new fragment, since
        // isFirstShow is true again.
        clearDatas();
    }

    private void clearDatas() {
        currTestedItem = null;
        testList = null;
        isFirstShow = true;
        // Removing the views empties the container that showTestList fills.
        dataContentFrameLayout.removeAllViews();
    }

    // 请求测评完成的列表
    private void requestTestedList(String beforeSeqId, String afterSeqId) {

        // For example, user u1 paging from seq_id 120 gives
        // "<api>?username=u1&count=20&before=120".
        String targetApiString = ApiData.getApiString(this, ApiData.TESTED_LIST);
        targetApiString += "?username=" + myApplication.getUserInfo().getUserName()
                + "&count=20";
        if (beforeSeqId != null) {
            targetApiString += "&before=" + beforeSeqId;
        }
        if (afterSeqId != null) {
            targetApiString += "&after=" + afterSeqId;
        }
        Log.v(TAG, targetApiString);
        OAuthHelper.get(targetApiString, new OAuthCallback() {

            @Override
            public void onSuccess(String response) {
                Log.v(TAG, "getdata Successfull" + response);
                try {
                    JSONObject jsonObject = JSON.parseObject(response);
                    // Any state other than "ok" (compared without case) is treated as a failure
                    // with code 1.
                    if ("ok".equalsIgnoreCase(jsonObject.getString("state"))) {
                        String list = jsonObject.getJSONObject("result")
                                .getString("list");
                        if (testList == null) {
                            testList = new ArrayList<TestItemInfo>();
                        }
                        // Appending rather than replacing lets loadMoreDatas grow the list page by
                        // page.
                        testList.addAll(JSON
                                .parseArray(list, TestItemInfo.class));
                        Log.v(TAG, "size------>" + testList.size());
                    } else {
                        onFailure(1, "");
                        return;
                    }
                    if (isActive) {// activity没有销毁时
                        // The whole accumulated list is cached, not just the new page; the
                        // fragment is shown or updated only after caching finishes.
                        new CacheInfoTask().execute(testList);// 缓存数据
                    }
                } catch (Exception e) {
                    // Parse errors or a missing "result" object end here as the same code-1
                    // failure.
                    onFailure(1, "");
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                if (isActive) {// 当前activity为显示状态时执行
                    if (isFirstShow) {
                        // The dialog appears only if none exists yet, so repeated first-load
                        // failures show it once.
                        if (failDialog == null) {
                            showFailedDialog(getString(R.string.data_load_failed));
                        }
                    } else {
                        showShortToast(getResources().getString(
                                R.string.data_load_failed));
                    }
                    cancelWaitingDialog();
                }
            }
        });
    }

    // 显示列表页面
    @SuppressWarnings("unchecked")
    private void showTestList() {
        Log.v(TAG, "showTestList");
        FragmentTransaction ft = getSupportFragmentManager()
                .beginTransaction();
        myContentFragment = ContainerFragment.newInstance(testList,
                true, false);
        // Called only while isFirstShow is true; later data goes through updateDatas on this same
        // fragment.
        ft.add(dataContentFrameLayout.getId(), myContentFragment,
                "myContentFragment_finished");
        ft.commit();
    }

    /**
     * 初始化数据
     */
    @Override
    public void initDatas() {

    }

    /**
     * 初始化View
     */
    @Override
    public void initViews() {
        dataContentFrameLayout = (FrameLayout) findViewById(R.id.framelayout_viwepager_content_finished);
        tv_information = (TextView) findViewById(R.id.tv_information);
        // The toolbox button is reused as a back button that closes this screen.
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
        if (item instanceof TestItemInfo) {
            currTestedItem = (TestItemInfo) item;
            // The fragment is told the item's position, found with indexOf in testList, before the
            // analysis screen opens.
            myContentFragment.updateView(testList.indexOf(item));
            startWatchAnalysis(currTestedItem);
            Log.v(TAG, "callback successfully");
        }
    }

    @Override
    public void onMyButtonClick(int action) {
        switch (action) {
            // Action 3 reopens the analysis for the item selected last.
            case 3:
                startWatchAnalysis(currTestedItem);
                break;

            default:
                break;
        }
    }

    // 跳转到全局分析
    private void startWatchAnalysis(TestItemInfo _itemInfoinfo) {
        Log.v(TAG, "startWatchAnalysis run");
        Intent intent = new Intent(this, CompetitiveAnalysisActivity.class);
        // isChallenge is set on the list's own item object before it is attached to the intent.
        _itemInfoinfo.isChallenge = 0;
        intent.putExtra("itemInfo", _itemInfoinfo);
        startActivity(intent);
    }

    // 加载更多数据
    @Override
    public void loadMoreDatas() {
        // Paging runs only online and with a non-empty list; the last item's seq_id is the
        // "before" bound, so with a last seq_id of 120 the next request asks for items before 120.
        if (testList != null && testList.size() > 0 && !isOffLine) {
            showWaitingDialog(getString(R.string.data_loading));
            String beforeSeqId = testList.get(testList.size() - 1).getSeq_id();
            requestTestedList(beforeSeqId, null);
        }
    }

    @Override
    public void setToolCircleItemClickListener() {

    }

    // 获取本地数据
    private class GetLocalDatasTask extends
            AsyncTask<Void, Void, ArrayList<TestItemInfo>> {
        @Override
        protected ArrayList<TestItemInfo> doInBackground(Void... params) {
            ArrayList<TestItemInfo> _list = new ArrayList<TestItemInfo>();
            // isActive is checked again on the worker thread so no query runs after the activity
            // is gone.
            if (isActive) {
                Cursor result = dbManager
                        .queryData("select * from list_cache_checked where publish_score=1 and is_challenge =0");
                while (result.moveToNext()) {
                    TestItemInfo _testItemInfo = new TestItemInfo();
                    _testItemInfo.setId(result.getString(result
                            .getColumnIndex("id")));
                    _testItemInfo.setName(result.getString(result
                            .getColumnIndex("name")));
                    _testItemInfo.setSeq_id(result.getString(result
                            .getColumnIndex("seq_id")));
                    _testItemInfo.setCourse_id(result.getString(result
                            .getColumnIndex("course_id")));
                    _testItemInfo.setCourse_name(result.getString(result
                            .getColumnIndex("course_name")));
                    _testItemInfo.setTested_id(result.getString(result
                            .getColumnIndex("tested_id")));
                    _testItemInfo.setDate(result.getString(result
                            .getColumnIndex("date")));
                    _testItemInfo.setPublish_score(result.getInt(result
                            .getColumnIndex("publish_score")));
                    _list.add(_testItemInfo);
                    _testItemInfo.setHave_read(result.getInt(result
                            .getColumnIndex("have_read")));
                }
                result.close();
            }
            return _list;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(ArrayList<TestItemInfo> _list) {
            if (isActive) {
                // The offline list replaces any previous one; it is never paged, because
                // loadMoreDatas requires being online.
                testList = _list;
                showTestList();
                isFirstShow = false;
                cancelWaitingDialog();
            }
        }
    }

    // 缓存数据
    private class CacheInfoTask extends
            AsyncTask<ArrayList<TestItemInfo>, Void, Void> {

        @SuppressWarnings("unchecked")
        @Override
        protected Void doInBackground(ArrayList<TestItemInfo>... params) {
            ArrayList<TestItemInfo> list = params[0];
            if (isActive) {
                // Every row is deleted and then re-inserted, so the table mirrors the current
                // accumulated list.
                dbManager.deleteData("list_cache_checked", null, null);
                ContentValues cv_entry = new ContentValues();
                for (int i = 0; i < list.size(); i++) {
                    TestItemInfo _itemInfoinfo = list.get(i);
                    cv_entry.put("id", _itemInfoinfo.getId());
                    cv_entry.put("name", _itemInfoinfo.getName());
                    cv_entry.put("seq_id", _itemInfoinfo.getSeq_id());
                    cv_entry.put("date", _itemInfoinfo.getDate());
                    cv_entry.put("course_id", _itemInfoinfo.getCourse_id());
                    cv_entry.put("course_name", _itemInfoinfo.getCourse_name());
                    cv_entry.put("tested_id", _itemInfoinfo.getTested_id());
                    // Always 0, which matches the offline query; publish_score comes from the
                    // item, so unpublished items are cached but not listed offline.
                    cv_entry.put("is_challenge", 0);
                    cv_entry.put("publish_score",
                            _itemInfoinfo.getPublish_score());
                    cv_entry.put("have_read", _itemInfoinfo.getHave_read());
                    dbManager.insertData("list_cache_checked", cv_entry);
                    // One ContentValues is reused for every row and cleared after each insert.
                    cv_entry.clear();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isActive) {
                // On a first load the fragment is created; afterwards the existing fragment is
                // refreshed with the larger list.
                if (!isFirstShow) {// activity从不可见到可见并且不是第一次获取数据
                    myContentFragment.updateDatas(testList);
                } else {// 第一次获取数据
                    showTestList();
                    isFirstShow = false;
                }
                cancelWaitingDialog();
            }
        }

    }

    /**
     * Returns false when the package has no launch intent; setFlags replaces any flags the launch
     * intent carried with FLAG_ACTIVITY_SINGLE_TOP alone.
     */
    public static boolean openApp(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        } else {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(intent);
            return true;
        }
    }
}
