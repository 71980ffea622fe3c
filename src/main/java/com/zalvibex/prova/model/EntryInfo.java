/*
 * Describes one answer entry on a paged exam sheet: its id, answer type and count, its vertical
 * span on its start page and the page where it ends, plus the learner's answer, mark and time.
 * TestContentInfo derives the absolute, page-index and height fields from the position string and
 * the page height, then clones entries that span pages and sets start_Y and end_Y for each page.
 */
package com.zalvibex.prova.model;

public class EntryInfo implements Cloneable {
	private String id;
	private int entry_id;
	/**
	 * Read as at least two comma-separated integers, the start and end Y; for example, "120,480"
	 * gives 120 and 480.
	 */
	private String entry_position;
	private int entry_end_position_page;
	private int entry_group_position;
	private int entry_answer_count;
	private String entry_answer_type;
	public String myAnswer = "";
	public String myCorrectAnswer  = "";;
	public int m_bMark;
	public int time;
	public int entryHeight;
	
	public int absolute_startY;
	public int absolute_endY;
	public int startPageId;
	public int endPageId;
	
	public int start_Y;
	public int end_Y;
	
	private String audio;
	private int is_attach;
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getEntry_id() {
		return entry_id;
	}

	public void setEntry_id(int entry_id) {
		this.entry_id = entry_id;
	}

	public String getEntry_position() {
		return entry_position;
	}

	public void setEntry_position(String entry_position) {
		this.entry_position = entry_position;
	}
	public int getEntry_end_position_page() {
		return entry_end_position_page;
	}
	public void setEntry_end_position_page(int entry_end_position_page) {
		this.entry_end_position_page = entry_end_position_page;
	}
	public int getEntry_group_position() {
		return entry_group_position;
	}


	public void setEntry_group_position(int entry_group_position) {
		this.entry_group_position = entry_group_position;
	}


	public int getEntry_answer_count() {
		return entry_answer_count;
	}


	public void setEntry_answer_count(int entry_answer_count) {
		this.entry_answer_count = entry_answer_count;
	}


	public String getEntry_answer_type() {
		return entry_answer_type;
	}


	public void setEntry_answer_type(String entry_answer_type) {
		this.entry_answer_type = entry_answer_type;
	}


	/**
	 * Parses the text again on every call; a null position throws NullPointerException and
	 * non-integer text throws NumberFormatException.
	 */
	public int getEntry_position_startY() {
		return Integer.parseInt(entry_position.split(",")[0]);
	}
	
	/**
	 * Throws ArrayIndexOutOfBoundsException when the position holds no comma.
	 */
	public int getEntry_position_endY() {
		return Integer.parseInt(entry_position.split(",")[1]);
	}

	public int getAbsolute_startY() {
		return absolute_startY;
	}

	public void setAbsolute_startY(int absolute_startY) {
		this.absolute_startY = absolute_startY;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	public int getIs_attach() {
		return is_attach;
	}

	public void setIs_attach(int is_attach) {
		this.is_attach = is_attach;
	}

	
}
