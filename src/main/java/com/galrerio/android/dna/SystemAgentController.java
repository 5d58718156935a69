/*
 * Initialises the system agent: startSystemAgent gathers the device addresses and user name and
 * calls the native InitialiseSystemAgent. An empty reply starts a hardware-inventory run on a
 * background thread if the network is up. That run saves its outcome to the initialisation
 * preferences and ends in onInitSuccess or onInitFailure, which report to the settings fragment
 * while its activity is still referenced. Without that activity, onInitSuccess runs
 * SettingsManager.updateSystemSettings with this object as callback, and onSettingsSaved completes
 * the run. The static flags here and on BrowserSettingsFragment and WebBrowserFragment are the
 * state shared with the app.
 */
package com.galrerio.android.dna;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.galrerio.android.dna.HardwareInventory.collectors.WifiInfoCollector;
import com.galrerio.android.dna.HardwareInventory.collectors.SystemInfoCollector;
import com.galrerio.android.dna.HardwareInventory.contracts.SystemInfoProvider;
import com.galrerio.android.dna.WebBrowser.Browser.BrowserConstants;
import com.galrerio.android.dna.WebBrowser.Browser.BrowserSettingsFragment;
import com.galrerio.android.dna.WebBrowser.Browser.WebBrowserFragment;
import com.galrerio.android.dna.util.AppPreferences;
import com.galrerio.android.dna.util.HardwareInventoryTask;
import com.galrerio.android.dna.util.Logger;
import com.galrerio.android.dna.util.ServiceUtils;
import com.galrerio.android.dna.util.SettingsDb;
import com.galrerio.android.dna.util.SettingsManager;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static com.galrerio.android.dna.App.applicationContext;

public class SystemAgentController implements SettingsManager.SettingsCallback {

    /**
     * Both address fields are filled by loadDeviceAddresses on each startSystemAgent call and
     * passed to native code and to the saved settings.
     */
    private String deviceIp;
    private String deviceMac;

    /**
     * Guards startSystemAgent against a second start. It is set just before the native call and
     * cleared by onInitFailure, by onSettingsSaved, or by onInitSuccess when the settings fragment
     * is not found.
     */
    public static boolean initInProgress = false;
    /**
     * Set true by onSettingsSaved or by the fragment-less success path in onInitSuccess, and false
     * after a failed inventory run.
     */
    public static boolean initCompleted = false;
    /**
     * Future of the latest hardware-inventory run submitted by initFromSettings; null until the
     * first run.
     */
    public static Future<?> initTask = null;

    /**
     * There are three outcomes. With the settings activity alive and its fragment found, the
     * fragment gets the success. With the activity alive but no fragment, the flags are set, the
     * notification shown and a toast posted. With no activity, settings are updated on a helper
     * thread.
     */
    private void onInitSuccess(final String serverAddress, final String serverPort) {

        Logger.logDebug(SystemAgentController.class.getSimpleName(),"callInitialisationSuccess()");

        Logger.logInfo("Init success");

        AppPreferences.setServiceRestarting(false);

        if(BrowserSettingsFragment.activityRef != null && BrowserSettingsFragment.activityRef.get() != null){
            Logger.logDebug(SystemAgentController.class.getSimpleName(),"DNAPreferenceFragment.contextWeakReference NOT null");
            Logger.logDebug(SystemAgentController.class.getSimpleName(),"User initialised");
            final BrowserSettingsFragment settingsFragment = (BrowserSettingsFragment)((FragmentActivity) BrowserSettingsFragment.activityRef.get())
                    .getFragmentManager()
                    .findFragmentByTag(BrowserConstants.tagPreference);
            // This branch leaves initInProgress and initCompleted unchanged.
            if(settingsFragment != null){
                Logger.logDebug(SystemAgentController.class.getSimpleName(),"dnaPreferenceFragment: Not null");
                settingsFragment.onInitialisationSuccess(serverAddress, serverPort);
            }else{
                initCompleted = true;
                initInProgress = false;

                Logger.logDebug(SystemAgentController.class.getSimpleName(),"dnaPreferenceFragment: Is null");

                ServiceUtils.showServiceNotification(true, false, null);
                // onInitSuccess is only called from the executor thread in initFromSettings, so
                // the toast is posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(
                                applicationContext,
                                applicationContext.getResources().getString(R.string.toast_system_initialised),
                                Toast.LENGTH_SHORT).show();
                    }
                });
            }

        }else{
            Logger.logDebug(SystemAgentController.class.getSimpleName(),"DNAPreferenceFragment.contextWeakReference IS null");
            Logger.logDebug(SystemAgentController.class.getSimpleName(),"Auto initialised");
            // A dedicated looper thread is started so updateSystemSettings has a Handler context;
            // the looper quits after the single post, ending the thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A new Thread has no looper, so prepare runs here; the check only avoids the
                    // exception that a second prepare would throw.
                    if(Looper.myLooper()==null){
                        Looper.prepare();
                    }

                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Passes this controller as the SettingsCallback, whose
                            // onSettingsSaved clears the in-progress flags and marks completion.
                            new SettingsManager().updateSystemSettings(SystemAgentController.this);

                            if (Looper.myLooper() != null) {
                                Looper.myLooper().quit();
                            }
                        }
                    });

                    Looper.loop();
                }
            }).start();
        }


    }

    /**
     * Fails the initialisation when offline, leaving initTask unchanged.
     */
    private void initFromSettings(final String serverAddress, final String deviceIpAddress,final String deviceMacAddress,final String serverPort) {
        Logger.logDebug(SystemAgentController.class.getSimpleName(), "initialisationSuccessInitialiseFromSettings()");
        if(isNetworkConnected()) {
            // A new single-thread executor is created per call; it is shut down once its task ends.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // The runnable runs off the caller's thread, so the preference commit and the outcome
            // callbacks below all happen on the executor thread.
            initTask = executor.submit(new Runnable() {
                @Override
                public void run() {
                    boolean result = new HardwareInventoryTask().updateHardwareInventory();
                    if (result) {
                        Logger.logDebug(SystemAgentController.class.getSimpleName(), "updateHWInventory(): SUCCESS");
                        // Status "1" records success and "0" failure; the addresses and server
                        // details are saved in both cases.
                        saveInitSettings(deviceIpAddress, deviceMacAddress, serverAddress, serverPort, "1");
                        onInitSuccess(serverAddress, serverPort);
                    } else {
                        Logger.logDebug(SystemAgentController.class.getSimpleName(), "updateHWInventory(): FAILED");
                        saveInitSettings(deviceIpAddress, deviceMacAddress, serverAddress, serverPort, "0");
                        initCompleted = false;
                        onInitFailure();
                    }
                }
            });
            // shutdown returns at once; the task already submitted still runs, and the thread ends
            // after it.
            executor.shutdown();
        } else {
            onInitFailure();
        }

    }

    /**
     * Clears both in-progress flags and marks the connection unavailable before telling the
     * fragment, so a later startSystemAgent call is accepted even when no fragment is shown.
     */
    private void onInitFailure() {

        initInProgress = false;
        BrowserSettingsFragment.initialising = false;
        AppPreferences.setServiceRestarting(false);
        AppPreferences.setConnectionAvailable(false);

        if (BrowserSettingsFragment.activityRef != null && BrowserSettingsFragment.activityRef.get() != null) {
            final BrowserSettingsFragment settingsFragment = (BrowserSettingsFragment)((FragmentActivity) BrowserSettingsFragment.activityRef.get())
                    .getFragmentManager()
                    .findFragmentByTag(BrowserConstants.tagPreference);

            if (settingsFragment != null) {
                settingsFragment.onInitialisationFailed();
            }
        }
    }

    /**
     * Writes five string keys to the initialisation preferences file. commit blocks until they are
     * written, which happens off the main thread when called from initFromSettings.
     */
    private static void saveInitSettings(String deviceIP,String deviceMac,String server,String serverPort,String status) {
        SharedPreferences initialisationPrefs = applicationContext.getSharedPreferences(applicationContext.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = initialisationPrefs.edit();
        editor.putString("dnaServerIP",server);
        editor.putString("deviceIP",deviceIP);
        editor.putString("deviceMac",deviceMac);
        editor.putString("dnaServerPortNumber",serverPort);
        editor.putString("status",status);
        editor.commit();
    }

    public static String getUserName() {
        String userName = null;

        AccountManager amgr = AccountManager.get(applicationContext);

        if (isAmazonDevice()) {
            List<String> accounts = new LinkedList<String>();

            Account[] list = amgr.getAccounts();

            for (Account account : list) {
                if (account.type.equals("com.amazon.account")) {

                    Logger.logDebug(SystemAgentController.class.getSimpleName(), "getUserName(): " + account.name);

                    accounts.add(account.name);
                }
            }

            if (!accounts.isEmpty() && accounts.get(0) != null) userName = accounts.get(0);

        } else {
            Account[] accounts = amgr.getAccountsByType("com.google");

            List<String> possibleEmails = new LinkedList<>();

            for (Account account : accounts) {

                Logger.logDebug(SystemAgentController.class.getSimpleName(), "getUserName(): " + account.name);

                possibleEmails.add(account.name);
            }

            if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null) {
                String email = possibleEmails.get(0);
                String[] parts = email.split("@");

                if (parts.length > 0 && parts[0] != null)
                    userName = parts[0];
            }
        }

        return userName;
    }

    private static boolean isAmazonDevice(){
        // && binds tighter than ||, so any model starting with "KF" counts whatever the
        // manufacturer, as does the exact pair Amazon and Kindle Fire.
        return Build.MANUFACTURER.equals("Amazon") && Build.MODEL.equals("Kindle Fire") || (Build.MODEL.startsWith("KF"));
    }


    /**
     * False when the service is missing or there is no active network, since getActiveNetworkInfo
     * then returns null.
     */
    private boolean isNetworkConnected(){
        ConnectivityManager cm = (ConnectivityManager) applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = null;
        if (cm != null) {
            networkInfo = cm.getActiveNetworkInfo();
        }
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Reads and stores the device's IP and MAC address, which are passed to native code.
     */
    private void loadDeviceAddresses() {
        WifiInfoCollector wifiInfoCollector = new WifiInfoCollector(applicationContext);
        deviceIp = wifiInfoCollector.getIp();
        AppPreferences.setDeviceIp(deviceIp);
        deviceMac = wifiInfoCollector.getMac();
        AppPreferences.setDeviceMac(deviceMac);
    }

    /**
     * Resets the same flags as onInitFailure plus the retry flag on WebBrowserFragment, and
     * records status "1" in SettingsDb on top of the preferences written earlier.
     */
    @Override
    public void onSettingsSaved() {
        Logger.logDebug(SystemAgentController.class.getSimpleName(), "completeSaveSettings()");

        initInProgress = false;
        BrowserSettingsFragment.initialising = false;
        WebBrowserFragment.initialisationRetry = false;
        initCompleted = true;

        AppPreferences.setConnectionAvailable(true);

        Toast.makeText(
                applicationContext,
                applicationContext.getResources().getString(R.string.toast_system_initialised),
                Toast.LENGTH_SHORT).show();

        ServiceUtils.showServiceNotification(true, false, null);

        SettingsDb.updateInitialisationStatus("1");
    }

    public void startSystemAgent(String serverIp) {
        Logger.logDebug(SystemAgentController.class.getSimpleName(), "BEGIN initialiseSystemAgent()");

        Logger.logInfo("Begin init");

        loadDeviceAddresses();

        String userName = null;

        WindowManager windowManager = (WindowManager) applicationContext.getSystemService(Context.WINDOW_SERVICE);
        SystemInfoProvider systemInfoCollector = new SystemInfoCollector(applicationContext, windowManager);

        // On O and later the name stored in AppPreferences is used instead of AccountManager;
        // below O it is read from AccountManager and saved here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            userName = AppPreferences.getUserName();
        } else {
            userName = getUserName();
            AppPreferences.setUserName(userName);
        }

        String serverPort = AppPreferences.getDefaultServerPort();

        if (!initInProgress) {

            String result =
            null;

            if (userName == null || userName.equals("Android DNA Agent")) {

                Logger.logDebug(SystemAgentController.class.getSimpleName(), "userName: Android DNA Agent");

                AppPreferences.setUserNameFromAccount("Android DNA Agent");

                // Set before the native call, so a second startSystemAgent arriving meanwhile is
                // ignored.
                initInProgress = true;
                result = new MainActivity().InitialiseSystemAgent(serverIp + ":" + serverPort, this.deviceIp, this.deviceMac, "WORKGROUP", systemInfoCollector.getModel(), "Android DNA Agent", applicationContext.getFilesDir().getAbsolutePath());

            } else {

                Logger.logDebug(SystemAgentController.class.getSimpleName(), "userName: " + userName);

                initInProgress = true;
                result = new MainActivity().InitialiseSystemAgent(serverIp + ":" + serverPort, this.deviceIp, this.deviceMac, "WORKGROUP", systemInfoCollector.getModel(), userName, applicationContext.getFilesDir().getAbsolutePath());
            }


            // An empty reply means the native side accepted the start; any other text is treated
            // as a failure and clears the flags through onInitFailure.
            if (result.isEmpty()) {
                Logger.logDebug(SystemAgentController.class.getSimpleName(), "initialiseSystemAgent() - SUCCESS");
                initFromSettings(serverIp,this.deviceIp,this.deviceMac,AppPreferences.getDefaultServerPort());
            } else {
                Logger.logDebug(SystemAgentController.class.getSimpleName(), "initialiseSystemAgent() - ALREADY ACTIVE");
                onInitFailure();
            }
        }
    }
}
