package com.google.billing;

/**
 * Stand-in for Google Play billing (the app's obfuscated IabResult): a response code and message.
 */
public class a_2 {

    private final int response;
    private final String message;

    a_2(int response, String message) {
        this.response = response;
        this.message = message;
    }

    // success
    public boolean c() {
        return response == 0;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
