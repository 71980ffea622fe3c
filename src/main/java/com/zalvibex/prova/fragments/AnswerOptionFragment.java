/*
 * Shows a bottom-anchored answer pad for one question, with a letter or digit layout. The pad has
 * a label with the question number, a question-type icon, up to 26 option buttons and a submit
 * button. The option count decides how many button rows appear and which of three submit buttons
 * is used, and initButtons then wires the buttons once those views exist. Tapping an option
 * toggles it, and for type "OC" the other options are cleared so at most one stays selected.
 * Submit hands the 1-based numbers of the selected options to the host activity, or in
 * blank-filling mode asks the host to open its blank dialog.
 */
package com.zalvibex.prova.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TableRow;

import com.zalvibex.prova.R;
import com.zalvibex.prova.views.OptionButton;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class AnswerOptionFragment extends DialogFragment {

	private AnswerHandInListener callBack;

	private OptionButton btn01;
	private OptionButton btn02;
	private OptionButton btn03;
	private OptionButton btn04;
	private OptionButton btn05;
	private OptionButton btn06;
	private OptionButton btn07;
	private OptionButton btn08;
	private OptionButton btn09;
	private OptionButton btn10;
	private OptionButton btn11;
	private OptionButton btn12;
	private OptionButton btn13;
	private OptionButton btn14;
	private OptionButton btn15;
	private OptionButton btn16;
	private OptionButton btn17;
	private OptionButton btn18;
	private OptionButton btn19;
	private OptionButton btn20;
	private OptionButton btn21;
	private OptionButton btn22;
	private OptionButton btn23;
	private OptionButton btn24;
	private OptionButton btn25;
	private OptionButton btn26;

	private OptionButton btn00;
	private OptionButton btn000;
	/**
	 * One of three submit buttons, chosen in onCreateView by option count; it must be set before
	 * initButtons runs, because initButtons attaches the submit listener and may relabel the
	 * button.
	 */
	private OptionButton btn_submit;

	View.OnClickListener listener;

	/**
	 * Options in display order; index i is option number i+1, and only the first optionCount
	 * entries are shown and wired.
	 */
	private OptionButton[] optionButtons;
	/**
	 * Filled by the submit handler with the 1-based numbers of selected options and handed to the
	 * host.
	 */
	private ArrayList<Integer> resultList = new ArrayList<Integer>();
	private int question;
	/**
	 * 1 switches to blank-filling mode; any other value treats the question as choice-based.
	 */
	private int blank = 0;
	private int optionCount;

	/**
	 * 0 picks the letters layout, any other value the digits layout.
	 */
	private int displayType;

	/**
	 * Preset answer flags by position: a 1 at index j marks option j+1 as selected when the pad
	 * opens.
	 */
	private ArrayList<Integer> currAnswerList = new ArrayList<Integer>();

	/**
	 * "OC" (any case) means single choice; other values are handled as multiple choice unless
	 * blank is 1.
	 */
	private String questionType;

	/**
	 * Question, option count, type, display mode and preset answers arrive only through
	 * constructors, so an instance built with this constructor keeps the defaults: zero counts, a
	 * null type and an empty preset list.
	 */
	public AnswerOptionFragment() {
	}

	/**
	 * Constructor
	 * 
	 * @param question
	 *            question index
	 * @param optionCount
	 *            option count
	 * @param questionType
	 *            question type,multiply or single
	 * @param displayType
	 */
	public AnswerOptionFragment(int question, int optionCount,
			String questionType, int displayType) {
		this.question = question;
		this.optionCount = optionCount;
		this.questionType = questionType;
		this.displayType = displayType;
	}

	/**
	 * Constructor
	 * 
	 * @param question
	 * @param optionCount
	 * @param questionType
	 * @param displayType
	 * @param blank
	 *            1:means question type is blank filling
	 */
	public AnswerOptionFragment(int question, int optionCount,
			String questionType, int displayType, int blank) {
		this.question = question;
		this.optionCount = optionCount;
		this.questionType = questionType;
		this.displayType = displayType;
		this.blank = blank;
	}

	public AnswerOptionFragment(int question, int optionCount,
			String questionType, int displayType, ArrayList<Integer> currAnswerList) {
		// Reuses the four-argument constructor, so blank stays 0 for this form.
		this(question, optionCount, questionType, displayType);
		this.currAnswerList = currAnswerList;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Fails with a ClassCastException if the activity does not implement
			// AnswerHandInListener, since every later callback goes through callBack.
			callBack = (AnswerHandInListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "must implement MyButtonActionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View contentView;
		if (displayType == 0) {//alphabet 
			contentView = inflater.inflate(
					R.layout.fragment_answser_options_letters, container, false);
		} else {//number
			contentView = inflater.inflate(
					R.layout.fragment_answser_options_digital, container, false);
		}

		getDialog().getWindow().getAttributes().gravity = Gravity.BOTTOM;

		// Up to 7 options use only the first row and button_submit1; 8 to 18 also show row2 and
		// use button_submit2; more show row2 and row3 and use button_submit3, e.g. 20 options use
		// button_submit3.
		if (optionCount <= 7) {
			btn_submit = (OptionButton) contentView
					.findViewById(R.id.button_submit1);
			btn_submit.setVisibility(View.VISIBLE);
		} else if (optionCount <= 18) {
			TableRow row2 = (TableRow) contentView.findViewById(R.id.row2);
			row2.setVisibility(View.VISIBLE);
			btn_submit = (OptionButton) contentView
					.findViewById(R.id.button_submit2);
			btn_submit.setVisibility(View.VISIBLE);
		} else {
			TableRow row2 = (TableRow) contentView.findViewById(R.id.row2);
			row2.setVisibility(View.VISIBLE);
			TableRow row3 = (TableRow) contentView.findViewById(R.id.row3);
			row3.setVisibility(View.VISIBLE);
			btn_submit = (OptionButton) contentView
					.findViewById(R.id.button_submit3);
			btn_submit.setVisibility(View.VISIBLE);
		}
		initButtons(contentView);

		return contentView;

	}

	private void initButtons(View contentView) {
		btn01 = (OptionButton) contentView.findViewById(R.id.button_01);
		btn02 = (OptionButton) contentView.findViewById(R.id.button_02);
		btn03 = (OptionButton) contentView.findViewById(R.id.button_03);
		btn04 = (OptionButton) contentView.findViewById(R.id.button_04);
		btn05 = (OptionButton) contentView.findViewById(R.id.button_05);
		btn06 = (OptionButton) contentView.findViewById(R.id.button_06);
		btn07 = (OptionButton) contentView.findViewById(R.id.button_07);

		btn08 = (OptionButton) contentView.findViewById(R.id.button_08);
		btn09 = (OptionButton) contentView.findViewById(R.id.button_09);
		btn10 = (OptionButton) contentView.findViewById(R.id.button_10);
		btn11 = (OptionButton) contentView.findViewById(R.id.button_11);
		btn12 = (OptionButton) contentView.findViewById(R.id.button_12);
		btn13 = (OptionButton) contentView.findViewById(R.id.button_13);
		btn14 = (OptionButton) contentView.findViewById(R.id.button_14);

		btn15 = (OptionButton) contentView.findViewById(R.id.button_15);
		btn16 = (OptionButton) contentView.findViewById(R.id.button_16);
		btn17 = (OptionButton) contentView.findViewById(R.id.button_17);
		btn18 = (OptionButton) contentView.findViewById(R.id.button_18);
		btn19 = (OptionButton) contentView.findViewById(R.id.button_19);
		btn20 = (OptionButton) contentView.findViewById(R.id.button_20);
		btn21 = (OptionButton) contentView.findViewById(R.id.button_21);

		btn22 = (OptionButton) contentView.findViewById(R.id.button_22);
		btn23 = (OptionButton) contentView.findViewById(R.id.button_23);
		btn24 = (OptionButton) contentView.findViewById(R.id.button_24);
		btn25 = (OptionButton) contentView.findViewById(R.id.button_25);
		btn26 = (OptionButton) contentView.findViewById(R.id.button_26);
		btn00 = (OptionButton) contentView.findViewById(R.id.button_00);
		// Question numbers of two or more digits get a 20sp text size; both branches show the
		// number followed by a period, e.g. 12 becomes "12.".
		if (question > 9) {
			btn00.setTextSize(20f);
			btn00.setText(question + ".");
		} else {
			btn00.setText(question + ".");
		}
		btn000 = (OptionButton) contentView.findViewById(R.id.button_000);
		// The "OC" check comes first, so a single-choice question keeps the single icon even when
		// blank is 1.
		if ("OC".equalsIgnoreCase(questionType)) {// single choice
			btn000.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.single_icon));
		} else if (blank == 1) {// blank
			btn000.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.blank_icon));
		} else {// multiple choice
			btn000.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.multiple_icon));
		}

		// Hides the first seven option buttons and relabels submit; the loop below then sets the
		// first optionCount buttons visible again.
		if (blank == 1) {
			btn01.setVisibility(View.GONE);
			btn02.setVisibility(View.GONE);
			btn03.setVisibility(View.GONE);
			btn04.setVisibility(View.GONE);
			btn05.setVisibility(View.GONE);
			btn06.setVisibility(View.GONE);
			btn07.setVisibility(View.GONE);
			btn_submit.setText("作答");
		}

		btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (blank == 0) {// not blank filling
					// Scans only the visible options and records each selected one as i+1, e.g.
					// selections on the first and third buttons give [1, 3].
					for (int i = 0; i < optionCount; i++) {
						// optionButtons is assigned below, before any click can reach this
						// handler.
						if (optionButtons[i].isSelected)
							resultList.add(i + 1);
					}

					Log.v("fbfbdfbfbd", String.valueOf(resultList.size()));
					callBack.onAnswerHandIn(resultList);
				} else {
					callBack.showAnswerBlankDialog1();
				}

			}
		});

		// The array holds 26 buttons, so optionCount must not exceed 26 for the loops that index
		// it.
		optionButtons = new OptionButton[] { btn01, btn02, btn03, btn04, btn05,
				btn06, btn07, btn08, btn09, btn10, btn11, btn12, btn13, btn14,
				btn15, btn16, btn17, btn18, btn19, btn20, btn21, btn22, btn23,
				btn24, btn25, btn26 };

		// Shared by every visible option; it toggles the tapped button between the normal and
		// clicked backgrounds.
		listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (v instanceof OptionButton) {
					OptionButton buttonView = (OptionButton) v;
					if (buttonView.isSelected) {
						buttonView.isSelected = false;
						buttonView
								.setBackgroundResource(R.drawable.keyboard_normal);
					} else {
						buttonView.isSelected = true;
						buttonView
								.setBackgroundResource(R.drawable.keyboard_click);
						// Single choice: after a selection, every other visible option whose view
						// id differs from the tapped one is cleared, leaving one selection.
						if ("OC".equalsIgnoreCase(questionType)) {
							for (int i = 0; i < optionCount; i++) {

								if (optionButtons[i].getId() != v.getId()) {
									optionButtons[i].isSelected = false;
									optionButtons[i]
											.setBackgroundResource(R.drawable.keyboard_normal);
								}
							}
						}
					}
				}
			}
		};

		for (int i = 0; i < optionCount; i++) {
			optionButtons[i].setVisibility(View.VISIBLE);
			optionButtons[i].setOnClickListener(listener);
			
			// Preselects only where the index equals the button's index and the value is 1, e.g.
			// [0, 1, 0] selects the second option; these get an orange background color instead of
			// the clicked drawable.
			if (currAnswerList!=null && currAnswerList.size() != 0) {
				for (int j = 0; j < currAnswerList.size(); j++) {
					if (i == j && 1 == currAnswerList.get(j)) {
						optionButtons[i].isSelected=true;
						optionButtons[i].setBackgroundColor(getActivity().getResources().getColor(R.color.orange));
					}
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		callBack.updateButtonView();
	}

	// Lets touches outside the dialog reach the window behind it and
	// removes the dimming behind the dialog
	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Posted so it runs after the view is laid out and the dialog window can be reached.
		getView().post(new Runnable() {

			@Override
			public void run() {
				try {
					Window window = getDialog().getWindow();
					window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
							WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
					window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
					getView().invalidate();

				} catch (Exception e) {
					// If the window cannot be reached, the thread sleeps 100 ms and the flags are
					// left unchanged; there is no second attempt.
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}

		});

	}

	/**
	 * Callbacks the host activity must implement; this class calls the list form of
	 * onAnswerHandIn, showAnswerBlankDialog1 and updateButtonView.
	 */
	public interface AnswerHandInListener {
		void onAnswerHandIn(ArrayList<Integer> result);

		void onAnswerHandIn(String answer);

		void showAnswerBlankDialog1();

		void updateButtonView();
	}
}
