/*
 * Describes one filter of a challenge search: a display name, the request parameter it sets, the
 * list of values to pick from, and the pick itself. Like its value type, it is Serializable.
 */
package com.zalvibex.prova.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One filter of a challenge condition; part_name and part_value hold the value chosen on the device.
 */
public class ChallengeConditonFilter implements Serializable {

	private static final long serialVersionUID = 1L;
	private String name;
	private String parameter;
	/**
	 * The selectable values, each a name and value pair; null until set.
	 */
	private ArrayList<ChallengeConditionValue> parameter_value;
	/**
	 * part_name and part_value have setters only, so within this class only toString reads them
	 * back.
	 */
	private String part_name;
	private String part_value;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getParameter() {
		return parameter;
	}
	public void setParameter(String parameter) {
		this.parameter = parameter;
	}
	public ArrayList<ChallengeConditionValue> getParameter_value() {
		return parameter_value;
	}
	public void setParameter_value(ArrayList<ChallengeConditionValue> parameter_value) {
		this.parameter_value = parameter_value;
	}
	public void setPart_name(String part_name) {
		this.part_name = part_name;
	}
	public void setPart_value(String part_value) {
		this.part_value = part_value;
	}

	@Override
	public String toString() {
		return "ChallengeConditonFilter [name=" + name + ", parameter=" + parameter + ", parameter_value=" + parameter_value
				+ ", part_name=" + part_name + ", part_value=" + part_value + "]";
	}

}
