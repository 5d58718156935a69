/*
 * Validates a new server address and, when accepted, restarts initialisation against it. A network
 * must be connected and the entry must match Android's IP address pattern or
 * BrowserSettingsFragment's hostname pattern; otherwise a toast explains why and false is
 * returned, so the preference keeps its old value. On acceptance it cancels the current
 * initialisation, marks the connection broken and unavailable, stores and shows the address, adds
 * the cancel row, starts the 60 second timeout and sets initialising. After 2 seconds it starts
 * the initialisation thread through DelayedThreadStarter, with the server and port fields disabled
 * meanwhile.
 */
package com.galrerio.android.dna.WebBrowser.Browser;

import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.util.Patterns;
import android.widget.Toast;

import com.galrerio.android.dna.App;
import com.galrerio.android.dna.MainActivity;
import com.galrerio.android.dna.R;
import com.galrerio.android.dna.SystemAgentController;
import com.galrerio.android.dna.util.AppPreferences;
import com.galrerio.android.dna.util.Logger;
import com.galrerio.android.dna.util.NetworkUtils;
import com.galrerio.android.dna.util.ServiceUtils;
import com.galrerio.android.dna.util.SettingsDb;

/**
 * Starts initialisation in separate thread.
 */
class ServerAddressChangeListener implements Preference.OnPreferenceChangeListener {

    ServerAddressChangeListener(BrowserSettingsFragment fragmentIn) {

        this.fragment = fragmentIn;
    }

    final BrowserSettingsFragment fragment;

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {

        if(NetworkUtils.isNetworkConnected()) {

            //Only attempt to establish connection if the entry is a valid or IP address or Hostname
            if(Patterns.IP_ADDRESS.matcher((String) value).matches() || BrowserSettingsFragment.hostnamePattern.matcher((String) value).matches()) {

                Logger.logDebug(BrowserSettingsFragment.class.getSimpleName(), "onPreferenceChange: CancelCurrentInitialisation()");

                MainActivity.CancelCurrentInitialisation();

                // These stay set until onSettingsSaved reverses them on success.
                AppPreferences.setConnectionBroken(true);
                AppPreferences.setConnectionAvailable(false);
                SettingsDb.updateInitialisationStatus("0");

                AppPreferences.setStatus("0");
                ServiceUtils.showServiceNotification(false, false, null);

                SystemAgentController.initCompleted = false;
                BrowserSettingsFragment.serverPref.setSummary((String)value);
                AppPreferences.setServerIp((String)value);

                PreferenceScreen screen = fragment.getPreferenceScreen();
                PreferenceCategory dnaServerCategory = (PreferenceCategory) screen.findPreference("dna_server_category");

                dnaServerCategory.addPreference(fragment.cancelPref);

                // The 60 second timeout starts now, so it also covers the 2 second delay before
                // the thread starts.
                fragment.startTimeout();

                BrowserSettingsFragment.initialising = true;

                //Start the initialisation in a new thread after a 2 second delay
                Handler handler = new Handler();
                // The Handler belongs to the calling thread's Looper, so DelayedThreadStarter runs
                // there and only spawns the worker thread.
                handler.postDelayed(new DelayedThreadStarter(ServerAddressChangeListener.this, value), 2000);

                //Disable server and port fields whilst initialising
                BrowserSettingsFragment.serverPref.setEnabled(false);
                // refreshPreferences re-enables both fields after success or failure unless they
                // are locked.
                BrowserSettingsFragment.portPref.setEnabled(false);

                return true;
            }

            else {

                Toast.makeText(App.applicationContext, fragment.getResources().getString(R.string.toast_ip_not_recognised_error), Toast.LENGTH_LONG).show();

                return false;
            }
        }

        else {

            Toast.makeText(App.applicationContext, fragment.getResources().getString(R.string.toast_ensure_wifi_turned_on), Toast.LENGTH_LONG).show();

            return false;
        }
    }
}
