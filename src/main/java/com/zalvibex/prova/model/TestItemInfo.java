/*
 * Serializable list row for one test, holding ids, name, date, course, a read flag and a
 * publish_score int, and inheriting ItemInfo's isSelected flag. Three public ints,
 * is_question_base, isChallenge and recommend, are set directly and have no accessors.
 */
package com.zalvibex.prova.model;

import java.io.Serializable;

/**
 * ItemInfo is not Serializable, so isSelected is left out of the serialized form and comes back
 * false after deserialization.
 */
public class TestItemInfo extends ItemInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String date;
	private String seq_id;
	private String test_assign_id;
	private String course_name;
	private String course_id;
	private String tested_id;
	/**
	 * Starts at 0 here, while TestInfo's publish_score starts at 1.
	 */
	private int publish_score;
	private int have_read;

	public int is_question_base;// =1 列表标题后加标记
	public int isChallenge;	// =2 老师出的题 = 1职员个人己检测题  = 0 学生练习题
	public int recommend;	//= 1 大家的推荐 

	public int getHave_read() {
		return have_read;
	}

	public void setHave_read(int have_read) {
		this.have_read = have_read;
	}

	public int getPublish_score() {
		return publish_score;
	}

	public void setPublish_score(int publish_score) {
		this.publish_score = publish_score;
	}

	public String getTested_id() {
		return tested_id;
	}

	public void setTested_id(String tested_id) {
		this.tested_id = tested_id;
	}

	public String getCourse_name() {
		return course_name;
	}

	public void setCourse_name(String course_name) {
		this.course_name = course_name;
	}

	public String getCourse_id() {
		return course_id;
	}

	public void setCourse_id(String course_id) {
		this.course_id = course_id;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getSeq_id() {
		return seq_id;
	}

	public void setSeq_id(String seq_id) {
		this.seq_id = seq_id;
	}

	public String getTest_assign_id() {
		return test_assign_id;
	}

	public void setTest_assign_id(String test_assign_id) {
		this.test_assign_id = test_assign_id;
	}

	/**
	 * Leaves out tested_id, publish_score, have_read, isSelected and the three public ints, so two
	 * rows can print the same text and still differ.
	 */
	@Override
	public String toString() {
		return "TestItemInfo [id=" + id + ", name=" + name + ", date=" + date + ", seq_id=" + seq_id + ", test_assign_id=" + test_assign_id
				+ ", course_name=" + course_name + ", course_id=" + course_id + "]";
	}

}
