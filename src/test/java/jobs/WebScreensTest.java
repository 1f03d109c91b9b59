/*
 * Starts each web screen directly and checks the page it loads, the dialogs it shows and where it
 * goes when it closes. setUp makes a "kakao" Host and reads the notice base URL that every
 * expected address is built from. The full-screen test starts gems with a signed-in Kakao user
 * first. It then calls the page's JavaScript bridge through Host.js and drives the WebViewClient
 * the screen installed.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.kakao.api.Kakao;
import com.telrevel.kakao.C;
import com.telrevel.vikingwars.forkakao.ActivityEventPageWindow;
import com.telrevel.vikingwars.forkakao.ActivityHelpPageWindow;
import com.telrevel.vikingwars.forkakao.ActivityWebViewFullScreen;
import com.telrevel.vikingwars.forkakao.gems;
import com.telrevel.vikingwars.forkakao.gemsManager;
import com.telrevel.vikingwars.utils.GemsConfig;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The web screens started by intent. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    private Host host;
    private String base;

    @Before
    public void setUp() throws Exception {
        host = new Host("kakao");
        base = GemsConfig.getString("url.base.notice");
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void helpPageOpensAndClosesToGems() throws Exception {
        Activity help = host.start(ActivityHelpPageWindow.class);
        // The help page adds the EN language code for the default locale.
        assertEquals(base + "help?lang=EN", shadowOf((WebView) Host.find(help, "webView2")).getLastLoadedUrl());
        Host.find(help, "button2").performClick();
        assertTrue(help.isFinishing());
        assertTrue(host.next() instanceof gems);
    }

    @Test
    public void eventPageShowsTheStoredUrlWithProgress() throws Exception {
        // The event screen reads its address from the event_url preference.
        Host.app().getSharedPreferences(C.PREF_KEY, 0).edit().putString("event_url", base + "event").commit();
        Activity event = host.start(ActivityEventPageWindow.class);
        WebView page = (WebView) Host.find(event, "webView3");
        assertEquals(base + "event", shadowOf(page).getLastLoadedUrl());
        // A progress dialog shows from page start until page finish.
        shadowOf(page).getWebViewClient().onPageStarted(page, base + "event", null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(page).getWebViewClient().onPageFinished(page, base + "event");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        Host.find(event, "button3").performClick();
        Intent intent = Host.nextIntent();
        assertEquals(gems.class.getName(), intent.getComponent().getClassName());
        // Closing the screen restarts gems with FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void eventPageWithoutUrlGoesToGems() throws Exception {
        Activity event = host.start(ActivityEventPageWindow.class);
        // With no stored URL nothing is loaded, and gems starts at once.
        assertEquals(null, shadowOf((WebView) Host.find(event, "webView3")).getLastLoadedUrl());
        assertEquals(gems.class.getName(), Host.nextIntent().getComponent().getClassName());
    }

    @Test
    public void fullScreenPageBridgeAnswersOnlyItsOrigin() throws Exception {
        Host.kakaoSignedIn();
        host.start(gems.class);
        Host.idle(0);
        ActivityWebViewFullScreen.setUrl(base + "start");
        Activity screen = host.start(ActivityWebViewFullScreen.class);
        WebView page = (WebView) Host.find(screen, "webView1");
        assertEquals(base + "start", shadowOf(page).getLastLoadedUrl());

        // While the page is on another origin, the bridge ignores sendKakaoMsg; only the second
        // call, made on the base origin, is sent.
        shadowOf(page).getWebViewClient().onPageStarted(page, "http://other.example/page", null);
        Host.js(page, "sendKakaoMsg", "1002", "hi");
        shadowOf(page).getWebViewClient().onPageStarted(page, base + "next", null);
        // Before sending, %20 is decoded and {name} is replaced by the user's nickname.
        Host.js(page, "sendKakaoMsg", "1002", "hi%20from%20{name}");
        shadowOf(page).getWebViewClient().onPageFinished(page, base + "next");
        // Page finish leaves no dialog showing.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        Host.idle(0);
        assertEquals(1, Kakao.sentMessages.size());
        assertEquals("hi from Erik", Kakao.sentMessages.get(0).optString("message"));

        Host.js(page, "refreshUserData");
        assertTrue(gemsManager.getInstance().isNeedRefresh());
        // A market: link is handed to a view intent and reported as handled.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "market://details?id=x"));
        assertEquals("market://details?id=x", Host.nextIntent().getDataString());
        // With activity checks on, an intent that no activity resolves cannot start, yet the
        // client still reports the URL as handled.
        shadowOf(Host.app()).checkActivities(true);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "nowhere:x"));
        Host.js(page, "finishWebView");
        assertTrue(screen.isFinishing());

        // A URL of only "http", or a null URL, makes the screen finish as soon as it starts.
        ActivityWebViewFullScreen.setUrl("http");
        assertTrue(host.start(ActivityWebViewFullScreen.class).isFinishing());
        ActivityWebViewFullScreen.setUrl(null);
        assertTrue(host.start(ActivityWebViewFullScreen.class).isFinishing());
    }
}
