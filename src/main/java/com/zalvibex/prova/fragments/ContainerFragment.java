/*
 * Pages a list of items through a custom ViewPager with left and right arrow buttons, using 5 rows
 * per page in single-column mode and 4 in two-column mode. The item list and mode flags come from
 * the arguments bundle; onCreateView computes the page count, builds the adapter once and wires
 * the pager and buttons. Arrow visibility follows the current page and totalPages, and reaching
 * the last page asks the host activity to load more when the item count is a multiple of 20. The
 * host later pushes new lists through updateDatas and marks one item selected through updateView,
 * while the three action buttons report 1, 2 or 3 to it.
 */
package com.zalvibex.prova.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zalvibex.prova.R;
import com.zalvibex.prova.adapters.DataViewPagerAdapter;
import com.zalvibex.prova.model.ItemInfo;
import com.zalvibex.prova.views.CustomViewPager;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class ContainerFragment extends Fragment {

	private final String TAG = "ContainerFragment";

	private CustomViewPager dataViewPager;
	private ImageButton pagerLeftButton;
	private ImageButton pagerRightButton;
	private ArrayList<? extends ItemInfo> dataList;

	private DataViewPagerAdapter adapter;

	/**
	 * Host activity, set in onAttach; receives load-more requests and action-button numbers.
	 */
	private MyButtonActionListener mCallBack;

	public Button btn_download;
	public Button btn_begin;
	public Button btn_analysis;
	private TextView tv_noContent;

	private boolean isSingleColumn;
	private boolean isChallengeExam;
	private int rowNum;
	private int columnNum;

	/**
	 * Item count modulo 20; zero lets the last page trigger loadMoreDatas.
	 */
	private int lastCount = 0;

	/**
	 * Number of pager pages; arrow visibility compares it with the current page plus columnNum.
	 */
	private int totalPages = 0;

	public ContainerFragment() {

	}

	/**
	 * Creates a new instance
	 * @param itemList
	 * @param isSingleColumn
	 * @param isChallengeExam
	 * @return
	 */
	public static ContainerFragment newInstance(
			ArrayList<? extends ItemInfo> itemList, boolean isSingleColumn,boolean isChallengeExam) {
		ContainerFragment fragment = new ContainerFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("itemList", itemList);
		bundle.putBoolean("isSingleColumn", isSingleColumn);
		bundle.putBoolean("isChallengeExam", isChallengeExam);
		fragment.setArguments(bundle);
		return fragment;

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// Throws a ClassCastException unless the activity implements MyButtonActionListener.
			mCallBack = (MyButtonActionListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "must implement MyButtonActionListener");
		}
	}

	// for load more results
	public interface MyButtonActionListener {
		void loadMoreDatas();

		void onMyButtonClick(int index);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.fragment_container,
				container, false);
		Bundle bundle = getArguments();
		dataList = (ArrayList<? extends ItemInfo>) bundle.getSerializable("itemList");
		isSingleColumn = bundle.getBoolean("isSingleColumn");
		isChallengeExam = bundle.getBoolean("isChallengeExam");
		// Single column uses 5 rows and 1 column per page; otherwise 4 rows and 2 columns.
		rowNum = isSingleColumn ? 5 : 4;
		columnNum = isSingleColumn ? 1 : 2;
		// For example, 40 items give 0 and allow loading more; 45 items give 5 and do not.
		lastCount = dataList.size()%20;
		Log.v(TAG, "onCreateView");

		dataViewPager = (CustomViewPager) contentView
				.findViewById(R.id.pager_data_list);
		pagerLeftButton = (ImageButton) contentView
				.findViewById(R.id.imagebutton_viewpager_left);
		pagerRightButton = (ImageButton) contentView
				.findViewById(R.id.imagebutton_viewpager_right);
		btn_download = (Button) contentView.findViewById(R.id.button_download);
		btn_begin = (Button) contentView.findViewById(R.id.button_begin);
		btn_analysis = (Button) contentView.findViewById(R.id.button_analysis);
		tv_noContent = (TextView) contentView.findViewById(R.id.tv_no_content);

		updateDataListViewPage(rowNum);
		dataViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Arrows are refreshed once a swipe has settled.
				if (state == ViewPager.SCROLL_STATE_IDLE) 
					showPageButton();

			}

			@Override
			public void onPageSelected(int position) {
				Log.v(TAG, "================" + position + "====" + (dataViewPager.getAdapter().getCount() - 1));

				// Only selecting the last page can trigger loading, and only when lastCount is 0.
				if (position == adapter.getCount()-1) {
					Log.v("aaaa","lastCount---"+lastCount);
					if (lastCount==0) {
						mCallBack.loadMoreDatas();
					}
				}
			}
		});

		pagerLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dataViewPager.setCurrentItem(
						dataViewPager.getCurrentItem() - 1, true);
				showPageButton();
			}
		});

		pagerRightButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Moves forward only while the current page plus columnNum is still below
				// totalPages, the same test that hides this arrow in showPageButton.
				if (dataViewPager.getCurrentItem() + columnNum < totalPages) {
					dataViewPager.setCurrentItem(
							dataViewPager.getCurrentItem() + 1, true);
					showPageButton();
				}
			}
		});

		btn_download.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCallBack.onMyButtonClick(1);
			}
		});

		btn_begin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCallBack.onMyButtonClick(2);
			}
		});

		btn_analysis.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCallBack.onMyButtonClick(3);

			}
		});

		return contentView;
	}

	private void showPageButton() {
		int currItem = dataViewPager.getCurrentItem();
		Log.v(TAG, "currItem" + currItem);
		if (currItem == 0) {
			pagerLeftButton.setVisibility(View.INVISIBLE);
		} else {
			pagerLeftButton.setVisibility(View.VISIBLE);
		}
		// For example, two columns with 3 pages: on page 1, 1 + 2 >= 3, so the right arrow hides.
		if (currItem + columnNum >= totalPages) {
			pagerRightButton.setVisibility(View.INVISIBLE);
		} else {
			pagerRightButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * refresh dataList
	 * 
	 * @param newlist
	 */
	public void updateDatas(ArrayList<? extends ItemInfo> newlist) {
		// Null or empty lists are ignored, keeping the current data.
		if (newlist!=null && newlist.size() > 0) {
			
			dataList = newlist;
			lastCount = dataList.size()%20;
			adapter.setListViews(newlist);
			adapter.notifyDataSetChanged();
			// Here the page count comes from the adapter rather than from the rowNum division.
			totalPages = adapter.getCount();
			showPageButton();
		}
	}

	/**
	 * Marks only the item at index as selected and clears the rest; an index outside the list
	 * clears every item.
	 */
	public void updateView(int index) {
		Log.v(TAG,"dataList.size()"+dataList.size());
		for (int i = 0; i < dataList.size(); i++) {
			if (i == index) {
				dataList.get(i).isSelected = true;
			} else {
				dataList.get(i).isSelected = false;
			}
		}
		adapter.notifyDataSetChanged();
	}

	public ViewPager getDataViewPager() {
		return dataViewPager;
	}

	public List<? extends ItemInfo> getCourseList() {
		return dataList;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void updateDataListViewPage(int rowNum) {

		// Ceiling division, e.g. 11 items with 4 rows: 11 % 4 = 3, so 11 / 4 + 1 = 3 pages.
		totalPages = dataList.size() % rowNum > 0 ? dataList.size() / rowNum + 1
				: dataList.size() / rowNum;
		if (totalPages > 0) {//数据是否为空
			
			Log.v(TAG,"totalPages:---->" + totalPages);
			// Each new pager view gets its own adapter.
			if (dataViewPager.getAdapter() == null) {
				adapter = new DataViewPagerAdapter(getChildFragmentManager(),
						dataList, rowNum,isChallengeExam);
				dataViewPager.setAdapter(adapter);
				// The right arrow starts visible only when there are more pages than columnNum.
				if (columnNum < totalPages)
					pagerRightButton.setVisibility(View.VISIBLE);
				// Swiping is turned off when all pages fit at once: at most 1 page with one column
				// or at most 2 with two columns.
				if ((columnNum == 1 && totalPages <= 1)
						|| ((columnNum == 2 && totalPages <= 2)))
					dataViewPager.setPagingEnabled(false);
			}
			
		}else{
		    // With no items the pager gets no adapter and the no-content text is shown.
		    tv_noContent.setVisibility(View.VISIBLE);
		}
	}
	
	public void settv_noContentINVISIBLE(){
		tv_noContent.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Shows the begin and download buttons; the analysis button is left as it is.
	 */
	public void showActionButton(){
		btn_begin.setVisibility(View.VISIBLE);
		btn_download.setVisibility(View.VISIBLE);
	}

	public int getTotalPages() {
		return totalPages;
	}

}
