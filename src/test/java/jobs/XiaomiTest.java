/*
 * Drives the Xiaomi (cn.mi) splash activity through a Host made fresh for each test, with
 * MiCommplatform's static account and payment switch deciding how login and payment answer. setUp
 * signs an account in before every test; tests that need no account or a different one call
 * setAccount again before starting or retrying. loginToGems checks the splash's labels, idles, and
 * returns the next activity as gems, and most tests start from it. Login results are read back
 * through gems_jni_cn_mi and ExternalData, and payments through MiCommplatform.payments and
 * Native.calls.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;

import com.telrevel.kakao.C;
import com.telrevel.vikingwars.forkakao.gems;
import com.telrevel.vikingwars.forkakao.gemsManager;
import com.telrevel.vikingwars.utils.GemsConfig;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOnline;

import host.Host;
import host.Native;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import platforms.cn.mi.ActivitySplashCN_mi;
import platforms.cn.mi.ExternalData;
import platforms.cn.mi.gems_jni_cn_mi;

/** The Xiaomi build's splash, login, billing, logout and login failure. */
@RunWith(RobolectricTestRunner.class)
public class XiaomiTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        host = new Host("cn.mi");
        // Uid 2001 and session "mi-session" are what splashLogsInToGems expects back as member and
        // session id, with the uid read back as the string "2001".
        MiCommplatform.setAccount(new MiAccountInfo(2001, "mi-session", "Astrid"));
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /**
     * Shared first step: the splash must show version 1.0.0, revision " (rev.1)" and a hidden
     * deliberation view; after idling, the next activity is cast to gems, so a ClassCastException
     * fails the caller if any other activity opened.
     */
    private gems loginToGems() throws Exception {
        Activity splash = host.start(ActivitySplashCN_mi.class);
        assertEquals("1.0.0", Host.text(splash, "versionName"));
        assertEquals(" (rev.1)", Host.text(splash, "tvRevision"));
        assertEquals(View.GONE, Host.find(splash, "deliberation").getVisibility());
        Host.idle(2000);
        return (gems) host.next();
    }

    @Test
    public void splashLogsInToGems() throws Exception {
        loginToGems();
        assertEquals("2001", gems_jni_cn_mi.getMemberId());
        assertEquals("mi-session", gems_jni_cn_mi.getSessionId());
        assertEquals("Astrid", gems_jni_cn_mi.getNickname());
        assertSame(ExternalData.getInstance(), gemsManager.getInstance().getExternalData());
    }

    @Test
    public void failedLoginClosesTheSplash() throws Exception {
        // With no account set, miLogin answers -102, and the splash must finish without opening
        // anything.
        MiCommplatform.setAccount(null);
        Activity splash = host.start(ActivitySplashCN_mi.class);
        Host.idle(2000);
        assertTrue(splash.isFinishing());
        assertNull(host.next());
    }

    @Test
    public void backOnTheSplashOpensNoNextScreen() throws Exception {
        Activity splash = host.start(ActivitySplashCN_mi.class);
        // Back is pressed before Host.idle, so whatever the splash had scheduled runs only after
        // it; even then no intent may follow.
        splash.onBackPressed();
        Host.idle(2000);
        assertNull(Host.nextIntent());
    }

    @Test
    public void neededUpdateShowsTheInvalidVersionDialog() throws Exception {
        // With this version reply the splash must show the invalid-version dialog instead of
        // logging in: its positive button must open the notice base URL plus
        // "update?target=cn.mi", and no member id may be stored.
        host.versionReply = "{\"version\":5,\"notice_version\":0}";
        host.start(ActivitySplashCN_mi.class);
        Host.idle(2000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Host.string("dialog_text_invalid_version"), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        assertEquals(GemsConfig.getString("url.base.notice") + "update?target=cn.mi", Host.nextIntent().getDataString());
        assertNull(ExternalData.getInstance().getMemberId());
    }

    @Test
    public void billingPaysOnlyWhenPaid() throws Exception {
        loginToGems();
        // In inAppBilling(7, 60), 7 goes into the user info next to uid 2001 as
        // {"uid":2001,"gid":7} and 60 becomes the Mi coin amount; setPayment has not been called,
        // so the answer is -18004 and no setLastReceipt may reach Native.
        gems_jni_cn_mi.inAppBilling(7, 60);
        Host.idle(0);
        MiBuyInfoOnline unpaid = MiCommplatform.payments.get(0);
        assertEquals("{\"uid\":2001,\"gid\":7}", unpaid.getCpUserInfo());
        assertEquals(60, unpaid.getMiBi());
        assertFalse(Native.calls.toString().contains("setLastReceipt"));

        // Pays only the next payment, since MiCommplatform clears the switch on use; the second
        // order id must differ from the first and be the one passed to setLastReceipt.
        MiCommplatform.setPayment(true);
        gems_jni_cn_mi.inAppBilling(8, 30);
        Host.idle(0);
        String order = MiCommplatform.payments.get(1).getCpOrderId();
        assertNotEquals(unpaid.getCpOrderId(), order);
        assertTrue(Native.calls.contains("setLastReceipt " + order));
    }

    @Test
    public void logoutAndLoginFailure() throws Exception {
        loginToGems();
        // miLogout answers 0 with a null account, and exactly one such line under the cn_mi tag is
        // expected.
        gems_jni_cn_mi.logout();
        Host.idle(0);
        assertEquals(1, Host.logged("cn_mi", "finishLoginProcess 0 null"));

        // The activity goes through stop and restart before the failure, so the new login starts
        // from a resumed activity.
        host.controller().pause().stop();
        host.controller().restart().resume();
        SharedPreferences prefs = Host.app().getSharedPreferences(C.PREF_KEY, 0);
        // A nonzero value (5) is written so the check below can see onLoginFailed reset it to 0;
        // the default of -1 tells a missing key apart from a reset one.
        prefs.edit().putLong("mi_token_write", 5).commit();
        // A second account signs in, so after the splash reopens and idles, uid 2002 and nickname
        // Sigrid must replace the first login's values.
        MiCommplatform.setAccount(new MiAccountInfo(2002, "mi-session-2", "Sigrid"));
        gems_jni_cn_mi.onLoginFailed();
        Host.idle(0);
        assertEquals(0, prefs.getLong("mi_token_write", -1));
        assertTrue(host.next() instanceof ActivitySplashCN_mi);
        Host.idle(2000);
        assertTrue(host.next() instanceof gems);
        assertEquals("2002", gems_jni_cn_mi.getMemberId());
        assertEquals("Sigrid", gems_jni_cn_mi.getNickname());
    }
}
