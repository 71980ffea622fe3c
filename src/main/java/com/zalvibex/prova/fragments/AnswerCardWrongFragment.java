/*
 * Shows a dialog docked to the right edge that lists every question of a test as a row comparing
 * the correct answer with the user's answer, and tints rows where the two differ. Rows come from
 * contentInfo, which is rendered only when it is a TestContentInfo or a SingleTestContentInfo;
 * each entry is matched by id to a ServerAnswer in answerList. IndexAdapter builds each row,
 * decoding choice answers from an integer bitmask into up to four letters or numbers per side, or
 * showing plain text for the "FB" answer type. Clicks on a row, its edit button, its title or
 * certain answer cells update selectItem, report to the host activity through
 * OnAnswerItemClickListener, and mostly refresh the list so the selected row is highlighted.
 */
package com.zalvibex.prova.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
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
import com.zalvibex.prova.model.ServerAnswer;
import com.zalvibex.prova.model.SingleItemContent;
import com.zalvibex.prova.model.SingleTestContentInfo;
import com.zalvibex.prova.model.TestContentInfo;

import java.util.ArrayList;

@SuppressLint("ValidFragment")
public class AnswerCardWrongFragment<T> extends DialogFragment {
	private final static String TAG = "AnswerCardWrongFragment";
	/**
	 * Set in onAttach and used by every click handler in the adapter, so rows must not be clicked
	 * before the fragment is attached.
	 */
	private OnAnswerItemClickListener callBack;
	private ListView listView;
	private Button btn_myAnswer;
	private Button btn_correctAnswer;

	/**
	 * When true, onCreateView hides the my-answer button; INVISIBLE keeps the space it takes in
	 * the layout.
	 */
	private boolean isReadOnly;
	private ArrayList<ServerAnswer> answerList = new ArrayList<ServerAnswer>();
	/**
	 * Position of the highlighted row; -1 matches no adapter position, so no row is highlighted
	 * until a click sets it.
	 */
	private int selectItem = -1;
	private boolean isMyAnswer;

	private ArrayList<String> return_questionArrayList;
	private ArrayList<String> questionArrayList;
	/**
	 * Left empty by the three- and five-argument constructors, which makes getView use the
	 * content's own option_display for every row.
	 */
	private ArrayList<String> answer_type_list = new ArrayList<String>();
	private T contentInfo;
	private String userId;
	/**
	 * When not empty, one entry per row; an empty string hides that row's edit button.
	 */
	private ArrayList<String> examComment = new ArrayList<String>();

	/**
	 * Used when the system re-creates the fragment; every field keeps its default, and
	 * examComment stays empty.
	 */
	public AnswerCardWrongFragment(){
		
	}
	
	/**
	 * Leaves answer_type_list empty, so all rows share the content's option_display.
	 */
	public AnswerCardWrongFragment(T contentInfo, ArrayList<ServerAnswer> answerList, boolean isReadOnly, ArrayList<String> examComment, String userId) {
		this.userId = userId;
		this.contentInfo = contentInfo;
		this.answerList = answerList;
		this.isReadOnly = isReadOnly;
		this.examComment = examComment;
	}
	
	/**
	 * The extra answer_type_list gives one display type per row; each entry must parse as an int,
	 * or getView throws NumberFormatException.
	 */
	public AnswerCardWrongFragment(T contentInfo, ArrayList<ServerAnswer> answerList, boolean isReadOnly, ArrayList<String> examComment, String userId, ArrayList<String> answer_type_list) {
		this.userId = userId;
		this.contentInfo = contentInfo;
		this.answerList = answerList;
		this.isReadOnly = isReadOnly;
		this.examComment = examComment;
		this.answer_type_list = answer_type_list;
	}


	/**
	 * Leaves userId null and examComment empty.
	 */
	public AnswerCardWrongFragment(T contentInfo, ArrayList<ServerAnswer> answerList, boolean isReadOnly){
		this.contentInfo = contentInfo;
		this.answerList = answerList;
		this.isReadOnly = isReadOnly;
	}
	
	public int getSelectItem() {
		return selectItem;
	}

	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host activity must implement the listener; any other host fails here with a
			// rethrown ClassCastException naming the activity.
			callBack = (OnAnswerItemClickListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + "must implement OnAnswerItemClickListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.v("asdsadasd", String.valueOf(isMyAnswer));
		View contentView = inflater.inflate(R.layout.fragment_answer_card_wrong, container, false);
		// Gravity.RIGHT docks the dialog window against the right edge of the screen.
		getDialog().getWindow().getAttributes().gravity = Gravity.RIGHT;
		getDialog().setCanceledOnTouchOutside(true);

		listView = (ListView) contentView.findViewById(R.id.index_new_list);
		btn_myAnswer = (Button) contentView.findViewById(R.id.btn_myanswer);
		btn_correctAnswer = (Button) contentView.findViewById(R.id.btn_correctanswer);

		if (isReadOnly) {
			btn_myAnswer.setVisibility(View.INVISIBLE);

		}
		// The adapter receives isMyAnswer only at creation; later changes to the field do not
		// reach an existing adapter.
		listView.setAdapter(new IndexAdapter(contentInfo, isMyAnswer));

		return contentView;
	}
	/**
	 * Linear scan that returns the first answer whose id equals the entry id, or logs an error and
	 * returns null. getView uses the result without a null check, so every entry must have a
	 * matching answer.
	 */
	private ServerAnswer getAnswerFromList(String id) {
		for (int i = 0; i < answerList.size(); i++) {
			if (answerList.get(i).getId().equals(id)) {
				return answerList.get(i);
			}
		}
		Log.e(TAG, "数据格式不正确！");
		return null;
	}


	@Override
	public void onResume() {
		super.onResume();
		// Sets the window to 400 by 553 pixels each time the fragment resumes, overriding the
		// sizes given in the layout.
		getDialog().getWindow().setLayout(400, 553);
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
	 * Fills one row per entry; the contentInfo argument is not stored, so rows read the fragment's
	 * own field.
	 */
	private class IndexAdapter extends BaseAdapter{
		private boolean isMyAnswer;
		
		public IndexAdapter(T contentInfo, boolean isMyAnswer){
			this.isMyAnswer = isMyAnswer;
		}

		@Override
		public View getView(final int nPosition, View pConvertView, ViewGroup pParent) {
			View pView = pConvertView;
			ViewTag pTag;
			// Views are looked up once when a row is inflated and cached in a ViewTag; recycled
			// rows reuse the tag and skip findViewById.
			if (pView == null) {
				LayoutInflater inflater = LayoutInflater.from(getActivity());
				pView = inflater.inflate(R.layout.index_new_item2, pParent, false);
				pTag = new ViewTag();
				pTag.m_pQuestionID = (TextView) pView.findViewById(R.id.question_id);
				pTag.m_pQuestionAnswer01 = (TextView) pView.findViewById(R.id.question_answer01);
				pTag.m_pQuestionAnswer02 = (TextView) pView.findViewById(R.id.question_answer02);
				pTag.m_pQuestionAnswer03 = (TextView) pView.findViewById(R.id.question_answer03);
				pTag.m_pQuestionAnswer04 = (TextView) pView.findViewById(R.id.question_answer04);
				pTag.m_pQuestionAnswer05 = (TextView) pView.findViewById(R.id.question_answer05);
				
				pTag.m_pQuestionAnswer06 = (TextView) pView.findViewById(R.id.question_answer06);
				pTag.m_pQuestionAnswer07 = (TextView) pView.findViewById(R.id.question_answer07);
				pTag.m_pQuestionAnswer08 = (TextView) pView.findViewById(R.id.question_answer08);
				pTag.m_pQuestionAnswer09 = (TextView) pView.findViewById(R.id.question_answer09);
				pTag.m_pQuestionAnswer10 = (TextView) pView.findViewById(R.id.question_answer10);
				pTag.m_editButton = (Button) pView.findViewById(R.id.edit_button);
				pTag.m_star = (TextView) pView.findViewById(R.id.star);
				// Set only at inflation, because a recycled row keeps its text.
				pTag.m_editButton.setText(getResources().getString(R.string.exam_wrong_comment));
				pTag.llayout_title = (LinearLayout) pView.findViewById(R.id.llayout_item_title);
				pView.setTag(pTag);
			} else {
				pTag = (ViewTag) pView.getTag();
			}
			
			final int index = nPosition;

			Log.v("ewrfwefvwfv", String.valueOf(examComment.size()));
			// An empty examComment (the three-argument constructor) leaves every edit button
			// shown. Otherwise it must have at least as many entries as the list has rows, or this
			// get throws. A recycled row's button is shown again when its row has a comment.
			if(!examComment.isEmpty() && "".equals(examComment.get(index))){
				pTag.m_editButton.setVisibility(View.INVISIBLE);
			}else{
				pTag.m_editButton.setVisibility(View.VISIBLE);
			}
			
			if (contentInfo instanceof TestContentInfo) {
				final TestContentInfo testContentInfo = (TestContentInfo) contentInfo;
				// nPosition indexes the entry list directly, so getCount must agree with the same
				// list.
				EntryInfo pEntry = testContentInfo.getAllEntryList().get(nPosition);
				ServerAnswer pAnswer = getAnswerFromList(pEntry.getId());

				// Two-digit, one-based number: position 0 shows "01" and position 11 shows "12".
				pTag.m_pQuestionID.setText(String.format("%02d", nPosition + 1));
				if(isMyAnswer){
					String displayAnswer = String.valueOf(pAnswer.getAnswer_my());
					// The comparison ignores case, so "a" and "A" count as the same answer; a
					// mismatch gives the wrong-answer colour and a match the normal background.
					if(!displayAnswer.equalsIgnoreCase(String.valueOf(pAnswer.getAnswer_correct()))){
						pView.setBackgroundColor(getResources().getColor(R.color.answer_card_item_wrong));
					}else{
						pView.setBackgroundDrawable(getResources().getDrawable(R.drawable.answer_normal_bg));
					}
				}else{
					String displayAnswer = String.valueOf(pAnswer.getAnswer_my());
					if(!displayAnswer.equalsIgnoreCase(String.valueOf(pAnswer.getAnswer_correct()))){
						pView.setBackgroundColor(getResources().getColor(R.color.answer_card_item_wrong));
					}else{
						pView.setBackgroundDrawable(getResources().getDrawable(R.drawable.answer_normal_bg));
					}
				}

				// m_bMark equal to 1 shows a filled star; any other value shows an empty one.
				if (pEntry.m_bMark == 1) {
					pTag.m_star.setBackgroundResource(R.drawable.answer_star);
				} else {
					pTag.m_star.setBackgroundResource(R.drawable.answer_nostar);
				}
				
				// An empty list makes every row use the content's option_display; otherwise this
				// row's own entry from the list is parsed and used.
				if(answer_type_list.isEmpty()) {
					showCorrectAnswer(pTag, String.valueOf(pAnswer.getAnswer_correct()),
							pEntry.getEntry_answer_type(), testContentInfo.getOption_display());
					showMyAnswer(pTag, String.valueOf(pAnswer.getAnswer_my()),
							pEntry.getEntry_answer_type(), testContentInfo.getOption_display());
				}else {
					showCorrectAnswer(pTag, String.valueOf(pAnswer.getAnswer_correct()),
						pEntry.getEntry_answer_type(), Integer.parseInt(answer_type_list.get(nPosition)));
					showMyAnswer(pTag, String.valueOf(pAnswer.getAnswer_my()),
							pEntry.getEntry_answer_type(), Integer.parseInt(answer_type_list.get(nPosition)));
				}
			} else if (contentInfo instanceof SingleTestContentInfo) {

				final SingleTestContentInfo testContentInfo = (SingleTestContentInfo) contentInfo;
				// Same steps as the TestContentInfo branch, reading SingleItemContent entries
				// instead.
				SingleItemContent pEntry = testContentInfo.getAllEntryList().get(nPosition);
				ServerAnswer pAnswer = getAnswerFromList(pEntry.getId());

				pTag.m_pQuestionID.setText(String.format("%02d", nPosition + 1));
				if(isMyAnswer){
					String displayAnswer = String.valueOf(pAnswer.getAnswer_my());
					if(!displayAnswer.equalsIgnoreCase(String.valueOf(pAnswer.getAnswer_correct()))){
						pView.setBackgroundColor(getResources().getColor(R.color.answer_card_item_wrong));
					}else{
						pView.setBackgroundDrawable(getResources().getDrawable(R.drawable.answer_normal_bg));
					}
				}else{
					String displayAnswer = String.valueOf(pAnswer.getAnswer_my());
					if(!displayAnswer.equalsIgnoreCase(String.valueOf(pAnswer.getAnswer_correct()))){
						pView.setBackgroundColor(getResources().getColor(R.color.answer_card_item_wrong));
					}else{
						pView.setBackgroundDrawable(getResources().getDrawable(R.drawable.answer_normal_bg));
					}
				}

				if (pEntry.m_bMark == 1) {
					pTag.m_star.setBackgroundResource(R.drawable.answer_star);
				} else {
					pTag.m_star.setBackgroundResource(R.drawable.answer_nostar);
				}
				
				if(answer_type_list.isEmpty()) {
					showCorrectAnswer(pTag, String.valueOf(pAnswer.getAnswer_correct()),
							pEntry.getEntry_answer_type(), testContentInfo.getOption_display());
					showMyAnswer(pTag, String.valueOf(pAnswer.getAnswer_my()),
							pEntry.getEntry_answer_type(), testContentInfo.getOption_display());
				}else {
					showCorrectAnswer(pTag, String.valueOf(pAnswer.getAnswer_correct()),
						pEntry.getEntry_answer_type(), Integer.parseInt(answer_type_list.get(nPosition)));
					showMyAnswer(pTag, String.valueOf(pAnswer.getAnswer_my()),
							pEntry.getEntry_answer_type(), Integer.parseInt(answer_type_list.get(nPosition)));
				}
			}
			// A final copy so the click listeners below can capture the row's views.
			final ViewTag tag = pTag;
			pView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View pV) {
					// Records the clicked row and passes the layout of cell 04;
					// notifyDataSetChanged then redraws the rows so the highlight moves to it.
					AnswerCardWrongFragment.this.setSelectItem(index);
					callBack.onAnswerClick(index, tag.m_pQuestionAnswer04.getLayout());
					notifyDataSetChanged();
				}
			});
			
			pTag.m_editButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AnswerCardWrongFragment.this.setSelectItem(index);
					callBack.onAnswerEditButtonClick(index);
					notifyDataSetChanged();
				}
			});
			
			pTag.llayout_title.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Toggles m_bMark on the model entry itself, so the change persists in
					// contentInfo, and updates the star directly without redrawing the list.
					if (contentInfo instanceof TestContentInfo) {
						TestContentInfo testContentInfo = (TestContentInfo) contentInfo;
						EntryInfo pEntry = testContentInfo.getAllEntryList().get(index);
						if (pEntry.m_bMark == 1) {
							pEntry.m_bMark = 0;
							tag.m_star.setBackgroundResource(R.drawable.answer_nostar);
						} else {
							pEntry.m_bMark = 1;
							tag.m_star.setBackgroundResource(R.drawable.answer_star);
						}
					} else if (contentInfo instanceof SingleTestContentInfo) {
						SingleTestContentInfo testContentInfo = (SingleTestContentInfo) contentInfo;
						SingleItemContent pEntry = testContentInfo.getAllEntryList().get(index);
						if (pEntry.m_bMark == 1) {
							pEntry.m_bMark = 0;
							tag.m_star.setBackgroundResource(R.drawable.answer_nostar);
						} else {
							pEntry.m_bMark = 1;
							tag.m_star.setBackgroundResource(R.drawable.answer_star);
						}
					}
					// Reported after the toggle, so the host sees the new mark value.
					callBack.onStarMarkClick(index);
				}
			});
			
			// This checks visibility left by showCorrectAnswer, so it runs after the answer cells
			// are filled. The listener is never removed, so a recycled view keeps the one set for an
			// earlier row whose cell was visible.
			if(pTag.m_pQuestionAnswer05.getVisibility() == View.VISIBLE){
				pTag.m_pQuestionAnswer05.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AnswerCardWrongFragment.this.setSelectItem(index);
						callBack.onAnswerTextClick(index, isMyAnswer);
						notifyDataSetChanged();
					}
				});
			}
			
			if(pTag.m_pQuestionAnswer10.getVisibility() == View.VISIBLE){
				pTag.m_pQuestionAnswer10.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AnswerCardWrongFragment.this.setSelectItem(index);
						// Passes the opposite flag to the cell 05 listener, so the host can tell
						// which answer group was clicked.
						callBack.onAnswerTextClick(index, !isMyAnswer);
						notifyDataSetChanged();
						
					}
				});
			}
			pTag.m_pQuestionAnswer01.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					AnswerCardWrongFragment.this.setSelectItem(index);
					Log.d(TAG, "m_pQuestionAnswer01 onClick");
					// The text click is forwarded only when the last visible line is ellipsized,
					// meaning the answer is cut off; either way the row is selected and redrawn.
					Layout layout = tag.m_pQuestionAnswer01.getLayout();
					int lines = layout.getLineCount();
					if (lines > 0) {
						if (layout.getEllipsisCount(lines - 1) > 0) {
							callBack.onAnswerTextClick(index, isMyAnswer);
						}
					}
					notifyDataSetChanged();
				}
				
			});
			
			// Runs last so the selection background replaces the wrong or normal background chosen
			// above.
			if(AnswerCardWrongFragment.this.getSelectItem() == index){
				pView.setBackgroundDrawable(getResources().getDrawable(R.drawable.answer_edit_bg));
			}
			
			return pView;
		}
		
		/**
		 * Fills cells 01 to 05 with the correct answer. Non-"FB" answers must be a decimal integer
		 * or empty, or Integer.valueOf throws.
		 */
		void showCorrectAnswer(ViewTag pTag, String sAnswer, String sAnswerType, int display_type){
			
			Log.v(TAG, "answerType:------>" + sAnswerType);
			Log.v(TAG, "answer:------->" + sAnswer);
			
			TextView[] tv = { pTag.m_pQuestionAnswer01, pTag.m_pQuestionAnswer02, pTag.m_pQuestionAnswer03,
					pTag.m_pQuestionAnswer04, pTag.m_pQuestionAnswer05 };
			// Hides all five cells first, so a recycled row does not keep letters from its earlier
			// position.
			for (TextView view : tv) {
				view.setVisibility(View.INVISIBLE);
			}
			
			if ("FB".equalsIgnoreCase(sAnswerType)) {
				if(sAnswer == null || sAnswer.equalsIgnoreCase("")){
					// An empty "FB" answer leaves cell 01 hidden with a transparent background.
					pTag.m_pQuestionAnswer01.setBackgroundColor(Color.parseColor("#00000000"));
				}else{
					pTag.m_pQuestionAnswer01.setVisibility(View.VISIBLE);
					pTag.m_pQuestionAnswer01.setTextColor(Color.BLACK);
					pTag.m_pQuestionAnswer01.setBackgroundColor(Color.WHITE);
				}

				pTag.m_pQuestionAnswer01.setText(sAnswer);
			} else {
				// Bit i of the answer selects option i. For "5" the binary is "101", reversed to
				// "101", so bits 0 and 2 are set and the cells show "A" and "C", or "1" and "3"
				// when display_type is not 0. An empty string counts as 0 and shows nothing.
				StringBuilder answerArray = new StringBuilder(Integer.toBinaryString("".equals(sAnswer) ? 0 : Integer.valueOf(sAnswer)));
				answerArray.reverse();
				Log.v(TAG, answerArray.toString());
				if (answerArray != null) {
					int j = 0, answerCount = 0;
					for (int i = 0; i < answerArray.length(); i++) {
						if (String.valueOf(answerArray.charAt(i)).equalsIgnoreCase("1")) {
							++answerCount;
							// Only the first four set bits get a cell; j counts the cells used, so
							// it never goes past index 3 here.
							if (answerCount <= 4) {
								if(display_type == 0) {
									tv[j].setVisibility(View.VISIBLE);
									tv[j].setBackgroundColor(Color.parseColor("#00000000"));
									tv[j].setTextColor(Color.WHITE);
									// Adding 65 maps option index 0 to 'A', 1 to 'B', and so on.
									tv[j].setText("" + (char) (i + 65));
									++j;
								}else {
									tv[j].setVisibility(View.VISIBLE);
									tv[j].setBackgroundColor(Color.parseColor("#00000000"));
									tv[j].setTextColor(Color.WHITE);
									tv[j].setText("" + (i+1));
									++j;
								}
							}
						} 
					}
					// More than four chosen options put "....." in cell 05. For "31" (binary
					// 11111) cells 01 to 04 show A to D and cell 05 shows the marker, which also
					// enables the listener registered on that cell in getView.
					if (answerCount > 4) {
						tv[4].setVisibility(View.VISIBLE);
						tv[4].setTextSize(24);
						tv[4].setText(".....");
					}
				} 
			}
			
		}

		/**
		 * Fills cells 06 to 10 with the user's answer, under the same input rules as
		 * showCorrectAnswer.
		 */
		void showMyAnswer(ViewTag pTag, String sAnswer, String sAnswerType, int display_type) {
			
			Log.v(TAG, "answerType:------>" + sAnswerType);
			Log.v(TAG, "answer:------->" + sAnswer);
			TextView[] tv = { pTag.m_pQuestionAnswer06,pTag.m_pQuestionAnswer07, pTag.m_pQuestionAnswer08,
					pTag.m_pQuestionAnswer09, pTag.m_pQuestionAnswer10 };

			for (TextView view : tv) {
				view.setVisibility(View.INVISIBLE);
			}
			
			if ("FB".equalsIgnoreCase(sAnswerType)) {
				if(sAnswer == null || sAnswer.equalsIgnoreCase("")){
				}else{
					// Unlike the correct-answer side, an empty "FB" answer here leaves cell 06
					// hidden and its colours unchanged.
					pTag.m_pQuestionAnswer06.setVisibility(View.VISIBLE);
					pTag.m_pQuestionAnswer06.setTextColor(Color.BLACK);
					pTag.m_pQuestionAnswer06.setBackgroundColor(Color.WHITE);
				}
				pTag.m_pQuestionAnswer06.setText(sAnswer);
			}else {
				// Same bitmask decoding as showCorrectAnswer, but written into the second group of
				// cells (06 to 10) for the user's own answer.
				StringBuilder answerArray = new StringBuilder(Integer.toBinaryString("".equals(sAnswer) ? 0 : Integer.valueOf(sAnswer)));
				answerArray.reverse();
				Log.v(TAG, answerArray.toString());
				if (answerArray != null) {
					int j = 0, answerCount = 0;
					for (int i = 0; i < answerArray.length(); i++) {
						if (String.valueOf(answerArray.charAt(i)).equalsIgnoreCase("1")) {
							++answerCount;
							if (answerCount <= 4) {
								if(display_type == 0) {
									tv[j].setVisibility(View.VISIBLE);
									tv[j].setBackgroundColor(Color.parseColor("#00000000"));
									tv[j].setTextColor(Color.WHITE);
									tv[j].setText("" + (char) (i + 65));
									++j;
								}else{
									tv[j].setVisibility(View.VISIBLE);
									tv[j].setTextColor(Color.WHITE);
									tv[j].setBackgroundColor(Color.parseColor("#00000000"));
									tv[j].setText("" + (i+1));
									++j;
								}
							}
						} 
					}
					// Same overflow rule as showCorrectAnswer, using cell 10 as the marker, which
					// also turns on the click listener registered on m_pQuestionAnswer10 in getView.
					if (answerCount > 4) {
						tv[4].setVisibility(View.VISIBLE);
						tv[4].setTextSize(24);
						tv[4].setText(".....");
					}
				} 
			}
		}
		
		@Override
		public int getCount() {
			// Row count is the size of the entry list for either supported content type, and 0 for
			// anything else.
			if (contentInfo instanceof TestContentInfo) {
				TestContentInfo testContentInfo = (TestContentInfo) contentInfo;
				return testContentInfo.getAllEntryList().size();

			} else if (contentInfo instanceof SingleTestContentInfo) {
				SingleTestContentInfo testContentInfo = (SingleTestContentInfo) contentInfo;
				return testContentInfo.getAllEntryList().size();
			}
			return 0;
		}

		@Override
		public Object getItem(int nPosition) {
			// Returns the position itself rather than an entry; nothing in this code reads it.
			return nPosition;
		}

		@Override
		public long getItemId(int nPosition) {
			// Every row reports the same id, -1.
			return -1;
		}

	}
	
	/**
	 * Holds a row's views. Cells 01 to 05 show the correct answer and 06 to 10 the user's answer;
	 * cell 05 and cell 10 double as overflow markers.
	 */
	public static class ViewTag{
		public TextView m_pQuestionID;
		public TextView m_pQuestionAnswer01;
		public TextView m_pQuestionAnswer02;
		public TextView m_pQuestionAnswer03;
		public TextView m_pQuestionAnswer04;
		public TextView m_pQuestionAnswer05;
		public TextView m_pQuestionAnswer06;
		public TextView m_pQuestionAnswer07;
		public TextView m_pQuestionAnswer08;
		public TextView m_pQuestionAnswer09;
		public TextView m_pQuestionAnswer10;
		public Button m_editButton;
		public LinearLayout llayout_title;
		public TextView m_star;
	}
	
	/**
	 * Implemented by the host activity; each call receives the row position clicked.
	 */
	public interface OnAnswerItemClickListener {
		public void onAnswerClick(int nIndex, Layout layout);
		
		public void onAnswerEditButtonClick(int nIndex);
		
		public void onStarMarkClick(int nIndex);
		
		public void onAnswerTextClick(int nIndex, boolean isMyAnswer);
	}
}
