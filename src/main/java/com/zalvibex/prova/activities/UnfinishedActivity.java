/*
 * Shows a two-tab list of assigned tests, unfinished and downloaded, in one frame, and lets the
 * user download, re-download or open the selected test. Each onStart first runs QueryExamInfoTask
 * to build hashMap from the local exam tables. It then calls requestDatas, which loads the current
 * tab from the server in pages of 20, or from the list_cache_unfinished table when offline;
 * CacheInfoTask writes the loaded server list back to that table. The parallel arrays tvArray,
 * fragmentArray, listArray and testItemArray are all indexed by the INDEX_ constants through
 * currTabIndex, which callbacks and background tasks read when they finish, not when they start.
 * onStop clears this state so the next onStart rebuilds it, and onResume may relaunch the app and
 * kill the process when the stored server address or the synced account no longer matches.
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
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.prova.R;
import com.zalvibex.prova.fragments.ContainerFragment;
import com.zalvibex.prova.globalparams.ApiData;
import com.zalvibex.prova.interfaces.ExamDownloadHandler;
import com.zalvibex.prova.model.TestInfo;
import com.zalvibex.prova.model.TestItemInfo;
import com.zalvibex.prova.utils.ExamDownloadTask;
import com.zalvibex.prova.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 学习列表：未完成
 */
public class UnfinishedActivity extends BaseActivity implements ContainerFragment.MyButtonActionListener {
    /**
     * Tab indices: the position of each tab in tvArray, fragmentArray and listArray, and the
     * values that currTabIndex and lastTabIndex take.
     */
    public static final int INDEX_UNFINISHED = 0;
    public static final int INDEX_DOWNLOADED = 1;
    private static final String TAG = "UnfinishedActivity";
    /**
     * Time of the last accepted click. It is static, so every instance of this activity shares it;
     * see isFastDoubleClick.
     */
    private static long lastClickTime = 0;

    private FrameLayout dataContentFrameLayout;
    private TextView tv_unfinished, tv_download;
    /**
     * Tab labels in INDEX_ order; updateTabView highlights the entry whose position equals
     * currTabIndex.
     */
    private TextView[] tvArray = null;

    private ContainerFragment fg_unfinished, fg_download;
    /**
     * Fragment per tab, null until showFragment creates it. initViews fills the array from
     * fg_unfinished and fg_download, which are still null then, so both slots start null.
     */
    private ContainerFragment[] fragmentArray = null;
    private ArrayList<TestItemInfo> unfinishedItemList, downloadItemList;
    @SuppressWarnings("rawtypes")
    private ArrayList[] listArray = {unfinishedItemList, downloadItemList};
    /**
     * Selected test per tab, set by onMyItemSelected and read by the download, open and
     * ClearDatasTask paths; only indices 0 and 1 are ever written.
     */
    private TestItemInfo[] testItemArray = new TestItemInfo[5];
    /**
     * lastTabIndex stays -1 until the first tab switch; showFragment(list, index) skips hiding a
     * previous fragment while it is -1.
     */
    private int currTabIndex, lastTabIndex = -1;
    /**
     * True while the current tab has no fragment yet, so the next loaded list creates a fragment
     * instead of updating one.
     */
    private boolean isFirstShow = true;
    /**
     * Maps exam id to the lastmodify of each exam stored locally. QueryExamInfoTask's first run
     * fills it, each successful download adds to it, and ClearDatasTask removes from it;
     * onMyButtonClick uses it to tell a re-download from a first download.
     */
    private HashMap<String, String> hashMap = new HashMap<String, String>();
    /**
     * When true, the next QueryExamInfoTask builds hashMap and then loads the list, instead of
     * opening a test.
     */
    private boolean isFirstQurey = true;

    private TextView tv_information;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unfinished);
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The info bar shows the user string, with a red background and an offline suffix when
        // isOffLine is set.
        if (isOffLine) {
            tv_information.setBackgroundColor(resources.getColor(R.color.red));
            tv_information.setText(myApplication.getUserInfoString() + resources.getString(R.string.common_offline));
        } else {
            tv_information.setBackgroundColor(resources.getColor(R.color.bg_info));
            tv_information.setText(myApplication.getUserInfoString());
        }
        showWaitingDialog(getResources().getString(R.string.data_loading));
        // The empty argument is not read here. isFirstQurey is true after onCreate and after
        // clearDatas, so this run builds hashMap and then requests the current tab.
        new QueryExamInfoTask().execute("");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dropping fragments, lists and flags here is what makes the next onStart reload
        // everything from scratch.
        clearDatas();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (ApiData.hostUrl != null) {
            try {
                // Only the first line of server.txt is read. It is expected as key=value, and the
                // value is compared with the current host.
                File myFile = new File(getFilesDir() + "/server.txt");
                if (myFile.exists()) {

                    BufferedReader in = new BufferedReader(new FileReader(getFilesDir() + "/server.txt"));

                    String line = in.readLine();
                    in.close();

                    // String.valueOf turns a null line from an empty file into "null", which has
                    // no '=', so the host stays unchanged. For a line host=abc the split gives
                    // [host, abc]; only the second piece is used, so for a=b=c the value is b.
                    String[] keyValue = String.valueOf(line).split("=");

                    Log.v("@@Unfinished", ApiData.hostUrl);

                    // When the stored value differs, the static host is updated, the app's
                    // launcher activity is started and this process is killed, so the app restarts
                    // against the new host.
                    if (keyValue.length > 1 && !ApiData.hostUrl.equals(keyValue[1])) {
                        ApiData.hostUrl = keyValue[1];
                        openApp(UnfinishedActivity.this, "com.zalvibex.prova");
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();

            }
        } else {
            Log.v("##Unfinished", "##Unfinished");
        }

        // 获取该帐号类型下的所有Account
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.zalvibex.lms.sync");
        // With no accounts of this type the body never runs and nothing is checked. An empty user
        // name is only logged; a name that isSyncAccount finds in the array passes; any other name
        // relaunches the app and kills the process. The check ignores the loop variable, so it
        // gives the same outcome on every pass.
        for (Account account : accounts) {
            Log.i("--Get Account Example--", account.name);
            Log.i("--Get Account Example--", account.type);

            if (myApplication.getUserInfo().getUserName().equals("")) {

                Log.v("star1Unfinished", "star1Unfinished");

            } else if (isSyncAccount(accounts, myApplication.getUserInfo().getUserName())) {

            } else {
                Log.v("star2Unfinished", myApplication.getUserInfo().getUserName());

                openApp(UnfinishedActivity.this, "com.zalvibex.prova");
                android.os.Process.killProcess(android.os.Process.myPid());
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void initDatas() {
    }

    /**
     * 清除所有缓存数据
     */
    private void clearDatas() {
        // Only indices 0 and 1 are reset, one per tab; currTabIndex and lastTabIndex keep their
        // values.
        for (int i = 0; i < 2; i++) {
            fragmentArray[i] = null;
            listArray[i] = null;
            testItemArray[i] = null;
        }
        isFirstShow = true;
        hashMap.clear();
        isFirstQurey = true;
        dataContentFrameLayout.removeAllViews();// 此处，一定要注意，否则会出现fragment重叠 的现象（overlapping
        // fragments）。
    }

    /**
     * Returns true when called less than 300 ms after the last accepted click, and leaves
     * lastClickTime unchanged, so rapid repeats all measure from that click. Example: a click
     * accepted at 1000, then a call at 1200 gives 200 and is rejected; a call at 1350 gives 350,
     * is accepted and sets lastClickTime to 1350. A zero or negative gap counts as a normal click.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (0 < timeD && timeD < 300) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * 选项卡点击监听
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A rejected fast click does nothing.
            if (isFastDoubleClick()) {
            } else {
                int viewId = v.getId();
                switch (viewId) {
                    case R.id.textview_unfinished:
                        updateTabView(INDEX_UNFINISHED);
                        break;
                    case R.id.textview_downloaded:
                        updateTabView(INDEX_DOWNLOADED);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void initViews() {
        tv_information = (TextView) findViewById(R.id.tv_information);

        // The toolbox button serves as a back button that only finishes this activity.
        toolboxButton = (ImageButton) findViewById(R.id.button_canvas_toolbox_switch);
        toolboxButton.setImageResource(R.drawable.click_back_toolbutton);
        toolboxButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                UnfinishedActivity.this.finish();
            }
        });

        dataContentFrameLayout = (FrameLayout) findViewById(R.id.framelayout_viwepager_content);

        tv_unfinished = (TextView) findViewById(R.id.textview_unfinished);
        tv_download = (TextView) findViewById(R.id.textview_downloaded);

        tvArray = new TextView[]{tv_unfinished, tv_download};
        fragmentArray = new ContainerFragment[]{fg_unfinished, fg_download};
        tv_unfinished.setVisibility(View.VISIBLE);
        tv_unfinished.setBackgroundResource(R.drawable.tab_click_bg);
        tv_download.setVisibility(View.VISIBLE);

        // The starting tab is unfinished, which matches the highlighted background set above.
        currTabIndex = INDEX_UNFINISHED;
        for (TextView tv : tvArray) {
            tv.setOnClickListener(listener);
        }
    }

    /**
     * 更新选项卡状态
     *
     * @param tvIndex
     */
    private void updateTabView(int tvIndex) {
        // Re-clicking the current tab does nothing.
        if (currTabIndex != tvIndex) {
            lastTabIndex = currTabIndex;
            currTabIndex = tvIndex;
            for (int i = 0; i < tvArray.length; i++) {
                if (currTabIndex == i) {
                    tvArray[i].setBackgroundResource(R.drawable.tab_click_bg);
                } else {
                    tvArray[i].setBackgroundResource(R.drawable.tab_normal_bg);
                }
            }
            // The downloaded tab is re-queried from the database on every switch, so it reflects
            // downloads and deletions made since it was last shown. The unfinished tab reuses its
            // fragment when one exists.
            if (currTabIndex == INDEX_DOWNLOADED) {
                showWaitingDialog(getResources().getString(R.string.data_loading));
                new QueryDownloadedTask().execute();
            } else {
                if (fragmentArray[currTabIndex] != null) {
                    Log.v(TAG, "fragmentArray[tabIndex] != null");
                    showFragment(currTabIndex);
                } else {
                    Log.v(TAG, "fragmentArray[tabIndex] == null");
                    showWaitingDialog(getResources().getString(R.string.data_loading));
                    requestDatas(currTabIndex);// 请求数据
                }
            }
        }
    }

    /**
     * 从网络请求列表数据
     *
     * @param beforeSeqId
     * @param afterSeqId
     */
    private void requestDatasFromNet(String beforeSeqId, String afterSeqId) {
        // Builds, for example, base?count=20&before=57 when loading older items; with both ids
        // null only ?count=20 is sent, which requests the first page.
        String url = ApiData.getApiString(this, ApiData.TEST_ASSIGN);
        url += "?count=20";
        if (beforeSeqId != null) {
            url += "&before=" + beforeSeqId;
        }
        if (afterSeqId != null) {
            url += "&after=" + afterSeqId;
        }
        Log.v(TAG, "url------->" + url);
        OAuthHelper.get(url, new OAuthCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(String response) {
                Log.v(TAG, "requestTestAssigned successfully\n" + response);
                try {
                    com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(response);
                    String state = jsonObject.getString("state");
                    if ("ok".equalsIgnoreCase(state)) {
                        com.alibaba.fastjson.JSONObject jo_result = jsonObject.getJSONObject("result");
                        String jsonString = jo_result.getString("list");
                        // New items are appended to the current tab's list. A missing list is
                        // created and isFirstShow is set, so CacheInfoTask builds the fragment
                        // rather than updating it. currTabIndex is read when the response arrives,
                        // so the items go to whichever tab is current at that moment.
                        if (listArray[currTabIndex] == null) {
                            listArray[currTabIndex] = new ArrayList<TestItemInfo>();
                            isFirstShow = true;
                        }
                        listArray[currTabIndex].addAll(JSON.parseArray(jsonString, TestItemInfo.class));

                        if (isActive) {
                            // Caching runs before display: CacheInfoTask's onPostExecute is what
                            // shows or updates the fragment.
                            new CacheInfoTask().execute(listArray[currTabIndex]);
                        }
                    } else {
                        Log.e(TAG, "data formatting error");
                        // A non-ok state goes through the same failure path as a network error.
                        onFailure(1, "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "data parse error");
                    showShortToast(getResources().getString(R.string.data_error));
                    cancelWaitingDialog();
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                Log.v(TAG, "onFailure");
                if (isActive) {
                    // A dialog is used when the tab shows nothing yet; a short toast is enough
                    // when an existing list stays on screen.
                    if (fragmentArray[currTabIndex] == null) {
                        showFailedDialog(getString(R.string.data_load_failed));
                    } else {
                        showShortToast(getResources().getString(R.string.data_load_failed));
                    }
                    cancelWaitingDialog();
                }
            }
        });
    }

    /**
     * 缓存列表数据到数据库，异步执行
     */
    private class CacheInfoTask extends AsyncTask<ArrayList<TestItemInfo>, Void, Void> {
        @Override
        protected Void doInBackground(ArrayList<TestItemInfo>... params) {
            // The whole accumulated list is written each time, and the table is emptied first, so
            // after paging the table holds every item loaded so far. One ContentValues is reused
            // and cleared after each insert, so no column carries over into the next row.
            ArrayList<TestItemInfo> list = params[0];
            if (isActive) {
                dbManager.deleteData("list_cache_unfinished", null, null);
                TestItemInfo _itemInfoinfo;
                ContentValues cv_entry = new ContentValues();
                for (int i = 0; i < list.size(); i++) {
                    _itemInfoinfo = list.get(i);
                    cv_entry.put("id", _itemInfoinfo.getId());
                    cv_entry.put("name", _itemInfoinfo.getName());
                    cv_entry.put("seq_id", _itemInfoinfo.getSeq_id());
                    cv_entry.put("date", _itemInfoinfo.getDate());
                    cv_entry.put("course_id", _itemInfoinfo.getCourse_id());
                    cv_entry.put("course_name", _itemInfoinfo.getCourse_name());
                    cv_entry.put("test_assign_id", _itemInfoinfo.getTest_assign_id());
                    dbManager.insertData("list_cache_unfinished", cv_entry);
                    cv_entry.clear();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isActive) {
                // The first load creates the fragment and clears isFirstShow; later loads, such as
                // paging, pass the grown list to the existing fragment.
                if (listArray[currTabIndex] != null && isFirstShow) {
                    showFragment(listArray[currTabIndex], currTabIndex);
                    isFirstShow = false;
                    Log.v(TAG, "currItemList != null && isFirstShow");
                } else if (listArray[currTabIndex] != null && !isFirstShow) {
                    fragmentArray[currTabIndex].updateDatas(listArray[currTabIndex]);
                    Log.v(TAG, "currItemList != null && !isFirstShow");
                } else {
                    showFailedDialog(getString(R.string.data_load_failed));
                }
                cancelWaitingDialog();
            }
        }
    }

    /**
     * 创建或刷新指定选项卡的fragment
     *
     * @param testList
     * @param index
     */
    private void showFragment(ArrayList<TestItemInfo> testList, int index) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // A new fragment hides the previous tab's fragment, if there is one, and is added to the
        // frame. An existing fragment only has onResume called directly.
        if (fragmentArray[index] == null) {
            Log.v(TAG, "new Fragment");
            if (lastTabIndex != -1 && fragmentArray[lastTabIndex] != null) {
                ft.hide(fragmentArray[lastTabIndex]);
            }
            fragmentArray[index] = ContainerFragment.newInstance(testList, true, false);
            ft.add(dataContentFrameLayout.getId(), fragmentArray[index], null);
            ft.commit();
        } else {
            fragmentArray[index].onResume();
        }
    }

    /**
     * Switches between existing fragments by hiding the previous tab's fragment and showing the
     * requested one. It is called only from updateTabView, after lastTabIndex has been set to the
     * old tab, so lastTabIndex is not -1 here and fragmentArray[index] has already been checked as
     * non-null.
     */
    private void showFragment(int index) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (fragmentArray[lastTabIndex] != null) {
            ft.hide(fragmentArray[lastTabIndex]);
        }
        Log.v(TAG, "showFragment(int index)");
        ft.show(fragmentArray[index]);
        ft.commit();
    }

    @Override
    public void onMyItemSelected(Object item) {
        // The selection is stored for the current tab, and the fragment is given the item's
        // position in that tab's list. indexOf compares with equals and returns -1 when the item
        // is absent.
        if (item instanceof TestItemInfo) {
            testItemArray[currTabIndex] = (TestItemInfo) item;
            showActionButton();
            fragmentArray[currTabIndex].updateView(listArray[currTabIndex].indexOf(item));
            Log.v(TAG, "callback successfully");
        }
    }

    private void showActionButton() {
        // The unfinished tab delegates to the fragment; the downloaded tab only needs its begin
        // button shown and enabled.
        switch (currTabIndex) {
            case INDEX_UNFINISHED:
                // 设置可见
                fragmentArray[currTabIndex].showActionButton();
                break;
            case INDEX_DOWNLOADED:
                // 设置可见
                fragmentArray[currTabIndex].btn_begin.setVisibility(View.VISIBLE);
                fragmentArray[currTabIndex].btn_begin.setEnabled(true);
                break;
            default:
                break;
        }
    }

    @Override
    public void onMyButtonClick(int action) {
        if (!isFastDoubleClick()) {
            // Action 1 downloads the selected test, action 2 opens it, and any other value is
            // ignored. A download needs Wi-Fi. A test already in hashMap is first checked against
            // the server's lastmodify; a test not in hashMap is downloaded straight away.
            if (action == 1) {
                String id = testItemArray[currTabIndex].getId();
                if (!isWifiConnected()) {
                    showAlertDialog(resources.getString(R.string.common_useless_wifi));
                } else if (hashMap != null && hashMap.containsKey(id)) {
                    showWaitingDialog(getString(R.string.exam_downloading));
                    checkExamIsNewest(id);// 检查试卷最新版本
                } else {
                    downloadExam();
                }
            } else if (action == 2) {
                showWaitingDialog(getResources().getString(R.string.exam_opening));
                // isFirstQurey is false by now, so this run reads the exam_info row for the id and
                // then starts the test.
                new QueryExamInfoTask().execute(String.valueOf(testItemArray[currTabIndex].getId()));// 查询试卷
            }
        }
    }

    /**
     * 检测是否有最新试卷的请求
     *
     * @param testId
     */
    private void checkExamIsNewest(final String testId) {
        // The test id is appended directly to the exam-info endpoint.
        String queryStr = ApiData.getApiString(this, ApiData.EXAM_INFO) + testId;
        Log.v(TAG, queryStr);
        OAuthHelper.get(queryStr, new OAuthCallback() {
            @Override
            public void onSuccess(String content) {
                Log.v(TAG, "requestTestInfo Successful\n" + content);
                try {
                    com.alibaba.fastjson.JSONObject jsonObject = JSON.parseObject(content);
                    String state = jsonObject.getString("state");
                    if ("ok".equalsIgnoreCase(state)) {
                        String jsonString = jsonObject.getString("result");
                        TestInfo testInfo = JSON.parseObject(jsonString, TestInfo.class);
                        String lastModify = testInfo.getLastmodify();

                        if (isActive) {
                            // A matching lastmodify means the local copy is current, so the user
                            // is asked whether to replace it, and confirming goes through
                            // onConfirmDialogClick. Example: stored 5 and server 5 asks; stored 5
                            // and server 6 downloads at once.
                            if (lastModify.equalsIgnoreCase(hashMap.get(testId))) {// 此版本为最新
                                showConfirmDialog(getResources().getString(R.string.alert_info), getResources().getString(R.string.unfinished_alert_download));
                            } else {
                                downloadExam();
                            }
                            cancelWaitingDialog();
                        }
                    } else {
                        Log.e(TAG, "data formatting error");
                        onFailure(1, "");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, "data parse error");
                    // Parse errors, including a missing lastmodify, end in the same toast as a
                    // network failure.
                    onFailure(1, "");
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                Log.e(TAG, "requestTestInfo Failure");
                if (isActive) {
                    cancelWaitingDialog();
                    showShortToast(getResources().getString(R.string.update_failed));
                }
            }
        });
    }

    @Override
    public void onConfirmDialogClick() {
        super.onConfirmDialogClick();
        // A re-download needs external storage mounted; ClearDatasTask then removes the old copy
        // before downloading.
        if (FileUtils.isSdCardMounted()) {
            showWaitingDialog(getString(R.string.exam_downloading));
            new ClearDatasTask().execute();
        } else {
            showShortToast(resources.getString(R.string.common_sdcard_error));
        }
    }

    /**
     * 下载当前选中的试卷
     */
    private void downloadExam() {
        // Any waiting dialog is replaced by the progress dialog, whose value is set as a
        // percentage.
        cancelWaitingDialog();
        showProgressDialog();// 显示正在下载的进度框
        new ExamDownloadTask(getApplicationContext(), testItemArray[currTabIndex], new ExamDownloadHandler() {

            @Override
            public void onUpdateProgress(int bytesWritten, int totalSize) {
                super.onUpdateProgress(bytesWritten, totalSize);
                // Example: 512 of 2048 bytes gives 51200 / 2048 = 25. Integer division truncates,
                // so the bar reaches 100 only when every byte is written.
                progressDialog.setProgress((bytesWritten * 100) / totalSize);
            }

            @Override
            public void onSuccess(TestInfo testInfo) {
                super.onSuccess(testInfo);
                Log.v(TAG, "download successfully");
                if (isAlive) {
                    cancelProgressDialog();
                    // Recording the new lastmodify makes a later download of the same test go
                    // through the version check.
                    hashMap.put(testInfo.getExam_id(), testInfo.getLastmodify());
                }
            }

            @Override
            public void onFailure() {
                super.onFailure();
                if (isAlive) {
                    cancelProgressDialog();
                    showAlertDialog(getResources().getString(R.string.download_failed));
                }
            }
        }).downloadExamData();
    }

    @Override
    public void loadMoreDatas() {
        // Paging applies only to a non-empty unfinished list while online; offline or on the
        // downloaded tab, the call does nothing.
        if (listArray[currTabIndex] != null && listArray[currTabIndex].size() > 0 && currTabIndex != INDEX_DOWNLOADED) {
            if (!isOffLine) {
                showWaitingDialog(getString(R.string.exam_downloading));
                // The seq_id of the last loaded item is sent as before, so the server returns the
                // next older page, which requestDatasFromNet appends.
                String beforeSeqId = ((TestItemInfo) listArray[currTabIndex].get(listArray[currTabIndex].size() - 1)).getSeq_id();
                requestDatasFromNet(beforeSeqId, null);
            }
        }
    }

    private class ClearDatasTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Removes the local copy of the selected test, meaning its extracted and downloaded
            // folders, its rows in four exam tables and its hashMap entry, so the download that
            // follows starts fresh.
            String testId = testItemArray[currTabIndex].getId();
            // 删除文件夹以及数据库文件
            File fileCache = FileUtils.getExtractDir(getApplicationContext(), testId);
            File file = new File(FileUtils.getExamDir(getApplicationContext()), testId);
            FileUtils.deleteFile(fileCache);
            FileUtils.deleteFile(file);
            // 删除数据库表对应项
            dbManager.deleteData("exam_list", "id=?", new String[]{testId});
            dbManager.deleteData("exam_info", "exam_id=?", new String[]{testId});
            dbManager.deleteData("exam_content_info", "test_id=?", new String[]{testId});
            dbManager.deleteData("exam_entry_info", "test_id=?", new String[]{testId});
            hashMap.remove(testId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The new download starts only after the deletions finish.
            if (isActive) {
                Log.v(TAG, "begin to download");
                downloadExam();
            }
        }
    }

    @Override
    public void setToolCircleItemClickListener() {
    }

    // 查询试卷数据
    private class QueryExamInfoTask extends AsyncTask<String, Void, TestInfo> {

        @Override
        protected TestInfo doInBackground(String... params) {
            // The returned object is never null. In first-query mode it stays empty, because
            // onPostExecute only needs hashMap to be filled.
            TestInfo m_testInfo = new TestInfo();
            if (isActive) {
                if (isFirstQurey) {// 第一次
                    // Builds hashMap from the lastmodify in exam_info for each id in exam_list.
                    // Ids with no exam_info row are skipped, and the id is placed in the SQL text
                    // directly.
                    Cursor result = dbManager.queryData("select id from exam_list");
                    while (result.moveToNext()) {
                        Cursor c = dbManager.queryData("select lastmodify from exam_info where exam_id=" + result.getString(0));
                        if (c.moveToNext()) {
                            hashMap.put(result.getString(0), c.getString(0));
                        }
                        c.close();
                    }
                    result.close();
                } else {
                    // Open mode fills the object from exam_info for the given id. With several
                    // matching rows the last one wins; with none the object stays empty. The
                    // assignment id comes from the selected item, not from the table.
                    String str_id = params[0];
                    Cursor result = dbManager.queryData("select * from exam_info where exam_id=" + str_id);
                    m_testInfo = new TestInfo();
                    while (result.moveToNext()) {
                        m_testInfo.setExam_id(result.getString(result.getColumnIndex("exam_id")));
                        m_testInfo.setExam_name(result.getString(result.getColumnIndex("exam_name")));
                        m_testInfo.setSize(result.getString(result.getColumnIndex("size")));
                        m_testInfo.setLastmodify(result.getString(result.getColumnIndex("lastmodify")));
                        m_testInfo.setLink(result.getString(result.getColumnIndex("link")));
                        m_testInfo.setTime(Integer.valueOf(result.getString(result.getColumnIndex("time"))));
                        m_testInfo.setIs_pdf(Integer.valueOf(result.getString(result.getColumnIndex("is_pdf"))));
                        m_testInfo.setExpire(Integer.valueOf(result.getString(result.getColumnIndex("expire"))));
                        m_testInfo.setPublish_score(Integer.valueOf(result.getString(result.getColumnIndex("publish_score"))));
                        m_testInfo.setTest_assign_id(testItemArray[currTabIndex].getTest_assign_id());
                    }
                    result.close();
                }
            }
            return m_testInfo;
        }

        @Override
        protected void onPostExecute(TestInfo info) {
            if (isActive) {
                // The first run clears the flag and starts loading the tab list; later runs open
                // the selected test.
                if (isFirstQurey) {
                    isFirstQurey = false;
                    requestDatas(currTabIndex);// 请求数据
                } else {
                    if (info != null) {// 直接进入
                        cancelWaitingDialog();
                        beginTest(testItemArray[currTabIndex]);
                    }
                }
            }
        }
    }

    /**
     * 打开考试
     */
    private void beginTest(TestItemInfo info) {
        Log.v(TAG, "beginTest");
        Intent intent = new Intent(this, ExamDownloadActivity.class);
        // Passes the test's fields as a positional string array: user name, id, name, date,
        // seq_id, course id, course name, the challenge flag as text, and the assignment id. Only
        // the order of the array identifies each value.
        intent.putExtra("dataInfo", new String[]{myApplication.getUserInfo().getUserName(), info.getId(), info.getName(), info.getDate(), info.getSeq_id(), info.getCourse_id(), info.getCourse_name(), String.valueOf(info.isChallenge), info.getTest_assign_id()});
        Log.d(TAG, info.getId() + info.getName() + info.getDate() + info.getSeq_id() + info.getCourse_id() + info.getCourse_name());
        startActivity(intent);
    }

    // 离线时从本地缓存读取未完成列表
    private class GetLocalDatasTask extends AsyncTask<Void, Void, ArrayList<TestItemInfo>> {
        @Override
        protected ArrayList<TestItemInfo> doInBackground(Void... params) {
            ArrayList<TestItemInfo> _list = new ArrayList<TestItemInfo>();
            if (isActive) {
                // Only the unfinished tab has a local cache; for any other tab an empty list is
                // returned.
                if (currTabIndex == INDEX_UNFINISHED)
                {
                    Cursor result = dbManager.queryData("select * from list_cache_unfinished");
                    while (result.moveToNext()) {
                        TestItemInfo _testItemInfo = new TestItemInfo();
                        _testItemInfo.setId(result.getString(result.getColumnIndex("id")));
                        _testItemInfo.setName(result.getString(result.getColumnIndex("name")));
                        _testItemInfo.setSeq_id(result.getString(result.getColumnIndex("seq_id")));
                        _testItemInfo.setCourse_id(result.getString(result.getColumnIndex("course_id")));
                        _testItemInfo.setCourse_name(result.getString(result.getColumnIndex("course_name")));
                        _testItemInfo.setTest_assign_id(result.getString(result.getColumnIndex("test_assign_id")));
                        _testItemInfo.setDate(result.getString(result.getColumnIndex("date")));
                        _list.add(_testItemInfo);
                    }
                    result.close();
                }
            }
            return _list;
        }

        @Override
        protected void onPostExecute(ArrayList<TestItemInfo> _list) {
            if (isActive) {
                // The loaded list replaces the tab's list rather than extending it. A missing list
                // still sets isFirstShow, so a new fragment is created.
                if (listArray[currTabIndex] == null) {
                    listArray[currTabIndex] = new ArrayList<TestItemInfo>();
                    isFirstShow = true;
                }
                listArray[currTabIndex] = _list;
                if (listArray[currTabIndex] != null && isFirstShow) {
                    showFragment(listArray[currTabIndex], currTabIndex);
                    isFirstShow = false;
                    Log.v(TAG, "currItemList != null && isFirstShow");
                } else if (listArray[currTabIndex] != null && !isFirstShow) {
                    fragmentArray[currTabIndex].updateDatas(listArray[currTabIndex]);
                    Log.v(TAG, "currItemList != null && !isFirstShow");
                } else {
                    showFailedDialog(getString(R.string.data_load_failed));
                }
                cancelWaitingDialog();
            }

        }
    }


    /**
     * The index argument is not read; the choice depends on currTabIndex. The downloaded tab
     * queries the database, the unfinished tab loads the first server page when online, and it
     * reads the local cache when offline.
     */
    private void requestDatas(int index) {
        if (currTabIndex == INDEX_DOWNLOADED) {
            updateDownloadedTab();
            return;
        }
        if (!isOffLine) {
            requestDatasFromNet(null, null);
        } else {
            new GetLocalDatasTask().execute();
        }
    }

    /**
     * 直接更新下载的选项卡，然后查询数据库
     */
    private void updateDownloadedTab() {
        // Sets the tab state and highlights as updateTabView does, then queries. Unlike
        // updateTabView, it runs even when the tab is already current, and it shows no waiting
        // dialog of its own.
        lastTabIndex = currTabIndex;
        currTabIndex = INDEX_DOWNLOADED;
        for (int i = 0; i < tvArray.length; i++) {
            if (currTabIndex == i) {
                tvArray[i].setBackgroundResource(R.drawable.tab_click_bg);
            } else {
                tvArray[i].setBackgroundResource(R.drawable.tab_normal_bg);
            }
        }
        new QueryDownloadedTask().execute();
    }

    /**
     * 异步查询已下载的内容，并更新界面
     */
    private class QueryDownloadedTask extends AsyncTask<Void, Void, ArrayList<TestItemInfo>> {
        @Override
        protected ArrayList<TestItemInfo> doInBackground(Void... params) {
            ArrayList<TestItemInfo> downloadedList = new ArrayList<TestItemInfo>();
            if (isActive) {
                // Downloaded items are the cached list rows whose id also appears in exam_list, so
                // a downloaded test shows here only after it has been cached from the unfinished
                // list.
                String sql = "select * from list_cache_unfinished where id in (select id from exam_list)";
                Cursor result = dbManager.queryData(sql);
                while (result.moveToNext()) {
                    TestItemInfo itemInfo = new TestItemInfo();
                    itemInfo.setId(result.getString(result.getColumnIndex("id")));
                    itemInfo.setName(result.getString(result.getColumnIndex("name")));
                    itemInfo.setDate(result.getString(result.getColumnIndex("date")));
                    itemInfo.setTest_assign_id(result.getString(result.getColumnIndex("test_assign_id")));
                    itemInfo.setSeq_id(result.getString(result.getColumnIndex("seq_id")));
                    itemInfo.setCourse_id(result.getString(result.getColumnIndex("course_id")));
                    itemInfo.setCourse_name(result.getString(result.getColumnIndex("course_name")));
                    downloadedList.add(itemInfo);
                }
                result.close();
            }
            return downloadedList;
        }

        @Override
        protected void onPostExecute(ArrayList<TestItemInfo> list) {
            if (isActive) {
                listArray[INDEX_DOWNLOADED] = list;
                Log.v(TAG, "list.size=:::" + list.toString());
                // Clearing the slot forces showFragment to build a new fragment from the fresh
                // list each time.
                fragmentArray[INDEX_DOWNLOADED] = null;
                showFragment(list, INDEX_DOWNLOADED);
                cancelWaitingDialog();
            }
        }
    }

    /**
     * 打开 Android 应用程序
     *
     * @param context
     * @param packageName
     * @return 是否找到并启动了该应用
     */
    public static boolean openApp(Context context, String packageName) {
        // Returns false when the package has no launch activity. Otherwise it starts that activity
        // with the launcher category and the single-top flag and returns true. onResume calls it
        // just before killing its own process.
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
