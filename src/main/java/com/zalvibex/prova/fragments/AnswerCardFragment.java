/*
 * A dialog fragment that shows an answer card: a list with one row per question, each showing its
 * number, a star mark and the chosen answer. The generic content object is only handled when it is
 * a TestContentInfo or a SingleTestContentInfo. For any other type the list is empty and no
 * progress text is set. The hosting activity must implement OnAnswerItemClickListener, which
 * onAttach enforces, and row, title and edit-button taps report zero-based positions to it. The
 * selected position in selectItem is shared between the fragment and its inner adapter, which uses
 * it to highlight one row.
 */
package com.zalvibex.prova.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Layout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalvibex.prova.R;
import com.zalvibex.prova.model.EntryInfo;
import com.zalvibex.prova.model.SingleItemContent;
import com.zalvibex.prova.model.SingleTestContentInfo;
import com.zalvibex.prova.model.TestContentInfo;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Non-default constructors are kept despite the lint rule. When the system recreates the fragment
 * it uses the no-arg constructor, so contentInfo is null and getCount returns 0.
 */
@SuppressLint("ValidFragment")
public class AnswerCardFragment<T> extends DialogFragment {
    private static final String TAG = "AnswerCardFragment";
    private ListView listView;
    private TextView tv_remainCount;
    /**
     * -1 means no row is highlighted, because adapter positions start at 0.
     */
    private int selectItem = -1;
    /**
     * Assigned in onAttach and used by every click handler the adapter installs.
     */
    private OnAnswerItemClickListener callBack;
    private boolean isSave;
    private T contentInfo;
    /**
     * Optional per-position option-display values, stored as strings and parsed with
     * Integer.parseInt in getView. When empty, the content's own option display is used instead.
     * When not empty, it needs a parseable entry for every list position.
     */
    private ArrayList<String> answer_type_list = new ArrayList<String>();

    public AnswerCardFragment() {
    }

    public AnswerCardFragment(T contentInfo) {
        this.contentInfo = contentInfo;
    }

    public AnswerCardFragment(T contentInfo, ArrayList<String> ans_type_list) {
        this.contentInfo = contentInfo;
        this.answer_type_list = ans_type_list;
    }

    public int getSelectItem() {
        return selectItem;
    }

    /**
     * Only stores the position. The adapter's click handlers call notifyDataSetChanged afterwards
     * so the highlight is redrawn.
     */
    public void setSelectItem(int selectItem) {
        this.selectItem = selectItem;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The activity must implement the listener. A failed cast is rethrown with the
            // activity named in the message, so the error shows which host is missing the
            // interface.
            callBack = (OnAnswerItemClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + "must implement OnAnswerItemClickListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_answer_card, container, false);
        // Anchors the dialog window to the top-right corner of the screen, and a touch outside the
        // window cancels it.
        getDialog().getWindow().getAttributes().gravity= Gravity.TOP|Gravity.RIGHT;
        getDialog().setCanceledOnTouchOutside(true);

        // Retrieve widgets
        listView = (ListView) contentView.findViewById(R.id.index_new_list);
        tv_remainCount = (TextView) contentView.findViewById(R.id.index_new_remain_count);
        if (contentInfo instanceof TestContentInfo) {
            TestContentInfo contentInfo_t = (TestContentInfo)contentInfo;
            // Shows answered over total, e.g. 20 entries with 5 unfinished gives "15/20". The
            // single-test branch takes its total from getItem_count rather than from the entry
            // list size.
            tv_remainCount.setText((contentInfo_t.getAllEntryList().size() - contentInfo_t.getUnfiniedCount()) + "/" + contentInfo_t.getAllEntryList().size());
        }else if (contentInfo instanceof SingleTestContentInfo) {
            SingleTestContentInfo contentInfo_t = (SingleTestContentInfo)contentInfo;
            tv_remainCount.setText((contentInfo_t.getItem_count() - contentInfo_t.getUnfiniedCount()) + "/" + contentInfo_t.getItem_count());
        }

        // Bind Adapter
        listView.setAdapter(new IndexAdapter(contentInfo));
        return contentView;
    }

    /**
     * Renders every row into one tall bitmap. Each row is built fresh through getView, measured at
     * exactly 400 pixels wide with unconstrained height, laid out and captured as a drawing cache.
     * The cached rows are then drawn top to bottom. For example, rows of height 60, 80 and 60 give
     * a 400x200 bitmap with rows drawn at y = 0, 60 and 140. The adapter needs at least one row,
     * because Bitmap.createBitmap rejects a zero width or height.
     */
    private Bitmap getWholeListViewItemsToBitmap(ListView listview){
        Log.d("asd", "" + listview);
        AnswerCardFragment<T>.IndexAdapter adapter = (IndexAdapter) listview.getAdapter(); //게체얻기
        int itemscount = adapter.getCount(); //아이템 갯수얻기
        int allitemsheight = 0;
        int itemWidth = 0;
        List<Bitmap> bmps = new ArrayList<Bitmap>();

        //각각의 높이를 가져온다. 캐쉬
        for (int i = 0; i < itemscount; i++) {
            View childView = adapter.getView(i, null, listview);
            childView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            itemWidth = childView.getMeasuredWidth();
            childView.layout(0, 0, childView.getMeasuredWidth(), childView.getMeasuredHeight());
            childView.setDrawingCacheEnabled(true);
            childView.buildDrawingCache();
            bmps.add(childView.getDrawingCache());
            allitemsheight += childView.getMeasuredHeight();
        }

        //이미지와 동일한 높이의 빈 비트맵 생성
        Bitmap bigbitmap = Bitmap.createBitmap(itemWidth, allitemsheight, Bitmap.Config.ARGB_8888);
        Canvas bigcanvas = new Canvas(bigbitmap);

        Paint paint = new Paint();
        int iHeight = 0;
        for (int i = 0; i < bmps.size(); i++) {
            Bitmap bmp = bmps.get(i);
            bigcanvas.drawBitmap(bmp, 0, iHeight, paint);
            iHeight += bmp.getHeight();
            // Each row bitmap is recycled right after it is copied onto the big canvas, so it
            // cannot be drawn again.
            bmp.recycle();
        }
        return bigbitmap;
    }

    /**
     * Compresses the bitmap as PNG into the file at the given path; PNG is lossless, so the
     * quality value 90 has no effect. File and IO errors are only printed, so the caller gets no
     * sign of failure.
     */
    private void savePic(Bitmap b, String strFileName) {
        try {
            FileOutputStream fos = new FileOutputStream(strFileName);
            if (null != fos) {
                b.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.flush();
                fos.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sets the dialog window to 400 by 468 pixels each time the fragment resumes.
        getDialog().getWindow().setLayout(400, 468);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Holder for one row's child views, stored as the row's tag so a recycled row skips the
     * findViewById lookups. The five answer views are the slots that showAnswer fills.
     */
    public static class ViewTag {
        public TextView m_pQuestionID;
        public TextView m_pQuestionAnswer01;
        public TextView m_pQuestionAnswer02;
        public TextView m_pQuestionAnswer03;
        public TextView m_pQuestionAnswer04;
        public TextView m_pQuestionAnswer05;
        public LinearLayout llayout_title;
        public Button m_editButton;
        public TextView m_star ;
    }

    /**
     * Reads the enclosing fragment's contentInfo directly; the constructor argument is ignored.
     */
    private class IndexAdapter extends BaseAdapter {

        public IndexAdapter(T contentInfo) {
        }

        @Override
        public int getCount() {
            // Stays 0 for any other content type, including null.
            int count = 0;
            if(contentInfo instanceof TestContentInfo){
                TestContentInfo contentInfo_t = (TestContentInfo)contentInfo;
                count = contentInfo_t.getAllEntryList().size();
            }else if (contentInfo instanceof SingleTestContentInfo){
                SingleTestContentInfo contentInfo_t = (SingleTestContentInfo)contentInfo;
                count = contentInfo_t.getAllEntryList().size();
            }
            return count;
        }

        @Override
        public Object getItem(int nPosition) {
            // The item is just the boxed position, and getItemId returns -1 for every row.
            return Integer.valueOf(nPosition);
        }

        @Override
        public long getItemId(int nPosition) {
            return -1;
        }

        @Override
        public View getView(final int nPosition, View pConvertView, ViewGroup pParent) {
            View pView = pConvertView;
            final ViewTag pTag;
            // A new row is inflated only when there is no view to recycle. The edit button is
            // hidden at that point, though its click listener is still set below.
            if (pView == null) {
                pView = LayoutInflater.from(getActivity()).inflate(R.layout.index_new_item, pParent, false);
                pTag = new ViewTag();
                pTag.m_pQuestionID = (TextView) pView.findViewById(R.id.question_id);
                pTag.m_pQuestionAnswer01 = (TextView) pView.findViewById(R.id.question_answer01);
                pTag.m_pQuestionAnswer02 = (TextView) pView.findViewById(R.id.question_answer02);
                pTag.m_pQuestionAnswer03 = (TextView) pView.findViewById(R.id.question_answer03);
                pTag.m_pQuestionAnswer04 = (TextView) pView.findViewById(R.id.question_answer04);
                pTag.m_pQuestionAnswer05 = (TextView) pView.findViewById(R.id.question_answer05);
                pTag.m_editButton = (Button) pView.findViewById(R.id.edit_button);
                pTag.m_editButton.setVisibility(View.INVISIBLE);
                pTag.m_star = (TextView) pView.findViewById(R.id.star);
                pTag.llayout_title = (LinearLayout) pView.findViewById(R.id.llayout_item_title);
                pView.setTag(pTag);
            } else {
                pTag = (ViewTag) pView.getTag();
            }

            final int index = nPosition;
            if(contentInfo instanceof TestContentInfo){
                TestContentInfo contentInfo_t = (TestContentInfo)contentInfo;
                EntryInfo pEntry = contentInfo_t.getAllEntryList().get(nPosition);
                // Shows the position 1-based and zero-padded to two digits, e.g. position 0 shows
                // "01" and position 11 shows "12".
                pTag.m_pQuestionID.setText(String.format("%02d", (nPosition + 1)));

                // A mark value of 1 shows the filled star; any other value shows the empty star.
                if(pEntry.m_bMark == 1){
                    pTag.m_star.setBackgroundResource(R.drawable.answer_star);
                }else{
                    pTag.m_star.setBackgroundResource(R.drawable.answer_nostar);
                }

                if(answer_type_list.isEmpty()){
                    showAnswer(pTag,pEntry.myAnswer,pEntry.getEntry_answer_type(),contentInfo_t.getOption_display());
                }else{
                    // An entry in answer_type_list overrides the content-wide option display for
                    // this row only.
                    showAnswer(pTag,pEntry.myAnswer,pEntry.getEntry_answer_type(), Integer.parseInt(answer_type_list.get(nPosition)));
                }
            }else if (contentInfo instanceof SingleTestContentInfo){
                SingleTestContentInfo contentInfo_t = (SingleTestContentInfo)contentInfo;
                SingleItemContent pEntry = contentInfo_t.getAllEntryList().get(nPosition);
                pTag.m_pQuestionID.setText(String.format("%02d", (nPosition + 1)));
                if(pEntry.m_bMark == 1){
                    pTag.m_star.setBackgroundResource(R.drawable.answer_star);
                }else{
                    pTag.m_star.setBackgroundResource(R.drawable.answer_nostar);
                }
                if (answer_type_list.isEmpty()) {
                    showAnswer(pTag, pEntry.myAnswer, pEntry.getEntry_answer_type(), contentInfo_t.getOption_display());
                } else {
                    showAnswer(pTag, pEntry.myAnswer, pEntry.getEntry_answer_type(), Integer.parseInt(answer_type_list.get(nPosition)));
                }
            }
            final ViewTag tag = pTag;
            // Tapping a row selects it and passes the text Layout of the fourth answer slot to
            // onAnswerClick (null if that view has not been laid out yet). It then also fires
            // onAnswerEditButtonClick and refreshes the list so the highlight moves.
            pView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View pV) {
                    setSelectItem(index);
                    Layout l = tag.m_pQuestionAnswer04.getLayout();
                    callBack.onAnswerClick(index,l);
                    callBack.onAnswerEditButtonClick(index);
                    IndexAdapter.this.notifyDataSetChanged();
                }
            });

            pTag.m_editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectItem(index);
                    callBack.onAnswerEditButtonClick(index);
                    // The edit button also closes the dialog. dismissAllowingStateLoss closes it
                    // even after the activity state has been saved, where a plain dismiss would
                    // throw.
                    dismissAllowingStateLoss();
                    IndexAdapter.this.notifyDataSetChanged();
                }
            });

            pTag.llayout_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the title toggles the mark in the model entry itself and swaps the
                    // star image at once without refreshing the list. Only then is the listener
                    // told the position.
                    if (contentInfo instanceof TestContentInfo) {
                        TestContentInfo contentInfo_t = (TestContentInfo) contentInfo;
                        EntryInfo pEntry = contentInfo_t.getAllEntryList().get(index);
                        if (pEntry.m_bMark == 1) {
                            pEntry.m_bMark = 0;
                            tag.m_star.setBackgroundResource(R.drawable.answer_nostar);
                        } else {
                            pEntry.m_bMark = 1;
                            tag.m_star.setBackgroundResource(R.drawable.answer_star);
                        }
                    } else if (contentInfo instanceof SingleTestContentInfo) {
                        SingleTestContentInfo contentInfo_t = (SingleTestContentInfo) contentInfo;
                        SingleItemContent pEntry = contentInfo_t.getAllEntryList().get(index);
                        if (pEntry.m_bMark == 1) {
                            pEntry.m_bMark = 0;
                            tag.m_star.setBackgroundResource(R.drawable.answer_nostar);
                        } else {
                            pEntry.m_bMark = 1;
                            tag.m_star.setBackgroundResource(R.drawable.answer_star);
                        }
                    }
                    callBack.onStarMarkClick(index);
                }
            });

            // The fifth slot gets a click handler only when showAnswer left it visible, which
            // happens when five or more options are set, showing "...", or when it holds a fill-in
            // answer.
            if (pTag.m_pQuestionAnswer05.getVisibility() == View.VISIBLE) {
                pTag.m_pQuestionAnswer05.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSelectItem(index);
                        callBack.onAnswerEditButtonClick(index);
                        IndexAdapter.this.notifyDataSetChanged();
                    }
                });
            }
            // Only the row whose position equals selectItem gets the edit background and
            // confirm-style button; every other row is reset to the normal look, which matters for
            // recycled views.
            if (getSelectItem() == index) {
                pView.setBackgroundDrawable(getResources().getDrawable(R.drawable.answer_edit_bg));
                pTag.m_editButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.answer_confirm_btn_bg));
            } else {
                pView.setBackgroundDrawable(getResources().getDrawable(R.drawable.answer_normal_bg));
                pTag.m_editButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.answer_edit_btn_bg));
            }
            return pView;
        }

        /**
         * show answer in item
         *
         * @param option_display 0 : chosen options shown as letters
         *                       otherwise : chosen options shown as numbers
         */
        void showAnswer(ViewTag viewTag, String answer, String answerType,int option_display) {
            // All five slots are hidden first, so a recycled row shows nothing from its previous
            // question.
            TextView[] tv = {viewTag.m_pQuestionAnswer01, viewTag.m_pQuestionAnswer02, viewTag.m_pQuestionAnswer03,
                    viewTag.m_pQuestionAnswer04, viewTag.m_pQuestionAnswer05};
            for (TextView view : tv) {
                view.setVisibility(View.INVISIBLE);
            }

            // Fill-in answers are shown as plain text in the first slot, black on white. A null or
            // empty answer leaves every slot hidden.
            if ("FB".equalsIgnoreCase(answerType)) { // FB Question Type
                if (answer == null || "".equalsIgnoreCase(answer)) {
                    // not answered
                } else {
                    viewTag.m_pQuestionAnswer01.setVisibility(View.VISIBLE);
                    viewTag.m_pQuestionAnswer01.setText(answer);
                    viewTag.m_pQuestionAnswer01.setBackgroundColor(Color.WHITE);
                    viewTag.m_pQuestionAnswer01.setTextColor(Color.BLACK);
                }
            } else { // MC/SC
                // For other types, the answer is a decimal integer whose bits mark the chosen
                // options, with bit 0 as the first option. An empty string counts as 0 (nothing
                // chosen). Null or non-numeric text makes Integer.valueOf throw
                // NumberFormatException. Reversing the binary string makes character i stand for
                // option i. For example, "13" gives 1101, reversed to 1011, which is options 0, 2
                // and 3.
                StringBuilder answerArray = new StringBuilder(Integer.toBinaryString(Integer.valueOf(("".equals(answer))? "0" : answer)));
                answerArray.reverse();
                Log.v(TAG, answerArray.toString());
                if (answerArray != null) {
                    int j = 0; // counter
                    int answerCount = 0;
                    for (int i = 0; i < answerArray.length(); i++) {
                        // if 1 - you've chosen 0 - not!
                        if (String.valueOf(answerArray.charAt(i)).equalsIgnoreCase("1")) {
                            answerCount++;
                            // At most four chosen options are drawn. Reaching a fifth set bit
                            // stops the scan, e.g. 31 (11111) shows A, B, C, D and then "..." in
                            // the fifth slot.
                            if (answerCount > 4) break;
                            if (option_display == 0) { // options shown as letters
                                tv[j].setVisibility(View.VISIBLE);
                                // Chosen options get a fully transparent background with white
                                // text. j advances only on set bits, so the options fill the slots
                                // from the left without gaps.
                                tv[j].setBackgroundColor(Color.parseColor("#00000000"));
                                tv[j].setTextColor(Color.WHITE);
                                // Adding 65 maps option 0 to 'A', 1 to 'B' and so on, so "13"
                                // shows A, C, D in letter mode and 1, 3, 4 in number mode.
                                tv[j].setText(("" + (char) (i + 65)));
                                j++;
                            } else { // options shown as numbers
                                tv[j].setVisibility(View.VISIBLE);
                                tv[j].setBackgroundColor(Color.parseColor("#00000000"));
                                tv[j].setTextColor(Color.WHITE);
                                tv[j].setText(("" + (i + 1)));
                                j++;
                            }
                        }
                    }
                    // The fifth slot holds only the overflow marker, never a fifth option.
                    if (answerCount > 4) {
                        tv[4].setVisibility(View.VISIBLE);
                        tv[4].setText("...");
                    }
                }
            }
        }
    }

    /**
     * Host activity callbacks. Each receives the zero-based list position of the row concerned.
     */
    public interface OnAnswerItemClickListener {
        public void onAnswerClick(int position, Layout l);
        public void onStarMarkClick(int position);
        public void onAnswerTextClick(int position);
        public void onAnswerEditButtonClick(int position);
    }
}
