/*
 * Stand-in for the SwipeMenuListView library (served by no registry): a small working
 * replacement written from this app's calls.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

/** One button of a row's menu. */
public class SwipeMenuItem {

	private final Context context;
	private Drawable background;
	private int icon;
	private int width;

	public SwipeMenuItem(Context context) {
		this.context = context;
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	Drawable getBackground() {
		return background;
	}

	int getIcon() {
		return icon;
	}

	int getWidth() {
		return width;
	}
}
