/*
 * Clears settings tables and updates the stored initialisation status in the browser database.
 */
package com.galrerio.android.dna.util;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.galrerio.android.dna.WebBrowser.database.BrowserDatabaseHelper;

public class SettingsDb {

    public interface SettingsResetListener {
        void onSettingsReset();
    }

    /**
     * The three deletes run synchronously on the calling thread before the listener is called. A
     * null listener throws only after the tables are already empty.
     */
    public static void resetSettings(SettingsResetListener listener) {
        Logger.logDebug(SettingsManager.class.getSimpleName(), "resetSettingsDB()");
        SQLiteDatabase db = BrowserDatabaseHelper.getInstance().getWritableDatabase();
        db.execSQL("delete from agentSettings");
        db.execSQL("delete from esafeySupportLinks");
        db.execSQL("delete from contacts");
        listener.onSettingsReset();
    }

    /**
     * Updates only the row with id 1, so the table is unchanged if that row is missing.
     * AppPreferences is updated either way.
     */
    public static void updateInitialisationStatus(String status) {

        SQLiteDatabase db = BrowserDatabaseHelper.getInstance().getReadableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("status", status);
        String whereClause = "id=1";
        db.update("initialisation", cv, whereClause, null);

        AppPreferences.setStatus(status);
    }
}
