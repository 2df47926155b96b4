/*
 * Horizontal scroll view that shows a menu to the left of the content. The first measure sizes the
 * menu to the screen width minus a right margin and the content to the full screen width. The
 * scroll offset then decides what is visible: 0 is open, the menu width is closed.
 */
package com.tornevel.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

import com.tornevel.aid.R;

/**
 * 左侧滑动菜单：第一个子布局为菜单，第二个为内容
 */
public class SlidingMenu extends HorizontalScrollView {

	private int mMenuWidth;
	private int mMenuRightPadding;
	private boolean once;
	private boolean isOpen;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingMenu);
		// The margin defaults to 50dp when the rightPadding attribute is not set.
		mMenuRightPadding = a.getDimensionPixelSize(R.styleable.SlidingMenu_rightPadding,
				(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50,
						context.getResources().getDisplayMetrics()));
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Widths are assigned only once; e.g. a 1080-pixel screen with a 150-pixel margin makes
		// the menu 930 pixels wide.
		if (!once) {
			int screenWidth = getResources().getDisplayMetrics().widthPixels;
			ViewGroup wrapper = (ViewGroup) getChildAt(0);
			mMenuWidth = screenWidth - mMenuRightPadding;
			wrapper.getChildAt(0).getLayoutParams().width = mMenuWidth;
			wrapper.getChildAt(1).getLayoutParams().width = screenWidth;
			once = true;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			// 初始隐藏菜单
			scrollTo(isOpen ? 0 : mMenuWidth, 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// Releasing at or past half the menu width closes it, otherwise it opens; with a
			// 930-pixel menu, letting go at scroll 500 closes it and at 400 opens it.
			if (getScrollX() >= mMenuWidth / 2) {
				closeMenu();
			} else {
				openMenu();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private void openMenu() {
		smoothScrollTo(0, 0);
		isOpen = true;
	}

	public void closeMenu() {
		smoothScrollTo(mMenuWidth, 0);
		isOpen = false;
	}

	public void toggle() {
		if (isOpen) {
			closeMenu();
		} else {
			openMenu();
		}
	}
}
