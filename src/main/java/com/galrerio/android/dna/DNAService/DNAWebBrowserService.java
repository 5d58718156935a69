/*
 * Runs a started Android service that cannot be bound. While it runs, it shows a service
 * notification and holds runtime broadcast receivers. Static helpers use App.applicationContext to
 * schedule one-shot alarms without needing a service instance. onStartCommand shows the
 * notification and calls registerReceivers, which first unregisters whatever this instance
 * registered before and then creates the user-switch, app-restrictions and unlock receivers again.
 * onTaskRemoved marks initialisation as not completed and unregisters the receivers. It then
 * schedules a restart broadcast after about 3 s, unless the connection is flagged broken, and
 * always schedules a metering stop-time update after 500 ms.
 */
package com.galrerio.android.dna.DNAService;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.galrerio.android.dna.App;
import com.galrerio.android.dna.SystemAgentController;
import com.galrerio.android.dna.BroadcastReceiver.TaskRemovedRestartServiceBroadcastReceiver;
import com.galrerio.android.dna.BroadcastReceiver.UpdateInternetMeteringStopTimesBroadcastReceiver;
import com.galrerio.android.dna.BroadcastReceiver.ShutdownBroadcastReceiver;
import com.galrerio.android.dna.BroadcastReceiver.PlaceholderBroadcastReceiver;
import com.galrerio.android.dna.BroadcastReceiver.ScreenUnlockBroadcastReceiver;
import com.galrerio.android.dna.util.ServiceUtils;
import com.galrerio.android.dna.util.Logger;
import com.galrerio.android.dna.util.RestrictionsHelper;
import com.galrerio.android.dna.util.AppPreferences;

public class DNAWebBrowserService extends Service
{
	/**
	 * Logs the call, then hands the alarm manager from the application context to ServiceUtils.
	 * Because the method is static, it works without a running instance of the service.
	 */
	public static void restartService()
	{
		Logger.logDebug(DNAWebBrowserService.class.getSimpleName(), "restartDNAWebBrowserService()");

		ServiceUtils.restartWebBrowserService((AlarmManager) App.applicationContext.getSystemService(Context.ALARM_SERVICE));
	}

	public static void scheduleMeteringStopTimeUpdate()
	{
		AlarmManager alarmManager = (AlarmManager) App.applicationContext.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(App.applicationContext, UpdateInternetMeteringStopTimesBroadcastReceiver.class);
		// Request code 23411 is also used by scheduleRestartOnTaskRemoved. The two intents target
		// different receiver classes, so PendingIntent matching treats them as distinct, and
		// neither alarm replaces the other.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(App.applicationContext, 23411,
				intent, 0);

		// The alarm is one-shot and uses RTC_WAKEUP, so it fires, waking the device if needed, 500
		// ms after the current wall-clock time.
		alarmManager.set(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + 500L, pendingIntent);
	}

	/**
	 * The register methods write these fields and the unregister methods read them. A null means
	 * this instance never registered that receiver. The fields are not set back to null after
	 * unregistering.
	 */
	public BroadcastReceiver appRestrictionsReceiver;
	public BroadcastReceiver userSwitchReceiver;
	public BroadcastReceiver deviceUnlockReceiver;

	PlaceholderBroadcastReceiver wifiReceiver;

	private void registerAppRestrictionsReceiver() {

		Logger.logInfo("setup ARChangeBR");

		// The system delivers application-restrictions changes only to receivers registered at
		// runtime. Each broadcast calls RestrictionsHelper.applyAppRestrictions again.
		appRestrictionsReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				Logger.logInfo("app rest onReceive");
				RestrictionsHelper.applyAppRestrictions();
			}
		};

		registerReceiver(appRestrictionsReceiver, new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));

	}


	private void registerReceivers()
	{
		// Each register call creates a new receiver and overwrites its field, so the receivers of
		// an earlier onStartCommand are unregistered first.
		unregisterReceivers();
		registerUserSwitchReceiver();
		registerAppRestrictionsReceiver();
		registerDeviceUnlockReceiver();
	}

	private void registerDeviceUnlockReceiver()
	{
		Logger.logInfo("setup USwitchBR");

		// A single ScreenUnlockBroadcastReceiver instance receives both user-present (unlock) and
		// screen-off broadcasts.
		deviceUnlockReceiver = new ScreenUnlockBroadcastReceiver();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(deviceUnlockReceiver, intentFilter);

	}


	/**
	 * Returning null means clients cannot get an interface by binding, so the service is driven
	 * only through start commands.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void registerUserSwitchReceiver()
	{
		Logger.logInfo("setup USwitchBR");

		// A single ShutdownBroadcastReceiver instance receives both the user-background and the
		// user-foreground switch broadcasts.
		userSwitchReceiver = new ShutdownBroadcastReceiver();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_USER_BACKGROUND);
		intentFilter.addAction(Intent.ACTION_USER_FOREGROUND);
		registerReceiver(userSwitchReceiver, intentFilter);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Logger.logInfo("DNAWBS started");
		Logger.logDebug(DNAWebBrowserService.class.getSimpleName(), "onStartCommand()");

		ServiceUtils.showServiceNotification(false, true, this);
		registerReceivers();
		// START_NOT_STICKY tells the system not to recreate the service on its own after killing
		// it. The restart path this class sets up is the alarm scheduled in onTaskRemoved.
		return Service.START_NOT_STICKY;
	}

	public static void scheduleRestartOnTaskRemoved()
	{
		Logger.logDebug(DNAWebBrowserService.class.getSimpleName(), "taskRemovedCheckNeedRestartService()");

		AlarmManager alarmManager = (AlarmManager) App.applicationContext.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(App.applicationContext, TaskRemovedRestartServiceBroadcastReceiver.class);
		// The action string is part of the PendingIntent's identity, together with the receiver
		// class.
		intent.setAction("com.galrerio.android.dna.Restart_SERVICE_TASK_REMOVED");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(App.applicationContext, 23411, intent, 0);

		// This alarm fires about 3 s out, which is later than the 500 ms alarm in scheduleMeteringStopTimeUpdate.
		alarmManager.set(AlarmManager.RTC_WAKEUP,System.currentTimeMillis() + 3000L, pendingIntent);
	}

	private void unregisterAppRestrictionsReceiver() {
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered. That happens when a field still holds a receiver that was already
		// unregistered, for example when onTaskRemoved is followed by onStartCommand on the same
		// instance. The exception is only printed, and the other receivers are still processed.
		try {
			if (appRestrictionsReceiver != null) {
				Logger.logInfo("unregister ARChangeBR");
				unregisterReceiver(appRestrictionsReceiver);
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}

	}

	private void unregisterReceivers()
	{
		unregisterAppRestrictionsReceiver();
		unregisterWifiReceiver();
		unregisterUserSwitchReceiver();
		unregisterDeviceUnlockReceiver();
	}

	private void unregisterDeviceUnlockReceiver()
	{
		try
		{
			if (deviceUnlockReceiver != null)
			{
				Logger.logInfo("unregister DeviceUnlockBR");

				unregisterReceiver(deviceUnlockReceiver);
			}
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
	}

	private void unregisterUserSwitchReceiver()
	{
		try
		{
			if (userSwitchReceiver != null)
			{
				Logger.logInfo("unregister USwitchBR");

				unregisterReceiver(userSwitchReceiver);
			}
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
	}

	private void unregisterWifiReceiver()
	{
		try
		{
			if (wifiReceiver != null)
			{
				Logger.logInfo("unregister WifiBR");

				unregisterReceiver(wifiReceiver);
			}
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		Logger.logDebug(DNAWebBrowserService.class.getSimpleName(), "onTaskRemoved()");

		// The dialog flag is set and SystemAgentController.initCompleted is cleared before any
		// alarm is scheduled, so initialisation is marked as not completed.
		AppPreferences.setDialogDisplayed(true);
		SystemAgentController.initCompleted = false;

		// When AppPreferences reports a broken connection, no restart alarm is set, and only the
		// metering update below is scheduled.
		if (!AppPreferences.isConnectionBroken())
		{
			scheduleRestartOnTaskRemoved();
		}

		unregisterReceivers();

		scheduleMeteringStopTimeUpdate();
	}
}
