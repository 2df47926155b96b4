/*
 * Carries one account item's figures for a hotel: an int item code and name, a quantity, separate
 * debit and credit amounts and an int creOrDeb flag, with plain accessors and no logic.
 */
package com.tornevel.model;

public class FinanceBean {

    private int accItemCode;

    /**
     * creOrDeb is an int whose values are never checked, and nothing here links it to whether
     * debit or credit holds the amount; both can be set at once.
     */
    private int creOrDeb;

    private double debit;

    private String hotelCode;

    private double credit;

    private String accItemName;

    private int qty;

    public String getHotelCode() {
        return hotelCode;
    }

    public void setHotelCode(String hotelCode) {
        this.hotelCode = hotelCode;
    }

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public double getCredit() {
        return credit;
    }

    public void setCredit(double credit) {
        this.credit = credit;
    }

    public int getCreOrDeb() {
        return creOrDeb;
    }

    public void setCreOrDeb(int creOrDeb) {
        this.creOrDeb = creOrDeb;
    }

    public double getDebit() {
        return debit;
    }

    public void setDebit(double debit) {
        this.debit = debit;
    }

    public String getAccItemName() {
        return accItemName;
    }

    public void setAccItemName(String accItemName) {
        this.accItemName = accItemName;
    }

    public int getAccItemCode() {
        return accItemCode;
    }

    public void setAccItemCode(int accItemCode) {
        this.accItemCode = accItemCode;
    }

}
