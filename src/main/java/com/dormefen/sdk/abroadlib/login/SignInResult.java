package com.dormefen.sdk.abroadlib.login;

/**
 * The provider's account id and token from a successful sign-in.
 */
public class SignInResult {
    private final String id;
    private final String idToken;

    public SignInResult(String id, String idToken) {
        this.id = id;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }
}
