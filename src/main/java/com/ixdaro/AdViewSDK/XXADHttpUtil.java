/*
 * Sends GET requests through PassHelper.httpGet and hands each result to the caller's
 * OnResponseListner. Success goes to onSucess and failure to onError, one to one.
 */
package com.ixdaro.AdViewSDK;

import com.torsavo.pass.common.PassHelper;

import java.util.Map;

public class XXADHttpUtil {

    public interface OnResponseListner {
        void onSucess(String response);

        void onError(String error);
    }

    // GET 请求，走 PassHelper 的网络请求
    public static void getRequest(String url, Map<String, String> params, String charset, final OnResponseListner listener) {
        // The listener is not null-checked, so a null listener throws when PassHelper calls back.
        PassHelper.httpGet(url, params, charset, new PassHelper.ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                listener.onSucess(result);
            }

            @Override
            public void onFailure(String err) {
                listener.onError(err);
            }
        });
    }
}
