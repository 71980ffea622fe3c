/*
 * Holds a state string and a result string with plain accessors.
 */
package com.zalvibex.prova.model;

public class BaseModel {
	private String state;
	private String result;
	
	public String getState() {
		return state;
	}
	public String getResult() {
		return result;
	}
	public void setState(String state) {
		this.state = state;
	}
	public void setResult(String result) {
		this.result = result;
	}
	/**
	 * Prints both values in quotes, with a null value appearing as the text null.
	 */
	@Override
	public String toString() {
		return "BaseModel{" +
				"state='" + state + '\'' +
				", result='" + result + '\'' +
				'}';
	}

}
