/*
 * Stand-in for the SwipeMenuListView library (served by no registry): a small working
 * replacement written from this app's calls.
 */
package com.baoyz.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/** The menu items revealed when a row is swiped. */
public class SwipeMenu {

	final List<SwipeMenuItem> items = new ArrayList<SwipeMenuItem>();

	public void addMenuItem(SwipeMenuItem item) {
		items.add(item);
	}
}
