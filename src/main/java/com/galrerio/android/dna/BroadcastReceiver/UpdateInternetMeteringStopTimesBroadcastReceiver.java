package com.galrerio.android.dna.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galrerio.android.dna.WebBrowser.InternetMetering.InternetMeteringManager;

/**
 * Writes the stop time of the open metering session; a save with a callback and no URL closes the
 * session without opening another.
 */
public class UpdateInternetMeteringStopTimesBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync keeps the broadcast open past onReceive. finish is called only from the save
        // callback, so a save that never calls back leaves it unfinished.
        final PendingResult result = goAsync();
        InternetMeteringManager.getInstance().trackSession(null, null, null, new InternetMeteringManager.SessionSavedCallback() {
            @Override
            public void onSaved(String returnString) {
                result.finish();
            }
        });
    }
}
