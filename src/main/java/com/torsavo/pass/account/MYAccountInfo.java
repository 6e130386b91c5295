/*
 * Holds the user id, name and token of a logged-in account, plus the result types and callbacks
 * that login and logout report through. Logout callbacks carry no account.
 */
package com.torsavo.pass.account;

public class MYAccountInfo {

    /// 通行证用户ID（openid）
    public String userID;
    /// 用户名
    public String username;
    /// 登录凭据
    public String token;

    public enum MYLoginResultType {
        MY_LOGIN_RESULT_SUCCESS,
        MY_LOGIN_RESULT_FAIL,
        MY_LOGIN_RESULT_CANCEL,
    }

    public interface MYLoginCallback {

        void onCallBack(MYLoginResultType result, String dialog, MYAccountInfo accountInfo);
    }

    public enum MYLogoutResultType {
        MY_LOGOUT_RESULT_SUCCESS,
        MY_LOGOUT_RESULT_FAIL,
    }

    public interface MYLogoutCallback {

        void onCallBack(MYLogoutResultType result, String dialog);
    }

}
