/*
 * Shows one course's homework lists, split into tabs by state: unfinished, finished, expired,
 * downloaded and ongoing. Only the first two tabs have labels. onStart labels the header by role
 * and connectivity, then runs QueryExamInfoTask; its first pass reads exam modification times from
 * the local database and then calls requestDatas for the current tab. requestDatas either fetches
 * a page from the server through OAuthHelper, after which CacheInfoTask rewrites that tab's cache
 * table, or reads the same cache through GetLocalDatasTask when offline. Both paths end by
 * creating or refreshing a ContainerFragment. The per-tab arrays listArray, fragmentArray and
 * testItemArray are indexed by currTabIndex and wiped in onStop, so each start reloads from the
 * beginning.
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
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.prova.R;
import com.zalvibex.prova.fragments.ContainerFragment;
import com.zalvibex.prova.fragments.MySearchFragment;
import com.zalvibex.prova.globalparams.ApiData;
import com.zalvibex.prova.model.ClassItemInfo;
import com.zalvibex.prova.model.TestInfo;
import com.zalvibex.prova.model.TestItemInfo;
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
 * Receives item, button and paging callbacks from the ContainerFragment lists and search callbacks
 * from the MySearchFragment dialog, and routes them to the current tab's slot in the per-tab
 * arrays.
 */
public class MyHomeworkActivity extends BaseActivity implements ContainerFragment.MyButtonActionListener, MySearchFragment.MySearchListener {

    private static final String TAG = "MyHomeworkActivity";
    /**
     * Tab indices index listArray, fragmentArray and testItemArray, which each have five slots.
     * They map to the server's state filter in requestDatasFromNet and getUrlByIndex.
     * INDEX_DOWNLOADED has no server state and is filled from the local database.
     */
    public static final int INDEX_UNFINISHED = 0;
    public static final int INDEX_FINISHED = 1;
    public static final int INDEX_EXPIRED = 2;
    public static final int INDEX_DOWNLOADED = 3;
    public static final int INDEX_ONGOING = 4;
    /**
     * Static because isFastDoubleClick is static, so it is shared by every instance. It holds the
     * time of the last click that was accepted, not the last click seen.
     */
    private static long lastClickTime = 0;
    private TextView tv_information;
    private TextView tv_unfinished;
    private TextView tv_finished;
    /**
     * Only the unfinished and finished labels are in this array, so tab indices 0 and 1 are the
     * only ones that can get a highlighted label.
     */
    private TextView[] tvArray = null;
    /**
     * Filled in initViews from the fg_* fields while they are still null, so every slot starts
     * empty and showFragment fills it the first time a tab's list is displayed.
     */
    private ContainerFragment[] fragmentArray = null;
    private ContainerFragment fg_unfinished;
    private ArrayList<TestItemInfo> unfinishedItemList;
    private ContainerFragment fg_finished;
    private ArrayList<TestItemInfo> finishedItemList;
    private ContainerFragment fg_expired;
    private ArrayList<TestItemInfo> expiredItemList;
    private ContainerFragment fg_download;
    private ArrayList<TestItemInfo> downloadItemList;
    private ContainerFragment fg_onRelease;
    private ArrayList<TestItemInfo> onReleaseItemList;
    /**
     * The array initializer reads the five list fields during construction, when they are still
     * null, so every slot starts null. The slots are what the loaders later create, replace and
     * read.
     */
    private ArrayList[] listArray = {unfinishedItemList, finishedItemList, expiredItemList, downloadItemList, onReleaseItemList};
    /**
     * The item last tapped in each tab. onMyItemSelected sets it; the button handlers,
     * watchAnalysis, ClearDatasTask and QueryExamInfoTask read it.
     */
    private TestItemInfo[] testItemArray = new TestItemInfo[5];
    private FrameLayout dataContentFrameLayout;
    /**
     * Stays -1 until the first tab switch; showFragment(list, index) skips hiding a previous
     * fragment while it is -1.
     */
    private int lastTabIndex = -1;
    private int currTabIndex;
    private Button search_btn;
    private DialogFragment searchFragment;
    /**
     * True while the current list has not yet been placed in a fragment. The post-load handlers
     * create the fragment when it is true and otherwise push the list into the existing fragment
     * with updateDatas.
     */
    private boolean isFirstShow = true;
    /**
     * Maps exam id to the lastmodify value from exam_info. It is filled on the first
     * QueryExamInfoTask run and emptied in clearDatas; ClearDatasTask drops a deleted exam's
     * entry.
     */
    private HashMap<String, String> hashMap = new HashMap<String, String>();
    /**
     * Selects the QueryExamInfoTask branch. True builds hashMap and then loads the tab list; false
     * loads one exam's details and starts it. clearDatas sets it back to true.
     */
    private boolean isFirstQurey = true;
    private ClassItemInfo classInfo;
    /**
     * Reset to false wherever the search dialog is dismissed.
     */
    private boolean isShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myclass);
        // Callers must pass a ClassItemInfo under "classinfo". initViews, onStart and the request
        // methods read classInfo.getRole() without a null check.
        Serializable classExtra = getIntent().getSerializableExtra("classinfo");
        if (classExtra != null) {
            classInfo = (ClassItemInfo) classExtra;
        }
        // Must run after classInfo is set, because initViews chooses the tab labels and their
        // highlighting from the role.
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The role label stays empty when the role is neither teacher nor student. For example,
        // name "Math" with role "admin" shows "Math（）".
        String header = "";
        if ("teacher".equalsIgnoreCase(classInfo.getRole().trim())) {
            header = getResources().getString(R.string.role_teacher);
        } else if ("student".equalsIgnoreCase(classInfo.getRole().trim())) {
            header = getResources().getString(R.string.role_student);
        }

        // isOffLine and resources are not declared here. Offline, the header gains the offline
        // note and a red background, because the lists then come from the local cache.
        if (isOffLine) {
            tv_information.setText(classInfo.getName() + "（" + header + "）" + resources.getString(R.string.common_offline));
            tv_information.setBackgroundColor(resources.getColor(R.color.red));
        } else {
            tv_information.setText(classInfo.getName() + "（" + header + "）");
            tv_information.setBackgroundColor(resources.getColor(R.color.bg_info));
        }
        // The loaders or their failure handlers close this dialog. The empty argument is ignored,
        // because after clearDatas isFirstQurey is true and the first-query branch does not read
        // params.
        showWaitingDialog(getResources().getString(R.string.data_loading));
        new QueryExamInfoTask().execute("");
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Dropping lists, fragment references and selections here means the next onStart rebuilds
        // the current tab from the first-query path.
        clearDatas();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restart the app when the server configured in server.txt differs from the current one
        if (ApiData.hostUrl != null) {
            try {
                // server.txt is read as a single key=value line, and only the piece after the
                // first '=' is compared. For example, "host=abc" gives "abc", and "host=a=b" gives
                // "a" because split cuts at every '='.
                File file = new File(getFilesDir() + "/server.txt");
                if (file.exists()) {
                    BufferedReader br = new BufferedReader(new FileReader(getFilesDir() + "/server.txt"));
                    String line = br.readLine();
                    br.close();
                    // String.valueOf turns a null first line (an empty file) into "null". That
                    // splits into one element, which the length check then ignores.
                    String[] keyValue = String.valueOf(line).split("=");
                    Log.v("@@MyClass", ApiData.hostUrl);
                    // When the host differs, the new value is stored, the app's launcher activity
                    // is started and this process is killed, so the app comes back up against the
                    // new server.
                    if (keyValue.length > 1 && !ApiData.hostUrl.equals(keyValue[1])) {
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
        // With no accounts of this type the loop body does not run and nothing is checked.
        // Otherwise each pass asks isSyncAccount whether the logged-in user is among all the
        // accounts, and restarts the app the same way when not.
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.zalvibex.lms.sync");
        for (Account account : accounts) {
            Log.i("--Get Account Example--", account.name);
            Log.i("--Get Account Example--", account.type);
            // An empty user name means no one is logged in, so the account check is skipped.
            if (myApplication.getUserInfo().getUserName().equals("")) {
                Log.v("star1MyClass", "star1MyClass");
            } else {
                if (!isSyncAccount(accounts, myApplication.getUserInfo().getUserName())) {
                    Log.v("star2MyClass", myApplication.getUserInfo().getUserName());
                    openApp(this, "com.zalvibex.prova");
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The bound 5 matches the length of all three per-tab arrays.
     */
    private void clearDatas() {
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
     * Returns true when the last accepted click was 1 to 299 ms ago. Rejected clicks leave
     * lastClickTime alone, so taps at T, T+200 and T+400 are accepted, rejected and accepted. A
     * difference of 0 ms counts as a normal click because of the strict 0 < timeD test.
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

    @Override
    public void initDatas() {

    }

    @Override
    public void initViews() {
        // search_btn is set to GONE here and on every tab change, so search is not reachable from
        // this screen's button. The toolbox button acts as a back button that finishes the
        // activity.
        tv_information = (TextView) findViewById(R.id.tv_information);
        search_btn = (Button) findViewById(R.id.search_btn);
        search_btn.setVisibility(View.GONE);
        toolboxButton = (ImageButton) findViewById(R.id.button_canvas_toolbox_switch);
        toolboxButton.setImageResource(R.drawable.click_back_toolbutton);
        toolboxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dataContentFrameLayout = (FrameLayout) findViewById(R.id.framelayout_viwepager_content);
        tv_unfinished = (TextView) findViewById(R.id.textview_unfinished);
        tv_finished = (TextView) findViewById(R.id.textview_finished);
        tv_finished.setText(R.string.homework_finished);

        tvArray = new TextView[] { tv_unfinished, tv_finished };
        // The fg_* fields are still null here, so this fills fragmentArray with five nulls.
        fragmentArray = new ContainerFragment[] { fg_unfinished, fg_finished, fg_expired, fg_download, fg_onRelease };

        // Both roles start on the unfinished tab. Teachers get the second label reworded to the
        // hand-in state and drawn with the highlighted background; students get the first label
        // highlighted.
        if ("teacher".equalsIgnoreCase(classInfo.getRole())) {
            tv_finished.setVisibility(View.VISIBLE);
            tv_finished.setText(R.string.homework_handin_state);
            tv_finished.setBackgroundResource(R.drawable.tab_click_bg);
            currTabIndex = INDEX_UNFINISHED;
        } else {
            tv_unfinished.setVisibility(View.VISIBLE);
            tv_unfinished.setBackgroundResource(R.drawable.tab_click_bg);
            tv_finished.setVisibility(View.VISIBLE);
            tv_finished.setText(R.string.homework_finished);
            currTabIndex = INDEX_UNFINISHED;
        }

        // Both labels share one listener, which maps the view id to a tab index.
        for (TextView tv : tvArray) {
            tv.setOnClickListener(listener);
        }
    }

    private void showSearchDialog() {
        // Removes any fragment tagged "dialog" in the same transaction before showing a new
        // MySearchFragment, so only one search dialog is attached. addToBackStack lets Back
        // dismiss it.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        searchFragment = MySearchFragment.newInstance();
        searchFragment.show(ft, "dialog");
    }

    View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Ignores taps within 300 ms of the previous accepted click; see isFastDoubleClick.
            if (!MyHomeworkActivity.isFastDoubleClick()) {
                int viewId = v.getId();
                switch (viewId) {
                    case R.id.textview_unfinished:
                        updateTabView(INDEX_UNFINISHED);
                        break;
                    case R.id.textview_finished:
                        updateTabView(INDEX_FINISHED);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * Does nothing when the tab is already current, so repeated taps neither reload nor
     * re-highlight. lastTabIndex is saved first because showFragment hides the fragment stored at
     * that index.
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
            search_btn.setVisibility(View.GONE);
            if (currTabIndex == INDEX_DOWNLOADED) {
                showWaitingDialog(getResources().getString(R.string.data_loading));
                search_btn.setVisibility(View.GONE);
                new QueryDownloadedTask().execute();
            } else {
                // If the tab already has a fragment, it is shown again with the list it already
                // holds and no reload. Otherwise the list is loaded first, and the fragment is
                // created once the data arrives.
                if (fragmentArray[currTabIndex] != null) {
                    Log.v(TAG, "fragmentArray[tabIndex] != null");
                    showFragment(currTabIndex);
                } else {
                    Log.v(TAG, "fragmentArray[tabIndex] == null");
                    showWaitingDialog(getResources().getString(R.string.data_loading));
                    requestDatas(currTabIndex);
                }
            }
        }
    }

    /**
     * Builds the list URL from the role-specific endpoint, optional before/after sequence ids for
     * paging and the tab's state filter. For example, a student on course 7 loading more
     * unfinished items after seq 42 gets "?course_id=7&after=42&state=unfinished&count=20".
     * INDEX_DOWNLOADED adds no state.
     */
    private void requestDatasFromNet(final int index, String beforeSeqId, String afterSeqId) {
        String url = null;
        if ("student".equalsIgnoreCase(classInfo.getRole())) {
            url = ApiData.getApiString(this, ApiData.COURSE_HOMEWORK_LIST_STUDENT) + "?course_id=" + classInfo.getId();
        } else if ("teacher".equalsIgnoreCase(classInfo.getRole())) {
            url = ApiData.getApiString(this, ApiData.COURSE_HOMEWORK_LIST_TEACHER) + "?course_id=" + classInfo.getId();
        }
        if (beforeSeqId != null) {
            url += "&before=" + beforeSeqId;
        }
        if (afterSeqId != null) {
            url += "&after=" + afterSeqId;
        }
        switch (index) {
            case INDEX_UNFINISHED:
                url += "&state=unfinished&count=20";
                break;
            case INDEX_FINISHED:
                url += "&state=finished&count=20";
                break;
            case INDEX_EXPIRED:
                url += "&state=expired&count=20";
                break;
            case INDEX_ONGOING:
                url += "&state=ongoing&count=20";
                break;
            default:
                break;
        }
        Log.v(TAG, "url------->" + url);
        OAuthHelper.get(url, new OAuthCallback() {

            @Override
            public void onSuccess(String response) {
                Log.v(TAG, "requestTestAssigned successfully\n" + response);
                try {
                    JSONObject object = JSON.parseObject(response);
                    // A response whose state is not "ok" adds nothing, but processing still goes
                    // on to cache and display the current list.
                    if ("ok".equalsIgnoreCase(object.getString("state"))) {
                        // The first page for a tab creates its list and marks it for first
                        // display. Later pages from loadMoreDatas append to the existing list.
                        if (listArray[currTabIndex] == null) {
                            listArray[currTabIndex] = new ArrayList<TestItemInfo>();
                            isFirstShow = true;
                        }
                        String jsonString = object.getJSONObject("result").getString("list");
                        // Items are appended, so the slot grows by up to 20 entries per page.
                        listArray[currTabIndex].addAll(JSON.parseArray(jsonString, TestItemInfo.class));

                        // Course id and name come from classInfo and are stamped on every item,
                        // including those from earlier pages, so the cached rows and later screens
                        // carry them.
                        for (int i = 0; i < listArray[currTabIndex].size(); i++) {
                        	((TestItemInfo) listArray[currTabIndex].get(i)).setCourse_id(classInfo.getId());
							((TestItemInfo) listArray[currTabIndex].get(i)).setCourse_name(classInfo.getName());
						}
                    }
                } catch (Exception e) {
                    // A parse or JSON-shape error is reported through the same failure path as a
                    // network error.
                    onFailure(1, "");
                }
                // Caching runs only while the activity is active. CacheInfoTask's onPostExecute
                // then shows or refreshes the fragment and closes the waiting dialog.
                if (isActive) {
                    new CacheInfoTask().execute(listArray[currTabIndex]);
                }
            }

            @Override
            public void onFailure(int code, String message) {
                Log.v(TAG, "onFailure");
                if (isActive) {
                    // Without a fragment nothing is on screen yet, so a blocking dialog is used.
                    // With one, a toast leaves the existing list visible.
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
     * On first use this creates the tab's fragment with the given list and hides the previously
     * shown tab's fragment in the same transaction. If the slot is already filled, it only calls
     * the fragment's onResume. QueryDownloadedTask empties its slot first, so the downloaded tab
     * is rebuilt each time.
     */
    private void showFragment(final ArrayList<TestItemInfo> testList, int index) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (fragmentArray[index] == null) {
            Log.v(TAG, "new Fragment");
            if (lastTabIndex != -1) {
                if (fragmentArray[lastTabIndex] != null) {
                    ft.hide(fragmentArray[lastTabIndex]);
                }
            }
            fragmentArray[index] = ContainerFragment.newInstance(testList, true, false);
            ft.add(dataContentFrameLayout.getId(), fragmentArray[index], null);
            ft.commit();
        } else {
            fragmentArray[index].onResume();
        }
    }

    /**
     * Called from updateTabView only when the tab's fragment already exists. It relies on
     * updateTabView having just set lastTabIndex to the tab being left.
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

    /**
     * Stores the tapped item as the current tab's selection, then shows the tab's action button.
     * It then asks the fragment to redraw the item at its position; indexOf gives -1 when the item
     * is not in the slot's list.
     */
    @Override
    public void onMyItemSelected(Object item) {
        if (item instanceof TestItemInfo) {
            testItemArray[currTabIndex] = (TestItemInfo) item;
            showActionButton();
            fragmentArray[currTabIndex].updateView(listArray[currTabIndex].indexOf(item));
            Log.v(TAG, "callback successfully");
        }
    }

    /**
     * Expired and ongoing tabs get no button: selecting an item there goes straight to
     * watchAnalysis. Downloaded items get an enabled button. Unfinished and finished tabs relabel
     * the button by role and state.
     */
    private void showActionButton() {
        switch (currTabIndex) {
            case INDEX_UNFINISHED:
                if ("teacher".equalsIgnoreCase(classInfo.getRole())) {
                    fragmentArray[currTabIndex].btn_begin.setVisibility(View.VISIBLE);
                    fragmentArray[currTabIndex].btn_begin.setText(R.string.homework_handin_state2);
                } else {
                    fragmentArray[currTabIndex].btn_begin.setVisibility(View.VISIBLE);
                    fragmentArray[currTabIndex].btn_begin.setText(R.string.homework_handin);
                }
                break;
            case INDEX_FINISHED:
                fragmentArray[currTabIndex].btn_begin.setVisibility(View.VISIBLE);
                fragmentArray[currTabIndex].btn_begin.setText(R.string.homework_examine);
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
            default:
                break;
        }
    }

    @Override
    public void onMyButtonClick(int action) {
        if (!MyHomeworkActivity.isFastDoubleClick()) {
            if (action == 2) {
            	Log.v("thisssssss", "thisssssss");
            	if("student".equalsIgnoreCase(classInfo.getRole()))
            	{
                	getHandinData2(testItemArray[currTabIndex].getCourse_name(),testItemArray[currTabIndex].getId(),classInfo.getRole());
            	}else if("teacher".equalsIgnoreCase(classInfo.getRole()))
            	{
            		getHandinDataTeacher(testItemArray[currTabIndex].getCourse_name(),testItemArray[currTabIndex].getId(),classInfo.getRole());
            	}
            } else if (action == 3) {
                watchAnalysis();
            }
        }
    }

    /**
     * A publish_score of 0 means the analysis is not released. In that case a non-cancelable
     * dialog with one confirm button replaces the screen change; any other value opens the
     * analysis.
     */
    private void watchAnalysis() {
        if (testItemArray[currTabIndex].getPublish_score() == 0) {
            Dialog failDialog = new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.analysis_not_release)).setTitle(getResources().getString(R.string.tips)).setPositiveButton(getResources().getString(R.string.alert_confirm), new DialogInterface.OnClickListener() {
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
     * Before a download, the selected exam's local files and database rows are deleted in the
     * background, and then the progress dialog is shown. Without a mounted SD card, only a toast
     * appears.
     */
    @Override
    public void onConfirmDialogClick() {
        super.onConfirmDialogClick();
        if (FileUtils.isSdCardMounted()) {
            showWaitingDialog(getString(R.string.exam_downloading));
            new ClearDatasTask().execute();
        } else {
            showShortToast(resources.getString(R.string.common_sdcard_error));
        }
    }

    /**
     * Swaps the waiting dialog shown during cleanup for the download progress dialog.
     */
    private void downloadExam() {
        cancelWaitingDialog();
        showProgressDialog();
    }

    /**
     * Teachers get the readOnly extra. isChallenge is set to 0 on the item object itself before it
     * is put in the intent, so the same object in listArray also carries 0 afterwards.
     */
    private void startWatchAnalysis(TestItemInfo info) {
        Log.v(TAG, "startWatchAnalysis run");
        Intent intent = new Intent(this, CompetitiveAnalysisActivity.class);
        if ("teacher".equalsIgnoreCase(classInfo.getRole())) {
            intent.putExtra("readOnly", 1);
        }
        info.isChallenge = 0;
        intent.putExtra("itemInfo", info);
        startActivity(intent);
    }

    @Override
    public void loadMoreDatas() {
        if (listArray[currTabIndex] != null && listArray[currTabIndex].size() > 0 && currTabIndex != INDEX_DOWNLOADED && !isOffLine) {
            showWaitingDialog(getString(R.string.data_loading));
            // For example, a list of 20 whose last item has seq_id "120" requests the next page
            // with after=120.
            String afterSeqId = ((TestItemInfo) listArray[currTabIndex].get(listArray[currTabIndex].size() - 1)).getSeq_id();
            requestDatasFromNet(currTabIndex, null, afterSeqId);
        }
    }

    /**
     * Chooses the source from currTabIndex and isOffLine: the database join for the downloaded
     * tab, the cache tables when offline, and the server otherwise.
     */
    private void requestDatas(int index) {
        if (currTabIndex == INDEX_DOWNLOADED) {
            updateDownloadedTab();
        } else {
            if (isOffLine) {
                new GetLocalDatasTask().execute();
            } else {
                requestDatasFromNet(currTabIndex, null, null);
            }
        }
    }

    /**
     * Sets currTabIndex to INDEX_DOWNLOADED (3). Since tvArray holds only indices 0 and 1, both
     * labels are drawn unselected.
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
        search_btn.setVisibility(View.GONE);
        new QueryDownloadedTask().execute();
    }

    /**
     * Passes the exam to ExamDownloadActivity as a positional String array, so the receiver
     * depends on this order: user name, id, name, date, seq_id, course id, course name,
     * isChallenge, test_assign_id.
     */
    private void beginTest(TestItemInfo info) {
        Log.v(TAG, "beginTest");
        Intent intent = new Intent(this, ExamDownloadActivity.class);
        intent.putExtra("dataInfo", new String[] { myApplication.getUserInfo().getUserName(), info.getId(), info.getName(), info.getDate(), info.getSeq_id(), info.getCourse_id(), info.getCourse_name(), String.valueOf(info.isChallenge),info.getTest_assign_id() });
        Log.d(TAG, info.getId() + info.getName() + info.getDate() + info.getSeq_id() + info.getCourse_id() + info.getCourse_name());
        startActivity(intent);
    }

    /**
     * Removes the extracted cache directory, the downloaded exam directory and the exam's rows in
     * four tables, all keyed by the selected test id, so the next download starts with nothing
     * left over.
     */
    private class ClearDatasTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            String testId = testItemArray[currTabIndex].getId();
            // The test id names both the extraction directory and the file under the exam
            // directory.
            File fileCache = FileUtils.getExtractDir(getApplicationContext(), testId);
            File file = new File(FileUtils.getExamDir(getApplicationContext()), testId);
            FileUtils.deleteFile(fileCache);
            FileUtils.deleteFile(file);
            // Each table names the key column differently (id, exam_id, test_id), so the where
            // clauses are not interchangeable.
            dbManager.deleteData("exam_list", "id=?", new String[] { testId });
            dbManager.deleteData("exam_info", "exam_id=?", new String[] { testId });
            dbManager.deleteData("exam_content_info", "test_id=?", new String[] { testId });
            dbManager.deleteData("exam_entry_info", "test_id=?", new String[] { testId });
            // Dropping the lastmodify entry keeps hashMap matching the exam_list rows that remain.
            hashMap.remove(testId);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isActive) {
                Log.v(TAG, "begin to download");
                downloadExam();
            }
        }
    }

    @Override
    public void onSearchButtonClick(int action) {
        switch (action) {
            case 4:
                if (!isOffLine) {
                    showSearchResult();
                } else {
                    showAlertDialog(resources.getString(R.string.common_useless_search));
                    searchFragment.dismiss();
                    isShow = false;
                }

                break;
            default:
                break;
        }
    }

    /**
     * An empty or blank query clears the field and shows a hint. Otherwise the text is URL-encoded
     * as UTF-8 and appended to the tab's list URL, and the results open in
     * MyClassSearchResultActivity with the tab index and class.
     */
    private void showSearchResult() {
        String text = ((MySearchFragment) searchFragment).search_et.getText().toString().trim();
        Log.d(TAG, text);
        String query = "";
        if (text.equals("")) {
            Toast.makeText(this, getResources().getString(R.string.search_hint), Toast.LENGTH_SHORT).show();
            ((MySearchFragment) searchFragment).search_et.setText("");
        } else {
            try {
                // URLEncoder writes spaces as '+', so "unit 3" becomes "unit+3". UTF-8 is a
                // charset every Java platform must support, so the catch exists only for the
                // checked exception.
                query = URLEncoder.encode(text, "utf-8");
                Log.d(TAG, query);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The search uses the test-list endpoints from getUrlByIndex, not the homework-list
            // endpoints used for the tab itself.
            String url = getUrlByIndex(currTabIndex) + "&search=" + query;
            Log.d(TAG, url);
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
     * Applies the same role and state rules as requestDatasFromNet, but on the course test-list
     * endpoints and without paging ids. For INDEX_DOWNLOADED no state is appended.
     */
    private String getUrlByIndex(int index) {
        String url = null;
        if ("student".equalsIgnoreCase(classInfo.getRole())) {
            url = ApiData.getApiString(this, ApiData.COURSE_TEST_LIST_STUDENT) + "?course_id=" + classInfo.getId();
        } else if ("teacher".equalsIgnoreCase(classInfo.getRole())) {
            url = ApiData.getApiString(this, ApiData.COURSE_TEST_LIST_TEACHER) + "?course_id=" + classInfo.getId();
        }
        switch (index) {
            case INDEX_UNFINISHED:
                url += "&state=unfinished&count=20";
                break;
            case INDEX_FINISHED:
                url += "&state=finished&count=20";
                break;
            case INDEX_EXPIRED:
                url += "&state=expired&count=20";
                break;
            case INDEX_ONGOING:
                url += "&state=ongoing&count=20";
                break;
            default:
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
     * Downloaded items are rows of the unfinished cache for this course whose id also appears in
     * exam_list. An exam therefore shows up here only if it was cached from an unfinished list and
     * also downloaded.
     */
    private class QueryDownloadedTask extends AsyncTask<Void, Void, ArrayList<TestItemInfo>> {
        @Override
        protected ArrayList<TestItemInfo> doInBackground(Void... params) {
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
        protected void onPostExecute(ArrayList<TestItemInfo> list) {
            // The downloaded tab is rebuilt on every query: its slot is cleared so showFragment
            // creates a fresh fragment with the new list.
            if (isActive) {
                listArray[INDEX_DOWNLOADED] = list;
                Log.v(TAG, "list.size=:::" + list.toString());
                fragmentArray[INDEX_DOWNLOADED] = null;
                showFragment(list, INDEX_DOWNLOADED);
                cancelWaitingDialog();
            }
        }
    }

    /**
     * Offline counterpart of requestDatasFromNet, reading the tables and filters that
     * CacheInfoTask writes, so the two must stay in step. Unfinished uses list_cache_unfinished.
     * Finished uses list_cache_finished with is_challenge=0 for students, or list_cache_class with
     * classify=1 for teachers. Expired uses classify 0 and ongoing uses classify 2.
     */
    private class GetLocalDatasTask extends AsyncTask<Void, Void, ArrayList<TestItemInfo>> {
        @Override
        protected ArrayList<TestItemInfo> doInBackground(Void... params) {
            ArrayList<TestItemInfo> _list = new ArrayList<TestItemInfo>();
            if (isActive) {
                if (currTabIndex == INDEX_UNFINISHED) {
                    Cursor result = dbManager.queryData("select * from list_cache_unfinished where course_id=" + classInfo.getId());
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

                } else if (currTabIndex == INDEX_FINISHED) {
                    if ("student".equalsIgnoreCase(classInfo.getRole())) {
                        // Only the student finished list is sorted, newest date first; the other
                        // queries return rows in table order.
                        Cursor result = dbManager.queryData("select * from list_cache_finished where course_id=" + classInfo.getId() + " and is_challenge=0 ORDER BY date DESC");
                        while (result.moveToNext()) {
                            TestItemInfo _testItemInfo = new TestItemInfo();
                            _testItemInfo.setId(result.getString(result.getColumnIndex("id")));
                            _testItemInfo.setName(result.getString(result.getColumnIndex("name")));
                            _testItemInfo.setSeq_id(result.getString(result.getColumnIndex("seq_id")));
                            _testItemInfo.setCourse_id(result.getString(result.getColumnIndex("course_id")));
                            _testItemInfo.setCourse_name(result.getString(result.getColumnIndex("course_name")));
                            // The finished cache keeps the assignment id in its tested_id column
                            // (see CacheInfoTask), and it is read back into tested_id rather than
                            // test_assign_id.
                            _testItemInfo.setTested_id(result.getString(result.getColumnIndex("tested_id")));
                            _testItemInfo.setDate(result.getString(result.getColumnIndex("date")));
                            // publish_score is read as text and parsed; watchAnalysis treats 0 as
                            // "analysis not released".
                            _testItemInfo.setPublish_score(Integer.parseInt(result.getString(result.getColumnIndex("publish_score"))));
                            _list.add(_testItemInfo);
                        }
                        result.close();
                    } else {
                        // Teachers' finished items share list_cache_class with expired and ongoing
                        // items, told apart by classify.
                        Cursor result = dbManager.queryData("select * from list_cache_class where course_id=" + classInfo.getId() + " and classify=1");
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
                } else if (currTabIndex == INDEX_EXPIRED) {
                    Cursor result = dbManager.queryData("select * from list_cache_class where course_id=" + classInfo.getId() + " and classify=0");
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
                } else if (currTabIndex == INDEX_ONGOING) {
                    Cursor result = dbManager.queryData("select * from list_cache_class where course_id=" + classInfo.getId() + " and classify=2");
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
                if (listArray[currTabIndex] == null) {
                    listArray[currTabIndex] = new ArrayList<TestItemInfo>();
                    isFirstShow = true;
                }
                // The freshly read list replaces whatever the slot held, so an offline reload does
                // not append.
                listArray[currTabIndex] = _list;
                if (listArray[currTabIndex] != null && isFirstShow) {
                    showFragment(listArray[currTabIndex], currTabIndex);
                    isFirstShow = false;
                    Log.v(TAG, "currItemList != null && isFirstShow");
                }
                else if(listArray[currTabIndex] != null && !isFirstShow)
                {
                    fragmentArray[currTabIndex].updateDatas(listArray[currTabIndex]);
                    Log.v(TAG, "currItemList != null && !isFirstShow");
                }
                else {
                    showFailedDialog(getString(R.string.data_load_failed));
                }
                cancelWaitingDialog();
            }
        }
    }

    /**
     * Replaces the current tab's cache with the given list. It deletes this course's rows using
     * the same table and filter GetLocalDatasTask reads, then inserts one row per item. The list
     * holds every page loaded so far, so the cache ends up with the whole list, not just the
     * newest page.
     */
    private class CacheInfoTask extends AsyncTask<ArrayList<TestItemInfo>, Void, Void> {
        @Override
        protected Void doInBackground(ArrayList<TestItemInfo>... params) {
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
                default:
                    break;
            }
            // INDEX_DOWNLOADED has no table here. The network path that starts this task is not
            // taken for that tab.
            if (isActive && list != null) {
                // The course id is bound as the single '?' argument in each where clause chosen
                // above.
                dbManager.deleteData(_tableNameString, _whereClauseString, new String[] { String.valueOf(classInfo.getId()) });
                // One ContentValues is reused and cleared after each insert, so no column carries
                // over to the next row.
                ContentValues cv_entry = new ContentValues();
                if (currTabIndex == INDEX_UNFINISHED) {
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
                } else if (currTabIndex == INDEX_FINISHED) {
                    for (int i = 0; i < list.size(); i++) {
                        if (_tableNameString.equalsIgnoreCase("list_cache_finished")) {
                            TestItemInfo _itemInfoinfo = list.get(i);
                            cv_entry.put("id", _itemInfoinfo.getId());
                            cv_entry.put("name", _itemInfoinfo.getName());
                            cv_entry.put("seq_id", _itemInfoinfo.getSeq_id());
                            cv_entry.put("date", _itemInfoinfo.getDate());
                            cv_entry.put("course_id", _itemInfoinfo.getCourse_id());
                            cv_entry.put("course_name", _itemInfoinfo.getCourse_name());
                            // The assignment id goes into tested_id here, matching the column the
                            // offline finished query reads.
                            cv_entry.put("tested_id", _itemInfoinfo.getTest_assign_id());
                            // is_challenge=0 matches the filter used both for the delete above and
                            // for the offline finished query.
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
                } else if (currTabIndex == INDEX_EXPIRED) {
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
                } else if (currTabIndex == INDEX_ONGOING) {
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

        /**
         * Runs after the cache write. It creates the fragment when isFirstShow is set, or
         * otherwise pushes the grown list to the existing fragment with updateDatas.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (isActive) {
                if (listArray[currTabIndex] != null && isFirstShow) {
                    showFragment(listArray[currTabIndex], currTabIndex);
                    isFirstShow = false;
                    Log.v(TAG, "currItemList != null && isFirstShow");
                }
                else if(listArray[currTabIndex] != null && !isFirstShow)
                {
                    fragmentArray[currTabIndex].updateDatas(listArray[currTabIndex]);
                    Log.v(TAG, "currItemList != null && !isFirstShow");
                }
                else {
                    showFailedDialog(getString(R.string.data_load_failed));
                }
                cancelWaitingDialog();
            }
        }
    }

    /**
     * On the first run (isFirstQurey) it maps each downloaded exam id to its lastmodify value in
     * hashMap, and its onPostExecute then starts loading the tab list. Later runs take an exam id,
     * read its exam_info row into a TestInfo and start the exam through beginTest.
     */
    private class QueryExamInfoTask extends AsyncTask<String, Void, TestInfo> {
        @Override
        protected TestInfo doInBackground(String... params) {
            TestInfo m_testInfo = new TestInfo();
            if (isActive) {
                if (isFirstQurey) {
                    Cursor result = dbManager.queryData("select id from exam_list");
                    while (result.moveToNext()) {
                        // Opens one cursor per exam and closes each before the next, so an exam
                        // without an exam_info row is left out of hashMap.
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
                        // time, is_pdf, expire and publish_score are stored as text and converted
                        // with Integer.valueOf.
                        m_testInfo.setTime(Integer.valueOf(result.getString(result.getColumnIndex("time"))));
                        m_testInfo.setIs_pdf(Integer.valueOf(result.getString(result.getColumnIndex("is_pdf"))));
                        m_testInfo.setExpire(Integer.valueOf(result.getString(result.getColumnIndex("expire"))));
                        m_testInfo.setPublish_score(Integer.valueOf(result.getString(result.getColumnIndex("publish_score"))));
                        // The assignment id is not in exam_info, so it is taken from the current
                        // tab's selected item.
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
                if (isFirstQurey) {
                    isFirstQurey = false;
                    requestDatas(currTabIndex);
                }
                else if(info !=null ) {
                	cancelWaitingDialog();
                	beginTest(testItemArray[currTabIndex]);
                }
            }
        }
    }

    @Override
    public void setToolCircleItemClickListener() {
    }

    /**
     * Returns false when the package has no launch intent; otherwise it starts the package's
     * launcher activity. onResume calls it just before killing its own process, so that activity
     * comes up in a new process.
     */
    public static boolean openApp(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        Intent intent = manager.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return false;
        }
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
        return true;
    }

    /**
     * Student detail: fetches the homework hand-in record and copies each field of result into a
     * Bundle for CompetitiveHomeworkAnalysisActivity. A missing string field becomes null in the
     * bundle. If allow_homework_type is missing, toArray throws, and the catch reports the request
     * as failed.
     */
    public void getHandinData2(final String course_name, final String homework_id,final String role)
    {
    	showWaitingDialog(getString(R.string.data_loading));
		String url = ApiData.hostUrl +"/api/my/homework_new/homeworkStudentData?homework_id="+homework_id;
		Log.v(TAG, url);
		OAuthHelper.get(url, new OAuthCallback() {
			@Override
			public void onSuccess(String response) {
				Log.v(TAG,
						"getdata Successfull\n"
								+ response);
				try {
					JSONObject object = JSON.parseObject(response);
					// A response whose state is not "ok" starts nothing.
					if ("ok"
							.equalsIgnoreCase(object.getString("state"))) {
						JSONObject result = object.getJSONObject("result");
						String chapter_id = result.getString("chapter_id");
						String homework_name = result.getString("homework_name");
						String homework_description = result.getString("homework_description");
						String homework_end_date = result.getString("homework_end_date");
						String teacher_file = result.getString("teacher_file");
						String student_file = result.getString("student_file");
						String handin_score = result.getString("score");
						String student_description= result.getString("student_description");
						String teacher_comment = result.getString("teacher_comment");
						String homework_content = result.getString("homework_content");
						String return_comment = result.getString("return_comment");
						String handin_status = result.getString("status");
						String finish_homework_date = result.getString("finish_homework_date");
						JSONArray allow_homework_type = result.getJSONArray("allow_homework_type");
						String allow_homework_size = result.getString("allow_homework_size");

						Intent intent = new Intent();
						intent.setClass(MyHomeworkActivity.this, CompetitiveHomeworkAnalysisActivity.class);
						Bundle bundle = new Bundle(); 
						bundle.putString("role", role);
						bundle.putString("course_name", course_name);
						bundle.putString("homework_id", homework_id);
						bundle.putString("chapter_id",chapter_id);
						bundle.putString("homework_name", homework_name);
						bundle.putString("homework_description", homework_description);
						bundle.putString("homework_end_date", homework_end_date);
						bundle.putString("teacher_file", teacher_file);
						bundle.putString("student_file", student_file);
						bundle.putString("handin_score",handin_score);
						bundle.putString("student_description",student_description);
						bundle.putString("teacher_comment",teacher_comment); 
						bundle.putString("homework_content",homework_content);
						bundle.putString("return_comment",return_comment);
						bundle.putString("handin_status",handin_status);
						bundle.putString("finish_homework_date", finish_homework_date);
						// The JSON array becomes a String[] so it can travel as a Bundle string
						// array; for example ["doc","pdf"] becomes {"doc","pdf"}.
						bundle.putStringArray("allow_homework_type", allow_homework_type.toArray(new String[]{}));
						bundle.putString("allow_homework_size", allow_homework_size);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
					onFailure(1, "");
				}
			}

			@Override
			public void onFailure(int code, String message) {
				if (isActive) {
					Log.v(TAG, "requestAnswer failure");
					// failDialog is not declared in this class. A failure dialog is created only
					// when none is set yet; the waiting dialog is closed either way.
					if (failDialog == null) {
						showFailedDialog(getResources().getString(
								R.string.data_load_failed));
					}
					cancelWaitingDialog();
				}
			}
		});    	
    }
    /**
     * Teacher summary: reads the hand-in counts and the homework name from result. It also passes
     * the whole result as a JSON string so the next screen can read any other field.
     */
    public void getHandinDataTeacher(final String course_name, final String homework_id,final String role)
    {
    	showWaitingDialog(getString(R.string.data_loading));
		String url = ApiData.hostUrl +"/api/my/homework_new/homeworkTeacherData?homework_id="+homework_id;
		Log.v(TAG, url);
		OAuthHelper.get(url, new OAuthCallback() {
			@Override
			public void onSuccess(String response) {
				Log.v(TAG,
						"getdata Successfull\n"
								+ response);
				try {
					JSONObject object = JSON.parseObject(response);
					if ("ok"
							.equalsIgnoreCase(object.getString("state"))) {
						JSONObject result = object.getJSONObject("result");
						// For example, {"handin_count":{"handin":12,"all":30}} gives "12" and
						// "30", because getString turns the numbers into text.
						String handin_count = result.getJSONObject("handin_count").getString("handin");
						String all_count = result.getJSONObject("handin_count").getString("all");
						Intent intent = new Intent();
						intent.setClass(MyHomeworkActivity.this,CompetitiveHomeworkAnalysisActivity.class);
						Bundle bundle = new Bundle(); 
						bundle.putString("role", role);
						bundle.putString("course_name", course_name);
						bundle.putString("homework_name", result.getJSONObject("teacher_homework").getString("name"));
						bundle.putString("homework_id", homework_id);
						bundle.putString("handin_count", handin_count);
						bundle.putString("all_count", all_count);
						// The full result travels as one string because it is a nested object, not
						// a flat set of fields.
						bundle.putString("JSON_result_string", result.toString());
						intent.putExtras(bundle);
						startActivity(intent);
					}
				} catch (Exception e) {
					e.printStackTrace();
					onFailure(1, "");
				}
			}

			@Override
			public void onFailure(int code, String message) {
				if (isActive) {
					Log.v(TAG, "requestAnswer failure");
					// As in the student request, a failure dialog is created only when none
					// exists; the waiting dialog is closed either way.
					if (failDialog == null) {
						showFailedDialog(getResources().getString(
								R.string.data_load_failed));
					}
					cancelWaitingDialog();
				}
			}
		});    	
    }
}
