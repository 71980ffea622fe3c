/*
 * Wraps an item view and looks up its type and data TextViews on first request, caching each so
 * later calls skip findViewById.
 */
package com.zalvibex.prova.views;

import android.view.View;
import android.widget.TextView;

import com.zalvibex.prova.R;

public class ChallengeView {
	private View view;
	private TextView type;
	private TextView data;

	public ChallengeView(View itemView) {
		view = itemView;
	}

	public TextView getType() {
		if (type == null) {
			type = (TextView) view.findViewById(R.id.type);
		}
		return type;
	}

	public TextView getData() {
		if (data == null) {
			data = (TextView) view.findViewById(R.id.data);
		}
		return data;
	}

}
