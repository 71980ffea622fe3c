/*
 * Holds a single-item test as a list of SingleItemList wrappers, each carrying one
 * SingleItemContent. getAllEntryList flattens them in list order and skips wrappers whose item is
 * null. getUnfiniedCount walks that flat list to count the questions that are still unanswered.
 */
package com.zalvibex.prova.model;

import java.util.ArrayList;
import java.util.List;

public class SingleTestContentInfo {

	private String test_id;
	private int item_count;
	private int option_display;
	private List<SingleItemList> item_list = new ArrayList<SingleItemList>();

	public String getTest_id() {
		return test_id;
	}

	public void setTest_id(String test_id) {
		this.test_id = test_id;
	}

	public int getItem_count() {
		return item_count;
	}

	public void setItem_count(int item_count) {
		this.item_count = item_count;
	}

	public int getOption_display() {
		return option_display;
	}

	public void setOption_display(int option_display) {
		this.option_display = option_display;
	}

	public List<SingleItemList> getItem_list() {
		return item_list;
	}

	public void setItem_list(List<SingleItemList> item_list) {
		this.item_list = item_list;
	}

	/**
	 * Builds a new list on every call, so a caller can change it without touching item_list; the
	 * question objects themselves are shared.
	 */
	public ArrayList<SingleItemContent> getAllEntryList() {
		ArrayList<SingleItemContent> m_pOrderEntryArray = new ArrayList<SingleItemContent>();
		if (item_list != null) {
			for (int i = 0; i < item_list.size(); i++) {
				if (item_list.get(i).getItem() != null) {
					m_pOrderEntryArray.add(item_list.get(i).getItem());
				}

			}
		}

		return m_pOrderEntryArray;
	}

	/**
	 * An FB question counts only when its answer is null or empty. Other types also count when the
	 * answer trims to "0". For example, an answer of "0" is finished for an FB question but
	 * unfinished for any other type.
	 */
	public int getUnfiniedCount() {
		int nCount = 0;
		ArrayList<SingleItemContent> m_pOrderEntryArray = getAllEntryList();
		for (int i = 0; i < m_pOrderEntryArray.size(); i++) {
			// A question whose answer type is null throws NullPointerException here.
			if (m_pOrderEntryArray.get(i).getEntry_answer_type().equalsIgnoreCase("FB")) {
				if (m_pOrderEntryArray.get(i).myAnswer == null || "".equals(m_pOrderEntryArray.get(i).myAnswer)) {
					nCount++;
				}
			} else {
				if (m_pOrderEntryArray.get(i).myAnswer == null || "0".equals(m_pOrderEntryArray.get(i).myAnswer.trim())
						|| "".equals(m_pOrderEntryArray.get(i).myAnswer)) {
					nCount++;
				}
			}
		}
		return nCount;
	}

	/**
	 * A new wrapper already holds an empty SingleItemContent, so getAllEntryList skips it only
	 * after setItem(null).
	 */
	public static class SingleItemList {
		private SingleItemContent item = new SingleItemContent();

		public SingleItemContent getItem() {
			return item;
		}

		public void setItem(SingleItemContent item) {
			this.item = item;
		}

	}
}
