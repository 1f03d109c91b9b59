/*
 * Stand-in for the Xiaomi game center SDK's login listener: the result code (0 is success) and the
 * account.
 */
package com.xiaomi.gamecenter.sdk;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

public interface OnLoginProcessListener {
    void finishLoginProcess(int result, MiAccountInfo accountInfo);
}
