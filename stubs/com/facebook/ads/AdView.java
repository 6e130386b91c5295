package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the Facebook Audience Network SDK (ad services can't be reached here): a banner view of its height that loads through its placement id and reports to its
 * listener.
 */
public class AdView extends FrameLayout implements Ad {

    private String placementId;
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        setMinimumHeight((int) (adSize.height * getResources().getDisplayMetrics().density));
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        if (placementId != null && !placementId.isEmpty()) {
            listener.onAdLoaded(this);
        } else {
            listener.onError(this, AdError.NO_PLACEMENT_ID);
        }
    }

    public void destroy() {
        placementId = null;
    }
}
