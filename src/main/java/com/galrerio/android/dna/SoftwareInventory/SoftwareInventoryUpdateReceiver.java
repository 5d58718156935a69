/*
 * Scheduled broadcast receiver that runs a SoftwareInventoryTask through the inherited
 * applySchedule on a new thread, passing it the received intent, so onReceive returns without
 * waiting for the work.
 */
package com.galrerio.android.dna.SoftwareInventory;

import android.content.Context;
import android.content.Intent;

import com.galrerio.android.dna.BroadcastReceiver.ScheduleBroadcastReceiver;
import com.galrerio.android.dna.util.SoftwareInventoryTask;

public class SoftwareInventoryUpdateReceiver extends ScheduleBroadcastReceiver {

    @Override
    public void onReceive(Context context, final Intent intent) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                applySchedule(new SoftwareInventoryTask(), intent);
            }
        });

        t.start();
    }
}
