/*
 * A broadcast receiver whose listener is fixed at construction; every intent it receives becomes a
 * call to that listener with no arguments.
 */
package com.dormefen.sdk.abroadlib.billing.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Play Store's "purchases updated" broadcast and tells its listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's action and extras are not read, so any broadcast delivered here is reported
        // in the same way.
        mListener.receivedBroadcast();
    }
}
