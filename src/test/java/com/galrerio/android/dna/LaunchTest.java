package com.galrerio.android.dna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.galrerio.android.dna.BroadcastReceiver.TaskRemovedRestartServiceBroadcastReceiver;
import com.galrerio.android.dna.BroadcastReceiver.WebBrowserServiceRestartBroadcastReceiver;
import com.galrerio.android.dna.DNAService.DNAWebBrowserService;
import com.galrerio.android.dna.DNAService.WifiSettings;
import com.galrerio.android.dna.WebBrowser.Browser.BrowserSettingsFragment;
import com.galrerio.android.dna.WebBrowser.PageContainer;
import com.galrerio.android.dna.WebBrowser.database.BrowserDatabaseHelper;
import com.galrerio.android.dna.util.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import standin.NativeAgentStandIn;

public class LaunchTest extends AppTestCase {

    /**
     * The same four permissions MainActivity requests, in the same order.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.GET_ACCOUNTS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};

    /**
     * Answers the last request with one result per permission, assuming four were requested. On a
     * grant, the application also receives the permissions, so later checkSelfPermission calls
     * agree.
     */
    private static void answerPermissions(Activity activity, int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (result == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        }
        int[] results = {result, result, result, result};
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    @Test
    public void firstLaunchHandsOverPhraseFilesAsksForPermissionsAndAccountThenOpensTheBrowser() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The first launch hands over 14 files, all distinct (the set also holds 14), and records
        // that they were saved.
        until(() -> NativeAgentStandIn.calls("ProvideSystemAgentFile").size() == 14);
        Set<String> files = new HashSet<>();
        for (NativeAgentStandIn.Call call : NativeAgentStandIn.calls("ProvideSystemAgentFile")) {
            files.add(call.args.get(0));
        }
        assertEquals(14, files.size());
        assertTrue(AppPreferences.isSystemFilesSaved());

        // All four permissions are asked in a single request.
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED);

        // Once granted, the account picker is started for a result. The user name is the account
        // name's part before "@", e.g. "pupil@…" gives "pupil".
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "pupil@school.example"));

        assertEquals("pupil", AppPreferences.getUserName());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(PageContainer.class.getName(), browser.getComponent().getClassName());

        // A second launch hands the phrase files over no more.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The pause gives a handover worker time to run, so a second handover would show in the
        // count.
        Thread.sleep(200);
        assertEquals(14, NativeAgentStandIn.calls("ProvideSystemAgentFile").size());
    }

    @Test
    public void refusedPermissionsAreNamedAndTheAccountIsPickedAfterTheAppSettings() {
        Context context = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An interrupted request delivers empty arrays: the user may be asked again.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        // After an interrupted request the dialog offers to ask again.
        assertEquals(context.getString(R.string.permissions_dialog_ask_again),
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        // All four refused with no rationale shown: each name is listed and the button opens the
        // app's system settings.
        answerPermissions(activity, PackageManager.PERMISSION_DENIED);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains("Accounts") && message.contains("Location") && message.contains("Storage") && message.contains("Phone"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // Other activities may have been started first, so the loop skips ahead to the settings
        // intent.
        while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction())) {
            settings = shadowOf(activity).getNextStartedActivity();
        }
        // The settings page opened is the one for this app's own package.
        assertEquals("package:com.galrerio.android.dna", settings.getData().toString());

        // Granted in the app settings: the account is still picked, and the serial that the
        // device's properties lack is the default one.
        ShadowBuild.setSerial("R52N80ABCDE");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        // Coming back from the settings with RESULT_CANCELED still rechecks the permissions. With
        // all four now granted, the account picker follows.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "pupil@school.example"));
        assertEquals("pupil", AppPreferences.getUserName());
        assertEquals("R52N80ABCDE", AppPreferences.getSerialNumber());
        assertEquals(PageContainer.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void managedRestrictionsLockTheSettingsAndRestartTheServiceOnlyWhenTheServerChanges() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A settings screen opened earlier and since collected.
        BrowserSettingsFragment.activityRef = new WeakReference<>(null);
        Robolectric.buildService(DNAWebBrowserService.class).create().startCommand(0, 1);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        Bundle restrictions = new Bundle();
        restrictions.putString("com.nsl.dna.server.address", "dna.school.example");
        restrictions.putString("com.nsl.dna.server.port", "6100");
        restrictions.putString("com.nsl.browser.defaulturl", "https://school.example");
        shadowOf((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);

        // Managed restrictions are copied into the preferences and lock their fields. A changed
        // server also schedules a restart of the service.
        context.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("dna.school.example", AppPreferences.getStoredServerIp());
        assertEquals("6100", AppPreferences.getDefaultServerPort());
        assertEquals("https://school.example", AppPreferences.getHomePageName());
        assertTrue(AppPreferences.isLockIconShown() && AppPreferences.isPortNumberDisabled() && AppPreferences.isHomePageDisabled());
        // getNextScheduledAlarm removes the alarm, so the later peek sees only alarms scheduled
        // after it.
        ShadowAlarmManager.ScheduledAlarm restart = alarms.getNextScheduledAlarm();
        assertEquals(WebBrowserServiceRestartBroadcastReceiver.class.getName(), shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());

        // The same restrictions again mean no server change, so no new restart alarm.
        context.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(alarms.peekNextScheduledAlarm());

        // Empty restrictions unlock every field again.
        shadowOf((RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        context.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(AppPreferences.isLockIconShown() || AppPreferences.isPortNumberDisabled() || AppPreferences.isHomePageDisabled());
    }

    @Test
    public void theBackgroundServiceShowsItsNotificationAndIsStartedAgainAfterItsTaskIsRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        DNAWebBrowserService service = Robolectric.buildService(DNAWebBrowserService.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        // The service runs in the foreground, and its notification shows this text while no server
        // is connected.
        assertEquals("Not connected to DNA Server", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        service.onTaskRemoved(new Intent());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm restart = null;
        // Other alarms may be scheduled too. The last one aimed at the task-removed receiver is
        // the one used.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (TaskRemovedRestartServiceBroadcastReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                restart = alarm;
            }
        }
        alarms.fireAlarm(restart);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Firing the restart alarm starts the service again.
        assertEquals(DNAWebBrowserService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withoutANetworkTheBrowserKeepsAskingForWifiUntilConnected() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored later in the test.
        NetworkInfo connected = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Activity browser = Robolectric.buildActivity(PageContainer.class).setup().get();
        // With no active network, the browser opens WifiSettings straight away.
        Intent prompt = shadowOf(browser).getNextStartedActivity();
        assertEquals(WifiSettings.class.getName(), prompt.getComponent().getClassName());

        Activity wifi = Robolectric.buildActivity(WifiSettings.class, prompt).setup().get();
        Intent settings = shadowOf(wifi).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        // Returning from the Wi-Fi settings still without a network opens them again and keeps the
        // screen open.
        shadowOf(wifi).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(wifi).getNextStartedActivityForResult().intent.getAction());
        assertFalse(wifi.isFinishing());

        shadowOf(connectivity).setActiveNetworkInfo(connected);
        // Once a network is active, the next return finishes the screen.
        shadowOf(wifi).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(wifi.isFinishing());
    }

    @Test
    public void aStoredServerAddressInitialisesTheAgentWhenTheBrowserStarts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Only the server address is stored. The port 6000 in the later check is the default the
        // app adds.
        context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE).edit()
                .putString("dnaServerIP", "dna.school.example").commit();

        Robolectric.buildActivity(PageContainer.class).setup();
        // Initialisation runs off the main thread, so the test waits for initCompleted.
        until(() -> SystemAgentController.initCompleted);

        assertEquals("dna.school.example:6000", NativeAgentStandIn.serverAddress());
        assertEquals(context.getString(R.string.toast_system_initialised), ShadowToast.getTextOfLatestToast());
        assertTrue(AppPreferences.isConnectionAvailable());
        // Initialisation stores the support links sent by the server in esafeySupportLinks.
        Cursor links = BrowserDatabaseHelper.getInstance().getReadableDatabase().rawQuery("SELECT name FROM esafeySupportLinks", null);
        assertTrue(links.moveToFirst());
        assertEquals("Childline", links.getString(0));
        links.close();
    }
}
