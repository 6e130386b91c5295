/*
 * Runs an in-app payment flow with two entry points. startOrder fills a decoded web pay-page URL
 * into payUrl and opens MYOrderActivity. startRestore checks a Google Play product already held in
 * inventory and confirms it with a server. The current request lives in shared fields (orderInfo,
 * the two callbacks, isRestore), so listener callbacks that finish later report to whichever
 * request was started last. initGooglePlay must run first, because inventory stays null until the
 * query callback stores it; until then purchase and restorePurchase fail with a "not Setup Finish"
 * message. Successful Google paths end in verifyPurchase, whose HTTP result is reported back on
 * the UI thread.
 */
package com.torsavo.pass.order;

import android.content.Intent;
import android.view.View;

import com.google.billing.IabHelper;
import com.google.billing.IabHelper.IabAsyncInProgressException;
import com.google.billing.a_2;
import com.google.billing.b;
import com.google.billing.c;
import com.torsavo.pass.account.AccountManager;
import com.torsavo.pass.common.LocalizedStrings;
import com.torsavo.pass.common.PassHelper;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Reached through getInstance, so appId, iabHelper, inventory and the in-flight order state
 * persist between calls from different screens.
 */
public class PayOrderManager {
    /**
     * 应用单实例
     */
    private static PayOrderManager instance;

    /**
     * Creates the object on the first call and returns that same object on every later call.
     */
    public static PayOrderManager getInstance() {
        if (null == instance) {
            instance = new PayOrderManager();
        }
        return instance;
    }

    /**
     * Passed with the purchase launch in purchase(); onActivityResult forwards every request code
     * to iabHelper, not only this one.
     */
    private static final int PURCHASE_REQUEST_CODE = 10001;

    /**
     * Null or empty makes both startOrder and startRestore fail at once; verifyPurchase also
     * URL-encodes it as the AppID form field.
     */
    private String appId;
    public void setAppId(String appId) {
        this.appId = appId;
    }

    protected static final String ENCODED_PAY_VALUE = "eGlhb3hpcGF5Oi8v";
    /**
     * Base64 text that startOrder decodes and fills positionally, so the argument list there must
     * follow the order of its placeholders.
     */
    private static final String PAY_PAGE_URL_FORMAT = "aHR0cHM6Ly9vcGVuLm1veWVnYW1lLmNvbS9pbmRleC5waHAvVUNlbnRlci9QYXkvcGF5Lmh0bWw/YXBwX2lkPSVzJm9wZW5faWQ9JXMmb3JkZXJfaWQ9JXMmY3BfdXNlcl9pZD0lcyZwcm9kdWN0X2lkPSVzJnByb2R1Y3RfbmFtZT0lcyZxdWFudGl0eT0lZCZwcmljZT0lZiZleHQ9JXMmbm90aWZ5X3VybD0lcyZyZXR1cm5fdXJsPSVzJnZlcnNpb249JXMmcGFzc192ZXJzaW9uPSVzJmNoYW5uZWw9JXM=";

    /**
     * Decoded in verifyPurchase and used as the POST target for receipt checks.
     */
    private static final String GOOGLE_VERIFY_URL = "aHR0cHM6Ly9vcGVuLm1veWVnYW1lLmNvbS9nb29nbGVwbGF5X3ZlcmlmeQ==";
    /**
     * Decoded in startOrder and passed as one of the positional format arguments.
     */
    private static final String ENCODED_PAY_PAGE_ARG = "aHR0cHM6Ly9vcGVuLm1veWVnYW1lLmNvbS9pbmRleC5waHAvVUNlbnRlci9QYXkveGlhb3hpc2RrX3BheV9yZXN1bHQuaHRtbA==";

    /**
     * verifyPurchase URL-encodes this value, and URLEncoder.encode throws on null; its outer catch
     * then reports "Check Receipt Exception". startRestore sets it to an empty string first.
     */
    protected String orderId;
    /**
     * Assigned by startOrder just before MYOrderActivity is started; protected, so other classes
     * in the package can read it.
     */
    protected String payUrl;

    /**
     * These three fields are overwritten by every start call and read later by the asynchronous
     * listener and HTTP callbacks.
     */
    protected MYOrderInfo orderInfo;
    protected MYOrderInfo.MYOrderCallback orderCallback;
    protected MYOrderInfo.MYRestoreCallback restoreCallback;
    /**
     * Chooses which callback and result enum every later report uses; startOrder sets it false and
     * startRestore sets it true.
     */
    private boolean isRestore;
    /**
     * Written in the HTTP onSuccess callback and read later in the Runnable posted to the UI
     * thread.
     */
    private boolean paySuccess;
    private String resultMessage;

    /**
     * Has three outcomes: with no network, a retry dialog; with no appId, a toast plus a FAIL
     * callback; otherwise payUrl is built and MYOrderActivity is launched. The last branch invokes
     * no callback itself.
     */
    public void startOrder(MYOrderInfo info,
                           MYOrderInfo.MYOrderCallback callback) {
        orderInfo = info;
        orderCallback = callback;
        isRestore = false;

        if(!PassHelper.isNetworkAvailable()) {
            PassHelper.showConfirmDialog(
                    LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_TIP),
                    LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_CHECK_NETWORK),
                    LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_RETRY),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PassHelper.dismissConfirmDialog();
                            // Retries with the stored fields rather than the parameters; the
                            // values match unless another start call replaced them meanwhile.
                            startOrder(orderInfo, orderCallback);
                        }
                    },
                    LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_CANCEL),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel only closes the dialog, so the caller's callback is never
                            // invoked for this attempt.
                            PassHelper.dismissConfirmDialog();
                        }
                    }
            );
        } else if (null == appId || appId.isEmpty()) {
            PassHelper.showToast(PassHelper.getCurrentActivity(),
                    LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_NOT_INITED));

            orderCallback.onCallBack(MYOrderInfo.MYOrderResultType.MY_ORDER_RESULT_FAIL, "APPID is NULL, Need Init First", orderInfo);
        } else {
            // The arguments fill the decoded format strictly in order; a value whose type does not
            // fit its conversion makes String.format throw. "13" is passed as a literal.
            payUrl = String.format(PassHelper.base64Decode(PAY_PAGE_URL_FORMAT), appId, AccountManager.getInstance().getUserId(),
                    info.cpOrderID, info.cpUserID, info.cpProductID,
                    info.productName, info.quantity, info.productPrice, info.extData,
                    info.notifyUrl, PassHelper.base64Decode(ENCODED_PAY_PAGE_ARG),
                    AccountManager.getInstance().getVersionCode(),
                    "13", AccountManager.getInstance().getChannel());

            PassHelper.getCurrentActivity().startActivity(new Intent(PassHelper.getCurrentActivity(), MYOrderActivity.class));
        }
    }

    /**
     * Same network and appId gates as startOrder, but a missing appId gets no toast. On success it
     * goes straight into restorePurchase with the inventory loaded at setup.
     */
    public void startRestore(MYOrderInfo info,
                             MYOrderInfo.MYRestoreCallback callback) {
        orderInfo = info;
        restoreCallback = callback;
        isRestore = true;

        if(!PassHelper.isNetworkAvailable()) {
            PassHelper.showConfirmDialog(
                    LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_TIP),
                    LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_CHECK_NETWORK),
                    LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_RETRY),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PassHelper.dismissConfirmDialog();
                            startRestore(orderInfo, restoreCallback);
                        }
                    },
                    LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_CANCEL),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PassHelper.dismissConfirmDialog();
                        }
                    }
            );
        } else if (null == appId || appId.isEmpty()) {
            restoreCallback.onCallBack(MYOrderInfo.MYRestoreResultType.MY_RESTORE_RESULT_FAIL, "APPID is NULL, Need Init First", orderInfo);
        } else {
            // Clearing orderId gives URLEncoder in verifyPurchase a non-null value for the OrderID
            // field.
            orderId = "";
            restorePurchase();
        }
    }

    // ********************************* Google IAP Implementation **************************************************
    private IabHelper iabHelper;
    /**
     * One listener object serves all four IabHelper callback interfaces, so the overloads below
     * are told apart only by their parameter types.
     */
    private GooglePlayListener googlePlayListener;
    /**
     * Stays null until the query callback succeeds; purchase, restorePurchase and onActivityResult
     * all check it before using iabHelper.
     */
    private b inventory;

    // 初始化Google Play结算
    public void initGooglePlay(String key) {
        // Created before the helper so the same instance can be registered below and passed to
        // later purchase and consume calls.
        googlePlayListener = new GooglePlayListener();

        iabHelper = new IabHelper(PassHelper.getTargetActivity(), key);
        iabHelper.a(false);

        // Starts the setup chain: the listener's a(a_2) method queries inventory when result.c()
        // is true, and the query callback then stores inventory.
        iabHelper.a((IabHelper.d) googlePlayListener);
    }

    // 购买与消耗
    public void purchase() {
        // A non-empty message means a synchronous failure. An empty one means an asynchronous
        // request was started, and its result arrives through the listener.
        String message = "";
        boolean restore = false;
        if (null == inventory) {
            message = "Order Failed: GooglePlay not Setup Finish";
        } else {
            if (null == orderInfo.googlePlayProductID
                    || orderInfo.googlePlayProductID.isEmpty()) {
                message = "Order Failed: GooglePlay ProductID is Null";
            } else {
                // A non-null result means inventory already holds this product. A consumable is
                // consumed first and verified in the consume callback. A non-consumable fails with
                // restore set, so the user is told to restore instead.
                c purchase = inventory.b(orderInfo.googlePlayProductID);
                if (null != purchase) {
                    try {
                        if (orderInfo.productType == MYOrderInfo.MYOrderType.MY_ORDER_TYPE_CONSUMABLE) {
                            // 失败回调onConsumeFinished里
                            iabHelper.a(purchase, googlePlayListener);
                        } else {
                            message = "Order Failed: Has this NonConsume Product, Need Restore";
                            restore = true;
                        }
                    } catch (IabAsyncInProgressException e) {
                        e.printStackTrace();
                        message = "Order Failed: Consume Exception";
                    }
                } else {
                    try {
                        // 之前没有购买过该商品
                        // 失败回调在onIabPurchaseFinished里
                        iabHelper.a(PassHelper.getTargetActivity(),
                                orderInfo.googlePlayProductID,
                                PURCHASE_REQUEST_CODE,
                                googlePlayListener);
                    } catch (IabAsyncInProgressException e) {
                        e.printStackTrace();
                        message = "Order Failed: Purchase Exception";
                    }
                }
            }
        }

        // Example: an already-owned non-consumable sets restore, so the restore-tip toast is shown
        // instead of the failed toast, then orderCallback gets FAIL with the "Need Restore"
        // message.
        if (!message.isEmpty()) {
            if(restore) {
                PassHelper.showToast(PassHelper.getTargetActivity(),
                        LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_ORDER_RESTORE_TIP));
            } else {
                PassHelper.showToast(PassHelper.getTargetActivity(),
                        LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_ORDER_FAILED));
            }
            orderCallback.onCallBack(MYOrderInfo.MYOrderResultType.MY_ORDER_RESULT_FAIL, message, orderInfo);
        }
    }

    /**
     * Does no network request of its own; a non-null entry goes straight to verifyPurchase, which
     * adds Restore=true because isRestore is set.
     */
    private void restorePurchase() {
        String message = "";
        if (null == inventory) {
            message = "Restore Failed: GooglePlay not Setup Finish";
        } else {
            c purchase = inventory.b(orderInfo.googlePlayProductID);
            if (null != purchase) {
                // 失败回调在verifyPurchase里
                verifyPurchase(purchase);
            } else {
                message = "Restore Failed: This not Purchase";
            }
        }

        if (!message.isEmpty()) {
            restoreCallback.onCallBack(MYOrderInfo.MYRestoreResultType.MY_RESTORE_RESULT_FAIL, message, orderInfo);
        }
    }

    /**
     * Setup leads to the inventory query, which stores inventory. A purchase leads either to
     * verify or to consume then verify.
     */
    private class GooglePlayListener implements
            IabHelper.a_2,
            IabHelper.c,
            IabHelper.d,
            IabHelper.e {

        // Try to query inventory
        @Override
        public void a(a_2 result) {
            // When result.c() is false, or the query call throws below, inventory stays null and
            // every later purchase or restore fails with "not Setup Finish".
            if (result.c()) {
                try {
                    iabHelper.a((IabHelper.e) googlePlayListener);
                } catch (IabAsyncInProgressException e) {
                    e.printStackTrace();
                }
            }
        }

        // Query inventory finished
        @Override
        public void a(a_2 result,
                      b info) {
            // The only place inventory is assigned, and only when result.c() is true; otherwise
            // the previous value, possibly null, stays.
            if (result.c()) {
                inventory = info;
            }
        }

        // Callback for when a purchase is finished
        @Override
        public void a(a_2 result,
                      c purchase) {
            // Runs for both request types; the message stays empty when verify or consume was
            // started and becomes set on any failure here.
            String message = "";
            if (result.c()) {
                inventory.a(purchase);
                // A non-consumable is verified at once; a consumable is consumed first, and
                // verification then happens in the consume-finished callback.
                if (orderInfo.productType == MYOrderInfo.MYOrderType.MY_ORDER_TYPE_NONCONSUMABLE) {
                    verifyPurchase(purchase);
                } else {
                    try {
                        iabHelper.a(purchase, googlePlayListener);
                    } catch (IabAsyncInProgressException e) {
                        e.printStackTrace();
                        message = "GooglePlay onIabPurchaseFinished: Failed By Consume Exception";
                    }
                }
            } else {
                message = "GooglePlay onIabPurchaseFinished: Failed Result:" + result;
            }

            // Failures go to the callback matching isRestore; only the order path shows the failed
            // toast.
            if (!message.isEmpty()) {
                if (isRestore) {
                    restoreCallback.onCallBack(MYOrderInfo.MYRestoreResultType.MY_RESTORE_RESULT_FAIL, message, orderInfo);
                } else {
                    PassHelper.showToast(PassHelper.getTargetActivity(),
                            LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_ORDER_FAILED));
                    orderCallback.onCallBack(MYOrderInfo.MYOrderResultType.MY_ORDER_RESULT_FAIL, message, orderInfo);
                }
            }
        }

        // Called when consumption is complete
        @Override
        public void a(c purchase,
                      a_2 result) {
            // inventory.e is called with purchase.d() before verification starts. On failure the
            // result goes to orderCallback without checking isRestore.
            if (result.c()) {
                inventory.e(purchase.d());
                verifyPurchase(purchase);
            } else {
                PassHelper.showToast(PassHelper.getTargetActivity(),
                        LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_ORDER_FAILED));
                orderCallback.onCallBack(MYOrderInfo.MYOrderResultType.MY_ORDER_RESULT_FAIL,
                        "GooglePlay onConsumeFinished: Consume Failed Result:" + result,
                        orderInfo);
            }
        }
    }

    // 向服务器校验Google Play购买凭据
    private void verifyPurchase(final c purchase) {
        try {
            // AppID, Sign and OrderID are URL-encoded, Purchase is put as returned by
            // purchase.i(), and Restore is added only for restores.
            HashMap<String, String> localHashMap = new HashMap<String, String>();
            localHashMap.put("AppID", URLEncoder.encode(this.appId, "UTF-8"));
            localHashMap.put("Purchase", purchase.i());
            localHashMap.put("Sign", URLEncoder.encode(purchase.j(), "UTF-8"));
            localHashMap.put("OrderID", URLEncoder.encode(this.orderId, "UTF-8"));

            if (isRestore) {
                localHashMap.put("Restore", URLEncoder.encode("true", "UTF-8"));
            }

            PassHelper.httpPost(PassHelper.base64Decode(GOOGLE_VERIFY_URL), localHashMap, "UTF-8", new PassHelper.ResponseCallback() {
                @Override
                public void onSuccess(String result) {
                    // Resetting first means a parse failure leaves paySuccess false. Example:
                    // {"code":10000} gives "Order Success" or "Restore Success".
                    // {"code":5,"msg":"x"} gives "GooglePlay IAP Check Error Msg:x". Because msg
                    // is read only on failure, a success response needs no msg. A missing code
                    // throws and yields the request-exception message.
                    paySuccess = false;
                    resultMessage = "";
                    try {
                        JSONObject json = new JSONObject(result);
                        int code = json.getInt("code");
                        paySuccess = code == 10000;
                        resultMessage = paySuccess
                                ? (isRestore ? "Restore Success" : "Order Success")
                                : ( "GooglePlay IAP Check Error Msg:" + json.getString("msg"));
                    } catch (Exception e) {
                        e.printStackTrace();
                        resultMessage = "GooglePlay IAP Check Request Exception Error";
                    }

                    // 在主线程中回调结果
                    PassHelper.getTargetActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The Runnable reads paySuccess and resultMessage from the fields when
                            // it runs, not values captured in onSuccess.
                            if (paySuccess) {
                                if (isRestore) {
                                    restoreCallback.onCallBack(MYOrderInfo.MYRestoreResultType.MY_RESTORE_RESULT_SUCCESS, resultMessage, orderInfo);
                                } else {
                                    PassHelper.showToast(PassHelper.getTargetActivity(),
                                            LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_ORDER_SUCCESS));
                                    orderCallback.onCallBack(MYOrderInfo.MYOrderResultType.MY_ORDER_RESULT_SUCCESS, resultMessage, orderInfo);
                                }
                            } else {
                                if (isRestore) {
                                    restoreCallback.onCallBack(MYOrderInfo.MYRestoreResultType.MY_RESTORE_RESULT_FAIL, resultMessage, orderInfo);
                                } else {
                                    PassHelper.showToast(PassHelper.getTargetActivity(),
                                            LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_ORDER_FAILED));
                                    orderCallback.onCallBack(MYOrderInfo.MYOrderResultType.MY_ORDER_RESULT_FAIL, resultMessage, orderInfo);
                                }
                            }
                        }
                    });
                }

                @Override
                public void onFailure(String error) {
                    // Captured as a final local, so this result cannot be changed by another
                    // verification before the Runnable runs.
                    final String message = "GooglePlay IAP Check Error:" + error;
                    // 在主线程中回调结果
                    PassHelper.getTargetActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isRestore) {
                                restoreCallback.onCallBack(MYOrderInfo.MYRestoreResultType.MY_RESTORE_RESULT_FAIL, message, orderInfo);
                            } else {
                                PassHelper.showToast(PassHelper.getTargetActivity(),
                                        LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_ORDER_FAILED));
                                orderCallback.onCallBack(MYOrderInfo.MYOrderResultType.MY_ORDER_RESULT_FAIL, message, orderInfo);
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            // Catches failures from URL-encoding, such as a null appId, orderId or signature, and
            // anything httpPost throws synchronously; this report is made on the calling thread,
            // not through runOnUiThread.
            e.printStackTrace();
            if (isRestore) {
                restoreCallback.onCallBack(MYOrderInfo.MYRestoreResultType.MY_RESTORE_RESULT_FAIL,
                        "GooglePlay IAP Check Receipt Exception", orderInfo);
            } else {
                PassHelper.showToast(PassHelper.getTargetActivity(),
                        LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_ORDER_FAILED));
                orderCallback.onCallBack(MYOrderInfo.MYOrderResultType.MY_ORDER_RESULT_FAIL,
                        "GooglePlay IAP Check Receipt Exception", orderInfo);
            }
        }
    }

    /**
     * 必须在生命周期中调用
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before setup has stored inventory are dropped and never reach
        // iabHelper.
        if (null != inventory) {
            iabHelper.a(requestCode, resultCode, data);
        }
    }
}
