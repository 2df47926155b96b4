/*
 * Gives the shared DBHelper base the app's database name, version 1 and the entity classes to map,
 * which is only NotifyBean for now.
 */
package com.tornevel.db;

import android.content.Context;

import com.tornevel.model.NotifyBean;

/**
 * 项目数据库辅助类
 *
 */
public class MyDBHelper extends DBHelper {

    private static final String DBNAME = "tornevel_db";
    private static final int DBVERSION = 1;

    // 将所有的实体注册到此数组属性即可
    private static final Class<?>[] clazz = {NotifyBean.class};

    public MyDBHelper(Context context) {
        super(context, DBNAME, null, DBVERSION, clazz);
    }

}
