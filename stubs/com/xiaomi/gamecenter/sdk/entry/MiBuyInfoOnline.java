/*
 * Stand-in for the Xiaomi game center SDK's online payment request: the game's order id, the user info
 * it passes through, and the amount in Mi coins.
 */
package com.xiaomi.gamecenter.sdk.entry;

public class MiBuyInfoOnline {

    private String cpOrderId;
    private String cpUserInfo;
    private int miBi;

    public String getCpOrderId() {
        return cpOrderId;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public String getCpUserInfo() {
        return cpUserInfo;
    }

    public void setCpUserInfo(String cpUserInfo) {
        this.cpUserInfo = cpUserInfo;
    }

    public int getMiBi() {
        return miBi;
    }

    public void setMiBi(int miBi) {
        this.miBi = miBi;
    }
}
