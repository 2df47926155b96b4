package com.tornevel.model;

/**
 * Plain holder for one account item line. Debit and credit are separate fields, and no value of
 * creOrDeb is checked here.
 */
public class FinanceBean {

    /**
     * accItemCode is an int while hotelCode is a String, so leading zeros survive only in
     * hotelCode.
     */
    private int accItemCode;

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
