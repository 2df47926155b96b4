/*
 * Stand-in for the SwipeMenuListView library (served by no registry): a small working
 * replacement written from this app's calls.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose rows, swiped to the left, reveal the menu built by the creator; touching
 * a menu item calls the listener with the row's position and the item's index.
 */
public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener listener;
	private float downX;
	private int downPosition;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		this.menuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		super.setAdapter(new android.widget.BaseAdapter() {
			{
				adapter.registerDataSetObserver(new DataSetObserver() {
					@Override
					public void onChanged() {
						notifyDataSetChanged();
					}
				});
			}

			public int getCount() {
				return adapter.getCount();
			}

			public Object getItem(int position) {
				return adapter.getItem(position);
			}

			public long getItemId(int position) {
				return adapter.getItemId(position);
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				Row row = (Row) convertView;
				if (row == null) {
					row = new Row(getContext());
				}
				row.bind(position, adapter.getView(position, row.content, parent), parent.getWidth());
				return row;
			}
		});
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && isSwipe(ev)) {
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_MOVE && isSwipe(ev)) {
			return true;
		}
		if (ev.getAction() == MotionEvent.ACTION_UP && isSwipe(ev)) {
			View child = getChildAt(downPosition - getFirstVisiblePosition());
			if (child instanceof Row) {
				((Row) child).open(ev.getX() < downX);
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	private boolean isSwipe(MotionEvent ev) {
		return Math.abs(ev.getX() - downX) > getWidth() / 8;
	}

	/** A row: the adapter's view, then its menu to the right, off screen until opened. */
	private class Row extends LinearLayout {
		private View content;
		private final LinearLayout menuView;
		private int position;
		private int menuWidth;

		Row(Context context) {
			super(context);
			menuView = new LinearLayout(context);
		}

		void bind(int position, View view, int width) {
			this.position = position;
			if (view != content) {
				removeAllViews();
				content = view;
				addView(content, new LayoutParams(width, LayoutParams.WRAP_CONTENT));
				addView(menuView);
			}
			final SwipeMenu menu = new SwipeMenu();
			if (menuCreator != null) {
				menuCreator.create(menu);
			}
			menuView.removeAllViews();
			menuWidth = 0;
			for (int i = 0; i < menu.items.size(); i++) {
				SwipeMenuItem item = menu.items.get(i);
				ImageView button = new ImageView(getContext());
				button.setBackgroundDrawable(item.getBackground());
				button.setImageResource(item.getIcon());
				button.setScaleType(ImageView.ScaleType.CENTER);
				final int index = i;
				button.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						open(false);
						if (listener != null) {
							listener.onMenuItemClick(Row.this.position, menu, index);
						}
					}
				});
				menuView.addView(button, new LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
				menuWidth += item.getWidth();
			}
			menuView.setLayoutParams(new LayoutParams(menuWidth, LayoutParams.MATCH_PARENT));
			menuView.setGravity(Gravity.CENTER_VERTICAL);
			open(false);
		}

		void open(boolean open) {
			scrollTo(open ? menuWidth : 0, 0);
		}
	}
}
