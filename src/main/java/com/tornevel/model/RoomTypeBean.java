/*
 * Summarizes one room type by code and name, a total room count and several per-state int counts,
 * held as plain fields with accessors and no logic.
 */
package com.tornevel.model;

public class RoomTypeBean {

    private String typeCode;

    private String typeName;

    /**
     * totalCount is stored on its own; nothing here checks that the per-state counts add up to it
     * or stay within it, and negative values are accepted.
     */
    private int totalCount;

    private int validCount;

    private int dirtyCount;

    private int clearCount;

    private int stopCount;

    private int checkinCount;

    private int bookingCount;

    /**
     * depart and timeroom lack the Count suffix of the fields around them, but they are int fields
     * set and read the same way.
     */
    private int depart;

    private int timeroom;

    /**
     * Getters return the stored field directly, so unset counts read as 0 and typeCode and
     * typeName read as null.
     */
    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getValidCount() {
        return validCount;
    }

    public void setValidCount(int validCount) {
        this.validCount = validCount;
    }

    public int getDirtyCount() {
        return dirtyCount;
    }

    public void setDirtyCount(int dirtyCount) {
        this.dirtyCount = dirtyCount;
    }

    public int getClearCount() {
        return clearCount;
    }

    public void setClearCount(int clearCount) {
        this.clearCount = clearCount;
    }

    public int getStopCount() {
        return stopCount;
    }

    public void setStopCount(int stopCount) {
        this.stopCount = stopCount;
    }

    public int getCheckinCount() {
        return checkinCount;
    }

    public void setCheckinCount(int checkinCount) {
        this.checkinCount = checkinCount;
    }

    public int getBookingCount() {
        return bookingCount;
    }

    public void setBookingCount(int bookingCount) {
        this.bookingCount = bookingCount;
    }

    public int getDepart() {
        return depart;
    }

    public void setDepart(int depart) {
        this.depart = depart;
    }

    public int getTimeroom() {
        return timeroom;
    }

    public void setTimeroom(int timeroom) {
        this.timeroom = timeroom;
    }

}
