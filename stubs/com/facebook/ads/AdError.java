package com.facebook.ads;

/**
 * Stand-in for the Facebook Audience Network SDK (ad services can't be reached here): why a load failed.
 */
public class AdError {

    public static final AdError NO_PLACEMENT_ID = new AdError(1002, "No placement id");

    private final int errorCode;
    private final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
