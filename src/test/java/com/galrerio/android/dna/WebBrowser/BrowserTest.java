package com.galrerio.android.dna.WebBrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galrerio.android.dna.AppTestCase;
import com.galrerio.android.dna.DNAService.DNAWebBrowserService;
import com.galrerio.android.dna.MainActivity;
import com.galrerio.android.dna.R;
import com.galrerio.android.dna.WebBrowser.Browser.BrowserConstants;
import com.galrerio.android.dna.WebBrowser.Browser.CertificateErrorDialog;
import com.galrerio.android.dna.WebBrowser.Browser.SettingsActivity;
import com.galrerio.android.dna.WebBrowser.Browser.WebBrowserFragment;
import com.galrerio.android.dna.WebBrowser.InternetMetering.InternetMeteringUpdateReceiver;
import com.galrerio.android.dna.WebBrowser.database.BrowserDatabaseHelper;
import com.galrerio.android.dna.WebBrowser.tabs.TabItem;
import com.galrerio.android.dna.WebBrowser.tabs.TabManager;
import com.galrerio.android.dna.WebBrowser.tabs.TabsFragment;
import com.galrerio.android.dna.util.AppPreferences;
import com.galrerio.android.dna.util.BookmarkUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.NativeAgentStandIn;

/**
 * Drives the browser activity on Robolectric's paused main looper, so a step that posts UI work
 * idles the looper before asserting.
 */
public class BrowserTest extends AppTestCase {

    private PageContainer browser;

    @Before
    public void openBrowser() {
        // setup() creates, starts and resumes the activity, and idling lets the first tab's
        // fragment be attached so tab() can find it.
        ActivityController<PageContainer> controller = Robolectric.buildActivity(PageContainer.class).setup();
        browser = controller.get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private Fragment fragment(String tag) {
        return browser.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * Follows the static current tag, so this is whichever tab was shown last, not always the
     * first.
     */
    private WebBrowserFragment tab() {
        return (WebBrowserFragment) fragment(TabsFragment.currentTag);
    }

    private WebView webView() {
        return (WebView) tab().getView().findViewById(R.id.webView);
    }

    /**
     * performIdentifierAction returns false for an id that is not in the toolbar's menu, so the
     * assert catches a missing item; idling then runs any fragment change it posted.
     */
    private void menu(int item) {
        Toolbar toolbar = (Toolbar) tab().getView().findViewById(R.id.browserToolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(item, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The shadow WebView does not call its client on its own, so onPageFinished is invoked by hand
     * to stand for a completed load.
     */
    private void finishLoading(String url) {
        WebView webView = webView();
        webView.loadUrl(url);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    /**
     * The argument is pasted into the SQL, so callers may pass a WHERE clause with the table name,
     * e.g. "sessions WHERE stop = ''".
     */
    private static int rows(String table) {
        Cursor cursor = BrowserDatabaseHelper.getInstance().getReadableDatabase().rawQuery("SELECT * FROM " + table, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void opensTheHomePageAndLoadsWhatIsTypedInTheAddressBar() {
        assertEquals(AppPreferences.getHomePageName(), shadowOf(webView()).getLastLoadedUrl());

        EditText address = (EditText) tab().getView().findViewById(R.id.addressBar);
        // Text that is not an address is sent to the search engine with spaces as "+", while a
        // full URL below is loaded unchanged.
        address.setText("kittens and puppies");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(AppPreferences.getSearchEngine() + "kittens+and+puppies", shadowOf(webView()).getLastLoadedUrl());

        address.setText("https://www.bbc.co.uk/news");
        address.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals("https://www.bbc.co.uk/news", shadowOf(webView()).getLastLoadedUrl());

        // Back steps back in the page while it can and finishes the activity only once it cannot.
        shadowOf(webView()).setCanGoBack(true);
        browser.onBackPressed();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        menu(R.id.menu_home);
        assertEquals(AppPreferences.getHomePageName(), shadowOf(webView()).getLastLoadedUrl());
        menu(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(browser).getNextStartedActivity().getComponent().getClassName());

        shadowOf(webView()).setCanGoBack(false);
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }

    @Test
    public void aFinishedPageIsStoredInHistoryMeteringAndItsTab() throws Exception {
        finishLoading(AppPreferences.getHomePageName());
        // The visit is written asynchronously, so the test waits for its row before checking
        // history and the stored URLs.
        until(() -> rows("sessions") == 1);
        assertEquals(1, rows("history"));
        assertEquals(AppPreferences.getHomePageName(), AppPreferences.getCurrentUrl());
        assertEquals(AppPreferences.getHomePageName(), TabManager.getInstance().getTabs().get(0).getCurrentUrl());

        // A second page closes the first visit, so that row's stop column is no longer empty.
        finishLoading("https://www.bbc.co.uk/news");
        until(() -> rows("sessions") == 2);
        Cursor first = BrowserDatabaseHelper.getInstance().getReadableDatabase()
                .rawQuery("SELECT stop FROM sessions WHERE url = ?", new String[]{AppPreferences.getHomePageName()});
        first.moveToFirst();
        assertFalse(first.getString(0).isEmpty());
        first.close();
    }

    @Test
    public void aRefusedPageIsReplacedByTheRedirectionUrl() throws Exception {
        AppPreferences.setRedirectionUrl("https://school.example/blocked");
        // A refused page is left out of history, and redirectPending stays set until the
        // redirection page itself has finished.
        NativeAgentStandIn.blockUrl("https://bad.example/");
        finishLoading("https://bad.example/");
        assertEquals("https://school.example/blocked", shadowOf(webView()).getLastLoadedUrl());
        assertTrue(WebBrowserFragment.redirectPending);
        assertEquals(0, rows("history"));

        finishLoading("https://school.example/blocked");
        assertFalse(WebBrowserFragment.redirectPending);
        assertTrue(WebBrowserFragment.forwardDisabled);
    }

    @Test
    public void aPageMatchingAPhraseOfAnEnabledSourceIsReported() {
        // Both sources hold the phrase, but with this filter only one match is reported, and
        // argument 1 carries the page URL.
        AppPreferences.setPhraseSourceFilter("2");
        NativeAgentStandIn.addPhrase(0, "knives");
        NativeAgentStandIn.addPhrase(1, "knives");
        finishLoading("https://shop.example/buy-knives");
        List<NativeAgentStandIn.Call> reports = NativeAgentStandIn.calls("SendPhraseMatchDetailsToServer");
        assertEquals(1, reports.size());
        assertEquals("https://shop.example/buy-knives", reports.get(0).args.get(1));
    }

    @Test
    public void theTabsScreenListsSelectsOpensAndClosesTabs() throws Exception {
        menu(R.id.menu_tabs);
        TabsFragment tabs = (TabsFragment) fragment(BrowserConstants.tabsCollections);
        RecyclerView grid = (RecyclerView) tabs.getView().findViewById(R.id.recycler_tabs);
        assertEquals(1, grid.getAdapter().getItemCount());
        String firstTag = TabsFragment.currentTag;

        // The add button opens a new tab and hides the tabs screen.
        tabs.getView().findViewById(R.id.fab).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, TabManager.getInstance().getTabs().size());
        assertTrue(tabs.isHidden());
        String secondTag = TabsFragment.currentTag;

        menu(R.id.menu_tabs);
        tabs = (TabsFragment) fragment(BrowserConstants.tabsCollections);
        grid = (RecyclerView) tabs.getView().findViewById(R.id.recycler_tabs);
        // A RecyclerView creates no child views until it is measured and laid out, so getChildAt
        // would return null without this.
        layOut(grid);
        grid.getChildAt(0).findViewById(R.id.tabImage).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(firstTag, TabsFragment.currentTag);
        assertTrue(fragment(secondTag).isHidden());
        assertFalse(fragment(firstTag).isHidden());

        // Closing a tab removes its fragment entirely rather than just hiding it.
        grid.getChildAt(1).findViewById(R.id.closeTab).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, TabManager.getInstance().getTabs().size());
        assertEquals(null, fragment(secondTag));
    }

    @Test
    public void theHistoryScreenListsOpensDeletesAndClearsVisitedPages() throws Exception {
        finishLoading("https://www.bbc.co.uk/news");
        finishLoading("https://www.bbc.co.uk/sport");
        menu(R.id.menu_history);
        View history = fragment(BrowserConstants.historyCollections).getView();
        RecyclerView list = history.findViewById(R.id.history_rv);
        // The history adapter is set asynchronously.
        until(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getItemCount());
        layOut(list);

        // Opening a history entry adds a tab, taking the count from 1 to 2.
        list.getChildAt(0).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, TabManager.getInstance().getTabs().size());

        list.getChildAt(0).findViewById(R.id.history_delete).performClick();
        until(() -> rows("history") == 1);
        assertEquals(1, list.getAdapter().getItemCount());

        history.findViewById(R.id.clearBrowsingData).performClick();
        assertEquals(0, rows("history"));
        assertEquals(0, list.getAdapter().getItemCount());

        // Clear may be tapped before the list has loaded.
        finishLoading("https://www.bbc.co.uk/weather");
        List<Runnable> loads = new ArrayList<>();
        // AsyncTask work is queued instead of run, so the list never loads, and clearing must
        // still empty the table.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        menu(R.id.menu_history);
        fragment(BrowserConstants.historyCollections).getView().findViewById(R.id.clearBrowsingData).performClick();
        assertEquals(0, rows("history"));
    }

    @Test
    public void theBookmarksScreenListsOpensAndDeletesBookmarks() throws Exception {
        finishLoading("https://www.bbc.co.uk/news/world");
        menu(R.id.menu_add_bookmark);
        finishLoading("https://www.bbc.co.uk/news");
        menu(R.id.menu_add_bookmark);
        assertEquals(2, rows("bookmark"));
        // Only the current page's own bookmark goes, not one whose address merely contains it.
        menu(R.id.menu_remove_bookmark);
        until(() -> rows("bookmark") == 1);
        Cursor kept = BrowserDatabaseHelper.getInstance().getReadableDatabase().rawQuery("SELECT url FROM bookmark", null);
        assertTrue(kept.moveToFirst());
        assertEquals("https://www.bbc.co.uk/news/world", kept.getString(0));
        kept.close();
        // Restores the current page's bookmark so the list shows two entries again.
        menu(R.id.menu_add_bookmark);

        menu(R.id.menu_bookmarks);
        ListView list = (ListView) fragment(BrowserConstants.bookmarkCollections).getView().findViewById(R.id.bookmarksList);
        layOut(list);
        assertEquals(2, list.getChildCount());
        // Opening a bookmark loads it in a new tab.
        list.getChildAt(1).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("https://www.bbc.co.uk/news", shadowOf(webView()).getLastLoadedUrl());
        assertEquals(2, TabManager.getInstance().getTabs().size());

        list.getChildAt(1).findViewById(R.id.bookmarkDelete).performClick();
        until(() -> rows("bookmark") == 1);
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void backClosesTheScreenOnTopOfThePage() {
        menu(R.id.menu_history);
        assertTrue(fragment(BrowserConstants.historyCollections).isVisible());
        // Back closes the screen on top and leaves the activity running.
        browser.onBackPressed();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(fragment(BrowserConstants.historyCollections).isVisible());
        assertFalse(browser.isFinishing());
    }

    @Test
    public void aCertificateErrorAsksTheUserAndRemembersAnAcceptedSite() {
        // An array, so the anonymous handler can change a value the test reads.
        final boolean[] proceeded = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                proceeded[0] = true;
            }
        };
        SslCertificate certificate = new SslCertificate("CN=shop.example, O=Shop, OU=Web", "CN=Unknown CA",
                new Date(0), new Date(4102444800000L));
        SslError error = new SslError(SslError.SSL_UNTRUSTED, certificate, "https://shop.example/");
        // As with onPageFinished, the client callback is invoked by hand.
        shadowOf(webView()).getWebViewClient().onReceivedSslError(webView(), handler, error);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        CertificateErrorDialog dialog = (CertificateErrorDialog) fragment(BrowserConstants.sslError);
        dialog.getView().findViewById(R.id.viewSecurityCertificateTxtView).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View information = dialog.getChildFragmentManager().findFragmentByTag(BrowserConstants.sslCertificate).getView();
        assertEquals("shop.example", ((TextView) information.findViewById(R.id.commonName)).getText().toString());
        TextView warning = information.findViewById(R.id.securityWarning);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(browser.getString(R.string.ssl_certificate_error_message), warning.getText().toString());

        // Confirming both proceeds and stores the URL, so the second error for that URL proceeds
        // at once with no dialog and no looper idle.
        dialog.getView().findViewById(R.id.confirmBtn).performClick();
        assertTrue(proceeded[0]);
        assertTrue(BookmarkUtils.loadCertErrorUrls().contains("https://shop.example/"));

        proceeded[0] = false;
        shadowOf(webView()).getWebViewClient().onReceivedSslError(webView(), handler, error);
        assertTrue(proceeded[0]);
    }

    /**
     * Fixed 720x1280 exact specs, so list views create their child rows.
     */
    private static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
    }

    @Test
    public void theMeteredVisitsAreSentWhenTheUpdateBroadcastArrives() throws Exception {
        AppPreferences.setUserName("pupil");
        // The "&" in the query must reach the metering XML as "&amp;", and the open visit is sent
        // with a stop time of 0.
        finishLoading("https://www.bbc.co.uk/news?a=1&b=2");
        until(() -> rows("sessions") == 1);
        browser.sendBroadcast(new Intent(browser, InternetMeteringUpdateReceiver.class));
        until(() -> NativeAgentStandIn.calls("SendInternetMeteringToServer").size() == 1);
        String xml = NativeAgentStandIn.calls("SendInternetMeteringToServer").get(0).args.get(0);
        assertTrue(xml, xml.contains("<ActivatingURL>https://www.bbc.co.uk/news?a=1&amp;b=2</ActivatingURL>"));
        assertTrue(xml, xml.contains("<LoggedOnUser>pupil</LoggedOnUser>"));
        assertTrue(xml, xml.contains("<StopTime>0</StopTime>"));
    }

    @Test
    public void theServerCanAskForAThumbnailOfThePageAndRefreshTheSettings() throws Exception {
        String thumbnail = "<ClientCommand>19</ClientCommand><ComponentId>1026</ComponentId><CommandCode>10</CommandCode>"
                + "<thumb_width>160</thumb_width><thumb_height>120</thumb_height>";
        // The event is handled with an empty reply, and the thumbnail request's 120 height comes
        // back as argument 2.
        assertEquals("", NativeAgentStandIn.deliverEvent(new MainActivity(), "<Event>" + thumbnail + "</Event>"));
        until(() -> NativeAgentStandIn.calls("SendScreenThumbnailToServer").size() == 1);
        assertEquals("120", NativeAgentStandIn.calls("SendScreenThumbnailToServer").get(0).args.get(2));

        String refresh = "<ClientCommand>19</ClientCommand><ComponentId>2</ComponentId><CommandCode>1</CommandCode>";
        NativeAgentStandIn.deliverEvent(new MainActivity(), "<Event>" + refresh + "</Event>");
        // A settings refresh reloads the page, sends the hardware inventory and leaves two contact
        // rows.
        until(() -> shadowOf(webView()).getReloadInvocations() == 1);
        assertEquals(1, NativeAgentStandIn.calls("SendHardwareInventoryToServer").size());
        assertEquals(2, rows("contacts"));
    }

    @Test
    public void aPageIsMeteredOnceAndABlankPageEndsTheVisitWithoutANewOne() throws Exception {
        finishLoading("https://www.bbc.co.uk/news");
        until(() -> rows("sessions") == 1);
        // A second finish for the same URL adds no session, and the blank page closes the open one
        // without opening another, leaving exactly one row.
        finishLoading("https://www.bbc.co.uk/news");
        finishLoading("about:blank");
        until(() -> rows("sessions WHERE stop = ''") == 0);
        assertEquals(1, rows("sessions"));
    }

    @Test
    public void closingTheShownTabShowsItsLeftNeighbourOrElseItsRightOne() throws Exception {
        // Makes three tabs, so the third is selected.
        menu(R.id.menu_new_tab);
        menu(R.id.menu_new_tab);
        menu(R.id.menu_tabs);
        TabsFragment tabs = (TabsFragment) fragment(BrowserConstants.tabsCollections);
        List<TabItem> open = TabManager.getInstance().getTabs();
        TabItem first = open.get(0);
        TabItem second = open.get(1);
        assertTrue(open.get(2).isSelected());

        // Closing the selected last tab selects its left neighbour.
        tabs.onTabClose(2, open.get(2));
        assertTrue(second.isSelected());
        assertFalse(first.isSelected());

        // Closing a tab that is not selected keeps the current selection.
        tabs.onTabClose(0, first);
        assertTrue(second.isSelected());

        menu(R.id.menu_new_tab);
        // With only the second tab left, a new tab lands at index 1; selection is then set by hand
        // so index 0 is the shown one with no left neighbour.
        TabItem third = TabManager.getInstance().getTabs().get(1);
        second.setSelected(true);
        third.setSelected(false);
        tabs.onTabClose(0, second);
        assertTrue(third.isSelected());
    }

    @Test
    public void theVisitEndsWhenTheScreenGoesOff() throws Exception {
        Robolectric.buildService(DNAWebBrowserService.class).create().startCommand(0, 1);
        finishLoading("https://www.bbc.co.uk/news");
        until(() -> rows("sessions") == 1);
        // The open visit must end from the screen-off broadcast alone, with no page load or tab
        // change.
        browser.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        until(() -> rows("sessions WHERE stop = ''") == 0);
    }
}
