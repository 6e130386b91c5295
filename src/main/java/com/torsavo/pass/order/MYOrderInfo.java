/*
 * Holds one purchase order's fields plus the enums and callback interfaces used to report order
 * and restore results.
 */
package com.torsavo.pass.order;

public class MYOrderInfo {

    /// cp产品支持的充值类型：消耗性或非消耗性
    public MYOrderType productType;
    /// 产品名称
    public String productName;
    /// 产品价格
    public float productPrice;
    /// 商品的数量
    public int quantity;
    /// cp提供的订单id
    public String cpOrderID;
    /// cp提供产品的id
    public String cpProductID;
    /// 游戏侧分配给玩家的ID
    public String cpUserID;
    /// 额外数据
    public String extData;
    /// cp服务器回调地址
    public String notifyUrl;
    /// google play商店的支付项目ID
    public String googlePlayProductID;

    public enum MYOrderType {
        MY_ORDER_TYPE_CONSUMABLE,
        MY_ORDER_TYPE_NONCONSUMABLE,
    }

    /**
     * The payment activity reports FAIL for close, back and network errors, and CANCEL only when a
     * result link contains "cancel".
     */
    public enum MYOrderResultType {
        MY_ORDER_RESULT_SUCCESS,
        MY_ORDER_RESULT_FAIL,
        MY_ORDER_RESULT_CANCEL,
    }

    public interface MYOrderCallback {

        /**
         * The dialog parameter gets a short English message such as "Order Failed", and in the
         * payment activity orderInfo is the order held by PayOrderManager.
         */
        void onCallBack(MYOrderResultType result, String dialog, MYOrderInfo orderInfo);
    }

    public enum MYRestoreResultType {
        MY_RESTORE_RESULT_SUCCESS,
        MY_RESTORE_RESULT_FAIL,
        MY_RESTORE_RESULT_CANCEL,
    }

    public interface MYRestoreCallback {

        void onCallBack(MYRestoreResultType result, String dialog, MYOrderInfo orderInfo);
    }

}
