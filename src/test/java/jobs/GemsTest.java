/*
 * Tests the gems screen and the gems_jni entry points the native game calls, each in a fresh kakao
 * process whose login is already stored. Each test starts gems through Host, calls entry points or
 * delivers intents, and idles the looper. It then checks what the app left behind: files,
 * Native.calls, Kakao.sentMessages, preferences, dialogs, wake locks and the intents it started.
 * Web pages load from the Host's local server, whose base URL is read into base after Host has set
 * it.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.TextView;

import com.kakao.api.Kakao;
import com.telrevel.kakao.ActivityLoginKakao;
import com.telrevel.kakao.ActivitySplashKakao;
import com.telrevel.kakao.C;
import com.telrevel.kakao.KakaoData;
import com.telrevel.vikingwars.forkakao.gems;
import com.telrevel.vikingwars.forkakao.gems_jni;
import com.telrevel.vikingwars.utils.GemsConfig;

import host.Host;
import host.Native;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

/** The main screen gems and the entry points that the native game calls. */
@RunWith(RobolectricTestRunner.class)
public class GemsTest {

    private Host host;
    private SharedPreferences prefs;
    private String base;

    @Before
    public void setUp() throws Exception {
        host = new Host("kakao");
        prefs = Host.app().getSharedPreferences(C.PREF_KEY, 0);
        base = GemsConfig.getString("url.base.notice");
        Host.kakaoSignedIn();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private gems startGems() throws Exception {
        gems game = host.start(gems.class);
        // One idle runs whatever start-up posted to the main looper before the test looks.
        Host.idle(0);
        return game;
    }

    @Test
    public void gemsStartsTheGame() throws Exception {
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification posted before the start must be gone afterwards.
        notifications.notify(1, new Notification());
        gems game = startGems();
        File files = game.getFilesDir();
        assertTrue(new String(Files.readAllBytes(new File(files, "version.json").toPath())).contains("\"sound_version\":\"1\""));
        for (String bank : new String[] {"vikingwars.fev", "bgm.fsb", "combat.fsb", "ui.fsb"}) {
            assertTrue(bank, new File(files, bank).length() > 0);
        }
        // The sound engine is started on the files directory, with a trailing slash.
        assertTrue(Native.calls.contains("cBegin " + files.getAbsolutePath() + "/"));
        // 100 ms of simulated time is enough for the periodic sound update to run at least once.
        Host.idle(100);
        assertTrue(Native.calls.contains("cUpdate"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf(notifications).size());
        // Index 1: the local user's info is the second native call.
        assertTrue(Native.calls.get(1).startsWith("kakaoSetLocalUserInfo {\"user_id\":\"1001\""));
        assertTrue(KakaoData.getInstance().isInitFriends());
        assertNotNull(game.getGcmService());
        // After destroy, 100 ms pass with no cUpdate, so the update loop stops together with the
        // screen.
        host.controller().pause().stop().destroy();
        Native.calls.clear();
        Host.idle(100);
        assertFalse(Native.calls.contains("cUpdate"));
    }

    @Test
    public void soundBanksAreCopiedOnlyForANewSoundVersion() throws Exception {
        File bank = new File(startGems().getFilesDir(), "ui.fsb");
        // The new content is 7 bytes, so a recopy can be told apart by size.
        Files.write(bank.toPath(), "changed".getBytes());
        startGems();
        assertEquals(7, bank.length());
        // A higher version.sound copies the banks again.
        GemsConfig.local.setProperty("version.sound", "2");
        startGems();
        assertTrue(bank.length() > 7);

        GemsConfig.local.setProperty("version.sound", "3");
        bank.delete();
        // A directory in the bank's place makes the copy fail and brings up the out_of_memory
        // dialog.
        bank.mkdir();
        startGems();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Host.string("out_of_memory"), shadowOf(dialog).getMessage().toString());
        bank.delete();
        // With the directory gone, the next start at the same version 3 copies again, so the
        // failed copy did not count as done.
        startGems();
        assertTrue(bank.isFile() && bank.length() > 7);
    }

    @Test
    public void kakaoLinkSendsTheMessageAndRefreshes() throws Exception {
        startGems();
        // The query decodes to friend 1002 and the message "{name} sent you gems"; {name} becomes
        // the local user's nickname when the message is sent.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(C.CLIENT_REDIRECT_URI
                + "?friend_kakao_id=1002&kakao_msg=%7Bname%7D%20sent%20you%20gems&refresh=true"));
        assertEquals(gems.class.getName(), Host.app().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // pause, newIntent and resume deliver the link the way Android does to a screen that is
        // already in front.
        host.controller().pause();
        host.controller().newIntent(link);
        host.controller().resume();
        Host.idle(0);
        assertEquals("{\"receiver_id\":\"1002\",\"message\":\"Erik sent you gems\"}", Kakao.sentMessages.get(0).toString());
        assertTrue(Native.calls.contains("refreshUserData"));
    }

    @Test
    public void kakaoCommandsFromTheGame() throws Exception {
        gems game = startGems();
        assertTrue(gems_jni.kakaoGetFriends().contains("Freya"));
        gems_jni.kakaoSendMessage("1002", "hello");
        Host.idle(0);
        assertEquals("hello", Kakao.sentMessages.get(0).optString("message"));

        Kakao.setAccount(KakaoData.getInstance().getLocalUser(), new JSONArray("[{\"user_id\":\"1003\"}]"));
        // A refresh right after start leaves the list unchanged, while after 31 simulated minutes
        // the same call picks up 1003, so a refresh soon after the last one is skipped.
        gems_jni.kakaoRefreshFriends();
        Host.idle(0);
        assertFalse(gems_jni.kakaoGetFriends().contains("1003"));
        Host.idle(31 * 60 * 1000);
        gems_jni.kakaoRefreshFriends();
        Host.idle(0);
        assertTrue(gems_jni.kakaoGetFriends().contains("1003"));

        // Logout clears the stored token and the loaded user, finishes gems, and starts the login
        // screen.
        gems_jni.kakaoLogout();
        Host.idle(0);
        assertNull(prefs.getString("access_token", null));
        assertFalse(KakaoData.getInstance().isInitLocalUser());
        assertTrue(game.isFinishing());
        assertTrue(host.next() instanceof ActivityLoginKakao);
    }

    @Test
    public void kakaoUnregisterLeadsToTheLoginScreen() throws Exception {
        startGems();
        // Unregister clears the token and the friends, and it also leads to the login screen.
        gems_jni.kakaoUnregister();
        Host.idle(0);
        assertNull(prefs.getString("access_token", null));
        assertFalse(KakaoData.getInstance().isInitFriends());
        assertTrue(host.next() instanceof ActivityLoginKakao);
    }

    @Test
    public void webDialogsFromTheGame() throws Exception {
        startGems();
        gems_jni.onClickHelpMsg();
        Host.idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = (WebView) dialog.findViewById(id("webView"));
        assertEquals(base + "help?lang=EN", shadowOf(page).getLastLoadedUrl());
        assertEquals(Host.string("title_help"), ((TextView) dialog.findViewById(id("title"))).getText().toString());
        // A URL under base stays in the page; any other URL leaves it as an intent for another
        // app.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, base + "faq");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://other.example/win");
        assertEquals(base + "faq", shadowOf(page).getLastLoadedUrl());
        assertEquals("http://other.example/win", Host.nextIntent().getDataString());

        // The bridge URL-decodes the message and fills in {name}, as a Kakao link does.
        Host.js(page, "sendKakaoMsg", "1002", "%7Bname%7D%20says%20hi");
        Host.js(page, "toast", "saved");
        Host.idle(0);
        assertEquals("Erik says hi", Kakao.sentMessages.get(0).optString("message"));
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        // A refresh asked for from the page waits for a resume and runs once, even though two
        // resumes follow.
        Host.js(page, "refreshUserData");
        host.controller().pause().resume();
        host.controller().pause().resume();
        Host.idle(0);
        assertEquals(1, java.util.Collections.frequency(Native.calls, "refreshUserData"));
        Host.js(page, "finishWebView");
        assertFalse(dialog.isShowing());

        // Each row holds a label that chooses the entry point, the URL the dialog must load, and
        // the title string, or null when the dialog has no title view.
        String[][] pages = {{"34", base + "notice?lang=EN", "title_notice"}, {"201", base + "event", "title_event"},
            {"202", base + "winners", "title_event_winner"}, {"32", base + "official", null}, {"203", base + "page", null}};
        for (String[] p : pages) {
            if (p[0].equals("34")) gems_jni.onClickNotice();
            if (p[0].equals("201")) gems_jni.moveToEventPage(base + "event");
            if (p[0].equals("202")) gems_jni.moveToEventWinnerPage(base + "winners");
            if (p[0].equals("32")) gems_jni.onClickOfficalPage();
            if (p[0].equals("203")) gems_jni.openWeb(base + "page", true);
            Host.idle(0);
            dialog = ShadowDialog.getLatestDialog();
            assertEquals(p[1], shadowOf((WebView) dialog.findViewById(id("webView"))).getLastLoadedUrl());
            TextView title = (TextView) dialog.findViewById(id("title"));
            assertEquals(p[2] == null ? null : Host.string(p[2]), title == null ? null : title.getText().toString());
        }

        // The mail intent carries user id 1001 in its text.
        gems_jni.onClickSendMail();
        Host.idle(0);
        Intent mail = Host.nextIntent();
        assertEquals("mailto:support@studio.example", mail.getDataString());
        assertEquals("KaKao ID : 1001", mail.getStringExtra(Intent.EXTRA_TEXT));
        // false opens the URL outside the app instead of in a dialog.
        gems_jni.openWeb(base + "outside", false);
        Host.idle(0);
        assertEquals(base + "outside", Host.nextIntent().getDataString());
        // Both the review page and a failed version check send the user to the same store page.
        gems_jni.moveToReviewPage();
        gems_jni.onVersionCheckFailed();
        Host.idle(0);
        assertEquals("market://details?id=com.telrevel.vikingwars.forkakao", Host.nextIntent().getDataString());
        assertEquals("market://details?id=com.telrevel.vikingwars.forkakao", Host.nextIntent().getDataString());
    }

    @Test
    public void backInAWebDialogGoesBackInThePageFirst() throws Exception {
        startGems();
        gems_jni.onClickNotice();
        Host.idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = (WebView) dialog.findViewById(id("webView"));
        shadowOf(page).setCanGoBack(true);
        // Back goes back in the page while the page can go back, leaving the dialog up, and only
        // after that does it close the dialog.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(page).getGoBackInvocations());
        assertTrue(dialog.isShowing());
        shadowOf(page).setCanGoBack(false);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void otherEntryPoints() throws Exception {
        startGems();
        gems_jni.wakeLockOff();
        Host.idle(0);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        gems_jni.wakeLockOn();
        Host.idle(0);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The session, gid and friend uid go into the payment page's query string.
        gems_jni.INIpayBillingGift("abc", 42, 1002);
        Host.idle(0);
        assertEquals(base + "inipay?session=abc&gid=42&friend_uid=1002", Host.nextIntent().getDataString());

        assertEquals("EN", gems_jni.getLocalLanguage());
        // The language is stored upper case under lang_code, and the splash screen then applies it
        // as the lower-case locale.
        gems_jni.setLocalLanguage("ko");
        assertEquals("KO", prefs.getString("lang_code", null));
        assertEquals("KO", gems_jni.getLocalLanguage());
        host.start(ActivitySplashKakao.class);
        assertEquals("ko", Locale.getDefault().getLanguage());

        assertEquals(1, gems_jni.getClientVersionCode());
        assertEquals("1.0.0", gems_jni.getVersionName());
        assertEquals("1", gems_jni.getSvnRevision());
        assertEquals(1.0f, gems_jni.getDensity(), 0.001f);
    }

    private static int id(String name) {
        return Host.app().getResources().getIdentifier(name, "id", Host.app().getPackageName());
    }
}
