/*
 * Hosts the browser fragments. onCreate records the GL renderer string through a temporary
 * GLSurfaceView when none is stored yet, reads the intent data as a URL, starts
 * DNAWebBrowserService in the foreground if it is not running, opens Wi-Fi settings when offline,
 * and then opens the URL through BookmarkUtils. Back presses hide the visible overlay fragment,
 * checking tabs, then history, then bookmarks, and otherwise pass the press to the current web
 * fragment. Lifecycle methods keep a visibility flag in preferences, and the static helpers read
 * the phrase-source filter and copy system agent settings into preferences.
 */
package com.galrerio.android.dna.WebBrowser;

import android.content.Intent;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.galrerio.android.dna.DNAService.DNAWebBrowserService;
import com.galrerio.android.dna.DNAService.WifiSettings;
import com.galrerio.android.dna.MainActivity;
import com.galrerio.android.dna.R;
import com.galrerio.android.dna.WebBrowser.Browser.BrowserConstants;
import com.galrerio.android.dna.WebBrowser.Browser.WebBrowserFragment;
import com.galrerio.android.dna.WebBrowser.bookmarks.BookmarksFragment;
import com.galrerio.android.dna.WebBrowser.contacts.ReportConcernFragment;
import com.galrerio.android.dna.WebBrowser.history.HistoryFragment;
import com.galrerio.android.dna.WebBrowser.tabs.TabManager;
import com.galrerio.android.dna.WebBrowser.tabs.TabsFragment;
import com.galrerio.android.dna.util.AppPreferences;
import com.galrerio.android.dna.util.BookmarkUtils;
import com.galrerio.android.dna.util.Logger;
import com.galrerio.android.dna.util.NetworkUtils;
import com.galrerio.android.dna.util.ServiceUtils;
import com.galrerio.android.dna.util.SettingsManager;

import java.net.MalformedURLException;
import java.net.URL;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class PageContainer extends FragmentActivity implements GLSurfaceView.Renderer {
    public static boolean keepAlive = false;
    public static boolean hasPendingPage = false;
    /**
     * Written on the GL thread in onSurfaceCreated.
     */
    public static String glRenderer;
    private String url;

    PageCallbackSetter activeCallback;
    PageBackHandler pendingCallback;
    private BookmarksFragment.Refreshable pageCallback;

    private GLSurfaceView glView;

    /**
     * The preference is a decimal bitmask: 1 enables source 0, 2 enables source 1 and 4 enables
     * source 2. For example "5" = 4 + 1 enables sources 0 and 2. "0" and any string other than "1"
     * to "7" return false.
     */
    public static boolean isEnabledFor(int source) {
        String filterPref = AppPreferences.getPhraseSourceFilter();

        if (filterPref.equals("0")) {
            return false;
        } else if (filterPref.equals("1")) {
            return source == 0;
        } else if (filterPref.equals("2")) {
            return source == 1;
        } else if (filterPref.equals("3")) {
            return source == 0 || source == 1;
        } else if (filterPref.equals("4")) {
            return source == 2;
        } else if (filterPref.equals("5")) {
            return source == 0 || source == 2;
        } else if (filterPref.equals("6")) {
            return source == 1 || source == 2;
        } else if (filterPref.equals("7")) {
            return true;
        }

        return false;
    }



    /**
     * Each of the four settings is copied to preferences only when the parser returns non-null, so
     * a setting missing from the XML leaves the stored value unchanged. A new parser is built over
     * the same XML for each getter, and the raw XML is returned.
     */
    public static String retrieveSystemSettings() {
        Logger.logDebug(PageContainer.class.getSimpleName(), "retrieveSystemSettings()");

        String settingsXml = (new MainActivity()).GetSystemAgentSettings();
        String concernReportEnabled = (new SettingsManager()).new SettingsParser(settingsXml).getEnableReportAConcern();

        if (concernReportEnabled != null)
            AppPreferences.setConcernReportEnabled(concernReportEnabled);

        String helpLinksShown = (new SettingsManager()).new SettingsParser(settingsXml).getShowHelpLinks();
        if (helpLinksShown != null)
            AppPreferences.setHelpLinksShown(helpLinksShown);

        String redirectionURL = (new SettingsManager()).new SettingsParser(settingsXml).getRedirectionUrl();
        if (redirectionURL != null)
            AppPreferences.setRedirectionUrl(redirectionURL);

        String phraseSourceFilter = (new SettingsManager()).new SettingsParser(settingsXml).getPhraseSourceFilter();
        if (phraseSourceFilter != null)
            AppPreferences.setPhraseSourceFilter(phraseSourceFilter);

        return settingsXml;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Storing the renderer means onCreate skips creating the GL view on later launches.
        glRenderer = gl.glGetString(GL10.GL_RENDERER);
        AppPreferences.setRenderer(glRenderer);
    }
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Stored here and handed to the bookmarks fragment when a back press hides it.
     */
    public void setPageCallback(BookmarksFragment.Refreshable cb) {
        pageCallback = cb;
    }

    /**
     * url is still null when the intent had no data or the data was not a valid URL.
     */
    public void openUrl() {
        BookmarkUtils.openBrowserFromActivity(PageContainer.this, url);
    }

    @Override
    public void onBackPressed() {
        FragmentManager manager = getSupportFragmentManager();
        TabsFragment tabsFragment = (TabsFragment) manager.findFragmentByTag(BrowserConstants.tabsCollections);
        HistoryFragment historyFragment = (HistoryFragment) manager.findFragmentByTag(BrowserConstants.historyCollections);
        BookmarksFragment bookmarkedFragment = (BookmarksFragment) manager.findFragmentByTag(BrowserConstants.bookmarkCollections);
        WebBrowserFragment webFragment;
        FragmentTransaction transaction;

        // Only the first visible overlay, in the order tabs, history, bookmarks, is hidden on each
        // press. Tabs and history get a null callback; bookmarks get pageCallback.
        if(tabsFragment != null && tabsFragment.isVisible()) {
            activeCallback = tabsFragment;
            activeCallback.setCallback(null);
            transaction = manager.beginTransaction();
            transaction.hide(tabsFragment);
        }
        else if (historyFragment != null && historyFragment.isVisible()) {
            activeCallback = historyFragment;
            activeCallback.setCallback(null);
            transaction = manager.beginTransaction();
            transaction.hide(historyFragment);
        }
        else if (bookmarkedFragment != null && bookmarkedFragment.isVisible()) {
            activeCallback = bookmarkedFragment;
            activeCallback.setCallback(pageCallback);
            transaction = manager.beginTransaction();
            transaction.hide(bookmarkedFragment);
        }
        else {
            // With no overlay visible, the web fragment found by TabsFragment.currentTag handles
            // the press. super.onBackPressed is never called on any path, so a back press does not
            // finish this activity here.
            webFragment = (WebBrowserFragment) manager.findFragmentByTag(TabsFragment.currentTag);
            pendingCallback = webFragment;

            if (pendingCallback != null) {
                pendingCallback.onBackUnhandled();
            }

            return;
        }

        transaction.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_container_layout);

        // An empty stored renderer adds a GLSurfaceView to the content layout so that
        // onSurfaceCreated runs and records it.
        if (AppPreferences.getRenderer().equals("")) {
            glView = new GLSurfaceView(this);
            glView.setRenderer(this);
            FrameLayout rootView = findViewById(R.id.content);
            rootView.addView(glView);
        }

        Intent intent = getIntent();

        if (intent!= null && intent.getData() != null) {
            Uri uri = intent.getData();
            String resource = uri.toString();
            try {
                // Parsing through URL rejects malformed strings, leaving url null.
                this.url = new URL(resource).toString();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }

        // Started as a foreground service, and only when it is not already running.
        if (!ServiceUtils.isServiceActive(DNAWebBrowserService.class)) {
            ContextCompat.startForegroundService(this, new Intent(this, DNAWebBrowserService.class));
        }
        if (!NetworkUtils.isNetworkConnected()) {
            startActivity(new Intent(this, WifiSettings.class));
        }

        openUrl();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        TabManager.getInstance().clearTabs();
    }

    @Override
    public void onDetachedFromWindow() {
        // A pending file pick only clears its flag. Otherwise a new WebBrowserFragment is created
        // to call loadBookmarkedSessions.
        if (ReportConcernFragment.pendingFilePick)
            ReportConcernFragment.pendingFilePick=false;
        else {
            WebBrowserFragment browserFragment = new WebBrowserFragment();
            browserFragment.loadBookmarkedSessions();
        }
        super.onDetachedFromWindow();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Both onRestart and onResume set the flag, and onStop clears it.
        AppPreferences.setPageContainerVisible(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPreferences.setPageContainerVisible(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppPreferences.setPageContainerVisible(false);
    }

    /**
     * Implemented by the web fragment that handles back when no overlay is visible.
     */
    public interface PageBackHandler {
        public abstract void onBackUnhandled();
    }

    /**
     * Implemented by the tabs, history and bookmarks fragments, which receive a callback as they
     * are hidden.
     */
    public interface PageCallbackSetter {
        public abstract void setCallback(BookmarksFragment.Refreshable callback);
    }
}
