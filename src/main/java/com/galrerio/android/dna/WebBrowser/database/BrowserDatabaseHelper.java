package com.galrerio.android.dna.WebBrowser.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galrerio.android.dna.App;

/**
 * The one database of the browser and the agent: settings from the server, report-a-concern
 * contacts, support links, initialisation status, bookmarks, history and metering sessions.
 */
public class BrowserDatabaseHelper extends SQLiteOpenHelper {

    /**
     * One helper for the whole process, so every caller shares the same open database. The tests
     * clear this field by reflection before each test.
     */
    private static BrowserDatabaseHelper instance;

    private BrowserDatabaseHelper() {
        // Version 1: onCreate builds the whole schema on first open. Raising the number makes
        // SQLiteOpenHelper call onUpgrade instead of onCreate.
        super(App.applicationContext, "browser.db", null, 1);
    }

    /**
     * Synchronized so that two threads calling at the same time on first use cannot create two
     * helpers.
     */
    public static synchronized BrowserDatabaseHelper getInstance() {
        if (instance == null) {
            instance = new BrowserDatabaseHelper();
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE agentSettings (hwUpdateFreq TEXT, swUpdateFreq TEXT, internetMonitoringFreq TEXT, "
                + "internetMonitoringRedirectionURL TEXT, eSafetyUpdateFreq TEXT, hwScanMode TEXT, swScanMode TEXT, "
                + "internetMonitoringScanMode TEXT, eSafetyScanMode TEXT, eSafetyEnableReportAConcern TEXT, "
                + "eSafetyShowHelpLinks TEXT, eSafetyPhraseSourceFilter TEXT, reportConcernInfo TEXT)");
        db.execSQL("CREATE TABLE contacts (id TEXT, name TEXT, email TEXT, description TEXT, notes TEXT, image BLOB)");
        db.execSQL("CREATE TABLE esafeySupportLinks (name TEXT, url TEXT, phone TEXT, description TEXT)");
        db.execSQL("CREATE TABLE initialisation (id INTEGER PRIMARY KEY, status TEXT)");
        // The initialisation table gets exactly one row, id 1, starting with status "0". Every
        // other table starts empty.
        db.execSQL("INSERT INTO initialisation (id, status) VALUES (?, ?)", new Object[]{1, "0"});
        db.execSQL("CREATE TABLE bookmark (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, title TEXT)");
        db.execSQL("CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT, favicon BLOB, title TEXT, "
                + "date TEXT, start TEXT)");
        // stop defaults to an empty string rather than NULL, so a session that has not stopped
        // reads as ''.
        db.execSQL("CREATE TABLE sessions (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, url TEXT, user TEXT, "
                + "start TEXT, stop TEXT DEFAULT '', cpStart TEXT, activeTime TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
