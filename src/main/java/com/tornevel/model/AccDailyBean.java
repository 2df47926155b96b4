/*
 * Holds one row of per-room-type figures: a code and name, paired counts and amounts for the time,
 * night and day categories, overall room counts and income, and three averages or ratios. It is a
 * plain getter/setter holder with no logic, so callers fill it and read it back.
 */
package com.tornevel.model;

public class AccDailyBean {

    private String roomTypeCode;

    private String roomTypeName;

    private int chkinTimeCount;

    private double chkinTimeAmount;

    private int chkinNightCount;

    private double inComeNightAmount;

    private int chkinDayCount;

    private double inComeDayAmount;

    /**
     * rmRateAvg, rateAvg and revpar are stored exactly as set. Nothing here computes them from the
     * counts and amounts, so they stay consistent only if the caller keeps them so.
     */
    private double rmRateAvg;

    /**
     * Counts are int and amounts are double; unset numeric fields read back as 0, and the two
     * String fields as null.
     */
    private int chkinRmCount;

    private double inComeAmount;

    private double rateAvg;

    /**
     * No check ties rmTotalCount to chkinRmCount or to the per-category counts, and any value,
     * including a negative one, is accepted.
     */
    private int rmTotalCount;

    private double revpar;

    /**
     * Each getter returns its field directly, and each setter overwrites its field without
     * validation.
     */
    public String getRoomTypeCode() {
        return roomTypeCode;
    }

    public void setRoomTypeCode(String roomTypeCode) {
        this.roomTypeCode = roomTypeCode;
    }

    public String getRoomTypeName() {
        return roomTypeName;
    }

    public void setRoomTypeName(String roomTypeName) {
        this.roomTypeName = roomTypeName;
    }

    public int getChkinTimeCount() {
        return chkinTimeCount;
    }

    public void setChkinTimeCount(int chkinTimeCount) {
        this.chkinTimeCount = chkinTimeCount;
    }

    public double getChkinTimeAmount() {
        return chkinTimeAmount;
    }

    public void setChkinTimeAmount(double chkinTimeAmount) {
        this.chkinTimeAmount = chkinTimeAmount;
    }

    public int getChkinNightCount() {
        return chkinNightCount;
    }

    public void setChkinNightCount(int chkinNightCount) {
        this.chkinNightCount = chkinNightCount;
    }

    public double getInComeNightAmount() {
        return inComeNightAmount;
    }

    public void setInComeNightAmount(double inComeNightAmount) {
        this.inComeNightAmount = inComeNightAmount;
    }

    public int getChkinDayCount() {
        return chkinDayCount;
    }

    public void setChkinDayCount(int chkinDayCount) {
        this.chkinDayCount = chkinDayCount;
    }

    public double getInComeDayAmount() {
        return inComeDayAmount;
    }

    public void setInComeDayAmount(double inComeDayAmount) {
        this.inComeDayAmount = inComeDayAmount;
    }

    public double getRmRateAvg() {
        return rmRateAvg;
    }

    public void setRmRateAvg(double rmRateAvg) {
        this.rmRateAvg = rmRateAvg;
    }

    public int getChkinRmCount() {
        return chkinRmCount;
    }

    public void setChkinRmCount(int chkinRmCount) {
        this.chkinRmCount = chkinRmCount;
    }

    public double getInComeAmount() {
        return inComeAmount;
    }

    public void setInComeAmount(double inComeAmount) {
        this.inComeAmount = inComeAmount;
    }

    public double getRateAvg() {
        return rateAvg;
    }

    public void setRateAvg(double rateAvg) {
        this.rateAvg = rateAvg;
    }

    public int getRmTotalCount() {
        return rmTotalCount;
    }

    public void setRmTotalCount(int rmTotalCount) {
        this.rmTotalCount = rmTotalCount;
    }

    public double getRevpar() {
        return revpar;
    }

    public void setRevpar(double revpar) {
        this.revpar = revpar;
    }
}
