/*
 * Shows one exam page as an image, marks the answer entries listed for that page, and turns taps
 * into entry selection. setData loads the page bitmap, the focus bar and one shared MyFixedString.
 * draw looks up each entry's record and draws an answer box and a highlight for the entry the
 * ExamInterface host reports as selected. A down event records the entry hit at that y, and a
 * confirmed single tap passes that id to the host.
 */
package com.zalvibex.prova.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.zalvibex.prova.R;
import com.zalvibex.prova.interfaces.ExamInterface;
import com.zalvibex.prova.model.EntryInfo;
import com.zalvibex.prova.model.TestContentInfo;
import com.zalvibex.prova.utils.AnswerUtils;
import com.zalvibex.prova.utils.FileUtils;
import com.zalvibex.prova.utils.MyFixedString;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PageView extends View {
	private TestContentInfo m_pInfo;
	private Bitmap m_pMap;
	private Drawable m_pFocusBar;
	private MyFixedString m_pText;
	private GestureDetector m_pGestureDetector;
	private final int m_nPageID;
	private ArrayList<String> answer_type_list;

	private EntryTapListener m_pGestureListener = new EntryTapListener();

	private class EntryTapListener extends
			GestureDetector.SimpleOnGestureListener {
		/**
		 * Holds the entry id hit by the last down event, or -1 when nothing was hit.
		 */
		private int m_lID = -1;

		@Override
		public boolean onDown(MotionEvent pME) {
			float fY = pME.getY();
			m_lID = m_pInfo.CheckHit(m_nPageID, fY);
			// Returning false on a miss makes the view decline the rest of that gesture, so no tap
			// is confirmed.
			return (m_lID != -1);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent pEvent) {
			boolean bRet = false;
			if (m_lID != -1) {
				// The host is type-checked first, so a context without ExamInterface ignores the
				// tap.
				if (getContext() instanceof ExamInterface) {
					ExamInterface testActivity = (ExamInterface) getContext();
					testActivity.updateViewPager(m_lID);
					bRet = true;
				}
			}
			return bRet;
		}
	}

	public PageView(Context pContext) {
		super(pContext);
		m_nPageID = -1;
	}

	public PageView(Context pContext, int nPageID, TestContentInfo pInfo) {
		super(pContext);
		m_nPageID = nPageID;
		setData(pInfo);
	}
	
	public PageView(Context pContext, int nPageID, TestContentInfo pInfo, ArrayList<String> answer_type_list) {
		super(pContext);
		m_nPageID = nPageID;
		this.answer_type_list = answer_type_list;
		setData(pInfo);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return m_pGestureDetector.onTouchEvent(event);
	}

	/*
	 * 帶入該頁的資料
	 */
	public void setData(TestContentInfo pInfo) {
		m_pInfo = pInfo;
		// Page images are numbered from 1, so page 0 loads 1.jpg. decodeFile returns null when it
		// cannot decode, and draw then skips the image.
		m_pMap = BitmapFactory.decodeFile(FileUtils.getExtractDir(getContext(), String.valueOf(m_pInfo.getExam_id()))
                .getAbsolutePath()
                + File.separator
                + (m_nPageID + 1)
                + ".jpg");
		m_pFocusBar = getResources().getDrawable(R.drawable.focus_bar_shape);

		Paint pPaint = new Paint();
		pPaint.setStyle(Paint.Style.STROKE);
		pPaint.setColor(getResources().getColor(R.color.white));
		pPaint.setTextSize(15);
		pPaint.setTextAlign(Paint.Align.CENTER);
		// Width 70, two lines, no gap and ALIGN_LEFT are used. With the centred Paint, Draw at x 0
		// shifts to 35, which centres each answer in the 70-px box.
		m_pText = new MyFixedString(70, 2, 0, 0, pPaint);

		m_pGestureDetector = new GestureDetector(getContext(),
				m_pGestureListener);

	}

	public int getPageID() {
		return m_nPageID;
	}

	@Override
	public void draw(Canvas pCanvas) {
		if (m_pMap != null)
			pCanvas.drawBitmap(m_pMap, 0, 0, null);

		if (m_nPageID < m_pInfo.getPage_list().size()) { // 檢查頁碼是否超過最大頁數
			List<ArrayList<EntryInfo>> localPageList = m_pInfo
					.getLocalPageList();
			if (localPageList != null
					&& localPageList.get(m_nPageID) != null
					&& localPageList != null) {

				List<EntryInfo> pList = localPageList.get(m_nPageID);
				// This cast is not checked, so draw needs an ExamInterface context.
				ExamInterface examActivity = (ExamInterface) getContext();
				Log.v("aaaa", "m_nPageID--->" + m_nPageID + "nI---->"
						+ m_nPageID);
				for (int nI = 0; nI < pList.size(); ++nI) {
					int START_Y = pList.get(nI).start_Y;
					int END_Y = pList.get(nI).end_Y;
					Log.v("aaaa", "START_Y--------->" + START_Y + "-------END_Y--------->" + END_Y);

					int entryId = pList.get(nI).getEntry_id();
					EntryInfo entryInfo = getEntryFromList(entryId);
					if (entryInfo != null) {
						String strAnswer;
						String strCorrectAnswer;
						// Fill-in answers are already text. Other types take their numeric type
						// from answer_type_list at entryId - 1, so the list must be set and entry
						// ids must start at 1.
						if ("FB".equalsIgnoreCase(entryInfo.getEntry_answer_type())) { // 填充题
							strAnswer = entryInfo.myAnswer;
							strCorrectAnswer = entryInfo.myCorrectAnswer;
						}
						else {
							strAnswer = AnswerUtils.convertAnswerToStr(
									Integer.parseInt(answer_type_list
											.get(entryId - 1)),
									entryInfo.myAnswer);
							strCorrectAnswer = AnswerUtils.convertAnswerToStr(
									Integer.parseInt(answer_type_list
											.get(entryId - 1)),
									entryInfo.myCorrectAnswer);
						}
						// An answer without a correct answer yet gets the left box, with its text
						// centred on the entry's vertical middle.
						if (strAnswer != null && !"".equals(strAnswer)
								&& (strCorrectAnswer == null || "".equals(strCorrectAnswer))
								) {
							m_pFocusBar.setBounds(0, START_Y, 70, END_Y);
							m_pFocusBar.draw(pCanvas);
							m_pText.SetText(strAnswer);
							m_pText.Draw(pCanvas, 0, (END_Y + START_Y) / 2);
						}
						// The selected entry is highlighted out to x 1024, starting at 71 when the
						// answer box is shown so the box stays visible.
						if (entryId == examActivity.getCurrentSelected()) {
							Log.v("aaaa", "START_Y--------->" + START_Y
									+ "-------END_Y--------->" + END_Y);
							if (strAnswer != null && !"".equals(strAnswer)
									&& (strCorrectAnswer == null || "".equals(strCorrectAnswer))) {
								m_pFocusBar.setBounds(71, START_Y, 1024, END_Y);
							}
							else {
								m_pFocusBar.setBounds(0, START_Y, 1024, END_Y);
							}
							m_pFocusBar.draw(pCanvas);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the first entry with that id, or null so that draw skips it.
	 */
	private EntryInfo getEntryFromList(int entryId) {
		ArrayList<EntryInfo> pageList = m_pInfo.getAllEntryList();
		for (int i = 0; i < pageList.size(); i++) {
			if (entryId == pageList.get(i).getEntry_id()) {
				return pageList.get(i);
			}
		}
		return null;
	}

	/**
	 * After this, m_pInfo is null, and both draw and onMeasure read it.
	 */
	public void Clear() {
		if (m_pMap != null) {
			m_pMap.recycle();
			m_pMap = null;
		}
		if (m_pFocusBar != null) {
			m_pFocusBar.setCallback(null);
			m_pFocusBar = null;
		}
		m_pText = null;
		m_pGestureDetector = null;
		m_pInfo = null;
	}

	/*
	 * 固定寬度 1024，高度依頁面高度
	 */
	@Override
	protected void onMeasure(int nWidthSpec, int nHeightSpec) {
		int nMyWidthMeasureSpec = MeasureSpec.makeMeasureSpec(1024,
				MeasureSpec.EXACTLY);
		// Height comes from the page data, so m_pInfo must be set before layout.
		int nMyHeightMeasureSpec = MeasureSpec.makeMeasureSpec(m_pInfo.getPage_height(),
				MeasureSpec.EXACTLY);
		setMeasuredDimension(nMyWidthMeasureSpec, nMyHeightMeasureSpec);
	}

	
}
