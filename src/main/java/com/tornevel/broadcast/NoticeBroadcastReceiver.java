/*
 * Takes notice broadcasts that carry msg, hotelCode and userCode extras and passes them to a
 * Handler. The Handler parses msg into a title, a time and a body, then inserts a NotifyBean
 * through the DAO given to the constructor. onReceive only packages the extras, so parsing and the
 * database write run later on the Handler's thread.
 */
package com.tornevel.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tornevel.db.NotifyDAOImple;
import com.tornevel.model.NotifyBean;
import com.tornevel.utils.StringUtils;

import java.util.Date;

/**
 * 公告信息广播接收
 *
 */
public class NoticeBroadcastReceiver extends BroadcastReceiver {

    private NotifyDAOImple notifyDAOImple;

    /**
     * This class has no no-argument constructor, so the system cannot create it from the manifest;
     * it must be built in code and registered there with a live DAO.
     */
    public NoticeBroadcastReceiver(NotifyDAOImple notifyDAOImple) {
        this.notifyDAOImple = notifyDAOImple;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String msg = intent.getStringExtra("msg");
        String hotelCode = intent.getStringExtra("hotelCode");
        String userCode = intent.getStringExtra("userCode");

        Message message = new Message();
        message.what = 1;
        Bundle bundle = new Bundle();
        bundle.putString("msg", msg);
        bundle.putString("hotelCode", hotelCode);
        bundle.putString("userCode", userCode);
        message.setData(bundle);

        handler.sendMessage(message);
    }

    /**
     * This Handler is created without a Looper argument, so it binds to the Looper of the thread
     * that builds the receiver, and that thread must have one.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String hotelCode = msg.getData().getString("hotelCode");
                    String userCode = msg.getData().getString("userCode");
                    String strMsg = msg.getData().getString("msg");
                    // A msg without '=' or with fewer than three comma fields after it is dropped.
                    // For example, "k=T,t,a,b" splits into "T", "t" and "a,b", so commas stay in
                    // the body.
                    String[] msgArr = strMsg.split("=", 2);
                    if (msgArr.length > 1) {
                        String tempStr = msgArr[1];
                        // 格式: 标题,时间,内容
                        String[] tempStrArr = tempStr.split(",", 3);
                        if (tempStrArr.length > 2) {
                            String title = tempStrArr[0];
                            String m = tempStrArr[2];

                            String time = tempStrArr[1];
                            Date date = StringUtils.str2Date(time, "yyyy-MM-dd HH:mm:ss");
                            //存入数据库
                            NotifyBean notifyBean = new NotifyBean();
                            notifyBean.setHotelCode(hotelCode);
                            notifyBean.setUserCode(userCode);
                            notifyBean.setTitle(title);
                            notifyBean.setMsg(m);
                            notifyBean.setTime(date);
                            notifyBean.setState("1");

                            notifyDAOImple.insert(notifyBean);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
