package com.google.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for Google Play billing (the app's obfuscated IabHelper), which can't be reached here.
 * It answers unpaid: setup succeeds, the inventory holds only what was bought and not consumed,
 * and a purchase flow fails unless a test has called {@link #pay(String)} for that product.
 * Results come at once; a(int, int, Intent) has no Play activity result to handle.
 */
public class IabHelper {

    private static final int OK = 0;
    private static final int ERROR = 6;

    // paid by a test's own call, not bought yet
    private static final Set<String> paidProducts = new HashSet<>();
    // bought and not consumed, by product
    private static final Map<String, com.google.billing.c> owned = new HashMap<>();
    // tokens of every purchase this billing made
    private static final Set<String> purchaseTokens = new HashSet<>();

    // purchase finished
    public interface a_2 {
        void a(com.google.billing.a_2 result, com.google.billing.c purchase);
    }

    // consume finished
    public interface c {
        void a(com.google.billing.c purchase, com.google.billing.a_2 result);
    }

    // setup finished
    public interface d {
        void a(com.google.billing.a_2 result);
    }

    // inventory query finished
    public interface e {
        void a(com.google.billing.a_2 result, b inventory);
    }

    public static class IabAsyncInProgressException extends Exception {
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    // debug logging
    public void a(boolean enable) {
    }

    // setup
    public void a(d listener) {
        listener.a(new com.google.billing.a_2(OK, "Setup successful."));
    }

    // inventory query
    public void a(e listener) throws IabAsyncInProgressException {
        b inventory = new b();
        for (com.google.billing.c purchase : owned.values()) {
            inventory.a(purchase);
        }
        listener.a(new com.google.billing.a_2(OK, "Inventory refresh successful."), inventory);
    }

    // purchase flow
    public void a(Activity activity, String sku, int requestCode, a_2 listener) throws IabAsyncInProgressException {
        if (!paidProducts.remove(sku)) {
            listener.a(new com.google.billing.a_2(ERROR, "Purchase not paid: " + sku), null);
            return;
        }
        com.google.billing.c purchase = new com.google.billing.c(sku, UUID.randomUUID().toString());
        purchaseTokens.add(purchase.token);
        owned.put(sku, purchase);
        listener.a(new com.google.billing.a_2(OK, "Success"), purchase);
    }

    // consume
    public void a(com.google.billing.c purchase, c listener) throws IabAsyncInProgressException {
        if (owned.remove(purchase.d()) == null) {
            listener.a(purchase, new com.google.billing.a_2(ERROR, "Item not owned: " + purchase.d()));
            return;
        }
        listener.a(purchase, new com.google.billing.a_2(OK, "Successful consume of sku " + purchase.d()));
    }

    // Play activity result
    public boolean a(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * A test's own call: the next purchase flow of this product is paid.
     */
    public static void pay(String sku) {
        paidProducts.add(sku);
    }

    /**
     * Whether this billing made the purchase whose original JSON and signature these are.
     */
    public static boolean isPurchased(String originalJson, String signature) {
        String token = com.google.billing.c.tokenOf(originalJson);
        return purchaseTokens.contains(token)
                && com.google.billing.c.sign(originalJson).equals(signature);
    }
}
