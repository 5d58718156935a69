/*
 * Body of the initialisation thread: it gives the thread a Looper and deinitialises the agent
 * through BrowserSettingsFragment, which skips this once after a cancel or timeout. It then clears
 * initInProgress, starts the system agent with the entered address, and runs the Looper so Handler
 * work posted to this thread gets processed.
 */
package com.galrerio.android.dna.WebBrowser.Browser;

import android.os.Looper;

import com.galrerio.android.dna.SystemAgentController;

/**
 * Sets initialisation off in separate thread.
 */
class InitialisationThreadRunnable implements Runnable {

    InitialisationThreadRunnable(DelayedThreadStarter delayedThreadStarter) {

        this.starter = delayedThreadStarter;
    }

    final DelayedThreadStarter starter;

    @Override
    public void run() {

        if(Looper.myLooper() == null) {

            Looper.prepare();
        }

        BrowserSettingsFragment.deinitialiseAgent();

        SystemAgentController.initInProgress = false;

        new SystemAgentController().startSystemAgent((String) this.starter.value);

        Looper.loop();
    }
}
