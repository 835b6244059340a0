package com.dormefen.sdk.abroadlib.repository.remote;

import com.dormefen.sdk.abroadlib.repository.entity.request.XianyuBaseRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * Builds the JSON text of one request: the common fields under "common", the extension's fields
 * beside them.
 */
public class XianyuRequestDataBuilder {
    private XianyuBaseRequest mCommon;
    private XianyuBaseRequest mExt;

    public XianyuRequestDataBuilder(XianyuBaseRequest common, XianyuBaseRequest ext) {
        mCommon = common;
        mExt = ext;
    }

    public String parse() {
        Gson gson = new Gson();
        JsonObject root = gson.toJsonTree(mExt).getAsJsonObject();
        root.add("common", gson.toJsonTree(mCommon));
        return gson.toJson(root);
    }
}
