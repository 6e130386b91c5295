package com.torsavo.pass.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.billing.IabHelper;
import com.ixdaro.GameTestBase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class PayOrderManagerTest extends GameTestBase {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    /**
     * Result name and dialog text are joined by a space, for example "MY_ORDER_RESULT_SUCCESS
     * Order Success".
     */
    private final MYOrderInfo.MYOrderCallback orderCallback = (result, dialog, info) -> results.add(result + " " + dialog);
    private final MYOrderInfo.MYRestoreCallback restoreCallback = (result, dialog, info) -> results.add(result + " " + dialog);

    /**
     * Every order has the same fields except the Google Play product ID and the type. An empty ID
     * keeps the order on the web cashier, where a null type is also accepted.
     */
    private static MYOrderInfo order(String googlePlayProductID, MYOrderInfo.MYOrderType type) {
        MYOrderInfo info = new MYOrderInfo();
        info.productType = type;
        info.productName = "Gems";
        info.productPrice = 0.99f;
        info.quantity = 1;
        info.cpOrderID = "cp-1";
        info.cpProductID = "gems";
        info.cpUserID = "player";
        info.extData = "ext";
        info.notifyUrl = "https://game.example/notify";
        info.googlePlayProductID = googlePlayProductID;
        return info;
    }

    private MYOrderActivity openCashier(MYOrderInfo info) {
        PayOrderManager.getInstance().startOrder(info, orderCallback);
        return openStarted(MYOrderActivity.class);
    }

    private String googlePlayOrder(MYOrderInfo info) {
        // The googleplay URL, with an order id and sign, hands the order to Google Play. The first
        // result is removed so that results is empty again for the next order.
        assertTrue(navigate(openCashier(info), "xiaoxipay://googleplay?order_id=o-1&sign=x"));
        await("order result", () -> !results.isEmpty());
        return results.remove(0);
    }

    // the cashier loads the pay URL; the page's xiaoxipay:// result, close and load error (not a resource's) reach the callback
    @Test
    public void webCashierReportsPageResults() {
        MYOrderActivity page = openCashier(order("", MYOrderInfo.MYOrderType.MY_ORDER_TYPE_CONSUMABLE));
        // The pay URL's query carries the app id as both app_id and open_id, followed by the CP
        // order, user and product IDs.
        assertTrue(shadowOf(webOf(page)).getLastLoadedUrl().startsWith("https://open.moyegame.com/index.php/UCenter/Pay/pay.html"
                + "?app_id=YOUR_MYPASS_APP_ID&open_id=YOUR_MYPASS_APP_ID&order_id=cp-1&cp_user_id=player&product_id=gems"));
        // An ordinary cashier page is not intercepted, so navigate returns false.
        assertFalse(navigate(page, "https://open.moyegame.com/index.php/UCenter/Pay/next.html"));
        assertTrue(navigate(page, "xiaoxipay://success"));
        assertTrue(page.isFinishing());

        navigate(openCashier(order("", null)), "xiaoxipay://cancel");
        navigate(openCashier(order("", null)), "xiaoxipay://failed");
        page = openCashier(order("", null));
        findText(page.getWindow().getDecorView(), "✕").performClick();
        assertTrue(page.isFinishing());
        page = openCashier(order("", null));
        failToLoad(page, false);
        assertFalse(page.isFinishing());
        failToLoad(page, true);

        // Results arrive in the order the pages ended. Closing with ✕ reports FAIL with "Order
        // Cancel", not CANCEL, and only the page's load error adds the network message.
        assertEquals("MY_ORDER_RESULT_SUCCESS Order Success", results.get(0));
        assertEquals("MY_ORDER_RESULT_CANCEL Order Cancel", results.get(1));
        assertEquals("MY_ORDER_RESULT_FAIL Order Failed", results.get(2));
        assertEquals("MY_ORDER_RESULT_FAIL Order Cancel", results.get(3));
        assertEquals("MY_ORDER_RESULT_FAIL NetworkConnect Error! Order Failed", results.get(4));
    }

    // no network asks to retry; no app id: toast and FAIL
    @Test
    public void orderNeedsNetworkAndAppId() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network a dialog shows and nothing starts; Retry with the network
        // restored opens the cashier.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        PayOrderManager.getInstance().startOrder(order("", null), orderCallback);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        dialogButton("Retry").performClick();
        openStarted(MYOrderActivity.class);

        // An empty app id fails synchronously with a toast and starts no activity.
        PayOrderManager.getInstance().setAppId("");
        PayOrderManager.getInstance().startOrder(order("", null), orderCallback);
        assertEquals("MY_ORDER_RESULT_FAIL APPID is NULL, Need Init First", results.get(0));
        assertEquals("Uninitialized, Please initialize", latestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    // unpaid, the Play purchase fails; paid, it is consumed and verified by the server
    @Test
    public void googlePlayConsumableNeedsPaymentAndVerification() {
        PayOrderManager.getInstance().initGooglePlay("play-public-key");
        MYOrderInfo gems = order("gems_100", MYOrderInfo.MYOrderType.MY_ORDER_TYPE_CONSUMABLE);
        // Before IabHelper.pay, the Play purchase fails with a message beginning "GooglePlay
        // onIabPurchaseFinished: Failed Result:".
        assertTrue(googlePlayOrder(gems).startsWith("MY_ORDER_RESULT_FAIL GooglePlay onIabPurchaseFinished: Failed Result:"));

        IabHelper.pay("gems_100");
        assertEquals("MY_ORDER_RESULT_SUCCESS Order Success", googlePlayOrder(gems));

        PayOrderManager.getInstance().startRestore(gems, restoreCallback);
        // The consumable was consumed after its purchase, so a restore finds nothing and fails.
        assertEquals("MY_RESTORE_RESULT_FAIL Restore Failed: This not Purchase", results.get(0));
    }

    // a bought non-consumable can't be bought again, it is restored
    @Test
    public void googlePlayNonConsumableIsRestored() {
        PayOrderManager.getInstance().initGooglePlay("play-public-key");
        MYOrderInfo vip = order("vip", MYOrderInfo.MYOrderType.MY_ORDER_TYPE_NONCONSUMABLE);
        IabHelper.pay("vip");
        assertEquals("MY_ORDER_RESULT_SUCCESS Order Success", googlePlayOrder(vip));

        // A non-consumable that is already owned cannot be bought again: FAIL, plus a toast asking
        // for a restore.
        assertEquals("MY_ORDER_RESULT_FAIL Order Failed: Has this NonConsume Product, Need Restore", googlePlayOrder(vip));
        assertEquals("Already purchased this product, please try to restore", latestToast());

        PayOrderManager.getInstance().startRestore(vip, restoreCallback);
        // Restore reports asynchronously, so the test awaits its result.
        await("restore result", () -> !results.isEmpty());
        assertEquals("MY_RESTORE_RESULT_SUCCESS Restore Success", results.get(0));
    }
}
