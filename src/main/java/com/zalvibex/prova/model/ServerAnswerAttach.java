/*
 * Serializable pair of strings: a link and a lastmodify value.
 */
package com.zalvibex.prova.model;

import java.io.Serializable;

public class ServerAnswerAttach implements Serializable {
	private static final long serialVersionUID = 1L;

	public String link;
	public String lastmodify;
}
