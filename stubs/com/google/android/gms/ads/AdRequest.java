package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK (ad services can't be reached here): an ad request. A load with no
 * ad unit id fails with ERROR_CODE_INVALID_REQUEST; any other load succeeds.
 */
public class AdRequest {

    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    public static boolean canLoad(String adUnitId) {
        return adUnitId != null && !adUnitId.isEmpty();
    }

    static void load(String adUnitId, AdListener listener) {
        // Calls back at once; AdMob does later.
        if (canLoad(adUnitId)) {
            listener.onAdLoaded();
        } else {
            listener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
        }
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
