package com.torsavo.pass.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;

import com.torsavo.pass.common.PassHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class AccountManagerTest extends AccountTestBase {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Reads the stored accounts as JSON that maps openid to token, for example {"u1":"t1"}. It
     * returns "" when nothing has been stored yet.
     */
    private String storedAccounts() {
        return app.getSharedPreferences("MYPass_Data", 0).getString("MY_Account_Infos", "");
    }

    /**
     * The URL most recently loaded into the page's WebView, as recorded by its Robolectric shadow.
     */
    private String loadedUrl(MYAccountActivity page) {
        return shadowOf(webOf(page)).getLastLoadedUrl();
    }

    // the login page ends on xiaoxi://login: SUCCESS with the account, which is stored; login info
    // without payment-app prefixes keeps the default ones
    @Test
    public void webLoginSucceedsAndStoresAccount() {
        MYAccountActivity page = openLoginPage();
        // Only the prefix is checked: the login endpoint, then data= carrying URL-encoded JSON
        // whose first field is appid, so later fields may change freely.
        assertTrue(loadedUrl(page).startsWith("https://open.moyegame.com/index.php/UCenter/User/login?data="
                + Uri.encode("{\"appid\":\"YOUR_MYPASS_APP_ID\"")));

        // The replace removes the prefixs field from the login info, so the prefixes checked at
        // the end of this test must come from the defaults rather than from the page.
        assertTrue(navigate(page, "xiaoxi://login?data=" + loginInfo("").replace(",\"prefixs\":\"d2VpeGluOi8v\"", "")));
        assertTrue(page.isFinishing());
        // The login callback arrives asynchronously, so await polls until logins has its first
        // entry.
        await("login callback", () -> !logins.isEmpty());
        assertEquals("MY_LOGIN_RESULT_SUCCESS u1", logins.get(0));
        assertEquals("{\"u1\":\"t1\"}", storedAccounts());
        assertEquals("u1", AccountManager.getInstance().getUserId());
        assertTrue(PassHelper.startsWithAny("alipay://pay", AccountManager.getInstance().getPrefixes()));
    }

    // no network: a confirm dialog; Retry opens the login page once the network is back
    @Test
    public void loginWithoutNetworkOffersRetry() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The current network is kept so it can be restored later; with no active network, login
        // shows a confirm dialog instead of starting the page.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AccountManager.getInstance().login(loginCallback);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(dialogButton("Cancel") != null);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Retry, once the network is back, starts the page. The empty logins list shows that
        // neither the dialog nor Retry reported a result.
        dialogButton("Retry").performClick();
        openStarted(MYAccountActivity.class);
        assertTrue(logins.isEmpty());
    }

    // no app id fails; closing the page cancels; a page error fails, a resource's error does not
    @Test
    public void loginFailsOrIsCancelled() {
        // An empty app id fails synchronously, so logins.get(0) is read without awaiting.
        AccountManager.getInstance().init(app, "");
        AccountManager.getInstance().login(loginCallback);
        assertEquals("MY_LOGIN_RESULT_FAIL", logins.get(0));
        assertNull(shadowOf(app).getNextStartedActivity());

        AccountManager.getInstance().init(app, "app");
        MYAccountActivity page = openLoginPage();
        // The page's close button is found by its text "✕"; closing reports CANCEL, the second
        // entry, and shows a toast.
        findText(page.getWindow().getDecorView(), "✕").performClick();
        assertEquals("MY_LOGIN_RESULT_CANCEL", logins.get(1));
        assertEquals("Login cancel", latestToast());
        assertTrue(page.isFinishing());

        page = openLoginPage();
        // With false the page stays open and nothing is added to logins. With true the load error
        // ends the login as FAIL, the third entry after the earlier FAIL and CANCEL.
        failToLoad(page, false);
        assertFalse(page.isFinishing());
        failToLoad(page, true);
        assertEquals("MY_LOGIN_RESULT_FAIL", logins.get(2));
        assertTrue(page.isFinishing());
    }

    // auto login posts the stored accounts to loginImp; with none stored it fails
    @Test
    public void autoLoginWithStoredAccounts() {
        // With no stored accounts, auto login reports FAIL at once.
        AccountManager.getInstance().loginWithAccounts(loginCallback);
        assertEquals("MY_LOGIN_RESULT_FAIL", logins.get(0));

        login(loginInfo(""));
        AccountManager.getInstance().loginWithAccounts(loginCallback);
        // login adds SUCCESS as the second entry, and the auto login adds a third asynchronously,
        // so the test waits for a size of 3.
        await("auto login", () -> logins.size() == 3);
        assertEquals("MY_LOGIN_RESULT_SUCCESS u1", logins.get(2));
    }

    // logout from the game or from the page; not logged in: toast and FAIL
    @Test
    public void logoutFromGameAndPage() {
        List<String> logouts = new ArrayList<>();
        AccountManager.getInstance().setLogoutCallback((result, dialog) -> logouts.add(result.name()));
        // Before any login, logout reports FAIL and toasts "Please login".
        AccountManager.getInstance().logout();
        assertEquals("MY_LOGOUT_RESULT_FAIL", logouts.get(0));
        assertEquals("Please login", latestToast());

        login(loginInfo(""));
        AccountManager.getInstance().openUserCenter();
        MYAccountActivity page = openStarted(MYAccountActivity.class);
        assertTrue(navigate(page, "xiaoxi://logout"));
        assertEquals("MY_LOGOUT_RESULT_SUCCESS", logouts.get(1));
        assertTrue(page.isFinishing());

        // The page's logout ended the session, so a second logout from the game fails again.
        AccountManager.getInstance().logout();
        assertEquals("MY_LOGOUT_RESULT_FAIL", logouts.get(2));
    }

    // user centre and account page open with the account's data; not logged in: a toast
    @Test
    public void userCentreAndAccountPageOpenWithAccount() {
        AccountManager.getInstance().openUserCenter();
        AccountManager.getInstance().openAccountPage();
        // Neither call starts an activity without a login; only the latest toast is checked.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("Please login", latestToast());

        login(loginInfo(""));
        AccountManager.getInstance().openUserCenter();
        String userCentre = loadedUrl(openStarted(MYAccountActivity.class));
        // The user centre URL starts with the float_url from the login info followed by data=, and
        // its JSON carries the account's openid and token.
        assertTrue(userCentre, userCentre.startsWith("https://h5.moyegame.com/uc?data=" + Uri.encode("{\"appid\":\"YOUR_MYPASS_APP_ID\"")));
        assertTrue(userCentre.contains(Uri.encode("\"openid\":\"u1\",\"token\":\"t1\"")));

        AccountManager.getInstance().openAccountPage();
        assertTrue(loadedUrl(openStarted(MYAccountActivity.class)).startsWith("https://h5.moyegame.com/service/feedback?data=%7B"));
    }

    // the page's actions reach AccountManager; payment-app schemes and openurl leave the app
    @Test
    public void pageActionsReachAccountManager() {
        login(loginInfo(""));
        AccountManager.getInstance().openAccountPage();
        MYAccountActivity page = openStarted(MYAccountActivity.class);

        // The update switches the current user to u2 and adds u2's token beside u1's, keeping both
        // accounts.
        assertTrue(navigate(page, "xiaoxi://update?data={\"openid\":\"u2\",\"username\":\"New\",\"token\":\"t2\"}"));
        assertEquals("u2", AccountManager.getInstance().getUserId());
        assertEquals("{\"u1\":\"t1\",\"u2\":\"t2\"}", storedAccounts());

        String appInfo = "xiaoxi://appInfo?data={\"package\":\"com.other.game\",\"version\":\"%d\"}";
        // The button text comes from the installed package against the page's version. Not
        // installed gives Download, installed versionCode 2 against 3 gives Update, and 2 against
        // 2 gives Play.
        assertTrue(navigate(page, String.format(appInfo, 3)));
        assertEquals("change_btn_text('Download')", shadowOf(webOf(page)).getLastEvaluatedJavascript());
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.other.game";
        installed.versionCode = 2;
        shadowOf(app.getPackageManager()).installPackage(installed);
        navigate(page, String.format(appInfo, 3));
        assertEquals("change_btn_text('Update')", shadowOf(webOf(page)).getLastEvaluatedJavascript());
        navigate(page, String.format(appInfo, 2));
        assertEquals("change_btn_text('Play')", shadowOf(webOf(page)).getLastEvaluatedJavascript());

        // The openurl data is the URL-encoded target; an activity is started with the decoded URL
        // as its data.
        assertTrue(navigate(page, "xiaoxi://openurl?data=https%3A%2F%2Fexample.com%2Fnews"));
        assertEquals(Uri.parse("https://example.com/news"), shadowOf(app).getNextStartedActivity().getData());
        assertTrue(navigate(page, "weixin://pay?id=1"));
        Intent payApp = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, payApp.getAction());
        assertEquals("weixin://pay?id=1", payApp.getDataString());
        // A plain https page is not intercepted, so navigate returns false and the WebView loads
        // it itself.
        assertFalse(navigate(page, "https://h5.moyegame.com/service/help"));
    }
}
