/*
 * Checks a remote endpoint for the newest version string and, when it differs from the version
 * passed in, shows an update prompt over the given activity. checkNewVersion starts an
 * UpdateVersionAsync task, and its result comes back on the main thread through onTaskCallback.
 * onTaskCallback parses result.version from the JSON and compares it with curVersion, which leads
 * to showMyDialog adding an UpdateVersionDialogFragment under a fixed tag. closeActivity is passed
 * into the fragment and decides whether the activity is finished after the prompt is acted on, so
 * setCloseActivity must be called before the dialog is built.
 */
package com.zalvibex.projects.updateversion;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class is a entry to check new version
 *
 */
public class CheckNewVersion implements UpdateVersionAsync.ZalvibexAsyncCallback {

    private String textStr;
    private String btnStr;


    /**
     *
     * @param apiUrl the url to request the newest version info
     * @param currentActivity now activity
     * @param currentVersion is current version
     * @param text text string
     * @param buttonText button string
     */
    public CheckNewVersion(String apiUrl,
                           Activity currentActivity,
                           String currentVersion,
                           String text,
                           String buttonText) {
        url = apiUrl;
        activity = currentActivity;
        // activity must be non-null, because its package name becomes the log tag.
        TAG = activity.getPackageName();
        curVersion = currentVersion;

        textStr = text;
        btnStr = buttonText;
    }

    /**
     * this method can find if has new version to update
     */
    public void checkNewVersion() {
        // A new task is built on every call because an AsyncTask instance can be executed only
        // once. The callback and URL must be set before execute.
        UpdateVersionAsync updateVersionAsync = new UpdateVersionAsync();
        updateVersionAsync.setZalvibexAsyncCallback(this);
        Log.d(TAG, "check new version url is :" + url);
        updateVersionAsync.setUrl(url);
        updateVersionAsync.execute();

    }

    @Override
    public void onTaskCallback(String jsonVersion) {
        // An empty string is how UpdateVersionAsync reports a failed request, a non-200 status or
        // an empty body.
        if ("".equals(jsonVersion)) {
            Log.e(TAG, "it has happened a error when checking new version");
        } else {
            try {
                JSONObject jsonObject=new JSONObject(jsonVersion);
                // Expects a body like {"result":{"version":"2.0"}}. A missing key or bad JSON
                // throws JSONException, which is only printed, so no dialog appears.
                String newVersion=
                        jsonObject.getJSONObject("result").getString("version");
                checkCurrentVersionAndNewVersion(newVersion);
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
    }

    private void checkCurrentVersionAndNewVersion(String newVersion) {
        Log.i(TAG, "Current version is " + curVersion + ", New version is " + newVersion);
        if (newVersion != null && curVersion != null && !"".equals(newVersion.trim()) && !"".equals(curVersion.trim())) {
            // Any difference after trimming triggers the prompt, in either direction: "1.3"
            // against "1.2" shows it just as "1.2" against "1.3" does, while " 1.2" and "1.2"
            // count as equal.
            if (!newVersion.trim().equals(curVersion.trim())) {
                showMyDialog();
            }
        } else {
            Log.e(TAG, "it has happened a error when compare currentVersion whit newVersion");
        }
    }

    private void showMyDialog() {
        // A finishing activity is not given a new dialog.
        if (activity.isFinishing()) {
            return;
        }
        FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
        Fragment prev = activity.getFragmentManager().findFragmentByTag(
                "updateVersiondialog");

        // A visible fragment under the same tag means the prompt is already up, so no second one
        // is added. A hidden one is dismissed and removed first.
        if (prev != null) {
            if (prev.isVisible()) {
                return;
            } else {
                if (prev instanceof DialogFragment) {
                    ((DialogFragment) prev).dismiss();
                }
                if (prev.isAdded()) {
                    try {
                        ft.remove(prev);
                    } catch (Exception e) {
                        Log.e(TAG, "show update dialog error, " + e.getMessage());
                    }
                }
            }
        }
        ft.addToBackStack(null);

        UpdateVersionDialogFragment uDialog = UpdateVersionDialogFragment.newInstance(textStr,
                btnStr,
                closeActivity);
        try {
            uDialog.show(activity.getFragmentManager(), "updateVersiondialog");
        } catch (Exception e) {
            Log.e(TAG, "find new version ,can not show dialog, e.msg:" + e.getMessage());
            // If the dialog cannot be shown and closeActivity is set, the activity is still
            // finished, the same end as pressing the dialog's button.
            if (!activity.isFinishing() && closeActivity) {
                activity.finish();
            }
        }
    }

    /**
     * when click updateNow button, close activity or not. set the value
     * @param closeActivity is true or false
     */
    public void setCloseActivity(boolean closeActivity) {
        this.closeActivity = closeActivity;
    }

    //default value is true;
    private boolean closeActivity = true;
    private String TAG;
    private Activity activity;
    private String url;
    private String curVersion;

}
