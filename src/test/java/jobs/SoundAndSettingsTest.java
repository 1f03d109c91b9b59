/*
 * Checks that sound names from the native game become the expected native calls, which host.Native
 * records in order. Also checks that GemsConfig reads a build's settings, with local overrides and
 * defaults, and maps language codes in both directions.
 */
package jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telrevel.vikingwars.forkakao.FModAudioPlayer;
import com.telrevel.vikingwars.utils.GemsConfig;

import host.Host;
import host.Native;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sound calls from the native game, and the settings. */
@RunWith(RobolectricTestRunner.class)
public class SoundAndSettingsTest {

    @Test
    public void soundNamesMapToFmodEvents() {
        // Native.calls is shared between tests, so it is cleared first.
        Native.calls.clear();
        FModAudioPlayer.playBackgroundMusic("bgm/main.mp3", true);
        FModAudioPlayer.playEffect("effect/hit.wav", false);
        FModAudioPlayer.playEffect(".hidden", false);
        // Each name loses its extension and gains the vikingwars/ prefix; ".hidden" has its only
        // dot first and is kept whole.
        assertEquals(Arrays.asList("cPlayBackgroundMusic vikingwars/bgm/main", "cPlayEffect vikingwars/effect/hit",
                "cPlayEffect vikingwars/.hidden"), Native.calls);
    }

    @Test
    public void settingsLookUpTheBuildThenTheSharedFile() throws Exception {
        // Creating a Host for "cn.mi" selects that build's settings; it is stopped at once because
        // only the config is needed.
        new Host("cn.mi").stop();
        assertEquals("cn.mi", GemsConfig.getString("target"));
        assertEquals("version", GemsConfig.getString("url.version"));
        // A value set in GemsConfig.local overrides the build's url.version.
        GemsConfig.local.setProperty("url.version", "v2");
        assertEquals("v2", GemsConfig.getProperty("url.version"));
        assertEquals("none", GemsConfig.getString("missing", "none"));
        assertTrue(!GemsConfig.getBoolean("useKakao") && !GemsConfig.getBoolean("missing"));
        assertEquals(1, GemsConfig.getInt("version.rev"));
        // getLong on a value that is not a number, such as "cn.mi", returns 0.
        assertEquals(0, GemsConfig.getLong("target"));
    }

    @Test
    public void languageCodesMapBothWays() {
        assertEquals("KO", GemsConfig.getLangCodeFromISOLangCode("ko"));
        // Region case does not matter: zh_CN gives SC and zh_tw gives TC. Other languages fall
        // back to EN, and unknown codes map back to en.
        assertEquals("SC", GemsConfig.getLangCodeFromISOLangCode("zh_CN"));
        assertEquals("TC", GemsConfig.getLangCodeFromISOLangCode("zh_tw"));
        assertEquals("EN", GemsConfig.getLangCodeFromISOLangCode("fr"));
        assertEquals("ko", GemsConfig.getISOLangCodeFromLangCode("KO"));
        assertEquals("zh", GemsConfig.getISOLangCodeFromLangCode("tc"));
        assertEquals("en", GemsConfig.getISOLangCodeFromLangCode("XX"));
        RuntimeEnvironment.setQualifiers("zh-rTW");
        assertEquals("TC", GemsConfig.getLocalLanguage(Host.app()));
    }
}
