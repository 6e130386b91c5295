/*
 * Robolectric tests of the ad layer. They cover how AdManager.initAd gets its config (from the
 * config server, the preferences cache or the offline file), the unit keys handed to the AdMob and
 * Facebook adapters, banner placement and fallback, interstitial placement rules, rewarded video,
 * the native ad, and teardown. info and cacheConfig build configs as JSON strings. initAds waits
 * on the main looper until a video is ready, which shows that the config was applied. The callback
 * records "start" and "finish <value>", so each shown ad adds two entries to events.
 */
package com.ixdaro.AdViewSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.ixdaro.AdViewSDK.Adapter.AdMobAdapter;
import com.ixdaro.AdViewSDK.Adapter.FacebookAdapter;
import com.ixdaro.GameTestBase;
import com.ixdaro.server.AdConfigServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

public class AdManagerTest extends GameTestBase {

    /**
     * JUnit makes a new test instance for each test, so every test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    private final AdManager.AdCallBack callback = new AdManager.AdCallBack() {
        @Override
        public void onStart(JSONObject value) {
            events.add("start");
        }

        @Override
        public void onFinish(JSONObject callbackValue) {
            events.add("finish " + callbackValue);
        }
    };

    // an ad config's "info": the same units for interstitial, video and native
    private static String info(String inters, String bannerRation) {
        // The Admob entry carries an app id in "key" and a unit in "key3". The Facebook entry has
        // only a unit, so Facebook's app id comes out empty.
        String ration = "{\"nname\":\"Admob\",\"key\":\"app\",\"key3\":\"admob-unit\"},{\"nname\":\"Facebook\",\"key3\":\"fb-unit\"}";
        // bannerRation is inserted as is, so "" gives an empty banner list.
        return "{\"extra\":{\"inter_params\":" + inters + "},\"rations\":{"
                + "\"banner\":[" + bannerRation + "],\"interstitial\":[" + ration + "],\"video\":[" + ration + "],\"native\":[" + ration + "]}}";
    }

    // with the config server down, a config in the cache is used before the offline file
    private void cacheConfig(String inters, String bannerRation) {
        String config = "{\"code\":200,\"info\":" + info(inters, bannerRation) + "}";
        // commit writes synchronously, so the config is stored before initAd reads the cache.
        game.getSharedPreferences("cache", 0).edit().putString("AdConfig", config).commit();
    }

    private void initAds() {
        initAds("app-key");
    }

    private void initAds(String appKey) {
        AdManager.ins().initAd(appKey);
        // Polls up to 300 times, each step advancing the main looper by 50 ms, before the test
        // fails.
        await("ads loaded", () -> AdManager.ins().isVideoReady());
    }

    // what the ad layer logged with debug on
    private static List<String> debugLogs() {
        List<String> logs = new ArrayList<>();
        // Only INFO entries under the "AdManager" tag count.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdManager")) {
            if (item.type == Log.INFO) {
                logs.add(item.msg);
            }
        }
        return logs;
    }

    private View banner() {
        FrameLayout content = game.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            // Looks only at direct children of the content view and returns the first AdView from
            // either SDK.
            if (child instanceof com.google.android.gms.ads.AdView || child instanceof com.facebook.ads.AdView) {
                return child;
            }
        }
        return null;
    }

    // the config server down and nothing cached: the offline file, cached for next time, keys handed to both adapters
    @Test
    public void initAdUsesOfflineConfigAndLoadsBothAdapters() {
        // With an empty app key nothing loads and the banner key stays "". This part runs before
        // any real initialisation.
        AdManager.ins().initAd("");
        assertFalse(AdManager.ins().isVideoReady());
        assertEquals("", AdConfig.getIns().admobbannerkey);

        initAds();
        // These placeholder keys come from the offline config file.
        assertEquals("YOUR_ADMOB_APP_ID", AdConfig.getIns().admobAppid);
        assertEquals("YOUR_ADMOB_BANNER_ID", AdConfig.getIns().admobbannerkey);
        assertEquals("YOUR_FACEBOOK_NATIVE_ID", AdConfig.getIns().facebooknativekey);
        assertTrue(game.getSharedPreferences("cache", 0).getString("AdConfig", "").contains("YOUR_FACEBOOK_VIDEO_ID"));
        assertTrue(AdMobAdapter.ins().isBannerReady() && AdMobAdapter.ins().isInterReady() && AdMobAdapter.ins().isNativeReady());
        assertTrue(FacebookAdapter.ins().isBannerReady() && FacebookAdapter.ins().isInterReady() && FacebookAdapter.ins().isNativeReady());
    }

    // the config server's answer for the app key (a base64 one) is parsed, handed to both adapters and cached
    @Test
    public void initAdFetchesConfigFromServer() throws Exception {
        // Level interstitials are shown on every third call, and the banner has its own AdMob
        // unit, admob-banner.
        JSONObject info = new JSONObject(info("{\"level\":{\"Type\":1,\"Param\":3}}", "{\"nname\":\"Admob\",\"key\":\"app\",\"key3\":\"admob-banner\"}"));
        // The config is served only for this exact key string. initAds below must pass the same
        // string.
        AdConfigServer.register("YXBw+a2V5/MQ==", info);
        AdConfigServer.start();
        try {
            AdManager.ins().setDebug(true);
            initAds("YXBw+a2V5/MQ==");
        } finally {
            AdConfigServer.stop();
        }
        List<String> logs = debugLogs();
        // Facebook's AppId and Banner are empty because its entry has no "key" and the banner list
        // holds only the Admob entry.
        assertTrue(logs.contains("[AdMob] Init Ad - AppId:app Banner:admob-banner Inter:admob-unit Video:admob-unit Native:admob-unit"));
        assertTrue(logs.contains("[Facebook] Init Ad - AppId: Banner: Inter:fb-unit Video:fb-unit Native:fb-unit"));
        // interParams holds the config's extra.inter_params object.
        assertEquals(3, AdConfig.getIns().interParams.getJSONObject("level").getInt("Param"));
        JSONObject cached = new JSONObject(game.getSharedPreferences("cache", 0).getString("AdConfig", "{}"));
        // The cache keeps the info exactly as the server sent it.
        assertEquals(info.toString(), cached.getJSONObject("info").toString());
    }

    // the config request asks without parameters too, and an answer other than 200 is an error
    @Test
    public void configRequestReportsNon200AsError() throws Exception {
        // The listener may run on another thread while await reads the list, hence a concurrent
        // list.
        List<String> answers = new CopyOnWriteArrayList<>();
        AdConfigServer.start();
        try {
            // Nothing is registered for this request, so the server answers 404, which must reach
            // onError rather than onSucess.
            XXADHttpUtil.getRequest("http://adserver.example/index.php", new HashMap<>(), "UTF-8", new XXADHttpUtil.OnResponseListner() {
                @Override
                public void onSucess(String response) {
                    answers.add("success " + response);
                }

                @Override
                public void onError(String error) {
                    answers.add("error " + error);
                }
            });
            await("config answer", () -> !answers.isEmpty());
        } finally {
            AdConfigServer.stop();
        }
        // The first answer is also the failure message, so a failing run shows what came back.
        assertTrue(answers.get(0), answers.get(0).startsWith("error") && answers.get(0).contains("404"));
    }

    // a config without "extra" still hands its units to the adapters
    @Test
    public void configWithoutExtraStillSetsUnits() {
        String config = "{\"code\":200,\"info\":{\"rations\":{\"video\":[{\"nname\":\"Admob\",\"key\":\"app\",\"key3\":\"admob-unit\"}]}}}";
        game.getSharedPreferences("cache", 0).edit().putString("AdConfig", config).commit();
        initAds();
        assertEquals("admob-unit", AdConfig.getIns().admobvideokey);
    }

    // AdMob's banner at the bottom of the game's activity, fitting a tall phone's width; hideBanner takes it away
    @Test
    @Config(qualifiers = "w411dp-h960dp-port-xxxhdpi")
    public void bannerSitsAtBottomUntilHidden() {
        initAds();
        AdManager.ins().showBanner();
        await("banner shown", () -> banner() != null);
        View banner = banner();
        assertTrue(banner instanceof com.google.android.gms.ads.AdView);
        assertEquals(Gravity.BOTTOM | Gravity.CENTER, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertTrue(banner.getMinimumWidth() <= game.getResources().getDisplayMetrics().widthPixels);

        AdManager.ins().hideBanner();
        // hideBanner both detaches the banner and sets it to GONE.
        assertNull(banner.getParent());
        assertEquals(View.GONE, banner.getVisibility());
    }

    // with no AdMob banner unit, Facebook's banner is shown
    @Test
    public void bannerFallsBackToFacebook() {
        // The banner list holds only a Facebook unit, so AdMob has no banner unit to show.
        cacheConfig("{}", "{\"nname\":\"Facebook\",\"key3\":\"fb-banner\"}");
        initAds();
        AdManager.ins().showBanner();
        await("banner shown", () -> banner() != null);
        assertTrue(banner() instanceof com.facebook.ads.AdView);
    }

    // Facebook's banner, asked for before it has loaded, shows once it loads
    @Test
    public void facebookBannerAskedBeforeLoadShowsOnceLoaded() {
        FacebookAdapter.ins().initAd(game, "", "", "fb-banner", "", "", "", "");
        FacebookAdapter.ins().showBanner();
        assertTrue(banner() instanceof com.facebook.ads.AdView);
    }

    // every N-th show of a placement (count), a rate in percent, unknown placements use the default
    @Test
    public void interstitialFollowsPlacementRules() {
        // Type 1 shows every Param-th call and Type 2 shows at a rate of Param percent. Traced:
        // level shows only on its third call. unknown falls to default and makes its first call,
        // so nothing shows. null also uses default and makes its second call, so an ad shows and
        // events reach 4. never (-1) shows nothing and always (100) shows.
        cacheConfig("{\"level\":{\"Type\":1,\"Param\":3},\"always\":{\"Type\":2,\"Param\":100},"
                + "\"never\":{\"Type\":2,\"Param\":-1},\"default\":{\"Type\":1,\"Param\":2}}", "");
        initAds();

        AdManager.ins().showInter("level", callback);
        AdManager.ins().showInter("level", callback);
        assertTrue(events.isEmpty());
        AdManager.ins().showInter("level", callback);
        assertEquals(2, events.size());
        assertEquals("start", events.get(0));

        AdManager.ins().showInter("unknown", callback);
        assertEquals(2, events.size());
        AdManager.ins().showInter(null, callback);
        assertEquals(4, events.size());

        AdManager.ins().showInter("never", callback);
        assertEquals(4, events.size());
        AdManager.ins().showInter("always", callback);
        assertEquals(6, events.size());
    }

    // a watched video finishes with the reward status
    @Test
    public void rewardedVideoReportsEarnedReward() {
        // Before initAd, no video is ready.
        assertFalse(AdManager.ins().isVideoReady());
        initAds();
        AdManager.ins().showVideo("shop", callback);
        assertEquals("start", events.get(0));
        // A watched video finishes with Status true in its value.
        assertEquals("finish {\"Status\":true}", events.get(1));
    }

    // the native ad fills the game's view group, hideNative empties it
    @Test
    public void nativeAdFillsAndLeavesViewGroup() {
        initAds();
        FrameLayout nativeRoot = new FrameLayout(game);
        // The native ad's container is a 300 by 200 px frame added on top of the game's content.
        game.addContentView(nativeRoot, new FrameLayout.LayoutParams(300, 200));
        AdManager.ins().showNative(nativeRoot);
        assertNotNull(find(nativeRoot, UnifiedNativeAdView.class));

        AdManager.ins().hideNative();
        assertEquals(0, nativeRoot.getChildCount());
        assertEquals(View.GONE, nativeRoot.getVisibility());
        // hideNative also removes the container from its parent.
        assertNull(nativeRoot.getParent());
    }

    // debug logging reaches both adapters; onDestroy tears both down and ads load again on demand
    @Test
    public void destroyTearsDownBothAdaptersWithDebugLogs() {
        AdManager.ins().setDebug(true);
        initAds();
        AdManager.ins().onDestroy();
        List<String> logs = debugLogs();
        assertTrue(logs.contains("[AdMob] onDestroy"));
        assertTrue(logs.contains("[Facebook] onDestroy"));

        // After teardown, showVideo still produces a start and a finish, because the ads load
        // again on demand.
        AdManager.ins().showVideo("shop", callback);
        assertEquals(2, events.size());
    }
}
