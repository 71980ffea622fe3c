/*
 * Shows the values of one filter as a tappable list in an untitled dialog, headed by that filter's
 * name and topped by an extra first entry. Choosing an entry writes its name and value into that
 * filter's part fields, or clears both for the first entry, and then closes the dialog.
 */
package com.zalvibex.prova.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvibex.prova.R;
import com.zalvibex.prova.adapters.ChallengeAdapter;
import com.zalvibex.prova.model.ChallengeConditionValue;
import com.zalvibex.prova.model.ChallengeConditonFilter;

import java.util.ArrayList;
import java.util.List;

public class ChallengeTestFragment extends DialogFragment {
	private static final String TAG = "ChallengeTestFragment";

	private ArrayList<ChallengeConditionValue> mValues = new ArrayList<ChallengeConditionValue>();
	private ArrayList<ChallengeConditonFilter> mFilters = new ArrayList<ChallengeConditonFilter>();
	private int mPosition;

	private ChallengeAdapter adapter;

	private LayoutInflater layoutInflater;

	private ListView listView;

	private TextView textView;

	/**
	 * The filters list and the chosen index travel in the arguments bundle, which onCreate reads
	 * back.
	 */
	public static ChallengeTestFragment newInstance(
			ArrayList<ChallengeConditonFilter> filters,int position) {
		ChallengeTestFragment fragment = new ChallengeTestFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("filters", filters);
		bundle.putInt("mPosition", position);
		fragment.setArguments(bundle);
		return fragment;

	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		layoutInflater = getActivity().getLayoutInflater();
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
		Bundle bundle = getArguments();
		// The stored position must be a valid index into this list; mValues becomes that filter's
		// parameter values.
		mFilters = (ArrayList<ChallengeConditonFilter>) bundle.getSerializable("filters");
		mPosition = bundle.getInt("mPosition");
		mValues = mFilters.get(mPosition).getParameter_value();
		
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		List<String> nameList = new ArrayList<String>();
		View view = inflater.inflate(R.layout.fragment_challenge_list, container,false);
		textView = (TextView)view.findViewById(R.id.fragmentText);
		listView = (ListView)view.findViewById(R.id.testFragment);
				
		for (int i = 0; i < mValues.size(); i++) {
			String name = mValues.get(i).getName();
			nameList.add(name);
		}
		// Inserted at the front, so list positions are one higher than indexes in mValues, e.g.
		// position 2 maps to mValues[1].
		nameList.add(0, "无");
		textView.setText(mFilters.get(mPosition).getName());
		adapter = new ChallengeAdapter(layoutInflater, nameList, false);
		listView.setAdapter(adapter);
		
		// A tap outside closes the dialog without changing the filter.
		getDialog().setCanceledOnTouchOutside(true);	
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
					// the first entry clears the selection
					String name = null;
					String value = null;
					Log.d("asd", "position"+position);
					if (position != 0) {
						name = mValues.get(position - 1).getName();
						 value = mValues.get(
								position - 1).getValue();
					}
					// Both fields are written on every tap; for position 0 both become null.
					mFilters.get(mPosition)
							.setPart_name(name);
					mFilters.get(mPosition)
							.setPart_value(value);
					dismiss();
			}
			
		});

		return view;

	}

}
