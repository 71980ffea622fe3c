/*
 * Shows a full-screen, non-cancelable prompt, built in code from a text and a button label, whose
 * button opens the system update settings. newInstance packs the text, label and closeActivity
 * flag into the arguments Bundle, and onCreateView reads them back and builds the view with
 * initUi. The button's click dismisses the dialog and calls gotoCheckVersion, which starts the
 * settings screen and may finish the host activity.
 */
package com.zalvibex.projects.updateversion;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 *  show a dialog for letting user update system version
 *
 */
public class UpdateVersionDialogFragment extends DialogFragment {

    private final String TAG = "UpdateVersionDialogFragment";

    /**
     * create a dialog
     * @param txt the text string you want to show
     * @param btn the button string
     * @param closeActivity if click updateNow button and it is true, finish current activity
     * @return the new dialog fragment
     */
    public static UpdateVersionDialogFragment newInstance(String txt, String btn, boolean closeActivity) {
        UpdateVersionDialogFragment f = new UpdateVersionDialogFragment();
        Bundle args = new Bundle();
        // Keeping the values in the arguments rather than only in fields lets them survive when
        // the system recreates the fragment.
        args.putString("textString", txt);
        args.putString("btnString", btn);
        args.putBoolean("closeActivity", closeActivity);
        f.setArguments(args);
        f.setStyle(STYLE_NO_TITLE, 0);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getString with a default also returns the default when the stored value is
            // null, so passing a null text or label yields these fallbacks.
            textString = bundle.getString("textString",
                                             "The software version is too old to " +
                                                     "be launched. Please use \ufffd\uebbaystem Update" +
                                                     "\ufffd\ufffdfunction in \ufffd\uebbaetting\ufffd\ufffdto get the" +
                                                     " newest updates.");
            btnString = bundle.getString("btnString", "update now");
            // With no arguments at all, the fields keep their Java defaults: null strings and
            // closeActivity false.
            closeActivity = bundle.getBoolean("closeActivity", true);
        }
        // Back presses and outside touches do not close the dialog; only the button does.
        setCancelable(false);
        return initUi();
    }

    private LinearLayout initUi() {
        LinearLayout containerLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        containerLayout.setLayoutParams(lp);
        // Padding is in pixels, 10 on every side.
        containerLayout.setPadding(10, 10, 10, 10);
        containerLayout.setOrientation(LinearLayout.VERTICAL);
        containerLayout.setBackgroundColor(getActivity().getResources().getColor(android
                .R.color.black));
        containerLayout.setGravity(Gravity.CENTER);

        TextView textView = new TextView(getActivity());
        textView.setTextColor(getActivity().getResources().getColor(android
                .R.color.white));
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(textLayoutParams);
        // The text appearance is applied before setTextSize, so the fixed 18 sp size set next
        // takes effect over the appearance's size.
        textView.setTextAppearance(getActivity(), android.R.attr.textAppearanceLarge);
        textView.setText(textString);
        textView.setTextSize(18);

        Button btn = new Button(getActivity());
        LinearLayout.LayoutParams buttonLayoutParams = new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        btn.setLayoutParams(buttonLayoutParams);
        btn.setTextSize(24);
        btn.setTypeface(Typeface.create("btn", Typeface.BOLD));
        btn.setTextColor(Color.GRAY);
        btn.setText(btnString);

        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                gotoCheckVersion();

            }
        });
        containerLayout.addView(textView);
        containerLayout.addView(btn);
        return containerLayout;
    }

    private void gotoCheckVersion() {
        Intent intent;
        // HONEYCOMB_MR2 is API 13, so API 14 and up open the standard system update settings
        // action, and older releases use the other action string.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2){
            intent=new Intent("android.settings.SYSTEM_UPDATE_SETTINGS");
            Log.d(TAG, "running on EOS Build: " + Build.VERSION.RELEASE);
        }else{
            intent=new Intent("com.android.updater.FOTA_SETTING");
            Log.i(TAG, "running on Android Build: " + Build.VERSION.RELEASE);
        }
        // If no activity handles the chosen action, startActivity throws ActivityNotFoundException
        // and the finish below is not reached.
        startActivity(intent);
        // The host is finished only when closeActivity is true and the host is not already
        // finishing.
        if (!getActivity().isFinishing() && closeActivity) {
            getActivity().finish();
        }
    }

    private String textString;
    private String btnString;
    private boolean closeActivity;
}
