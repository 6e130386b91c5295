/*
 * Wraps the Google Mobile Ads SDK behind the shared adapter interface, so banner, interstitial,
 * rewarded video and native ads can be loaded and shown through one singleton. initAd must run
 * first: it stores the keys in the base adapter and creates the handler that later reloads
 * rewarded videos. Each format has a load method that creates the SDK object, attaches a listener
 * and starts a request. Its show method either displays a loaded ad or starts a load. The
 * inherited ready and loading flags are the shared state: listeners update them, and the load
 * methods check them to avoid duplicate requests.
 */
package com.ixdaro.AdViewSDK.Adapter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.ixdaro.AdViewSDK.AdManager;
import com.ixdaro.NativeUtil;

import org.json.JSONObject;

public class AdMobAdapter extends AdBaseAdapter {
    private static final String TAG = "AdMob";
    /**
     * Message code the handler treats as a request to load the next rewarded video.
     */
    private static final int MSG_AD_LOAD = 111;

    private static AdMobAdapter _ins;
    
    private AdView mBannerAd;
    private InterstitialAd mInterstitialAd;
    private RewardedVideoAd mRewardVideoAd;
    private UnifiedNativeAd mNativeAd;
    private Handler mHandler;

    private ViewGroup mNativeView;

    /**
     * Lazily creates the one shared adapter on first call and returns it on every later call.
     */
    public static AdMobAdapter ins() {
        if (_ins == null) {
            _ins = new AdMobAdapter();
        }
        return _ins;
    }

    @Override
    public void initAd(Activity activity, String appId, String reserved,
                String bannerKey, String interKey, String videoKey,
                String nativeKey, String extra) {
        super.initAd(activity, appId, reserved, bannerKey, interKey, videoKey, nativeKey, extra);
        if (isDebug) Log.i("AdManager", "[AdMob] Init Ad - " + allKey());

        // A Handler built without a Looper binds to the calling thread's looper, so initAd must
        // run on a thread that has one, normally the UI thread. Rewarded-video reloads posted
        // through it run on that thread.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_AD_LOAD) {
                    loadRewardVideoAd();
                }
            }
        };

        // The SDK is only initialized when an app id was supplied; the ad unit keys are still used
        // by the load methods either way.
        if (mAppId != null && !mAppId.isEmpty()) {
            MobileAds.initialize(activity, mAppId);
        }
    }

    @Override
    public void showBanner() {
        if (isDebug) Log.i("AdManager", "[AdMob] showBanner");
        // Recorded before the ready check so the banner's onAdLoaded listener can call showBanner
        // again once a load started here completes.
        isTryShowBanner = true;

        if (mBannerAd != null && isBannerReady) {
            NativeUtil.removeSelfFromParent(mBannerAd);
            // Full width and content height, pinned to the bottom centre of the activity's content
            // area.
            FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            adParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
            mActivity.addContentView(mBannerAd, adParams);
            mBannerAd.setVisibility(View.VISIBLE);
        } else {
            loadBannerAds();
        }
    }

    @Override
    public void hideBanner() {
        if (isDebug) Log.i("AdManager", "[AdMob] hideBanner");
        // Cleared first so the reload below does not make onAdLoaded put the banner straight back
        // on screen.
        isTryShowBanner = false;
        
        // Only acts on a banner that is currently visible. Hiding also starts a fresh request, so
        // the next showBanner normally finds a ready ad; isBannerLoading is set before loadAd so
        // loadBannerAds skips while this request is pending.
        if (mBannerAd != null && mBannerAd.getVisibility() == View.VISIBLE) {
            NativeUtil.removeSelfFromParent(mBannerAd);
            mBannerAd.setVisibility(View.GONE);
            isBannerReady = false;
            isBannerLoading = true;
            mBannerAd.loadAd(new AdRequest.Builder().build());
        }
    }

    @Override
    public void showInter(AdManager.AdCallBack cb) {
        if (isDebug) Log.i("AdManager", "[AdMob] showInter");
        // The callback is kept for the listener's onAdOpened and onAdClosed. When the ad is not
        // loaded yet, this call only starts a load; nothing shows the ad when that load completes,
        // so the caller has to call showInter again.
        adCallBack = cb;

        if (mInterstitialAd != null) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                isInterLoading = true;
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        } else {
            loadInterAds();
        }
    }

    @Override
    public boolean isVideoReady() {
        // Besides reporting, this check starts loading. A missing video object is created first.
        // If nothing is ready or in flight, a reload is posted to the handler. If loadRewardAds
        // has just started a request, isVideoLoading is true and no message is sent.
        if (isDebug) Log.i("AdManager", "[AdMob] isVideoReady:" + isVideoReady);
        if (mRewardVideoAd == null) {
            loadRewardAds();
        }

        if (!isVideoReady && !isVideoLoading) {
            Message msg = Message.obtain();
            msg.what = MSG_AD_LOAD;
            // With an empty video key mRewardVideoAd stays null, but loadRewardVideoAd checks the
            // key before using it, so the posted message does nothing.
            mHandler.sendMessage(msg);
        }

        return isVideoReady;
    }

    @Override
    public void showVideo(AdManager.AdCallBack cb) {
        if (isDebug) Log.i("AdManager", "[AdMob] showVideo");
        adCallBack = cb;

        if (mRewardVideoAd != null) {
            if (mRewardVideoAd.isLoaded()) {
                // Reset before showing so a reward from an earlier play cannot leak into this
                // play's Status result.
                isVideoPlayFinish = false;
                mRewardVideoAd.show();
            } else {
                // Mirrors loadRewardVideoAd but bypasses its isVideoLoading guard, so a second
                // request can be issued while one is pending.
                isVideoReady = false;
                isVideoLoading = true;
                mRewardVideoAd.loadAd(mVideoKey, new AdRequest.Builder().build());
            }
        } else {
            loadRewardAds();
        }
    }

    @Override
    public void showNative(ViewGroup viewGroup) {
        if (isDebug) Log.i("AdManager", "[AdMob] showNative");
        // Stored before the null check so that a load finishing later can render into this
        // container via onUnifiedNativeAdLoaded.
        mNativeView = viewGroup;

        if (mNativeAd == null) {
            loadNativeAds();
        } else {
            try {
                mNativeView.removeAllViews();
                mNativeView.setVisibility(View.VISIBLE);

                UnifiedNativeAdView nativeAdView = new UnifiedNativeAdView(mActivity);

                ImageView adImage = new ImageView(mActivity);
                // Prefers the first large image and falls back to the icon; with neither, the
                // ImageView stays empty.
                if (mNativeAd.getImages().size() > 0) {
                    adImage.setImageDrawable(mNativeAd.getImages().get(0).getDrawable());
                } else if (mNativeAd.getIcon() != null) {
                    adImage.setImageDrawable(mNativeAd.getIcon().getDrawable());
                }
                adImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                FrameLayout.LayoutParams imageLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                imageLayoutParams.gravity = Gravity.CENTER;
                nativeAdView.addView(adImage, imageLayoutParams);
                nativeAdView.setImageView(adImage);

                // The MediaView reuses the image's full-size centred params and is added after it,
                // so it is drawn on top of the image.
                MediaView adMedia = new MediaView(mActivity);
                nativeAdView.addView(adMedia, imageLayoutParams);
                nativeAdView.setMediaView(adMedia);

                TextView adText = new TextView(mActivity);
                adText.setText(mNativeAd.getHeadline());
                adText.setBackgroundColor(Color.WHITE);
                adText.setGravity(Gravity.CENTER);
                // The headline is a white strip along the bottom edge, over the image and media
                // layers.
                FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                adParams.gravity = Gravity.BOTTOM;
                nativeAdView.addView(adText, adParams);
                nativeAdView.setHeadlineView(adText);

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.CENTER;
                // setNativeAd is called after the asset views are registered, so the SDK can bind
                // them before the view enters the layout.
                nativeAdView.setNativeAd(mNativeAd);
                mNativeView.addView(nativeAdView, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void hideNative() {
        if (isDebug) Log.i("AdManager", "[AdMob] hideNative");

        // Only acts while a container is held. Nulling mNativeView before loadNativeAds means the
        // preloaded ad is stored but not shown until showNative is called again.
        if (mNativeView != null) {
            mNativeView.setVisibility(View.GONE);
            mNativeView.removeAllViews();
            NativeUtil.removeSelfFromParent(mNativeView);
            mNativeView = null;
            if (mNativeAd != null) {
                mNativeAd.destroy();
                mNativeAd = null;
            }
            loadNativeAds();
        }
    }

    /**
     * Releases each SDK object and drops its reference. The interstitial has no destroy call here,
     * so only its reference is cleared. The ready and loading flags are left as they are.
     */
    public void onDestroy() {
        if (isDebug) Log.i("AdManager", "[AdMob] onDestroy");
        if (mBannerAd != null) {
            mBannerAd.destroy();
            mBannerAd = null;
        }

        if (mInterstitialAd != null) {
            mInterstitialAd = null;
        }

        if (mRewardVideoAd != null) {
            mRewardVideoAd.destroy(mActivity);
            mRewardVideoAd = null;
        }

        if (mNativeAd != null) {
            mNativeAd.destroy();
            mNativeAd = null;
        }
    }

    // Banner
    @Override
    public void loadBannerAds() {
        // Any request in flight blocks a new one, whether it came from this method, hideBanner or
        // onAdClosed.
        if (isBannerLoading) {
            return;
        }

        if (isDebug) Log.i("AdManager", "[AdMob] loadBannerAds");

        if (mBannerKey != null && !mBannerKey.isEmpty()) {
            // A previous banner is detached and destroyed before a new AdView replaces it, so only
            // one banner instance exists at a time.
            if (mBannerAd != null) {
                NativeUtil.removeSelfFromParent(mBannerAd);
                mBannerAd.destroy();
            }
            mBannerAd = new AdView(mActivity);
            mBannerAd.setAdUnitId(mBannerKey);

            DisplayMetrics dm = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Width in density-independent pixels. For example, 1080 px at density 2.625 gives
            // about 411 dp, which selects BANNER; 1536 px at density 2.0 gives 768 dp, which
            // selects LEADERBOARD.
            float screenwidth = dm.widthPixels / dm.density;
            if (screenwidth >= 728f) {
                mBannerAd.setAdSize(AdSize.LEADERBOARD);
            } else {
                mBannerAd.setAdSize(AdSize.BANNER);
            }

            mBannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (isDebug) Log.i("AdManager", "[AdMob - BannerAd] onAdLoaded");
                    isBannerReady = true;
                    isBannerLoading = false;
                    
                    // Shows the banner automatically only if showBanner was requested and the
                    // banner is not already on screen. The GONE set before the first request makes
                    // this check pass on that load.
                    if (isTryShowBanner && mBannerAd.getVisibility() != View.VISIBLE) {
                        showBanner();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    if (isDebug) Log.i("AdManager", "[AdMob - BannerAd] onAdFailedToLoad Code:" + errorCode);
                    isBannerReady = false;
                    isBannerLoading = false;
                }

                @Override
                public void onAdOpened() {
                    if (isDebug) Log.i("AdManager", "[AdMob - BannerAd] onAdOpened");
                }

                @Override
                public void onAdLeftApplication() {
                    if (isDebug) Log.i("AdManager", "[AdMob - BannerAd] onAdLeftApplication");
                }

                @Override
                public void onAdClosed() {
                    if (isDebug) Log.i("AdManager", "[AdMob - BannerAd] onAdClosed");
                    // Once the banner's ad has been opened and closed, the banner is reloaded in
                    // place. isBannerLoading is set first so other loads skip until it finishes.
                    isBannerReady = false;
                    isBannerLoading = true;
                    mBannerAd.loadAd(new AdRequest.Builder().build());
                }
            });

            // Starts hidden and flagged as loading, so showBanner only attaches it once onAdLoaded
            // sets isBannerReady.
            mBannerAd.setVisibility(View.GONE);
            isBannerReady = false;
            isBannerLoading = true;
            mBannerAd.loadAd(new AdRequest.Builder().build());
        }
    }

    // Interstitial
    @Override
    public void loadInterAds() {
        // Same guard as the banner: a pending request, including the reload started by showInter
        // or onAdClosed, makes this call a no-op.
        if (isInterLoading) {
            return;
        }

        if (isDebug) Log.i("AdManager", "[AdMob] loadInterAds");

        if (mInterKey != null && !mInterKey.isEmpty()) {
            // A new InterstitialAd replaces any earlier one. The old object is only dropped, not
            // destroyed.
            mInterstitialAd = new InterstitialAd(mActivity);
            mInterstitialAd.setAdUnitId(mInterKey);

            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    if (isDebug) Log.i("AdManager", "[AdMob - InterAd] onAdLoaded");
                    isInterReady = true;
                    isInterLoading = false;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    if (isDebug) Log.i("AdManager", "[AdMob - InterAd] onAdFailedToLoad Code:" + errorCode);
                    isInterReady = false;
                    isInterLoading = false;
                }

                @Override
                public void onAdOpened() {
                    if (isDebug) Log.i("AdManager", "[AdMob - InterAd] onAdOpened");
                    // The JSON passed to onStart and onFinish for interstitials is always empty.
                    if (adCallBack != null) {
                        adCallBack.onStart(new JSONObject());
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    if (isDebug) Log.i("AdManager", "[AdMob - InterAd] onAdLeftApplication");
                }

                @Override
                public void onAdClosed() {
                    if (isDebug) Log.i("AdManager", "[AdMob - InterAd] onAdClosed");
                    // The callback is cleared after onFinish so a later close cannot report to a
                    // caller that already got its result. The same InterstitialAd is then reloaded
                    // for the next show.
                    if (adCallBack != null) {
                        adCallBack.onFinish(new JSONObject());
                        adCallBack = null;
                    }
                    isInterReady = false;
                    isInterLoading = true;
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());
                }
            });

            isInterLoading = true;
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    // Video
    @Override
    public void loadRewardAds() {
        // A pending request blocks a new one. In that case the listener is not attached again and
        // no new instance is fetched.
        if (isVideoLoading) {
            return;
        }

        if (isDebug) Log.i("AdManager", "[AdMob] loadRewardAds");

        if (mVideoKey != null && !mVideoKey.isEmpty()) {
            mRewardVideoAd = MobileAds.getRewardedVideoAdInstance(mActivity);
            mRewardVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                @Override
                public void onRewardedVideoAdLoaded() {
                    if (isDebug) Log.i("AdManager", "[AdMob - VideoAd] onRewardedVideoAdLoaded");
                    isVideoReady = true;
                    isVideoLoading = false;
                }

                @Override
                public void onRewardedVideoAdOpened() {
                    if (isDebug) Log.i("AdManager", "[AdMob - VideoAd] onRewardedVideoAdOpened");
                }

                @Override
                public void onRewardedVideoStarted() {
                    if (isDebug) Log.i("AdManager", "[AdMob - VideoAd] onRewardedVideoStarted");
                    // Reset at the start of playback; onRewarded or onRewardedVideoCompleted set
                    // it back to true.
                    isVideoPlayFinish = false;
                    if (adCallBack != null) {
                        adCallBack.onStart(new JSONObject());
                    }
                }

                @Override
                public void onRewardedVideoAdClosed() {
                    if (isDebug) Log.i("AdManager", "[AdMob - VideoAd] onRewardedVideoAdClosed");
                    if (adCallBack != null) {
                        JSONObject json = new JSONObject();
                        try {
                            // Status is true if onRewarded or onRewardedVideoCompleted fired
                            // during this play, otherwise false. For example, skipping before the
                            // reward gives false.
                            json.put("Status", isVideoPlayFinish);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        adCallBack.onFinish(json);
                        adCallBack = null;
                    }
                    // The next video is requested through the handler, not inline, so
                    // loadRewardVideoAd runs later on the handler's thread.
                    Message msg = Message.obtain();
                    msg.what = MSG_AD_LOAD;
                    mHandler.sendMessage(msg);
                }

                @Override
                public void onRewarded(RewardItem rewardItem) {
                    if (isDebug) Log.i("AdManager", "[AdMob - VideoAd] onRewarded");
                    isVideoPlayFinish = true;
                }

                @Override
                public void onRewardedVideoAdLeftApplication() {
                    if (isDebug) Log.i("AdManager", "[AdMob - VideoAd] onRewardedVideoAdLeftApplication");
                }

                @Override
                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                    if (isDebug) Log.i("AdManager", "[AdMob - VideoAd] onRewardedVideoAdFailedToLoad Code:" + errorCode);
                    isVideoReady = false;
                    // A failed load leaves neither flag set, so the next isVideoReady call posts a
                    // new load.
                    isVideoPlayFinish = false;
                    isVideoLoading = false;
                }

                @Override
                public void onRewardedVideoCompleted() {
                    if (isDebug) Log.i("AdManager", "[AdMob - VideoAd] onRewardedVideoCompleted");
                    isVideoPlayFinish = true;
                }
            });

            loadRewardVideoAd();
        }
    }

    /**
     * Central reload step for rewarded video, used by loadRewardAds and by handler messages. It
     * needs mRewardVideoAd to exist whenever the key is non-empty, which loadRewardAds ensures.
     * The isVideoLoading check keeps it to one request at a time.
     */
    private void loadRewardVideoAd() {
        if (mVideoKey != null && !mVideoKey.isEmpty() && !isVideoLoading) {
            isVideoReady = false;
            isVideoLoading = true;
            mRewardVideoAd.loadAd(mVideoKey, new AdRequest.Builder().build());
        }
    }

    // NativeAd
    @Override
    public void loadNativeAds() {
        if (isNativeLoading) {
            return;
        }
        
        if (isDebug) Log.i("AdManager", "[AdMob] loadNativeAds");

        if (mNativeKey != null && !mNativeKey.isEmpty()) {
            // Flags are set before the loader is built so repeated calls skip until one of the two
            // callbacks clears isNativeLoading.
            isNativeReady = false;
            isNativeLoading = true;
            AdLoader adLoader = new AdLoader.Builder(mActivity, mNativeKey).forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                @Override
                public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                    if (isDebug) Log.i("AdManager", "[AdMob - NativeAd] onUnifiedNativeAdLoaded");
                    isNativeLoading = false;
                    // The previous mNativeAd is overwritten here without destroy. hideNative is
                    // the path that destroys the old ad before loading a new one.
                    isNativeReady = (unifiedNativeAd != null);
                    mNativeAd = unifiedNativeAd;

                    // Renders at once only when showNative is waiting with a container; otherwise
                    // the ad is kept until showNative is called.
                    if (isNativeReady && mNativeView != null) {
                        showNative(mNativeView);
                    }
                }
            }).withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    if (isDebug) Log.i("AdManager", "[AdMob - NativeAd] onAdFailedToLoad Code:" + errorCode);
                    // Failure only clears the flags. No retry is scheduled, so the next showNative
                    // or hideNative call starts the next attempt.
                    isNativeLoading = false;
                    isNativeReady = false;
                }
            }).build();

            adLoader.loadAd(new AdRequest.Builder().build());
        }
    }
}
