/*
 * Fronts two ad network adapters for a Unity game, preferring AdMob and falling back to the
 * Facebook adapter for banner, interstitial, video and native ads. initAd fetches the
 * configuration through AdConfig. Its callback posts MSG_AD_INIT to a Handler; initAllAds then
 * sets up both adapters, sets isInit and posts MSG_AD_LOAD, which loads every format. Show calls
 * made before isInit leave their intent in isTryShowBanner, mNativeView or mFloatView, and the
 * load step replays them. Banner display polls readiness once a second from a Timer whose ticks
 * are routed back to the Handler's thread.
 */
package com.ixdaro.AdViewSDK;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;
import com.ixdaro.AdViewSDK.Adapter.AdMobAdapter;
import com.ixdaro.AdViewSDK.Adapter.FacebookAdapter;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class AdManager {

    private static final  String TOP_TAG="AdManager";

    private static AdManager _ins;

    public static AdManager ins() {
        if (_ins == null) {
            _ins = new AdManager();
        }
        return _ins;
    }

    /**
     * Passed on to the adapters' showInter and showVideo; not invoked here when pacing suppresses
     * an interstitial.
     */
    public interface AdCallBack{
        void onStart(JSONObject value);

        void onFinish(JSONObject callbackValue);
    }

    /**
     * Created in initAd. A no-argument Handler binds to the Looper of the thread calling initAd,
     * so initAd needs a thread with a Looper, and all messages are handled on that thread.
     */
    private Handler mHandler;

    private final static int MSG_AD_INIT= 110;

    private final static int MSG_AD_LOAD= 111;

    private final static int MSG_AD_SHOW_BANNER= 112;

    /**
     * Set by showBanner and cleared only by hideBanner; the poller and the post-load replay check
     * it to know whether to keep trying.
     */
    private boolean isTryShowBanner = false;

    private Timer mBannerTimer;

    /**
     * True once an adapter has been told to show a banner, which makes later showBanner calls
     * return early until hideBanner resets it.
     */
    private boolean hasShowBanner = false;

    private static final  String XADPlacementDefault = "default";

    /**
     * Request counters per placement for the count rule in showInter.
     */
    private Map<String, Integer> interCacheCount = new HashMap<>();

    private ViewGroup mNativeView;

    private ViewGroup mFloatView;

    private boolean isInit = false;

    private boolean isDebug = false;

   public void setDebug(boolean debug){
       isDebug = debug;
    }

    /**
     * Ordinal plus one matches the config's Type number: 1 selects count, 2 selects rate.
     */
    public enum  XAdInterShowConditionType{
        AWInterShowConditionTypeCount, //次数
        AWInterShowConditionTypeRate, //概率
    }
    /**
     * Returns early once initialization has completed, or when appKey is null or empty.
     */
    public void initAd(String appKey){
        if(isInit){
            return;
        }
        if(appKey==null || appKey.isEmpty()){
            return;
        }
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_AD_INIT:
                        initAllAds();
                        break;
                    case MSG_AD_LOAD:
                        loadBannerAds();
                        loadInterAds();
                        loadRewardAds();
                        loadFloatAds();
                        loadNativeAds();
                        break;
                    case MSG_AD_SHOW_BANNER:
                        tryShowBanner();
                        break;
                    default:
                        break;
                }
            }
        };
        // UnityPlayer.currentActivity supplies the Context for AdConfig's preferences and asset
        // lookups.
        AdConfig.getIns().requestConfig(UnityPlayer.currentActivity, appKey, new AdConfig.ConfigCallbBack() {
            @Override
            public void onCallBack() {
                // Posting rather than calling initAllAds directly runs adapter setup on the
                // Handler's thread, whatever thread the HTTP listener uses.
                Message msg = Message.obtain();
                msg.what = MSG_AD_INIT;
                mHandler.sendMessage(msg);
            }
        });
    }

    /**
     * Only AdMob and Facebook are set up, with keys read from AdConfig's public fields.
     */
    private  void  initAllAds(){
        AdMobAdapter.ins().setDebug(isDebug);
       AdMobAdapter.ins().
                    initAd(UnityPlayer.currentActivity
                            , AdConfig.getIns().admobAppid
                            , ""
                            , AdConfig.getIns().admobbannerkey
                            , AdConfig.getIns().admobInterkey
                            , AdConfig.getIns().admobvideokey
                            , AdConfig.getIns().admobnativekey
                            , "");
        FacebookAdapter.ins().setDebug(isDebug);
        FacebookAdapter.ins().
                initAd(UnityPlayer.currentActivity
                        , ""
                        , ""
                        , AdConfig.getIns().facebookbannerkey
                        , AdConfig.getIns().facebookInterkey
                        , AdConfig.getIns().facebookvideokey
                        , AdConfig.getIns().facebooknativekey
                        , "");
        // isInit must be true before MSG_AD_LOAD is handled, because every load method returns
        // early while it is false; the load runs in a later Handler turn.
        isInit = true;
        Message msg = Message.obtain();
        msg.what = MSG_AD_LOAD;
        mHandler.sendMessage(msg);
    }

    public void showBanner(){
        if(isDebug){
            Log.i(TOP_TAG, "showBanner");
        }
        // Set before the isInit check, so a request made during startup is replayed by
        // loadBannerAds.
        isTryShowBanner = true;
        if(!isInit){
            return;
        }
        if(hasShowBanner){
            return;
        }
        // Cancels any earlier poller, so at most one Timer posts banner messages.
        stopTryShowBanner();
        mBannerTimer = new Timer();
        // Each tick, first at once and then every 1000 ms, only posts MSG_AD_SHOW_BANNER, so the
        // readiness check runs on mHandler's thread.
        mBannerTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message msg = Message.obtain();
                msg.what = MSG_AD_SHOW_BANNER;
                mHandler.sendMessage(msg);
            }
        }, 0, 1000);
    }

    private void  tryShowBanner(){
        if(isDebug){
            Log.i(TOP_TAG, "tryShowBanner");
        }
        // A tick that was already queued when hideBanner ran lands here and stops the poller.
        if(!isTryShowBanner){
            stopTryShowBanner();
            return;
        }
        hasShowBanner= false;
        // Facebook is tried only when AdMob has no banner ready; if neither is ready, the timer
        // keeps polling.
        if(AdMobAdapter.ins().isBannerReady()) {
            hasShowBanner= true;
            AdMobAdapter.ins().showBanner();
        }else if(FacebookAdapter.ins().isBannerReady()){
            hasShowBanner= true;
            FacebookAdapter.ins().showBanner();
        }
        if(hasShowBanner){
            stopTryShowBanner();
        }
    }

    public void hideBanner(){
        if(isDebug){
            Log.i(TOP_TAG, "hideBanner");
        }
        // Clearing the flag first makes any tick still queued stop instead of showing.
        isTryShowBanner = false;
        stopTryShowBanner();
        if(!isInit){
            return;
        }
        hasShowBanner = false;
        AdMobAdapter.ins().hideBanner();
        FacebookAdapter.ins().hideBanner();
    }

    private void stopTryShowBanner(){
        if(mBannerTimer!=null){
            mBannerTimer.cancel();
            mBannerTimer = null;
        }
    }

    /**
     * Pacing decides whether the request reaches an adapter; a null or empty placement means
     * "default".
     */
    public void  showInter(String placement, AdCallBack callback){
        if(placement==null || placement.isEmpty()){
            placement = XADPlacementDefault;
        }
        if(isDebug){
            Log.i(TOP_TAG, "showInter:"+placement);
        }
        if(!isInit){
            return;
        }
        boolean canShow = true;
        try {
            // interParams is null until a parse has seen an extra block; the resulting
            // NullPointerException falls to the catch below, which shows the ad.
            JSONObject interData = AdConfig.getIns().interParams.optJSONObject(placement);
            // Unknown placements fall back to the "default" entry and also share its counter in
            // interCacheCount.
            if(interData == null){
                placement = XADPlacementDefault;
            }

            // With no entry at all, the rule is count with Param 1, which shows on every call.
            XAdInterShowConditionType conditionType = XAdInterShowConditionType.AWInterShowConditionTypeCount;
            int conditionParam = 1;
            if(interData == null){
                interData = AdConfig.getIns().interParams.optJSONObject(placement);
            }
            if(interData!=null){
                int type = interData.optInt("Type", 1);
                // Type values outside 1..2 keep the count rule; Param defaults to 2 when the entry
                // lacks it.
                if(type >= 1 && type <= XAdInterShowConditionType.values().length){
                    conditionType = XAdInterShowConditionType.values()[type - 1];
                }
                conditionParam = interData.optInt("Param",2);
            }
            int count = 0;
            // Example with Param 3: the stored count goes 1, then 2 without showing, then reaches
            // 3, shows and resets to 0.
            if(conditionType == XAdInterShowConditionType.AWInterShowConditionTypeCount){
                canShow = false;
                if(interCacheCount.containsKey(placement)){
                    count = interCacheCount.get(placement);
                }
                count++;
                if(count>= conditionParam){
                    canShow = true;
                    count = 0;
                }
                interCacheCount.put(placement,count);
            }else if(conditionType == XAdInterShowConditionType.AWInterShowConditionTypeRate){
                canShow = false;
                // nextInt(100) yields 0..99, so Param 30 shows about 30% of requests, 0 never
                // shows and 100 or more always shows.
                Random r = new Random();
                count =  r.nextInt(100);
                if(count<conditionParam){
                    canShow = true;
                }
            }
            if(isDebug){
                Log.i(TOP_TAG, "showInter:"+placement+" Type:"+conditionType+" Param:"+conditionParam+" Count:"+count+" CanShow:"+canShow);
            }
        } catch (Exception e) {
            // Any failure while applying the pacing rules favours showing the ad.
            canShow = true;
            e.printStackTrace();
            if(isDebug){
                Log.i(TOP_TAG, "showInter exception error:"+placement+" CanShow:"+canShow);
            }
        }
        if(canShow){
            // When AdMob has no interstitial ready, the Facebook adapter is asked directly,
            // without a readiness check here.
            if(AdMobAdapter.ins().isInterReady()) {
                AdMobAdapter.ins().showInter(callback);
            }else{
                FacebookAdapter.ins().showInter(callback);
            }
        }
    }

    /**
     * False before initialization; otherwise true if either adapter reports a loaded video.
     */
    public boolean isVideoReady(){
        if(isDebug){
            Log.i(TOP_TAG, "isVideoReady");
        }
        boolean value  = false;
        if(!isInit){
            return value;
        }
        if(AdMobAdapter.ins().isVideoReady()) {
            value = true;
        }else if(FacebookAdapter.ins().isVideoReady()){
            value = true;
        }
        return value;
    }

    /**
     * No pacing applies: AdMob is used when ready, otherwise the Facebook adapter.
     */
    public void  showVideo(String placement,  AdCallBack callback){
        if(placement==null || placement.isEmpty()){
            placement = XADPlacementDefault;
        }
        if(isDebug){
            Log.i(TOP_TAG, "showVideo:"+placement);
        }
        if(!isInit){
            return;
        }
        if(AdMobAdapter.ins().isVideoReady()) {
            AdMobAdapter.ins().showVideo(callback);
        }else{
            FacebookAdapter.ins().showVideo(callback);
        }
    }

    public void  showNative(ViewGroup  rootView){
        if(isDebug){
            Log.i(TOP_TAG, "showNative");
        }
        // Stored before the isInit check, so loadNativeAds can show into this container once
        // initialization completes.
        mNativeView =  rootView;
        if(!isInit){
            return;
        }
        if(AdMobAdapter.ins().isNativeReady()) {
            AdMobAdapter.ins().showNative(mNativeView);
        }else{
            FacebookAdapter.ins().showNative(mNativeView);
        }
    }

    public void hideNative(){
        if(isDebug){
            Log.i(TOP_TAG, "hideNative");
        }
        // Clearing it stops loadNativeAds from showing a native ad into the old container later.
        mNativeView = null;
        if(!isInit){
            return;
        }
        AdMobAdapter.ins().hideNative();
        FacebookAdapter.ins().hideNative();

    }

    public void  showFloat(ViewGroup  rootView){
        if(isDebug){
            Log.i(TOP_TAG, "showFloat");
        }
        // The container is recorded for loadFloatAds to pass back in after initialization.
        mFloatView =  rootView;
        if(!isInit){
        }

    }

    public void hideFloat(){
        if(isDebug){
            Log.i(TOP_TAG, "hideFloat");
        }
        mFloatView = null;
        if(!isInit){
        }
    }

    /**
     * Forwards to both adapters, whether or not initialization has completed.
     */
    public void onDestroy() {
        if(isDebug){
            Log.i(TOP_TAG, "onDestroy");
        }
        AdMobAdapter.ins().onDestroy();
        FacebookAdapter.ins().onDestroy();
    }

    private void loadBannerAds() {
        if(isDebug){
            Log.i(TOP_TAG, "loadBannerAds");
        }
        if(!isInit){return;}
        AdMobAdapter.ins().loadBannerAds();
        FacebookAdapter.ins().loadBannerAds();
        // Replays a showBanner requested before initialization; the new poller waits for a banner
        // to become ready.
        if(isTryShowBanner){
            showBanner();
        }
    }

    private void loadInterAds() {
        if(isDebug){
            Log.i(TOP_TAG, "loadInterAds");
        }
        if(!isInit){
            return;
        }
        AdMobAdapter.ins().loadInterAds();
        FacebookAdapter.ins().loadInterAds();
    }


    private void loadRewardAds() {
        if(isDebug){
            Log.i(TOP_TAG, "loadRewardAds");
        }
        if(!isInit){return;}
        AdMobAdapter.ins().loadRewardAds();
        FacebookAdapter.ins().loadRewardAds();
    }


    private void loadNativeAds() {
        if(isDebug){
            Log.i(TOP_TAG, "loadNativeAds");
        }
        if(!isInit){return;}
        AdMobAdapter.ins().loadNativeAds();
        FacebookAdapter.ins().loadNativeAds();
        // Replays a showNative that arrived before initialization, using the stored container.
        if(mNativeView!=null){
            showNative(mNativeView);
        }
    }

    private void loadFloatAds() {
        if(isDebug){
            Log.i(TOP_TAG, "loadFloatAds");
        }
        if(!isInit){return;}
        if(mFloatView!=null){
            showFloat(mFloatView);
        }
    }

}
