/*
 * Handles the notification and lifecycle tasks of the DNA web browser service. The status
 * notification and cancelNotifications share the channel id
 * "com.galrerio.android.dna.NOTIFICATION_CHANNEL_ID". A restart is scheduled as an alarm that
 * fires a broadcast to WebBrowserServiceRestartBroadcastReceiver about 3 seconds later.
 * isServiceActive searches the system's running-service list by class name. Agent teardown is
 * guarded by SystemAgentController.initCompleted.
 */
package com.galrerio.android.dna.util;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.galrerio.android.dna.App;
import com.galrerio.android.dna.BroadcastReceiver.WebBrowserServiceRestartBroadcastReceiver;
import com.galrerio.android.dna.DNAService.NotificationHelper;
import com.galrerio.android.dna.MainActivity;
import com.galrerio.android.dna.R;
import com.galrerio.android.dna.SystemAgentController;

public class ServiceUtils {

    /**
     * On Android O and later, the app's notification channel is deleted. On older versions, every
     * notification the app has posted is cancelled instead.
     */
    public static void cancelNotifications() {
        NotificationManager notificationManager = (NotificationManager) App.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.deleteNotificationChannel("com.galrerio.android.dna.NOTIFICATION_CHANNEL_ID");
            } else {
                notificationManager.cancelAll();
            }
        }
    }

    public static void restartWebBrowserService(AlarmManager alarmManager) {

        Logger.logDebug(ServiceUtils.class.getSimpleName(), "restartWebBrowserService()");
        sendRestartBroadcast(alarmManager);
    }
    /**
     * Chooses connected or disconnected text, each made of three resource strings joined by
     * spaces. It hands this text to NotificationHelper with a PendingIntent that opens
     * MainActivity. The channel id and the number 1988 are passed unchanged.
     */
    public static void showServiceNotification(boolean isDNAServerConnected, boolean launchForeground, Service dnaService) {

        Intent resultIntent = new Intent(App.applicationContext, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(App.applicationContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        String serverNotificationString = "";

        String disconnectedServerNotificationString = App.applicationContext.getResources().getString(R.string.notification_dnaservice_disconnected) + " " +
                App.applicationContext.getResources().getString(R.string.oem_dna) + " " +
                App.applicationContext.getResources().getString(R.string.server);

        if (isDNAServerConnected) {
            serverNotificationString = App.applicationContext.getResources().getString(R.string.notification_dnaservice_connected) + " " +
                    App.applicationContext.getResources().getString(R.string.oem_dna) + " " +
                    App.applicationContext.getResources().getString(R.string.server);
        } else {
            serverNotificationString = disconnectedServerNotificationString;
        }

        String notificationServiceTitle = App.applicationContext.getResources().getString(R.string.notification_dnaservice_title);

        NotificationHelper notificationHelper = new NotificationHelper();

        notificationHelper.setupNotification(
                App.applicationContext,
                resultPendingIntent,
                notificationServiceTitle,
                serverNotificationString,
                "com.galrerio.android.dna.NOTIFICATION_CHANNEL_ID",
                1988,
                false,
                launchForeground,
                dnaService);
    }

    /**
     * The fixed request code, action and target make every call produce an equal PendingIntent. A
     * new call therefore replaces an alarm that has not fired yet instead of adding a second one.
     * RTC_WAKEUP can wake the device to deliver it.
     */
    private static void sendRestartBroadcast(AlarmManager alarmManager) {
        Logger.logDebug(ServiceUtils.class.getSimpleName(), "sendDNAWebBrowserServiceRestartBroadcast()");

        Intent restartService = new Intent(App.applicationContext, WebBrowserServiceRestartBroadcastReceiver.class);

        restartService.setAction("com.galrerio.android.dna.Restart_SERVICE");

        int PENDING_INTENT_REQUEST_CODE = 23432;
        PendingIntent webBrowserPendingIntent = PendingIntent.getBroadcast(App.applicationContext, PENDING_INTENT_REQUEST_CODE, restartService, 0);

        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3000, webBrowserPendingIntent);
    }

    /**
     * Matches on the fully qualified class name. On newer Android versions, getRunningServices
     * reports only the calling app's own services.
     */
    public static boolean isServiceActive(Class<?> serviceClass) {
        return checkRunningServices(serviceClass);
    }

    /**
     * Runs only while initCompleted is true and clears the flag afterwards, so a second call does
     * nothing until initialisation sets it again.
     */
    public static void deinitialiseAgent() {
        if (SystemAgentController.initCompleted) {
            Logger.logDebug(ServiceUtils.class.getSimpleName(), "DeinitialiseSystemAgent()");
            MainActivity mainActivity = new MainActivity();
            mainActivity.DeinitialiseSystemAgent();
            SystemAgentController.initCompleted = false;
        }
    }

    private static boolean checkRunningServices(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) App.applicationContext.getSystemService(Context.ACTIVITY_SERVICE);

        if (manager != null) {
            // Integer.MAX_VALUE asks for every running service, with no limit on the count.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (serviceClass.getName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        return false;
    }
}
