/*
 * Wraps the Audience Network SDK behind the shared adapter interface for four formats: banner,
 * interstitial, rewarded video and native. Each load method is guarded by a loading flag. It
 * builds the SDK ad object, attaches a listener and calls loadAd, and the listener callbacks set
 * the ready and loading flags that later load and show calls check. A show call made before an ad
 * is ready starts a load instead; banner and native then display themselves from onAdLoaded if a
 * show is still pending. Interstitial and video report to the caller through adCallBack, which is
 * held from the show call until the ad closes.
 */
package com.ixdaro.AdViewSDK.Adapter;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.ixdaro.AdViewSDK.AdManager;
import com.ixdaro.NativeUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Used through the instance from ins(); the activity, keys, callback and per-format flags it reads
 * come from AdBaseAdapter.
 */
public class FacebookAdapter extends AdBaseAdapter
{
    private static final String TAG = "Facebook";
    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static FacebookAdapter ins()
    {
        if (_ins == null)
        {
            _ins = new FacebookAdapter();
        }
        return _ins;
    }
    private static FacebookAdapter _ins;

    /**
     * Replaced on each loadBannerAds that passes its guard, and attached to the activity content
     * only while shown.
     */
    private AdView mBannerAd;
    private InterstitialAd mInterstitialAd;
    private RewardedVideoAd mRewardVideoAd;
    private NativeAd mNativeAd;
    /**
     * Kept so onAdLoaded can fill this container when a load finishes after showNative asked for
     * it; hideNative nulls it so a reload does not refill it.
     */
    private ViewGroup mNativeView;

    public FacebookAdapter()
    {

    }

    @Override
    public void initAd(Activity activity, String appId, String reserved, String bannerKey, String interKey, String videoKey, String nativeKey, String extra)
    {
        super.initAd(activity, appId, reserved, bannerKey, interKey, videoKey, nativeKey, extra);

        if (isDebug) {Log.i("AdManager", "[" + TAG + "] Init Ad - " + allKey());}

        // Runs after the base call, and uses the mActivity that the SDK is initialized against.
        AudienceNetworkAds.initialize(mActivity);
    }

    @Override
    public void showBanner()
    {
        if (isDebug) {Log.i("AdManager", "[" + TAG + "] showBanner");}

        // Set before anything else so the banner listener's onAdLoaded knows a show is still
        // wanted when this call only starts a load.
        isTryShowBanner = true;
        if (null != mBannerAd && isBannerReady)
        {
            // Detaching first matters because Android refuses to add a view that already has a
            // parent, as happens when showBanner runs twice.
            NativeUtil.removeSelfFromParent(mBannerAd);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Full-width strip pinned to the bottom of the content frame; the height wraps the
            // 50dp banner.
            params.gravity = Gravity.BOTTOM | Gravity.CENTER;
            mActivity.addContentView(mBannerAd, params);

            mBannerAd.setVisibility(View.VISIBLE);
        }
        else
        {
            // If a load is already running, loadBannerAds returns at once, and the pending flag
            // set above still makes onAdLoaded display the banner.
            loadBannerAds();
        }
    }

    @Override
    public void hideBanner()
    {
        if (isDebug) {Log.i("AdManager", "[" + TAG + "] hideBanner");}

        // Cleared so a reload that finishes after this call does not bring the banner back.
        isTryShowBanner = false;
        if (null != mBannerAd)
        {
            // Only a banner that is currently showing is detached and refreshed.
            if (View.VISIBLE == mBannerAd.getVisibility())
            {
                NativeUtil.removeSelfFromParent(mBannerAd);
                mBannerAd.setVisibility(View.GONE);

                // Starts a fresh load on the same AdView. The next showBanner sees isBannerReady
                // false and calls loadBannerAds, which returns because isBannerLoading is set. The
                // banner then appears from onAdLoaded once this load ends.
                isBannerReady = false;
                isBannerLoading = true;
                mBannerAd.loadAd();
            }
        }
    }

    @Override
    public void showInter(AdManager.AdCallBack callback)
    {
        if (isDebug) {Log.i("AdManager", "[" + TAG + "] showInter");}

        // Kept for the listener, which calls onStart on display and onFinish on dismissal.
        adCallBack = callback;
        if (null != mInterstitialAd)
        {
            // Reuses the existing object and its listener when no ad is loaded or the loaded one
            // has expired; this branch only loads and does not show.
            if (!mInterstitialAd.isAdLoaded() || mInterstitialAd.isAdInvalidated()) //需要重新加载的
            {
                isInterLoading = true;
                mInterstitialAd.loadAd();
            }
            else
            {
                mInterstitialAd.show();
            }
        }
        else
        {
            // First call: builds the interstitial and starts its first load.
            loadInterAds();
        }
    }

    @Override
    public boolean isVideoReady()
    {
        if (isDebug) {Log.i("AdManager", "[" + TAG + "] isVideoReady:" + isVideoReady);}
        // Parsed as null == mRewardVideoAd || (!isVideoReady && !isVideoLoading). A poll after
        // onError, where both flags are false, starts a retry; a poll during a load does nothing.
        if (null == mRewardVideoAd || !isVideoReady && !isVideoLoading)
        {
            loadRewardAds();
        }
        return isVideoReady;
    }

    @Override
    public void showVideo(AdManager.AdCallBack callback)
    {
        if (isDebug) {Log.i("AdManager", "[" + TAG + "] showVideo");}

        adCallBack = callback;
        // Checks the SDK object itself rather than isVideoReady, so an expired ad is not shown; a
        // new object is then loaded unless a load is already running.
        if (null != mRewardVideoAd && mRewardVideoAd.isAdLoaded() && !mRewardVideoAd.isAdInvalidated())
        {
            mRewardVideoAd.show();
        }
        else
        {
            loadRewardAds();
        }
    }

    @Override
    public void showNative(ViewGroup nativeView)
    {
        if (isDebug) {Log.i("AdManager", "[" + TAG + "] showNative");}

        // Stored even when no ad is ready, so onAdLoaded can call back into this method with the
        // same container.
        mNativeView = nativeView;
        if (null != mNativeAd && isNativeReady)
        {
            // Unregister last ad
            mNativeAd.unregisterView();
            // Unregistering and clearing first lets repeated calls replace the previous views
            // instead of stacking them.
            mNativeView.removeAllViews();

            // Add the Ad view into the ad container.
            mNativeView.setVisibility(View.VISIBLE);

            // media view
            FrameLayout.LayoutParams mediaParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The media view fills the whole container, and the SDK draws the ad's media into it
            // once it is registered below.
            mediaParams.gravity = Gravity.CENTER;
            MediaView mediaView = new MediaView(mActivity);
            mNativeView.addView(mediaView, mediaParams);

            // Create native UI using the ad metadata.
            FrameLayout.LayoutParams optionsParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The options view is built from the ad and a new NativeAdLayout and placed in the
            // bottom-end corner above the media view.
            optionsParams.gravity = Gravity.END | Gravity.BOTTOM;
            NativeAdLayout adLayout = new NativeAdLayout(mActivity);
            AdOptionsView adOptionsView = new AdOptionsView(mActivity, mNativeAd, adLayout);
            mNativeView.addView(adOptionsView, optionsParams);

            // Register the Ad view for impression logging.
            List<View> clickableViews = new ArrayList<>();
            // The whole container is the only clickable view, so a tap anywhere on it counts as an
            // ad click.
            clickableViews.add(mNativeView);
            mNativeAd.registerViewForInteraction(mNativeView, mediaView, clickableViews);
        }
        else
        {
            // onAdLoaded later shows into mNativeView only if that container is not already
            // visible.
            loadNativeAds();
        }
    }

    @Override
    public void hideNative()
    {
        if (isDebug) {Log.i("AdManager", "[" + TAG + "] hideNative");}

        // Does nothing when no container was set, and then no reload is started either.
        if (null != mNativeView)
        {
            mNativeView.setVisibility(View.GONE);
            mNativeView.removeAllViews();
            NativeUtil.removeSelfFromParent(mNativeView);
            // Nulling the container before the reload stops onAdLoaded from refilling it.
            mNativeView = null;

            if (null != mNativeAd)
            {
                // The shown ad is destroyed rather than reused, so loadNativeAds builds a new one.
                mNativeAd.destroy();
                mNativeAd = null;
            }
            loadNativeAds();
        }
    }

    /**
     * Releases each of the four SDK ad objects that exists and nulls its field.
     */
    public void onDestroy()
    {
        if (isDebug) {Log.i("AdManager", "[" + TAG + "] onDestroy");}

        if (null != mBannerAd)
        {
            mBannerAd.destroy();
            mBannerAd = null;
        }
        if (null != mInterstitialAd)
        {
            mInterstitialAd.destroy();
            mInterstitialAd = null;
        }
        if (null != mRewardVideoAd)
        {
            mRewardVideoAd.destroy();
            mRewardVideoAd = null;
        }
        if (null != mNativeAd)
        {
            mNativeAd.destroy();
            mNativeAd = null;
        }
    }

    @Override
    public void loadBannerAds()
    {
        // Allows one banner load at a time: the flag is set just before loadAd and cleared by
        // onAdLoaded or onError.
        if (isBannerLoading)
        {
            return;
        }

        if (isDebug) {Log.i("AdManager", "[" + TAG + "] loadBannerAds");}
        // With no banner key configured nothing happens, and the flags keep their values.
        if (null != mBannerKey && !mBannerKey.isEmpty())
        {
            if (null != mBannerAd)
            {
                // showBanner attaches whatever view the field holds, so the view being replaced is
                // released here.
                mBannerAd.destroy();
            }
            mBannerAd = new AdView(mActivity, mBannerKey, AdSize.BANNER_HEIGHT_50);
            AdListener adListener = new AdListener()
            {
                @Override
                public void onError(Ad ad, AdError adError)
                {   //广告加载失败, 在这个方法中获取错误码与错误消息
                    if (isDebug) {Log.i("AdManager", "[" + TAG + " - BannerAd] onError Code:" + adError.getErrorCode() + " Msg:" + adError.getErrorMessage());}
                    isBannerReady = false;
                    isBannerLoading = false;
                }

                @Override
                public void onAdLoaded(Ad ad)
                {   //广告加载完成
                    if (isDebug) {Log.i("AdManager", "[" + TAG + " - BannerAd] onAdLoaded");}
                    isBannerReady = true;
                    isBannerLoading = false;

                    //提交了展示banner，但是之前banner并未成功，故需要重新展示
                    if (isTryShowBanner && View.VISIBLE != mBannerAd.getVisibility())
                    {
                        // loadBannerAds left the view GONE, so a show requested during the load
                        // passes the check above, and showBanner now attaches the banner.
                        showBanner();
                    }
                }

                @Override
                public void onAdClicked(Ad ad)
                {   //广告被点击
                    if (isDebug) {Log.i("AdManager", "[" + TAG + " - BannerAd] onAdClicked");}
                }

                @Override
                public void onLoggingImpression(Ad ad)
                {   //广告曝光
                    if (isDebug) {Log.i("AdManager", "[" + TAG + " - BannerAd] onLoggingImpression");}
                }
            };
            mBannerAd.setAdListener(adListener);

            // Kept GONE while loading so nothing is displayed until showBanner attaches it, and so
            // the visibility check in onAdLoaded passes.
            mBannerAd.setVisibility(View.GONE);
            isBannerLoading = true;
            mBannerAd.loadAd();
        }
    }

    @Override
    public void loadInterAds()
    {
        if (isInterLoading)
        {
            return;
        }

        if (isDebug) {Log.i("AdManager", "[" + TAG + "] loadInterAds");}
        if (null != mInterKey && !mInterKey.isEmpty())
        {
            // Later loads after a dismissal reuse this object through its listener instead of
            // building a new one.
            mInterstitialAd = new InterstitialAd(mActivity, mInterKey);
            InterstitialAdListener interstitialAdListener = new InterstitialAdListener()
            {
                @Override
                public void onInterstitialDisplayed(Ad ad)
                {   //广告展示出来
                    if (isDebug) {Log.i("AdManager", "[" + TAG + " - InterAd] onInterstitialDisplayed");}
                    if (null != adCallBack)
                    {
                        // Fires when the ad appears on screen, with an empty JSON payload.
                        adCallBack.onStart(new JSONObject());
                    }
                }

                @Override
                public void onInterstitialDismissed(Ad ad)
                {   //广告消失
                    if (isDebug) {Log.i("AdManager", "[" + TAG + " - InterAd] onInterstitialDismissed");}

                    if (null != adCallBack)
                    {
                        adCallBack.onFinish(new JSONObject());
                        // Cleared so later ad events cannot report to a caller whose show has
                        // already finished.
                        adCallBack = null;
                    }

                    //再次加载广告
                    isInterReady = false;
                    // Loads the next ad on the same object right after dismissal, so the following
                    // showInter can show it directly.
                    isInterLoading = true;
                    mInterstitialAd.loadAd();
                }

                @Override
                public void onError(Ad ad, AdError adError)
                {   //广告加载失败, 在这个方法中获取错误码与错误消息
                    if (isDebug) {Log.i("AdManager", "[" + TAG + " - InterAd] onError Code:" + adError.getErrorCode() + " Msg:" + adError.getErrorMessage());}
                    isInterReady = false;
                    isInterLoading = false;
                }

                @Override
                public void onAdLoaded(Ad ad)
                {   //广告加载完成
                    if (isDebug) {Log.i("AdManager", "[" + TAG + " - InterAd] onAdLoaded");}
                    isInterReady = true;
                    isInterLoading = false;
                }

                @Override
                public void onAdClicked(Ad ad)
                {   //广告被点击
                    if (isDebug) {Log.i("AdManager", "[" + TAG + " - InterAd] onAdClicked");}
                }

                @Override
                public void onLoggingImpression(Ad ad)
                {   //广告曝光
                    if (isDebug) {Log.i("AdManager", "[" + TAG + " - InterAd] onLoggingImpression");}
                }
            };
            mInterstitialAd.setAdListener(interstitialAdListener);

            isInterLoading = true;
            mInterstitialAd.loadAd();
        }
    }

    @Override
    public void loadRewardAds()
    {
        if (isVideoLoading)
        {
            return;
        }

        if (isDebug) {Log.i("AdManager", "[" + TAG + "] loadRewardAds");}
        if (null != mVideoKey && !mVideoKey.isEmpty())
        {
            if (null != mRewardVideoAd)
            {
                mRewardVideoAd.destroy();
            }
            mRewardVideoAd = new RewardedVideoAd(mActivity, mVideoKey);
            RewardedVideoAdListener rewardedVideoAdListener = new RewardedVideoAdListener()
            {
                @Override
                public void onRewardedVideoCompleted()
                {   //视频播放完成
                    if (isDebug) {Log.i("AdManager", "[" + TAG + " - VideoAd] onRewardedVideoCompleted");}
                    // Set only after full playback; onLoggingImpression resets it at the start of
                    // each showing.
                    isVideoPlayFinish = true;
                }

                @Override
                public void onLoggingImpression(Ad ad)
                {   //广告曝光
                    if (isDebug) {Log.i("AdManager", "[" + TAG + " - VideoAd] onLoggingImpression");}

                    // Reset per showing so a value left over from an earlier ad cannot leak into
                    // this one's Status.
                    isVideoPlayFinish = false;
                    if (null != adCallBack)
                    {
                        adCallBack.onStart(new JSONObject());
                    }
                }

                @Override
                public void onRewardedVideoClosed()
                {   //广告关闭
                    if (isDebug) {Log.i("AdManager", "[" + TAG + " - VideoAd] onRewardedVideoClosed");}

                    if (null != adCallBack)
                    {
                        JSONObject jsonObject = new JSONObject();
                        try
                        {
                            // Example: closing before onRewardedVideoCompleted sends Status false,
                            // and watching to the end sends Status true.
                            jsonObject.put("Status", isVideoPlayFinish); //是否播放完成
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        adCallBack.onFinish(jsonObject);
                        // The next ad is loaded after the callback is cleared. isVideoLoading is
                        // false at this point, so loadRewardAds destroys this ad and builds a new
                        // one.
                        adCallBack = null;
                    }

                    //再次加载广告
                    loadRewardAds();
                }

                @Override
                public void onError(Ad ad, AdError adError)
                {   //广告加载失败, 在这个方法中获取错误码与错误消息
                    if (isDebug) {Log.i("AdManager", "[" + TAG + " - VideoAd] onError Code:" + adError.getErrorCode() + " Msg:" + adError.getErrorMessage());}
                    // Both flags are cleared, so a later isVideoReady() poll sees the ad neither
                    // ready nor loading and starts a retry.
                    isVideoReady = false;
                    isVideoLoading = false;
                    isVideoPlayFinish = false;
                }

                @Override
                public void onAdLoaded(Ad ad)
                {   //广告加载完成
                    if (isDebug) {Log.i("AdManager", "[" + TAG + " - VideoAd] onAdLoaded");}

                    isVideoReady = true;
                    isVideoLoading = false;
                }

                @Override
                public void onAdClicked(Ad ad)
                {   //广告被点击
                    if (isDebug) {Log.i("AdManager", "[" + TAG + " - VideoAd] onAdClicked");}
                }
            };
            mRewardVideoAd.setAdListener(rewardedVideoAdListener);

            // Cleared before loading so isVideoReady() reports false for the new object until its
            // onAdLoaded.
            isVideoReady = false;
            isVideoLoading = true;
            mRewardVideoAd.loadAd();
        }
    }

    @Override
    public void loadNativeAds()
    {
        if (isNativeLoading)
        {
            return;
        }

        if (isDebug) {Log.i("AdManager", "[" + TAG + "] loadNativeAds");}
        // With no native key configured nothing happens, and the flags keep their values.
        if (null != mNativeKey && !mNativeKey.isEmpty())
        {
            if (null != mNativeAd)
            {
                mNativeAd.destroy();
            }
            mNativeAd = new NativeAd(mActivity, mNativeKey); //NativeAd
            NativeAdListener nativeAdListener = new NativeAdListener()
            {
                @Override
                public void onMediaDownloaded(Ad ad)
                {   //广告媒体资源下载完成
                    if (isDebug) {Log.i("AdManager", "[" + TAG + " - NativeAd] onMediaDownloaded");}
                }

                @Override
                public void onError(Ad ad, AdError adError)
                {   //广告加载失败, 在这个方法中获取错误码与错误消息
                    if (isDebug) {Log.i("AdManager", "[" + TAG + " - NativeAd] onError Code:" + adError.getErrorCode() + " Msg:" + adError.getErrorMessage());}
                    // Clearing the loading flag lets the next showNative or hideNative start a new
                    // load.
                    isNativeLoading = false;
                    isNativeReady = false;
                }

                @Override
                public void onAdLoaded(Ad ad)
                {   //广告加载完成
                    if (isDebug) {Log.i("AdManager", "[" + TAG + " - NativeAd] onAdLoaded");}
                    isNativeLoading = false;
                    isNativeReady = true;

                    //提交了展示原生，但是之前原生并未成功，故需要重新展示
                    if (null != mNativeView && View.VISIBLE != mNativeView.getVisibility())
                    {
                        showNative(mNativeView);
                    }
                }

                @Override
                public void onAdClicked(Ad ad)
                {   //广告被点击
                    if (isDebug) {Log.i("AdManager", "[" + TAG + " - NativeAd] onAdClicked");}
                }

                @Override
                public void onLoggingImpression(Ad ad)
                {   //广告曝光
                    if (isDebug) {Log.i("AdManager", "[" + TAG + " - NativeAd] onLoggingImpression");}
                }
            };
            mNativeAd.setAdListener(nativeAdListener);

            // Reset together with the new object, so showNative loads instead of registering an ad
            // that has not finished loading.
            isNativeReady = false;
            isNativeLoading = true;
            mNativeAd.loadAd();
        }
    }
}
