/*
 * Lets a page move the pager to a given page and read the TestContentInfo and current selection.
 */
package com.zalvibex.prova.interfaces;

import com.zalvibex.prova.model.TestContentInfo;

public interface ExamInterface {
	public abstract void updateViewPager(int target_page);
	public abstract TestContentInfo getContentInfo();
	public abstract long getCurrentSelected();
}
