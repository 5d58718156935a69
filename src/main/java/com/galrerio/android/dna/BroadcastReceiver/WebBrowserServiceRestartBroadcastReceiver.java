package com.galrerio.android.dna.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.galrerio.android.dna.DNAService.DNAWebBrowserService;

/**
 * Starts the background service again when the restart alarm of ServiceUtils fires.
 */
public class WebBrowserServiceRestartBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A foreground start is used because newer platforms refuse a plain service start from the
        // background; the service then has to call startForeground promptly.
        ContextCompat.startForegroundService(context, new Intent(context, DNAWebBrowserService.class));
    }
}
