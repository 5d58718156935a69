package com.galrerio.android.dna.WebBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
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
import com.galrerio.android.dna.util.ConcernReporter;
import com.galrerio.android.dna.util.SettingsManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;

import standin.NativeAgentStandIn;

public class ReportConcernTest extends AppTestCase {

    private PageContainer browser;

    @Before
    public void openBrowserWithTheSchoolsSettings() throws Exception {
        new SettingsManager().updateSystemSettings(null);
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

    /**
     * Idles first, so a dialog shown by the previous click has been attached before it is looked
     * up.
     */
    private View dialog(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        return fragment(tag).getView();
    }

    /**
     * The school's two contacts stored 64 times over, so that the grid scrolls.
     */
    private static void storeManyContacts() {
        // Six doublings of the two rows give 2 × 2^6 = 128 rows, the count
        // pickContactAfterScrolling waits for.
        for (int i = 0; i < 6; i++) {
            BrowserDatabaseHelper.getInstance().getWritableDatabase().execSQL("INSERT INTO contacts SELECT * FROM contacts");
        }
    }

    private static void layOut(GridView contacts) {
        contacts.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        contacts.layout(0, 0, 720, 400);
    }

    /**
     * Cells without a colour background count as 0, i.e. unselected.
     */
    private static int background(View cell) {
        return cell.getBackground() instanceof ColorDrawable ? ((ColorDrawable) cell.getBackground()).getColor() : 0;
    }

    /**
     * Picks a contact far down the grid, another after scrolling up a row, and then, at the top,
     * Ms Patel in a cell that does not still show an earlier pick (a reused cell may).
     */
    private static void pickContactAfterScrolling(View dialog) throws Exception {
        GridView contacts = dialog.findViewById(R.id.usersGridView);
        int selected = dialog.getContext().getColor(R.color.userSelectedColour);
        until(() -> contacts.getAdapter() != null && contacts.getAdapter().getCount() == 128);
        layOut(contacts);
        // Visible positions only change after a new layout, hence layOut after each setSelection.
        contacts.setSelection(120);
        layOut(contacts);
        int first = contacts.getFirstVisiblePosition();
        contacts.performItemClick(contacts.getChildAt(0), first, 0);

        // Scrolls up exactly one row of the grid.
        contacts.setSelection(first - contacts.getNumColumns());
        layOut(contacts);
        contacts.performItemClick(contacts.getChildAt(0), contacts.getFirstVisiblePosition(), 0);
        // The cell of the first pick, still on screen, has gone white, so picking another contact
        // clears the earlier one.
        assertEquals(dialog.getContext().getColor(R.color.white), background(contacts.getChildAt(first - contacts.getFirstVisiblePosition())));

        contacts.setSelection(0);
        layOut(contacts);
        int position = 2;
        // Steps of two stay on the same one of the two contacts that repeat in turn, skipping
        // cells a reused view still colours as selected.
        while (background(contacts.getChildAt(position)) == selected) {
            position += 2;
        }
        contacts.performItemClick(contacts.getChildAt(position), position, 0);
        assertEquals(selected, background(contacts.getChildAt(position)));
    }

    private static String sentReport() throws Exception {
        until(() -> NativeAgentStandIn.calls("SendReportAConcernToServer").size() == 1);
        return NativeAgentStandIn.calls("SendReportAConcernToServer").get(0).args.get(0);
    }

    @Test
    @Config(qualifiers = "large")
    public void onALargeScreenTheConcernIsSentToTheChosenContact() throws Exception {
        View report = dialog(BrowserConstants.tagReportConcern);
        Button send = report.findViewById(R.id.reportConcernBtn);
        until(() -> ((GridView) report.findViewById(R.id.usersGridView)).getAdapter() != null);
        storeManyContacts();
        ConcernReporter.loadContacts(report);
        pickContactAfterScrolling(report);
        // Send stays disabled until a concern is typed.
        assertFalse(send.isEnabled());

        ((EditText) report.findViewById(R.id.yourConcernEdt)).setText("Someone sent me <nasty> messages");
        assertTrue(send.isEnabled());
        report.findViewById(R.id.desktopBtn).performClick();

        // A picked document that can no longer be read is sent as no document.
        Uri document = Uri.parse("content://com.android.providers.downloads.documents/document/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(document, () -> new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("The document is no longer there");
            }
        });
        // Delivers the document picker's result directly; the box is ticked even though the
        // document cannot be read.
        fragment(BrowserConstants.tagReportConcern).onActivityResult(23452, Activity.RESULT_OK, new Intent().setData(document));
        assertTrue(((CheckBox) report.findViewById(R.id.attachDocCheckBox)).isChecked());
        send.performClick();

        String xml = sentReport();
        assertTrue(xml, xml.contains("<console_user_id>17</console_user_id>"));
        // The typed "<" and ">" must reach the XML escaped.
        assertTrue(xml, xml.contains("<typed_message>Someone sent me &lt;nasty&gt; messages</typed_message>"));
        assertEquals("Your concern was sent to Ms Patel", ShadowToast.getTextOfLatestToast());
        assertTrue(Integer.parseInt(NativeAgentStandIn.calls("SendReportAConcernToServer").get(0).args.get(1)) > 0);
        assertEquals("0", NativeAgentStandIn.calls("SendReportAConcernToServer").get(0).args.get(5));
    }

    @Test
    @Config(qualifiers = "large")
    public void aSafeguardingResourceOpensInATab() throws Exception {
        dialog(BrowserConstants.tagReportConcern).findViewById(R.id.resourcesLinkTxtView).performClick();
        // Each resource link opens in a new tab carrying its URL as the "url" argument.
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
        // Stored before the dialog opens, so the recipients step loads all 128 rows.
        storeManyContacts();
        View details = dialog(BrowserConstants.tagRcDetails);
        ((EditText) details.findViewById(R.id.detailsEditText)).setText("   ");
        details.findViewById(R.id.nextBtn).performClick();
        assertEquals("Please describe your concern.", ShadowToast.getTextOfLatestToast());
        assertEquals(null, fragment(BrowserConstants.tagRcName));
        ((EditText) details.findViewById(R.id.detailsEditText)).setText("A stranger asked where I live");
        details.findViewById(R.id.nextBtn).performClick();

        View aboutYou = dialog(BrowserConstants.tagRcName);
        ((EditText) aboutYou.findViewById(R.id.titleEditText)).setText("Sam");
        aboutYou.findViewById(R.id.nextBtn).performClick();

        dialog(BrowserConstants.tagRcAttachments).findViewById(R.id.nextBtn).performClick();

        View contacts = dialog(BrowserConstants.tagRcRecipients);
        pickContactAfterScrolling(contacts);
        contacts.findViewById(R.id.submitBtn).performClick();

        String xml = sentReport();
        assertTrue(xml, xml.contains("<typed_message>A stranger asked where I live</typed_message>"));
        assertTrue(xml, xml.contains("<typed_name>Sam</typed_name>"));
        assertTrue(xml, xml.contains("<console_user_id>17</console_user_id>"));
    }
}
