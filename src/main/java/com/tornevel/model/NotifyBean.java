/*
 * Notice row stored in table tb_notify through the annotation mapping read by DBHelper and
 * BaseDaoImpl.
 */
package com.tornevel.model;

import com.tornevel.db.Column;
import com.tornevel.db.Id;
import com.tornevel.db.Table;

import java.util.Date;

/**
 * 消息通知
 */
@Table(name = "tb_notify")
public class NotifyBean {

    @Id
    @Column(name = "id", type = "INTEGER")
    private int id;

    @Column(name = "hotelCode", type = "TEXT")
    private String hotelCode;

    @Column(name = "userCode", type = "TEXT")
    private String userCode;

    @Column(name = "title", type = "TEXT")
    private String title;

    @Column(name = "msg", type = "TEXT")
    private String msg;

    /**
     * Stored as epoch milliseconds in an INTEGER column and read back into a Date by
     * BaseDaoImpl.find.
     */
    @Column(name = "time", type = "INTEGER")
    private Date time;

    @Column(name = "state", type = "TEXT")
    private String state;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public void setHotelCode(String hotelCode) {
        this.hotelCode = hotelCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public void setState(String state) {
        this.state = state;
    }
}
