/*
 * A plain mutable record pairing a bank's numeric IIN with its display name, which stays null
 * until set.
 */
package com.nornenix.model;

/** One bank of the gateway's bank list: its IIN and name. */
public final class BankEntry {
    private long iin;
    private String bankName;

    public long getIin() {
        return iin;
    }

    public void setIin(long iin) {
        this.iin = iin;
    }

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }
}
