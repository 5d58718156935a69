package com.galrerio.android.dna.WebBrowser.bookmarks;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.galrerio.android.dna.R;
import com.galrerio.android.dna.WebBrowser.PageContainer;
import com.galrerio.android.dna.WebBrowser.database.BrowserDatabaseHelper;
import com.galrerio.android.dna.util.BookmarkUtils;

import java.util.ArrayList;

/**
 * Lists the stored bookmarks; a tap opens one in a new tab, the delete action removes it.
 */
public class BookmarksFragment extends Fragment implements PageContainer.PageCallbackSetter {

    /**
     * Told when the bookmarks screen is closed, so the page underneath can carry on.
     */
    public interface Refreshable {
        void refresh();
    }

    private static class Bookmark {
        int id;
        String url;
        String title;
    }

    private ArrayList<Bookmark> loadBookmarks() {
        ArrayList<Bookmark> bookmarks = new ArrayList<>();
        // Columns are then read by name, so the order in the table does not matter.
        Cursor cursor = BrowserDatabaseHelper.getInstance().getReadableDatabase().rawQuery("SELECT * FROM bookmark", null);
        while (cursor.moveToNext()) {
            Bookmark bookmark = new Bookmark();
            bookmark.id = cursor.getInt(cursor.getColumnIndex("id"));
            bookmark.url = cursor.getString(cursor.getColumnIndex("url"));
            bookmark.title = cursor.getString(cursor.getColumnIndex("title"));
            bookmarks.add(bookmark);
        }
        cursor.close();
        return bookmarks;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookmarks_fragment, container, false);
        ListView list = view.findViewById(R.id.bookmarksList);
        list.setAdapter(new ArrayAdapter<Bookmark>(getActivity(), R.layout.bookmark_row, loadBookmarks()) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                // Rows are recycled, so the texts and listeners are set again on each call to
                // point at the current bookmark.
                if (row == null) {
                    row = LayoutInflater.from(getContext()).inflate(R.layout.bookmark_row, parent, false);
                }
                final Bookmark bookmark = getItem(position);
                ((TextView) row.findViewById(R.id.bookmarkTitle)).setText(bookmark.title);
                ((TextView) row.findViewById(R.id.bookmarkUrl)).setText(bookmark.url);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The bookmark opens first, then this screen is hidden rather than
                        // removed, so showOverlay can replace it later.
                        BookmarkUtils.openBrowserFromFragment(BookmarksFragment.this, bookmark.url);
                        getFragmentManager().beginTransaction().hide(BookmarksFragment.this).commit();
                    }
                });
                row.findViewById(R.id.bookmarkDelete).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Deletes the row from the database, then from the adapter, so the list
                        // updates without a reload.
                        BookmarkUtils.deleteBookmark(bookmark.id);
                        remove(bookmark);
                    }
                });
                return row;
            }
        });
        return view;
    }

    @Override
    public void setCallback(Refreshable callback) {
        // refresh runs at once when a callback is set; a null callback is ignored.
        if (callback != null) {
            callback.refresh();
        }
    }
}
