/*
 * Tests push registration, incoming push messages and the form posts to the game server, under
 * Robolectric with a "kakao" Host and a signed-in Kakao user. Registration flows from gems_jni
 * calls through started services, which Host.runServices runs, to a post to the game server that
 * the host records. answer waits for both that recorded request and the "DB Reg?:success" log
 * line. push sends one receive intent straight to GCMIntentService, with the app in or out of the
 * foreground, and collects the notifications. The last test drives GemsServerApi directly against
 * host.gameReply and host.gameStatus.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.telrevel.kakao.ActivitySplashKakao;
import com.telrevel.vikingwars.forkakao.GCMIntentService;
import com.telrevel.vikingwars.forkakao.gems;
import com.telrevel.vikingwars.forkakao.gems_jni;
import com.telrevel.vikingwars.utils.GemsConfig;
import com.telrevel.vikingwars.utils.GemsServerApi;

import host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Push registration and messages, and the game-server calls. */
@RunWith(RobolectricTestRunner.class)
public class PushAndServerTest {

    private Host host;
    private String game;

    @Before
    public void setUp() throws Exception {
        host = new Host("kakao");
        // Base URL of the game server; the host records requests to it under the /game path.
        game = GemsConfig.getString("url.base.game");
        Host.kakaoSignedIn();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void startGemsWithGoogleAccount() throws Exception {
        // Registration needs a Google account on the device; without one the service reports
        // ACCOUNT_MISSING.
        shadowOf(AccountManager.get(Host.app())).addAccount(new Account("erik@example.com", "com.google"));
        host.start(gems.class);
        Host.idle(0);
    }

    /** Runs the push service's answers, then waits for the game server's answer to come back. */
    private List<String> answer(int requests) throws Exception {
        Host.runServices();
        // The server's answer arrives off the main flow, so this polls until both the request
        // count and the success-log count reach the total. Both counts add up over a whole test,
        // which is why callers pass 1, 2 and then 3.
        Host.await(() -> host.requests().size() >= requests && Host.logged("GCM", "DB Reg?:success") >= requests);
        return host.requests();
    }


    @Test
    public void registerAndUnregisterTellTheGameServer() throws Exception {
        startGemsWithGoogleAccount();
        // RequestRegistGCM marks the app as registered at once, before the game server has
        // answered.
        gems_jni.RequestRegistGCM("session-1");
        Host.idle(0);
        assertTrue(gems_jni.IsRegistGCM());
        String insert = answer(1).get(0);
        assertTrue(insert, insert.startsWith("/game/gcm/insert "));
        // The insert carries the session, a registration id and the country code from the default
        // English locale.
        assertTrue(insert, insert.contains("session=session-1") && insert.contains("regid=YOUR_GCM_SENDER_ID%3A")
                && insert.contains("countrycode=en"));

        gems_jni.RequestUnRegistGCM("session-1");
        Host.idle(0);
        assertFalse(gems_jni.IsRegistGCM());
        // Unregistering posts a delete for the same session as the second recorded request.
        assertEquals("/game/gcm/delete session=session-1", answer(2).get(1));
    }

    @Test
    public void defaultSettingRegistersOnFirstRunAndWhileLeftOn() throws Exception {
        startGemsWithGoogleAccount();
        // On first run, setting the session registers by itself.
        gems_jni.SetSessionIdForGCM("session-1");
        Host.idle(0);
        assertTrue(gems_jni.IsRegistGCM());
        answer(1);
        gems_jni.RequestUnRegistGCM("session-1");
        Host.idle(0);
        answer(2);
        // After an explicit unregister, setting the session starts no service and the app stays
        // unregistered.
        gems_jni.SetSessionIdForGCM("session-1");
        Host.idle(0);
        assertNull(shadowOf(Host.app()).getNextStartedService());
        assertFalse(gems_jni.IsRegistGCM());
        gems_jni.RequestRegistGCM("session-1");
        Host.idle(0);
        answer(3);
        // Once registration is back on, setting the session starts an unregister service and then
        // a register service.
        gems_jni.SetSessionIdForGCM("session-1");
        Host.idle(0);
        Intent unregistered = shadowOf(Host.app()).getNextStartedService();
        assertTrue(unregistered.hasExtra("unregistered") && shadowOf(Host.app()).getNextStartedService().hasExtra("registration_id"));
    }

    @Test
    public void registrationAnsweredOnceTheGameIsGone() throws Exception {
        host.start(gems.class);
        Host.idle(0);
        gems_jni.RequestRegistGCM("session-1");
        Host.idle(0);
        // The game activity is destroyed before the registration service runs, so the answer has
        // to be handled without it.
        host.controller().pause().stop().destroy();
        Host.runServices();
        // Without an account, the error comes back as a toast.
        assertEquals("ACCOUNT_MISSING", ShadowToast.getTextOfLatestToast());

        startGemsWithGoogleAccount();
        gems_jni.RequestRegistGCM("session-1");
        Host.idle(0);
        host.controller().pause().stop().destroy();
        Host.runServices();
        Host.idle(0);
        // With an account but the game gone, no insert is posted.
        assertTrue(host.requests().isEmpty());
    }

    /**
     * Makes the app's single running process foreground or cached, delivers one receive intent
     * with the given state and event id, and returns every notification posted so far, not only
     * the new one.
     */
    private List<Notification> push(boolean appInFront, String state, String eventId) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = Host.app().getPackageName();
        process.importance = appInFront ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) Host.app().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("state", state)
                .putExtra("msg", "Your barracks are ready").putExtra("event_id", eventId);
        // The service is created and given one start command directly, so no Host idling is
        // needed.
        Robolectric.buildService(GCMIntentService.class, message).create().startCommand(0, 1);
        return new ArrayList<Notification>(shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications());
    }

    @Test
    public void pushedMessageNotifiesWhileTheAppIsNotInFront() throws Exception {
        Notification notification = push(false, "Noti_Build", null).get(0);
        NotificationManager manager = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // A build message is posted under id 3, and tapping it opens the splash screen.
        assertEquals(notification, shadowOf(manager).getNotification(3));
        assertEquals("Viking Wars", shadowOf(notification).getContentTitle().toString());
        assertEquals("Your barracks are ready", shadowOf(notification).getContentText().toString());
        assertEquals(ActivitySplashKakao.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        manager.cancelAll();
        // A Notify with event id 17 uses 17 as its id. A non-numeric or missing id falls back to
        // 2, so the next two share one slot and only two notifications remain.
        push(false, "Notify", "17");
        push(false, "Notify", "abc");
        push(false, "Notify", null);
        assertTrue(shadowOf(manager).getNotification(17) != null && shadowOf(manager).getNotification(2) != null);
        assertEquals(2, shadowOf(manager).size());
        // A message with no state adds nothing.
        assertEquals(2, push(false, null, null).size());

        manager.cancelAll();
        // While the app is in front, no notification is posted at all.
        assertTrue(push(true, "Noti_Attacked", null).isEmpty());
    }

    @Test
    public void serverApiPostsTheFormAndHandsOverTheReply() throws Exception {
        File image = new File(Host.app().getFilesDir(), "face.png");
        // Bytes 1, 2, 3 are Base64 "AQID". The image-path parameter sends the file's name as
        // photo_filename and its contents as photo.
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        host.gameReply = "{\"ok\":true,\"count\":\"5\"}";
        final JSONObject[] reply = {null};
        GemsServerApi api = new GemsServerApi(game + "api", (server, json) -> reply[0] = json);
        api.addParameter("name", "Erik");
        api.addParameter("photo", image.getAbsolutePath(), GemsServerApi.PARAMETER_AS_IMAGEPATH);
        // A byte array is also sent as Base64: 0xff is "/w==", which URL-encodes to "%2Fw%3D%3D".
        // The bitmap is sent as PNG, whose Base64 starts "iVBOR".
        api.addParameter("raw", new byte[] {(byte) 0xff});
        api.addParameter("thumb", Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        api.execute();
        Host.idle(0);
        String body = host.requests().get(0);
        // Parameters appear in the body in the order they were added.
        assertTrue(body, body.startsWith("/game/api name=Erik&photo_filename=face.png&photo=AQID&raw=%2Fw%3D%3D&thumb=iVBOR"));
        assertEquals(true, reply[0].getBoolean("ok"));
        assertTrue(api.getJSONBoolean("ok") && !api.getJSONBoolean("missing"));
        // The string "5" is read as the integer 5, and a missing key gives -9999.
        assertEquals(5, api.getJSONInteger("count"));
        assertEquals(-9999, api.getJSONInteger("missing"));
        assertEquals("none", api.getJSONString("missing", "none"));

        for (String[] failure : new String[][] {{"500", "{}"}, {"200", "not json"}}) {
            host.gameStatus = Integer.parseInt(failure[0]);
            host.gameReply = failure[1];
            // The reply starts as a non-null object, so the null check proves the callback ran and
            // passed null.
            reply[0] = new JSONObject();
            api = new GemsServerApi(game + "api", (server, json) -> reply[0] = json);
            api.execute();
            Host.idle(0);
            assertNull(reply[0]);
            // After a failure, getJSONString returns null even when given a default, and
            // getJSONBoolean returns false.
            assertNull(api.getJSONString("ok", "none"));
            assertFalse(api.getJSONBoolean("ok"));
        }
    }
}
