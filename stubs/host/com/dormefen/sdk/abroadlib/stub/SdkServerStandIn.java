/*
 * Stand-in for the publisher's SDK server (ProtocolConfig.DOMAIN and the activation URL), which
 * cannot be had here. A small working replacement on OkHttp's MockWebServer, started in-process on
 * a free port by the tests and the example; the system property dormefen.server points the SDK at
 * it. It checks each request's sign, keeps users, bindings, orders and activations in memory, and
 * answers in the shape XianyuBaseResponse reads.
 */
package com.dormefen.sdk.abroadlib.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class SdkServerStandIn extends Dispatcher {

    /** One user of the server. */
    public static class User {
        public final String uid;
        public final String cpToken;
        public final String sdkToken;
        public final String deviceId;
        public final TreeSet<String> binds = new TreeSet<>();

        User(String uid, String deviceId) {
            this.uid = uid;
            this.deviceId = deviceId;
            cpToken = "cp-" + uid + "-" + System.nanoTime();
            sdkToken = "sdk-" + uid + "-" + System.nanoTime();
        }
    }

    /** One order: what pay/order created, and what pay/callback reported. */
    public static class Order {
        public final String productId;
        public volatile String status;
        public String receipt;
        public String signature;

        Order(String productId) {
            this.productId = productId;
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final Gson gson = new Gson();
    private final Map<String, String> secrets = new HashMap<>();
    public final Map<String, User> users = new LinkedHashMap<>();
    /** "type:accID" of a provider account → uid of the user it is bound to. */
    public final Map<String, String> bindings = new HashMap<>();
    public final Map<String, Order> orders = new LinkedHashMap<>();
    public final List<Map<String, String>> activations = new ArrayList<>();
    /** Paths that were asked for, in order. */
    public final List<String> paths = new ArrayList<>();
    /** The decoded request JSON of each API call (before its sign is checked), in order. */
    public final List<JsonObject> requests = new ArrayList<>();
    /** Signs the Play purchases; its public half goes out with each order. */
    public final KeyPair purchaseKeys;
    private String refuseOrders;

    public SdkServerStandIn(String gameId, String secret) throws Exception {
        secrets.put(gameId, secret);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        purchaseKeys = generator.generateKeyPair();
        server.setDispatcher(this);
    }

    /** Starts on a free loopback port and points the SDK at it. */
    public SdkServerStandIn start() throws IOException {
        server.start();
        System.setProperty("dormefen.server", server.url("/").toString());
        return this;
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** Makes pay/order refuse with this message (null: accept again). */
    public void refuseOrders(String message) {
        refuseOrders = message;
    }

    public String publicKey() {
        return Base64.getEncoder().encodeToString(purchaseKeys.getPublic().getEncoded());
    }

    @Override
    public synchronized MockResponse dispatch(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        paths.add(path);
        if (path.endsWith("/api/sdk/activate.php")) {
            Map<String, String> query = new HashMap<>();
            for (String name : request.getRequestUrl().queryParameterNames()) {
                query.put(name, request.getRequestUrl().queryParameter(name));
            }
            activations.add(query);
            return answer(1, "ok", null);
        }
        Map<String, String> form = form(request.getBody().readUtf8());
        String data = form.get("data");
        JsonObject req;
        try {
            req = gson.fromJson(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8), JsonObject.class);
        } catch (RuntimeException e) {
            return answer(1002, "bad data", null);
        }
        requests.add(req);
        JsonObject common = req.getAsJsonObject("common");
        String secret = secrets.get(text(common, "gameID"));
        if (secret == null || !md5(data + secret).equals(form.get("sign"))) {
            return answer(1001, "sign error", null);
        }
        String api = path.substring(path.indexOf("/hwsdk/v1/") + "/hwsdk/v1/".length());
        User caller = caller(common);
        switch (api) {
            case "autologin": {
                User user = caller;
                for (User u : users.values()) {
                    if (user == null && u.deviceId != null && u.deviceId.equals(text(common, "imei"))) {
                        user = u;
                    }
                }
                return user(user != null ? user : newUser(text(common, "imei")));
            }
            case "changelogin": {
                String account = account(req);
                User user = users.get(bindings.get(account));
                if (user == null) {
                    user = newUser(text(common, "imei"));
                    bind(user, account);
                }
                return user(user);
            }
            case "accountbind": {
                String account = account(req);
                if (caller == null) {
                    return answer(1003, "user not logged in", null);
                }
                String owner = bindings.get(account);
                if (owner != null && !owner.equals(caller.uid)) {
                    return answer(1004, "account already bound to another user", null);
                }
                bind(caller, account);
                return user(caller);
            }
            case "pay/type":
                return answer(0, "ok", "{\"pay_type\":\"google\"}");
            case "pay/order": {
                if (refuseOrders != null) {
                    return answer(1005, refuseOrders, null);
                }
                String orderId = "XY" + (orders.size() + 1);
                orders.put(orderId, new Order(text(req, "productID")));
                JsonObject order = new JsonObject();
                order.addProperty("xy_order_id", orderId);
                order.addProperty("public_key", publicKey());
                JsonObject entity = new JsonObject();
                entity.addProperty("product_id", text(req, "productID"));
                order.add("order", entity);
                return answer(0, "ok", order.toString());
            }
            case "pay/callback/google": {
                Order order = orders.get(text(req, "xy_order_id"));
                if (order == null) {
                    return answer(1006, "unknown order", null);
                }
                String status = text(req, "status");
                if ("3".equals(status) && !verify(text(req, "receipt"), text(req, "signature"))) {
                    return answer(1007, "receipt signature does not verify", null);
                }
                order.receipt = text(req, "receipt");
                order.signature = text(req, "signature");
                order.status = status; // last: a test that sees the status sees the receipt too
                return answer(0, "ok", "{}");
            }
            default:
                return new MockResponse().setResponseCode(404);
        }
    }

    private User caller(JsonObject common) {
        User user = users.get(text(common, "uid"));
        return user != null && user.sdkToken.equals(text(common, "sdkToken")) ? user : null;
    }

    private User newUser(String deviceId) {
        User user = new User(String.valueOf(100000 + users.size() + 1), deviceId);
        users.put(user.uid, user);
        return user;
    }

    private void bind(User user, String account) {
        bindings.put(account, user.uid);
        user.binds.add(account.substring(0, account.indexOf(':')));
    }

    private String account(JsonObject req) {
        return text(req, "accType").toLowerCase() + ":" + text(req.getAsJsonObject("accInfo"), "accID");
    }

    private MockResponse user(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("member_id", user.uid);
        json.addProperty("app_token", user.cpToken);
        json.addProperty("sdk_token", user.sdkToken);
        json.addProperty("soft_device_id", user.deviceId);
        json.add("bind_info", gson.toJsonTree(user.binds));
        return answer(0, "ok", json.toString());
    }

    private boolean verify(String receipt, String signature) {
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(purchaseKeys.getPublic());
            verifier.update(receipt.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) {
            return false;
        }
    }

    private MockResponse answer(int code, String msg, String data) {
        JsonObject body = new JsonObject();
        body.addProperty("code", code);
        body.addProperty("msg", msg);
        if (data != null) {
            body.addProperty("data", Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8)));
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString());
    }

    private static String text(JsonObject json, String name) {
        return json == null || !json.has(name) || json.get(name).isJsonNull() ? null : json.get(name).getAsString();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                try {
                    form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException ignored) {
                }
            }
        }
        return form;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
