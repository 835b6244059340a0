/*
 * Two constructors fill separate field sets. One creates an order: app order id, product, player,
 * server, both amounts, ext info and channel. The other reports an order's store result: xy order
 * id, status, receipt and signature.
 */
package com.dormefen.sdk.abroadlib.repository.entity.request;

import com.google.gson.annotations.SerializedName;

/**
 * Extension of a pay request: the order to create, or the store result of an order.
 */
public class XianyuPayRequestData extends XianyuBaseRequest {
    private String appOrderID;
    private String productID;
    private String playerID;
    private String playerName;
    private String serverID;
    private String orderMoney;
    private String payMoney;
    private String extInfo;
    private String channel;
    @SerializedName("xy_order_id")
    private String xyOrderID;
    private String status;
    private String receipt;
    private String signature;

    public XianyuPayRequestData(String appOrderID, String productID, String playerID, String playerName, String serverID,
                                String orderMoney, String payMoney, String extInfo, String channel) {
        this.appOrderID = appOrderID;
        this.productID = productID;
        this.playerID = playerID;
        this.playerName = playerName;
        this.serverID = serverID;
        this.orderMoney = orderMoney;
        this.payMoney = payMoney;
        this.extInfo = extInfo;
        this.channel = channel;
    }

    /**
     * The fields the other constructor sets stay null, and the default Gson omits nulls, so each
     * request's JSON carries only its own set. Only xyOrderID is renamed, to xy_order_id.
     */
    public XianyuPayRequestData(String xyOrderID, String status, String receipt, String signature) {
        this.xyOrderID = xyOrderID;
        this.status = status;
        this.receipt = receipt;
        this.signature = signature;
    }
}
