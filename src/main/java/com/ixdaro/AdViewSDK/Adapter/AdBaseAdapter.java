/*
 * Base class for ad-platform adapters. initAd stores the app id and one key for each ad format,
 * and these keys stay null until it runs. Subclasses implement the load, show and hide methods for
 * banner, interstitial, video and native ads. They also set the protected ready and loading flags
 * that the public isXxxReady getters return.
 */
package com.ixdaro.AdViewSDK.Adapter;

import android.app.Activity;
import android.view.ViewGroup;

import com.ixdaro.AdViewSDK.AdManager;

/**
 * 广告平台适配器基类：广告位 key、加载状态与展示接口
 */
public abstract class AdBaseAdapter {

    protected Activity mActivity;
    protected String mAppId;
    protected String mBannerKey;
    protected String mInterKey;
    protected String mVideoKey;
    protected String mNativeKey;

    /**
     * Holds an ad callback. It is never assigned in this class, so it stays null unless a subclass
     * sets it.
     */
    protected AdManager.AdCallBack adCallBack;

    /**
     * Each ad format has a ready flag and a loading flag. All of them start false and only change
     * when a subclass sets them, so each isXxxReady getter returns false until then.
     */
    protected boolean isBannerReady = false;
    protected boolean isBannerLoading = false;
    protected boolean isInterReady = false;
    protected boolean isInterLoading = false;
    protected boolean isVideoReady = false;
    protected boolean isVideoLoading = false;
    protected boolean isNativeReady = false;
    protected boolean isNativeLoading = false;

    protected boolean isTryShowBanner = false;
    protected boolean isVideoPlayFinish = false;
    protected boolean isDebug = false;

    public void setDebug(boolean debug) {
        isDebug = debug;
    }

    /**
     * 参数顺序同 AdManager.initAllAds：页面、应用ID、(未用)、横幅、插屏、视频、原生、(未用)
     */
    public void initAd(Activity activity, String appId, String reserved, String bannerKey,
                       String interKey, String videoKey, String nativeKey, String extra) {
        // Keys are stored exactly as passed, with no null or empty check; the reserved and extra
        // arguments are not kept.
        mActivity = activity;
        mAppId = appId;
        mBannerKey = bannerKey;
        mInterKey = interKey;
        mVideoKey = videoKey;
        mNativeKey = nativeKey;
    }

    /**
     * Joins the app id and all four keys into one line; a key that was never set prints as the
     * text "null", as in "AppId:a1 Banner:null Inter:i1 …".
     */
    protected String allKey() {
        return "AppId:" + mAppId + " Banner:" + mBannerKey + " Inter:" + mInterKey
                + " Video:" + mVideoKey + " Native:" + mNativeKey;
    }

    public boolean isBannerReady() {
        return isBannerReady;
    }

    public boolean isInterReady() {
        return isInterReady;
    }

    public boolean isVideoReady() {
        return isVideoReady;
    }

    public boolean isNativeReady() {
        return isNativeReady;
    }

    public abstract void showBanner();

    public abstract void hideBanner();

    public abstract void showInter(AdManager.AdCallBack callback);

    public abstract void showVideo(AdManager.AdCallBack callback);

    public abstract void showNative(ViewGroup viewGroup);

    public abstract void hideNative();

    public abstract void loadBannerAds();

    public abstract void loadInterAds();

    public abstract void loadRewardAds();

    public abstract void loadNativeAds();

    public abstract void onDestroy();
}
