/*
 * Returns a user-facing string for a `TextKey` in Simplified Chinese, Traditional Chinese or
 * English. The language is chosen from two static flags. `initLocale` sets these flags from the
 * JVM default locale, and `getText` reads them on every call. Until `initLocale` runs, both flags
 * are false and every key returns its English text; a locale change takes effect only after
 * `initLocale` is called again.
 */
package com.torsavo.pass.common;

import java.util.Locale;

public class LocalizedStrings {
    /**
     * Shared static state written only by `initLocale`. Both flags can be true at once, and then
     * `getText` gives the Simplified text because it checks that flag first.
     */
    private static boolean isSimplifiedChinese = false;
    private static boolean isTraditionalChinese = false;

    /**
     * Reads the default locale once and matches substrings of `Locale.toString()`, whose form is
     * language, country, then `_#` and the script, for example `zh_CN` or `zh_CN_#Hans`.
     */
    public static void initLocale() {
        Locale locale = Locale.getDefault();
        String localeString = locale.toString();

        // Script tags cover locales that carry no matching country. `zh_SG_#Hans` sets the
        // Simplified flag, and `zh_MO_#Hant` sets the Traditional flag. A bare `zh` matches
        // neither and falls back to English.
        isSimplifiedChinese = localeString.contains("zh_CN") || localeString.contains("Hans");
        // A locale such as `zh_TW_#Hans` sets both flags, and then Simplified wins in `getText`.
        isTraditionalChinese = localeString.contains("zh_TW") || localeString.contains("zh_HK") || localeString.contains("Hant");
    }

    /**
     * Each case tests the Simplified flag first, then the Traditional flag, and otherwise returns
     * English. A null key throws `NullPointerException` from the enum switch.
     */
    public static String getText(TextKey key) {
        switch (key) {
            case MY_LOCATION_OK:
                if (isSimplifiedChinese) {
                    return "确定";
                }
                if (isTraditionalChinese) {
                    return "確定";
                }
                return "OK";
            case MY_LOCATION_CANCEL:
                if (isSimplifiedChinese) {
                    return "取消";
                }
                if (isTraditionalChinese) {
                    return "取消";
                }
                return "Cancel";
            case MY_LOCATION_RETRY:
                if (isSimplifiedChinese) {
                    return "重试";
                }
                if (isTraditionalChinese) {
                    return "重試";
                }
                return "Retry";
            case MY_LOCATION_SETTING:
                if (isSimplifiedChinese) {
                    return "设置";
                }
                if (isTraditionalChinese) {
                    return "設定";
                }
                return "Setting";
            case MY_LOCATION_OPEN:
                if (isSimplifiedChinese) {
                    return "前往开启";
                }
                if (isTraditionalChinese) {
                    return "前往開啟";
                }
                return "Open";
            case MY_LOCATION_NOT_INITED:
                if (isSimplifiedChinese) {
                    return "未初始化通行证，请先初始化";
                }
                if (isTraditionalChinese) {
                    return "未初始化通行證，請先初始化";
                }
                return "Uninitialized, Please initialize";
            case MY_LOCATION_REQUEST_WAITING:
                if (isSimplifiedChinese) {
                    return "正在请求，请稍候...";
                }
                if (isTraditionalChinese) {
                    return "正在請求，請稍候...";
                }
                return "Please wait...";
            case MY_LOCATION_NOT_LOGIN:
                if (isSimplifiedChinese) {
                    return "用户未登录，请先登录";
                }
                if (isTraditionalChinese) {
                    return "用戶未登錄，請先登錄";
                }
                return "Please login";
            case MY_LOCATION_LOGIN_WAITING:
                if (isSimplifiedChinese) {
                    return "正在登陆，请稍候...";
                }
                if (isTraditionalChinese) {
                    return "正在登陸，請稍候...";
                }
                return "Logging in, Please wait...";
            case MY_LOCATION_LOGIN_FAILED:
                if (isSimplifiedChinese) {
                    return "登录失败";
                }
                if (isTraditionalChinese) {
                    return "登錄失敗";
                }
                return "Login failed";
            case MY_LOCATION_LOGIN_SUCCESS:
                if (isSimplifiedChinese) {
                    return "登录成功";
                }
                if (isTraditionalChinese) {
                    return "登錄成功";
                }
                return "Login successful";
            case MY_LOCATION_LOGIN_CANCEL:
                if (isSimplifiedChinese) {
                    return "登录取消";
                }
                if (isTraditionalChinese) {
                    return "登錄取消";
                }
                return "Login cancel";
            case MY_LOCATION_LOGOUT_SUCCESS:
                if (isSimplifiedChinese) {
                    return "注销成功";
                }
                if (isTraditionalChinese) {
                    return "註銷成功";
                }
                return "Logout successful";
            // Format template with one `%s`; callers pass it to `String.format` with one argument,
            // e.g. a version string.
            case MY_LOCATION_UPDATE_VERSION:
                if (isSimplifiedChinese) {
                    return "版本更新（%s）";
                }
                if (isTraditionalChinese) {
                    return "版本更新（%s）";
                }
                return "New Version (%s)";
            case MY_LOCATION_UPDATE_NOW:
                if (isSimplifiedChinese) {
                    return "立即更新";
                }
                if (isTraditionalChinese) {
                    return "立即更新";
                }
                return "Update";
            case MY_LOCATION_UPDATE_LATER:
                if (isSimplifiedChinese) {
                    return "以后再说";
                }
                if (isTraditionalChinese) {
                    return "以后再说";
                }
                return "Later";
            case MY_LOCATION_DOWNLOAD_NOW:
                if (isSimplifiedChinese) {
                    return "立即下载";
                }
                if (isTraditionalChinese) {
                    return "立即下載";
                }
                return "Download";
            // The English text starts with a space, unlike the Chinese texts.
            case MY_LOCATION_DOWNLOAD_ING:
                if (isSimplifiedChinese) {
                    return "后台下载中，请稍后...";
                }
                if (isTraditionalChinese) {
                    return "後台下載中，請稍後...";
                }
                return " Downloading...";
            // Takes three integers: a percent, then two sizes, with `%%` giving a literal percent
            // sign. Example: arguments 45, 9 and 20 give `45%(9/20M)` after the prefix, and the
            // English result is ` Downloading...45%(9/20M)`.
            case MY_LOCATION_DOWNLOAD_ING_TIP:
                if (isSimplifiedChinese) {
                    return "正在下载：%d%%(%d/%dM)";
                }
                if (isTraditionalChinese) {
                    return "正在下載：%d%%(%d/%dM)";
                }
                return " Downloading...%d%%(%d/%dM)";

            case MY_LOCATION_DOWNLOAD_FAILED:
                if (isSimplifiedChinese) {
                    return "下载失败";
                }
                if (isTraditionalChinese) {
                    return "下载失败";
                }
                return "Download failed";
            case MY_LOCATION_INSTALL:
                if (isSimplifiedChinese) {
                    return "安装更新";
                }
                if (isTraditionalChinese) {
                    return "安裝更新";
                }
                return "Install";

            case MY_LOCATION_PLAY:
                if (isSimplifiedChinese) {
                    return "进入游戏";
                }
                if (isTraditionalChinese) {
                    return "進入遊戲";
                }
                return "Play";

            case MY_LOCATION_USER_CENTER:
                if (isSimplifiedChinese) {
                    return "用户中心";
                }
                if (isTraditionalChinese) {
                    return "用戶中心";
                }
                return "User Center";

            case MY_LOCATION_CHECK_NETWORK:
                if (isSimplifiedChinese) {
                    return "当前网络不可用，请检查网络";
                }
                if (isTraditionalChinese) {
                    return "當前網絡不可用，請檢查網絡";
                }
                return "Please check the network";

            case MY_LOCATION_TIP:
                if (isSimplifiedChinese) {
                    return "提示";
                }
                if (isTraditionalChinese) {
                    return "提示";
                }
                return "Tip";

            // Shown when the chosen method cannot be used for the current amount.
            case MY_LOCATION_TIP_BIG_INFO:
                if (isSimplifiedChinese) {
                    return "当前金额不可使用该方式，请选择其他方式！";
                }
                if (isTraditionalChinese) {
                    return "當前金額不可使用該方式，請選擇其他方式！";
                }
                return "This method is not available for the current amount. Please choose another method!";
            case MY_LOCATION_TIP_OPEN_INFO:
                if (isSimplifiedChinese) {
                    return "未安装相关应用，请先安装";
                }
                if (isTraditionalChinese) {
                    return "未安裝相關應用，請先安裝";
                }
                return "Not Support";
            case MY_LOCATION_TIP_INSTALL:
                if (isSimplifiedChinese) {
                    return "如未安装成功，请重试";
                }
                if (isTraditionalChinese) {
                    return "如未安裝成功，請重試";
                }
                return "If it is not installed successfully, please try again";
            case MY_LOCATION_TIP_INSTALL_FAILED:
                if (isSimplifiedChinese) {
                    return "安装失败，需要打开未知来源权限，请去设置中开启权限";
                }
                if (isTraditionalChinese) {
                    return "安裝失敗，需要打開未知來源權限，請去設定中開啟權限";
                }
                return "Installation failed, you need to open the unknown source permission, please go to the settings to open the permission";

            case MY_LOCATION_TIP_OPEN_FLOAT:
                if (isSimplifiedChinese) {
                    return "开启悬浮窗权限，获得更多游戏体验哦~";
                }
                if (isTraditionalChinese) {
                    return "開啟懸浮窗權限，獲得更多遊戲體驗哦~";
                }
                return "Open the floating window permission to get more game experience";
            // Single-integer variant of the download progress template: an argument of 45 gives a
            // result ending in `45%`.
            case MY_LOCATION_TIP_DOWNLOAD_ING:
                if (isSimplifiedChinese) {
                    return "正在下载：%d%%";
                }
                if (isTraditionalChinese) {
                    return "正在下載：%d%%";
                }
                return " Downloading...%d%%";
            case MY_LOCATION_ORDER:
                if (isSimplifiedChinese) {
                    return "收银台";
                }
                if (isTraditionalChinese) {
                    return "收銀台";
                }
                return "Cash Register";

            case MY_LOCATION_ORDER_FAILED:
                if (isSimplifiedChinese) {
                    return "下单失败";
                }
                if (isTraditionalChinese) {
                    return "下單失敗";
                }
                return "Order failed";

            case MY_LOCATION_ORDER_SUCCESS:
                if (isSimplifiedChinese) {
                    return "下单成功";
                }
                if (isTraditionalChinese) {
                    return "下單成功";
                }
                return "Order successful";

            case MY_LOCATION_ORDER_CANCEL:
                if (isSimplifiedChinese) {
                    return "下单取消";
                }
                if (isTraditionalChinese) {
                    return "下單取消";
                }
                return "Order cancel";

            // Each text ends in a colon (the English one with a trailing space) so that a failure
            // reason can be appended directly.
            case MY_LOCATION_ORDER_FAILED_TIP:
                if (isSimplifiedChinese) {
                    return "下单失败：";
                }
                if (isTraditionalChinese) {
                    return "下單失敗：";
                }
                return "Order failed : ";

            // The Chinese texts add advice to contact support if the order went through but
            // nothing arrived; the English text is the same as the plain cancel message.
            case MY_LOCATION_ORDER_CANCEL_TIP:
                if (isSimplifiedChinese) {
                    return "下单取消，如成功却未到账请联系客服";
                }
                if (isTraditionalChinese) {
                    return "下單取消，如成功卻未到賬請聯繫客服";
                }
                return "Order cancel";

            // Shown when the product is already owned, pointing the user to restore the purchase
            // instead of buying again.
            case MY_LOCATION_ORDER_RESTORE_TIP:

                if (isSimplifiedChinese) {
                    return "已购买该产品，请尝试恢复购买";
                }
                if (isTraditionalChinese) {
                    return "已購買該產品，請嘗試恢復購買";
                }
                return "Already purchased this product, please try to restore";
            // The studio name, identical in both Chinese scripts.
            case MY_LOCATION_TORSAVO:
                if (isSimplifiedChinese) {
                    return "示例工作室";
                }
                if (isTraditionalChinese) {
                    return "示例工作室";
                }
                return "SAMPLE STUDIO";

            // Both Chinese variants prefix the slogan with the studio name; the English text is
            // the slogan alone.
            case MY_LOCATION_TORSAVO_SLOGAN:
                if (isSimplifiedChinese) {
                    return "SAMPLE STUDIO | 只玩精品";
                }
                if (isTraditionalChinese) {
                    return "SAMPLE STUDIO | 只玩精品";
                }
                return "Only Play Boutique Game";
            // Every current `TextKey` constant has a case, so this empty result is reached only by
            // a constant added without one.
            default:
                return "";
        }
    }


    /**
     * Lookup keys for `getText`; adding a constant needs a matching case there, or the default
     * returns an empty string.
     */
    public enum TextKey {
        MY_LOCATION_OK,
        MY_LOCATION_CANCEL,
        MY_LOCATION_RETRY,
        MY_LOCATION_SETTING,
        MY_LOCATION_OPEN,
        MY_LOCATION_NOT_INITED,
        MY_LOCATION_REQUEST_WAITING,
        MY_LOCATION_NOT_LOGIN,
        MY_LOCATION_LOGIN_WAITING,
        MY_LOCATION_LOGIN_FAILED,
        MY_LOCATION_LOGIN_SUCCESS,
        MY_LOCATION_LOGIN_CANCEL,
        MY_LOCATION_LOGOUT_SUCCESS,
        MY_LOCATION_UPDATE_VERSION,
        MY_LOCATION_UPDATE_NOW,
        MY_LOCATION_UPDATE_LATER,
        MY_LOCATION_DOWNLOAD_NOW,
        MY_LOCATION_DOWNLOAD_ING,
        MY_LOCATION_DOWNLOAD_ING_TIP,
        MY_LOCATION_DOWNLOAD_FAILED,
        MY_LOCATION_INSTALL,
        MY_LOCATION_PLAY,
        MY_LOCATION_USER_CENTER,
        MY_LOCATION_CHECK_NETWORK,
        MY_LOCATION_TIP,
        MY_LOCATION_TIP_BIG_INFO,
        MY_LOCATION_TIP_OPEN_INFO,
        MY_LOCATION_TIP_INSTALL,
        MY_LOCATION_TIP_INSTALL_FAILED,
        MY_LOCATION_TIP_OPEN_FLOAT,
        MY_LOCATION_TIP_DOWNLOAD_ING,
        MY_LOCATION_ORDER,
        MY_LOCATION_ORDER_FAILED,
        MY_LOCATION_ORDER_SUCCESS,
        MY_LOCATION_ORDER_CANCEL,
        MY_LOCATION_ORDER_FAILED_TIP,
        MY_LOCATION_ORDER_CANCEL_TIP,
        MY_LOCATION_ORDER_RESTORE_TIP,
        MY_LOCATION_TORSAVO,
        MY_LOCATION_TORSAVO_SLOGAN
    }

}
