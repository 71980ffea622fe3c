package com.zalvibex.prova.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Container of the canvas toolbox (circlelayout_canvas_toolbox); it lays out its children as a FrameLayout.
 */
public class CircleLayout extends FrameLayout {

	public CircleLayout(Context context) {
		super(context);
	}

	/**
	 * Layout XML inflation needs this two-argument constructor.
	 */
	public CircleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
