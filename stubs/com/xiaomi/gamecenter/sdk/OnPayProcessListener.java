/*
 * Stand-in for the Xiaomi game center SDK's payment listener: the result code (0 is paid).
 */
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
    void finishPayProcess(int result);
}
