package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK (ad services can't be reached here): the events of a banner,
 * interstitial or native load.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
