/*
 * Stand-in for the Xiaomi game center SDK's platform (com.xiaomi.gamecenter.sdk.MiCommplatform); Mi
 * sign-in and Mi payment are not rebuilt. The account signed in on the device is the one a caller sets
 * with setAccount: miLogin answers 0 with it, or -102 (login failed) with none. A payment answers
 * unpaid (-18004, cancelled) unless a test's own call to setPayment has paid the next one; without a
 * login it answers -102. Each payment asked for is kept in payments. Answers arrive on the main looper.
 */
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOnline;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MiCommplatform {

    public static final int MI_XIAOMI_GAMECENTER_SUCCESS = 0;
    public static final int MI_XIAOMI_GAMECENTER_ERROR_LOGIN_FAIL = -102;
    public static final int MI_XIAOMI_GAMECENTER_ERROR_PAY_CANCEL = -18004;

    public static final List<MiBuyInfoOnline> payments = new ArrayList<MiBuyInfoOnline>();

    private static MiCommplatform sInstance;
    private static MiAccountInfo sAccount;
    private static boolean sPayNext;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private MiAppInfo mAppInfo;
    private MiAccountInfo mLoggedIn;

    public static void Init(Context context, MiAppInfo appInfo) {
        getInstance().mAppInfo = appInfo;
    }

    public static MiCommplatform getInstance() {
        if (sInstance == null) {
            sInstance = new MiCommplatform();
        }
        return sInstance;
    }

    /** Signs this account in on the device; null signs out. */
    public static void setAccount(MiAccountInfo account) {
        sAccount = account;
    }

    /** A test's own call: the next payment is paid. */
    public static void setPayment(boolean payNext) {
        sPayNext = payNext;
    }

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        // No sign-in screen opens: the account set with setAccount is taken at once, whereas the
        // SDK shows its own login activity.
        mLoggedIn = sAccount;
        final int result = mLoggedIn != null ? MI_XIAOMI_GAMECENTER_SUCCESS : MI_XIAOMI_GAMECENTER_ERROR_LOGIN_FAIL;
        mHandler.post(new Runnable() {
            public void run() {
                listener.finishLoginProcess(result, mLoggedIn);
            }
        });
    }

    public void miLogout(final OnLoginProcessListener listener) {
        mLoggedIn = null;
        mHandler.post(new Runnable() {
            public void run() {
                listener.finishLoginProcess(MI_XIAOMI_GAMECENTER_SUCCESS, null);
            }
        });
    }

    public String generateCpOrderId() {
        return UUID.randomUUID().toString();
    }

    public int miUniPayOnline(Activity activity, MiBuyInfoOnline buyInfo, final OnPayProcessListener listener) {
        // No payment screen opens and nothing is charged, unlike the SDK; every request is
        // recorded here, even one made without a login.
        payments.add(buyInfo);
        final int result = mLoggedIn == null ? MI_XIAOMI_GAMECENTER_ERROR_LOGIN_FAIL
                : sPayNext ? MI_XIAOMI_GAMECENTER_SUCCESS : MI_XIAOMI_GAMECENTER_ERROR_PAY_CANCEL;
        sPayNext = false;
        mHandler.post(new Runnable() {
            public void run() {
                listener.finishPayProcess(result);
            }
        });
        return 0;
    }
}
