package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK (ad services can't be reached here): an ad, as its listeners are told of it.
 */
public interface Ad {
}
