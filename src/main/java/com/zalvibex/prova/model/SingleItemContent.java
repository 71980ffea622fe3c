/*
 * Holds one question of a single-item test: its text, audio, answer type, template id, option
 * count and options. It also holds the learner's answer in three forms (string, display string and
 * int), a mark, a time and two attach flags. Each option is reached through an OptionList wrapper
 * that holds an Option, so reading the content takes getOption().getOption_content().
 */
package com.zalvibex.prova.model;

import java.util.ArrayList;
import java.util.List;

public class SingleItemContent {
	private String id;
	private String question;
	private String audio;
	private int is_attach;
	/**
	 * Starts empty rather than null, so SingleTestContentInfo.getUnfiniedCount counts an untouched
	 * question as unfinished. A null set through setMyAnswer is counted as unfinished too.
	 */
	public String myAnswer = "";
	public String myDisplayAnswer;
	public int myIntAnswer;
	private String entry_answer_type;
	private String question_template_id;
	private int option_count;
	public int time;
	/**
	 * Starts as an empty list, but setOption_list can replace it with null.
	 */
	private List<OptionList> option_list = new ArrayList<OptionList>();
	public int m_bMark;
	public int has_attach;

	public int getIs_attach() {
		return is_attach;
	}

	public void setIs_attach(int is_attach) {
		this.is_attach = is_attach;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	public String getMyAnswer() {
		return myAnswer;
	}

	public void setMyAnswer(String myAnswer) {
		this.myAnswer = myAnswer;
	}

	public String getMyDisplayAnswer() {
		return myDisplayAnswer;
	}

	public void setMyDisplayAnswer(String myDisplayAnswer) {
		this.myDisplayAnswer = myDisplayAnswer;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getEntry_answer_type() {
		return entry_answer_type;
	}

	public void setEntry_answer_type(String entry_answer_type) {
		this.entry_answer_type = entry_answer_type;
	}

	public String getQuestion_template_id() {
		return question_template_id;
	}

	public void setQuestion_template_id(String question_template_id) {
		this.question_template_id = question_template_id;
	}

	public int getOption_count() {
		return option_count;
	}

	public void setOption_count(int option_count) {
		this.option_count = option_count;
	}

	public List<OptionList> getOption_list() {
		return option_list;
	}

	public void setOption_list(List<OptionList> option_list) {
		this.option_list = option_list;
	}

	public static class Option {
		private String option_content;

		public String getOption_content() {
			return option_content;
		}

		public void setOption_content(String option_content) {
			this.option_content = option_content;
		}

	}

	/**
	 * A new wrapper already holds an empty Option, so getOption() returns non-null unless
	 * setOption(null) was called.
	 */
	public static class OptionList {
		private Option option = new Option();

		public Option getOption() {
			return option;
		}

		public void setOption(Option option) {
			this.option = option;
		}

	}

}
