/*
 * Shows the current user's stored notifications, newest first, in a swipe list, where swiping a
 * row reveals a delete button that removes the record from the database and from the screen.
 * onCreate builds the data access object and adapter, loads the rows through queryData, then
 * attaches the adapter and the swipe menu. The adapter and the delete handler both read the shared
 * list field, which queryData replaces on every load, including the refresh button in doClick.
 * Each load also resets the stored NOTICE_COUNT to 0.
 */
package com.tornevel.aid;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.tornevel.db.NotifyDAOImple;
import com.tornevel.model.NotifyBean;
import com.tornevel.view.CollapsibleView;

import java.util.List;

public class NotityListActivity extends BaseActivity {
	private SwipeMenuListView lv;
	private ProgressDialog logDialog;
	/**
	 * Replaced as a whole by queryData, so adapter positions and swipe positions always index into
	 * the most recent query result.
	 */
	private List<NotifyBean> list;
	private NotifyListAdapter adapter;
	private SharedPreferences mySharedPreferences;
	private NotifyDAOImple notifyDAOImple;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notify_list);
		lv = (SwipeMenuListView) findViewById(R.id.id_lv_notify);
		notifyDAOImple = new NotifyDAOImple(this);
		adapter = new NotifyListAdapter();

		// The dialog is shown and dismissed within the same main-thread call, around a synchronous
		// database query.
		if (logDialog == null)
			logDialog = new ProgressDialog(this);
		logDialog.setMessage(getString(R.string.tip_querying));
		logDialog.show();
		// Must run before setAdapter, because getCount reads list and would fail on a null list.
		queryData();
		lv.setAdapter(adapter);
		setSwipeMenu();
		logDialog.dismiss();
	}

	/**
	 * 设置滑动删除
	 */
	private void setSwipeMenu() {
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem deleteItem = new SwipeMenuItem(
						getApplicationContext());

				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 63,
						0x25)));
				// set width of an option (px)
				deleteItem.setWidth(dp2px(90));
				// set a icon
				deleteItem.setIcon(R.drawable.ic_delete);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};
		lv.setMenuCreator(creator);
		lv.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {
				// The database row is deleted by id before the in-memory entry is removed, and
				// notifyDataSetChanged makes the rows after the removed one shift up.
				NotifyBean item = list.get(position);
				notifyDAOImple.delete(item.getId());
				list.remove(position);
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void queryData() {
		mySharedPreferences = getSharedPreferences("daotian", MODE_PRIVATE);
		String userCode = mySharedPreferences.getString("usercode",
				"");
		// Selects rows whose userCode equals the stored "usercode", ordered by time descending;
		// with no stored code the filter value is the empty string.
		list = notifyDAOImple.find(null, "userCode = ?",
				new String[] { userCode }, null, null, "time desc", null);
		// Runs on every load, so pressing refresh also clears the counter.
		mySharedPreferences.edit().putInt("NOTICE_COUNT", 0)
				.commit();
	}

	public void doClick(View view) {
		switch (view.getId()) {
		case R.id.ibtn_goback:
			this.finish();
			break;
		case R.id.ibtn_refresh:
			queryData();
			// Setting the adapter again makes the list rebuild its rows from the new list object.
			lv.setAdapter(adapter);
			break;
		default:
			break;
		}
	}

	private class NotifyListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is the row position, not the record id; deletion uses the bean's own id
			// instead.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			// Rows are recycled: a new row is inflated only when there is no old view, and its
			// holder is kept in the view tag for reuse.
			if (convertView == null) {
				holder = new Holder();
				convertView = View.inflate(NotityListActivity.this,
						R.layout.nitify_list_item, null);
				holder.tv = (CollapsibleView) convertView
						.findViewById(R.id.tv_text);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			NotifyBean notifyBean = list.get(position);
			holder.tv.setDesc(notifyBean, holder.tv, TextView.BufferType.NORMAL,
					position, convertView);
			return convertView;
		}

		class Holder {
			CollapsibleView tv;
		}
	}
	
	/**
	 * Converts density-independent pixels for the current screen; at density 2.0, 90 dp gives 180
	 * px, and the cast drops any fraction.
	 */
	private int dp2px(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
}
