/*
 * Shows a centered search dialog with no title, holding a text field and two buttons whose clicks
 * go to the hosting activity. onAttach binds the activity as MySearchListener, and onCreateView
 * inflates the layout, styles the window and wires the buttons. onResume makes the dialog
 * non-cancellable. This class never dismisses the dialog itself, and the entered text is reachable
 * only through the public search_et field.
 */
package com.zalvibex.prova.fragments;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zalvibex.prova.R;

public class MySearchFragment extends DialogFragment {
    private static final String TAG = "MySearchFragment";

    private MySearchListener mCallBack;

    /**
     * Public so other code can read the entered text. It stays null until onCreateView runs.
     */
    public EditText search_et;
    private Button sure_btn, cancle_btn;

    public static MySearchFragment newInstance() {
        return new MySearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // If the host does not implement the interface, this fails at attach time with a
            // ClassCastException naming the activity, rather than at the first click.
            mCallBack = (MySearchListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement MySearchListener");
        }
    }

    public interface MySearchListener {
        public void onSearchButtonClick(int flag);

        public void onCloseButtonClick();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_search,
                container, false);

        search_et = (EditText) view.findViewById(R.id.search_et);
        sure_btn = (Button) view.findViewById(R.id.search_sure_btn);
        cancle_btn = (Button) view.findViewById(R.id.search_cancle_btn);

        // Centers the window and clears its background, so only the inflated layout's own drawing
        // is visible.
        getDialog().getWindow().getAttributes().gravity = Gravity.CENTER;

        // transparent dialog background
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));  

        registeListener();

        return view;
    }

    private void registeListener() {
        sure_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the fixed flag 4 to the listener. The entered text is not sent and has to
                // be read from search_et.
                mCallBack.onSearchButtonClick(4);
            }
        });

        cancle_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallBack.onCloseButtonClick();
            }
        });
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Back presses and outside touches are ignored, so the only way out from inside the dialog
        // is through the listener callbacks.
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);
    }
}
