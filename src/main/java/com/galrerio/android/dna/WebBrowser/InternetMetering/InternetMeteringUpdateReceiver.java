/*
 * Reacts to a scheduled broadcast by passing a new InternetMeteringTask and the intent to the
 * inherited applySchedule, on a new thread so the work stays off the thread that onReceive runs
 * on.
 */
package com.galrerio.android.dna.WebBrowser.InternetMetering;

import android.content.Context;
import android.content.Intent;

import com.galrerio.android.dna.BroadcastReceiver.ScheduleBroadcastReceiver;
import com.galrerio.android.dna.util.InternetMeteringTask;

public class InternetMeteringUpdateReceiver extends ScheduleBroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        new Thread(new Runnable(){
            @Override
            public void run() {

                InternetMeteringTask task = new InternetMeteringTask();
                applySchedule(task, intent);
            }
        }).start();

    }
}
