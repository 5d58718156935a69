/*
 * Preference row whose layout holds a button for cancelling an initialisation in progress. A click
 * sets userCancelled, then a worker thread stops the timeout timer and either cancels
 * SystemAgentController's running init task or, when none exists, calls the fragment's
 * onInitialisationFailed directly, and finally sets ignoreDeinit. Both flags are static and read
 * elsewhere: userCancelled makes the failure path show the cancelled toast, and ignoreDeinit makes
 * BrowserSettingsFragment.deinitialiseAgent skip its next call.
 */
package com.galrerio.android.dna.WebBrowser.Browser;

import android.content.Context;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.Button;

import com.galrerio.android.dna.R;
import com.galrerio.android.dna.SystemAgentController;
import com.galrerio.android.dna.util.AppPreferences;

public class CancelInitialisationPreference extends Preference {

    private BrowserSettingsFragment fragment;

    public static  boolean  ignoreDeinit;
    public static  boolean  userCancelled;

    CancelInitialisationPreference(Context context, BrowserSettingsFragment fragment) {

        super(context);

        this.fragment = fragment;

        setLayoutResource(R.layout.preference_initialisation_placeholder);
    }

    @Override
    protected void onBindView(View view) {

        super.onBindView(view);

        if(view != null) {

            Button button = view.findViewById(R.id.cancelInitialisation);

            if(button != null) {

                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Set on the main thread before the worker starts, so any failure path the
                        // cancel triggers already sees it.
                        userCancelled = true;

                        Thread cancelInitialisation = new Thread(new Runnable() {

                            @Override
                            public void run() {

                                // Needed because myLooper is used below to quit; without a Looper
                                // it would return null.
                                if(Looper.myLooper() == null) {

                                    Looper.prepare();
                                }

                                BrowserSettingsFragment.cancelTimer();

                                // A task that exists but is already cancelled triggers neither
                                // branch.
                                if (SystemAgentController.initTask != null && !SystemAgentController.initTask.isCancelled()) {

                                    SystemAgentController.initTask.cancel(true);
                                }

                                //No initialisation task exists, so handle the failure directly
                                else if (SystemAgentController.initTask == null) {

                                    AppPreferences.setServiceRestarting(false);
                                    fragment.onInitialisationFailed();
                                }

                                //Ignore one deinitialisation so that the initialise that follows can be allowed
                                ignoreDeinit = true;

                                // Runs any Handler work already posted to this thread, then
                                // quits the Looper so that the thread ends.
                                Looper.myLooper().quitSafely();
                                Looper.loop();
                            }
                        });

                        cancelInitialisation.start();
                    }
                });
            }
        }
    }
}
