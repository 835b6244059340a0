/*
 * Gson maps the JSON keys xy_order_id, public_key and the nested order object onto these fields.
 * Only product_id is read from inside order.
 */
package com.dormefen.sdk.abroadlib.repository.entity.reponse;

import com.google.gson.annotations.SerializedName;

/**
 * A created order: its id, the key purchase signatures must verify against, and the product.
 */
public class XianyuPayOrderResponse extends XianyuBaseResponse {
    @SerializedName("xy_order_id")
    private String orderID;
    @SerializedName("public_key")
    private String publicKey;
    /**
     * Stays null when the response has no order object, so getOrderEntity then returns null.
     */
    @SerializedName("order")
    private OrderEntity orderEntity;

    public String getOrderID() {
        return orderID;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public OrderEntity getOrderEntity() {
        return orderEntity;
    }

    public static class OrderEntity {
        @SerializedName("product_id")
        private String productID;

        public String getProductID() {
            return productID;
        }
    }
}
