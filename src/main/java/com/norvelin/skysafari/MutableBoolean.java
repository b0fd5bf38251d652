package com.norvelin.skysafari;

// useful for being able to modify primitive types
public class MutableBoolean
{
	/**
	 * A public field, so a callee can set a flag that the caller reads back.
	 */
	public boolean value;
}
