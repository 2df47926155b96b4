/*
 * Data access for NotifyBean; each instance builds its own MyDBHelper from the given Context.
 */
package com.tornevel.db;

import android.content.Context;

import com.tornevel.model.NotifyBean;

public class NotifyDAOImple extends BaseDaoImpl<NotifyBean> {
    public NotifyDAOImple(Context context) {
        super(new MyDBHelper(context));
    }
}
