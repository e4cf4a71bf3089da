package com.pridalor.capacitor;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

/** Sends the queued operations again whenever a network becomes available. */
final class StConnectivity {
    private static final String TAG = "PridalorNet";

    private StConnectivity() {}

    static void register(Application application) {
        ConnectivityManager cm =
                (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        try {
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    StOperationRepo.getInstance().drainAsync(application);
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "network callback: " + e.getMessage());
        }
    }
}
