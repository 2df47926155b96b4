/*
 * Describes one room as a flat record: its identity and location, its type, cleaning and occupancy
 * states, booking and folio details, and guest data. It has no logic; each field is read and
 * written through a matching getter and setter, and nothing here keeps the fields consistent with
 * each other.
 */
package com.tornevel.model;

public class RoomBean {

    private String roomTypeCode;

    private String roomNo;

    private int floor;

    /**
     * isTimeFolio, isBooking and isLeaving are int rather than boolean, and no range is enforced,
     * so callers must agree on what each number means.
     */
    private int isTimeFolio;

    private int buildingID;

    /**
     * clearState, houseKeepingState and folioState are unconstrained ints, and a fresh RoomBean
     * reports 0 for each until it is set.
     */
    private int clearState;

    private int houseKeepingState;

    /**
     * roomTypeName is kept alongside roomTypeCode rather than looked up from it, so each changes
     * only through its own setter.
     */
    private String roomTypeName;

    private int isBooking;

    /**
     * bookingName is independent of isBooking, so either can be set without the other.
     */
    private String bookingName;

    private int folioState;

    private int isLeaving;

    /**
     * folioBalance takes any double, including zero or a negative value, with no check.
     */
    private double folioBalance;

    private String guestName;

    private String bkUnionFolioCode;

    private String unionFolioCode;

    // 性别
    private String mainGuestSex;

    public String getRoomNo() {
        return roomNo;
    }

    public void setRoomNo(String roomNo) {
        this.roomNo = roomNo;
    }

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

    public int getClearState() {
        return clearState;
    }

    public void setClearState(int clearState) {
        this.clearState = clearState;
    }

    public int getFolioState() {
        return folioState;
    }

    public void setFolioState(int folioState) {
        this.folioState = folioState;
    }

    public int getHouseKeepingState() {
        return houseKeepingState;
    }

    public void setHouseKeepingState(int houseKeepingState) {
        this.houseKeepingState = houseKeepingState;
    }

    public int getIsLeaving() {
        return isLeaving;
    }

    public void setIsLeaving(int isLeaving) {
        this.isLeaving = isLeaving;
    }

    public int getIsBooking() {
        return isBooking;
    }

    public void setIsBooking(int isBooking) {
        this.isBooking = isBooking;
    }

    public int getIsTimeFolio() {
        return isTimeFolio;
    }

    public void setIsTimeFolio(int isTimeFolio) {
        this.isTimeFolio = isTimeFolio;
    }

    public double getFolioBalance() {
        return folioBalance;
    }

    public void setFolioBalance(double folioBalance) {
        this.folioBalance = folioBalance;
    }

    public String getGuestName() {
        return guestName;
    }

    public void setGuestName(String guestName) {
        this.guestName = guestName;
    }

    public String getBookingName() {
        return bookingName;
    }

    public void setBookingName(String bookingName) {
        this.bookingName = bookingName;
    }

    public int getBuildingID() {
        return buildingID;
    }

    public void setBuildingID(int buildingID) {
        this.buildingID = buildingID;
    }

    public int getFloor() {
        return floor;
    }

    public void setFloor(int floor) {
        this.floor = floor;
    }

    public String getUnionFolioCode() {
        return unionFolioCode;
    }

    public void setUnionFolioCode(String unionFolioCode) {
        this.unionFolioCode = unionFolioCode;
    }

    public String getBkUnionFolioCode() {
        return bkUnionFolioCode;
    }

    public void setBkUnionFolioCode(String bkUnionFolioCode) {
        this.bkUnionFolioCode = bkUnionFolioCode;
    }

    public String getMainGuestSex() {
        return mainGuestSex;
    }

    /**
     * mainGuestSex is a free-form String that stays null until set.
     */
    public void setMainGuestSex(String mainGuestSex) {
        this.mainGuestSex = mainGuestSex;
    }

}
