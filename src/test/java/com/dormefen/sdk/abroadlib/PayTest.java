/*
 * Exercises the SDK's Google Play purchase flow after a login made in setup, with the billing
 * service bound in-process. pay builds a fixed order, and finishFlow forwards the purchase
 * screen's outcome to onActivityResult as a game does. reported reads the status the server
 * recorded: "3" for the paid order, "1" for the cancelled one and "2" for the wrongly signed one.
 */
package com.dormefen.sdk.abroadlib;

import android.app.Application;
import android.content.ComponentName;

import com.dormefen.sdk.abroadlib.entity.PayInfo;
import com.dormefen.sdk.abroadlib.stub.PlayBillingStandIn;
import com.dormefen.sdk.abroadlib.stub.SdkServerStandIn;
import com.dormefen.sdk.abroadlib.util.SharePrefUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PayTest extends SdkTestBase {
    private PlayBillingStandIn play;

    @Before
    public void bindPlayAndLogIn() {
        // Built with the server's purchase keys; a purchase signed with another key fails below
        // with -1003.
        play = new PlayBillingStandIn(app, server.purchaseKeys);
        // Routes the SDK's bind intent for the billing service to this in-process object,
        // registered before init.
        shadowOf((Application) app).setComponentNameAndServiceForBindServiceForIntent(PlayBillingStandIn.bindIntent(),
                new ComponentName(PlayBillingStandIn.PACKAGE, "InAppBillingService"), play);
        assertEquals("success", init(SECRET));
        // Setup finishes only after the server has recorded one activation.
        await(() -> server.activations.size() == 1);
    }

    private Heard pay(String ext) {
        PayInfo info = new PayInfo();
        // For ext "ext-1", the app order id is "app-ext-1" and the extension info is "ext-1".
        info.setAppOrderID("app-" + ext);
        info.setProductID("gem.100");
        info.setPlayerID("p1");
        info.setPlayerName("Ann");
        info.setServerID("s1");
        info.setOrderMoney("0.99");
        info.setPayMoney("0.99");
        info.setExtInfo(ext);
        Heard heard = new Heard();
        XianyuSDK.getInstance().pay(activity, info, heard);
        return heard;
    }

    /** Waits for the n-th purchase screen and hands its outcome to the SDK as the game's onActivityResult does. */
    private void finishFlow(int n) {
        // flows counts purchase screens across the whole test, so the second purchase waits for 2.
        await(() -> play.flows == n);
        // The purchase screen is launched from an IntentSender with request code 1001.
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        XianyuSDK.getInstance().onActivityResult(1001, play.resultCode, play.resultData);
    }

    private SdkServerStandIn.Order reported(String orderId) {
        await(() -> server.orders.get(orderId).status != null);
        return server.orders.get(orderId);
    }

    private String savedOrder() {
        // Non-null while a purchase awaits the server's confirmation; the tests expect it gone
        // once the server confirms.
        return SharePrefUtil.getString(app, "order_info_receipt");
    }

    @Test
    public void approvedPurchaseIsConsumedAndReportedPaid() {
        play.approveNextPurchase();
        Heard heard = pay("ext-1");
        finishFlow(1);
        assertEquals("success", heard.next());
        SdkServerStandIn.Order order = reported("XY1");
        assertEquals("3", order.status);
        assertEquals(play.resultData.getStringExtra("INAPP_PURCHASE_DATA"), order.receipt);
        assertEquals(play.resultData.getStringExtra("INAPP_DATA_SIGNATURE"), order.signature);
        // Nothing stays owned, so the purchase was consumed.
        assertTrue(play.owned.isEmpty());
        await(() -> savedOrder() == null);
    }

    @Test
    public void refusedUnpaidOrForgedPurchaseIsNotBought() throws Exception {
        server.refuseOrders("out of stock");
        // When the server refuses the order, its message reaches onFail and no purchase screen
        // opens. The final count of two flows for three payments confirms this.
        assertEquals("fail:out of stock", pay("ext-1").next());
        server.refuseOrders(null);
        Heard heard = pay("ext-2");
        finishFlow(1);
        // No purchase was approved, so the flow ends as a cancel.
        assertEquals("cancel", heard.next());
        assertEquals("1", reported("XY1").status);
        play.approveNextPurchaseSignedByAnotherKey();
        heard = pay("ext-3");
        finishFlow(2);
        assertEquals("fail:" + String.format(string("pay_failed_one"), -1003), heard.next());
        assertEquals("2", reported("XY2").status);
        assertEquals(2, play.flows);
    }

    @Test
    public void initPayReplaysAnOrderTheServerDidNotConfirm() throws Exception {
        int asked = server.paths.size();
        XianyuSDK.getInstance().initPay(activity, new Heard());
        play.approveNextPurchase();
        Heard heard = pay("ext-1");
        await(() -> play.flows == 1);
        server.orders.clear(); // the server loses the order: it does not confirm the purchase
        finishFlow(1);
        // The listener still hears success, but the receipt stays saved because the server did not
        // confirm it.
        assertEquals("success", heard.next());
        assertNotNull(savedOrder());
        // Waits for the three requests of that purchase: type, order and Google callback.
        await(() -> server.paths.size() == asked + 3);
        play.approveNextPurchase();
        heard = new Heard();
        // The second initPay runs a purchase again, which the server now records as paid for
        // gem.100.
        XianyuSDK.getInstance().initPay(activity, heard);
        finishFlow(2);
        assertEquals("success", heard.next());
        SdkServerStandIn.Order order = reported("XY1");
        assertEquals("3", order.status);
        assertEquals("gem.100", order.productId);
        // The replayed receipt's developerPayload is thirteen digits.
        assertTrue(new JSONObject(order.receipt).getString("developerPayload").matches("\\d{13}"));
        await(() -> savedOrder() == null);
        String t = "/hwsdk/v1/pay/type", o = "/hwsdk/v1/pay/order", c = "/hwsdk/v1/pay/callback/google";
        assertEquals(Arrays.asList(t, o, c, t, o, c), server.paths.subList(asked, server.paths.size()));
    }
}
