/*
 * Splits a string into lines that each fit BLOCK_WIDTH pixels of the given Paint, at most
 * LINE_COUNT_LIMIT of them (one when the limit is below one), and ends the last line with … when
 * text remains. It then draws those lines centred vertically on a point. SetText does the breaking
 * and caches the used width, the total height and the y shift that Draw applies, so SetText must
 * run before Draw.
 */
package com.zalvibex.prova.utils;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

public class MyFixedString // 支援多行文字的物件， 行與行之間有間距(LINE_GAP)， 並且可使用超過畫面邊界的部份以 …代替。
{
	private final int BASELINE_OFFSET; // 每行文字 baseline 與該行起始 y 座標的偏移值
	private final int BLOCK_WIDTH; // 最大的寬度
	private boolean m_bCutOff; // 文字內容是否以 …代替了超出畫面的部份。
	private final int LINE_COUNT_LIMIT; // 使用多少行来呈現文字， 若原文有超過此行數， 則以 … 來取代最後一個字元後的部份。
	private final int LINE_GAP; // 行距
	private final int LINE_HEIGHT; // 每行佔了多少畫面的高度值
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_RIGHT = 1;
	private final int Y_LINE_OFFSET; // 每行起始點與行起始點的 y 座標差異值 。( 註：與 baseline 不同 )
	private final int m_nAlign; // 繪製時所需的對齊方式
	private ArrayList<String> m_arrayData;
	private int m_nYStartOffset; // 繪製時起始的 y 座標與第一行起始點的位移值，以達到 將原文內容 定位在正中央的效果。
	private int m_nMaxWidth; // 最大使用的寬度值，若比 BLOCK_WIDTH 還小， 則以使用了幾個字元的寬度而定。
	private int m_nTotalHeight; // 最大使用的高度值，若比畫面最大高還小， 則以使用了幾行而定。
	private int m_nLineCount; // 使用了幾行來呈現原來的文字。
	private Paint m_pPaint;

	public MyFixedString(int nWidth, int nLineCount, int nLineGap,
			int nXCoordinateAlign, Paint pPaint) {
		m_arrayData = new ArrayList<String>();
		m_nMaxWidth = 0;
		m_nLineCount = 0;
		BLOCK_WIDTH = nWidth;
		m_nAlign = nXCoordinateAlign;
		m_nMaxWidth = 0;
		m_pPaint = pPaint;
		LINE_COUNT_LIMIT = nLineCount;
		LINE_GAP = nLineGap;
		// Metrics are read once into final fields. Example: ascent -12 and descent 4 give
		// LINE_HEIGHT 16 and BASELINE_OFFSET 12 - 8 = 4, the distance from a line's vertical
		// middle down to its baseline.
		Paint.FontMetricsInt pMat = m_pPaint.getFontMetricsInt();
		LINE_HEIGHT = pMat.descent - pMat.ascent;
		BASELINE_OFFSET = -pMat.ascent - (pMat.descent - pMat.ascent) / 2;
		Y_LINE_OFFSET = LINE_HEIGHT + LINE_GAP;
	}

	public MyFixedString(String strInput, int nWidth, int nLineCount, int nLineGap,
			int nXCoordinateAlign, Paint pPaint) {
		m_arrayData = new ArrayList<String>();
		m_nMaxWidth = 0;
		m_nLineCount = 0;
		BLOCK_WIDTH = nWidth;
		m_nAlign = nXCoordinateAlign;
		m_nMaxWidth = 0;
		m_pPaint = pPaint;
		LINE_COUNT_LIMIT = nLineCount;
		LINE_GAP = nLineGap;
		Paint.FontMetricsInt pMat = m_pPaint.getFontMetricsInt();
		LINE_HEIGHT = pMat.descent - pMat.ascent;
		BASELINE_OFFSET = -pMat.ascent - (pMat.descent - pMat.ascent) / 2;
		Y_LINE_OFFSET = LINE_HEIGHT + LINE_GAP;
		// strInput is laid out at once, so a null string throws here.
		SetText(strInput);
	}

	public int GetWidth() {
		return m_nMaxWidth;
	}

	public int GetLineCount() {
		return m_nLineCount;
	}

	public int GetHeight() {
		return m_nTotalHeight;
	}

	public Paint GetPaint() {
		return m_pPaint;
	}
	
	public void SetText(String strInput) // 需事先在外面設好要顯示的文字。
	{
		m_arrayData.clear();
		m_nLineCount = 0;
		m_nMaxWidth = 0;

		Rect rectBound = new Rect();
		// The ellipsis width comes from its pixel bounds and is reserved on a cut-off line.
		m_pPaint.getTextBounds("…", 0, 1, rectBound);
		int nEllipsisWidth = rectBound.right - rectBound.left;

		float pMeasuredWidth[] = new float[1];
		int nStart = 0;
		int nEnd = strInput.length();
		boolean bBreak = false;
		while (bBreak == false) {
			// breakText counts how many characters from nStart fit within BLOCK_WIDTH and writes
			// their width to pMeasuredWidth[0].
			int nCount = m_pPaint.breakText(strInput, nStart, nEnd, true,
					BLOCK_WIDTH, pMeasuredWidth);
			// Lines before the last allowed one are taken whole; the last allowed line goes to the
			// else branch, where an ellipsis may be needed.
			if (m_nLineCount < LINE_COUNT_LIMIT - 1) {
				++m_nLineCount;
				int nBlockWidth = (int) pMeasuredWidth[0];
				if (m_nMaxWidth > nBlockWidth)
					nBlockWidth = m_nMaxWidth;
				m_nMaxWidth = nBlockWidth;
				if ((nStart + nCount) == nEnd) {
					bBreak = true;
					m_nTotalHeight = m_nLineCount * LINE_HEIGHT
							+ (m_nLineCount > 1 ? m_nLineCount - 1 : 0)
							* LINE_GAP;
				}
				m_arrayData.add(strInput.substring(nStart, nStart + nCount));
				nStart += nCount;
			}
			else {
				m_bCutOff = ((nStart + nCount) != nEnd);
				if (m_bCutOff) {
					// The line is broken again to the width left after the ellipsis, so the line
					// plus … still fits BLOCK_WIDTH.
					nCount = m_pPaint.breakText(strInput, nStart, nEnd, true,
							BLOCK_WIDTH - nEllipsisWidth, pMeasuredWidth);
					m_pPaint.getTextBounds(strInput, nStart, nStart + nCount,
							rectBound);
					int nBlockWidth = (int) pMeasuredWidth[0] + nEllipsisWidth;
					if (m_nMaxWidth > nBlockWidth)
						nBlockWidth = m_nMaxWidth;
					m_nMaxWidth = nBlockWidth;
					m_arrayData.add(strInput
							.substring(nStart, nStart + nCount) + "…");
				}
				else {
					m_arrayData.add(strInput.substring(nStart, nStart + nCount));
					if (m_nMaxWidth < (int) pMeasuredWidth[0])
						m_nMaxWidth = (int) pMeasuredWidth[0];
				}
				bBreak = true;
				// Height here counts m_nLineCount + 1 lines and m_nLineCount gaps, since the final
				// line was not added to m_nLineCount.
				m_nTotalHeight = (m_nLineCount + 1) * LINE_HEIGHT
						+ m_nLineCount * LINE_GAP;
			}
		}
		// Example: two lines, LINE_HEIGHT 16, gap 0 and BASELINE_OFFSET 4 give a total of 32 and
		// an offset of 8 - 4 = 4, so Draw puts the baselines at y - 4 and y + 12, centring the
		// block on y.
		m_nYStartOffset = (m_nTotalHeight - LINE_HEIGHT) / 2 - BASELINE_OFFSET;
	}

	public void Draw(Canvas pCanvas, float fX, float fY) {
		float fStartY = fY - m_nYStartOffset;
		float fRealX = fX;

		// fX becomes the block's left edge for ALIGN_LEFT and its right edge otherwise; with a
		// centred Paint it is always the left edge and the text is centred in BLOCK_WIDTH.
		if (m_pPaint.getTextAlign() == Paint.Align.CENTER)
			fRealX += BLOCK_WIDTH / 2;
		else {
			if (m_nAlign == ALIGN_LEFT) {
				if (m_pPaint.getTextAlign() == Paint.Align.RIGHT)
					fRealX += BLOCK_WIDTH;
			}
			else {
				if (m_pPaint.getTextAlign() == Paint.Align.LEFT)
					fRealX -= BLOCK_WIDTH;
			}
		}

		for (int nI = 0; nI < m_arrayData.size(); ++nI) {
			String strData = m_arrayData.get(nI);
			pCanvas.drawText(strData, fRealX, fStartY, m_pPaint);
			fStartY += Y_LINE_OFFSET;
		}
	}
}
