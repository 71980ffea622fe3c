/*
 * Splits a list of items into pages of rowNum entries, each shown by its own ContentListFragment
 * in a pager. setListViews rebuilds every page fragment. getItemPosition returns POSITION_NONE, so
 * the pager recreates pages after data changes. For challenge exams, the first three items are
 * also ranked top one to three.
 */
package com.zalvibex.prova.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.widget.AbsListView;

import com.zalvibex.prova.fragments.ContentListFragment;
import com.zalvibex.prova.model.ItemInfo;
import com.zalvibex.prova.model.TestItemInfo;

import java.util.ArrayList;

/**
 * list view 计算页数
 *
 */
public class DataViewPagerAdapter extends FragmentStatePagerAdapter {

	public static final String TAG = "DataViewPagerAdapter";

	/**
	 * Items per page; a value of 5 also makes each page fill the pager width.
	 */
	private int rowNum;

	public ArrayList<? extends ItemInfo> datalist;

	private boolean isChallengeExam;

	private ArrayList<Fragment> fragmentList = new ArrayList<Fragment>();

	public DataViewPagerAdapter(FragmentManager fm, ArrayList<? extends ItemInfo> dataList, int rowNum,
			boolean isChallengeExam) {
		super(fm);
		this.rowNum = rowNum;
		this.datalist = dataList;
		this.isChallengeExam = isChallengeExam;
		setListViews(dataList);
	}

	public void setListViews(ArrayList<? extends ItemInfo> dataList) {

		// initialize the var
		fragmentList.clear();
		datalist = dataList;

		// mark the first three items as top 1 to 3
		if (isChallengeExam) {
			// Ranks are written into the shared items themselves, and TestItemAdapter reads them
			// to show top badges.
			if (datalist.size() > 0) {
				((TestItemInfo) datalist.get(0)).recommend = 1;
			}
			if (datalist.size() > 1) {
				((TestItemInfo) datalist.get(1)).recommend = 2;
			}
			if (datalist.size() > 2) {
				((TestItemInfo) datalist.get(2)).recommend = 3;
			}
		}

		int count = 0;
		// The page count is size divided by rowNum, rounded up. Example: 12 items with rowNum 5
		// give 3 pages holding 5, 5 and 2; 10 items give 2 full pages; an empty list gives none.
		if (dataList.size() % rowNum > 0) {
			count = (dataList.size() / rowNum) + 1;
		} else {
			count = (dataList.size() / rowNum);
		}
		if (dataList != null && dataList.size() > 0 && count > 0) {

			// Every page but the last is full, and the last takes the remainder up to the end of
			// the list. Each page copies its items into a new list.
			for (int i = 0; i < count - 1; i++) {
				ArrayList<ItemInfo> itemInfo = new ArrayList<ItemInfo>();
				itemInfo.addAll(dataList.subList(rowNum * i, rowNum * i + rowNum));
				fragmentList.add(ContentListFragment.newInstance(itemInfo));
			}
			if (1 <= count) {
				ArrayList<ItemInfo> itemInfo = new ArrayList<ItemInfo>();
				itemInfo.addAll(dataList.subList(rowNum * (count - 1), dataList.size()));
				fragmentList.add(ContentListFragment.newInstance(itemInfo));
			}
		}

		Log.v(TAG, "fragmentList.size()--->" + fragmentList.size());

	}

	@Override
	public Fragment getItem(int position) {

		return fragmentList.get(position);

	}

	@Override
	public int getCount() {
		return fragmentList.size();
	}

	@Override
	public float getPageWidth(int position) {

		// rowNum 5 shows one page per screen; any other value shows half-width pages, two at a
		// time.
		return (float)(rowNum==5?1:0.5);
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	/**
	 * Clears the checked rows of the list view on the given page, so that page's fragment view
	 * must already exist.
	 */
	public void clear(int pageIndex) {
		((AbsListView) fragmentList.get(pageIndex).getView()).clearChoices();
	
	}

}
