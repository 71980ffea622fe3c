/*
 * Binds class entries to list rows, showing the name and date. The name is sized by its length,
 * and a student or teacher background is picked by role.
 */
package com.zalvibex.prova.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalvibex.prova.R;
import com.zalvibex.prova.model.ClassItemInfo;
import com.zalvibex.prova.utils.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * 课程（class）listview的自定义列表项
 * 
 */
public class CourseListAdapter extends ArrayAdapter<List<ClassItemInfo>> {

    private List<ClassItemInfo> itemInfoList = new ArrayList<ClassItemInfo>();

    private int viewId;

    private Context context;

    public CourseListAdapter(Context context,int view_id, List objects) {
        super(context, view_id, objects);
        this.context = context;
        // The list passed in is read by position in getItemId and getView.
        this.itemInfoList = objects;
        viewId = view_id;
    }

    @Override
    public long getItemId(int position) {
        // The row id is the class id converted with Long.valueOf, so ids must be numeric.
        return Long.valueOf(itemInfoList.get(position).getId());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

		/* 初始化convertView */
        if (convertView == null) {
            // Inflated without attaching to parent, so the row keeps the layout params from
            // viewId; recycled rows skip this step.
            convertView = LayoutInflater.from(this.context).inflate(viewId, parent, false);
        }

		/* 将列表项中的内容对应到各个组件 */
        if (itemInfoList != null) {

            TextView rowName = ViewHolder.get(convertView, R.id.textview_row_name);
            TextView rowMeta = ViewHolder.get(convertView, R.id.textview_row_meta);


            ClassItemInfo crItemInfo = itemInfoList.get(position);
            String name = crItemInfo.getName();
            // Names longer than six characters use 22sp, others 28sp; for example, "Chemistry" (9)
            // gets 22sp and "Math" gets 28sp.
            if(6 < name.length() ){
                rowName.setTextSize(22.0f);
            }else{
                rowName.setTextSize(28.0f);
            }
            rowName.setText(name);
            rowMeta.setText(crItemInfo.getDate());

            // Only a role of "student", trimmed and in any case, gets the student selector; every
            // other role gets the teacher one.
            if("student".equalsIgnoreCase(crItemInfo.getRole().trim())) {
                convertView.setBackgroundResource(R.drawable.selector_class_student_item);
            }else{
                convertView.setBackgroundResource(R.drawable.selector_class_teacher_item);
            }

        }

        return convertView;
    }
}
