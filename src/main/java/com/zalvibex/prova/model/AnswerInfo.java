/*
 * Holds one answer: an id, the answer text, an int time and an attach string.
 */
package com.zalvibex.prova.model;

public class AnswerInfo {
	public String id;
	public String answer;
	public int time;
	public String attach;
}
