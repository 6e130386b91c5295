package com.google.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play billing (the app's obfuscated Inventory): the owned purchases by product.
 */
public class b {

    private final Map<String, c> purchases = new HashMap<>();

    // purchase of a product, or null
    public c b(String sku) {
        return purchases.get(sku);
    }

    // add a purchase
    public void a(c purchase) {
        purchases.put(purchase.d(), purchase);
    }

    // erase the purchase of a product
    public void e(String sku) {
        purchases.remove(sku);
    }
}
