/*
 * Shows the account web pages in a WebView under a white title bar that is built in code and has
 * back and close buttons. The first URL is AccountManager's loadUrl. While a page loads, the whole
 * layout is hidden and a loading indicator shows, and every finished page reveals the layout
 * again. Navigations that start with one of AccountManager's base64-encoded action prefixes become
 * AccountManager calls or are handed to another app instead of loading. Closing the page, pressing
 * back on its first page, or a main-frame load error ends an active login flow through
 * AccountManager's callback, as cancelled or failed.
 */
package com.torsavo.pass.account;

import android.app.Activity;
import android.content.Intent;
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

import com.torsavo.pass.common.LocalizedStrings;
import com.torsavo.pass.common.PassHelper;

import java.net.URLDecoder;

/**
 * 账户网页：登录、用户中心、公告、账户页
 */
public class MYAccountActivity extends Activity {

    private WebView webView;
    private TextView titleView;
    /**
     * setLoading hides and shows this root, so the title bar disappears together with the page.
     */
    private LinearLayout rootLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        rootLayout = new LinearLayout(this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // These sizes scale with scaledDensity, so they follow the font scale as well as the
        // screen density. At scaledDensity 3, the bar is 120 px tall, each button is 120 px wide
        // with 6 px margins, and textSize is 18.
        int padding = (int) (displayMetrics.scaledDensity * 40f);
        int margin = (int) (displayMetrics.scaledDensity * 2f);
        float textSize = displayMetrics.scaledDensity * 6f;

        // 标题栏：返回、标题、关闭
        RelativeLayout relativeLayout = new RelativeLayout(this);
        // The title starts as the user-centre text, and onReceivedTitle replaces it with each
        // page's title. It is added first and fills the bar, so the two buttons added after it lie
        // over its edges.
        titleView = createBarText(LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_USER_CENTER), textSize, null);
        relativeLayout.addView(titleView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        RelativeLayout.LayoutParams leftLayoutParams = new RelativeLayout.LayoutParams(padding, RelativeLayout.LayoutParams.MATCH_PARENT);
        leftLayoutParams.setMargins(margin, margin, 0, margin);
        // No alignment rule is given, so RelativeLayout puts the back button at the left edge.
        relativeLayout.addView(createBarText("＜", textSize, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        }), leftLayoutParams);

        RelativeLayout.LayoutParams rightLayoutParams = new RelativeLayout.LayoutParams(padding, RelativeLayout.LayoutParams.MATCH_PARENT);
        rightLayoutParams.setMargins(0, margin, margin, margin);
        rightLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        relativeLayout.addView(createBarText("✕", textSize, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closePage();
            }
        }), rightLayoutParams);

        relativeLayout.setBackgroundColor(Color.WHITE);
        rootLayout.addView(relativeLayout, new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, padding));

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        // loadUrl is read only once, when the activity is created.
        webView.loadUrl(AccountManager.getInstance().loadUrl);
        rootLayout.addView(webView, new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);
        // The layout stays hidden until onPageFinished calls setLoading(true).
        setLoading(false);
    }

    private TextView createBarText(String text, float textSize, View.OnClickListener listener) {
        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(textSize);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.BLACK);
        textView.setOnClickListener(listener);
        return textView;
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Walks back through the WebView history. On the first page it closes instead, which reports a
     * cancelled login if a login flow is active.
     */
    public void goBack() {
        if (webView.canGoBack()) {
            // 返回上一页面
            webView.goBack();
        } else {
            // 退出Activity
            closePage();
        }
    }

    /**
     * 关闭页面：登录流程中关闭视为取消登录
     */
    public void closePage() {
        // Stops the load and removes the indicator, because the page can be closed before
        // onPageFinished has dismissed it.
        webView.stopLoading();
        PassHelper.dismissLoading();
        endLoginFlow(MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_CANCEL, LocalizedStrings.TextKey.MY_LOCATION_LOGIN_CANCEL, "Login Cancel");
        finish();
    }

    // 登录流程中离开页面：以取消或失败结束登录
    private void endLoginFlow(MYAccountInfo.MYLoginResultType result, LocalizedStrings.TextKey tip, String dialog) {
        AccountManager manager = AccountManager.getInstance();
        // The flag is cleared before the callback runs, so each login flow gets at most one result
        // from this page. The login action clears it too, so a later close is not reported as a
        // cancel.
        if (manager.loginFlowActive) {
            manager.loginFlowActive = false;
            // The toast goes to PassHelper's current activity, which may be a different activity
            // from this one.
            PassHelper.showToast(PassHelper.getCurrentActivity(), LocalizedStrings.getText(tip));
            manager.loginCallback.onCallBack(result, dialog, null);
        }
    }

    /**
     * Runs the script in the current page and ignores its result, because the callback is null.
     */
    public void evaluateScript(String script) {
        webView.evaluateJavascript(script, null);
    }

    /**
     * Decodes the prefix on each call and returns what follows it, or null when the URL does not
     * start with it. When the URL equals the prefix, the result is "", which still counts as a
     * match.
     */
    private static String actionData(String url, String encodedPrefix) {
        String prefix = PassHelper.base64Decode(encodedPrefix);
        return url.startsWith(prefix) ? url.substring(prefix.length()) : null;
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The first matching prefix wins, so the order of these branches decides which action
            // handles a URL.
            AccountManager manager = AccountManager.getInstance();
            String data;
            if ((data = actionData(url, AccountManager.loginActionPrefix)) != null) {
                // 登录完成：关闭页面，回到游戏
                manager.loginFlowActive = false;
                // The flag is already cleared here, so finishing this page cannot report the login
                // as cancelled.
                finish();
                manager.onLoginInfo(data);
            } else if (actionData(url, AccountManager.logoutActionPrefix) != null) {
                finish();
                manager.logout();
            } else if ((data = actionData(url, AccountManager.updateActionPrefix)) != null) {
                manager.updateUserInfo(data);
            } else if ((data = actionData(url, AccountManager.badgeActionPrefix)) != null) {
                manager.updateBadge(data);
            } else if ((data = actionData(url, AccountManager.appInfoActionPrefix)) != null) {
                manager.refreshDownloadButton(data);
            } else if ((data = actionData(url, AccountManager.downloadActionPrefix)) != null) {
                manager.startDownload(data);
            } else if ((data = actionData(url, AccountManager.openUrlActionPrefix)) != null) {
                // The payload is URL-encoded and is decoded with the default-charset overload
                // before it is opened.
                openExternal(URLDecoder.decode(data));
            } else if (PassHelper.startsWithAny(url, manager.getPrefixes())) {
                // 支付等外部应用
                openExternal(url);
            } else {
                // Returning false lets the WebView load the URL itself. Every handled URL returns
                // true and is not loaded.
                return false;
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {// 页面加载完成时调用
            // Runs after every page, not only the first. true means loading has finished, so the
            // layout shows and the indicator goes.
            setLoading(true);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Only a failure of the page itself ends the page. A failed image or script is
            // ignored.
            if (request.isForMainFrame()) {
                handleNetworkError();
            }
        }
    };

    private void openExternal(String url) {
        try {
            // When no app can view the URI, startActivity throws ActivityNotFoundException. The
            // catch below turns that into a toast.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ex) {
            ex.printStackTrace();
            PassHelper.showToast(PassHelper.getCurrentActivity(), LocalizedStrings.getText(LocalizedStrings.TextKey.MY_LOCATION_TIP_OPEN_INFO));
        }
    }

    private WebChromeClient webChromeClient = new WebChromeClient() {

        @Override
        public void onReceivedTitle(WebView view, String title) {
            titleView.setText(title);
        }
    };

    /**
     * isFinish true shows the layout and dismisses the indicator. false hides the layout and shows
     * the indicator over this activity.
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
     * 页面加载失败：登录流程中视为登录失败
     */
    public void handleNetworkError() {
        PassHelper.dismissLoading();
        endLoginFlow(MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_FAIL, LocalizedStrings.TextKey.MY_LOCATION_LOGIN_FAILED, "NetworkConnect Error! Login Failed");
        finish();
    }
}
