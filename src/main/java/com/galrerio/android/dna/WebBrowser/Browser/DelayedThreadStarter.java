/*
 * Posted with a delay by ServerAddressChangeListener; when run, it starts a thread running
 * InitialisationThreadRunnable, which reads the entered server address from value.
 */
package com.galrerio.android.dna.WebBrowser.Browser;

/**
 * Starts the initialisation thread.
 */
class DelayedThreadStarter implements Runnable {

    final Object value;

    DelayedThreadStarter(ServerAddressChangeListener serverAddressChangeListener, Object value) {

        this.value = value;
    }

    @Override
    public void run() {

        Thread initialisationThread = new Thread(new InitialisationThreadRunnable(this));
        initialisationThread.start();
    }
}
