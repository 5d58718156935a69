package com.galrerio.android.dna.WebBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;

import com.galrerio.android.dna.AppTestCase;
import com.galrerio.android.dna.R;
import com.galrerio.android.dna.SystemAgentController;
import com.galrerio.android.dna.WebBrowser.Browser.BrowserConstants;
import com.galrerio.android.dna.WebBrowser.Browser.BrowserSettingsFragment;
import com.galrerio.android.dna.WebBrowser.Browser.SettingsActivity;
import com.galrerio.android.dna.WebBrowser.database.BrowserDatabaseHelper;
import com.galrerio.android.dna.util.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.NativeAgentStandIn;

public class SettingsTest extends AppTestCase {

    private ActivityController<SettingsActivity> screen;
    private BrowserSettingsFragment settings;

    @Before
    public void openSettings() {
        // The settings fragment is a platform fragment, so it is found through getFragmentManager,
        // not the support manager.
        screen = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = screen.get();
        settings = (BrowserSettingsFragment) activity.getFragmentManager().findFragmentByTag(BrowserConstants.tagPreference);
    }

    /**
     * Calls the change listener directly; the result tells whether the value is kept.
     */
    private static boolean change(Preference preference, String value) {
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    /**
     * Joins the first column of every row with commas in query order, e.g. "17,23".
     */
    private static String column(String query) {
        Cursor cursor = BrowserDatabaseHelper.getInstance().getReadableDatabase().rawQuery(query, null);
        StringBuilder values = new StringBuilder();
        while (cursor.moveToNext()) {
            values.append(values.length() > 0 ? "," : "").append(cursor.getString(0));
        }
        cursor.close();
        return values.toString();
    }

    @Test
    public void enteringTheServerAddressInitialisesTheAgentAndSavesItsSettings() throws Exception {
        assertTrue(AppPreferences.isSettingsPageVisible());
        // A valid address starts initialisation at once, before any looper work runs.
        assertTrue(change(BrowserSettingsFragment.serverPref, "dna.school.example"));
        assertTrue(BrowserSettingsFragment.initialising);

        // Runs the main looper's posted work for two seconds of clock time, then waits for the
        // background initialisation to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        until(() -> SystemAgentController.initCompleted && !BrowserSettingsFragment.initialising);

        // The agent receives the entered address with a port appended, while the stored address
        // keeps only the host.
        assertEquals("dna.school.example:6000", NativeAgentStandIn.serverAddress());
        assertEquals(1, NativeAgentStandIn.calls("SendHardwareInventoryToServer").size());
        assertEquals("17,23", column("SELECT id FROM contacts"));
        assertEquals("Ms Patel,Mr Jones", column("SELECT name FROM contacts"));
        assertEquals("Childline", column("SELECT name FROM esafeySupportLinks"));
        assertEquals("Tell a member of staff you trust what worried you online.", column("SELECT reportConcernInfo FROM agentSettings"));
        assertTrue(AppPreferences.isConcernReportEnabled());
        assertEquals("https://school.example/blocked", AppPreferences.getRedirectionUrl());
        assertEquals("dna.school.example", AppPreferences.getStoredServerIp());

        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(1988);
        assertEquals("Connected to DNA Server", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_system_initialised), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aServerOutOfReachIsReportedAlsoAfterTheUserLeftTheSettings() throws Exception {
        assertTrue(change(BrowserSettingsFragment.serverPref, "dna.school.example"));
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so initialisation cannot reach the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The failure reaches the settings screen, which the user leaves before its message shows.
        for (int i = 0; i < 1000 && NativeAgentStandIn.calls("CancelCurrentInitialisation").size() < 2; i++) {
            Thread.sleep(10);
        }
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        // The failure toast still shows and both flags clear after the settings screen is
        // destroyed.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_sever_not_available), ShadowToast.getTextOfLatestToast());
        assertFalse(SystemAgentController.initInProgress || BrowserSettingsFragment.initialising);
    }

    @Test
    public void enteredValuesAreCheckedBeforeTheyAreKept() {
        // An address with a space and "!" is rejected with a toast and starts no initialisation.
        assertFalse(change(BrowserSettingsFragment.serverPref, "dna school!"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_ip_not_recognised_error), ShadowToast.getTextOfLatestToast());
        assertFalse(BrowserSettingsFragment.initialising);

        Preference port = settings.findPreference("dna_server_port");
        // The port must be all digits and not empty.
        assertFalse(change(port, "60a0"));
        assertFalse(change(port, ""));
        assertTrue(change(port, "6100"));
        assertEquals("6100", AppPreferences.getDefaultServerPort());

        Preference homePage = settings.findPreference("home_page_name");
        // A bare word is refused as a home page, while a full URL with its scheme is kept.
        assertFalse(change(homePage, "bbc"));
        assertTrue(change(homePage, "https://www.bbc.co.uk"));
        assertEquals("https://www.bbc.co.uk", AppPreferences.getHomePageName());

        // The engine key sets both the search URL prefix and the summary shown.
        assertTrue(change(settings.findPreference("search_engine_list"), "bing"));
        assertEquals("https://www.bing.com/search?q=", AppPreferences.getSearchEngine());
        assertEquals("Bing", AppPreferences.getSearchEngineSummary());
    }

    @Test
    public void anInitialisationCanBeCancelledWithTheButtonShownMeanwhile() throws Exception {
        change(BrowserSettingsFragment.serverPref, "dna.school.example");
        shadowOf(Looper.getMainLooper()).idle();
        // The cancel button sits inside one of the preference rows, so the list must be laid out
        // before its children can be searched.
        ListView list = (ListView) settings.getView().findViewById(android.R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        View cancel = null;
        for (int i = 0; i < list.getChildCount() && cancel == null; i++) {
            cancel = list.getChildAt(i).findViewById(R.id.cancelInitialisation);
        }
        cancel.performClick();
        until(() -> RuntimeEnvironment.getApplication().getString(R.string.toast_initialisation_cancelled).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(BrowserSettingsFragment.initialising);
        assertEquals(2, NativeAgentStandIn.calls("CancelCurrentInitialisation").size());
    }

    @Test
    public void theSettingsShowTheVersionTheLegalNoticeAndThePadlocksOfManagedValues() {
        assertEquals("1.0", settings.findPreference("version_number").getSummary().toString());
        settings.findPreference("key_pref_legal").performClick(settings.getPreferenceScreen());
        String notice = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(notice, notice.contains("Copyright © 2018 Galrerio Ltd. All rights reserved."));

        assertEquals(R.layout.preference_items_layout, BrowserSettingsFragment.serverPref.getLayoutResource());
        AppPreferences.setLockIconShown(true);
        // Refreshing swaps the server row to the padlock layout and disables it, while the port
        // stays editable.
        BrowserSettingsFragment.refreshPreferences();
        assertEquals(R.layout.mdm_show_padlock_preference_layout, BrowserSettingsFragment.serverPref.getLayoutResource());
        assertFalse(BrowserSettingsFragment.serverPref.isEnabled());
        assertTrue(settings.findPreference("dna_server_port").isEnabled());
    }
}
