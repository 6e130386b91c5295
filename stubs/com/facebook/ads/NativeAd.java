package com.facebook.ads;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * Stand-in for the Facebook Audience Network SDK (ad services can't be reached here): a native ad, registered on the views that show it.
 */
public class NativeAd extends PlacementAd<NativeAdListener> {

    public NativeAd(Context context, String placementId) {
        super(placementId);
    }

    public void registerViewForInteraction(View view, MediaView mediaView, List<View> clickableViews) {
        listener.onLoggingImpression(this);
    }

    public void unregisterView() {
    }
}
