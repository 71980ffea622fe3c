package com.zalvibex.prova.model;

import java.util.List;

/**
 * Wrapper around a list of TestItemInfo; the list is null until set.
 */
public class ChallengeTestRank {
	private List<TestItemInfo> list;

	public List<TestItemInfo> getList() {
		return list;
	}
	/**
	 * This stores the caller's list itself, so later changes to it show through getList.
	 */
	public void setList(List<TestItemInfo> list) {
		this.list = list;
	}

	@Override
	public String toString() {
		return "ChallengeTestRank [list=" + list + "]";
	}

}
