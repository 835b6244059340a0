package com.dormefen.sdk.abroadlib;

import com.dormefen.sdk.abroadlib.entity.UserInfo;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class StartupTest extends SdkTestBase {

    @Test
    public void initLogsInSilently() {
        assertEquals("success", init(SECRET));
        String uid = UserInfo.getInstance().getUserInfo().get("member_id");
        assertEquals(server.users.get(uid).cpToken, UserInfo.getInstance().getUserInfo().get("app_token"));
        assertFalse(uid.isEmpty());
    }
}
