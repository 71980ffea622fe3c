/*
 * Holds one answer submission with every header value as a string, plus a list of AnswerInfo
 * entries.
 */
package com.zalvibex.prova.model;

import java.util.ArrayList;

public class AnswerSubmitPdf {
	public String test_id;
	public String test_assign_id;
	public String snapshot;
	public String course_id;
	public String countdown;
	public String seed;
	public String date_start;
	public String date_end;
	public String username;
	/**
	 * Starts as an empty list rather than null, so callers can add answers straight away.
	 */
	public ArrayList<AnswerInfo> question_answer = new ArrayList<AnswerInfo>();

}
