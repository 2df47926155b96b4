/*
 * Holds income figures split into room, goods and other amounts, plus a rate and a total, as plain
 * fields with accessors.
 */
package com.tornevel.model;

public class InCome {
    private double roomamount;
    private double goodsamount;
    private double otheramount;
    private double rate;
    //入账总计
    private double sum;

    public double getSum() {
        return sum;
    }

    /**
     * setSum stores the given total as it is and does not derive it from roomamount, goodsamount
     * and otheramount, so the parts and sum can disagree.
     */
    public void setSum(double sum) {
        this.sum = sum;
    }

    public double getRoomamount() {
        return roomamount;
    }

    public void setRoomamount(double roomamount) {
        this.roomamount = roomamount;
    }

    public double getGoodsamount() {
        return goodsamount;
    }

    public void setGoodsamount(double goodsamount) {
        this.goodsamount = goodsamount;
    }

    public double getOtheramount() {
        return otheramount;
    }

    public void setOtheramount(double otheramount) {
        this.otheramount = otheramount;
    }

    public double getRate() {
        return rate;
    }

    public void setRate(double rate) {
        this.rate = rate;
    }
}
