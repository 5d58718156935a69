package com.galrerio.android.dna.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Intent;

import com.galrerio.android.dna.util.Refreshable;

/**
 * Base of the receivers that run an agent task (inventory or metering) when their broadcast
 * arrives.
 */
public abstract class ScheduleBroadcastReceiver extends BroadcastReceiver {

    /**
     * Runs the task on the calling thread, which the subclasses make a worker thread.
     */
    public void applySchedule(Refreshable task, Intent intent) {
        // The intent is not read, so every schedule runs the task the same way, with
        // refresh(false).
        task.refresh(false);
    }
}
