package com.dormefen.sdk.abroadlib.repository.local.entity;

import java.util.List;

/**
 * One stored user, a row of the user table (database mode). Fields are named as its columns.
 */
public class UserBean {
    public String soft_device_id;
    public String app_token;
    public String sdk_token;
    public String member_id;
    public String pkg_name;
    public List<String> bind_info;
}
