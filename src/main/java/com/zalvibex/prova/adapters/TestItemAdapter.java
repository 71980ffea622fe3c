/*
 * Binds test entries to list rows: name, date and course name, a top-rank badge, an analysis icon
 * when scores are published, and backgrounds for selected and already-read tests.
 */
package com.zalvibex.prova.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvibex.prova.R;
import com.zalvibex.prova.model.TestItemInfo;
import com.zalvibex.prova.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据列表（test）listview的自定义列表项
 * 
 */
public class TestItemAdapter extends ArrayAdapter<List<TestItemInfo>> {

	private List<TestItemInfo> itemInfoList = new ArrayList<TestItemInfo>();

	private int viewId;

	private Context context;

	public TestItemAdapter(Context context, int view_id, List objects) {
		super(context, view_id, objects);
		this.context = context;
		itemInfoList = objects;
		viewId = view_id;
	}

	@Override
	public long getItemId(int position) {
		// The row id is the test id converted with Long.valueOf.
		return Long.valueOf(itemInfoList.get(position).getId());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		/* 初始化convertView */
		if (convertView == null) {
			convertView = LayoutInflater.from(this.context).inflate(viewId, parent,
					false);
		}

		/* 将列表项中的内容对应到各个组件 */
		if (itemInfoList != null) {
			TextView rowName = ViewHolder.get(convertView, R.id.textview_row_name);
			TextView rowDate = ViewHolder.get(convertView, R.id.textview_row_date);
			TextView rowMeta = ViewHolder.get(convertView, R.id.textview_row_meta);
			//最受欢迎的考试的排名直接在这里实现
			TextView rowfoot= ViewHolder.get(convertView, R.id.footer);
			ImageView imageView = ViewHolder.get(convertView, R.id.iv_item_analysis);

			TestItemInfo crItemInfo = itemInfoList.get(position);

			String name = crItemInfo.getName();
			String courseName = crItemInfo.getCourse_name();


			// A recommend value of 1 to 3, set by DataViewPagerAdapter for the first three
			// challenge items, picks a badge; any other value hides the footer, so a recycled row
			// drops its old badge.
			if(crItemInfo.recommend == 1){
				rowfoot.setVisibility(View.VISIBLE);
				rowfoot.setBackgroundResource(R.drawable.top1_show);
			}else if(crItemInfo.recommend == 2){
				rowfoot.setVisibility(View.VISIBLE);
				rowfoot.setBackgroundResource(R.drawable.top2_show);
			}else if(crItemInfo.recommend == 3){
				rowfoot.setVisibility(View.VISIBLE);
				rowfoot.setBackgroundResource(R.drawable.top3_show);
			}else{
				rowfoot.setVisibility(View.GONE);
			}

			if(crItemInfo.isSelected){
				// Selection first picks the clicked or normal background, and a read test then
				// overrides it, so a read row never shows the selected background.
				convertView.setBackgroundResource(R.drawable.list_click_bg);
			}
			else{
				convertView.setBackgroundResource(R.drawable.list_normal_bg);
			}
			if(crItemInfo.getPublish_score()==1){
				imageView.setVisibility(View.VISIBLE);
			}else{
				imageView.setVisibility(View.GONE);
			}
			if (crItemInfo.getHave_read() == 1){
				convertView.setBackgroundResource(R.drawable.listview_have_read);
				convertView.setAlpha(0.75f);
			}else{
				// Opacity is reset for unread rows, since a recycled row may still carry 0.75 from
				// a read test.
				convertView.setAlpha(1f);
			}

			// Concatenating with "" shows a null name or date as the text "null", while a null
			// course name below becomes empty.
			rowName.setText("" + name);
			rowDate.setText("" + crItemInfo.getDate());
			
			if (courseName==null) {
				courseName="";
			}
			rowMeta.setText(courseName);

		}

		return convertView;
	}
}
