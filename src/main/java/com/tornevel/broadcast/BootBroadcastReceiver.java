/*
 * Starts NoticeService whenever this receiver gets a broadcast; onReceive never checks the
 * intent's action, so any intent delivered here starts the service.
 */
package com.tornevel.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tornevel.service.NoticeService;

/**
 * 开机启动广播接收
 *
 */
public class BootBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        /*开机自动启动服务*/
        context.startService(new Intent(context, NoticeService.class));
    }
}
