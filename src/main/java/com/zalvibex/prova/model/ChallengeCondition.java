package com.zalvibex.prova.model;

import java.util.ArrayList;

/**
 * A challenge condition: the search url and its filters; both stay null until set.
 */
public class ChallengeCondition {
	private String url;
	/**
	 * The list is stored and returned as the same object, not copied, so a caller's changes show
	 * here.
	 */
	private ArrayList<ChallengeConditonFilter> filter;

	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public ArrayList<ChallengeConditonFilter> getFilter() {
		return filter;
	}
	public void setFilter(ArrayList<ChallengeConditonFilter> filter) {
		this.filter = filter;
	}

	@Override
	public String toString() {
		return "ChallengeCondition [url=" + url + ", filter=" + filter + "]";
	}

}
