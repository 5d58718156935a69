/*
 * Records browsing sessions as rows of the sessions table. Each recorded page change closes the
 * open row with its stop and active time. Then, unless a redirect, disabled forward or load error
 * is flagged, it inserts a new row for the new url. trackSession decides whether a change counts
 * by comparing the stamp with the last stamp and the url with the current session's url.
 * CloseSessionTask updates the row in the background and then, on the main thread, starts
 * InsertSessionTask or calls the callback. One PageSession, currentSession, is refreshed in place
 * after each insert, and the static sessionStart holds the latest row's start time.
 */
package com.galrerio.android.dna.WebBrowser.InternetMetering;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.galrerio.android.dna.WebBrowser.PageContainer;
import com.galrerio.android.dna.WebBrowser.Browser.WebBrowserFragment;
import com.galrerio.android.dna.WebBrowser.database.BrowserDatabaseHelper;
import com.galrerio.android.dna.util.AgentTask;
import com.galrerio.android.dna.util.AppPreferences;
import com.galrerio.android.dna.util.SessionUtils;

public class InternetMeteringManager {

    public interface SessionSavedCallback {
        void onSaved(String returnString);
    }


    private static volatile InternetMeteringManager instance;

    /**
     * Reused for every page; its id picks the row that closeSession updates, and its url is what
     * trackSession compares against.
     */
    private PageSession currentSession = new PageSession();

    /**
     * Set when getInstance creates the instance, so the first close after creation skips the
     * update and only clears the flag, because no row has been inserted yet.
     */
    private static boolean initialized = false;

    /**
     * Last stamp that trackSession recorded; it starts as a non-null marker, so the first real
     * stamp differs from it.
     */
    private static String tag = "TAG_INITIAL";
    /**
     * Start time of the most recently inserted row; closeSession measures active time from it.
     */
    private static String sessionStart;

    private InternetMeteringManager() {

    }

    /**
     * Integer.valueOf parses the row id string; db.insert gives -1 on failure, so the id becomes
     * -1 then.
     */
    private static void applySessionId(PageSession session, String sessionId) {
        session.setId(Integer.valueOf(sessionId));
    }

    private static void applyTitle(PageSession session, String title) {
        session.setTitle(title);
    }

    private static void applyUrl(PageSession session, String url) {
        session.setUrl(url);
    }

    private static void applyStart(PageSession session, String start){
        session.setStart(start);
    }

    private static void clearActiveTime(PageSession session) {
        session.setActiveTime("0");
    }

    private static void setSessionStart(String start) {
        sessionStart = start;

    }

    public static String getSessionStart() {
        return sessionStart;
    }

    /**
     * Creating the instance also stamps sessionStart with the current time and sets initialized.
     */
    public static synchronized InternetMeteringManager getInstance() {
        if (instance == null) {
            instance = new InternetMeteringManager();
            InternetMeteringManager.setSessionStart(AgentTask.currentDateTime());
            sessionStart = AgentTask.currentDateTime();
            initialized = true;
        }
        return instance;
    }

    /**
     * Computes the active time from sessionStart to now and writes it with a stop time to the row
     * whose id matches, e.g. "id=5" for session 5. A SQLiteException is swallowed, so a failed
     * close doesn't stop the following insert.
     */
    private static void closeSession(PageSession session) {

        SQLiteDatabase db = BrowserDatabaseHelper.getInstance().getWritableDatabase();

        if(initialized) {
            initialized = false;
        }  else {

            String end = AgentTask.currentDateTime();
            String activeTime = SessionUtils.calculateDuration(getSessionStart(), end);

            // Update the record with the closing time
            ContentValues cv = new ContentValues();
            cv.put("stop", AgentTask.currentDateTime());
            cv.put("activeTime", activeTime);

            try {
                db.update("sessions", cv, "id=" + session.getId(), null);
            } catch (SQLiteException e) {
                // EMPTY
            }
        }


    }

    /**
     * Opens the database again if the handed-in one was closed, adds a row for the new page and
     * points the shared session and sessionStart at it. The row keeps the real start time, while
     * the in-memory session's start is set to "0".
     */
    private static void insertSession(PageSession session, SQLiteDatabase db, String url, String title)
    {

        if (!db.isOpen()) {
            db = BrowserDatabaseHelper.getInstance().getWritableDatabase();
        }

        // Raising PageContainer.keepAlive empties the whole table once before the next insert, and
        // the flag is cleared here.
        if (PageContainer.keepAlive) {
            PageContainer.keepAlive = false;
            db.execSQL("delete from sessions");
        }

        ContentValues cv = new ContentValues();
        cv.put("title", title);
        cv.put("url", url);
        cv.put("user", AppPreferences.getUserName());
        String start = AgentTask.currentDateTime();
        String cpStart = AgentTask.currentDateTime();
        cv.put("start", start);
        cv.put("cpStart", cpStart);

        // db.insert returns the new row id, or -1 if the insert fails.
        long sessionId = db.insert("sessions", null, cv);

        applySessionId(session, String.valueOf(sessionId));
        setSessionStart(start);

        clearActiveTime(session);

        applyTitle(session, title);
        applyUrl(session, url);
        applyStart(session, "0");

    }

    /**
     * The AsyncTask runs closeSession off the main thread and then decides in onPostExecute
     * whether to insert a new row.
     */
    private void saveSession(PageSession session, String url, String title, SessionSavedCallback callback) {
        new  CloseSessionTask(session, url, title, callback).execute();
    }

    private String getCurrentUrl() {
        return currentSession.getUrl();
    }

    /**
     * Returns "0" until the first insert assigns an id, because a new PageSession starts with id
     * 0.
     */
    public String getCurrentSessionId() {
        return String.valueOf(currentSession.getId());
    }

    /**
     * With a callback, every call is recorded. Without one, a raised home-page flag is cleared and
     * the call recorded; otherwise it returns when there is no current url or the stamp equals tag
     * and the url is unchanged. E.g. with tag "A" and url x: ("A", y) records, ("A", x) returns,
     * ("B", anything) records and sets tag to "B".
     */
    public void trackSession(String stamp, String url, String title, final SessionSavedCallback callback) {

        String currentUrl = this.getCurrentUrl();

        if(callback == null) {
            if(tag == null) {
                return;
            }
            if(WebBrowserFragment.homePageRequested) {
                WebBrowserFragment.homePageRequested = false;
            } else if (tag != null && currentUrl != null && tag.equals(stamp) && !currentUrl.equals(url)) {
                // EMPTY don't bail out - we've moved to a new url.
            } else if (tag == null || currentUrl == null || tag.equals(stamp)) {
                // No current url, or same tag and same url: nothing to track.
                return;
            }
            // tag only moves forward on calls without a callback that get recorded.
            tag = stamp;
        }

        saveSession(currentSession, url, title, callback);
    }


    /**
     * Runs insertSession on a background thread with the database handle opened on the main
     * thread.
     */
    public static class InsertSessionTask extends AsyncTask<Void, Void, Void> {

        SQLiteDatabase db;
        String url;
        String title;
        PageSession session;

        InsertSessionTask(PageSession session, SQLiteDatabase db, String url, String title) {
            this.db = db;
            this.url = url;
            this.title = title;
            this.session = session;
        }

        @Override
        protected Void doInBackground(Void... params) {

            insertSession(session, db, url, title);

            return null;
        }
    }

    /**
     * Closes the session in the background, then chooses on the main thread between inserting a
     * new row and calling the callback.
     */
    public static class CloseSessionTask extends AsyncTask<Void, Void, Void> {

        String url;
        String title;
        PageSession session;
        SessionSavedCallback callback;

        CloseSessionTask(PageSession session, String url, String title, SessionSavedCallback callback) {
            this.url = url;
            this.title = title;
            this.session = session;
            this.callback = callback;
        }
        @Override
        protected Void doInBackground(Void... params) {

            closeSession(session);
            return null;

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            SQLiteDatabase db = BrowserDatabaseHelper.getInstance().getWritableDatabase();
            if(url != null && !url.equals("about:blank")) {
                //If we're waiting for a redirect don't create a new session.
                if(WebBrowserFragment.redirectPending || WebBrowserFragment.forwardDisabled || WebBrowserFragment.loadError) {
                    WebBrowserFragment.loadError = false;
                    if (callback == null) {
                        return;
                    }
                    // EMPTY should run through below and fire this on completion.
                } else {
                    InsertSessionTask task = new InsertSessionTask(session, db, url, title);
                    task.execute();
                    return;
                }
            } else if (callback == null) {
                return;
            }

            callback.onSaved(url);

        }
    }

}
