/*
 * Plain holder for one challenge type's name, request parameter, kind and two urls. All are
 * strings that stay null until set, and toString prints all five.
 */
package com.zalvibex.prova.model;

/**
 * One challenge type of the challenge centre; type is "test", "question" or empty.
 */
public class ChallengeType {
	private String name;
	private String parameter;
	private String type;
	/**
	 * Both urls are stored as given, as separate fields; this class neither builds nor checks
	 * them.
	 */
	private String filter_url;
	private String query_url;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getParameter() {
		return parameter;
	}
	public void setParameter(String parameter) {
		this.parameter = parameter;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getFilter_url() {
		return filter_url;
	}
	public void setFilter_url(String filter_url) {
		this.filter_url = filter_url;
	}
	public String getQuery_url() {
		return query_url;
	}
	public void setQuery_url(String query_url) {
		this.query_url = query_url;
	}

	@Override
	public String toString() {
		return "ChallengeType [name=" + name + ", parameter=" + parameter + ", type=" + type + ", filter_url=" + filter_url
				+ ", query_url=" + query_url + "]";
	}

}
