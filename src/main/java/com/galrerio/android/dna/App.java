/*
 * Publishes the application context through a static field as the process starts, and installs a
 * CrashHandler as the default handler for uncaught exceptions.
 */
package com.galrerio.android.dna;

import android.app.Application;
import android.content.Context;

import com.galrerio.android.dna.WebBrowser.Browser.CrashHandler;

public class App extends Application {

    public static Context applicationContext = null;

    @Override
    public void onCreate() {
        super.onCreate();
        applicationContext = getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(applicationContext));
    }
}
