/*
 * Wraps a list of ChallengeType values with plain accessors.
 */
package com.zalvibex.prova.model;

import java.util.List;

public class ChallengeCategory {
	/**
	 * Stays null until setType runs, so toString then prints type=null.
	 */
	private List<ChallengeType> type;

	public List<ChallengeType> getType() {
		return type;
	}
	public void setType(List<ChallengeType> type) {
		this.type = type;
	}
	
	@Override
	public String toString() {
		return "ChallengeCategory [type=" + type + "]";
	}

}
