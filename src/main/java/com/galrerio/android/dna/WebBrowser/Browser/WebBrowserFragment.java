package com.galrerio.android.dna.WebBrowser.Browser;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galrerio.android.dna.MainActivity;
import com.galrerio.android.dna.R;
import com.galrerio.android.dna.SystemAgentController;
import com.galrerio.android.dna.WebBrowser.InternetMetering.InternetMeteringManager;
import com.galrerio.android.dna.WebBrowser.PageContainer;
import com.galrerio.android.dna.WebBrowser.bookmarks.BookmarksFragment;
import com.galrerio.android.dna.WebBrowser.contacts.ReportConcernFragment;
import com.galrerio.android.dna.WebBrowser.contacts.SafeguardingAdapter;
import com.galrerio.android.dna.WebBrowser.contacts.ScreenshotCache;
import com.galrerio.android.dna.WebBrowser.database.BrowserDatabaseHelper;
import com.galrerio.android.dna.WebBrowser.history.HistoryFragment;
import com.galrerio.android.dna.WebBrowser.reportconcern.ReportConcernDetails;
import com.galrerio.android.dna.WebBrowser.tabs.TabItem;
import com.galrerio.android.dna.WebBrowser.tabs.TabManager;
import com.galrerio.android.dna.WebBrowser.tabs.TabsFragment;
import com.galrerio.android.dna.util.AgentTask;
import com.galrerio.android.dna.util.AppPreferences;
import com.galrerio.android.dna.util.BookmarkUtils;
import com.galrerio.android.dna.util.BrowserLauncher;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * One browser tab, added under the tag "TAG_" + its tab id. Each finished page is checked against
 * the agent's URL access rules and phrase lists, and recorded in the history, the metering sessions
 * and the tab list. Its menu opens the other browser screens.
 */
public class WebBrowserFragment extends Fragment implements PageContainer.PageBackHandler,
        SafeguardingAdapter.ResourceClickListener, CertificateErrorDialog.CertificateErrorCallback,
        BookmarksFragment.Refreshable {

    /**
     * Set while the automatic agent initialisation at browser start is under way; cleared once the
     * settings are saved.
     */
    public static boolean initialisationRetry = false;
    /**
     * Set whenever the home page is loaded, both at start without a url argument and from the
     * menu; no code in this class clears it.
     */
    public static boolean homePageRequested = false;
    /**
     * Set while a refused page is being replaced by the redirection URL.
     */
    public static boolean redirectPending = false;
    /**
     * Set while the shown page is the redirection URL.
     */
    public static boolean forwardDisabled = false;
    /**
     * Set on any load error; no code in this class clears it.
     */
    public static boolean loadError = false;
    /**
     * Held weakly so the static field does not keep a closed activity alive. Each tab's view
     * creation overwrites it.
     */
    public static WeakReference<Context> contextRef;

    private WebView webView;
    private EditText addressBar;
    private Toolbar toolbar;
    private SslErrorHandler sslErrorHandler;
    private String sslErrorUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.web_browser_fragment, container, false);

        contextRef = new WeakReference<Context>(getActivity());

        webView = view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new PageClient());

        addressBar = view.findViewById(R.id.addressBar);
        addressBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Typed text is trimmed and turned into a URL or a search before loading.
                webView.loadUrl(addressToUrl(v.getText().toString().trim()));
                return true;
            }
        });

        toolbar = view.findViewById(R.id.browserToolbar);
        toolbar.inflateMenu(R.menu.browser_menu);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onMenuItem(item.getItemId());
            }
        });
        refreshMenu();

        // A tab created without a "url" argument opens the home page.
        String url = getArguments() != null ? getArguments().getString("url") : null;
        if (url == null) {
            homePageRequested = true;
            url = AppPreferences.getHomePageName();
        }
        // The new web view must become the shown one in WebViewHolder before its first load, so
        // thumbnails and the last-tab record refer to this tab.
        showTab();
        // Until the page finishes, the URL also serves as the title.
        updateTab(url, url, null, null);
        addressBar.setText(url);
        webView.loadUrl(url);

        // Runs on every tab creation; the guards inside let it start the agent at most once.
        startStoredAgent();

        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only on showing: hiding a tab leaves the holder and the last tab pointing at it until
        // another tab is shown.
        if (!hidden) {
            showTab();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The concern report setting can change while settings are open, so the menu is rechecked
        // on every resume.
        refreshMenu();
    }

    private void showTab() {
        WebViewHolder.getInstance().setWebView(webView);
        AppPreferences.setLastTab(getTag());
        ((PageContainer) getActivity()).setPageCallback(this);
    }

    private int tabId() {
        // Tags have the form "TAG_" + id, for example "TAG_3" gives 3; a tag in any other form
        // throws NumberFormatException.
        return Integer.parseInt(getTag().substring("TAG_".length()));
    }

    /**
     * Registers this tab, or replaces its entry, in the tab list. The entry's url field holds the
     * page title, which the tab grid shows.
     */
    private void updateTab(String url, String title, Bitmap favicon, Bitmap thumbnail) {
        TabItem previous = TabManager.getInstance().getTabById(tabId());
        // A null thumbnail keeps the tab's last picture instead of clearing it.
        if (previous != null && thumbnail == null) {
            thumbnail = previous.getThumbnail();
        }
        // A tab keeps its place in the list; a tab seen for the first time gets order 0.
        int order = previous != null ? previous.getOrder() : 0;
        TabManager.getInstance().addTab(new TabItem(webView, order, url, tabId(), thumbnail, favicon, title, url, title, true), order);
    }

    /**
     * A web address is loaded as it is; any other text is searched for with the chosen engine.
     */
    static String addressToUrl(String text) {
        // guessUrl adds a scheme when one is missing, so "example.com" loads over http.
        if (Patterns.WEB_URL.matcher(text).matches()) {
            return URLUtil.guessUrl(text);
        }
        try {
            // Text is URL-encoded and appended to the engine prefix, so "cats and dogs" becomes
            // "cats+and+dogs".
            return AppPreferences.getSearchEngine() + URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this raw-text fallback is not expected to run.
            return AppPreferences.getSearchEngine() + text;
        }
    }

    private void refreshMenu() {
        toolbar.getMenu().findItem(R.id.menu_report_concern).setVisible(AppPreferences.isConcernReportEnabled());
    }

    private boolean onMenuItem(int id) {
        if (id == R.id.menu_home) {
            homePageRequested = true;
            webView.loadUrl(AppPreferences.getHomePageName());
        } else if (id == R.id.menu_new_tab) {
            // The current tab is hidden rather than removed, so its page and history stay intact
            // behind the new tab.
            getFragmentManager().beginTransaction().hide(this).commit();
            BrowserLauncher.openUrl(null, getFragmentManager());
        } else if (id == R.id.menu_tabs) {
            TabItem shown = TabManager.getInstance().getTabById(tabId());
            Bitmap picture = capture(webView);
            // The tab's thumbnail is stored at a quarter of its size before the tab grid reads it,
            // for example 1080×1920 becomes 270×480, with each side at least 1.
            updateTab(shown.getCurrentUrl(), shown.getTitle(), shown.getFavicon(),
                    Bitmap.createScaledBitmap(picture, Math.max(picture.getWidth() / 4, 1), Math.max(picture.getHeight() / 4, 1), true));
            showOverlay(new TabsFragment(), BrowserConstants.tabsCollections);
        } else if (id == R.id.menu_history) {
            showOverlay(new HistoryFragment(), BrowserConstants.historyCollections);
        } else if (id == R.id.menu_bookmarks) {
            showOverlay(new BookmarksFragment(), BrowserConstants.bookmarkCollections);
        } else if (id == R.id.menu_add_bookmark) {
            ContentValues values = new ContentValues();
            values.put("url", webView.getUrl());
            values.put("title", webView.getTitle());
            BrowserDatabaseHelper.getInstance().getWritableDatabase().insert("bookmark", null, values);
        } else if (id == R.id.menu_remove_bookmark) {
            BookmarkUtils.removeBookmark(webView.getUrl());
        } else if (id == R.id.menu_report_concern) {
            reportConcern();
        } else if (id == R.id.menu_settings) {
            startActivity(new Intent(getActivity(), SettingsActivity.class));
        } else {
            return false;
        }
        return true;
    }

    /**
     * Puts a browser screen over the page, replacing one left hidden under the same tag.
     */
    private void showOverlay(Fragment overlay, String tag) {
        // The page stays paused under the overlay until refresh() resumes it.
        webView.onPause();
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment previous = fragmentManager.findFragmentByTag(tag);
        // Drops a copy left hidden under the same tag, so each tag holds one overlay.
        if (previous != null) {
            transaction.remove(previous);
        }
        transaction.add(R.id.content, overlay, tag).commit();
    }

    private void reportConcern() {
        // The report screens read the picture from ScreenshotCache, both as a bitmap and as raw
        // pixels, so both are filled before either screen opens.
        Bitmap screenshot = capture(webView);
        ScreenshotCache cache = ScreenshotCache.getInstance();
        cache.setBitmap(screenshot);
        cache.setBuffer(pixels(screenshot));
        cache.setWidth(screenshot.getWidth());
        cache.setHeight(screenshot.getHeight());

        // The report dialogs resume the page when they close.
        webView.onPause();

        // Large and extra-large screens get the combined report form; smaller screens start with
        // the details step.
        int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            new ReportConcernFragment().show(getFragmentManager(), BrowserConstants.tagReportConcern);
        } else {
            new ReportConcernDetails().show(getFragmentManager(), BrowserConstants.tagRcDetails);
        }
    }

    private static Bitmap capture(WebView view) {
        // createBitmap rejects a zero size, which a view gets before layout, so each side is at
        // least 1.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static ByteBuffer pixels(Bitmap bitmap) {
        // ARGB_8888 takes 4 bytes per pixel, so a 100×50 picture needs 20000 bytes.
        ByteBuffer buffer = ByteBuffer.allocateDirect(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        // The copy leaves the position at the end, so the buffer is rewound for readers to start
        // at byte 0.
        buffer.rewind();
        return buffer;
    }

    private void onPageLoaded(WebView view, String url) {
        // A refused page is not recorded anywhere; the redirection page then finishes and passes
        // through this check itself.
        if (!MainActivity.IsUrlAccessAllowed(url)) {
            redirectPending = true;
            view.loadUrl(AppPreferences.getRedirectionUrl());
            return;
        }
        redirectPending = false;
        forwardDisabled = url.equals(AppPreferences.getRedirectionUrl());

        String title = view.getTitle();
        Bitmap favicon = view.getFavicon();
        addressBar.setText(url);

        // Without a favicon an empty byte array is stored, not null.
        ByteArrayOutputStream faviconPng = new ByteArrayOutputStream();
        if (favicon != null) {
            favicon.compress(Bitmap.CompressFormat.PNG, 100, faviconPng);
        }
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("favicon", faviconPng.toByteArray());
        values.put("title", title);
        values.put("date", AgentTask.currentDate());
        values.put("start", AgentTask.currentDateTime());
        // Every finished page adds a row, so a reload adds another.
        BrowserDatabaseHelper.getInstance().getWritableDatabase().insert("history", null, values);

        AppPreferences.setCurrentUrl(url);
        // The tab's tag ties the session to this tab. No callback is passed, unlike the close
        // calls, which pass a null URL and a callback.
        InternetMeteringManager.getInstance().trackSession(getTag(), url, title, null);
        // A null thumbnail keeps the picture taken when the tab grid was last opened.
        updateTab(url, title, favicon, null);
        checkPhrases(url, title);
        refreshMenu();
    }

    /**
     * Reports the page to the server once for each enabled phrase source whose phrases match its
     * title or address.
     */
    private void checkPhrases(String url, String title) {
        // Sources 0 to 2 inclusive; a disabled source is skipped.
        for (int source = 0; source <= 2; source++) {
            if (!PageContainer.isEnabledFor(source)) {
                continue;
            }
            // The title is tried first and the address only if the title does not match, so each
            // source reports at most once per page.
            String matched = title != null && MainActivity.IsPhraseMatch(title, source) ? title
                    : MainActivity.IsPhraseMatch(url, source) ? url : null;
            if (matched != null) {
                // Each matching source takes a fresh picture of the page.
                Bitmap screenshot = capture(webView);
                ByteBuffer buffer = pixels(screenshot);
                MainActivity.SendPhraseMatchDetailsToServer(matched, url, title, buffer, buffer.capacity(), screenshot.getWidth(), screenshot.getHeight());
            }
        }
    }

    private void onCertificateError(SslErrorHandler handler, SslError error) {
        ArrayList<String> acceptedUrls = BookmarkUtils.loadCertErrorUrls();
        // Only an exact match of the error's URL proceeds without asking.
        if (acceptedUrls != null && acceptedUrls.contains(error.getUrl())) {
            handler.proceed();
            return;
        }
        // Kept for the dialog's answer; a second error before the answer overwrites them.
        sslErrorHandler = handler;
        sslErrorUrl = error.getUrl();

        SslCertificate certificate = error.getCertificate();
        Bundle args = new Bundle();
        args.putString("error_message", getString(R.string.ssl_certificate_error_message));
        args.putString("issuedBy_CN", certificate.getIssuedBy().getCName());
        args.putString("issuedBy_O", certificate.getIssuedBy().getOName());
        args.putString("issuedBy_OU", certificate.getIssuedBy().getUName());
        args.putString("issuedTo_CN", certificate.getIssuedTo().getCName());
        args.putString("issuedTo_O", certificate.getIssuedTo().getOName());
        args.putString("issuedTo_OU", certificate.getIssuedTo().getUName());
        // String.valueOf turns a missing date into "null" rather than failing.
        args.putString("validOn", String.valueOf(certificate.getValidNotBeforeDate()));
        args.putString("expiresOn", String.valueOf(certificate.getValidNotAfterDate()));
        args.putString("certificateInformationHeaderColour", "red");

        CertificateErrorDialog dialog = new CertificateErrorDialog();
        dialog.setArguments(args);
        // The target fragment is how the dialog calls proceed or cancel back on this tab.
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), BrowserConstants.sslError);
    }

    @Override
    public void proceed() {
        // The page continues first, then the URL is remembered so later errors for it proceed
        // without the dialog.
        sslErrorHandler.proceed();
        ArrayList<String> acceptedUrls = BookmarkUtils.loadCertErrorUrls();
        // With no stored list yet, a new one is started.
        if (acceptedUrls == null) {
            acceptedUrls = new ArrayList<>();
        }
        acceptedUrls.add(sslErrorUrl);
        BookmarkUtils.saveCertErrorUrls(acceptedUrls);
    }

    @Override
    public void cancel() {
        sslErrorHandler.cancel();
    }

    public void reloadCurrentPage() {
        webView.reload();
    }

    @Override
    public void onBackUnhandled() {
        // Back moves through the page history; at its start it closes the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            getActivity().finish();
        }
    }

    @Override
    public void onResourceSelected(String link, FragmentManager fragmentManager) {
        BrowserLauncher.openUrl(link, fragmentManager);
    }

    @Override
    public void refresh() {
        // Resumes the web view paused by showOverlay or reportConcern.
        webView.onResume();
    }

    /**
     * Sends the server a picture of the shown page, scaled to the given height. Called from a
     * worker thread on an instance that is not attached, so it draws the page held by
     * WebViewHolder on the main thread.
     */
    public void sendThumbnail(final int height) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WebView view = WebViewHolder.getInstance().getWebView();
                // With no page shown yet, nothing is sent.
                if (view == null) {
                    return;
                }
                Bitmap picture = capture(view);
                // Width keeps the aspect ratio, for example 1080×1920 at height 240 gives 135.
                // capture's minimum height of 1 keeps the division safe from zero.
                Bitmap thumbnail = Bitmap.createScaledBitmap(picture, Math.max(picture.getWidth() * height / picture.getHeight(), 1), height, true);
                MainActivity.SendScreenThumbnailToServer(pixels(thumbnail), thumbnail.getWidth(), thumbnail.getHeight());
            }
        });
    }

    /**
     * Called when the page window goes away: the visit ends, so the open metering session is
     * closed.
     */
    public void loadBookmarkedSessions() {
        // The callback is a no-op, but passing one, with no URL, closes the session without
        // opening another.
        InternetMeteringManager.getInstance().trackSession(null, null, null, new InternetMeteringManager.SessionSavedCallback() {
            @Override
            public void onSaved(String returnString) {
            }
        });
    }

    /**
     * With a server address stored but the agent not initialised, initialises it once on the
     * settings screen's initialisation thread.
     */
    private static void startStoredAgent() {
        String serverIp = AppPreferences.getStoredServerIp();
        if (serverIp != null && !initialisationRetry && !SystemAgentController.initCompleted && !SystemAgentController.initInProgress) {
            // Set before the start, so later tabs do not start it again.
            initialisationRetry = true;
            new DelayedThreadStarter(null, serverIp).run();
        }
    }

    /**
     * Run when a tab is closed: writes the stop time of the open metering session of the tab's
     * page.
     */
    public static class SessionUpdateTask extends AsyncTask<Void, Void, Void> {

        private final String currentUrl;

        public SessionUpdateTask(String currentUrl, String initialUrl, String title, String previousUrl) {
            this.currentUrl = currentUrl;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // A tab with no page has no session to close.
            if (currentUrl != null) {
                ContentValues values = new ContentValues();
                values.put("stop", AgentTask.currentDateTime());
                // Only open sessions, those with an empty stop, are closed, and every open session
                // with that URL is closed, whichever tab opened it.
                BrowserDatabaseHelper.getInstance().getWritableDatabase()
                        .update("sessions", values, "url = ? AND stop = ''", new String[]{currentUrl});
            }
            return null;
        }
    }

    private class PageClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            onPageLoaded(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any error sets the flag, and it stays set after later successful loads.
            loadError = true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            onCertificateError(handler, error);
        }
    }
}
