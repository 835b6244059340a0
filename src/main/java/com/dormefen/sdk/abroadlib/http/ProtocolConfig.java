/*
 * Holds the fixed base URL of the SDK API, the activation endpoint URL and the SDK version string.
 */
package com.dormefen.sdk.abroadlib.http;

public class ProtocolConfig {
    public static final String DOMAIN = "https://sdk-v1.game-service.example/hwsdk/v1/";
    public static final String AF_URL = "https://activate.game-service.example/api/sdk/activate.php";
    public static final String SDK_VERSION = "v1.0.4";
}
