/*
 * On each broadcast, starts a new thread that calls applySchedule with a fresh
 * HardwareInventoryTask and the received intent. onReceive therefore returns at once, and the
 * scheduling work runs off the main thread.
 */
package com.galrerio.android.dna.HardwareInventory;

import android.content.Context;
import android.content.Intent;

import com.galrerio.android.dna.BroadcastReceiver.ScheduleBroadcastReceiver;
import com.galrerio.android.dna.util.HardwareInventoryTask;

public class HardwareInventoryUpdateReceiver extends ScheduleBroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                applySchedule(new HardwareInventoryTask(), intent);
            }
        }).start();
    }
}
