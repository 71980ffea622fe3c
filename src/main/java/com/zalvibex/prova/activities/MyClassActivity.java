/*
 * Shows one course's tests in tabs (unfinished, finished, expired, downloaded, ongoing) and lets
 * the user download, open or review the selected test. Each start first runs QueryExamInfoTask to
 * fill hashMap with the lastmodify value of every downloaded exam, then requestDatas loads the
 * current tab from the server, the local SQLite cache or the downloaded-exam tables. Server lists
 * pass through CacheInfoTask, which rewrites the cache and then builds or refreshes the tab's
 * ContainerFragment. Each stop wipes all per-tab state, so the next start reloads from scratch.
 * The four per-tab arrays share one index space, and callbacks read currTabIndex at the moment
 * they run.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.prova.R;
import com.zalvibex.prova.fragments.ContainerFragment;
import com.zalvibex.prova.fragments.MySearchFragment;
import com.zalvibex.prova.globalparams.ApiData;
import com.zalvibex.prova.interfaces.ExamDownloadHandler;
import com.zalvibex.prova.model.ClassItemInfo;
import com.zalvibex.prova.model.TestInfo;
import com.zalvibex.prova.model.TestItemInfo;
import com.zalvibex.prova.utils.ExamDownloadTask;
import com.zalvibex.prova.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Receives item picks and button presses from ContainerFragment and search actions from
 * MySearchFragment. It expects a ClassItemInfo under the "classinfo" intent extra, because
 * initViews, onStart and every URL builder read its role, id and name.
 */
public class MyClassActivity extends BaseActivity implements ContainerFragment.MyButtonActionListener, MySearchFragment.MySearchListener {
    private static final String TAG = "MyClassActivity";

    /**
     * Tab indices. They follow the order of tvArray and fragmentArray built in initViews, and they
     * are also the slots of listArray and testItemArray, so changing one order means changing all
     * of them.
     */
    public static final int INDEX_UNFINISHED = 0;
    public static final int INDEX_FINISHED = 1;
    public static final int INDEX_EXPIRED = 2;
    public static final int INDEX_DOWNLOADED = 3;
    public static final int INDEX_ONGOING = 4;


    /**
     * Holds the search dialog most recently opened by showSearchDialog. onCloseButtonClick,
     * onSearchButtonClick and showSearchResult dismiss or read it through this field, so a dialog
     * must have been shown first.
     */
    private DialogFragment searchFragment;

    //**View Value**//
    private Button search_btn;
    private TextView tv_unfinished, tv_finished, tv_expired, tv_download, tv_onRelease;
    private TextView[] tvArray = null;
    private FrameLayout dataContentFrameLayout;
    private ContainerFragment fg_unfinished, fg_finished, fg_expired, fg_download, fg_onRelease;
    /**
     * Built in initViews from fragment fields that are never assigned, so every slot starts null.
     * A null slot means the tab has no fragment yet and its list must be loaded before anything
     * can be shown.
     */
    private ContainerFragment[] fragmentArray = null;
    private TextView tv_information;
    private ArrayList<TestItemInfo> unfinishedItemList, finishedItemList, expiredItemList, downloadItemList, onReleaseItemList;
    /**
     * Built from list fields that are still null, so this is five null slots. A slot becomes
     * non-null once its tab is loaded and then grows as pages are added. The array is raw-typed,
     * which is why reads cast to TestItemInfo.
     */
    private ArrayList[] listArray = {unfinishedItemList, finishedItemList, expiredItemList, downloadItemList, onReleaseItemList};
    /**
     * Holds the item last selected in each tab. The download, begin-test and analysis actions all
     * read the slot for currTabIndex, so a tab must have a selection before its buttons act.
     */
    private TestItemInfo[] testItemArray = new TestItemInfo[5];
    //**Vlaue**//
    private ClassItemInfo classInfo;
    /**
     * A value of -1 means no tab has been left yet, and showFragment(list, tab) then skips hiding
     * a previous fragment.
     */
    private int lastTabIndex = -1, currTabIndex;
    /**
     * One flag shared by all tabs. When true, the next loaded list creates a new fragment; when
     * false, it refreshes the current tab's existing fragment. Loaders set it back to true
     * whenever they create a tab's list.
     */
    private boolean isFirstShow = true;
    /**
     * Static, so the 300 ms window is shared by all instances and by both the tab listener and
     * onMyButtonClick.
     */
    private static long lastClickTime;//记录上一次按钮被点击的时间
    /**
     * Maps exam id to the stored lastmodify of each downloaded exam. A missing key means the exam
     * is not on the device, and that decides between a fresh download and an update check in
     * onMyButtonClick.
     */
    private HashMap<String, String> hashMap = new HashMap<String, String>();
    /**
     * Stays true until the first QueryExamInfoTask completes. While it is true, that task only
     * fills hashMap and then loads the tab; after that, it looks up a single exam to begin a test.
     */
    private boolean isFirstQurey = true;
    /**
     * Stops a second search dialog from being opened. It is cleared when the dialog closes or a
     * search is started.
     */
    private boolean isShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myclass);
        // When the extra is missing, classInfo stays null. initViews, called next, reads its role
        // immediately.
        Serializable classExtra = getIntent().getSerializableExtra("classinfo");
        if (classExtra != null) {
            classInfo = (ClassItemInfo) classExtra;
        }
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        String status = "";
        // The role is trimmed and compared case-insensitively here. Any other role leaves the
        // suffix empty, so the label becomes the course name followed by empty brackets.
        if ("teacher".equalsIgnoreCase(classInfo.getRole().trim())) {
            status = getResources().getString(R.string.role_teacher);
        } else if("student".equalsIgnoreCase(classInfo.getRole().trim())){
            status = getResources().getString(R.string.role_student);
        }

        // In offline mode, the offline string is appended and the banner turns red; otherwise it
        // uses the normal info background.
        if (isOffLine) {
            tv_information.setText(classInfo.getName() + "（" + status + "）" + resources.getString(R.string.common_offline));
            tv_information.setBackgroundColor(resources.getColor(R.color.red));
        } else {
            tv_information.setText(classInfo.getName() + "（" + status + "）");
            tv_information.setBackgroundColor(resources.getColor(R.color.bg_info));
        }
        showWaitingDialog(getResources().getString(R.string.data_loading));
        // The empty argument is ignored, because isFirstQurey is true after onCreate or
        // clearDatas. The task fills hashMap and then calls requestDatas for the current tab.
        new QueryExamInfoTask().execute("");
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Clearing here pairs with the reload in onStart, so lists and fragments are rebuilt each
        // time the activity becomes visible again.
        clearDatas();
    }

    @Override
    protected void onResume() {
        super.onResume();

        //判断config值是否有更改
        if (ApiData.hostUrl != null) {

            try {
                File file = new File(getFilesDir() + "/server.txt");
                if (file.exists()) {
                    BufferedReader br = new BufferedReader(new FileReader(getFilesDir() + "/server.txt"));
                    String[] keyValue = String.valueOf(br.readLine()).split("=");
                    br.close();
                    Log.v("@@MyClass", ApiData.hostUrl);
                    if (keyValue.length > 1 && !ApiData.hostUrl.equals(keyValue[1])) {
                        // A changed host is stored, the app's launch activity is started, and the
                        // current process is ended.
                        ApiData.hostUrl = keyValue[1];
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
            Log.v("##MyClass", "##MyClass");
        }
        // The loop body runs once per account of this type, so with no such accounts nothing
        // happens. With a non-empty user name that isSyncAccount does not find among the accounts,
        // the launch activity is started and the process is ended, which also ends the loop.
        AccountManager manager = AccountManager.get(this);
        Account[] accounts = manager.getAccountsByType("com.zalvibex.lms.sync");
        for (Account account : accounts) {
            Log.i("--Get Account Example--", account.name);
            Log.i("--Get Account Example--", account.type);
            if (myApplication.getUserInfo().getUserName().equals("")) {
                Log.v("star1MyClass", "star1MyClass");
            } else if (!isSyncAccount(accounts, myApplication.getUserInfo().getUserName())) {
                Log.v("star2MyClass", myApplication.getUserInfo().getUserName());
                openApp(this, "com.zalvibex.prova");
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * Clearing resets every per-tab slot (the 5 matches the array lengths), forgets the
     * downloaded-exam map, and re-arms both first-time flags. It also removes the frame's child
     * views so the next load starts empty.
     */
    private void clearDatas() {
        //清空所有数据
        for (int i = 0; i < 5; i++) {
            fragmentArray[i] = null;
            listArray[i] = null;
            testItemArray[i] = null;
        }
        isFirstShow = true;
        hashMap.clear();
        isFirstQurey = true;

        dataContentFrameLayout.removeAllViews();
    }

    /**
     * Reports whether this call comes within 300 ms of the last accepted one. With clicks at 1000,
     * 1200 and 1350 ms, the second gives a gap of 200 and is rejected, and the third gives a gap
     * of 350 and is accepted.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // A gap of 0 ms counts as a new click. A rejected click returns before lastClickTime
        // moves, so the window is always measured from the last accepted click.
        if (0 < timeD && timeD < 300) {
            return true;
        }

        lastClickTime = time;
        return false;
    }

    @Override
    public void initDatas() {

    }

    @Override
    public void initViews() {
        tv_information = (TextView) findViewById(R.id.tv_information);
        search_btn = (Button) findViewById(R.id.search_btn);
        toolboxButton = (ImageButton) findViewById(R.id.button_canvas_toolbox_switch);
        toolboxButton.setImageResource(R.drawable.click_back_toolbutton);
        toolboxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        search_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search is not offered on the downloaded tab, and isShow keeps a second dialog
                // from opening on top of the first.
                if (currTabIndex != INDEX_DOWNLOADED && !isShow) {
                    isShow = true;
                    showSearchDialog();
                }
            }
        });
        dataContentFrameLayout = (FrameLayout) findViewById(R.id.framelayout_viwepager_content);
        tv_unfinished = (TextView) findViewById(R.id.textview_unfinished);
        tv_finished = (TextView) findViewById(R.id.textview_finished);
        tv_expired = (TextView) findViewById(R.id.textview_expired);
        tv_download = (TextView) findViewById(R.id.textview_download);
        tv_onRelease = (TextView) findViewById(R.id.textview_on_release);
        // This order must match the INDEX_ constants, because updateTabView highlights tvArray[i]
        // when i equals currTabIndex.
        tvArray = new TextView[]{tv_unfinished, tv_finished, tv_expired, tv_download, tv_onRelease};
        fragmentArray = new ContainerFragment[]{fg_unfinished, fg_finished, fg_expired, fg_download, fg_onRelease};

        //设置默认展示View，按照角色显示不同的标签
        if ("teacher".equalsIgnoreCase(classInfo.getRole())) {
            tv_finished.setVisibility(View.VISIBLE);
            tv_onRelease.setVisibility(View.VISIBLE);
            tv_finished.setBackgroundResource(R.drawable.tab_click_bg);
            currTabIndex = INDEX_FINISHED;
        } else {
            tv_unfinished.setVisibility(View.VISIBLE);
            tv_unfinished.setBackgroundResource(R.drawable.tab_click_bg);
            tv_finished.setVisibility(View.VISIBLE);
            tv_expired.setVisibility(View.VISIBLE);
            tv_download.setVisibility(View.VISIBLE);
            currTabIndex = INDEX_UNFINISHED;
        }
        for (TextView tv : tvArray) {
            tv.setOnClickListener(listener);
        }
    }

    /**
     * Removes any fragment already tagged "dialog" before showing a new MySearchFragment. Adding
     * the transaction to the back stack lets the back key pop the dialog.
     */
    private void showSearchDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        searchFragment = MySearchFragment.newInstance();
        searchFragment.show(ft, "dialog");
    }

    /**
     * Maps each tab label to its index. Taps within 300 ms of the last accepted tap are dropped.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isFastDoubleClick()) {
                return;
            }
            switch (v.getId()) {
                case R.id.textview_unfinished:
                    updateTabView(INDEX_UNFINISHED);
                    break;
                case R.id.textview_finished:
                    updateTabView(INDEX_FINISHED);
                    break;
                case R.id.textview_expired:
                    updateTabView(INDEX_EXPIRED);
                    break;
                case R.id.textview_download:
                    updateTabView(INDEX_DOWNLOADED);
                    break;
                case R.id.textview_on_release:
                    updateTabView(INDEX_ONGOING);
                    break;
            }
        }
    };

    /**
     * Does nothing when the tapped tab is already current. Otherwise it records the tab being left
     * (showFragment needs it to hide that fragment), highlights the new tab, and then takes one of
     * three paths: the downloaded tab is re-queried from the database every time, a built fragment
     * is simply shown, and an unbuilt tab is loaded for the first time.
     */
    private void updateTabView(int tvIndex) {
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
            // The search button is restored on every switch and hidden again only for the
            // downloaded tab.
            search_btn.setVisibility(View.VISIBLE);
            if (currTabIndex == INDEX_DOWNLOADED) {
                showWaitingDialog(getResources().getString(R.string.data_loading));

                search_btn.setVisibility(View.INVISIBLE);
                // 查询已下载的试卷
                new QueryDownloadedTask().execute();
            } else {
                if (fragmentArray[currTabIndex] != null) {
                    Log.v("MyClassActivity", "fragmentArray[tabIndex] != null");
                    showFragment(currTabIndex);
                } else {
                    Log.v("MyClassActivity", "fragmentArray[tabIndex] == null");
                    showWaitingDialog(getResources().getString(R.string.data_loading));

                    requestDatas(currTabIndex);
                }
            }
        }
    }

    /**
     * Builds the list URL from role, course, paging cursor and state. For example, a student in
     * course 7 on the unfinished tab with afterSeqid "S9" gives base +
     * "?course_id=7&after=S9&state=unfinished&count=20". The result is stored under the tab that
     * is current when the response arrives, not under tabIndex.
     */
    private void requestDatasFromNet(final int tabIndex, final String beforeSeqid, final String afterSeqid) {
        String url = null;
        if ("student".equalsIgnoreCase(classInfo.getRole())) {
            url = ApiData.getApiString(this, ApiData.COURSE_TEST_LIST_STUDENT) +
                    "?course_id=" + classInfo.getId();
        } else if ("teacher".equalsIgnoreCase(classInfo.getRole())) {
            url = ApiData.getApiString(this, ApiData.COURSE_TEST_LIST_TEACHER) +
                    "?course_id=" + classInfo.getId();
        }
        if (beforeSeqid != null) {
            url = url + "&before=" + beforeSeqid;
        }
        if (afterSeqid != null) {
            url = url + "&after=" + afterSeqid;
        }
        // INDEX_DOWNLOADED adds no state, because requestDatas sends that tab to the database
        // instead.
        switch (tabIndex) {
            case INDEX_UNFINISHED:
                url = url + "&state=unfinished&count=20";
                break;
            case INDEX_FINISHED:
                url = url + "&state=finished&count=20";
                break;
            case INDEX_EXPIRED:
                url = url + "&state=expired&count=20";
                break;
            case INDEX_ONGOING:
                url = url + "&state=ongoing&count=20";
                break;
        }
        Log.v("MyClassActivity", "url------->" + url);
        OAuthHelper.get(url, new OAuthCallback() {
            @Override
            public void onSuccess(String content) {
                Log.v("MyClassActivity", "requestTestAssigned successfully\n" + content);
                try {
                    JSONObject json = JSON.parseObject(content);
                    if ("ok".equalsIgnoreCase(json.getString("state"))) {
                        // A null list marks a first load: the list is created and isFirstShow is
                        // set so CacheInfoTask builds a fragment. Otherwise the new page is
                        // appended, which is how loadMoreDatas extends the list.
                        if (listArray[currTabIndex] == null) {
                            listArray[currTabIndex] = new ArrayList<TestItemInfo>();
                            isFirstShow = true;
                        }
                        content = json.getJSONObject("result").getString("list");
                        listArray[currTabIndex].addAll(JSON.parseArray(content, TestItemInfo.class));
                        // Course id and name are written onto every item, earlier pages included,
                        // so each cached row and each item passed to later screens carries the
                        // course.
                        for (int i = 0; i < listArray[currTabIndex].size(); i++) {
                            ((TestItemInfo) (listArray[currTabIndex].get(i))).setCourse_id(classInfo.getId());
                            ((TestItemInfo) (listArray[currTabIndex].get(i))).setCourse_name(classInfo.getName());
                        }
                    }
                } catch (Exception e) {
                    // Parse errors are reported through onFailure, and control still falls through
                    // to the cache task below.
                    onFailure(1, "");
                }

                if (isActive) {
                    // The whole accumulated list is passed on, so the cache always mirrors every
                    // page loaded so far.
                    new CacheInfoTask().execute(listArray[currTabIndex]);
                }
            }

            @Override
            public void onFailure(int errorCode, String content) {
                Log.v("MyClassActivity", "onFailure");
                if (isActive) {
                    // Before the tab has a fragment, failure means there is nothing to show, so a
                    // dialog is used. Once the list is already visible, a toast is enough.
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
     * Builds the tab's fragment on first use: it hides the previously shown fragment, adds a new
     * ContainerFragment for the list into the content frame, and commits. If the tab already has a
     * fragment, that fragment's onResume is called directly and the transaction is never
     * committed.
     */
    private void showFragment(ArrayList<TestItemInfo> itemlist, int tabIndex) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (fragmentArray[tabIndex] == null) {
            Log.v("MyClassActivity", "new Fragment");
            if (lastTabIndex != -1 && fragmentArray[lastTabIndex] != null) {
                ft.hide(fragmentArray[lastTabIndex]);
            }

            fragmentArray[tabIndex] = ContainerFragment.newInstance(itemlist, true, false);
            ft.add(dataContentFrameLayout.getId(), fragmentArray[tabIndex], null);
            ft.commit();

        } else {
            fragmentArray[tabIndex].onResume();
        }
    }

    /**
     * Switches between fragments that already exist by hiding the fragment of lastTabIndex and
     * showing the requested one. updateTabView sets lastTabIndex just before calling this.
     */
    private void showFragment(int tabIndex) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (fragmentArray[lastTabIndex] != null) {
            ft.hide(fragmentArray[lastTabIndex]);
        }
        Log.v("MyClassActivity", "showFragment(int index)");
        ft.show(fragmentArray[tabIndex]);
        ft.commit();
    }

    @Override
    public void setToolCircleItemClickListener() {
    }

    @Override
    public void onMyItemSelected(Object item) {
        if (item instanceof TestItemInfo) {
            testItemArray[currTabIndex] = (TestItemInfo) item;
            showActionButton();
            fragmentArray[currTabIndex].updateView(listArray[currTabIndex].indexOf(item));
            Log.v("MyClassActivity", "callback successfully");
        }

    }

    /**
     * Each tab reacts differently to a pick. Unfinished reveals the fragment's action buttons;
     * finished, expired and ongoing go straight to analysis; downloaded enables the begin button.
     * downloadExam also calls this after a successful download.
     */
    private void showActionButton() {
        switch (currTabIndex) {
            case INDEX_UNFINISHED:
                fragmentArray[currTabIndex].showActionButton();
                break;
            case INDEX_FINISHED:
                watchAnalysis();
                break;
            case INDEX_EXPIRED:
                watchAnalysis();
                break;
            case INDEX_DOWNLOADED:
                fragmentArray[currTabIndex].btn_begin.setVisibility(View.VISIBLE);
                fragmentArray[currTabIndex].btn_begin.setEnabled(true);
                break;
            case INDEX_ONGOING:
                watchAnalysis();
                break;
        }
    }

    @Override
    public void onMyButtonClick(final int id) {
        if (isFastDoubleClick()) {
            return;
        }
        // Downloads need Wi-Fi. An exam missing from hashMap is downloaded directly, while a known
        // one is first checked against the server's lastmodify.
        if (id == 1) {// download or update
            String testId = testItemArray[currTabIndex].getId();
            if (!isWifiConnected()) {
                showAlertDialog(resources.getString(R.string.common_useless_wifi));
            } else if (hashMap == null || !hashMap.containsKey(testId)) {
                downloadExam();
            } else {
                showWaitingDialog(getString(R.string.exam_downloading));
                checkExamIsNewest(testId);
            }
        } else if (id == 2) {// begin test
            showWaitingDialog(getResources().getString(R.string.exam_opening));
            // isFirstQurey is already false by now, so the task reads this exam's stored row and
            // then starts beginTest.
            new QueryExamInfoTask().execute(String.valueOf(testItemArray[currTabIndex].getId()));
        } else if (id == 3) {
            watchAnalysis();// 查看短板分析
        }
    }

    /**
     * Fetches the exam's server info and compares its lastmodify with the value stored in hashMap.
     * Equal values ask the user whether to download again, which leads to onConfirmDialogClick;
     * different values start the download straight away. A non-"ok" state or a parse error ends in
     * onFailure, which shows the update-failed toast.
     */
    private void checkExamIsNewest(final String testId) {
        String queryStr = ApiData.getApiString(this, ApiData.EXAM_INFO) + testId;
        Log.v(TAG, queryStr);

        OAuthHelper.get(queryStr,
                new OAuthCallback() {

                    @Override
                    public void onSuccess(String content) {
                        Log.v(TAG, "requestTestInfo Successful\n" + content);

                        TestInfo testInfo = null;
                        try {
                            JSONObject dataJson = JSON.parseObject(content);
                            if ("ok".equalsIgnoreCase(dataJson.getString("state"))) {
                                content = dataJson.getString("result");
                                testInfo = JSON.parseObject(content, TestInfo.class);
                                String lastmodify = testInfo.getLastmodify();
                                if (isActive) {
                                    if (lastmodify.equalsIgnoreCase(hashMap.get(testId))) {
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
                            onFailure(1, "");
                        }
                    }

                    @Override
                    public void onFailure(int errorCode, String content) {
                        Log.e(TAG, "requestTestInfo Failure");

                        if (isActive) {
                            cancelWaitingDialog();
                            showShortToast(getResources().getString(R.string.update_failed));
                        }
                    }

                });
    }

    /**
     * A publish_score of 0 means results are not released. The user gets a dialog that cannot be
     * dismissed by touching outside or pressing back, only by its OK button, which does nothing
     * further. Any other value opens the analysis screen.
     */
    private void watchAnalysis() {
        if (testItemArray[currTabIndex].getPublish_score() == 0) {
            Dialog failDialog = new AlertDialog.Builder(MyClassActivity.this).setMessage(getResources().getString(R.string.analysis_not_release)).setTitle(getResources().getString(R.string.tips)).setPositiveButton(getResources().getString(R.string.alert_confirm),

                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
            failDialog.setCanceledOnTouchOutside(false);
            failDialog.setCancelable(false);
            failDialog.show();
        } else {
            startWatchAnalysis(testItemArray[currTabIndex]);
        }
    }

    /**
     * Confirms a re-download. With storage mounted, ClearDatasTask removes the old copy and then
     * calls downloadExam; without it, only a toast is shown.
     */
    @Override
    public void onConfirmDialogClick() {// 点击重新更新
        super.onConfirmDialogClick();
        if (FileUtils.isSdCardMounted()) {
            showWaitingDialog(getString(R.string.exam_downloading));
            new ClearDatasTask().execute();
        } else {
            showShortToast(resources.getString(R.string.common_sdcard_error));
        }
    }

    /**
     * Downloads the current tab's selected item, replacing the waiting dialog with a progress
     * dialog. On success the item's id and lastmodify go into hashMap, so a later tap on button 1
     * takes the update-check path.
     */
    private void downloadExam() {
        cancelWaitingDialog();
        showProgressDialog();
        new ExamDownloadTask(getApplicationContext(), testItemArray[currTabIndex], new ExamDownloadHandler() {

            @Override
            public void onUpdateProgress(int bytesWritten, int totalSize) {
                super.onUpdateProgress(bytesWritten,
                        totalSize);
                // Integer percentage: 512 of 2048 bytes gives 25, and 1023 of 2048 gives 49
                // because the division rounds down.
                progressDialog.setProgress(bytesWritten * 100 / totalSize);
            }

            @Override
            public void onSuccess(TestInfo testInfo) {
                super.onSuccess(testInfo);

                Log.v("MyClassActivity", "download successfully");
                // isAlive is checked before touching dialogs, because the download can finish
                // after the activity has gone.
                if (isAlive) {
                    cancelProgressDialog();
                    hashMap.put(testInfo.getExam_id(), testInfo.getLastmodify());
                    showActionButton();
                }
            }

            @Override
            public void onFailure() {
                super.onFailure();
                if (isAlive) {
                    showAlertDialog(getResources().getString(R.string.download_failed));
                    cancelProgressDialog();
                }
            }
        }).downloadExamData();
    }

    /**
     * Teachers open the analysis read-only. isChallenge is reset on the passed item itself, which
     * is the same object held in testItemArray.
     */
    private void startWatchAnalysis(TestItemInfo testItemInfo) {
        Log.v("MyClassActivity", "startWatchAnalysis run");
        Intent intent = new Intent(this, CompetitiveAnalysisActivity.class);
        if ("teacher".equalsIgnoreCase(classInfo.getRole())) {
            intent.putExtra("readOnly", 1);
        }
        testItemInfo.isChallenge = 0;
        intent.putExtra("itemInfo", testItemInfo);
        startActivity(intent);
    }

    /**
     * Requests the next page after the last loaded item's seq_id. This happens only when the tab
     * already has items, is not the downloaded tab, and the app is online. The page is appended in
     * requestDatasFromNet, and because isFirstShow is false by then, CacheInfoTask refreshes the
     * existing fragment.
     */
    @Override
    public void loadMoreDatas() {
        if (listArray[currTabIndex] != null) {
            if (listArray[currTabIndex].size() > 0 && currTabIndex != INDEX_DOWNLOADED) {
                if (!isOffLine) {
                    showWaitingDialog(getString(R.string.data_loading));
                    String afterSeqid = ((TestItemInfo) (listArray[currTabIndex].get(listArray[currTabIndex].size() - 1))).getSeq_id();
                    requestDatasFromNet(currTabIndex, null, afterSeqid);
                }
            }
        }
    }

    /**
     * The routing uses currTabIndex, not the tabIndex argument: downloaded comes from the exam
     * tables, offline from the list cache, and otherwise from the first server page.
     */
    private void requestDatas(int tabIndex) {
        if (currTabIndex == INDEX_DOWNLOADED) {
            updateDownloadedTab();
        } else if (isOffLine) {
            new GetLocalDatasTask().execute();
        } else {
            requestDatasFromNet(currTabIndex, null, null);
        }
    }

    /**
     * Marks the downloaded tab as current and highlights it. The search button is hidden here
     * because search is not offered on this tab.
     */
    private void updateDownloadedTab() {
        lastTabIndex = currTabIndex;
        currTabIndex = INDEX_DOWNLOADED;
        for (int i = 0; i < tvArray.length; i++) {
            if (currTabIndex == i) {
                tvArray[i].setBackgroundResource(R.drawable.tab_click_bg);
            } else {
                tvArray[i].setBackgroundResource(R.drawable.tab_normal_bg);
            }
        }
        search_btn.setVisibility(View.INVISIBLE);
        // 查询已下载的试卷
        new QueryDownloadedTask().execute();
    }

    /**
     * The receiver reads these values by position, so the array order (user, id, name, date,
     * seq_id, course id, course name, challenge flag, assign id) must not change.
     */
    private void beginTest(TestItemInfo info) {
        Log.v("MyClassActivity", "beginTest");
        Intent intent = new Intent(MyClassActivity.this, ExamDownloadActivity.class);
        intent.putExtra("dataInfo", new String[]{myApplication.getUserInfo().getUserName(), info.getId(), info.getName(), info.getDate(), info.getSeq_id(), info.getCourse_id(), info.getCourse_name(), String.valueOf(info.isChallenge), info.getTest_assign_id()});
        Log.d("MyClassActivity", info.getId() + info.getName() + info.getDate() + info.getSeq_id() + info.getCourse_id() + info.getCourse_name());
        startActivity(intent);
    }

    /**
     * 查询考试内容
     */
    private class QueryExamInfoTask extends AsyncTask<String, Void, TestInfo> {

        /**
         * Runs in two modes selected by isFirstQurey. In the first, it maps every exam id in
         * exam_list to its lastmodify in exam_info, skipping ids without an info row. In the
         * second, it loads the row for params[0] into a TestInfo, so a missing row leaves that
         * object empty but still non-null.
         */
        @Override
        protected TestInfo doInBackground(final String... params) {
            TestInfo m_testInfo = new TestInfo();

            if (isActive) {
                if (isFirstQurey) {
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
                    String str_id = params[0];
                    Cursor result = dbManager.queryData("select * from exam_info where exam_id=" + str_id);
                    m_testInfo = new TestInfo();
                    while (result.moveToNext()) {
                        m_testInfo.setExam_id(result.getString(result.getColumnIndex("exam_id")));
                        m_testInfo.setExam_name(result.getString(result.getColumnIndex("exam_name")));
                        m_testInfo.setSize(result.getString(result.getColumnIndex("size")));
                        m_testInfo.setLastmodify(result.getString(result.getColumnIndex("lastmodify")));
                        m_testInfo.setLink(result.getString(result.getColumnIndex("link")));
                        // These numeric columns are read as strings and parsed, so a non-numeric
                        // value throws on the background thread.
                        m_testInfo.setTime(Integer.valueOf(result.getString(result.getColumnIndex("time"))));
                        m_testInfo.setIs_pdf(Integer.valueOf(result.getString(result.getColumnIndex("is_pdf"))));
                        m_testInfo.setExpire(Integer.valueOf(result.getString(result.getColumnIndex("expire"))));
                        m_testInfo.setPublish_score(Integer.valueOf(result.getString(result.getColumnIndex("publish_score"))));
                        // The assign id is not stored in exam_info, so it is copied from the item
                        // selected in the current tab.
                        m_testInfo.setTest_assign_id(testItemArray[currTabIndex].getTest_assign_id());
                    }

                    result.close();
                }
            }
            return m_testInfo;
        }

        @Override
        protected void onPostExecute(final TestInfo testInfo) {
            if (isActive) {
                if (isFirstQurey) {
                    isFirstQurey = false;
                    requestDatas(currTabIndex);
                } else {
                    if (testInfo != null) {
                        cancelWaitingDialog();

                        beginTest(testItemArray[currTabIndex]);
                    }
                }
            }
        }
    }

    /**
     * 查询本课程已下载的试卷列表
     */
    private class QueryDownloadedTask extends AsyncTask<Void, Void, ArrayList<TestItemInfo>> {

        @Override
        protected ArrayList<TestItemInfo> doInBackground(final Void... params) {
            ArrayList<TestItemInfo> downloadedList = new ArrayList<TestItemInfo>();
            if (isActive) {
                Cursor result = dbManager.queryData("select * from list_cache_unfinished where id in (select id from exam_list) and course_id=" + classInfo.getId());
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
        protected void onPostExecute(final ArrayList<TestItemInfo> list) {
            if (isActive) {
                // Nulling the slot makes showFragment create a fresh fragment for the newly
                // queried list on every visit to the tab.
                listArray[INDEX_DOWNLOADED] = list;
                Log.v("MyClassActivity", "list.size=:::" + list.toString());

                fragmentArray[INDEX_DOWNLOADED] = null;
                showFragment(list, INDEX_DOWNLOADED);
                cancelWaitingDialog();
            }
        }
    }

    /**
     * 清除数据，删除文件夹，删除试题数据库相关数据
     */
    private class ClearDatasTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(final Void... params) {
            String testId = testItemArray[currTabIndex].getId();
            File fileCache = FileUtils.getExtractDir(getApplicationContext(), testId);
            File file = new File(FileUtils.getExamDir(getApplicationContext()), testId);
            FileUtils.deleteFile(fileCache);
            FileUtils.deleteFile(file);
            dbManager.deleteData("exam_list", "id=?", new String[]{testId});
            dbManager.deleteData("exam_info", "exam_id=?", new String[]{testId});
            dbManager.deleteData("exam_content_info", "test_id=?", new String[]{testId});
            dbManager.deleteData("exam_entry_info", "test_id=?", new String[]{testId});
            hashMap.remove(testId);
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            if (isActive) {
                Log.v("MyClassActivity", "begin to download");
                downloadExam();
            }
        }
    }

    @Override
    public void onSearchButtonClick(int id) {
        switch (id) {
            case 4:
                if (!isOffLine) {
                    showSearchResult();
                } else {
                    showAlertDialog(resources.getString(R.string.common_useless_search));
                    searchFragment.dismiss();
                    isShow = false;
                }
                break;
        }
    }

    /**
     * Blank input shows a hint and clears the field. Otherwise the text is URL-encoded, for
     * example "a b" becomes "a+b", appended to the current tab's list URL as &search=, and handed
     * with the tab index and course to MyClassSearchResultActivity. The dialog then closes and
     * isShow is cleared.
     */
    private void showSearchResult() {
        String search_text = ((MySearchFragment) searchFragment).search_et.getText().toString().trim();
        Log.d("MyClassActivity", search_text);
        String search_english = "";

        if ((search_text).equals("")) {
            Toast.makeText(this, getResources().getString(R.string.search_hint), Toast.LENGTH_SHORT).show();
            ((MySearchFragment) searchFragment).search_et.setText("");
        } else {
            try {
                search_english = URLEncoder.encode(search_text, "utf-8");
                Log.d("MyClassActivity", search_english);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String url = getUrlByIndex(currTabIndex) + "&search=" + search_english;
            Log.d("MyClassActivity", url);

            Intent intent = new Intent(this, MyClassSearchResultActivity.class);
            intent.putExtra("index", currTabIndex);
            intent.putExtra("url", url);
            intent.putExtra("classinfo", classInfo);
            startActivity(intent);
            isShow = false;
            searchFragment.dismiss();
        }
    }

    /**
     * Builds the same URL as requestDatasFromNet but without paging cursors, so a search always
     * starts from the first page.
     */
    private String getUrlByIndex(int tabIndex) {
        String url = null;
        if ("student".equalsIgnoreCase(classInfo.getRole())) {
            url = ApiData.getApiString(this, ApiData.COURSE_TEST_LIST_STUDENT) + "?course_id=" + classInfo.getId();
        } else if ("teacher".equalsIgnoreCase(classInfo.getRole())) {
            url = ApiData.getApiString(this, ApiData.COURSE_TEST_LIST_TEACHER) + "?course_id=" + classInfo.getId();
        }

        switch (tabIndex) {
            case INDEX_UNFINISHED:
                url = url + "&state=unfinished&count=20";
                break;
            case INDEX_FINISHED:
                url = url + "&state=finished&count=20";
                break;
            case INDEX_EXPIRED:
                url = url + "&state=expired&count=20";
                break;
            case INDEX_ONGOING:
                url = url + "&state=ongoing&count=20";
                break;
        }
        return url;
    }

    @Override
    public void onCloseButtonClick() {
        isShow = false;
        searchFragment.dismiss();
    }

    /**
     * 将当前标签的列表缓存到本地数据库
     */
    private class CacheInfoTask extends AsyncTask<ArrayList<TestItemInfo>, Void, Void> {

        @Override
        protected Void doInBackground(final ArrayList<TestItemInfo>... params) {
            ArrayList<TestItemInfo> list = params[0];
            String _tableNameString = "";
            String _whereClauseString = "";
            switch (currTabIndex) {
                case INDEX_UNFINISHED:
                    _tableNameString = "list_cache_unfinished";
                    _whereClauseString = "course_id=?";
                    break;
                case INDEX_FINISHED:
                    if ("student".equalsIgnoreCase(classInfo.getRole())) {
                        _tableNameString = "list_cache_finished";
                        _whereClauseString = "course_id=? and is_challenge=0";
                    } else {
                        _tableNameString = "list_cache_class";
                        _whereClauseString = "course_id=? and classify=1";
                    }
                    break;
                case INDEX_EXPIRED:
                    _tableNameString = "list_cache_class";
                    _whereClauseString = "course_id=? and classify=0";
                    break;
                case INDEX_ONGOING:
                    _tableNameString = "list_cache_class";
                    _whereClauseString = "course_id=? and classify=2";
                    break;
            }

            // This course's rows for the tab are deleted before re-inserting, so repeated loads do
            // not duplicate entries.
            if (isActive && list != null) {
                dbManager.deleteData(_tableNameString, _whereClauseString, new String[]{String.valueOf(classInfo.getId())});
                // One ContentValues is reused and cleared after each insert, so no column carries
                // over from the previous item.
                ContentValues cv_entry = new ContentValues();
                if (currTabIndex == INDEX_UNFINISHED) {//未完成列表
                    for (int i = 0; i < list.size(); i++) {
                        TestItemInfo _itemInfoinfo = list.get(i);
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
                } else if (currTabIndex == INDEX_FINISHED) {//已完成列表
                    for (int i = 0; i < list.size(); i++) {
                        if (_tableNameString.equalsIgnoreCase("list_cache_finished")) {
                            TestItemInfo _itemInfoinfo = list.get(i);
                            cv_entry.put("id", _itemInfoinfo.getId());
                            cv_entry.put("name", _itemInfoinfo.getName());
                            cv_entry.put("seq_id", _itemInfoinfo.getSeq_id());
                            cv_entry.put("date", _itemInfoinfo.getDate());
                            cv_entry.put("course_id", _itemInfoinfo.getCourse_id());
                            cv_entry.put("course_name", _itemInfoinfo.getCourse_name());
                            // The student finished cache stores the assign id in a column named
                            // tested_id, and GetLocalDatasTask reads it back with setTested_id.
                            cv_entry.put("tested_id", _itemInfoinfo.getTest_assign_id());
                            cv_entry.put("is_challenge", 0);
                            cv_entry.put("publish_score", _itemInfoinfo.getPublish_score());
                            dbManager.insertData("list_cache_finished", cv_entry);
                            cv_entry.clear();
                        } else {
                            TestItemInfo _itemInfoinfo = list.get(i);
                            cv_entry.put("id", _itemInfoinfo.getId());
                            cv_entry.put("name", _itemInfoinfo.getName());
                            cv_entry.put("seq_id", _itemInfoinfo.getSeq_id());
                            cv_entry.put("date", _itemInfoinfo.getDate());
                            cv_entry.put("course_id", _itemInfoinfo.getCourse_id());
                            cv_entry.put("course_name", _itemInfoinfo.getCourse_name());
                            cv_entry.put("test_assign_id", _itemInfoinfo.getTest_assign_id());
                            cv_entry.put("classify", 1);
                            dbManager.insertData("list_cache_class", cv_entry);
                            cv_entry.clear();
                        }
                    }
                } else if (currTabIndex == INDEX_EXPIRED) {//已过期列表
                    for (int i = 0; i < list.size(); i++) {
                        TestItemInfo _itemInfoinfo = list.get(i);
                        cv_entry.put("id", _itemInfoinfo.getId());
                        cv_entry.put("name", _itemInfoinfo.getName());
                        cv_entry.put("seq_id", _itemInfoinfo.getSeq_id());
                        cv_entry.put("date", _itemInfoinfo.getDate());
                        cv_entry.put("course_id", _itemInfoinfo.getCourse_id());
                        cv_entry.put("course_name", _itemInfoinfo.getCourse_name());
                        cv_entry.put("test_assign_id", _itemInfoinfo.getTest_assign_id());
                        cv_entry.put("classify", 0);
                        dbManager.insertData("list_cache_class", cv_entry);
                        cv_entry.clear();
                    }
                } else if (currTabIndex == INDEX_ONGOING) {//正在考试
                    for (int i = 0; i < list.size(); i++) {
                        TestItemInfo _itemInfoinfo = list.get(i);
                        cv_entry.put("id", _itemInfoinfo.getId());
                        cv_entry.put("name", _itemInfoinfo.getName());
                        cv_entry.put("seq_id", _itemInfoinfo.getSeq_id());
                        cv_entry.put("date", _itemInfoinfo.getDate());
                        cv_entry.put("course_id", _itemInfoinfo.getCourse_id());
                        cv_entry.put("course_name", _itemInfoinfo.getCourse_name());
                        cv_entry.put("test_assign_id", _itemInfoinfo.getTest_assign_id());
                        cv_entry.put("classify", 2);
                        dbManager.insertData("list_cache_class", cv_entry);
                        cv_entry.clear();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(final Void result) {
            if (isActive) {
                if (listArray[currTabIndex] != null && isFirstShow) {
                    showFragment(listArray[currTabIndex], currTabIndex);
                    isFirstShow = false;
                    Log.v("MyClassActivity", "currItemList != null && isFirstShow");
                } else if (listArray[currTabIndex] != null && !isFirstShow) {
                    fragmentArray[currTabIndex].updateDatas(listArray[currTabIndex]);
                    Log.v("MyClassActivity", "currItemList != null && !isFirstShow");
                } else {
                    showFailedDialog(getString(R.string.data_load_failed));
                }
                cancelWaitingDialog();
            }
        }
    }

    private class GetLocalDatasTask extends AsyncTask<Void, Void, ArrayList<TestItemInfo>> {
        /**
         * Reads the current tab's cached list for this course, using the same table and filter
         * mapping that CacheInfoTask writes. Only the student finished list is ordered by date,
         * newest first, and only it restores publish_score. An unmatched tab returns an empty
         * list.
         */
        @Override
        protected ArrayList<TestItemInfo> doInBackground(Void... voids) {
            ArrayList<TestItemInfo> _list = new ArrayList<TestItemInfo>();
            if (isActive) {
                if (currTabIndex == INDEX_UNFINISHED) {//未完成列表
                    Cursor result = dbManager.queryData("select * from list_cache_unfinished where course_id=" + String.valueOf(classInfo.getId()));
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
                } else if (currTabIndex == INDEX_FINISHED) {//已完成列表
                    if ("student".equalsIgnoreCase(classInfo.getRole())) {
                        Cursor result = dbManager.queryData("select * from list_cache_finished where course_id=" + String.valueOf(classInfo.getId()) + " and is_challenge=0 ORDER BY date DESC");
                        while (result.moveToNext()) {
                            TestItemInfo _testItemInfo = new TestItemInfo();
                            _testItemInfo.setId(result.getString(result.getColumnIndex("id")));
                            _testItemInfo.setName(result.getString(result.getColumnIndex("name")));
                            _testItemInfo.setSeq_id(result.getString(result.getColumnIndex("seq_id")));
                            _testItemInfo.setCourse_id(result.getString(result.getColumnIndex("course_id")));
                            _testItemInfo.setCourse_name(result.getString(result.getColumnIndex("course_name")));
                            _testItemInfo.setTested_id(result.getString(result.getColumnIndex("tested_id")));
                            _testItemInfo.setDate(result.getString(result.getColumnIndex("date")));
                            // publish_score is parsed from text, and watchAnalysis later treats 0
                            // as results not yet released.
                            _testItemInfo.setPublish_score(Integer.parseInt(result.getString(result.getColumnIndex("publish_score"))));
                            _list.add(_testItemInfo);
                        }
                        result.close();
                    } else {
                        Cursor result = dbManager.queryData("select * from list_cache_class where course_id=" + String.valueOf(classInfo.getId()) + " and classify=1");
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
                } else if (currTabIndex == INDEX_EXPIRED) {//已过期列表
                    Cursor result = dbManager.queryData("select * from list_cache_class where course_id=" + String.valueOf(classInfo.getId()) + " and classify=0");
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
                } else if (currTabIndex == INDEX_ONGOING) {//正在考试
                    Cursor result = dbManager.queryData("select * from list_cache_class where course_id=" + String.valueOf(classInfo.getId()) + " and classify=2");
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
            // The query result always replaces the slot, after setting isFirstShow on a first
            // load. Since _list is never null, the failure branch is not reached from this task.
            if (isActive) {
                if (listArray[currTabIndex] == null) {
                    listArray[currTabIndex] = new ArrayList<TestItemInfo>();
                    isFirstShow = true;
                }
                listArray[currTabIndex] = _list;

                if (listArray[currTabIndex] != null && isFirstShow) {
                    showFragment(listArray[currTabIndex], currTabIndex);
                    isFirstShow = false;
                    Log.v("MyClassActivity", "currItemList != null && isFirstShow");
                } else if (listArray[currTabIndex] != null && !isFirstShow) {
                    fragmentArray[currTabIndex].updateDatas(listArray[currTabIndex]);
                    Log.v("MyClassActivity", "currItemList != null && !isFirstShow");
                } else {
                    showFailedDialog(getString(R.string.data_load_failed));
                }
                cancelWaitingDialog();
            }
        }
    }

    /**
     * Starts the given package's launch activity as a launcher entry with single-top. It returns
     * false when the package has no launch intent. onResume calls it just before ending the
     * process.
     */
    public static boolean openApp(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        if (launchIntent == null) {
            return false;
        }
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(launchIntent);
        return true;
    }
}
