package com.google.android.gms.ads.reward;

/**
 * Stand-in for the AdMob SDK (ad services can't be reached here): the reward of a watched video.
 */
public interface RewardItem {
}
