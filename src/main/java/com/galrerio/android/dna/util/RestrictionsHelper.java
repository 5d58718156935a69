/*
 * Applies managed app restrictions read from RestrictionsManager to local preferences. An empty
 * restriction bundle clears the three lock flags in AppPreferences. Otherwise the default URL is
 * applied, and the server address and port are written only when they differ from the stored
 * values, after which DNAWebBrowserService is restarted. The home page name goes to the default
 * shared preferences, while the server IP and port go to the initialisation preferences file,
 * which hasConnectionChanged also reads. The open settings screen is refreshed at the end when one
 * is found.
 */
package com.galrerio.android.dna.util;

import android.app.FragmentManager;
import android.content.Context;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.FragmentActivity;

import com.galrerio.android.dna.App;
import com.galrerio.android.dna.DNAService.DNAWebBrowserService;
import com.galrerio.android.dna.R;
import com.galrerio.android.dna.SystemAgentController;
import com.galrerio.android.dna.WebBrowser.Browser.BrowserConstants;
import com.galrerio.android.dna.WebBrowser.Browser.BrowserSettingsFragment;

import java.util.List;

public class RestrictionsHelper {

    /**
     * Writes to the default shared preferences, unlike the server values, which go to the
     * initialisation file.
     */
    private static void saveHomePageName(String name) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("home_page_name", name);
        editor.commit();
    }

    private static void saveServerIp(String ip) {
        SharedPreferences sharedPreferences = App.applicationContext.getSharedPreferences(App.applicationContext.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("dnaServerIP", ip);
        editor.commit();
    }

    private static void saveServerPort(String port) {
        Context context = App.applicationContext;
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("dnaServerPortNumber", port);
        editor.commit();
    }

    /**
     * Only the three lock flags are reset. Saved home page, IP and port values are left in place.
     */
    private static void clearRestrictions() {
        AppPreferences.setLockIconShown(false);
        AppPreferences.setPortNumberDisabled(false);
        AppPreferences.setHomePageDisabled(false);
    }

    /**
     * Does work only when the settings activity is still held by
     * BrowserSettingsFragment.activityRef and the platform FragmentManager has a fragment tagged
     * BrowserConstants.tagPreference. The refresh itself is a static call. The logDebug calls here
     * produce no output.
     */
    public static void refreshPreferenceScreen() {
        if (BrowserSettingsFragment.activityRef != null && BrowserSettingsFragment.activityRef.get() != null) {
            Logger.logDebug(SystemAgentController.class.getSimpleName(), "DNAPreferenceFragment.contextWeakReference NOT null");

            Logger.logDebug(SystemAgentController.class.getSimpleName(), "User initialised");
            FragmentActivity activity = (FragmentActivity) BrowserSettingsFragment.activityRef.get();
            FragmentManager fragmentManager = activity.getFragmentManager();
            BrowserSettingsFragment fragmentByTag = (BrowserSettingsFragment) fragmentManager.findFragmentByTag(BrowserConstants.tagPreference);
            if (fragmentByTag != null) {
                Logger.logInfo("PrefSc update");
                BrowserSettingsFragment.refreshPreferences();
            }
        }
    }

    /**
     * Compares the bundle with the stored values before anything is saved. A missing stored port
     * defaults to "6000", so a bundle port of "6000" on a fresh install counts as unchanged. A
     * missing stored IP makes any bundle that contains the address key count as changed, even if
     * its value is null.
     */
    private static boolean hasConnectionChanged(Bundle bundle) {

        SharedPreferences prefs = App.applicationContext.getSharedPreferences(
                App.applicationContext.getString(R.string.shared_prefs_initialisation), Context.MODE_PRIVATE);

        if (bundle.containsKey("com.nsl.dna.server.port")) {
            String newServerPort = bundle.getString("com.nsl.dna.server.port");
            String oldServerPort = prefs.getString("dnaServerPortNumber", "6000");
            if (newServerPort != null && !newServerPort.equals(oldServerPort)) {
                return true;
            }
        }

        if (bundle.containsKey("com.nsl.dna.server.address")) {
            String oldServerIP = prefs.getString("dnaServerIP", null);
            String newServerIP = bundle.getString("com.nsl.dna.server.address");
            if (oldServerIP == null || (newServerIP != null && !newServerIP.equals(oldServerIP))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Calls must happen in order: hasConnectionChanged reads the old values before
     * applyServerRestrictions overwrites them. If the order is reversed, a change is never
     * detected and the service is never restarted.
     */
    public static void applyAppRestrictions() {
        Logger.logInfo("retrieve arstns");

        RestrictionsManager rManager = (RestrictionsManager) App.applicationContext.getSystemService(Context.RESTRICTIONS_SERVICE);
        if (rManager == null) {
            return;
        }

        Bundle newBundle = rManager.getApplicationRestrictions();
        if (newBundle == null || newBundle.isEmpty()) {
            Logger.logInfo("restrictions empty");
            clearRestrictions();
        } else {

            // Only keys declared in the manifest's restriction entries are applied. A null list
            // returns early and skips the preference screen refresh.
            List<RestrictionEntry> entries = rManager.getManifestRestrictions(App.applicationContext.getPackageName());
            if (entries == null) {
                return;
            }
            applyRestrictionEntries(newBundle, entries);

            // When the server settings are unchanged, the port and lock-icon flags keep whatever
            // values they had before.
            if (hasConnectionChanged(newBundle)) {
                //Set values we have in bundle.
                Logger.logInfo("should restart");
                applyServerRestrictions(newBundle, entries);
                DNAWebBrowserService.restartService();
            }
        }

        refreshPreferenceScreen();
    }

    /**
     * The home-page flag is cleared first, so it ends up true only if the bundle still contains
     * the default URL key in this round.
     */
    private static void applyRestrictionEntries(Bundle newBundle, List<RestrictionEntry> restrictionEntries) {
        AppPreferences.setHomePageDisabled(false);

        for (RestrictionEntry prop : restrictionEntries) {
            switch (prop.getKey()) {
                case "com.nsl.browser.defaulturl":
                    applyDefaultUrl(newBundle);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Both server flags are cleared first, and each is set again only when its key is in the
     * manifest entries and in the bundle.
     */
    private static void applyServerRestrictions(Bundle newBundle, List<RestrictionEntry> restrictionEntries) {
        AppPreferences.setPortNumberDisabled(false);
        AppPreferences.setLockIconShown(false);
        for (RestrictionEntry prop : restrictionEntries) {
            switch (prop.getKey()) {
                case "com.nsl.dna.server.address":
                    applyServerAddress(newBundle);
                    break;
                case "com.nsl.dna.server.port":
                    applyServerPort(newBundle);
                    break;
                default:
                    break;
            }
        }
    }

    private static void applyServerPort(Bundle newBundle) {
        if (newBundle.containsKey("com.nsl.dna.server.port")) {
            Logger.logInfo("PN");
            AppPreferences.setPortNumberDisabled(true);
            saveServerPort(newBundle.getString("com.nsl.dna.server.port"));
        }
    }

    private static void applyServerAddress(Bundle newBundle) {
        if (newBundle.containsKey("com.nsl.dna.server.address")) {
            Logger.logInfo("IP");
            AppPreferences.setLockIconShown(true);
            saveServerIp(newBundle.getString("com.nsl.dna.server.address"));
        }
    }

    private static void applyDefaultUrl(Bundle newBundle) {
        if (newBundle.containsKey("com.nsl.browser.defaulturl")) {
            Logger.logInfo("URL");
            AppPreferences.setHomePageDisabled(true);
            saveHomePageName(newBundle.getString("com.nsl.browser.defaulturl"));
        }
    }
}
