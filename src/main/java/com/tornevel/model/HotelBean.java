/*
 * Hotel code and name pair; the two static fields hold the currently chosen hotel for the whole
 * process and, being static, are not part of its serialized form.
 */
package com.tornevel.model;

import java.io.Serializable;

/**
 * 酒店
 */
public class HotelBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 当前选择的酒店
     */
    public static String CURRENT_HOTELCODE;

    public static String CURRENT_HOTELNAME;

    private String code;

    private String name;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
