package com.galrerio.android.dna.BroadcastReceiver;

/**
 * Starts the background service again when the alarm set on the removal of the app's task fires.
 */
public class TaskRemovedRestartServiceBroadcastReceiver extends WebBrowserServiceRestartBroadcastReceiver {
}
