/*
 * Settings screen for the server address, port, home page and search engine. It checks each entry
 * before saving it through AppPreferences, and shows a padlock layout on any field whose
 * AppPreferences lock flag is set. Changing the server address hands off to
 * ServerAddressChangeListener, which adds the cancel row, starts the 60 second timer from
 * startTimeout and begins initialisation. The outcome returns through onInitialisationSuccess,
 * which runs a SettingsManager update with this fragment as the SettingsCallback receiving
 * onSettingsSaved, or through onInitialisationFailed; both end by removing the cancel row,
 * stopping the timer and clearing the initialising flags. The preference fields are static so
 * static helpers and the neighbouring classes can reach them, which means onCreate must run before
 * refreshPreferences.
 */
package com.galrerio.android.dna.WebBrowser.Browser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.galrerio.android.dna.App;
import com.galrerio.android.dna.MainActivity;
import com.galrerio.android.dna.R;
import com.galrerio.android.dna.SystemAgentController;
import com.galrerio.android.dna.util.AgentTask;
import com.galrerio.android.dna.util.AppPreferences;
import com.galrerio.android.dna.util.Logger;
import com.galrerio.android.dna.util.ServiceUtils;
import com.galrerio.android.dna.util.SettingsManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Contains preferences for adjusting the application settings
 */

public class BrowserSettingsFragment extends PreferenceFragment  implements SettingsManager.SettingsCallback
{
    /**
     * Static, like the other preference fields below, so that static methods such as
     * refreshPreferences and ServerAddressChangeListener can reach it; it is null until onCreate
     * assigns it.
     */
    static EditTextPreference portPref;

    /**
     * True from an accepted server address change until success, failure or timeout clears it.
     */
    public static boolean    initialising;
    /**
     * Set only by the timer's onFinish and reset by onInitialisationFailed once it has chosen the
     * timeout toast.
     */
    private static boolean          timedOut;
    /**
     * Null until startTimeout first runs; each call replaces it with a new timer.
     */
    public static CountDownTimer    timeoutTimer;
    /**
     * Accepts dot-separated labels of letters, digits and hyphens where no label starts or ends
     * with a hyphen, for example "dna-host.local" but not "-host" or "host.".
     */
    private static String           hostnameRegex = "^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9\\-]*[a-zA-Z0-9])\\.)*" + "([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9\\-]*[A-Za-z0-9])$";
    public static final Pattern hostnamePattern = Pattern.compile(hostnameRegex);

    private Context activity;
    private String serverPort;

    /**
     * Created in onCreate but shown only while initialising: ServerAddressChangeListener adds it
     * to the server category and both outcome paths remove it.
     */
    CancelInitialisationPreference     cancelPref;

    private static EditTextPreference homePagePref;
    public static  EditTextPreference serverPref;
    private static ListPreference     searchEnginePref;
    /**
     * A weak reference, so holding it statically does not keep the activity from being collected.
     */
    public static  WeakReference<Context>     activityRef;
    public static  PreferenceCategory serverCategory;

    /**
     * Returns the HTTP response code of a connection attempt to the given URL,
     * or 0 if there is no connection or the attempt fails.
     */

    private int probeUrlStatus(String value) {

        // Stays 0 when there is no active connection or the request throws, so callers treat 0
        // like any non-200 code.
        int responseCode = 0;
        HttpURLConnection conn = null;

        try {

            // Skips the request entirely when no network is connected.
            NetworkInfo networkInfo = ((ConnectivityManager) App.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

            if ((networkInfo != null) && (networkInfo.isConnected())) {

                conn = (HttpURLConnection) (new URL(value)).openConnection();

                if (conn != null) {

                    // Only the connect step is bounded, at 4 seconds; a connect timeout surfaces
                    // as an IOException and leaves the result at 0.
                    conn.setConnectTimeout(4000);
                    conn.connect();
                    // getResponseCode sends the request and blocks for the status line, so this
                    // method has to run off the main thread, as it does inside
                    // SearchEngineCheckTask.
                    responseCode = conn.getResponseCode();
                }
            }
        }
        catch(IOException e) {

            e.printStackTrace();
        }

        finally {

            // Disconnects on success and failure alike.
            if (conn != null) {

                conn.disconnect();
            }
        }

        return responseCode;
    }

    /**
     * Returns the primary locale of the device configuration
     */

    private static Locale getLocale(Context context) {

        Configuration configuration = context.getResources().getConfiguration();

        // Android N and later keep a locale list whose first entry is the primary one; older
        // versions expose a single locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            return configuration.getLocales().get(0);
        }

        else {

            return configuration.locale;
        }
    }

    /**
     * Checks the validity of the server port entered in the text box.
     *
     *@param   port  Port number to be checked
     */

    private boolean isValidPort(String port) {

        // Digits only, from 1 to 65535; an empty string fails.
        return (port.matches("[0-9]{1,5}") && Integer.parseInt(port) >= 1 && Integer.parseInt(port) <= 65535);
    }

    /**
     * Checks the validity of the URL entered in the text box.
     *
     * @param   url  URL to be checked
     */

    private boolean isValidUrl(String url) {

        final String URL_REGEX = "^(http://|https://)?(www.)?([a-zA-Z0-9]+).[a-zA-Z0-9]*.[a-z]{2,3}.?([a-z]+)?$";

        Pattern pattern = Pattern.compile(URL_REGEX);
        Matcher matcher = pattern.matcher(url);

        if(matcher.matches()) {

            return true;
        }

        else {

            return false;
        }
    }

    /**
     * Cancels timeout timer.
     */

    public static void cancelTimer() {

        // Lets cancelTimer be called before any timeout has started.
        if(timeoutTimer != null) {

            timeoutTimer.cancel();
        }
    }

    /**
     * Deinitialise system agent
     */

    public static void deinitialiseAgent() {

        //Skip this deinitialisation once if a cancelled or timed out initialisation flagged it to be ignored

        if(CancelInitialisationPreference.ignoreDeinit) {

            // The flag is cleared here, so only the one call after a cancel or timeout is skipped.
            CancelInitialisationPreference.ignoreDeinit = false;
            Logger.logDebug(BrowserSettingsFragment.class.getSimpleName(), "onPreferenceChange: DeinitialiseSystemAgent() - IGNORED");
        }

        else {

            Logger.logDebug(BrowserSettingsFragment.class.getSimpleName(), "onPreferenceChange: DeinitialiseSystemAgent()");

            MainActivity main = new MainActivity();
            main.DeinitialiseSystemAgent();
        }
    }

    /**
     * Displays a dialog containing information about the application and copyright information.
     */

    private void showLegalNotice() {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.legal_notice_dialog_title);
        builder.setMessage(AgentTask.fromHtml("<br><p>"
                + App.applicationContext.getResources().getString(R.string.copyright) + " &copy; 2018 "
                + App.applicationContext.getResources().getString(R.string.company_name_copyright)
                + App.applicationContext.getResources().getString(R.string.ui_settings_pref_all_rights_reserved) + "</p>"

        ));

        // The only button just dismisses the dialog.
        builder.setNegativeButton(R.string.btn_cancel,  new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Returns the apk version from the manifest file.
     *
     * @return          Version string
     */

    private String getAppVersion() {

        // Returned empty if the app's own package cannot be looked up.
        String verString = "";

        try {

            verString = (activity.getPackageManager().getPackageInfo(App.applicationContext.getPackageName(), 0).versionName);
        }

        catch(PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }

        return verString;
    }

    /**
     * Retrieves the search engine full URL
     *
     * @return          URL string
     */

    public static String getSearchEngineUrl() {

        return PreferenceManager.getDefaultSharedPreferences(App.applicationContext).getString("search_engine",
                "http://www.google." + getLocale(App.applicationContext).getCountry() + "/search?q=");

    }

    /**
     * Changes PreferenceLayout to reflect whether the changes to the associated preference options
     * can be altered by the Dna user or not. If the value is MDM locked, the padlock icon is
     * displayed.
     */

    private static void updatePreferenceLayouts() {

        // Each of the three fields follows its own AppPreferences flag: a locked field gets the
        // padlock layout and is disabled, otherwise it gets the normal layout and is enabled
        // again, which also undoes the disabling done while initialising.
        if (AppPreferences.isLockIconShown()) {

            serverPref.setLayoutResource(R.layout.mdm_show_padlock_preference_layout);
            serverPref.setEnabled(false);
        }

        else{

            serverPref.setLayoutResource(R.layout.preference_items_layout);
            serverPref.setEnabled(true);
        }

        if (AppPreferences.isPortNumberDisabled()) {

            portPref.setLayoutResource(R.layout.mdm_show_padlock_preference_layout);
            portPref.setEnabled(false);
        }

        else {

            portPref.setLayoutResource(R.layout.preference_items_layout);
            portPref.setEnabled(true);
        }

        if (AppPreferences.isHomePageDisabled()) {

            homePagePref.setLayoutResource(R.layout.mdm_show_padlock_preference_layout);
            homePagePref.setEnabled(false);
        }

        else {

            homePagePref.setLayoutResource(R.layout.preference_items_layout);
            homePagePref.setEnabled(true);
        }
    }

    /**
     * Sets the server, port and home page summaries to their stored values.
     */

    private static void updateSummaries() {

        serverPref.setSummary(AppPreferences.getServerIp());

        // The port summary comes from the stored default port, not from the field's own value.
        portPref.setSummary(AppPreferences.getDefaultServerPort());

        homePagePref.setSummary(AppPreferences.getHomePageName());
    }

    /**
     * Method that calls all of the preference refreshing routines.
     */

    public static void refreshPreferences() {

        // Both helpers dereference the static preference fields, so this must only run after
        // onCreate has assigned them.
        updateSummaries();
        updatePreferenceLayouts();
    }

    /**
     * Called once the settings have been saved; marks initialisation as complete.
     */

    @Override
    public void onSettingsSaved() {

        Logger.logDebug(BrowserSettingsFragment.class.getSimpleName(), "completeSaveSettings()");

        Logger.logDebug(BrowserSettingsFragment.class.getSimpleName(), "setConnectionWithServerAvailable(): true");

        // These flags mark initialisation as finished and the connection as usable, reversing what
        // ServerAddressChangeListener set when the address changed.
        WebBrowserFragment.initialisationRetry = false;
        AppPreferences.setConnectionAvailable(true);
        SystemAgentController.initCompleted = true;
        AppPreferences.setConnectionBroken(false);

        //Show notification now that initialisation is complete
        ServiceUtils.showServiceNotification(true, false, null);

        PreferenceScreen screen = getPreferenceScreen();
        PreferenceCategory dnaServerCategory = (PreferenceCategory) screen.findPreference("dna_server_category");

        // The cancel row goes away now that there is nothing left to cancel.
        dnaServerCategory.removePreference(cancelPref);

        // Stopped so the timer's onFinish cannot later report a timeout and cancel a finished
        // initialisation.
        BrowserSettingsFragment.cancelTimer();

        //Reset initialisation flags
        SystemAgentController.initInProgress = false;
        initialising = false;

        // getResources throws when the fragment is not attached, so the toast is skipped if the
        // user has left the screen.
        if(isAdded() && getActivity() != null) {

            Toast.makeText(App.applicationContext, getResources().getString(R.string.toast_system_initialised), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Perform initialisation tasks if Dna server reachable.
     *
     * @param ipAddress     IP address entered by user on Settings screen
     * @param port          port number
     */

    public void onInitialisationSuccess(String ipAddress, String port) {

        // The posted runnable reads the port back from this field.
        serverPort = port;

        Logger.logDebug(BrowserSettingsFragment.class.getSimpleName(), "onInitialisationCompletedSuccess()");

        // Stored before the UI update so refreshPreferences, which reads the stored values, shows
        // the new address and port.
        AppPreferences.setServerIp(ipAddress);
        AppPreferences.setServerPort(serverPort);

        // Posted to the main looper so the view updates run on the main thread whichever thread
        // calls this method.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable() {

            public void run() {

                serverPref.setSummary(ipAddress);
                portPref.setSummary(serverPort);

                refreshPreferences();
            }
        });

        // The worker gets its own Looper so the Handler created in it has one; the posted update
        // runs once Looper.loop starts, then quits the looper so loop returns and the thread ends.
        Thread settingsThread = new Thread(new Runnable() {

            @Override
            public void run() {

                if(Looper.myLooper() == null) {

                    Looper.prepare();
                }

                Handler handler = new Handler();
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        SettingsManager settingsManager = new SettingsManager();

                        // Passes this fragment as the SettingsCallback whose onSettingsSaved
                        // completes the success path.
                        settingsManager.updateSystemSettings(BrowserSettingsFragment.this);

                        if(Looper.myLooper() != null) {

                            // quit also discards anything still queued on this looper.
                            Looper.myLooper().quit();
                        }
                    }
                });

                Looper.loop();
            }
        });

        settingsThread.start();
    }

    /**
     * Run if the Dna server is not reachable. Resets variables and cancels/deinitialises the system agent.
     */

    public void onInitialisationFailed() {

        // The flags are cleared before the toasts are chosen below, so a failure that is neither a
        // cancel nor a timeout shows the server-not-available toast.
        SystemAgentController.initInProgress = false;
        initialising = false;

        AppPreferences.setConnectionAvailable(false);

        PreferenceScreen screen = getPreferenceScreen();
        PreferenceCategory dnaServerCategory = (PreferenceCategory) screen.findPreference("dna_server_category");

        // removePreference returns false without error if the row was not in the category.
        dnaServerCategory.removePreference(cancelPref);

        // Stops the timer so a late onFinish cannot run this failure path a second time.
        BrowserSettingsFragment.cancelTimer();

        Handler mainHandler = new Handler(Looper.getMainLooper());

        // Toasts and view changes are posted to the main thread because this method is also called
        // from the cancel button's worker thread.
        mainHandler.post(new Runnable() {

            @Override
            public void run() {

                // Re-enables the server and port fields disabled during initialisation, unless
                // their lock flags keep them disabled.
                refreshPreferences();

                // A user cancel takes priority over a timeout for the message shown; each flag is
                // reset once it has been reported. The application's resources are used because
                // the user may have left this screen by now.
                if(CancelInitialisationPreference.userCancelled) {

                    CancelInitialisationPreference.userCancelled = false;
                    Toast.makeText(App.applicationContext, App.applicationContext.getResources().getString(R.string.toast_initialisation_cancelled), Toast.LENGTH_SHORT).show();
                }

                else if(timedOut) {

                    timedOut = false;
                    Toast.makeText(App.applicationContext, App.applicationContext.getResources().getString(R.string.toast_initialisation_timeout_message), Toast.LENGTH_SHORT).show();
                }

                else {

                    Toast.makeText(App.applicationContext, App.applicationContext.getResources().getString(R.string.toast_sever_not_available), Toast.LENGTH_SHORT).show();
                }
            }
        });

        Logger.logDebug(BrowserSettingsFragment.class.getSimpleName(), "onInitialisationFailed: CancelCurrentInitialisation()");
        // Cancels and then deinitialises; the deinitialisation is called directly, so the
        // ignoreDeinit flag checked by deinitialiseAgent is neither consulted nor cleared here.
        MainActivity.CancelCurrentInitialisation();

        Logger.logDebug(BrowserSettingsFragment.class.getSimpleName(), "onInitialisationFailed: DeinitialiseSystemAgent()");
        MainActivity main = new MainActivity();
        main.DeinitialiseSystemAgent();
    }

    /**
     * Starts a 60 second initialisation timeout count down timer.
     */

    void startTimeout() {

        // Runs for 60000 ms with a 1000 ms tick; onTick does nothing, so only onFinish matters,
        // and CountDownTimer delivers it on the thread whose looper created the timer.
        timeoutTimer = new CountDownTimer(60000, 1000) {

            public void onTick(long millisUntilFinished) {

            }

            public void onFinish() {

                // The flags are set before cancelling so the failure path shows the timeout toast,
                // unless a user cancel is also pending, which takes priority.
                timedOut = true;
                SystemAgentController.initInProgress = false;
                initialising = false;

                Logger.logDebug(BrowserSettingsFragment.class.getSimpleName(), "Initialisation timed out");

                //Ignore one deinitialisation so that the initialise that follows can be allowed
                CancelInitialisationPreference.ignoreDeinit = true;

                // Three cases: a running task is cancelled with interruption; no task means the
                // failure is handled directly below; a task that is already cancelled triggers
                // neither branch.
                if (SystemAgentController.initTask != null && !SystemAgentController.initTask.isCancelled()) {

                    SystemAgentController.initTask.cancel(true);
                }

                //No initialisation task exists, so handle the failure directly
                else if (SystemAgentController.initTask == null) {

                    AppPreferences.setServiceRestarting(false);
                    // With timedOut set, this shows the timeout toast and deinitialises the agent.
                    onInitialisationFailed();
                }
            }
        }.start();
    }

    /**
     * On creation of Settings fragment set preference summary to
     * their current values and set listeners for each preference.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.browser_preferences);

        // Kept for getAppVersion; activityRef is the static weak copy.
        activity = this.getActivity();
        activityRef = new WeakReference<Context>(activity);

        // Not added to the screen here; ServerAddressChangeListener adds it when initialisation
        // starts.
        cancelPref = new CancelInitialisationPreference(getActivity(), this);

        serverCategory = (PreferenceCategory) getPreferenceScreen().findPreference("dna_server_category");
        serverCategory.setTitle(getString(R.string.oem_dna) + " " + getString(R.string.server));

        serverPref = (EditTextPreference) getPreferenceScreen().findPreference("dna_server");

        //Retrieve the saved server IP
        serverPref.setSummary(AppPreferences.getServerIp());

        // The listener validates the new address and starts initialisation.
        serverPref.setOnPreferenceChangeListener(new ServerAddressChangeListener(BrowserSettingsFragment.this));

        //Set the default port and summary to the stored port
        portPref = (EditTextPreference) getPreferenceScreen().findPreference("dna_server_port");
        portPref.setDefaultValue(AppPreferences.getDefaultServerPort());
        portPref.setSummary(AppPreferences.getDefaultServerPort());

        portPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                String stringValue = (String) newValue;

                // Returning true lets the preference persist the new value; false keeps the old
                // one, for example for "0" or "70000", after the toast.
                if (isValidPort(stringValue)) {

                    portPref.setSummary(stringValue);

                    AppPreferences.setServerPort(stringValue);

                    return true;
                }

                else {

                    Toast.makeText(App.applicationContext, getResources().getString(R.string.toast_enter_valid_port_number), Toast.LENGTH_LONG).show();

                    return false;
                }
            }

        });

        homePagePref = (EditTextPreference) getPreferenceScreen().findPreference("home_page_name");
        homePagePref.setDefaultValue(AppPreferences.getHomePageName());
        homePagePref.setSummary(AppPreferences.getHomePageName());

        homePagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                // Only the lowercased copy is validated; the value as typed is what is shown and
                // stored.
                String stringValue = ((String) newValue).toLowerCase();

                if(isValidUrl(stringValue)) {

                    homePagePref.setSummary((String) newValue);

                    //Save the new home page
                    AppPreferences.setHomePageName((String)newValue);
                    return true;
                }

                else {

                    Toast.makeText(App.applicationContext, getResources().getString(R.string.toast_enter_valid_url), Toast.LENGTH_LONG).show();

                    return false;
                }
            }
        });


        searchEnginePref = (ListPreference) getPreferenceScreen().findPreference("search_engine_list");
        searchEnginePref.setDefaultValue(getSearchEngineUrl());
        searchEnginePref.setSummary(AppPreferences.getSearchEngineSummary());

        searchEnginePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                String searchUrl = newValue.toString();

                ListPreference listPreference = (ListPreference) preference;
                // The value comes from the list's own entry values, so its index locates the
                // matching display name in the entries array.
                int index = listPreference.findIndexOfValue(searchUrl);
                CharSequence[] entries = listPreference.getEntries();

                searchEnginePref.setSummary(entries[index]);

                //Save search engine name
                AppPreferences.setSearchEngineSummary(entries[index].toString());

                //Get user region code
                String region = getLocale(App.applicationContext).getCountry().toLowerCase();

                if(region.equals("gb")) {

                    region = "uk";
                }

                // The checks run in order and the first match wins; Google, Yahoo and Ask get a
                // regional URL that SearchEngineCheckTask probes and stores later, Bing, AOL and
                // Baidu are stored at once, and a value matching none of these stores nothing.
                if (searchUrl.contains("google")) {

                    searchUrl = "https://www.google.co." + region + "/search?q=";

                    new SearchEngineCheckTask(searchUrl, region, false).execute();
                }

                else if (searchUrl.contains("bing")) {

                    AppPreferences.setSearchEngine("https://www.bing.com/search?q=");
                }

                else if (searchUrl.contains("yahoo")) {

                    searchUrl = "https://" + region + ".search.yahoo.com/search?p=";

                    new SearchEngineCheckTask(searchUrl, region, false).execute();
                }

                else if (searchUrl.contains("ask")) {

                    searchUrl = "https://" + region + ".ask.com/web?q=";

                    new SearchEngineCheckTask(searchUrl, region, false).execute();
                }

                else if (searchUrl.contains("aol")) {

                    AppPreferences.setSearchEngine("https://search.aol.com/aol/search?q=");
                }

                else if (searchUrl.contains("baidu")) {

                    AppPreferences.setSearchEngine("http://www.baidu.com/s?ie=");
                }

               // Always accepts, so the list shows the choice even while a regional URL is still
               // being checked in the background.
               return true;
            }
        });

        findPreference("version_number").setSummary(getAppVersion());

        findPreference("key_pref_legal").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            public boolean onPreferenceClick(Preference preference) {

                showLegalNotice();
                // Returning false leaves the click to the preference's default handling after the
                // dialog opens.
                return false;
            }
        });

        // Applies lock layouts and stored summaries once every static field has been assigned.
        refreshPreferences();
    }

    /**
     * Connect to search engine to check availability.
     * Used for search engines with regional URL's
     */

    class SearchEngineCheckTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Starts as the URL to probe and is overwritten in onPostExecute with the URL to store.
         */
        String url;
        String region;
        /**
         * True only for the follow-up check started when a regional Google URL fails.
         */
        boolean searchingGlobal;

        SearchEngineCheckTask(String url, String region, boolean searchingGlobal) {

            this.url = url;
            this.region = region;
            this.searchingGlobal = searchingGlobal;
        }

        @Override
        protected Boolean doInBackground(Void... params) {


            boolean success = false;

            int responseCode = probeUrlStatus(url);

            // Only HTTP 200 counts; 0 from a failed probe and any other code, such as 404, count
            // as failure.
            if(responseCode == HttpURLConnection.HTTP_OK) {

                success = true;
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {

            if(searchingGlobal) {

                if (success) {

                    url = "https://www.google." + region + "/search?q=";
                } else {

                    url = "https://www.google.com/search?q=";
                }
            }

            else {

                if (url.contains("google")) {

                    if (success) {

                        url = "https://www.google.co." + region + "/search?q=";
                    } else {

                        // On failure a follow-up check starts, and meanwhile the unchanged
                        // regional URL is stored below until that check's result replaces it.
                        new SearchEngineCheckTask(url, region, true).execute();
                    }
                } else if (url.contains("yahoo")) {

                    if (success) {

                        url = "https://" + region + ".search.yahoo.com/search?p=";
                    } else {

                        // Yahoo, like Ask below, falls back to its www address when the regional
                        // one fails.
                        url = "https://www.yahoo.com/search?p=";
                    }
                } else if (url.contains("ask")) {

                    if (success) {

                        url = "https://" + region + ".ask.com/web?q=";
                    } else {

                        url = "https://www.ask.com/web?q=";
                    }
                }
            }

            // onPostExecute runs on the main thread, so the URL is stored there once the probe has
            // finished.
            AppPreferences.setSearchEngine(url);
        }
    }
}
