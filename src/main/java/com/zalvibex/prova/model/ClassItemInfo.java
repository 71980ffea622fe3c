/*
 * Holds one course's id, name, date and role as strings, with the selection flag inherited. It is
 * Serializable so a course can be passed between screens.
 */
package com.zalvibex.prova.model;

import java.io.Serializable;

/**
 * Course list item; isSelected comes from ItemInfo.
 */
public class ClassItemInfo extends ItemInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	private String name;
	private String date;
	private String role;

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

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	/**
	 * Lists only the four fields declared here, not the inherited selection state.
	 */
	@Override
	public String toString() {
		return "ClassItemInfo [id=" + id + ", name=" + name + ", date=" + date + ", role=" + role + "]";
	}

}
