/*
 * Drives the Kakao build's splash screen, login screen and notice window under Robolectric,
 * checking which screen each one leads to and what it stores. setUp builds a fresh Host for the
 * "kakao" target, opens the preferences file named by C.PREF_KEY and gives the Kakao client an
 * account; tearDown stops the host. Each test seeds state through those preferences, the
 * gemsManager singleton, Kakao.setAccount and the host's versionReply, then starts an activity and
 * lets the main looper run with Host.idle. It then reads the next started activity or intent, the
 * latest dialog or toast, and the KakaoData singleton.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.kakao.api.Kakao;
import com.telrevel.kakao.ActivityLoginKakao;
import com.telrevel.kakao.ActivitySplashKakao;
import com.telrevel.kakao.C;
import com.telrevel.kakao.KakaoData;
import com.telrevel.vikingwars.forkakao.ActivityNotifyWindow;
import com.telrevel.vikingwars.forkakao.gems;
import com.telrevel.vikingwars.forkakao.gemsManager;

import host.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Kakao build's splash, login screen, notice rule and notice window. */
@RunWith(RobolectricTestRunner.class)
public class KakaoScreensTest {

    private Host host;
    /**
     * The same preferences file the screens read and write, so a test can seed a stored access
     * token or notice state before starting a screen and inspect it afterwards.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        host = new Host("kakao");
        prefs = Host.app().getSharedPreferences(C.PREF_KEY, 0);
        // Gives the Kakao client an account that can sign in; tests that need a failing or
        // different account replace it with Kakao.setAccount afterwards.
        Host.kakaoAccount();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void newUserLogsInOnTheLoginScreen() throws Exception {
        host.start(ActivitySplashKakao.class);
        // The splash asks the server for /version before any login work.
        assertEquals("/version", host.requests().get(0));
        // With no stored token, two idle seconds take the splash on to the login screen.
        Host.idle(2000);
        Activity login = host.next();
        assertTrue(login instanceof ActivityLoginKakao);
        assertEquals("1.0.0", Host.text(login, "versionName"));
        View button = Host.find(login, "login_kakao_btn_login");
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // The button is hidden as soon as the login begins.
        assertEquals(View.GONE, button.getVisibility());
        // Pausing and resuming the login screen lets it carry on to gems, and the null next intent
        // shows that exactly one activity was started.
        host.controller().pause().resume();
        assertTrue(host.next() instanceof gems);
        assertNull(Host.nextIntent());
        assertEquals("Erik", KakaoData.getInstance().getNickname());
        assertTrue(KakaoData.getInstance().getFriends().toString().contains("Freya"));
        // The stored token begins with the user id 1001, the same shape later tests store as a
        // valid earlier token.
        assertTrue(prefs.getString("access_token", "").startsWith("1001."));
    }

    @Test
    public void failedLoginShowsTheButtonAgain() throws Exception {
        // With no account the login fails, so the screen must show its button again and start
        // nothing.
        Kakao.setAccount(null, null);
        Activity login = host.start(ActivityLoginKakao.class);
        View button = Host.find(login, "login_kakao_btn_login");
        button.performClick();
        Host.idle(0);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertNull(host.next());
    }

    @Test
    public void storedTokensSkipTheLoginScreen() throws Exception {
        // A stored token makes the splash skip the login screen and load the user directly.
        prefs.edit().putString("access_token", "1001.earlier").commit();
        Activity splash = host.start(ActivitySplashKakao.class);
        Host.idle(2000);
        assertEquals("1.0.0", Host.text(splash, "versionName"));
        // The revision label wraps version.rev, which is 1 in this build, as " (rev.1)".
        assertEquals(" (rev.1)", Host.text(splash, "tvRevision"));
        // Two seconds are not enough here, because nothing has started yet; gems opens only after
        // two more.
        assertNull(host.next());
        Host.idle(2000);
        assertTrue(host.next() instanceof gems);
        assertEquals("1001", KakaoData.getInstance().getUserId());
    }

    @Test
    public void noticeRuleChoosesTheNextScreen() throws Exception {
        // The notice opens when the server's notice version is nonzero, unless "do not show again"
        // was checked for that same version. For example, row three has server version 2, checked,
        // stored 1, so the stale check is ignored and the notice opens; row four has stored 2 and
        // goes straight to gems.
        Object[][] cases = { // server notice version, checked, stored version, next screen
            {0, false, 0, gems.class}, {2, false, 0, ActivityNotifyWindow.class},
            {2, true, 1, ActivityNotifyWindow.class}, {2, true, 2, gems.class}};
        for (Object[] c : cases) {
            // Each row needs a fresh host and account so that no started activity or reply from
            // the previous row is left behind.
            host.stop();
            host = new Host("kakao");
            Host.kakaoAccount();
            // Server version 1 keeps the update dialog out of the way, unlike the version 5 used
            // in the next test.
            host.versionReply = "{\"version\":1,\"notice_version\":" + c[0] + "}";
            prefs.edit().putString("access_token", "1001.earlier").putBoolean("_notice_checked", (Boolean) c[1])
                    .putInt("NoticeVersion", (Integer) c[2]).commit();
            host.start(ActivitySplashKakao.class);
            Host.idle(4000);
            assertEquals(c[3], host.next().getClass());
        }
    }

    @Test
    public void newerServerVersionAsksForTheStorePage() throws Exception {
        // Server version 5 counts as newer than the app, so the splash shows the update dialog
        // instead of moving on.
        host.versionReply = "{\"version\":5,\"notice_version\":0}";
        host.start(ActivitySplashKakao.class);
        Host.idle(2000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Host.string("dialog_text_update"), shadowOf(dialog).getMessage().toString());
        // Confirming opens the store page for this package and starts nothing else.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(0);
        assertEquals("market://details?id=com.telrevel.vikingwars.forkakao", Host.nextIntent().getDataString());
        assertNull(Host.nextIntent());
    }

    @Test
    public void versionReplyThatIsNotJsonKeepsTheVersions() throws Exception {
        // Values set beforehand must survive a reply that cannot be parsed: needUpdate stays true
        // for server version 5, and the notice version stays 3.
        gemsManager.getInstance().setServerVersion(5);
        gemsManager.getInstance().setNoticeCurrentVersion(3);
        host.versionReply = "<html>down</html>";
        host.start(ActivitySplashKakao.class);
        Host.idle(0);
        assertTrue(gemsManager.getInstance().needUpdate());
        assertEquals(3, gemsManager.getInstance().getNoticeCurrentVersion());
    }

    @Test
    public void backOnTheSplashOpensNoNextScreen() throws Exception {
        Activity splash = host.start(ActivitySplashKakao.class);
        // Backing out while the splash waits finishes it, and its delayed step must then start no
        // screen even after four idle seconds.
        splash.onBackPressed();
        Host.idle(4000);
        assertTrue(splash.isFinishing());
        assertNull(Host.nextIntent());
    }

    @Test
    public void splashBringsRunningGemsToTheFront() throws Exception {
        // After onGemsStop the splash's first intent brings the existing gems activity forward
        // with FLAG_ACTIVITY_REORDER_TO_FRONT.
        gemsManager.getInstance().onGemsStop();
        host.start(ActivitySplashKakao.class);
        Intent intent = Host.nextIntent();
        assertEquals(gems.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void failedUserLoadDropsTheStoredTokenAndRetries() throws Exception {
        prefs.edit().putString("access_token", "1001.earlier").commit();
        // A stored token with no account makes the user load fail.
        Kakao.setAccount(null, null);
        host.start(ActivitySplashKakao.class);
        Host.idle(4000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Host.string("kakao_load_my_info_failed"), shadowOf(dialog).getMessage().toString());
        // The failure clears the stored token.
        assertNull(prefs.getString("access_token", null));
        // The account is restored before retry is pressed, so the second attempt reaches gems.
        Host.kakaoAccount();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.next() instanceof gems);
    }

    @Test
    public void unauthorisedLoadsCloseTheScreen() throws Exception {
        // A token for user 999 while the account is 1001: the load fails, a toast shows -400, and
        // the splash finishes without opening anything.
        prefs.edit().putString("access_token", "999.other").commit();
        Activity splash = host.start(ActivitySplashKakao.class);
        Host.idle(4000);
        assertTrue(splash.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("-400"));
        assertNull(host.next());

        // On the login screen the user loads, then the account changes before the friends load.
        host.stop();
        host = new Host("kakao");
        Host.kakaoAccount();
        Activity login = host.start(ActivityLoginKakao.class);
        Host.idle(0);
        Host.find(login, "login_kakao_btn_login").performClick();
        // Runs one main-looper task at a time, so the test stops right after the local user is
        // loaded and before the friends load.
        while (!KakaoData.getInstance().isInitLocalUser()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Switching the account to user 999 at this point makes the friends load fail. The login
        // screen closes with exactly one more toast, and the friends stay uninitialised.
        Kakao.setAccount(new JSONObject("{\"user_id\":\"999\"}"), null);
        int toasts = ShadowToast.shownToastCount();
        Host.idle(0);
        assertTrue(login.isFinishing());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertFalse(KakaoData.getInstance().isInitFriends());
    }

    @Test
    public void noticeWindowStoresTheCheckAndLeadsToGems() throws Exception {
        // Checking "do not show again" stores the checked flag together with the current notice
        // version 3; unchecking it stores false and 0.
        gemsManager.getInstance().setNoticeCurrentVersion(3);
        Activity notice = host.start(ActivityNotifyWindow.class);
        WebView page = (WebView) Host.find(notice, "webView");
        assertEquals(GemsConfigUrl("notice?lang=EN"), shadowOf(page).getLastLoadedUrl());
        View check = Host.find(notice, "doNotShowAgain");
        check.performClick();
        assertTrue(prefs.getBoolean("_notice_checked", false));
        assertEquals(3, prefs.getInt("NoticeVersion", 0));
        check.performClick();
        assertFalse(prefs.getBoolean("_notice_checked", true));
        assertEquals(0, prefs.getInt("NoticeVersion", -1));
        Host.find(notice, "btn_homepage").performClick();
        // The homepage button opens a view intent.
        assertEquals(Intent.ACTION_VIEW, Host.nextIntent().getAction());
        // Closing the window goes on to gems.
        Host.find(notice, "btnClose").performClick();
        assertTrue(notice.isFinishing());
        assertTrue(host.next() instanceof gems);

        notice = host.start(ActivityNotifyWindow.class);
        // The back key finishes the window and starts gems, just as the close button does.
        notice.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(notice.isFinishing());
        assertEquals(gems.class.getName(), Host.nextIntent().getComponent().getClassName());
    }

    /**
     * Builds the notice URL the window should load from the configured base.
     */
    private static String GemsConfigUrl(String path) {
        return com.telrevel.vikingwars.utils.GemsConfig.getString("url.base.notice") + path;
    }
}
