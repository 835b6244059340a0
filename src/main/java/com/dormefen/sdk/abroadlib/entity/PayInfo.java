/*
 * A plain holder for one purchase's details, set field by field by the game and read back through
 * getters.
 */
package com.dormefen.sdk.abroadlib.entity;

import java.io.Serializable;

/**
 * What the game fills in for one purchase. Serializable, because an order whose purchase came
 * back is saved until the server confirms it.
 */
public class PayInfo implements Serializable {
    /**
     * A fixed serialVersionUID lets serialized orders still be read after compatible changes to
     * the class.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Every field is a String and stays null until its setter is called; none of the setters
     * checks its value.
     */
    private String appOrderID;
    private String productID;
    private String playerID;
    private String playerName;
    private String serverID;
    /**
     * The amounts are kept as text, just as they are given, e.g. "0.99", and nothing here parses
     * or rounds them.
     */
    private String orderMoney;
    private String payMoney;
    private String extInfo;

    public String getAppOrderID() {
        return appOrderID;
    }

    public void setAppOrderID(String appOrderID) {
        this.appOrderID = appOrderID;
    }

    public String getProductID() {
        return productID;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public String getPlayerID() {
        return playerID;
    }

    public void setPlayerID(String playerID) {
        this.playerID = playerID;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public String getServerID() {
        return serverID;
    }

    public void setServerID(String serverID) {
        this.serverID = serverID;
    }

    public String getOrderMoney() {
        return orderMoney;
    }

    public void setOrderMoney(String orderMoney) {
        this.orderMoney = orderMoney;
    }

    public String getPayMoney() {
        return payMoney;
    }

    public void setPayMoney(String payMoney) {
        this.payMoney = payMoney;
    }

    public String getExtInfo() {
        return extInfo;
    }

    public void setExtInfo(String extInfo) {
        this.extInfo = extInfo;
    }
}
