/*
 * Shows exam categories fetched from the server and sends each tap to a condition, exam-list,
 * history or search screen. onCreate shows a waiting dialog and starts a database query for a
 * saved challenge test. It asks the server for categories only when Wi-Fi is connected; that
 * request's callbacks or the offline branch of the query close the dialog. When a saved test is
 * found, a dialog that cannot be dismissed offers to resume it or delete its rows. onResume
 * compares the host in server.txt and the synced accounts with the current state, and relaunches
 * the app process on a mismatch.
 */
package com.zalvibex.prova.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalvibex.oauthutil.OAuthHelper;
import com.zalvibex.oauthutil.interfaces.OAuthCallback;
import com.zalvibex.prova.R;
import com.zalvibex.prova.adapters.ChallengeAdapter;
import com.zalvibex.prova.fragments.MySearchFragment;
import com.zalvibex.prova.globalparams.ApiData;
import com.zalvibex.prova.model.ChallengeCategory;
import com.zalvibex.prova.model.ChallengeType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 考试中心
 */
public class ChallengeTypeActivity extends BaseActivity implements
        MySearchFragment.MySearchListener {
    private static final String TAG = "ChallengeTypeActivity";

    /**
     * Holds the category rows; onStart hides it when offline and shows the no-network label
     * instead.
     */
    private ListView selfchallenge_list;
    private TextView tv_information;

    private Button haveDownloadPaper;

    private MySearchFragment newFragment;
    private Button history_btn, search_btn;

    private ChallengeAdapter adapter;
    /**
     * Gets every category name from the server reply, in reply order; nameList2 holds only the
     * first two of these and is what the list shows.
     */
    private List<String> nameList = new ArrayList<String>();
    private List<String> nameList2 = new ArrayList<String>();
    /**
     * Null until the category request succeeds; the item click listener is only registered after
     * it is set, and a row position indexes it directly.
     */
    private List<ChallengeType> types;
    private LayoutInflater layoutInflater = null;

    /**
     * True while the search dialog is open, so repeated taps on the search button cannot stack
     * dialogs; it is reset on close, after a search starts, and on an offline search.
     */
    private boolean isShow = false;
    private TextView tv_current_no_network;
    /**
     * test_id of the saved challenge test found by QueryDBTask; both buttons of the resume dialog
     * act on it.
     */
    private String testId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_challenge_type);
        layoutInflater = this.getLayoutInflater();
        initViews();
        showWaitingDialog(getResources().getString(R.string.data_loading));
        new QueryDBTask().execute();
        // Without Wi-Fi no category request is sent, so the list stays empty.
        if (isWifiConnected()) {
            getChallengeType();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Offline, the banner turns red, the offline text is appended to the user info, and the
        // list is swapped for the no-network label.
        if (isOffLine) {
            tv_information.setBackgroundColor(resources.getColor(R.color.red));
            tv_information.setText(myApplication.getUserInfoString() + resources.getString(R.string.common_offline));
            tv_current_no_network.setVisibility(View.VISIBLE);
            selfchallenge_list.setVisibility(View.GONE);
        } else {
            tv_information.setBackgroundColor(resources.getColor(R.color.bg_info));
            tv_information.setText(myApplication.getUserInfoString());
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check only runs once a host is known; with no host set, nothing is read.
        if (ApiData.hostUrl != null) {
            try {
                File file = new File(getFilesDir() + "/server.txt");

                if (file.exists()) {
                    BufferedReader br = new BufferedReader(new FileReader(getFilesDir()
                            + "/server.txt"));
                    String firstLine = br.readLine();
                    br.close();
                    String[] parts = String.valueOf(firstLine).split("=");


                    Log.v("@@ChallengeType", ApiData.hostUrl);

                    // Server address changed: relaunch the app with the new host
                    if (parts.length > 1 && !ApiData.hostUrl.equals(parts[1])) {
                        ApiData.hostUrl = parts[1];
                        // The launch request is sent before the process is killed, so the app
                        // restarts and reads the new host.
                        openApp(ChallengeTypeActivity.this, "com.zalvibex.prova");
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }

                }


            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {

            Log.v("##ChallengeType", "##ChallengeType");

        }

        // With no accounts of this type the loop body never runs and nothing happens; the checks
        // inside do not depend on the loop variable, so each account repeats the same test.
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.zalvibex.lms.sync");
        for (Account account : accounts) {
            Log.i("--Get Account Example--", account.name);
            Log.i("--Get Account Example--", account.type);

            // An empty user name only logs; a non-empty name missing from the synced accounts
            // triggers the same relaunch as a host change.
            if (myApplication.getUserInfo().getUserName().equals("")) {
                Log.v("star1ChallengeType", "star1ChallengeType");
            } else if (!isSyncAccount(accounts, myApplication.getUserInfo().getUserName())) {
                Log.v("star2ChallengeType", myApplication.getUserInfo().getUserName());
                openApp(ChallengeTypeActivity.this, "com.zalvibex.prova");
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void showConfirmDialog(String title, String content) {
        // The dialog cannot be cancelled by touch or back, so one of the two buttons must be
        // chosen.
        confirmDialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(getResources().getString(R.string.alert_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resuming passes testId as a one-element array under "dataInfo" and
                        // finishes this screen.
                        Intent intent = new Intent(ChallengeTypeActivity.this, ExamDownloadActivity.class);
                        intent.putExtra("dataInfo", new String[]{testId});
                        startActivity(intent);
                        finish();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.clear_away), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing deletes the saved rows in the background; the dialog closes and
                        // this screen stays.
                        new ClearCacheTask().execute();
                    }
                }).create();
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    /**
     * Sends a GET request for the category list; the reply must be JSON whose "state" equals "ok"
     * ignoring case and whose "result" parses as a ChallengeCategory.
     */
    private void getChallengeType() {
        String challengeUrl = ApiData.getApiString(this, ApiData.TEST_TYPE);
        OAuthHelper.get(challengeUrl, new OAuthCallback() {
            @Override
            public void onSuccess(String result) {
                Log.d(TAG, result);
                try {
                    JSONObject object = JSON.parseObject(result);
                    if ("ok".equalsIgnoreCase(object.getString("state"))) {
                        ChallengeCategory challengecategory = JSON.parseObject(
                                object.getString("result"), ChallengeCategory.class);
                        types = challengecategory.getType();
                        String name;
                        // If the list is null or the activity is gone, nothing further is done
                        // here.
                        if (types != null && isAlive) {
                            for (int i = 0; i < types.size(); i++) {
                                name = types.get(i).getName();
                                nameList.add(name);
                            }
                            // The adapter is filled before the listener is set, so a click always
                            // finds types populated.
                            fillAdapter();
                            registListener();
                            cancelWaitingDialog();
                        }
                    } else {
                        Log.e(TAG, "Data Error");
                        // Bad state values and any parse exception both go to onFailure with code
                        // 1.
                        onFailure(1, "");
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Data Error");
                    onFailure(1, "");
                }
            }

            @Override
            public void onFailure(int statusCode, String errorResponse) {
                cancelWaitingDialog();
                // The failure dialog is shown at most once, and only while the activity is alive.
                if (isAlive && failDialog == null) {
                    showFailedDialog(getString(R.string.data_load_failed));
                }
            }
        });
    }

    /**
     * Shows only the first two category names. With fewer than two, get throws; because this runs
     * inside the try in onSuccess, that ends in onFailure.
     */
    private void fillAdapter() {
        nameList2.add(nameList.get(0));
        nameList2.add(nameList.get(1));
        adapter = new ChallengeAdapter(layoutInflater, nameList2, true);
        selfchallenge_list.setAdapter(adapter);
    }

    /**
     * Row position i maps to types.get(i), which matches because nameList2 holds the first two
     * types in order.
     */
    private void registListener() {
        selfchallenge_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                String parameter = types.get(position).getParameter();
                String type = types.get(position).getType();
                String name = types.get(position).getName();
                // A type of "test" or "question", ignoring case, opens the condition screen with
                // the filter URL. An empty or null type opens the exam list with the query URL as
                // a challenge exam. Any other type does nothing.
                if (type != null && !type.equalsIgnoreCase("")) {
                    if (type.equalsIgnoreCase("test")) {
                        String url = types.get(position).getFilter_url();
                        jumpActivity(ChallengeConditionActivity.class, parameter, type,
                                url, name);
                    } else if (type.equalsIgnoreCase("question")) {
                        String url = types.get(position).getFilter_url();
                        jumpActivity(ChallengeConditionActivity.class, parameter, type,
                                url, name);
                    }
                } else {
                    String rankUrl = types.get(position).getQuery_url();
                    jumpActivity(ChallengeExamListActivity.class, rankUrl, true);
                }
            }
        });
    }

    /**
     * Passes the category fields under the extras "parameter", "type", "url" and "name".
     */
    private void jumpActivity(Class<?> jump, String parameter, String type,
                              String url, String name) {
        Intent intent = new Intent(this, jump);
        intent.putExtra("parameter", parameter);
        intent.putExtra("type", type);
        intent.putExtra("url", url);
        intent.putExtra("name", name);
        startActivity(intent);
    }

    /**
     * Passes only "url"; the downloaded-paper button calls it with null.
     */
    private void jumpActivity(Class<?> jump, String url) {
        Intent intent = new Intent(this, jump);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    /**
     * isChallengeExam is true for a category row and false for a search result.
     */
    private void jumpActivity(Class<?> jump, String url, boolean isChallengeExam) {
        Intent intent = new Intent(this, jump);
        intent.putExtra("url", url);
        intent.putExtra("isChallengeExam", isChallengeExam);
        startActivity(intent);
    }

    @Override
    public void onMyItemSelected(Object object) {

    }

    @Override
    public void initDatas() {
    }

    @Override
    public void initViews() {
        haveDownloadPaper = (Button) findViewById(R.id.haveDownloadPaper);
        tv_current_no_network = (TextView) findViewById(R.id.tv_current_no_network);
        history_btn = (Button) findViewById(R.id.haveFinished_btn);
        search_btn = (Button) findViewById(R.id.search_btn);
        selfchallenge_list = (ListView) findViewById(R.id.selfchallenge);
        tv_information = (TextView) findViewById(R.id.tv_information);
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
                if (!isShow) {
                    isShow = true;
                    showSearchDialog();
                }
            }
        });
        history_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = ApiData.getApiString(ChallengeTypeActivity.this, ApiData.TEST_HISTORY);
                Log.d(TAG, url);
                jumpActivity(ChallengeFinishedActivity.class, url);
            }
        });
        haveDownloadPaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpActivity(ChallengeExamListActivity.class, null);
            }
        });
    }

    /**
     * Any earlier fragment tagged "dialog" is removed before the new one is shown, and the
     * transaction goes on the back stack so back closes the dialog.
     */
    private void showSearchDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // Create and show the dialog.
        newFragment = MySearchFragment.newInstance();
        newFragment.show(ft, "dialog");
    }

    @Override
    public void onSearchButtonClick(int keyCode) {
        // Only key code 4 is handled; other codes are ignored.
        switch (keyCode) {
            case 4:
                if (!isOffLine) {
                    showSearchResult();
                } else {
                    showAlertDialog(resources.getString(R.string.common_useless_search));
                    newFragment.dismiss();
                    isShow = false;
                }
                break;
        }
    }

    private void showSearchResult() {
        String searchText = newFragment.search_et.getText().toString().trim();
        String encodedText = "";
        // With empty text a toast is shown, the dialog stays open and isShow stays true.
        if (searchText.equals("")) {
            Toast.makeText(this, getResources().getString(R.string.search_hint),
                    Toast.LENGTH_SHORT).show();
        } else {
            try {
                // URL-encodes in UTF-8, so "java test" becomes "java+test" and is appended as the
                // search query.
                encodedText = URLEncoder.encode(searchText, "utf-8");
                Log.d(TAG, encodedText);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            String search_url = ApiData.getApiString(ChallengeTypeActivity.this, ApiData.TEST_LIST) + "?search=" + encodedText;
            Log.d(TAG, search_url);
            jumpActivity(ChallengeExamListActivity.class, search_url, false);
            isShow = false;
            newFragment.dismiss();
        }
    }

    @Override
    public void onCloseButtonClick() {
        isShow = false;
        newFragment.dismiss();
    }


    @Override
    public void setToolCircleItemClickListener() {

    }

    /**
     * Finds the saved challenge test in the local database and hands its id to the main thread.
     */
    private class QueryDBTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            String lastTestId = null;
            // Every row with is_challenge=1 is visited and the test_id of the last one is kept;
            // with no rows the result is null. The cursor is closed in both branches.
            Cursor cursor = dbManager.queryData("select * from exam_content_info where is_challenge=1");
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    lastTestId = cursor.getString(cursor.getColumnIndex("test_id"));
                }
                cursor.close();
            } else {
                if (cursor != null) {
                    cursor.close();
                }
                lastTestId = null;
            }
            return lastTestId;
        }

        @Override
        protected void onPostExecute(String test_id) {
            if (isAlive) {
                // Online, the waiting dialog is left for the category request to close; offline,
                // no request was sent, so it is closed here.
                if (isOffLine) {
                    cancelWaitingDialog();
                }

                if (test_id != null) {
                    testId = test_id;
                    showConfirmDialog(getResources().getString(R.string.alert_info), getResources().getString(R.string.continue_answer));
                    Log.v(TAG, "goToNextActivity");
                }
            }

        }

    }

    /**
     * Deletes the content and entry rows for testId off the main thread.
     */
    private class ClearCacheTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            dbManager.deleteData("exam_content_info", "test_id=?", new String[]{testId});
            dbManager.deleteData("exam_entry_info", "test_id=?", new String[]{testId});

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAlive) {

            }
        }
    }

    /**
     * Starts the launch activity of the given package. It returns false when the package has no
     * launch intent. setFlags replaces any flags already on that intent with
     * FLAG_ACTIVITY_SINGLE_TOP.
     */
    public static boolean openApp(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        Intent open = manager.getLaunchIntentForPackage(packageName);
        if (open == null) {
            return false;
        } else {
            open.addCategory(Intent.CATEGORY_LAUNCHER);
            open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(open);
            return true;
        }
    }
}
