/*
 * Builds a centred dialog with one text field and a confirm button. The starting answer travels in
 * the fragment arguments, which newInstance sets. The host activity is cast to the listener in
 * onAttach, before the view is created, so the click handler can call it.
 */
package com.zalvibex.prova.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.zalvibex.prova.R;

/**
 * Dialog for a fill-in answer: the text field opens with the current answer, and confirm hands the
 * typed text to the host's AnswerHandInListener.onAnswerHandIn(String), which dismisses this dialog.
 */
public class AnswerBlankFragment extends DialogFragment {

	private static final String ARG_CURR_ANSWER = "currAnswer";

	private AnswerOptionFragment.AnswerHandInListener callBack;

	private EditText editAnswer;

	/**
	 * Use this instead of the constructor: arguments survive the fragment being recreated, unlike
	 * fields set directly.
	 */
	public static AnswerBlankFragment newInstance(String currAnswer) {
		AnswerBlankFragment fragment = new AnswerBlankFragment();
		Bundle bundle = new Bundle();
		bundle.putString(ARG_CURR_ANSWER, currAnswer);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the listener fails at attach time with a
			// ClassCastException that names the activity.
			callBack = (AnswerOptionFragment.AnswerHandInListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "must implement AnswerHandInListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_answer_blank,
				container, false);
		getDialog().getWindow().getAttributes().gravity = Gravity.CENTER;

		editAnswer = (EditText) contentView.findViewById(R.id.edittext_answer_blank);
		String currAnswer = getArguments().getString(ARG_CURR_ANSWER);
		// A null answer leaves the field empty. Otherwise the cursor goes to the end: "3.5" puts
		// it at position 3.
		if (currAnswer != null) {
			editAnswer.setText(currAnswer);
			editAnswer.setSelection(currAnswer.length());
		}

		Button confirmButton = (Button) contentView.findViewById(R.id.button_answer_blank_confirm);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap sends the field's current text, which may be empty; this handler does
				// nothing else.
				callBack.onAnswerHandIn(editAnswer.getText().toString());
			}
		});
		return contentView;
	}
}
