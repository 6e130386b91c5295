/*
 * Sets up the pass module in a fixed order: PassHelper with the application, then the locale, then
 * the account manager with the app id, and last the order manager's app id.
 */
package com.torsavo.pass;

import android.app.Application;

import com.torsavo.pass.account.AccountManager;
import com.torsavo.pass.common.LocalizedStrings;
import com.torsavo.pass.common.PassHelper;
import com.torsavo.pass.order.PayOrderManager;

/**
 * 通行证入口
 */
public class MYPass {

    /**
     * 初始化通行证：页面跟踪、语言、账户（设备上报）、订单
     * @param application 应用
     * @param appId 通行证分配的应用ID
     */
    public static void initPass(Application application, String appId) {
        PassHelper.init(application);
        LocalizedStrings.initLocale();
        AccountManager.getInstance().init(application, appId);
        PayOrderManager.getInstance().setAppId(appId);
    }
}
