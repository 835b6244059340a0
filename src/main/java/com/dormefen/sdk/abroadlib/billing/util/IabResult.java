/*
 * Wraps an in-app billing response code and a readable message. The message is built once, in the
 * constructor, from IabHelper.getResponseDesc. A code of zero counts as success, and every nonzero
 * code counts as failure.
 */
package com.dormefen.sdk.abroadlib.billing.util;

public class IabResult {

    /**
     * 结果码
     */
    int mResponse;
    /**
     * 结果信息
     */
    String mMessage;

    /**
     * @param response 结果码
     * @param message  可选
     */
    public IabResult(int response, String message) {
        mResponse = response;
        // A null, empty or whitespace-only message falls back to the bare description. Otherwise
        // the caller's text leads and the description is appended: message "Bad" with code 3 gives
        // "Bad (response: " plus the description for 3 plus ")".
        if (message == null || message.trim().length() == 0) {
            mMessage = IabHelper.getResponseDesc(response);
        } else {
            mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult{" +
                "mResponse=" + mResponse +
                ", mMessage='" + mMessage + '\'' +
                '}';
    }
}
