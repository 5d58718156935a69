package com.galrerio.android.dna.BroadcastReceiver;

import android.content.Context;
import android.content.Intent;

/**
 * Closes the open metering session when the screen goes off.
 */
public class ScreenUnlockBroadcastReceiver extends UpdateInternetMeteringStopTimesBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions reaching this receiver are ignored, and the session stays open.
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            super.onReceive(context, intent);
        }
    }
}
