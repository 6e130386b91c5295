package com.google.billing;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Stand-in for Google Play billing (the app's obfuscated Purchase): the product, its original JSON
 * (product and purchase token) and a signature of that JSON.
 */
public class c {

    private final String sku;
    final String token;
    private final String originalJson;

    c(String sku, String token) {
        this.sku = sku;
        this.token = token;
        this.originalJson = "{\"productId\":\"" + sku + "\",\"purchaseToken\":\"" + token + "\"}";
    }

    // product id
    public String d() {
        return sku;
    }

    // original JSON
    public String i() {
        return originalJson;
    }

    // signature
    public String j() {
        return sign(originalJson);
    }

    static String tokenOf(String originalJson) {
        try {
            return new JSONObject(originalJson).optString("purchaseToken");
        } catch (Exception e) {
            return "";
        }
    }

    static String sign(String originalJson) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
