/*
 * Shows a serializable list of items in a ListView, picking the row adapter from the type of the
 * first item, and forwards taps to the hosting activity. newInstance stores the list in the
 * arguments under "list", and onCreateView reads it back before setAdapter builds the adapter. A
 * tap marks exactly one item as selected and passes the adapter's item at that position to
 * BaseActivity.onMyItemSelected, so the host must be a BaseActivity.
 */
package com.zalvibex.prova.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zalvibex.prova.R;
import com.zalvibex.prova.activities.BaseActivity;
import com.zalvibex.prova.adapters.CourseListAdapter;
import com.zalvibex.prova.adapters.TestItemAdapter;
import com.zalvibex.prova.model.ClassItemInfo;
import com.zalvibex.prova.model.ItemInfo;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class ContentListFragment extends Fragment{
    private final static String TAG = ContentListFragment.class.getSimpleName();


    /**
     * This is the list handed to the adapter, and the click handler writes the isSelected flags
     * into its items.
     */
    private ArrayList<? extends ItemInfo> dataList;

    public static ContentListFragment newInstance(ArrayList<? extends ItemInfo> list){
        ContentListFragment	fragment = new ContentListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("list", list);
        fragment.setArguments(bundle);

        return fragment;
    }

	@SuppressWarnings("unchecked")
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		View fragmentView = inflater.inflate(R.layout.fragment_viewpager_data_list, container, false);

        //get data
        dataList = (ArrayList<? extends ItemInfo>) getArguments().getSerializable("list");

        // Any failure in this block is logged and the inflated layout is still returned without an
        // adapter. An empty list is one such failure, because setAdapter reads element 0.
        try{
            //update listView
            ListView listView = (ListView)fragmentView.findViewById(R.id.listview_data_list);

            setAdapter(listView);

            //click listeners
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> adapter_view, View v, int position,
                        long id) {

                    // Sets the tapped item and clears all the others. For example, tapping
                    // position 2 of a four-item list leaves only item 2 selected.
                    for(int i = 0; i < dataList.size(); i ++){
                        if(i == position) dataList.get(i).isSelected = true;
                        else dataList.get(i).isSelected = false;
                    }

                    Object selectedItem = adapter_view.getAdapter().getItem(position);
                    ((BaseActivity)getActivity()).onMyItemSelected(selectedItem);
                }
            });
        }catch(Exception ex){
            Log.w(TAG, "update listView error: "+ex.getMessage());
        }

		return fragmentView;
	}


    private void setAdapter(ListView listView){
        // The first item decides the adapter for the whole list: a ClassItemInfo gets the course
        // row layout and anything else gets the exam row layout. A mixed list is drawn with
        // whichever adapter its first item chose.
        if(dataList.get(0) instanceof ClassItemInfo){
            //Course && Sub Course
            listView.setAdapter(
                    new CourseListAdapter(getActivity(),
                            R.layout.listview_class_data_item_row,
                            dataList));

        }else{
            //Exam
            listView.setAdapter(
                    new TestItemAdapter(getActivity(),
                            R.layout.listview_exam_data_item_row,
                            dataList));
        }

    }
}
