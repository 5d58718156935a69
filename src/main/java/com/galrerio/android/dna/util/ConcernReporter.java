/*
 * Loads the report-a-concern screen's content and sends a concern report. Three loaders each query
 * a local SQLite table on an RxJava io thread and apply the result to a view under the given root
 * on the main thread. These are the concern info text, the support links and the contacts.
 * reportConcern collects the cached screenshot and the bytes of the file selected through the
 * static fileUri and filePath, then starts a background thread. That thread builds an XML message
 * and passes it with both buffers to MainActivity.SendReportAConcernToServer. It then shows a
 * toast and calls the callback without waiting for the send. isFileSizeAllowed and
 * readSelectedFile both depend on fileUri being set first.
 */
package com.galrerio.android.dna.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.galrerio.android.dna.App;
import com.galrerio.android.dna.MainActivity;
import com.galrerio.android.dna.R;
import com.galrerio.android.dna.WebBrowser.Browser.WebBrowserFragment;
import com.galrerio.android.dna.WebBrowser.database.BrowserDatabaseHelper;
import com.galrerio.android.dna.WebBrowser.contacts.ContactAdapter;
import com.galrerio.android.dna.WebBrowser.contacts.SafeguardingAdapter;
import com.galrerio.android.dna.WebBrowser.contacts.ScreenshotCache;
import com.galrerio.android.dna.WebBrowser.contacts.SupportLink;
import com.galrerio.android.dna.WebBrowser.contacts.UserEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Objects;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class ConcernReporter {

    /**
     * Filesystem path of the selected file. readPathFile reads it, and isFileSizeAllowed falls
     * back to it when the content query returns no cursor.
     */
    public static String filePath;
    /**
     * Must be non-null before readSelectedFile or isFileSizeAllowed runs, and its scheme decides
     * which reader is used.
     */
    public static Uri fileUri;

    /**
     * reportConcern calls onSent once, on its own thread, right after the send thread starts, not
     * after the server has received the report.
     */
    public interface ConcernCallback {
        void onSent();
    }

    /**
     * Null until loadContacts first succeeds; each success replaces the whole list, on the main
     * thread.
     */
    public static ArrayList<UserEntry> contacts;

    /**
     * A null array, or bytes that BitmapFactory cannot decode, produce a null Bitmap rather than
     * an exception.
     */
    private static Bitmap decodeBitmap(byte[] array){
        return array == null ? null : BitmapFactory.decodeByteArray(array, 0, array.length);
    }

    public static void showFileLimitDialog(Activity activity){
        Dialog fileLimitDialog = new Dialog(activity);
        fileLimitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With cancel disabled, the back key and outside touches do not close the dialog, so the
        // OK button is the only way out.
        fileLimitDialog.setCancelable(false);
        fileLimitDialog.setContentView(R.layout.maxfilelimitexceeded_layout);
        Button okButton = fileLimitDialog.findViewById(R.id.btn_ok);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fileLimitDialog.dismiss();
            }
        });

        fileLimitDialog.show();
    }

    public static void loadConcernInfo(View root) {
        // observeOn switches delivery to the main thread, and subscribeOn moves the database query
        // in Single.create onto an io thread. This keeps the query off the UI thread and the view
        // update on it, whatever order the two calls are chained in.
        observeConcernInfo().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new SingleObserver<String>() {
            @Override
            public void onSubscribe(Disposable disposable) {

            }

            @Override
            public void onSuccess(String s) {
                TextView concernInfo = root.findViewById(R.id.concern_info);
                // The root may not contain this view, so the text is set only when the lookup
                // finds it.
                if(concernInfo != null) {
                    concernInfo.setText(s);
                }
            }

            @Override
            public void onError(Throwable throwable) {

            }
        });
    }

    public static void loadResourceList(View root, final Context context, final FragmentManager fragmentManager) {
        observeSupportLinks().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new SingleObserver<ArrayList<SupportLink>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onSuccess(ArrayList<SupportLink> supportLinks) {
                        // Each successful load builds a new adapter with a fresh
                        // WebBrowserFragment and replaces the list's adapter.
                        SafeguardingAdapter adapter = new SafeguardingAdapter(supportLinks, context, fragmentManager, new WebBrowserFragment());
                        ListView resourceList = root.findViewById(R.id.sg_resources_list);
                        if(resourceList != null) {
                            resourceList.setAdapter(adapter);
                        }
                    }
                });
    }

    private static void sendConcernReport(final String consoleUserId, final String typedMessage, final String typedName,
                                          final ByteBuffer screenshot, final int screenshotHeight, final int screenshotWidth,
                                          final ByteBuffer filebuffer, final int bufferLen) {
        // The thread is started and not joined, so XML building and the server call run off the
        // caller's thread and may finish after reportConcern returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String xml = buildConcernXml(consoleUserId,typedMessage,typedName);
                MainActivity.SendReportAConcernToServer(xml,screenshot,screenshotHeight,screenshotWidth,filebuffer,bufferLen);
            }
        }).start();
    }

    public static void reportConcern(boolean isFileSelected, boolean isScreenshotChecked,
                                     ConcernReporter.ConcernCallback callback, String consoleUserId,
                                     String typedMessage, String typedName, String userDisplayedName) {
        // Prepare screenshot data.
        ByteBuffer screenshot = null;
        int screenshotHeight = 0;
        int screenshotWidth = 0;
        // When unchecked, the screenshot buffer stays null with a height and width of 0.
        if (isScreenshotChecked) {
            // The buffer and its dimensions are read in three separate calls to the cache
            // instance.
            screenshot = ScreenshotCache.getInstance().getBuffer();
            screenshotHeight = ScreenshotCache.getInstance().getHeight();
            screenshotWidth = ScreenshotCache.getInstance().getWidth();
        }

        // Prepare file data.
        ByteBuffer filebuffer = null;
        int bufferLen = 0;
        // The length comes from the buffer's capacity, which equals the number of bytes read
        // because the buffer is allocated to exactly that size. A file that could not be read is
        // sent as no file.
        if (isFileSelected) {
            filebuffer = ConcernReporter.readSelectedFile();
            bufferLen = filebuffer != null ? filebuffer.capacity() : 0;
        }

        // Dispatch request.
        ConcernReporter.sendConcernReport(consoleUserId,typedMessage,typedName,screenshot,screenshotHeight,
                screenshotWidth,filebuffer,bufferLen);

        // Show message to user.
        Toast toast = Toast.makeText(App.applicationContext, App.applicationContext.getResources().getString(R.string.toast_concern_sent_to) + " " + userDisplayedName, Toast.LENGTH_LONG);
        // The toast is shown as soon as the send thread starts, so it does not confirm delivery.
        // Its text is the resource string, a space, then userDisplayedName.
        toast.show();

        callback.onSent();
    }

    private static String buildConcernXml(String consoleUserId, String typedMessage, String typedName) {
        // Only the typed message and the typed name pass through escapeXml; consoleUserId is
        // inserted as given. The user_document element stays empty because the file bytes travel
        // as a separate buffer.
        return "<AndroidDnaAgent>" +
                "    <eSafety>" +
                "         <ReportAConcern>" +
                "            <typed_message>" +
                escapeXml(typedMessage) +
                "</typed_message>" +
                "            <typed_name>" +
                escapeXml(typedName) +
                "</typed_name>" +
                "            <user_document></user_document>" +
                "            <user_document_name>" +
                "TEST" +
                "</user_document_name>" +
                "            <console_user_id>" +
                consoleUserId +
                "</console_user_id>" +
                "        </ReportAConcern>" +
                "    </eSafety>" +
                "</AndroidDnaAgent>";
    }

    /**
     * "&" is replaced first so the ampersands produced by the later replacements are not escaped a
     * second time. For example, "a<b&c" becomes "a&lt;b&amp;c". Null input returns null.
     */
    private static String escapeXml(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

    public static void loadContacts(View root) {
        observeContacts().observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).subscribe(new SingleObserver<ArrayList<UserEntry>>() {
            @Override
            public void onSubscribe(Disposable obj) {}

            @Override
            public void onError(Throwable obj) {}

            @Override
            public void onSuccess(final ArrayList<UserEntry> userEntryList){
                // The static list is updated before the adapter is set, so other code reading
                // contacts sees the same entries that the grid shows.
                contacts = userEntryList;
                GridView gridview = root.findViewById(R.id.usersGridView);
                if(gridview != null) {
                    gridview.setAdapter(new ContactAdapter(App.applicationContext, userEntryList));
                }
            }
        });
    }

    /**
     * Returns the contents of the file selected by the user.
     *
     * @return  The file contents, or null if reading a content URI failed.
     */
    private static ByteBuffer readSelectedFile() {
        // A "content" scheme is read through the ContentResolver. Any other scheme reads filePath
        // rather than fileUri. A null scheme throws NullPointerException from requireNonNull.
        if(Objects.requireNonNull(fileUri.getScheme()).equals("content")){
            return readContentFile();
        } else {
            return readPathFile();
        }
    }

    private static ByteBuffer readContentFile(){
        ContentResolver resolver = App.applicationContext.getContentResolver();
        InputStream is;
        byte[] bytes = new byte[0];

        try {
            is = resolver.openInputStream(fileUri);

            // If openInputStream returns null, bytes stays empty and a zero-capacity buffer is
            // returned instead of null, so the report sends a zero-length file.
            if (is != null) {
                bytes = com.google.android.gms.common.util.IOUtils.readInputStreamFully(is);
            }
            // The buffer is sized exactly to the bytes read, which is the capacity that
            // reportConcern sends as the length.
            ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
            buffer.put(bytes);
            return(buffer);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null on IOException, as readContentFile does. The long length is cast to int for the
     * array size.
     */
    private static ByteBuffer readPathFile(){
        // Reads from the filePath field, not fileUri, and sizes the array from the file's current
        // length.
        File file = new File(filePath);
        byte[] bytes = new byte[(int)file.length()];

        try (InputStream is = new FileInputStream(file)) {
            is.read(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Allocated to bytes.length, so its capacity equals the file length taken above.
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        return(buffer);
    }

    private static String queryConcernInfo(){
        BrowserDatabaseHelper databaseHelper = BrowserDatabaseHelper.getInstance();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        String query = "SELECT * FROM agentSettings";
        Cursor c = db.rawQuery(query,null);

        String result = null;
        // Only the first row of agentSettings is read; with no rows, result stays null.
        if(c.moveToFirst()){
            result = (c.getString(c.getColumnIndex("reportConcernInfo")));
        }

        c.close();
        return result;
    }

    /**
     * Builds one UserEntry per contacts row in cursor order; an empty table gives an empty list,
     * not null.
     */
    private static ArrayList<UserEntry> queryContacts(){
        BrowserDatabaseHelper databaseHelper = BrowserDatabaseHelper.getInstance();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        ArrayList<UserEntry> contactList = new ArrayList<>();

        String query = "SELECT * FROM contacts";
        Cursor c = db.rawQuery(query, null);

        if(c.moveToFirst()){
            do {
                String id =  c.getString(c.getColumnIndex("id"));
                String name = c.getString(c.getColumnIndex("name"));
                String email = c.getString(c.getColumnIndex("email"));
                String desc = c.getString(c.getColumnIndex("description"));
                String notes = c.getString(c.getColumnIndex("notes"));

                // A null image column or undecodable bytes give a null image.
                byte[] bImage = (c.getBlob(c.getColumnIndex("image")));
                Bitmap image = decodeBitmap(bImage);

                UserEntry userEntry = new UserEntry(id,name,email,desc,notes,image);
                contactList.add(userEntry);
            } while (c.moveToNext());
        }

        c.close();

        return contactList;
    }

    private static Single<ArrayList<UserEntry>> observeContacts(){
        return Single.create(new SingleOnSubscribe<ArrayList<UserEntry>>() {
            @Override
            public void subscribe(SingleEmitter<ArrayList<UserEntry>> emitter) {
                // The query runs when the Single is subscribed, on the scheduler chosen by
                // subscribeOn, and each subscription queries the table again.
                emitter.onSuccess(queryContacts());
            }
        });
    }

    private static Single<String> observeConcernInfo(){
        return Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(SingleEmitter<String> emitter) {
                // A null result from queryConcernInfo reaches the observer as an error, not as a
                // success.
                emitter.onSuccess(queryConcernInfo());
            }
        });
    }

    /**
     * Maps each row of the support-links table, under the table name as written, to a SupportLink;
     * with no rows it returns an empty list.
     */
    private static ArrayList<SupportLink> querySupportLinks(){
        BrowserDatabaseHelper databaseHelper = BrowserDatabaseHelper.getInstance();
        SQLiteDatabase db = databaseHelper.getReadableDatabase();

        ArrayList<SupportLink> linkList = new ArrayList<>();

        String query = "SELECT * FROM esafeySupportLinks";
        Cursor c = db.rawQuery(query, null);

        if(c.moveToFirst()){
            do {
                String name =  c.getString(c.getColumnIndex("name"));
                String url = c.getString(c.getColumnIndex("url"));
                String phone = c.getString(c.getColumnIndex("phone"));
                String desc = c.getString(c.getColumnIndex("description"));

                SupportLink supportLink = new SupportLink(name,url,phone,desc);
                linkList.add(supportLink);
            } while (c.moveToNext());
        }

        c.close();

        return linkList;
    }

    private static Single<ArrayList<SupportLink>> observeSupportLinks(){
        return Single.create(new SingleOnSubscribe<ArrayList<SupportLink>>() {
            @Override
            public void subscribe(SingleEmitter<ArrayList<SupportLink>> emitter) {
                // Deferred like observeContacts, so subscribing again re-reads the table.
                emitter.onSuccess(querySupportLinks());
            }
        });
    }

    /**
     * Limit is 20 decimal megabytes, strictly greater than. For example, 20,000,000 bytes gives
     * 20.0 and is allowed, while 20,000,001 bytes gives 20.000001 and is refused.
     */
    public static boolean isFileSizeAllowed(){
        ContentResolver resolver = App.applicationContext.getContentResolver();
        Cursor returnCursor = resolver.query(fileUri, null, null, null, null);
        // A content query that returns a cursor takes its size from the SIZE column. A null cursor
        // falls back to the length of the file at filePath.
        if (returnCursor != null) {
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            returnCursor.moveToFirst();
            long fileSize = returnCursor.getLong(sizeIndex);
            returnCursor.close();
            Logger.logDebug(ConcernReporter.class.getSimpleName(),"File size:" + fileSize);
            double fileSizeMb = (double)fileSize / 1000000;
            if(fileSizeMb > 20){
                return false;
            }
        } else {
            // File.length returns 0 for a missing path, so a file that cannot be found passes this
            // check.
            File file = new File(filePath);
            long fileSize = file.length();
            Logger.logDebug(ConcernReporter.class.getSimpleName(),"File length:" + fileSize);
            double fileSizeMb = (double)fileSize / 1000000;
            if(fileSizeMb > 20){
                return false;
            }
        }
        return true;
    }
}
