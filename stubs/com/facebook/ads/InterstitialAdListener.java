package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK (ad services can't be reached here): the events of a full-screen ad.
 */
public interface InterstitialAdListener extends AdListener {

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
