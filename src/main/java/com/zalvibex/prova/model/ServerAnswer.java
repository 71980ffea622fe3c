/*
 * Serializable record of one graded answer. It keeps every value as a string: the correct answer
 * and the learner's answer, the correct comment, the correct and earned scores, and a free
 * comment. Each value has a getter and a setter. Because the scores are strings, callers must
 * parse them before doing arithmetic.
 */
package com.zalvibex.prova.model;

import java.io.Serializable;

public class ServerAnswer implements Serializable {
	/**
	 * A fixed serialVersionUID keeps older serialized forms readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	private String answer_correct;
	private String answer_my;
	private String comment_correct;
	private String score_correct;
	private String score_my;
	private String comment;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getAnswer_correct() {
		return answer_correct;
	}
	public void setAnswer_correct(String answer_correct) {
		this.answer_correct = answer_correct;
	}
	public String getAnswer_my() {
		return answer_my;
	}
	public void setAnswer_my(String answer_my) {
		this.answer_my = answer_my;
	}
	public String getComment_correct() {
		return comment_correct;
	}
	public void setComment_correct(String comment_correct) {
		this.comment_correct = comment_correct;
	}
	public String getScore_correct() {
		return score_correct;
	}
	public void setScore_correct(String score_correct) {
		this.score_correct = score_correct;
	}
	public String getScore_my() {
		return score_my;
	}
	public void setScore_my(String score_my) {
		this.score_my = score_my;
	}
	public String getComment() {
		return comment;
	}
	public void setComment(String comment) {
		this.comment = comment;
	}
	
}
