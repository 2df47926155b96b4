/*
 * Room management menu screen whose buttons lead to the room state report and to the room list.
 */
package com.tornevel.aid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * 客房管理
 */
public class RoomPaneActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_room_pane);
	}

	/**
	 * Dispatches on the clicked view's id; ids not listed are ignored, and the back button just
	 * finishes this screen.
	 */
	public void doClick(View view) {
		switch (view.getId()) {
		case R.id.ibtn_goback:
			finish();
			break;
		case R.id.btnGather: /* 房态报表 */
			startActivity(new Intent(this, RoomStateActivity.class));
			break;
		case R.id.btnDetail: /* 房间列表 */
			startActivity(new Intent(this, RoomListActivity.class));
			break;
		}
	}
}
