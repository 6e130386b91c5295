package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Stand-in for the AdMob SDK (ad services can't be reached here): the container of a native ad
 * and of the views that show its assets.
 */
public class UnifiedNativeAdView extends FrameLayout {

    public UnifiedNativeAdView(Context context) {
        super(context);
    }

    /**
     * Setters store nothing, unlike AdMob's.
     */
    public void setImageView(View view) {
    }

    public void setMediaView(MediaView mediaView) {
    }

    public void setHeadlineView(View view) {
    }

    public void setNativeAd(UnifiedNativeAd nativeAd) {
    }
}
