/*
 * Deletes one browsing-history row by its "id" column on an AsyncTask. It scans the "history"
 * table, stops at the first match and then closes the database handle.
 */
package com.galrerio.android.dna.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.galrerio.android.dna.WebBrowser.database.BrowserDatabaseHelper;

public class HistoryUtils extends AgentTask {

    public static void deleteHistory(int id) {
        deleteHistoryById(BrowserDatabaseHelper.getInstance().getReadableDatabase(), id);
    }

    private static void deleteHistoryById(SQLiteDatabase db, int id) {
        new DeleteHistoryTask(db).execute(id);
    }

    private static class DeleteHistoryTask extends AsyncTask<Integer, Void, Void> {
        SQLiteDatabase db;

        DeleteHistoryTask(SQLiteDatabase db) {
            this.db = db;
        }

        @Override
        protected Void doInBackground(Integer... integers) {
            // All rows are read and compared in Java, so an unknown id scans the whole table and
            // deletes nothing.
            Cursor cursor = db.rawQuery("SELECT * FROM history", null);
            if (cursor.moveToFirst()) {
                do {
                    String idStr = cursor.getString(cursor.getColumnIndex("id"));
                    int id = Integer.valueOf(idStr);
                    if (id == (integers[0])) {
                        db.delete("history", "id=" + id, null);
                        break;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            // The database is closed after the scan, whether a row was deleted or not.
            db.close();

            return null;
        }
    }
}
