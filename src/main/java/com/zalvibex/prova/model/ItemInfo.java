/*
 * Abstract base carrying only a public selection flag, which is false until it is set.
 */
package com.zalvibex.prova.model;

public abstract class ItemInfo {
	public boolean isSelected;
}
