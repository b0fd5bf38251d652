/*
 * Declares a single refresh callback that takes a full-refresh flag.
 */
package com.norvelin.skysafari;

public interface Refresher
{
	public void refresh(boolean fullRefresh);
}
