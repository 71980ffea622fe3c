/*
 * Models a paged exam sheet: pages of entries whose positions are given per page, plus the page
 * height. getAllEntryList flattens the pages once and writes absolute and page-index fields into
 * each EntryInfo; CheckHit, getUnfiniedCount and the per-page list all read the result.
 * getLocalPageList builds that per-page list once: an entry spanning several pages appears on
 * each, with start_Y and end_Y measured from that page's top. Neither cache is rebuilt when the
 * pages or the height change later.
 */
package com.zalvibex.prova.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TestContentInfo {

	private String exam_id;
	private int page_count;
	private int page_height;
	private int time;
	private int option_display;

	private List<PageList> page_list = new ArrayList<PageList>();

	public int getPage_count() {
		return page_count;
	}

	public void setPage_count(int page_count) {
		this.page_count = page_count;
	}

	public int getPage_height() {
		return page_height;
	}

	public void setPage_height(int page_height) {
		this.page_height = page_height;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public List<PageList> getPage_list() {
		return page_list;
	}

	public void setPage_list(List<PageList> pageArrayList) {
		this.page_list = pageArrayList;
	}

	public String getExam_id() {
		return exam_id;
	}

	public void setExam_id(String exam_id) {
		this.exam_id = exam_id;
	}

	public int getOption_display() {
		return option_display;
	}

	public void setOption_display(int option_display) {
		this.option_display = option_display;
	}

	public static class PageList {
		private Page page = new Page();

		public Page getPage() {
			return page;
		}

		public void setPage(Page page) {
			this.page = page;
		}

	}

	public static class Page {
		private int page_id;
		private int page_entry_count;

		
		private List<EntryList> page_entry_list = new ArrayList<EntryList>();

		public int getPage_id() {
			return page_id;
		}

		public void setPage_id(int page_id) {
			this.page_id = page_id;
		}

		public int getPage_entry_count() {
			return page_entry_count;
		}

		public void setPage_entry_count(int page_entry_count) {
			this.page_entry_count = page_entry_count;
		}

		public List<EntryList> getPage_entry_list() {
			return page_entry_list;
		}

		public void setPage_entry_list(List<EntryList> subjectEntryList) {
			this.page_entry_list = subjectEntryList;
		}

	}

	public static class EntryList {
		private EntryInfo page_entry = new EntryInfo();

		public EntryInfo getPage_entry() {
			return page_entry;
		}

		public void setPage_entry(EntryInfo page_entry) {
			this.page_entry = page_entry;
		}

	}

	/**
	 * Returns the entry_id under position fY on page index nPageID, or -1 when nothing matches or
	 * the index is past the last page. The first match wins, and a value equal to a boundary is
	 * not a hit. Example with page height 1000 and an entry at "800,300" on page 0 that ends on
	 * page 2: fY 900 on page 0 matches in the first loop, and fY 200 on page 1 matches in the
	 * second.
	 */
	public int CheckHit(int nPageID, float fY) {
		Log.v("aaaa", "fY----->" + fY + "------>nPageID" + nPageID);
		if (nPageID < page_list.size()) {
			List<EntryList> pList = page_list.get(nPageID).getPage().getPage_entry_list();
			for (int nI = 0; nI < pList.size(); nI++) {
				if (pList.get(nI).getPage_entry().getEntry_position_startY() < fY) {
					if (pList.get(nI).getPage_entry().getEntry_position_endY() > fY) {
						return pList.get(nI).getPage_entry().getEntry_id();
					} else {
						// The entry ends on a later page (the stored end page is 1-based, hence
						// the -1), so endY refers to that page and any fY below startY here is
						// inside the entry.
						if (pList.get(nI).getPage_entry().getEntry_end_position_page() - 1 != nPageID)
							return pList.get(nI).getPage_entry().getEntry_id();
					}
				}
			}
			// Entries that began on an earlier page and end on this one are hits when fY is above
			// their endY; this check needs the startPageId values that getAllEntryList fills in.
			List<EntryInfo> allList = getAllEntryList();
			for (int nI = 0; nI < allList.size(); nI++) {
				if (allList.get(nI).startPageId < nPageID
						&& allList.get(nI).getEntry_end_position_page() - 1 == nPageID) {
					if (fY < allList.get(nI).getEntry_position_endY()) {
						return allList.get(nI).getEntry_id();
					}
				}
			}

		}

		return -1;
	}

	/**
	 * Sums the declared page_entry_count values rather than the list sizes, so the total can
	 * differ from getAllEntryList().size().
	 */
	public int getTotalEntryCount() {
		int totalEntryCount = 0;
		for (int i = 0; i < page_list.size(); i++) {
			totalEntryCount += page_list.get(i).getPage().page_entry_count;

		}
		return totalEntryCount;
	}

	public ArrayList<EntryInfo> getAllEntryList() {

		// Built only on the first call. A null or empty page_list at that point leaves an empty
		// list cached for good, and the cached list itself is returned to callers.
		if (m_pOrderEntryArray == null) {
			m_pOrderEntryArray = new ArrayList<EntryInfo>();
			if (page_list != null) {
				for (int i = 0; i < page_list.size(); i++) {
					if (page_list.get(i).getPage().getPage_entry_list() != null) {
						int size = page_list.get(i).getPage().getPage_entry_list().size();
						for (int j = 0; j < size; j++) {
							EntryInfo entryInfo = page_list.get(i).getPage().getPage_entry_list().get(j)
									.getPage_entry();
							// With page height 1000, an entry at "800,300" on page 0 that ends on
							// page 2 gets absolute_startY 800, absolute_endY 1300, entryHeight
							// 500, startPageId 0 and endPageId 1.
							entryInfo.absolute_startY = entryInfo.getEntry_position_startY() + page_height * i;
							entryInfo.absolute_endY = entryInfo.getEntry_position_endY()
									+ page_height * (entryInfo.getEntry_end_position_page() - 1);
							entryInfo.startPageId = i;
							entryInfo.endPageId = entryInfo.getEntry_end_position_page() - 1;

							entryInfo.entryHeight = entryInfo.absolute_endY - entryInfo.absolute_startY;
							m_pOrderEntryArray.add(entryInfo);
						}
					}
				}
			}
		}

		return m_pOrderEntryArray;
	}

	private ArrayList<EntryInfo> m_pOrderEntryArray = null;

	/**
	 * Applies the same rule as SingleTestContentInfo.getUnfiniedCount, but to the cached entries.
	 */
	public int getUnfiniedCount() {
		int nCount = 0;
		ArrayList<EntryInfo> m_pOrderEntryArray = getAllEntryList();
		for (int i = 0; i < m_pOrderEntryArray.size(); i++) {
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
	
	private ArrayList<ArrayList<EntryInfo>> localPageList = null;
	
	public ArrayList<ArrayList<EntryInfo>> getLocalPageList() {
		if (localPageList == null) {
			createLocalPageEntryList();
		}
		return localPageList;
	}
	
	/**
	 * Each spanning entry needs an endPageId below page_count, or get(i + k) throws. Entries whose
	 * startPageId is page_count or more are left out.
	 */
	private void createLocalPageEntryList() {
		localPageList = new ArrayList<ArrayList<EntryInfo>>();
		ArrayList<EntryInfo> allEntryList = getAllEntryList();
		ArrayList<EntryInfo> localEntryInfoList = null;
		for (int i = 0; i < page_count; i++) {
			localEntryInfoList = new ArrayList<EntryInfo>();
			localPageList.add(localEntryInfoList);
		}
		int nTempDiff;
		for (int i = 0; i < page_count; i++) {

			Log.v("aaaa", "page_count" + page_count + "allEntryList.size()" + allEntryList.size());
			for (int j = 0; j < allEntryList.size(); j++) {
				// The first page receives the cached object itself, so the start_Y and end_Y set
				// below are written into the cached list as well.
				if(i == allEntryList.get(j).startPageId){
					localPageList.get(i).add(allEntryList.get(j));
					nTempDiff = allEntryList.get(j).endPageId - i;
					if (nTempDiff > 0) {
						// an entry spanning several pages gets a copy on each following page
						for (int k = 1; k <= nTempDiff; k++) {
							try {
								localPageList.get(i + k).add((EntryInfo) allEntryList.get(j).clone());
							} catch (CloneNotSupportedException e) {
								e.printStackTrace();
							}
						}

					}
				}
				
			}
		}
		for (int nI = 0; nI< localPageList.size(); nI++) {
			ArrayList<EntryInfo> arrayEntry = localPageList.get(nI);
			for (int nJ = 0; nJ < arrayEntry.size(); nJ++) {
				EntryInfo pInfo = arrayEntry.get(nJ);
				// Measured in whole pages back to the entry's start page. For the example entry,
				// page 0 gives start_Y 800 and end_Y 1300, and its clone on page 1 gives start_Y
				// -200 and end_Y 300.
				pInfo.start_Y = (pInfo.startPageId - nI) * page_height + pInfo.getEntry_position_startY();
				pInfo.end_Y = pInfo.start_Y + pInfo.entryHeight;
				Log.v("aaaa", "pInfo.start_Y-------------->" + pInfo.start_Y
						+ "pInfo.end_Y-------------->" + pInfo.end_Y);

			}
		}
	}
}
