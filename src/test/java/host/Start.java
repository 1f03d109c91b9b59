/*
 * Runs the whole start-up as a demo. It builds a Host for the platform named by the target
 * setting, signs a test account in to Kakao or Xiaomi and starts that platform's splash screen.
 * Then, for at most ten steps, it prints each new screen, prints the login nickname once known,
 * follows any activity the app starts, and otherwise presses the visible login or close button. It
 * stops once the gems screen has been printed, or after ten steps.
 */
package host;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.kakao.api.Kakao;
import com.telrevel.kakao.ActivityLoginKakao;
import com.telrevel.kakao.ActivitySplashKakao;
import com.telrevel.kakao.KakaoData;
import com.telrevel.vikingwars.forkakao.gems;
import com.telrevel.vikingwars.utils.GemsConfig;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platforms.cn.mi.ActivitySplashCN_mi;
import platforms.cn.mi.gems_jni_cn_mi;

/**
 * Starts the app of the build chosen by -Dplatform (kakao or cn.mi) as a user would, with Robolectric
 * as its Android host and a version server on this machine, and prints each screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host(GemsConfig.getString("target"));
        host.versionReply = "{\"version\":1,\"notice_version\":1}";
        boolean xiaomi = GemsConfig.getString("target").equals("cn.mi");
        if (xiaomi) {
            MiCommplatform.setAccount(new MiAccountInfo(2001, "mi-session", "Astrid"));
        } else {
            Kakao.setAccount(new JSONObject("{\"user_id\":\"1001\",\"nickname\":\"Erik\"}"),
                    new JSONArray("[{\"user_id\":\"1002\",\"nickname\":\"Freya\"}]"));
        }
        Activity screen = host.start(new Intent(Host.app(), xiaomi ? ActivitySplashCN_mi.class : ActivitySplashKakao.class));
        Activity shown = null;
        String user = null;
        for (int step = 0; step < 10 && !(shown instanceof gems); step++) {
            Host.idle(0);
            if (screen != shown) {
                System.out.println("screen: " + Host.screen(screen));
                shown = screen;
            }
            // Two seconds of simulated time let the current screen's timed steps run before the
            // next screen is looked for.
            Host.idle(2000);
            if (user == null) {
                // Read through KakaoData only after the user is loaded, because getNickname gives
                // "" rather than null before that.
                user = xiaomi ? gems_jni_cn_mi.getNickname() : KakaoData.getInstance().isInitLocalUser() ? KakaoData.getInstance().getNickname() : null;
                if (user != null) System.out.println((xiaomi ? "Xiaomi" : "Kakao") + " login: " + user);
            }
            Activity next = host.next();
            if (next != null) {
                screen = next;
                continue;
            }
            // Only the Kakao login screen uses login_kakao_btn_login; every other screen is
            // checked for btnClose.
            View button = Host.find(screen, screen instanceof ActivityLoginKakao ? "login_kakao_btn_login" : "btnClose");
            if (button != null && button.getVisibility() == View.VISIBLE) {
                System.out.println("press: " + (button instanceof TextView ? ((TextView) button).getText() : button.getContentDescription()));
                button.performClick();
            }
        }
        host.stop();
    }
}
