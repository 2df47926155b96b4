/*
 * Shows a notification's title, body and timestamp, and lets a body longer than two lines be
 * collapsed or expanded by tapping a label. setDesc binds a message, then clears flag and requests
 * layout, as onClick also does. The next onLayout reads the laid-out line count and then either
 * hides the label or posts InnerRunnable. InnerRunnable sets the max lines and label text and
 * flips the state kept in the view passed to setDesc.
 */
package com.tornevel.view;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tornevel.aid.R;
import com.tornevel.model.NotifyBean;
import com.tornevel.utils.StringUtils;

public class CollapsibleView extends LinearLayout implements View.OnClickListener {

	/**
	 * States stored in nowType: NONE for a body of at most two lines, SHRINKUP when it is cut to
	 * two lines, SPREAD when it is shown in full.
	 */
	private static final int COLLAPSIBLE_STATE_NONE = 0;
	private static final int COLLAPSIBLE_STATE_SHRINKUP = 1;
	private static final int COLLAPSIBLE_STATE_SPREAD = 2;
	private static final int DEFAULT_SHOW_LINE_COUNT = 2;
	private static final int DEFAULT_MAX_LINE_COUNT = DEFAULT_SHOW_LINE_COUNT;

	private TextView tv_title;
	private TextView tv_context;
	private TextView tv_time;
	private TextView bt_spread;
	/**
	 * Holds nowType for this view; setDesc assigns it, and onLayout dereferences it, so setDesc
	 * must run before a layout reaches the line-count check.
	 */
	private CollapsibleView coTextView;
	private int nowType;
	/**
	 * False means the next onLayout must re-check. onLayout sets it true, so later layout passes
	 * do nothing until setDesc or a click clears it again.
	 */
	private boolean flag;
	private boolean isClicke = false;
	/**
	 * Binds of the current message text. A value of 1 marks the first bind, the only case
	 * InnerRunnable collapses without a click.
	 */
	private int lookCount = 0;
	private int mPosition = -1;
	private String shrinkup = "收起";
	private String spread = "展开";

	public CollapsibleView(Context context) {
		this(context, null);
	}

	public CollapsibleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = inflate(context, R.layout.collapsible_view, this);
		view.setPadding(0, -1, 0, 0);
		tv_title=(TextView)view.findViewById(R.id.tv_context_titile);
		tv_context = (TextView) view.findViewById(R.id.tv_context);
		tv_time = (TextView)view.findViewById(R.id.tv_time);
		bt_spread = (TextView) view.findViewById(R.id.bt_spread);
		bt_spread.setOnClickListener(this);
	}
	
	public final void setDesc(NotifyBean notifyBean, CollapsibleView tv,TextView.BufferType bufferType, int position,View view) {
		coTextView = tv;
		tv_context.setAutoLinkMask(Linkify.WEB_URLS);  
		tv_context.setMovementMethod(LinkMovementMethod.getInstance()); 
		tv_title.setText(notifyBean.getTitle());
		// A bind to another message starts over: its body is measured in full.
		if (!TextUtils.equals(tv_context.getText(), notifyBean.getMsg())) {
			lookCount = 0;
			tv_context.setMaxLines(Integer.MAX_VALUE);
		}
		tv_context.setText(notifyBean.getMsg(), bufferType);
		tv_time.setText(StringUtils.date2Str(notifyBean.getTime(), "yyyy-MM-dd HH:mm:ss"));
		// Only the first bind of a message seeds SPREAD, so the first posted run() collapses the body.
		if (lookCount == 0) {
			coTextView.setNowType(COLLAPSIBLE_STATE_SPREAD);
		}
		mPosition = position;
		lookCount++;
		flag = false;
		requestLayout();
	}

	@Override
	public void onClick(View v) {
		// Clearing flag makes the requested layout post InnerRunnable, which sees isClicke and
		// toggles the state.
		flag = false;
		isClicke = true;
		requestLayout();
	}

	
	/**
	 * Runs after a layout pass, so the line count is already known. Example: the first bind of a
	 * five-line body seeds SPREAD, so the body is cut to two lines, the label shows the spread
	 * text and SHRINKUP is stored. A click then finds SHRINKUP and shows all lines.
	 */
	class InnerRunnable implements Runnable {

		@Override
		public void run() {
			int zType=COLLAPSIBLE_STATE_NONE;
			// The automatic collapse applies only on the first bind of a message; later binds of
			// the same message without a click leave lines and state unchanged.
			if (!isClicke && lookCount == 1) {
				if (coTextView.getNowType() == COLLAPSIBLE_STATE_SPREAD) {
					tv_context.setMaxLines(DEFAULT_MAX_LINE_COUNT);
					bt_spread.setVisibility(View.VISIBLE);
					bt_spread.setText(spread);
					zType = COLLAPSIBLE_STATE_SHRINKUP;
				} else if (coTextView.getNowType() == COLLAPSIBLE_STATE_SHRINKUP) {
					tv_context.setMaxLines(Integer.MAX_VALUE);
					bt_spread.setVisibility(View.VISIBLE);
					bt_spread.setText(shrinkup);
					zType = COLLAPSIBLE_STATE_SPREAD;
				}
				coTextView.setNowType(zType);
			} else if (isClicke) {
				isClicke = false;
				if (coTextView.getNowType() == COLLAPSIBLE_STATE_SPREAD) {
					tv_context.setMaxLines(DEFAULT_MAX_LINE_COUNT);
					bt_spread.setVisibility(View.VISIBLE);
					bt_spread.setText(spread);
					coTextView.setNowType(COLLAPSIBLE_STATE_SHRINKUP);
				} else if (coTextView.getNowType() == COLLAPSIBLE_STATE_SHRINKUP) {
					tv_context.setMaxLines(Integer.MAX_VALUE);
					bt_spread.setVisibility(View.VISIBLE);
					bt_spread.setText(shrinkup);
					coTextView.setNowType(COLLAPSIBLE_STATE_SPREAD);
				}
			} else if (!isClicke) {
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (!flag) {
			flag = true;
			// A body of one or two lines needs no toggle, so the label is hidden and the state
			// becomes NONE.
			if (tv_context.getLineCount() <= DEFAULT_SHOW_LINE_COUNT) {
				bt_spread.setVisibility(View.GONE);
				tv_context.setMaxLines(3);
				coTextView.setNowType(COLLAPSIBLE_STATE_NONE);
			} else {
				// Posting defers the line and label changes until after this pass. The layout they
				// trigger finds flag already true.
				post(new InnerRunnable());
			}
		}
	}

	public int getNowType() {
		return nowType;
	}

	public void setNowType(int nowType) {
		this.nowType = nowType;
	}

}
