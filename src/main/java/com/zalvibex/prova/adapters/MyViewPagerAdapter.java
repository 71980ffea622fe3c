/*
 * Serves pages from a caller's list of views. The page count is the list size and each page's key
 * is the view itself. Views are added to and removed from the pager on demand while the list keeps
 * them.
 */
package com.zalvibex.prova.adapters;

import java.util.List;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages over a fixed list of already inflated views (the profile dialogs' pages).
 */
public class MyViewPagerAdapter extends PagerAdapter {

	private List<View> viewList;

	public MyViewPagerAdapter(List<View> viewList) {
		this.viewList = viewList;
	}

	@Override
	public int getCount() {
		return viewList.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = viewList.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
