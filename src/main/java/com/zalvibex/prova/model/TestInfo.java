/*
 * Serializable description of one downloadable exam. It holds ids, a name, a timing mode, a PDF
 * flag, a download link, a size, a last-modified value, an expiry int and a publish_score value,
 * each with a getter and a setter. ExamDownloadInterface.onSuccess passes one of these objects to
 * its handler.
 */
package com.zalvibex.prova.model;

import java.io.Serializable;

public class TestInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	private String exam_id;	//作业id
	private String exam_name;	//作业名字
	private String test_assign_id;	//作业编号(用来检测作业是否完成)
	private int time;	//(0 - 不限时, 1 - 倒计时, 2 - 正计时)
	private int is_pdf;	//是否是pdf(0-flash elearning, 1-pdf)
	private String link;	//PDF下载地址
	private String size;	//文件大小
	private String lastmodify;	//更新时间
	private int expire;
	/**
	 * Defaults to 1 when no setter runs, unlike the other int fields here, which start at 0.
	 */
	private int publish_score = 1;
	
	
	
	public String getExam_id() {
		return exam_id;
	}
	public void setExam_id(String exam_id) {
		this.exam_id = exam_id;
	}
	public String getExam_name() {
		return exam_name;
	}
	public void setExam_name(String exam_name) {
		this.exam_name = exam_name;
	}
	public String getTest_assign_id() {
		return test_assign_id;
	}
	public void setTest_assign_id(String test_assign_id) {
		this.test_assign_id = test_assign_id;
	}
	public int getTime() {
		return time;
	}
	public void setTime(int time) {
		this.time = time;
	}
	public int getIs_pdf() {
		return is_pdf;
	}
	public void setIs_pdf(int is_pdf) {
		this.is_pdf = is_pdf;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public String getLastmodify() {
		return lastmodify;
	}
	public void setLastmodify(String lastmodify) {
		this.lastmodify = lastmodify;
	}
	public int getExpire() {
		return expire;
	}
	public void setExpire(int expire) {
		this.expire = expire;
	}
	public int getPublish_score() {
		return publish_score;
	}
	public void setPublish_score(int publish_score) {
		this.publish_score = publish_score;
	}
	
}
