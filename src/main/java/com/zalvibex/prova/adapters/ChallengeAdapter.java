/*
 * Shows a list of strings, one per row inflated from widget_challenge_list, reusing the
 * ChallengeView holder stored in each row's tag.
 */
package com.zalvibex.prova.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvibex.prova.R;
import com.zalvibex.prova.views.ChallengeView;

import java.util.List;

public class ChallengeAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;

	private List<String> dataList;

	private boolean isPopularQuestion;

	public ChallengeAdapter(LayoutInflater layoutInflater,
			List<String> dataList, boolean isPopularQuestion) {
		this.layoutInflater = layoutInflater;
		this.dataList = dataList;
		this.isPopularQuestion = isPopularQuestion;
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the string, so callers read the text from their
		// own list.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;

		ChallengeView holder;
		if (view == null) {
			view = layoutInflater.inflate(R.layout.widget_challenge_list, null);
			holder = new ChallengeView(view);
			view.setTag(holder);
		} else {
			holder = (ChallengeView) view.getTag();
		}

		// Row 0 gets the popular-question background only when that flag is set; every other row
		// gets the selectable item background.
		if (position == 0) {
			if (isPopularQuestion) {
				view.setBackgroundResource(R.drawable.challenge_popularquestion);
			}

		} else {
			view.setBackgroundResource(R.drawable.select_challenge_item);
		}

		TextView textView = holder.getType();
		textView.setText(dataList.get(position));

		return view;
	}

}
