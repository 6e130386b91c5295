/*
 * Shows a payment page in a WebView, with a header bar built in code that holds back, title and
 * close controls, and reports the order outcome through the callback held by the PayOrderManager
 * singleton. The page address, order info and callback all come from that singleton, so they must
 * be set before this activity starts. The WebView client decides each link: account-prefixed links
 * open outside, links with the payment-result scheme end the order, and all others load in the
 * page. Closing, going back with no history, a main-frame network error and any result link each
 * end the activity. The layout stays hidden behind a loading indicator until a page finishes, and
 * orderFinished stops that reveal once a result is handled.
 */
package com.torsavo.pass.order;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsavo.pass.account.AccountManager;
import com.torsavo.pass.common.LocalizedStrings;
import com.torsavo.pass.common.PassHelper;

public class MYOrderActivity extends Activity {

    private WebView webView;
    private TextView titleView;
    private LinearLayout rootLayout;
    private boolean orderFinished;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Sizes follow scaledDensity; at a scaledDensity of 3, padding is 120 px (the header
        // height and the width of each side button), margin is 6 px and textSize is 18.
        int padding = (int) (displayMetrics.scaledDensity * 40f);
        int margin = (int) (displayMetrics.scaledDensity * 2f);
        float textSize = displayMetrics.scaledDensity * 6f;


        RelativeLayout relativeLayout = new RelativeLayout(this);

        TextView leftTextView = new TextView(this);
        // The back glyph does the same as the hardware back key, via goBack.
        leftTextView.setText("＜");
        leftTextView.setTextSize(textSize);
        leftTextView.setGravity(Gravity.CENTER);
        leftTextView.setTextColor(Color.BLACK);

        leftTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // The fixed-width left cell has no alignment rule, so it sits at the left edge of the bar.
        RelativeLayout.LayoutParams leftLayoutParams = new RelativeLayout.LayoutParams(padding, RelativeLayout.LayoutParams.MATCH_PARENT);
        leftLayoutParams.leftMargin = margin;
        leftLayoutParams.topMargin = margin;
        leftLayoutParams.bottomMargin = margin;
        relativeLayout.addView(leftTextView, leftLayoutParams);

        titleView = new TextView(this);
        titleView.setText(LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_ORDER));

        titleView.setGravity(Gravity.CENTER);
        titleView.setTextColor(Color.BLACK);
        titleView.setTextSize(textSize);

        // The title spans the whole bar, so its centred text lies under both buttons; the close
        // button is added after it and so is drawn on top.
        RelativeLayout.LayoutParams centerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayout.addView(titleView, centerLayoutParams);

        TextView rightTextView = new TextView(this);
        rightTextView.setText("✕");
        rightTextView.setGravity(Gravity.CENTER);
        rightTextView.setTextColor(Color.BLACK);
        rightTextView.setTextSize(textSize);

        rightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelOrder();
            }
        });

        RelativeLayout.LayoutParams rightLayoutParams = new RelativeLayout.LayoutParams(padding, RelativeLayout.LayoutParams.MATCH_PARENT);
        rightLayoutParams.rightMargin = margin;
        rightLayoutParams.topMargin = margin;
        rightLayoutParams.bottomMargin = margin;
        rightLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeLayout.addView(rightTextView, rightLayoutParams);

        // The header's height reuses padding, so the bar is as tall as the side buttons are wide.
        LinearLayout.LayoutParams topLayoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, padding);
        relativeLayout.setBackgroundColor(Color.WHITE);
        rootLayout.addView(relativeLayout, topLayoutParams);

        webView = new WebView(this);
        // The address is read from the PayOrderManager singleton, which must already hold it when
        // the activity is created.
        webView.loadUrl(PayOrderManager.getInstance().payUrl);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout.addView(webView, layoutParams);
        setContentView(rootLayout);
        // Starts hidden with the shared loading indicator shown; onPageFinished reveals the layout
        // once a page has loaded.
        setLoading(false);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Reports FAIL rather than CANCEL, with the message "Order Cancel", then closes; the close
     * button and goBack with empty history both end here.
     */
    public void cancelOrder() {
        webView.stopLoading();
        PassHelper.showToast(PassHelper.getCurrentActivity(), LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_ORDER_CANCEL_TIP));
        PayOrderManager.getInstance().orderCallback.onCallBack(MYOrderInfo.MYOrderResultType.MY_ORDER_RESULT_FAIL, "Order Cancel", PayOrderManager.getInstance().orderInfo);
        finish();
    }

    public void goBack() {
        // Walks back through the WebView history first; only when no history is left does back
        // cancel the order.
        if (webView.canGoBack()) {
            // 返回上一页面
            webView.goBack();
        } else {
            // 退出Activity
            cancelOrder();
        }
    }

    /**
     * Both client objects are built when the activity is constructed, so they already exist when
     * onCreate attaches them.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Links with any account prefix open in an outside app; if none can take the link, a
            // tip is shown instead, and either way true keeps the WebView from loading it.
            if (PassHelper.startsWithAny(url, AccountManager.getInstance().getPrefixes())) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    PassHelper.showToast(PassHelper.getCurrentActivity(), LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_TIP_OPEN_INFO));
                }
                return true;
            } else if (!url.startsWith(PassHelper.base64Decode("eGlhb3hpcGF5Oi8v"))) {
                return false;
            }
            // 支付结果回调地址：根据内容通知订单结果
            if (url.contains("success")) {
                PassHelper.showToast(PassHelper.getCurrentActivity(), LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_ORDER_SUCCESS));
                PayOrderManager.getInstance().orderCallback.onCallBack(MYOrderInfo.MYOrderResultType.MY_ORDER_RESULT_SUCCESS, "Order Success", PayOrderManager.getInstance().orderInfo);
            } else if (url.contains("googleplay")) {
                // Takes the first "&"-separated part and splits it on "=": "…?id=A1&x=2" gives
                // "A1"; with no "=" the order id falls back to cpOrderID. No callback fires here,
                // since purchase() takes over, but the activity still closes below.
                String[] array = url.split("&")[0].split("=");
                PayOrderManager.getInstance().orderId = array.length > 1 ? array[1] : PayOrderManager.getInstance().orderInfo.cpOrderID;
                PayOrderManager.getInstance().purchase();

            } else if (url.contains("cancel")) {
                PassHelper.showToast(PassHelper.getCurrentActivity(), LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_ORDER_CANCEL));
                PayOrderManager.getInstance().orderCallback.onCallBack(MYOrderInfo.MYOrderResultType.MY_ORDER_RESULT_CANCEL, "Order Cancel", PayOrderManager.getInstance().orderInfo);
            } else {
                PassHelper.showToast(PassHelper.getCurrentActivity(), LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_ORDER_FAILED));
                PayOrderManager.getInstance().orderCallback.onCallBack(MYOrderInfo.MYOrderResultType.MY_ORDER_RESULT_FAIL, "Order Failed", PayOrderManager.getInstance().orderInfo);
            }
            // Shared by every result branch; orderFinished keeps a late onPageFinished from
            // showing the layout again.
            webView.stopLoading();
            orderFinished = true;
            PassHelper.dismissLoading();
            finish();
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {// 页面加载开始时调用
        }

        @Override
        public void onPageFinished(WebView view, String url) {// 页面加载完成时调用
            // Each finished page calls setLoading(true) until a result is handled; repeating it
            // just dismisses an indicator that is already gone.
            if (!orderFinished) {
                setLoading(true);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only a failure of the page itself ends the order; failed images or scripts are
            // ignored.
            if (request.isForMainFrame()) {
                handleNetworkError();
            }
        }
    };

    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int progress) {
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // The page's own title replaces the localized header text.
            titleView.setText(title);
        }
    };

    /**
     * true means loading is done: the layout is shown and the indicator dismissed; false hides the
     * layout and shows the indicator.
     */
    public void setLoading(boolean isFinish) {
        if (isFinish) {
            rootLayout.setVisibility(View.VISIBLE);
            PassHelper.dismissLoading();
        } else {
            rootLayout.setVisibility(View.GONE);
            PassHelper.showLoading(this);
        }
    }

    /**
     * Reports the order as FAIL and closes without setting orderFinished.
     */
    public void handleNetworkError() {
        PassHelper.dismissLoading();
        PassHelper.showToast(PassHelper.getCurrentActivity(), LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_ORDER_FAILED));
        PayOrderManager.getInstance().orderCallback.onCallBack(MYOrderInfo.MYOrderResultType.MY_ORDER_RESULT_FAIL, "NetworkConnect Error! Order Failed", PayOrderManager.getInstance().orderInfo);
        finish();
    }
}
