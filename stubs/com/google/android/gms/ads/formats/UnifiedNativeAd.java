package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AdMob SDK (ad services can't be reached here): a loaded native ad. No ad
 * server sends creatives here, so it has no images, icon or headline.
 */
public class UnifiedNativeAd {

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd);
    }

    public abstract static class Image {
        public abstract Drawable getDrawable();
    }

    public List<Image> getImages() {
        return new ArrayList<>();
    }

    public Image getIcon() {
        return null;
    }

    public String getHeadline() {
        return null;
    }

    public void destroy() {
    }
}
