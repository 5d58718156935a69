/*
 * Handles the browser's bookmark rows, browser fragments and certificate data. Bookmark deletes
 * run on AsyncTasks that scan the "bookmark" table and remove the first matching row. The two
 * open-browser methods both add a WebBrowserFragment to R.id.content under a random tag, which is
 * also published through TabsFragment.currentTag. Certificate-error URLs are stored as one JSON
 * array string in the default shared preferences, and parseDate turns a space-separated
 * certificate date into a long, locale-formatted date.
 */
package com.galrerio.android.dna.util;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.galrerio.android.dna.App;
import com.galrerio.android.dna.R;
import com.galrerio.android.dna.WebBrowser.Browser.WebBrowserFragment;
import com.galrerio.android.dna.WebBrowser.database.BrowserDatabaseHelper;
import com.galrerio.android.dna.WebBrowser.tabs.TabsFragment;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class BookmarkUtils extends AgentTask {

    /**
     * The id is matched against the bookmark "id" column, not a list position. The delete runs
     * asynchronously, so the row may still exist when this returns.
     */
    public static void deleteBookmark(int id) {
        deleteBookmarkById(BrowserDatabaseHelper.getInstance().getReadableDatabase(), id);
    }

    /**
     * Uses the fragment's own FragmentManager, so the new browser fragment is added in that
     * fragment's manager rather than the activity's.
     */
    public static void openBrowserFromFragment(Fragment fragment, String url) {
        FragmentTransaction transaction = fragment.getFragmentManager().beginTransaction();
        showBrowserFragment(transaction, url);
    }

    public static void openBrowserFromActivity(FragmentActivity activity, String url) {
        showBrowserFragment(activity.getSupportFragmentManager().beginTransaction(), url);
    }

    /**
     * Builds the fragment, passes the URL under the "url" argument key and commits. The
     * transaction is committed here, so callers must not add to it or commit it again.
     */
    private static void showBrowserFragment(FragmentTransaction transaction, String url) {
        Bundle info = new Bundle();
        info.putString("url", url);

        Random rand = new Random();
        // The tag is "TAG_" followed by a number from 0 to 9999, such as "TAG_42".
        // TabsFragment.currentTag is set to the same string before the fragment is added.
        String tag = "TAG_" + rand.nextInt(10000);
        TabsFragment.currentTag = tag;

        Fragment fragment = new WebBrowserFragment();
        transaction.add(R.id.content, fragment, tag);
        // Setting the arguments after add() still works because they are in place before commit()
        // and before the fragment is created.
        fragment.setArguments(info);
        transaction.commit();
    }

    private static void deleteBookmarkById(SQLiteDatabase db, int id) {
        new DeleteBookmarkTask(db).execute(id);
    }

    private static void deleteBookmarkByUrl(SQLiteDatabase db, String url) {
        new DeleteBookmarkByUrlTask(db).execute(url);
    }

    /**
     * Keeps the database handle passed in at creation and does the scan and delete off the main
     * thread when execute() is called.
     */
    private static class DeleteBookmarkByUrlTask extends AsyncTask<String, Void, Void> {
        SQLiteDatabase db;

        DeleteBookmarkByUrlTask(SQLiteDatabase db) {
            this.db = db;
        }

        @Override
        protected Void doInBackground(String... urls) {
            // The argument is split at its first ':' and only the part after it is used. An
            // argument with no colon throws ArrayIndexOutOfBoundsException.
            String[] url = urls[0].split(":", 2);
            // Every bookmark row is read and compared in Java rather than filtered in SQL, so the
            // cost grows with the table size.
            Cursor cursor = db.rawQuery("SELECT * FROM bookmark", null);
            if (cursor.moveToFirst()) {
                do {
                    String tempUrl = cursor.getString(cursor.getColumnIndex("url"));
                    // The first bookmark whose URL after its first ':' equals that part is
                    // deleted, and any later matches are kept.
                    if (tempUrl.substring(tempUrl.indexOf(':') + 1).equals(url[1])) {
                        String idStr = cursor.getString(cursor.getColumnIndex("id"));
                        db.delete("bookmark", "id=" + idStr, null);
                        break;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return null;
        }
    }

    /**
     * Deletes the bookmark whose "id" column equals the first Integer argument. It stops at the
     * first match, and does nothing if no row matches or the table is empty.
     */
    private static class DeleteBookmarkTask extends AsyncTask<Integer, Void, Void> {
        SQLiteDatabase db;

        DeleteBookmarkTask(SQLiteDatabase db) {
            this.db = db;
        }

        @Override
        protected Void doInBackground(Integer... integers) {

            Cursor cursor = db.rawQuery("SELECT * FROM bookmark", null);
            if (cursor.moveToFirst()) {
                do {
                    String idStr = cursor.getString(cursor.getColumnIndex("id"));
                    // The id column is read as text and parsed, so a non-numeric value throws
                    // NumberFormatException on the background thread.
                    int id = Integer.valueOf(idStr);
                    // Only integers[0] is used, and any further ids passed to execute() are
                    // ignored.
                    if (id == (integers[0])) {
                        db.delete("bookmark", "id=" + id, null);
                        break;
                    }
                } while (cursor.moveToNext());
            }
            // The cursor is closed but the database handle is left open.
            cursor.close();

            return null;
        }
    }

    /**
     * Deletes the first bookmark whose URL after its first ':' equals the text after the first ':'
     * in url.
     */
    public static void removeBookmark(String url) {
        deleteBookmarkByUrl(BrowserDatabaseHelper.getInstance().getReadableDatabase(), url);
    }

    /**
     * Serialises the list with Gson into a JSON array string and stores it under the key read from
     * R.string.shared_prefs_cert_error_urls, replacing any earlier list.
     */
    public static void saveCertErrorUrls(ArrayList<String> array) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext);
        SharedPreferences.Editor editor = prefs.edit();

        Gson gson = new Gson();
        String json = gson.toJson(array);

        editor.putString(App.applicationContext.getResources().getString(R.string.shared_prefs_cert_error_urls), json);
        // commit() writes synchronously on the calling thread.
        editor.commit();
    }

    /**
     * Expects a space-separated string where the second word is the month, the third word is the
     * day and the last word is the year. It rebuilds these as "day-month-year" and parses that
     * with the US-locale pattern "dd-MMM-yyyy", so the month must be an English short month name.
     * Fewer than three words throws ArrayIndexOutOfBoundsException.
     */
    public static String parseDate(String certDate) {
        String[] dateParts = certDate.split(" ");

        String m = dateParts[1];
        String d = dateParts[2];
        String y = certDate.substring(certDate.lastIndexOf(' ') + 1);
        String revDate = d + "-" + m + "-" + y;
        SimpleDateFormat currentFormat = new SimpleDateFormat("dd-MMM-yyyy", Locale.US);

        Date parsedDate = null;
        try {
            parsedDate = currentFormat.parse(revDate);
        } catch (ParseException exception) {
            exception.printStackTrace();
        }
        // A failed parse leaves parsedDate null, and formatDate then returns an empty string
        // instead of throwing.
        return formatDate(parsedDate);
    }

    private static String formatDate(Date date) {
        if (date != null) {
            // The output uses the device's default locale and gives the full weekday and month
            // names.
            DateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.getDefault());
            return dateFormat.format(date);
        } else {
            return "";
        }
    }

    /**
     * Reads the JSON written by saveCertErrorUrls back into a list. When nothing has been saved,
     * the lookup yields null and Gson returns null rather than an empty list.
     */
    public static ArrayList<String> loadCertErrorUrls() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.applicationContext);
        Gson gson = new Gson();
        String json = prefs.getString(App.applicationContext.getResources().getString(R.string.shared_prefs_cert_error_urls), null);
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        return gson.fromJson(json, type);
    }
}
