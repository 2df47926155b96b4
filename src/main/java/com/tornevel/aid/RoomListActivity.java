/*
 * Shows the current hotel's rooms as a grid of colored tiles, loaded from a server. onCreate reads
 * session values from the "daotian" preferences, binds an adapter to the shared rtList and starts
 * queryDate. queryDate posts an encrypted JSON request; on success it rebuilds rtList from the
 * response and notifies the adapter. The adapter then chooses each tile's color, icons and name
 * from the RoomBean state integers, and doClick reloads or closes the screen.
 */
package com.tornevel.aid;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tornevel.model.HotelBean;
import com.tornevel.model.RoomBean;
import com.tornevel.utils.DESHelper;
import com.tornevel.utils.DialogHelper;
import com.tornevel.utils.DtHttpUtil;
import com.tornevel.utils.Global;
import com.tornevel.utils.NetworkTool;
import com.tornevel.utils.StringUtils;
import com.tornevel.view.SquareLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 房间列表界面实现类
 */
public class RoomListActivity extends BaseActivity {
    private GridView gvRoom;
    private ProgressDialog logDialog;
    private RoomListAdapter mMyAdapter;
    /**
     * Built fresh from each successful response, then copied into rtList; the adapter never holds
     * this list.
     */
    private List<RoomBean> roomArray;
    /**
     * The one list instance the adapter wraps; it is only changed in place (clear, addAll) so the
     * adapter keeps seeing the same object.
     */
    private List<RoomBean> rtList;
    /**
     * sid, token and appid come from shared preferences and are empty strings if never stored.
     */
    private String sid;
    private String token;
    private String appid;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_room_list);
        gvRoom = (GridView) findViewById(R.id.gvRoom);
        // Alpha 150 out of 255 makes the grid background partly see-through.
        gvRoom.getBackground().setAlpha(150);

        SharedPreferences mySharedPreferences = getSharedPreferences("daotian", Context.MODE_PRIVATE);
        sid = mySharedPreferences.getString("sid", "");
        token = mySharedPreferences.getString("token", "");
        appid = mySharedPreferences.getString("deviceId", "");

        // rtList must exist before the adapter is built, since the adapter wraps this exact
        // instance.
        rtList = new ArrayList<RoomBean>();
        mMyAdapter = new RoomListAdapter(this, rtList);
        gvRoom.setAdapter(mMyAdapter);
        queryDate();
    }

    /**
     * Without a network connection it shows a notice and sends nothing; otherwise it shows a
     * progress dialog until the server answers or the request fails.
     */
    public void queryDate() {
        if (!NetworkTool.isNetworkAvailable(this)) {
            DialogHelper.showInfoDialog(this, getString(R.string.tip_unconnecttonet));
            return;
        } else {
            // Created once and reused on every refresh, so repeated queries do not stack dialogs.
            if (logDialog == null) {
                logDialog = new ProgressDialog(this);
            }
            logDialog.setMessage(getString(R.string.tip_querying));
            logDialog.show();

            Map<String, String> map = new HashMap<String, String>();
            map.put("AppID", appid);
            map.put("Timestamp", StringUtils.datetime2Str(new Date()));
            map.put("hotelcode", HotelBean.CURRENT_HOTELCODE);
            String paramStr = new JSONObject(map).toString();
            // The whole JSON parameter object is encrypted with the session token as key; sid
            // travels unencrypted beside it so the server can identify the session.
            paramStr = DESHelper.encrypt(paramStr, token);

            RequestParams requestParams = new RequestParams();
            requestParams.add("param", paramStr);
            requestParams.add("sid", sid);

            DtHttpUtil.post(Global.ROOMSTATUS_DETAIL_URL, requestParams, new AsyncHttpResponseHandler() {
                public void onStart() {

                }

                // The body is decoded with the platform default charset.
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                    String responseContent = new String(response);
                    // Dismissed before parsing so the dialog closes whether parsing succeeds or
                    // throws.
                    logDialog.dismiss();

                    try {
                        JSONObject jsonRSList = new JSONObject(responseContent);
                        // A missing or empty ErrorMsg counts as success; any non-empty message is
                        // shown instead and the grid keeps its old rooms.
                        if (jsonRSList.optString("ErrorMsg", "").length() <= 0) {
                            roomArray = new ArrayList<RoomBean>();
                            JSONArray jsonArray = jsonRSList.optJSONArray("JsonData");
                            // A missing JsonData array gives zero rooms, so a success without data
                            // empties the grid.
                            for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.optJSONObject(i);
                                RoomBean rt = new RoomBean();

                                // Missing fields fall back to an empty string or 0, which the
                                // adapter treats as "state not set".
                                rt.setRoomNo(jsonObject.optString("RoomNo", ""));
                                rt.setRoomTypeCode(jsonObject.optString("RoomTypeCode", ""));
                                rt.setRoomTypeName(jsonObject.optString("RoomTypeName", ""));
                                rt.setClearState(jsonObject.optInt("ClearState", 0));

                                rt.setFolioState(jsonObject.optInt("FolioState", 0));
                                rt.setHouseKeepingState(jsonObject.optInt("HouseKeepingState", 0));
                                rt.setIsLeaving(jsonObject.optInt("IsLeaving", 0));
                                rt.setIsBooking(jsonObject.optInt("IsBooking", 0));
                                rt.setIsTimeFolio(jsonObject.optInt("IsTimeFolio", 0));
                                rt.setFolioBalance(jsonObject.optDouble("FolioBalance", 0));

                                rt.setGuestName(jsonObject.optString("GuestName", ""));
                                rt.setBookingName(jsonObject.optString("BookingName", ""));
                                rt.setBuildingID(jsonObject.optInt("BuildingID", 0));
                                rt.setFloor(jsonObject.optInt("Floor", 0));
                                rt.setUnionFolioCode(jsonObject.optString("UnionFolioCode", ""));
                                rt.setBkUnionFolioCode(jsonObject.optString("BKUnionFolioCode", ""));
                                rt.setMainGuestSex(jsonObject.optString("MainGuestSex", ""));
                                roomArray.add(rt);
                            }
                            // Replaces the contents rather than the list object, then tells the
                            // adapter to redraw.
                            rtList.clear();
                            rtList.addAll(roomArray);
                            mMyAdapter.notifyDataSetChanged();
                        } else {
                            DialogHelper.showInfoDialog(RoomListActivity.this, jsonRSList.optString("ErrorMsg", ""));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The format string receives the raw response text, so unparseable replies
                        // are shown as received.
                        DialogHelper.showInfoDialog(RoomListActivity.this, String.format(getString(R.string.tip_oprate_fail), responseContent));
                    }
                }

                public void onFailure(int statusCode, Header[] headers, byte[] errorBytes, Throwable e) {
                    logDialog.dismiss();
                    // errorBytes can be null, for example when no response arrived; an empty
                    // string is used then.
                    DialogHelper.showInfoDialog(RoomListActivity.this, String.format(getString(R.string.tip_oprate_fail), errorBytes == null ? "" : new String(errorBytes)));
                }

                @Override
                public void onRetry(int retryNo) {
                    // called when request is retried
                }
            });
        }

    }

    /**
     * Handles the back and refresh buttons by view id; other ids are ignored.
     */
    public void doClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.ibtn_goback:
                finish();
                break;
            case R.id.btn_refresh:
                queryDate();
                break;
            default:
                break;
        }
    }

    public class RoomListAdapter extends ArrayAdapter<RoomBean> {
        private final LayoutInflater mInflater;

        public RoomListAdapter(Context context, List<RoomBean> objects) {
            // Resource id 0 is passed because getView inflates its own layout and never uses the
            // default one.
            super(context, 0, objects);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row view is inflated and its children looked up only once; recycled views get
            // their cached ViewHolder back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.roomitem, null);

                holder.rlyt_room = (SquareLayout) convertView.findViewById(R.id.rlyt_room);
                holder.iv_dirty = (ImageView) convertView.findViewById(R.id.iv_dirty);
                holder.iv_roomstatus = (ImageView) convertView.findViewById(R.id.iv_roomstatus);

                holder.tv_roomno = (TextView) convertView.findViewById(R.id.tv_roomno);
                holder.tv_roomtype = (TextView) convertView.findViewById(R.id.tv_roomtype);
                holder.tv_guestname = (TextView) convertView.findViewById(R.id.tv_guestname);

                // Icon sizes scale with displayWidth: at 1080 the dirty icon is 108 px square, the
                // status icon 135 px with a 27 px top margin.
                ViewGroup.LayoutParams dirtylp = holder.iv_dirty.getLayoutParams();
                dirtylp.height = displayWidth / 10;
                dirtylp.width = displayWidth / 10;
                holder.iv_dirty.setLayoutParams(dirtylp);

                RelativeLayout.LayoutParams roomstatuslp = (RelativeLayout.LayoutParams) holder.iv_roomstatus.getLayoutParams();
                roomstatuslp.topMargin = displayWidth / 40;
                roomstatuslp.height = displayWidth / 8;
                roomstatuslp.width = displayWidth / 8;
                holder.iv_roomstatus.setLayoutParams(roomstatuslp);
                convertView.setTag(holder);
            } else
                holder = (ViewHolder) convertView.getTag();


            RoomBean item = getItem(position);
            holder.tv_roomno.setText(StringUtils.null2Str(item.getRoomNo()));
            holder.tv_roomtype.setText(StringUtils.null2Str(item.getRoomTypeCode()));
            // With FolioState 1 the tile shows the guest name and a status icon; color priority is
            // HouseKeepingState 1, then IsLeaving 1, then the live-room color.
            if (item.getFolioState() == 1) {
                holder.tv_guestname.setText(item.getGuestName());
                holder.iv_roomstatus.setVisibility(View.VISIBLE);
                holder.iv_dirty.setVisibility(View.GONE);
                if (item.getHouseKeepingState() == 1)
                    holder.rlyt_room.setBackgroundColor(getResources().getColor(R.color.k_color_repairroom));
                else if (item.getIsLeaving() == 1)
                    holder.rlyt_room.setBackgroundColor(getResources().getColor(R.color.k_color_leaveroom));
                else
                    holder.rlyt_room.setBackgroundColor(getResources().getColor(R.color.k_color_liveroom));

                // The dirty icon is hidden just above and comes back only when ClearState is 1.
                if (item.getClearState() == 1) {
                    holder.iv_dirty.setVisibility(View.VISIBLE);
                    holder.iv_dirty.setBackgroundResource(R.drawable.dirtyicon);
                }

                // Icon priority is booking, then IsTimeFolio 1, 2 or 3, then leaving, then the
                // live icon; a room with IsBooking 1 and IsLeaving 1 gets the booking icon.
                if (item.getIsBooking() == 1)
                    holder.iv_roomstatus.setBackgroundResource(R.drawable.bookicon);
                else if (item.getIsTimeFolio() == 1 || item.getIsTimeFolio() == 2 || item.getIsTimeFolio() == 3)
                    holder.iv_roomstatus.setBackgroundResource(R.drawable.timeclockicon);
                else if (item.getIsLeaving() == 1)
                    holder.iv_roomstatus.setBackgroundResource(R.drawable.leaveicon);
                else
                    holder.iv_roomstatus.setBackgroundResource(R.drawable.liveicon);
            } else {
                // Any other FolioState shows the booking name with both icons hidden; color
                // priority is HouseKeepingState 1, then ClearState 2, then ClearState 1.
                holder.tv_guestname.setText(item.getBookingName());
                holder.iv_roomstatus.setVisibility(View.GONE);
                holder.iv_dirty.setVisibility(View.GONE);

                if (item.getHouseKeepingState() == 1)
                    holder.rlyt_room.setBackgroundColor(getResources().getColor(R.color.k_color_repairroom));
                else if (item.getClearState() == 2)
                    holder.rlyt_room.setBackgroundColor(getResources().getColor(R.color.k_color_cleanroom));
                else if (item.getClearState() == 1)
                    holder.rlyt_room.setBackgroundColor(getResources().getColor(R.color.k_color_dirtyroom));

                // Only a booked room shows the status icon here, and only the booking icon.
                if (item.getIsBooking() == 1) {
                    holder.iv_roomstatus.setVisibility(View.VISIBLE);
                    holder.iv_roomstatus.setBackgroundResource(R.drawable.bookicon);
                }
            }
            return convertView;
        }
    }

    /**
     * Holds the child views of one inflated tile so getView can refill them without repeated
     * findViewById calls.
     */
    public final class ViewHolder {
        public ImageView iv_dirty;
        public ImageView iv_roomstatus;
        public TextView tv_guestname;
        public SquareLayout rlyt_room;
        public TextView tv_roomno;
        public TextView tv_roomtype;
    }
}
