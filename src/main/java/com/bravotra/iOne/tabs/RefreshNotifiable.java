/*
 * Single refresh callback, inherited by PositionTab.
 */
package com.bravotra.iOne.tabs;

public interface RefreshNotifiable {
	void onRefresh();
}
