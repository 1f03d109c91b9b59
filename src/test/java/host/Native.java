/*
 * Robolectric shadows that replace the app's native entry points in gems, gemsKakao, gemsBilling,
 * ExternalData and FModAudioPlayer, so that each call is appended to calls instead of reaching
 * native code. An entry reads as the method name followed by its first string argument, for
 * example "cBegin /data/files/", and entries keep call order across threads. Host clears the list
 * for each new process, and tests search it or compare positions in it.
 */
package host;

import com.telrevel.vikingwars.forkakao.FModAudioPlayer;
import com.telrevel.vikingwars.forkakao.gems;
import com.telrevel.vikingwars.forkakao.gemsBilling;
import com.telrevel.vikingwars.forkakao.gemsKakao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import platforms.cn.mi.ExternalData;

/**
 * Robolectric's stand-in for the game's and FMOD's native code (not part of this project): it records
 * each call the app makes into it, in order, on the thread it runs on.
 */
public class Native {

    /**
     * Synchronized so that additions from any thread and the tests' reads do not interfere.
     */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Extends ShadowActivity because gems is an Activity, so the rest of its Activity behavior
     * still comes from Robolectric.
     */
    @Implements(gems.class)
    public static class Gems extends ShadowActivity {
        @Implementation
        protected void refreshUserData() {
            calls.add("refreshUserData");
        }
    }

    @Implements(gemsKakao.class)
    public static class Kakao {
        @Implementation
        protected void kakaoSetLocalUserInfo(String info, String token) {
            // The token argument is not recorded.
            calls.add("kakaoSetLocalUserInfo " + info);
        }
    }

    @Implements(gemsBilling.class)
    public static class Billing {
        @Implementation
        protected void verifyPurchase(String signedData, String signature) {
            // The signature is never recorded; the gift variant adds the friend uid after the
            // signed data.
            calls.add("verifyPurchase " + signedData);
        }

        @Implementation
        protected void verifyPurchaseGift(String signedData, String signature, int friendUid) {
            calls.add("verifyPurchaseGift " + signedData + " " + friendUid);
        }
    }

    @Implements(ExternalData.class)
    public static class Mi {
        @Implementation
        protected void setLastReceipt(String receipt) {
            calls.add("setLastReceipt " + receipt);
        }
    }

    @Implements(FModAudioPlayer.class)
    public static class Sound {
        @Implementation
        protected void cBegin(String mediaPath) {
            calls.add("cBegin " + mediaPath);
        }

        @Implementation
        protected void cUpdate() {
            calls.add("cUpdate");
        }

        @Implementation
        protected static void cPlayBackgroundMusic(String name) {
            calls.add("cPlayBackgroundMusic " + name);
        }

        @Implementation
        protected static void cPlayEffect(String name) {
            calls.add("cPlayEffect " + name);
        }
    }
}
