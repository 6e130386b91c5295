package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK (ad services can't be reached here): what every ad here shares: it loads through its placement id, reports to its listener,
 * can be shown once a load succeeded, and no longer after destroy().
 */
abstract class PlacementAd<L extends AdListener> implements Ad {

    private final String placementId;
    protected L listener;
    private boolean loaded;
    private boolean destroyed;

    PlacementAd(String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(L listener) {
        this.listener = listener;
    }

    public void loadAd() {
        loaded = !destroyed && placementId != null && !placementId.isEmpty();
        if (loaded) {
            listener.onAdLoaded(this);
        } else {
            listener.onError(this, AdError.NO_PLACEMENT_ID);
        }
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    // true when the ad may be shown now; it is used up by showing it
    boolean takeForShow() {
        boolean canShow = loaded && !destroyed;
        loaded = false;
        return canShow;
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
    }
}
