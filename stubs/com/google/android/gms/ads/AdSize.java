package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK (ad services can't be reached here): a banner's size in dp.
 */
public class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize LEADERBOARD = new AdSize(728, 90);

    final int width;
    final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
