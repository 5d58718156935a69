/*
 * Uncaught-exception handler that logs the stack trace, marks the permission request as ignored,
 * clears the init-completed and connection flags, cancels notifications and deinitialises the
 * agent. It then schedules a restart of the web browser service through the AlarmManager taken
 * from the given Context, and ends the process with status 1.
 */
package com.galrerio.android.dna.WebBrowser.Browser;

import android.app.AlarmManager;
import android.content.Context;

import com.galrerio.android.dna.SystemAgentController;
import com.galrerio.android.dna.util.AppPreferences;
import com.galrerio.android.dna.util.Logger;
import com.galrerio.android.dna.util.ServiceUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements java.lang.Thread.UncaughtExceptionHandler {

    private Context appContext;

    public CrashHandler(Context context) {

        appContext = context;
    }

    private String stackTraceOf(Throwable e) {

        // The trace is printed into an in-memory writer so it can be appended to the log message.
        StringWriter stringWriter = new StringWriter();
        PrintWriter  printWriter  = new PrintWriter(stringWriter);

        e.printStackTrace(printWriter);

        return stringWriter.toString();
    }

    private void reportAndRestart(Throwable e) {

        Logger.logDebug(CrashHandler.class.getSimpleName(), "handleUncaughtException() \n" + stackTraceOf(e));

        AppPreferences.setPermissionRequestIgnored(true);
        SystemAgentController.initCompleted = false;
        AppPreferences.setConnectionAvailable(false);

        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);

        ServiceUtils.cancelNotifications();

        ServiceUtils.deinitialiseAgent();
        ServiceUtils.restartWebBrowserService(alarmManager);

        //Application must be exited after exception has been handled
        System.exit(1);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {

        reportAndRestart(throwable);
    }
}
