/*
 * Serializable result of a graded test. It holds a ServerAnswer per question, a status string, a
 * StatisticInfo and a ServerAnswerAttach for a zip. StatisticInfo carries rank, score and average,
 * max and min figures, as well as a list of Dimension entries, each with its own complete,
 * average, max and min strings.
 */
package com.zalvibex.prova.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class StatisticAnswer implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<ServerAnswer> answer = new ArrayList<ServerAnswer>();
	private String status;

	/**
	 * Stays null until it is set, unlike answer, which starts as an empty list.
	 */
	private StatisticInfo statistic;

	private ServerAnswerAttach zip;

	public ServerAnswerAttach getZip() {
		return zip;
	}

	public void setZip(ServerAnswerAttach zip) {
		this.zip = zip;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public List<ServerAnswer> getAnswer() {
		return answer;
	}

	public void setAnswer(List<ServerAnswer> answer) {
		this.answer = answer;
	}

	public StatisticInfo getStatistic() {
		return statistic;
	}

	public void setStatistic(StatisticInfo statistic) {
		this.statistic = statistic;
	}

	public static class Dimension implements Serializable {
		private static final long serialVersionUID = 1L;

		public String complete;
		public String average;
		public String max;
		public String min;
	}

	public static class StatisticInfo implements Serializable {
		private static final long serialVersionUID = 1L;

		public String rank;
		public String need;
		public String score;
		public String complete;
		public String average;
		public String max;
		public String min;

		public String sub_avg;
		public String pre_avg;

		/**
		 * The only int in StatisticInfo; every other figure is kept as a string.
		 */
		public int dimension_rank;

		/**
		 * Starts as an empty list, so callers can iterate over it without a null check.
		 */
		public List<Dimension> dimension = new ArrayList<Dimension>();
	}

}
