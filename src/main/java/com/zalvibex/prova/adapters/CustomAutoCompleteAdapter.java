/*
 * Keeps the full suggestion array apart from the adapter's shown list. The filter is made once, on
 * first request, and reused. It searches the full array in the background, then swaps the shown
 * list for the matches.
 */
package com.zalvibex.prova.adapters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

/**
 * Suggestions for an AutoCompleteTextView: its filter keeps the names that contain the typed text
 * anywhere (ArrayAdapter's own filter only matches word starts), ignoring case.
 */
public class CustomAutoCompleteAdapter extends ArrayAdapter<String> {

	private final String[] allItems;
	private Filter filter;

	public CustomAutoCompleteAdapter(Context context, int resource, String[] objects) {
		// Copied into an ArrayList because clear and addAll need a resizable list, which
		// Arrays.asList does not give.
		super(context, resource, new ArrayList<String>(Arrays.asList(objects)));
		// Kept whole so each new search runs over every item, not over the last search's matches.
		this.allItems = objects;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new ContainsFilter();
		}
		return filter;
	}

	private class ContainsFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			List<String> matches = new ArrayList<String>();
			// A null constraint becomes "", which every item contains, so all non-null items are
			// shown. Typing "ma" matches both "Maths" and "Roman".
			String typed = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
			for (String item : allItems) {
				if (item != null && item.toLowerCase(Locale.getDefault()).contains(typed)) {
					matches.add(item);
				}
			}
			FilterResults results = new FilterResults();
			results.values = matches;
			results.count = matches.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Notification is held back while the list is cleared and refilled, then sent once. No
			// matches marks the data invalid instead.
			setNotifyOnChange(false);
			clear();
			addAll((List<String>) results.values);
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
