/*
 * Callback that receives the selected item untyped, so the implementer must cast it.
 */
package com.zalvibex.prova.interfaces;

public interface MyOnItemSelectedListener{
	public void onMyItemSelected(Object _item);
}
