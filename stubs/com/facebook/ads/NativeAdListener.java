package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK (ad services can't be reached here): the events of a native ad.
 */
public interface NativeAdListener extends AdListener {

    void onMediaDownloaded(Ad ad);
}
