package com.galrerio.android.dna.WebBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.galrerio.android.dna.AppTestCase;
import com.galrerio.android.dna.R;
import com.galrerio.android.dna.WebBrowser.Browser.BrowserConstants;
import com.galrerio.android.dna.WebBrowser.database.BrowserDatabaseHelper;
import com.galrerio.android.dna.WebBrowser.tabs.TabManager;
import com.galrerio.android.dna.WebBrowser.tabs.TabsFragment;
import com.galrerio.android.dna.util.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.NativeAgentStandIn;

public class ReportConcernTest extends AppTestCase {

    private PageContainer browser;

    @Before
    public void openBrowserWithTheSchoolsSettings() throws Exception {
        new SettingsManager().updateSystemSettings2(null);
        until(() -> {
            Cursor cursor = BrowserDatabaseHelper.getInstance().getReadableDatabase().rawQuery("SELECT * FROM esafeySupportLinks", null);
            boolean saved = cursor.getCount() == 1;
            cursor.close();
            return saved;
        });
        browser = Robolectric.buildActivity(PageContainer.class).setup().get();
        Toolbar toolbar = (Toolbar) fragment(TabsFragment.currentTag).getView().findViewById(R.id.browserToolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_report_concern, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment fragment(String tag) {
        return browser.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private View dialog(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return fragment(tag).getView();
    }

    private static void pickFirstContact(View dialog) throws Exception {
        GridView contacts = (GridView) dialog.findViewById(R.id.usersGridView);
        until(() -> contacts.getAdapter() != null);
        contacts.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        contacts.layout(0, 0, 720, 400);
        contacts.performItemClick(contacts.getChildAt(0), 0, 0);
    }

    private static String sentReport() throws Exception {
        until(() -> NativeAgentStandIn.calls("SendReportAConcernToServer").size() == 1);
        return NativeAgentStandIn.calls("SendReportAConcernToServer").get(0).args.get(0);
    }

    @Test
    @Config(qualifiers = "large")
    public void onALargeScreenTheConcernIsSentToTheChosenContact() throws Exception {
        View report = dialog(BrowserConstants.tagReportConcern);
        Button send = (Button) report.findViewById(R.id.reportConcernBtn);
        pickFirstContact(report);
        assertFalse(send.isEnabled());

        ((EditText) report.findViewById(R.id.yourConcernEdt)).setText("Someone sent me <nasty> messages");
        assertTrue(send.isEnabled());
        report.findViewById(R.id.desktopBtn).performClick();
        send.performClick();

        String xml = sentReport();
        assertTrue(xml, xml.contains("<console_user_id>17</console_user_id>"));
        assertTrue(xml, xml.contains("<typed_message>Someone sent me &lt;nasty&gt; messages</typed_message>"));
        assertEquals("Your concern was sent to Ms Patel", ShadowToast.getTextOfLatestToast());
        assertTrue(Integer.parseInt(NativeAgentStandIn.calls("SendReportAConcernToServer").get(0).args.get(1)) > 0);
    }

    @Test
    @Config(qualifiers = "large")
    public void aSafeguardingResourceOpensInATab() throws Exception {
        dialog(BrowserConstants.tagReportConcern).findViewById(R.id.resourcesLinkTxtView).performClick();
        ListView links = (ListView) dialog(BrowserConstants.tabsSafeguarding).findViewById(R.id.sg_resources_list);
        until(() -> links.getAdapter() != null);
        links.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        links.layout(0, 0, 720, 400);
        links.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, TabManager.getInstance().getTabs().size());
        assertEquals("https://www.childline.org.uk", fragment(TabsFragment.currentTag).getArguments().getString("url"));
    }

    @Test
    public void onASmallScreenTheConcernIsSentStepByStep() throws Exception {
        View details = dialog(BrowserConstants.tagRcDetails);
        details.findViewById(R.id.nextBtn).performClick();
        assertEquals("Please describe your concern.", ShadowToast.getTextOfLatestToast());
        ((EditText) details.findViewById(R.id.detailsEditText)).setText("A stranger asked where I live");
        details.findViewById(R.id.nextBtn).performClick();

        View aboutYou = dialog(BrowserConstants.tagRcName);
        ((EditText) aboutYou.findViewById(R.id.titleEditText)).setText("Sam");
        aboutYou.findViewById(R.id.nextBtn).performClick();

        dialog(BrowserConstants.tagRcAttachments).findViewById(R.id.nextBtn).performClick();

        View contacts = dialog(BrowserConstants.tagRcRecipients);
        pickFirstContact(contacts);
        contacts.findViewById(R.id.submitBtn).performClick();

        String xml = sentReport();
        assertTrue(xml, xml.contains("<typed_message>A stranger asked where I live</typed_message>"));
        assertTrue(xml, xml.contains("<typed_name>Sam</typed_name>"));
        assertTrue(xml, xml.contains("<console_user_id>17</console_user_id>"));
    }
}
