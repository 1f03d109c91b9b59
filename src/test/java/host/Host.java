/*
 * Acts as the Android system and the backend servers for the app under Robolectric. The
 * constructor resets the app's and SDKs' static state, loads one platform's settings and points
 * the app's server URLs at an HttpServer on a free local port. That server records each request
 * and answers from versionReply, gameReply and gameStatus. start, next and runServices launch the
 * activities and services the app asked for, in Android's lifecycle order, while idle and await
 * drive the main looper; screen, text, find, logged and js let tests read and poke the resulting
 * UI. Each Host must be stopped so that its server port is released.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.telrevel.vikingwars.utils.GemsConfig;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Does Android's part for the app under Robolectric: starts the activities the app asks for, with
 * the lifecycle Android gives them, runs the main looper, and serves the app's servers on this
 * machine. Resets what a process restart would reset.
 */
public class Host {

    /** Static state that a new app process starts without. */
    private static final String[] PROCESS_STATE = {
        "com.telrevel.vikingwars.forkakao.gemsManager:ms_kData", "com.telrevel.kakao.KakaoData:ms_data",
        "com.telrevel.kakao.KakaoManager:ms_kakao", "platforms.cn.mi.ExternalData:ms_data",
        "com.telrevel.vikingwars.forkakao.FModAudioPlayer:ms_Player", "com.telrevel.vikingwars.forkakao.gems:m_kGems",
        "com.kakao.api.Kakao:sAccount", "com.kakao.api.Kakao:sentMessages", "com.kakao.api.Kakao:sentPayments",
        "util.billing.IabHelper:sOwned", "util.billing.IabHelper:sHandedOver",
        "com.xiaomi.gamecenter.sdk.MiCommplatform:sInstance", "com.xiaomi.gamecenter.sdk.MiCommplatform:sAccount",
        "com.xiaomi.gamecenter.sdk.MiCommplatform:payments",
    };

    public final List<String> requests = new ArrayList<String>();
    public String versionReply = "{\"version\":1,\"notice_version\":0}";
    public String gameReply = "success";
    public int gameStatus = 200;
    private final HttpServer server;
    private ActivityController<? extends Activity> current;

    /** A fresh process of the build whose settings are in src/main/platforms/<platform>. */
    public Host(String platform) throws Exception {
        // A Collection or Map is emptied in place, so the object the class holds stays the same;
        // any other value, lazily built singletons and accounts alike, is set to null so that its
        // next use builds it anew.
        for (String state : PROCESS_STATE) {
            java.lang.reflect.Field field = Class.forName(state.split(":")[0]).getDeclaredField(state.split(":")[1]);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof Collection) ((Collection<?>) value).clear();
            else if (value instanceof Map) ((Map<?, ?>) value).clear();
            else field.set(null, null);
        }
        // Calls left over from an earlier test would otherwise still sit in the static list.
        Native.calls.clear();
        // AsyncTask background work then runs at once on the calling thread, so its results are
        // ready without waiting for a thread pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Properties settings = new Properties();
        settings.load(new FileInputStream("src/main/platforms/" + platform + "/properties/gems.properties"));
        // Cleared first, so keys an earlier test set, such as version.sound, do not carry over.
        GemsConfig.local.clear();
        GemsConfig.local.putAll(settings);
        // Port 0 lets the system choose a free port; it is read back below to build the base URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            synchronized (requests) {
                // Recorded as the path and query, then a space and the body when there is one: a
                // POST of a=1 to /game/x becomes "/game/x a=1".
                requests.add(exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body));
            }
            // Only the exact path /version gets versionReply, always with status 200; every other
            // path, game and notice alike, gets gameReply with gameStatus.
            boolean version = exchange.getRequestURI().getPath().equals("/version");
            byte[] reply = (version ? versionReply : gameReply).getBytes("UTF-8");
            exchange.sendResponseHeaders(version ? 200 : gameStatus, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        GemsConfig.local.setProperty("url.base.notice", base);
        GemsConfig.local.setProperty("url.base.game", base + "game/");
        GemsConfig.local.setProperty("url.officialPage", base + "official");
    }

    /** Signs Erik (1001), a friend of Freya (1002), in to Kakao on the device. */
    public static void kakaoAccount() throws org.json.JSONException {
        com.kakao.api.Kakao.setAccount(new org.json.JSONObject("{\"user_id\":\"1001\",\"nickname\":\"Erik\"}"),
                new org.json.JSONArray("[{\"user_id\":\"1002\",\"nickname\":\"Freya\"}]"));
    }

    /** Erik is signed in on the device and the app kept his tokens from an earlier login. */
    public static void kakaoSignedIn() throws org.json.JSONException {
        kakaoAccount();
        // Mode 0 is MODE_PRIVATE. "access_token" is the key KakaoManager restores from, so a later
        // getKakao starts with this access token and no refresh token.
        app().getSharedPreferences(com.telrevel.kakao.C.PREF_KEY, 0).edit().putString("access_token", "1001.earlier").commit();
    }

    /** How often the app logged message under tag. */
    public static int logged(String tag, String message) {
        int count = 0;
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogsForTag(tag)) {
            // Only exact matches count; a message with any extra text is not counted.
            if (item.msg.equals(message)) count++;
        }
        return count;
    }

    public static String text(Activity activity, String id) {
        return ((TextView) find(activity, id)).getText().toString();
    }

    public static String string(String name) {
        // An unknown name resolves to id 0, and getString then throws Resources.NotFoundException.
        return app().getString(app().getResources().getIdentifier(name, "string", app().getPackageName()));
    }

    /** Calls the page bridge "vikingwars" of view as the page's script would. */
    public static Object js(WebView view, String method, Object... args) throws Exception {
        Object bridge = shadowOf(view).getJavascriptInterface("vikingwars");
        // Takes the first declared method with that name, whatever its parameters. Inherited
        // methods are not searched, and args must fit the method or invoke throws.
        for (java.lang.reflect.Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    public void stop() {
        server.stop(0);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the activity as Android would: the one in front is paused, the new one created, started
     * and resumed, and only then the old one stopped, and destroyed when finishing.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Intent intent) throws ClassNotFoundException {
        // A controller whose activity is already destroyed is not paused again.
        ActivityController<? extends Activity> front = current != null && !current.get().isDestroyed() ? current : null;
        if (front != null) front.pause();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start, postCreate, resume and visible, so the new activity is in
        // front before the old one is stopped.
        current = Robolectric.buildActivity(type, intent).setup();
        if (front != null) {
            front.stop();
            // A screen that is not finishing stays stopped in the background, as it would under
            // Android.
            if (front.get().isFinishing()) front.destroy();
        }
        return (T) current.get();
    }

    public <T extends Activity> T start(Class<T> type) throws ClassNotFoundException {
        return start(new Intent(app(), type));
    }

    /** Runs the looper, then starts the next screen of this app that was asked for; null when none. */
    public Activity next() throws ClassNotFoundException {
        // Posted work runs first, because that work is often what starts the next screen.
        idle(0);
        Intent intent;
        while ((intent = nextIntent()) != null) {
            // Intents without a component, such as a browser URL or a store link, are taken off
            // the queue and skipped.
            if (intent.getComponent() != null) return start(intent);
        }
        return null;
    }

    /** Starts each service that the app asked for, as Android would, with its intent. */
    @SuppressWarnings("unchecked")
    public static void runServices() throws ClassNotFoundException {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends android.app.Service> type = (Class<? extends android.app.Service>) Class.forName(intent.getComponent().getClassName());
            // Flags 0 and start id 1, as for the first start of the service.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    public static Intent nextIntent() {
        return shadowOf(app()).getNextStartedActivity();
    }

    public ActivityController<? extends Activity> controller() {
        return current;
    }

    /** Runs what is due on the main looper after ms milliseconds; waits a little for work on other threads. */
    public static void idle(long ms) {
        // Tasks due within ms of simulated time run and the looper clock moves forward by ms; with
        // 0, only what is due now runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until done holds, for work that other threads hand back to it. */
    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Gives up after 500 rounds of 10 ms, about 5 seconds, without failing, so the caller must
        // check the condition itself.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // The sleep gives worker threads time to finish, and idle then runs what they posted
            // back to the main looper.
            idle(0);
        }
    }

    public List<String> requests() {
        // The server thread adds entries at the same time, so a copy is taken under the same lock.
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    /** The screen as a user sees it: the activity, its texts, buttons and page, and a dialog in front. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName());
        describe(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append(" | dialog:");
            describe(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        // GONE and INVISIBLE views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Clickable text, which includes buttons, goes in brackets and plain text in quotes,
            // so a Title label followed by an OK button reads "Title" [OK].
            out.append(view.isClickable() ? " [" : " \"").append(((TextView) view).getText()).append(view.isClickable() ? "]" : "\"");
        } else if (view instanceof ImageButton) {
            out.append(" [").append(view.getContentDescription()).append("]");
        } else if (view instanceof WebView) {
            out.append(" page ").append(shadowOf((WebView) view).getLastLoadedUrl());
        }
        // A WebView's own child views are not listed; its loaded URL stands for its content.
        if (view instanceof ViewGroup && !(view instanceof WebView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
        }
    }

    public static View find(Activity activity, String id) {
        return activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName()));
    }
}
