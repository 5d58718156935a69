package com.galrerio.android.dna.BroadcastReceiver;

import android.content.Context;
import android.content.Intent;

/**
 * Closes the open metering session when the user switches away from this device user.
 */
public class ShutdownBroadcastReceiver extends UpdateInternetMeteringStopTimesBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the switch away ends the session; any other action, including a switch back, is
        // ignored.
        if (Intent.ACTION_USER_BACKGROUND.equals(intent.getAction())) {
            super.onReceive(context, intent);
        }
    }
}
