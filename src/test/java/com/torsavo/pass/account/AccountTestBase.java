package com.torsavo.pass.account;

import static org.junit.Assert.assertTrue;

import com.ixdaro.GameTestBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs in as the game does: AccountManager.login opens the page, and the page ends on xiaoxi://login.
 */
public abstract class AccountTestBase extends GameTestBase {

    /** Login info as the login page hands it over; {@code extra} adds or overrides fields. */
    protected static String loginInfo(String extra) {
        // extra is inserted just before the closing brace, so it must begin with a comma; "" gives
        // the plain info.
        return "{\"openid\":\"u1\",\"username\":\"Player\",\"token\":\"t1\",\"auto_login\":true,"
                + "\"float_url\":\"https://h5.moyegame.com/uc\",\"prefixs\":\"d2VpeGluOi8v\",\"badge\":0" + extra + "}";
    }

    protected final List<String> logins = new ArrayList<>();

    /**
     * Each entry is the result name plus the user id when info is given, e.g.
     * "MY_LOGIN_RESULT_SUCCESS u1".
     */
    protected final MYAccountInfo.MYLoginCallback loginCallback = (result, dialog, info) ->
            logins.add(result + (info == null ? "" : " " + info.userID));

    protected MYAccountActivity openLoginPage() {
        AccountManager.getInstance().login(loginCallback);
        return openStarted(MYAccountActivity.class);
    }

    protected void login(String info) {
        MYAccountActivity page = openLoginPage();
        assertTrue(navigate(page, "xiaoxi://login?data=" + info));
        assertTrue(page.isFinishing());
        backToGame();
        await("login callback", () -> !logins.isEmpty());
    }
}
