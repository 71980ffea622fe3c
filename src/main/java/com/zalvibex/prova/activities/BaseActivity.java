/*
 * Acts as the abstract base activity for the app's screens. It tracks lifecycle flags, records
 * whether Wi-Fi is connected, offers one-call helpers for progress, waiting, failure, confirm and
 * alert dialogs and toasts, and manages a toolbox button that toggles a popup. onCreate sets up
 * the application object, resources and the DBManager singleton for subclasses, and onStart and
 * onStop forward to DataLog. Subclasses supply initViews, initDatas and
 * setToolCircleItemClickListener; the last is called each time the popup is built so its items can
 * be wired. Each dialog helper keeps its dialog in a field, and that field decides whether a later
 * call builds a new one.
 */
package com.zalvibex.prova.activities;

import android.accounts.Account;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.zalvibex.prova.R;
import com.zalvibex.prova.application.MyApplication;
import com.zalvibex.prova.database.DBManager;
import com.zalvibex.prova.interfaces.MyOnItemSelectedListener;
import com.zalvibex.prova.utils.DataLog;
import com.zalvibex.prova.views.CircleLayout;

public abstract class BaseActivity extends FragmentActivity implements MyOnItemSelectedListener
{
    public static final String TAG = "BaseActivity";
    /**
     * Set true in onStart and false in onStop, so it is false while the activity is not visible.
     */
    protected boolean isActive = true;
    /**
     * Cleared in onDestroy, so code running after destruction can tell the activity is gone.
     */
    protected boolean isAlive = true;

    protected MyApplication myApplication;

    protected Resources resources;
    protected ProgressDialog progressDialog;
    protected Dialog alertDialog;
    protected Dialog confirmDialog;
    protected Dialog waitingDialog;
    protected Dialog failDialog;
    protected DBManager dbManager;

    protected boolean isOffLine;
    protected PopupWindow popupWindow;
    protected View popupWindow_view;
    protected ImageButton toolboxButton;
    protected CircleLayout toolboxCircle;

    protected enum TOOLBOX_MODE
    {
        VIEW, UPLOAD, LEAVE, ANALYSIS, BACK, IGNORE
    }
    /**
     * With IGNORE, the toolbox button image stays untouched until saveToolboxButton picks another
     * mode.
     */
    private TOOLBOX_MODE myDefaultToolboxMode = TOOLBOX_MODE.IGNORE;

    public boolean jumpAnim = true;
    public boolean finishAnim = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        DataLog.Init(this);
        Log.d(TAG, "BaseActivity");
        myApplication = (MyApplication)getApplication();
        resources = getResources();
        // The application context is passed, not the activity, so the shared manager is not tied
        // to this activity's lifetime.
        dbManager = DBManager.getInstanceDbManager(getApplicationContext());
        isAlive = true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        isActive = true;
        DataLog.OnStart(this);

        // Only Wi-Fi counts, so on mobile data alone isOffLine is true. The value is re-evaluated
        // on every onStart.
        if(!isWifiConnected())
            isOffLine = true;
        else
            isOffLine = false;
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        isActive = false;
        DataLog.OnStop(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        isAlive = false;
    }

    @Override
    public void finish()
    {
        super.finish();
        if(finishAnim)
        {
        }
    }

    /** Whether the signed-in user is one of the device's sync accounts (names compared without case). */
    protected boolean isSyncAccount(Account[] accounts, String userName)
    {
        // Returns false for an empty array. A null userName never matches, because
        // equalsIgnoreCase(null) is false.
        for (Account account : accounts)
        {
            if (account.name.equalsIgnoreCase(userName))
            {
                return true;
            }
        }
        return false;
    }

    public boolean isWifiConnected()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi      = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        // Reports only the Wi-Fi network's state, so any other connected network still gives
        // false.
        if(mWifi.isConnected())
        {
            Log.v(TAG,"wifi is Connected");
            return true;
        }
        else
        {
            Log.v(TAG,"wifi is not Connected");
            return false;
        }
    }

    public void showProgressDialog()
    {
        // The null check keeps repeated calls from stacking dialogs. cancelProgressDialog clears
        // the field, so the next call builds a fresh one.
        if(progressDialog == null)
        {
            progressDialog = new ProgressDialog(BaseActivity.this);
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle(resources.getString(R.string.exam_downloading));
            progressDialog.setCancelable(false);
            // Subtracting the current progress sets the bar back to 0 out of the max of 100.
            progressDialog.incrementProgressBy(-progressDialog.getProgress());
            progressDialog.show();
        }
    }

    public void cancelProgressDialog()
    {
        if(progressDialog != null)
        {
            progressDialog.cancel();
            progressDialog = null;
        }
        return;
    }

    public void showWaitingDialog(String msg)
    {
        if(msg == null)
            msg = "";

        // While a waiting dialog is up, later calls are ignored, message included.
        // showWaitingDialog("A") followed by showWaitingDialog("B") keeps showing "A" until
        // cancelWaitingDialog.
        if(waitingDialog == null)
        {
            waitingDialog = new AlertDialog.Builder(BaseActivity.this).setMessage(msg).create();
            waitingDialog.setCancelable(false);
            waitingDialog.show();
        }
        return;
    }

    public void cancelWaitingDialog()
    {
        if(waitingDialog != null)
        {
            waitingDialog.dismiss();
            waitingDialog = null;
        }
        return;
    }

    public void showFailedDialog(String msg)
    {
        if(msg == null)
            msg = "";

        // Nothing in this class sets failDialog back to null, so unless a subclass clears it, only
        // the first call shows a dialog. Confirming that dialog finishes the activity.
        if(failDialog == null)
        {
            failDialog = new AlertDialog.Builder(BaseActivity.this)
                    .setMessage(msg)
                    .setTitle(getResources().getString(R.string.tips))
                    .setPositiveButton(getResources().getString(R.string.alert_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            finish();
                        }
                    }).create();
            failDialog.setCanceledOnTouchOutside(false);
            failDialog.setCancelable(false);
            failDialog.show();
        }

    }

    public void showConfirmDialog(String title, String msg)
    {
        // Unlike the guarded helpers, each call builds a new dialog and replaces the field without
        // dismissing an earlier one.
        if(title == null || msg == null)
        {
            return;
        }

            confirmDialog = new AlertDialog.Builder(BaseActivity.this)
                    .setTitle(title)
                    .setMessage(msg)
                    .setPositiveButton(getResources().getString(R.string.alert_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The confirm button calls the onConfirmDialogClick hook, which is
                            // empty here and meant for subclasses to override. The cancel button
                            // only closes the dialog.
                            onConfirmDialogClick();
                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.alert_cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    })
                    .create();
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.setCancelable(false);
            confirmDialog.show();

    }

    public void onConfirmDialogClick()
    {

    }

    public void showAlertDialog(String msg)
    {
        if(msg == null)
        {
            return;
        }

        // As in showConfirmDialog, each non-null message gets a new dialog, and its button only
        // closes it.
        alertDialog = new AlertDialog.Builder(BaseActivity.this)
                .setMessage(msg)
                .setTitle(getResources().getString(R.string.tips))
                .setPositiveButton(getResources().getString(R.string.alert_confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        return;
                    }
                }).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    public void showShortToast(String str)
    {
        // A null string is ignored rather than shown.
        if(str != null)
        {
            Toast.makeText(BaseActivity.this, str, Toast.LENGTH_SHORT).show();
        }
    }

    public void showLongToast(String str)
    {
        if(str != null)
        {
            Toast.makeText(BaseActivity.this, str, Toast.LENGTH_LONG).show();
        }
    }

    public void jump(Class<?> activityClass)
    {
        Intent intent = new Intent(BaseActivity.this, activityClass);
        startActivity(intent);
    }

    public void jumpToHome()
    {
        Intent intent=new Intent();
        intent.setClass(this, HomeActivity.class);
        // With CLEAR_TOP, if HomeActivity is already in the task, the activities above it are
        // finished and it is brought forward instead of a new copy being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    public void startActivity(Intent intent)
    {
        super.startActivity(intent);
        if(jumpAnim)
        {
        }
    }

    public String getLocalMacAddress() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi.getConnectionInfo();
        // Returns the address that WifiManager reports in the current Wi-Fi connection info.
        return info.getMacAddress();
    }

    public abstract void initViews();
    public abstract void initDatas();

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * super is not called, so no view or fragment state is written to outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    }

    @Override
    public void onMyItemSelected(Object selectedItem) {

    }

    /**
     * VIEW, UPLOAD, LEAVE and ANALYSIS all set the same drawable, while BACK and IGNORE leave the
     * image as it is. Nothing happens before toolboxButton is assigned.
     */
    private void changeToolboxButtonState()
    {
        if(toolboxButton != null)
        switch(myDefaultToolboxMode)
        {
        case VIEW:
            toolboxButton.setImageResource(R.drawable.np_btn_view_click);
            break;
        case UPLOAD:
            toolboxButton.setImageResource(R.drawable.np_btn_view_click);
            break;
        case LEAVE:
            toolboxButton.setImageResource(R.drawable.np_btn_view_click);
            break;
        case ANALYSIS:
            toolboxButton.setImageResource(R.drawable.np_btn_view_click);
            break;
        default:
            break;
        }
    }

    protected void saveToolboxButton(TOOLBOX_MODE mode)
    {
        myDefaultToolboxMode = mode;
        changeToolboxButtonState();
    }

    public abstract void setToolCircleItemClickListener();

    protected void createCustomLayout()
    {

        // Must run after a content view holding both ids is set, because the click listener is
        // attached straight to the button found here.
        toolboxCircle = (CircleLayout)findViewById(R.id.circlelayout_canvas_toolbox);
        toolboxButton = (ImageButton)findViewById(R.id.button_canvas_toolbox_switch);
        toolboxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPopupWindow();
                // The popup is centred on the window and shifted 365 px left. If getPopupWindow
                // only dismissed an existing popup, that same instance is shown again here.
                popupWindow.showAtLocation(v,Gravity.CENTER, -365, 0); // 显示在中心
            }
        });

    }

    protected void initPopuptWindow() {

        popupWindow_view = getLayoutInflater().inflate(R.layout.widget_popupwindow_left, null, false);
        // The popup is 300 by 400 px and focusable, so it takes key and touch input while shown.
        popupWindow = new PopupWindow(popupWindow_view, 300,400, true);
        popupWindow.setAnimationStyle(R.style.AnimationFade);
        // A background drawable is set so that touching outside the popup can dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow_view.setOnTouchListener(new View.OnTouchListener() {


            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A touch on the popup's own view closes it and clears the field, so the next
                // button click builds a new popup. Returning false leaves the event unconsumed, so
                // the view's own touch handling still runs.
                if (popupWindow != null && popupWindow.isShowing()) {
                    popupWindow.dismiss();
                    popupWindow = null;
                }
                return false;
            }
        });
        // Called after popupWindow_view exists, so the subclass can find and wire the items inside
        // the new view.
        setToolCircleItemClickListener();
    }

    /**
     * 已存在则关闭PopupWindow，否则创建PopupWindow
     */
    private void getPopupWindow() {
        // popupWindow is set to null only by its touch listener, so after a dismiss here the field
        // still holds the same instance.
        if (null != popupWindow) {
            popupWindow.dismiss();
            return;
        } else {
            initPopuptWindow();
        }
    }
}
