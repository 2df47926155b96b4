/*
 * Stand-in for the SwipeMenuListView library (served by no registry): a small working
 * replacement written from this app's calls.
 */
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
