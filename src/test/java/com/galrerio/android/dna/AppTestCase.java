package com.galrerio.android.dna;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galrerio.android.dna.Chat.ChatDialog;
import com.galrerio.android.dna.WebBrowser.Browser.BrowserSettingsFragment;
import com.galrerio.android.dna.WebBrowser.Browser.WebBrowserFragment;
import com.galrerio.android.dna.WebBrowser.InternetMetering.InternetMeteringManager;
import com.galrerio.android.dna.WebBrowser.database.BrowserDatabaseHelper;
import com.galrerio.android.dna.WebBrowser.tabs.TabManager;

import org.junit.Before;

import dalvik.system.CloseGuard;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import standin.NativeAgentStandIn;

/**
 * Base of the app's tests: the app's process-wide state starts afresh for each test, as it does
 * for each launch of the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Static fields outlive a test within one JVM, so each is reset here before every test. Any
     * new static holding process state must be reset here too.
     */
    @Before
    public void freshProcess() throws Exception {
        NativeAgentStandIn.reset();
        // Work a test leaves running may still use the database it opened, so it stays open; its
        // leak reports are silenced.
        CloseGuard.setEnabled(false);
        // With the instance cleared, the next getInstance builds a helper on this test's
        // application.
        setStatic(BrowserDatabaseHelper.class, "instance", null);
        setStatic(InternetMeteringManager.class, "instance", null);
        setStatic(InternetMeteringManager.class, "tag", "TAG_INITIAL");
        TabManager.getInstance().clearTabs();
        WebBrowserFragment.initialisationRetry = false;
        WebBrowserFragment.homePageRequested = false;
        WebBrowserFragment.redirectPending = false;
        WebBrowserFragment.forwardDisabled = false;
        WebBrowserFragment.loadError = false;
        WebBrowserFragment.contextRef = null;
        BrowserSettingsFragment.activityRef = null;
        BrowserSettingsFragment.initialising = false;
        SystemAgentController.initInProgress = false;
        SystemAgentController.initCompleted = false;
        SystemAgentController.initTask = null;
        ChatDialog.chatLeft = false;
        ChatDialog.currentMember = null;
    }

    /**
     * Reflection reaches private statics. A renamed field fails every test at setup with
     * NoSuchFieldException.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper and lets worker threads go on until the condition holds (at most ten
     * seconds).
     */
    public static void until(Callable<Boolean> condition) throws Exception {
        // Up to 1000 rounds of at least 10 ms each, so about ten seconds at most. Posted
        // main-looper work runs before each check. Example: a condition met on the third check
        // returns after about 20 ms.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        // Fails the test instead of letting it hang.
        throw new AssertionError("condition not reached");
    }
}
