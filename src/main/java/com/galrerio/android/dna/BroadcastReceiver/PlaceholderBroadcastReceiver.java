package com.galrerio.android.dna.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The type of the service's Wi-Fi receiver slot, which nothing fills; it does nothing.
 */
public class PlaceholderBroadcastReceiver extends BroadcastReceiver {

    /**
     * Empty body: every broadcast delivered here is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
