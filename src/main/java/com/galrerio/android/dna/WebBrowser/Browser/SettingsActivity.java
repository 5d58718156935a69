package com.galrerio.android.dna.WebBrowser.Browser;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.galrerio.android.dna.util.AppPreferences;

/**
 * Hosts the browser settings in the platform fragment manager, under the tag by which
 * SystemAgentController and RestrictionsHelper find them.
 */
public class SettingsActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation: after a recreation the fragment manager restores the fragment
        // itself, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new BrowserSettingsFragment(), BrowserConstants.tagPreference)
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set in onResume and cleared in onStop, so a page that is partly covered still counts as
        // visible.
        AppPreferences.setSettingsPageVisible(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppPreferences.setSettingsPageVisible(false);
    }
}
