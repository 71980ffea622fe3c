/*
 * Holds one name and value pair among a challenge filter's choices; it is Serializable so it can
 * be carried in intents and bundles.
 */
package com.zalvibex.prova.model;

import java.io.Serializable;

/**
 * One selectable value of a challenge condition filter.
 */
public class ChallengeConditionValue implements Serializable {

	/**
	 * Fixed, so the serialized form does not depend on an id computed from the class.
	 */
	private static final long serialVersionUID = 1L;
	private String name;
	private String value;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "ChallengeConditionValue [name=" + name + ", value=" + value + "]";
	}

}
