/*
 * Reads every row of the sessions table on a background thread and hands the PageSession list to a
 * callback on the main thread. Creating a SessionLoader starts the load at once; the class has no
 * other entry point. Rows whose url equals the stored redirection url are left out of the list.
 */
package com.galrerio.android.dna.WebBrowser.InternetMetering;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.galrerio.android.dna.WebBrowser.database.BrowserDatabaseHelper;
import com.galrerio.android.dna.util.AppPreferences;

import java.util.ArrayList;

public class SessionLoader {

    public interface LoadSessionsCallback {
        void onLoaded(ArrayList<PageSession> sessions);
    }

    public SessionLoader(LoadSessionsCallback callback){

        // The task starts in the constructor, so the callback fires once per instance after the
        // load finishes.
        new LoadSessionsTask(callback).execute();

    }

    private static class LoadSessionsTask extends AsyncTask<Void, Void, ArrayList<PageSession>> {

        private LoadSessionsCallback callback;

        LoadSessionsTask(LoadSessionsCallback callback) {
            this.callback = callback;
        }

        @Override
        protected ArrayList<PageSession> doInBackground(Void... voids) {

            return loadSessions();
        }

        @Override
        protected void onPostExecute(ArrayList<PageSession> sessions) {

            // onPostExecute runs on the main thread, so the callback can touch views.
            callback.onLoaded(sessions);
        }
    }

    /**
     * Looks up each column by name for every row and parses the id from its string value. An empty
     * table gives an empty list, not null, and the cursor is closed after the loop.
     */
    private static ArrayList<PageSession> loadSessions() {

        SQLiteDatabase db = BrowserDatabaseHelper.getInstance().getReadableDatabase();

        ArrayList<PageSession> sessions = new ArrayList<>();

        Cursor cursor = db.rawQuery("SELECT * FROM sessions", null);

        if (cursor.moveToFirst()){
            do {
                String url = cursor.getString(cursor.getColumnIndex("url"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String start = cursor.getString(cursor.getColumnIndex("start"));
                String stop = cursor.getString(cursor.getColumnIndex("stop"));
                String activeTime = cursor.getString(cursor.getColumnIndex("activeTime"));
                String cpStart = cursor.getString(cursor.getColumnIndex("cpStart"));
                int id = Integer.valueOf(cursor.getString(cursor.getColumnIndex("id")));

                String user = AppPreferences.getUserName();
                PageSession session = new PageSession(title, url, user, start, stop, cpStart, activeTime, id);

                // Each row's url is compared with the current redirection url from AppPreferences;
                // a match is dropped from the list.
                if(!session.getUrl().equals(AppPreferences.getRedirectionUrl())) {
                    sessions.add(session);
                }

            } while(cursor.moveToNext());
        }
        cursor.close();

        return sessions;
    }
}
