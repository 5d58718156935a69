/*
 * Reads every history row from the database off the main thread and hands the resulting list to a
 * callback. Constructing a HistoryLoader is enough to start the work: the constructor launches a
 * LoadHistoryTask, whose doInBackground runs loadHistory and whose onPostExecute delivers the list
 * on the main thread.
 */
package com.galrerio.android.dna.WebBrowser.history;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.galrerio.android.dna.WebBrowser.database.BrowserDatabaseHelper;
import com.galrerio.android.dna.util.FormatUtils;

import java.util.ArrayList;

class HistoryLoader
{
    HistoryLoader(LoadCallback callback)
    {
        new LoadHistoryTask(callback).execute();
    }

    private static ArrayList<HistoryEntry> loadHistory()
    {
        SQLiteDatabase db = BrowserDatabaseHelper.getInstance().getReadableDatabase();
        ArrayList<HistoryEntry> loadedData = new ArrayList<>();
        // There is no ORDER BY, so SQLite returns the rows in no guaranteed order; the caller
        // sorts them itself.
        Cursor cursor = db.rawQuery("SELECT * FROM history", null);
        // An empty table makes moveToFirst return false, and an empty list is returned.
        if (cursor.moveToFirst())
        {
            do
            {

                String url = cursor.getString(cursor.getColumnIndex("url"));
                Bitmap favicon = FormatUtils.decodeBitmap(cursor.getBlob(cursor.getColumnIndex("favicon")));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String date = cursor.getString(cursor.getColumnIndex("date"));
                // The entry's source comes from the "start" column.
                String source = cursor.getString(cursor.getColumnIndex("start"));
                // The id is read as text and parsed, so the column must hold a decimal integer, or
                // Integer.valueOf throws NumberFormatException.
                int id = Integer.valueOf(cursor.getString(cursor.getColumnIndex("id")));
                loadedData.add(new HistoryEntry(id, url, favicon, title, FormatUtils.parseShortDate(date), source));
            } while (cursor.moveToNext());
        }
        cursor.close();

        return loadedData;
    }

    public interface LoadCallback
    {
        void onHistoryLoaded(ArrayList<HistoryEntry> historyList);
    }

    private static class LoadHistoryTask extends AsyncTask<Void, Void, ArrayList<HistoryEntry>>
    {

        LoadCallback callback;

        LoadHistoryTask(LoadCallback aCallback)
        {
            callback = aCallback;
        }

        @Override
        protected ArrayList<HistoryEntry> doInBackground(Void... voids)
        {
            return loadHistory();
        }

        @Override
        protected void onPostExecute(ArrayList<HistoryEntry> result)
        {
            callback.onHistoryLoaded(result);
        }
    }
}
