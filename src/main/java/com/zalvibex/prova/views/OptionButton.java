package com.zalvibex.prova.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * An answer keyboard button; isSelected is the option's chosen state, kept by AnswerOptionFragment.
 */
public class OptionButton extends Button {

	/**
	 * This is separate from View.isSelected(), and setting it does not redraw the button.
	 */
	public boolean isSelected;

	public OptionButton(Context context) {
		super(context);
	}

	public OptionButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
